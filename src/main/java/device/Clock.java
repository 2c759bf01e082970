package device;

import android.os.SystemClock;

public class Clock {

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
