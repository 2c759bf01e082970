/*
 * Callbacks for an enabled flag, a count change, an audio route result and an update of four ints.
 */
package app.telephony;

import app.audio2.AudioSwitchHelper.AudioRoute;

public interface ChangeListener {
    void onCountChanged(int count);

    void onEnabledChanged(boolean enabled);

    void onResult(AudioRoute audioRoute, boolean success);

    void onUpdate(int i, int i2, int i3, int i4);
}
