package com.google.firebase.storage;

import android.net.Uri;

/**
 * Stand-in for Firebase Storage's StorageReference: a path in a bucket, such as
 * "bucket/images/photo.jpg".
 */
public final class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }
}
