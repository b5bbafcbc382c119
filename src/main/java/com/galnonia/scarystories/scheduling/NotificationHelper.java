/*
 * Schedules and cancels the repeating alarm that drives story reminders, and builds the
 * notifications the app posts. setReminder and cancelReminder reach the same alarm through a
 * broadcast PendingIntent with request code 100 aimed at the given receiver class, and each also
 * toggles whether that receiver component is enabled. createNotificationChannel sets up channel
 * "1000", which every notification here and in the services uses. showStoryNotification posts a
 * story under id 100 and then mirrors its fields into preferences through saveLastStory.
 */
package com.galnonia.scarystories.scheduling;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;

import java.util.Calendar;

public class NotificationHelper {
    /**
     * Holds the last PrefsHelper fetched by saveLastStory; no other method reads it.
     */
    static PrefsHelper prefs;
    
    /**
     * Rebuilds the PendingIntent with the same request code 100 and explicit intent that
     * setReminder used, so AlarmManager.cancel matches that alarm. The receiver is then disabled
     * and gets no broadcasts, boot included, until setReminder enables it again.
     */
    public static void cancelReminder(Context context, Class<?> cls) {
        try {
            Utils.logDebug("cancelReminder++++");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                    new Intent(context, cls), PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
            ComponentName receiver = new ComponentName(context, cls);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        catch (Exception j) {
            Utils.logException(j);
        }
    }

    /**
     * Does nothing before Android 8 or with a null manager, and creates channel "1000" only if it
     * is absent, so settings changed here never reach a channel already created.
     */
    public static void createNotificationChannel(NotificationManager notificationManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notificationManager.getNotificationChannel("1000") == null) {
                Utils.logDebug("createNotificationChannel++++++");
                CharSequence name = "Scary_Stories";
                String description = "Scary Stories";
                NotificationChannel notificationChannel = new NotificationChannel("1000", name, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                // Vibration is switched off, while lights and the default notification sound stay
                // on.
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setSound(notificationSound, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                } }
            }
        }
        catch (Exception j) {
            Utils.logException(j);
        }
    }
    /**
     * Plays the default notification sound through a Ringtone only when the ringer is in normal
     * mode, so silent and vibrate modes stay quiet; failures are logged.
     */
    public static void playNotificationSoundIfNormal(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();

            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                Utils.logDebug("playNotificationSoundIfNormal ++++++2");
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, defaultSoundUri);
                r.play();
            }
        }
        catch (Exception exx) {
            Utils.logException(exx);
        }
    }

    /**
     * Writes the story under the same keys showStoryNotification puts into its intent, with
     * STORY_POS fixed at 0. Values go through String.valueOf, so a null field is stored as the
     * text "null".
     */
    private static void saveLastStory(Context context, StoryDetails storyDetails) {
        try {
            prefs=PrefsHelper.getInstance(context);
            prefs.writeInt("STORY_POS", 0);
            prefs.writeString("STORY_TITLE",String.valueOf(storyDetails.getAuthor()));
            prefs.writeString("STORY_DESCRIPTION",String.valueOf(storyDetails.getTitle()));
            prefs.writeString("STORY_ID",String.valueOf(storyDetails.getStoryId()));
            prefs.writeString("STORY_READ",String.valueOf(storyDetails.getCategory()));
            prefs.writeString("STORY_FAVOURITE",String.valueOf(storyDetails.getDescription()));
            prefs.writeString("STORY_CATEGORY_ID",String.valueOf(storyDetails.getPageCount()));
        }catch (Exception exx) {
            Utils.logException(exx);
        }
    }
    
    /**
     * Schedules the reminder alarm for the next hour:min and repeats it at an interval derived
     * from the frequency preference. Cancelling first leaves at most one such alarm.
     */
    public static void setReminder(Context context, Class<?> cls, int hour, int min) {
        cancelReminder(context, cls);
        Utils.logDebug("setReminder++++++++++"+hour+":"+min);

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.HOUR_OF_DAY, hour);
        calendar2.set(Calendar.MINUTE, min);
        calendar2.set(Calendar.SECOND, 0);

        // If that time has already passed today, the first trigger moves to tomorrow. At 09:15
        // with hour 8, 08:00 today is before now, so the alarm first fires at 08:00 tomorrow.
        if (calendar2.before(calendar1)) {
            Utils.logDebug("shows from Nextday++++++++++");
            calendar2.add(Calendar.DATE, 1);
        }
        else {
            Utils.logDebug("calendar1 correct++++++++++");
        }
        // 43200000 ms is 12 hours, the interval kept whenever the adjusted frequency is 2 or less.
        long timeForRepeatingNotifications =43200000;
        int notificationFrequency =PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(com.galnonia.scarystories.R.string.key_notification_frequency),2);
        notificationFrequency =Utils.getColumnCount(notificationFrequency);
        Utils.logDebug("notificationFrequency: "+notificationFrequency);
        // With an adjusted frequency of 3 the interval becomes 43200000 / 3 = 14400000 ms, or 4
        // hours.
        if(notificationFrequency >2) {
            // Spread the notifications evenly over the 12 hour interval
            timeForRepeatingNotifications = timeForRepeatingNotifications/notificationFrequency;
        }
        // Same request code and intent as cancelReminder, so the two always address one alarm;
        // RTC_WAKEUP wakes the device at the wall-clock time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
                new Intent(context, cls), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(),timeForRepeatingNotifications,
                pendingIntent);

        // Enabling the receiver also lets it receive BOOT_COMPLETED, where AlarmReceiver restores
        // this alarm after a reboot.
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Posts a story notification that opens cls with the story's fields as extras, then plays the
     * sound and saves the story. The author becomes the heading unless a non-blank subtitle
     * exists, and the title becomes the body.
     */
    public static void showStoryNotification(Context context, Class<?> cls, StoryDetails story) {
        try {
            Utils.logDebug("showNotification++++++");
            Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String title =story.getAuthor();
            String message = story.getTitle();
            String subtitle = story.subtitle;
            if(subtitle==null || subtitle.trim().length()==0) subtitle=title;
            Intent intent = new Intent(context, cls);
            intent.putExtra("STORY_POS", 0);
            intent.putExtra("STORY_TITLE", String.valueOf(story.getAuthor()));
            intent.putExtra("STORY_DESCRIPTION", String.valueOf(story.getTitle()));
            intent.putExtra("STORY_ID", String.valueOf(story.getStoryId()));
            intent.putExtra("STORY_READ", String.valueOf(story.getCategory()));
            intent.putExtra("STORY_FAVOURITE", String.valueOf(story.getDescription()));
            intent.putExtra("STORY_CATEGORY_ID", String.valueOf(story.getPageCount()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The body may hold HTML markup; fromHtml renders it and toString keeps only the plain
            // text.
            Spanned notMessage =  Html.fromHtml(message);
            String message_value=notMessage.toString();

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(cls); // Adds the back stack
            stackBuilder.addNextIntent(intent); // Adds the Intent to the top of the stack
            // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification opens the most recently posted story.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1000");
            builder.setSmallIcon(R.mipmap.not_icon);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            builder.setLargeIcon(bitmap);

            NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message_value);
            builder.setStyle(bigTextStyle);

            builder.setContentTitle(subtitle);
            builder.setContentText(message_value);
            builder.setAutoCancel(true);
            builder.setSound(notSound);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel(notificationManager);
            // The fixed id 100 means a new story notification replaces the previous one.
            notificationManager.notify(100 /* ID of notification */, builder.build());

            NotificationHelper.playNotificationSoundIfNormal(context);
            saveLastStory(context,story);
        } catch (Exception e) {
            // Any failure, including a null story, is logged and the remaining steps are skipped.
            Utils.logException(e);
        }}

}
