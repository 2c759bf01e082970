package app.smf;

import android.os.Handler;

import app.events.EventManager;

/**
 * Optionally posts an event and then sends a message to the refresh handler, if one is set.
 */
public class ProvisionNotifier {

    private static Handler handler;

    /**
     * The event is posted first and only when doNotify is true; with no handler set, the message
     * is skipped.
     */
    public static void refresh(boolean doNotify) {
        if (doNotify) {
            EventManager.getInstance().postEvent(80, null, 0, 0);
        }

        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }
}
