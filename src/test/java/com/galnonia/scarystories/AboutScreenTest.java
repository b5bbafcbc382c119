/*
 * Robolectric tests of the About screen as the main screen's drawer opens it. Each test starts the
 * app afresh and opens About through the nav_about item. A click on an icon or on its label is
 * checked against the next started activity: the share chooser, the store rating link and the
 * feedback email. Offline, rating only shows a toast, and the toolbar's back arrow finishes the
 * screen.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galnonia.scarystories.activities.AboutActivity;
import com.galnonia.scarystories.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    private Application app;
    private Activity about;

    /**
     * Reset comes first so that state from an earlier test does not carry over. About is whatever
     * activity the drawer click started, and the class check fails early if the item opens another
     * screen.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) TestSupport.launch();
        TestSupport.selectDrawerItem(main, R.id.nav_about);
        about = TestSupport.startNext();
        assertEquals(AboutActivity.class, about.getClass());
    }

    /**
     * Takes the next started activity off the shadow's queue, so each click in a loop reads its
     * own intent; null means the click started nothing.
     */
    private Intent clickAndTakeStarted(int id) {
        about.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndEachIconAndLabelStartsItsAction() {
        assertEquals("version: 1.3", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // The icon and its text label are checked alike, so either view wired to another action
        // fails the loop.
        for (int id : new int[] {R.id.shareImageViewId, R.id.shareTextViewId}) {
            // Share and email arrive wrapped in a chooser, so the checks read the inner intent
            // from EXTRA_INTENT.
            Intent share = clickAndTakeStarted(id).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                    .endsWith("https://play.google.com/store/apps/details?id=com.galnonia.scarystories"));
        }
        for (int id : new int[] {R.id.rateImageViewId, R.id.rateTextViewId}) {
            assertEquals("market://details?id=com.galnonia.scarystories", clickAndTakeStarted(id).getDataString());
        }
        for (int id : new int[] {R.id.emailImageViewId, R.id.emailTextViewId}) {
            Intent email = clickAndTakeStarted(id).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }

    @Test
    public void rateWithoutNetworkOnlyToasts() {
        TestSupport.offline();

        // The toast is reset before each view, so the label's check cannot pass on the toast the
        // icon left.
        for (int id : new int[] {R.id.rateImageViewId, R.id.rateTextViewId}) {
            ShadowToast.reset();
            assertNull(clickAndTakeStarted(id));
            assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backArrowClosesAbout() {
        // The back arrow helper is shared with SettingsScreenTest and clicks the navigation button
        // of the toolbar with that id.
        SettingsScreenTest.clickBackArrow(about, R.id.about_toolbar);
        assertTrue(about.isFinishing());
    }
}
