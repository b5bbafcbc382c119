package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.models.StoryText;

import java.util.ArrayList;

/**
 * The trending apps dialog's list. StoryText carries an app: introduction is the name, body the
 * description, subtitle the rating and footer the icon's path in cloud storage.
 */
public class TrendingAppsAdapter extends RowAdapter {

    private final ArrayList<StoryText> apps;

    public TrendingAppsAdapter(Context context, ArrayList<StoryText> apps) {
        super(context, R.layout.row_trending_app);
        this.apps = apps;
    }

    @Override
    void bind(View row, int position) {
        StoryText app = apps.get(position);
        ((TextView) row.findViewById(R.id.row_trending_name)).setText(app.getIntroduction());
        ((TextView) row.findViewById(R.id.row_trending_description)).setText(app.getBody());
        ((TextView) row.findViewById(R.id.row_trending_rating)).setText(app.getSubtitle());
        ImageView icon = row.findViewById(R.id.row_trending_icon);
        icon.setImageResource(R.drawable.row_trending_placeholder);
        if (app.getFooter() != null && !app.getFooter().isEmpty()) {
            // Fetched from cloud storage as the exit banner is.
            StorageReference reference = FirebaseStorage.getInstance().getReference().child(app.getFooter());
            Glide.with(context).load(reference).placeholder(R.drawable.row_trending_placeholder).into(icon);
        }
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }
}
