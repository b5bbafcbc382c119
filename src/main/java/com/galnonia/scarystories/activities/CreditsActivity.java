/*
 * Shows a credits screen whose toolbar back arrow counts a click, vibrates and finishes the
 * activity, and whose text view renders an HTML string resource. onCreate sets the layout before
 * initViews looks up views. initViews also asks AdManager to show an interstitial. Any failure is
 * logged and shown as an error toast.
 */
package com.galnonia.scarystories.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.Utils;

public class CreditsActivity extends AppCompatActivity {

    public void initViews(){
        try{
            Toolbar toolbar = (Toolbar) findViewById(R.id.credits_toolbar);
            toolbar.setTitle(getResources().getString(R.string.credits));
            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdManager.updateUserClicks();
                    Utils.vibrateMedium(CreditsActivity.this);
                    finish();
                }
            });

            android.widget.TextView licenseText = (android.widget.TextView) findViewById(R.id.librariesCredits);
            // Html.fromHtml turns the markup into styled text. LinkMovementMethod on the next line
            // is what makes its links respond to taps.
            licenseText.setText(Html.fromHtml(getResources().getString(R.string.credit_text)));
            licenseText.setMovementMethod(LinkMovementMethod.getInstance());
            AdManager.showInterstitialAds(this, false);
        }catch (Exception e){
            Utils.showToast(this, getString(R.string.error_msg), Toast.LENGTH_SHORT);
            Utils.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        initViews();
    }
}
