/*
 * Receives Firebase Cloud Messaging data messages and turns each into local work: announcing
 * another app, inserting or updating stored stories, recording a newer app version, or posting a
 * plain notification. onMessageReceived first refreshes the prefs helper and the
 * notifications-enabled flag, which every handler reads. handleNotifications then wraps the data
 * map in a JSONObject and picks one handler by its "type" value. Each handler that posts a
 * notification also marks IS_NOTIFICATION_OPENED false.
 */
package com.galnonia.scarystories.scheduling;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.async.MainThreadCallback;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.models.StoryDetails;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Reassigned to a new DAO by each story handler that reaches the database.
     */
    StoryDao storyRepository=null;
    /**
     * Null until the first message arrives; onMessageReceived assigns it before any handler runs,
     * and each handler writes through it.
     */
    PrefsHelper prefs=null;
    /**
     * Re-read from the default shared preferences on every message, defaulting to true, so a
     * settings change takes effect on the next message.
     */
    boolean isNotificationEnabled =true;

    private void logToken(String token) {
        // The token value itself is kept out of the log
        Utils.logDebug("token : [hidden]");
    }

    /**
     * Handles APP_NEW, whose "notification" value is a JSON object sent as text. If the named
     * package is already installed, nothing is stored or shown. Otherwise the banner fields are
     * saved, and a non-silent message also posts a notification.
     */
    private void handleNewApp(JSONObject jsonobject) {
        Utils.logDebug("setNewAppBanner++++++");
        try {
            String notJsonStr = jsonobject.getString("notification");
            Utils.logDebug("notJsonobject : "+notJsonStr);
            JSONObject notJsonobject = new JSONObject(notJsonStr);
            String package_str = notJsonobject.has("package")?notJsonobject.getString("package"):"";
            boolean showBanner=true;
            if(Utils.isPackageInstalled(package_str,getApplicationContext())) {
                Utils.logDebug("setNewAppBanner: App already installed on devices!!!");
                showBanner=false;
            }

            if(showBanner) {

                String notTitle = notJsonobject.has("not_title")?notJsonobject.getString("not_title"):"";
                String notMsg = notJsonobject.has("not_msg")?notJsonobject.getString("not_msg"):"";
                String bannerUrl = notJsonobject.has("bannerUrl")?notJsonobject.getString("bannerUrl"):"";
                String rating = notJsonobject.has("rating")?notJsonobject.getString("rating"):"";
                Utils.logDebug("setNewAppBanner: " + bannerUrl + "@@" + package_str + "@@" + package_str);

                // Joins the five fields with "@@" in the fixed order title, message, package,
                // banner URL, rating. A missing field leaves an empty slot, so title "A", message
                // "B", package "p", no URL and rating "4" give "A@@B@@p@@@@4".
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(notTitle).append("@@").append(notMsg).append("@@").append(package_str).append("@@").append(bannerUrl).append("@@").append(rating);
                prefs.writeString("NEW_APP",stringBuffer.toString());

                // Only the exact string "false" counts as not silent; a missing "silent" key reads
                // as "" and suppresses the notification.
                String silent_str = jsonobject.has("silent")?jsonobject.getString("silent"):"";
                if(silent_str.equals("false")) {
                    if(isNotificationEnabled) {
                        showNotification(notTitle, notMsg);
                        prefs.writeBoolean("IS_NOTIFICATION_OPENED",false);
                    }
                }
            }
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
    }

    /**
     * Handles APP_NOT_UPDATE: "notification" is a JSON array sent as text, and each element with a
     * non-empty id becomes a partial StoryDetails for the DAO to update. A non-numeric id throws
     * NumberFormatException, which escapes this catch, so handleNotifications logs it and the
     * whole batch is dropped.
     */
    private void updateRemoteStories(JSONObject jsonobject) {
        Utils.logDebug("updateRemoteData++++++");
        try {
            ArrayList<StoryDetails> dbObjectList=new ArrayList();
            String notJsonStr = jsonobject.getString("notification");

            Utils.logDebug("notJsonobject : "+notJsonStr);
            JSONArray jsonarray = new JSONArray(notJsonStr);
            int size=jsonarray.length();
            for (int i = 0; i < size; i++) {
                JSONObject notJsonobject = jsonarray.getJSONObject(i);
                String new_detailId = notJsonobject.has("id")?notJsonobject.getString("id"):"";
                String new_title = notJsonobject.has("title")?notJsonobject.getString("title"):"";
                String new_desc = notJsonobject.has("desc")?notJsonobject.getString("desc"):"";
                if(!new_detailId.isEmpty()) {
                    StoryDetails storyDetails = new StoryDetails();
                    storyDetails.storyId = Integer.parseInt(new_detailId);
                    // The element's "title" goes to author and its "desc" to title, the same
                    // mapping insertRemoteStories and the notification code use.
                    storyDetails.author = new_title;
                    storyDetails.title = new_desc;
                    dbObjectList.add(storyDetails);
                }
            }
            prefs.decodeStoredKey(getApplicationContext());
            storyRepository =new StoryDao(getApplicationContext());
            Utils.logDebug("updateRemoteData: "+dbObjectList.size());
            // With no usable elements the DAO is still built but no update is issued; the callback
            // only logs the Long count it receives.
            if(dbObjectList.size()>0) {
                storyRepository.updateRemoteStories(dbObjectList, new MainThreadCallback<Long>() {
                    @Override
                    protected void onResult(Long result) {
                        Utils.logDebug("onResponse updateRemoteQuoteDetailById successCount:"+ result);
                    }
                });
            }
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
    }

    /**
     * Handles APP_UPDATE. The incoming version is saved under both NEW_VERSION_NAME and
     * NEW_VERSION before any comparison, so it is recorded even when the message is silent,
     * notifications are off, or parsing fails later.
     */
    private void checkAppUpdate(JSONObject jsonobject) {
        Utils.logDebug("checkAppUpdate++++++");
        try {
            String appVersion = jsonobject.has("appVersion")?jsonobject.getString("appVersion"):null;
            if(appVersion!=null) {
                prefs.writeString("NEW_VERSION_NAME", appVersion);
                prefs.writeString("NEW_VERSION", appVersion);
                String silent = jsonobject.has("silent")?jsonobject.getString("silent"):"";
                if(silent.equals("false") && isNotificationEnabled) {
                    String oldVersion = prefs.readString("VERSION_NAME","1.0");
                    // Both versions are compared as floats; a value that is not a number throws
                    // NumberFormatException, which escapes this JSONException catch and is logged
                    // by handleNotifications.
                    float appUpdate_value = Float.parseFloat(appVersion);
                    float currentAppVersion = Float.parseFloat(oldVersion);
                    // No notification is posted when the stored VERSION_NAME is "1.0" (also the
                    // default passed to readString) or is already at least the new one. Stored
                    // "2.1" with incoming "2.3" gives 2.1 < 2.3, so the update notice is posted.
                    if (oldVersion.equals("1.0") || currentAppVersion >= appUpdate_value) {
                        Utils.logDebug("checkAppUpdate: Both are same versions: " + oldVersion);
                    } else {
                        String not_title = jsonobject.has("not_title")?jsonobject.getString("not_title"):"";
                        String not_msg = jsonobject.has("not_msg")?jsonobject.getString("not_msg"):"";
                        showNotification(not_title, not_msg);
                        prefs.writeBoolean("IS_NOTIFICATION_OPENED",false);
                    }
                }
            }
            Utils.logDebug("appVersion: "+appVersion);
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
    }

    /**
     * Dispatches on the exact, case-sensitive "type" value, and any other or missing type is
     * ignored. The broad Exception catch stops runtime errors from the handlers, such as number
     * parsing failures, from leaving onMessageReceived.
     */
    private void handleNotifications(Map<String,String> dataMap) {
        try {
            JSONObject jsonobject = new JSONObject(dataMap);
            Utils.logDebug("handleNotifications: "+jsonobject.toString());
            String type = jsonobject.has("type")?jsonobject.getString("type"):"";
            if (type.equals("APP_UPDATE")) checkAppUpdate(jsonobject);
            else if (type.equals("APP_NOTIFY")) notifyUserNotification(jsonobject);
            else if (type.equals("APP_NOT_INSERT")) insertRemoteStories(jsonobject);
            else if (type.equals("APP_NOT_UPDATE")) updateRemoteStories(jsonobject);
            else if (type.equals("APP_NEW")) handleNewApp(jsonobject);
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
        catch (Exception je) {
            Utils.logException(je);
        }
    }

    /**
     * Handles APP_NOT_INSERT with the same array-as-text payload. When "dbSave" is exactly "true"
     * and the array is non-empty, the stories are inserted, and a non-silent batch of exactly one
     * also gets a story notification. In every other case only the generic not_title/not_msg
     * notification is tried.
     */
    private void  insertRemoteStories(JSONObject jsonobject) {
        Utils.logDebug("insertRemoteData++++++");
        try {
            ArrayList<StoryDetails> dbObjectList=new ArrayList();
            String dbSave = jsonobject.has("dbSave")?jsonobject.getString("dbSave"):"";
            String silent = jsonobject.has("silent")?jsonobject.getString("silent"):"";
            String notJsonStr = jsonobject.getString("notification");
            Utils.logDebug("notJsonobject : "+notJsonStr);
            JSONArray jsonarray = new JSONArray(notJsonStr);
            int CurrentDetailSize=jsonarray.length();
            for (int i = 0; i < CurrentDetailSize; i++) {
                JSONObject notJsonobject = jsonarray.getJSONObject(i);
                String id =notJsonobject.has("id")?notJsonobject.getString("id"):"";
                String title =notJsonobject.has("title")?notJsonobject.getString("title"):"";
                String desc =notJsonobject.has("desc")?notJsonobject.getString("desc"):"";
                String catId =notJsonobject.has("catId")?notJsonobject.getString("catId"):"";
                String url =notJsonobject.has("url")?notJsonobject.getString("url"):"";
                String user =notJsonobject.has("user")?notJsonobject.getString("user"):"";
                // catId is parsed unconditionally, so an element without a numeric catId throws
                // NumberFormatException and handleNotifications drops the whole message.
                int category=Integer.parseInt(catId);

                StoryDetails storyDetails = new StoryDetails();
                storyDetails.storyId = id.isEmpty()?0:Integer.parseInt(id);
                storyDetails.pageCount = category;
                storyDetails.title = desc;
                storyDetails.author = title;
                storyDetails.summary = url;
                storyDetails.coverImage = user;
                // category and description start as "0"; the notification code forwards them as
                // STORY_READ and STORY_FAVOURITE.
                storyDetails.category = "0";
                storyDetails.description = "0";
                storyDetails.subtitle = title.isEmpty()?"":title;
                dbObjectList.add(storyDetails);
            }
            prefs.decodeStoredKey(getApplicationContext());

            if(dbSave.equals("true") && dbObjectList.size()>0) {
                storyRepository =new StoryDao(getApplicationContext());
                storyRepository.insertRemoteTypeDetails(dbObjectList, new MainThreadCallback<Long>() {
                    @Override
                    protected void onResult(Long result) {
                        Utils.logDebug("onResponse insertRemoteTypeDetails++++"+ result);
                    }
                });
                if(silent.equals("false")) {
                    if(isNotificationEnabled) {
                        // A batch of two or more stories is stored with no notification at all.
                        if(dbObjectList.size()==1) {
                            prefs.writeBoolean("IS_NOTIFICATION_OPENED",false);
                            NotificationHelper.showStoryNotification(getApplicationContext(), MainActivity.class, dbObjectList.get(0));
                        }
                    }}
            }
            else {
                if(isNotificationEnabled) {
                    String not_title = jsonobject.has("not_title")?jsonobject.getString("not_title"):"";
                    String not_msg = jsonobject.has("not_msg")?jsonobject.getString("not_msg"):"";
                    showNotification(not_title, not_msg);
                    prefs.writeBoolean("IS_NOTIFICATION_OPENED",false);
                }
            }
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
    }


    /**
     * Handles APP_NOTIFY: posts the given title and message, and marks the notification unopened,
     * only when notifications are enabled and both strings are non-empty.
     */
    private void notifyUserNotification(JSONObject jsonobject) {
        Utils.logDebug("notifyUserNotification++++++");
        try {
            String title = jsonobject.has("not_title")?jsonobject.getString("not_title"):"";
            String note = jsonobject.has("not_msg")?jsonobject.getString("not_msg"):"";
            Utils.logDebug("isNotificationEnabled : "+isNotificationEnabled);
            if(isNotificationEnabled) {
                if(!title.isEmpty() && !note.isEmpty()) {
                    showNotification(title, note);
                    prefs.writeBoolean("IS_NOTIFICATION_OPENED", false);
                }
            }
        }
        catch (JSONException je) {
            Utils.logException(je);
        }
    }

    /**
     * Posts a notification that opens MainActivity, and does nothing when either string is empty.
     * Its fixed id 0 means each one replaces the last, while story notifications use id 100.
     */
    public void showNotification(String title, String note) {
        try {
            if(!title.isEmpty() && !note.isEmpty()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets the intent be sent only once; CLEAR_TOP removes activities
                // above an existing MainActivity when it opens.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // On Android 8 and later the channel "1000" must exist before posting, so it is
                // created here if missing.
                NotificationHelper.createNotificationChannel(notificationManager);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "1000");
                mBuilder.setSmallIcon(R.mipmap.not_icon);
                mBuilder.setColor(ContextCompat.getColor(this, R.color.black));
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                mBuilder.setLargeIcon(bitmap);
                NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                s.bigText(note);
                mBuilder.setStyle(s);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(note);
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(notSound);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setContentIntent(pendingIntent);
                notificationManager.notify(0, mBuilder.build());
                // Plays the default sound again by hand, but only in normal ringer mode.
                NotificationHelper.playNotificationSoundIfNormal(this);
            }
        }
        catch (Exception j) {
            Utils.logException(j);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logDebug("MyFirebaseMessagingService onCreate+++++++");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Utils.logDebug("onMessageReceived+++++++");
        if (remoteMessage == null)
            return;
        prefs=PrefsHelper.getInstance(getApplicationContext());
        isNotificationEnabled =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(this.getResources().getString(R.string.key_notification_enable), true);
        Utils.logDebug("isNotificationEnabled: "+ isNotificationEnabled);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Utils.logDebug("Message data payload: " + remoteMessage.getData());
            handleNotifications(remoteMessage.getData());
        }
    }

    /**
     * The refreshed token is not stored or sent anywhere; only its arrival is logged.
     */
    @Override
    public void onNewToken(String token) {
        Utils.logDebug("Refreshed token received");
        logToken(token);
    }

}
