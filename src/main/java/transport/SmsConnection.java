package transport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.logging.DebugLog;
import push.PushMessageType;
import sms.SmsMessage2;
import sms.SmsSender;

/**
 * A CoreSMS session: a TCP connection to the SMSC at config.ipAddress:port that first sends the
 * device MDN as one line, then reads one message a line ("sender body") and hands each to
 * SmsSender as a received SMS. The listener hears when the session connects, ends or fails.
 */
public class SmsConnection implements Runnable {
    private final ConnectionConfig config;
    private final String mdn;
    private final SmsListener listener;
    private final String endpoint;
    private volatile Socket socket = null;
    private volatile boolean connected = false;
    private volatile boolean shutdown = false;
    private volatile Thread thread = null;

    public SmsConnection(ConnectionConfig config, String mdn, SmsListener listener) {
        this.config = config;
        this.mdn = mdn;
        this.listener = listener;
        this.endpoint = config.ipAddress + ":" + config.port;
    }

    public synchronized void start() {
        shutdown = false;
        thread = new Thread(this, "CoreSMS " + endpoint);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, config.priority)));
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(config.ipAddress, config.port), config.timeout * 1000);
            // No read timeout: a healthy session may wait for messages for hours. Keepalive finds a
            // peer that went away silently.
            s.setKeepAlive(true);
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(mdn + "\n");
            out.flush();
            synchronized (this) {
                if (!isCurrent())
                    return;
                connected = true;
            }
            listener.onSessionConnected(endpoint, 1, mdn);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (isCurrent() && (line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space <= 0)
                    continue;
                SmsMessage2 msg = new SmsMessage2();
                msg.setType(PushMessageType.SMS);
                msg.setSender(line.substring(0, space));
                msg.setBody(line.substring(space + 1));
                SmsSender.getInstance().dispatchReceive(msg);
            }
            connected = false;
            if (isCurrent())
                listener.onSessionDisconnected(endpoint, 0, "closed", "");
        } catch (Exception e) {
            connected = false;
            DebugLog.logError(29, "CoreSMS %s: %s", endpoint, e.toString());
            if (isCurrent())
                listener.onSessionTerminated(endpoint, 0, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
        } finally {
            socket = null;
        }
    }

    /**
     * False once the session is shut down or replaced by reconnect, so a finished read loop
     * tells the listener nothing.
     */
    private boolean isCurrent() {
        return !shutdown && thread == Thread.currentThread();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public synchronized void shutdown() {
        shutdown = true;
        connected = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                DebugLog.logError(29, "CoreSMS close %s", e.toString());
            }
        }
    }

    /**
     * Drops the current socket and connects again.
     */
    public synchronized void reconnect() {
        shutdown();
        start();
    }
}
