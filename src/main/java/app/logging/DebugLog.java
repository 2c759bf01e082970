/*
 * Formats app log messages, routes them to their outputs, and reports failed assertions. Each
 * public log call passes a level and a module number down to writeLog. writeLog builds a prefix
 * from the module name, the thread name and id, and the caller's source location, then formats the
 * message. It always forwards the result to Timber, and echoes it to logcat only when the level
 * passes the threshold, verbose mode is on, or the call is forced. The threshold and verbose flag
 * are static state, set by loadLogLevelSetting or setLogLevel, which also push the effective level
 * to VvmLog.
 */
package app.logging;

import timber.log.Timber;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerex.integration.app.CM_App;

import java.util.IllegalFormatConversionException;

import app.config2.Switches;
import app.config4.ConfigManager;
import app.log2.VvmLog;
import app.telephony.ModuleNames;
import metrics.VvmAnalytics;

/**
 * Functions which aid in debugging and logging. Each message is prefixed with
 * the module, the thread and the source location it came from, and is also
 * sent to the file logger.
 * The two primary tasks of this module are:
 * 		- Print traces as an aid to debugging.
 * 		- Assert something.
 */
public class DebugLog {
    /*
     * Current log level: higher values mean lower priorities
     */
    static private int logLevel = 1;
    /**
     * When true, every level reaches logcat whatever logLevel is, and VvmLog is set to
     * Log.VERBOSE; loaded from config key 1047.
     */
    private static boolean verboseEnabled = false;


    /*
     * Log levels, lower values mean higher priorities
     */
    public static final int DEBUG_LEVEL_ERROR = 1;
    public static final int DEBUG_LEVEL_WARN = 2;
    public static final int DEBUG_LEVEL_INFO = 3;
    public static final int DEBUG_LEVEL_DEBUG = 4;
    public static final int DEBUG_LEVEL_VERBOSE = 5;

    /*
     * Number of formatting errors reported so far
     */
    private static int errorCount = 0;

    /**
     * Logs an assertion failure with the caller's location.
     *
     * @param condition
     *             Condition to be checked. Failure if 'assertion' evaluates to false.
     */
    public static void assertCondition(boolean condition)
    {
        // Stack index 2 is the caller: index 0 is callerLocation and 1 is this method. Nothing is
        // thrown; a failed check only writes an error line.
        if (!condition)
            Log.e("CM_Assert", "Assertion: " + callerLocation(2));
    }

    public static void assertWithMessage(boolean condition, String message)
    {
        if (!condition)
            Log.e("CM_Assert", "Assertion: " + callerLocation(2) + " : " + message);
    }

    /**
     * DEBUG_LEVEL_INFO and any value outside 1..5 fall to the default, so mapLogLevel(3) and
     * mapLogLevel(0) both give Log.INFO.
     */
    public static int mapLogLevel(int logLevel) {
        switch (logLevel) {
            // maps a DebugLog level to an android.util.Log priority
            case DebugLog.DEBUG_LEVEL_ERROR:
                return Log.ERROR;
            case DebugLog.DEBUG_LEVEL_WARN:
                return Log.WARN;
            case DebugLog.DEBUG_LEVEL_DEBUG:
                return Log.DEBUG;
            case DebugLog.DEBUG_LEVEL_VERBOSE:
                return Log.VERBOSE;
            default:
                return Log.INFO;
        }
    }

    public static void logError(int moduleName, String format, Object... arguments) {
        logInternal(0, DebugLog.DEBUG_LEVEL_ERROR, moduleName, format, arguments);
    }

    /**
     * Every caller passes stackOffset 0, so the recorded location is the code that called the
     * public log method.
     */
    private static void logInternal(int stackOffset, int logLevel, int moduleName, String format, Object... arguments) {
        writeLog(stackOffset, false, logLevel, moduleName, format, arguments);
    }

