/*
 * Keeps one shared object per process that watches audio output devices and Bluetooth and
 * wired-headset broadcasts, exposes AudioManager routing and volume controls, and passes route
 * changes to ChangeListeners through a ChangeDispatcher. Device-removal callbacks and Bluetooth
 * broadcasts call onAudioPathChanged, which posts at most one checkOutputTask to a main-thread
 * handler; when that task runs it dispatches onEnabledChanged and clears itself. bluetoothState
 * caches the last adapter or connection broadcast and can override the device list in
 * isBluetoothHeadsetOn. Music from other players is paused by broadcast and resumed 300 ms after
 * scheduleCloseOutputTask, which NativeAudioPlayer calls when its playback stops. releaseInstance
 * unregisters the receivers and callbacks and clears the singleton, so the next getInstance builds
 * a fresh object.
 */
package app.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.os.Looper;

import com.lanrerex.integration.app.CM_App;

import app.audio2.AudioSwitchHelper;
import app.logging.DebugLog;
import app.telephony.ChangeDispatcher;
import app.telephony.ChangeListener;

public class AudioRouteManager {

    /**
     * Area tag passed to the DebugLog calls in this class.
     */
    private static final int LOG_AREA = 23;

    // Legacy stream type used for Bluetooth SCO volume
    private static final int STREAM_BLUETOOTH_SCO = 6;

    // Values returned by getConnectedDeviceType()
    private static final int DEVICE_HANDSET = 0;
    private static final int DEVICE_SPEAKER = 1;
    private static final int DEVICE_WIRED_HEADSET = 2;
    /**
     * getConnectedDeviceType never produces 3; codes 4 and 5 both count as Bluetooth in
     * isBluetoothHeadsetOn and updateSpeakerButton.
     */
    private static final int DEVICE_BLUETOOTH_HANDSET = 4;
    private static final int DEVICE_BLUETOOTH_HEADSET = 5;

    /**
     * These strings equal the literals that pauseMusicPlayback and resumeMusicPlayback put in the
     * broadcast's "command" extra.
     */
    public final String pauseCommand;
    public final String resumeCommand;
    /**
     * Within this class, pauseMusicPlayback sends only when this is 0 and raises it to 1, and
     * resumeMusicPlayback sends only when it is nonzero and resets it to 0, so the pause and
     * resume broadcasts alternate.
     */
    public int pauseCount;
    private boolean busy;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * UNKNOWN until the first adapter or connection broadcast; FALSE makes isBluetoothHeadsetOn
     * answer false even while a Bluetooth output is still listed.
     */
    private BluetoothState bluetoothState;
    /**
     * Non-null while a notification job is queued; onAudioPathChanged posts a new job only when
     * this is null, and onOutputChanged dispatches only when it is set.
     */
    private Runnable checkOutputTask;
    /**
     * Delayed job from scheduleCloseOutputTask; handleCloseTimer resumes music only while this is
     * set.
     */
    private Runnable closeOutputTask;
    private Handler handler;
    private ChangeDispatcher notifier;
    private final AudioManager audioManager;
    private static AudioRouteManager instance;
    private WiredHeadsetReceiver headsetReceiver;
    private AudioDeviceCallback deviceCallback;
    /**
     * Held as Object and cast back only behind an SDK S check in releaseInstance, because
     * OnCommunicationDeviceChangedListener exists only from API level S.
     */
    private Object commDeviceListener;

    private enum BluetoothState {
        UNKNOWN,
        TRUE,
        FALSE,
    }

