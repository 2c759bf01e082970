/*
 * Records a new normal greeting and then plays it back in the same view. The record button toggles
 * the recorder. Starting a recording writes to the file path of a greeting made by the
 * TransferListener, limited to the worker's maximum greeting length. Recorder progress moves the
 * seek bar, and a successful onError(0) enables play, prepares the player on the recorded file and
 * resizes the seek bar to the recorded time. setGreetingHelper and setGreetingRecordCallback must
 * both be called before recording, since both are used without null checks.
 */
package com.dallenia.vvm_ui.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.FirebaseEvents;
import app.audio.callback.PlaybackControl;
import app.audio.callback.ProximityPlayer;
import app.log2.VvmLog;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.AudioRouteManager;
import app.ui.ThemeManager;
import app.voicenote.RecorderCallback;
import app.voicenote.VoiceNoteRecorder;

import com.dallenia.common.utils.ViewUtils;
import com.dallenia.omtp.workers.SMOmtpWorker;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.widgets.CustomAppCompatEditText;
import com.dallenia.vvm_ui.widgets.CustomStateButton;

import greetings.GreetingType;
import greetings.TransferListener;
import greeting.VoicemailInfo;

public class GreetingRecordPlaybackView extends FrameLayout implements View.OnClickListener, PlaybackControl, RecorderCallback, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * onRecordStarted comes before the recorder starts. onPlaybackStateChanged receives every
     * recorder error code, including 0.
     */
    public interface RecordListener {
        void onRecordStarted();

        void onPlaybackStateChanged(int error);
    }

    private ImageButton recordButton;
    private ImageButton playButton;
    private CustomAppCompatEditText nameEdit;
    private CustomStateButton speakerButton;
    protected SeekBar seekBar;
    ProximityPlayer player;
    VoiceNoteRecorder recorder;
    private TransferListener greetingFactory;
    private RecordListener listener;
    /**
     * The recording limit, computed in initViews. It is also the seek bar max while recording.
     */
    private int maxLength;
    private int position = 0;
    private int pendingPosition = 0;
    private boolean dirty = false;

    public GreetingRecordPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GreetingRecordPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.greetingRecordPlaybackView, this);

        nameEdit = findViewById(ViewIds.greetingName);
        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(this);
        // Play stays disabled until a recording finishes successfully in onError.
        playButton.setEnabled(false);

        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);

        recordButton = findViewById(ViewIds.recordButton);
        recordButton.setOnClickListener(this);
        recordButton.setBackground(null);
        int recordPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_record_alt : R.drawable.ic_record;
        recordButton.setImageResource(recordPreference);

        speakerButton = findViewById(ViewIds.speakerButton);
        speakerButton.setOnClickListener(this);

        seekBar = findViewById(ViewIds.greetingSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);

        player = new ProximityPlayer(ViewUtils.findActivity(this), this, AudioRouteManager.getInstance());
        // greeting length limit is given in seconds
        maxLength = SMOmtpWorker.getMaxNormalVoicemailGreetingLength() * 1000;
        recorder = new VoiceNoteRecorder(ViewUtils.findActivity(this), this);
        AudioRouteManager.getInstance().switchToCurrentAudioDevice(getContext(), false);
    }

    private void updateProgress() {
        VvmLog.debug("Setting progress to " + position);
        seekBar.setProgress(position);
    }

    @Override
    public void onPausedChanged(boolean paused) {

    }

    /**
     * An error of 0 is the success path. It prepares the player on the recorded file, sets the
     * seek bar max to the elapsed time and rewinds to 0. Other codes only reach the listener.
     */
    @Override
    public void onError(int error) {
        if (error == 0) {
            int recordPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_record_alt : R.drawable.ic_record;
            recordButton.setImageResource(recordPreference);
            playButton.setEnabled(true);
            player.preparePlayer(Uri.parse(recorder.getRecordedPath()), 1);
            seekBar.setMax(recorder.getElapsedTime());
            position = 0;
            updateProgress();
        }
        listener.onPlaybackStateChanged(error);
    }

    @Override
    public void onPlayerError(int error) {
        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);
        // Unlike the other playback views, only the icon and the stored position are reset. The
        // seek bar keeps its last progress.
        position = 0;
    }

    @Override
    public void setScreenOn(boolean on) {}

    @Override
    public void onSeekPosition(int newPos) {
        speakerButton.setState(newPos);
    }

    /**
     * No clamping here: the position follows the player or a user drag as given.
     */
    @Override
    public void onDurationChanged(int time) {
        VvmLog.debug("Player progress " + time);
        position = time;
        updateProgress();
    }

    /**
     * True only after the recorder has run for some time. An unused recorder reports 0.
     */
    @Override
    public boolean hasRecording() {
        return recorder.getElapsedTime() > 0;
    }

    /**
     * Each call builds a new active NORMAL greeting named with the current text in the name field.
     */
    public VoicemailInfo getGreeting() {
        return greetingFactory.createGreeting(true, GreetingType.NORMAL, nameEdit.getText().toString());
    }

    @Override
    public int getPlaybackPos() {
        return position;
    }

    /**
     * Receives the recorder's running time and shows it as the seek bar position.
     */
    @Override
    public void onRecordingFinished(int time) {
        VvmLog.debug("Recorder progress " + time);

        position = time;
        updateProgress();
    }

    @Override
    public void onStateChanged(int newState) {

    }

    @Override
    public void onClick(View v) {
        if (playButton == v) {
            player.playOrPause();
            if (player.isPlaying()) {
                int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_pause_alt : R.drawable.ic_pause;
                playButton.setImageResource(playPreference);
            } else {
                int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
                playButton.setImageResource(playPreference);
            }
        } else if (recordButton == v) {
            // A busy recorder means this press stops the recording. The result then arrives
            // through onError.
            if (recorder.isBusy()) {
                recorder.stopRecording();
                int recordPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_record_alt : R.drawable.ic_record;
                recordButton.setImageResource(recordPreference);
            } else {
                // Play is disabled and the seek bar is widened to the full limit before the
                // recorder starts. The greeting is created with an empty name only to get its file
                // path.
                playButton.setEnabled(false);
                seekBar.setMax(maxLength);
                listener.onRecordStarted();
                VoicemailInfo greeting = greetingFactory.createGreeting(true, GreetingType.NORMAL, "");
                recorder.startWaitForBeep(greeting.getFilePath(), 1, maxLength);

                // While recording, the record button shows the pause icon.
                int recordPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_pause_alt : R.drawable.ic_pause;
                recordButton.setImageResource(recordPreference);
            }
        } else if (speakerButton == v) {
            speakerButton.switchAudioDevice(getContext(), player.isPlaying());
            FirebaseEvents.logSimpleEvent("OMTPPlaybackSpeakerPhoneBtn");
        } else {
            VvmLog.debug("Unhandled onClick");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The player and the recorder are both stopped and released, in that order.
        super.onDetachedFromWindow();
        player.onCommand(5);
        player.destroy();

        recorder.onCommand(5);
        recorder.release();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            onDurationChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Releasing the seek bar does not seek the player here. Dragging only changes the stored
     * position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void setGreetingHelper(TransferListener helper) {
        greetingFactory = helper;
    }

    public void setGreetingRecordCallback(GreetingRecordPlaybackView.RecordListener listener) {
        this.listener = listener;
    }
}
