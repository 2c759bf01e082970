/*
 * Timed event carrying a segment index and the segment total. The constructor stores both, and run
 * logs them on one debug line, index first.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class ConfSegStartMessage extends TimedEvent
{
	public int segmentIndex;
	public int	segmentTotal;

	public ConfSegStartMessage
	( 
		int index, 
		int total 
	)
	{
		id = 810369353;
		
		segmentIndex = index;
		segmentTotal = total;
		
	} 
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMS >confseg " + segmentIndex + " " + segmentTotal );
	}
	
} // end class ConfSegStartMessage
