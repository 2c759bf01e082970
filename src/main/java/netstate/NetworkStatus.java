package netstate;

import app.telephony.StatusListener;

/**
 * One client's hold on the network. The first code reaches the client through onStatus (the
 * grant); later changes reach it through onError. A code that a blocking handler can handle is
 * offered to it first.
 */
public class NetworkStatus implements StatusListener
{
  private StatusListener listener;
  private StateRequest request;
  private boolean granted;
  private int code = 121;

  /**
   * Queues this client under its id; 100 means it waits behind another client of that id.
   */
  public void register(StatusListener client, int id)
  {
    this.unregister();
    this.listener = client;
    this.request = NetworkMonitor.getInstance().getRequest(id);
    int result = this.request.request(this);
    if(result != 100)
    {
      this.setStateCode(result);
    }
  }

  public void start(StatusListener client, int id)
  {
    this.register(client, id);
  }

  public void unregister()
  {
    if(this.request != null)
    {
      this.request.release(this);
    }
    this.request = null;
    this.listener = null;
    this.granted = false;
    this.code = 121;
  }

  public void stop()
  {
    this.unregister();
  }

  public boolean isConnected()
  {
    return this.granted && (this.code == 0);
  }

  public void setStateCode(int stateCode)
  {
    this.code = stateCode;
    if(this.listener == null)
    {
      return;
    }
    if(this.granted)
    {
      this.listener.onError(stateCode);
    }
    else if((stateCode == 0) || (this.request == null) || !this.request.handleEvent(this, stateCode))
    {
      this.onStatus(stateCode);
    }
  }

  @Override
  public void onStatus(int stateCode)
  {
    this.code = stateCode;
    this.granted = true;
    if(this.listener != null)
    {
      this.listener.onStatus(stateCode);
    }
  }

  @Override
  public void onError(int stateCode)
  {
    this.setStateCode(stateCode);
  }
}
