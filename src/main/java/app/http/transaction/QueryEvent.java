/*
 * Timed event recording a queued get for one key; running it logs the key, or the text null when
 * the key is absent.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class QueryEvent extends TimedEvent {
    
    public String key;
    
    public QueryEvent(String key) {
        id = 810697025;
        this.key = key;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RS q get %s",
            key != null ? key : "null");
    }
}
