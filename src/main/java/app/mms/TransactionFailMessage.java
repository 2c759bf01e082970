/*
 * Timed event carrying a failure code, a retry flag and text. Its run logs all three with the same
 * format, picks the log level from the code, and prints a missing text as empty.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class TransactionFailMessage extends TimedEvent
{
	public int 	failCode;
	public boolean retry;
	public String  failText;
	
	public TransactionFailMessage 
	( 
		int errType, 
		boolean ask, 
		String errText 
	)
	{
		id = 810369358;
		
		failCode = errType;
		retry	 = ask;
		failText = errText;
	}
	
	@Override
	public void run()
	{
		// code 301 is logged as debug, all others as errors
		if (failCode == 301)
			DebugLog.logDebug( 
					33,
					"CM+MMS t-fail ( %d, %b ) %s", 
					failCode, retry, failText != null ? failText : "" );
		else
			DebugLog.logError(
					33, 
					"CM+MMS t-fail ( %d, %b ) %s", 
					failCode, retry, failText != null ? failText : "" );
				
	}
	
} // end class TransactionFailMessage
