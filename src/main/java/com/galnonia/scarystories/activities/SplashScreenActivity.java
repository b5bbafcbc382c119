/*
 * Shows a full-screen splash image and updates the launch count and stored version name in
 * preferences. It then opens MainActivity after a delay and finishes itself. onCreate does the
 * preference work before scheduling openMainActivity. The shared handler field is what lets
 * onDestroy drop the pending start.
 */
package com.galnonia.scarystories.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before MainActivity opens, so 1.5 seconds.
     */
    long splashDelay = 1500;
    int launchCount = 0;
    PrefsHelper prefs = null;
    AppCompatImageView splashImage = null;
    String storedVersion;
    Handler handler = new Handler();

    public void checkVersion(){
        // The stored value defaults to "1.0" when absent, so a first launch differs from "1.3" and
        // writes "1.3". Later launches find "1.3" and only log.
        if(!storedVersion.equals("1.3")){
            prefs.writeString("VERSION_NAME", "1.3");
            Utils.logDebug("New version: " + "1.3");
        }else{
            Utils.logDebug("current version: " + "1.3");
        }
    }

    public void openMainActivity() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, splashDelay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and above, the content is laid out behind the status bar, which is given a
        // fully transparent colour (alpha 00).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = findViewById(android.R.id.content);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.parseColor("#00FFFFFF"));
        }
        setContentView(R.layout.activity_splash);
        RelativeLayout spalshLayout = (RelativeLayout) findViewById(R.id.spalsh_mainlayout);
        splashImage = (AppCompatImageView) findViewById(R.id.splashImageViewId);
        Glide.with(this)
                .load(Utils.getSplashImageUri(this))
                .into(splashImage);

        prefs = PrefsHelper.getInstance(getApplicationContext());
        storedVersion = prefs.readString("VERSION_NAME", "1.0");
        launchCount = prefs.readInt("KEY_APP_LAUNCH_COUNT",0);
        // Read, increment, write: a missing count reads as 0, so the first launch stores 1.
        launchCount = launchCount + 1;
        prefs.writeInt("KEY_APP_LAUNCH_COUNT", launchCount);
        checkVersion();
        Utils.logDebug("Packagename :" + this.getPackageName() + "; appLaunchCount: " + launchCount);

        openMainActivity();

    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay, or recreated, opens no MainActivity of its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
