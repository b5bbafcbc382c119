/*
 * Robolectric tests of the settings screen as reached from the main screen's drawer. openSettings
 * launches the app, picks the settings drawer item and builds SettingsActivity from the intent
 * that pick started; pref then finds each preference in SettingsFragment by its string-resource
 * key. Tests click preferences or call their change listeners, then check the default shared
 * preferences, PrefsHelper values, toasts, dialogs, started intents and the single reminder alarm.
 * The main screen kept by openSettings is reused to open a story in the reader, and the static
 * helpers clickBackArrow and openFirstStory can be called from other tests in the package.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.activities.CreditsActivity;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.SettingsActivity;
import com.galnonia.scarystories.fragments.SettingsFragment;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.scheduling.AlarmReceiver;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * 12 h in milliseconds (12 × 3 600 000 = 43 200 000), the reminder interval expected with the
     * default frequency.
     */
    private static final long TWELVE_HOURS = 43200000L;

    private Application app;
    private SharedPreferences defaults;
    /**
     * Kept from openSettings so a test can go back to the main screen, as the speech test does to
     * open a story.
     */
    private MainActivity main;
    /**
     * The controller is kept rather than the activity, because after a recreate settings.get()
     * returns the new instance, and tests can drive pause, stop and destroy through it.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The default SharedPreferences file, where the switch and seek bar values of the screen
        // are stored.
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app and opens Settings from the drawer. */
    private void openSettings() {
        main = (MainActivity) TestSupport.launch();
        TestSupport.selectDrawerItem(main, R.id.nav_settings);
        // Robolectric records started activities without starting them, so the intent is taken
        // here and the screen is built from it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the fragment and its preferences exist
        // afterwards.
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        TestSupport.settle();
    }

    private SettingsFragment fragment() {
        // The fragment is looked up in settings_container on each call, so after a recreate it
        // belongs to the new screen.
        return (SettingsFragment) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    private <T extends Preference> T pref(int key) {
        // The generic return is an unchecked cast: a preference of another type fails with
        // ClassCastException where the result is assigned.
        return fragment().findPreference(app.getString(key));
    }

    private ScheduledAlarm onlyAlarm() {
        // Exactly one alarm is required, so a reschedule that added a second alarm fails here.
        assertEquals(1, TestSupport.alarms().size());
        return TestSupport.alarms().get(0);
    }

    private static void assertDailyAt(ScheduledAlarm alarm, int hour, int minute, long interval) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are joined without padding, so 21:05 is compared as "21:5", and a
        // failure shows both parts at once.
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // interval is the repeat period in milliseconds.
        assertEquals(interval, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingsShowEveryPreferenceTheCodeReadsWithItsKind() {
        openSettings();

        assertTrue(pref(R.string.key_Night_Mode) instanceof SwitchPreference);
        assertTrue(pref(R.string.key_vibrate) instanceof SwitchPreference);
        assertTrue(pref(R.string.key_notification_enable) instanceof SwitchPreference);
        assertTrue(pref(R.string.key_notification_frequency) instanceof SeekBarPreference);
        assertTrue(pref(R.string.key_Speech_Rate) instanceof SeekBarPreference);
        assertTrue(pref(R.string.key_Pitch_Rate) instanceof SeekBarPreference);
        int[] plain = {R.string.key_reminder_datetime, R.string.key_tts_settings,
                R.string.key_send_feedback, R.string.key_credit_quality,
                R.string.key_privacy_policy, R.string.key_update_to_latest};
        // These are only checked to exist; the key's text labels any failure.
        for (int key : plain) assertNotNull(app.getString(key), pref(key));
        // the fragment set every title and summary it owns
        assertEquals("08:00", pref(R.string.key_reminder_datetime).getSummary().toString());
        // Rate and pitch titles show the stored seek value divided by 100, here 100 → 1.0.
        assertEquals("Speech rate - 1.0", pref(R.string.key_Speech_Rate).getTitle().toString());
        assertEquals("Pitch - 1.0", pref(R.string.key_Pitch_Rate).getTitle().toString());
        // The frequency title shows the stored value plus one, as a stored 5 shows 6x in the tests
        // below.
        assertEquals("Notifications per day - 2x",
                pref(R.string.key_notification_frequency).getTitle().toString());
    }

    @Test
    public void reminderTimeOpensPickerAtStoredTimeStoresChoiceAndSetsAlarm() {
        PrefsHelper.getInstance(app).writeString("KEY_NOTIFICATION_DATE_TIME", "07:45");
        // Notifications start off so that the click can be seen turning them on.
        defaults.edit().putBoolean(app.getString(R.string.key_notification_enable), false).commit();
        openSettings();

        pref(R.string.key_reminder_datetime).performClick();
        // tapping the time while notifications are off turns them on
        assertTrue(((SwitchPreference) pref(R.string.key_notification_enable)).isChecked());
        assertTrue(defaults.getBoolean(app.getString(R.string.key_notification_enable), false));

        // The click shows a TimePickerDialog preset to the stored 07:45.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, shadowOf(picker).getHourOfDay());
        assertEquals(45, shadowOf(picker).getMinute());
        picker.updateTime(21, 5);
        // updateTime only moves the picker; the positive button then delivers 21:05 to the
        // fragment.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The stored time stays 24-hour and zero-padded, while the summary uses the 12-hour form
        // with AM/PM and the toast repeats the 24-hour text.
        assertEquals("21:05", PrefsHelper.getInstance(app).readString("KEY_NOTIFICATION_DATE_TIME", ""));
        assertEquals("09:05 PM", pref(R.string.key_reminder_datetime).getSummary().toString());
        assertEquals("Daily notification set at 21:05", ShadowToast.getTextOfLatestToast());
        // The new time replaces the earlier alarm and keeps the default 12 h interval.
        assertDailyAt(onlyAlarm(), 21, 5, TWELVE_HOURS);
    }

    @Test
    public void notificationSwitchCancelsAndSetsReminderAndFrequencyTitleFollows() {
        // Frequency 5 is stored before the screen opens, so the title starts at 6x.
        defaults.edit().putInt(app.getString(R.string.key_notification_frequency), 5).commit();
        openSettings();
        Preference frequency = pref(R.string.key_notification_frequency);
        assertEquals("Notifications per day - 6x", frequency.getTitle().toString());

        // Notifications start on, so this click turns them off. Every alarm is cancelled and the
        // title shows 2x, although the stored 5 is unchanged, as the next click shows 6x again.
        pref(R.string.key_notification_enable).performClick();
        assertTrue(TestSupport.alarms().isEmpty());
        assertEquals("Notifications per day - 2x", frequency.getTitle().toString());

        pref(R.string.key_notification_enable).performClick();
        // 12 hours spread over getColumnCount(5) = 6 notifications
        assertDailyAt(onlyAlarm(), 8, 0, TWELVE_HOURS / 6);
        assertEquals("Notifications per day - 6x", frequency.getTitle().toString());
    }

    @Test
    public void seekBarsShowValuesAndStoryReaderSpeaksAtStoredRates() {
        openSettings();
        SeekBarPreference speech = pref(R.string.key_Speech_Rate);
        SeekBarPreference pitch = pref(R.string.key_Pitch_Rate);
        SeekBarPreference frequency = pref(R.string.key_notification_frequency);

        // callChangeListener only runs the fragment's change listener and does not save the value,
        // so the stored 120 and 80 checked below were written by that listener.
        speech.callChangeListener(120);
        pitch.callChangeListener(80);
        frequency.callChangeListener(5);
        // 120 / 100 = 1.2 and 80 / 100 = 0.8; frequency 5 shows as 6x.
        assertEquals("Speech rate - 1.2", speech.getTitle().toString());
        assertEquals("Pitch - 0.8", pitch.getTitle().toString());
        assertEquals("Notifications per day - 6x", frequency.getTitle().toString());
        assertEquals(120, defaults.getInt(app.getString(R.string.key_Speech_Rate), 0));
        assertEquals(80, defaults.getInt(app.getString(R.string.key_Pitch_Rate), 0));
        // the reminder the start set keeps its interval until the screen closes
        assertEquals(TWELVE_HOURS, onlyAlarm().interval);
        // Closing the screen applies the new frequency: the alarm is set again at 08:00, repeating
        // every 12 h / 6 = 2 h.
        settings.pause().stop().destroy();
        assertDailyAt(onlyAlarm(), 8, 0, TWELVE_HOURS / 6);

        // a story read aloud uses the stored rates (the device has an English voice)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        openFirstStory(main);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Rate and pitch are read from the engine's private mParams bundle, where they hold the
        // stored 120 and 80 as they are.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(120, params.getInt("rate"));
        assertEquals(80, params.getInt("pitch"));
    }

    @Test
    public void nightModeRecreatesScreenAndSetsReaderThemeAndAppAppliesItAtStart() {
        openSettings();
        PrefsHelper prefs = PrefsHelper.getInstance(app);
        // The first instance is kept to show that the switch recreates the screen.
        Activity day = settings.get();

        pref(R.string.key_Night_Mode).performClick();
        // The recreation runs from the main looper, so the looper must be idled before
        // settings.get() returns the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(day, settings.get());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Turning night mode on stores reader theme 7 in PrefsHelper; switching it back stores 6.
        assertEquals(7, prefs.readInt("KEY_READER_THEME", -1));
        assertEquals("Night Mode Activated", ShadowToast.getTextOfLatestToast());
        // Only the night bits of uiMode are compared; the other bits describe other parts of the
        // configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(((SwitchPreference) pref(R.string.key_Night_Mode)).isChecked());

        // the next start: a new process's default mode, then App applies the saved choice
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ((App) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A second click turns night mode off again and recreates the screen in day mode.
        pref(R.string.key_Night_Mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(6, prefs.readInt("KEY_READER_THEME", -1));
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void vibrateOffStopsVibrations() {
        openSettings();
        // The system vibrator, whose shadow reports whether a vibration is running.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // A click on the update item vibrates while vibration is on; advancing the main looper by
        // one second lets that vibration end.
        pref(R.string.key_update_to_latest).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(vibrator).isVibrating());

        // With the vibrate switch turned off, the same click starts no vibration.
        pref(R.string.key_vibrate).performClick();
        pref(R.string.key_update_to_latest).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void feedbackAndTextToSpeechSettingsStartTheirIntents() {
        openSettings();

        pref(R.string.key_send_feedback).performClick();
        // Feedback starts a chooser that wraps an ACTION_SEND email.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mailto: selector narrows the chooser to apps that handle email.
        assertEquals("mailto:", email.getSelector().getDataString());

        pref(R.string.key_tts_settings).performClick();
        // The text-to-speech item starts the system TTS settings action.
        assertEquals("com.android.settings.TTS_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void creditsShowHtmlTextWithWorkingLinks() {
        openSettings();

        pref(R.string.key_credit_quality).performClick();
        Activity credits = TestSupport.startNext();
        assertEquals(CreditsActivity.class, credits.getClass());
        TextView text = credits.findViewById(R.id.librariesCredits);
        assertTrue(text.getText().toString().contains("Glide"));
        // LinkMovementMethod makes the URL spans respond to taps inside the TextView.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The credits text carries four links. The third is clicked, and URLSpan.onClick starts an
        // ACTION_VIEW intent for its address.
        assertEquals(4, links.length);
        links[2].onClick(text);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://github.com/bumptech/glide", opened.getDataString());
    }

    @Test
    public void privacyPolicyDialogClosesOnOk() {
        openSettings();

        // The privacy item shows a dialog whose OK button dismisses it.
        pref(R.string.key_privacy_policy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_privacy_policy_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkForUpdateOpensStoreOnlyForNewerStoredVersion() {
        openSettings();

        pref(R.string.key_update_to_latest).performClick();
        // With no NEW_VERSION stored, nothing is started and the toast says the app is current.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("You already have the latest version", ShadowToast.getTextOfLatestToast());

        // A stored NEW_VERSION of 1.4 makes the same click open the app's store page.
        PrefsHelper.getInstance(app).writeString("NEW_VERSION", "1.4");
        pref(R.string.key_update_to_latest).performClick();
        assertEquals("market://details?id=com.galnonia.scarystories",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("A new version is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backArrowClosesSettingsAndCredits() {
        openSettings();
        pref(R.string.key_credit_quality).performClick();
        Activity credits = TestSupport.startNext();

        // Each screen's back arrow finishes that screen; credits is closed first, since it was
        // started from settings.
        clickBackArrow(credits, R.id.credits_toolbar);
        clickBackArrow(settings.get(), R.id.settings_toolbar);
        assertTrue(credits.isFinishing());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void timeFormatsPadAndShowTwelveHours() {
        // twoDigits pads single digits with a leading zero, and formatTime turns 24-hour input
        // into 12-hour text; for example, 14:30 → 02:30 PM and 8:05 → 08:05 AM.
        assertEquals("07", SettingsFragment.twoDigits(7));
        assertEquals("00", SettingsFragment.twoDigits(0));
        assertEquals("12", SettingsFragment.twoDigits(12));
        assertEquals("08:05 AM", SettingsFragment.formatTime(8, 5, app));
        assertEquals("02:30 PM", SettingsFragment.formatTime(14, 30, app));
    }

    @Test
    public void aMalformedStoredTimeSetsNoReminder() {
        // the minute part needs two characters
        PrefsHelper.getInstance(app).writeString("KEY_NOTIFICATION_DATE_TIME", "6:3");
        openSettings();

        // The switch is turned off, then on. Turning it on sets the reminder from the stored time,
        // and with this value no alarm results.
        pref(R.string.key_notification_enable).performClick();
        pref(R.string.key_notification_enable).performClick();
        assertTrue(TestSupport.alarms().isEmpty());
    }

    /** Taps the toolbar's navigation (back arrow) button. */
    static void clickBackArrow(Activity screen, int toolbarId) {
        // Every ImageButton child of the toolbar is clicked; the navigation arrow is one of them.
        Toolbar toolbar = screen.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    /** Opens the first story of the drawer's random list in the reader. */
    static Activity openFirstStory(MainActivity main) {
        // The random list is picked from the drawer, and its screen is built.
        TestSupport.selectDrawerItem(main, R.id.nav_random_story);
        Activity list = TestSupport.startNext();
        RecyclerView rows = list.findViewById(R.id.recycler_detail_list_view);
        // The main looper is advanced 100 ms so the list lays out its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The reader started by the row click is built and returned.
        return TestSupport.startNext();
    }
}
