/*
 * Callback pair reporting an int error code or an int status.
 */
package app.telephony;

public interface StatusListener {
    void onError(int i);

    void onStatus(int i);
}
