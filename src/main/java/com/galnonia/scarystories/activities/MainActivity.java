/*
 * The app's home screen: it lists story categories, runs the navigation drawer, and decides what
 * to show on launch and on exit. onCreate resets the font scale and inflates the layout.
 * initialize then reads preferences and network state and starts ads, remote config and the daily
 * reminder. setupViews loads categories from StoryDao into a RecyclerView and, after short delays,
 * shows update or new-app dialogs and downloads the store-app list. Remote config writes its
 * values into static AdManager fields, which the back-press chain later reads to pick the rating
 * prompt, an exit ad, a custom exit banner, a trending-apps dialog or a double-press exit. The
 * static categoryList, trendingApps and showRatePrompt are shared with other code.
 */
package com.galnonia.scarystories.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fuzzproductions.ratingbar.RatingBar;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.adapters.CategoryAdapter;
import com.galnonia.scarystories.adapters.OnItemClickListener;
import com.galnonia.scarystories.adapters.TrendingAppsAdapter;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.fragments.ExitBottomDialogFragment;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.ByteArrayCallback;
import com.galnonia.scarystories.helpers.FirebaseDownloader;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.Chapter;
import com.galnonia.scarystories.models.Record;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.models.StoryText;
import com.galnonia.scarystories.scheduling.AlarmReceiver;
import com.galnonia.scarystories.scheduling.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnItemClickListener {

    /**
     * Most of these flags are set once per activity instance. isOnline is sampled only in
     * initialize. moreAppsAlertEnabled starts false and only a successful remote-config fetch sets
     * it. exitPressedOnce is cleared three seconds after a back press. exitBannerClicked makes the
     * next back press finish at once. trendingEnabled turns false after the user acts on the
     * trending dialog, so that dialog shows at most once. admobEnabled starts from the stored
     * KEY_AD_ENABLED value.
     */
    private boolean admobEnabled, canShareApp, exitBannerClicked, exitPressedOnce, isOnline, moreAppsAlertEnabled, notificationEnabled, sharedWithFriends, trendingEnabled;
    /**
     * exitBannerUrl and exitBannerPackage are filled from the AdManager.adPlacement JSON in
     * showExitBannerDialog. notificationTime comes from preferences as an "HH:mm" string, with
     * "08:00" as the default.
     */
    String exitBannerPackage, exitBannerUrl, notificationTime;
    /**
     * Found by id in setupRateButton. Its tag holds the drawable id that the click listener uses
     * to pick between rating and sharing.
     */
    AppCompatImageView rateButton;
    /**
     * Read from KEY_APP_LAUNCH_COUNT in initialize. It drives both the rating-prompt rule and the
     * first-launch notification scheduling; this class never writes it back.
     */
    public int appLaunchCount;
    /**
     * Passed into Utils.showLoadingDialog and replaced by its return value, so the delayed hide in
     * the rating dialog acts on the same instance.
     */
    Dialog loadingDialog;
    AdView adView;
    private FirebaseAnalytics analytics;
    private boolean appRated;
    private FrameLayout adContainer;
    /**
     * Starts empty in initialize and is replaced by the StoryDao result. The category adapter and
     * its click listener index into whichever list is current.
     */
    ArrayList<Record> mainCategories;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Static and shared, and set to an empty list by the static initializer so it is never null at
     * first use. Only onItemClick reads it here.
     */
    public static ArrayList<Chapter> categoryList;
    /**
     * Computed in initialize and cleared by markAppRated. handleBackPress checks it first, and
     * fetchRemoteConfig uses it to raise AdManager.minUserClicks.
     */
    public static boolean showRatePrompt;
    /**
     * Caches the raw store-apps JSON after the first successful download. loadStoreApps treats
     * null or empty as "not yet downloaded".
     */
    public String storeAppsJson;
    /**
     * The runtime class's simple name. It is passed as the screen name with every analytics event
     * and as the FROM extra when a notification opens a story.
     */
    private String screenName;
    /**
     * Created in initialize, used for category and random-story queries, and closed and nulled in
     * onDestroy.
     */
    public StoryDao storyLoader;
    /**
     * Null until parseStoreApps runs, then rebuilt from scratch on each parse. Both the back-press
     * chain and the trending dialog check for null and empty before using it.
     */
    public static ArrayList<StoryText> trendingApps;
    /** The quote screens' shared state: the list screen's stories and the picture it previews. */
    public static ArrayList<StoryDetails> quotesList;
    public static Bitmap previewBitmap;
    /**
     * A singleton from PrefsHelper.getInstance, assigned in initialize. It stays null if
     * initialize fails early, which is why several writers check it first.
     */
    com.galnonia.scarystories.helpers.PrefsHelper prefsManager;
    ExitBottomDialogFragment exitDialogFragment;
    CategoryAdapter categoryAdapter;

    /**
     * Sets defaults before onCreate runs. notificationEnabled and trendingEnabled start true, and
     * storeAppsJson starts empty, so the first loadStoreApps call downloads. getClass() gives the
     * runtime subclass name, so a subclass would log under its own screen name.
     */
    public MainActivity() {
        super();
        recyclerView = null;
        categoryAdapter = null;
        toolbar = null;
        prefsManager = null;
        notificationEnabled = true;
        trendingEnabled = true;
        notificationTime = null;
        rateButton = null;
        screenName = getClass().getSimpleName();
        storeAppsJson = "";
        loadingDialog = null;
        exitDialogFragment = null;
        exitBannerUrl = null;
        exitBannerPackage = null;
    }

    static {
        // trendingApps stays null until store apps are parsed, and showRatePrompt stays false
        // until initialize computes it. Because categoryList is a static initialized here, it
        // persists across activity instances in the same process.
        MainActivity.trendingApps = null;
        MainActivity.showRatePrompt = false;
        MainActivity.categoryList = new ArrayList<Chapter>();
    }
    
    /**
     * Tries the back-press exits in a fixed priority order. First the rating prompt when
     * showRatePrompt is set. Next the loaded exit bottom-sheet ad. Then the custom exit banner
     * when adPlacement is non-empty. Then the trending-apps dialog. Last comes a
     * double-press-to-exit toast. Except for the rating prompt, every branch requires isOnline.
     * Any exception finishes the activity, so a broken dialog can never trap the user on this
     * screen.
     */
    private void handleBackPress() {
        try {
            Utils.logDebug("handleBackButton+++++");
            if (MainActivity.showRatePrompt && this.isOnline) {
                this.showRatingDialog();
            }
            else {
                // This branch is the fallback for when the exit ad can't be used: offline, not yet
                // loaded, or with no ad object. Only when all three ad conditions hold does
                // control go to showExitDialogFragment.
                if (!this.isOnline || !AdManager.exitAdLoaded || AdManager.exitBannerAd == null) {
                    // adPlacement is non-empty only when remote config supplied an exit banner for
                    // a package that isn't installed. Without it, control falls through to the
                    // trending dialog or the double-press logic.
                    if (!this.isOnline || AdManager.adPlacement.isEmpty()) {
                        // All five conditions must hold. Once the user picks an app or cancels,
                        // trendingEnabled is false, so later back presses skip this dialog and
                        // reach the double-press logic.
                        if (this.isOnline && this.trendingEnabled && this.moreAppsAlertEnabled && MainActivity.trendingApps != null && MainActivity.trendingApps.size() > 0) {
                            this.showTrendingAppsDialog();
                            return;
                        }
                        // Require a second back press within three seconds to exit
                        if (this.exitPressedOnce) {
                            this.finish();
                        }
                        else {
                            this.exitPressedOnce = true;
                            Utils.showToast(this, this.getResources().getString(R.string.exit_toast_msg), 1);
                        }
                        // Each press that reaches here posts its own reset, measured from that
                        // press. Example: pressing at 0 s sets the flag, and a second press at 2.5
                        // s finishes. If the second press comes at 3.5 s, the reset has already
                        // run, so it only shows the toast again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.exitPressedOnce = false;
                            }
                        }, 3000L);
                        return;
                    }
                    // exitBannerClicked is set when the user taps the banner image. After that
                    // visit to the store page, the next back press exits directly instead of
                    // showing the banner again.
                    if (this.exitBannerClicked) {
                        this.finish();
                    }
                    else {
                        this.showExitBannerDialog();
                    }
                }
                else {
                    this.showExitDialogFragment();
                }
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
            this.finish();
        }
    }
    
    /**
     * Waits seven seconds after setup, and only when the device was online at initialize. If the
     * exit ad has loaded by then, or the more-apps alert is off, no download starts, because
     * handleBackPress shows that ad before the trending dialog. The progress dialog is dismissed
     * here in any case, so a spinner left by an earlier step can't stay on screen.
     */
    private void loadStoreAppsDelayed() {
        try {
            if (this.isOnline) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!AdManager.exitAdLoaded && MainActivity.this.moreAppsAlertEnabled) {
                            new StoreAppsLoadTask().execute(new String[0]);
                        }
                        Utils.dismissDialog(MainActivity.this.progressDialog);
                    }
                }, 7000L);
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Must run after setSupportActionBar. ActionBarDrawerToggle needs the toolbar, and
     * getSupportActionBar returns the bar that call installed. syncState lines the toggle up with
     * the drawer's current state. Passing null to setItemIconTintList makes menu icons keep their
     * own colours instead of the default tint.
     */
    private void setupNavigationDrawer() {
        try {
            final DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_menu);
            final NavigationView navigationView = this.findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Builds a non-cancelable rating dialog, so the user must pick an action. A rating above 3
     * leads to the store page. A rating of 3 or less turns the same dialog into a feedback form.
     * "Not now" also finishes the activity, because this dialog is reached from the back button.
     */
    private void showRatingDialog() {
        try {
            final Resources resources = this.getResources();
            // A one-element array lets the anonymous listeners write the current rating. It starts
            // at 5, so tapping rate without touching the bar takes the store path.
            final float[] ratings = { 5.0f };
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_rating);
            dialog.getWindow().getAttributes().windowAnimations = R.style.popup_window_animation;
            dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
            final String appPackage = this.getPackageName();
            final TextView notnowTextView = dialog.findViewById(R.id.notnow_id);
            notnowTextView.setVisibility(View.VISIBLE);
            final EditText feedbackEditext = dialog.findViewById(R.id.feedback_editext_id);
            final TextView titleTextView = dialog.findViewById(R.id.title_txt);
            titleTextView.setText("Like our App ?");
            final TextView titleMsg = dialog.findViewById(R.id.title_msg);
            final LinearLayout feedbackLayout = dialog.findViewById(R.id.feedback_layout);
            final LinearLayout feedbackLayoutSubmit = dialog.findViewById(R.id.feeback_layout_submit);
            final LinearLayout rateSubmitLayout = dialog.findViewById(R.id.rate_submit_layout);
            final AppCompatImageView emoji = dialog.findViewById(R.id.emoji);
            final Button ratingFeedbackSubmit = dialog.findViewById(R.id.rating_feedback_submit);
            final TextView feedbackTextView = dialog.findViewById(R.id.text_please_tell_id);
            final Button rateButton = dialog.findViewById(R.id.rate_button_id);
            final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
                    ratings[0] = rating;
                    // These are exact float comparisons, so a value that isn't a whole star count
                    // leaves the emoji unchanged.
                    if (rating == 1.0f) {
                        emoji.setImageResource(R.drawable.emoji_1);
                    }
                    else if (rating == 2.0f) {
                        emoji.setImageResource(R.drawable.emoji_2);
                    }
                    else if (rating == 3.0f) {
                        emoji.setImageResource(R.drawable.emoji_3);
                    }
                    else if (rating == 4.0f) {
                        emoji.setImageResource(R.drawable.emoji_4);
                    }
                    else if (rating == 5.0f) {
                        emoji.setImageResource(R.drawable.emoji_5);
                    }
                    // Only ratings above 3 change the layouts here, switching to the rate-submit
                    // row. Lower ratings are handled when the button is pressed, by the listener
                    // below.
                    if (rating > 3.0f) {
                        feedbackLayout.setVisibility(View.GONE);
                        rateSubmitLayout.setVisibility(View.VISIBLE);
                        feedbackLayoutSubmit.setVisibility(View.GONE);
                    }
                }
            });
            final View.OnClickListener ratingFeedbackSubmitClickListener = new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.vibrateLight(MainActivity.this);
                    // Low ratings ask for feedback instead of opening the store page
                    if (ratings[0] <= 3.0f) {
                        titleTextView.setText(resources.getString(R.string.feedback_txt1));
                        titleMsg.setText(String.format(resources.getString(R.string.feedback_txt2), resources.getString(R.string.app_name)));
                        titleMsg.setGravity(Gravity.CENTER);
                        titleTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.rating_color1));
                        feedbackTextView.setVisibility(View.VISIBLE);
                        feedbackLayout.setVisibility(View.VISIBLE);
                        feedbackLayout.setVisibility(View.VISIBLE);
                        feedbackLayoutSubmit.setVisibility(View.VISIBLE);
                        rateButton.setVisibility(View.GONE);
                        ratingBar.setClickable(false);
                        ratingBar.setEnabled(false);
                    }
                    else {
                        // Marking the app rated saves KEY_APP_RATING and clears showRatePrompt.
                        // Future launches and the rest of this session then skip the prompt. The
                        // one-second delay before dismiss leaves the toast and store launch time
                        // to start.
                        Utils.openAppPage(MainActivity.this, appPackage);
                        MainActivity.this.markAppRated();
                        Utils.showToast(MainActivity.this, resources.getString(R.string.thankyou_toast), 1);
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "RATING_TAP", "TRUE");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1000L);
                    }
                }
            };
            // The rate button and the rating-driven branch share one listener. The choice between
            // store and feedback depends only on ratings[0] at the moment of the click.
            rateButton.setOnClickListener(ratingFeedbackSubmitClickListener);
            ratingFeedbackSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.logDebug("submitTextView++++");
                    Utils.vibrateLight(MainActivity.this);
                    feedbackEditext.getText().toString();
                    // A low-rating submission also counts as rated, so the prompt won't return.
                    // The loading dialog is shown now and hidden two seconds later through the
                    // same stored instance.
                    MainActivity.this.loadingDialog = Utils.showLoadingDialog(MainActivity.this, MainActivity.this.loadingDialog, true, resources.getString(R.string.rating_submit_toast));
                    MainActivity.this.markAppRated();
                    dialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showLoadingDialog(MainActivity.this, MainActivity.this.loadingDialog, false, "");
                            Utils.dismissDialog(MainActivity.this.progressDialog);
                        }
                    }, 2000L);
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "RATING_TAP", "LOW");
                }
            });
            // Declining leaves showRatePrompt and KEY_APP_RATING unchanged. initialize can
            // therefore ask again on a later qualifying launch. Finishing here completes the exit
            // that the back press began.
            notnowTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.logDebug("notnowTextView++++");
                    Utils.vibrateLight(MainActivity.this);
                    Utils.fadeIn(MainActivity.this, v);
                    dialog.dismiss();
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "RATING_TAP", "LATER");
                    MainActivity.this.finish();
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Both buttons write KEY_SHARE_APP_WITH_FRIENDS, so initialize computes canShareApp as false
     * on later launches. The share button also stops appearing, whether the user shared or
     * declined.
     */
    private void showShareAppDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_share_app_friends);
            dialog.getWindow().getAttributes().windowAnimations = R.style.popup_window_animation;
            dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
            final TextView notnowTextView = dialog.findViewById(R.id.no_thanks_id);
            final Button shareButton = dialog.findViewById(R.id.share_button_id);
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.fadeIn(MainActivity.this, v);
                    Utils.vibrateLight(MainActivity.this);
                    Utils.shareApp(MainActivity.this);
                    if (MainActivity.this.prefsManager != null) {
                        MainActivity.this.prefsManager.writeBoolean("KEY_SHARE_APP_WITH_FRIENDS", true);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1000L);
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "SHARE_APP_TAP", "TRUE");
                }
            });
            notnowTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.logDebug("notnowTextView++++");
                    Utils.vibrateLight(MainActivity.this);
                    Utils.fadeIn(MainActivity.this, v);
                    dialog.dismiss();
                    if (MainActivity.this.prefsManager != null) {
                        MainActivity.this.prefsManager.writeBoolean("KEY_SHARE_APP_WITH_FRIENDS", true);
                    }
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "SHARE_APP_TAP", "NO_THANKS");
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Shows the non-installed store apps from trendingApps in a full-width list. Tapping a row
     * opens that app's store page, using the package name kept in the note field. Exit finishes
     * the activity. Cancel and a row tap both clear trendingEnabled, so the dialog isn't offered
     * again in this instance.
     */
    private void showTrendingAppsDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            final View view = this.getLayoutInflater().inflate(R.layout.dialog_trending_apps_dialog, null);
            final Button exitButton = view.findViewById(R.id.exit_button);
            final Button cancelButton = view.findViewById(R.id.cancel_button);
            final RecyclerView recyclerView = view.findViewById(R.id.trending_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            final TrendingAppsAdapter adapter = new TrendingAppsAdapter(this, MainActivity.trendingApps);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final View v, final int position) {
                    Utils.logDebug("Click Position+++++++: " + position);
                    dialog.dismiss();
                    // position comes from the adapter built on the same list, so the null and size
                    // checks are what guard against the list being replaced or emptied while the
                    // dialog is open.
                    if (MainActivity.trendingApps != null && MainActivity.trendingApps.size() > 0 && MainActivity.trendingApps.get(position) != null) {
                        final StoryText text = MainActivity.trendingApps.get(position);
                        Utils.openAppPage(MainActivity.this, text.getNote());
                        // The analytics label is the last dot-separated part of the package name.
                        // Example: "com.example.ghosts" splits into three parts and logs "ghosts".
                        // A name with no dot logs unchanged.
                        final String[] parts = text.getNote().split("\\.");
                        final String appName = parts[parts.length - 1];
                        Utils.logDebug("appName: " + appName);
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "TRENDING_APP", appName);
                        MainActivity.this.trendingEnabled = false;
                        Utils.vibrateMedium(MainActivity.this);
                    }
                }
            });
            dialog.setContentView(view);
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            // -1 and -2 are WindowManager.LayoutParams.MATCH_PARENT and WRAP_CONTENT. The dialog
            // spans the screen width and sizes its height to the list.
            lp.width = -1;
            lp.height = -2;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
            exitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.vibrateMedium(MainActivity.this);
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "TRENDING_APP", "EXIT");
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.vibrateMedium(MainActivity.this);
                    Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "TRENDING_APP", "CANCEL");
                    MainActivity.this.trendingEnabled = false;
                    dialog.dismiss();
                }
            });
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Fetches the Firebase instance ID asynchronously. On success it subscribes this install to
     * the "all" messaging topic. The log records only whether a token arrived, never the token
     * itself. Called from setupViews only when online.
     */
    public void fetchFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                public void onComplete(final Task<InstanceIdResult> task) {
                    String msg;
                    if (!task.isSuccessful()) {
                        msg = "getInstanceId failed: " + task.getException();
                    }
                    else {
                        FirebaseMessaging.getInstance().subscribeToTopic("all");
                        final String token = task.getResult().getToken();
                        msg = "token received: " + (token != null);
                    }
                    Utils.logDebug(msg);
                }
            });
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Runs in onCreate before setContentView so inflated layouts pick up the changed metrics.
     * Setting scaledDensity to density makes one sp equal one dp. Example: with density 2.0 and a
     * user font scale of 1.3, scaledDensity becomes 2.0 instead of 2.6.
     */
    public void resetFontScale() {
        try {
            // Ignore the system font scale so the layouts keep their designed text size
            final Configuration configuration = this.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * NEW_VERSION_NAME holds a version string, and "1.0" means nothing is pending. It is reset to
     * "1.0" before the comparison, so each stored value triggers at most one check. The strings
     * are compared as floats. Example: stored 1.4 and new 1.5 shows the dialog, while equal or
     * lower values show nothing. A non-numeric value throws, is logged, and the reset has already
     * happened.
     */
    public void checkNewAppVersion() {
        try {
            final String newAppVersion = this.prefsManager.readString("NEW_VERSION_NAME", "1.0");
            Utils.logDebug("newAppVersion:" + newAppVersion);
            if (newAppVersion != null && !newAppVersion.equals("1.0")) {
                final String appVersion = this.prefsManager.readString("VERSION_NAME", "1.0");
                this.prefsManager.writeString("NEW_VERSION_NAME", "1.0");
                final float newAppNum = Float.parseFloat(newAppVersion);
                final float oldAppNum = Float.parseFloat(appVersion);
                if (oldAppNum < newAppNum) {
                    final Resources res = this.getResources();
                    final String title = res.getString(R.string.new_update_heading);
                    final String desc = res.getString(R.string.new_update_content);
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_newapp);
                    dialog.getWindow().getAttributes().windowAnimations = R.style.popup_window_animation;
                    dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
                    final AppCompatImageView ivAppIcon = dialog.findViewById(R.id.newapp_banner);
                    final TextView dialogTitle = dialog.findViewById(R.id.dialog_newapp_title);
                    final TextView dialogDesc = dialog.findViewById(R.id.dialog_newapp_desc);
                    final LinearLayout extraRW = dialog.findViewById(R.id.dialog_new_app_row2);
                    // The same dialog_newapp layout is used by showNewAppDialog. Here the second
                    // row is hidden and the button relabelled for the update prompt.
                    extraRW.setVisibility(View.GONE);
                    final Button okayButton = dialog.findViewById(R.id.dialog_newapp_havealook);
                    final ImageView closeButton = dialog.findViewById(R.id.dialog_newapp_close);
                    ivAppIcon.setImageResource(R.drawable.app_update_banner);
                    dialogTitle.setText(title);
                    dialogDesc.setText(desc);
                    okayButton.setText("Update");
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Utils.vibrateMedium(MainActivity.this);
                            dialog.dismiss();
                            Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "UPDATE_APP", "CLOSE");
                        }
                    });
                    okayButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Utils.vibrateMedium(MainActivity.this);
                            // Opens this app's own store page, then closes the dialog half a
                            // second later.
                            Utils.openAppPage(MainActivity.this, MainActivity.this.getPackageName());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 500L);
                            Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "UPDATE_APP", "TRUE");
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Cancels the notification whose id arrived in the launch intent's "notificationId" extra.
     * Without the extra, the id defaults to 0 and notification 0 is cancelled.
     */
    public void cancelNotification() {
        try {
            final int notificationId = this.getIntent().getIntExtra("notificationId", 0);
            final NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Remote config is fetched at most once an hour; calls within that window activate cached
     * values. Local defaults come from remote_config_defaults. Because the listener is registered
     * with this activity, it is tied to the activity's lifecycle. On an unsuccessful fetch nothing
     * below runs, so AdManager keeps its earlier values and moreAppsAlertEnabled stays as it was.
     */
    public void fetchRemoteConfig() {
        try {
            Utils.logDebug("fetchRemoteConfigValues++++++++++");
            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            final FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setMinimumFetchIntervalInSeconds(3600L);
            config.setConfigSettingsAsync(configSettings.build());
            config.setDefaultsAsync(R.xml.remote_config_defaults);
            config.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                public void onComplete(final Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        Utils.logDebug("firebase Config params updated: " + task.getResult().booleanValue());
                        final boolean enabledAdmob = config.getBoolean("ADMOB_ENABLED");
                        final boolean isIntersAdsEnabled = config.getBoolean("INTERSTITIAL_ADS_ENABLED");
                        final boolean isRewardedAdsEnabled = config.getBoolean("REWARDED_ADS_ENABLED");
                        final long nativeAdsPercentage = config.getLong("NATIVE_ADS_PERCENTAGE");
                        final long interstitialAdsCount = config.getLong("INTERSTITIAL_ADS_COUNT");
                        MainActivity.this.moreAppsAlertEnabled = config.getBoolean("MORE_APPS_ALERT_ENABLED");
                        final long videoSourcesCount = config.getLong("VIDEO_COUNT");
                        final String exitBannerInfo = config.getString("EXIT_BANNER_INFO");
                        final boolean isShowExitCustomBanner = config.getBoolean("IS_SHOW_EXIT_BANNER");
                        final String publisherName = config.getString("PUBLISHER_NAME");
                        final long rewardedAdCount = config.getLong("REWARDED_ADS_COUNT");
                        // Each config value is copied into the AdManager static named on its left,
                        // exactly as written. ADMOB_ENABLED goes to bannerEnabled,
                        // INTERSTITIAL_ADS_ENABLED to interstitialEnabled, REWARDED_ADS_ENABLED to
                        // exitAdFailed, NATIVE_ADS_PERCENTAGE to lastAdTime,
                        // INTERSTITIAL_ADS_COUNT to minUserClicks, and REWARDED_ADS_COUNT to
                        // adRetryDelay.
                        AdManager.bannerEnabled = enabledAdmob;
                        AdManager.interstitialEnabled = isIntersAdsEnabled;
                        AdManager.exitAdFailed = isRewardedAdsEnabled;
                        AdManager.lastAdTime = nativeAdsPercentage;
                        AdManager.minUserClicks = interstitialAdsCount;
                        AdManager.adRetryDelay = rewardedAdCount;
                        // An empty PUBLISHER_NAME leaves AdManager.publisherName as it was rather
                        // than blanking it.
                        if (!publisherName.isEmpty()) {
                            AdManager.publisherName = publisherName;
                        }
                        try {
                            // The custom exit banner is only used for apps that are not installed yet
                            if (!exitBannerInfo.isEmpty() && isShowExitCustomBanner) {
                                // The banner JSON must contain a "package" key. A missing key or
                                // malformed JSON throws JSONException, which the inner catch logs,
                                // so the ad setup below still runs.
                                final org.json.JSONObject jsonObject = new org.json.JSONObject(exitBannerInfo);
                                final String pack = jsonObject.getString("package");
                                final boolean isAppInstalled = Utils.isPackageInstalled(pack, MainActivity.this);
                                Utils.logDebug("isAppInstalled: " + isAppInstalled);
                                if (!isAppInstalled) {
                                    // adPlacement is later parsed by showExitBannerDialog and
                                    // checked by handleBackPress. Setting consentGiven to true
                                    // makes setupBottomSheetAd skip loading the exit bottom-sheet
                                    // ad, so the custom banner takes its place.
                                    AdManager.adPlacement = exitBannerInfo;
                                    AdManager.consentGiven = isShowExitCustomBanner;
                                }
                            }
                        }
                        catch (Exception ex) {
                            Utils.logException(ex);
                        }
                        // Runs after the exit-banner decision above, so setupBottomSheetAd sees
                        // the consentGiven value just set. When ads are disabled, any banner
                        // already on screen is removed.
                        if (enabledAdmob) {
                            MainActivity.this.setupBottomSheetAd();
                        }
                        else {
                            MainActivity.this.hideAdContainer();
                        }
                        // setupAds already ran in initialize if the stored preference was true. It
                        // is called here only when remote config switches ads on for the first
                        // time in this instance, and it never runs twice.
                        if (enabledAdmob && !MainActivity.this.admobEnabled) {
                            MainActivity.this.admobEnabled = enabledAdmob;
                            MainActivity.this.setupAds();
                        }
                        // Persisting the flag lets the next launch's initialize set up ads
                        // immediately, without waiting for this fetch.
                        MainActivity.this.prefsManager.writeBoolean("KEY_AD_ENABLED", enabledAdmob);
                        // When interstitials are on and this session shows the rate prompt,
                        // minUserClicks is overridden to 20. This replaces the
                        // INTERSTITIAL_ADS_COUNT value assigned above.
                        if (isIntersAdsEnabled && interstitialAdsCount > 0L && MainActivity.showRatePrompt) {
                            AdManager.minUserClicks = 20L;
                        }
                        Utils.logDebug("FirebaseRemoteConfig enabledAdmob: " + enabledAdmob);
                        Utils.logDebug("FirebaseRemoteConfig isInterstitialAdsEnabled: " + isIntersAdsEnabled);
                        Utils.logDebug("FirebaseRemoteConfig isRewardedVideoAdsEnabled: " + isRewardedAdsEnabled);
                        Utils.logDebug("FirebaseRemoteConfig nativeAdsPercentage: " + nativeAdsPercentage);
                        Utils.logDebug("FirebaseRemoteConfig interstitialAdsCount: " + interstitialAdsCount);
                        Utils.logDebug("FirebaseRemoteConfig rewardedAdsCount: " + rewardedAdCount);
                        Utils.logDebug("FirebaseRemoteConfig isMoreAppsAlertEnabled: " + MainActivity.this.moreAppsAlertEnabled);
                        Utils.logDebug("FirebaseRemoteConfig videoCount: " + videoSourcesCount);
                        Utils.logDebug("FirebaseRemoteConfig exitBannerInfo: " + exitBannerInfo);
                        Utils.logDebug("FirebaseRemoteConfig isShowExitCustomBanner: " + isShowExitCustomBanner);
                    }
                }
            });
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * The first call downloads data/store_apps.json and parses it. Later calls reparse the cached
     * text, which rebuilds and reshuffles trendingApps. The cache is set after parsing even if
     * parsing failed, because parseStoreApps catches its own JSONException. The bytes are decoded
     * with the platform default charset.
     */
    public void loadStoreApps() {
        if (this.storeAppsJson == null || this.storeAppsJson.isEmpty()) {
            FirebaseDownloader.fetchRemoteFile("data/store_apps.json", new ByteArrayCallback() {
                @Override
                public void onBytesReceived(final byte[] bArray) {
                    Utils.logDebug("onTaskCompleted ++++++++++");
                    if (bArray != null) {
                        final String jsonStr = new String(bArray);
                        MainActivity.this.parseStoreApps(jsonStr);
                        MainActivity.this.storeAppsJson = jsonStr;
                    }
                }
            });
        }
        else {
            this.parseStoreApps(this.storeAppsJson);
        }
    }
    
    /**
     * Runs on every onResume. It opens the story carried by a notification intent at most once,
     * guarded by IS_NOTIFICATION_OPENED, which this method only ever sets to true. The intent is
     * the latest one because onNewIntent calls setIntent. The progress dialog stays up for the
     * 2.5-second delay and is dismissed after DetailActivity starts.
     */
    public void handleNotificationTap() {
        try {
            final boolean isNotificationOpened = this.prefsManager.readBoolean("IS_NOTIFICATION_OPENED", false);
            if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("STORY_DESCRIPTION") && !isNotificationOpened) {
                Utils.logDebug("handleNotificationTap+++++");
                if (this.progressDialog != null) {
                    this.progressDialog.show();
                }
                final Intent intent = this.getIntent();
                final int position = intent.getIntExtra("STORY_POS", 0);
                final String id = intent.getStringExtra("STORY_ID");
                final String title = intent.getStringExtra("STORY_TITLE");
                final String description = intent.getStringExtra("STORY_DESCRIPTION");
                final String read2 = intent.getStringExtra("STORY_READ");
                final String favourite = intent.getStringExtra("STORY_FAVOURITE");
                final String cat_id = intent.getStringExtra("STORY_CATEGORY_ID");
                final Intent detailIntent = new Intent(this, DetailActivity.class);
                detailIntent.putExtra("STORY_POS", position);
                detailIntent.putExtra("STORY_TITLE", title);
                detailIntent.putExtra("STORY_DESCRIPTION", description);
                detailIntent.putExtra("STORY_ID", id);
                detailIntent.putExtra("STORY_READ", read2);
                detailIntent.putExtra("STORY_FAVOURITE", favourite);
                detailIntent.putExtra("STORY_CATEGORY_ID", cat_id);
                // No main category applies to a notification story, so an empty name is sent. FROM
                // tells DetailActivity which screen launched it.
                detailIntent.putExtra("MAIN_CATEGORY_NAME", "");
                detailIntent.putExtra("FROM", this.screenName);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.startActivity(detailIntent);
                        MainActivity.this.prefsManager.writeBoolean("IS_NOTIFICATION_OPENED", true);
                        Utils.dismissDialog(MainActivity.this.progressDialog);
                    }
                }, 2500L);
                Utils.logAnalyticsEvent(this.analytics, this.screenName, "EVENT", "NOTIFICATION_TAP", "TRUE");
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
            Utils.dismissDialog(this.progressDialog);
        }
    }
    
    /**
     * Records a user click for ad pacing, opens the chosen screen and closes the drawer. It then
     * logs one analytics event unless action is empty. action starts as "TOP_STORIES" because the
     * top-stories branch doesn't set it. The rate item and unknown ids set it to empty and log
     * nothing. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        try {
            AdManager.updateUserClicks();
            final int id = item.getItemId();
            Utils.vibrateMedium(this);
            String action = "TOP_STORIES";
            if (id == R.id.nav_drawer_home) {
                AdManager.showInterstitialAds(this, false);
                action = "Home";
            }
            else if (id == R.id.nav_drawer_fav_quotes) {
                final Intent intent = new Intent(this, ShowDetailListActivity.class);
                intent.putExtra("MAIN_CATEGORY_NAME", "FAVOURITES");
                intent.putExtra("MAIN_CATEGORY_ID", "");
                this.startActivity(intent);
                action = "FAVOURITES";
            }
            else if (id == R.id.nav_share) {
                Utils.shareApp(this);
                action = "SHARE_APP";
            }
            else if (id == R.id.nav_rate) {
                Utils.openAppPage(this, this.getPackageName());
                action = "";
            }
            else if (id == R.id.nav_feedback) {
                Utils.sendFeedbackEmail(this);
                action = "FEEDBACK";
            }
            else if (id == R.id.nav_about) {
                this.openAboutScreen();
                action = "ABOUT";
            }
            else if (id == R.id.nav_more_apps) {
                Utils.openDeveloperPage(this);
                action = "MORE_APPS";
            }
            else if (id == R.id.nav_settings) {
                final Intent intent = new Intent(this, SettingsActivity.class);
                this.startActivity(intent);
                action = "SETTINGS";
            }
            else if (id == R.id.nav_random_story) {
                final Intent intent = new Intent(this, ShowDetailListActivity.class);
                intent.putExtra("MAIN_CATEGORY_NAME", "Random");
                // Fixed category ids "1000" and "33" are passed as strings, the same form used for
                // real category ids elsewhere in this activity.
                intent.putExtra("MAIN_CATEGORY_ID", "1000");
                this.startActivity(intent);
                action = "Random";
            }
            else if (id == R.id.nav_top_story) {
                final Intent intent = new Intent(this, ShowDetailListActivity.class);
                intent.putExtra("MAIN_CATEGORY_NAME", "TOP_STORIES");
                intent.putExtra("MAIN_CATEGORY_ID", "33");
                this.startActivity(intent);
            }
            else if (id == R.id.nav_story_of_day) {
                this.openTopicOfTheDay();
                action = "TOPIC_OF_THE_DAY";
            }
            else {
                action = "";
            }
            final DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            if (!action.isEmpty()) {
                Utils.logAnalyticsEvent(this.analytics, this.screenName, "EVENT", "NAVIGATION_DRAWER", action);
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
        return true;
    }
    
    /**
     * Called when remote config turns ads off. It hides and destroys the banner, then empties and
     * drops the container. With the container null, onDestroy skips clearing it.
     */
    public void hideAdContainer() {
        if (this.adView != null) {
            this.adView.setVisibility(View.GONE);
            this.adView.destroy();
        }
        if (this.adContainer != null) {
            this.adContainer.removeAllViews();
            this.adContainer = null;
        }
    }
    
    /**
     * The order matters. prefsManager must exist before any preference read. setupAds depends on
     * admobEnabled from preferences. fetchRemoteConfig starts an asynchronous fetch whose listener
     * later uses prefsManager. Utils.defaultDelay is raised to 1250 ms only when online, and
     * setupCategoryList later uses it as its dismiss delay. Any exception shows an error toast and
     * dismisses the progress dialog.
     */
    public void initialize() {
        try {
            this.progressDialog = Utils.createProgressDialog(this);
            this.isOnline = Utils.isNetworkAvailable(this);
            this.mainCategories = new ArrayList<Record>();
            this.prefsManager = com.galnonia.scarystories.helpers.PrefsHelper.getInstance(this.getApplicationContext());
            this.admobEnabled = this.prefsManager.readBoolean("KEY_AD_ENABLED", false);
            if (this.isOnline) {
                Utils.defaultDelay = 1250;
                this.setupAds();
                this.fetchRemoteConfig();
            }
            this.appLaunchCount = this.prefsManager.readInt("KEY_APP_LAUNCH_COUNT", 0);
            this.appRated = this.prefsManager.readBoolean("KEY_APP_RATING", false);
            this.sharedWithFriends = this.prefsManager.readBoolean("KEY_SHARE_APP_WITH_FRIENDS", false);
            // Ask for a rating on every third launch until the app has been rated
            MainActivity.showRatePrompt = (this.appLaunchCount > 1 && this.appLaunchCount % 3 == 0 && !this.appRated);
            // Sharing is offered only after rating and only if the user hasn't already shared or
            // declined. Example: rated true and shared false gives true, while rated false gives
            // false whatever the share flag is.
            this.canShareApp = (this.appRated && !this.sharedWithFriends);
            Utils.logDebug("isAppSharedWithFriends: " + this.sharedWithFriends);
            // Called once per launch, with the application context, before the StoryDao is
            // created.
            this.prefsManager.decodeStoredKey(this.getApplicationContext());
            this.storyLoader = new StoryDao(this.getApplicationContext());
            this.analytics = FirebaseAnalytics.getInstance(this);
            this.notificationTime = this.prefsManager.readString("KEY_NOTIFICATION_DATE_TIME", "08:00");
            // This flag comes from the default shared preferences, keyed by the
            // key_notification_enable string resource and defaulting to true. The other flags in
            // this method come from PrefsHelper.
            this.notificationEnabled = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(this.getResources().getString(R.string.key_notification_enable), true);
            Utils.logDebug("isNotificationEnabled : " + this.notificationEnabled);
            Utils.logDebug("appLaunchCount: " + this.appLaunchCount);
            // The reminder is scheduled only on launch counts 0, 1 and 2, and only when
            // notifications are enabled. Later launches rely on the alarm set then.
            if (this.appLaunchCount <= 2 && this.notificationEnabled) {
                this.scheduleDailyNotification();
            }
            // Copies the stored KEY_DOWNLOAD_COUNT into the static AdManager.adCount for the ad
            // code to read.
            AdManager.adCount = this.prefsManager.readInt("KEY_DOWNLOAD_COUNT", 0);
            Utils.logDebug("AdsManager.downloadsCount: " + AdManager.adCount);
        }
        catch (Exception ex) {
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.logException(ex);
            Utils.dismissDialog(this.progressDialog);
        }
    }
    
    /**
     * Handles clicks by position against the static categoryList. The main RecyclerView gets its
     * own listener in setupCategoryList, which reads mainCategories instead. A position past the
     * end throws. The catch shows the error toast and dismisses the progress dialog shown at the
     * start of this method.
     */
    @Override
    public void onItemClick(final View view, final int position) {
        try {
            Utils.vibrateMedium(this);
            this.progressDialog.show();
            AdManager.updateUserClicks();
            Utils.logDebug("position:" + position);
            if (MainActivity.categoryList != null && MainActivity.categoryList.get(position) != null) {
                final Intent intent = new Intent(this, ShowDetailListActivity.class);
                intent.putExtra("MAIN_CATEGORY_NAME", MainActivity.categoryList.get(position).name);
                intent.putExtra("MAIN_CATEGORY_ID", String.valueOf(MainActivity.categoryList.get(position).getIndex()));
                this.startActivity(intent);
                if (MainActivity.categoryList.get(position) != null) {
                    Utils.logAnalyticsEvent(this.analytics, this.screenName, "EVENT", "CATEGORY_NAME", MainActivity.categoryList.get(position).name);
                }
            }
            else {
                Utils.showToast(this, this.getString(R.string.error_msg), 0);
            }
            Utils.dismissDialog(this.progressDialog);
        }
        catch (Exception ex) {
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.dismissDialog(this.progressDialog);
            Utils.logException(ex);
        }
    }
    
    /**
     * setSupportActionBar must come before setupNavigationDrawer, which uses the support action
     * bar. Category type 22 is loaded asynchronously, and the list is built only when the callback
     * delivers results. Online launches wait one second before the update check, notification
     * cancel and new-app dialog. The rate button and the delayed store-app download are set up on
     * every launch.
     */
    public void setupViews() {
        try {
            (this.toolbar = this.findViewById(R.id.toolbar)).setTitleTextColor(this.getResources().getColor(R.color.toolbar_text));
            this.setSupportActionBar(this.toolbar);
            this.setupNavigationDrawer();
            this.storyLoader.getCategoryListByType(22, (MainThreadCallback<ArrayList<Record>>)new MainThreadCallback<ArrayList<Record>>() {
                @Override
                protected void onResult(final ArrayList<Record> response) {
                    Utils.logDebug("onResponse :" + response.size());
                    MainActivity.this.mainCategories = response;
                    MainActivity.this.setupCategoryList();
                }
            });
            if (this.isOnline) {
                this.fetchFcmToken();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The update dialog and the new-app dialog can both be shown in the same
                        // pass, one over the other, because each decides on its own from its own
                        // preference key.
                        MainActivity.this.checkNewAppVersion();
                        MainActivity.this.cancelNotification();
                        MainActivity.this.showNewAppDialog();
                    }
                }, 1000L);
            }
            this.setupRateButton();
            this.loadStoreAppsDelayed();
        }
        catch (Exception ex) {
            Utils.dismissDialog(this.progressDialog);
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.logException(ex);
        }
    }
    
    /**
     * Writes true under the given key, and does nothing if preferences haven't been initialised.
     * Unlike markAppRated, it leaves showRatePrompt unchanged.
     */
    public void setPrefFlagTrue(final String fKey) {
        try {
            if (this.prefsManager != null) {
                this.prefsManager.writeBoolean(fKey, true);
            }
        }
        catch (Exception ex) {
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.logException(ex);
        }
    }
    
    /**
     * Persists KEY_APP_RATING and clears the static showRatePrompt. Future launches and later back
     * presses in this session then both skip the rating dialog.
     */
    public void markAppRated() {
        try {
            if (this.prefsManager != null) {
                this.prefsManager.writeBoolean("KEY_APP_RATING", true);
            }
            MainActivity.showRatePrompt = false;
        }
        catch (Exception ex) {
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.logException(ex);
        }
    }
    
    public void showNewAppDialog() {
        try {
            final String newApp = this.prefsManager.readString("NEW_APP", "");
            if (newApp != null && !newApp.isEmpty()) {
                this.prefsManager.writeString("NEW_APP", "");
                // Stored as title@@description@@package@@bannerUrl@@rating
                final String[] infoArr = newApp.split("@@", -1);
                final String nappTitle = infoArr[0];
                final String nappDescription = infoArr[1];
                final String nappPackage = infoArr[2];
                final String nappBannerUrl = infoArr[3];
                final String nappRating = infoArr[4];
                // Turns the description's line-break markup into newlines before it is shown.
                final String nappDescriptionSecond = Utils.convertBrToNewline(nappDescription);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_newapp);
                dialog.getWindow().getAttributes().windowAnimations = R.style.popup_window_animation;
                dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
                final ImageView nappBanner = dialog.findViewById(R.id.newapp_banner);
                final TextView nappTitleTV = dialog.findViewById(R.id.dialog_newapp_title);
                final TextView nappDescTV = dialog.findViewById(R.id.dialog_newapp_desc);
                final TextView nappRatingTV = dialog.findViewById(R.id.newapp_rating);
                final Button nappInstallButton = dialog.findViewById(R.id.dialog_newapp_havealook);
                final ImageView nappCloseButton = dialog.findViewById(R.id.dialog_newapp_close);
                // The banner path is resolved in Firebase Storage and downloaded with a 1 MiB cap
                // (1,048,576 bytes). A larger file or any failure shows the bundled new_app_banner
                // drawable instead.
                final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(nappBannerUrl);
                storageReference.getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(final byte[] bytes) {
                        // BitmapFactory returns null for bytes it can't decode, which clears the
                        // image view rather than falling back to the bundled banner.
                        final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        nappBanner.setImageBitmap(bmp);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(final Exception e) {
                        nappBanner.setImageResource(R.drawable.new_app_banner);
                    }
                });
                nappTitleTV.setText(nappTitle);
                nappDescTV.setText(nappDescriptionSecond);
                if (!nappRating.isEmpty()) {
                    nappRatingTV.setText(nappRating);
                }
                nappCloseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Utils.vibrateMedium(MainActivity.this);
                        dialog.dismiss();
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "NEW_APP", "CLOSE");
                    }
                });
                nappInstallButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Utils.vibrateMedium(MainActivity.this);
                        // Opens the promoted app's store page using the package field, then closes
                        // the dialog after half a second.
                        Utils.openAppPage(MainActivity.this, nappPackage);
                        Utils.showToast(MainActivity.this, MainActivity.this.getString(R.string.thankyou_toast), 1);
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "NEW_APP", "NEW_APP_INSTALL1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 500L);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    public void openAboutScreen() {
        final Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }
    
    /**
     * Rebuilds trendingApps from a JSON array of objects, each requiring NAME, DESCRIPTION,
     * PACKAGE_NAME, ICON_NAME and RATING. The list is replaced before parsing. A bad record stops
     * the loop, leaving the apps parsed so far and dismissing the progress dialog. The result is
     * shuffled, so the trending dialog shows a fresh order after each parse.
     */
    public void parseStoreApps(final String jsonStr) {
        try {
            MainActivity.trendingApps = new ArrayList<StoryText>();
            final org.json.JSONArray jsonArr = new org.json.JSONArray(jsonStr);
            for (int i = 0, len = jsonArr.length(); i < len; ++i) {
                final org.json.JSONObject record = jsonArr.getJSONObject(i);
                final String name = record.getString("NAME");
                final String description = record.getString("DESCRIPTION");
                final String packName = record.getString("PACKAGE_NAME");
                final String iconName = record.getString("ICON_NAME");
                final String rating = record.getString("RATING");
                // The StoryText setters are reused for app fields. The introduction holds the
                // name, the body the description, the note the package, the footer the icon name
                // and the subtitle the rating. The trending dialog opens apps through getNote().
                final StoryText eachApp = new StoryText();
                eachApp.setIntroduction(name);
                eachApp.setBody(description);
                eachApp.setNote(packName);
                eachApp.setFooter(iconName);
                eachApp.setSubtitle(rating);
                // Only suggest apps that are not installed yet
                if (!Utils.isPackageInstalled(packName, this)) {
                    MainActivity.trendingApps.add(eachApp);
                }
            }
            if (MainActivity.trendingApps != null && MainActivity.trendingApps.size() > 0) {
                Collections.shuffle(MainActivity.trendingApps);
            }
        }
        catch (JSONException e) {
            Utils.logException(e);
            Utils.dismissDialog(this.progressDialog);
        }
    }
    
    /**
     * Runs only when admobEnabled is true, and builds a new AdView on each call. Posting to the
     * container defers the banner request to a later main-thread pass, after the view is attached.
     * The interstitial is requested immediately.
     */
    public void setupAds() {
        try {
            Utils.logDebug("setAds isAdmobPrefEnabled : " + this.admobEnabled);
            if (this.admobEnabled) {
                this.adView = new AdView(this);
                (this.adContainer = this.findViewById(R.id.adView_main)).post(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.showBannerAd(MainActivity.this, MainActivity.this.adContainer, MainActivity.this.adView);
                    }
                });
                AdManager.loadInterstitialAd(this);
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * consentGiven is set to true by fetchRemoteConfig when a custom exit banner is used. In that
     * case the exit bottom-sheet ad isn't loaded.
     */
    public void setupBottomSheetAd() {
        try {
            Utils.logDebug("setBottomSheetAd isShowExitBanner : " + AdManager.consentGiven);
            if (!AdManager.consentGiven) {
                AdManager.loadExitBottomSheetAd(this);
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * An open drawer consumes the back press by closing. Otherwise the exit chain in
     * handleBackPress decides what happens. An exception finishes the activity, so back always has
     * an effect.
     */
    @Override
    public void onBackPressed() {
        try {
            final DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }
            else {
                this.handleBackPress();
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
            this.finish();
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // resetFontScale comes before setContentView so inflation uses the fixed scale. initialize
        // must precede setupViews, which relies on storyLoader, prefsManager and isOnline.
        super.onCreate(savedInstanceState);
        this.resetFontScale();
        this.setContentView(R.layout.activity_main);
        this.initialize();
        this.setupViews();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu is inflated, and returning true keeps the (empty) options menu enabled. The
        // toolbar's home button is used for the drawer toggle.
        return true;
    }
    
    @Override
    public void onDestroy() {
        // Releases the banner, the container's views and the StoryDao, then tells AdManager to
        // release its static ads. Nulling storyLoader makes a repeated call skip the close.
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
        }
        if (this.adContainer != null) {
            this.adContainer.removeAllViews();
            this.adContainer = null;
        }
        if (this.storyLoader != null) {
            this.storyLoader.close();
            this.storyLoader = null;
        }
        AdManager.destroyAds();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleNotificationTap, which runs in onResume, read the
        // extras of a notification that arrives while the activity already exists.
        this.setIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        // The banner is paused while the screen is not in the foreground and resumed in onResume.
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Utils.logDebug("MainActivity onResume++++");
        // Checked on every resume, so a notification intent delivered through onNewIntent is also
        // handled.
        this.handleNotificationTap();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
    
    /**
     * Parses notificationTime and sets a reminder that targets AlarmReceiver. Example: "08:00"
     * gives hours 8 and minutes 0. Only the first two characters after the colon are used, so
     * extra trailing text is ignored. A value without a colon, or with fewer than two minute
     * digits, throws and is only logged.
     */
    public void scheduleDailyNotification() {
        try {
            final Class<AlarmReceiver> receiverClass = AlarmReceiver.class;
            // notificationTime is stored as "HH:mm"
            final String[] time = this.notificationTime.split(":");
            final int hours = Integer.parseInt(time[0]);
            final int mins = Integer.parseInt(time[1].substring(0, 2));
            NotificationHelper.setReminder(this, receiverClass, hours, mins);
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Builds the main list from mainCategories and attaches a click listener that reads the same
     * list. The progress dialog is dismissed after Utils.defaultDelay unless the intent carries
     * STORY_DESCRIPTION. In that case handleNotificationTap dismisses it after opening the story.
     */
    public void setupCategoryList() {
        try {
            this.recyclerView = this.findViewById(R.id.recycler_main_view);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.categoryAdapter = new CategoryAdapter(this, this.mainCategories);
            this.recyclerView.setAdapter(this.categoryAdapter);
            this.categoryAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final View view, final int position) {
                    Utils.logDebug("Click Position+++++++: " + position);
                    AdManager.updateUserClicks();
                    Utils.vibrateMedium(MainActivity.this);
                    final Intent intent = new Intent(MainActivity.this, ShowDetailListActivity.class);
                    intent.putExtra("MAIN_CATEGORY_NAME", MainActivity.this.mainCategories.get(position).getName());
                    intent.putExtra("MAIN_CATEGORY_ID", String.valueOf(MainActivity.this.mainCategories.get(position).getId()));
                    // Besides the name and id, the list position is passed, which the notification
                    // and drawer launches don't send.
                    intent.putExtra("MAIN_CATEGORY_POS", position);
                    MainActivity.this.startActivity(intent);
                    if (MainActivity.this.mainCategories.get(position) != null) {
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "CATEGORY_NAME", MainActivity.this.mainCategories.get(position).getName());
                    }
                }
            });
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.this.getIntent().hasExtra("STORY_DESCRIPTION")) {
                        Utils.dismissDialog(MainActivity.this.progressDialog);
                    }
                }
            }, (long)Utils.defaultDelay);
        }
        catch (Exception ex) {
            Utils.logException(ex);
            Utils.showToast(this, this.getResources().getString(R.string.error_msg), 1);
            Utils.dismissDialog(this.progressDialog);
        }
    }
    
    /**
     * Reads bannerUrl and package from the adPlacement JSON when present. If exitBannerUrl stays
     * null, the dialog shows only the yes and no buttons. Otherwise the banner image loads through
     * Glide from a Firebase Storage reference, with a placeholder. Tapping it opens the package's
     * store page and sets exitBannerClicked. Any exception, including a missing JSON key, finishes
     * the activity.
     */
    public void showExitBannerDialog() {
        try {
            Utils.logDebug("showExitBannerDialog+++++");
            if (!AdManager.adPlacement.isEmpty()) {
                Utils.logDebug("shoExitBannerDialog AAAAA+++++" + AdManager.adPlacement);
                final org.json.JSONObject jsonObject = new org.json.JSONObject(AdManager.adPlacement);
                this.exitBannerUrl = jsonObject.getString("bannerUrl");
                this.exitBannerPackage = jsonObject.getString("package");
            }
            Utils.logDebug("bannerURL: " + this.exitBannerUrl);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_exit);
            dialog.getWindow().getAttributes().windowAnimations = R.style.popup_window_animation;
            dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
            final ImageView exitBannerIV = (AppCompatImageView)dialog.findViewById(R.id.exit_dialog_ImageView);
            Utils.logDebug("isExitAdmobAdLoaded: " + AdManager.exitAdLoaded);
            if (this.exitBannerUrl != null) {
                Utils.logDebug("load custom ad+++++");
                final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(this.exitBannerUrl);
                Glide.with(this).load(storageReference).placeholder(R.drawable.app_update_banner).into(exitBannerIV);
                exitBannerIV.setVisibility(View.VISIBLE);
                exitBannerIV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Utils.vibrateMedium(MainActivity.this);
                        dialog.dismiss();
                        MainActivity.this.exitBannerClicked = true;
                        Utils.openAppPage(MainActivity.this, MainActivity.this.exitBannerPackage);
                        Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "NEW_APP", "NEW_APP_INSTALL2");
                    }
                });
            }
            // "No" only dismisses, so the user stays here and the next back press shows the dialog
            // again. "Yes" finishes the activity.
            final Button dialogButtonNO = (AppCompatButton)dialog.findViewById(R.id.exit_dialog_button_no);
            final Button dialogButtonYes = (AppCompatButton)dialog.findViewById(R.id.exit_dialog_button_yes);
            dialogButtonNO.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.vibrateMedium(MainActivity.this);
                    dialog.dismiss();
                }
            });
            dialogButtonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Utils.vibrateMedium(MainActivity.this);
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
            dialog.show();
        }
        catch (Exception ex) {
            Utils.logException(ex);
            this.finish();
        }
    }
    
    /**
     * The fragment is kept in a field and shown under a fixed tag. A failure to show it finishes
     * the activity, the same way the other exit paths fail.
     */
    public void showExitDialogFragment() {
        try {
            (this.exitDialogFragment = ExitBottomDialogFragment.newInstance()).show(this.getSupportFragmentManager(), "add_exit_dialog_fragment");
        }
        catch (Exception ex) {
            Utils.logException(ex);
            this.finish();
        }
    }
    
    /**
     * Shows the rate-or-share button only when online and either the app is unrated or canShareApp
     * is true. Because canShareApp implies appRated, a rated app that can share gets the share
     * icon, and an unrated app gets the rate tag with the layout's image. A rated and shared app
     * leaves the button as the layout declares. Every tap hides the button one second later.
     */
    public void setupRateButton() {
        try {
            this.rateButton = this.findViewById(R.id.button_rate_id);
            if (this.rateButton != null) {
                this.rateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Utils.vibrateMedium(MainActivity.this);
                        // The tag holds the drawable currently shown on the button
                        final Integer tag = (Integer)MainActivity.this.rateButton.getTag();
                        // The Integer tag is unboxed and compared by value with the drawable id
                        // that was set below.
                        if (tag == R.drawable.rate_icon) {
                            // Opens the store page for the package named in this call and saves
                            // KEY_APP_RATING. This does not clear showRatePrompt for the current
                            // session.
                            Utils.openAppPage(MainActivity.this, "com.galnonia.scarystories");
                            MainActivity.this.setPrefFlagTrue("KEY_APP_RATING");
                            Utils.showToast(MainActivity.this, MainActivity.this.getString(R.string.thankyou_toast), 1);
                            Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "RATING_TAP", "TRUE");
                        }
                        else if (tag == R.drawable.ic_share_app) {
                            MainActivity.this.showShareAppDialog();
                            Utils.logAnalyticsEvent(MainActivity.this.analytics, MainActivity.this.screenName, "EVENT", "SHARE_APP_TAP", "TAP");
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setVisibility(View.GONE);
                            }
                        }, 1000L);
                    }
                });
                if (!this.appRated || this.canShareApp) {
                    if (this.isOnline) {
                        if (this.appRated && this.canShareApp) {
                            this.rateButton.setImageResource(R.drawable.ic_share_app);
                            this.rateButton.setTag(R.drawable.ic_share_app);
                        }
                        else {
                            this.rateButton.setTag(R.drawable.rate_icon);
                        }
                        this.rateButton.setVisibility(View.VISIBLE);
                        // After 7.5 seconds the button plays a tada animation of 1.5 s, repeated
                        // five times. The null check covers the field if it was never found.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.this.rateButton != null) {
                                    YoYo.with(Techniques.Tada).duration(1500L).repeat(5).playOn(MainActivity.this.rateButton);
                                }
                            }
                        }, 7500L);
                    }
                }
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * When preferences hold a stored story under the STORY_* keys, DetailActivity opens with it
     * directly. Otherwise a random story is requested from StoryDao under the progress dialog, and
     * the first result is opened. The debug log shows at most the first 100 characters of the
     * description.
     */
    public void openTopicOfTheDay() {
        try {
            final String introduction = this.prefsManager.readString("STORY_DESCRIPTION", "");
            if (introduction != null && introduction.length() > 0) {
                Utils.logDebug("topicOfTheDayTap:  " + introduction.substring(0, Math.min(100, introduction.length())));
                final int pos = this.prefsManager.readInt("STORY_POS", 0);
                final String id = this.prefsManager.readString("STORY_ID", "");
                final String title = this.prefsManager.readString("STORY_TITLE", "");
                final String description = this.prefsManager.readString("STORY_DESCRIPTION", "");
                final String read = this.prefsManager.readString("STORY_READ", "");
                final String favourite = this.prefsManager.readString("STORY_FAVOURITE", "");
                final String cat_id = this.prefsManager.readString("STORY_CATEGORY_ID", "");
                final Intent intent = new Intent(this, DetailActivity.class);
                intent.putExtra("STORY_POS", pos);
                intent.putExtra("STORY_TITLE", title);
                intent.putExtra("STORY_DESCRIPTION", description);
                intent.putExtra("STORY_ID", id);
                intent.putExtra("STORY_READ", read);
                intent.putExtra("STORY_FAVOURITE", favourite);
                intent.putExtra("STORY_CATEGORY_ID", cat_id);
                intent.putExtra("MAIN_CATEGORY_NAME", "");
                this.startActivity(intent);
            }
            else {
                this.progressDialog.show();
                this.storyLoader.getRandomMessage((MainThreadCallback<ArrayList<StoryDetails>>)new MainThreadCallback<ArrayList<StoryDetails>>() {
                    @Override
                    protected void onResult(final ArrayList<StoryDetails> storyList) {
                        Utils.logDebug("getRandomMessage onHandleIntent onResponse :" + storyList.size());
                        new ArrayList<>();
                        if (storyList != null && storyList.size() > 0) {
                            final StoryDetails storyObject = storyList.get(0);
                            // The StoryDetails getters feed the extras exactly as written.
                            // getAuthor supplies STORY_TITLE, getTitle STORY_DESCRIPTION,
                            // getCategory STORY_READ, getDescription STORY_FAVOURITE and
                            // getPageCount STORY_CATEGORY_ID.
                            final Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                            intent.putExtra("STORY_POS", 0);
                            intent.putExtra("STORY_TITLE", String.valueOf(storyObject.getAuthor()));
                            intent.putExtra("STORY_DESCRIPTION", String.valueOf(storyObject.getTitle()));
                            intent.putExtra("STORY_ID", String.valueOf(storyObject.getStoryId()));
                            intent.putExtra("STORY_READ", String.valueOf(storyObject.getCategory()));
                            intent.putExtra("STORY_FAVOURITE", String.valueOf(storyObject.getDescription()));
                            intent.putExtra("STORY_CATEGORY_ID", String.valueOf(storyObject.getPageCount()));
                            intent.putExtra("MAIN_CATEGORY_NAME", "");
                            MainActivity.this.startActivity(intent);
                            Utils.dismissDialog(MainActivity.this.progressDialog);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            Utils.logException(ex);
        }
    }
    
    /**
     * Runs loadStoreApps on the background executor. The Boolean result is always false, and
     * onPostExecute only logs it. Nothing here waits for the download callback, so trendingApps
     * may still be null when onPostExecute runs.
     */
    private class StoreAppsLoadTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final String... arg0) {
            final Boolean result = false;
            MainActivity.this.loadStoreApps();
            return result;
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
            Utils.logDebug("onPostExecute:" + result);
        }
        
        @Override
        protected void onPreExecute() {
        }
    }
}
