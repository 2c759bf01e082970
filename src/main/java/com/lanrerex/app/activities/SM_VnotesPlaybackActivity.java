/*
 * Hosts audio playback of cached voicemail entries in a list screen and keeps the list rows in
 * step with the player. A row tap reaches onPlayRequested, then loadVnote, which picks the first
 * supported file type and name, then playFile, which loads the file before startPlayback. The
 * player reports back through onPlaybackStateChanged and onOffsetChanged, which update isPlaying,
 * position, the row controls and the progress bar, and mark the current entry read. The lifecycle
 * methods send requests 0 to 5 to the player in order (start, stop, pause, resume and destroy),
 * and every path allows for a null player when the line is not provisioned.
 */
package com.lanrerex.app.activities;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import adapter.VnoteListAdapter;
import metrics.VvmAnalytics;
import app.audio2.AudioSwitchHelper;
import com.lanrerex.app.vnotes.CM_VnotePlaybackForm;
import com.lanrerex.app.vnotes.CM_VnoteSent;
import com.lanrerex.app.vnotes.CachedVnoteInfo;
import com.lanrerex.app.vnotes.VnoteCache;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.vnotes.VnotePlayer;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.utils.ProvisioningStepTracker;
import analytics.VoicemailEventLogger;
import app.logging.DebugLog;
import media.MediaFileTypes;
import rating.RateUsHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class SM_VnotesPlaybackActivity
        extends SM_VnotesActivity
        implements VnoteListAdapter.PlaybackListener, VnotePlayer.PlayerCallback {
    protected VnotePlayer player = null;

    private int position = 0;

    protected CachedVnoteInfo currentVnote;

    protected int duration = 0;

    protected boolean isPlaying = false;

    private AudioSwitchHelper.AudioRoute audioRoute = AudioSwitchHelper.AudioRoute.PHONE;

    /**
     * Returns the first type in the array that MediaFileTypes supports, scanning from index 0, or
     * 0 when none is supported or the array is empty.
     */
    public static int getValidFileType(final int[] nFileType) {
        for (int i = 0, s = nFileType.length; i < s; i++) {
            boolean isValid = MediaFileTypes.isSupported(nFileType[i]);
            DebugLog.logInfo(6, "getValidFileType FileType: "+nFileType[i]);
            if (isValid) {
                return nFileType[i];
            }
        }
        return 0;
    }

    /**
     * Types and names are parallel arrays, so a length mismatch returns null at once; otherwise
     * the name at the index of the first supported type is returned.
     */
    public static String getValidFileName(
            final int[] audioFormat, final String[] filename) {
        int fileTypeCount = audioFormat.length;
        int fileNameCount = filename.length;

        if (fileNameCount != fileTypeCount) {
            return null;
        }

        for (int i = 0; i < fileTypeCount; i++) {
            boolean isValid = MediaFileTypes.isSupported(audioFormat[i]);
            DebugLog.logInfo(6, "getValidFileName: filename " + filename[i]
                    + " filename isvalid ? " + isValid);
            if (isValid) {
                return filename[i];
            }
        }
        return null;
    }

    /**
     * Ignores -1, unknown rows and entries with no states. It then pauses any playback and clears
     * the pending action on the selected row before opening the form with the first supported file
     * type.
     */
    protected void playVnoteAt(final int pos) {
        if (pos == -1) return;

        CachedVnoteInfo vnoteInfo = getCacheAdapter().getVnote(pos);
        if (vnoteInfo == null) return;

        int[] fileTypes = vnoteInfo.getStates();

        if (fileTypes == null || fileTypes.length <= 0) {
            return;
        }

        // Pending cache work is cancelled before playback is stopped, so it cannot finish against
        // the row being left.
        cancelCacheMessages();

        stopIfPlaying();

        if (getCacheAdapter().getSelectedPosition() != -1) {
            getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
        }

        openPlaybackForm((int) vnoteInfo.getVnoteId(), SM_VnotesPlaybackActivity.getValidFileType(fileTypes));
    }

    @Override
    public void onPlaybackStarted() {
        player.resumePlayback();
    }

    /**
     * Only state 2 is paused; other states, or a null player, are left alone.
     */
    protected void stopIfPlaying() {
        if (player != null && player.getState() == 2) {
            player.pausePlayback(false, true);
        }
    }

    /**
     * Marks the current entry read in its folder and then refreshes the list so the row shows the
     * change; a null entry does nothing.
     */
    private void releaseCurrentVnote() {
        if (currentVnote != null) {
            // flag 2: file unavailable, nothing to update
            if ((currentVnote.getStatus() & 2L) > 0) {
                return;
            }
            VnoteHelper.setReadWithId(getBaseContext(), (int) currentVnote.getVnoteId(), currentVnote.getFolder());

            refreshContent();
        }
    }

    /**
     * Nothing loads while the player is missing or in state 4; playback starts only when a
     * playable type and a non-empty file name are found.
     */
    public void loadVnote(CachedVnoteInfo cachedVnote) {
        if (player == null || player.getState() == 4) return;

        // When another entry is playing (state 2), it is marked read before currentVnote is
        // replaced.
        if (player.getState() == 2 && currentVnote != null) {
            releaseCurrentVnote();
        }

        currentVnote = cachedVnote;
        if (currentVnote == null) return;

        int[] fileType = currentVnote.getStates();
        String[] filename = currentVnote.getFileNames();
        String fileName = null;
        final int validFileType;

        // On the sent screen the entry is marked read as soon as it is loaded, not when playback
        // reaches state 2.
        if ((SM_VnotesPlaybackActivity.this instanceof CM_VnoteSent) && currentVnote != null) {
            releaseCurrentVnote();
        }

        // An entry with no states yet is filled in by the cache for its list position, and its
        // arrays are then read again from the same object.
        if (fileType.length == 0 && adapter != null) {
            int pos = findCurrentPosition();

            if (pos == -1 || player == null) return;

            VnoteCache cache = VnoteManager.getVnoteCache(dirId);
            if (cache != null) cache.loadPosition(pos, cursor, currentVnote, this);

            fileType = cachedVnote.getStates();
            filename = cachedVnote.getFileNames();
        }

        // Either array missing or empty means there is nothing to play, so the method stops here
        // with currentVnote still set.
        if (filename == null || fileType.length <= 0) return;

        boolean isVnotePu = VnoteHelper.isWelcomeMessageKey(filename);
        boolean isVnoteGa = VnoteHelper.isGettingStartedMessageKey(filename);
        // The avatar welcome and getting-started videos open in a video player, not the player.
        // The vnote is therefore released at once, with no wait for a state change.
        if (isVnotePu || isVnoteGa) {
            VnoteHelper.launchVideoPlayer(
                    SM_VnotesPlaybackActivity.this,
                    isVnotePu ? VnoteManager.getWelcomeVideoUrl() : VnoteManager.getGettingStartedUrl(),
                    20);
            releaseCurrentVnote();
            return;
        }

        validFileType = getValidFileType(fileType);
        fileName = getValidFileName(fileType, filename);

        if (MediaFileTypes.isPlayable(validFileType)) {
            // Falls back to the first name when getValidFileName returned null (for example types
            // {5, 7} with names {"a"} gives null by length mismatch) but the first type is the
            // chosen one, so "a" is played.
            if (fileName == null && fileType[0] == validFileType) {
                fileName = filename[0];
            }
            if (fileName != null && fileName.length() > 0) {
                playFile((int) cachedVnote.getVnoteId(), (int) cachedVnote.getDuration(), fileName, validFileType);
                player.startPlayback();
            }
        }
    }

    /**
     * Maps the stored file type to the player's format code and loads from the SD card path for
     * external directories, or with a null path otherwise. It records the id and duration used
     * later by seeking and the progress bar.
     */
    protected void playFile(
            final int vnoteId, final int duration, final String fileName, final int fileType) {
        int nPlaybackType = VnoteHelper.mapFileType(fileType);

        if (VnoteHelper.isExternalDirectory(dirId)) {
            final String path = VnoteHelper.getSdCardSmvvmPath();
            DebugLog.logDebug(6, "path = %s, filename = %s, audioFormat = %d",
                    new Object[] { path, fileName, nPlaybackType });
            player.load(path, fileName, nPlaybackType);
        } else {
            DebugLog.logDebug(6, "filename = %s, audioFormat = %d",
                    new Object[] { fileName, nPlaybackType });
            player.load(null, fileName, nPlaybackType);
        }

        // stopIfActive and playback state 1 reset this to 0.
        lastScrollState = vnoteId;
        this.duration = duration;
    }

    /** Rebinds the playing row so its play and pause buttons follow isPlaying. */
    private void updatePlaybackControls() {
        if (getCacheAdapter() != null) {
            getCacheAdapter().refreshItem(getCacheAdapter().findPositionById(getCacheAdapter().getSelectedPosition()));
        }
    }

    /**
     * Sets the playing row's bar to the percent played, e.g. position 15000 of duration 60000
     * gives 25. A zero duration gives 0, and rows that are not laid out are skipped.
     */
    protected void updateProgressBar() {
        int playingPos = getCacheAdapter().getSelectedPosition();

        if (playingPos != -1) {
            int pos = getCacheAdapter().findPositionById(playingPos);

            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            final View item;
            if (layoutManager != null) {
                item = layoutManager.findViewByPosition(pos);
            } else {
                item = null;
            }

            if (item != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(item);
                if (viewHolder instanceof VnoteListAdapter.PlayViewHolder) {
                    ProgressBar progress =
                            ((VnoteListAdapter.PlayViewHolder)viewHolder).seekBar;
                    progress.setProgress(duration > 0 ? (100 * position) / duration : 0);
                }
            }
        }
    }

    /**
     * Clears lastScrollState even when the player is idle, and stops only in states 2 and 3.
     */
    protected void stopIfActive() {
        if (player != null) {
            lastScrollState = 0;

            final int playerState = player.getState();

            if (playerState == 2 || playerState == 3) {
                player.stopPlayback();
            }
        }
    }

    @Override
    public void onAudioRouteChanged(AudioSwitchHelper.AudioRoute route, boolean necessary) {
        if (isPlaying) {
            updatePlaybackControls();
        }

        if (!route.toString().equalsIgnoreCase(audioRoute.toString())) {
            audioRoute = route;
            getCacheAdapter().refreshAudioRoute();
        }
    }

    @Override
    public void onPlaybackStopped() {
        player.stopPlayback();
    }

    @Override
    public void onEnabledChanged(boolean audio_output_changed) {
        if (!audio_output_changed) {
            int playerState = getPlayerState();

            if ((2 == playerState
                    || 3 == playerState)
                    && AudioSwitchHelper.AudioRoute.BLUETOOTH == CM_App.getAudioDevice(true)) {
                stopIfActive();
                if (getCacheAdapter().getSelectedPosition() != -1) {
                    getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
                }
            }
        }
    }

    @Override
    public int getOffset() {
        return position;
    }

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        DebugLog.logInfo(6, "playbackState " + playbackState);
        switch (playbackState) {
            // States 0 and 4 end the session: the list is redrawn and currentVnote dropped without
            // marking it read.
            case 0:
            case 4:
                if (isPlaying) {
                    isPlaying = false;
                    updatePlaybackControls();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                currentVnote = null;
                break;
            // State 1 rewinds the offset and clears lastScrollState but keeps currentVnote for a
            // later replay.
            case 1:
                if (isPlaying) {
                    isPlaying = false;
                    updatePlaybackControls();
                }
                position = 0;
                lastScrollState = 0;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            // State 2 marks the entry read on each report, so an entry counts as read once it has
            // actually started playing.
            case 2:
                if (!isPlaying) {
                    isPlaying = true;
                    updatePlaybackControls();
                }
                updateProgressBar();
                releaseCurrentVnote();
                break;
            // State 3 marks the entry read once and clears it, so later state-3 reports skip the
            // release.
            case 3:
                if (isPlaying) {
                    isPlaying = false;
                    updatePlaybackControls();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (currentVnote != null) {
                    releaseCurrentVnote();
                    currentVnote = null;
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Request 2 on pause pairs with requests 3 and 4 in onResume.
            player.handleRequest(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A recreated activity skips the volume stream and resume requests.
        if (recreated) return;

        // Hardware volume keys act on the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (player == null) return; // not provisioned yet: onCreate made no player
        player.handleRequest(3);
        player.handleRequest(4);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPlayer();
    }

    /**
     * Also called after provisioning; createPlayer does nothing when a player already exists, so
     * repeated calls reuse it, but the listener is registered and request 0 sent each time.
     */
    protected void startPlayer() {
        createPlayer();
        if (player == null) return;
        player.registerListener();
        player.handleRequest(0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (player != null) {
            // Request 1 is sent before the listener is removed, so the player can still report its
            // stop.
            player.handleRequest(1);
            player.unregisterListener();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the bar's percent back to a position, e.g. 25 percent of 60000 gives 15000,
        // which is clamped and drawn before seeking.
        int newPosition = seekBar.getProgress() * duration / 100;
        onOffsetChanged(newPosition);
        if (player != null) {
            player.seekTo(newPosition);
        }
    }

    @Override
    public void onPlayRequested(int position) {
        CachedVnoteInfo vnoteInfo = getCacheAdapter().getVnote(position);
        if (vnoteInfo != null) {
            loadVnote(vnoteInfo);
        } else {
            DebugLog.logError(6, "vnoteinfo not found at position " + position);
        }
    }

    @Override
    public void onOffsetChanged(int pos) {
        // Positions past the end are clamped, e.g. 70000 with duration 60000 becomes 60000; values
        // below zero are kept as they are.
        this.position = pos > duration ? duration : pos;
        updateProgressBar();
    }

    @Override
    public void onPlaybackReset() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createPlayer();
    }

    /**
     * The player is created only when not restricted, no setup is required and the app is
     * provisioned. Otherwise it stays null, which onStart, onResume, onPause, onStopTrackingTouch,
     * getPlayerState, onStop, onDestroy and onKeyDown allow for; startPlayer creates it once the line
     * is provisioned (onStart's, and the inbox's answer to the provisioning while it stays open).
     */
    private void createPlayer() {
        if (player == null && CM_App.isAdminUser(this) && !CM_App.isSetupRequired(this) && VnoteManager.isProvisioned()) {
            // The orientation is recorded only when a new player is made.
            orientation = getResources().getConfiguration().orientation;
            player = new VnotePlayer(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // A failure in request 5 or release is logged and ignored; player is set to null only when
        // release returns normally.
        super.onDestroy();
        try {
            if (player != null) {
                player.handleRequest(5);
                player.release();
                player = null;
            }
        } catch (Exception e) {
            DebugLog.logDebug(6, "Exception thrown in onDestroy(): " + e.getMessage());
        }
    }

    @Override
    public void onPlaybackPaused() {
        player.pausePlayback(false, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        stopIfPlaying();

        if (getCacheAdapter().getSelectedPosition() != -1) {
            getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
        }

        // Returning false lets the framework go on handling the item after playback is paused.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event's key code is switched on, not the keyCode argument.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                stopIfActive();
                // Back is consumed only when a row is selected; that closes the row and logs the
                // close, otherwise the default back handling runs.
                if (getCacheAdapter().getSelectedPosition() != -1) {
                    getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
                    VoicemailEventLogger.logFromSource(
                            "MESSAGE_CARD_CLOSE", dirId);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (player != null) {
                    // The player's result decides whether the volume key is consumed.
                    return player.volumeUp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (player != null) {
                    return player.volumeDown();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        stopIfPlaying();

        if (getCacheAdapter().getSelectedPosition() != -1)
            getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);

        return super.onOptionsItemSelected(item);
    }

    public int getPlayerState() {
        if (player != null)
            return player.getState();
        // With no player this reports 0, the same value as the state that ends a session.
        return 0;
    }

    public int getDuration() {
        return this.duration;
    }

    @Override
    public void onPlaybackSelected() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any exception in touch dispatch is logged and the event reported as handled, so it does
        // not reach the caller.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            DebugLog.logDebug(6, e.getMessage());

            return true;
        }
    }

    @Override
    public void onPlayerError(int reason) {
        // Only reason 0 is handled: the selected row's action is cleared and the entry marked
        // read, and for folder 3 or ids of 100 and up the rate-us check runs.
        if (reason == 0) {
            getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
            releaseCurrentVnote();

            if (dirId == 3 || dirId >= 100) {
                checkShowRateUs("PlayDone");
            }
        }
    }

    /**
     * Shows the rate-us dialog when the helper allows it, a provisioning time is known, the
     * display interval has passed and the newest voicemail is recent enough; each refusal is
     * logged with the caller's tag.
     */
    public void checkShowRateUs(final String from) {
        if (!VnoteHelper.shouldShowRateUs()) {
            DebugLog.logInfo(6, "checkShowRateUsFragment: %s: Not showing rate us dlg, shouldShowRateUs returned false",
                    from);
            return;
        }

        final long provisionTimeMs = ProvisioningStepTracker.getInstance().getReceivePushTimestamp();
        if (provisionTimeMs == -1) {
            DebugLog.logInfo(6, "checkShowRateUsFragment: %s: Not showing rate us dlg, provisionTimeMs returned -1",
                    from);
            return;
        }

        final long showRateUsLastTimeMs = PreferenceStore.getLastRateUsDialogShownTime();
        // Defaults are 7 days of voicemail age, 90 days between dialogs and 14 days before the
        // first one.
        final long maxAgeDays = VvmOverrideProperties.getRateUsMaxVoicemailAgeDays(7);
        final long displayFrequencyDays = VvmOverrideProperties.getRateUsDisplayFrequencyDays(90);
        final long firstRunFrequencyDays = VvmOverrideProperties.getRateUsFirstRunDisplayFrequencyDays(14);

        final long shouldShowRateUsNextTime;

        // A zero last-shown time means the dialog has never been shown, so the interval counts
        // from provisioning: with 14 days, 1,209,600,000 ms after it. Otherwise it counts 90 days,
        // or 7,776,000,000 ms, from the last showing.
        if (showRateUsLastTimeMs == 0) {
            shouldShowRateUsNextTime =
                    provisionTimeMs + firstRunFrequencyDays * 86400000L;
        } else {
            shouldShowRateUsNextTime =
                    showRateUsLastTimeMs + displayFrequencyDays * 86400000L;
        }

        long nowTimeMs = System.currentTimeMillis();

        if (System.currentTimeMillis() > shouldShowRateUsNextTime) {
            // The newest entry's timestamp is in seconds, so it is scaled to milliseconds before
            // taking its age.
            final long voicemailLatestAgeMs =
                    nowTimeMs - VnoteHelper.findLatestAmrVnoteTimestamp() * 1000L;
            DebugLog.logInfo(6, "checkShowRateUsFragment: %s: newest voicemail is %s old",
                    from, DateTimeFormats.formatDuration(voicemailLatestAgeMs));

            if (voicemailLatestAgeMs > maxAgeDays * 86400000L) {
                DebugLog.logInfo(6, "checkShowRateUsFragment: %s: Not showing rate us dlg, newest voicemail is older than %d days",
                        from, maxAgeDays);
                return;
            }

            DebugLog.logInfo(6, "checkShowRateUsFragment: %s: Showing rate us dlg", from);
            // The time is stored before the dialog is shown, so the next interval counts from this
            // moment.
            PreferenceStore.setLastRateUsDialogShownTime(nowTimeMs);
            RateUsHelper.showRateUs(this, from, VnoteManager.getFormattedSubscriberNumber());

        } else {
            DebugLog.logInfo(6, "checkShowRateUsFragment: %s: Not showing rate us dlg until %s",
                    from, DateTimeFormats.formatTimestamp(shouldShowRateUsNextTime));
        }
    }

    protected void openPlaybackForm(int vnoteId, int vnoteFormatType) {
        // For some file types, we do not open any form to show any information.
        switch (vnoteFormatType) {
            case 1:
            case 2:
            case 11:
            case 12:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 29:
            case 30:
                break;
            default:
                return;
        }

        // CLEAR_TOP reuses a form already in the task, and result code 7 returns to this screen.
        final Intent playbackForm = new Intent(this, CM_VnotePlaybackForm.class);
        playbackForm.putExtra("vnoteid", vnoteId);
        playbackForm.putExtra("vnotedir", dirId);
        playbackForm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, String> payloadMap = new HashMap<String, String>();
        final String[] projection = new String[] {
                "vnote_type",
        };
        int vnoteType = 0;
        // The cursor is closed once read; a missing cursor or row leaves vnoteType at 0, which
        // logs as Voice.
        Cursor c = VnoteHelper.queryVnote(this, dirId, vnoteId, projection);
        if (c != null) {
            if (c.moveToFirst()) {
                vnoteType = c.getInt(0);
            }
            c.close();
        }
        if (vnoteType == 8) {
            payloadMap.put("MSG_TYPE", "Avatar");
        } else if (vnoteType == 256) {
            payloadMap.put("MSG_TYPE", "Vsms");
        } else {
            payloadMap.put("MSG_TYPE", "Voice");
        }
        payloadMap.put("FROM", VvmAnalytics.getFolderName(dirId));
        VvmAnalytics.logEventWithParams("VVM_OPEN_MSG", payloadMap);
        startActivityForResult(playbackForm, 7);
    }
}