    private static void writeLog(final int stackOffset, boolean force, final int logLevel, int moduleName, final String format, Object... arguments) {
        // Frame trace for the normal path: 0 callerLocation, 1 writeLog, 2 logInternal, 3 the
        // public log method, 4 its caller. logDebugAlways calls writeLog directly, skipping
        // logInternal, so the forced path uses depth 3.
        String location = callerLocation(force ? stackOffset + 3 : stackOffset + 4);
        String msg = "Mod:" + ModuleNames.moduleName(moduleName)+":"+Thread.currentThread().getName()+":"+Thread.currentThread().getId();
        // The caller's source file name becomes the logcat tag, or an empty string when the stack
        // is too shallow.
        final String tag = callerFileName(force ? stackOffset + 3 : stackOffset + 4);
        try {
            // With no arguments the format is used as literal text, so a '%' in it is not
            // interpreted.
            if (arguments.length != 0) {
                // a Boolean argument can lead to IllegalFormatConversionException,
                // so detect the boolean argument(s) and convert Boolean to Integer 1 or 0
                try {
                    msg = msg + location + String.format(format, arguments);
                } catch (java.util.IllegalFormatConversionException e) {
                    // Only the first five conversion errors (errorCount 0 to 4) are reported to
                    // the file log, logcat and analytics; the counter keeps counting after that.
                    if(errorCount++ < 5) {
                        String errorMsg = msg + location + "Formatting error in '" + format + "' " + e.getMessage();
                        sendToFileLogger(DebugLog.DEBUG_LEVEL_ERROR, errorMsg);
                        Log.e(tag, errorMsg);
                        VvmAnalytics.logFormatConversionException(location + format, e.getMessage());
                    }
                    boolean isBooleanArray = false;
                    for(Object arg : arguments) {
                        // check to see if there is a Boolean in the arguments. if not, don't execute this code
                        if (arg instanceof Boolean) {
                            isBooleanArray=true;
                            break;
                        }
                    }
                    // Example: format "%d" with argument true fails; the copy passes Integer 1
                    // instead and the retry prints 1. The caller's array is left as it was.
                    if(isBooleanArray) {
                        Object[] args = new Object[arguments.length];
                        for (int i = 0; i < arguments.length; i++) {
                            Object arg = arguments[i];
                            if (arg instanceof Boolean) {
                                args[i] = new Integer(((Boolean) arguments[i]).booleanValue() ? 1 : 0);
                            } else {
                                args[i] = arg;
                            }
                        }
                        try {
                            msg = msg + location + String.format(format, args);
                        } catch (java.util.IllegalFormatException e1) {
                            msg = msg + location + format; // give up, just print the entire format
                        }
                    } else {
                        msg = msg + location + format; // give up, just print the entire format
                    }
                } catch (java.util.IllegalFormatException e) {
                    msg = msg + location + format; // give up, just print the entire format
                }
            } else {
                msg = msg + location + format;
            }
            // The file logger gets every message regardless of threshold; only the logcat echo
            // below is filtered.
            sendToFileLogger(logLevel, msg);
            // Lower numbers are higher priority: with logLevel 3, errors, warnings and info reach
            // logcat while debug and verbose do not. The default of 1 lets only errors through.
            if (verboseEnabled || force || logLevel <= DebugLog.logLevel) {
                switch (logLevel) {
                    case DebugLog.DEBUG_LEVEL_ERROR:
                        Log.e(tag, msg);
                        break;
                    case DebugLog.DEBUG_LEVEL_WARN:
                        Log.w(tag, msg);
                        break;
                    case DebugLog.DEBUG_LEVEL_INFO:
                        Log.i(tag, msg);
                        break;
                    case DebugLog.DEBUG_LEVEL_DEBUG:
                        Log.d(tag, msg);
                        break;
                    case DebugLog.DEBUG_LEVEL_VERBOSE:
                        Log.v(tag, msg);
                        break;
                    default:
                        Log.i(tag, msg);
                }
            }
        } catch (Exception e) {
            // Any failure while building or emitting the message is caught here, so a log call
            // does not throw into its caller.
            e.printStackTrace();
        }
    }

    /**
     * Adds process and thread ids and logs through Timber under tag MM1 at the priority from
     * mapLogLevel, reaching whatever trees are planted, such as LogFileManager's file tree.
     */
    private static void sendToFileLogger(int logLevel, String msg) {
        //Message =  <pid> <tid> <message>
        String text = java.lang.String.format("%d %d %s",
                android.os.Process.myPid(),
                android.os.Process.myTid(),
                msg);
        timber.log.Timber.tag("MM1").log(mapLogLevel(logLevel),text);
    }

    /**
     * Logs a debug message regardless of the current log level.
     */
    public static void logDebugAlways(int moduleName, String format, Object... args) {
        // force is true, so this line reaches logcat at any threshold.
        writeLog(0, true, DebugLog.DEBUG_LEVEL_DEBUG, moduleName, format, args);
    }

