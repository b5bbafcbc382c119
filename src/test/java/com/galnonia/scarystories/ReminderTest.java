/*
 * Robolectric tests of the daily reminder. A launch or a boot broadcast schedules a repeating
 * RTC_WAKEUP alarm whose PendingIntent targets AlarmReceiver. A fired alarm starts
 * SchedulingService, which either posts a story notification or sets the reminder again, depending
 * on the local hour. Tests write the reminder time and the notification switch into preferences
 * and pin the local hour by moving the JVM default time zone. They then read the shadow
 * AlarmManager, the receiver component's enabled state and the posted notification, and the zone
 * saved when the test instance is built is put back after each test.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.scheduling.AlarmReceiver;
import com.galnonia.scarystories.scheduling.NotificationHelper;
import com.galnonia.scarystories.scheduling.SchedulingService;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** The daily reminder (MainActivity, AlarmReceiver, NotificationHelper) and SchedulingService. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One hour in milliseconds; intervals and lead times below are checked in multiples of it.
     */
    private static final long HOUR = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds one instance per test, so this holds the zone in force before localHourIs can
     * change it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void restoreZone() {
        // The default zone is process-wide, so a shift left in place here would move the local
        // hour of every later test.
        TimeZone.setDefault(savedZone);
    }

    /** Moves the default time zone so that the local hour of day is now the given one. */
    private static void localHourIs(int hour) {
        // This is the offset in hours from UTC that makes the local hour the wanted one, wrapped
        // into 0..23. The added 24 and the second % are needed because Java's % keeps the sign of
        // a negative difference. Example: wanted 3 at UTC 22 gives (3 - 22) % 24 = -19, then (-19
        // + 24) % 24 = 5, so UTC+5.
        int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
        // Offsets above 12 are made negative to keep them in -11..12; for example, wanted 12 at
        // UTC 20 gives 16, which is used as UTC-8. Whole-hour offsets leave the minutes those of
        // the current UTC time.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    private int receiverState() {
        // Enabled state of the AlarmReceiver component, which setting the reminder turns on and
        // cancelling it turns off.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class));
    }

    private Notification story() {
        // The story notification is looked up by id 100; the result is null when none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    private void setNotificationsEnabled(boolean on) {
        // commit writes synchronously, so the switch value is in place before the next step reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_notification_enable", on).commit();
    }

    /** Starts SchedulingService as AlarmReceiver does and waits for its worker, the database and the main looper. */
    private void runSchedulingService() {
        ServiceController<SchedulingService> service = Robolectric.buildService(SchedulingService.class).create();
        // Flags 0 and start id 1, as a single start of the service would deliver.
        service.startCommand(0, 1);
        // The service does its work on its own looper, read here from the private field
        // mServiceLooper; idling the main looper alone would not run that work.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        TestSupport.settle();
    }

    /** Checks that the reminder first fires at the next time of day hour:minute (within 24 h from now). */
    private void firstFiresNextAt(int hour, int minute) {
        // Only the first scheduled alarm is read; callers check the alarm count themselves where
        // it matters.
        long trigger = TestSupport.alarms().get(0).getTriggerAtMs();
        // Calendar.getInstance uses the default zone, so the hour is read in the zone localHourIs
        // set.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(trigger);
        assertEquals(hour, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, first.get(Calendar.MINUTE));
        // The trigger must lie in (0, 24 h]. At local 12:00, a reminder for 08:00 should be about
        // 20 h ahead, not at a past time today and not a day later.
        long ahead = trigger - System.currentTimeMillis();
        assertTrue("first firing in " + ahead / (double) HOUR + " h", ahead > 0 && ahead <= 24 * HOUR);
    }

    @Test
    public void firstTwoLaunchesScheduleTheReminderAndCancelRemovesIt() {
        // The reminder time is stored as HH:mm text under this key.
        PrefsHelper.getInstance(app).writeString("KEY_NOTIFICATION_DATE_TIME", "21:30");
        TestSupport.launch();

        ScheduledAlarm alarm = TestSupport.alarms().get(0);
        assertEquals(1, TestSupport.alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // With no frequency stored, the repeat interval is 12 h.
        assertEquals(12 * HOUR, alarm.getIntervalMs());
        firstFiresNextAt(21, 30);
        // The alarm's PendingIntent must broadcast to AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Cancelling removes the alarm and disables the receiver component.
        NotificationHelper.cancelReminder(app, AlarmReceiver.class);
        assertTrue(TestSupport.alarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        // the third launch leaves the reminder alone
        PrefsHelper.getInstance(app).writeInt("KEY_APP_LAUNCH_COUNT", 2);
        TestSupport.launch();
        assertTrue(TestSupport.alarms().isEmpty());
    }

    @Test
    public void noReminderOnFirstLaunchWithNotificationsOff() {
        setNotificationsEnabled(false);
        TestSupport.launch();
        assertTrue(TestSupport.alarms().isEmpty());
    }

    @Test
    public void bootSetsTheReminderAgainOnlyWhileNotificationsAreOn() {
        PrefsHelper.getInstance(app).writeString("KEY_NOTIFICATION_DATE_TIME", "07:45");
        setNotificationsEnabled(false);
        // setPackage limits the broadcast to this app's receivers, and idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.alarms().isEmpty());

        setNotificationsEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // With the switch back on, the same broadcast sets the reminder again at the stored 07:45.
        firstFiresNextAt(7, 45);
    }

    @Test
    public void firingReminderStartsSchedulingService() {
        NotificationHelper.setReminder(app, AlarmReceiver.class, 8, 0);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // fireAlarm sends the alarm's PendingIntent, and the idle lets AlarmReceiver handle it.
        shadowOf(alarmManager).fireAlarm(TestSupport.alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the service start instead of running the service, so the start
        // intent is read back here.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void reminderFirstTimeMovesToTomorrowWhenPastAndIntervalFollowsFrequency() {
        // At local noon, 08:00 has already passed for today.
        localHourIs(12);
        NotificationHelper.setReminder(app, AlarmReceiver.class, 8, 0);
        firstFiresNextAt(8, 0); // tomorrow: 08:00 is past at noon
        assertEquals(12 * HOUR, TestSupport.alarms().get(0).getIntervalMs());

        // frequency 3 counts as 4 a day, as the settings screen shows it ("4x"): 12 h / 4
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_notification_frequency", 3).commit();
        NotificationHelper.setReminder(app, AlarmReceiver.class, 20, 0);
        // Setting the reminder again replaces the earlier alarm instead of adding a second one.
        assertEquals(1, TestSupport.alarms().size());
        firstFiresNextAt(20, 0); // today
        assertEquals(3 * HOUR, TestSupport.alarms().get(0).getIntervalMs());
    }

    @Test
    public void schedulingServicePostsAnUnreadStoryByDay() {
        // Noon falls in the branch where the service posts a story.
        localHourIs(12);
        runSchedulingService();

        Notification notification = story();
        assertNotNull(notification);
        // Tapping the notification opens MainActivity with the story in its extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        String heading = tap.getStringExtra("STORY_TITLE");
        assertEquals(heading, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertFalse(text, text.contains("<br>"));
        // The notification text is the story text without <br> markup. Its first 20 characters
        // must match the start of the description extra, so the text must be at least 20
        // characters long or substring throws.
        assertTrue(tap.getStringExtra("STORY_DESCRIPTION").startsWith(text.substring(0, 20)));
        // "0" in STORY_READ marks the posted story as unread.
        assertEquals("0", tap.getStringExtra("STORY_READ"));
        assertNotEquals("2", tap.getStringExtra("STORY_ID")); // story 2 is read
        // saved as the story of the day
        PrefsHelper prefs = PrefsHelper.getInstance(app);
        assertEquals(tap.getStringExtra("STORY_ID"), prefs.readString("STORY_ID", null));
        assertEquals(heading, prefs.readString("STORY_TITLE", null));
        assertEquals(tap.getStringExtra("STORY_CATEGORY_ID"), prefs.readString("STORY_CATEGORY_ID", null));
        // Posting a story by day sets no alarm.
        assertTrue(TestSupport.alarms().isEmpty());
    }

    @Test
    public void schedulingServiceAtNightSetsTheReminderAgain() {
        // Local 03:00 falls in the branch that sets the reminder instead of posting a story.
        localHourIs(3);
        PrefsHelper.getInstance(app).writeString("KEY_NOTIFICATION_DATE_TIME", "08:15");
        runSchedulingService();

        assertNull(story());
        firstFiresNextAt(8, 15);
    }

    @Test
    public void schedulingServiceDoesNothingWithNotificationsOff() {
        setNotificationsEnabled(false);
        // With the switch off, neither the day branch nor the night branch does anything.
        localHourIs(12);
        runSchedulingService();
        assertNull(story());

        localHourIs(3);
        runSchedulingService();
        assertTrue(TestSupport.alarms().isEmpty());
    }
}
