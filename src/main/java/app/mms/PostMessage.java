/*
 * Timed event holding a post id, a size and a flag. Its run logs all three on one debug line, with
 * the id ahead of the word post.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class PostMessage extends TimedEvent
{		
	public int 	postId;
	public int		postSize;
	public int 	postFlag;			
	
	public PostMessage ( int ID, int size, int flag)
	{
		id = 810369843;
		
		postId 		= ID;
		postSize 	= size;
		postFlag	= flag;
		
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"CM+MMT " + postId + " post " + postSize + " " + postFlag);
		
	}
	
} // end class
