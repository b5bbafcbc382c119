// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a local folder (system property
// "stubs.storage.root", default "stubs/storage"); see StorageReference.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
