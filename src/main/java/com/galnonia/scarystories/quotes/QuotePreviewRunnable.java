package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.helpers.Utils;

/** The quote preview's posted step 0: closes the loading dialog once the picture shows. */
public class QuotePreviewRunnable implements Runnable {

    private final QuotePreviewActivity activity;

    public QuotePreviewRunnable(QuotePreviewActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Utils.dismissDialog(activity.loadingDialog);
    }
}
