/*
 * Shows the image held in MainActivity.previewBitmap and lets the user save it to a Pictures
 * album, share it, or open a saved file through the media scanner. onCreate wires the views, the
 * banner or house banner, an interstitial and a delayed QuotePreviewRunnable, and starts an in-app
 * review request when the rating conditions hold. The action field records the last button
 * pressed, so a later permission grant can rerun saveImage for a pending save. That grant can
 * arrive through onRequestPermissionsResult, or through onResume once awaitingPermission is set.
 * Saving and sharing hand the bitmap to background tasks on single-thread executors, each with a
 * main-looper Handler. onDestroy clears the shared bitmap.
 */
package com.galnonia.scarystories.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.ReviewRequestListener;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.quotes.BackgroundFileTask;
import com.galnonia.scarystories.quotes.BackgroundTask;
import com.galnonia.scarystories.quotes.ImageScanListener;
import com.galnonia.scarystories.quotes.QuotePreviewAdListener;
import com.galnonia.scarystories.quotes.QuotePreviewClickListener;
import com.galnonia.scarystories.quotes.QuotePreviewRunnable;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuotePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    public final String screenTag = getClass().getSimpleName();
    /**
     * Set to this in onCreate and used as the Context for vibration and permission checks, so it
     * is null until onCreate runs.
     */
    public QuotePreviewActivity activity;
    public PrefsHelper preferenceHelper;
    public RelativeLayout rootLayout;
    public FrameLayout adContainer;
    public AdView adView;
    public FirebaseAnalytics analytics;
    public ProgressDialog loadingDialog;
    public AppCompatImageView previewImage;
    public Toolbar toolbar;
    public LinearLayout saveButton, shareButton,
            setWallpaperButton, previewButton, extraButton;
    public TextView titleText;
    /**
     * The preview button can only scan and open an image when this points at a file; while null it
     * shows an error snackbar and logs OPEN-IMAGE_FAILED.
     */
    public File imageFile;
    public String fromScreen = "";
    /**
     * Last tapped action: SAVE, SHARE, SET_WALLPAPER or PREVIEW. Only SAVE is acted on again after
     * a permission grant, in onRequestPermissionsResult or onResume.
     */
    public String action = "";
    /**
     * While true, saveImage shows the download-ongoing snackbar and returns without starting a
     * second write.
     */
    public boolean downloadInProgress;
    public static final int DEFAULT_FLAG = 0;
    /**
     * Checked and cleared in onResume; when true there, storage permissions are checked again and
     * a pending SAVE is rerun.
     */
    public boolean awaitingPermission;
    /**
     * Computed in the first try block of onCreate and read at the end of onCreate to decide
     * whether a review flow is requested; it stays false if that block throws before the
     * assignment.
     */
    public boolean ratingEligible;
    /**
     * Built only when the storage request is denied, and cancelled in onDestroy if it is still
     * showing.
     */
    public Dialog permissionDialog;

    /**
     * Views and helpers are only assigned in onCreate, after setContentView, so until then these
     * fields hold null, empty or false.
     */
    public QuotePreviewActivity() {
        activity = null;
        preferenceHelper = null;
        rootLayout = null;
        previewImage = null;
        toolbar = null;
        titleText = null;
        imageFile = null;
        fromScreen = "";
        action = "";
        downloadInProgress = false;
        awaitingPermission = false;
        ratingEligible = false;
        permissionDialog = null;
    }

    /**
     * AdManager.bannerEnabled picks the AdMob banner or the house banner. Errors are only logged,
     * so ad setup never stops the screen.
     */
    public final void loadAd() {
        try {
            adContainer = findViewById(R.id.fragment_ads_layout);
            if (AdManager.bannerEnabled) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
                adView.setAdListener(new QuotePreviewAdListener(0, this));
            } else {
                showFallbackAd(adContainer);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Does nothing when the container or AdManager.houseBanner is null. The RelativeLayout params
     * pin the container to the bottom at houseBannerHeight, and take effect only when its parent
     * is a RelativeLayout.
     */
    public final void showFallbackAd(FrameLayout adContainer) {
        try {
            if (adContainer != null && AdManager.houseBanner != null) {
                adContainer.removeAllViews();
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                AdManager.houseBannerHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adContainer.setLayoutParams(params);
                AdManager.showHouseBanner(this, adContainer, analytics);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        Utils.vibrateLight(activity);

        AdManager.updateUserClicks();
        int viewId = view.getId();
        if (viewId == R.id.save_button) {
            action = "SAVE";
            saveImage();
            Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "DOWNLOAD");
        } else if (viewId == R.id.share_button) {
            action = "SHARE";
            try {
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.generating_share_image_message));
                // Sharing starts only when the shared bitmap exists; without it, only the
                // generating snackbar appears and SHARE_IMAGE is still logged below.
                if (MainActivity.previewBitmap != null) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    // shutdown after execute lets the single queued task finish and then releases
                    // the executor's thread, so each share uses a fresh thread.
                    executor.execute(new BackgroundTask(this, 16, handler));
                    executor.shutdown();
                }
            } catch (Exception e) {
                Utils.logException(e);
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            }
            Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "SHARE_IMAGE");
        } else if (viewId == R.id.set_wallpaper_button) {
            // SET_WALLPAPER only records the action here; nothing else runs for this button in
            // this method.
            action = "SET_WALLPAPER";
        } else if (viewId == R.id.preview_button) {
            action = "PREVIEW";
            try {
                if (imageFile != null) {
                    // The file is first scanned into the media store, and ImageScanListener
                    // receives the callback when the scan completes.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{imageFile.getAbsolutePath()},
                            null, new ImageScanListener(this));
                } else {
                    Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                    Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "OPEN-IMAGE_FAILED");
                }
            } catch (Exception e) {
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                Utils.logException(e);
            }
            // VIEW_PHOTO is logged on every preview tap, including the null-file and exception
            // paths above.
            Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "VIEW_PHOTO");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_preview);

        try {
            activity = this;
            rootLayout = findViewById(R.id.rootLayout);
            loadingDialog = Utils.createProgressDialog(this);
            analytics = FirebaseAnalytics.getInstance(this);
            loadAd();
            if (getIntent().hasExtra("FROM")) {
                fromScreen = getIntent().getStringExtra("FROM");
            } else {
                fromScreen = "";
            }

            preferenceHelper = PrefsHelper.getInstance(
                    getApplicationContext());
            boolean rateApp = preferenceHelper.readBoolean("KEY_APP_RATING", false);
            int launchCount = preferenceHelper.readInt("KEY_APP_LAUNCH_COUNT", 0);

            // The review flow is prepared only after more than six launches (seven or more), with
            // KEY_APP_RATING true, rating enabled in AdManager and Play Services available.
            ratingEligible = (launchCount > 6) && (rateApp) && (AdManager.ratingEnabled)
                    && (Utils.isPackageInstalled("com.google.android.gms", this));
        } catch (Exception e) {
            Utils.logException(e);
        }

        try {
            toolbar = findViewById(R.id.toolbar1);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new QuotePreviewClickListener(this, 0));

            previewImage = findViewById(R.id.image_view);
            saveButton = findViewById(R.id.save_button);
            shareButton = findViewById(R.id.share_button);
            setWallpaperButton = findViewById(R.id.set_wallpaper_button);
            previewButton = findViewById(R.id.preview_button);
            titleText = findViewById(R.id.text_title);
            extraButton = findViewById(R.id.extra_button);

            // A missing bitmap only shows an error snackbar; setup continues so the buttons still
            // get their listeners.
            if (MainActivity.previewBitmap != null) {
                previewImage.setImageBitmap(MainActivity.previewBitmap);
            } else {
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            }

            saveButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            setWallpaperButton.setOnClickListener(this);
            previewButton.setOnClickListener(this);

            AdManager.showInterstitialAds(this, false);

            // A Handler made with no argument uses the current thread's looper, here the main
            // thread, and runs QuotePreviewRunnable once Utils.defaultDelay has passed.
            new Handler().postDelayed(new QuotePreviewRunnable(this, 0), Utils.defaultDelay);
            Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "FROM: " + fromScreen);
        } catch (Exception e) {
            Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage,
                    getString(R.string.err_something_went_wrong_message));
            Utils.logException(e);
        }

        if (ratingEligible) {
            try {
                // The application context is preferred when present, so the static
                // Utils.reviewManager does not hold on to this activity.
                Context context = this;
                Context applicationContext = getApplicationContext();
                if (applicationContext != null) {
                    context = applicationContext;
                }
                Utils.reviewManager = ReviewManagerFactory.create(context);
                Utils.reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewRequestListener());
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

    /**
     * Checks in order: a running download, every permission from Utils.getStoragePermissions, then
     * the shared bitmap. Only when all permissions are granted and a bitmap exists does it show
     * the loading dialog and start the file task. Any missing permission instead triggers the
     * system request with code 111, which onRequestPermissionsResult matches.
     */
    public final void saveImage() {
        try {
            if (downloadInProgress) {
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.download_on_going_message));
                return;
            }
            boolean isStoragePermissionGranted = true;
            String[] minAppPermissions = Utils.getStoragePermissions();
            // Stops at the first permission not granted, since one missing permission is enough to
            // request the whole set.
            for (String permission : minAppPermissions) {
                int checkPermission = ContextCompat.checkSelfPermission(activity, permission);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    isStoragePermissionGranted = false;
                    break;
                }
            }

            if (isStoragePermissionGranted) {
                String albumName = getString(R.string.album_name);
                // The target is the album_name subfolder of the public Pictures directory; mkdirs
                // also creates missing parents, and its boolean result is not checked.
                File imagesFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
                // noinspection ResultOfMethodCallIgnored
                if (!imagesFolder.exists()) imagesFolder.mkdirs();
                if (MainActivity.previewBitmap != null) {
                    try {
                        // The dialog is shown on the main thread before the task is queued, so it
                        // is visible for the whole write.
                        loadingDialog.show();
                        // The write runs on a new single-thread executor, off the main thread, whose
                        // thread ends with the task. The handler on the main looper lets the task get
                        // back to the UI thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());
                        executor.execute(new BackgroundFileTask(this, imagesFolder, handler, 4));
                        executor.shutdown();
                    } catch (Exception e) {
                        Utils.logException(e);
                        Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                        Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
                    }
                } else {
                    Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                    Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
                }
            } else {
                requestPermissions(Utils.getStoragePermissions(), 111);
                Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "REQUEST_PERM");
            }
        } catch (Exception e) {
            Utils.logException(e);
            Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            // The outer catch also dismisses the loading dialog, in case it was shown before the
            // failure.
            Utils.dismissDialog(loadingDialog);
            Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int code,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code == 111) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                try {
                    // A denial opens a custom dialog whose cancel button, allow button and close
                    // icon each get a QuotePreviewClickListener with its own mode, 1, 2 and 3.
                    permissionDialog = new Dialog(this, R.style.Theme_auto_video_dialog);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so back presses and outside taps leave it open and one of
                    // its three controls must close it.
                    permissionDialog.setCancelable(false);
                    permissionDialog.setContentView(R.layout.dialog_permission);
                    permissionDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    permissionDialog.getWindow().setBackgroundDrawableResource(R.color.shape_window_bg_m3);

                    TextView dialogTitle = permissionDialog.findViewById(R.id.dialog_title);
                    AppCompatImageView cancel = permissionDialog.findViewById(R.id.dialog_left_icon);
                    MaterialButton cancelButton = permissionDialog.findViewById(R.id.cancel_button);
                    MaterialButton allowButton = permissionDialog.findViewById(R.id.allow_button);

                    // The title string takes the app name as its format argument.
                    String permissionForDownload = getString(R.string.permission_title_storage,
                            getResources().getString(R.string.app_name));
                    dialogTitle.setText(permissionForDownload);

                    cancelButton.setOnClickListener(new QuotePreviewClickListener(this, 1));
                    allowButton.setOnClickListener(new QuotePreviewClickListener(this, 2));
                    cancel.setOnClickListener(new QuotePreviewClickListener(this, 3));
                    permissionDialog.show();
                    Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "STORAGE_DIALOG_SHOW");
                } catch (Exception e) {
                    Utils.logException(e);
                }
            } else {
                // A grant reruns saveImage only for a pending SAVE, and saveImage checks the
                // permissions again before writing.
                if (action.equals("SAVE")) {
                    saveImage();
                }
                Utils.logAnalyticsEvent(analytics, screenTag, "EVENT", "PREVIEW_SCREEN", "GRANTED_PERM");
            }
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        try {
            if (!AdManager.bannerEnabled) {
                finish();
            } else {
                AdManager.updateUserClicks();
                AdManager.showInterstitialAds(this, true);
            }
        } catch (Exception e) {
            finish();
            Utils.logException(e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (MainActivity.previewBitmap != null) {
                MainActivity.previewBitmap = null;
            }
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.cancel();
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (awaitingPermission) {
            awaitingPermission = false;
            boolean isStoragePermissionGranted = true;
            String[] minAppPermissions = Utils.getStoragePermissions();
            for (final String permission : minAppPermissions) {
                int checkPermission = ContextCompat.checkSelfPermission(activity, permission);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    isStoragePermissionGranted = false;
                }
            }
            if (isStoragePermissionGranted &&
                    action.equals("SAVE")) {
                saveImage();
            }
        }
    }
}
