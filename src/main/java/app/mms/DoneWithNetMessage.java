/*
 * Timed event with no payload; its run writes a single done-with-net line to the debug log.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class DoneWithNetMessage extends TimedEvent
{	
	public DoneWithNetMessage()
	{
		super();
		id = 810369849;	
	}
	
	@Override
	public void run()
	{		
		DebugLog.logDebug( 
				33, 
				"CM+MMT done with net" );		
	}
} // end class
