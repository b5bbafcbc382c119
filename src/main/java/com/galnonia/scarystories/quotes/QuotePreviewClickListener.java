package com.galnonia.scarystories.quotes;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.helpers.Utils;

/**
 * The quote preview's buttons: 0 the toolbar's back, which leaves as the back button does; on the
 * permission dialog 1 Cancel and 3 its close icon, which close it, and 2 Settings, which opens the
 * app's settings page so the user can allow storage, a save resuming on return (onResume).
 */
public class QuotePreviewClickListener implements View.OnClickListener {

    private final QuotePreviewActivity activity;
    private final int index;

    public QuotePreviewClickListener(QuotePreviewActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        try {
            if (index == 0) {
                activity.onBackPressed();
                return;
            }
            activity.permissionDialog.dismiss();
            if (index == 2) {
                activity.awaitingPermission = true;
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
    }
}
