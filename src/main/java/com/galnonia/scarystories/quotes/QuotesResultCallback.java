package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.TextQuotesListActivity;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;

/**
 * Hands a query's stories to the quote list through MainActivity.quotesList. The index names the
 * list: 0 Favourites, 1 Random, 2 Short, 3 a category. Short keeps the stories that read in under
 * a minute by Utils.estimateReadingSeconds (at 300 words a minute).
 */
public class QuotesResultCallback extends MainThreadCallback<ArrayList<StoryDetails>> {

    private final TextQuotesListActivity activity;
    private final int index;

    public QuotesResultCallback(TextQuotesListActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    protected void onResult(ArrayList<StoryDetails> stories) {
        if (index == 2) {
            stories.removeIf(story -> Utils.estimateReadingSeconds(story.getTitle()) >= 60);
        }
        MainActivity.quotesList = stories;
        activity.loadQuotes();
    }
}
