/*
 * Logs a GET request at debug level 50 when the timed event runs, with its index and URL, printing
 * the word null when no URL was given.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class GetRequestEvent extends TimedEvent
{
    public int index;
    public String url;

    public GetRequestEvent(final int index, final String url)
    {
        this.id = 810697522;
        this.index = index;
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
        DebugLog.logDebug(50, "CM+RST %d get %s", this.index, g);
    }
}
