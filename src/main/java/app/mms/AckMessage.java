/*
 * Carries the id of an acknowledged message as a timed event; running it only writes that id to
 * the debug log.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class AckMessage extends TimedEvent
{	
	public int ackId;

	public AckMessage( int msgId )
	{
		id = 810369352;
		
		ackId = msgId;
		
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMS got ack " + ackId );
		
	}
	
} // end class AckMessage
