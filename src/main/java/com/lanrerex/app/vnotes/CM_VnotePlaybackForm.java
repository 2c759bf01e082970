package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_VnotesPlaybackActivity;
import com.lanrerex.app.activities.SM_VnoteAdActivity;
import com.lanrerex.integration.app.CM_App;

import app.audio2.AudioSwitchHelper;
import app.device2.NetworkStateMonitor;
import app.http.CalendarDate;
import app.media.AudioRouteManager;
import app.notify.VttSubscriptionManager;
import media.MediaFileTypes;

/**
 * The playback screen for one vnote, opened with the extras "vnoteid" and "vnotedir". It hosts a
 * VnotePlaybackView and plays the vnote's audio through a VnotePlayer; the route buttons cycle
 * earpiece, speaker and Bluetooth.
 */
public class CM_VnotePlaybackForm extends SM_VnoteAdActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VnotePlayer.PlayerCallback {
    private static CM_VnotePlaybackForm sInstance;
    private VnotePlaybackView playbackView;
    private VnotePlayer player;
    private int vnoteId;
    private int playbackDir;
    private int offset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        sInstance = this;
        vnoteId = getIntent().getIntExtra("vnoteid", 0);
        playbackDir = getIntent().getIntExtra("vnotedir", 3);
        playbackView = new VnotePlaybackView(this, false);
        setContentView(playbackView);
        playbackView.bindVnote(vnoteId, playbackDir);
        player = new VnotePlayer(this, this);
        CachedVnoteInfo item = VnoteManager.getVnoteCache(playbackDir).getItemById(vnoteId);
        if (item != null && playbackView.seekBar != null) {
            int[] types = item.getStates();
            String fileName = SM_VnotesPlaybackActivity.getValidFileName(types, item.getFileNames());
            if (fileName != null) {
                String path = VnoteHelper.isExternalDirectory(playbackDir) ? VnoteHelper.getSdCardSmvvmPath() : null;
                player.load(path, fileName, VnoteHelper.mapFileType(SM_VnotesPlaybackActivity.getValidFileType(types)));
                playbackView.seekBar.setMax((int) item.getDuration());
            }
            VnoteHelper.setReadWithId(this, vnoteId, playbackDir);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player follows call-state changes while the form is started.
        player.registerListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VnoteManager.getInstance().setCurrentActivity(this, 5);
        player.handleRequest(3);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.handleRequest(2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.unregisterListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.handleRequest(5);
        player.release();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * The playback form alive now, or null.
     */
    public static CM_VnotePlaybackForm getInstance() {
        return sInstance;
    }

    public void close() {
        finish();
    }

    /**
     * The vnote's file has gone (the SD card was removed): playback stops before the error dialog
     * shows.
     */
    public void showDeleteDialog() {
        player.stopPlayback();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return SubscriptionDialogs.getInstance().createDialog(this, id, null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        AudioRouteManager routes = AudioRouteManager.getInstance();
        if (id == R.id.playBtn || id == R.id.pauseBtn) {
            player.playOrPause();
        } else if (id == R.id.speakerOffBtn) {
            AudioSwitchHelper.switchToSpeaker(routes);
            player.toggleSpeaker();
        } else if (id == R.id.speakerOnBtn) {
            if (!routes.isBluetoothHeadsetOn() || !AudioSwitchHelper.switchToBluetooth(routes)) {
                AudioSwitchHelper.switchToEarpiece(routes);
            }
            player.toggleSpeaker();
        } else if (id == R.id.buttonBluetooth) {
            AudioSwitchHelper.switchToEarpiece(routes);
            player.toggleSpeaker();
        } else if (id == R.id.voice_to_text_subscribeBtn) {
            showDialog(201);
        } else if (id == R.id.voicetoTextLearnMore) {
            showUpgradeScreen();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (player.seekTo(progress)) {
            onOffsetChanged(progress);
        }
    }

    @Override
    public void onOffsetChanged(int newOffset) {
        offset = newOffset;
        if (playbackView.seekBar != null) {
            playbackView.seekBar.setProgress(newOffset);
        }
        if (playbackView.playTimeText != null) {
            playbackView.playTimeText.setText(CalendarDate.formatDuration(newOffset));
        }
    }

    @Override
    public int getOffset() {
        return offset;
    }

    /**
     * The audio path changed (a route was chosen, a headset came or went): the route icon shows the
     * chosen route, not the devices that are connected.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        onAudioRouteChanged(CM_App.getAudioDevice(AudioRouteManager.getInstance().isBluetoothHeadsetOn()), false);
    }

    /**
     * Error 0 is the end of the audio: the position goes back to the start.
     */
    @Override
    public void onPlayerError(int error) {
        onOffsetChanged(0);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (playbackView.playButton == null) {
            return;
        }
        if (state == 2) {
            playbackView.startPlayback();
        } else if (state == 3) {
            playbackView.pausePlayback();
        } else {
            playbackView.stopPlayback();
        }
        playbackView.playButton.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
        playbackView.pauseButton.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAudioRouteChanged(AudioSwitchHelper.AudioRoute route, boolean ringing) {
        if (playbackView.speakerOnButton == null) {
            return;
        }
        playbackView.speakerOnButton.setVisibility(route == AudioSwitchHelper.AudioRoute.SPEAKER ? View.VISIBLE : View.GONE);
        playbackView.speakerOffButton.setVisibility(route == AudioSwitchHelper.AudioRoute.PHONE ? View.VISIBLE : View.GONE);
        playbackView.bluetoothButton.setVisibility(route == AudioSwitchHelper.AudioRoute.BLUETOOTH ? View.VISIBLE : View.GONE);
    }

    public void showUpgradeScreen() {
        showDialog(208);
    }

    /**
     * The transcript keeps the system's own selection menu.
     */
    public ActionMode.Callback createSelectionCallback(TextView textView) {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
    }

    public int getTimeFormat() {
        return VnoteManager.getInstance().getLastTimeState();
    }

    /**
     * 0 offers no transcription upgrade, 1 offers the free trial, 2 runs the trial.
     */
    public int getTrialState() {
        if (VnoteHelper.isTrialUser(this)) {
            return 2;
        }
        return VttSubscriptionManager.isTrialEligible() ? 1 : 0;
    }

    public boolean isPurchaseInProgress() {
        return VnoteManager.isSubscriptionPending();
    }

    public boolean isNetworkAvailable() {
        return NetworkStateMonitor.getInstance().isNetworkConnected();
    }

    public boolean isSupportedMediaType(int type) {
        return MediaFileTypes.isSupported(type);
    }

    public int getPlaybackDir() {
        return playbackDir;
    }

    public int getVnoteId() {
        return vnoteId;
    }

    public void onImportanceChanged() {
        VnoteHelper.setImportanceWithId(this, vnoteId, playbackDir, playbackView.importanceValue, "");
    }

    public void clearImportance() {
        VnoteHelper.setImportanceWithId(this, vnoteId, playbackDir, 0, "");
    }
}
