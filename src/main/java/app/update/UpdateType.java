package app.update;

public enum UpdateType {
    // Flexible update allow use of app while update is being done in background
    FLEXIBLE,
    // Immediate update doesn't allow use of app till update is done
    IMMEDIATE,
    /**
     * No update flow is started, and any upgrade notification is removed.
     */
    IGNORE
}
