/*
 * Queues NetworkStatus controllers for one owner and ties the queue to one BaseStateMachine, whose
 * current code goes to the controller at the head. The first request attaches to the active
 * machine from NetworkMonitor as an observer and registers with all machines; later ones wait.
 * release hands the code to the new head, or, once the queue empties, unregisters from all
 * machines and detaches. Machines call back through onStateChanged and setActiveState.
 */
package netstate;

import app.logging.DebugLog;

import java.util.Vector;

public class StateRequest
{
  NetworkMonitor registry;
  /**
   * Controllers in request order; only element 0 receives state codes.
   */
  Vector<NetworkStatus> waiting;
  /**
   * Machine this request observes; null while nothing is requested.
   */
  BaseStateMachine activeState;
  int ownerId;

  public StateRequest(int id)
  {
    this.ownerId = id;
    this.activeState = null;
    this.waiting = new Vector<NetworkStatus>();
    this.registry = NetworkMonitor.getInstance();
  }

  private boolean isFirstWaiting(NetworkStatus controller)
  {
    if(this.waiting.size() == 0)
    {
      return false;
    }
    return this.waiting.elementAt(0) == controller;
  }

  public int request(NetworkStatus controller)
  {
    //Make sure everybody is exclusive
    for(int i = this.waiting.size()-1; i >=0; i--)
    {
      // A controller already queued gets 121 and is not added again.
      if(this.waiting.elementAt(i) == controller)
      {
        return 121;
      }
    }
    // Looked up only when none is cached; if NetworkMonitor has none, the request returns 121 and
    // nothing is queued.
    if(this.activeState == null)
    {
      this.activeState = this.registry.getActiveMachine();

    }
    if(this.activeState != null)
    {
      this.waiting.addElement(controller);
      // Head only when the queue was empty: the first controller attaches, registers and gets the
      // current code, while a second returns 100 and waits.
      if(this.isFirstWaiting(controller))
      {
        int resultId = this.activeState.addObserver(this);
        this.notifyStateUp();
        return resultId;
      }
      else
      {
        return 100;
      }
    }
    return 121;
  }

  public void release(NetworkStatus controller)
  {
    //Remove controller from the waiting list
    for(int i = this.waiting.size()-1; i >=0; i--)
    {
      if(this.waiting.elementAt(i) == controller)
      {
        this.waiting.remove(i);
        break;
      }
    }
    if(this.activeState != null)
    {
      // If others remain, the new head is told the current code; otherwise the request leaves
      // every machine and stops observing.
      if(this.waiting.size() > 0)
      {
        NetworkStatus prev = this.waiting.elementAt(0);
        prev.setStateCode(this.activeState.getCurrentCode());
      }
      else
      {
        this.notifyStateDown();
        this.activeState.removeObserver(this);
        this.activeState = null;
      }
    }
  }

  public void onStateChanged(BaseStateMachine state, int code)
  {
    // Update state code for the first controller in the list
    if(this.activeState == state)
    {
      // Callbacks from any other machine are ignored; an empty queue here is not expected and
      // asserts.
      if(this.waiting.size() > 0)
      {
        NetworkStatus prev = this.waiting.elementAt(0);
        prev.setStateCode(this.activeState.getCurrentCode());
      }
      else
      {
        DebugLog.assertCondition(false);
      }
    }
  }

  public void setActiveState(BaseStateMachine state)
  {
    // On a switch the old machine loses this observer and the head gets the code addObserver
    // returns on the new one; with an empty queue the new machine is stored but not observed.
    if(this.activeState != state)
    {
      if(this.activeState != null)
      {
        this.activeState.removeObserver(this);
      }
      this.activeState = state;
      if((this.activeState != null) && (this.waiting.size() > 0))
      {
        NetworkStatus prev = this.waiting.elementAt(0);
        prev.setStateCode(this.activeState.addObserver(this));
      }
    }
  }

  public void notifyStateUp()
  {
    // Each machine resets its handlers and subscribes to network events on its first pending
    // request.
    BaseStateMachine[] machines = this.registry.getAllMachines();
    if(machines != null)
    {
      for(int i = 0; i < machines.length; i++)
      {
        if(machines[i] != null)
        {
          machines[i].registerRequest(this);
        }
      }
    }
  }

  public boolean canRequestState(int controllerId, int nonExcludedId, int nonExcludedState)
  {
    // Map the controller id to the state machine id
    int adjState = controllerId;
    // Controller ids 2 to 8 map to the ids isAllowed checks, for example 5 becomes 7; other ids
    // pass through unchanged.
    switch(controllerId)
    {
      case 2:
        adjState = 4;
        break;
      case 3:
        adjState = 2;
        break;
      case 4:
        adjState = 6;
        break;
      case 5:
        adjState = 7;
        break;
      case 6:
        adjState = 8;
        break;
      case 7:
        adjState = 9;
        break;
      case 8:
        adjState = 11;
        break;
      default:
        break;
    }
    BaseStateMachine nonExcluded = this.registry.getMachine(nonExcludedId);
    if(nonExcluded != null)
    {
      // An unknown machine id refuses the request.
      return nonExcluded.isAllowed(adjState, nonExcludedState);
    }
    return false;
  }

  public boolean handleEvent(NetworkStatus notified, int message)
  {
    if(this.activeState != null)
    {
      return this.activeState.canHandle(notified, message);
    }
    return false;
  }

  public void notifyStateDown()
  {
    // Counterpart to notifyStateUp; each machine schedules its delayed unsubscribe once its
    // pending list is empty.
    BaseStateMachine[] machines = this.registry.getAllMachines();
    if(machines != null)
    {
      for(int i = 0; i < machines.length; i++)
      {
        if(machines[i] != null)
        {
          machines[i].unregisterRequest(this);
        }
      }
    }
  }
}
