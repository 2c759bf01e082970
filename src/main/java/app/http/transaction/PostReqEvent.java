/*
 * Timed event recording a queued post request: its string id, a count and the body. Running it
 * formats all three into one debug line.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class PostReqEvent extends TimedEvent {
    
    public String requestId;
    public int requestCount;
    public String requestBody;
    
    public PostReqEvent(String reqId, int reqCount, String reqBody) {
        id = 810697026;
        this.requestId = reqId;
        this.requestCount = reqCount;
        this.requestBody = reqBody;
    }
    
    @Override
    public void run() {
        // An absent body is logged as the text null so the last %s slot always gets a string, and
        // the count is boxed for the varargs call.
        DebugLog.logDebug(
            50,
            "CM+RS q postReq %s %d %s",
            requestId,
            Integer.valueOf(requestCount),
            requestBody != null ? requestBody : "null");
    }
}
