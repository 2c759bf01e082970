/*
 * Callback for an int code and an update carrying four ints.
 */
package app.telephony;

public interface EventListener {
    void onCode(int i);

    void onUpdate(int i, int i2, int i3, int i4);
}
