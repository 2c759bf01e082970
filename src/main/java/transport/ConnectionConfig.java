package transport;

/**
 * Where one CoreSMS session connects (configs 1029-1032) and the priority of its thread.
 */
public class ConnectionConfig {
    public String ipAddress;
    public int port;
    /** Connect timeout, seconds. */
    public int timeout = 60;
    public int priority = Thread.NORM_PRIORITY;
}
