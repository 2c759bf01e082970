/*
 * Timed event with no payload; its run writes a single ask-for-net line to the debug log.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class AskForNetMessage extends TimedEvent
{	
	public AskForNetMessage()
	{
		super();
		id = 810369848;
	} 
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT ask for net" );
	}
} // end class
