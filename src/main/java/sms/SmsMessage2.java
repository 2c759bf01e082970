/*
 * An SMS or push message with a body, a sender and a PushMessageType, whose recipients live in the
 * inherited StringList; each predicate classifies it only by comparing type, sender and body
 * against fixed values.
 */
package sms;

import android.text.TextUtils;

import push.PushMessageType;

public class SmsMessage2 extends StringList 
{
	private String				body  	= null;
	private PushMessageType 	type 	= PushMessageType.NONE;
	private String				sender 	= "";
	
	public PushMessageType getType() {
		return type;
	}
	
	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}
	
	public boolean isVoicemailNotification() {
		// Requires the SMS type, a sender from a fixed set and a body matching one of two fixed
		// prefix and suffix pairs; && binds tighter than ||, so each startsWith is paired with the
		// endsWith right after it.
		return type == PushMessageType.SMS
		&& ("5001".equals(sender) 
				|| "5002".equals(sender) 
				|| "5550100101".equals(sender) 
				|| "5003".equals(sender)
				|| "5004".equals(sender))
		&& (!TextUtils.isEmpty(body) && (
				body.startsWith("You have NEW voicemails. If your phone supports Visual Voicemail, click https://") 
				&& body.endsWith(", or press & hold 1 on your keypad for voicemails.") ||
				body.startsWith("You have a NEW voicemail. To install the Visual Voicemail app click https://") 
				&& body.endsWith(" or press & hold 1 on your keypad to call voicemail.")));
	}

	public boolean isSpecialSender() {
		return !TextUtils.isEmpty(sender) && ("5002".equals(sender) || "555010010300".equals(sender) 
				|| "5003".equals(sender) || "5550100102".equals(sender));
	}

	public boolean isKnownVoicemailSender() {
		return !TextUtils.isEmpty(sender) && (
				"5002".equals(sender) 
				|| "5001".equals(sender) 
				|| "555010010300".equals(sender) 
				|| "5003".equals(sender) 
				|| "5004".equals(sender) 
				|| "5550100101".equals(sender)
				|| "5550100102".equals(sender));
	}
	
	public void setType(PushMessageType t) {
		type = t;
	}
	
	public void setSender(String s) {
		sender = s;
	}
	
	public void setBody(String s) {
		// The body is copied, so a null argument throws NullPointerException, whereas setSender
		// stores the reference as given.
		body = new String(s);
	}
}
