/*
 * Hands Runnables to background threads or posts them to the main looper. Two static single-thread
 * pools each run their tasks one at a time in submission order, and a third path makes a throwaway
 * pool per call.
 */
package com.dallenia.common.utils;

import android.os.Handler;
import android.os.Looper;

import app.log2.VvmLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    static ExecutorService singleExecutor = Executors.newFixedThreadPool(1);

    private static ExecutorService backgroundExecutor = Executors.newFixedThreadPool(1);

    public static void runOnNewExecutor(Runnable r) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(r);
        // Shutdown still lets the queued task finish; it only stops the pool from taking more work
        // and lets its thread end.
        executor.shutdown();
    }

    public static void runAsyncIfOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        boolean currentThreadIsMainThread = mainLooper.isCurrentThread();
        VvmLog.debug("runAsyncOnSingleExecutorService: current thread is %smain thread",
                currentThreadIsMainThread ? "" : "not ");
        // Off the main thread the task runs inline and synchronously on the caller's thread.
        if (currentThreadIsMainThread) {
            singleExecutor.execute(r);
        } else {
            r.run();
        }
    }

    public static void runInBackground(Runnable r) {
        backgroundExecutor.execute(r);
    }


    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runOnMainThreadDelayed(Runnable r, long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, millis);
    }
}
