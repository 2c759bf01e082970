/*
 * Timed event reporting a finished transaction with a retry flag and text. Its run logs both, and
 * a missing text prints as an empty string rather than null.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class TransactionDoneMessage extends TimedEvent
{				
	public boolean retry;
	public String  doneText;
	
	public TransactionDoneMessage( boolean ask, String text )
	{
		id = 810369359;
		
		retry	 = ask;
		doneText = text;
		
	}
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33,
				"CM+MMS t-done ( retry=%b ) %s", 
				retry, 
				doneText != null ? doneText : "" );
		
	}
	
} // end class
