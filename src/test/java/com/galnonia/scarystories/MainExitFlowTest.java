/*
 * Drives the main screen's back press through its exit flow. The flow's stages are the rating
 * prompt on every third unrated launch, with the rating or feedback dialog it leads to, the exit
 * ad sheet, the custom exit banner from the remote settings, and the trending apps dialog.
 * Offline, back gives a toast, and a second back within three seconds finishes. Each test picks a
 * stage before launching through the stored launch count, the rating flag, installed packages and
 * AdManager's exit ad fields, then presses back and works with the latest dialog.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fuzzproductions.ratingbar.RatingBar;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.fragments.ExitBottomDialogFragment;
import com.galnonia.scarystories.helpers.AdManager;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

/** Back on the main screen, in the order handleBackPress gives. */
@RunWith(RobolectricTestRunner.class)
public class MainExitFlowTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** The launch whose count is the given one (the splash adds one to the stored count). */
    private static MainActivity launch(int count) {
        // Storing count - 1 makes the splash's increment land on count; launch(3) stores 2, so the
        // launch runs as the third and a prompt is due.
        TestSupport.prefs().writeInt("KEY_APP_LAUNCH_COUNT", count - 1);
        return (MainActivity) TestSupport.launch();
    }

    private static RatingBar stars(Dialog dialog) {
        return dialog.findViewById(R.id.ratingBar);
    }

    @Test
    public void ratingPromptAboveThreeStarsOpensTheStorePageAndMarksRated() {
        MainActivity main = launch(3);
        assertEquals(20, AdManager.minUserClicks); // a rating prompt is due: interstitials wait longer
        TestSupport.back(main);
        Dialog rating = TestSupport.dialog();
        // The RatingBar's children are its stars: child 3 is the fourth star, which shows emoji_4
        // and counts as more than three.
        stars(rating).getChildAt(3).performClick();
        assertEquals(R.drawable.emoji_4, TestSupport.shownResId(rating.findViewById(R.id.emoji)));
        TestSupport.click(rating, R.id.rate_button_id);
        assertEquals("market://details?id=com.galnonia.scarystories", TestSupport.next().getDataString());
        assertTrue(TestSupport.prefs().readBoolean("KEY_APP_RATING", false));
        TestSupport.idle(1000);
        assertFalse(rating.isShowing());
        // rated: the next back goes on to the exit flow (the custom exit banner of the remote settings)
        TestSupport.back(main);
        assertNotNull(TestSupport.dialog().findViewById(R.id.exit_dialog_button_yes));
    }

    @Test
    public void ratingPromptOfThreeStarsOrLessTurnsIntoFeedbackWhoseSubmitMarksRated() {
        // Launch 6 is again a multiple of three, so the prompt shows; child 1 is the second star.
        MainActivity main = launch(6);
        TestSupport.back(main);
        Dialog rating = TestSupport.dialog();
        stars(rating).getChildAt(1).performClick();
        assertEquals(R.drawable.emoji_2, TestSupport.shownResId(rating.findViewById(R.id.emoji)));
        // At three stars or fewer the rate button hides and the feedback form opens in the same
        // dialog, and no store page starts.
        TestSupport.click(rating, R.id.rate_button_id);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.feedback_layout).getVisibility());
        assertEquals(View.GONE, rating.findViewById(R.id.rate_button_id).getVisibility());
        assertNull(TestSupport.next());
        TestSupport.click(rating, R.id.rating_feedback_submit);
        assertFalse(rating.isShowing());
        assertTrue(TestSupport.prefs().readBoolean("KEY_APP_RATING", false));
        // Submitting closes the dialog but keeps the main screen open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void ratingPromptComesOnEveryThirdLaunchWhileUnratedAndNotNowCloses() {
        List<Boolean> prompts = new ArrayList<>();
        // Each plain launch raises the stored count by one, so launches 1 to 6 run with counts 1
        // to 6, and only 3 and 6 set the static flag.
        for (int launch = 1; launch <= 6; launch++) {
            TestSupport.launch();
            prompts.add(MainActivity.showRatePrompt);
        }
        assertEquals(List.of(false, false, true, false, false, true), prompts);
        // Launch 9 is due as well, and Not now closes the prompt and finishes the screen.
        MainActivity main = launch(9);
        TestSupport.back(main);
        TestSupport.click(TestSupport.dialog(), R.id.notnow_id);
        assertTrue(main.isFinishing());

        // Once rated, even a count that is a multiple of three gives no prompt.
        TestSupport.prefs().writeBoolean("KEY_APP_RATING", true);
        launch(12);
        assertFalse(MainActivity.showRatePrompt);
    }

    @Test
    public void exitSheetShowsTheLoadedExitAdAndItsButtonExits() {
        // Count 1 is not due for a prompt, so back goes straight to the exit flow.
        MainActivity main = launch(1);
        // the ad stand-in never fills: the exit ad is set as loaded here
        AdManager.exitBannerAd = new AdView(main);
        AdManager.exitAdLoaded = true;
        TestSupport.back(main);
        ExitBottomDialogFragment sheet = (ExitBottomDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("add_exit_dialog_fragment");
        ViewGroup adBox = sheet.getView().findViewById(R.id.bottom_sheet_fb_container);
        // The sheet puts the loaded exit AdView in its container as the first child.
        assertEquals(AdManager.exitBannerAd, adBox.getChildAt(0));
        sheet.getView().findViewById(R.id.bottom_sheet_exit_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void customExitBannerComesFromStorageAndOpensItsAppsStorePage() {
        MainActivity main = launch(1);
        TestSupport.back(main);
        Dialog exit = TestSupport.dialog();
        ImageView banner = exit.findViewById(R.id.exit_dialog_ImageView);
        // The banner loads from storage in the background and shows a resource drawable until
        // then, so the test waits until no resource id is shown.
        TestSupport.await(() -> TestSupport.shownResId(banner) == 0);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable); // the banner from storage
        banner.performClick();
        // The banner's package comes from the remote settings' exit banner info, and the tap also
        // dismisses the dialog.
        assertEquals("market://details?id=com.example.nightreader", TestSupport.next().getDataString());
        assertFalse(exit.isShowing());
        TestSupport.back(main);
        // With the banner dismissed, the next back finishes the screen at once.
        assertTrue(main.isFinishing());
    }

    @Test
    public void customExitBannerNoStaysYesExits() {
        MainActivity main = launch(1);
        TestSupport.back(main);
        TestSupport.click(TestSupport.dialog(), R.id.exit_dialog_button_no);
        assertFalse(TestSupport.dialog().isShowing());
        assertFalse(main.isFinishing());
        TestSupport.back(main);
        TestSupport.click(TestSupport.dialog(), R.id.exit_dialog_button_yes);
        assertTrue(main.isFinishing());
    }

    /** The exit banner's app installed: no custom banner; the store apps load 7 s after start. */
    private static MainActivity launchWithStoreApps() {
        // Installing the banner's package drops the custom banner, so the exit flow goes on to the
        // trending apps.
        TestSupport.install("com.example.nightreader");
        PausedExecutorService tasks = TestSupport.asyncTasks();
        MainActivity main = launch(1);
        // The store apps task is posted 7 s after start: the idle queues it on the paused
        // executor, runAll runs it, and the last idle delivers its result on the main thread.
        TestSupport.idle(7000);
        tasks.runAll();
        TestSupport.idle(0);
        return main;
    }

    @Test
    public void trendingAppsDialogListsAppsNotInstalledAndATapOpensTheStorePage() {
        MainActivity main = launchWithStoreApps();
        // An empty placement shows that no custom exit banner was set up for the installed app.
        assertEquals("", AdManager.adPlacement);
        TestSupport.back(main);
        Dialog trending = TestSupport.dialog();
        RecyclerView list = trending.findViewById(R.id.trending_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(TestSupport.rowTexts(list, i).get(0));
        }
        // Sorting makes the check independent of row order; Night Reader is absent because it is
        // installed.
        names.sort(null);
        assertEquals(List.of("Campfire Tales", "Moon Diary"), names);
        list.getChildAt(0).performClick();
        TestSupport.idle(0);
        // The first row is matched to the first trending app, whose note holds its package name.
        assertEquals("market://details?id=" + MainActivity.trendingApps.get(0).getNote(), TestSupport.next().getDataString());
        assertFalse(trending.isShowing());
        TestSupport.back(main);
        // With the trending dialog already shown, the next back gives the exit toast.
        assertEquals(main.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trendingAppsDialogCancelStaysExitCloses() {
        MainActivity main = launchWithStoreApps();
        TestSupport.back(main);
        TestSupport.click(TestSupport.dialog(), R.id.cancel_button);
        assertFalse(TestSupport.dialog().isShowing());
        assertFalse(main.isFinishing());

        // A second reset sets the install, the launch and the store apps up afresh for the exit
        // button case.
        TestSupport.reset();
        main = launchWithStoreApps();
        TestSupport.back(main);
        TestSupport.click(TestSupport.dialog(), R.id.exit_button);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineBackToastsAndASecondBackWithinThreeSecondsExits() {
        TestSupport.offline();
        MainActivity main = launch(3);
        // Offline, even the due launch 3 leaves the rate button hidden, and back goes straight to
        // the toast.
        assertEquals(View.GONE, main.findViewById(R.id.button_rate_id).getVisibility());
        TestSupport.back(main);
        assertEquals(main.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
        // After 3.1 s the first back has expired, so the next one only toasts again; the back 2.9
        // s after that falls within three seconds and finishes.
        TestSupport.idle(3100);
        ShadowToast.reset();
        TestSupport.back(main);
        assertFalse(main.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        TestSupport.idle(2900);
        TestSupport.back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void parseStoreAppsLeavesOutInstalledAppsAndStopsAtABadEntry() {
        MainActivity main = launch(1);
        TestSupport.install("com.example.moondiary");
        // Night Reader is kept and Moon Diary is left out as installed. The entry lacking fields
        // ends parsing, so Campfire Tales after it is never added and one app remains.
        main.parseStoreApps("[" + app("Night Reader", "com.example.nightreader") + ","
                + app("Moon Diary", "com.example.moondiary") + ",{\"NAME\":\"Broken\"},"
                + app("Campfire Tales", "com.example.campfiretales") + "]");
        assertEquals(1, MainActivity.trendingApps.size());
        assertEquals("com.example.nightreader", MainActivity.trendingApps.get(0).getNote());
    }

    /**
     * Builds one store app entry with the five keys that parseStoreApps reads.
     */
    private static String app(String name, String packageName) {
        return "{\"NAME\":\"" + name + "\",\"DESCRIPTION\":\"d\",\"PACKAGE_NAME\":\"" + packageName
                + "\",\"ICON_NAME\":\"icons/x.png\",\"RATING\":\"4.0\"}";
    }
}
