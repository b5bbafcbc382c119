/*
 * Shows one story at a time in a swipeable pager that starts at the story tapped on the previous
 * screen, with favourite, copy, share, text-to-speech and reader settings for theme, font and text
 * size. onCreate reads the intent extras and saved reader preferences, builds a rotated copy of
 * ShowDetailListActivity.storyList, then wires the views, the pager, the speech engine and a
 * per-page countdown that marks an unread story as read once its estimated reading time has
 * passed. currentIndex, storyId and favourite track the page on screen and are refreshed on each
 * swipe. Database writes go through StoryDao and are mirrored into the shared list. Theme, font
 * and size changes rebuild every page through the adapter and are saved to PrefsHelper when the
 * settings panel closes.
 */
package com.galnonia.scarystories.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.adapters.FontAdapter;
import com.galnonia.scarystories.adapters.OnItemClickListener;
import com.galnonia.scarystories.adapters.ThemeAdapter;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for the two font size buttons, the speaker icon and the settings icon through
 * onClick.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Horizontal lists inside the reader settings panel, filled by setupThemeList and
     * setupFontList.
     */
    RecyclerView themeRecycler, fontRecycler;
    /**
     * Single-shot countdown for the page on screen. It is cancelled and replaced on each page
     * change and cancelled in onDestroy.
     */
    CountDownTimer readTimer;
    /**
     * Id of the story on screen, kept as a string. getCurrentStory parses it back to an int, and
     * the StoryDao updates receive it as is.
     */
    String storyId;
    TextToSpeech tts;
    AdView adView;
    /**
     * storyPos is the tapped position in the shared list. ttsStatus holds the status passed to
     * onInit, or the setLanguage result when English is missing or unsupported, and startSpeech
     * checks it before speaking.
     */
    int storyPos, ttsStatus;
    /**
     * Pager list that starts with the tapped story. In these objects title carries the story text,
     * author the heading, category the read flag and description the favourite flag.
     */
    public List<StoryDetails> storyList;
    boolean hasRead;
    AppCompatImageView ttsImage, settingsImage;
    RelativeLayout readerSettingsLayout;
    private FrameLayout adContainer;
    private FirebaseAnalytics analytics;
    Toolbar toolbar = null;
    ProgressDialog progressDialog = null;
    TextView smallerText = null;
    TextView largerText = null;
    TextView fontSizeText = null;
    ThemeAdapter themeAdapter = null;
    FontAdapter fontAdapter = null;
    AnimationDrawable loadingAnimation = null;
    StoryDao dbHelper = null;
    /**
     * Read flag from the intent, where "1" means read. markAsRead overwrites it from the current
     * story.
     */
    String readStatus;
    PrefsHelper prefs = null;
    int currentIndex = 0;
    String description = "";
    String title = "";
    String categoryName = "";
    /**
     * "1" for a favourite story, "0" otherwise. Page changes and loadFavourite refresh it from the
     * current story, and toggleFavourite flips it.
     */
    String favourite;
    /**
     * Asset file names under fonts/. fontIndex indexes this array, and setupFontList builds its
     * typefaces in the same order, so a list position maps straight to an entry here.
     */
    String[] fontFiles = {"limerock.ttf", "bebas.otf", "bpreplay.otf", "comfortaa.ttf",
            "graduate.ttf", "helvetica.ttf", "oswald.ttf", "platnomor.ttf", "alegreya_bi.otf"
    };
    /**
     * Whether the swipe hint was already handled, read from KEY_SWIPE_QUOTE_TOAST. While false and
     * there is more than one story, setupViews shows the hint, and a swipe stores true.
     */
    boolean ttsRecorded = false;
    /**
     * themeIndex selects one of the eight color pairs in applyTheme. themeBackground and themeText
     * hold the resolved color resource ids. readIntentExtras replaces these initial values with
     * saved preferences.
     */
    private int themeIndex = 6, themeBackground, themeText, fontIndex = 0;

    /**
     * Speaker toggle. While it is true, each page change reads the new page aloud.
     */
    boolean ttsEnabled = false;
    /**
     * Delay in milliseconds before the current page counts as read. checkReadTimer recomputes it
     * before each countdown.
     */
    int readDelayMs = 10000;
    StoryPagerAdapter pagerAdapter = null;
    SharedPreferences defaultPrefs = null;
    /**
     * Body text size in sp, kept between 15 and 35 by onClick. Titles use fontSize + 4.
     */
    int fontSize = 18;
    private String screenName = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must run before setupViews, because setupViews builds the pager from
        // storyList and applies the theme, font and size that readIntentExtras loads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        readIntentExtras();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        try {
            // Without banner ads the screen closes at once. Otherwise this path only requests an
            // interstitial and counts the click; finish() is called here only if that throws.
            if (!AdManager.bannerEnabled) {
                finish();
                return;
            }
            AdManager.showInterstitialAds(this, true);
            AdManager.updateUserClicks();

        } catch (Exception e) {
            finish();
            Utils.logException(e);
        }
    }

    /**
     * To read the extras passed via intent from the previous activity
     */
    public void readIntentExtras() {
        // Order matters here. loadAds needs the content view set in onCreate, and loadStoryList
        // needs storyPos, the extras and the empty storyList created above it. On failure the
        // error toast is shown and the progress dialog is closed, keeping whatever fields were
        // already set.
        try {
            progressDialog = Utils.createProgressDialog(this);
            loadAds();
            Intent intent = getIntent();
            storyPos = intent.getIntExtra("STORY_POS", 0);
            storyId = intent.getStringExtra("STORY_ID");
            description = intent.getStringExtra("STORY_DESCRIPTION");
            title = intent.getStringExtra("STORY_TITLE");
            readStatus = intent.getStringExtra("STORY_READ");
            favourite = intent.getStringExtra("STORY_FAVOURITE");
            categoryName = intent.getStringExtra("MAIN_CATEGORY_NAME");
            dbHelper = new StoryDao(this);
            prefs = PrefsHelper.getInstance(getApplicationContext());
            ttsRecorded = prefs.readBoolean("KEY_SWIPE_QUOTE_TOAST", false);
            // Missing preferences fall back to theme 5, the first font and 18 sp.
            themeIndex = prefs.readInt("KEY_READER_THEME", 5);
            fontIndex = prefs.readInt("KEY_READER_FONT", 0);
            fontSize = prefs.readInt("KEY_READER_FONT_SIZE", 18);
            analytics = FirebaseAnalytics.getInstance(this);
            storyList = new ArrayList<>();
            Utils.logDebug("categoryName: " + categoryName);
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Utils.logDebug("storyFontSize: " + fontSize);
            loadStoryList();
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * Initialize Text to Speech
     */
    public void initTextToSpeech() {
        try {
            // The engine initializes asynchronously. onInit records the outcome in ttsStatus and
            // applies language, rate and pitch only when initialization succeeds.
            tts = new TextToSpeech(DetailActivity.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsStatus = status;
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.ENGLISH);
                        // A missing or unsupported English voice is stored in ttsStatus.
                        // startSpeech refuses only on ERROR or LANG_NOT_SUPPORTED.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            ttsStatus = result;
                        } else {
                            float speechRateFloat = 1.0f, pitchRateFloat;
                            try {

                                // Rates are read as integers from the default shared preferences,
                                // defaulting to 100, and turned into floats through
                                // Utils.formatRating. speechRateFloat is assigned only after both
                                // parses succeed, so any failure leaves speech at 1.0, and the
                                // catch sets pitch to 1.0.
                                int speechRate = defaultPrefs.getInt(getString(R.string.key_Speech_Rate), 100);
                                int pitchRate = defaultPrefs.getInt(getString(R.string.key_Pitch_Rate), 100);
                                float parsedSpeechRate = Float.parseFloat(Utils.formatRating(speechRate));
                                pitchRateFloat = Float.parseFloat(Utils.formatRating(pitchRate));
                                Utils.logDebug("speechRateFloat:" + parsedSpeechRate + " :: pitchRateFloat:" + pitchRateFloat);
                                speechRateFloat = parsedSpeechRate;

                            } catch (Exception e) {
                                Utils.logException(e);
                                pitchRateFloat = 1.0f;
                            }

                            tts.setSpeechRate(speechRateFloat);
                            tts.setPitch(pitchRateFloat);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
        }
    }

    /**
     * To initialize and setup all views of this activity
     */
    public void setupViews() {
        try {
            // The toolbar's navigation arrow goes through onBackPressed, so it follows the same ad
            // logic as the system back key.
            toolbar = findViewById(R.id.activity_detail_toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.vibrateMedium(DetailActivity.this);
                    onBackPressed();
                }
            });
            // A null or empty category name falls back to the nav_header_name string for the
            // title.
            if (categoryName == null || categoryName.isEmpty()) {
                categoryName = getResources().getString(R.string.nav_header_name);
            }

            setTitle(categoryName);

            readerSettingsLayout = findViewById(R.id.reader_settings_layout_id);
            ttsImage = findViewById(R.id.ttspeechImageId);
            settingsImage = findViewById(R.id.readerSettingsImageId);
            smallerText = findViewById(R.id.readersettings_smaller_text);
            largerText = findViewById(R.id.readersettings_larger_text);
            fontSizeText = findViewById(R.id.readersettings_textSize);
            themeRecycler = findViewById(R.id.readersettings_theme_rv_id);
            fontRecycler = findViewById(R.id.readersettings_font_rv_id);
            smallerText.setOnClickListener(this);
            largerText.setOnClickListener(this);
            ttsImage.setOnClickListener(this);
            settingsImage.setOnClickListener(this);

            // The adapter is attached first. Then checkReadTimer and loadFavourite work on
            // currentIndex 0, which is the tapped story, so loadFavourite replaces the storyId and
            // favourite taken from the intent with that story's values.
            setupViewPager();
            initTextToSpeech();
            checkReadTimer();
            loadFavourite();
            setupThemeList();
            setupFontList();
            // The swipe hint needs more than one page and is skipped once KEY_SWIPE_QUOTE_TOAST
            // has been stored.
            if (!ttsRecorded && storyList != null && storyList.size() > 1) {
                Utils.showToast(this, getResources().getString(R.string.swipe_toast), Toast.LENGTH_LONG);
            }
            AdManager.showInterstitialAds(this, false);
            // The progress dialog created in readIntentExtras stays up for Utils.defaultDelay and
            // is then dismissed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // on below line we are dismissing our progress dialog.
                    Utils.dismissDialog(progressDialog);
                }
            }, Utils.defaultDelay);
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
            Utils.dismissDialog(progressDialog);
        }
    }

    public void loadAds() {
        try {
            // Runs only when banner ads are enabled. The ad is handed to AdManager through post(),
            // so it runs on a later pass of the main thread, after the current setup code.
            if (AdManager.bannerEnabled) {
                adContainer = findViewById(R.id.adView_detail);
                adView = new AdView(this);
                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.showBannerAd(DetailActivity.this, adContainer, adView);
                    }
                });
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public void loadStoryList() {
        try {
            // Rotates the shared list so the tapped story comes first while keeping the order.
            // With size 5 and storyPos 2, the pager order is 2, 3, 4, 0, 1. The copy holds
            // references to the same StoryDetails objects, so setters called through either list
            // change the same object.
            if (ShowDetailListActivity.storyList != null) {
                int size = ShowDetailListActivity.storyList.size();
                Utils.logDebug("Actual allCategoryQuotesArrayList size: " + size);
                // If storyPos is larger than the size, subList throws before anything is added.
                // The list stays empty and the error is only logged.
                List<StoryDetails> tailList = ShowDetailListActivity.storyList.subList(storyPos, size);
                List<StoryDetails> headList = ShowDetailListActivity.storyList.subList(0, storyPos);
                storyList.addAll(tailList);
                storyList.addAll(headList);
            } else if (description != null) {
                StoryDetails story = new StoryDetails();
                story.setCoverImage("");
                story.setAuthor(title);
                story.setTitle(description);
                story.setCategory(readStatus);
                story.setDescription(favourite);
                story.setStoryId(Integer.parseInt(storyId));
                storyList.add(story);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To load the id and favourite setting of the current story
     */
    public void loadFavourite() {
        try {
            // Takes the id and favourite flag of the story at currentIndex. With an empty list,
            // the values from the intent are kept.
            Utils.logDebug("checkFavourite++++++");
            StoryDetails selectedStory = null;
            if (storyList != null && storyList.size() > 0) {
                selectedStory = storyList.get(currentIndex);
            }
            if (selectedStory != null) {
                storyId = String.valueOf(selectedStory.storyId);
                favourite = selectedStory.getDescription();
            }
        } catch (Exception e) {
            Utils.dismissDialog(progressDialog);
            Utils.logException(e);
        }
    }

    /**
     * To set or get countdown timer based on read status
     */
    public void checkReadTimer() {
        try {
            // Runs at startup and on every page change, so a countdown only covers the page on
            // screen. Leaving a page before its countdown finishes cancels it, and that story
            // stays unread.
            Utils.logDebug("checkContentCountDownTimer++++++");
            if (storyList == null || storyList.size() == 0)
                return;
            StoryDetails selectedStory = storyList.get(currentIndex);

            if (selectedStory != null) {
                String readStatus = selectedStory.getCategory();
                Utils.logDebug("Read Status:" + readStatus);
                // Only unread stories ("0") with text get a countdown. The delay is the estimated
                // reading time of the HTML-stripped text, so an estimate of 45 seconds gives
                // readDelayMs 45000.
                if (readStatus.equals("0") && selectedStory.getTitle() != null) {
                    String content = Html.fromHtml(selectedStory.getTitle()).toString();
                    int readingSeconds = Utils.estimateReadingSeconds(content);
                    Utils.logDebug("Read Time: " + readingSeconds);
                    readDelayMs = readingSeconds * 1000;
                    // The older timer is cancelled first so that only one countdown exists at a
                    // time.
                    if (readTimer != null) {
                        readTimer.cancel();
                        readTimer = null;
                    }

                    startReadCountdown();

                } else {
                    // An already-read story cancels any countdown left from the previous page.
                    if (readTimer != null) {
                        readTimer.cancel();
                        readTimer = null;
                    }
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To setup view pager to show the story pages
     */
    private void setupViewPager() {
        try {
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            pagerAdapter = new StoryPagerAdapter();
            viewPager.setAdapter(pagerAdapter);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Page indices match storyList indices. The selected index becomes
                    // currentIndex, and the id and favourite flag follow that story before the
                    // timer, speech and ad logic run.
                    currentIndex = i;
                    if (storyList != null && storyList.size() > 0 && storyList.get(i) != null) {
                        storyId = String.valueOf(storyList.get(i).getStoryId());
                        favourite = storyList.get(i).getDescription();
                        checkReadTimer();
                        // Any swipe stores the hint flag, so later openings skip the swipe toast.
                        // The field itself is not updated here, so the write repeats on each
                        // swipe.
                        if (!ttsRecorded)
                            prefs.writeBoolean("KEY_SWIPE_QUOTE_TOAST", true);
                        // startSpeech stops the previous page's speech before reading the new one.
                        if (ttsEnabled) {
                            startSpeech();
                        }
                        // An interstitial is requested only when the engine exists and is not
                        // speaking at this moment.
                        if (tts != null && !tts.isSpeaking()) {
                            AdManager.showInterstitialAds(DetailActivity.this, false);
                        }
                        Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "SWIPE");
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To favourite or un-favourite the current story
     */
    public void toggleFavourite() {
        // "0" becomes "1", and any other value becomes "0". A null flag makes equals throw, and
        // only the error toast is shown.
        try {
            String favourite = "0";
            if (this.favourite.equals("0")) {
                favourite = "1";
            }
            // The database is written first. The in-memory copies follow, so both lists show the
            // new flag without a reload.
            dbHelper.updateStoryField(storyId, "FAVOURITE", favourite);
            this.favourite = favourite;
            if (storyList != null && storyList.get(currentIndex) != null) {
                storyList.get(currentIndex).setDescription(this.favourite);

                // getCurrentStory finds the story in the shared list by id and leaves its index in
                // pageCount, which then selects the shared entry to update.
                StoryDetails selectedStory = getCurrentStory();
                if (selectedStory != null) {
                    int actualIdPos = selectedStory.getPageCount();
                    if (ShowDetailListActivity.storyList.get(actualIdPos) != null) {
                        Utils.logDebug("setQuoteFavourite: " + selectedStory.getAuthor() + "; actualId Pos: " + actualIdPos);
                        ShowDetailListActivity.storyList.get(actualIdPos).setDescription(this.favourite);
                    }
                }
            }

            Utils.showToast(this, favourite.equals("1") ? getString(R.string.add_to_fav_toast) : getString(R.string.remove_to_fav_toast), Toast.LENGTH_SHORT);
            if (tts != null && !tts.isSpeaking()) {
                AdManager.showInterstitialAds(this, false);
            }
            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "MARK_FAV");
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.dismissDialog(progressDialog);
            Utils.logException(e);
        }
    }

    /**
     * To mark story as read in DB and also to update it in the full story list
     */
    public void markAsRead() {
        try {
            // Runs from the countdown's onFinish for the page on screen. The database is written
            // only when the story's flag is not already "1". The shared-list entry found by
            // getCurrentStory is then set to "1".
            Utils.logDebug("setRead++++++");
            StoryDetails selectedStoryFromList = null, selectedStory = null;

            if (storyList != null && storyList.size() > 0) {
                selectedStoryFromList = getCurrentStory();
                selectedStory = storyList.get(currentIndex);
            }
            if (selectedStory != null) {
                readStatus = selectedStory.getCategory();
                storyId = String.valueOf(selectedStory.storyId);
                this.favourite = selectedStory.getDescription();
                if (!readStatus.equals("1")) {
                    dbHelper.updateStoryField(storyId, "READ", "1");
                }

                if (ShowDetailListActivity.storyList != null && selectedStoryFromList != null) {
                    int actualIdPos = selectedStoryFromList.getPageCount();
                    if (ShowDetailListActivity.storyList.get(actualIdPos) != null) {
                        Utils.logDebug("setRead title: " + selectedStoryFromList.getAuthor() + "; actualId Pos" + actualIdPos);
                        ShowDetailListActivity.storyList.get(actualIdPos).setCategory("1");
                    }
                }
            } else {
                // With no current story, the id already held in storyId is still marked read.
                dbHelper.updateStoryField(storyId, "READ", "1");
            }

        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.dismissDialog(progressDialog);
            Utils.logException(e);
        }
    }

    /**
     * To get the story details that is being displayed to the user in UI
     * from the full story list, storing its position in that list
     */
    private StoryDetails getCurrentStory() {
        try {
            // Linear search of the shared list by numeric id. The index of the match is written
            // into its pageCount field for the caller. Null is returned when there is no shared
            // list, no match, or storyId is not a number.
            int storyId = Integer.parseInt(this.storyId);
            if (ShowDetailListActivity.storyList != null) {
                int actualIdSize = ShowDetailListActivity.storyList.size();
                for (int i = 0; i < actualIdSize; i++) {
                    StoryDetails currentStory = ShowDetailListActivity.storyList.get(i);
                    if (currentStory.getStoryId() == storyId) {
                        currentStory.pageCount = i;
                        return currentStory;
                    }
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the banner and cancels the read countdown before the DAO is closed, so
        // markAsRead cannot fire afterwards. Then it stops and shuts down the speech engine.
        super.onDestroy();
        if (adView != null)
            adView.destroy();
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        if (readTimer != null) {
            readTimer.cancel();
            readTimer = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Anything else goes to the superclass.
        Utils.vibrateMedium(this);
        int id = item.getItemId();

        if (id == R.id.action_copy) {
            copyContent();
            return true;
        } else if (id == R.id.action_favourite) {
            toggleFavourite();
            return true;
        } else if (id == R.id.action_share) {
            shareContent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * To enable story font file selected from user through UI
     */
    public void applyFont(int storyFontIndex, boolean showToast) {
        try {
            // A Typeface is loaded from assets on every call, and an index outside fontFiles
            // throws and is only logged. Only the most recently built page is changed directly; a
            // true second argument also notifies the adapter, which rebuilds every page with
            // fontIndex. instantiateItem passes false because it is already building a page.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[storyFontIndex]);
            if (pagerAdapter.contentText != null) {
                pagerAdapter.contentText.setTypeface(font);
                pagerAdapter.titleText.setTypeface(font);
            }
            if (showToast)
                pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To select a value from the given list to adjust the theme colors based on UI user event
     */
    public void applyTheme(int value, boolean showToast) {
        try {
            // Maps positions 0 to 7 of the theme list to a background and text color. Any other
            // value keeps the previous pair. For example, 4 picks the sepia pair and 7 the dark
            // pair.
            switch (value) {
                case 0:
                    themeBackground = R.color.theme_background1;
                    themeText = R.color.theme_dark_background;
                    break;
                case 1:
                    themeBackground = R.color.theme_background2;
                    themeText = R.color.theme_dark_background;
                    break;
                case 2:
                    themeBackground = R.color.theme_background3;
                    themeText = R.color.theme_dark_background;
                    break;
                case 3:
                    themeBackground = R.color.theme_background4;
                    themeText = R.color.theme_dark_background;
                    break;
                case 4:
                    themeBackground = R.color.theme_sepia_background;
                    themeText = R.color.theme_sepia_text;
                    break;
                case 5:
                    themeBackground = R.color.theme_white_background;
                    themeText = R.color.theme_white_text;
                    break;
                case 6:
                    themeBackground = R.color.theme_grey_background;
                    themeText = R.color.theme_grey_text;
                    break;
                case 7:
                    themeBackground = R.color.theme_dark_background;
                    themeText = R.color.theme_dark_text;
                    break;

            }
            // Only the most recently built page and the toolbar are recolored here. The true flag
            // rebuilds all pages, and each rebuild calls this again with themeIndex.
            pagerAdapter.contentText.setTextColor(getResources().getColor(themeText));
            pagerAdapter.titleText.setTextColor(getResources().getColor(themeText));

            pagerAdapter.contentLayout.setBackgroundColor(getResources().getColor(themeBackground));
            toolbar.setBackgroundColor(getResources().getColor(themeBackground));
            toolbar.setTitleTextColor(getResources().getColor(themeText));

            if (showToast) {
                pagerAdapter.notifyDataSetChanged();
                Utils.logDebug("setThemeColors: " + value);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To handle clicks on the reader settings and text to speech buttons
     */
    @Override
    public void onClick(View view) {

        // The size buttons change the views of the last built page and then rebuild all pages,
        // which read fontSize again. Stored preferences change only when the settings panel
        // closes.
        Utils.bounceView(this, view);
        Utils.vibrateLight(this);

        int id = view.getId();
        String category = "READER_SETTINGS";
        String eventName = "";
        if (id == R.id.readersettings_smaller_text) {
            Utils.logDebug("storyFontSize smaller: " + fontSize);
            // Lower bound 15. From 18, one tap gives body 17 sp and title 21 sp. At 15 the tap
            // changes nothing but is still logged.
            if (fontSize > 15) {
                fontSize = fontSize - 1;
                fontSizeText.setText(fontSize + "");
                pagerAdapter.contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                pagerAdapter.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 4);
                pagerAdapter.notifyDataSetChanged();
            }
            eventName = "FONT_SMALL";
        } else if (id == R.id.readersettings_larger_text) {
            Utils.logDebug("storyFontSize larger: " + fontSize);
            // Upper bound 35. At 35 the tap changes nothing but is still logged.
            if (fontSize < 35) {
                fontSize = fontSize + 1;
                fontSizeText.setText(fontSize + "");
                pagerAdapter.contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                pagerAdapter.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize + 4);
                pagerAdapter.notifyDataSetChanged();
            }
            eventName = "FONT_LARGE";
        } else if (id == R.id.ttspeechImageId) {
            category = "BOTTOM_BUTTONS";
            // Turning speech off stops it at once. Turning it on reads the current page, and each
            // newly selected page is read while the toggle stays on.
            if (ttsEnabled) {
                ttsEnabled = false;
                stopSpeech();
                ttsImage.setImageResource(R.drawable.speaker_off);
                eventName = "TTS_OFF";
            } else {
                ttsEnabled = true;
                startSpeech();
                ttsImage.setImageResource(R.drawable.speaker_on);
                eventName = "TTS_ON";
            }
        } else if (id == R.id.readerSettingsImageId) {
            // The panel opens from the settings icon and closes from the same icon or a touch on
            // the story text. Closing saves the reader settings and returns before analytics is
            // logged.
            if (readerSettingsLayout.getVisibility() == View.INVISIBLE || readerSettingsLayout.getVisibility() == View.GONE) {
                readerSettingsLayout.setVisibility(View.VISIBLE);
                fontSizeText.setText(fontSize + "");
                eventName = "SHOW_READER_VIEW";
            } else {
                readerSettingsLayout.setVisibility(View.GONE);
                saveReaderSettings();
                return;
            }
        } else {
            // Other views are not handled and log nothing.
            return;
        }
        Utils.logAnalyticsEvent(analytics, screenName, "EVENT", category, eventName);
    }

    /**
     * To save the user selection of reader settings to shared preference
     */
    private void saveReaderSettings() {
        try {
            // Writes the three keys that readIntentExtras reads back the next time the screen
            // opens.
            prefs.writeInt("KEY_READER_FONT_SIZE", fontSize);
            prefs.writeInt("KEY_READER_THEME", themeIndex);
            prefs.writeInt("KEY_READER_FONT", fontIndex);
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
        }
    }

    /**
     * To setup theme adapter and list view for theme selection
     */
    public void setupThemeList() {
        try {
            // The eight entries match the cases of applyTheme. Tapping the current theme again is
            // ignored. A new theme sets themeIndex before applyTheme, so the rebuilt pages use it.
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(DetailActivity.this, LinearLayoutManager.HORIZONTAL, false);

            themeRecycler.setHasFixedSize(true);
            themeRecycler.setLayoutManager(horizontalLayoutManager);

            String[] themeColors = {"Theme_color1", "Theme_color2", "Theme_color3", "Theme_color4",
                    "Theme_color5", "Theme_color6", "Theme_color7", "Theme_color8"};

            themeAdapter = new ThemeAdapter(this, themeColors, themeIndex);
            themeRecycler.setAdapter(themeAdapter);
            themeAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Utils.logDebug("Click Position+++++++: " + position);
                    Utils.vibrateLight(DetailActivity.this);
                    if (themeIndex != position) {
                        themeIndex = position;
                        applyTheme(position, true);
                        Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "READER_SETTINGS", "THEME_ADJUST");
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To set Font Adapter to show the font list to the user
     */
    public void setupFontList() {
        try {
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            fontRecycler.setHasFixedSize(true);
            fontRecycler.setLayoutManager(horizontalLayoutManager);
            // Every font is loaded once to preview it in the list, in fontFiles order, so
            // positions match fontIndex.
            Typeface[] fonts = new Typeface[fontFiles.length];

            for (int i = 0; i < fontFiles.length; i++) {
                fonts[i] = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[i]);
            }

            fontAdapter = new FontAdapter(this, fonts, fontIndex);
            fontRecycler.setAdapter(fontAdapter);
            fontAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Utils.logDebug("Click Position+++++++: " + position);
                    Utils.vibrateLight(DetailActivity.this);
                    // Tapping the current font again is ignored. fontIndex is set before
                    // applyFont, so the rebuilt pages pick up the new font.
                    if (fontIndex != position) {
                        fontIndex = position;
                        applyFont(position, true);
                        Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "READER_SETTINGS", "FONT_STYLE");
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * To setup delay for story to be marked as read
     */
    public void startReadCountdown() {

        try {
            Utils.logDebug("startCountDownForReadStatus+++++++");
            // The tick interval equals the total time, so onTick does nothing and only onFinish
            // matters; it marks the story read after readDelayMs. Callers cancel any previous
            // timer first.
            readTimer = new CountDownTimer(readDelayMs, readDelayMs) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    markAsRead();
                }
            };
            readTimer.start();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }


    @Override
    public void onResume() {
        // Resumes the banner and, when one is set, the loading animation that onPause stops.
        super.onResume();
        if (adView != null)
            adView.resume();
        if (loadingAnimation != null && !loadingAnimation.isRunning()) {
            loadingAnimation.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();

        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }

        // Speech stops when the screen leaves the foreground. ttsEnabled stays set, so the next
        // page change starts reading again.
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * To share the content to other users through available device
     */
    private void shareContent() {

        try {
            // Takes the heading and text of the story on screen, stores the text in
            // this.description, strips the HTML and sends "heading:\n\nbody" to the system
            // chooser. For example, heading The Attic with text <b>It</b> creaked gives "The
            // Attic:", a blank line, then "It creaked". An empty list makes get throw, and the
            // error toast is shown.
            Utils.showToast(this, getString(R.string.share_waiting_msg), Toast.LENGTH_SHORT);
            String description = this.description;
            String title = this.title;
            if (storyList != null && storyList.get(currentIndex) != null) {
                this.description = storyList.get(currentIndex).getTitle();
                title = storyList.get(currentIndex).getAuthor();
                description = this.description;

            }
            if (description != null)
                description = Html.fromHtml(description).toString();
            String textToDisplay = title + ":\n\n" +
                    description + "";

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToDisplay);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "SHARE_CONTENT");
        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
        }
    }

    /**
     * To copy the content to the clipboard
     */
    private void copyContent() {
        try {
            Utils.vibrateMedium(this);

            // Builds the same text as shareContent and puts it on the clipboard. The tap also
            // counts toward AdManager's clicks. HTML is stripped only when the text comes from the
            // list.
            AdManager.updateUserClicks();
            String description = this.description;
            String title = this.title;
            if (storyList != null && storyList.get(currentIndex) != null) {
                this.description = storyList.get(currentIndex).getTitle();
                title = storyList.get(currentIndex).getAuthor();
                description = this.description;
                if (description != null)
                    description = Html.fromHtml(description).toString();
            }
            String textToDisplay = title + ":\n\n" + description + "";

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", textToDisplay);
            clipboard.setPrimaryClip(clip);
            Utils.showToast(this, getString(R.string.copy_clipbaord_toast), Toast.LENGTH_SHORT);
            if (tts != null && !tts.isSpeaking()) {
                AdManager.showInterstitialAds(this, false);
            }
            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "COPY_CONTENT");

        } catch (Exception e) {
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(e);
        }
    }

    /**
     * Adapter for the view pager that shows the story content
     */
    class StoryPagerAdapter extends PagerAdapter {

        /**
         * Views of the most recently instantiated page, which is not always the one on screen,
         * because the pager also builds neighbouring pages. Code that changes them directly then
         * notifies the adapter so that every page is rebuilt.
         */
        RelativeLayout contentLayout = null;
        TextView contentText = null;
        TextView titleText = null;
        private LayoutInflater inflater;

        public StoryPagerAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Falls back to one page when storyList is null. instantiateItem then fills that page
            // from the activity's title and description fields.
            return storyList != null ? storyList.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged destroy and re-instantiate every live
            // page. This is how theme, font and size changes reach pages other than the last built
            // one.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is styled from the current themeIndex, fontSize and fontIndex before its
            // text is set. setTextSize with one argument uses sp, matching the units onClick uses.
            View view = inflater.inflate(R.layout.view_pager_layout, container, false);

            contentText = view.findViewById(R.id.storyContent);
            titleText = view.findViewById(R.id.storyTitle);
            contentLayout = view.findViewById(R.id.quoteDetailRelativelayoutid);


            applyTheme(themeIndex, false);

            contentText.setTextSize(fontSize);
            titleText.setTextSize(fontSize + 4);
            applyFont(fontIndex, false);

            // The page's heading and text are copied into the activity's title and description
            // fields. Those fields therefore hold the last built page, not always the visible one;
            // shareContent and copyContent read the list instead.
            if (storyList != null && storyList.get(position) != null) {
                StoryDetails selectedStory = storyList.get(position);
                title = selectedStory.getAuthor();
                description = selectedStory.getTitle();
            }
            if (description != null) {
                description = description.trim();
                description = Html.fromHtml(description).toString();

                contentText.setText(description);
                titleText.setText(title);

            }
            // hasRead follows the read flag from the intent, not the flag of this page's story.
            if (readStatus.equals("1")) {
                hasRead = true;
            }

            // Touching the text closes an open settings panel and saves the settings. Returning
            // false lets the touch continue to scrolling and the pager.
            contentText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (readerSettingsLayout != null && readerSettingsLayout.getVisibility() == View.VISIBLE) {
                        readerSettingsLayout.setVisibility(View.GONE);
                        saveReaderSettings();
                    }
                    return false;
                }
            });

            ((ViewPager) container).addView(view);
            // Every page build counts as a click for AdManager.
            AdManager.updateUserClicks();
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added to the container.
            if (object != null) {
                container.removeView((View) object);
            }
        }
    }


    /**
     * To read the descriptions from view to speak using android TTS
     */
    public void startSpeech() {
        // Stops any current speech, then checks the status recorded by onInit. ERROR and
        // LANG_NOT_SUPPORTED show the not-supported toast and end here.
        String phrase = null;
        try {
            stopSpeech();

            Utils.logDebug("startTextToSpeech++++");
            if (ttsStatus == TextToSpeech.ERROR || ttsStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                Utils.showToast(this, getString(R.string.text_to_speech_not_supported), Toast.LENGTH_SHORT);
                Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "TTS_NOT_SUPPORTED");

                return;
            } else {
                // The phrase is the heading and the HTML-stripped text joined by a semicolon,
                // taken from the story at currentIndex.
                if (storyList != null) {
                    String description = storyList.get(currentIndex).getTitle();
                    String title = storyList.get(currentIndex).getAuthor();

                    description = Html.fromHtml(description).toString();
                    phrase = title + ";" + description;
                }

                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                if (phrase != null) {

                    // Chunks are queued with QUEUE_ADD, so they play in order after the speech
                    // stopped above. On versions above Lollipop, chunks are sized to the engine's
                    // maximum input length and use the four-argument speak. Older versions use
                    // 3000-character chunks and the three-argument form.
                    int maxLength = TextToSpeech.getMaxSpeechInputLength();
                    int queueMode = TextToSpeech.QUEUE_ADD;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        String phrases[] = splitText(phrase, maxLength);
                        if (phrases.length != 0) {
                            for (int i = 0; i < phrases.length; i++) {
                                tts.speak(phrases[i], queueMode, null, null);

                            }
                        } else {
                            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
                        }
                    } else {
                        String phrases[] = splitText(phrase, 3000);
                        if (phrases != null) {
                            for (int i = 0; i < phrases.length; i++) {
                                tts.speak(phrases[i], queueMode, null);

                            }
                        } else {
                            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
                        }
                    }

                } else {
                    Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
                    Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", "TTS_ERROR");
                }
            }
        } catch (Exception e) {
            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
    }

    /**
     * To stop android TTS if it is speaking
     */
    public void stopSpeech() {
        // Does nothing when tts is null or silent. It leaves ttsEnabled to the caller.
        Utils.logDebug("stopTextToSpeech++++");
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * To split the content into chunks shorter than the given length for TTS
     */
    private String[] splitText(String text, int max_lenght) {
        ArrayList<String> textSplited;
        // Null text returns null. Text shorter than the limit comes back as a single chunk.
        if (text == null) return null;
        try {
            String[] arr = text.split(" ");
            StringBuilder sbud = new StringBuilder();
            textSplited = new ArrayList<>();
            int count = 0;
            if (text.length() < max_lenght) {
                textSplited.add(text);
                textSplited.toArray(new String[textSplited.size()]);
            }
            // Greedy packing: a word joins the current chunk while its length, plus count, plus
            // one space stays below the limit; otherwise the chunk is emitted and the word starts
            // a new one. For "aa bb cc" with limit 6, "aa " gives count 3, then 2+3+1=6 is not
            // below 6, so "aa " is emitted and "bb " begins. The same happens for "cc ", giving
            // "aa ", "bb ", "cc ".
            for (int i = 0; count < max_lenght && i < arr.length; i++) {
                if (arr[i].length() + count + 1 < max_lenght) {
                    sbud.append(arr[i]).append(" ");
                    count += arr[i].length() + 1;
                } else {
                    textSplited.add(sbud.toString());
                    // the word that did not fit starts the next chunk
                    sbud = new StringBuilder().append(arr[i]).append(" ");
                    count = arr[i].length() + 1;
                }
            }
            // the last chunk of a long text
            if (text.length() >= max_lenght && sbud.length() > 0) {
                textSplited.add(sbud.toString());
            }
            return textSplited.toArray(new String[textSplited.size()]);

        } catch (Exception e) {
            // Any failure shows the error toast and returns null.
            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
        return null;
    }
}
