/*
 * Plays one audio file through MediaPlayer with voice-communication attributes and reports
 * progress and state to a ChangeListener. start prepares the player on first use, sets state 1,
 * optionally seeks, and queues the real start 250 ms later through playbackTimer; that start
 * launches statusTimer, which reports the position through onUpdate and reposts itself. state is 1
 * after start or resume, 2 after pause, 3 after completion, 4 after a failed prepare, and 0
 * otherwise. Stopping, completion and pause (when asked) call
 * AudioRouteManager.scheduleCloseOutputTask. The Handler is created on the constructing thread, so
 * construction needs a thread with a Looper.
 */
package app.media;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.FileInputStream;

import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.ChangeListener;
import com.lanrerex.app.vnotes.VnoteHelper;
import metrics.VvmAnalytics;
import mms.VnoteLogFactory;

public class NativeAudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final int LOG_AREA = 23;

    /**
     * Length in milliseconds from MediaPlayer.getDuration; it stays 0 until prepare succeeds.
     */
    private int duration;
    private final String filePath;
    private Handler handler;
    private ChangeListener listener;
    private MediaPlayer mediaPlayer;
    private Runnable playbackTimer;
    /**
     * Position that must be reached before progress is reported, and the repost delay used in the
     * last second of playback.
     */
    private int reportInterval;
    private Runnable statusTimer;
    private int state;
    private FileInputStream fileStream;

    /**
     * Resolves the file name under the directory returned by VnoteHelper.getVnoteStorageDir.
     */
    public NativeAudioPlayer(
            String fileName, int callType, ChangeListener changeListener, int interval) {
        filePath = VnoteHelper.getVnoteStorageDir() + "/" + fileName;
        initialize(callType, changeListener, interval);
    }

    public NativeAudioPlayer(
            String fileDirectory, String fileName, int callType, ChangeListener changeListener, int interval) {
        filePath = fileDirectory + "/" + fileName;
        initialize(callType, changeListener, interval);
    }

    /**
     * callType is only checked: every branch sets state and duration to 0, and an unlisted value
     * is just logged.
     */
    private void initialize(int callType, ChangeListener changeListener, int interval) {
        DebugLog.logInfo(LOG_AREA, "******* CM_MediaPlayer::Create()");
        // new Handler() binds to the current thread's Looper, so all timers run on the
        // constructing thread.
        handler = new Handler();
        listener = changeListener;
        reportInterval = interval;
        this.fileStream = null;
        switch (callType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 15:
                state = 0;
                duration = 0;
                break;
            default:
                DebugLog.logError(LOG_AREA, "Invalid Media Format - Setting to Default");
                state = 0;
                duration = 0;
        }
    }

    private void notifyState(int state) {
        ChangeListener listener = this.listener;
        if (listener != null) {
            listener.onCountChanged(state);
        }
    }

    private void startPlayback() {
        mediaPlayer.start();
        startStatusTimer();
    }

    /**
     * While playing, it reports the position once it reaches reportInterval and picks the next
     * delay. With duration 10000 and interval 500: at 4000 it reports and waits 1000; at 9200 it
     * waits 500; at 10250 it calls onPlaybackEnd. In other states it just reposts after
     * reportInterval.
     */
    private void reportStatus() {
        int offset;
        int delay = reportInterval;

        if (state == 1) {
            offset = getCurrentPlayPos();
            if (offset >= reportInterval) {
                notifyStatus(0, offset, 0, 0);
            }
            if (offset < (duration - 1000)) {
                delay = 1000;
            } else if (offset >= (duration + 0xc8)) { // 200 ms after end of playback
                onPlaybackEnd();
            }
        }
        handler.postDelayed(statusTimer, (long) delay);
    }

    /**
     * Prepares synchronously from a file descriptor and records the duration. On any failure it
     * logs analytics, sets state 4, and closes and clears the stream and the player, so start sees
     * state 4 and reports 6.
     */
    private void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            fileStream = new FileInputStream(filePath);
            mediaPlayer.setDataSource(fileStream.getFD());
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioRouteManager.getInstance().getPlaybackState())
                    .build());
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            DebugLog.logDebug(LOG_AREA, "Player: Native Audio Duration: " + duration);
            state = 0;
        } catch (Exception e) {
            VvmAnalytics.logAudioPlayError(e.getClass().getSimpleName(), e.getMessage());
            DebugLog.logError(LOG_AREA, "error: " + e);
            try {
                state = 4;
                if (fileStream != null) {
                    fileStream.close();
                }
                fileStream = null;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            } catch (Exception ex) {
                DebugLog.logError(LOG_AREA, "error: " + ex);
            }
        }
    }

    /**
     * Sends onUpdate type 1. It stops the player unless state is 3, which keeps a completed player
     * for start to reuse, since start accepts state 3.
     */
    private void onPlaybackEnd() {
        if (mediaPlayer != null) {
            notifyStatus(1, 0, 0, 0);
            if (state != 3) {
                stopPlayer();
            }
        }
    }

    /**
     * Reuses one Runnable and removes any pending post, so repeated calls leave a single start
     * queued after the last call.
     */
    private void startPlaybackTimer() {
        if (playbackTimer == null) {
            playbackTimer = new Runnable() {
                public void run() {
                    startPlayback();
                }
            };
        } else {
            handler.removeCallbacks(playbackTimer);
        }
        // playback starts after a short delay
        handler.postDelayed(playbackTimer, (long) 250);
        DebugLog.logInfo(LOG_AREA, "AudioPlayer - StartPlaybackTimer Called.");
    }

    /**
     * The first status report comes 100 ms after playback starts; reportStatus picks the later
     * delays.
     */
    private void startStatusTimer() {
        if (statusTimer == null) {
            statusTimer = new Runnable() {
                public void run() {
                    reportStatus();
                }
            };
        } else {
            handler.removeCallbacks(statusTimer);
        }
        handler.postDelayed(statusTimer, (long) 100);
        DebugLog.logInfo(LOG_AREA, "AudioPlayer - StartTimer Called. m_StatusReportInterval = " + reportInterval);
    }

    private void notifyStatus(int eventType, int value, int duration, int reason) {
        ChangeListener listener = this.listener;
        if (listener != null) {
            listener.onUpdate(eventType, value, duration, reason);
        }
    }

    /**
     * The field is cleared only when a handler is present; after release the handler is null and
     * the field is left as it is.
     */
    private void stopPlaybackTimer() {
        DebugLog.logInfo(LOG_AREA, "AudioPlayer - StopPlaybackTimer Called");
        Runnable timer = playbackTimer;
        if (timer != null) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacks(timer);
                playbackTimer = null;
            }
        }
    }

    /**
     * Acts only in states 1, 2 or 3, and resets state to 0 first. It skips scheduleCloseOutputTask
     * when coming from state 3, because onCompletion has already scheduled it. Any exception also
     * resets state to 0.
     */
    private void stopPlayer() {
        DebugLog.logInfo(LOG_AREA, "CM_MediaPlayer::StopPlayer");
        try {
            stopPlaybackTimer();
            if (state == 1 || state == 2 || state == 3) {
                int lastState = state;
                state = 0;
                if (mediaPlayer != null) {
                    try {
                        // stop is wrapped on its own, so a failing stop still lets release run.
                        mediaPlayer.stop();
                    } catch (Exception e) {
                        DebugLog.logError(LOG_AREA, "error: " + e);
                    }
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                if (lastState != 3) {
                    AudioRouteManager.getInstance().scheduleCloseOutputTask();
                }
                stopStatusTimer();
                if (fileStream != null) {
                    fileStream.close();
                    fileStream = null;
                }
                if (TimedEvent.isDebugging()) {
                    TimedEvent.post(new VnoteLogFactory.PlaybackHaltMediaLog());
                }
                DebugLog.logInfo(LOG_AREA, "Media Player Stopped...");
                return;
            }
            DebugLog.logInfo(LOG_AREA, "Media Player Stopped...");
        } catch (Exception e) {
            state = 0;
            DebugLog.logError(LOG_AREA, "error: " + e);
        }
    }

    private void stopStatusTimer() {
        DebugLog.logInfo(LOG_AREA, "AudioPlayer - StopTimer Called");
        Runnable timer = statusTimer;
        if (timer != null) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacks(timer);
                statusTimer = null;
            }
        }
    }

    /**
     * Returns 0 outside states 1 and 2, and also when the player throws.
     */
    public int getCurrentPlayPos() {
        if (state != 1 && state != 2) {
            DebugLog.logError(LOG_AREA, "GetCurrentPlayPos - Invalid Media State");
            return 0;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "error: " + e);
            return 0;
        }
    }

    /**
     * Also cancels a queued delayed start, so pausing within 250 ms of start or resume leaves the
     * player unstarted with state 2. The status timer is stopped in every state.
     */
    public synchronized void pause(boolean scheduleCloseOutputTask) {
        DebugLog.logInfo(LOG_AREA, "CM_MediaPlayer::Pause");
        try {
            stopPlaybackTimer();
            if (state == 1) {
                state = 2;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
            stopStatusTimer();
            if (scheduleCloseOutputTask) {
                AudioRouteManager.getInstance().scheduleCloseOutputTask();
            }
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackPauseMediaLog());
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "error: " + e);
        }
    }

    /**
     * Allowed only from state 2; sets state 1 and queues the delayed start, which also restarts
     * the status timer.
     */
    public synchronized void resume() {
        DebugLog.logInfo(LOG_AREA, "CM_MediaPlayer::Resume");
        if (state != 2) {
            DebugLog.logError(LOG_AREA, "Player Resume - Invalid Media State");
            return;
        }
        try {
            state = 1;
            startPlaybackTimer();
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStartMediaLog());
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_AREA, "error: " + e);
        }
    }

    /**
     * Type 1 is relative to the current position, and any other type is absolute. The target is
     * clamped to 0 through duration-100: with duration 30000 and position 29000, +5000 gives
     * 29900; with position 10000, -40000 gives 0.
     */
    public synchronized boolean seek(int seekPositionType, int seekValue) {
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackSkipPosLog(seekPositionType, seekValue));
        }
        int value = seekValue;
        if (state != 1 && state != 2) {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackSkipLog(false, "Invalid Media State"));
            }
            return false;
        }
        try {
            if (seekPositionType == 1) {
                value = seekValue + mediaPlayer.getCurrentPosition();
            }
            if (value >= mediaPlayer.getDuration()) {
                value = mediaPlayer.getDuration() - 100;
            }
            if (value < 0) {
                value = 0;
            }
            mediaPlayer.seekTo(value);
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackSkipMediaLog(value));
            }
        } catch (Exception ex) {
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackSkipLog(false, ex.toString()));
            }
            return false;
        }
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackSkipLog(true, null));
        }
        return true;
    }

    /**
     * Allowed only from state 0 or 3. A failed prepare leaves state 4, so the method schedules the
     * close-output task, notifies 6 and returns false; a later call with state 4 is rejected with
     * 5.
     */
    public synchronized boolean start(int startAt) {
        DebugLog.logInfo(LOG_AREA, "******* CM_MediaPlayer::Start() - " + startAt);
        if (state != 0 && state != 3) {
            notifyState(5);
            DebugLog.logError(LOG_AREA, "startPlay - Invalid Media State");
            return false;
        }
        try {
            if (mediaPlayer == null) {
                prepareMediaPlayer();
            }
            if (state != 0 && state != 3) {
                AudioRouteManager.getInstance().scheduleCloseOutputTask();
                DebugLog.logError(LOG_AREA, "Player Init Error");
                notifyState(6);
                return false;
            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // State is set to 1 before seek because seek rejects states other than 1 and 2.
            state = 1;
            if (startAt > 0) {
                seek(0, startAt);
            }
            startPlaybackTimer();
            if (TimedEvent.isDebugging()) {
                TimedEvent.post(new VnoteLogFactory.PlaybackStartMediaLog());
            }
            return true;
        } catch (Exception e) {
            notifyState(5);
            DebugLog.logError(LOG_AREA, "error: " + e);
            return false;
        }
    }

    /**
     * After stopPlayer, listener and handler are dropped, so later notifications and timer calls
     * find null.
     */
    public synchronized void release() {
        stopPlayer();
        listener = null;
        handler = null;
    }

    /**
     * Sets state 3 before onPlaybackEnd, so the end is reported but the player is kept for start
     * to reuse.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.logInfo(LOG_AREA, "onCompletion called");
        state = 3;
        stopStatusTimer();
        AudioRouteManager.getInstance().scheduleCloseOutputTask();
        onPlaybackEnd();
        if (TimedEvent.isDebugging()) {
            TimedEvent.post(new VnoteLogFactory.PlaybackHaltMediaLog());
        }
    }

    /**
     * An error within 200 ms of the end is treated as a normal end; any other error notifies 5 and
     * stops. Returning true marks the error as handled, so MediaPlayer does not then call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.logError(LOG_AREA, "onError--->   what:" + what + "    extra:" + extra);
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.getCurrentPosition() + 200 >= duration) {
                onPlaybackEnd();
            } else {
                notifyState(5);
                stopPlayer();
            }
        }
        return true;
    }

}
