/*
 * Contract for a named component that adds and removes MessageSink listeners.
 */
package app.audio;

public interface PlayerControl {

    String getName();
    void addListener(MessageSink listener);
    void removeListener(MessageSink listener);
}
