/*
 * Logs the redirect target at debug level 50 when the timed event runs, printing null in its place
 * when no location was set.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class RedirectEvent extends TimedEvent
{
    public String location;

    public RedirectEvent(final String location)
    {
        this.id = 810697527;
        this.location = location;
    }

    @Override
    public void run()
    {
        String g;
        if (this.location == null) {
            g = "null";
        }
        else {
            g = this.location;
        }
        DebugLog.logDebug(50, "CM+RST  redir to " + g);
    }
}
