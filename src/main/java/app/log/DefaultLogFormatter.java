/*
 * Singleton log formatter that builds one line per call: a timestamp, a level label, the tag, the
 * calling thread's id in parentheses, " :", the message and a newline.
 */
package app.log;

import java.util.HashMap;

import device.Clock;
import fr.bipi.tressence.common.time.TimeStamper;

public class DefaultLogFormatter implements LogFormatter {

    public static final DefaultLogFormatter INSTANCE = new DefaultLogFormatter();

    /**
     * Keyed by log level, filled once in the constructor for levels 2 to 7.
     */
    private final HashMap<Integer, String> labels = new HashMap<>();
    private TimeStamper timeFormatter;
    private Clock clock;

    private DefaultLogFormatter() {
        this.timeFormatter = new TimeStamper("");
        this.clock = Clock.getInstance();
        this.labels.put(2, "");
        this.labels.put(3, "");
        this.labels.put(4, "");
        this.labels.put(5, "");
        this.labels.put(6, "");
        this.labels.put(7, "");
    }

    @Override
    public String format(final int level, final String tag, final String msg) {
        // Uses the static Clock.nowMillis() rather than the clock field.
        String timeAndLabel = this.timeFormatter.getCurrentTimeStamp(Clock.nowMillis());
        String label = this.labels.get(level);
        // Levels outside 2–7 have no entry and get an empty label.
        if (label == null) {
            label = "";
        }
        // Example: level 4, tag "Net", thread 12, message "up" gives "<time> <label>Net(12) :
        // up\n"; a null tag is left out.
        String header = timeAndLabel + " " + label + ((tag == null) ? "" : tag) + "(";
        String threadString = String.valueOf(Thread.currentThread().getId());
        String threadAndTag = header + threadString + ") :";
        String remain = threadAndTag + " ";
        return remain + msg + "\n";
    }

    /**
     * Replaces the stamper for every later format call on the shared instance.
     */
    public void setTimeFormatter(TimeStamper timeFormatter) {
        this.timeFormatter = timeFormatter;
    }
}
