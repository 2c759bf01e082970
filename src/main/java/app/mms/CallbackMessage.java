/*
 * Holds a post status, a failure reason, an error code and optional text as a timed event. Running
 * it logs all four values on one debug line, printing a missing text as the word null.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class CallbackMessage extends TimedEvent
{
	public int		status;
	public int		cause;
	public int		extra;
	public String	text;
	
	public CallbackMessage 
	( 
		int		postStatus, 
		int		failReason, 
		int		errCode, 
		String  errText 
	)
	{
		id = 810369846;
		
		status	= postStatus;
		cause	= failReason;
		extra	= errCode;
		text	= errText;
	} 
	
	@Override
	public void run()
	{
		DebugLog.logDebug(
				33,
				"CM+MMT cb( " + status + " " + cause + " " + extra + " " + 
				(text != null ? text : "null") );
		
	}
} // end CallbackMessage