    /**
     * Turns adapter on/off and adapter connection broadcasts into bluetoothState updates and
     * onAudioPathChanged calls; headset connection broadcasts are only logged.
     */
    final class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default means a missing extra matches neither STATE_OFF nor STATE_ON, so
                // bluetoothState is left unchanged.
                int extraState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                DebugLog.logDebug(LOG_AREA, "Received %s with EXTRA_STATE %d", action, extraState);
                // Adapter off records FALSE and notifies a non-Bluetooth path; adapter on only
                // records TRUE and sends no notification.
                if (extraState == BluetoothAdapter.STATE_OFF) {
                    DebugLog.logDebug(LOG_AREA, "BluetoothAdapter off");
                    bluetoothState = BluetoothState.FALSE;
                    onAudioPathChanged(false);
                } else if (extraState == BluetoothAdapter.STATE_ON) {
                    bluetoothState = BluetoothState.TRUE;
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to disconnected and follows the else branch.
                int extraState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                DebugLog.logDebug(LOG_AREA, "Received %s with EXTRA_CONNECTION_STATE %d", action, extraState);
                if (extraState == BluetoothAdapter.STATE_CONNECTED) {
                    // Only a change of state notifies, so repeated CONNECTED broadcasts post
                    // nothing.
                    if (bluetoothState != BluetoothState.TRUE) {
                        bluetoothState = BluetoothState.TRUE;
                        onAudioPathChanged(true);
                    }
                } else {
                    // Every state other than STATE_CONNECTED, including connecting and
                    // disconnecting, is treated as disconnected.
                    if (bluetoothState != BluetoothState.FALSE) {
                        bluetoothState = BluetoothState.FALSE;
                        onAudioPathChanged(false);
                    }
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, 0);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                DebugLog.logDebug(LOG_AREA, "Received %s with EXTRA_STATE %d EXTRA_PREVIOUS_STATE %d device %s",
                        action, state, prevState, device);
            }
        }
    }


    /**
     * Only logs plug events: a "state" extra of 1 means plugged, and any other value, including a
     * missing extra, is logged as unplugged.
     */
    final class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state != 1) {
                    DebugLog.logDebug(LOG_AREA, "WiredHeadsetOn off");
                } else {
                    DebugLog.logDebug(LOG_AREA, "WiredHeadsetOn on");
                }
            }
        }
    }


    /**
     * Reached only through getInstance; registers the device callback, the communication-device
     * listener on S and later, and both receivers, and releaseInstance undoes each of these
     * registrations.
     */
    private AudioRouteManager() {
        pauseCommand = "pause";
        resumeCommand = "togglepause";
        handler = null;
        checkOutputTask = null;
        closeOutputTask = null;
        headsetReceiver = null;
        pauseCount = 0;
        bluetoothReceiver = null;
        bluetoothState = BluetoothState.UNKNOWN;
        notifier = new ChangeDispatcher();
        final Context appContext = CM_App.getInstance().getApplicationContext();
        // Bound to the main looper, so tasks posted by any caller thread run on the main thread.
        handler = new Handler(Looper.getMainLooper());

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // With a null Handler, AudioManager delivers these callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                for (AudioDeviceInfo device : addedDevices) {
                    device.getType();
                    DebugLog.logDebug(LOG_AREA, "Added device " + device.getType());
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                // If any removed output is Bluetooth A2DP or SCO, the path is reported as
                // non-Bluetooth outright; otherwise it is recomputed. For example, unplugging a
                // wired headset while an A2DP output stays listed reports isBluetoothHeadsetOn(),
                // which is true unless bluetoothState is FALSE.
                Boolean bt = false;
                for (AudioDeviceInfo device : removedDevices) {
                    DebugLog.logDebug(LOG_AREA, "Removed device " + device.getType());
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        bt = true;
                    }
                }
                onAudioPathChanged(bt ? false : isBluetoothHeadsetOn());
            }
        }, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The listener only logs; a null device is logged on its own branch.
            AudioManager.OnCommunicationDeviceChangedListener l = audioDeviceInfo -> {
                if (audioDeviceInfo != null) {
                    DebugLog.logDebug(LOG_AREA, "device changed: " + audioDeviceInfo.getType());
                } else {
                    DebugLog.logDebug(LOG_AREA, "device changed, audioDeviceInfo null (tablet?)");
                }
            };
            // If registration throws, the failure is logged and commDeviceListener stays null, so
            // releaseInstance skips removal.
            try {
                audioManager.addOnCommunicationDeviceChangedListener(appContext.getMainExecutor(), l);
                commDeviceListener = l;
            } catch (Exception ex) {
                DebugLog.logError(LOG_AREA, "addOnCommunicationDeviceChangedListener exception: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        bluetoothReceiver = new AudioRouteManager.BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // On UPSIDE_DOWN_CAKE and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // other apps cannot send it broadcasts, while system broadcasts still arrive.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            CM_App.getInstance().getApplicationContext().registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            CM_App.getInstance().getApplicationContext().registerReceiver(bluetoothReceiver, filter);
        }
        headsetReceiver = new AudioRouteManager.WiredHeadsetReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            appContext.registerReceiver(headsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(headsetReceiver, filter);
        }
        clearBusy();
    }


    /**
     * Removing the pending job and nulling the field lets the next onAudioPathChanged post again;
     * the exception handler only logs.
     */
    private void cancelCheckOutputTask() {
        Runnable runnable;
        try {
            runnable = checkOutputTask;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                checkOutputTask = null;
                DebugLog.logInfo(LOG_AREA, "m_CheckOutputTask - KillTimer Called");
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "m_CheckOutputTask: " + e.toString());
        }
    }

    private void cancelCloseOutputTask() {
        Runnable runnable;
        try {
            runnable = closeOutputTask;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                closeOutputTask = null;
                DebugLog.logInfo(LOG_AREA, "m_CloseOutputTask - KillTimer Called");
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "m_CloseOutputTask: " + e.toString());
        }
    }

    /**
     * Runs 300 ms after scheduleCloseOutputTask and resumes music only while closeOutputTask is
     * set; the field stays set afterwards until the next scheduleCloseOutputTask replaces it.
     */
    private void handleCloseTimer() {
        try {
            final Runnable runnable = closeOutputTask;
            if (runnable == null) {
                return;
            } else {
                resumeMusicPlayback();
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "CM_AudioDeviceRestore.HandleTimer: " + e.toString());
        }
        clearBusy();
    }

    /**
     * Called from checkOutputTask before cancelCheckOutputTask clears the field, so the field is
     * still set here and listeners receive onEnabledChanged; with the calls in the other order,
     * the null check would return early.
     */
    private void onOutputChanged(boolean bluetoothConnected) {
        DebugLog.logInfo(LOG_AREA, "OutputChanged( bluetoothConnected = " + bluetoothConnected + ")");
        final Runnable task = checkOutputTask;
        if (task == null) {
            DebugLog.logInfo(LOG_AREA, "OutputChanged - m_CheckOutputTask == null");
            return;
        }
        DebugLog.logInfo(LOG_AREA, "OutputChanged - m_PlayerListener != null");
        notifier.onEnabledChanged(bluetoothConnected);
    }

    private void clearBusy() {
        busy = false;
    }

    /**
     * Synchronized lazy creation: the first call builds the object and registers its callbacks;
     * after releaseInstance sets instance to null, the next call builds a new one.
     */
    public static synchronized AudioRouteManager getInstance() {
        if (instance == null) {
            instance = new AudioRouteManager();
        }
        return instance;
    }

    public int getStreamVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    /**
     * Starts from the device list, where an A2DP or SCO output counts as connected, and lets a
     * cached FALSE override it. For example, with an A2DP output still listed after an adapter-off
     * broadcast, it returns false; with UNKNOWN or TRUE, the list decides.
     */
    public boolean isBluetoothHeadsetOn() {
        int connectedDevice = getConnectedDeviceType();
        boolean connected = (connectedDevice == DEVICE_BLUETOOTH_HEADSET
                || connectedDevice == DEVICE_BLUETOOTH_HANDSET);
        if (connected && bluetoothState == BluetoothState.FALSE) {
            DebugLog.logDebug(LOG_AREA, "isBluetoothHeadsetOn: false (using bluetooth receiver state)");
            return false;
        }
        DebugLog.logDebug(LOG_AREA, "isBluetoothHeadsetOn: %b", connected);
        return connected;
    }

    public boolean isBluetoothScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * Queries the current outputs on each call and scans them in order; an empty array gives
     * false.
     */
    public boolean hasDeviceOfType(int type) {
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (int i = 0; i < devices.length; i++) {
            if (devices[i].getType() == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * True only when no Bluetooth output is listed, because getConnectedDeviceType checks
     * Bluetooth types first.
     */
    public boolean isWiredHeadsetOn() {
        return getConnectedDeviceType() == DEVICE_WIRED_HEADSET;
    }

    public void setBluetoothA2dpOn(boolean b) {
        audioManager.setBluetoothA2dpOn(b);
    }

    public void setBluetoothScoOn(boolean b) {
        audioManager.setBluetoothScoOn(b);
    }

    public void setAudioMode(int mode) {
        audioManager.setMode(mode);
    }

    public void setSpeakerphoneOn(boolean b) {
        audioManager.setSpeakerphoneOn(b);
    }

    /**
     * deviceType is an AudioDeviceInfo.TYPE_* value, not one of the DEVICE_* codes. The method
     * returns true only when setCommunicationDevice accepts the first listed output of that type;
     * a missing device, a refusal or an IllegalArgumentException all give false.
     */
    public boolean switchToDeviceType(int deviceType) {
        DebugLog.logDebug(LOG_AREA, "switchToDeviceType(" + deviceType + ")");
        AudioDeviceInfo found = null;
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo dev : devices) {
            DebugLog.logDebug(LOG_AREA, "switchToDeviceType: found AudioDeviceInfo '%s' type %d", dev.getProductName(), dev.getType());
            // The found == null check keeps the first match while the loop goes on to log every
            // output.
            if (dev.getType() == deviceType && found == null) {
                found = dev;
            }
        }
        if (found != null) {
            try {
                DebugLog.logDebug(LOG_AREA, "switchToDeviceType: Calling setCommunicationDevice(%s) type %d",
                        found.getProductName(), found.getType());
                if (audioManager.setCommunicationDevice(found)) {
                    DebugLog.logDebug(LOG_AREA, "switchToDeviceType: setCommunicationDevice(%s) type %d succeeded",
                            found.getProductName(), found.getType());
                    return true;
                } else {
                    DebugLog.logError(LOG_AREA, "switchToDeviceType: setCommunicationDevice(%s) type %d failed",
                            found.getProductName(), found.getType());
                }
            } catch (IllegalArgumentException ex) {
                DebugLog.logError(LOG_AREA, "switchToDeviceType: setCommunicationDevice(%s) type %d  failed with IllegalArgumentException: %s",
                        found.getProductName(), found.getType(), ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            DebugLog.logError(LOG_AREA, "switchToDeviceType: setCommunicationDevice failed to find device type %d", deviceType);
        }
        return false;
    }

    /**
     * The SCO stream is used only when a Bluetooth output is present and CM_App.getAudioDevice
     * reports the BLUETOOTH route; otherwise the voice-call stream is lowered, and FLAG_SHOW_UI
     * shows the system volume panel.
     */
    public void volumeDown() {
        boolean onBluetooth = this.isBluetoothHeadsetOn();

        if (onBluetooth && CM_App.getAudioDevice(onBluetooth) == AudioSwitchHelper.AudioRoute.BLUETOOTH) {
            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            DebugLog.logDebug(LOG_AREA, "volumeDown: volume set to %d", getStreamVolume(STREAM_BLUETOOTH_SCO));
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            DebugLog.logDebug(LOG_AREA, "volumeDown: volume set to %d", getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    /**
     * Same stream choice as volumeDown, but raises the volume.
     */
    public void volumeUp() {
        boolean onBluetooth = this.isBluetoothHeadsetOn();

        if (onBluetooth && CM_App.getAudioDevice(onBluetooth) == AudioSwitchHelper.AudioRoute.BLUETOOTH) {
            audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            DebugLog.logDebug(LOG_AREA, "volumeUp: volume set to %d", getStreamVolume(STREAM_BLUETOOTH_SCO));
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            DebugLog.logDebug(LOG_AREA, "volumeUp: volume set to %d", getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    public void removeListener(ChangeListener listener) {
        notifier.removeListener(listener);
    }

    /**
     * Cancels any pending job and posts a new one, so each call restarts the 300 ms delay. For
     * example, calls at 0 ms and 200 ms lead to one handleCloseTimer run, at about 500 ms.
     */
    public void scheduleCloseOutputTask() {
        try {
            cancelCloseOutputTask();
            closeOutputTask = new Runnable() {
                public void run() {
                    handleCloseTimer();
                }
            };
            handler.postDelayed(closeOutputTask, 300L);
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "m_CloseOutputTask: " + e.toString());
        }
    }

    /**
     * Returns the voice-call stream type, which NativeAudioPlayer uses as the legacy stream type
     * of its player.
     */
    public int getPlaybackState() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    public void onIdle() {
    }

    /**
     * Only the first call while no job is pending posts one, and that job carries the first call's
     * value. If false arrives and then true before the main thread runs the job, listeners receive
     * false and the true is dropped.
     */
    public void onAudioPathChanged(boolean bluetoothConnected) {
        DebugLog.logDebug(LOG_AREA, "CM_AudioMgr Bluetooth OnAudioPathChanged m_CheckOutputTask is %snull", checkOutputTask == null ? "" : "not ");
        try {
            if (checkOutputTask == null) {
                checkOutputTask = new Runnable() {
                    public void run() {
                        onOutputChanged(bluetoothConnected);
                        cancelCheckOutputTask();
                    }
                };
                handler.post(checkOutputTask);
            }
        } catch (Exception ex) {
            DebugLog.logError(LOG_AREA, "m_CheckOutputTask: " + ex.toString());
        }
    }

    /**
     * Sends the pause broadcast only when music is playing and this class has not already paused
     * it.
     */
    public void pauseMusicPlayback() {
        if (!audioManager.isMusicActive() || pauseCount != 0) {
            return;
        }
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        CM_App.getInstance().getApplicationContext().sendBroadcast(intent);
        DebugLog.logInfo(LOG_AREA, "CM_AudioMgr CM_MUSIC_PAUSE_CMD_STRING");
        pauseCount++;
    }

    /**
     * Unregisters against the application context and clears the static singleton; it returns
     * early when no instance is recorded.
     */
    public void releaseInstance() {
        if (instance == null) {
            return;
        }
        BroadcastReceiver receiver = bluetoothReceiver;
        if (receiver != null) {
            CM_App.getInstance().getApplicationContext().unregisterReceiver(receiver);
        }
        if (headsetReceiver != null) {
            CM_App.getInstance().getApplicationContext().unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
        // The cast back to the listener type sits behind the same SDK check used when the listener
        // was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commDeviceListener != null) {
            audioManager.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) commDeviceListener);
            commDeviceListener = null;
        }
        instance = null;
        DebugLog.logDebug(LOG_AREA, "CM_AudioDeviceRestore Instance cleaned()");
    }

    /**
     * The "togglepause" command toggles playback, so sending it only when pauseCount is nonzero
     * avoids toggling music that this class did not pause.
     */
    public void resumeMusicPlayback() {
        if (pauseCount == 0) {
            return;
        }
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "togglepause");
        CM_App.getInstance().getApplicationContext().sendBroadcast(intent);
        DebugLog.logInfo(LOG_AREA, "CM_AudioMgr CM_MUSIC_RESUME_CMD_STRING");
        pauseCount = 0;
    }

    public void addListener(ChangeListener listener) {
        notifier.addListener(listener);
    }

    /**
     * Forwards straight to the listeners' onResult, the same path that updateSpeakerButton uses.
     */
    public void setAudioRoute(AudioSwitchHelper.AudioRoute audioRoute, boolean dataValue) {
        notifier.onResult(audioRoute, dataValue);
    }

    /**
     * Starts or stops the Bluetooth SCO audio link through AudioManager.
     */
    public void setBluetoothScoEnabled(boolean enabled) {
        if (enabled) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Maps the current device code to a route for the listeners: handset gives PHONE with true,
     * and speaker or either Bluetooth code gives SPEAKER or BLUETOOTH with false. A wired headset
     * (code 2) is only logged, and no listener is called.
     */
    public void updateSpeakerButton() {
        int connectedDevice = getConnectedDeviceType();
        if (connectedDevice != DEVICE_HANDSET) {
            if (connectedDevice != DEVICE_SPEAKER) {
                if (connectedDevice != DEVICE_BLUETOOTH_HANDSET &&
                        connectedDevice != DEVICE_BLUETOOTH_HEADSET) {
                    DebugLog.logError(LOG_AREA, "doSpeakerButtonEnableCheck(): Need to handle case " + connectedDevice);
                    return;
                }
                notifier.onResult(AudioSwitchHelper.AudioRoute.BLUETOOTH,false);
                return;
            }
            notifier.onResult(AudioSwitchHelper.AudioRoute.SPEAKER,false);
            return;
        }
        notifier.onResult(AudioSwitchHelper.AudioRoute.PHONE,true);
    }

    /**
     * Priority order is A2DP, then SCO, then wired headset, then speakerphone, then handset; with
     * both A2DP and a wired headset listed, the result is 5. Each hasDeviceOfType call queries
     * AudioManager again.
     */
    public int getConnectedDeviceType() {
        int deviceType;

        if (hasDeviceOfType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
            deviceType = DEVICE_BLUETOOTH_HEADSET;
        } else if (hasDeviceOfType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            deviceType = DEVICE_BLUETOOTH_HANDSET;
        } else if (hasDeviceOfType(AudioDeviceInfo.TYPE_WIRED_HEADSET)) {
            deviceType = DEVICE_WIRED_HEADSET;
        } else if (audioManager.isSpeakerphoneOn()) {
            deviceType = DEVICE_SPEAKER;
        } else {
            deviceType = DEVICE_HANDSET;
        }

        DebugLog.logDebug(LOG_AREA, "CM_AudioMgr getConnectedDevice returning " + deviceType);
        return deviceType;
    }

    public int getAudioMode() {
        return audioManager.getMode();
    }
}
