/*
 * Callback pair signaled when a refresh starts and when it finishes.
 */
package app.remoteconfig.listeners;

public interface RefreshCallback {
    void onRefreshStarted();
    void onRefreshFinished();
}
