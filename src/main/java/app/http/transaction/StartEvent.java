/*
 * Logs the start of a request at debug level 50 when the timed event runs, showing a one-character
 * request type and the URL, or null when no URL was given.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class StartEvent extends TimedEvent
{
    public char type;
    public String url;

    public StartEvent(final char type, final String url)
    {
        this.id = 810697525;
        this.type = type;
        this.url = url;
    }

    @Override
    public void run()
    {
        String g;
        if (this.url == null) {
            g = "null";
        }
        else {
            g = this.url;
        }
        DebugLog.logDebug(50, "CM+RST start %c %s", this.type, g);
    }
}
