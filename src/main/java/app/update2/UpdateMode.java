/*
 * How the update is offered, or ignored.
 */
package app.update2;

public enum UpdateMode {
    FLEXIBLE,
    IMMEDIATE,
    IGNORE,
}
