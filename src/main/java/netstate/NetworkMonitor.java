package netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.events.EventManager;

import com.lanrerex.integration.app.CM_App;

import java.util.HashMap;

/**
 * Holds the network state machine and the request queue of each client id, posts the machine's
 * radio events to the event queue, and answers whether a blocked transfer may be retried.
 */
public class NetworkMonitor
{
  private static NetworkMonitor instance;
  private BaseStateMachine machine;
  private final HashMap<Integer, StateRequest> requests = new HashMap<Integer, StateRequest>();

  public static synchronized NetworkMonitor getInstance()
  {
    if(instance == null)
    {
      instance = new NetworkMonitor();
    }
    return instance;
  }

  /**
   * The machine is built and its handlers set on first use.
   */
  public synchronized BaseStateMachine getActiveMachine()
  {
    if(this.machine == null)
    {
      this.machine = ServiceStateMachine.getInstance();
      this.machine.init();
    }
    return this.machine;
  }

  public BaseStateMachine[] getAllMachines()
  {
    return new BaseStateMachine[] {this.getActiveMachine()};
  }

  public BaseStateMachine getMachine(int phoneId)
  {
    BaseStateMachine active = this.getActiveMachine();
    return (active.getPhoneId() == phoneId) ? active : null;
  }

  /**
   * One queue per client id, shared by all of that client's requests.
   */
  public synchronized StateRequest getRequest(int id)
  {
    StateRequest request = this.requests.get(id);
    if(request == null)
    {
      request = new StateRequest(id);
      this.requests.put(id, request);
    }
    return request;
  }

  /**
   * Posts the event (11 blocked, 12 unblocked, 13 pending) with the phone id and the status code.
   */
  public void sendRadioEvent(int event, int phoneId, int code)
  {
    EventManager.getInstance().postEvent(event, this, phoneId, code);
  }

  /**
   * A transfer that failed is retried once the machine allows the client again.
   */
  public boolean shouldRetry(int clientCode, int errorCode, int reason, int networkType)
  {
    return (errorCode != 0) && this.getActiveMachine().isAllowed(clientCode, reason);
  }

  public boolean isUnblockedFor(int clientCode, int errorCode, int msgType, int msgCode)
  {
    return this.shouldRetry(clientCode, errorCode, msgType, msgCode);
  }

  /**
   * The ConnectivityManager type of the active network, or -1 when there is none.
   */
  public int getActiveNetworkType()
  {
    ConnectivityManager cm = (ConnectivityManager) CM_App.getInstance().getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
    return (info != null) ? info.getType() : -1;
  }

  public int getNetworkId()
  {
    return this.getActiveNetworkType();
  }
}
