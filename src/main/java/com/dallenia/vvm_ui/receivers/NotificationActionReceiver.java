/*
 * Handles the two notification actions for voicemail notifications. A single-voicemail dismissal
 * is forwarded to VoicemailNotifier with the voicemail id from the intent, a dismiss-all cancels
 * every notification, and any other action is only logged as an error.
 */
package com.dallenia.vvm_ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log2.VvmLog;
import app.ui.VoicemailNotifier;

public class NotificationActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		VvmLog.debug("NotificationActionReceiver: received action: " + action);
		if ("com.lanrerex.app.vnotes.intent.action.DELETE".equals(action)) {
			// When the id extra is absent this yields -1, and that value is still passed on to
			// onNotificationCanceled.
			long vmId = intent.getLongExtra("com.dallenia.vm_ui.notification.action.VNOTE_ID", -1);
			VoicemailNotifier.onNotificationCanceled(vmId);
		}
		else if ("com.lanrerex.app.vnotes.intent.action.DELETE_ALL".equals(action)) {
			VoicemailNotifier.cancelAllNotifications();
		}
		else {
			VvmLog.error("NotificationActionReceiver unhandled action: " + action);
		}
	}
}
