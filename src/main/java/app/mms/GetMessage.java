/*
 * Timed event holding a numeric id and a name for a get. Its run logs both through a format
 * string, substituting null for a missing name.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class GetMessage extends TimedEvent
{
	public int 	getId;
	public String 	getName;

	public GetMessage( int id, String name  )
	{
		// The constructor parameter id shadows the inherited field, so this. is needed to set the
		// event id.
		this.id = 810369842;
		
		getId = id;
		getName = name;
		
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT %d get %s", 
				getId, 
				(getName != null ? getName : "null" ) );
	}
	
} // end class GetMessage
