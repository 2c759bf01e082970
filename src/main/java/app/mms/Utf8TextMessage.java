/*
 * Timed event wrapping a text string. Its run logs the text inside brackets, writing null in its
 * place when the text is missing.
 */
package app.mms;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class Utf8TextMessage extends TimedEvent
{	
	public String utf8Text;

	public Utf8TextMessage( String text )
	{
		id = 810369357;
		
		utf8Text = text;
		
	}

	@Override
	public void run()
	{
		DebugLog.logDebug( 
				33, 
				"text in utf-8[ %s ]", 
				utf8Text != null ? utf8Text : "null"	);			
	}
	
} // end class Utf8TextMessage
