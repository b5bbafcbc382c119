/*
 * Downloads whole files from the app's default Firebase Storage bucket into memory and hands the
 * bytes to a ByteArrayCallback. Both methods start an asynchronous getBytes task and return at
 * once. The callback runs later from the task's success or failure listener, which Firebase calls
 * on the main thread by default.
 */
package com.galnonia.scarystories.helpers;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class FirebaseDownloader {

    /**
     * This is created when the class is first used, so Firebase must be initialised by then.
     */
    private static FirebaseStorage storage = FirebaseStorage.getInstance();

    private static StorageReference rootRef = storage.getReference();

    public static void fetchRecordsByCategory(String category, final ByteArrayCallback callback)  {
        Utils.logDebug("getRecordsByCategoryIdFirebase+++++");
        // Create a reference with an initial file path and name
        StorageReference pathReference = rootRef.child("db/"+category+".zip");

        // A category archive is fetched from db/<category>.zip; getBytes fails when the object is
        // larger than this 1 MiB limit.
        final long MAX_SIZE = 1024 * 1024;
        pathReference.getBytes(MAX_SIZE). addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        Utils.logDebug("onSuccess+++++");
                        callback.onBytesReceived(bytes);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Utils.logDebug("onFailure+++++");
                    }
                });
    }


    public static void fetchRemoteFile(String fileAdddress, final ByteArrayCallback callback) {
        Utils.logDebug("getRemoteFirebase: "+fileAdddress);

        StorageReference pathReference = rootRef.child(fileAdddress);
        // Maximum allowed size is 2 MB
        final long MAX_SIZE = 1024 * 1024*2;
        // fileAdddress is a path relative to the bucket root. Files above 2 MiB fail and reach the
        // callback as null, so callers must treat null as no data.
        pathReference.getBytes(MAX_SIZE) .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        Utils.logDebug("onSuccess+++++");
                        callback.onBytesReceived(bytes);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Utils.logDebug("onFailure+++++");
                            callback.onBytesReceived(null); // report the failure with null
                    }
                });
    }

}
