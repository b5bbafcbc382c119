/*
 * Delivers push messages to MyFirebaseMessagingService by building the service with an intent
 * whose extras are the message data. It starts the service once and lets the database work settle,
 * then checks the preferences, stored stories and notifications that each message type leaves. The
 * types cover update notices by version, plain notices, story batches inserted or updated from
 * JSON, and a new app's banner for the main screen. Unknown types and the notifications setting
 * are covered as well. Story notices use notification id 100 and the others id 0.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.scheduling.MyFirebaseMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push messages as Google Play services delivers them to MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * The new app message carries package, title, text, banner path and rating, and is stored
     * joined by "@@" as title, text, package, banner, rating.
     */
    private static final String NEW_APP_JSON = "{\"package\":\"com.example.moondiary\",\"not_title\":\"Moon Diary\","
            + "\"not_msg\":\"Dreams at night\",\"bannerUrl\":\"icons/moondiary.png\",\"rating\":\"4.5\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private PrefsHelper prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PrefsHelper.getInstance(app);
    }

    /** Delivers a push whose data are the given key/value pairs, then waits for the database. */
    private void push(String... data) {
        Intent intent = new Intent();
        // Arguments must come as key, value pairs, so i steps by two.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // create then startCommand runs the service's delivery path for the intent in one call.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // settle lets the service's database writes finish before the checks.
        TestSupport.settle();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<Notification> all() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The stored story with that id in a category with local stories, or null. */
    private StoryDetails stored(String categoryId, int id) {
        List<StoryDetails> found = new ArrayList<>();
        // The result arrives through a main-thread callback, so found is read only after settle.
        new StoryDao(app).getStoriesByCategory(categoryId, new MainThreadCallback<ArrayList<StoryDetails>>() {
            @Override
            protected void onResult(ArrayList<StoryDetails> result) {
                found.addAll(result);
            }
        });
        TestSupport.settle();
        // storyId is an int, matched against the numeric ids the pushes sent as strings.
        for (StoryDetails story : found) if (story.storyId == id) return story;
        return null;
    }

    @Test
    public void appUpdateStoresTheVersionAndNotifiesWhenNewer() {
        // With 1.3 stored, 1.4 is newer, so the push stores it and notifies with id 0.
        prefs.writeString("VERSION_NAME", "1.3");
        push("type", "APP_UPDATE", "appVersion", "1.4", "silent", "false",
                "not_title", "Update", "not_msg", "Version 1.4 is out");

        assertEquals("1.4", prefs.readString("NEW_VERSION", null));
        assertEquals("1.4", prefs.readString("NEW_VERSION_NAME", null));
        assertEquals("Update", title(notification(0)));
    }

    @Test
    public void appUpdateNotifiesOnlyForAKnownOlderVersionAndNotSilent() {
        push("type", "APP_UPDATE", "appVersion", "2.0", "silent", "false", "not_title", "T", "not_msg", "M");
        assertEquals("2.0", prefs.readString("NEW_VERSION", null)); // stored "1.0" (the default): no notice
        assertTrue(all().isEmpty());

        prefs.writeString("VERSION_NAME", "1.3");
        // Pushes of 1.3 (equal) and 1.2 (older) do not notify. 1.5 is newer, but without
        // silent=false it stays quiet as well. Each push still stores NEW_VERSION.
        push("type", "APP_UPDATE", "appVersion", "1.3", "silent", "false", "not_title", "T", "not_msg", "M");
        push("type", "APP_UPDATE", "appVersion", "1.2", "silent", "false", "not_title", "T", "not_msg", "M");
        push("type", "APP_UPDATE", "appVersion", "1.5", "not_title", "T", "not_msg", "M");
        assertEquals("1.5", prefs.readString("NEW_VERSION", null));
        assertTrue(all().isEmpty());
    }

    @Test
    public void appNotifyShowsANotificationOnlyWithTitleAndMessage() {
        // A message without not_msg shows nothing.
        push("type", "APP_NOTIFY", "not_title", "Only a title");
        assertTrue(all().isEmpty());

        push("type", "APP_NOTIFY", "not_title", "New stories", "not_msg", "Five new ghosts");
        Notification notification = notification(0);
        assertEquals("New stories", title(notification));
        assertEquals("Five new ghosts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the plain notice opens the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appNotInsertStoresThePushedStoryAndNotifiesIt() {
        // dbSave true stores the story in category 14, and silent false adds its notice with id
        // 100.
        push("type", "APP_NOT_INSERT", "dbSave", "true", "silent", "false", "notification",
                "[{\"id\":\"201\",\"catId\":\"14\",\"title\":\"The Well\",\"desc\":\"It echoed.<br>Twice.\"}]");

        StoryDetails story = stored("14", 201);
        assertNotNull(story);
        // The stored story keeps the pushed title as author and the desc, <br> included, as title;
        // the notice text has the tags removed.
        assertEquals("The Well", story.getAuthor());
        assertEquals("It echoed.<br>Twice.", story.getTitle());
        Notification notification = notification(100);
        assertEquals("The Well", title(notification));
        assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("<br>"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("201", tap.getStringExtra("STORY_ID"));
        assertEquals("14", tap.getStringExtra("STORY_CATEGORY_ID"));
    }

    @Test
    public void appNotInsertWithoutDbSaveShowsAPlainNotification() {
        // With dbSave false nothing is stored and no story notice appears; the not_title and
        // not_msg notice shows with id 0.
        push("type", "APP_NOT_INSERT", "dbSave", "false", "not_title", "Tonight", "not_msg", "Read by candlelight",
                "notification", "[{\"id\":\"202\",\"catId\":\"14\",\"title\":\"Unsaved\",\"desc\":\"Text\"}]");

        assertNull(stored("14", 202));
        assertNull(notification(100));
        assertEquals("Tonight", title(notification(0)));
    }

    @Test
    public void appNotUpdateChangesStoredStories() {
        // An update needs no catId: story 9 is found by its id and changed, with no notice.
        push("type", "APP_NOT_UPDATE", "notification",
                "[{\"id\":\"9\",\"title\":\"Under the Black Ice\",\"desc\":\"Rewritten.\"}]");

        StoryDetails story = stored("14", 9);
        assertEquals("Under the Black Ice", story.getAuthor());
        assertEquals("Rewritten.", story.getTitle());
        assertTrue(all().isEmpty());
    }

    @Test
    public void nonNumericCatIdOrIdDropsTheWholeBatch() {
        // 204's catId "monsters" is not a number, so 203 from the same batch is not stored either;
        // "ten" likewise stops the change to story 10, which keeps its author.
        push("type", "APP_NOT_INSERT", "dbSave", "true", "silent", "false", "notification",
                "[{\"id\":\"203\",\"catId\":\"14\",\"title\":\"Good\",\"desc\":\"Good\"},"
                        + "{\"id\":\"204\",\"catId\":\"monsters\",\"title\":\"Bad\",\"desc\":\"Bad\"}]");
        push("type", "APP_NOT_UPDATE", "notification",
                "[{\"id\":\"10\",\"title\":\"Changed\",\"desc\":\"Changed\"},{\"id\":\"ten\",\"title\":\"X\",\"desc\":\"X\"}]");

        assertNull(stored("14", 203));
        assertEquals("The Scarecrow", stored("14", 10).getAuthor());
        assertTrue(all().isEmpty());
    }

    @Test
    public void appNewStoresTheBannerThatTheMainScreenShows() {
        // The stored string is what the main screen's new app dialog reads on its next launch.
        push("type", "APP_NEW", "notification", NEW_APP_JSON);
        assertEquals("Moon Diary@@Dreams at night@@com.example.moondiary@@icons/moondiary.png@@4.5",
                prefs.readString("NEW_APP", null));

        TestSupport.launch();
        // The dialog appears after a delay, so the main looper idles a second first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("Moon Diary"));
    }

    @Test
    public void appNewIsDroppedWhenThatAppIsInstalled() {
        // Registering the package makes the app count as installed, so the push neither replaces
        // the earlier NEW_APP nor notifies.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.moondiary";
        shadowOf(app.getPackageManager()).installPackage(installed);
        prefs.writeString("NEW_APP", "earlier");

        push("type", "APP_NEW", "silent", "false", "notification", NEW_APP_JSON);
        assertEquals("earlier", prefs.readString("NEW_APP", null));
        assertTrue(all().isEmpty());
    }

    @Test
    public void unknownTypeIsIgnoredAndNothingIsShownWithNotificationsOff() {
        // APP_PROMO matches no handled type, so nothing shows.
        push("type", "APP_PROMO", "not_title", "Promo", "not_msg", "Buy now");
        assertTrue(all().isEmpty());

        // commit writes the setting at once, before the next pushes read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_notification_enable", false).commit();
        push("type", "APP_NOTIFY", "not_title", "New stories", "not_msg", "Five new ghosts");
        push("type", "APP_NOT_INSERT", "dbSave", "true", "silent", "false", "notification",
                "[{\"id\":\"205\",\"catId\":\"14\",\"title\":\"Quiet\",\"desc\":\"Quiet\"}]");
        push("type", "APP_NEW", "silent", "false", "notification", NEW_APP_JSON);
        // With notifications off no push shows anything, yet the insert still reaches the
        // database.
        assertTrue(all().isEmpty());
        assertNotNull(stored("14", 205)); // still stored
    }
}
