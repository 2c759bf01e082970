package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import app.logging.DebugLog;

/**
 * Ends the app: runs in its own process (":reset"), ends the app's main process and then ends
 * itself. Nothing is opened again; a screen of another app started just before stays in front.
 */
public class ResetApplicationActivity extends Activity {

    private static final String EXTRA_MAIN_PID = "main_pid";

    public static void restart(Context context) {
        Intent intent = new Intent(context, ResetApplicationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MAIN_PID, Process.myPid());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mainPid = getIntent().getIntExtra(EXTRA_MAIN_PID, -1);
        DebugLog.logDebug(23, "Reset: exiting app, ending process " + mainPid);
        if (mainPid > 0 && mainPid != Process.myPid()) {
            Process.killProcess(mainPid);
        }
        finish();
        if (mainPid != Process.myPid()) {
            Runtime.getRuntime().exit(0);
        }
    }
}
