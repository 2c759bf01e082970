/*
 * Answers integer-keyed requests for device and subscriber strings by appending the result to the
 * caller's StringBuffer and returning whether a value was produced. getDeviceString is the public
 * entry point. It answers a few keys itself and sends the rest to getStringFromTelephony when
 * DebugLog reports an SDK emulator, or to getStringFromManager otherwise. The manager path reads
 * cached values from the ConfigSysProp singleton and trims some of them around the '@'. The
 * telephony path builds values from CM_App, Build and TelephonyManager or uses fixed strings. Both
 * paths fall back to the carrier-name and carrier-ID helpers.
 */
package app.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.http.StringUtil;
import app.logging.DebugLog;

import com.lanrerex.integration.app.CM_App;

public class DeviceInfo {
  /**
   * Shared instance, created on the first getInstance call and reused after that.
   */
  private static DeviceInfo instance = null;

  /**
   * Private, so instances come only from getInstance.
   */
  private DeviceInfo() {
  }

  /**
   * Builds "mccmnc|gid" from the SIM's MCC/MNC and GID1, so "310260" with "AB" gives "310260|AB".
   * It returns "" when MCC/MNC is empty, when GID1 is empty, or when GID1 is longer than four
   * characters.
   */
  private String getCarrierId() {
    String mccMnc = CM_App.getMccMnc(CM_App.getInstance().getApplicationContext());
    if (TextUtils.isEmpty(mccMnc)) {
      return "";
    }
    String sGid = CM_App.getSimGid1(CM_App.getInstance().getApplicationContext());
    if (!TextUtils.isEmpty(sGid) && sGid.length() <= 4) {
      return String.format("%s|%s", mccMnc, sGid);
    }
    return "";
  }

  /**
   * Returns the text after the first '@', so "user@host" gives "host". With no '@', indexOf gives
   * -1 and the whole string is returned. A null input gives null.
   */
  private String getHost(String address) {

    if (address == null) {
      return null;
    }

    int at = address.indexOf('@');
    return address.substring(at + 1);
  }

  public static DeviceInfo getInstance() {
    if (instance == null) {
      instance = new DeviceInfo();
    }

    return instance;
  }

  /**
   * Returns the text before the first '@', so "user@host" gives "user". With no '@', substring(0,
   * -1) throws StringIndexOutOfBoundsException, and getStringFromManager's catch turns that into
   * false.
   */
  private String getUser(String address) {

    if (address == null) {
      return null;
    }

    int at = address.indexOf('@');
    return address.substring(0, at);
  }

