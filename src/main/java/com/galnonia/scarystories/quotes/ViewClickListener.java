package com.galnonia.scarystories.quotes;

import android.app.Activity;
import android.view.View;

/**
 * A screen's close button (index 9, the quote list's action button): leaves the screen the way
 * its back button does.
 */
public class ViewClickListener implements View.OnClickListener {

    private final Activity activity;

    public ViewClickListener(int index, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
