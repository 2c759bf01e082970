/*
 * Receives incoming SMS broadcasts and turns each message into a push job for the worker. After
 * the exiting, combo-mode and admin gates, the PDUs are decoded into SmsMessage objects and the
 * worker is started once. Each message is then mapped to a MessageInfo, whose display name and
 * phone number are queued as an SMS push with the message's own timestamp.
 */
package com.lanrerex.integration.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.DefaultWorker;
import com.lanrerex.integration.app.CM_App;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.config2.Switches;
import app.http.StringUtil;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import push.PushMessageType;
import sms.MessageInfo;

public class CM_SMSReceiver extends BroadcastReceiver
{    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Exiting and combo mode both return silently; only the non-admin case is logged and
        // counted.
        if (CM_App.isExiting() || CM_App.shouldLaunchOmtpComboApp(context))
            return;
        
        if (!CM_App.isAdminUser(context))
        {
            VvmAnalytics.logIncomingSmsDropped("NOT_RUNNING_AS_ADMIN");
            Log.e("CM_SMSReceiver", "onReceive not running as admin user");
            return;
        }
        
        String action = intent.getAction();
        // Other actions, and broadcasts without extras, are ignored without logging.
        if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
        {
            if (intent.getExtras() != null)
            {
                SmsMessage[] messages = getSmsMessagesFromIntent(intent);
                
                if (messages == null)
                {
                	VvmAnalytics.logIncomingSmsDropped("SMS_MESSAGES_ARRAY_NULL");
                    DebugLog.logError(23, "CM_SMSReceiver Could not extract SMS Message(s)");
                    return;
                }

                // The worker is started once per broadcast, and only after every PDU has decoded.
                AppWorker.enqueueStartNow();
                
                
                for (int i = 0; i < messages.length; i++)
                {
                    SmsMessage smsMessage = messages[i];
                    if (smsMessage != null)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        Date sentDate = new Date(smsMessage.getTimestampMillis());
                        
        	            DebugLog.logDebug(23, "Received SMS from " + smsMessage.getOriginatingAddress() +
        	            		" sent at " + sdf.format(sentDate) + " '" + smsMessage.getMessageBody() + "'");

        	            MessageInfo messageInfo = createNotificationMessage(smsMessage);
        	            DebugLog.logDebug(67, "Received SMS from " + smsMessage.getOriginatingAddress() +
        	            		" sent at " + sdf.format(sentDate));

        	            // The display name is passed as the payload and the phone number as the
        	            // sender; either may be unset when createNotificationMessage skipped it or
        	            // failed.
        	            DefaultWorker.enqueuePushMessage(messageInfo.getDisplayName(),
                            messageInfo.getPhoneNumber(),
                            PushMessageType.SMS,
                            smsMessage.getTimestampMillis());
                    }
                    else
                    {
                		VvmAnalytics.logIncomingSmsDropped("SMS_MESSAGE_NULL");
                    	DebugLog.logError(23, "CM_SMSReceiver Could not extract SMS Message # " + i);                    	
                    }
                }
            }
        }
    }

    /**
     * Decodes every PDU with the broadcast's format. The whole batch is rejected, returning null,
     * if the extras lack PDUs or a format, if any PDU fails to decode, or if any exception occurs,
     * such as a non-byte-array entry. The array returned therefore holds no null entries.
     */
    private SmsMessage[] getSmsMessagesFromIntent(Intent intent)
    {
        SmsMessage retMessages[] = null;
        BaseBundle bundle = intent.getExtras();
        try {
	        Object[] pdus = (Object[]) bundle.get("pdus");
	        String format = bundle.getString("format");
	        if (pdus==null || TextUtils.isEmpty(format))
	        	return null;
	        
	        retMessages = new SmsMessage[pdus.length];
	        for(int i=0; i<pdus.length; i++) {
	        	SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i], format);
	        	if (msg == null)
	        	{
	        		return null;
	        	}
	            retMessages[i] = msg;
	        }
        }
        catch(Exception e) {
        	DebugLog.logError(23, "fail " + e.toString());
        	return null;
        }
        return retMessages;
     }
    
	/**
	 * Builds the MessageInfo from the message body, the display address and the timestamp. An
	 * exception stops the remaining fields from being set, but the partly filled object is still
	 * returned.
	 */
	private MessageInfo createNotificationMessage(SmsMessage smsMessage) 
	{
		MessageInfo message = new MessageInfo();
		
		try
		{
			if (!StringUtil.isBlank(smsMessage.getMessageBody()))
			{
				// With Switches.retryLimit equal to 1, the body is used only if it ends with a
				// space, and then it is trimmed: "abc " becomes "abc", while "abc" leaves the
				// display name unset. Any other value uses the body unchanged.
				if (Switches.retryLimit == 1)
				{
					if (smsMessage.getMessageBody().endsWith(" "))
						message.setDisplayName(smsMessage.getMessageBody().trim());
				}
				else
				{
					message.setDisplayName(smsMessage.getMessageBody());
				}
			}
			
			// A blank display address leaves the phone number unset.
			if (!StringUtil.isBlank(smsMessage.getDisplayOriginatingAddress()))
				message.setPhoneNumber(smsMessage.getDisplayOriginatingAddress());
			message.setTimestamp(smsMessage.getTimestampMillis());
		}
		catch (Exception e)
		{
			DebugLog.logError(23, "createNotificationMessage # " + e.getMessage());
		}
		
		return message;
	}
}
