/*
 * Decides when and how AdMob ads appear: one shared interstitial, a medium-rectangle exit banner,
 * inline banners sized for the device, and a house banner. All state is static, so every screen
 * shares one interstitial, one failure counter and one click counter. Screens call
 * updateUserClicks on taps and showInterstitialAds at decision points. That method checks the
 * click threshold, the failure cap and the network, then shows the loaded ad through
 * showAdmobInterstitialAd or requests a new one. Load results come back through AdListener
 * callbacks, which raise or reset adFailCount and reload after each close.
 */
package com.galnonia.scarystories.helpers;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;

public class AdManager {

    /**
     * The one interstitial every screen shares; it is null until loadInterstitialAd runs, and null
     * again after destroyAds.
     */
    static InterstitialAd interstitialAd;
    /**
     * adFailCount counts failed interstitial loads since the last success. Once it reaches
     * maxAdFailures (5), showInterstitialAds stops showing, and neither show method requests
     * another load.
     */
    static int maxAdFailures = 5, adFailCount = 0;
    /**
     * Clearing bannerEnabled or interstitialEnabled makes the matching load and show methods
     * return at once. exitAdLoaded holds the exit banner's last load result.
     */
    public static boolean bannerEnabled = true, interstitialEnabled = true,
            exitAdFailed, exitAdLoaded, consentGiven;
    public static AdView exitBannerAd;
    public static com.google.android.gms.ads.nativead.NativeAd nativeAd;
    /**
     * minUserClicks is a strict threshold: shouldShowInterstitial needs userClickCount above it,
     * so with 12 the 13th counted click is the first that allows an interstitial.
     */
    public static long lastAdTime = 0, minUserClicks = 12, adRetryDelay = 25;
    public static String adPlacement = "", publisherName = "Example Publisher";

    /**
     * userClickCount grows by one per updateUserClicks and drops to 0 when an interstitial is
     * about to show. PrefsHelper.refreshState reads adCount back from preferences.
     */
    public static int userClickCount = 0, adCount = 0;
    /**
     * Read by the quote screens and set by nothing here: the house banner shown when AdMob
     * banners are off (none), its height, whether rows take only the first backgrounds, and
     * whether the review request may be made.
     */
    public static View houseBanner;
    public static int houseBannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static boolean limitedBackgrounds, ratingEnabled = true;


    /***
     * To load Admob InterstialAd Ad
     ***/
    public static void loadInterstitialAd(final Activity context) {
        try {
            if (!interstitialEnabled)
                return;
            Utils.logDebug("setAdmobInterstialAd+++++");
            // Replaces any earlier interstitial. No load is requested here, so the first loadAd
            // comes from a later show call that finds the ad not yet loaded.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_id));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError _error) {
                    Utils.logDebug("Admob InterstialAd ad onAdFailedToLoad: " + _error.getMessage());
                    // Each failure raises the counter that both show methods compare with
                    // maxAdFailures.
                    ++adFailCount;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Utils.logDebug("Admob InterstialAd ad onAdLoaded!");
                     // Any success clears the count, so only failures in a row reach the cap.
                     adFailCount = 0;
                }

                @Override
                public void onAdClosed() {
                    Utils.logDebug("Admob InterstialAd ad onAdClosed!");
                    // The next ad is requested as soon as one is dismissed, so a later show call
                    // can find it loaded.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

        } catch (Exception e) {
            Utils.logException(e);

        }
    }


