package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;

/**
 * A category's story list. Fields are read crosswise (see StoryDetails' callers): author is the
 * heading, title the body text, description the favourite flag and category the read flag.
 */
public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<StoryDetails> stories;
    private OnItemClickListener listener;

    public StoryAdapter(Context context, ArrayList<StoryDetails> stories) {
        this.context = context;
        this.stories = stories;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_story, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            StoryDetails story = stories.get(position);
            holder.heading.setText(story.getAuthor());
            String text = story.getTitle();
            holder.text.setText(text == null ? "" : Html.fromHtml(text).toString());
            // "1" marks a favourite (description) and a read story (category).
            holder.favourite.setImageResource("1".equals(story.getDescription())
                    ? R.drawable.row_favourite_on : R.drawable.row_favourite_off);
            holder.read.setImageResource("1".equals(story.getCategory())
                    ? R.drawable.row_read_on : R.drawable.row_read_off);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return stories == null ? 0 : stories.size();
    }

    /**
     * The row and each of its buttons report to the listener with their own view, so the
     * listener tells them apart by view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView heading;
        final TextView text;
        final ImageButton favourite;
        final ImageButton copy;
        final ImageButton read;

        ViewHolder(View itemView) {
            super(itemView);
            heading = itemView.findViewById(R.id.row_story_heading);
            text = itemView.findViewById(R.id.row_story_text);
            favourite = itemView.findViewById(R.id.detill_row_favourite);
            copy = itemView.findViewById(R.id.detill_row_copy_clipbaord);
            read = itemView.findViewById(R.id.detill_row_read_status);
            itemView.setOnClickListener(this);
            favourite.setOnClickListener(this);
            copy.setOnClickListener(this);
            read.setOnClickListener(this);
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
