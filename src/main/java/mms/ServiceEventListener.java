package mms;

/**
 * Receives the UI events that VoicemailService and VttService raise (a new vnote, a folder
 * change, a subscription state) with two numeric params and an optional object.
 */
public interface ServiceEventListener {
    /**
     * Returns whether the event was handled.
     */
    boolean onServiceEvent(int event, long param1, long param2, Object data);
}
