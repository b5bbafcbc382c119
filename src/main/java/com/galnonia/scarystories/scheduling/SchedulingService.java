/*
 * Runs one reminder round each time the alarm fires. AlarmReceiver starts this service, which goes
 * foreground in onCreate. Then, in onHandleIntent, it either posts a random stored story or,
 * outside the allowed hours, re-arms the alarm from the saved time. Nothing happens while
 * notifications are disabled.
 */
package com.galnonia.scarystories.scheduling;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class SchedulingService extends IntentService {

    /**
     * Points at the DAO of the latest fetch until that fetch's callback closes it.
     */
    StoryDao repository =null;
    /**
     * Set from the fetch callback to the story being posted.
     */
    StoryDetails story = null;
    ArrayList<StoryDetails> stories;

    public SchedulingService() {
        super("SchedulingService");
    }

    /**
     * Posts the foreground notification, id 2 on channel "1000", that a service started with
     * startForegroundService must show on Android 8 and later. The channel is created first
     * because the notification needs it.
     */
    private void createForegroundChannel() {
        NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notManager != null) {
            Utils.logDebug("startMyOwnForeground NotificationChannel++++++");
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationHelper.createNotificationChannel(notManager);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1000");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setVibrate(new long[]{0});
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = notificationBuilder.build();
            startForeground(2, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logDebug("SchedulingService onCreate++++");
        // Before Android 8 there are no channels, so an empty Notification with id 1 is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            createForegroundChannel();
        }
        else {
            startForeground(1, new Notification());
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.logDebug("onDestroy Intent++++");
        if(stories!=null) {
            stories=null;
        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.logDebug("SchedulingService onHandleIntent++++");
        // Returns before touching preferences or the database when notifications are turned off;
        // the alarm itself stays scheduled.
        if( !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getResources().getString(R.string.key_notification_enable), true)) return;
        Calendar calendar = Calendar.getInstance();
        int currentHours = calendar.get(Calendar.HOUR_OF_DAY);
        Utils.logDebug("SchedulingService currentHour: " +currentHours );
        PrefsHelper prefs=PrefsHelper.getInstance(getApplicationContext());
        // Stories are posted only while the hour is 6 through 22 inclusive; from 23:00 to 05:59
        // the alarm is re-armed instead.
        if(currentHours>=6 && currentHours <=22) {
            prefs.decodeStoredKey(getApplicationContext());
            prefs.writeBoolean("IS_NOTIFICATION_OPENED", false);
            stories=new ArrayList<StoryDetails>();
            repository =new StoryDao(getApplicationContext());
            // Each fetch closes its own repository, even when a later intent has replaced the field.
            final StoryDao fetchRepository = repository;
            // Only the first entry of the returned list is posted. A null or empty result posts
            // nothing, and the DAO is closed in every case.
            fetchRepository.getRandomMessage(new MainThreadCallback<ArrayList<StoryDetails>>() {
                @Override
                protected void onResult(ArrayList<StoryDetails> result) {
                    Utils.logDebug("onHandleIntent onResponse :"+(result!=null ? result.size() : 0));
                    stories=result;
                    if(result!=null && result.size()>0) {
                        story=stories.get(0);
                        NotificationHelper.showStoryNotification(getApplicationContext(), MainActivity.class,story);
                    }
                    fetchRepository.close();
                    if(repository==fetchRepository) {
                        repository =null;
                    }
                }}
            );
        }
        else {
            // setReminder cancels and recreates the alarm. At 23:30 with "08:00" stored, 08:00
            // today has passed, so it next fires at 08:00 tomorrow; at 05:10 it fires at 08:00
            // today.
            String notificationDateTime= prefs.readString("KEY_NOTIFICATION_DATE_TIME", "08:00");
            try {
                String[] timeStr = notificationDateTime.split(":");
                int hours=Integer.parseInt(timeStr[0]);
                int minutes=Integer.parseInt(timeStr[1].substring(0,2));
                NotificationHelper.setReminder(getApplicationContext(), AlarmReceiver.class, hours, minutes);
            }
            catch (Exception exx) {
                Utils.logException(exx);
            }
        }
    }
}
