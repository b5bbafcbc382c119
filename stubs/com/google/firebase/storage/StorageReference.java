// Stand-in for Firebase Storage's StorageReference: a path in the bucket, which is the local folder
// named by the system property "stubs.storage.root" (default "stubs/storage"), read at each call.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String childPath = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Fails when the file is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        File file = new File(System.getProperty("stubs.storage.root", "stubs/storage"), path);
        try {
            if (!file.isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + this);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("Object " + this + " is " + file.length()
                        + " bytes, over the maximum of " + maxDownloadSizeBytes);
            }
            source.setResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
