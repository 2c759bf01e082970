/*
 * Timed event holding a name for a get query. Its run logs the name, writing the word null when
 * the name is missing.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class QueryGetMessage extends TimedEvent
{
	public String queryName;

	public QueryGetMessage( String name  )
	{
		id = 810369345;
		
		queryName = name;
	}
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMS q get %s", 
				queryName != null ? queryName : "null" );		
	}
	
} // end class QueryGetMessage
