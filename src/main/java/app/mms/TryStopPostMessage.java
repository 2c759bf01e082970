/*
 * Timed event holding an address for a stop-post attempt. Its run logs the address with a fixed
 * prefix, or null when none is given.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class TryStopPostMessage extends TimedEvent
{
	public String stopAddress; 

	public TryStopPostMessage( String address )
	{			
		id = 810369351;			
		
		stopAddress = address;					
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
		33, 
				"MMS try stop post %s" , 
				stopAddress != null ? stopAddress : "null");	
		
	}

} // end class TryStopPostMessage
