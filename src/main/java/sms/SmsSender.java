/*
 * Routes incoming messages to a single listener and sends outgoing text messages through the
 * platform SmsManager. getInstance creates one instance lazily, but the listener and the
 * SmsManager are static fields shared by every instance. Incoming messages reach dispatchReceive,
 * which forwards them to whatever setSmsListener last stored. Outgoing ones go through sendSms,
 * which reads the current activity from the app controller.
 */
package sms;

import android.app.Activity;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import app.logging.DebugLog;
import metrics.VvmAnalytics;
import app.http.PhoneNumberHelper;
import app.ui.NavigationUtils;

import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

/**
 * A class managing sending and receiving SMS messages.
 */
public final class SmsSender {

	public static final Uri BASE_URI = Uri.parse("content://mms-sms/");

	// Conversations
	public static final Uri CONVERSATIONS_URI = Uri.withAppendedPath(BASE_URI,
			"conversations");
	public static final Uri THREAD_ID_URI = Uri.withAppendedPath(BASE_URI,
			"threadID");

	private static SmsManager smsManager = null;
	private static SmsSender instance = null;

	private static SmsListener listener = null;
	private static int counter = 0;

	public static SmsSender getInstance() {
		if (instance == null) {
			instance = new SmsSender();
		}

		return instance;
	}

	public boolean dispatchReceive(SmsMessage2 msg) {
		// Hand the message to the registered listener
		if (listener != null) {
			// The listener's return value is passed back unchanged; without a listener the message
			// is logged, counted as dropped and false is returned.
			return listener.onSmsReceived(msg);
		} else {
			DebugLog.logError(23,
					"CM_SMSManager.NotifySMSReceive: m_sListener is null");
			VvmAnalytics.logIncomingSmsDropped("SMS_LISTENER_NULL");
		}
		return false;
	}

    /**
     * Sends a text message via the SmsManager API.
     */
    public void sendSms(final SmsMessage2 msg) {
        DebugLog.logDebug(23, "sending SMS");

        Activity activity = CM_App.getAppController().getCurrentActivity();

        // In airplane mode nothing is sent and the user sees a snackbar instead; the activity must
        // be non-null here, since its focus and strings are read.
        if (SM_ConnectivityReceiver.isAirplaneModeOn(activity)) {
            DebugLog.logDebug(23, "sendSMS(): Can't send while in airplane mode");
            NavigationUtils.showSnackbar(activity.getCurrentFocus(),
                    activity.getString(R.string.sms_unable_to_send_in_airplane_mode));
            return;
        }

        String destinationNumber = null;
        String destinationNationalNumber = null;

        // A recipient count other than one is only logged; sending goes on with the first entry,
        // and an empty list makes get(0) throw.
        if (msg.size() != 1)
            DebugLog.logDebug(23, "CM_SMSManager: msg does not have exactly 1 to recipient");

        if (smsManager == null)
            smsManager = SmsManager.getDefault();

        // only the first recipient is used
        if (PhoneNumberHelper.getInstance().isSupportedNumber(msg.get(0))) {
            destinationNumber = PhoneNumberHelper
                    .getInstance()
                    .formatForMobileDialing(msg.get(0));

            // fall back to the unformatted number when formatting yields nothing
            destinationNationalNumber = TextUtils.isEmpty(destinationNumber) ? msg.get(0) : destinationNumber;
            String smsBody = msg.getBody();
            // The sent and delivery intents are null, so no result of the send is reported back.
            smsManager.sendTextMessage(destinationNationalNumber, null, smsBody, null, null);
            return;
        }
        // Numbers that PhoneNumberHelper does not support are logged and dropped without telling
        // the user.
        DebugLog.logError(23,
                "CM_SMSManager.sendSMS: " + msg.get(0) + " is not a valid number");
    }

	/**
	 * Sets the listener that receives incoming SMS messages.
	 */
    public void setSmsListener(SmsListener smsListener) {
        DebugLog
                .logDebug(23,
                        "CM_SMSManager.setSMSListener: listener set to "
                                + smsListener);
        listener = smsListener;
    }
}