  /**
   * Reads key name from ConfigSysProp's cache. After each getCachedValue call, nReturn[0] holds a
   * status, and 0 counts as a miss, as do a null or empty string in most cases. Keys 12, 22, 23,
   * 24 and 26 always fail, 28 is handled in the outer switch, and every other key goes to the
   * inner switch. Any exception is logged and returned as false.
   */
  private boolean getStringFromManager(int name, int iSubscription, StringBuffer value) {
    ConfigSysProp cp = ConfigSysProp.getInstance();
    int[] nReturn = new int[1];

    try {

      switch (name) {
        case 3:
        case 6:
        case 17:
        case 18:
        case 13:
        case 14:
        default:
          switch (name) {
            case 1:
            case 4: {
              String host = cp.getCachedValue(name, iSubscription, nReturn);
              if (nReturn[0] == 0 || host == null || host.length() == 0) {
                return false;
              }

              // Keys 1 and 4 keep only the user part before the '@'.
              host = getUser(host);
              value.append(host);
              return true;
            }
            case 2:
            case 5: {
              String host = cp.getCachedValue(name, iSubscription, nReturn);
              if (nReturn[0] == 0 || host == null || host.length() == 0) {
                return false;
              }

              // Keys 2 and 5 only check that the cached value exists; an empty string is appended
              // instead of the value.
              value.append("");
              return true;
            }
            case 3:
            case 6: {
              String host = cp.getCachedValue(name, iSubscription, nReturn);
              if (nReturn[0] == 0 || host == null || host.length() == 0) {
                return false;
              }

              // Keys 3 and 6 keep only the host part after the '@'.
              host = getHost(host);
              value.append(host);
              return true;
            }
            case 13: {
              // Key 13 skips the cache and uses Build.DISPLAY.
              String ver = Build.DISPLAY;
              if (ver == null || ver.length() == 0) {
                if (ver == null) {
                  DebugLog.logDebug(3, "GetString: Version is null");
                } else {
                  DebugLog.logDebug(3, "GetString: Version is 0 length");
                }
                return false;
              }

              value.append(ver);
              return true;
            }
            case 14: {
              String esn = cp.getCachedValue(name, iSubscription, nReturn);
              // Unlike the other cached keys, key 14 accepts an empty string and succeeds with it.
              if (nReturn[0] == 0 || esn == null) {
                if (esn == null) {
                  DebugLog.logDebug(3, "GetString: Esn is null");
                }
                return false;
              }

              value.append(esn);
              return true;
            }
            case 0:
            case 15:
            case 18: {
              String esn = cp.getCachedValue(name, iSubscription, nReturn);
              if (nReturn[0] == 0 || esn == null || esn.length() == 0) {
                return false;
              }

              // Only key 18 goes through ConfigSysProp.normalizeMeid; keys 0 and 15 are appended
              // as read.
              if (name == 18) {
                esn = ConfigSysProp.normalizeMeid(esn);
              }
              value.append(esn);
              return true;
            }
            case 16: {
              String esn = cp.getCachedValue(name, iSubscription, nReturn);
              // Key 16 needs exactly eight characters and appends the last six, so "12345678"
              // gives "345678". Any other length fails.
              if (nReturn[0] == 0 || esn == null || esn.length() != 8) {
                if (esn == null) {
                  DebugLog.logDebug(3, "GetString: Esn is null");
                } else {
                  DebugLog.logDebug(3, "GetString: Esn is not 8 chars");
                }

                return false;
              }

              value.append(esn.substring(2));
              return true;
            }
            case 17: {
              String netName = cp.getCachedValue(name, iSubscription, nReturn);
              if (nReturn[0] == 0 || netName == null || netName.length() == 0) {
                if (netName == null) {
                  DebugLog.logDebug(3, "GetString: carrier name is null");
                } else {
                  DebugLog.logDebug(3, "GetString: carrier name ", netName);
                }
                // On a miss, key 17 falls back to the network operator name, so a miss does not
                // fail this key.
                netName = getCarrierName();
              }

              value.append(netName);
              return true;
            }
            default:
              return false;
          }
        case 12:
        case 22:
        case 23:
        case 24:
        case 26:
          return false;
        case 28: {
          String carrierId = cp.getCachedValue(name, iSubscription, nReturn);
          if (nReturn[0] == 0 || carrierId == null || carrierId.length() == 0) {
            if (carrierId == null) {
              DebugLog.logDebug(3, "GetString: CarrierID is null");
            } else {
              DebugLog.logDebug(3, "GetString: CarrierID ", carrierId);
            }

            // Key 28 likewise falls back to getCarrierId on a miss, which may append an empty
            // string.
            carrierId = getCarrierId();
          }
          value.append(carrierId);
          return true;

        }

      }
    } catch (Exception ex) {
      DebugLog.logDebug(3, "Exception: " + ex.getMessage());
      return false;
    }
  }

  /**
   * Emulator path, which takes values from CM_App, Build and TelephonyManager or from fixed
   * strings rather than from ConfigSysProp. Keys 14, 16, 18, 22 and 23 reach no case here and
   * return false.
   */
  private boolean getStringFromTelephony(int name, int iSubscription, StringBuffer value) {
    TelephonyManager tm = (TelephonyManager) CM_App.getInstance().getApplicationContext()
        .getSystemService(Context.TELEPHONY_SERVICE);


    switch (name) {
      case 0:
        try {
          // Keys 0, 1 and 4 use the device MDN from CM_App, or a fixed number when it is empty.
          String mscIsdn = CM_App.getDeviceMdn();
          if (!TextUtils.isEmpty(mscIsdn))
            value.append(mscIsdn);
          else
            value.append("2025550143");
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }
      case 1:
      case 4:
        try {
          if (!TextUtils.isEmpty(CM_App.getDeviceMdn()))
            value.append(CM_App.getDeviceMdn());
          else
            value.append("2025550143");
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }
      case 2:
      case 5:
        try {
          value.append("PASSWORD_PLACEHOLDER");
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }
      case 3:
      case 6:
        try {
          value.append("examplecarrier.example");
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }

      case 13:
        try {
          // Key 13 uses Build.ID here, whereas the manager path uses Build.DISPLAY.
          value.append(Build.ID);
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }
      case 15:
        try {
          String sIMSI = tm.getSubscriberId();
          // A null IMSI fails the key. An exception from getSubscriberId is logged instead and
          // counts as success with an empty value.
          if (sIMSI == null) {
            return false;
          }
          value.append(sIMSI);
          return true;
        } catch (Exception ex) {
          try {
            DebugLog.logDebug(3, "GetSimString exception calling getSubscriberId: " + ex);
            ex.printStackTrace();
            value.append("");
            return true;
          } catch (Exception ex1) {
            DebugLog.logDebug(3, "Exception: " + ex1.getMessage());
            return false;
          }
        }
      case 17:
        try {
          String networkName = getCarrierName();
          value.append(networkName);
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }
      case 28:
        try {
          String sGid = getCarrierId();
          value.append(sGid);
          return true;
        } catch (Exception ex) {
          DebugLog.logDebug(3, "Exception: " + ex.getMessage());
          return false;
        }

    }

    return false;
  }

