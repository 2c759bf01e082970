/*
 * Timed event holding the index of a post to continue. Running it writes that index to the debug
 * log.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class ContinuePostMessage extends TimedEvent
{
	public int postIndex;

	public ContinuePostMessage( int index )
	{
		id = 810369844;
		
		postIndex = index;
	} 

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT continue post " + postIndex );
	}
} // end class ContinuePostMessage
