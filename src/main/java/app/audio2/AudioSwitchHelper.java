/*
 * Moves call audio between the earpiece, the speaker and Bluetooth SCO through an
 * AudioRouteManager. On Android 12 (API S) and later, each switch asks the manager for a device
 * type. On older versions it sets the communication mode and the SCO and speakerphone flags
 * itself. Every switch then records the chosen route with CM_App, calls onAudioPathChanged with
 * true only for Bluetooth, and logs the resulting stream volume. resetDevice undoes the mode and
 * SCO changes.
 */
package app.audio2;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import app.logging.DebugLog;
import app.media.AudioRouteManager;
import com.lanrerex.integration.app.CM_App;
import metrics.VvmAnalytics;

public class AudioSwitchHelper {
    /**
     * The route recorded through CM_App.setAudioDevice after each switch.
     */
    public enum AudioRoute {PHONE, SPEAKER, BLUETOOTH}

    public static void resetDevice(AudioRouteManager audioRouteManager) {
        // Zero is MODE_NORMAL, so the mode is written only when it differs.
        if (audioRouteManager.getAudioMode() != 0) {
            audioRouteManager.setAudioMode(AudioManager.MODE_NORMAL);
        }
        if (audioRouteManager.isBluetoothScoOn()) {
            audioRouteManager.setBluetoothScoOn(false);
            audioRouteManager.setBluetoothScoEnabled(false);
        }

        DebugLog.logInfo(0, "AudioSwitch: resetDevice");
    }

    /**
     * Returns false only when the API S device switch fails. In that case no route is recorded and
     * no path-change notification is sent. Before API S it always returns true.
     */
    public static boolean switchToBluetooth(AudioRouteManager audioRouteManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (audioRouteManager.switchToDeviceType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                DebugLog.logDebug(0, "AudioSwitch: switchToBluetooth TYPE_BLUETOOTH_SCO succeeded");

            } else {
                DebugLog.logError(0, "AudioSwitch: switchToBluetooth TYPE_BLUETOOTH_SCO failed");
                VvmAnalytics.logFailedSwitchBluetooth();
                return false;
            }
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouteManager.getAudioMode()) {
                audioRouteManager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // SCO is enabled and turned on only when it is not already on, while the speakerphone
            // is forced off in either case.
            if (!audioRouteManager.isBluetoothScoOn()) {
                audioRouteManager.setBluetoothScoEnabled(true);
                audioRouteManager.setBluetoothScoOn(true);
            }
            audioRouteManager.setSpeakerphoneOn(false);
        }

        CM_App.setAudioDevice(AudioRoute.BLUETOOTH);
        audioRouteManager.onAudioPathChanged(true);

        // stream 6 is the Bluetooth SCO stream
        DebugLog.logDebug(0, "AudioSwitch: switchToBluetooth succeeded volume %d", audioRouteManager.getStreamVolume(6));
        return true;
    }

    public static void switchToEarpiece(AudioRouteManager audioRouteManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The result of the device switch is not checked, so the route is recorded as PHONE
            // even if the switch fails.
            audioRouteManager.switchToDeviceType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouteManager.getAudioMode()) {
                audioRouteManager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // Bluetooth is torn down only when SCO is on, and in that case A2DP is switched off as
            // well.
            if (audioRouteManager.isBluetoothScoOn()) {
                audioRouteManager.setBluetoothScoOn(false);
                audioRouteManager.setBluetoothA2dpOn(false);
                audioRouteManager.setBluetoothScoEnabled(false);
            }
            audioRouteManager.setSpeakerphoneOn(false);
        }

        CM_App.setAudioDevice(AudioRoute.PHONE);
        audioRouteManager.onAudioPathChanged(false);

        DebugLog.logInfo(0, "AudioSwitch: switchToEarpiece, volume %d", audioRouteManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    public static void switchToSpeaker(AudioRouteManager audioRouteManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioRouteManager.switchToDeviceType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouteManager.getAudioMode()) {
                audioRouteManager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // Unlike the earpiece path, the Bluetooth teardown here is keyed on
            // isBluetoothHeadsetOn rather than on isBluetoothScoOn.
            if (audioRouteManager.isBluetoothHeadsetOn()) {
                audioRouteManager.setBluetoothScoOn(false);
                audioRouteManager.setBluetoothA2dpOn(false);
                audioRouteManager.setBluetoothScoEnabled(false);
            }
            if (!audioRouteManager.isSpeakerphoneOn()) {
                audioRouteManager.setSpeakerphoneOn(true);
            }
        }
        CM_App.setAudioDevice(AudioRoute.SPEAKER);
        audioRouteManager.onAudioPathChanged(false);

        DebugLog.logInfo(0, "AudioSwitch: switchToSpeaker, volume %d", audioRouteManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
