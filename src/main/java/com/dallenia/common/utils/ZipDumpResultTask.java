/*
 * Delivers a finished dump's outcome and zip path to the task's listener, if there is one;
 * ZipDumpTask posts it to the main thread.
 */
package com.dallenia.common.utils;

class ZipDumpResultTask implements Runnable {
    final ZipDumpTask                   task;
    final boolean                       success;

    ZipDumpResultTask(ZipDumpTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        ZipDumpUtil.ZipDumpListener listener = task.listener;
        if (listener != null) {
            listener.onZipDumpFinished(success, task.zipFileName);
        }
    }
}
