package com.galnonia.scarystories.helpers;

import com.google.firebase.storage.i;

import d.c.b.b.g.g_2;
import d.c.b.b.g.h;

/**
 * The storage root is created once, when the class is loaded.
 */
public class FirebaseDownloader {

    private static com.google.firebase.storage.d_2 storage = com.google.firebase.storage.d_2.d();

    private static i rootRef = storage.h();

    /**
     * Reads "db/<category>.zip" with a limit of 1 MiB (1,048,576 bytes). Unlike fetchRemoteFile,
     * the callback is not called at all on failure.
     */
    public static void fetchRecordsByCategory(String category, final ByteArrayCallback callback)  {
        Utils.logDebug("getRecordsByCategoryIdFirebase+++++");
        // Create a reference with an initial file path and name
        i pathReference = rootRef.h("db/"+category+".zip");

        final long MAX_SIZE = 1024 * 1024;
        pathReference.q(MAX_SIZE). h(new h<byte[]>() {
                    @Override
                    public void b(byte[] bytes) {
                        Utils.logDebug("onSuccess+++++");
                        callback.onBytesReceived(bytes);
                    }
                })
                .f(new g_2() {
                    @Override
                    public void e(Exception e) {
                        Utils.logDebug("onFailure+++++");
                    }
                });
    }


    /**
     * The callback gets the bytes on success and null on failure, so callers must handle null.
     */
    public static void fetchRemoteFile(String fileAdddress, final ByteArrayCallback callback) {
        Utils.logDebug("getRemoteFirebase: "+fileAdddress);

        i pathReference = rootRef.h(fileAdddress);
        // Maximum allowed size is 2 MB
        final long MAX_SIZE = 1024 * 1024*2;
        pathReference.q(MAX_SIZE) .h(new h<byte[]>() {
                    @Override
                    public void b(byte[] bytes) {
                        Utils.logDebug("onSuccess+++++");
                        callback.onBytesReceived(bytes);

                    }
                })
                .f(new g_2() {
                    @Override
                    public void e(Exception e) {
                        Utils.logDebug("onFailure+++++");
                            callback.onBytesReceived(null); // report the failure with null
                    }
                });
    }

}
