package com.galnonia.scarystories.quotes;

import android.os.Handler;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.helpers.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

/**
 * The quote preview's save (run off the main thread): writes the picture as a PNG into the album
 * folder. Back on the handler's thread it keeps the file for the preview button, closes the
 * loading dialog and tells the user. The save counts as under way from its creation to then.
 */
public class BackgroundFileTask implements Runnable {

    private final QuotePreviewActivity activity;
    private final File folder;
    private final Handler handler;

    public BackgroundFileTask(QuotePreviewActivity activity, File folder, Handler handler, int index) {
        this.activity = activity;
        this.folder = folder;
        this.handler = handler;
        activity.downloadInProgress = true;
    }

    @Override
    public void run() {
        String albumName = activity.getString(R.string.album_name);
        File file = new File(folder, albumName.replace(' ', '_') + "_" + System.currentTimeMillis() + ".png");
        String message;
        try {
            BackgroundTask.writePng(MainActivity.previewBitmap, file);
            message = activity.getString(R.string.image_saved_message, albumName);
        } catch (Exception e) {
            Utils.logException(e);
            file = null;
            message = activity.getString(R.string.err_something_went_wrong_message);
        }
        final File saved = file;
        final String told = message;
        handler.post(() -> {
            if (saved != null) activity.imageFile = saved;
            activity.downloadInProgress = false;
            Utils.dismissDialog(activity.loadingDialog);
            Utils.showSnackbar(Snackbar.LENGTH_SHORT, activity.rootLayout, activity.previewImage, told);
        });
    }
}
