package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;

/**
 * The reader's font list: a sample ("Aa") in each font. The selected sample has a border, and a
 * tap moves the border to the tapped sample.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {

    private final Context context;
    private final Typeface[] fonts;
    private int selected;
    private OnItemClickListener listener;

    public FontAdapter(Context context, Typeface[] fonts, int selected) {
        this.context = context;
        this.fonts = fonts;
        this.selected = selected;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_font, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            holder.sample.setTypeface(fonts[position]);
            holder.itemView.setBackgroundColor(position == selected
                    ? ContextCompat.getColor(context, R.color.adapter_selected_border) : Color.TRANSPARENT);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return fonts == null ? 0 : fonts.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView sample;

        ViewHolder(View itemView) {
            super(itemView);
            sample = itemView.findViewById(R.id.row_font_sample);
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
