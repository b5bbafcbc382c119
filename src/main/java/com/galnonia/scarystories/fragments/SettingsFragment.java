/*
 * Preference screen that wires handlers for feedback, credits, privacy policy, text-to-speech
 * settings, update check, speech rate, pitch, night mode and daily reminder notifications.
 * onCreatePreferences loads the XML screen, reads stored values and attaches each handler, and the
 * listener registered in onResume then reacts to the notification switch and the night-mode
 * toggle. The reminder time lives in reminderTime as "HH:mm" text, is stored through PrefsHelper
 * and turned into an alarm through NotificationHelper. The alarm is set at once when a time is
 * picked or the switch turns on, or deferred to onDestroy when only the frequency changed.
 * needsReschedule carries that deferred request and is cleared whenever an alarm has just been set
 * or cancelled.
 */
package com.galnonia.scarystories.fragments;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.activities.CreditsActivity;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.scheduling.AlarmReceiver;
import com.galnonia.scarystories.scheduling.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings screen that also reacts to shared-preference changes. The listener added in onResume must be
 * removed in onPause so no stale fragment keeps receiving callbacks.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private LayoutInflater inflater = null;
    private FirebaseAnalytics analytics;
    /**
     * Kept as zero-padded "HH:mm" text, because the click handler and scheduleNotification split
     * it on ':' and read two minute characters.
     */
    private String reminderTime = "08:00";
    private Preference reminderPref = null;
    private SwitchPreference notificationSwitch = null;
    private PrefsHelper prefs = null;
    private SharedPreferences sharedPrefs = null;
    private SeekBarPreference frequencyPref = null;
    /**
     * Mirrors the notification switch; while it is false, updateFrequencySummary builds the title
     * from 0.
     */
    private boolean notificationsEnabled = true;
    private boolean needsReschedule = false;
    /**
     * Simple class name passed as the screen argument of every analytics event in this class.
     */
    private String screenName = this.getClass().getSimpleName();

    /**
     * Pads single-digit values: 7 gives "07" and 12 gives "12". Used to build reminderTime.
     */
    public static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + n;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getLocale(Context c) {
        Locale locale;

        // API 24 added a locale list, whose first entry is the primary locale; older releases
        // expose only the single deprecated field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = c.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = c.getResources().getConfiguration().locale;
        }

        return locale;
    }

    public static String formatTime(int hour, int minute, Context context) {
        // Built without padding, so hour 14 and minute 5 give "14:5", which the HH:mm pattern
        // still parses.
        String time = hour + ":" + minute;
        String formattedTime = "";
        try {
            SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm", getLocale(context));
            Date date = twentyFourHourFormat.parse(time);
            // The same formatter is switched to a 12-hour pattern, so 14:05 comes out as "02:05"
            // followed by the locale's PM marker.
            twentyFourHourFormat.applyPattern("hh:mm a");
            formattedTime = twentyFourHourFormat.format(date);
        } catch (Exception e) {
            // On a parse or format failure the empty string is returned.
            Utils.logException(e);
        }

        return formattedTime;
    }

    private void scheduleNotification() {
        try {
            Utils.logDebug("onSharedPreferenceChanged: " + reminderTime);
            // For "08:30" this yields hour 8 and minute 30. If parsing fails, the exception is
            // logged and no alarm is set.
            String[] reminderTimeParts = reminderTime.split(":");
            int hour = Integer.parseInt(reminderTimeParts[0]);
            int minute = Integer.parseInt(reminderTimeParts[1].substring(0, 2));
            NotificationHelper.setReminder(getActivity(), AlarmReceiver.class, hour, minute);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    private void updateFrequencySummary() {
        try {

            // Falls back to 2 when the key has never been written, which is also the seek bar's
            // minimum.
            int count = sharedPrefs.getInt(
                    getString(R.string.key_notification_frequency),2);
            if (!notificationsEnabled) {
                count = 0;
            }
            frequencyPref.setTitle("Notifications per day - " + Utils.getColumnCount(count) + "x");
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on the screen's SharedPreferences, the store the switches write to, so toggles
        // reach onSharedPreferenceChanged while the screen is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, because every findPreference below looks up entries loaded from this
        // XML.
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        // One try covers all the wiring. If a lookup fails, for example on a null preference, the
        // exception is logged and the handlers after it stay unattached.
        try {
            inflater = getLayoutInflater();
            analytics = FirebaseAnalytics.getInstance(getActivity());
            prefs = PrefsHelper.getInstance(getActivity());
            // The reminder time comes from PrefsHelper under its own key, while the values below
            // are read from the preference manager's SharedPreferences.
            reminderTime = prefs.readString("KEY_NOTIFICATION_DATE_TIME", "08:00");
            sharedPrefs = getPreferenceManager().getSharedPreferences();
            reminderPref = findPreference(
                    this.getString(R.string.key_reminder_datetime));
            reminderPref.setSummary(reminderTime);
            notificationsEnabled = sharedPrefs.getBoolean(
                    getString(R.string.key_notification_enable), true);
            reminderPref = findPreference(
                    this.getString(R.string.key_reminder_datetime));
            notificationSwitch = (SwitchPreference) findPreference(
                    getString(R.string.key_notification_enable));
            findPreference(
                    this.getString(R.string.key_send_feedback))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.vibrateMedium(getActivity());
                            Utils.sendFeedbackEmail(getActivity());
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "SEND_FEEDBACK");
                            return true;
                        }
                    });
            findPreference(
                    this.getString(R.string.key_reminder_datetime))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Seeds the picker with the current reminder, so "21:45" opens at
                            // 21:45.
                            String[] reminderTimeParts = reminderTime.split(":");
                            int hour = Integer.parseInt(reminderTimeParts[0]);
                            int minute=Integer.parseInt(reminderTimeParts[1].substring(0,2));
                            showTimePicker(hour, minute, getActivity());
                            Utils.logDebug("isNotificationEnabled : " + notificationsEnabled);
                            // Tapping the time while notifications are off also stores them as on
                            // through the switch. The picker is opened first, and this runs without
                            // waiting for a time to be chosen.
                            if (!notificationsEnabled) {
                                findPreference(getString(R.string.key_notification_enable)).setEnabled(true);
                                notificationSwitch.setChecked(true);
                            }
                            return true;
                        }
                    });
            findPreference(
                    this.getString(R.string.key_credit_quality))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.vibrateMedium(getActivity());
                            Intent intent=new Intent(getActivity(), CreditsActivity.class);
                            startActivity(intent);
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS","CREDITS");
                            return true;
                        }
                    });
            findPreference(
                    this.getString(R.string.key_privacy_policy))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.vibrateMedium(getActivity());
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Uses the inflater captured above. The dialog layout has no parent,
                            // hence null.
                            View view = inflater.inflate(R.layout.dialog_privacy_policy, null);
                            builder.setView(view);
                            final AlertDialog dialog = builder.create();
                            Window window = dialog.getWindow();
                            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            window.setGravity(Gravity.CENTER);
                            Button okButton = (Button) view.findViewById(R.id.dialog_privacy_policy_ok);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS","PRIVACY_POLICY");
                            return true;
                        }
                    });
            // Both default to 100 when unset. They only seed the titles, while the seek bars load
            // their own values.
            int speechRate = sharedPrefs.getInt(getString(R.string.key_Speech_Rate), 100);
            int pitchRate = sharedPrefs.getInt(getString(R.string.key_Pitch_Rate), 100);
            final SeekBarPreference speechRatePref = (SeekBarPreference) findPreference(getString(R.string.key_Speech_Rate));
            speechRatePref.setMin(10);
            speechRatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // setValue stores the new value itself, and returning false stops the
                    // framework from storing it a second time. The title is refreshed from the
                    // same value.
                    speechRatePref.setValue((Integer) newValue);
                    speechRatePref.setTitle("Speech rate - " + Utils.formatRating((int) newValue));
                    Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "SPEECH_ADJUST");
                    return false;
                }
            });
            speechRatePref.setTitle("Speech rate - " + Utils.formatRating(speechRate));

            final SeekBarPreference pitchPref = (SeekBarPreference) findPreference(getString(R.string.key_Pitch_Rate));
            pitchPref.setMin(10);
            pitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pitchPref.setValue((Integer) newValue);
                    pitchPref.setTitle("Pitch - " + Utils.formatRating((int) newValue));
                    Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "PITCH_ADJUST");
                    return false;
                }
            });
            pitchPref.setTitle("Pitch - " + Utils.formatRating(pitchRate));
            frequencyPref = (SeekBarPreference) findPreference(getString(R.string.key_notification_frequency));
            frequencyPref.setMin(2);
            frequencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int count = (int) newValue;
                    Utils.logDebug("Notifications count: " + count);
                    frequencyPref.setValue(count);
                    frequencyPref.setTitle("Notifications per day - " + Utils.getColumnCount(count) + "x");
                    // If the switch was off, turning it on fires onSharedPreferenceChanged, which
                    // schedules the alarm and clears needsReschedule. The flag is set after this
                    // call, so the deferred reschedule survives.
                    notificationSwitch.setChecked(true);
                    // A frequency change only sets a flag. The alarm is rescheduled once in onDestroy
                    // instead of on every seek-bar move.
                    needsReschedule = true;
                    Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "NOTIFICATION_ADJUST");
                    return false;
                }
            });
            updateFrequencySummary();

            findPreference(
                    this.getString(R.string.key_tts_settings))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent();
                            // Opens the system text-to-speech settings by action string, and
                            // NEW_TASK starts it in its own task.
                            intent.setAction("com.android.settings.TTS_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "TTS_SETTINGS");
                            return true;
                        }
                    });
            findPreference(
                    this.getString(R.string.key_update_to_latest))
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Utils.vibrateMedium(getActivity());
                            checkForUpdate();
                            Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "UPDATE");
                            return true;
                        }
                    });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public void checkForUpdate() {
        try {
            // The latest version string is stored under NEW_VERSION with "1.0" as its default, and
            // the installed version is the literal "1.3".
            String latest = prefs.readString("NEW_VERSION", "1.0");
            String current = "1.3";
            float currentVersion = Float.parseFloat(current);
            float newVersion = Float.parseFloat(latest);
            Utils.logDebug("currentVersion: "+current+"; newVersion: "+latest);
            // Compared as floats: a stored "1.4" gives 1.3 < 1.4 and opens the store page for the
            // package, while "1.3" or "1.0" shows the latest-version toast.
            if (currentVersion < newVersion) {
                Utils.openAppPage(getActivity(), "com.galnonia.scarystories");
                Utils.showToast(getActivity(), getResources().getString(R.string.new_update_available_toast), Toast.LENGTH_LONG);
            } else {
                Utils.showToast(getActivity(), getResources().getString(R.string.latest_version_toast), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            // A parse failure on the stored string is logged and no toast appears.
            Utils.logException(e);
        }
    }

    public void applyNightMode(boolean nightMode) {
        // Day mode is the default, and the toast is shown only when switching night mode on.
        int themeId = AppCompatDelegate.MODE_NIGHT_NO;
        if (nightMode) {
            Utils.showToast(getActivity(), "Night Mode Activated", Toast.LENGTH_SHORT);
            themeId = AppCompatDelegate.MODE_NIGHT_YES;
        }

        // Sets the process-wide AppCompat night mode, then recreates the activity so its views
        // pick up the theme. When the activity is embedded in a parent activity, the parent is
        // recreated as well.
        AppCompatDelegate.setDefaultNightMode(themeId);
        getActivity().recreate();
        if (getActivity() != null && getActivity().getParent() != null) {
            getActivity().getParent().recreate();
        }
    }


    public void showTimePicker(int currentHour, int currentMinute, Context context) {
        // The final true argument selects the 24-hour picker layout.
        new TimePickerDialog(context, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                Utils.logDebug("onTimeSet: hour " + hour + ":" + minute);
                // Hour 7 and minute 5 become "07:05", the stored format that scheduleNotification
                // and the click handler parse back.
                reminderTime = twoDigits(hour) + ":" + twoDigits(minute);
                Utils.logDebug("onTimeSet:  " + reminderTime);
                if (reminderPref != null) {
                    // The summary shows the 12-hour form from formatTime, while reminderTime stays
                    // in 24-hour form.
                    reminderPref.setSummary(formatTime(hour, minute, context));
                }
                prefs.writeString("KEY_NOTIFICATION_DATE_TIME", reminderTime);
                Utils.showToast(context, "Daily notification set at " + reminderTime, Toast.LENGTH_SHORT);
                // The alarm is set at once for the picked time, so a pending frequency reschedule
                // is dropped below. If setChecked then fires onSharedPreferenceChanged, that
                // schedules again from the already updated reminderTime.
                NotificationHelper.setReminder(context, AlarmReceiver.class, hour, minute);
                notificationSwitch.setChecked(true);
                needsReschedule = false;
                Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "TIME:" + reminderTime);
            }
        }, currentHour, currentMinute, true).show();

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.logDebug("SettingsFragment onDestroy++++");
        // The deferred reschedule happens once, here, using whatever reminderTime holds at this
        // moment.
        if(needsReschedule){scheduleNotification();}
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // Only two keys are acted on, and changes to any other preference are ignored.
        if (this.getString(R.string.key_notification_enable).equals(key)) {
            boolean isJobEnabled = sharedPref.getBoolean(
                    key,false);
            Utils.logDebug("onSharedPreferenceChanged: " + isJobEnabled);
            // reminderPref is null only if onCreatePreferences stopped before finding it; alarms
            // are then left as they are.
            if (reminderPref != null) {
                // On, the alarm is rescheduled at the stored time; off, it is cancelled. Either
                // way the alarm now matches the switch, so the deferred reschedule is cleared.
                if (isJobEnabled) {
                    notificationsEnabled = true;
                    reminderPref.setEnabled(true);
                    scheduleNotification();
                } else {
                    notificationsEnabled = false;
                    NotificationHelper.cancelReminder(getActivity(), AlarmReceiver.class);
                }
                needsReschedule = false;
                updateFrequencySummary();
            }
        } else if (this.getString(R.string.key_Night_Mode).equals(key)) {
            boolean nightModeEnabled = sharedPref.getBoolean(key,
                    false);
            Utils.logDebug("onSharedPreferenceChanged key_Night_Mode: " + nightModeEnabled);
            if (nightModeEnabled) {
                // Writes reader theme value 7 for night and 6 for day before the activity is
                // recreated.
                prefs.writeInt("KEY_READER_THEME", 7);
                Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "NIGHT_MODE");
            } else {
                prefs.writeInt("KEY_READER_THEME", 6);
                Utils.logAnalyticsEvent(analytics, screenName, "EVENT", "SETTINGS", "DAY_MODE");
            }
            // Runs last because it recreates the activity.
            applyNightMode(nightModeEnabled);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
