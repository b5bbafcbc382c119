/*
 * Lists stories and lets the user open, copy, mark read or favourite each one. The list comes from
 * one category, the favourites, a random pick or the top stories. onCreate runs initData, which
 * reads the category name and id from the launching intent and creates the preferences, StoryDao
 * and analytics objects. It then runs setupContent, which asks StoryDao for a list through a
 * MainThreadCallback. That callback's onResult stores the list in the static storyList and calls
 * showStories. showStories binds the list to a RecyclerView whose click listener routes row
 * buttons to the toggle and copy methods or opens DetailActivity.
 */
package com.galnonia.scarystories.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.adapters.OnItemClickListener;
import com.galnonia.scarystories.adapters.StoryAdapter;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.util.ArrayList;

public class ShowDetailListActivity extends AppCompatActivity {

    AdView adView;
    private FrameLayout adContainer;
    RecyclerView recyclerView = null;
    /**
     * Static, so it is shared by every instance and reachable from other classes. initData sets it
     * to an empty list, each load callback replaces it, and onDestroy sets it to null. Adapter
     * positions index into it.
     */
    public static ArrayList<StoryDetails> storyList = null;
    StoryAdapter adapter = null;
    AppCompatImageView categoryImage = null;
    AppCompatImageView closeImage = null;
    private LinearLayout emptyLayout = null;
    PrefsHelper prefs = null;
    /**
     * Starts as the intent's MAIN_CATEGORY_NAME value. setupContent then replaces the marker
     * values with display titles, e.g. "FAVOURITES" becomes "Favourite Stories", and that title is
     * what DetailActivity receives.
     */
    String categoryName ="";
    String categoryId ="";
    /**
     * Set only for ordinary categories, to the category name. For favourites, random and top
     * stories it stays empty when passed to DetailActivity.
     */
    String authorName ="";
    ProgressDialog progressDialog;
    /**
     * Copy of the KEY_FULL_SCREEN_MODE_TOAST preference, read at start. Opening a story writes
     * that preference as true, so the hint toast stops on later visits.
     */
    boolean fullScreenToastShown = false;
    private StoryDao repository = null;
    private FirebaseAnalytics analytics;
    /**
     * Used as the screen label in analytics events.
     */
    private String screenName = getClass().getSimpleName();

