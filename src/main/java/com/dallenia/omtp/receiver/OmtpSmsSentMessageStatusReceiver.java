/*
 * Reports the outcome of SMS messages the app sent, using the broadcast's result code. For
 * SMS_SENT_STATUS, success clears connectivity errors through the notification sink and starts a
 * voicemail sync through the app graph's sync controller. A failed send logs a readable reason and
 * sends a notification built from the context. For SMS_DELIVERY_STATUS, success is only logged and
 * failure sends the same notification. Any other action produces only the initial log line.
 */
package com.dallenia.omtp.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import core.AppGraph;

import logging.LogFactory;

import voicemail.notification.NotifChannelNotification;
import voicemail.notification.NotificationSink;

public class OmtpSmsSentMessageStatusReceiver extends BroadcastReceiver {
    private static final LogFactory logger = LogFactory.getInstance();

    /**
     * Maps an SMS result code to text for the logs. A code outside the listed Activity and
     * SmsManager constants is printed as its decimal number, so 42 becomes "42".
     */
    private String describeResultCode(int resultCode) {
        switch(resultCode) {
            case Activity.RESULT_OK:
                return "OK";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "Generic failure";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "Radio off";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "Null PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "No service";
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "Reached the sending queue limit";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                return "Premium short codes denied";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                return "Premium short codes never allowed";
            case SmsManager.RESULT_INTERNAL_ERROR:
                return "Failed because of an internal exception";
            case SmsManager.RESULT_RIL_INVALID_ARGUMENTS:
                return "The radio received invalid arguments in the request";
            default:
                return String.format("%d", resultCode);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getResultCode returns the result code attached to this broadcast, and both status
        // actions base their branch on it.
        logger.debug(String.format("Received SMS intent: %s result code %d", intent.getAction(), getResultCode()));
        // The app graph and the sink are resolved before the action check, so this happens even
        // for actions that then do nothing.
        AppGraph appComponent = AppGraph.from(context);
        NotificationSink notificationSink = appComponent.getNotificationSink();
        if ("com.dallenia.vmserver.omtp.action.SMS_SENT_STATUS".equals(intent.getAction())) {
            if (getResultCode() == Activity.RESULT_OK) {
                // Clear any connectivity errors
                notificationSink.send(NotifChannelNotification.connectivityOk());
                // A sync starts only after a successful send, not after a successful delivery, so
                // a delivery report never starts a second sync.
                appComponent.getSyncController().syncVoiceMail();
            } else {
                logger.warn(String.format("SMS failed to send, result '%s'", describeResultCode(getResultCode())));
                notificationSink.send(NotifChannelNotification.fromContext(context));
            }
        } else if ("com.dallenia.vmserver.omtp.action.SMS_DELIVERY_STATUS".equals(intent.getAction())) {
            if (getResultCode() == Activity.RESULT_OK) {
                logger.debug(String.format("SMS delivery OK, result '%s'", describeResultCode(getResultCode())));
            } else {
                logger.warn(String.format("SMS delivery failed, result '%s'", describeResultCode(getResultCode())));
                // Send failures and delivery failures produce the same context-built notification,
                // so they cannot be told apart in the UI, only in the logs.
                notificationSink.send(NotifChannelNotification.fromContext(context));
            }
        }
    }

}
