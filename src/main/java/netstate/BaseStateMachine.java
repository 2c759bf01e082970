/*
 * Drives a four-state network availability machine for one phone id from a table of action and
 * next-state pairs, with twelve prioritized handler slots deciding which blocker is active.
 * Requesters call requestStop, requestSuspend or the release methods, which consult the slots and
 * then call transition. transition indexes the table, updates currentState, runs the action
 * through dispatch and pushes the current code to every observer. TimerAction feeds an expiry back
 * as call_TimerFired, while NotifyAction removes the network-state listener 30 seconds after the
 * last pending request leaves. Subclasses fill the slots in init and must call resetStates before
 * any timer action runs.
 */
package netstate;

import java.util.Vector;

import app.device2.AirplaneModeBlocker;
import app.device2.EmergencyBlocker;
import app.device2.NetworkStateMonitor;
import app.device2.NoSignalStep;
import app.device2.ValidateDeviceBlocker;
import app.events.EventListener;
import app.events.EventManager;
import app.logging.DebugLog;
import app.messaging.MessageHandler;
import app.telephony.StatusListener;
import app.telephony.StateMachine;

/**
 * Subclasses supply the slot contents, isAllowed, canHandle and init; table lookup, slot scanning
 * and action dispatch are final here, so every machine follows the same transition rules.
 */
public abstract class BaseStateMachine implements MessageHandler
{
  /**
   * Machine states, used as the row of transitionTable; stateNames must keep the same order for
   * logging.
   */
  protected static final int state_Available = 0;
  protected static final int state_Deactivate = 1;
  protected static final int state_Suspended = 2;
  protected static final int state_Unavailable = 3;
  private static final String[] stateNames = {"Available", "Deactivate", "Suspended", "Unavailable"};
  /**
   * Events, used as the column (0..7) of transitionTable; callNames must keep this order.
   */
  protected static final int call_Activated = 0;
  protected static final int call_BlockNow = 1;
  protected static final int call_DelayedBlock = 2;
  protected static final int call_NoBlocks = 3;
  protected static final int call_Shutdown = 4;
  protected static final int call_SocketsClosed = 5;
  protected static final int call_Suspend = 6;
  protected static final int call_TimerFired = 7;
  private static final String[] callNames = {"Activated", "BlockNow", "DelayedBlock", "NoBlocks", "Shutdown", "SocketsClosed", "Suspend", "TimerFired"};
  /**
   * Actions stored in transitionTable and run by dispatch; actionNames follows this order.
   * notif_Unexpected has no case in dispatch and reaches its default assertion.
   */
  protected static final int notif_CloseNetwork = 0;
  protected static final int notif_CloseUc = 1;
  protected static final int notif_LastBlocker = 2;
  protected static final int notif_NoAction = 3;
  protected static final int notif_RestartTimer = 4;
  protected static final int notif_StartTimer = 5;
  protected static final int notif_StopTimer = 6;
  protected static final int notif_StopTimerClose = 7;
  protected static final int notif_StopTimerCloseUc = 8;
  protected static final int notif_StopTimerLast = 9;
  protected static final int notif_StopTimerUc = 10;
  protected static final int notif_UnavailComplete = 11;
  protected static final int notif_Unexpected = 12;
  private static final String[] actionNames = {"CloseNetwork", "CloseUc", "LastBlocker", "NoAction", "RestartTimer", "StartTimer", "StopTimer", "StopTimerClose", "StopTimerCloseUc", "StopTimerLast", "StopTimerUc", "UnavailComplete", "Unexpected"};
  // Number of state handler slots
  protected static final int max_Handler = 12;
  /**
   * One of the state_ constants; only transition and resetStates change it.
   */
  protected int currentState;
  /**
   * Turns a timer expiry into call_TimerFired; created by rebuildHandlers, so it is null until
   * resetStates first runs.
   */
  protected TimerAction stateHandler;
  /**
   * A lower index means higher priority, and a handler whose getCurrentState() is 0 counts as
   * active.
   */
  protected StateMachine[] stateHandlers;
  /**
   * Requests added by registerRequest; when this list empties, the delayed listener removal is
   * scheduled.
   */
  protected Vector<StateRequest> pendingObservers;
  /**
   * Requests told the current code after every transition via notifyObservers.
   */
  protected Vector<StateRequest> observers;
  protected int phoneId;
  /**
   * True from the first registerRequest until NotifyAction expires, so the reset and listener
   * registration happen once per registration period.
   */
  protected boolean notificationPending;
  protected AirplaneModeBlocker airplaneController;
  protected NoSignalStep connectivityController;
  protected EmergencyBlocker serviceController;
  protected ValidateDeviceBlocker validateDeviceBlocker;
  protected NotifyAction notifier;
  protected NetworkMonitor radioInterface;
  /**
   * Indexed as state * 8 + event; each entry gives the action to dispatch and the state to enter.
   */
  public Transition[] transitionTable;

