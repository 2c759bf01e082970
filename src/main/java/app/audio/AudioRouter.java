/*
 * Tracks and switches the device's audio output route for call-style playback. The singleton,
 * built on the first getInstance call, registers a device callback plus Bluetooth and
 * wired-headset broadcast receivers. Each of these funnels into onBluetoothAudioPathChanged, which
 * posts one deferred check to the handler; that check resets the cached output code and tells the
 * PlayerListener whether Bluetooth is the path. getConnectedDevice turns the present outputs into
 * a small integer code that isBluetoothHeadsetOn, the volume methods and updateSpeakerButton all
 * branch on. pauseMusic and resumeMusic keep at most one outstanding pause of other music players.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.dallenia.common.app.AppApplication;

import app.audio.callback.PlayerListener;
import app.log2.VvmLog;

public class AudioRouter {

    private static AudioRouter instance;
    private final AudioManager audioManager;
    private BluetoothStateReceiver bluetoothReceiver;
    private WiredHeadsetReceiver headsetReceiver;
    private Handler handler = null;
    private Runnable pendingCheck = null;
    /**
     * Zero when this class has no pause outstanding. pauseMusic sets it to 1 and resumeMusic
     * returns it to 0, so the methods here keep it at 0 or 1.
     */
    public int pauseCount = 0;
    public final String pauseCommand = "pause";
    public final String togglePauseCommand = "togglepause";
    private PlayerListener m_PlayerListener;

    /**
     * Bluetooth state as last reported by broadcasts. It is FALSE after the adapter turns off or a
     * connection drops, TRUE after a connection, and UNKNOWN at start and after the adapter turns
     * back on; isBluetoothHeadsetOn lets FALSE override the device list.
     */
    private BluetoothState bluetoothState = BluetoothState.UNKNOWN;

    private enum BluetoothState {UNKNOWN, TRUE, FALSE}

    private AudioRouter() {
        bluetoothReceiver = null;
        headsetReceiver = null;
        // A Handler made with no Looper binds to the calling thread's Looper. The first
        // getInstance call must therefore come from a thread that has one, and deferred checks run
        // on that thread.
        handler = new Handler();

        audioManager = (AudioManager) AppApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        m_OutputDevice = -1;

        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {

            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                for (int i = 0; i < addedDevices.length; i++) {
                    VvmLog.debug("Added device " + addedDevices[i].getType());
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                // A removed SCO or A2DP device reports false at once; any other removal re-derives
                // the answer from isBluetoothHeadsetOn. For example, unplugging a wired headset
                // while an A2DP device remains reports true.
                Boolean bluethooth = false;
                for (int i = 0; i < removedDevices.length; i++) {
                    VvmLog.debug("Removed device " + removedDevices[i].getType());
                    if (removedDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || removedDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                        bluethooth = true;
                }
                onBluetoothAudioPathChanged(bluethooth ? false : isBluetoothHeadsetOn());
            }
        }, null);

        // Starts from a released route: resumes any pause, then clears the communication device or
        // restores normal mode and stops SCO.
        closeOutput();

        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        AppApplication.getAppContext().registerReceiver(bluetoothReceiver, intentFilter);

        headsetReceiver = new WiredHeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        AppApplication.getAppContext().registerReceiver(headsetReceiver, headsetFilter);

        setUp();
    }

    /**
     * Turns adapter on/off and connection-state broadcasts into bluetoothState updates before
     * reporting a path change.
     */
    final class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter-on only clears the recorded off state; no route change is reported until a
            // device connects.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothState = BluetoothState.UNKNOWN;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    VvmLog.debug("BluetoothAdapter off");
                    bluetoothState = BluetoothState.FALSE;
                    onBluetoothAudioPathChanged(false);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // Any connection state other than connected, including connecting, counts as
                // disconnected. The TRUE/FALSE guard reports only transitions, so two connected
                // broadcasts in a row give one notification.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    if (bluetoothState != BluetoothState.TRUE) {
                        bluetoothState = BluetoothState.TRUE;
                        onBluetoothAudioPathChanged(true);
                    }
                } else if (bluetoothState != BluetoothState.FALSE) {
                    bluetoothState = BluetoothState.FALSE;
                    onBluetoothAudioPathChanged(false);
                }
            }
        }
    }

    final class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Plug and unplug both report a non-Bluetooth path; the state extra only selects
                // the log text.
                int state = intent.getIntExtra("state", 0);
                if (state != 1) {
                    VvmLog.debug("WiredHeadsetOn off");
                } else {
                    VvmLog.debug("WiredHeadsetOn on");
                }
                onBluetoothAudioPathChanged(false);
            }
        }
    }

    /**
     * Created on first call; the constructor registers the callback and receivers, so later calls
     * reuse that one set.
     */
    public static AudioRouter getInstance() {
        if (instance == null) {
            instance = new AudioRouter();
        }

        return instance;
    }

    public void setBluetoothScoOn(boolean on) {
        audioManager.setBluetoothScoOn(on);
    }

    public void setAudioMode(int mode) {
        audioManager.setMode(mode);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Uses the first output device whose type matches. A missing match, a false return or an
     * exception from setCommunicationDevice is only logged. The current type is -1 and the name
     * empty when no communication device is set, and both are used only for logging.
     */
    public void switchToDeviceType(int deviceType) {
        int currentDeviceType = -1;
        String currentDeviceName = "";

        AudioDeviceInfo audioDeviceInfo = audioManager.getCommunicationDevice();
        if(audioDeviceInfo!=null){
            currentDeviceType = audioDeviceInfo.getType();
            currentDeviceName = audioDeviceInfo.getProductName().toString();
        }

        VvmLog.debug("switchToDeviceType %d current deviceType %d (%s)", deviceType, currentDeviceType, currentDeviceName);
        AudioDeviceInfo devices[] = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        int length = devices.length;
        AudioDeviceInfo deviceInfo = null;
        for (int ii = 0; ii < length; ++ii) {
            if (devices[ii].getType() == deviceType) {
                deviceInfo = devices[ii];
                VvmLog.debug("switchToDeviceType: found deviceType %d (%s)", deviceInfo.getType(), deviceInfo.getProductName());
                break;
            }
        }

        if (deviceInfo != null) {
            try {
                VvmLog.debug("switchToDeviceType: calling setCommunicationDevice with deviceType %d (%s)", deviceInfo.getType(), deviceInfo.getProductName());
                boolean result = audioManager.setCommunicationDevice(deviceInfo);
                VvmLog.debug("switchToDeviceType: setCommunicationDevice with deviceType %d (%s) %s", deviceInfo.getType(), deviceInfo.getProductName(), result?" succeeded": " failed");
            } catch (Exception e) {
                VvmLog.error("switchToDeviceType: Exception calling setCommunicationDevice with deviceType %d (%s) %s", deviceInfo.getType(), deviceInfo.getProductName(), e);
                e.printStackTrace();
            }
        } else {
            VvmLog.error("switchToDeviceType: unable to find deviceType " + deviceType);
        }
    }

    /**
     * On the Bluetooth path it reads the SCO stream and sets it one step lower with no UI, e.g. 5
     * becomes 4. Otherwise the voice-call stream is lowered one step with the system volume UI
     * shown.
     */
    public void volumeDown() {
        if (isBluetoothHeadsetOn()) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
            audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, volume - 1, 0);
            VvmLog.debug("volumeDown: volume set to %d", getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO));
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            VvmLog.debug("volumeDown: volume set to %d", getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    /**
     * Mirror of volumeDown: SCO volume 5 becomes 6 without UI, otherwise the voice-call stream is
     * raised with UI.
     */
    public void volumeUp() {
        if (isBluetoothHeadsetOn()) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
            audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, volume + 1, 0);
            VvmLog.debug("volumeUp: volume set to %d", getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO));
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            VvmLog.debug("volumeUp: volume set to %d", getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    /**
     * Clears only when the given listener is the current one, so an older listener cannot detach a
     * newer one.
     */
    public void removeListener(PlayerListener listener) {
        if (m_PlayerListener == listener) {
            m_PlayerListener = null;
        }
    }

    /**
     * Skips closing while any music is active; failures are logged, not thrown.
     */
    public void closeAudioOutputIfIdle() {
        try {
            if (!audioManager.isMusicActive()) {
                closeOutput();
            }
        } catch (Exception e) {
            VvmLog.error("CloseAudioOutput: " + e.toString());
        }
    }

    /**
     * Resumes music before releasing the route. On Android 12 (S) and later it clears the
     * communication device; earlier releases switch the mode back to normal and stop SCO only when
     * it is on. An exception is logged and setUp still runs.
     */
    public void closeOutput() {
        try {
            VvmLog.debug("CloseOutput: ");

            resumeMusic();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VvmLog.debug("CloseOutput: calling clearCommunicationDevice, current deviceType %d",audioManager.getCommunicationDevice().getType());
                audioManager.clearCommunicationDevice();
            } else {
                if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                if (isBluetoothScoOn()) {
                    setBluetoothSco(false);
                    setBluetoothScoOn(false);
                }
            }
        } catch (Exception e) {
            VvmLog.error("CloseOutput: " + e.toString());
        }
        setUp();
    }

    /**
     * Removes the posted check if it has not run yet and drops the reference, so the next path
     * change replaces it.
     */
    private void cancelPendingCheck() {
        try {
            if (pendingCheck != null) {
                handler.removeCallbacks(pendingCheck);
                pendingCheck = null;
                VvmLog.debug("m_CheckOutputTask - KillTimer Called");
            }
        } catch (Exception e) {
            VvmLog.debug("m_CheckOutputTask: " + e.toString());
        }
    }

    /**
     * Runs on the handler thread. Resetting m_OutputDevice to -1 marks the cached code stale until
     * getOutputDevice recomputes it.
     */
    private void notifyOutputChanged(boolean isBluetooth) {
        if (pendingCheck != null) {
            m_OutputDevice = -1;
            if (m_PlayerListener != null) {
                m_PlayerListener.onPlaybackStateChanged(isBluetooth);
            }
        }
    }

    /**
     * Last code from getConnectedDevice: -1 when unset or after a path-change notification, and 7
     * if computing it threw.
     */
    private int m_OutputDevice;

    /**
     * Recomputes on every call rather than trusting the cached value.
     */
    public int getOutputDevice() {
        try {
            m_OutputDevice = getConnectedDevice();
        } catch (Exception ex) {
            VvmLog.error("AudioMgr.GetOutputDevice Ex: %s", ex.toString());
            ex.printStackTrace();
            m_OutputDevice = 7;
        }
        VvmLog.debug("GetOutputDevice() = " + m_OutputDevice);
        return m_OutputDevice;
    }

    /**
     * Coalesces bursts: each call cancels the check not yet run and posts a new one carrying this
     * value. Three events before the handler runs therefore produce one listener call, with the
     * last value.
     */
    public void onBluetoothAudioPathChanged(boolean isBluetooth) {
        VvmLog.debug("AudioMgr Bluetooth OnAudioPathChanged bluetoothConnected %b", isBluetooth);
        try {
            cancelPendingCheck();
            pendingCheck = new Runnable() {
                public void run() {
                    notifyOutputChanged(isBluetooth);
                }
            };

            handler.post(pendingCheck);
        } catch (Exception e) {
            VvmLog.error("m_CheckOutputTask: " + e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    private void setUp() {
    }

    /**
     * Does nothing when no music is active or a pause is already outstanding, so repeated calls
     * send at most one pause broadcast.
     */
    public void pauseMusic() {
        if (!audioManager.isMusicActive()) {
            return;
        }

        if (pauseCount != 0) {
            return;
        }

        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", pauseCommand);
        AppApplication.getAppContext().sendBroadcast(intent);
        VvmLog.debug("AudioMgr CM_MUSIC_PAUSE_CMD_STRING");
        pauseCount++;
    }

    /**
     * Sends the toggle command only after pauseMusic sent a pause, so music this class did not
     * pause is not toggled.
     */
    public void resumeMusic() {
        if (pauseCount == 0) {
            return;
        }

        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", togglePauseCommand);
        AppApplication.getAppContext().sendBroadcast(intent);
        VvmLog.debug("AudioMgr CM_MUSIC_RESUME_CMD_STRING");
        pauseCount = 0;
    }

    public void setListener(PlayerListener listener) {
        m_PlayerListener = listener;
    }

    /**
     * Starts or stops the SCO link itself; setBluetoothScoOn separately sets the routing flag, and
     * callers use both.
     */
    public void setBluetoothSco(boolean start) {
        if (start) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Maps the output code to a button position: 0 goes to 0, 1 to 1, and 4 or 5 to 2. Other
     * codes, such as 2 and the fallback 7, only log.
     */
    public void updateSpeakerButton() {
        VvmLog.debug("doSpeakerButtonEnableCheck()");
        if (m_PlayerListener == null) {
            VvmLog.error("m_PlayerListener is null");
            return;
        }

        final int outputDevice = getOutputDevice();
        switch (outputDevice) {
            case 0: {
                m_PlayerListener.onPositionChanged(0);
                break;
            }
            case 1: {
                m_PlayerListener.onPositionChanged(1);
                break;
            }
            case 4:
            case 5: {
                m_PlayerListener.onPositionChanged(2);
                break;
            }
            default: {
                VvmLog.debug("doSpeakerButtonEnableCheck(): Need to handle case " + outputDevice);
            }
        }
    }

    // Returns 5 for A2DP, 4 for SCO, 2 for a wired headset, 1 for the speaker and 0 for the earpiece
    public int getConnectedDevice() {
        int ret;
        // A2DP wins over SCO, which wins over wired, so with SCO and a wired headset both listed
        // the result is 4. Speaker versus earpiece depends only on the speakerphone flag.
        if (hasDeviceType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
            ret = 5;
        } else if (hasDeviceType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            ret = 4;
        } else if (hasDeviceType(AudioDeviceInfo.TYPE_WIRED_HEADSET)) {
            ret = 2;
        } else {
            if (audioManager.isSpeakerphoneOn()) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        VvmLog.debug("AudioMgr getConnectedDevice: " + ret);
        return ret;
    }

    public int getMode() {
        return audioManager.getMode();
    }

    public int getStreamVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    /**
     * Calling getOutputDevice also refreshes the cached code. For example, an A2DP output with the
     * adapter reported off gives false.
     */
    public boolean isBluetoothHeadsetOn() {
        boolean result = false;

        int device = getOutputDevice();
        if (device == 5 || device == 4) {
            result = true;
        }

        // The bluetooth receiver's off state overrides the connected device
        if (result && bluetoothState == BluetoothState.FALSE) {
            VvmLog.debug("isBluetoothHeadsetOn: false (using bluetooth receiver state)");
            return false;
        }

        VvmLog.debug("isBluetoothHeadsetOn: %b", result);
        return result;
    }

    public boolean isBluetoothScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * Linear scan of current output devices: true on the first type match, false for an empty
     * list.
     */
    public boolean hasDeviceType(int deviceType) {
        AudioDeviceInfo devices[] = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (int ii = 0; ii < devices.length; ++ii) {
            if (devices[ii].getType() == deviceType) {
                return true;
            }
        }

        return false;
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * A wired headset counts only when no Bluetooth output is listed, since getConnectedDevice
     * checks Bluetooth first.
     */
    public boolean isWiredHeadsetConnected() {
        return (getConnectedDevice() == 2);
    }

    public void setBluetoothA2dpOn(boolean on) {
        audioManager.setBluetoothA2dpOn(on);
    }
}
