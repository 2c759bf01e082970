/*
 * Logging contract for tagged messages and for leveled format arguments.
 */
package app.remoteconfig.listeners;

public interface Logger {
    void log(String tag, String message);
    void logFormatted(Object[] args, String format, int level);
}
