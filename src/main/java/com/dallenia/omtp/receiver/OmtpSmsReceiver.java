package com.dallenia.omtp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.omtp.workers.PushMsgWorker;

import app.log2.VvmLog;

/**
 * This triggers the {@link PushMsgWorker} to process the VVM push notification.
 */
public class OmtpSmsReceiver extends BroadcastReceiver {
    /**
     * The intent is passed on as received, even when null. The null check only guards the log
     * line.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        VvmLog.debug("onReceive " + (intent != null ? intent.getAction() : "null"));

        PushMsgWorker.enqueueWork(context, intent);
    }
}
