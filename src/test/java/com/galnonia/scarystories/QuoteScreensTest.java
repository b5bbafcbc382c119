/*
 * Drives the category quote list and the quote preview screen under Robolectric. Each screen is
 * opened from an intent through TestSupport, and each test asserts on its views, the intents it
 * starts, files it writes and stored preferences. The helpers build the list intent, read each
 * row's first text as its heading, seed extra category-11 stories through StoryDao, and open a
 * preview after placing a bitmap in MainActivity.previewBitmap, which the preview screen displays.
 * Several tests set static fields on AdManager or MainActivity before opening a screen, so those
 * writes must come before the open call.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.activities.TextQuotesListActivity;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.quotes.ImageScanListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The two quote screens, started by intent as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class QuoteScreensTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from whatever state TestSupport.reset
        // establishes rather than clearing statics or the database itself.
        TestSupport.reset();
    }

    static Intent listIntent(String name, String id) {
        // The list reads the category from these two extras; the Favourites, Random and Short
        // lists pass a null id, and one empty-category test passes a null name.
        return new Intent(TestSupport.app(), TextQuotesListActivity.class)
                .putExtra("MAIN_CATEGORY_NAME", name).putExtra("MAIN_CATEGORY_ID", id);
    }

    static Activity list(String name, String id) {
        return TestSupport.open(listIntent(name, id));
    }

    static List<String> headings(Activity list) {
        RecyclerView stories = list.findViewById(R.id.quotesList);
        List<String> found = new ArrayList<>();
        // The adapter is checked on every pass, so a list with no adapter gives an empty result
        // instead of throwing.
        for (int i = 0; stories.getAdapter() != null && i < stories.getAdapter().getItemCount(); i++) {
            // Text 0 of each row is taken as the story heading; the tests compare these headings
            // with story titles.
            found.add(TestSupport.rowTexts(stories, i).get(0));
        }
        return found;
    }

    /** Stores stories of category 11 with the given texts, through StoryDao as the app does. */
    static void store(String... texts) {
        ArrayList<StoryDetails> stories = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            // Ids run from 1000 upward with headings "Extra 0", "Extra 1" and so on, which the
            // Short test looks up by name; every stored story is in category 11.
            stories.add(StoryListTest.story(1000 + i, "Extra " + i, texts[i], 11));
        }
        StoryDao dao = new StoryDao(TestSupport.app());
        // The callback ignores the insert's result; the test only needs the rows to be present.
        dao.insertRemoteTypeDetails(stories, new MainThreadCallback<Long>() {
            @Override
            protected void onResult(Long result) {
            }
        });
        // Runs the queued work so the inserted rows are in place before the DAO is closed and
        // before the caller opens a list.
        TestSupport.settle();
        dao.close();
    }

    static QuotePreviewActivity preview() {
        // The bitmap must be set before the open call, because the preview displays this exact
        // instance, as the first preview test asserts.
        MainActivity.previewBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        return (QuotePreviewActivity) TestSupport.open(new Intent(TestSupport.app(), QuotePreviewActivity.class));
    }

    static boolean showsText(Activity activity, int resId) {
        // Searches every text under the decor view, so a snackbar message counts as shown.
        return TestSupport.texts(activity.getWindow().getDecorView()).contains(activity.getString(resId));
    }

    static void grantStorage() {
        // Grants exactly the permissions the app asks for, so a save goes straight to writing
        // without a permission request.
        shadowOf(TestSupport.app()).grantPermissions(Utils.getStoragePermissions());
    }

    // ---- the list ----

    @Test
    public void categoryListsItsStoriesOnTheirBackgroundsUnderItsImage() {
        Activity list = list("Ghosts", "11");

        // Headings are compared as sets, so only membership is checked and row order is not.
        assertEquals(new HashSet<>(Arrays.asList(StoryListTest.GHOSTS)), new HashSet<>(headings(list)));
        View image = list.findViewById(R.id.iv_img);
        // Glide stores its request on this view tag; category id 11 is expected to load
        // category_images/category_11.jpg.
        assertTrue(String.valueOf(image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
                .contains("category_images/category_11.jpg"));
        RecyclerView stories = list.findViewById(R.id.quotesList);
        for (int i = 0; i < 3; i++) {
            int backgroundId = MainActivity.quotesList.get(i).backgroundId;
            // Each of the first three rows gets a background id from 2 to 30, and its row colour
            // is the theme colour Utils maps that id to.
            assertTrue(backgroundId >= 2 && backgroundId <= 30);
            assertEquals(list.getColor(Utils.getThemeColor(backgroundId)),
                    ((ColorDrawable) StoryListTest.row(stories, i).getBackground()).getColor());
        }
        // The loading dialog is up as soon as the screen opens and goes away once
        // Utils.defaultDelay has passed on the clock.
        assertTrue(((TextQuotesListActivity) list).loadingDialog.isShowing());
        TestSupport.idle(Utils.defaultDelay);
        assertFalse(((TextQuotesListActivity) list).loadingDialog.isShowing());
    }

    @Test
    public void favouritesListsTheMarkedStoriesOrKeepsTheEmptyLayoutsText() {
        // Only The Night Nurse is marked as a favourite in the seeded data; once story 1's flag is
        // cleared the list is empty and shows its own favourites message.
        assertEquals(Collections.singletonList("The Night Nurse"), headings(list("Favourites", null)));

        new StoryDao(TestSupport.app()).updateStoryField("1", "FAVOURITE", "0");
        Activity empty = list("Favourites", null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("No favourite stories yet.", ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void randomListsAtMost250StoriesInRandomOrder() {
        String[] texts = new String[250];
        // Stores 250 extra stories on top of the seeded ones, so the list has more than 250 to
        // choose from and the cap of 250 is what limits the count.
        Arrays.fill(texts, "A short one.");
        store(texts);

        List<String> first = headings(list("Random", null));
        assertEquals(250, first.size());
        // 250 distinct headings means no story is repeated, and the second open giving a different
        // order shows the order is shuffled each time.
        assertEquals(250, new HashSet<>(first).size());
        assertNotEquals(first, headings(list("Random", null)));
    }

    @Test
    public void shortListsTheStoriesThatReadInUnderAMinute() {
        // A 299-word story is listed as short and a 300-word one is not, which places the cutoff
        // at 300 words; 13 short stories are the 12 seeded ones plus Extra 0.
        store(String.join(" ", Collections.nCopies(299, "word")), String.join(" ", Collections.nCopies(300, "word")));

        List<String> shortOnes = headings(list("Short", null));
        assertTrue(shortOnes.contains("The Night Nurse"));
        assertTrue(shortOnes.contains("Extra 0"));
        assertFalse(shortOnes.contains("Extra 1"));
        assertEquals(13, shortOnes.size());
    }

    @Test
    public void categoryWithNoStoriesShowsTheNoQuotesMessage() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        new File(root, "db").mkdirs();
        // Points storage at a temp root whose db/15.zip holds an empty JSON array, so category 15
        // loads with no stories; the old property value is restored in finally.
        Files.write(new File(root, "db/15.zip").toPath(), "[]".getBytes());
        String stored = System.getProperty("stubs.storage.root");
        System.setProperty("stubs.storage.root", root.getPath());
        try {
            Activity list = list("Specials", "15");
            assertEquals(View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility());
            assertEquals(list.getString(R.string.no_quotes_message),
                    ((TextView) list.findViewById(R.id.empty_text)).getText().toString());
            // opened without the category name, it shows the same empty state
            Activity unnamed = list(null, "15");
            assertEquals(View.VISIBLE, unnamed.findViewById(R.id.empty_layout).getVisibility());
        } finally {
            System.setProperty("stubs.storage.root", stored);
        }
    }

    @Test
    public void tappingARowPreviewsThatStoryAsAPicture() {
        Activity list = list("Ghosts", "11");
        RecyclerView stories = list.findViewById(R.id.quotesList);

        // Row 1 is tapped so that the colour check can use quotesList entry 1.
        StoryListTest.row(stories, 1).performClick();
        Intent opened = TestSupport.next();
        assertEquals(QuotePreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("TextQuotesListActivity", opened.getStringExtra("FROM"));
        Bitmap picture = MainActivity.previewBitmap;
        // The tapped story is drawn into a new 1080-pixel-wide bitmap whose corner pixel has that
        // row's theme colour.
        assertEquals(1080, picture.getWidth());
        assertEquals(list.getColor(Utils.getThemeColor(MainActivity.quotesList.get(1).backgroundId)),
                picture.getPixel(2, 2));
    }

    @Test
    public void actionButtonAndBackCloseTheListAndTheCountIsStoredOnDestroy() {
        // With banners off, the action button finishes the list at once and counts no click.
        AdManager.bannerEnabled = false;
        Activity list = list("Ghosts", "11");
        list.findViewById(R.id.action_btn).performClick();
        assertTrue(list.isFinishing());
        assertEquals(0, AdManager.userClickCount);

        AdManager.bannerEnabled = true;
        ActivityController<TextQuotesListActivity> controller =
                Robolectric.buildActivity(TextQuotesListActivity.class, listIntent("Ghosts", "11")).setup();
        TestSupport.settle();
        TestSupport.back(controller.get());
        // the interstitial path: the tap is counted, and with no ad due the screen closes
        assertEquals(1, AdManager.userClickCount);
        assertTrue(controller.get().isFinishing());
        // On destroy, the screen writes AdManager.adCount to KEY_DOWNLOAD_COUNT, so 7 set here
        // reads back as 7.
        AdManager.adCount = 7;
        controller.destroy();
        assertEquals(7, TestSupport.prefs().readInt("KEY_DOWNLOAD_COUNT", 0));
    }

    // ---- the preview ----

    @Test
    public void previewShowsThePictureOrTheErrorSnackbar() {
        Activity shown = preview();
        assertSame(MainActivity.previewBitmap, ((BitmapDrawable) ((android.widget.ImageView) shown.findViewById(R.id.image_view)).getDrawable()).getBitmap());
        assertFalse(showsText(shown, R.string.err_something_went_wrong_message));

        // With no bitmap, the preview shows the generic error text instead of a picture.
        MainActivity.previewBitmap = null;
        Activity none = TestSupport.open(new Intent(TestSupport.app(), QuotePreviewActivity.class));
        assertTrue(showsText(none, R.string.err_something_went_wrong_message));
    }

    @Test
    public void saveWritesThePngUnderPicturesAndTellsTheUser() {
        grantStorage();
        QuotePreviewActivity preview = preview();

        preview.findViewById(R.id.save_button).performClick();
        // The file is written after the click returns, so the test waits for imageFile before
        // checking the file, the flags and the message.
        TestSupport.await(() -> preview.imageFile != null);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                preview.getString(R.string.album_name));
        // The picture goes into an album folder named after R.string.album_name inside the public
        // Pictures directory.
        assertEquals(album, preview.imageFile.getParentFile());
        assertTrue(preview.imageFile.getName().endsWith(".png"));
        assertTrue(preview.imageFile.length() > 0);
        assertFalse(preview.downloadInProgress);
        assertFalse(preview.loadingDialog.isShowing());
        assertTrue(TestSupport.texts(preview.getWindow().getDecorView()).contains(
                preview.getString(R.string.image_saved_message, preview.getString(R.string.album_name))));
    }

    @Test
    public void saveWithoutPermissionAsksThenOffersTheSettingsAndResumesOnReturn() {
        ActivityController<QuotePreviewActivity> controller;
        MainActivity.previewBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        controller = Robolectric.buildActivity(QuotePreviewActivity.class).setup();
        QuotePreviewActivity preview = controller.get();
        String[] permissions = Utils.getStoragePermissions();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        preview.findViewById(R.id.save_button).performClick();
        // The save button requests storage with request code 111, which the test then answers by
        // calling onRequestPermissionsResult directly.
        assertEquals(111, shadowOf(preview).getLastRequestedPermission().requestCode);
        TestSupport.next(); // the system's permission request
        preview.onRequestPermissionsResult(111, permissions, denied);
        Dialog dialog = TestSupport.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(preview.getString(R.string.permission_title_storage, preview.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // Cancelling the settings dialog dismisses it and starts nothing.
        TestSupport.click(dialog, R.id.cancel_button);
        assertFalse(dialog.isShowing());
        assertNull(TestSupport.next());

        preview.onRequestPermissionsResult(111, permissions, denied);
        // After a second denial, choosing allow opens the app's details page in system settings
        // for this package.
        TestSupport.click(TestSupport.dialog(), R.id.allow_button);
        Intent settings = TestSupport.next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", preview.getPackageName(), null), settings.getData());

        grantStorage();
        // With permission now granted, pausing and resuming the screen carries out the save that
        // was waiting.
        controller.pause().resume();
        TestSupport.await(() -> preview.imageFile != null);
        assertTrue(preview.imageFile.exists());
    }

    @Test
    public void shareWritesThePictureAndOffersItThroughAChooser() {
        QuotePreviewActivity preview = preview();

        preview.findViewById(R.id.share_button).performClick();
        // Sharing finishes later than the click, so the test waits until an activity has been
        // started before reading it.
        TestSupport.await(() -> shadowOf(TestSupport.app()).peekNextStartedActivity() != null);
        Intent chooser = TestSupport.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is offered as a FileProvider content URI backed by shared_images/story.png
        // in the cache directory.
        assertEquals("com.galnonia.scarystories.fileprovider", picture.getAuthority());
        assertTrue(new File(preview.getCacheDir(), "shared_images/story.png").length() > 0);
    }

    @Test
    public void previewOpensTheSavedPictureOnceScannedOrTellsOfTheError() {
        grantStorage();
        QuotePreviewActivity preview = preview();
        preview.findViewById(R.id.preview_button).performClick();
        TestSupport.idle(0);
        // Before anything is saved, the preview button shows the error text and asks the media
        // scanner for nothing.
        assertTrue(showsText(preview, R.string.err_something_went_wrong_message));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        preview.findViewById(R.id.save_button).performClick();
        TestSupport.await(() -> preview.imageFile != null);
        preview.findViewById(R.id.preview_button).performClick();
        String path = preview.imageFile.getAbsolutePath();
        // After a save, the preview button sends the saved file's path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // Robolectric's scanner answers nobody: give the listener the scanner's answer
        Uri scanned = Uri.parse("content://media/external/images/media/7");
        // The listener is given the scanned URI, and the screen responds by starting ACTION_VIEW
        // on that URI.
        new ImageScanListener(preview).onScanCompleted(path, scanned);
        TestSupport.idle(0);
        Intent view = TestSupport.next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(scanned, view.getData());
    }

    @Test
    public void toolbarBackAndBackCloseThePreview() {
        AdManager.bannerEnabled = false;
        QuotePreviewActivity viaToolbar = preview();
        Toolbar toolbar = viaToolbar.findViewById(R.id.toolbar1);
        // Child 0 of the toolbar is taken as its navigation button; with banners off it closes the
        // preview without counting a click.
        toolbar.getChildAt(0).performClick();
        assertTrue(viaToolbar.isFinishing());
        assertEquals(0, AdManager.userClickCount);

        AdManager.bannerEnabled = true;
        QuotePreviewActivity viaBack = preview();
        // With banners on, Back also counts one user click before the preview closes.
        TestSupport.back(viaBack);
        assertTrue(viaBack.isFinishing());
        assertEquals(1, AdManager.userClickCount);
    }

    @Test
    public void reviewIsRequestedOnlyForAnEligibleUserWithPlayServices() {
        TestSupport.prefs().writeInt("KEY_APP_LAUNCH_COUNT", 7);
        TestSupport.prefs().writeBoolean("KEY_APP_RATING", true);
        // eligible by launches and rating, but Play services are absent: skipped
        assertFalse(preview().ratingEligible);
        // Without Play services the review manager is never created.
        assertNull(Utils.reviewManager);

        // With Play services present, 6 launches is not enough but 7 is, so 7 is the launch
        // threshold; eligibility also creates Utils.reviewManager.
        TestSupport.prefs().writeInt("KEY_APP_LAUNCH_COUNT", 6);
        TestSupport.install("com.google.android.gms");
        assertFalse(preview().ratingEligible);

        TestSupport.prefs().writeInt("KEY_APP_LAUNCH_COUNT", 7);
        assertTrue(preview().ratingEligible);
        assertTrue(Utils.reviewManager != null);
    }
}
