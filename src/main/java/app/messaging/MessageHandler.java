package app.messaging;

import androidx.work.Data;

/**
 * Receives a broadcast action, with its extras as work Data, from NetworkStateMonitor. Returns
 * whether the action was handled.
 */
public interface MessageHandler {
    boolean handleMessage(String action, Data data);
}
