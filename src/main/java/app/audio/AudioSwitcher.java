/*
 * Static helpers that move call audio to Bluetooth, the earpiece or the speaker through an
 * AudioRouter, then record the choice. On Android 12 (S) and later each selects a communication
 * device by type via switchToDeviceType. Earlier releases instead set communication mode and
 * toggle the SCO link, the Bluetooth flags and speakerphone. Each then stores a recent-device code
 * with PreferenceStore and logs the matching stream volume.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.dallenia.common.utils.PreferenceStore;

import app.log2.VvmLog;

public class AudioSwitcher {

    public AudioSwitcher() {
    }

    public static void switchToBluetooth(AudioRouter audioRouter) {
        VvmLog.debug("AudioSwitch: switchToBluetooth()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioRouter.switchToDeviceType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouter.getMode()) {
                audioRouter.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // SCO is started before the routing flag is set, and only when it is not already on.
            if (!audioRouter.isBluetoothScoOn()) {
                audioRouter.setBluetoothSco(true);
                audioRouter.setBluetoothScoOn(true);
            }

            audioRouter.setSpeakerphoneOn(false);
        }

        // Stores 2 for Bluetooth, unlike getConnectedDevice's Bluetooth codes 4 and 5; the
        // earpiece 0 and speaker 1 codes match.
        PreferenceStore.setRecentAudioDevice(2);
        VvmLog.debug("AudioSwitch: switchToBluetooth, volume %d", audioRouter.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO));
    }

    public static void switchToEarpiece(AudioRouter audioRouter) {
        VvmLog.debug("AudioSwitch: switchToEarpiece()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioRouter.switchToDeviceType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouter.getMode()) {
                audioRouter.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // Bluetooth routing is torn down only when the router reports a Bluetooth output,
            // clearing the SCO and A2DP flags before stopping the link.
            if (audioRouter.isBluetoothHeadsetOn()) {
                VvmLog.debug("Bluetooth on - turning off");
                audioRouter.setBluetoothScoOn(false);
                audioRouter.setBluetoothA2dpOn(false);
                audioRouter.setBluetoothSco(false);
            }
            audioRouter.setSpeakerphoneOn(false);
        }

        PreferenceStore.setRecentAudioDevice(0);
        VvmLog.debug("AudioSwitch: switchToEarpiece, volume %d", audioRouter.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    public static void switchToSpeaker(AudioRouter audioRouter) {
        VvmLog.debug("AudioSwitch: switchToSpeaker()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioRouter.switchToDeviceType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            // Unlike the other two switches, the S-and-later path also enters communication mode,
            // after choosing the speaker.
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouter.getMode()) {
                audioRouter.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            if (AudioManager.MODE_IN_COMMUNICATION != audioRouter.getMode()) {
                audioRouter.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            if (audioRouter.isBluetoothHeadsetOn()) {
                audioRouter.setBluetoothScoOn(false);
                audioRouter.setBluetoothA2dpOn(false);
                audioRouter.setBluetoothSco(false);
            }

            if (!audioRouter.isSpeakerphoneOn()) {
                audioRouter.setSpeakerphoneOn(true);
            }
        }
        PreferenceStore.setRecentAudioDevice(1);
        VvmLog.debug("AudioSwitch: switchToSpeaker, volume %d", audioRouter.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

}
