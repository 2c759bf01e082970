package app.voicemail.drive;

import android.os.Bundle;

import backup.BackupRequest;

/**
 * Receives the results of DriveBackup operations. Every result bundle carries "success".
 */
public interface BackupCallback {

    void onRestoreComplete(Bundle bundle);

    void onBackupComplete(Bundle bundle);

    void onAuthFailure(String errorMessage, String operation);

    void onCurrentOperationState(String state);

    void onBackupInfoComplete(Bundle bundle);

    BackupRequest getBackupRequest();
}
