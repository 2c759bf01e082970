/*
 * Static logging front end. Each level method passes a stack depth and an android.util.Log
 * priority (2 VERBOSE up to 6 ERROR) to logInternal. That method prefixes the caller's
 * "(File.java:line)", formats optional arguments, and adds the process and thread ids. It then
 * always forwards the message to the planted Timber trees under tag "VVM", and writes it to logcat
 * only when the priority reaches logLevel.
 */
package app.log2;

import timber.log.Timber;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

public class VvmLog {
    /**
     * Starts at 6, so only errors reach logcat directly. The static block lowers it to 2 when a
     * debugger is attached at class load. Forwarding to Timber ignores this value.
     */
    private static int logLevel = 6;

    static {
        if (Debug.isDebuggerConnected())
            logLevel = 2;
    }

    public static void debug(String message, Object... args) {
        logInternal(1, 3, message, args);
    }

    /**
     * callerLocation(4 - depth) is used, so depth 1 picks the code that called this method, depth
     * 0 picks the frame one further out, and depth must not exceed 4 or the index turns negative.
     */
    public static void debugAt(int depth, String message, Object... args) {
        logInternal(depth, 3, message, args);
    }

    private static void sendToTree(int priority, String message) {
        timber.log.Timber.tag("VVM").log(priority, message);
    }

    public static void error(String message, Object... args) {
        logInternal(1, 6, message, args);
    }

    public static void errorAt(int depth, String message, Object... args) {
        logInternal(depth, 6, message, args);
    }

    private static String callerLocation(int depth) {
        // Frame 0 is callerLocation, 1 is logInternal, and 2 is the public level method, which
        // makes index 3 the code that called it.
        StackTraceElement[] trace = new Exception().getStackTrace();

        // Check if depth is valid to avoid ArrayIndexOutOfBoundsException
        if (depth >= trace.length) {
            return "(Unknown:0)";  // Return unknown location if the depth is too high
        }

        String fileName = trace[depth].getFileName();
        int lineNumber = trace[depth].getLineNumber();

        // Validate the fileName
        if (!TextUtils.isEmpty(fileName)) {
            // Only this branch ends with a space. With "(Unknown:0)" the message follows without a
            // gap.
            return "(" + fileName + ":" + lineNumber + ") ";
        }

        return "(Unknown:0)";  // Return unknown if fileName is empty
    }


    public static int getLogLevel() {
        return logLevel;
    }

    public static void info(String message, Object... args) {
        logInternal(1, 4, message, args);
    }

    public static void infoAt(int depth, String message, Object... args) {
        logInternal(depth, 4, message, args);
    }

    private static void logInternal(int depth, int priority, String message, Object... args) {
        String location = callerLocation(4 - depth);
        try {
            String s;
            // Without args the message is used as is, so a '%' in it is not interpreted. With
            // args, debug("%d over", 3) yields "(File.java:12) 3 over", and a bad format throws
            // into the catch below.
            if (args.length == 0) {
                s = location + message;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(location);
                stringBuilder.append(String.format(message, args));
                s = stringBuilder.toString();
            }

            // Add PID and TID
            String logMessage = String.format("%d %d %s",
                    android.os.Process.myPid(), android.os.Process.myTid(), s);

            // Forward the log to the planted trees
            sendToTree(priority, logMessage);

            // With the default level 6, debug (3) is skipped here while error (6) goes to Log.e.
            // Timber has already received both.
            if (priority >= getLogLevel())
                switch (priority) {
                    case 6:
                        Log.e("VVM", logMessage);
                        break;
                    case 5:
                        Log.w("VVM", logMessage);
                        break;
                    case 4:
                        Log.i("VVM", logMessage);
                        break;
                    case 3:
                        Log.d("VVM", logMessage);
                        break;
                    case 2:
                        Log.v("VVM", logMessage);
                        break;
                    // Only a priority outside 2 to 6 reaches this case, and the level methods in
                    // this class never pass one.
                    default:
                        Log.i("VVM", logMessage);
                        break;
                }
        } catch (Exception e) {
            // The fallback logs the unformatted message without its arguments, straight to logcat.
            Log.e("VVM", "Exception logging '" + location + message + "' " + e.getMessage());
            e.printStackTrace();
        }
    }


    public static String levelName(int level) {
        switch (level) {
            case 6:
                return "ERROR";
            case 5:
                return "WARN";
            case 4:
                return "INFO";
            case 3:
                return "DEBUG";
            case 2:
                return "VERBOSE";
            default:
                return Integer.toString(level);
        }
    }


    /**
     * The new level takes effect before the debug call. That call reaches logcat only if the level
     * is now 3 or lower, and the method always returns true.
     */
    public static boolean setLogLevel(int level) {
        logLevel = level;
        debug("setLogLevel setting log level: " + levelName(level), new Object[0]);
        return true;
    }

    public static void verbose(String message, Object... args) {
        logInternal(1, 2, message, args);
    }

    public static void verboseAt(int depth, String message, Object... args) {
        logInternal(depth, 2, message, args);
    }

    public static void warn(String message, Object... args) {
        logInternal(1, 5, message, args);
    }

    public static void warnAt(int depth, String message, Object... args) {
        logInternal(depth, 5, message, args);
    }
}
