package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galnonia.scarystories.R;

/**
 * A row list with one selected row, marked with a border. A tap moves the border to the tapped row
 * and then tells the listener.
 */
abstract class SelectableAdapter extends RowAdapter {

    private int selected;

    SelectableAdapter(Context context, int rowLayout, int selected) {
        super(context, rowLayout);
        this.selected = selected;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setBackgroundColor(position == selected
                ? ContextCompat.getColor(context, R.color.adapter_selected_border) : Color.TRANSPARENT);
    }

    @Override
    void onTap(View view, int position) {
        int previous = selected;
        selected = position;
        if (previous >= 0 && previous < getItemCount()) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        super.onTap(view, position);
    }
}
