// Stand-in for Treessence's time stamper (Treessence is not on Maven Central): formats a time with a pattern.
package fr.bipi.tressence.common.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeStamper {
    private final SimpleDateFormat format;

    public TimeStamper(String pattern) {
        this.format = new SimpleDateFormat(pattern, Locale.US);
    }

    public synchronized String getCurrentTimeStamp(long millis) {
        return format.format(new Date(millis));
    }
}
