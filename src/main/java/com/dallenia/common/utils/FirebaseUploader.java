/*
 * Uploads one local file to a fixed Firebase Storage bucket, under a path built from the app
 * package, a caller-given folder and the file name, with device and SIM details attached as custom
 * metadata. The optional listener hears one outcome. It gets false at once when the file is
 * missing; otherwise it gets true or false from the upload task's success or failure listener.
 * Progress events are only logged.
 */
package com.dallenia.common.utils;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;

import java.io.File;

public class FirebaseUploader {
    public interface UploadListener {
        void onUploadFinished(boolean success);
    }

    public static void uploadFile(File fileToUpload, String folderName, UploadListener listener) {
        // A null file, an empty name or a file not on disk ends the call here, and the listener is
        // told false on the calling thread.
        if (fileToUpload == null || TextUtils.isEmpty(fileToUpload.getName()) || !fileToUpload.exists()) {
            VvmLog.error("Firebase file to upload does not exist");
            if (listener != null) {
                listener.onUploadFinished(false);
            }
        } else {
            FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");
            StorageReference storageRef = storage.getReference();

            // Example: package com.example.app, folder logs and file a.zip give the object path
            // com.example.app/logs/a.zip.
            String remotePath = AppApplication.getAppContext().getPackageName() + "/" + folderName + "/" + fileToUpload.getName();
            StorageReference zipRef = storageRef.child(remotePath);

            // Values from PhoneNumberNormalizer are stored as they come.
            StorageMetadata customMetadata = new StorageMetadata.Builder()
                    .setCustomMetadata("AndroidSDK", Integer.toString(Build.VERSION.SDK_INT))
                    .setCustomMetadata("Carrier", PhoneNumberNormalizer.getSimOperatorName())
                    .setCustomMetadata("MCCMNC", PhoneNumberNormalizer.getSimMccMnc())
                    .setCustomMetadata("GID1", PhoneNumberNormalizer.getGroupIdLevel1())
                    .build();

            UploadTask uploadTask = zipRef.putFile(Uri.fromFile(fileToUpload), customMetadata);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The percentage is computed in double arithmetic, so 512 of 1024 bytes gives
                    // 50.0.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

                    VvmLog.debug("Firebase upload success: " + taskSnapshot.getBytesTransferred() + " of " + taskSnapshot.getTotalByteCount() + " (" + progress + "%)");
                    if (listener != null) {
                        listener.onUploadFinished(true);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Any upload error ends here; only its message is logged, and the listener gets
                // false.
                @Override
                public void onFailure(Exception e) {
                    VvmLog.error("Firebase upload failed: " + e.getMessage());
                    if (listener != null) {
                        listener.onUploadFinished(false);
                    }
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Progress is logged only; the listener is not told about intermediate states.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    VvmLog.debug("Firebase upload progress: %d of %d (%.02f%%)", taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount(), progress);
                }
            });
        }
    }
}
