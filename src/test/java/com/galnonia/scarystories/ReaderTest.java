/*
 * Exercises the story reader, reached from the Ghosts list or from the drawer, under Robolectric.
 * openStory goes from the main screen through the category list to a row tap and starts the next
 * queued activity as a DetailActivity. currentPage finds the pager child whose left edge matches
 * the pager's scroll offset, and pageText reads one view from that page. Several tests write
 * straight to the stories SQLite database or read columns back through StoryListTest.column, and
 * they advance the main looper's clock to time when a story is marked as read.
 */
package com.galnonia.scarystories;

import static com.galnonia.scarystories.StoryListTest.clipboard;
import static com.galnonia.scarystories.StoryListTest.column;
import static com.galnonia.scarystories.StoryListTest.drawer;
import static com.galnonia.scarystories.StoryListTest.openCategory;
import static com.galnonia.scarystories.StoryListTest.positionOf;
import static com.galnonia.scarystories.StoryListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galnonia.scarystories.activities.DetailActivity;
import com.galnonia.scarystories.activities.ShowDetailListActivity;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

/** The reader (DetailActivity) as reached from a story list and from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from the state TestSupport.reset sets up.
        TestSupport.reset();
    }

    /** Opens Ghosts from the main screen and taps the row with that heading. */
    static DetailActivity openStory(Activity main, String heading) {
        Activity list = openCategory(main, "Ghosts");
        RecyclerView stories = list.findViewById(R.id.recycler_detail_list_view);
        // The row is found by its heading's position in the list, so the same helper can open any
        // Ghosts story.
        row(stories, positionOf(heading)).performClick();
        // The row tap queues the reader intent, and startNext is what actually creates the
        // DetailActivity.
        return (DetailActivity) TestSupport.startNext();
    }

    /** The page the pager shows: the child laid out where the pager is scrolled to. */
    static View currentPage(Activity reader) {
        ViewPager pager = reader.findViewById(R.id.viewpager);
        // Running the main looper first lets the pager lay out, so child positions and the scroll
        // offset are current.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the page scrolled into view starts at the scroll offset; if no child matches,
            // the helper fails the test.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page in view");
    }

    static String pageText(Activity reader, int id) {
        return ((TextView) currentPage(reader).findViewById(id)).getText().toString();
    }

    static List<Integer> ids(List<StoryDetails> stories) {
        List<Integer> ids = new ArrayList<>();
        // Story lists are compared by their ids.
        for (StoryDetails s : stories) ids.add(s.getStoryId());
        return ids;
    }

    @Test
    public void readerPagesFromTheTappedStoryAndMarksItReadAfterTheReadingTime() {
        Activity main = TestSupport.launch();
        // the main screen's rate button shakes from 7.5 s for 9 s, and a frame of it here moves
        // Robolectric's clock through the whole animation at once: let it pass before timing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        DetailActivity reader = openStory(main, "The Guest at Table Six");
        List<StoryDetails> listed = ShowDetailListActivity.storyList;
        int p = positionOf("The Guest at Table Six");

        // The reader's list is the category list rotated to start at the tapped story; for
        // example, with 3 stories and p = 1 the expected order is 1, 2, 0.
        List<StoryDetails> rotated = new ArrayList<>(listed.subList(p, 3));
        rotated.addAll(listed.subList(0, p));
        assertEquals(ids(rotated), ids(reader.storyList));
        assertEquals("The Guest at Table Six", pageText(reader, R.id.storyTitle));
        assertTrue(pageText(reader, R.id.storyContent).startsWith("Every year on the last Friday"));

        int seconds = Utils.estimateReadingSeconds(pageText(reader, R.id.storyContent));
        // One second short of the estimated reading time, story 3 is still unread; two seconds
        // later its READ column is "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertEquals("0", column(3, "READ"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", column(3, "READ"));
        // The list's in-memory entry is updated as well, and reports "1" through getCategory.
        assertEquals("1", listed.get(p).getCategory());

        ((ViewPager) reader.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // After paging, the title shown is rotated entry 1's getAuthor value, so pages follow the
        // rotated order.
        assertEquals(rotated.get(1).getAuthor(), pageText(reader, R.id.storyTitle));
    }

    @Test
    public void toolbarMenuCopiesFavouritesAndShares() {
        Activity main = TestSupport.launch();
        new StoryDao(main).updateStoryField("1", "FAVOURITE", "0");
        DetailActivity reader = openStory(main, "The Guest at Table Six");
        // The toolbar shows the category name rather than the story title.
        assertEquals("Ghosts", ((Toolbar) reader.findViewById(R.id.activity_detail_toolbar)).getTitle().toString());

        shadowOf(reader).clickMenuItem(R.id.action_copy);
        // Copied text is the title, a colon, a blank line and then the story text.
        assertTrue(clipboard().startsWith("The Guest at Table Six:\n\nEvery year on the last Friday"));

        shadowOf(reader).clickMenuItem(R.id.action_favourite);
        assertEquals(reader.getString(R.string.add_to_fav_toast), ShadowToast.getTextOfLatestToast());
        // Marking a favourite writes FAVOURITE to the database and also sets the list entry, whose
        // getDescription then reads "1".
        assertEquals("1", column(3, "FAVOURITE"));
        assertEquals("1", ShowDetailListActivity.storyList.get(positionOf("The Guest at Table Six")).getDescription());

        shadowOf(reader).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps the same title-and-text string in a chooser.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Guest at Table Six:\n\nEvery year"));

        // the favourite flag follows the page: the next story is not a favourite yet
        ((ViewPager) reader.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        shadowOf(reader).clickMenuItem(R.id.action_favourite);
        assertEquals(reader.getString(R.string.add_to_fav_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("1", column(reader.storyList.get(1).getStoryId(), "FAVOURITE"));
    }

    @Test
    public void readerSettingsChangeSizeThemeAndFontAndTheNextReaderStartsWithThem() {
        Activity main = TestSupport.launch();
        DetailActivity reader = openStory(main, "The Night Nurse");
        View panel = reader.findViewById(R.id.reader_settings_layout_id);
        TextView size = reader.findViewById(R.id.readersettings_textSize);

        reader.findViewById(R.id.readerSettingsImageId).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        for (int i = 0; i < 25; i++) reader.findViewById(R.id.readersettings_larger_text).performClick();
        // Twenty-five taps each way stop at 35 and at 15, so the size is clamped to that range.
        assertEquals("35", size.getText().toString());
        for (int i = 0; i < 25; i++) reader.findViewById(R.id.readersettings_smaller_text).performClick();
        assertEquals("15", size.getText().toString());
        // Five taps up from 15 give 20, so each tap changes the size by 1.
        for (int i = 0; i < 5; i++) reader.findViewById(R.id.readersettings_larger_text).performClick();
        row(reader.findViewById(R.id.readersettings_theme_rv_id), 0).performClick();
        row(reader.findViewById(R.id.readersettings_font_rv_id), 2).performClick();
        assertPage(reader, 20, 0xFFFFE0B2, "fonts/bpreplay.otf");

        reader.findViewById(R.id.readerSettingsImageId).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        reader.finish();
        // A newly opened reader starts with the same size, theme and font, so the settings outlast
        // the activity that set them.
        assertPage(openStory(main, "Footsteps Upstairs"), 20, 0xFFFFE0B2, "fonts/bpreplay.otf");
    }

    private static void assertPage(Activity reader, int sp, int background, String font) {
        View page = currentPage(reader);
        TextView text = page.findViewById(R.id.storyContent);
        // The expected size is converted from sp to pixels with the display's metrics and compared
        // within 0.01.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                reader.getResources().getDisplayMetrics());
        assertEquals(px, text.getTextSize(), 0.01);
        assertEquals(background, ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(font, ((ShadowTypeface) Shadow.extract(text.getTypeface())).getFontDescription().getFamilyName());
    }

    @Test
    public void speakerSpeaksThePageInChunksAndStops() {
        // a story longer than the engine's limit
        StringBuilder text = new StringBuilder();
        while (text.length() < TextToSpeech.getMaxSpeechInputLength() + 500) text.append("The door creaks open. ");
        ContentValues values = new ContentValues();
        values.put("ID", 20);
        values.put("CATEGORY_ID", 11);
        values.put("TITLE", "The Long Night");
        values.put("DESCRIPTION", text.toString().trim());
        values.put("FAVOURITE", "0");
        values.put("READ", "0");
        Activity main = TestSupport.launch();
        column(1, "ID");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("stories").getPath(), null, 0)) {
            // Story 20 is inserted straight into STORY_DETAILS so it appears in the Ghosts list
            // that openStory opens next.
            db.insert("STORY_DETAILS", null, values);
        }
        DetailActivity reader = openStory(main, "The Long Night");
        View speaker = reader.findViewById(R.id.ttspeechImageId);

        speaker.performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> spoken = tts.getSpokenTextList();
        assertTrue(spoken.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (String chunk : spoken) {
            assertTrue(chunk.length() < TextToSpeech.getMaxSpeechInputLength());
            joined.append(chunk);
        }
        // Every chunk is shorter than the limit, and the speech starts with the title and a
        // semicolon before the story text.
        assertEquals("The Long Night;" + text, joined.toString());

        ViewPager pager = reader.findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        String next = reader.storyList.get(1).getAuthor();
        // Turning the page while speaking starts speaking the new page, beginning with its title.
        assertTrue(tts.getLastSpokenText().startsWith(next + ";"));

        speaker.performClick();
        int said = tts.getSpokenTextList().size();
        pager.setCurrentItem(2, false);
        // A second tap stops speech, and after that a page change speaks nothing more.
        assertEquals(said, tts.getSpokenTextList().size());
    }

    @Test
    public void storyOfTheDayOpensTheUnreadStory() {
        Activity main = TestSupport.launch();
        column(1, "ID");
        ContentValues read = new ContentValues();
        read.put("READ", "1");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("stories").getPath(), null, 0)) {
            // Marks every story except id 5 as read, leaving exactly one unread story for story of
            // the day to choose.
            db.update("STORY_DETAILS", read, "ID != ?", new String[]{"5"});
        }

        // The drawer item opens the reader directly, without going through a list.
        Activity reader = drawer(main, R.id.nav_story_of_day);
        assertEquals(DetailActivity.class, reader.getClass());
        assertEquals("The Seventh Window", pageText(reader, R.id.storyTitle));
        assertTrue(pageText(reader, R.id.storyContent).startsWith("Our house has seven windows"));
    }
}
