/*
 * Plays one audio URI through a MediaPlayer and reports positions, a stop event and error codes to
 * a PlayerListener. start prepares a player when none exists, sets playState to playing,
 * optionally seeks, and then schedules the real MediaPlayer.start 250 ms later on the handler.
 * That delayed start arms a status timer that keeps reposting reportStatus. playState is shared by
 * every path and decides which operations act. stopPlayer releases and nulls the MediaPlayer, so
 * the next start prepares a fresh one.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import app.audio.callback.PlayerListener;
import app.log2.VvmLog;

public class AudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private final Context context;

    /**
     * playState values: start accepts only IDLE or STOPPING, PLAYING and PAUSED alternate through
     * pause and resume, onCompletion sets STOPPING, and a failed preparation sets ERROR.
     */
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PLAYING = 1;
    private static final int PLAYER_STATE_PAUSED = 2;
    private static final int PLAYER_STATE_STOPPING = 3;
    private static final int PLAYER_STATE_ERROR = 4;

    /**
     * First argument passed to onStatusChanged.
     */
    private static final int STATUS_MEDIA_POSITION = 0;
    private static final int STATUS_MEDIA_STOPPED = 1;

    private static final int SEEK_MODE_ABSOLUTE = 0;
    private static final int SEEK_MODE_RELATIVE = 1;

    /**
     * Codes passed to the listener's onError.
     */
    private static final int PLAYER_ERR_INIT_FAILED = 6;
    private static final int PLAYER_ERR_RUNTIME = 5;

    private MediaPlayer mediaPlayer;
    private int playState;
    /**
     * Milliseconds. It is the status timer's delay when not playing or near the end, and also the
     * minimum position that gets reported.
     */
    private int statusReportInterval;
    private Handler handler;
    private Runnable playbackTimer;
    private Runnable statusTimer;
    private PlayerListener listener;
    /**
     * Milliseconds from the prepared player; stays 0 until preparePlayer succeeds.
     */
    private int duration;
    private Uri uri;

    public AudioPlayer(Context context, Uri audio, int audioformat, final PlayerListener listener, int statusInter) {
        this.context = context;
        this.uri = audio;
        initAudio(audioformat, listener, statusInter);
    }

    private void initAudio(int audioFormat, final PlayerListener listener, int statusInterval) {
        VvmLog.debug("******* SMMediaPlayer::AudioInit()");

        // A Handler built this way binds to the calling thread's Looper, so every timer runnable
        // runs on that thread.
        handler = new Handler();
        this.listener = listener;
        this.statusReportInterval = statusInterval;

        // Values other than 0, 1, 3 and 4 only produce an error log; setup continues the same way.
        if (audioFormat != 1
                && audioFormat != 3
                && audioFormat != 4
                && audioFormat != 0) {
            VvmLog.error("Invalid Media Format - Setting to Default");
        }

        playState = PLAYER_STATE_IDLE;
        duration = 0;
    }

    private void notifyState(int error) {
        // Reads listener once into a local so the null check and the call see the same reference.
        PlayerListener cb = listener;
        if (cb != null) {
            cb.onError(error);
        }
    }

    /**
     * Runs from playbackTimer, 250 ms after start or resume asked for playback.
     */
    private void startPlayback() {
        VvmLog.debug("HandlePlaybackTimer - m_MediaPlayer.start()");
        mediaPlayer.start();
        startStatusTimer();
    }

    /**
     * Example with duration 30000: at pos 5000, 25000 ms remain, so the next report comes in 1000
     * ms. At pos 29500 only 500 ms remain, so it falls back to statusReportInterval, and playback
     * is finished here only once pos reaches 30200.
     */
    private void reportStatus() {
        int nextReportInterval = statusReportInterval;

        if (playState == PLAYER_STATE_PLAYING) {
            int pos = getPlayPosition();

            // Positions below the interval are not reported, so the first reports of a track are
            // skipped.
            if (pos >= statusReportInterval) {
                notifyStatus(STATUS_MEDIA_POSITION, pos, 0, 0);
            }

            int remaining = duration - pos;
            if (remaining <= 1000) {
                if (pos >= duration + 200) {
                    finishPlayback();
                }
            } else {
                nextReportInterval = 1000;
            }
        }

        handler.postDelayed(statusTimer, nextReportInterval);
    }

    /**
     * Prepares synchronously. On any failure it sets ERROR and drops the player, which start
     * detects by re-checking playState.
     */
    private void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            mediaPlayer.setAudioAttributes(attr);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            VvmLog.debug("Player: Native Audio Duration: " + duration);
            playState = PLAYER_STATE_IDLE;
        } catch (Exception ex) {
            VvmLog.error("error: " + ex.toString());
            try {
                playState = PLAYER_STATE_ERROR;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            } catch (Exception ex2) {
                VvmLog.error("error: " + ex2.toString());
            }
        }
    }

    /**
     * Sends STOPPED first. stopPlayer is skipped in STOPPING because onCompletion sets that state,
     * which leaves the player allocated for start to reuse.
     */
    private void finishPlayback() {
        if (mediaPlayer != null) {
            notifyStatus(STATUS_MEDIA_STOPPED, 0, 0, 0);
            if (playState != PLAYER_STATE_STOPPING) {
                stopPlayer();
            }
        }
    }

    private void startPlaybackTimer() {
        // The runnable is reused, and a pending post is removed first, so repeated calls restart
        // the 250 ms delay instead of queuing two starts.
        if (playbackTimer == null) {
            playbackTimer = new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            };
        } else {
            handler.removeCallbacks(playbackTimer);
        }
        handler.postDelayed(playbackTimer, 250);
        VvmLog.debug("AudioPlayer - StartPlaybackTimer Called.");
    }

    private void startStatusTimer() {
        if (statusTimer == null) {
            statusTimer = new Runnable() {
                @Override
                public void run() {
                    reportStatus();
                }
            };
        } else {
            handler.removeCallbacks(statusTimer);
        }
        // The first status report comes 100 ms after playback actually starts.
        handler.postDelayed(statusTimer, 100);
        VvmLog.debug("AudioPlayer - StartTimer Called. m_StatusReportInterval = " + statusReportInterval);
    }

    private void notifyStatus(int type, int arg1, int arg2, int arg3) {
        PlayerListener cb = listener;
        if (cb != null) {
            cb.onStatusChanged(type, arg1, arg2, arg3);
        }
    }

    private void stopPlaybackTimer() {
        VvmLog.debug("AudioPlayer - StopPlaybackTimer Called");
        if (playbackTimer != null) {
            if (handler != null) {
                handler.removeCallbacks(playbackTimer);
                // Nulling the runnable makes the next startPlaybackTimer create a new one.
                playbackTimer = null;
            }
        }
    }

    private void stopPlayer() {
        VvmLog.debug("CM_MediaPlayer::StopPlayer");
        try {
            stopPlaybackTimer();

            // Only these states own a live player to tear down; IDLE and ERROR just log.
            if (playState == PLAYER_STATE_PLAYING ||
                    playState == PLAYER_STATE_PAUSED ||
                    playState == PLAYER_STATE_STOPPING) {
                playState = PLAYER_STATE_IDLE;
                if (mediaPlayer != null) {
                    // A failing stop is logged and swallowed so release still runs.
                    try {
                        mediaPlayer.stop();
                    } catch (Exception stopEx) {
                        VvmLog.error("error: " + stopEx.toString());
                    }
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                stopStatusTimer();
                VvmLog.debug("Media Player Stopped...");
            } else {
                VvmLog.debug("Media Player Stopped...");
            }
        } catch (Exception ex) {
            playState = PLAYER_STATE_IDLE;
            VvmLog.error("error: " + ex.toString());
        }
    }

    private void stopStatusTimer() {
        VvmLog.debug("AudioPlayer - StopTimer Called");
        if (statusTimer != null) {
            if (handler != null) {
                handler.removeCallbacks(statusTimer);
                statusTimer = null;
            }
        }
    }

    public int getPlayPosition() {
        int result = 0;

        // Returns 0 outside PLAYING or PAUSED, and also if the MediaPlayer throws.
        if (playState == PLAYER_STATE_PLAYING || playState == PLAYER_STATE_PAUSED) {
            try {
                result = mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                VvmLog.error("error: " + ex.toString());
            }
        } else {
            VvmLog.error("GetCurrentPlayPos - Invalid Media State");
        }

        return result;
    }

    public synchronized void pause(boolean stopAudio) {
        VvmLog.debug("CM_MediaPlayer::Pause");
        try {
            // Cancelling the pending start means a pause within 250 ms of start or resume keeps
            // the MediaPlayer from ever starting, so isPlaying is false and only the state
            // changes.
            stopPlaybackTimer();
            if (playState == PLAYER_STATE_PLAYING) {
                playState = PLAYER_STATE_PAUSED;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
            stopStatusTimer();
            // Asks AudioRouter to close the output, but only when the caller wants audio stopped.
            if (stopAudio) {
                AudioRouter.getInstance().closeAudioOutputIfIdle();
            }
        } catch (Exception ex) {
            VvmLog.error("error: " + ex.toString());
        }
    }

    public synchronized void resume() {
        VvmLog.debug("CM_MediaPlayer::Resume");

        // Only a paused player can resume; it is then started again through the same 250 ms
        // delayed path as start.
        if (playState != PLAYER_STATE_PAUSED) {
            VvmLog.error("Player Resume - Invalid Media State");
            return;
        }

        try {
            playState = PLAYER_STATE_PLAYING;
            startPlaybackTimer();
        } catch (Exception ex) {
            VvmLog.error("error: " + ex.toString());
        }
    }

    public synchronized boolean seek(int type, int n) {
        if (playState != PLAYER_STATE_PLAYING && playState != PLAYER_STATE_PAUSED) {
            return false;
        }

        try {
            // Clamp examples with duration 30000: relative +5000 from 27000 gives 32000, which
            // becomes 29900. Relative -5000 from 2000 gives -3000, which becomes 0.
            int pos = n;
            if (type == SEEK_MODE_RELATIVE) {
                pos += mediaPlayer.getCurrentPosition();
            }
            if (pos >= mediaPlayer.getDuration()) {
                pos = mediaPlayer.getDuration() - 100;
            }
            if (pos < 0) {
                pos = 0;
            }
            mediaPlayer.seekTo(pos);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public synchronized boolean start(int startpos) {
        VvmLog.debug("******* CM_MediaPlayer::Start() - " + startpos);

        // A second start while PLAYING or PAUSED reports a runtime error instead of restarting.
        if (playState != PLAYER_STATE_IDLE && playState != PLAYER_STATE_STOPPING) {
            notifyState(PLAYER_ERR_RUNTIME);
            VvmLog.error("startPlay - Invalid Media State");
            return false;
        }

        try {
            if (mediaPlayer == null) {
                preparePlayer();
            }

            // Re-checked because preparePlayer sets ERROR when preparation fails.
            if (playState != PLAYER_STATE_IDLE && playState != PLAYER_STATE_STOPPING) {
                AudioRouter.getInstance().closeAudioOutputIfIdle();
                VvmLog.error("Player Init Error");
                notifyState(PLAYER_ERR_INIT_FAILED);
                return false;
            }

            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Set before seeking, because seek rejects any state other than PLAYING or PAUSED.
            playState = PLAYER_STATE_PLAYING;

            // The seek happens on the prepared player before the delayed start, so playback begins
            // at startpos.
            if (startpos > 0) {
                seek(SEEK_MODE_ABSOLUTE, startpos);
            }

            startPlaybackTimer();

            return true;
        } catch (Exception ex) {
            notifyState(PLAYER_ERR_RUNTIME);
            VvmLog.error("error: " + ex.toString());
            return false;
        }
    }

    public synchronized void release() {
        // Stops playback, then drops the listener and handler so no further callbacks are
        // delivered.
        stopPlayer();
        listener = null;
        handler = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        VvmLog.debug("onCompletion called");
        // STOPPING is set before finishPlayback so finishPlayback skips stopPlayer.
        playState = PLAYER_STATE_STOPPING;
        stopStatusTimer();
        AudioRouter.getInstance().closeAudioOutputIfIdle();
        finishPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VvmLog.error("onError--->   what:" + what + "    extra:" + extra);
        if (mediaPlayer != null) {
            // An error within 200 ms of the end is treated as a normal finish. Any earlier error
            // reports a runtime error and stops the player.
            if (mediaPlayer.getCurrentPosition() + 200 >= duration) {
                finishPlayback();
            } else {
                notifyState(PLAYER_ERR_RUNTIME);
                stopPlayer();
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

}
