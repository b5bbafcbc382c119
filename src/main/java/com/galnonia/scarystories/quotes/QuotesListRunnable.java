package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.activities.TextQuotesListActivity;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;

/**
 * The quote list's posted steps: 0 closes the loading dialog once the list is shown, 1 puts the
 * banner into its container once the container is attached.
 */
public class QuotesListRunnable implements Runnable {

    private final TextQuotesListActivity activity;
    private final int index;

    public QuotesListRunnable(TextQuotesListActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 0) {
            Utils.dismissDialog(activity.loadingDialog);
        } else {
            AdManager.showBannerAd(activity, activity.adContainer, activity.adView);
        }
    }
}
