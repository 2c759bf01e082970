// Stand-in for Firebase Storage's reference to a path in a bucket (a file under the bucket's folder).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final File bucketDir;
    private final String path;

    StorageReference(File bucketDir, String path) {
        this.bucketDir = bucketDir;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new StorageReference(bucketDir, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return UploadTask.start(uri, new File(bucketDir, path), metadata);
    }
}
