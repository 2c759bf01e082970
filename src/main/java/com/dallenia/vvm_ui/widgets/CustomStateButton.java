/*
 * Image button that shows the current audio route as an icon and also carries an integer state
 * with a change listener. A MessageSink registered with the AudioRouteManager singleton receives
 * route names and passes them to updateIcon. The button registers from its constructors,
 * unregisters when detached from the window, and registers again on attach.
 * audioListenerRegistered keeps it from being added twice. The _alt icons are chosen when
 * ThemeManager reports MODE_NIGHT_NO.
 */
package com.dallenia.vvm_ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;

import app.audio.MessageSink;

import com.dallenia.vvm_ui.R;

import androidx.core.content.ContextCompat;

import app.log2.VvmLog;

import app.ui.AudioRouteManager;
import app.ui.ThemeManager;

public class CustomStateButton extends AppCompatImageButton {

    /**
     * Called by setState only when the value actually changes, with the new value.
     */
    public interface OnStateChangeListener {
        void onStateChanged(int newState);
    }

    /**
     * Starts at 0 and changes only through setState.
     */
    private int state = 0;

    private OnStateChangeListener stateChangeListener;

    /**
     * Kept in a field so the same instance can be removed on detach and added again on attach.
     */
    private MessageSink audioDeviceListener;

    /**
     * True while audioDeviceListener is registered with the manager. setupAudioListener and
     * onAttachedToWindow set it, and onDetachedFromWindow clears it.
     */
    private boolean audioListenerRegistered;

    public CustomStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupAudioListener();
    }

    /**
     * Registers during construction, before the view is attached, so the first onAttachedToWindow
     * finds the flag set and does not add the listener again. When the manager has no route name
     * yet, the earpiece icon is shown.
     */
    private void setupAudioListener() {
        audioDeviceListener = new MessageSink() {
            @Override
            public void log(String name) {
                updateIcon(name);
            }
        };
        AudioRouteManager.getInstance().addListener(audioDeviceListener);
        audioListenerRegistered = true;
        String name = AudioRouteManager.getInstance().getName();
        if (name != null) {
            updateIcon(name);
        } else {
            updateIcon("Earpiece");
        }
    }

    /**
     * Only asks the manager to switch routes; the icon is not updated here and changes only
     * through updateIcon.
     */
    public void switchAudioDevice(Context context, boolean isRecord) {
        VvmLog.debug("switchAudioDevice(context)");
        AudioRouteManager.getInstance().switchAudioDevice(context, isRecord);
    }


    /**
     * Matches exact, case-sensitive names; any other name leaves the current image unchanged. A
     * null name throws NullPointerException from the string switch, so callers in this class pass
     * "Earpiece" in place of null.
     */
    public void updateIcon(String name) {
        switch (name) {
            case "Speaker":
                setImageResource((ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO) ? R.drawable.ic_speaker_alt : R.drawable.ic_speaker);
                VvmLog.debug("SpeakerIconSwitch: SPEAKER");
                break;
            case "Earpiece":
                setImageResource((ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO) ? R.drawable.ic_earpiece_alt : R.drawable.ic_earpiece);
                VvmLog.debug("SpeakerIconSwitch: EARPIECE");
                break;
            case "Bluetooth":
                int resourceId =
                        (ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO) ? R.drawable.ic_bluetooth_alt : R.drawable.ic_bluetooth;
                setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));
                VvmLog.debug("SpeakerIconSwitch: BLUETOOTH");
                break;
        }
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the detached button gets no route updates. Clearing the flag lets
        // onAttachedToWindow register it again.
        AudioRouteManager.getInstance().removeListener(audioDeviceListener);
        audioListenerRegistered = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!audioListenerRegistered) {
            AudioRouteManager.getInstance().addListener(audioDeviceListener);
            audioListenerRegistered = true;
            String name = AudioRouteManager.getInstance().getName();
            // Refreshes the icon from the manager's current route, since the listener was not
            // registered while the button was detached.
            updateIcon(name != null ? name : "Earpiece");
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Setting the current value again does nothing and does not call the listener.
     */
    public void setState(int newState) {
        if (state != newState) {
            state = newState;

            if (null != stateChangeListener) {
                stateChangeListener.onStateChanged(state);
            }
        }
    }

    /**
     * Does the same audio setup as the two-argument constructor.
     */
    public CustomStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupAudioListener();
    }
}
