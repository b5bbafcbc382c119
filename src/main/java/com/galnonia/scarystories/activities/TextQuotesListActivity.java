/*
 * Lists the stories of one category, chosen by the MAIN_CATEGORY_NAME and MAIN_CATEGORY_ID extras,
 * in a vertical RecyclerView. onCreate resets the shared MainActivity.quotesList, picks a random
 * screen background, loads the header image with Glide and submits one query task to the
 * QuoteRepository's queryRunner. The names Favourites, Random and Short each select their own
 * task, and any other name queries by category id. loadQuotes reads MainActivity.quotesList and
 * either builds the adapter, with a random background id on each item, or shows the empty layout.
 * onDestroy closes the repository, drops the shared list and stores AdManager.adCount.
 */
package com.galnonia.scarystories.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.adapters.StoryAdapter;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.quotes.CategoryQueryTask;
import com.galnonia.scarystories.quotes.QueryRunner;
import com.galnonia.scarystories.quotes.QuoteQueryTask;
import com.galnonia.scarystories.quotes.QuoteRepository;
import com.galnonia.scarystories.quotes.QuotesListRunnable;
import com.galnonia.scarystories.quotes.QuotesResultCallback;
import com.galnonia.scarystories.quotes.ViewClickListener;

import java.util.ArrayList;
import java.util.Random;

public class TextQuotesListActivity extends AppCompatActivity {
    public final String screenTag = getClass().getSimpleName();
    /**
     * Read from preferences in onCreate, false when the key has never been written.
     */
    public boolean fullScreenToast;
    public TextQuotesListActivity activity;
    public RelativeLayout rootLayout;
    public StoryAdapter quotesAdapter;
    public RecyclerView recyclerView;
    public AppCompatImageView headerImage;
    public AppCompatImageView actionButton;
    public LinearLayout emptyView;
    public AdView adView;
    public FrameLayout adContainer;
    public PrefsHelper preferenceHelper;
    public FirebaseAnalytics analytics;
    public ProgressDialog loadingDialog;
    /**
     * Both category fields come straight from the intent extras and may be null, so every use
     * below checks for null or compares with the literal on the left.
     */
    public String categoryName;
    public String categoryId;
    /**
     * Created in onCreate; its queryRunner runs the category query, and it is closed and nulled in
     * onDestroy.
     */
    public QuoteRepository quoteRepository = null;
    /**
     * Static, so the colour picked by the latest onCreate is shared by every instance and by any
     * code that reads it; it starts as t_main_screen_bg.
     */
    public static int randomBackground = R.color.t_main_screen_bg;

    public TextQuotesListActivity() {
        this.activity = null;
        this.rootLayout = null;
        this.recyclerView = null;
        this.quotesAdapter = null;
        this.headerImage = null;
        this.actionButton = null;
        this.preferenceHelper = null;
        this.quoteRepository = null;
        this.categoryName = "";
        this.categoryId = "";
        this.emptyView = null;
    }

