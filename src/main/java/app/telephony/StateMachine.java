/*
 * Base class for state machines driven by a table of four states (Active, Blocked, Dormant,
 * Inactive) and four events (Activate, Release, Request, Suspend). handleEvent looks up the entry
 * for the current state and event, moves to that entry's next state, logs the step by name, and
 * then runs its action. Report passes initialState and the active flag to the BaseStateMachine's
 * reportStatus, while Suspended calls the onIdle hook. Subclasses supply execute and getName and
 * may override onIdle, notifyState, canHandle and onTick.
 */
package app.telephony;

import app.logging.DebugLog;
import netstate.BaseStateMachine;

public abstract class StateMachine {
    /**
     * ID given to reportStatus when the machine reports; it does not set the starting state.
     */
    protected int initialState;
    /**
     * 0 Active, 1 Blocked, 2 Dormant, 3 Inactive; it selects the row of the table.
     */
    public int currentState;
    // Indexed by currentState * 4 + event
    public Transition[] transitions = new Transition[]{
            new Transition(3, 0),
            new Transition(1, 3),
            new Transition(3, 0),
            new Transition(2, 2),
            new Transition(0, 0),
            new Transition(0, 3),
            new Transition(0, 1),
            new Transition(3, 1),
            new Transition(0, 0),
            new Transition(1, 3),
            new Transition(3, 2),
            new Transition(3, 2),
            new Transition(1, 0),
            new Transition(3, 3),
            new Transition(1, 1),
            new Transition(3, 3)
    };

    /**
     * Action code (0 NoAction, 1 Report, 2 Suspended, 3 Unexpected) and the state to move to.
     */
    public class Transition {
        public int action;
        public int nextState;

        Transition(int _action, int _nextState) {
            this.action = _action;
            this.nextState = _nextState;
        }
    }

    public StateMachine(int Initialstate) {
        this.initialState = Initialstate;
        // Every machine starts Inactive, whatever argument it is given.
        this.currentState = 3;
    }


    public boolean canHandle(StatusListener listener) {
        return false;
    }

    public void onTick(BaseStateMachine module) {
    }

    public void handleEvent(int event, BaseStateMachine module) {
        int oldS = this.currentState;
        // For example, Inactive (3) with Request (2) gives index 14, whose entry moves to Blocked
        // and reports. An event outside 0 to 3 reads another state's row, or runs past the 16
        // entries and throws ArrayIndexOutOfBoundsException.
        int index = (oldS * 4) + event;
        // The state changes before the action runs, so notifyState reports isActive for the new
        // state.
        this.currentState = this.transitions[index].nextState;
        DebugLog.logDebug(12, "%s: %s + %s -> %s, %s", getName(), stateName(oldS), eventName(event), stateName(this.currentState), actionName(this.transitions[index].action));
        performAction(this.transitions[index].action, module);
    }

    public final int getInitialState() {
        return this.initialState;
    }

    public final int getCurrentState() {
        return this.currentState;
    }

    public final boolean isActive() {
        return this.currentState != 3;
    }

    protected final String actionName(int action) {
        switch (action) {
            case 0:
                return "NoAction";
            case 1:
                return "Report";
            case 2:
                return "Suspended";
            case 3:
                return "Unexpected";
            default:
                return "undef";
        }
    }

    protected final String eventName(int event) {
        switch (event) {
            case 0:
                return "Activate";
            case 1:
                return "Release";
            case 2:
                return "Request";
            case 3:
                return "Suspend";
            default:
                return "undef";
        }
    }

    protected final String stateName(int state) {
        switch (state) {
            case 0:
                return "Active";
            case 1:
                return "Blocked";
            case 2:
                return "Dormant";
            case 3:
                return "Inactive";
            default:
                return "undef";
        }
    }

    protected final void performAction(int action, BaseStateMachine contextObj) {
        switch (action) {
            case 0:
                return;
            case 1:
                notifyState(contextObj);
                break;
            case 2:
                onIdle(contextObj);
                break;
            // Unexpected (3) and unknown codes pass false to DebugLog.assertCondition.
            default:
                DebugLog.assertCondition(false);
                break;
        }
    }

    protected void onIdle(BaseStateMachine context) {
    }

    protected void notifyState(BaseStateMachine contextObj) {
        contextObj.reportStatus(this.initialState, isActive());
    }

    public abstract void execute(BaseStateMachine module);

    public abstract String getName();
}
