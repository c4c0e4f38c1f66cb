package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage, a storage server: a small working replacement that keeps each
 * uploaded file on this device (see UploadTask).
 */
public final class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /**
     * A "gs://bucket/path" URL.
     */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url.replaceFirst("^gs://", "").replaceAll("/+$", ""));
    }
}
