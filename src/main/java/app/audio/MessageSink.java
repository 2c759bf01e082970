/*
 * Single-method callback receiving one text message per log call.
 */
package app.audio;

public interface MessageSink {
  void log(String message);
}
