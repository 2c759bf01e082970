/*
 * Timed event holding a redirect address. Its run logs the address after a fixed prefix, writing
 * null when it is missing.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class RedirectMessage extends TimedEvent
{
	public String redirAddress; 

	public RedirectMessage( String address )
	{
		id = 810369847;
		
		redirAddress = address;
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT  redir to " + ( redirAddress != null ? redirAddress : "null" ) );
	}

	
} // end class RedirectMessage
