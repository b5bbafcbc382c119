/*
 * Handles two kinds of broadcast: after a device boot it rebuilds the daily reminder alarm from
 * the stored time, and for any other broadcast, such as the alarm itself firing, it starts
 * SchedulingService, using startForegroundService on API 26 and later.
 */
package com.galnonia.scarystories.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       Utils.logDebug("onReceive++++++");
        if(intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            Utils.logDebug("onReceive: BOOT_COMPLETED");
            PrefsHelper prefs=PrefsHelper.getInstance(context);
            String notificationDateTime= prefs.readString("KEY_NOTIFICATION_DATE_TIME", "08:00");
            Boolean isNotificationEnable=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_notification_enable", true);
            try {
                // A stored "08:00" gives hours 8 and minutes 0. Only the two characters after the
                // colon are read, and a value with no colon throws, is logged and leaves no alarm
                // set.
                String[] timeStr = notificationDateTime.split(":");
                int hours=Integer.parseInt(timeStr[0]);
                int minutes=Integer.parseInt(timeStr[1].substring(0,2));
                if(isNotificationEnable) NotificationHelper.setReminder(context, AlarmReceiver.class, hours, minutes);
            }
            catch (Exception exx) {
                Utils.logException(exx);
            }
        } else {
            if(context!=null) {
                Intent scheduledIntent = new Intent(context, SchedulingService.class);
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(scheduledIntent);
                else  context.startService(scheduledIntent);
            }
        }
    }
}
