/*
 * Concrete machine for phone id 0 that installs ten blockers in priority slots, turns action
 * messages into blocker state updates, and decides which requests may proceed. handleMessage
 * matches the action string, reads Data1 and Data2, and updates the matching blocker. getInstance
 * returns one lazily created instance, and init must run before use so the slots are filled and
 * reset.
 */
package netstate;

import android.telephony.ServiceState;

import androidx.work.Data;

import app.device2.AirplaneModeBlocker;
import app.device2.C2DMBlocker;
import app.device2.DataRoamingBlocker;
import app.device2.EmergencyBlocker;
import app.device2.NoSignalStep;
import app.device2.ParentControlStep;
import app.device2.ProvisionStep;
import app.device2.RadioPowerStep;
import app.device2.UsbModemBlocker;
import app.device2.ValidateDeviceBlocker;
import app.logging.DebugLog;
import app.telephony.StatusListener;
import com.lanrerex.app.vnotes.VnoteManager;
import mms.VoicemailService;

public class ServiceStateMachine extends BaseStateMachine
{
  /**
   * Creates every controller NotifyAction reads, so they are assigned before any timer can run.
   */
  protected ServiceStateMachine()
  {
    super(0);
    airplaneController = new AirplaneModeBlocker();
    roamingState = new DataRoamingBlocker();
    connectivityController = new NoSignalStep();
    parentControlStep = new ParentControlStep();
    serviceController = new EmergencyBlocker();
    validateDeviceBlocker = new ValidateDeviceBlocker();
    provisionStep = new ProvisionStep();
    radioPowerStep = new RadioPowerStep();
    usbModemBlocker = new UsbModemBlocker();
    c2dmBlocker = new C2DMBlocker();
  }

  /**
   * Created on first call and reused afterward; the constructor does not call init.
   */
  public static ServiceStateMachine getInstance()
  {
    if(instance == null)
    {
      instance = new ServiceStateMachine();
    }
    return instance;
  }

  private String toOnOff(boolean on)
  {
    return (on==true) ? "On": "Off";
  }

  /**
   * The slot number is the priority: a lower slot outranks a higher one (see isBlockedBy). Slots 3
   * and 5 stay empty. resetStates(true) then makes slot 0, radioPowerStep, the active handler.
   */
  public void init()
  {
    this.setStateHandler(this.airplaneController, 1);
    this.setStateHandler(this.roamingState, 6);
    this.setStateHandler(this.connectivityController, 10);
    this.setStateHandler(this.parentControlStep, 8);
    this.setStateHandler(this.serviceController, 2);
    this.setStateHandler(this.validateDeviceBlocker, 11);
    this.setStateHandler(this.provisionStep, 7);
    this.setStateHandler(this.radioPowerStep, 0);
    this.setStateHandler(this.usbModemBlocker, 4);
    this.setStateHandler(this.c2dmBlocker, 9);
    this.resetStates(true);
  }

  /* BaseStateMachine overrides */
  public boolean isAllowed(int id, int message)
  {
    // Ids below 12 and id 30 are checked and all others refused; the message argument is ignored.
    // For example, a request passes while no slot is active (code 0) or while the active code is
    // 5, 7, 8 or 11.
    if((id < 12) || (id == 30))
    {
      int currentCode = this.getCurrentCode();
      return (currentCode == 0)||(this.isCallRelated(currentCode));
    }
    return false;
  }

  public boolean canHandle(StatusListener req, int event)
  {
    // Events 5, 7, 8, 10 and 11 go to the blocker that decides for them; every other event is
    // refused.
    switch(event)
    {
    case 5:
      return this.usbModemBlocker.canHandle(req);

    case 8:
      return this.provisionStep.canHandle(req);

    case 7:
      return this.roamingState.canHandle(req);

    case 10:
      return this.c2dmBlocker.canHandle(req);

    case 11:
      return this.connectivityController.canHandle(req);

    default:
      return false;
    }
  }

  protected boolean isCallRelated(int code)
  {
    return (code == 5) || (code == 11) || (code == 7) || (code == 8);
  }

  /* MessageHandler overrides */
  @Override
  public boolean handleMessage(String id, Data data)
  {
    DebugLog.logDebug(67, "handleMessage, action: " + id);
    // Each recognised action returns true even when its Data1 filter skips the update; only
    // unknown actions return false.
    if("com.lanrerex.app.vnotes.ROAMING_STATE".equals(id))
    {
      int bid = data.getInt("Data1", 0);
      boolean isRoaming = data.getBoolean("Data2", false);
      // Only Data1 equal to 0 updates roaming, while airplane mode below also accepts -2.
      if(bid == 0)
      {
        if(roamingState != null)
        {
          roamingState.setState(isRoaming, 0);
        }
        DebugLog.logInfo(23, "Roaming " + this.toOnOff(isRoaming));
      }
      return true;
    }
    else
    {
      if("com.lanrerex.app.vnotes.AIRPLANE_MODE".equals(id))
      {
        int bid = data.getInt("Data1", 0);
        boolean on = data.getBoolean("Data2", false);
        if(bid == 0 || bid == -2)
        {
          if(airplaneController != null)
          {
            airplaneController.setState(on, 0);
          }
          DebugLog.logInfo(23, "Airplane mode " + this.toOnOff(on));
        }
        return true;
      }
      else
      {
        if("com.lanrerex.app.vnotes.PHONE_CALL_STATE".equals(id))
        {
          int bid = data.getInt("Data1", 0);
          int callCount = data.getInt("Data2", 0);
          // Call state is only logged; it changes no blocker.
          if(bid == 0)
          {
            DebugLog.logInfo(23, "PhoneCall " + this.toOnOff(callCount != 0));
          }
          return true;
        }
        else
        {
          if("com.lanrerex.app.vnotes.SERVICE_STATE".equals(id))
          {
            // A missing Data1 defaults to -2, which passes the filter, and a missing Data2 counts
            // as in service, so an empty payload clears the emergency blocker.
            int bid = data.getInt("Data1", -2);
            int serviceState = data.getInt("Data2", ServiceState.STATE_IN_SERVICE);
            if(bid == -2)
            {
              if(serviceState == ServiceState.STATE_EMERGENCY_ONLY)
              {
                if(serviceController != null)
                {
                  this.serviceController.setState(true, 0);
                }
              }
              else
              {
                if(serviceController != null)
                {
                  this.serviceController.setState(false, 0);
                }
              }
            }
            return true;
          }
          else
          {
            if("com.lanrerex.app.vnotes.CONNECTIVITY_ACTION".equals(id))
            {
              boolean connected = data.getBoolean("Data1", false);
              if(this.connectivityController != null)
              {
                // The no-signal step gets the inverse of connectivity, so a disconnect sets it.
                this.connectivityController.updateSignal(!connected, 0);
              }
              // Connecting also starts auto-provisioning while the device is not yet provisioned.
              if(connected && !VnoteManager.isProvisioned())
              {
                DebugLog.logDebug(23, "DEVICE_CONNECTIVITY_ACTION CONNECTED calling AutoProvision");
                VoicemailService.getInstance().autoProvision();
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Blockers held only by this subclass; the base class keeps the airplane, connectivity,
   * emergency and validation controllers.
   */
  protected UsbModemBlocker usbModemBlocker;
  protected C2DMBlocker c2dmBlocker;
  protected RadioPowerStep radioPowerStep;
  protected ProvisionStep provisionStep;
  protected DataRoamingBlocker roamingState;
  protected ParentControlStep parentControlStep;

  protected static ServiceStateMachine instance;

}
