package sms;

/**
 * Used by SmsSender to hand over received messages.
 */
public interface SmsListener
{
	/**
	 * Returns whether the message was handled, and dispatchReceive passes this result back.
	 */
	public boolean onSmsReceived(SmsMessage2 msg);
}
