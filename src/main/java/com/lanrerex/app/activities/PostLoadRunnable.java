package com.lanrerex.app.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * After the cache fills, only SM_DialogActivity screens finish the select-all for the loaded
 * folder.
 */
class PostLoadRunnable implements Runnable {
    final CacheLoadTask task;

    PostLoadRunnable(CacheLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AppCompatActivity activity = task.activity;
        if (activity instanceof SM_DialogActivity) {
            ((SM_DialogActivity) activity)
                    .handleFolderUpdate(task.dirId);
        }
    }
}
