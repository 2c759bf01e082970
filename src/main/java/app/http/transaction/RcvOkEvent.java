/*
 * Timed event holding a sequence number and a count for a receive-ok; running it writes both,
 * separated by a space, to the debug log.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class RcvOkEvent extends TimedEvent {
    
    public int sequence;
    public int count;
    
    public RcvOkEvent(int sequence, int count) {
        id = 810697029;
        this.sequence = sequence;
        this.count = count;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RS >rcvOk " + sequence + " " + count);
    }
}
