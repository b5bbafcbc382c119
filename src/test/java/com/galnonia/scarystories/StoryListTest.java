/*
 * Robolectric tests of the story lists opened from main-screen categories and from the drawer, and
 * of the favourite, read, copy and open buttons on their rows. Static helpers find a category by
 * its first row text, bring a row into view, read a list's headings, and read one column of
 * STORY_DETAILS straight from the stories database file. This lets tests check what a click stored
 * as well as what the screen shows. The helpers are static so other tests in the package can call
 * them.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.activities.DetailActivity;
import com.galnonia.scarystories.activities.ShowDetailListActivity;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.models.StoryDetails;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Story lists from the main screen and the drawer, and the buttons on their rows. */
@RunWith(RobolectricTestRunner.class)
public class StoryListTest {

    /**
     * The Ghosts category's headings, compared as a set because list order is not asserted.
     */
    static final String[] GHOSTS = {"The Night Nurse", "Footsteps Upstairs", "The Guest at Table Six"};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // ---- helpers shared with the reader and rule tests ----

    /** Taps the category of that name on the main screen and returns the list it opens. */
    static Activity openCategory(Activity main, String name) {
        RecyclerView categories = main.findViewById(R.id.recycler_main_view);
        // Scans the main list for the first row whose first text matches; no match throws
        // AssertionError naming the category.
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            if (TestSupport.rowTexts(categories, i).get(0).equals(name)) {
                row(categories, i).performClick();
                return TestSupport.startNext();
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** The laid-out view of a list's row, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolling and then idling binds the row; without this, findViewHolderForAdapterPosition
        // returns null for a row off screen and the itemView access throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a drawer item on the main screen and returns the screen it starts. */
    static Activity drawer(Activity main, int itemId) {
        TestSupport.selectDrawerItem(main, itemId);
        return TestSupport.startNext();
    }

    /** Where the story with that heading stands in the list screen's list. */
    static int positionOf(String heading) {
        // Matches on getAuthor, the field that story() below fills with the heading; the first
        // match wins and no match throws.
        for (int i = 0; i < ShowDetailListActivity.storyList.size(); i++) {
            if (ShowDetailListActivity.storyList.get(i).getAuthor().equals(heading)) return i;
        }
        throw new AssertionError("not listed: " + heading);
    }

    /**
     * Headings are each row's first text, in adapter order.
     */
    static List<String> headings(Activity list) {
        RecyclerView stories = list.findViewById(R.id.recycler_detail_list_view);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < stories.getAdapter().getItemCount(); i++) {
            found.add(TestSupport.rowTexts(stories, i).get(0));
        }
        return found;
    }

    static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** One column of one stored story, read from the database file (null when not stored). */
    static String column(int id, String name) {
        // settle is called first so that database work still pending is done before the file is
        // opened.
        TestSupport.settle();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("stories");
        // The file is opened read-only, and try-with-resources closes the cursor and then the
        // database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.query("STORY_DETAILS", new String[]{name}, "ID = ?",
                     new String[]{String.valueOf(id)}, null, null, null)) {
            // Returns null when no row has that ID, and otherwise the first column as text.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws NullPointerException when nothing was copied, since getPrimaryClip then returns
        // null.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    // ---- tests ----

    @Test
    public void categoryListsItsStoriesUnderItsImage() {
        Activity list = openCategory(TestSupport.launch(), "Ghosts");

        assertEquals(set(GHOSTS), new HashSet<>(headings(list)));
        // Glide keeps its request on the view; the request names what it loads
        View image = list.findViewById(R.id.showdetail_catimage_id);
        // The Glide request's text includes the path it loads, here category image 11 for Ghosts.
        assertTrue(String.valueOf(image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
                .contains("category_images/category_11.jpg"));
    }

    @Test
    public void categoryWithoutLocalStoriesIsDownloadedThenReadFromTheDatabase() throws Exception {
        Activity main = TestSupport.launch();
        // Cursed Objects has no stories on the device, so opening it downloads them.
        Activity list = openCategory(main, "Cursed Objects");

        Set<String> cursed = set("The Music Box", "Grandfather's Mirror", "The Lucky Coin");
        assertEquals(cursed, new HashSet<>(headings(list)));
        // the whole download is cached, 104 of category 14 too
        assertEquals("16", column(101, "CATEGORY_ID"));
        assertEquals("14", column(104, "CATEGORY_ID"));

        // The list is closed, and the download root is pointed at an empty temporary folder, so a
        // second opening can only list what the database kept.
        list.findViewById(R.id.showdetail_close_image_id).performClick();
        String root = System.getProperty("stubs.storage.root");
        System.setProperty("stubs.storage.root", Files.createTempDirectory("empty").toString());
        try {
            assertEquals(cursed, new HashSet<>(headings(openCategory(main, "Cursed Objects"))));
        } finally {
            // The root is restored in finally so that a failed assertion does not leave later
            // tests with the empty folder.
            System.setProperty("stubs.storage.root", root);
        }
    }

    @Test
    public void favouritesListsTheMarkedStoriesByHeadingOrShowsTheEmptyLayout() {
        Activity main = TestSupport.launch();
        StoryDao dao = new StoryDao(main);
        // Story 12 is marked. Story 1, which is unmarked later, is already a favourite, and the
        // two are listed in heading order.
        dao.updateStoryField("12", "FAVOURITE", "1");

        Activity favourites = drawer(main, R.id.nav_drawer_fav_quotes);
        assertEquals(Arrays.asList("Do Not Answer", "The Night Nurse"), headings(favourites));

        dao.updateStoryField("12", "FAVOURITE", "0");
        dao.updateStoryField("1", "FAVOURITE", "0");
        favourites = drawer(main, R.id.nav_drawer_fav_quotes);
        // With no favourites, the empty layout shows and the list gets no adapter.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.empty_list_layout_id).getVisibility());
        assertNull(((RecyclerView) favourites.findViewById(R.id.recycler_detail_list_view)).getAdapter());
    }

    @Test
    public void randomListsStoriesByHeadingAndTopStoriesListsCategory33() {
        Activity main = TestSupport.launch();

        // The random list shows these twelve stories in heading order.
        assertEquals(Arrays.asList("Do Not Answer", "Footsteps Upstairs", "The Baby Monitor",
                "The Girl by the Reservoir", "The Guest at Table Six", "The House on Alder Lane",
                "The Last Bus", "The Night Nurse", "The Scarecrow", "The Seventh Window",
                "Under the Ice", "Wallpaper"), headings(drawer(main, R.id.nav_random_story)));
        // Top stories are compared as a set, so their order is not checked.
        assertEquals(set("The Baby Monitor", "Do Not Answer"),
                new HashSet<>(headings(drawer(main, R.id.nav_top_story))));
    }

    @Test
    public void rowButtonsToggleFavouriteAndReadCopyAndOpenTheStory() {
        Activity list = openCategory(TestSupport.launch(), "Ghosts");
        RecyclerView stories = list.findViewById(R.id.recycler_detail_list_view);
        // The position is taken from ShowDetailListActivity.storyList and used both to find the
        // row and to check the STORY_POS extra.
        int p = positionOf("The Guest at Table Six");

        // Favourite toggles: the first click stores 1 for story 3 and shows the filled icon, and
        // the second click stores 0.
        row(stories, p).findViewById(R.id.detill_row_favourite).performClick();
        assertEquals(list.getString(R.string.add_to_fav_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("1", column(3, "FAVOURITE"));
        // The row is fetched again after each click, since the list may rebind it.
        assertEquals(R.drawable.row_favourite_on, TestSupport.shownResId(row(stories, p).findViewById(R.id.detill_row_favourite)));
        row(stories, p).findViewById(R.id.detill_row_favourite).performClick();
        assertEquals(list.getString(R.string.remove_to_fav_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("0", column(3, "FAVOURITE"));

        // Marking the story read stores 1 in READ and switches the icon.
        row(stories, p).findViewById(R.id.detill_row_read_status).performClick();
        assertEquals(list.getString(R.string.read_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("1", column(3, "READ"));
        assertEquals(R.drawable.row_read_on, TestSupport.shownResId(row(stories, p).findViewById(R.id.detill_row_read_status)));

        // Copy puts the heading, a colon and a blank line before the story text, with the <br>
        // markup removed.
        row(stories, p).findViewById(R.id.detill_row_copy_clipbaord).performClick();
        assertEquals(list.getString(R.string.copy_clipbaord_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(clipboard().startsWith("The Guest at Table Six:\n\nEvery year on the last Friday"));
        assertFalse(clipboard().contains("<br>"));

        // Tapping the row opens DetailActivity with the list position and the story id as text.
        row(stories, p).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(p, opened.getIntExtra("STORY_POS", -1));
        assertEquals("3", opened.getStringExtra("STORY_ID"));

        // The close image finishes the list screen.
        list.findViewById(R.id.showdetail_close_image_id).performClick();
        assertTrue(list.isFinishing());
    }

    /** Used by the rule tests: a story as StoryDao's callers fill it (heading, text, category). */
    static StoryDetails story(int id, String heading, String text, int category) {
        // id, heading, text and category go into storyId, author, title and pageCount
        // respectively.
        StoryDetails s = new StoryDetails();
        s.storyId = id;
        s.author = heading;
        s.title = text;
        s.pageCount = category;
        return s;
    }
}
