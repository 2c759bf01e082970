/*
 * Timed event carrying one segment index. The constructor sets the event id, and run logs the
 * index with a closing marker.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class ConfSegEndMessage extends TimedEvent
{
	public int segmentIndex;

	public ConfSegEndMessage( int index )
	{
		id = 810369354;
		
		segmentIndex = index;
		
	} // ConfSegEndMessage

	@Override
	public void run()
	{		
		DebugLog.logDebug( 
				33, 
				"CM+MMS <confseg " + segmentIndex );
		
	}
} // end class ConfSegEndMessage
