package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Storage's UploadTask. When the first listener comes, the upload reads the
 * file's bytes through the app's content resolver (Firebase has the app's context of its own), and
 * keeps them in the app's files under storage/ and the reference's path; the download URL is that
 * file's URL, which serves the bytes back. Listeners run on their executor, the success listeners
 * when the upload worked, the failure listeners when the file could not be read or kept.
 */
public class UploadTask {
    private final StorageReference reference;
    private final Uri uri;
    private TaskSnapshot snapshot;
    private Exception failure;

    UploadTask(StorageReference reference, Uri uri) {
        this.reference = reference;
        this.uri = uri;
    }

    private synchronized void upload(Context context) {
        if (snapshot != null || failure != null) {
            return;
        }
        File file = new File(context.getFilesDir(), "storage/" + reference.path);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            snapshot = new TaskSnapshot(new StorageMetadata(Uri.fromFile(file)));
        } catch (IOException e) {
            // Listeners get the raw IOException, while the real task hands them a
            // StorageException.
            failure = e;
        }
    }

    public UploadTask addOnSuccessListener(Executor executor, final OnSuccessListener<? super TaskSnapshot> listener) {
        // Copies the whole file on the calling thread before returning, while the real task
        // uploads in the background and this call returns at once.
        upload(ActivityThread.currentApplication());
        if (snapshot != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(snapshot);
                }
            });
        }
        return this;
    }

    public UploadTask addOnFailureListener(Executor executor, final OnFailureListener listener) {
        upload(ActivityThread.currentApplication());
        if (failure != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(failure);
                }
            });
        }
        return this;
    }

    public class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