    /**
     * Must run before setupContent, which needs categoryName, categoryId, prefs and repository. It
     * also calls setupAds, so it has to follow setContentView. If the intent lacks the category
     * name, categoryName is null and setupContent's first equals call throws into its catch block.
     */
    public void initData(){
        try{
            progressDialog = Utils.createProgressDialog(this);
            setupAds();
            storyList = new ArrayList<>();
            Intent intent=getIntent();
            categoryName = intent.getStringExtra("MAIN_CATEGORY_NAME");
            categoryId = intent.getStringExtra("MAIN_CATEGORY_ID");
            prefs = PrefsHelper.getInstance(getApplicationContext());
            fullScreenToastShown = prefs.readBoolean("KEY_FULL_SCREEN_MODE_TOAST", false);
            repository = new StoryDao(ShowDetailListActivity.this);
            analytics = FirebaseAnalytics.getInstance(this);

        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    public void setupContent(){
        try{
            categoryImage = (AppCompatImageView) findViewById(R.id.showdetail_catimage_id);
            closeImage = (AppCompatImageView) findViewById(R.id.showdetail_close_image_id);
            emptyLayout = (LinearLayout) findViewById(R.id.empty_list_layout_id);
            // A non-empty id must parse as an integer. A value such as "abc" throws
            // NumberFormatException, and the catch block then skips loading any list.
            if(categoryId != null && !categoryId.isEmpty()){
                Glide.with(ShowDetailListActivity.this)
                        .load(Utils.getCategoryImageUri(Integer.parseInt(categoryId)))
                        .into(categoryImage);
            }else {
                Glide.with(ShowDetailListActivity.this)
                        .load(R.drawable.nav_header)
                        .into(categoryImage);
            }
            // Each branch issues its load and then renames categoryName. ResultCallback posts
            // onResult as a later main-thread message, so the renaming has already run when the
            // list arrives.
            if (categoryName.equals("FAVOURITES")) {
                repository.getFavouriteStories(new MainThreadCallback<ArrayList<StoryDetails>>() {
                    @Override
                    protected void onResult(ArrayList<StoryDetails> resultItems) {
                        Utils.logDebug("onResponse FAVOURITE:"+resultItems.size());
                        ShowDetailListActivity.storyList = resultItems;
                        showStories();
                    }
                });
                categoryName = "Favourite Stories";
            }else if (categoryName.equals("Random")) {
                repository.getRandomStoryList(new MainThreadCallback<ArrayList<StoryDetails>>() {
                    @Override
                    protected void onResult(ArrayList<StoryDetails> resultItems) {
                        Utils.logDebug("onResponse RANDOM_STORIES:"+resultItems.size());
                        ShowDetailListActivity.storyList = resultItems;
                        showStories();
                    }
                });
                categoryName = "Random Stories";
            }else if (categoryName.equals("TOP_STORIES")) {
                repository.getStoriesByCategory(categoryId, new MainThreadCallback<ArrayList<StoryDetails>>() {
                    @Override
                    protected void onResult(ArrayList<StoryDetails> resultItems) {
                        Utils.logDebug("onResponse normal:"+resultItems.size());
                        ShowDetailListActivity.storyList = resultItems;
                        showStories();
                    }
                });
                categoryName = "Top Stories";
            }else {
                repository.getStoriesByCategory(categoryId, new MainThreadCallback<ArrayList<StoryDetails>>() {
                    @Override
                    protected void onResult(ArrayList<StoryDetails> resultItems) {
                        Utils.logDebug("onResponse normal:"+resultItems.size());
                        ShowDetailListActivity.storyList = resultItems;
                        showStories();
                        // In this branch categoryName still holds the intent value, so authorName
                        // becomes the category's name.
                        if (!categoryName.equals("TOP_STORIES")) {
                            authorName = categoryName;
                        }
                    }
                });
            }
            closeImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdManager.updateUserClicks();
                    Utils.vibrateMedium(ShowDetailListActivity.this);
                    AdManager.showInterstitialAds(ShowDetailListActivity.this, true);
                    Utils.bounceView(ShowDetailListActivity.this, view);
                }
            });

            // Shown on every visit until some story has been opened from this screen.
            if(!fullScreenToastShown){
                Utils.showToast(this, getResources().getString(R.string.fullScreen_mode_toast), Toast.LENGTH_LONG);
            }
            AdManager.showInterstitialAds(this, false);

        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * The banner is built only when AdManager.bannerEnabled is set. The post defers showBannerAd
     * until after the current setup work, once the container is attached to the window.
     */
    public void setupAds(){
        try {
            if (AdManager.bannerEnabled) {
                adContainer = (FrameLayout) findViewById(R.id.adView_show_detail_list);
                adView = new AdView(ShowDetailListActivity.this);
                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.showBannerAd(ShowDetailListActivity.this, adContainer, adView);
                    }
                });
            }
        }catch (Exception e){
            Utils.logException(e);
        }
    }

    /**
     * Builds the author, a colon and a blank line, then the story's HTML converted to plain text;
     * for author "Ann" the text begins "Ann:\n\n". An out-of-range position throws into the catch
     * block.
     */
    public void copyStoryToClipboard(int position){
        try{
            if(storyList.get(position) != null) {
                StoryDetails story = storyList.get(position);
                String storyText = story.getAuthor()+":\n\n" + Html.fromHtml(story.getTitle()).toString();
                ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("", storyText));
                Utils.showToast(ShowDetailListActivity.this, getString(R.string.copy_clipbaord_toast), Toast.LENGTH_SHORT);
            }else {
                Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            }
        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * The favourite flag lives in the story's description field: "0" becomes "1", and any other
     * value becomes "0". The database row is updated first, then the in-memory story, then the
     * adapter redraws from storyList. A null description throws and shows the error toast.
     */
    public void toggleFavourite(int position){
        try{
            if(storyList.get(position) != null) {
                StoryDetails story = storyList.get(position);
                String storyId = String.valueOf(story.getStoryId());
                String favStatus = story.getDescription();
                favStatus = favStatus.equals("0") ? "1" : "0";
                repository.updateStoryField(storyId, "FAVOURITE", favStatus);
                story.setDescription(favStatus);
                Utils.showToast(ShowDetailListActivity.this, favStatus.equals("1") ?
                        getString(R.string.add_to_fav_toast) : getString(R.string.remove_to_fav_toast), Toast.LENGTH_SHORT);
                adapter.notifyDataSetChanged();
            }else {
                Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            }
        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * Works like toggleFavourite, but the read flag lives in the story's category field and is
     * written to the field named READ.
     */
    public void toggleRead(int position){
        try{
            if(storyList.get(position) != null) {
                StoryDetails story = storyList.get(position);
                String storyId = String.valueOf(story.getStoryId());
                String readStatus = story.getCategory();
                readStatus = readStatus.equals("0") ? "1" : "0";
                repository.updateStoryField(storyId, "READ", readStatus);
                story.setCategory(readStatus);
                Utils.showToast(ShowDetailListActivity.this, readStatus.equals("1") ?
                        getString(R.string.read_toast) : getString(R.string.unread_toast), Toast.LENGTH_SHORT);
                adapter.notifyDataSetChanged();
            }else {
                Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            }
        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * Runs on the main thread from each load callback. An empty list only reveals emptyLayout.
     * Otherwise the RecyclerView gets a vertical layout manager and a new StoryAdapter over
     * storyList.
     */
    public void showStories(){
        try{
            if(storyList.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            }else {
                recyclerView = (RecyclerView) findViewById(R.id.recycler_detail_list_view);
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                LinearLayoutManager llm = new LinearLayoutManager(this);
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(llm);
                // The adapter receives the same list object that the toggles mutate, so
                // notifyDataSetChanged shows their changes.
                adapter = new StoryAdapter(this, storyList);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(android.view.View view, int position) {
                        Utils.logDebug("Click Position+++++++: " + position);
                        // Stays empty on the error paths, so no analytics event is logged for
                        // them.
                        String event = "";
                        AdManager.updateUserClicks();
                        Utils.vibrateMedium(ShowDetailListActivity.this);
                        // The three row buttons are matched by view id. Any other view, such as
                        // the row itself, opens the story.
                        if(view.getId() == R.id.detill_row_favourite) {
                            toggleFavourite(position);
                            AdManager.showInterstitialAds(ShowDetailListActivity.this, false);
                            event = "FAVOURITE";
                        }else if(view.getId() == R.id.detill_row_copy_clipbaord){
                            copyStoryToClipboard(position);
                            AdManager.showInterstitialAds(ShowDetailListActivity.this, false);
                            event = "COPY";
                        }else if(view.getId() == R.id.detill_row_read_status){
                            toggleRead(position);
                            AdManager.showInterstitialAds(ShowDetailListActivity.this, false);
                            event = "READ";
                        }else {
                            if (storyList.get(position) != null) {
                                StoryDetails story = storyList.get(position);
                                if (story != null) {
                                    if(!fullScreenToastShown) {
                                        prefs.writeBoolean("KEY_FULL_SCREEN_MODE_TOAST", true);
                                    }
                                    // The extras pair keys with model getters as written.
                                    // STORY_DESCRIPTION takes getTitle, STORY_TITLE takes
                                    // getAuthor and STORY_CAT_ID takes getPageCount. STORY_READ
                                    // takes the category field and STORY_FAVOURITE the description
                                    // field. The receiver has to read them with this same mapping.
                                    Intent intent = new Intent(ShowDetailListActivity.this, DetailActivity.class);
                                    intent.putExtra("STORY_POS", position);
                                    intent.putExtra("STORY_AUTHOR", authorName);
                                    intent.putExtra("STORY_DESCRIPTION", String.valueOf(story.getTitle()));
                                    intent.putExtra("STORY_TITLE", String.valueOf(story.getAuthor()));
                                    intent.putExtra("STORY_ID", String.valueOf(story.getStoryId()));
                                    intent.putExtra("STORY_CAT_ID", String.valueOf(story.getPageCount()));
                                    intent.putExtra("STORY_READ", String.valueOf(story.getCategory()));
                                    intent.putExtra("STORY_FAVOURITE", String.valueOf(story.getDescription()));
                                    intent.putExtra("MAIN_CATEGORY_NAME", categoryName);
                                    startActivity(intent);
                                    event = "OPEN_DETAIL_VIEW";
                                } else {
                                    Toast.makeText(ShowDetailListActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ShowDetailListActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                            }
                        }
                        if(!event.isEmpty()){
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "BOTTOM_BUTTONS", event);
                        }
                    }
                });
            }

            // The progress dialog is dismissed after Utils.defaultDelay, whether or not the list
            // was empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.dismissDialog(progressDialog);
                }
            }, Utils.defaultDelay);
            closeImage.setVisibility(View.VISIBLE);

        }catch (Exception ex){
            Utils.showToast(this, getResources().getString(R.string.error_msg), Toast.LENGTH_LONG);
            Utils.logException(ex);
            Utils.dismissDialog(progressDialog);
        }
    }

    /**
     * With banners enabled, back counts a click and asks AdManager for an interstitial, and this
     * method does not call finish. Without banners, or if that call throws, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        try{
            if(AdManager.bannerEnabled){
                AdManager.updateUserClicks();
                AdManager.showInterstitialAds(ShowDetailListActivity.this, true);
            }else{
                finish();
            }
        }catch (Exception ex) {
            finish();
            Utils.logException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_detail_list);
        initData();
        setupContent();
    }

    /**
     * Destroys the banner and empties its container, then closes StoryDao. It also sets the static
     * storyList to null, which every other user of that field will see.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adView != null){
            adView.destroy();
        }
        if(adContainer != null){
            adContainer.removeAllViews();
            adContainer = null;
        }
        if(repository != null) {
            repository.close();
            repository = null;
        }
        if(storyList != null){
            storyList = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Redraws the rows from storyList each time the screen returns to the foreground, so changes
     * made to its entries meanwhile are shown. The banner resumes from the pause applied in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.logDebug("onResume+++++++: ");
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        if (adView != null) {
            adView.resume();
        }
    }

}
