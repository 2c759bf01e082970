/*
 * Broadcast receiver whose onReceive reads the action of each intent it is delivered.
 */
package com.dallenia.DM.silentInstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction().equals("android.intent.action.PACKAGE_ADDED");
    }
}
