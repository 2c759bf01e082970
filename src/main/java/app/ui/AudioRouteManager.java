/*
 * Keeps one process-wide choice of audio output (earpiece, speaker or Bluetooth) and applies it to
 * the AudioRouter through AudioSwitcher. The choice lives in currentAudioDevice, and audioSet
 * records whether a route was applied. Each switchTo method acts only when the device changes or
 * no route is applied, calls AudioSwitcher only when switchAudio is true, and then reports the
 * name to every MessageSink. Earpiece and speaker are persisted as 0 and 1 so
 * switchToDefaultDevice can restore them. prepareAudioRoute, resumeCurrentAudioDevice and
 * resetAudioMode set the audio mode and clear audioSet, so the next switch reapplies the route.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.AudioRouter;
import app.audio.AudioSwitcher;
import app.audio.MessageSink;
import app.audio.PlayerControl;
import app.log2.VvmLog;
import app.resources.LayoutIds2;
import app.resources.ViewIds;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dallenia.common.utils.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AudioRouteManager implements PlayerControl {

    /**
     * Created lazily by getInstance. The constructor reads Bluetooth state and stored preferences,
     * so the first call fixes the starting device.
     */
    private static AudioRouteManager instance;

    /**
     * Set by a switchTo method only when it calls AudioSwitcher; while true, a repeat request for
     * the current device is skipped. Cleared by prepareAudioRoute, resumeCurrentAudioDevice,
     * resetAudioMode and the toggle in switchAudioDevice.
     */
    private boolean audioSet = false;

    /**
     * Holds "Earpiece", "Speaker" or "Bluetooth", or stays null when the constructor meets an
     * unknown stored value; getName returns it as is.
     */
    private String currentAudioDevice;

    //This listener listens to the bluetooth disconnection and switches the voice message device
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Only ACL disconnects change anything; other actions are ignored.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                VvmLog.debug("BluetoothConnectionReceiver: Bluetooth disconnected");
                // With false, the fallback device is recorded, persisted and announced without
                // calling AudioSwitcher; the next prepareAudioRoute applies it.
                switchToDefaultDevice(false);
            }
        }
    };

    private final Executor executor = Executors.newWorkStealingPool();

	/**
	 * The concurrent deque lets listeners be added or removed while a switch method iterates it. A
	 * listener added twice is notified twice.
	 */
	private final ConcurrentLinkedDeque<MessageSink> listeners = new ConcurrentLinkedDeque<>();

    /**
     * Held weakly so the static singleton does not keep an activity alive. It starts empty, so
     * activityContext gives null until setActivity is called.
     */
    private WeakReference<AppCompatActivity> activityRef = new WeakReference<>(null);

    
    private void switchToEarpiece(AudioRouter router, boolean switchAudio)
    {
        VvmLog.debug("switchToEarpiece()");

        // Example: device "Speaker", audioSet true, switchAudio true. The guard passes, the
        // earpiece route is applied, 0 is persisted and each listener receives "Earpiece".
        if (!("Earpiece".equals(currentAudioDevice)) || !audioSet) {
            // With false, only the bookkeeping runs and audioSet keeps its value, so if it was
            // false a later call with true for the same device still applies the route.
            if (switchAudio) {
                audioSet = true;
                AudioSwitcher.switchToEarpiece(router);
            }
            // 0 = earpiece
            PreferenceStore.setRecentNonBluetoothAudioDevice(0);
            currentAudioDevice = "Earpiece";

            if (listeners != null) {
                for (MessageSink listener : listeners) {
                    listener.log(currentAudioDevice);
                }
            }
        }
    }


    /**
     * Same rules as switchToEarpiece. A repeat call with the same device after a route was
     * applied only logs.
     */
    private void switchToSpeaker(AudioRouter router, boolean switchAudio)
    {
        VvmLog.debug("switchToSpeaker() switchAudio %b", switchAudio);

        if (!("Speaker".equals(currentAudioDevice)) || !audioSet) {
            if (switchAudio) {
                audioSet = true;
                AudioSwitcher.switchToSpeaker(router);
            }
            // 1 = speaker
            PreferenceStore.setRecentNonBluetoothAudioDevice(1);
            currentAudioDevice = "Speaker";

            if (listeners != null) {
                for (MessageSink listener : listeners) {
                    listener.log(currentAudioDevice);
                }
            }
        } else {
            VvmLog.debug("switchToSpeaker mCurrentAudioDevice %s mIsAudioSet %b", currentAudioDevice, audioSet);
        }
    }
    
    @Override
    public String getName()
    {
        return currentAudioDevice;
    }
    

	@Override
	public void addListener(MessageSink listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(MessageSink listener) {
		listeners.remove(listener);
	}


    /**
     * Refreshes state without moving audio. audioSet is cleared so the switch method's guard
     * passes and listeners hear the device again, but switchAudio false keeps AudioSwitcher from
     * being called. With a Bluetooth headset on, only audioSet is cleared.
     */
    public void resumeCurrentAudioDevice() {
        audioSet = false;
        AudioRouter router = AudioRouter.getInstance();
        if (!router.isBluetoothHeadsetOn()) {
            if(AudioManager.MODE_IN_COMMUNICATION != router.getMode()){
                // The mode is written only when it differs from the current one.
                router.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // activityContext may be null here; switchToCurrentAudioDevice never reads its context
            // argument.
            switchToCurrentAudioDevice(activityContext(), false);
        }
    }


	/**
	 * Clearing audioSet here makes the next prepareAudioRoute apply the route again even for an
	 * unchanged device.
	 */
	public void resetAudioMode() {
		audioSet = false;
        AudioRouter router = AudioRouter.getInstance();
        if (router.getMode() != AudioManager.MODE_NORMAL) {
            router.setAudioMode(AudioManager.MODE_NORMAL);
        }	}


    public void prepareAudioRoute() {
        audioSet = false;
        // Only releases before Android 12 (API 31) switch to MODE_IN_COMMUNICATION here; later
        // ones keep the current mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            AudioRouter router = AudioRouter.getInstance();
            if(AudioManager.MODE_IN_COMMUNICATION != router.getMode()){
                // Set the communication mode before playback.
                router.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
        // Because audioSet was just cleared and switchAudio is true, AudioSwitcher is called for
        // the resolved device even if it did not change.
        this.switchToCurrentAudioDevice(activityContext(), true);

    }


    public void setActivity(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private Context activityContext() {
        AppCompatActivity current = activityRef.get();
        // The base context of the activity, or null once it has been collected or when none was
        // set.
        return current != null ? current.getBaseContext() : null;
    }

    /**
     * With a Bluetooth headset on, a bottom sheet offers all three outputs and the tapped one is
     * applied; otherwise the call toggles at once between speaker and earpiece. In every path,
     * switchAudio false is followed by closeAudioOutputIfIdle after the bookkeeping.
     */
    public void switchAudioDevice(Context context, boolean switchAudio) {
            VvmLog.debug("switchAudioDevice(context)");
            AudioRouter router = AudioRouter.getInstance();
            if (router.isBluetoothHeadsetOn()) {
                VvmLog.debug("switchAudioDevice: Bluetooth connected, Opening BottomSheetDialog");
                BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
                bottomSheet.setContentView(LayoutIds2.audioDeviceSheet);
                bottomSheet.show();

                // Each option gets a click handler only if its view exists in the inflated layout.
                View bluetoothView = bottomSheet.findViewById(ViewIds.bluetoothOption);
                if (bluetoothView != null) {
                    bluetoothView.setOnClickListener(view -> {
                        VvmLog.debug("switchAudioDevice: Selected bluetooth");
                                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
                                    this.switchToBluetooth(router,  switchAudio);
                                } else {
                                    this.switchToBluetooth(router, switchAudio);
                                }
                                if (!switchAudio) {
                                    router.closeAudioOutputIfIdle();
                                }
                                // The sheet closes after the tapped choice is applied; dismissing
                                // it without a tap switches nothing.
                                bottomSheet.dismiss();
                            }
                    );
                }
                View earpieceView = bottomSheet.findViewById(ViewIds.earpieceOption);
                if (earpieceView != null) {
                    earpieceView.setOnClickListener(view ->
                {
                    VvmLog.debug("switchAudioDevice: Selected earpiece");
                    this.switchToEarpiece(router, switchAudio);
                    if (!switchAudio) {
                        router.closeAudioOutputIfIdle();
                    }
                    bottomSheet.dismiss();
                }
                    );
                }


        View speakerView = bottomSheet.findViewById(ViewIds.speakerOption);
                if (speakerView !=null){
                    speakerView.setOnClickListener(view ->
                            {
                                VvmLog.debug("switchAudioDevice: Selected speaker");
                                this.switchToSpeaker(router, switchAudio);
                                if (!switchAudio) {
                                    router.closeAudioOutputIfIdle();
                                }
                                bottomSheet.dismiss();
                            }

                    );
                }
            } else {
                VvmLog.debug("switchAudioDevice: Bluetooth device not connected, toggle between earpiece and speaker");
                // Example: "Speaker" becomes "Earpiece"; "Earpiece", "Bluetooth" or null become
                // "Speaker".
                if ("Speaker".equals(currentAudioDevice)) {
                    this.switchToEarpiece(router, switchAudio);
                } else {
                    this.switchToSpeaker(router, switchAudio);
                }
                // Cleared after the toggle, so even an applied route is reapplied by the next
                // prepareAudioRoute or by a switch call for the same device.
                audioSet = false;
                if (!switchAudio) {
                    router.closeAudioOutputIfIdle();
                }
            }

    }


    /**
     * Follows the same guard and listener rules as the earpiece and speaker methods but writes no
     * preference.
     */
    public void switchToBluetooth(AudioRouter router, boolean switchAudio) {

        VvmLog.debug("switchToBluetooth()");

        if (!("Bluetooth".equals(currentAudioDevice)) || !audioSet) {
            if (switchAudio) {
                audioSet = true;
                AudioSwitcher.switchToBluetooth(router);
            }
            currentAudioDevice = "Bluetooth";

            if (listeners != null) {
                for (MessageSink listener : this.listeners) {
                    listener.log(currentAudioDevice);
                }
            }
        }
    }

    /**
     * A null device, or "Bluetooth" with no headset on, falls back to switchToDefaultDevice. Any
     * other string matches no case and does nothing.
     */
    public void switchToCurrentAudioDevice(Context context, boolean switchAudio)
    {
        
        if (currentAudioDevice != null) {
            VvmLog.debug("switchToCurrentAudioDevice: CurrentAudioDevice: " + currentAudioDevice);
            switch (currentAudioDevice) {
                case "Speaker": {
                    switchToSpeaker(AudioRouter.getInstance(), switchAudio);
                    break;
                }
                case "Earpiece": {
                    switchToEarpiece(AudioRouter.getInstance(), switchAudio);
                    break;
                }
                case "Bluetooth": {
                    // A stored "Bluetooth" can outlive the connection, so the headset is checked
                    // before it is reapplied.
                    if(AudioRouter.getInstance().isBluetoothHeadsetOn())
                    {
                        switchToBluetooth(AudioRouter.getInstance(), switchAudio);
                    } else {
                        switchToDefaultDevice(switchAudio);
                    }
                    break;
                }
            }
        }
        else
        {
            switchToDefaultDevice(switchAudio);
        }
    }

    public static AudioRouteManager getInstance()
    {
        if (instance == null)
        {
            instance = new AudioRouteManager();
        }
        return instance;
    }

	/**
	 * Applies no route. The Bluetooth branch only restores a device name, and the other branch
	 * calls switchToDefaultDevice with false, which records and persists speaker or earpiece.
	 */
	private AudioRouteManager() {
        AudioRouter router = AudioRouter.getInstance();

        if (router.isBluetoothHeadsetOn() || router.isBluetoothScoOn()) {
           //We dont switch to default device while bluetooth connected, instead switch when bluetooth disconnected.
           VvmLog.debug("Delaying switch to default device while bluetooth in use");
            // Here the recent device of any kind, Bluetooth included, is restored by name. An
            // unexpected value leaves currentAudioDevice null, which later sends
            // switchToCurrentAudioDevice to the default device.
            int recentDevice = PreferenceStore.getRecentAudioDevice();
            // 0 = earpiece, 1 = speaker, 2 = bluetooth
            switch (recentDevice) {
                case 0:
                    currentAudioDevice = "Earpiece";
                    break;
                case 1:
                    currentAudioDevice = "Speaker";
                    break;
                case 2:
                    currentAudioDevice = "Bluetooth";
                    break;
                default:
                    VvmLog.error("Unexpected value for recent audio device");
                    break;
            }
        } else {
            //initialize CurrentAudioDevice to default audio device(speaker/earpiece)
            switchToDefaultDevice(false);
        }
	}

    /**
     * Chooses between speaker and earpiece from a stored number. With a Bluetooth headset or SCO
     * on, it reads the recent device of any kind; otherwise it reads the recent non-Bluetooth one.
     * Only 1 selects the speaker; 0, 2 and any other value select the earpiece. Example: headset
     * on and stored 2 gives the earpiece, and switchToEarpiece then persists 0.
     */
    public void switchToDefaultDevice(boolean switchAudio) {


        VvmLog.debug("switchToDefaultDevice() switchAudio %b", switchAudio);
        AudioRouter router = AudioRouter.getInstance();
        int recentDevice;
        if (router.isBluetoothHeadsetOn() || router.isBluetoothScoOn()) {
            recentDevice = PreferenceStore.getRecentAudioDevice();
        } else {
            recentDevice = PreferenceStore.getRecentNonBluetoothAudioDevice();
        }
        VvmLog.debug("switchToDefaultDevice %d switchAudio %b", recentDevice, switchAudio);
        // 1 = speaker
        if (recentDevice == 1) {
            switchToSpeaker(router, switchAudio);
            VvmLog.debug("switchToDefaultDevice: DefaultAudioDevice: SPEAKER");
        } else {
            switchToEarpiece(router, switchAudio);
            VvmLog.debug("switchToDefaultDevice: DefaultAudioDevice: EARPIECE");
        }
    }
}
