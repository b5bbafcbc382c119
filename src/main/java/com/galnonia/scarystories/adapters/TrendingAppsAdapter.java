package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryText;

import java.util.ArrayList;

/**
 * The trending apps dialog's list. StoryText carries an app: introduction is the name, body the
 * description, subtitle the rating and footer the icon's path in cloud storage.
 */
public class TrendingAppsAdapter extends RecyclerView.Adapter<TrendingAppsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<StoryText> apps;
    private OnItemClickListener listener;

    public TrendingAppsAdapter(Context context, ArrayList<StoryText> apps) {
        this.context = context;
        this.apps = apps;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_trending_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            StoryText app = apps.get(position);
            holder.name.setText(app.getIntroduction());
            holder.description.setText(app.getBody());
            holder.rating.setText(app.getSubtitle());
            holder.icon.setImageResource(R.drawable.row_trending_placeholder);
            if (app.getFooter() != null && !app.getFooter().isEmpty()) {
                // Fetched from cloud storage as the exit banner is.
                StorageReference reference = FirebaseStorage.getInstance().getReference().child(app.getFooter());
                Glide.with(context).load(reference).placeholder(R.drawable.row_trending_placeholder).into(holder.icon);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;
        final TextView description;
        final TextView rating;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.row_trending_icon);
            name = itemView.findViewById(R.id.row_trending_name);
            description = itemView.findViewById(R.id.row_trending_description);
            rating = itemView.findViewById(R.id.row_trending_rating);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, position);
            }
        }
    }
}
