/*
 * Timed event carrying a forward request id and an address. Its run logs both through a format
 * string, printing null for a missing address.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class QueryForwardReqMessage extends TimedEvent
{
	public int 	forwardId;
	public String  forwardAddress;

	public QueryForwardReqMessage( int id, String address )
	{
		// The id parameter shadows the inherited field, so this. is needed here.
		this.id = 810369350;
		
		forwardId	 	 = id;
		forwardAddress = address;
		
	}
	
	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMS q mforwardreq %d %s", 
				forwardId, 
				(forwardAddress != null ? forwardAddress : "null" ) );
		
	}
	
} // end class QueryForwardReqMessage
