/*
 * Holds one process-wide audio focus request for voice communication. getInstance creates the
 * manager on first call and caches the system AudioManager. setFocusChangeListener stores a
 * listener that requestFocus attaches to the next request it builds, so the listener must be set
 * first to take effect. requestFocus keeps the built request and returns the raw status, and
 * releaseFocus abandons whatever request is stored and then clears it.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;

public class AudioFocusManager {
    private static AudioFocusManager instance;
    private final AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Read only when requestFocus builds a request; changing it later does not alter a request
     * already made.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;

    private AudioFocusManager() {
        VvmLog.debug("SMAudioFocusManager()");
        audioManager = (AudioManager) AppApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioFocusManager getInstance() {
        if (null == instance) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    /**
     * Abandoning only when a request is stored makes repeated calls harmless. A second
     * requestFocus replaces the stored request, so only the latest one is abandoned.
     */
    public void releaseFocus() {
        VvmLog.debug("releaseFocus()");
        if (this.focusRequest != null) {
            audioManager.abandonAudioFocusRequest(this.focusRequest);
        }
        this.focusRequest = null;
    }

    /**
     * Builds a transient-gain request with voice-communication speech attributes that pauses
     * rather than ducks and accepts delayed gain. Callers must therefore handle a delayed status
     * as well as granted or failed; the status is returned unchanged after logging.
     */
    public int requestFocus() {
        String message = "requestFocus()";
        VvmLog.debug(message);
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        AudioAttributes attributes = builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes).setWillPauseWhenDucked(true).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(focusChangeListener).build();
        // Kept before requesting so releaseFocus can abandon it even when the result is failed or
        // delayed.
        this.focusRequest = focusRequest;
        int status = audioManager.requestAudioFocus(focusRequest);
        if (status != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            String statusMessage;
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                message = "requestFocus(): AudioManager.AUDIOFOCUS_REQUEST_GRANTED (1)";
                VvmLog.debug(message);
            } else if (status == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                statusMessage = "requestFocus(): AudioManager.AUDIOFOCUS_REQUEST_DELAYED (2)";
                VvmLog.debug(statusMessage);
            } else {
                statusMessage = "requestFocus(): Unexpected value " + status;
                VvmLog.debug(statusMessage);
            }
        } else {
            message = "requestFocus(): AudioManager.AUDIOFOCUS_REQUEST_FAILED (0)";
            VvmLog.debug(message);
        }

        return status;
    }

    public void setFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        String message = "setAudioFocusChangeListener(listener)";
        VvmLog.debug(message);
        this.focusChangeListener = listener;
    }
}
