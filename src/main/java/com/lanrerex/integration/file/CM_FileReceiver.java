/*
 * Listens for the device's storage-low and storage-OK broadcasts, stores the result in CM_File's
 * low-storage flag, and queues a one-time WorkManager job for DefaultWorker. The job carries a
 * storage-state action and two integers. register creates a single receiver and registers it for
 * both actions on the application context. Once instance is set, later calls do nothing.
 */
package com.lanrerex.integration.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.logging.DebugLog;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;

public class CM_FileReceiver extends BroadcastReceiver{

	static private CM_FileReceiver instance;
	/**
	 * Only the first call registers, because the static instance check stops the same receiver
	 * from being registered for the same actions twice.
	 */
	static public void register(){
		if(instance == null){	
			instance = new CM_FileReceiver();
			Context context = CM_App.getInstance().getApplicationContext();
			IntentFilter storageLowFilter = new IntentFilter();
			storageLowFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
			IntentFilter storageOkFilter = new IntentFilter();
			storageOkFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
			// From API 34 a receiver registered at runtime must declare whether it is exported;
			// RECEIVER_NOT_EXPORTED keeps these registrations closed to other apps.
			if (android.os.Build.VERSION.SDK_INT >= 34) {
				context.registerReceiver(instance, storageLowFilter, Context.RECEIVER_NOT_EXPORTED);
				context.registerReceiver(instance, storageOkFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(instance, storageLowFilter);
				context.registerReceiver(instance, storageOkFilter);
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two registered actions reach this method; any other action matches neither
		// branch and does nothing.
		if(intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)){
			DebugLog.logError(2, "Ok on file space");
			CM_File.getInstance().setLowStorage(false);
			
			int state = 0;
			int reason= 0;
			// enqueue appropraite messages
			{
				DebugLog.logInfo(67, "DEVICE_STORAGE_STATE_ACTION");
				
				
				// The two branches differ only in Data2: 0 after storage OK, 1 after storage low;
				// Data1 is 0 in both.
				Data taskdata = new Data.Builder()
										.putString("Action", "com.lanrerex.app.vnotes.STORAGE_STATE")
										.putInt("Data1", state)
										.putInt("Data2", reason)
										.build();
				WorkRequest coWorkRequest = new OneTimeWorkRequest
						.Builder(DefaultWorker.class)
						.setInputData(taskdata)
						.build();
				// The work runs later through DefaultWorker, so onReceive returns without waiting
				// for it.
				WorkManager.getInstance(context).enqueue(coWorkRequest);
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)){
			DebugLog.logError(2, "Low on file space");
			CM_File.getInstance().setLowStorage(true);
			int state = 0;
			int reason= 1;
			// enqueue appropraite messages
			{
				DebugLog.logInfo(67, "DEVICE_STORAGE_STATE_ACTION");
				
				
				Data taskdata = new Data.Builder()
										.putString("Action", "com.lanrerex.app.vnotes.STORAGE_STATE")
										.putInt("Data1", state)
										.putInt("Data2", reason)
										.build();
				WorkRequest coWorkRequest = new OneTimeWorkRequest
						.Builder(DefaultWorker.class)
						.setInputData(taskdata)
						.build();
				WorkManager.getInstance(context).enqueue(coWorkRequest);
			}
			
		}
		
	}

}
