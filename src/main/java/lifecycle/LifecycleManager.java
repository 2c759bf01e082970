package lifecycle;

import app.events.EventManager;
import device.Clock;

/**
 * Drives the app's event pump from AppWorker: start() once per process, then nextTickMs() on each
 * DO_PROCESS run until it answers a delay of 2000 ms or more.
 */
public final class LifecycleManager {

    /** Longest time one call spends on queued events before it hands back to the worker. */
    private static final long SLICE_MS = 1000L;

    private static EventManager eventManager;

    private LifecycleManager() {
    }

    public static void start() {
        eventManager = EventManager.getInstance();
    }

    /**
     * Dispatches due timers and queued events.
     * @return milliseconds until the next timer or event is due, Integer.MAX_VALUE when none is
     *         queued (AppWorker then arms no alarm)
     */
    public static long nextTickMs() {
        if (eventManager == null) {
            return Integer.MAX_VALUE;
        }
        long delay = eventManager.processUntil(Clock.nowMillis() + SLICE_MS, true);
        return Math.min(delay, Integer.MAX_VALUE);
    }
}