    public static void loadExitBottomSheetAd(final Activity mActivity) {
        try {
            if (!bannerEnabled)
                return;
            Utils.logDebug("loadExitBottomSheetAd");
            // Each call builds a fresh exit banner in this shared field; destroyAds is what
            // releases it.
            exitBannerAd = new AdView(mActivity);
            exitBannerAd.setAdUnitId(mActivity.getResources().getString(R.string.banner_ad_unit_id));
            // MEDIUM_RECTANGLE is the fixed 300x250 dp format.
            exitBannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
            exitBannerAd.loadAd(new AdRequest.Builder().build());
            exitBannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    // exitAdLoaded tells the exit sheet whether the banner has content; a failure
                    // clears it and a success sets it.
                    exitAdLoaded = false;
                    Utils.logDebug("loadExitBottomSheetAd: Admob onAdFailedToLoad: " + error.getMessage());
                }

                @Override
                public void onAdLoaded() {
                    Utils.logDebug("loadExitBottomSheetAd: Admob onAdLoaded");
                    exitAdLoaded = true;
                }
            });

        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /***
     * Admob Banner Ad
     */
    public static void showBannerAd(final Activity context, final FrameLayout container,
                                    final AdView adView) {
        try {
            Utils.logDebug("showAdmobBannerAd++++++++");
            if (!bannerEnabled)
                return;
            // With no network, view or container, nothing is added and the container keeps its
            // current visibility.
            if (Utils.isNetworkAvailable(context) && adView != null && container != null) {
                adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                // Clearing the container first removes any banner left by an earlier call.
                container.removeAllViews();
                container.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();

                AdSize adSize;
                // Tablets (diagonal of 7 inches or more, per Utils.isTablet) get the fixed 728x90
                // leaderboard. Phones get an anchored adaptive banner as wide as the container.
                if (Utils.isTablet(context)){
                    adSize = AdSize.LEADERBOARD;
                }else {
                    adSize = getAdaptiveBannerSize(context, container);
                }

                // getAdaptiveBannerSize returns null when its measurement throws; the banner is
                // then attached but never loaded.
                if (adSize != null) {
                    adView.setAdSize(adSize);
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError _error) {
                            super.onAdFailedToLoad(_error);
                            // INVISIBLE hides the empty slot but keeps its space in the layout;
                            // onAdLoaded makes it visible again.
                            container.setVisibility(View.INVISIBLE);
                            Utils.logDebug("AdmobBanner onAdFailedToLoad: " + _error.getMessage());
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            container.setVisibility(View.VISIBLE);
                            Utils.logDebug("AdmobBanner onAdLoaded");
                        }

                        @Override
                        public void onAdClosed() {
                            Utils.logDebug("AdmobBanner onAdClosed!");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }


    public static void showAdmobInterstitialAd(final Activity context, final boolean isBackPressed) {
        try {
            Utils.logDebug("showAdmobInterestialAd+++++");
            // With interstitials off, a back press still finishes the activity, so the screen
            // closes as the user asked.
            if (!interstitialEnabled) {
                if (isBackPressed)
                    context.finish();
                return;
            }
            // When the ad is ready, the click counter restarts at 0, so the next interstitial
            // needs another run of clicks. The activity is not finished here, even on a back
            // press.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                AdManager.resetUserClicks();
                // The show is posted one second later on this thread's Looper, so the call must
                // come from a thread that has one, such as the main thread. The null check covers
                // destroyAds running during that second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitialAd != null)
                            interstitialAd.show();
                    }
                }, 1000);
            } else {
                // When the ad is not ready, the back press takes effect at once. A load is
                // requested while the ad exists and failures stay under the cap.
                if (isBackPressed)
                    context.finish();

                if (adFailCount < maxAdFailures && interstitialAd != null) {
                    Utils.logDebug("showAdmobInterestialAd loadAD");
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /***
     * show InterestialAds
     */
    public static void showInterstitialAds(final Activity context, final boolean isBackPressed) {
        try {
            Utils.logDebug("showInterestialAds isBackPressed: " + isBackPressed);
            Utils.logDebug("showInterestialAds noOfTries Ad fails: " + adFailCount);

            if (!interstitialEnabled) {
                if (isBackPressed)
                    context.finish();
                return;
            }
            // Example: with userClickCount 13, adFailCount 2 and a loaded ad on a network, control
            // reaches showAdmobInterstitialAd. With 12 clicks, or with 5 failures, it returns here
            // and finishes on a back press.
            boolean isShowInterstitialAd = shouldShowInterstitial();
            if (!isShowInterstitialAd || adFailCount >= maxAdFailures || !interstitialEnabled) {
                if (isBackPressed)
                    context.finish();
                return;
            }
            if (interstitialAd != null) {
                Utils.logDebug("showInterestialAds mInterstitialAd: " + interstitialAd.isLoaded());
            }

            if (isShowInterstitialAd && Utils.isNetworkAvailable(context)) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                        showAdmobInterstitialAd(context, isBackPressed);
                } else {
                    // No interstitial yet: loadInterstitialAd only creates it, so the ad is first
                    // requested on the next call, through the branch below.
                    if (interstitialAd == null) {
                        AdManager.loadInterstitialAd(context);
                        if (isBackPressed)
                            context.finish();
                    } else {
                        // adFailCount is already below the cap here because of the early return
                        // above, so this branch requests a load and honours any back press.
                        if (adFailCount < maxAdFailures) {
                            Utils.logDebug("showAdmobInterestialAd loadAD+++");
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                            if (isBackPressed)
                                context.finish();
                        }
                    }
                }
            } else {
                if (isBackPressed)
                    context.finish();
            }

        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /** Shows the house banner in the container and records the impression. */
    public static void showHouseBanner(final Activity context, final FrameLayout container,
                                       FirebaseAnalytics analytics) {
        // A view can have only one parent, so houseBanner must be detached from any earlier
        // container before this call. The logged event carries the calling activity's simple class
        // name.
        container.addView(houseBanner);
        container.setVisibility(View.VISIBLE);
        Utils.logAnalyticsEvent(analytics, context.getClass().getSimpleName(), "EVENT", "HOUSE_BANNER", "SHOWN");
    }

    /***
     * increment user click count
     */
    public static void updateUserClicks() {
        AdManager.userClickCount = AdManager.userClickCount + 1;
        Utils.logDebug("updateUserClicks:" + AdManager.userClickCount);
    }


    public static void resetUserClicks() {
        AdManager.userClickCount = 0;
        Utils.logDebug("resetUserClicks:" + userClickCount);
    }


    public static boolean shouldShowInterstitial() {
        try {
            boolean isShowInterstitialAd = interstitialEnabled && AdManager.userClickCount > AdManager.minUserClicks;
            Utils.logDebug("isShowInterstitialAd:" + isShowInterstitialAd);
            return isShowInterstitialAd;

        } catch (Exception e) {
            Utils.logException(e);
        }
        return false;

    }

    /**
     * Destroy the interstitial and exit banner ads
     */
    public static void destroyAds(){
        try {
            Utils.logDebug("destroyInterestialAds++++++");
            // The interstitial is only dropped, while the exit banner is destroyed to release its
            // resources. A later showInterstitialAds recreates the interstitial.
            if(interstitialAd != null){
                interstitialAd = null;
            }
            if(exitBannerAd != null){
                exitBannerAd.destroy();
                exitBannerAd = null;
            }


        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public static AdSize getAdaptiveBannerSize(final Activity context, View adContainerView) {
        AdSize adSize = null;
        try {
            // Determine the screen width (less decorations) to use for the ad width.
            Display display = context.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;

            // This is the container's width in pixels, which is 0 before the first layout pass.
            float adWidthPixels = adContainerView.getWidth();

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0) {
                adWidthPixels = outMetrics.widthPixels;
            }

            // Adaptive sizes take density-independent pixels: a 1080 px width at density 2.75
            // gives 392 dp, because the cast drops the fraction.
            int adWidth = (int) (adWidthPixels / density);

            // Get adaptive banner size for AdMob
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);


        } catch (Exception e) {
            Utils.logException(e);
        }
        // The result is null when anything above throws, which showBannerAd treats as no banner.
        return adSize;

    }

}
