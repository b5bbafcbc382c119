/*
 * Applies the saved night-mode choice app-wide when the process starts, then starts the mobile ads
 * SDK and Firebase. An exception in either step is logged and swallowed, so startup carries on.
 */
package com.galnonia.scarystories;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.galnonia.scarystories.helpers.Utils;

public class App extends Application {

    public void initAds() {
        try {
            // MobileAds.initialize returns at once and reports completion later through the
            // listener, which only logs. Firebase is set up right after it, and is skipped if the
            // ads call throws, since both share one try.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Utils.logDebug("initMobileAds onInitializationComplete++++++++++");
                }
            });
            com.google.firebase.FirebaseApp.initializeApp(getApplicationContext());
        }catch (Exception e){
            Utils.logException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A missing preference reads as false, so a fresh install starts in light mode. A
            // failure here also skips initAds, because it sits in the same try.
            boolean isNightModeOn = sharedPreferences.getBoolean(getString(R.string.key_Night_Mode), false);
            Utils.logDebug("App key_Night_Mode: " + isNightModeOn);
            if (isNightModeOn) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
            }
            initAds();
        }catch (Exception e){
            Utils.logException(e);
        }
    }
}
