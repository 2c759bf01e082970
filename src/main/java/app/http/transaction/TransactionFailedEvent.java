/*
 * Logs a failed transaction at debug level 50 when the timed event runs, with its result code,
 * retry flag and a message. A null message is printed as an empty string, so the format always
 * gets three arguments.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class TransactionFailedEvent extends TimedEvent
{
    public int code;
    public boolean retry;
    public String message;
    
    public TransactionFailedEvent(int code, boolean retry, String message)
    {
        this.id = 810697031;
        this.code = code;
        this.retry = retry;
        this.message = message;
    }

    @Override
    public void run()
    {
        String msg = this.message;
        Object[] objectArray = new Object[3];
        objectArray[0] = this.code;
        objectArray[1] = this.retry;
        if (msg == null) msg = "";
        objectArray[2] = msg;
        DebugLog.logDebug(50, "CM+RS t-fail ( %d, %b ) %s", objectArray);
    }

}
