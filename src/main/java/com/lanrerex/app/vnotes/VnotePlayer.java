/*
 * Plays one voice note through a NativeAudioPlayer and keeps an integer playback state, described
 * below, in step with audio focus, phone calls and the audio route. Every state change goes
 * through setState, which applies screen-on, the proximity wake lock and the route, then reports
 * the state to PlayerCallback. load must run before playback, since startPlayback ignores state 0.
 * Start and resume request audio focus, while pause and stop release it. Focus changes, call-state
 * changes and player errors reach this class as listener callbacks. Work that must run later or on
 * the main thread goes through a main-looper Handler.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import app.audio2.AudioSwitchHelper.AudioRoute;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.audio.AudioFocusManager;
import app.media.AudioRouteManager;
import app.media.NativeAudioPlayer;
import mms.VnoteLogFactory;
import app.recipients.DialogDismissListener;
import app.telephony.ChangeListener;

import com.lanrerex.integration.app.CM_App;

/**
 * Playback state machine. Only state 2 keeps the screen on, takes the proximity lock and holds
 * audio focus. State 3 is resumed by playOrPause. State 4 is set by abandonPlayback and later
 * restored from previousState. Stop and pause fall back to 1 or 3 when a media name is set, and to
 * 0 otherwise.
 */
public class VnotePlayer implements ChangeListener, DialogDismissListener, AudioManager.OnAudioFocusChangeListener {
    private final Activity activity;
    private final PlayerCallback callback;
    private int state;
    private PowerManager.WakeLock wakeLock;
    private NativeAudioPlayer mediaPlayer = null;
    /**
     * Set when focus comes back delayed or is lost for a short time, so that AUDIOFOCUS_GAIN
     * resumes playback. Always read and written under focusLock.
     */
    private boolean resumeOnFocus = false;
    private final Object focusLock = new Object();
    private String mediaPath;
    private String mediaName;
    private int mediaFormat;
    /**
     * The state saved when playback is abandoned, restored once the call ends.
     */
    private int previousState;

    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Message 1 is posted by onUpdate when the player finishes, so the stop runs after
            // that callback returns. Message 2 is posted by handleCallState 800 ms after a call
            // starts, to show the in-call dialog.
            switch (msg.what) {
                case 1:
                    stopPlayback();
                    break;

                case 2:
                    showDialogSafely(246);
                    break;

                default:
                    break;
            }
        }

    };
    /**
     * While true, handleCallState does not schedule the in-call dialog.
     */
    private boolean suspended = false;

    public VnotePlayer(Activity a, PlayerCallback callback) {
        DebugLog.logDebug(Log.ERROR, "CM_VnotePlayer(" + a + ")");
        activity = a;
        this.callback = callback;
        state = 0;
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Without proximity support wakeLock stays null, and the acquire and release calls do
            // nothing.
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                DebugLog.logDebug(Log.ERROR, "Proximity: creating PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vvm:ScreenOffWakelock");
            } else {
                DebugLog.logDebug(Log.ERROR, "Proximity: PROXIMITY_SCREEN_OFF_WAKE_LOCK not supported");
            }
        }

        AudioFocusManager.getInstance().setFocusChangeListener(this);
    }

    /**
     * Only a playing state is abandoned. pausePlayback runs first and moves state to 3 (or 0), so
     * previousState records that paused state, and a later restore never restarts audio by itself.
     * The route listener is removed in every case.
     */
    private void abandonPlayback() {
        clearPendingMessages();

        if (state == 2) {
            pausePlayback(true, true);
            previousState = state;
            DebugLog.logDebug(Log.ERROR, "releaseFocus()");
            AudioFocusManager.getInstance().releaseFocus();
            setState(4);
        }

        AudioRouteManager.getInstance().removeListener(this);
    }

    /**
     * The proximity lock is held only while playing in portrait through the earpiece route with no
     * wired headset. For example, turning to landscape during playback releases it.
     */
    private void applyAudioRoute() {
        boolean bluetoothAvailable = AudioRouteManager.getInstance().isBluetoothHeadsetOn();
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean isLandScape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (!isLandScape && !AudioRouteManager.getInstance().isWiredHeadsetOn()
                && CM_App.getAudioDevice(bluetoothAvailable) == AudioRoute.PHONE) {
            if (state == 2) {
                acquireWakeLock();
                return;
            }
        }
        releaseWakeLock();
    }

    /**
     * Cancels both a pending stop and a pending in-call dialog, so neither fires after the state
     * has been changed on purpose.
     */
    private void clearPendingMessages() {
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    private void createPlayer() {
        // With no path, the player is built from the media name alone.
        if (mediaPath != null) {
            mediaPlayer = new NativeAudioPlayer(mediaPath, mediaName, mediaFormat, this, 200);
        } else {
            mediaPlayer = new NativeAudioPlayer(mediaName, mediaFormat, this, 200);
        }
    }

    private void dismissDialog(int id) {
        // A finishing activity must not show or remove dialogs.
        if (activity.isFinishing()) {
            return;
        }
        activity.removeDialog(id);
    }

    private void showDialogSafely(int id) {
        if (activity.isFinishing()) {
            return;
        }
        activity.showDialog(id);
    }

    private void setKeepScreenOn(boolean flag) {
        if (activity != null && !activity.isFinishing()) {
            Window window = activity.getWindow();
            if (window != null) {
                View rootView = window.getDecorView();
                if (rootView != null) {
                    DebugLog.logDebug(Log.ERROR, "Screen: setKeepScreenOn " + flag);
                    rootView.setKeepScreenOn(flag);
                }
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        // On that device only the route is re-applied, so keep-screen-on is never changed there.
        if (VnoteManager.isLgLs997Device()) {
            applyAudioRoute();
        } else if (state == 2) {
            setKeepScreenOn(true);
            applyAudioRoute();
        } else {
            setKeepScreenOn(false);
            releaseWakeLock();
        }
        // The callback is told on every call, even when the state did not change; handleRequest(4)
        // and handleCallState rely on this to refresh the UI.
        callback.onPlaybackStateChanged(newState);
    }

    public void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            DebugLog.logDebug(Log.ERROR, "Proximity: acquiring PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            // Held for at most ten minutes
            wakeLock.acquire(600000L);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * The call is treated as active only when both the argument and VnoteManager agree; otherwise
     * the code below runs the end-of-call path.
     */
    public void handleCallState(boolean inCall) {
        if (VnoteManager.isInVoiceCall() && inCall) {
            DebugLog.logInfo(Log.ERROR, "User is in Call");

            if (!suspended) {
                // The delay lets a call that ends within 800 ms cancel the dialog through
                // removeMessages below.
                handler.sendEmptyMessageDelayed(2, 800);
            }
        } else {
            suspended = false;
            dismissDialog(246);

            handler.removeMessages(2);
            // abandonPlayback removed this listener, so it is added back when the call is over.
            AudioRouteManager.getInstance().addListener(this);
            // The route icon shows the chosen route, as onEnabledChanged does, not the connected devices.
            onResult(CM_App.getAudioDevice(AudioRouteManager.getInstance().isBluetoothHeadsetOn()), false);
            // If the previous state was Abandoned, then restore it to original
            // state.
            if (state == 4) {
                setState(previousState);
            } else {
                setState(state);
            }
        }
    }

    /**
     * Request 2 abandons playback, 3 re-checks the call state, 4 re-applies the current state, and
     * 5 cancels pending messages and stops.
     */
    public void handleRequest(int requestType) {
        switch (requestType) {
            case 2:
                abandonPlayback();
                break;

            case 3:
                handleCallState(VnoteManager.isInVoiceCall());
                break;

            case 4:
                setState(state);
                break;

            case 5:
                clearPendingMessages();
                stopPlayback();
                break;

            default:
                break;
        }
    }

    public boolean seekTo(int position) {
        if (mediaPlayer != null) {
            // Returns false when no media is loaded.
            return mediaPlayer.seek(0, position);
        } else {
            return false;
        }
    }

    /**
     * The new player replaces the old one after release; state 1 marks it loaded but not playing.
     * format is the playback format from VnoteHelper.mapFileType.
     */
    public void load(String filename, String from, int format) {
        if (mediaPlayer != null) {
            // The old native player is released before its reference is replaced.
            mediaPlayer.release();
        }
        this.mediaPath = filename;
        this.mediaName = from;
        this.mediaFormat = format;
        createPlayer();
        setState(1);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        DebugLog.logDebug(Log.ERROR, "onAudioFocusChange(" + focusChange + ")");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLog.logDebug(Log.ERROR, "AUDIOFOCUS_LOSS stopping playback");
                // A permanent loss clears any pending resume, so a later gain cannot restart
                // playback.
                synchronized (focusLock) {
                    resumeOnFocus = false;
                }
                stopPlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLog.logDebug(Log.ERROR, "AUDIOFOCUS_LOSS_TRANSIENT pausing playback");
                synchronized (focusLock) {
                    // Playback resumes on gain only if it was playing when focus was lost.
                    resumeOnFocus = state == 2;
                }
                pausePlayback(false, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLog.logDebug(Log.ERROR, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK no change in playback");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLog.logDebug(Log.ERROR, "AUDIOFOCUS_GAIN");
                synchronized (focusLock) {
                    // Java monitors are reentrant, so resumePlayback can take focusLock again
                    // inside this block.
                    if (resumeOnFocus) {
                        resumeOnFocus = false;
                        resumePlayback();
                    }
                }
                break;
            default:
                DebugLog.logError(Log.ERROR, "Unhandled focusChange: " + focusChange);
                break;
        }
    }

    @Override
    public void onCountChanged(int errorType) {
        DebugLog.logError(Log.ERROR, "OnAudioPlayerError - ErrorType =" + errorType);
        stopPlayback();
        if (errorType == 6) {
            showDialogSafely(245);
        } else {
            callback.onPlayerError(errorType);
        }
    }

    @Override
    public void onDismissed(int error) {
        DebugLog.logDebug(Log.ERROR, "onPhoneStateChanged: " + error);
        switch (error) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (state == 2) {
                    abandonPlayback();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (state == 4) {
                    handleCallState(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Route changes can flip the proximity-lock decision, so it is worked out again first.
        applyAudioRoute();
        callback.onEnabledChanged(enabled);
    }

    @Override
    public void onResult(AudioRoute audioRoute, boolean ringing) {
        if(callback != null){
            callback.onAudioRouteChanged(audioRoute, ringing);
        }
    }

    @Override
    public void onUpdate(int status, int offset, int position, int eventId) {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStatusLog(status, offset));
        }
        switch (status) {
            // Status 0 carries playback progress. Status 1 ends playback: focus is released at
            // once and the stop is posted to the handler.
            case 0:
                callback.onOffsetChanged(offset);
                break;

            case 1:
                callback.onPlayerError(0);
                DebugLog.logDebug(Log.ERROR, "releaseFocus()");
                AudioFocusManager.getInstance().releaseFocus();
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessageDelayed(msg, 0);
                break;

            default:
                break;
        }
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStatusEnterLog());
        }
    }

    public void pausePlayback(boolean release, boolean abandon) {
        DebugLog.logDebug(Log.ERROR, "pausePlayback()");
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackPauseCallLog());
        }
        // Recorded before any change, so focus is released only if audio was actually playing.
        boolean wasPlaying = state == 2;
        boolean success = true;
        try {
            if (mediaPlayer != null) {
                // With release, the native player is freed and a later resume rebuilds it through
                // createPlayer.
                if (release) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                } else {
                    mediaPlayer.pause(abandon);

                    if (VnoteManager.isLgLs997Device()) {
                        // On that device state is forced to 3 so the check below still leads to
                        // setState.
                        state = 3;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo(Log.ERROR, "Exception thrown in pausePlayer(): " + e.getMessage());
            success = false;
        }

        if (wasPlaying) {
            DebugLog.logDebug(Log.ERROR, "releaseFocus()");
            AudioFocusManager.getInstance().releaseFocus();
        }

        // States 4 and 0 are left as they are. Any other state becomes 3, or 0 with no media name.
        // For example, pausing a loaded but unplayed note in state 1 moves it to 3.
        if (state != 4 && state != 0) {
            setState((mediaName != null) ? 3 : 0);
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackPauseLog(success));
            }
        } else {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackPauseLog(success));
            }
        }
    }

    public void playOrPause() {
        DebugLog.logDebug(Log.ERROR, "playOrPause()");
        // States other than 2 and 3 go to startPlayback, which ignores 0 and 4.
        if (state == 2) {
            pausePlayback(false, true);
        } else if (state == 3) {
            resumePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Frees the wake lock, focus and player, but leaves state as it is.
     */
    public void release() {
        DebugLog.logDebug(Log.ERROR, "release()");
        releaseWakeLock();
        AudioFocusManager.getInstance().releaseFocus();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            DebugLog.logDebug(Log.ERROR, "Proximity: releasing PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            // With this flag, Android keeps the screen off until the proximity sensor no longer
            // reports a nearby object.
            wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }

    public void resumePlayback() {
        DebugLog.logDebug(Log.ERROR, "resumePlayback()");
        // Insert Profiler log for executing start call.
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackResumeCallLog());
        }
        if (mediaPlayer == null) {
            createPlayer();
        }
        int response = AudioFocusManager.getInstance().requestFocus();
        DebugLog.logDebug(Log.ERROR, "resume requestFocus response = "
                + (response == AudioManager.AUDIOFOCUS_REQUEST_FAILED ? "FAILED"
                        : (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED" : "DELAYED")));

        synchronized (focusLock) {
            switch (response) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    resumeOnFocus = false;
                    if (mediaPlayer != null) {
                        // The resume point comes from the callback's offset. If seeking there
                        // fails, the player is started fresh at that offset instead.
                        int offset = callback.getOffset();
                        if (mediaPlayer.seek(0, offset)) {
                            mediaPlayer.resume();
                            if (VnoteManager.isLgLs997Device()) {
                                state = 2;
                            }
                        } else if (!mediaPlayer.start(offset)) {
                            // Insert Profiler log for failed to execute start
                            // call.
                            if (TimedEvent.isDebugging()) {
                                TimedEvent.post(new VnoteLogFactory.PlaybackResumeLog(false));
                            }
                            // A failed start returns without changing state, skipping the success
                            // log below.
                            return;
                        }

                        setState(2);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    resumeOnFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    // Playback starts later, when onAudioFocusChange receives AUDIOFOCUS_GAIN.
                    resumeOnFocus = true;
                    break;
                default:
                    break;
            }
        }
        // Insert Profiler log for successfully increase start call count.
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackResumeLog(true));
        }
    }

    public void unregisterListener() {
        VnoteManager.getInstance().removeDialogDismissListener(this);
    }

    public boolean volumeDown() {
        // True means a player exists and the volume step was applied; false lets the caller handle
        // the key itself.
        boolean result = false;
        if (mediaPlayer != null) {
            result = true;
            AudioRouteManager.getInstance().volumeDown();
        }
        return result;
    }

    public boolean volumeUp() {
        boolean result = false;
        if (mediaPlayer != null) {
            result = true;
            AudioRouteManager.getInstance().volumeUp();
        }
        return result;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Gets state, progress, error and route updates from the player. getOffset supplies the
     * position that start and resume play from.
     */
    public interface PlayerCallback {
        void onOffsetChanged(int offset);

        int getOffset();

        void onEnabledChanged(boolean enabled);

        void onPlayerError(int error);

        void onPlaybackStateChanged(int state);

        void onAudioRouteChanged(AudioRoute audioRoute, boolean ringing);
    }

    /**
     * A paused state goes to resumePlayback; only states 1 and 3 can lead to audio.
     */
    public void startPlayback() {
        // no need to play voice note while in call or ended
        if ((state == 2) || (state == 4) || (state == 0)
                || VnoteManager.isInVoiceCall()) {
            return;
        } else if (state == 3) {
            resumePlayback();
            return;
        }

        boolean success = true;
        try {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStartCallLog());
            }
            if (mediaPlayer == null) {
                createPlayer();
            }
            // Focus is requested on every start; only GRANTED starts audio at once.
            int response = AudioFocusManager.getInstance().requestFocus();
            DebugLog.logDebug(
                    Log.ERROR,
                    "startPlayback requestFocus response = "
                            + (response == AudioManager.AUDIOFOCUS_REQUEST_FAILED ? "FAILED" : (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED"
                                    : "DELATED")));

            synchronized (focusLock) {
                switch (response) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        resumeOnFocus = false;
                        // A failed start logs false and returns early, so the log after the catch
                        // does not post twice.
                        if (mediaPlayer != null && !mediaPlayer.start(callback.getOffset())) {
                            // Insert Event Log for failed to execute start call.
                            if (TimedEvent.isDebugging()) {
                                TimedEvent.post(new VnoteLogFactory.PlaybackStartLog(false));
                            }
                            return;
                        }

                        setState(2);
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        resumeOnFocus = false;
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                        resumeOnFocus = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo(Log.ERROR, "Error in startPlayer()" + e.getMessage());
            success = false;
        }
        // Insert an event for successfully or failed execute start call.
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStartLog(success));
        }
    }

    public void stopPlayback() {
        DebugLog.logDebug(Log.ERROR, "stopPlayback()");
        boolean success = true;
        try {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStopCallLog());
            }
            // The player is dropped here and rebuilt lazily by the next start or resume.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            DebugLog.logInfo(Log.ERROR, "Exception thrown in stopPlayer(): " + e.getMessage());
            success = false;
        }

        synchronized (focusLock) {
            // Clearing this stops a pending focus gain from restarting stopped audio.
            resumeOnFocus = false;
        }
        if (state == 2) {
            DebugLog.logDebug(Log.ERROR, "releaseFocus()");
            AudioFocusManager.getInstance().releaseFocus();
        }
        // With media still named, state 1 lets startPlayback play it again from the callback's
        // offset.
        setState((mediaName != null) ? 1 : 0);
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackStopLog(success));
        }
    }

    public void toggleSpeaker() {
        boolean bluetoothAvailable = AudioRouteManager.getInstance().isBluetoothHeadsetOn();
        AudioRoute audioRoute = CM_App.getAudioDevice(bluetoothAvailable);
        // The route changes only while playing. Otherwise only the speaker button is refreshed,
        // and the proximity lock is worked out again for the new route.
        if (mediaPlayer != null && state == 2) {
            AudioRouteManager.getInstance().setAudioRoute(audioRoute, audioRoute == AudioRoute.SPEAKER);
            applyAudioRoute();
        } else {
            AudioRouteManager.getInstance().updateSpeakerButton();
        }
    }

    public void registerListener() {
        VnoteManager.getInstance().addProgressListener(this);
    }

}
