/*
 * Abstract maker of timed events; the retry sender asks it for one when a retry starts, when its
 * queue state changes and when a delay timer is set.
 */
package app.http.transaction;

import app.logging.TimedEvent;

public abstract class EventFactory {
    public EventFactory() {
    }

    public abstract TimedEvent createEvent(int serviceType, int retryScheme, int retryCount);

    public abstract TimedEvent createRetryEvent(int serviceType, int retryVal1, int retryVal2);

    public abstract TimedEvent createTimerEvent(int serviceType, int retryDelay);
}
