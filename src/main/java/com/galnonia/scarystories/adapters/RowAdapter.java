package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.helpers.Utils;

/**
 * A list of rows inflated from one layout. A tap on a row, or on one of the row's buttons, reaches
 * the listener with the tapped view and the row's position. Subclasses bind what a row shows.
 */
abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {

    final Context context;
    private final int rowLayout;
    private final int[] buttonIds;
    private OnItemClickListener listener;

    RowAdapter(Context context, int rowLayout, int... buttonIds) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.buttonIds = buttonIds;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the entry at position in the row. */
    abstract void bind(View row, int position);

    /** A tap on the row or a button: tells the listener. */
    void onTap(View view, int position) {
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            bind(holder.itemView, position);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            for (int id : buttonIds) {
                itemView.findViewById(id).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onTap(view, position);
            }
        }
    }
}