  /**
   * Worked example: in Deactivate (1), NoBlocks (3) reads entry 1 * 8 + 3 = 11, which stops the
   * timer, runs LastBlocker and returns to Available. Rows follow the state_ order and columns the
   * call_ order, so reordering either set of constants breaks the lookup. The notifier registers
   * with the event manager here, while the timer is created on the first resetStates.
   */
  protected BaseStateMachine(int id)
  {
    // 8 events per state, indexed by state * 8 + event
    this.transitionTable = new Transition[] {
        new Transition(notif_Unexpected, state_Available), new Transition(notif_CloseUc, state_Unavailable), new Transition(notif_StartTimer, state_Deactivate), new Transition(notif_Unexpected, state_Available), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_NoAction, state_Available), new Transition(notif_NoAction, state_Suspended), new Transition(notif_Unexpected, state_Available),
        new Transition(notif_NoAction, state_Deactivate), new Transition(notif_StopTimerCloseUc, state_Unavailable), new Transition(notif_RestartTimer, state_Deactivate), new Transition(notif_StopTimerLast, state_Available), new Transition(notif_StopTimerCloseUc, state_Unavailable), new Transition(notif_StopTimerUc, state_Unavailable), new Transition(notif_StopTimer, state_Suspended), new Transition(notif_CloseUc, state_Unavailable),
        new Transition(notif_CloseUc, state_Unavailable), new Transition(notif_CloseUc, state_Unavailable), new Transition(notif_StartTimer, state_Deactivate), new Transition(notif_LastBlocker, state_Available), new Transition(notif_CloseUc, state_Unavailable), new Transition(notif_NoAction, state_Suspended), new Transition(notif_Unexpected, state_Suspended), new Transition(notif_Unexpected, state_Suspended),
        new Transition(notif_NoAction, state_Unavailable), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_LastBlocker, state_Available), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_NoAction, state_Unavailable), new Transition(notif_Unexpected, state_Unavailable)};
    this.phoneId = id;
    this.currentState = state_Available;
    this.stateHandlers = new StateMachine[max_Handler];
    this.observers = new Vector<StateRequest>();
    this.pendingObservers = new Vector<StateRequest>();
    this.radioInterface = NetworkMonitor.getInstance();
    this.notifier = new NotifyAction(this);
    this.notificationPending = false;
  }
  /* Public interface */
  /**
   * Returns the state code of the first active handler.
   */
  public final int getCurrentCode()
  {
    // firstAvailable returns max_Handler when no slot is active, which gives code 0; otherwise the
    // code is the active handler's initial state.
    int id = this.firstAvailable(0);
    if((id < max_Handler) && (this.stateHandlers[id] != null))
    {
      return this.stateHandlers[id].getInitialState();
    }
    if( max_Handler == id)
    {
      return 0;
    }
    return 121;
  }

  public final int getNextCode()
  {
    // Looks for the next active slot after the first one; with no active slot, the inner call
    // gives 12, the outer search starts at 13 and also yields 12, so the result is 0.
    int id = this.firstAvailable(this.firstAvailable(0)+1);
    if((id < max_Handler) && (this.stateHandlers[id] != null))
    {
      return this.stateHandlers[id].getInitialState();
    }
    if( max_Handler == id)
    {
      return 0;
    }
    return 121;
  }

  public final int getState()
  {
    return this.currentState;
  }

  public final int getPhoneId()
  {
    return this.phoneId;
  }

  protected final String stateName(int state)
  {
    // Out-of-range values log as undef instead of throwing, since transition logs every step
    // through these helpers.
    String result = "undef";
    if((state >= 0) && (state < stateNames.length))
    {
      result = stateNames[state];
    }
    return result;
  }

  protected final String eventName(int ev)
  {
    String result = "undef";
    if((ev >= 0) && (ev < callNames.length))
    {
      result = callNames[ev];
    }
    return result;
  }

  protected final String actionName(int act)
  {
    String result = "undef";
    if((act >= 0) && (act < actionNames.length))
    {
      result = actionNames[act];
    }
    return result;
  }

  private void rebuildHandlers()
  {
    // The TimerAction is built once; each reset cancels its pending timer.
    if(this.stateHandler == null)
    {
      this.stateHandler = new TimerAction(this);
    }
    else
    {
      this.stateHandler.cancel();
    }
    // Runs after stateHandler exists and has been cancelled, so every filled slot is re-executed
    // against a cleared timer; empty slots are skipped.
    for(int i = 0; i < max_Handler; i++)
    {
      if(this.stateHandlers[i] != null)
      {
        this.stateHandlers[i].execute(this);
      }
    }
  }

  protected void resetStates(boolean connected)
  {
    // Every filled slot is set to 3, which firstAvailable does not treat as active, so after this
    // loop no handler is active.
    for(int i = 0; i < max_Handler; i++)
    {
      if(this.stateHandlers[i] != null)
      {
        this.stateHandlers[i].currentState = 3;
      }
    }
    this.currentState = BaseStateMachine.state_Available;
    // With connected true and slot 0 filled, the machine starts in Unavailable with slot 0 active;
    // otherwise it starts in Available with none active. rebuildHandlers runs last so execute sees
    // the reset states.
    if(this.stateHandlers[0] != null)
    {
      if(connected)
      {
        // First handler becomes active
        this.stateHandlers[0].currentState = 0;
        this.currentState = BaseStateMachine.state_Unavailable;
      }
    }
    this.rebuildHandlers();
  }

  /* Requesters interaction */
  public void reportStatus(int statusCode, boolean on)
  {
    // Sends radio event 11 when on and 12 when off, tagged with this machine's phone id.
    if(on)
    {
      this.radioInterface.sendRadioEvent(11, phoneId, statusCode);
    }
    else
    {
      this.radioInterface.sendRadioEvent(12, phoneId, statusCode);
    }
  }
  public final void requestSuspend(StateMachine requestor)
  {
    // Accepted when the state is Available or the requestor outranks the active handler;
    // isBlockedBy runs only when the state is not Available, and it also sends event 3 to the
    // displaced handler. Accepted requestors get event 0 before the Suspend transition, refused
    // ones get event 2.
    if((this.getState() == BaseStateMachine.state_Available)
        || this.isBlockedBy(requestor))
    {
      requestor.handleEvent(0, this);
      this.transitionTo(BaseStateMachine.call_Suspend);
    }
    else
    {
      requestor.handleEvent(2, this);
    }
  }

  public final void requestStop(StateMachine requestor, int code)
  {
    // Captured before any transition, so the closing onTick check reflects the state the request
    // arrived in, not the one it produced.
    int currentState = this.getState();
    if((currentState == BaseStateMachine.state_Available)
        || this.isBlockedBy(requestor))
    {
      requestor.handleEvent(0, this);
      // Code 0 blocks at once; any other code travels as seconds in a StateMessage, which
      // DelayedBlock hands to onStartTimer. For example, from Available a code of 30 moves to
      // Deactivate and schedules the timer for 30 seconds.
      if(code == 0)
      {
        this.transitionTo(BaseStateMachine.call_BlockNow);
      }
      else
      {
        StateMessage st = new StateMessage(code);
        this.transition(BaseStateMachine.call_DelayedBlock, st);
      }
    }
    else
    {
      requestor.handleEvent(2, this);
    }
    // A requestor arriving while Unavailable gets a tick whether or not it was accepted.
    if(BaseStateMachine.state_Unavailable == currentState)
    {
      requestor.onTick(this);
    }
  }

  public void notifyObservers()
  {
    // Runs after every transition via onStateChanged, so observers see the code of the first
    // active handler after the action has run.
    for(int i = 0; i < this.observers.size(); i++)
    {
      this.observers.elementAt(i).onStateChanged(this, this.getCurrentCode());
    }
  }

  public void notifyPending()
  {
    // Sends radio event 13 for this phone, then makes this machine the active one for every
    // pending request through setActiveState.
    NetworkMonitor.getInstance().sendRadioEvent(13, this.phoneId, 0);
    for(int i = 0; i < this.pendingObservers.size(); i++)
    {
      this.pendingObservers.elementAt(i).setActiveState(this);
    }
  }

  public void registerRequest(StateRequest controller)
  {
    // Cancels a pending delayed unregister, so a request arriving within the 30-second window
    // keeps the existing listener and skips the reset.
    this.notifier.cancel();
    // If not in list, add
    boolean found = false;
    // Compared by identity, so the same request object is kept once.
    for(int i = this.pendingObservers.size()-1; i >=0; i--)
    {
      if(this.pendingObservers.elementAt(i) == controller)
      {
        found = true;
        break;
      }
    }
    if(!found)
    {
      this.pendingObservers.addElement(controller);
    }
    // Only the first registration of a period resets the handlers, with connected false so none
    // starts active, and registers with NetworkStateMonitor using 15.
    if(this.notificationPending == false)
    {
      this.notificationPending = true;
      this.resetStates(false);

      // Register for network state events
      NetworkStateMonitor.getInstance().addListener(15, this);
    }
  }

  public void unregisterRequest(StateRequest controller)
  {
    for(int i = this.pendingObservers.size()-1; i >=0; i--)
    {
      if(this.pendingObservers.elementAt(i) == controller)
      {
        this.pendingObservers.remove(i);
        break;
      }
    }

    // Only removing the last request schedules NotifyAction; an unknown request still schedules it
    // when the list is already empty.
    if(this.pendingObservers.size() == 0)
    {
      // Unregister from network state events after a delay
      this.notifier.schedule(30);
    }
  }

  public int addObserver(StateRequest controller)
  {
    int i;
    StateRequest up;
    // Identity search from the end; i drops below zero only when the request was not found, and
    // only then is it appended. The current code is returned either way so the caller can seed its
    // state.
    for(i = observers.size() -1; i >= 0; i--)
    {
      up = this.observers.elementAt(i);
      if(up == controller)
      {
        break;
      }
    }
    if(i < 0)
    {
      this.observers.addElement(controller);
    }
    return this.getCurrentCode();
  }

  public void onStateChanged()
  {
    this.notifyObservers();
  }

  public void removeObserver(StateRequest controller)
  {
    int i;
    StateRequest up;
    // Removes at most one matching entry; an unknown request is ignored.
    for(i = this.observers.size()-1; i >= 0; i--)
    {
      up = this.observers.elementAt(i);
      if(up == controller)
      {
        this.observers.remove(i);
        break;
      }
    }
  }

  /* Initialization */
  public final void setStateHandler(StateMachine handler,
      int stateHandlerId)
  {
    DebugLog.assertCondition(
        (stateHandlerId >= 0) && (stateHandlerId <= max_Handler));
    // The slot index is the handler's priority; a handler already in the slot is replaced.
    this.stateHandlers[stateHandlerId] = handler;
  }

  public final void releaseHandler(StateMachine handler)
  {
    // Read before event 1 is sent, so the branch below depends on whether the handler was active
    // when release began.
    int initState = handler.getCurrentState();
    // If handler is active - set it down
    handler.handleEvent(1, this);
    //If it was active - make transition upwards
    if(initState == 0)
    {
      int oldId = this.indexOf(handler);
      DebugLog.assertCondition(oldId < max_Handler);

      // Find first active alternative
      for(int i = oldId + 1; i < max_Handler; i++)
      {
        if((this.stateHandlers[i] != null) && this.stateHandlers[i].isActive())
        {
          this.stateHandlers[i].handleEvent(0, this);
          return;
        }
      }
      // No replacement found: NoBlocks goes to the table with a message naming the released
      // handler; from Deactivate, for example, it stops the timer and returns to Available.
      StateMessage msg = new StateMessage(handler);
      this.transition(call_NoBlocks, msg);
    }

  }

  public final void releaseHandlerSuspend(StateMachine handler)
  {
    int initState = handler.getCurrentState();
    // If handler is active - set it down
    handler.handleEvent(1, this);
    //If it was active - make transition upwards
    if(initState == 0)
    {
      int oldId = this.indexOf(handler);
      DebugLog.assertCondition(oldId < max_Handler);
      // Find first active alternative
      for(int i = oldId + 1; i < max_Handler; i++)
      {
        if((this.stateHandlers[i] != null) && this.stateHandlers[i].isActive())
        {
          this.stateHandlers[i].handleEvent(0, this);
          // Unlike releaseHandler, promoting a replacement also fires Activated; from Suspended
          // that reads entry 2 * 8 + 0 = 16, which closes the network, completes the unavailable
          // step and enters Unavailable.
          this.transitionTo(BaseStateMachine.call_Activated);
          return;
        }
      }
      StateMessage msg = new StateMessage(handler);
      this.transition(call_NoBlocks, msg);
    }

  }

  /**************************
   * Transitions
   */
  protected final void transition(int event, StateMessage st)
  {
    // The plan is read with the old state, and currentState is updated before dispatch, so actions
    // and the observers notified afterwards see the new state.
    int oldState = this.currentState;
    Transition plan = this.transitionTable[oldState * 8 + event];
    this.currentState = plan.nextState;

    DebugLog.logDebug(12, "%s + %s -> %s, %s",
                this.stateName(oldState),
                this.eventName(event),
                this.stateName(this.currentState),
                this.actionName(plan.action));
    this.dispatch(plan.action, st);
    this.onStateChanged();
  }

  protected final void transitionTo(int event)
  {
    // Passes no message; only the DelayedBlock column holds timer starts that read st.what, and
    // that event always comes through transition with a message.
    transition(event, null);
  }

  protected final void dispatchOne(int action, StateMessage st)
  {
    // Used by composite actions to run one sub-action with its own log line without changing the
    // state.
    DebugLog.logDebug(12, "%s", actionName(action));
    this.dispatch(action, st);
  }

  protected final int firstAvailable(int fromIndex)
  {
    // Returns the lowest slot at or after fromIndex whose handler reports state 0, or max_Handler
    // as the not-found value, which callers compare against.
    for(int i = fromIndex; i < max_Handler; i++)
    {
      StateMachine st = this.stateHandlers[i];
      if((st != null) && (st.getCurrentState() == 0))
      {
        return i;
      }
    }
    return max_Handler;
  }

  protected final int indexOf(StateMachine handler)
  {
    // Find the handler's slot
    for(int i = 0; i < max_Handler; i++)
    {
      StateMachine st = this.stateHandlers[i];
      if((st != null) && (handler == st))
      {
        return i;
      }
    }
    return max_Handler;
  }

  protected final boolean isBlockedBy(StateMachine handler)
  {
    int myOrder = this.indexOf(handler);
    DebugLog.assertCondition(myOrder < max_Handler);

    int targetIndex = this.firstAvailable(0);
    DebugLog.assertCondition(targetIndex < max_Handler);

    // if my order is lower than currently active - it is blocked and needs to notify
    if(myOrder < targetIndex)
    {
      // Worked example: a requestor in slot 1 with slot 4 active sends event 3 to slot 4's handler
      // and reports blocked; a requestor at or after the active slot returns false without
      // notifying anyone.
      this.stateHandlers[targetIndex].handleEvent(3, this);
      return true;
    }
    return false;
  }

  public abstract boolean isAllowed(int state, int event);
  public abstract boolean canHandle(StatusListener ns, int event);
  public abstract void init();

  /**
   * Empty hook for the CloseNetwork action; an override is reached from CloseUc, StopTimerClose
   * and StopTimerCloseUc.
   */
  public void onCloseNetwork(StateMessage st)
  {
  }

  protected final void onRestartTimer(StateMessage st)
  {
    // Stop then start, so the timer restarts with the new delay from st.
    this.dispatchOne(notif_StopTimer, st);
    this.dispatchOne(notif_StartTimer, st);
  }

  protected final void onStopTimerCloseUc(StateMessage st)
  {
    // Expands to stop timer, close network, then complete the unavailable step.
    this.dispatchOne(notif_StopTimerClose, st);
    this.dispatchOne(notif_UnavailComplete, st);
  }

  protected final void onStartTimer(StateMessage st)
  {
    // st.what holds the seconds given to requestStop.
    this.stateHandler.schedule(st.what);
  }

  // Notify all active handlers
  protected final void onUnavailComplete(StateMessage st)
  {
    // Requires an active handler; ticks the first active slot, then every later slot whose
    // isActive() holds, in priority order.
    int index = this.firstAvailable(0);
    DebugLog.assertCondition(index < max_Handler);
    DebugLog.assertCondition(this.stateHandlers[index] != null);
    this.stateHandlers[index].onTick(this);
    for(int i = index + 1; i < max_Handler; i++)
    {
      if((this.stateHandlers[i] != null) && this.stateHandlers[i].isActive())
      {
        this.stateHandlers[i].onTick(this);
      }
    }
  }

  protected final void onClearTimer(StateMessage st)
  {
    this.stateHandler.cancel();
  }

  protected final void onStopTimerUc(StateMessage st)
  {
    this.dispatchOne(notif_StopTimer, st);
    this.dispatchOne(notif_UnavailComplete, st);
  }

  protected final void onStopTimerClose(StateMessage st)
  {
    this.dispatchOne(notif_StopTimer, st);
    this.dispatchOne(notif_CloseNetwork, st);
  }

  protected final void onStopTimerLast(StateMessage st)
  {
    this.dispatchOne(notif_StopTimer, st);
    this.dispatchOne(notif_LastBlocker, st);
  }

  protected final void onCloseUc(StateMessage st)
  {
    this.dispatchOne(notif_CloseNetwork, st);
    this.dispatchOne(notif_UnavailComplete, st);
  }

  /**
   * LastBlocker dispatches here, so reaching Available after the last blocker only changes the
   * state and notifies observers.
   */
  protected final void onIgnore(StateMessage st)
  {
    // Ignore behavior
  }

  protected final void dispatch(int action, StateMessage st)
  {
    // NoAction does nothing; notif_Unexpected and any unknown value fall to the default assertion.
    switch(action)
    {
      case notif_CloseNetwork:
        this.onCloseNetwork(st);
        break;
      case notif_CloseUc:
        this.onCloseUc(st);
        break;
      case notif_NoAction:
        break;
      case notif_RestartTimer:
        this.onRestartTimer(st);
        break;
      case notif_StopTimer:
        this.onClearTimer(st);
        break;
      case notif_StopTimerLast:
        this.onStopTimerLast(st);
        break;
      case notif_StopTimerClose:
        this.onStopTimerClose(st);
        break;
      case notif_StopTimerCloseUc:
        this.onStopTimerCloseUc(st);
        break;
      case notif_StopTimerUc:
        this.onStopTimerUc(st);
        break;
      case notif_UnavailComplete:
        this.onUnavailComplete(st);
        break;
      case notif_StartTimer:
        this.onStartTimer(st);
        break;
      case notif_LastBlocker:
        this.onIgnore(st);
        break;
      default:
        DebugLog.assertCondition(false);
    }
  }

  /****************************
   * Scheduled actions
   */
  public abstract class ScheduledAction implements EventListener
  {
    /**
     * Null until register runs, so cancel and schedule must follow register, as both subclasses do
     * in their constructors.
     */
    EventManager machine;
    public ScheduledAction()
    {
    }
    public abstract void onExpire();

    public void cancel()
    {
      machine.removeTimers(3407873, this);
    }

    @Override
    public void onEvent(int what, int flags, Object sender, int arg1, int arg2)
    {
      // Only timer event 3407873 posted for this very instance expires it, so actions sharing the
      // manager do not trigger each other.
      if((what == 3407873) &&
          (sender == this))
      {
        this.onExpire();
      }
    }

    public void register()
    {
      this.machine = EventManager.getInstance();
      this.machine.registerListener(3407872, this);
    }

    public void schedule(int seconds)
    {
      // Any earlier timer of this action is removed first, so rescheduling restarts the countdown
      // instead of firing twice.
      this.machine.removeTimers(3407873, this);
      this.machine.postTimerSeconds(3407873,
                                seconds,
                                this, 0, 0);
    }
  }

  /**
   * Delayed unsubscriber scheduled by unregisterRequest and cancelled by registerRequest.
   */
  protected class NotifyAction extends ScheduledAction
  {
    BaseStateMachine owner;
    public NotifyAction(BaseStateMachine holder)
    {
      super();
      this.owner = holder;
      this.register();
    }

    @Override
    public final void onExpire()
    {
      // Sets a flag only for inactive controllers: with no-signal inactive and airplane mode
      // active, bit 1 is set and bit 2 is not. The subclass must assign all three controllers
      // before this can run.
      int flags = 0;
      if(!BaseStateMachine.this.connectivityController.isActive())
      {
        flags |= 1;
      }
      if(!BaseStateMachine.this.airplaneController.isActive())
      {
        flags |= 2;
      }
      if(!BaseStateMachine.this.serviceController.isActive())
      {
        flags |= 4;
      }
      NetworkStateMonitor.getInstance().removeListener(flags, this.owner);
      // Clearing the flag lets the next registerRequest reset and register again.
      BaseStateMachine.this.notificationPending = false;
    }
  }

  protected class TimerAction extends ScheduledAction
  {
    public BaseStateMachine owner;
    public TimerAction(BaseStateMachine machine)
    {
      super();
      this.owner = machine;
      this.register();
    }

    @Override
    public final void onExpire()
    {
      // From Deactivate this reads entry 15, closing the network and entering Unavailable.
      this.owner.transitionTo(call_TimerFired);
    }
  }

  /****************************
   * Messages helpers
   */
  protected class StateMessage
  {
    /**
     * what holds seconds for timer actions and state names the released handler for NoBlocks; each
     * constructor sets one and leaves the other empty.
     */
    public int what;
    public StateMachine state;
    StateMessage(int seconds)
    {
      this.what = seconds;
      this.state = null;
    }
    StateMessage(StateMachine handler)
    {
      this.what = 0;
      this.state = handler;
    }
  }

  /****************************
   * Actions
   */
  protected class Transition
  {
    public int action;
    public int nextState;
    Transition(int act, int newState)
    {
      this.action = act;
      this.nextState = newState;
    }
  }
}
