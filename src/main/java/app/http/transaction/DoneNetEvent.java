/*
 * Timed event that, when run, writes a fixed debug line saying the network is no longer needed.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class DoneNetEvent extends TimedEvent {
    
    public DoneNetEvent() {
        id = 810697529;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RST done with net");
    }
}
