/*
 * Holds the arguments for one zip dump, writes the archive on whatever thread runs it, and then
 * hands the outcome to the listener on the main thread.
 */
package com.dallenia.common.utils;

import android.os.Handler;
import android.os.Looper;

class ZipDumpTask implements Runnable {
    final String                         zipFileName;
    final String                         sourceDir;
    final boolean                        includeVvmDumps;
    final boolean                        replaceAmr;
    final ZipDumpUtil.ZipDumpListener    listener;

    ZipDumpTask(String zipFileName, String sourceDir, boolean includeVvmDumps, boolean replaceAmr, ZipDumpUtil.ZipDumpListener listener) {
        this.zipFileName = zipFileName;
        this.sourceDir = sourceDir;
        this.includeVvmDumps = includeVvmDumps;
        this.replaceAmr = replaceAmr;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean resultOk = ZipDumpUtil.writeZipFile(zipFileName, sourceDir, includeVvmDumps, replaceAmr);
        // Posting through the main looper means the listener never runs on the worker thread that
        // wrote the file.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new ZipDumpResultTask(this, resultOk));
    }
}
