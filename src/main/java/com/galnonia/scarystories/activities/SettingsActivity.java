/*
 * Hosts the settings screen. setupToolbar configures a toolbar whose back arrow counts a click,
 * vibrates and finishes the activity. onCreate then places a new SettingsFragment into
 * settings_container. Both steps need setContentView to have run first.
 */
package com.galnonia.scarystories.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.fragments.SettingsFragment;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the toolbar once setupToolbar has looked it up; null before that.
     */
    Toolbar toolbar = null;

    public void setupToolbar(){
        try{
            toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
            toolbar.setTitle(getResources().getString(R.string.activity_settings_header));
            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdManager.updateUserClicks();
                    Utils.vibrateMedium(SettingsActivity.this);
                    finish();
                }
            });

        }catch (Exception e){
            // A failure here is only shown as a toast, with no call to Utils.logException.
            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the container already holds before adding the new one.
        // commit schedules the change rather than running it at once.
        fragmentTransaction.replace(R.id.settings_container, new SettingsFragment());
        fragmentTransaction.commit();

    }
}
