package com.lanrerex.app.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app controller. CM_App's message handler hands its commands in through
 * handleCommand; they are processed by the controller's onServiceEvent.
 */
public abstract class BaseManager {

    public abstract boolean onServiceEvent(int what, long param1, long param2, Object obj);

    public void handleCommand(int what, int arg1, int arg2, Object obj) {
        onServiceEvent(what, arg1, arg2, obj);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
