/*
 * Contract for turning a level, tag and message into text.
 */
package app.log;

public interface LogFormatter {
    String format(int level, String tag, String msg);
}
