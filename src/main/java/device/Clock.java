package device;

import android.os.SystemClock;

public class Clock {
    private static final Clock instance = new Clock();

    /**
     * Returns the shared clock.
     */
    public static Clock getInstance() { return instance; }

    /**
     * Returns the current time in milliseconds since January 1, 1970.
     */
    public static long nowMillis() { return System.currentTimeMillis(); }

    /**
     * Returns {@link SystemClock#elapsedRealtime} in milliseconds.
     *
     * @return elapsed realtime in milliseconds
     */
    public static long getElapsedRealtime() { return SystemClock.elapsedRealtime(); }

    /**
     * Returns the current time in seconds since January 1, 1970 (also known as Epoch time)
     *
     * @return Current Epoch time in seconds
     */
    public static long getCurrentTimeSeconds() { return System.currentTimeMillis() / 1000L; }
}
