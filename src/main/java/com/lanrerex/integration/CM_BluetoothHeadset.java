/*
 * Probes by reflection for an optional audio-mode API on a hardware class and for the AudioManager
 * SCO start and stop methods, and caches the results in static fields so the probing runs once per
 * process for all instances. getAudioMode calls the cached method either statically or on a
 * constructed instance. Separately, connect builds a BluetoothHeadset by reflection,
 * getBluetoothState compares a reflected state with targetState to report 4 or 7, and close
 * releases the headset. getBluetoothState and close only act after a connect that produced a
 * headset, since both check headset for null.
 */
package com.lanrerex.integration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioManager;

import com.lanrerex.integration.app.CM_App;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import app.logging.DebugLog;

import s5.DeviceProfile;

public class CM_BluetoothHeadset {
    /**
     * Shared by all instances: once set, findAudioModeMethod returns the cached method, or the
     * cached null, without probing again.
     */
    private static boolean audioModeChecked = false;
    private static Method audioModeMethod = null;
    private static Method startBluetoothScoMethod = null;
    private static Method stopBluetoothScoMethod = null;
    /**
     * Non-null only when the constructor-based lookup succeeded; getAudioMode uses it to choose
     * between an instance call and a static call.
     */
    private static Object bluetoothInstance = null;
    /**
     * getBluetoothState reports 4 only when the reflected headset state equals this value.
     */
    private int targetState;
    private BluetoothHeadset headset = null;
    private Method connectionStateMethod = null;
    private Method deviceStateMethod = null;
    private Method connectedDeviceMethod = null;
    private Method connectMethod = null;
    private Method disconnectMethod = null;
    private Method closeMethod = null;

    public CM_BluetoothHeadset(DeviceProfile mDeviceProfile) {
        mDeviceProfile.q(4);
    }

    /**
     * Check if API to get AudioMode exists
     */
    private Method findAudioModeMethod(AudioManager am) {
        // The flag is set whether or not a method was found, so a failed probe is also remembered
        // and never retried.
        if (audioModeChecked == false) {
            // Which one .Bluetooth or .bluetooth???
            try {
                // Each lookup that fails is logged and leaves the method null, which lets the next
                // fallback run.
                audioModeMethod = Class.forName("com.sprint.hardware.bluetooth").getDeclaredMethod("audioMode");
            } catch (Exception e) {
                audioModeMethod = null;
                DebugLog.logDebug(23, "AudioModeMethod returned " + e.getMessage());
            }

            if (audioModeMethod == null) {
                try {
                    audioModeMethod = Class.forName("com.sprint.hardware.Bluetooth").getDeclaredMethod("audioMode");
                } catch (Exception e) {
                    audioModeMethod = null;
                    DebugLog.logDebug(23, "AudioModeMethod returned " + e.getMessage());
                }
            }

            // Instance-based path: construct the Bluetooth object with a context and use its getter
            if (audioModeMethod == null) {
                // The last fallback builds an object from the application context and looks up its
                // getter, keeping the object for later invocation.
                try {
                    Class<?> bluetoothClass = Class.forName("com.sprint.hardware.Bluetooth");
                    Constructor<?> constructor = bluetoothClass.getConstructor(Context.class);

                    bluetoothInstance = constructor.newInstance(CM_App.getInstance().getApplicationContext());
                    audioModeMethod = bluetoothInstance.getClass().getDeclaredMethod("getAudioMode");
                } catch (Exception e) {
                    bluetoothInstance = null;
                    audioModeMethod = null;
                    DebugLog.logDebug(23, "AudioModeMethod returned " + e.getMessage());
                }
            }

            if (audioModeMethod != null) {
                DebugLog.logDebug(23, "Has AudioModeMethod");

                // getDeclaredMethod only finds methods declared on the AudioManager runtime class
                // itself, not inherited ones, and any failure is ignored.
                try {
                    startBluetoothScoMethod = am.getClass().getDeclaredMethod("startBluetoothSco");
                    stopBluetoothScoMethod = am.getClass().getDeclaredMethod("stopBluetoothSco");
                } catch (Exception e) {
                }

                if (startBluetoothScoMethod != null) {
                    DebugLog.logDebug(23, "Has StartBluetoothScoMethod");

                } else {
                    DebugLog.logDebug(23, "Dont have StartBluetoothScoMethod");
                }

                if (stopBluetoothScoMethod != null) {
                    DebugLog.logDebug(23, "Has StopBluetoothScoMethod");
                } else {
                    DebugLog.logDebug(23, "Dont have StopBluetoothScoMethod");
                }

                // Both SCO methods are kept or neither is, so one is never cached without the
                // other.
                if (startBluetoothScoMethod == null || stopBluetoothScoMethod == null) {
                    startBluetoothScoMethod = null;
                    stopBluetoothScoMethod = null;
                }
            } else {
                DebugLog.logDebug(23, "Dont have AudioModeMethod");
            }

            audioModeChecked = true;
        }

        return audioModeMethod;
    }