    /**
     * Replaces the banner slot's content with the house banner at AdManager.houseBannerHeight,
     * aligned to the bottom; any exception is only logged.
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
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_quotes_list);
        try {
            this.rootLayout = findViewById(R.id.quotes_root_layout);
            this.activity = this;
            this.loadingDialog = Utils.createProgressDialog(this);
            this.analytics = FirebaseAnalytics.getInstance(this);
            try {
                adContainer = findViewById(R.id.fragment_layout);
                // With banners on, the AdView is only created here. QuotesListRunnable mode 1 is
                // posted to the container's message queue, so it runs on the UI thread after
                // onCreate returns.
                if (AdManager.bannerEnabled) {
                    adView = new AdView(this);
                    adContainer.post(new QuotesListRunnable(this, 1));
                } else {
                    showFallbackAd(adContainer);
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
            Intent intent = getIntent();
            this.categoryName = intent.getStringExtra("MAIN_CATEGORY_NAME");
            this.categoryId = intent.getStringExtra("MAIN_CATEGORY_ID");

            preferenceHelper = PrefsHelper.getInstance(
                    getApplicationContext());
            fullScreenToast = preferenceHelper
                    .readBoolean("KEY_FULL_SCREEN_MODE_TOAST", false);

            this.quoteRepository = new QuoteRepository(this);
            // A fresh empty list replaces any earlier results before the query is submitted, so
            // items from a previous category are not shown.
            MainActivity.quotesList = new ArrayList<>();

            int[] backgrounds = new int[]{
                    R.color.t_main_screen_bg,
                    R.color.t_main_screen_bg_2,
                    R.color.t_main_screen_bg_3,
                    R.color.t_main_screen_bg_6
            };

            // nextInt(4) returns 0 to 3, one index into the four colours; for example, 2 picks
            // t_main_screen_bg_3.
            randomBackground = backgrounds[new Random().nextInt(4)];
        } catch (Exception e) {
            Utils.logException(e);
            Utils.dismissDialog(loadingDialog);
        }
        try {
            this.headerImage = findViewById(R.id.iv_img);
            this.actionButton = findViewById(R.id.action_btn);
            // The id must parse as an int, or parseInt throws and control goes to the catch that
            // shows the empty view and an error snackbar.
            if (this.categoryId != null && !this.categoryId.isEmpty()) {
                Uri imageUri =
                        Utils.getCategoryImageUri(Integer.parseInt(categoryId));
                Glide.with(activity).
                        load(imageUri).placeholder(R.drawable.t_category_item_placeholder).into(headerImage);
            } else {
                Glide.with(activity).
                        load(R.drawable.ic_no_data_vector).into(headerImage);
            }
            this.emptyView = findViewById(R.id.empty_view);
            this.recyclerView = findViewById(R.id.quotesList);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // Names are matched exactly and case-sensitively. Favourites uses a QueryRunner,
            // Random a QuoteQueryTask with 250 and mode 2, Short the callback-only QuoteQueryTask,
            // and any other name a CategoryQueryTask keyed by categoryId. Each gets a
            // QuotesResultCallback with its own mode, 0 to 3.
            if (this.categoryName != null && this.categoryName.equals("Favourites")) {
                QuotesResultCallback callback = new QuotesResultCallback(this, 0);
                QueryRunner task = new QueryRunner(6, callback);
                this.quoteRepository.queryRunner.submit(task);
            } else if (this.categoryName != null && this.categoryName.equals("Random")) {
                QuotesResultCallback callback = new QuotesResultCallback(this, 1);
                QuoteQueryTask task = new QuoteQueryTask(250, callback, 2);
                this.quoteRepository.queryRunner.submit(task);
            } else if (this.categoryName != null && this.categoryName.equals("Short")) {
                QuotesResultCallback callback = new QuotesResultCallback(this, 2);
                QuoteQueryTask task = new QuoteQueryTask(callback);
                this.quoteRepository.queryRunner.submit(task);
            } else {
                QuotesResultCallback callback = new QuotesResultCallback(this, 3);
                CategoryQueryTask task = new CategoryQueryTask(this.quoteRepository,
                        this.categoryId, callback, 22);
                this.quoteRepository.queryRunner.submit(task);
            }

            this.actionButton.setOnClickListener(new ViewClickListener(9, this));

            AdManager.showInterstitialAds(this, false);
            // The action button becomes visible on success and also in the catch below.
            this.actionButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.VISIBLE);
            Utils.dismissDialog(loadingDialog);
            Utils.logException(e);
            Utils.showSnackbar(Snackbar.LENGTH_SHORT, this.rootLayout, this.recyclerView, getString(R.string.err_something_went_wrong_message));
        }
    }

    /**
     * A null or empty list shows the no-data layout. Its text is replaced with no_quotes_message
     * except for Favourites, which keeps the layout's own text. Either way, QuotesListRunnable
     * mode 0 is then posted after Utils.defaultDelay.
     */
    public final void loadQuotes() {
        try {
            if (MainActivity.quotesList != null &&
                    !MainActivity.quotesList.isEmpty()) {
                // Backgrounds are set before the adapter is created, so items carry their ids when
                // they are first bound.
                assignRandomBackgrounds();
                quotesAdapter = new StoryAdapter(this, MainActivity.quotesList);
                recyclerView.setAdapter(quotesAdapter);
                // A separate QuoteRepository built with (1, this) serves as the item click
                // listener; it is not the quoteRepository field.
                quotesAdapter.setOnItemClickListener(new QuoteRepository(1, this));
            } else {
                LinearLayout noDataLayout = findViewById(R.id.empty_layout);
                TextView noDataText = findViewById(R.id.empty_text);
                AppCompatImageView noDataImage = findViewById(R.id.empty_image);

                if (!"Favourites".equals(this.categoryName)) {
                    String noQuotesMessage = getResources().getString(R.string.no_quotes_message);
                    noDataText.setText(noQuotesMessage);
                }
                noDataLayout.setVisibility(View.VISIBLE);
            }

            new Handler().postDelayed(new QuotesListRunnable(this, 0), Utils.defaultDelay);
        } catch (Exception e) {
            Utils.showSnackbar(Snackbar.LENGTH_SHORT, rootLayout, recyclerView, getString(R.string.err_something_went_wrong_message));
            Utils.logException(e);
            Utils.dismissDialog(loadingDialog);
        }
    }

