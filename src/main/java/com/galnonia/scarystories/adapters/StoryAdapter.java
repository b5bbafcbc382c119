package com.galnonia.scarystories.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;

/**
 * A category's story list. Fields are read crosswise (see StoryDetails' callers): author is the
 * heading, title the body text, description the favourite flag and category the read flag. The
 * row and each of its buttons report to the listener with their own view, so the listener tells
 * them apart by view id.
 */
public class StoryAdapter extends RowAdapter {

    private final ArrayList<StoryDetails> stories;

    public StoryAdapter(Context context, ArrayList<StoryDetails> stories) {
        super(context, R.layout.row_story, R.id.detill_row_favourite, R.id.detill_row_copy_clipbaord,
                R.id.detill_row_read_status);
        this.stories = stories;
    }

    @Override
    void bind(View row, int position) {
        StoryDetails story = stories.get(position);
        ((TextView) row.findViewById(R.id.row_story_heading)).setText(story.getAuthor());
        String text = story.getTitle();
        ((TextView) row.findViewById(R.id.row_story_text)).setText(text == null ? "" : Html.fromHtml(text).toString());
        // "1" marks a favourite (description) and a read story (category).
        ((ImageButton) row.findViewById(R.id.detill_row_favourite)).setImageResource("1".equals(story.getDescription())
                ? R.drawable.row_favourite_on : R.drawable.row_favourite_off);
        ((ImageButton) row.findViewById(R.id.detill_row_read_status)).setImageResource("1".equals(story.getCategory())
                ? R.drawable.row_read_on : R.drawable.row_read_off);
        // The quote list gives each row a reader theme's background by backgroundId, with that
        // theme's text colour (light on the dark theme, dark on the others).
        if (story.backgroundId > 0) {
            row.setBackgroundResource(Utils.getThemeColor(story.backgroundId));
            int textColor = context.getResources().getColor(Utils.getThemeTextColor(story.backgroundId));
            ((TextView) row.findViewById(R.id.row_story_heading)).setTextColor(textColor);
            ((TextView) row.findViewById(R.id.row_story_text)).setTextColor(textColor);
        }
    }

    @Override
    public int getItemCount() {
        return stories == null ? 0 : stories.size();
    }
}
