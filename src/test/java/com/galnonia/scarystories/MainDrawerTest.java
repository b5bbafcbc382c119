/*
 * For each of the eleven drawer items in turn, the test opens the drawer and selects the item
 * through onNavigationItemSelected. It then lets pending work and delays run, and checks that the
 * drawer closed and that the shared click counter rose by one. describe turns each started intent
 * into a short string, so that the whole sequence is compared as one list and the feedback email
 * body is checked for the app version.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.helpers.AdManager;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void eachDrawerItemStartsItsScreenClosesTheDrawerAndCountsAClick() {
        MainActivity main = (MainActivity) TestSupport.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_drawer_home, R.id.nav_drawer_fav_quotes, R.id.nav_random_story,
                R.id.nav_top_story, R.id.nav_story_of_day, R.id.nav_settings, R.id.nav_about,
                R.id.nav_share, R.id.nav_rate, R.id.nav_feedback, R.id.nav_more_apps};
        List<String> started = new ArrayList<>();
        String feedback = null;
        for (int i = 0; i < items.length; i++) {
            // Opened without animation, so each item is chosen from a drawer that is already fully
            // open.
            drawer.openDrawer(Gravity.START, false);
            assertTrue(main.onNavigationItemSelected(menu.findItem(items[i])));
            TestSupport.settle();
            TestSupport.idle(1000);
            drawer.computeScroll(); // a frame: the drawer's slide settles
            TestSupport.idle(0);
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            // The counter must equal i + 1 after the item at index i, so every item counts one
            // click, even home, which starts nothing.
            assertEquals(i + 1, AdManager.userClickCount);
            Intent intent = TestSupport.next();
            started.add(describe(intent));
            if (items[i] == R.id.nav_feedback) {
                // The feedback chooser's inner intent carries the email body, which is checked for
                // the version after the loop.
                feedback = intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        assertEquals(Arrays.asList("nothing", "ShowDetailListActivity FAVOURITES",
                "ShowDetailListActivity Random", "ShowDetailListActivity TOP_STORIES",
                "DetailActivity", "SettingsActivity", "AboutActivity",
                "chooser android.intent.action.SEND text/plain",
                "market://details?id=com.galnonia.scarystories",
                "chooser android.intent.action.SEND mailto:",
                "market://search?q=pub:Example Publisher"), started);
        assertTrue(feedback, feedback.contains("App Version: 1.3"));
    }

    private static String describe(Intent intent) {
        // Home starts nothing, so its entry reads "nothing".
        if (intent == null) return "nothing";
        if (intent.getComponent() != null) {
            String category = intent.getStringExtra("MAIN_CATEGORY_NAME");
            String name = intent.getComponent().getShortClassName();
            // Keeps only what follows the last dot, whether or not the short class name still has
            // a package part, e.g. ".activities.AboutActivity" gives "AboutActivity".
            name = name.substring(name.lastIndexOf('.') + 1);
            return category == null || category.isEmpty() ? name : name + " " + category;
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser " + inner.getAction() + " "
                    + (inner.getType() != null ? inner.getType() : inner.getSelector().getData());
        }
        return String.valueOf(intent.getData());
    }
}
