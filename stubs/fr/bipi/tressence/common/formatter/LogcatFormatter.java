// Stand-in for Treessence's logcat-style line formatter: "<time> <P>/<tag>(<thread id>) : <message>".
package fr.bipi.tressence.common.formatter;

import android.util.Log;

import fr.bipi.tressence.common.time.TimeStamper;

public class LogcatFormatter {
    public static final LogcatFormatter INSTANCE = new LogcatFormatter();

    private volatile TimeStamper timeStamper = new TimeStamper("MM-dd HH:mm:ss:SSS");

    public void setTimeStamper(TimeStamper timeStamper) {
        this.timeStamper = timeStamper;
    }

    public String format(int priority, String tag, String message) {
        return timeStamper.getCurrentTimeStamp(System.currentTimeMillis()) + " " + priorityPrefix(priority)
                + (tag != null ? tag : "") + "(" + Thread.currentThread().getId() + ") : " + message + "\n";
    }

    private static String priorityPrefix(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "V/";
            case Log.DEBUG: return "D/";
            case Log.INFO: return "I/";
            case Log.WARN: return "W/";
            case Log.ERROR: return "E/";
            case Log.ASSERT: return "WTF/";
            default: return "";
        }
    }
}
