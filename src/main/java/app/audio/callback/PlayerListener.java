/*
 * Callbacks an audio player fires when its pause state, errors, status flags or playback position
 * change.
 */
package app.audio.callback;

public interface PlayerListener {
   	public void onPlaybackStateChanged( boolean pause);
   	public void onError( int extra);
   	public void onStatusChanged(int statusFlags, int duration, int currentPosition, int totalDuration);
 	public void onPositionChanged(int currentPosition);
}