  /**
   * Returns the network operator name with spaces removed and lower-cased, so "Example Mobile"
   * gives "examplemobile". A blank name gives "examplecarrier". If reading the name throws, the
   * exception is logged and null is returned, because result is still unset.
   */
  public String getCarrierName() {
    String result = null;
    TelephonyManager tm = (TelephonyManager) CM_App.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);


    try {
      result = tm.getNetworkOperatorName();
      if (!StringUtil.isBlank(result)) {
        result = result.replaceAll(" ", "");
        return result.toLowerCase();
      } else {
        result = "examplecarrier";
        DebugLog.logError(3, "No Carrier name eithr from sysprops ot TPM ");
        return result;
      }

    } catch (Exception ex) {
      DebugLog.logDebug(3, "Exception: " + ex.getMessage());
      return result;
    }

  }

  /**
   * Key 12 gives the model name without spaces and key 24 gives "android". The listed keys go to
   * the emulator or manager path, and any other key returns false. A null Build.MODEL makes
   * replaceAll throw, which the catch turns into false.
   */
  public boolean getDeviceString(int name, int iSubscription, StringBuffer value) {
    try {
      switch (name) {
        case 12:
          String model = Build.MODEL;
          value.append(model.replaceAll(" ", ""));
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 22:
        case 23:
        case 28:
          if (DebugLog.isSdkEmulator()) {
            return getStringFromTelephony(name, iSubscription, value);
          }
          return getStringFromManager(name, iSubscription, value);
        case 24:
          value.append("android");
          break;
        default:
          return false;
      }
      return true;
    } catch (Exception ex) {
      DebugLog.logDebug(3, "Exception: " + ex.getMessage());
      return false;
    }
  }

  /**
   * The device type, read as value 31 of subscription 0.
   */
  public int getDeviceType() {
    // The return value of getIntValue is ignored. Key 31 writes 0, and a new int array already
    // holds 0, so this method returns 0.
    int[] value = new int[1];
    getIntValue(31, 0, value);
    return value[0];
  }

  /**
   * Accepts only subscription 0 with a non-null, non-empty array. Key 31, the only one known,
   * writes 0 and returns true. Any other key leaves the array untouched and returns false.
   */
  public boolean getIntValue(int name, int iSubscription, int[] pnValue) {
    if (iSubscription != 0 || pnValue == null || pnValue.length == 0) {
      DebugLog.logDebug(3, "GetValue: index != 0 or pnValue == null or pnValue.length == 0");
      return false;
    }

    switch (name) {
      case 31:
        pnValue[0] = 0;
        return true;
    } // switch

    return false;
  }

  public void setFlag(boolean val) {
    // Skipped on the SDK emulator, where getDeviceString never reads ConfigSysProp; reset and
    // flush use the same guard.
    if (DebugLog.isSdkEmulator()) {
      return;
    }

    ConfigSysProp.getInstance().requestRefresh(val);
  }

  public void reset() {
    if (DebugLog.isSdkEmulator()) {
      return;
    }
    ConfigSysProp.getInstance().readCarrierName();
  }

  public void flush() {
    if (DebugLog.isSdkEmulator()) {
      return;
    }
    ConfigSysProp.getInstance().reload();
  }
}
