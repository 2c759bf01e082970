package app.events;

/**
* Implemented by objects that receive events posted through
* EventManager.postEvent().
*/
public interface EventListener {

    /**
    * The callback this object gets when a posted event is received.
    *
    * @param event User defined int representing the event code
    * @param flags Information about the event
    * @param userData Object reference of data to accompany the event
    * @param arg1 integer representing additional data - use is determined by user
    * @param arg2 integer representing additional data - use is determined by user
    */
    public abstract void onEvent(int event, int flags, Object userData, int arg1, int arg2);
}