    /**
     * Get the current AudioMode
     */
    public int getAudioMode(AudioManager am) {
        // 0 is returned when no audio-mode API exists or the invocation fails.
        int audioMode = 0;

        try {
            Method audioModeMethod = findAudioModeMethod(am);

            if (audioModeMethod != null) {
                if (bluetoothInstance != null) {
                    // If the result is not an Integer, the cast throws, the exception is logged
                    // below, and audioMode stays 0.
                    audioMode = (Integer) audioModeMethod.invoke(bluetoothInstance);
                } else {
                    audioMode = (Integer) audioModeMethod.invoke(null);
                }

                DebugLog.logDebug(23, "AudioModeMethod returned " + audioMode);
            }

        } catch (Exception e) {
            DebugLog.logDebug(23, "AudioModeMethod returned " + e.getMessage());
        }

        return audioMode;
    }

    public int getBluetoothState() {

        if (headset != null) {
            // type 2 queries the state of the connected device, type 1 queries the headset as a
            // whole, and any other type falls through to 7.
            int type = DeviceProfile.C().h();
            if (type == 2 && deviceStateMethod != null) {
                try {
                    if (connectedDeviceMethod != null) {
                        BluetoothDevice device = (BluetoothDevice) connectedDeviceMethod.invoke(headset);
                        if (device != null) {
                            int state = (Integer) deviceStateMethod.invoke(headset, device);

                            DebugLog.logDebug(23, "Bluetooth State " + state);

                            // A match returns 4; a mismatch, a null device, a missing method or
                            // any exception ends at 7.
                            if (state == targetState) {
                                return 4;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logDebug(23, "getBluetoothState falied to execute");
                }
            } else if (type == 1 && connectionStateMethod != null) {
                try {
                    final int state = (Integer) connectionStateMethod.invoke(headset);
                    DebugLog.logDebug(23, "Bluetooth State " + state);

                    if (state == targetState) {
                        return 4;
                    }
                } catch (Exception e) {
                    DebugLog.logDebug(23, "getBluetoothState falied to execute");
                }
            }
        }

        return 7;
    }

    public void close(DeviceProfile mDeviceProfile) {
        DebugLog.logDebug(23, "CM_BluetoothHeadset::close");

        // Only types 1 and 2 are handled here, the same types connect accepts.
        int type = mDeviceProfile.h();

        if (type == 1 || type == 2) {
            if (closeMethod != null && headset != null) {
                try {
                    closeMethod.invoke(headset);
                } catch (Exception e) {
                    DebugLog.logDebug(23, "Close falied to execute");
                }
            } else {
                DebugLog.logError(23, "Close not supported");
            }

            // The headset is cleared even when close failed or was unsupported, so later calls
            // find no headset.
            headset = null;
        }
    }

    public void connect(DeviceProfile mDeviceProfile) {
        int type = mDeviceProfile.h();

        if ((type == 1 || type == 2)) {
            try {
                Class<?> clazz = Class.forName("android.bluetooth.BluetoothHeadset");
                Constructor<?>[] constructors;
                Constructor<?> constructor;
                Object[] arglist;

                constructors = clazz.getDeclaredConstructors();
                // The first declared constructor must accept exactly these two arguments;
                // otherwise newInstance throws and the outer catch logs the failure, leaving
                // headset unchanged.
                arglist = new Object[]{CM_App.getInstance().getApplicationContext(), null};

                // Build the headset reflectively from its first declared constructor (context, no listener)
                if ((constructors.length > 0) && (constructors[0] != null)) {
                    constructor = constructors[0];
                    // Allows a constructor that is not public to be invoked.
                    constructor.setAccessible(true);
                    this.headset = (BluetoothHeadset) constructor.newInstance(arglist);
                    try {
                        // close is looked up only after construction succeeds; if the lookup
                        // fails, closeMethod stays null and close logs that it is not supported.
                        closeMethod = clazz.getDeclaredMethod("close");
                        closeMethod.setAccessible(true);
                    } catch (Exception e) {
                        closeMethod = null;
                    }
                }
            } catch (Exception e) {
                DebugLog.logDebug(23, "CM_BluetoothHeadset failed for type: " + type);
            }
        } else {
            // Any other type leaves the headset untouched.
            DebugLog.logDebug(23, "CM_BluetoothHeadset failed for type: " + type);
        }
    }
}
