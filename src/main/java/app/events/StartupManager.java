/*
 * Drives a two-pass startup over up to ten slots using EventManager events: the first pass calls
 * prepare on each filled slot in index order, the second calls execute on each, one slot per
 * posted event. It listens on the whole startup group, and each step moves on only when
 * runNextStep is called again, which onEvent does itself just for STEP_INIT.
 */
package app.events;

import app.logging.DebugLog;

public class StartupManager implements EventListener {
    
    private static StartupManager instance = null;
    private static EventManager eventManager;

    /**
     * Slot holders indexed 0 to 9, with null entries skipped; slot is the cursor into them and
     * phase is 0 while preparing and 1 while executing.
     */
    EventListener2[] slots;
    int slot;
    boolean started;
    int phase;

    // build slots.
    private StartupManager() { 
        this.slots = new EventListener2[10];  
        for (int i = 0; i < 10; ++i)
            this.slots[i] = null;
    }

    /**
    * Retrieves a reference to the StartupManager singleton.
    */
    public static StartupManager getInstance() {

        if (instance == null) {
            DebugLog.logDebug(1,  "Creating CM_StartupManager instance");
            instance = new StartupManager();
        }
        return instance;
    }

    /**
    * Fire next event to continue the static initialize slot by slot
    */
    public void runNextStep() {

        // walk past the NULL slots.
        while (this.slot < 10 && this.slots[this.slot] == null) {
            ++this.slot;
        }
        
        // Example with slots 2 and 5 filled: phase 0 posts STEP_NEXT for 2, then for 5, then sees
        // slot 10, rewinds to 0, enters phase 1 and posts STEP_INIT, which leads to STEP_RUN for 2
        // and 5 and finally stop.
        switch (this.phase) {
        case 0: // prepare phase
            if (this.slot < 10) {
                eventManager.postEvent(StartupStep.STEP_NEXT, null, 0, 0);
            } else {
                this.slot = 0;
                this.phase = 1;
                eventManager.postEvent(StartupStep.STEP_INIT,  null, 0, 0);            
            }
            break;
            
        case 1: // execute phase
            if (this.slot < 10) {
                eventManager.postEvent(StartupStep.STEP_RUN, null, 0, 0);
            } else {
                // completed.
                stop();
            }
            break;
            
        default:
            DebugLog.assertCondition(false);
            break;
        }
    }

    public void start() {
        eventManager = EventManager.getInstance();
        this.slot = 0;
        this.started = false;
        this.phase = 0;
        
        // STEP_START is the bare group base, so the group match in EventManager delivers every
        // startup-group event, including STEP_INIT, STEP_NEXT and STEP_RUN, to this listener.
        eventManager.registerListener(StartupStep.STEP_START, this);
        requestStart();
    }

    public void stop() {
        if (eventManager != null) {
            eventManager.unregisterListener(StartupStep.STEP_START, this);
            eventManager = null;
        }
    }
    
    /**
     * slot must be 0 to 9; a slot set after the cursor has passed it is not visited in that pass.
     */
    public void setSlot(EventListener2 listener, int slot) {        
        this.slots[slot] = listener;
    }

    /**
    * Trigger startup step event, only be called once to init the sequence.
    */
    public void requestStart() {

        // started makes repeat calls harmless; start clears it, so only start can begin a new run.
        if (!this.started) { 
            this.started = true;
            eventManager.postEvent(StartupStep.STEP_INIT,  null, 0, 0);
        }
    }

    /**
    * Receive and execute step event
    * 
    * For normal registered controller in slot
    */ 
    @Override
    public void onEvent(int eventId, int flags, Object userData, int arg1, int arg2) {
        if (eventId == StartupStep.STEP_INIT) {
            runNextStep();
        } else if (eventId == StartupStep.STEP_NEXT) {
            // The cursor advances before prepare or execute runs, so a runNextStep call from
            // inside the slot sees the next index.
            this.slots[this.slot++].prepare();
        } else if (eventId == StartupStep.STEP_RUN) {
            this.slots[this.slot++].execute();
        }
    }
    
    /**
    initialization events.
    */
    protected final static class StartupStep {
        /**
         * All four ids share group 40, the StartupManager entry in EventManager.groupNames; the
         * low 16 bits tell the steps apart.
         */
        public final static int STEP_START = EventManager.groupBase(40);
        public final static int STEP_INIT = EventManager.makeEventId(40,1);
        public final static int STEP_NEXT = EventManager.makeEventId(40,2);
        public final static int STEP_RUN = EventManager.makeEventId(40,3);
    }
}
