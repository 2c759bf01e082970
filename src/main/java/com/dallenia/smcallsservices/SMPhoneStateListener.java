/*
 * Broadcast receiver that writes every extra of the received intent to one debug log line as
 * key:value pairs; an intent without extras logs nothing.
 */
package com.dallenia.smcallsservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import java.util.Set;

import app.log2.VvmLog;

public class SMPhoneStateListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseBundle mBundle = intent.getExtras();

        if(mBundle != null) {
            Set<String> mSet = mBundle.keySet();
            StringBuilder temp = new StringBuilder();
            temp.append("Phone state extras: ");
            for (String s : mSet) {
                // String.valueOf prints null values as "null", and the last pair keeps a trailing
                // separator.
                temp.append(s + ":" + String.valueOf(mBundle.get(s)) + ", ");
            }
            VvmLog.debug(temp.toString());
        }
    }
}
