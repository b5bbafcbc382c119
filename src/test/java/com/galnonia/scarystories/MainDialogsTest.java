/*
 * Tests the main screen's dialogs that stored preferences drive, plus a tapped story notification.
 * Each test writes the keys that a rating, a push or a tap leaves and then launches. It idles the
 * main looper so that delayed shows and dismissals run. TestSupport.next takes the next started
 * activity, and TestSupport.dialog takes the latest dialog shown.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnonia.scarystories.activities.DetailActivity;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.scheduling.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's rate button, its update and new app dialogs, and a tapped story notification. */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void rateButtonOpensTheStorePageThenTheShareIconAsksOnceAndItHidesAfterATap() {
        MainActivity main = (MainActivity) TestSupport.launch();
        View button = main.findViewById(R.id.button_rate_id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("market://details?id=com.galnonia.scarystories", TestSupport.next().getDataString());
        // The tap stores KEY_APP_RATING at once, but the button hides only after a delay, hence
        // the idle before the visibility check.
        assertTrue(TestSupport.prefs().readBoolean("KEY_APP_RATING", false));
        TestSupport.idle(1000);
        assertEquals(View.GONE, button.getVisibility());

        // The new launch reads the stored rating and shows the share icon; the test reads which
        // drawable is shown from the view's tag.
        main = (MainActivity) TestSupport.launch(); // rated: the share icon
        button = main.findViewById(R.id.button_rate_id);
        assertEquals(R.drawable.ic_share_app, button.getTag());
        button.performClick();
        // The share icon asks through a dialog whose share button starts a chooser and stores
        // KEY_SHARE_APP_WITH_FRIENDS.
        TestSupport.click(TestSupport.dialog(), R.id.share_button_id);
        assertEquals(Intent.ACTION_CHOOSER, TestSupport.next().getAction());
        assertTrue(TestSupport.prefs().readBoolean("KEY_SHARE_APP_WITH_FRIENDS", false));
        TestSupport.idle(1000);
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(TestSupport.dialog().isShowing());

        // With both flags stored the button stays hidden.
        main = (MainActivity) TestSupport.launch(); // answered: no button
        assertEquals(View.GONE, main.findViewById(R.id.button_rate_id).getVisibility());
    }

    @Test
    public void newerStoredVersionShowsTheUpdateDialogOnce() {
        // The stored 1.4 is newer than the app's 1.3, the version the About screen shows, so the
        // launch shows the update dialog after a delay.
        TestSupport.prefs().writeString("NEW_VERSION_NAME", "1.4");
        TestSupport.launch();
        TestSupport.idle(1000);
        Dialog update = TestSupport.dialog();
        assertEquals("Update", ((TextView) update.findViewById(R.id.dialog_newapp_havealook)).getText().toString());
        TestSupport.click(update, R.id.dialog_newapp_havealook);
        assertEquals("market://details?id=com.galnonia.scarystories", TestSupport.next().getDataString());
        TestSupport.idle(500);
        assertFalse(update.isShowing());

        TestSupport.launch();
        TestSupport.idle(1000);
        // Nothing is written between the launches, yet no update dialog follows: a null title
        // lookup proves the newest dialog is not that layout.
        assertNull(TestSupport.dialog().findViewById(R.id.dialog_newapp_title)); // the latest is the progress dialog
    }

    @Test
    public void storedNewAppShowsItsBannerFromStorageAndInstallOpensItsStorePage() {
        // NEW_APP holds five fields joined by "@@": name, description with <br> breaks, package,
        // banner path in storage and rating. The dialog turns each <br> into a newline.
        TestSupport.prefs().writeString("NEW_APP", "Moon Diary@@A night journal.<br>With moon phases.@@com.example.moondiary@@banners/new_app.png@@4.7");
        TestSupport.launch();
        TestSupport.idle(1000);
        Dialog newApp = TestSupport.dialog();
        assertEquals("Moon Diary", ((TextView) newApp.findViewById(R.id.dialog_newapp_title)).getText().toString());
        assertEquals("A night journal.\nWith moon phases.", ((TextView) newApp.findViewById(R.id.dialog_newapp_desc)).getText().toString());
        assertEquals("4.7", ((TextView) newApp.findViewById(R.id.newapp_rating)).getText().toString());
        ImageView banner = newApp.findViewById(R.id.newapp_banner);
        // A 320-pixel-wide bitmap shows the banner was read from the stored path.
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        TestSupport.click(newApp, R.id.dialog_newapp_havealook);
        assertEquals("market://details?id=com.example.moondiary", TestSupport.next().getDataString());
        TestSupport.idle(500);
        assertFalse(newApp.isShowing());

        // When no file exists at the banner path, the dialog falls back to the new_app_banner
        // drawable.
        TestSupport.prefs().writeString("NEW_APP", "Moon Diary@@A journal.@@com.example.moondiary@@banners/missing.png@@4.7");
        TestSupport.launch();
        TestSupport.idle(1000);
        assertEquals(R.drawable.new_app_banner, TestSupport.shownResId(TestSupport.dialog().findViewById(R.id.newapp_banner)));

        // a push without a rating stores an empty last field: the layout's rating stays
        TestSupport.prefs().writeString("NEW_APP", "Moon Diary@@A journal.@@com.example.moondiary@@banners/new_app.png@@");
        TestSupport.launch();
        TestSupport.idle(1000);
        assertEquals("4.5", ((TextView) TestSupport.dialog().findViewById(R.id.newapp_rating)).getText().toString());
    }

    @Test
    public void tappedStoryNotificationOpensTheStoryOnce() {
        // The setters map onto the detail extras as the checks below show: author becomes
        // STORY_TITLE, title becomes STORY_DESCRIPTION, and pageCount 12 becomes
        // STORY_CATEGORY_ID.
        StoryDetails story = new StoryDetails();
        story.setStoryId(4);
        story.setAuthor("The Empty House");
        story.setTitle("Nobody had lived there for years.");
        story.setCategory("0");
        story.setDescription("0");
        story.setPageCount(12);
        NotificationHelper.showStoryNotification(TestSupport.app(), MainActivity.class, story);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Story notifications use id 100; the PendingIntent's shadow gives back the intent that a
        // tap would send.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();

        TestSupport.open(tap);
        // The idle lets a delayed start run before the next started activity is read.
        TestSupport.idle(2500);
        Intent detail = TestSupport.next();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("The Empty House", detail.getStringExtra("STORY_TITLE"));
        assertEquals("Nobody had lived there for years.", detail.getStringExtra("STORY_DESCRIPTION"));
        assertEquals("4", detail.getStringExtra("STORY_ID"));
        assertEquals("12", detail.getStringExtra("STORY_CATEGORY_ID"));
        // The flag records the tap, so opening the same intent again starts nothing.
        assertTrue(TestSupport.prefs().readBoolean("IS_NOTIFICATION_OPENED", false));

        TestSupport.open(tap);
        TestSupport.idle(2500);
        assertNull(TestSupport.next());
    }
}
