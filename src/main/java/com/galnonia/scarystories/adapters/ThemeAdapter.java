package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;

/**
 * The reader's theme list: one swatch a theme in its background colour. The selected swatch has
 * a border, and a tap moves the border to the tapped swatch.
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {

    private final Context context;
    private final String[] themes;
    private int selected;
    private OnItemClickListener listener;

    public ThemeAdapter(Context context, String[] themes, int selected) {
        this.context = context;
        this.themes = themes;
        this.selected = selected;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_theme, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            holder.swatch.setBackgroundColor(ContextCompat.getColor(context, Utils.getThemeColor(position)));
            holder.itemView.setContentDescription(themes[position]);
            holder.itemView.setBackgroundColor(position == selected
                    ? ContextCompat.getColor(context, R.color.adapter_selected_border) : Color.TRANSPARENT);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return themes == null ? 0 : themes.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View swatch;

        ViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.row_theme_swatch);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selected;
            selected = position;
            if (previous >= 0 && previous < getItemCount()) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }
}
