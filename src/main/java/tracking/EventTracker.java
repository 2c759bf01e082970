package tracking;

import android.os.SystemClock;

import app.log2.VvmLog;

/**
 * Records the app's start-up traces and events in the log, with the time that timed steps take.
 */
public final class EventTracker {

    private static String trace = "app";
    private static long timingStart;

    private EventTracker() {
    }

    public static synchronized void start() {
        startTrace("app");
    }

    public static synchronized void startTrace(String name) {
        trace = name;
        VvmLog.debug("EventTracker: trace %s started", name);
    }

    public static synchronized void startTiming() {
        timingStart = SystemClock.elapsedRealtime();
    }

    public static synchronized void stopTiming() {
        VvmLog.debug("EventTracker: %s took %d ms", trace, SystemClock.elapsedRealtime() - timingStart);
    }

    public static void trackEvent(String event) {
        VvmLog.debug("EventTracker: %s / %s", trace, event);
    }

    public static synchronized void clear() {
        trace = "app";
        timingStart = 0;
    }
}
