/*
 * Timed event holding the response code, length, request id and body of a callback; running it
 * only writes those four values, separated by spaces, to the debug log at level 50.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class CallbackEvent extends TimedEvent {
    public int code;
    public int length;
    public int requestId;
    public String body;
    
    public CallbackEvent(int code, int length, int reqId, String body) {
        id = 810697526;
        this.code = code;
        this.length = length;
        this.requestId = reqId;
        this.body = body;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RST cb( " + code + " " + length + " " + requestId + " " + (body != null ? body : "null"));
    }
}
