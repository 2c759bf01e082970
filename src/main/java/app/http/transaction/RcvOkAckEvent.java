/*
 * Timed event holding an acknowledged sequence number; running it writes that number to the debug
 * log after a receive-ok marker.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class RcvOkAckEvent extends TimedEvent {
    
    public int ackSequence;
    
    public RcvOkAckEvent(int ackSequence) {
        id = 810697030;
        this.ackSequence = ackSequence;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RS <rcvOk " + ackSequence);
    }
}
