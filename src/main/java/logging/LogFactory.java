package logging;

import app.log2.VvmLog;

/**
 * The logger of the OMTP engine's classes; it writes through VvmLog.
 */
public final class LogFactory {

    private static final LogFactory INSTANCE = new LogFactory();

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        VvmLog.info("%s", message);
    }

    public void log(String message, Throwable e) {
        VvmLog.error("%s %s", message, String.valueOf(e));
    }

    public void debug(String format, Object... args) {
        VvmLog.debug(format, args);
    }

    public void warn(String format, Object... args) {
        VvmLog.warn(format, args);
    }

    public void error(String format, Object... args) {
        VvmLog.error(format, args);
    }
}
