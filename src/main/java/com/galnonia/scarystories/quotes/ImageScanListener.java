package com.galnonia.scarystories.quotes;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.helpers.Utils;
import com.google.android.material.snackbar.Snackbar;

/**
 * Opens the saved picture for viewing once the media scanner has indexed it, by the address the
 * scanner gives it; without one the user is told it failed.
 */
public class ImageScanListener implements MediaScannerConnection.OnScanCompletedListener {

    private final QuotePreviewActivity activity;

    public ImageScanListener(QuotePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        activity.runOnUiThread(() -> {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "image/*");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(view);
            } catch (Exception e) {
                Utils.logException(e);
                Utils.showSnackbar(Snackbar.LENGTH_SHORT, activity.rootLayout, activity.previewImage,
                        activity.getString(R.string.err_something_went_wrong_message));
            }
        });
    }
}
