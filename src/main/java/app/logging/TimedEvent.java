package app.logging;

import app.config2.Switches;

import java.util.Vector;

/**
 * Base class for events which are either run immediately or queued
 * with a timestamp while the dispatcher is running.
 */
public abstract class TimedEvent {
    /**
     * enqueue replaces a zero timestamp with the current time in milliseconds, so queued events
     * always carry an absolute time.
     */
    protected long           timestamp;   /* Time stamp of event, when it was
                                             * posted if timestamp is zero, else when
                                             * event should be posted.
                                             */
    protected int            id;  /* Identifier of the event */

    static Vector<Object> history = new Vector<Object>();
    /**
     * enqueue synchronizes on queue, so it must exist before running becomes nonzero.
     */
    static Vector<TimedEvent> queue = null;
    static int running;                // Thread is running

    // Timed Event implementation functions
    public abstract void run();


    /** Enqueues the event and runs it immediately
     *
     * @param event
     */
    public static void post(TimedEvent event)
    {
        enqueue(0, event);
        event.run();
    }


    /** Enqueues an event for execution in the Event Dispatcher
     *
     * @param timestamp - time when event should be posted, or 0 for now
     * @param event
     */
    public static void enqueue(long timestamp, TimedEvent event)
    {
        // only queue while running
        if (0 == running) {
            return;
        }

        // Set the timestamp to be when this TimedEvent should be dispatched - now
        // (if 0), or the given time
        // passed in as absolute time
        if (0 == timestamp) {
            timestamp = System.currentTimeMillis();
        }
        event.timestamp = timestamp;

        synchronized (queue) {

            queue.addElement(event);
            // Wakes any thread waiting on the queue.
            queue.notifyAll();

        }
    }

    public static boolean isDebugging() {
        // With DEBUG_LOCAL false, this always returns false.
        boolean DEBUG_LOCAL = false;

        return (DEBUG_LOCAL && Switches.primaryFlag);
    }
}
