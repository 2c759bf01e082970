/*
 * Shows playback controls for one voicemail: play/pause, stop, a speaker toggle and a seek bar
 * with position and duration labels. setVoicemail stores the voicemail and listener, sizes the
 * seek bar from the voicemail's duration and prepares the ProximityPlayer only for audio
 * attachments. Starting playback from play(), resume() or the play button first marks the
 * voicemail read. The player then reports back through the PlaybackControl methods, and seek-bar
 * drags update the labels and seek the player on release. The resumed flag decides whether
 * detaching from the window stops and destroys the player.
 */
package com.dallenia.vvm_ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.FirebaseEvents;
import app.audio.callback.PlaybackControl;
import app.audio.callback.ProximityPlayer;
import app.log2.VvmLog;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.AudioRouteManager;
import app.ui.NavigationUtils;
import app.ui.ThemeManager;
import app.ui.VoicemailNotifier;

import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.activities.BaseRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.PlaybackActivity;
import com.dallenia.vvm_ui.widgets.CustomStateButton;

import java.util.ArrayList;

public class AudioPlaybackView extends FrameLayout implements View.OnClickListener, CustomStateButton.OnStateChangeListener, PlaybackControl, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Callbacks to the host about playback. onPlayReset is only sent after the stop button, while
     * onPlayStopped also follows a player error.
     */
    public interface PlaybackListener {
        void onPlayStarted(Voicemail voicemail);

        void onPlayStopped(Voicemail voicemail);

        void onPlayReset(Voicemail voicemail);
    }

    private ImageButton playButton;
    private ImageButton stopButton;
    private CustomStateButton speakerButton;
    ProximityPlayer player;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private Voicemail voicemail;
    private PlaybackListener listener;
    /**
     * position and duration share the seek bar's scale, whose max is set to duration in
     * setVoicemail, and position is kept within 0..duration by onDurationChanged.
     */
    private int position = 0;
    private int duration = 0;
    /**
     * Set by resume() and cleared by stop(). While it is true, onDetachedFromWindow leaves the
     * player running instead of tearing it down.
     */
    private boolean resumed = false;

    public AudioPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AudioPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Gives an analytics suffix for the play-button event, and an empty string when the host is
     * not a PlaybackActivity.
     */
    private String getActivityTitle(Activity activity) {
        if (activity instanceof PlaybackActivity) {
            return ((PlaybackActivity) activity).getTitleForAnalytics();
        }
        return "";
    }

    /**
     * The host activity's audio state wins. Outside a BaseRecyclerViewActivity it falls back to
     * the most recent device kept in PreferenceStore.
     */
    private int getActivityAudioState() {
        Activity activity = ViewUtils.findActivity(this);
        if (activity instanceof BaseRecyclerViewActivity) {
            return ((BaseRecyclerViewActivity) activity).getAudioState();
        }
        return PreferenceStore.getRecentAudioDevice();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutIds.audioPlaybackView, this);

        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(this);
        // The alternate icon is used only when the theme preference is MODE_NIGHT_NO. Every icon
        // change in this class repeats the same choice.
        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);

        stopButton = findViewById(ViewIds.stopButton);
        stopButton.setOnClickListener(this);

        speakerButton = findViewById(ViewIds.speakerButton);
        speakerButton.setOnStateChangeListener(this);
        speakerButton.setOnClickListener(this);

        seekBar = findViewById(ViewIds.audioSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);

        positionText = findViewById(ViewIds.positionText);
        durationText = findViewById(ViewIds.durationText);

        // The player is built during inflation, using the activity found from this view, with this
        // view as its callback.
        player = new ProximityPlayer(ViewUtils.findActivity(this), this, AudioRouteManager.getInstance());
    }

    /**
     * Acts only once per unread voicemail. The field is replaced by a read copy, so a second call
     * finds isRead true and does nothing. The update goes to the provider that matches the URI's
     * folder authority.
     */
    private void markAsRead() {
        if (hasVoicemail() && !voicemail.isRead()) {
            VoicemailProvider provider = SMVoicemailProvider
                    .getProvider(VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()));
            voicemail = VoicemailImpl.createCopyBuilder(voicemail).setIsRead(true).build();
            provider.update(voicemail.getUri(), voicemail);

            // Only inbox voicemails also start a local voicemail sync. The notifier is always
            // given a one-element list.
            if (VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()) == VoicemailUris.FolderAuthority.INBOX) {
                SMOmtpServiceHelper.syncLocalVoiceMail();
            }
            ArrayList<Voicemail> voicemailsToUpdate = new ArrayList<Voicemail>();
            voicemailsToUpdate.add(voicemail);
            VoicemailNotifier.onVoicemailsMarkedAsRead(voicemailsToUpdate);
        }
    }

    private void setActivityAudioState(int state) {
        Activity activity = ViewUtils.findActivity(this);
        if (activity instanceof BaseRecyclerViewActivity) {
            ((BaseRecyclerViewActivity) activity).setAudioState(state);
        }
    }

    /**
     * Sends audio back to the default device, passing whether the player is still playing.
     */
    @Override
    public void onPausedChanged(boolean paused) {
        AudioRouteManager.getInstance().switchToDefaultDevice(player.isPlaying());
    }

    @Override
    public void onStateChanged(int state) {
        setActivityAudioState(state);
    }

    /**
     * Resets the icon, position, seek bar and label to zero and tells the listener playback
     * stopped. onPlayReset is not sent here.
     */
    @Override
    public void onPlayerError(int error) {
        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);
        position = 0;
        seekBar.setProgress(0);
        positionText.setText(DateTimeFormats.formatMinutesSeconds(position));
        if (listener != null) {
            listener.onPlayStopped(voicemail);
        }
    }

    @Override
    public void setScreenOn(boolean on) {
    }

    /**
     * The value from the player is passed straight to the speaker button as its state.
     */
    @Override
    public void onSeekPosition(int newPos) {
        speakerButton.setState(newPos);
    }

    /**
     * Treats its argument as a playback position and clamps it to duration. For example, with
     * duration 30000 a time of 30450 gives position 30000, and 12000 stays 12000. The seek bar and
     * label are then refreshed.
     */
    @Override
    public void onDurationChanged(int time) {
        VvmLog.debug("Audio progress " + time);

        position = time > duration ? duration : time;
        updateProgress();
    }


    @Override
    public int getPlaybackPos() {
        return position;
    }

    public boolean hasVoicemail() {
        return voicemail != null;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }


    /**
     * Marks the voicemail read even if it is already playing. It starts playback and notifies the
     * listener only when the player is idle. Unlike the play button, it neither prepares the audio
     * route nor logs analytics.
     */
    public void play() {
        markAsRead();
        if (!player.isPlaying()) {
            player.startPlayback();
            if (listener != null)
                listener.onPlayStarted(voicemail);

            int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_pause_alt : R.drawable.ic_pause;
            playButton.setImageResource(playPreference);
        }
    }

    /**
     * Restores the speaker state from the host before playing, and sets resumed so a later detach
     * keeps the player alive.
     */
    public void resume() {
        speakerButton.setState(getActivityAudioState());
        resumed = true;
        play();

        FirebaseEvents.logVoicemailPlayed(NavigationUtils.getActivityNameForAnalytics(ViewUtils.findActivity(this)));
    }

    void updateProgress() {
        VvmLog.debug("Setting play progress to " + position);
        seekBar.setProgress(position);
        positionText.setText(DateTimeFormats.formatMinutesSeconds(position));
    }


    /**
     * Duration and labels are set before the MIME check, so a non-audio attachment still shows its
     * length but leaves the player unprepared.
     */
    public void setVoicemail(Voicemail voicemail, VoicemailAttachment attachment, PlaybackListener listener) {
        this.voicemail = voicemail;
        this.listener = listener;
        duration = VoicemailHelper.toMillis((int) voicemail.getDuration());
        seekBar.setMax(duration);
        durationText.setText(DateTimeFormats.formatMinutesSeconds(duration));

        if (!attachment.getMimeType().startsWith("audio")) {
            VvmLog.debug("Attachment mimetype is not audio: %s", attachment.getMimeType());
            return;
        }
        player.preparePlayer(attachment.getUri(), 1);
    }

    @Override
    public void onClick(View v) {
        if (playButton == v) {
            markAsRead();
            // playOrPause toggles the player, so the isPlaying check below reads the state after
            // the toggle and picks the start or pause branch.
            player.playOrPause();
            if (player.isPlaying()) {
                AudioRouteManager.getInstance().prepareAudioRoute();
                if (listener != null)
                    listener.onPlayStarted(voicemail);

                Activity activity = ViewUtils.findActivity(v);
                FirebaseEvents.logVoicemailPlayed(NavigationUtils.getActivityNameForAnalytics(ViewUtils.findActivity(v)) + getActivityTitle(activity));

                int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_pause_alt : R.drawable.ic_pause;
                playButton.setImageResource(playPreference);
            } else {
                FirebaseEvents.logSimpleEvent("OMTPVoicemailPausedSuccess");

                int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
                playButton.setImageResource(playPreference);
            }
        } else if (stopButton == v) {
            // Listener order is stopped first, then reset, and both come after the player has
            // stopped.
            stop();
            if (listener != null) {
                listener.onPlayStopped(voicemail);
                listener.onPlayReset(voicemail);
            }
        } else if (speakerButton == v) {
            speakerButton.switchAudioDevice(getContext(), player.isPlaying());
            FirebaseEvents.logSimpleEvent("OMTPPlaybackSpeakerPhoneBtn");
        } else {
            VvmLog.debug("Unhandled onClick from id " + v.getId());
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Skipped while resumed is true. stop() clears the flag, so after it a detach releases the
        // player.
        if (!resumed) {
            player.onCommand(5);
            player.destroy();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded, so the setProgress call in updateProgress does not loop
        // back here.
        if (fromUser) {
            onDurationChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int seekPos = seekBar.getProgress();
        // Clamped to duration before the player is told to seek, and the same value then refreshes
        // position and labels.
        seekPos = seekPos > duration ? duration : seekPos;
        VvmLog.debug("Seeking player to  " + seekPos);
        player.seekTo(seekPos);
        onDurationChanged(seekPos);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the seek bar handle the touch itself.
        return false;
    }

    /**
     * Resets only the flag and the icon. Position, seek bar and listener notifications are left to
     * callers such as the stop-button branch.
     */
    public void stop() {
        resumed = false;
        player.stopPlayback();
        int playPreference = ThemeManager.getThemePreference(getContext()) == AppCompatDelegate.MODE_NIGHT_NO ? R.drawable.ic_play_alt : R.drawable.ic_play;
        playButton.setImageResource(playPreference);
    }
}
