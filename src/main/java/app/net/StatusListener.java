package app.net;

/**
 * Receives the result of an upgrade check, on the main thread.
 */
public interface StatusListener {
    void onUpgradeStatus(UpgradeManager.UpgradeInfo info, int status);
}
