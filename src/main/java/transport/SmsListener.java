package transport;

/**
 * Told of the life of a CoreSMS session; the messages themselves reach SmsSender.
 */
public interface SmsListener {
    void onSessionConnected(String endpoint, int state, String message);

    void onSessionDisconnected(String endpoint, int state, String reason, String message);

    void onSessionTerminated(String endpoint, int state, String reason, String message);
}