    /**
     * Formats the frame at index level as "(File.java:line) " with a trailing space; returns
     * "(Unknown:0)" when the index is past the stack or the frame has no file name.
     */
    private static String callerLocation(int level) {
        StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
        if (level < stackTraceElements.length) { // Make sure level is in range
            String filename = stackTraceElements[level].getFileName();
            int lineNo = stackTraceElements[level].getLineNumber();
            if (TextUtils.isEmpty(filename) == false) {
                return "(" + filename + ":" + Integer.toString(lineNo) + ") ";
            }
        }
        return "(Unknown:0)";
    }

    public static int getMappedLogLevel() {
        return mapLogLevel(logLevel);
    }

    /**
     * Verbose when a debugger is attached or the app is debuggable; otherwise, and whenever no
     * CM_App instance exists yet, Switches.level.
     */
    public static int getTargetLogLevel() {
        if (CM_App.getInstance() != null) {
            if ((Debug.isDebuggerConnected()) || (CM_App.getInstance().isDebuggable())) {
                return DEBUG_LEVEL_VERBOSE;
            } else {
                return Switches.level;
            }
        }
        return Switches.level;
    }

    /**
     * Returns an empty string, not a placeholder, when level is out of range.
     */
    private static String callerFileName(int level) {
        StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
        if (stackTraceElements.length - 1 >= level)
            return stackTraceElements[level].getFileName();
        else
            return "";
    }

    /**
     * True only when Build.MODEL equals "sdk" exactly, case included.
     */
    public static boolean isSdkEmulator() {
        return android.os.Build.MODEL.compareTo("sdk") == 0;
    }

    public static void logInfo(int moduleName, String format, Object... arguments) {
        logInternal(0, DebugLog.DEBUG_LEVEL_INFO, moduleName, format, arguments);
    }

    public static void logDebug(int moduleName, String format, Object... arguments) {
        logInternal(0, DebugLog.DEBUG_LEVEL_DEBUG, moduleName, format, arguments);
    }

    /**
     * Logs the message followed by the value, at debug level.
     */
    public static void logValue(int moduleName, String message, long value) {
        logDebug(moduleName, "%s %d", message, value);
    }

    public static void loadLogLevelSetting()
    {
        // Before the application and its context exist this does nothing, leaving logLevel and
        // verboseEnabled unchanged.
        if (CM_App.getInstance() == null || CM_App.getInstance().getApplicationContext() == null) return;
        // Key 1031 is the key setLogLevel writes, so a level chosen there is read back here.
        int tempLogLevel = ConfigManager.getInstance().getInt(1031, 0, getTargetLogLevel());
        logLevel = tempLogLevel;
        int tempVerboseEnabled = ConfigManager.getInstance().getInt(1047, 0, 0);
        verboseEnabled = tempVerboseEnabled != 0;
        // The logged name and the VvmLog level are the effective level: Log.VERBOSE in verbose
        // mode, otherwise the mapped logLevel.
        DebugLog.logDebugAlways(23, "setLogLevel setting log level: %s", VvmLog.levelName(verboseEnabled ? Log.VERBOSE : getMappedLogLevel()));
        VvmLog.setLogLevel(!verboseEnabled ? getMappedLogLevel() : Log.VERBOSE);
    }

    public static boolean setLogLevel(int logLevel) {
        // Only 1 (error) to 5 (verbose) are accepted; setLogLevel(0) or setLogLevel(6) returns
        // false and changes nothing, in memory or stored.
        if (logLevel <= DebugLog.DEBUG_LEVEL_VERBOSE && logLevel >= DebugLog.DEBUG_LEVEL_ERROR) {
            DebugLog.logLevel = logLevel;
            ConfigManager.getInstance().putInt(1031, 0, logLevel, false);
            DebugLog.logDebugAlways(23, "setLogLevel setting log level: %s", VvmLog.levelName(verboseEnabled ? Log.VERBOSE : getMappedLogLevel()));
            VvmLog.setLogLevel(!verboseEnabled ? getMappedLogLevel() : Log.VERBOSE);
            return true;
        }
        return false;
    }

    public static void logVerbose(int moduleName, String format, Object... arguments) {
        logInternal(0, DebugLog.DEBUG_LEVEL_VERBOSE, moduleName, format, arguments);
    }

    public static void logWarn(int moduleName, String format, Object... arguments) {
        logInternal(0, DebugLog.DEBUG_LEVEL_WARN, moduleName, format, arguments);
    }
}
