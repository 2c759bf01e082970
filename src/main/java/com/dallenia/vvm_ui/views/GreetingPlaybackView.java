/*
 * Plays back a saved greeting file with a play/pause button, a speaker toggle and a seek bar.
 * setGreeting looks up the file path through the AppGraph greeting store, reads the file's
 * duration to set the seek bar max and the clamp limit, and prepares the ProximityPlayer. Progress
 * from the player and user drags both go through onDurationChanged, and releasing the seek bar
 * seeks the player. Detaching from the window always stops and destroys the player.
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
import androidx.core.content.ContextCompat;

import app.analytics.FirebaseEvents;
import app.audio.callback.PlaybackControl;
import app.audio.callback.ProximityPlayer;
import app.log2.VvmLog;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.AudioRouteManager;
import app.ui.ThemeManager;

import com.dallenia.common.utils.MediaUtils;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.widgets.CustomStateButton;

import core.AppGraph;

import greeting.VoicemailInfo;

import java.io.File;

public class GreetingPlaybackView extends FrameLayout implements View.OnClickListener, PlaybackControl, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    private ImageButton playButton;
    private CustomStateButton speakerButton;
    private ProximityPlayer player;
    protected SeekBar seekBar;
    private int position = 0;
    /**
     * Stays 0 until setGreeting runs, so any position reported before then is clamped to 0.
     */
    private int maxLength = 0;
    private boolean loaded = false;

    public GreetingPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GreetingPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.greetingPlaybackView, this);

        // The background and play icon use the alternate resources only when the theme preference
        // is MODE_NIGHT_NO.
        int themePreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? ColorRes.playbackBackgroundAlt : ColorRes.playbackBackground;
        setBackgroundColor(ContextCompat.getColor(context, themePreference));

        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(this);

        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);

        speakerButton = findViewById(ViewIds.speakerButton);
        speakerButton.setOnClickListener(this);

        seekBar = findViewById(ViewIds.greetingSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);

        player = new ProximityPlayer(ViewUtils.findActivity(this), this, AudioRouteManager.getInstance());
        // Audio is routed to the current device once at construction, with false passed because
        // nothing is playing yet.
        AudioRouteManager.getInstance().switchToCurrentAudioDevice(getContext(), false);
    }

    @Override
    public void onPausedChanged(boolean paused) {

    }

    /**
     * Besides resetting the icon and seek bar, this also seeks the player back to 0 so the next
     * play starts from the beginning.
     */
    @Override
    public void onPlayerError(int error) {
        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);
        position = 0;
        seekBar.setProgress(0);
        player.seekTo(position);
    }

    @Override
    public void setScreenOn(boolean on) {

    }

    @Override
    public void onSeekPosition(int newPos) {
        speakerButton.setState(newPos);
    }

    /**
     * Clamps to maxLength. For example, with maxLength 8000, 8200 becomes 8000. There is no
     * position label in this view, so only the seek bar is updated.
     */
    @Override
    public void onDurationChanged(int time) {
        VvmLog.debug("Audio progress " + time);

        position = time > maxLength ? maxLength : time;
        updateProgress();
    }

    void updateProgress() {
        VvmLog.debug("Setting play progress to " + position);
        seekBar.setProgress(position);
    }

    @Override
    public int getPlaybackPos() {
        return position;
    }

    /**
     * playOrPause toggles first, so isPlaying reflects the new state and decides which icon is
     * shown.
     */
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
        } else if (speakerButton == v) {
            speakerButton.switchAudioDevice(getContext(), player.isPlaying());
            FirebaseEvents.logSimpleEvent("OMTPPlaybackSpeakerPhoneBtn");
        } else {
            VvmLog.debug("Unhandled onClick");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.onCommand(5);
        player.destroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            onDurationChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The drag result is clamped to maxLength, then the player seeks and the seek bar is updated
     * with the same value.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int seekPos = seekBar.getProgress();
        seekPos = seekPos > maxLength ? maxLength : seekPos;
        VvmLog.debug("Seeking player to  " + seekPos);
        player.seekTo(seekPos);
        onDurationChanged(seekPos);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * The store path is used both as a File for reading the duration and, through Uri.parse, as
     * the player's source.
     */
    public void setGreeting(VoicemailInfo greeting) {
        String path = AppGraph.getInstance().getGreetingStore().getGreetingFilePath(greeting);

        maxLength = MediaUtils.getMediaDurationMs(new File(path));
        seekBar.setMax(maxLength);
        Uri uri = Uri.parse(path);
        loaded = true;
        player.preparePlayer(uri, 1);
    }
}
