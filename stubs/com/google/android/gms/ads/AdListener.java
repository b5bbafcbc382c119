// Stand-in for Google Mobile Ads' AdListener: the ad events the app listens to; each does nothing
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
