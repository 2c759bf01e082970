// Stand-in for Firebase Storage (not served on Maven Central): a bucket is a folder on this machine.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    /** System property that points the buckets at another folder; the default is the app's no-backup files. */
    public static final String ROOT_PROPERTY = "firebase.storage.root";

    private final File bucketDir;

    private FirebaseStorage(File bucketDir) {
        this.bucketDir = bucketDir;
    }

    /** url is gs://bucket-name; its files go to <root>/<bucket-name>/. */
    public static FirebaseStorage getInstance(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() == null) {
            throw new IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.");
        }
        String root = System.getProperty(ROOT_PROPERTY);
        File rootDir = root != null ? new File(root)
                : new File(ActivityThread.currentApplication().getNoBackupFilesDir(), "firebase-storage");
        return new FirebaseStorage(new File(rootDir, uri.getAuthority()));
    }

    public StorageReference getReference() {
        return new StorageReference(bucketDir, "");
    }
}
