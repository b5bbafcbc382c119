package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/** The quote preview's banner (index 0): when it gets no ad, the house banner takes its place. */
public class QuotePreviewAdListener extends AdListener {

    private final QuotePreviewActivity activity;

    public QuotePreviewAdListener(int index, QuotePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        activity.showFallbackAd(activity.adContainer);
    }
}
