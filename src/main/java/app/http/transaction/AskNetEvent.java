/*
 * Timed event that, when run, writes a fixed debug line saying the network is being asked for.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class AskNetEvent extends TimedEvent {
    
    public AskNetEvent() {
        id = 810697528;
    }
    
    @Override
    public void run() {
        DebugLog.logDebug(
            50,
            "CM+RST ask for net");
    }
}
