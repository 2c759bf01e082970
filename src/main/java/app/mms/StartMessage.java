/*
 * Timed event carrying a one-character start type and a value. Its run logs the type with %c and
 * the value, or null when the value is absent.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class StartMessage extends TimedEvent
{	
	public char 		startType;
	public String		startValue; 

	public StartMessage( char type, String name  )
	{
		id = 810369845;
		
		startType = type;
		startValue = name;
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT start %c %s", 
				startType, 
				(startValue != null ? startValue : "null" ) );
		
	}
	
} // end class StartMessage
