package app.audio.callback;

/**
 * Controlling callback used to sync state onto activity level
 */
public interface PlaybackControl {
    void onPausedChanged( boolean paused );

    void onPlayerError( int extra );

    void setScreenOn( boolean on );

    void onSeekPosition( int currentPosition );

    void onDurationChanged( int duration );

    /**
     * Position that playback starts or resumes from; read each time playback begins.
     */
    int getPlaybackPos();
}