    /**
     * Gives each non-null item a random background id, and null entries are skipped. A null list
     * only produces an error snackbar.
     */
    public final void assignRandomBackgrounds() {
        try {
            if (MainActivity.quotesList != null) {
                for (int i = 0; i < MainActivity.quotesList.size(); i++) {
                    if (MainActivity.quotesList.get(i) != null) {
                        StoryDetails quote = MainActivity.quotesList.get(i);
                        int backgroundId = 1;
                        try {
                            // Random background index; the range depends on the available background set
                            Random random = new Random();
                            // With limitedBackgrounds false, nextInt(29) + 2 gives ids 2 to 30.
                            // Otherwise nextInt(16) + 1 gives 1 to 16. The default of 1 stays only
                            // if Random throws.
                            backgroundId = !AdManager.limitedBackgrounds
                                    ? random.nextInt(29) + 2
                                    : random.nextInt(16) + 1;
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                        quote.setBackgroundId(backgroundId);
                    }
                }
            } else {
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, this.rootLayout, recyclerView, getString(R.string.err_something_went_wrong_message));
            }
        } catch (Exception e) {
            Utils.logException(e);
            Utils.dismissDialog(loadingDialog);
        }
    }

    /**
     * super.onBackPressed is not called, so with banners off back closes the screen only through
     * finish, and the catch also calls finish. With banners on, only the click count and the
     * interstitial call run here.
     */
    @Override
    public final void onBackPressed() {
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
        // The AdView is destroyed, the repository closed and nulled, and the shared list set to
        // null, so any code reading MainActivity.quotesList after this screen is gone sees null.
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
        }
        if (this.quoteRepository != null) {
            this.quoteRepository.close();
            this.quoteRepository = null;
        }
        if (MainActivity.quotesList != null) {
            MainActivity.quotesList = null;
        }
        if (preferenceHelper != null) {
            // AdManager.adCount is written to preferences under KEY_DOWNLOAD_COUNT each time
            // this screen is destroyed.
            preferenceHelper.writeInt("KEY_DOWNLOAD_COUNT", AdManager.adCount);
        }
        if (this.quotesAdapter != null) {
            this.quotesAdapter = null;
        }
    }

    @Override
    public final void onResume() {
        // Resumes the banner only if one was created in onCreate, and calls
        // PrefsHelper.refreshState on every return to this screen.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        PrefsHelper.refreshState();
    }
}
