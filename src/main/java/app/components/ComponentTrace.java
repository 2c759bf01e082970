package app.components;

import android.os.Trace;

/**
 * Marks a component's creation as a section of the system trace; push and pop are paired on the
 * calling thread.
 */
public final class ComponentTrace {

    /** Longest section name the system trace accepts. */
    private static final int MAX_NAME_LENGTH = 127;

    private ComponentTrace() {
    }

    public static void push(String name) {
        Trace.beginSection(name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name);
    }

    public static void pop() {
        Trace.endSection();
    }
}
