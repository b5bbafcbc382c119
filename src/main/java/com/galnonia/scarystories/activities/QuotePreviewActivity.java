package com.galnonia.scarystories.activities;

import E4.BackgroundFileTask;
import E4.BackgroundTask;

import Q0.l_2;

import Y1.d_2;
import Y1.e;
import Y1.f_2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;

import d5.ImageScanListener;
import d5.QuotePreviewAdListener;
import d5.QuotePreviewClickListener;
import d5.QuotePreviewRunnable;

import g.j_2;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import k5.AdHelper;
import k5.AppPreferences;
import k5.AppUtils;
import k5.ReviewRequestListener;

/**
 * Preview screen for the single image held in the static MainActivity.previewBitmap. The last
 * button pressed is stored in action, so that a later permission grant can resume a save.
 */
public class QuotePreviewActivity extends j_2 implements View.OnClickListener {
    public final String screenTag = getClass().getSimpleName();
    public QuotePreviewActivity activity;
    public AppPreferences preferenceHelper;
    public RelativeLayout rootLayout;
    public FrameLayout adContainer;
    public f_2 adView;
    public FirebaseAnalytics analytics;
    public Dialog loadingDialog;
    public AppCompatImageView previewImage;
    public Toolbar toolbar;
    public LinearLayout saveButton, shareButton,
            setWallpaperButton, previewButton, extraButton;
    public TextView titleText;
    public File imageFile;
    public String fromScreen = "";
    public String action = "";
    public boolean downloadInProgress;
    public static final int DEFAULT_FLAG = 0;
    public boolean awaitingPermission;
    public boolean ratingEligible;
    public Dialog permissionDialog;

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
     * AdHelper.useAdMobBanner picks the AdMob banner or the house banner. Errors are only logged,
     * so ad setup never stops the screen.
     */
    public final void loadAd() {
        try {
            adContainer = findViewById(R.id.fragment_ads_layout);
            if (AdHelper.useAdMobBanner) {
                adView = new f_2(this);
                adView.setAdSize(e.j);
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                // The container is cleared first so it holds exactly one banner view.
                adContainer.removeAllViews();
                adContainer.addView(adView);
                l_2 adRequest = new l_2(17);
                d_2 request = new d_2(adRequest);
                adView.b(request);
                adView.setAdListener(new QuotePreviewAdListener(0, this));
            } else {
                showFallbackAd(adContainer);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Does nothing when the container or AdHelper.houseBanner is null. The RelativeLayout params
     * pin the container to the bottom at houseBannerHeight, and take effect only when its parent
     * is a RelativeLayout.
     */
    public final void showFallbackAd(FrameLayout adContainer) {
        try {
            if (adContainer != null && AdHelper.houseBanner != null) {
                adContainer.removeAllViews();
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                AdHelper.houseBannerHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adContainer.setLayoutParams(params);
                AdHelper.showHouseBanner(this, adContainer, analytics);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        AppUtils.performClickFeedback(activity);

        AdHelper.registerUserAction();
        int viewId = view.getId();
        if (viewId == R.id.save_button) {
            action = "SAVE";
            saveImage();
            AppUtils.logEvent(analytics, screenTag, "PREVIEW_SCREEN", "DOWNLOAD");
        } else if (viewId == R.id.share_button) {
            action = "SHARE";
            try {
                AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.generating_share_image_message));
                if (MainActivity.previewBitmap != null) {
                    Executor executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());
                    executor.execute(new BackgroundTask(this, 16, handler));
                }
            } catch (Exception e) {
                AppUtils.logException(e);
                AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            }
            AppUtils.logEvent(analytics, screenTag, "PREVIEW_SCREEN", "SHARE_IMAGE");
        } else if (viewId == R.id.set_wallpaper_button) {
            action = "SET_WALLPAPER";
        } else if (viewId == R.id.preview_button) {
            action = "PREVIEW";
            // Opening the photo needs a saved file. With imageFile null it reports an error
            // instead. ImageScanListener runs once the media scan of that path completes.
            File imgFile = imageFile;

            try {
                if (imgFile != null) {
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{imgFile.getAbsolutePath()},
                            null, new ImageScanListener(this));
                } else {
                    AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                    AppUtils.logEvent(analytics, screenTag, "PREVIEW_SCREEN", "OPEN-IMAGE_FAILED");
                }
            } catch (Exception e) {
                AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                AppUtils.logException(e);
            }
            AppUtils.logEvent(analytics, screenTag, "PREVIEW_SCREEN", "VIEW_PHOTO");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_preview);

        try {
            activity = this;
            rootLayout = findViewById(R.id.rootLayout);
            loadingDialog = AppUtils.createLoadingDialog(this);
            analytics = FirebaseAnalytics.getInstance(this);
            loadAd();
            // Without the FROM extra, fromScreen stays empty for the analytics label below.
            if (getIntent().hasExtra("FROM")) {
                fromScreen = getIntent().getStringExtra("FROM");
            } else {
                fromScreen = "";
            }

            preferenceHelper = AppPreferences.getInstance(
                    getApplicationContext());
            boolean rateApp = ((SharedPreferences) preferenceHelper.sharedPreferences).getBoolean("KEY_APP_RATING", false);
            int launchCount = ((SharedPreferences) preferenceHelper.sharedPreferences).getInt("KEY_APP_LAUNCH_COUNT", 0);

            // The review flow is prepared only after more than six launches (seven or more), with
            // KEY_APP_RATING true, rating enabled in AdHelper and Play Services available.
            ratingEligible = (launchCount > 6) && (rateApp) && (AdHelper.ratingEnabled)
                    && (AppUtils.isGooglePlayServicesAvailable(this));
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        // This is a separate try block, so a failure in ads or preferences above does not stop the
        // views and listeners from being bound.
        try {
            toolbar = findViewById(R.id.toolbar1);
            N(toolbar);
            toolbar.setNavigationOnClickListener(new QuotePreviewClickListener(this, 0));

            previewImage = findViewById(R.id.image_view);
            saveButton = findViewById(R.id.save_button);
            shareButton = findViewById(R.id.share_button);
            setWallpaperButton = findViewById(R.id.set_wallpaper_button);
            previewButton = findViewById(R.id.preview_button);
            titleText = findViewById(R.id.text_title);
            extraButton = findViewById(R.id.extra_button);

            // A null bitmap does not close the screen; it only shows an error.
            if (MainActivity.previewBitmap != null) {
                previewImage.setImageBitmap(MainActivity.previewBitmap);
            } else {
                AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            }

            saveButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            setWallpaperButton.setOnClickListener(this);
            previewButton.setOnClickListener(this);

            AdHelper.showInterstitialAd(this, false);

            new Handler().postDelayed(new QuotePreviewRunnable(this, 0), AppUtils.loadingDelay);
            AppUtils.logEvent(analytics, screenTag, "PREVIEW_SCREEN", "FROM: " + fromScreen);
        } catch (Exception e) {
            AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage,
                    getString(R.string.err_something_went_wrong_message));
            AppUtils.logException(e);
        }

        if (ratingEligible) {
            try {
                // The application context is preferred when present, so the static
                // AppUtils.reviewManager does not hold on to this activity.
                Context context = this;
                Context context1 = getApplicationContext();
                if (context1 != null) {
                    context = context1;
                }
                AppUtils.reviewManager = new Q0.e(new A3.h(context));
                AppUtils.reviewManager.p().r(new ReviewRequestListener());
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    public final void saveImage() {
        final String tag = screenTag;
        try {
            // A save pressed while one is running is refused with a message rather than queuing a
            // second background write.
            if (downloadInProgress) {
                AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.download_on_going_message));
                return;
            }
            boolean isStoragePermissionGranted = true;
            String[] minAppPermissions = AppUtils.getStoragePermissions();
            // A nonzero result for any one permission counts as not granted. The loop stops at the
            // first such permission.
            for (String permission : minAppPermissions) {
                int checkPermission = F.f_2.a(activity, permission);
                if (checkPermission != 0) {
                    isStoragePermissionGranted = false;
                    break;
                }
            }

            if (isStoragePermissionGranted) {
                String albumName = getString(R.string.album_name);
                File imagesFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
                // noinspection ResultOfMethodCallIgnored
                if (!imagesFolder.exists()) imagesFolder.mkdirs();
                // With no bitmap there is nothing to write, so the save is logged as
                // DOWNLOAD_FAILED and no task starts.
                if (MainActivity.previewBitmap != null) {
                    try {
                        loadingDialog.show();
                        // The write runs on a new single-thread executor, off the main thread. The
                        // handler on the main looper lets the task get back to the UI thread.
                        Executor executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());
                        executor.execute(new BackgroundFileTask(this, imagesFolder, handler, 4));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                        AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
                    }
                } else {
                    AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
                    AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
                }
            } else {
                Arrays.toString(AppUtils.getStoragePermissions());
                // Request code 111 must match the check in onRequestPermissionsResult, or the
                // grant or denial is ignored.
                requestPermissions(AppUtils.getStoragePermissions(), 111);
                AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "REQUEST_PERM");
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            AppUtils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, previewImage, getString(R.string.err_something_went_wrong_message));
            AppUtils.dismissDialog(loadingDialog);
            AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "DOWNLOAD_FAILED");
        }
    }

    @Override
    public final void onRequestPermissionsResult(int code,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        final String tag = screenTag;
        if (code == 111) {
            // An empty result array means the request was interrupted, so it counts as a denial.
            // Only the first result is checked, even when several storage permissions were
            // requested.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                try {
                    permissionDialog = new Dialog(this, R.style.Theme_auto_video_dialog);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so the dialog closes only through its own buttons or icon.
                    permissionDialog.setCancelable(false);
                    permissionDialog.setContentView(R.layout.dialog_permission);
                    permissionDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    permissionDialog.getWindow().setBackgroundDrawableResource(R.color.shape_window_bg_m3);

                    TextView dialogTitle = permissionDialog.findViewById(R.id.dialog_title);
                    AppCompatImageView cancel = permissionDialog.findViewById(R.id.dialog_left_icon);
                    MaterialButton cancelButton = permissionDialog.findViewById(R.id.cancel_button);
                    MaterialButton allowButton = permissionDialog.findViewById(R.id.allow_button);

                    String permissionForDownload = getString(R.string.permission_title_storage,
                            getResources().getString(R.string.app_name));
                    dialogTitle.setText(permissionForDownload);

                    cancelButton.setOnClickListener(new QuotePreviewClickListener(this, 1));
                    allowButton.setOnClickListener(new QuotePreviewClickListener(this, 2));
                    cancel.setOnClickListener(new QuotePreviewClickListener(this, 3));
                    permissionDialog.show();
                    AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "STORAGE_DIALOG_SHOW");
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            } else {
                // A grant resumes only a pending save. Any other stored action just logs the
                // grant.
                if (action.equals("SAVE")) {
                    saveImage();
                }
                AppUtils.logEvent(analytics, tag, "PREVIEW_SCREEN", "GRANTED_PERM");
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // The base handler runs first. Any exception falls back to finish so the screen still
        // closes.
        super.onBackPressed();
        try {
            if (!AdHelper.backPressAdEnabled) {
                finish();
            } else {
                AdHelper.registerUserAction();
                AdHelper.showInterstitialAd(this, true);
            }
        } catch (Exception e) {
            finish();
            AppUtils.logException(e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Clearing the shared bitmap means a later open of this screen with nothing new set
            // finds null and shows the error snackbar.
            if (MainActivity.previewBitmap != null) {
                MainActivity.previewBitmap = null;
            }
            // A dialog still showing is cancelled so it is not left attached to a destroyed
            // activity.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.cancel();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is cleared before the check, so each time it is set the save can be resumed at
        // most once.
        if (awaitingPermission) {
            awaitingPermission = false;
            // This loop does not stop early, but the outcome is the same as in saveImage: any
            // nonzero check means a permission is missing.
            boolean isStoragePermissionGranted = true;
            String[] minAppPermissions = AppUtils.getStoragePermissions();
            for (final String permission : minAppPermissions) {
                int checkPermission = F.f_2.a(activity, permission);
                if (checkPermission != 0) {
                    isStoragePermissionGranted = false;
                }
            }
            // The save resumes only when every storage permission is now held and the pending
            // action is a save.
            if (isStoragePermissionGranted &&
                    action.equals("SAVE")) {
                saveImage();
            }
        }
    }
}
