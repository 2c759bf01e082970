/*
 * Timed event holding a send id, a count and an address; its run logs them on one debug line.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class QuerySendReqMessage extends TimedEvent
{
	public int		sendId;
	public int		sendCount;
	public String  sendAddress;
	
	public QuerySendReqMessage( int ID, int count, String  address)
	{
		id = 810369346;
		
		sendId	     = ID;
		sendCount  = count;
		sendAddress  = address;		
	}
	
	@Override
	public void run()
	{
		// The second number logged is sendId + sendCount, not the count itself; for example, id 10
		// and count 3 log 13.
		DebugLog.logDebug( 
				33, 
				"CM+MMS q msendreq %d %d %s", 
				sendId, 
				(sendId + sendCount), 
				sendAddress != null ? sendAddress : "null" );
	}
	
} // end class QuerySendReqMessage
