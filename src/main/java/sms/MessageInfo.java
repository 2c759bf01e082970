package sms;

/**
 * Holds a display name, phone number and timestamp of a message.
 */
public class MessageInfo
{
	private String			displayName 			= null;
	private String			phoneNumber				= null;
	private long			timestamp				= 0;
	
	public MessageInfo() {
		// no work to be done here
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}	

	/**
	 * Setters store a copy and throw NullPointerException on null, so unset fields stay null.
	 */
	public void setDisplayName(String s) {
		displayName = new String(s);
	}
	
	public void setPhoneNumber(String s) {
		phoneNumber = new String(s);
	}
	
	public void setTimestamp(long t) {
		timestamp = t;
	}
}
