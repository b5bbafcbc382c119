package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.Record;

import java.util.ArrayList;

/**
 * The main screen's category list: one row a category with its image and name.
 */
public class CategoryAdapter extends RowAdapter {

    private final ArrayList<Record> categories;

    public CategoryAdapter(Context context, ArrayList<Record> categories) {
        super(context, R.layout.row_category);
        this.categories = categories;
    }

    @Override
    void bind(View row, int position) {
        Record record = categories.get(position);
        ((TextView) row.findViewById(R.id.row_category_name)).setText(record.getName());
        // The image ships in the assets under the category id.
        Glide.with(context).load(Utils.getCategoryImageUri(record.getId()))
                .into((ImageView) row.findViewById(R.id.row_category_image));
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }
}
