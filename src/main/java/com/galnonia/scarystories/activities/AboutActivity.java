/*
 * Shows the app's about screen: a toolbar whose back arrow counts a click, vibrates and finishes
 * the activity, the installed version name, a support text, and three image-and-label pairs for
 * sharing, rating and emailing feedback. onCreate inflates the layout before calling initViews,
 * because every view lookup there depends on it. initViews sends taps on all six of those views to
 * this activity's onClick, which picks the action from the view id. A failure while building the
 * screen is logged and reported with a short error toast, and the rest of that setup is skipped.
 */
package com.galnonia.scarystories.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;

public class AboutActivity extends AppCompatActivity implements android.view.View.OnClickListener{

    /**
     * A missing id yields null and the next call on it throws into the catch block. getPackageInfo
     * can also throw if the package is not found, and that failure ends up in the same block.
     */
    public void initViews(){
        try{
            Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
            toolbar.setTitle(getResources().getString(R.string.activity_about_header));
            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdManager.updateUserClicks();
                    Utils.vibrateMedium(AboutActivity.this);
                    finish();
                }
            });

            //get the version name of our application
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            (( android.widget.TextView) findViewById(R.id.about_version)).setText("version: " + versionName);
            (( android.widget.TextView) findViewById(R.id.about_support)).setText(getResources().getString(R.string.about_support));

            AppCompatImageView shareImage = (AppCompatImageView) findViewById(R.id.shareImageViewId);
            AppCompatImageView rateImage = (AppCompatImageView) findViewById(R.id.rateImageViewId);
            AppCompatImageView emailImage = (AppCompatImageView) findViewById(R.id.emailImageViewId);
            android.widget.TextView shareTextView = (android.widget.TextView) findViewById(R.id.shareTextViewId);
            android.widget.TextView rateTextView = (android.widget.TextView) findViewById(R.id.rateTextViewId);
            android.widget.TextView emailTextView = (android.widget.TextView) findViewById(R.id.emailTextViewId);

            // Each listener is this activity, so an image and its label trigger the same action.
            shareTextView.setOnClickListener(this);
            rateTextView.setOnClickListener(this);
            emailTextView.setOnClickListener(this);
            shareImage.setOnClickListener(this);
            rateImage.setOnClickListener(this);
            emailImage.setOnClickListener(this);

        }catch (Exception e){
            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        Utils.vibrateMedium(this);
        // Image and label ids fall through in pairs: a tap on rateTextViewId runs the same branch
        // as rateImageViewId. An unmatched id does nothing beyond the vibration above.
        switch (view.getId()){
            case R.id.shareImageViewId:
            case R.id.shareTextViewId: {
                Utils.shareApp(this);
                break;
            }
            case R.id.rateImageViewId:
            case R.id.rateTextViewId: {
                String packageName = "com.galnonia.scarystories";
                // The store page is opened only when a network is available. Otherwise a
                // no-network toast is shown and nothing is launched.
                if (Utils.isNetworkAvailable(this)) {
                    Utils.openAppPage(this, packageName);
                } else {
                    Utils.showToast(this, getResources().getString(R.string.no_network_msg), Toast.LENGTH_SHORT);
                }
                break;
            }
            case R.id.emailImageViewId:
            case R.id.emailTextViewId:{
                Utils.sendFeedbackEmail(this);
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }
}
