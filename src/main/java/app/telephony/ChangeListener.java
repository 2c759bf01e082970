package app.telephony;

import app.audio2.AudioSwitchHelper.AudioRoute;

/**
 * Receives count, enabled-state, audio-route result and four-int update notifications.
 */
public interface ChangeListener {
    void onCountChanged(int i);

    void onEnabledChanged(boolean z);

    void onResult(AudioRoute audioRoute, boolean z);

    void onUpdate(int i, int i2, int i3, int i4);
}
