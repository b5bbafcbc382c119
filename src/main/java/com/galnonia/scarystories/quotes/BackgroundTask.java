package com.galnonia.scarystories.quotes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.helpers.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The quote preview's share (run off the main thread): writes the picture into the app's cache
 * and, back on the handler's thread, offers it to the apps that take an image, through the app's
 * FileProvider.
 */
public class BackgroundTask implements Runnable {

    private final QuotePreviewActivity activity;
    private final Handler handler;

    public BackgroundTask(QuotePreviewActivity activity, int index, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            File folder = new File(activity.getCacheDir(), "shared_images");
            folder.mkdirs();
            File file = new File(folder, "story.png");
            writePng(MainActivity.previewBitmap, file);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            handler.post(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_via)));
            });
        } catch (Exception e) {
            Utils.logException(e);
            handler.post(() -> Utils.showSnackbar(Snackbar.LENGTH_SHORT, activity.rootLayout, activity.previewImage,
                    activity.getString(R.string.err_something_went_wrong_message)));
        }
    }

    /** Writes the bitmap to the file as a PNG. */
    static void writePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
