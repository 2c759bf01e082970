package app.events;

/**
 * A service started by StartupManager from its slot: prepare() runs in the first pass over the
 * slots, execute() in the second. Each calls StartupManager.runNextStep() when it is done.
 */
public interface EventListener2 {
    void prepare();

    void execute();
}
