/*
 * Callback receiving stream type with max, current and minimum volume, plus a level.
 */
package app.audio;

public interface VolumeListener {
    void update(int streamType, int maxVolume, int currentVolume, int min);
    void setLevel(int level);
}
