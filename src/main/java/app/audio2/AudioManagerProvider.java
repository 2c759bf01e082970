/*
 * Lazily creates one shared instance, and on first request the system AudioManager from the
 * application context, then returns those same objects on later calls. The context passed on any
 * later getInstance call is ignored; only the first caller's context is kept.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

public class AudioManagerProvider {

    private static AudioManagerProvider instance;
    private final Context context;
    private AudioManager audioManager;

    private AudioManagerProvider(Context context) {
        this.context = context;
    }

    public static AudioManagerProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AudioManagerProvider(context);
        }
        return instance;
    }

    public AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }
}
