/*
 * Wraps one private SharedPreferences file as a process-wide singleton. getInstance builds it on
 * the first call from the application context; reads return the stored value or the caller's
 * default, and each write commits at once. refreshState copies a stored count into
 * AdManager.adCount once the singleton exists. decodeStoredKey rewrites Utils.encodedKey in place.
 */
package com.galnonia.scarystories.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class PrefsHelper {

    private static PrefsHelper instance;
    private SharedPreferences prefs;
    /**
     * One editor serves every write; commit writes synchronously on the calling thread before
     * returning.
     */
    private SharedPreferences.Editor editor;


    private PrefsHelper(Context app) {
        prefs = app.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    public synchronized static PrefsHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context outlives any activity passed in, so the singleton holds no
            // screen.
            instance = new PrefsHelper(ctx.getApplicationContext());

        }
        return instance;
    }

    /**
     * Reads back into memory what the screens keep there from this file: the download count that
     * MainActivity loads at start and the quote list stores when it closes.
     */
    public static synchronized void refreshState() {
        if (instance != null) {
            // The current value serves as the default, so a missing key leaves adCount unchanged;
            // before getInstance runs this does nothing.
            AdManager.adCount = instance.readInt("KEY_DOWNLOAD_COUNT", AdManager.adCount);
        }
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }


    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String readString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }



    public void writeInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void writeString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }



    public void writeBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void decodeStoredKey(Context mContext){
        try {
            String nullKey = Utils.encodedKey;
            // A 16-character value is taken as already decoded and left alone, so a value that
            // decodes to 16 characters is decoded only once. new String uses the platform default
            // charset.
            if(nullKey != null && nullKey.length() != 16){
                byte[] data = Base64.decode(nullKey, Base64.DEFAULT);
                nullKey = new String(data);
                Utils.encodedKey = nullKey;
            }
        } catch (Exception e) {
            Utils.logException(e);

        }
    }


}
