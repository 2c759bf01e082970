/*
 * Runs a NetworkStatus session of one type on the main looper and forwards its status and error
 * callbacks to an optional listener. start and stop each post a Runnable to the main thread, so
 * the session is created, replaced and cleared only there. A new start stops any earlier session
 * first. startWithListener sets the listener before starting.
 */
package app.device2;

import android.os.Handler;

import app.logging.DebugLog;
import app.telephony.StatusListener;
import com.lanrerex.integration.app.CM_App;
import netstate.NetworkMonitor;
import netstate.NetworkStatus;

/*
 * A network request.
 */

public class NetRequest {
    int type;
    /**
     * Set only by startWithListener; while it is null, callbacks are dropped.
     */
    StatusListener listener;
    NetworkStatus session;

    public NetRequest(int type) {
        this.type = type;
    }

    /**
     * Returns true once the runnable is posted, before the session actually starts; it returns
     * false only if building or posting throws.
     */
    public boolean start() {
        Handler           handler = new Handler(CM_App.getInstance().getMainLooper());
        StartRequest      request;

        DebugLog.assertCondition(true);

        try {
            request = new StartRequest();
            handler.post(request);
        } catch (Exception e) {
            DebugLog.logError(0x05, "SM_NetRequest " + e);

            return false;
        }

        return true;
    }

    public boolean startWithListener(StatusListener listener) {
        boolean result;

        this.listener = listener;
        // Because of short-circuiting, start is not called when NetworkMonitor.getInstance() is
        // null, but the listener is still assigned.
        result        = ((NetworkMonitor.getInstance()) != null) && start() ? true : false;

        return result;
    }

    public void stop() {
        Handler           handler = new Handler(CM_App.getInstance().getMainLooper());
        StopRequest       request;

        DebugLog.assertCondition(true);

        try {
            request = new StopRequest();
            handler.post(request);
        } catch (Exception e) {
            DebugLog.logError(0x05, "SM_NetRequest " + e);
        }
    }

    /**
     * The runnable itself is the listener given to NetworkStatus, so each callback reads the
     * listener field at the moment it fires.
     */
    private class StartRequest implements Runnable, StatusListener {
        public void run() {
            if (session != null) {
                session.stop();
            }
            session = new NetworkStatus();
            session.start(this, type);
        }

        public void onStatus(int status) {
            if (listener != null) {
                listener.onStatus(status);
            }
        }

        public void onError(int error) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    private class StopRequest implements Runnable {
        public void run() {
            // The null check makes a second stop, or a stop before any start, do nothing.
            if (session != null) {
                session.stop();
                session = null;
            }
        }
    }
}
