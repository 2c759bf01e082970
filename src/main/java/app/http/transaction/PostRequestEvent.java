/*
 * Logs a POST request at debug level 50 when the timed event runs: the client id and body length,
 * followed by the multipart name and value when a name was supplied. The two-argument constructor
 * leaves both multipart fields null, so only the id and length appear for it.
 */
package app.http.transaction;

import app.logging.DebugLog;
import app.logging.TimedEvent;

public class PostRequestEvent extends TimedEvent
{
    public String multipartName;
    public String multipartValue;
    public int clientId;
    public int bodyLength;

    public PostRequestEvent(final int clientId, final int bodyLength)
    {
        this.id = 810697523;
        this.clientId = clientId;
        this.bodyLength = bodyLength;
        this.multipartName = null;
        this.multipartValue = null;
    }

    public PostRequestEvent(final int clientId, final int bodyLength, final String multipartName, final String multipartValue)
    {
        this.id = 810697523;
        this.clientId = clientId;
        this.bodyLength = bodyLength;
        this.multipartName = multipartName;
        this.multipartValue = multipartValue;
    }

    @Override
    public void run()
    {
        String s = "CM+RST " + this.clientId + " post " + this.bodyLength;
        String str = "";
        // The value is added only after a name. A value without a name is not logged, and a name
        // with a null value ends in a trailing space.
        if (this.multipartName != null)
        {
            final StringBuilder sb = new StringBuilder();
            str = sb.append("Multipart ").append(this.multipartName).append(" ").toString();
            if (this.multipartValue != null) {
                str += this.multipartValue;
            }
        }
        DebugLog.logDebug(50, s + str);
    }
}
