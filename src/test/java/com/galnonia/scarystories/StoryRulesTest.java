/*
 * Checks the pure helpers in Utils by feeding them fixed inputs, and checks StoryDao's insert and
 * update counts against rows read back with StoryListTest's column helper. DAO results arrive on a
 * MainThreadCallback after work hops between the database thread and the main looper, so every DAO
 * test drains both through TestSupport.settle before asserting. Two more tests cover a database
 * closed while its thread is busy, and a category download with one malformed entry.
 */
package com.galnonia.scarystories;

import static com.galnonia.scarystories.StoryListTest.column;
import static com.galnonia.scarystories.StoryListTest.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.database.DbThread;
import com.galnonia.scarystories.database.SafeDatabase;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the story lists and the reader: Utils' helpers and StoryDao's counts. */
@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest {

    private StoryDao dao;

    @Before
    public void setUp() {
        // Clears process-wide singletons and flags first, so one test's preferences or shared
        // lists cannot leak into the next.
        TestSupport.reset();
        dao = new StoryDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds n copies of "boo" joined by single spaces; for example, words(3) is "boo boo boo",
     * which has exactly 3 words.
     */
    private static String words(int n) {
        return String.join(" ", Collections.nCopies(n, "boo"));
    }

    @Test
    public void readingTimeIsFiveWordsASecond() {
        // Null and empty text both give 15 while ten words give 2, so 15 is the result for no
        // text, not a floor on every result.
        assertEquals(15, Utils.estimateReadingSeconds(null));
        assertEquals(15, Utils.estimateReadingSeconds(""));
        // Ten words give 2, 300 give 60 and 650 give 130: each case is the word count divided by
        // five.
        assertEquals(2, Utils.estimateReadingSeconds(words(10)));
        assertEquals(60, Utils.estimateReadingSeconds(words(300)));
        assertEquals(130, Utils.estimateReadingSeconds(words(650)));
    }

    @Test
    public void wordsAreSplitOnAnyRunOfWhitespace() {
        assertEquals(0, Utils.countWords(null));
        assertEquals(0, Utils.countWords(""));
        // Two spaces, a newline and a tab followed by a space each count as a single separator, so
        // the result is 4, not 6.
        assertEquals(4, Utils.countWords("one  two\nthree\t four"));
    }

    @Test
    public void ratingIsTheHundredthsCutToOneDecimal() {
        assertEquals("1.0", Utils.formatRating(100));
        assertEquals("1.5", Utils.formatRating(150));
        // 47 hundredths is 0.47, which would round to 0.5; "0.4" shows the value is cut, not
        // rounded.
        assertEquals("0.4", Utils.formatRating(47));
    }

    @Test
    public void columnCountIsEvenBetweenTwoAndTen() {
        // The results rise by two for each step of the argument, and both 9 and 40 stop at 10.
        assertEquals(2, Utils.getColumnCount(2));
        assertEquals(4, Utils.getColumnCount(3));
        assertEquals(6, Utils.getColumnCount(4));
        assertEquals(10, Utils.getColumnCount(9));
        assertEquals(10, Utils.getColumnCount(40));
    }

    @Test
    public void onlyTheListedCategoriesAreSpecial() {
        for (int id : new int[]{15, 21, 23, 25, 31}) assertTrue(Utils.isSpecialCategory(id));
        // 16 and 22 sit right beside special ids but are not special, so the set is exact ids, not
        // ranges.
        for (int id : new int[]{11, 16, 22, 33}) assertFalse(Utils.isSpecialCategory(id));
    }

    @Test
    public void lineBreakTagsBecomeNewlines() {
        assertEquals("a\nb\nc\nd\ne", Utils.convertBrToNewline("a<br>b<br/>c<br />d<br >e"));
        assertEquals("", Utils.convertBrToNewline(null));
    }

    /**
     * Wraps a DAO call that reports a Long. settle() lets the database thread and the main looper
     * run until onResult has fired. If the callback never fires, result.get() is null and unboxing
     * it to long throws.
     */
    private long count(java.util.function.BiConsumer<StoryDao, MainThreadCallback<Long>> call) {
        AtomicReference<Long> result = new AtomicReference<>();
        call.accept(dao, new MainThreadCallback<Long>() {
            @Override
            protected void onResult(Long n) {
                result.set(n);
            }
        });
        TestSupport.settle();
        return result.get();
    }

    @Test
    public void insertCountsOnlyNewStoriesWithText() {
        // One new story with text, one with null text, and one reusing id 1, which the test
        // database already holds.
        ArrayList<StoryDetails> stories = new ArrayList<>(Arrays.asList(
                story(201, "The Well", "Something answers from the well.", 12),
                story(202, "Blank", null, 12),
                story(1, "Again", "A story whose id is taken.", 12)));

        assertEquals(1, count((d, cb) -> d.insertRemoteTypeDetails(stories, cb)));
        assertEquals("The Well", column(201, "TITLE"));
        assertEquals("Something answers from the well.", column(201, "DESCRIPTION"));
        // A newly inserted story is stored with READ set to "0".
        assertEquals("0", column(201, "READ"));
        // A story with no text gets no row at all.
        assertNull(column(202, "ID"));
        // The row already stored under id 1 keeps its title; insert does not overwrite it.
        assertEquals("The Night Nurse", column(1, "TITLE"));
    }

    @Test
    public void updateCountsOnlyStoredStoriesWithText() {
        // The trailing null element checks that update skips it instead of failing.
        ArrayList<StoryDetails> stories = new ArrayList<>(Arrays.asList(
                story(2, "Footsteps Downstairs", "Now they come from below.", 0),
                story(999, "Nowhere", "Not stored here.", 11),
                story(3, "No text", null, 11),
                null));

        // Only id 2 counts: 999 has no stored row, id 3 has no text and null is skipped.
        assertEquals(1, count((d, cb) -> d.updateRemoteStories(stories, cb)));
        assertEquals("Footsteps Downstairs", column(2, "TITLE"));
        assertEquals("Now they come from below.", column(2, "DESCRIPTION"));
        assertEquals("11", column(2, "CATEGORY_ID"));
        // The stored row for id 3 is left untouched because its update had no text.
        assertEquals("The Guest at Table Six", column(3, "TITLE"));
        assertNull(column(999, "ID"));
    }

    @Test
    public void aDatabaseClosedBeforeItsSetupRanClosesAfterIt() throws Exception {
        // Blocks the database thread on a latch, so anything build() queues there can run only
        // after close() has returned.
        CountDownLatch hold = new CountDownLatch(1);
        DbThread.runOnDbThread(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            new SafeDatabase.Builder(RuntimeEnvironment.getApplication(), "stories").build().close();
        } finally {
            hold.countDown();
        }
        // Queues a marker behind the released work. If close-before-setup jammed the thread, the
        // marker never runs and the 10-second wait fails.
        CountDownLatch drained = new CountDownLatch(1);
        DbThread.runOnDbThread(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void malformedDownloadIsNeitherListedNorCached() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        new File(root, "db").mkdir();
        // The first entry is well formed, but the second has the non-numeric ID "x", which makes
        // the download malformed.
        Files.write(new File(root, "db/16.zip").toPath(), ("[{\"ID\":\"101\",\"CATEGORY_ID\":\"16\","
                + "\"TITLE\":\"A\",\"DESCRIPTION\":\"a\",\"URL\":\"\",\"USER\":\"\"},{\"ID\":\"x\","
                + "\"CATEGORY_ID\":\"16\",\"TITLE\":\"B\",\"DESCRIPTION\":\"b\",\"URL\":\"\",\"USER\":\"\"}]")
                .getBytes(StandardCharsets.UTF_8));
        String saved = System.getProperty("stubs.storage.root");
        // Points the storage stub at the temporary folder; the old value is put back in finally.
        System.setProperty("stubs.storage.root", root.getPath());
        AtomicReference<ArrayList<StoryDetails>> listed = new AtomicReference<>();
        try {
            dao.getStoriesByCategory("16", new MainThreadCallback<ArrayList<StoryDetails>>() {
                @Override
                protected void onResult(ArrayList<StoryDetails> stories) {
                    listed.set(stories);
                }
            });
            TestSupport.settle();
        } finally {
            System.setProperty("stubs.storage.root", saved);
        }
        // The callback never fires, and even valid entry 101 is not cached, so one bad entry
        // rejects the whole file.
        assertNull(listed.get());
        assertNull(column(101, "ID"));
    }
}
