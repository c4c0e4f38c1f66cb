package com.google.firebase.storage;

import android.net.Uri;

/**
 * Stand-in for Firebase Storage's StorageMetadata: where a stored file can be downloaded from.
 */
public final class StorageMetadata {
    private final Uri downloadUrl;

    StorageMetadata(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Uri getDownloadUrl() {
        return downloadUrl;
    }
}
