/*
 * Logs the end of a transaction at debug level 50 when the timed event runs, with its retry flag
 * and a description of the request. A null description is printed as an empty string.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class TransactionDoneEvent extends TimedEvent
{
    public boolean retry;
    public String uri;
    
    public TransactionDoneEvent(boolean retry, String uri)
    {
        this.id = 810697032;
        this.retry = retry;
        this.uri = uri;
    }

    @Override
    public void run()
    {
        String s = this.uri;
        Object[] objectArray = new Object[2];
        objectArray[0] = this.retry;
        if (s == null) s = "";
        objectArray[1] = s;
        DebugLog.logDebug(50, "CM+RS t-done ( retry=%b ) %s", objectArray);
    }

}
