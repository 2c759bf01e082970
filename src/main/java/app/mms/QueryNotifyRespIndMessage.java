/*
 * Timed event pairing a message id with text to send. Its run logs both through a format string
 * and substitutes null when the text is absent.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class QueryNotifyRespIndMessage extends TimedEvent
{
	public int		notifyId;
	public String	notifyText; 
	
	public QueryNotifyRespIndMessage 
	( 
		int 	msgId, 
		String  textToSend 
	)
	{
		id 	= 	810369347;
		
		notifyId	= msgId;
		
		notifyText = textToSend;
		
	}
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMS q mnotifyrespind %d %s", 
				notifyId, 
				notifyText != null ? notifyText : "null" );
		
	}
	
} // end class
