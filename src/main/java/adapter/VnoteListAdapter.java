/*
 * Backs a RecyclerView list of cached voicemail items and shows each row in one of five layouts: a
 * summary row, an inline player row, one of two undo rows for a pending swipe action, or a loading
 * row. Row data comes from a VnoteCache set with setDataSource, which must happen before any
 * method that reads rows. Three shared maps drive what each row shows: selected vnote ids,
 * selected row indexes, and pending swipe actions keyed by vnote id. The field selectedPosition
 * holds the vnote id of the row that is playing, and getItemViewType turns this state into a view
 * type. Playback, selection and swipe results go out through three listener interfaces, and the
 * audio route (earpiece, speaker or Bluetooth) is tracked in currentAudioDevice and mirrored on
 * the current player row's icons.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.lanrerex.app.activities.SM_VnotesPlaybackActivity;
import com.lanrerex.app.vnotes.CM_BlockedFolderForm;
import com.lanrerex.app.vnotes.CM_DeletedFolderForm;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteSaved;
import com.lanrerex.app.vnotes.CM_VnoteSent;
import com.lanrerex.app.vnotes.CachedVnoteInfo;
import com.lanrerex.app.vnotes.VnoteCache;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.widgets.SM_AppCompatSeekBar;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import app.audio2.AudioManagerProvider;
import app.audio2.AudioSwitchHelper;
import app.http.CalendarDate;
import app.logging.DebugLog;
import app.audio.AudioFocusManager;
import app.media.AudioRouteManager;
import analytics.VoicemailEventLogger;
import base.BaseVnoteHelper;

/**
 * Base adapter for voicemail lists.
 * Keeps the sender cache, the selection, pending swipe actions (save / restore)
 * and the inline playback row.
 * <p/>
 * Communicates with the owning activity for
 * 1. Selection list changes
 * 2. Swipe actions (saves / restores)
 * 3. Inline playback
 * <p/>
 */
public class VnoteListAdapter extends VnoteBaseAdapter<CachedVnoteInfo, VnoteListAdapter.BaseViewHolder> {

    /**
     * Reacts only to Bluetooth link disconnects. It reads the configured route with the Bluetooth
     * flag false: PHONE moves audio to the earpiece and any other answer moves it to the speaker.
     * The icons are updated on currentHolder, which is null until a player row has been bound;
     * updateSpeakerIcon then skips the icons but the route and currentAudioDevice still change.
     * Active only between registerBluetoothReceiver and unregisterBluetoothReceiver.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                DebugLog.logInfo(0, "BluetoothConnectionReceiver: Bluetooth disconnected");
                AudioSwitchHelper.AudioRoute device = CM_App.getAudioDevice(false);
                if (device == AudioSwitchHelper.AudioRoute.PHONE) {
                    switchToEarpiece(currentHolder, AudioRouteManager.getInstance());
                } else {
                    switchToSpeaker(currentHolder, AudioRouteManager.getInstance());
                }
            }
        }
    };
    /**
     * Keys are vnote ids, not row indexes; getSelectedCount and getSelectedItemIds read this map.
     */
    protected final SparseBooleanArray selectedIds;
    /**
     * Row indexes of the same selection, kept in step with selectedIds by toggleSelection,
     * selectAll and clearSelection; getSelectedPositions and the read-status queries read this
     * map.
     */
    protected final SparseBooleanArray selectedPositions;
    /**
     * Maps vnote id to pending action 2 (restore) or 3 (save). Absent ids read as 0, which
     * getItemViewType returns as the normal row type.
     */
    protected final SparseIntArray pendingActions;
    protected final Context context;
    /**
     * Despite the name this stores the vnote id of the row shown as the inline player, compared
     * against message ids in setPendingAction and the click handlers; -1 means no row is playing.
     */
    protected int selectedPosition = -1;
    protected SelectionListener selectionListener;
    protected VnoteActionListener actionListener;
    protected PlaybackListener playbackListener;
    /**
     * While false, getItemViewType shows no player row and setPendingAction ignores play requests.
     */
    protected boolean autoPlayEnabled = true;
    /**
     * Route label chosen by applyDefaultAudioDevice when playback starts. It is applied to the
     * player row's icons on the first bind after that; an empty label changes no icon.
     */
    protected String defaultAudioDevice;
    /**
     * One of "Earpiece", "Speaker", "Bluetooth" or null. It is set only after a route switch is
     * made or confirmed, and the play button uses it to restore that route before resuming.
     */
    protected String currentAudioDevice;
    /**
     * Reset by the summary play button and set on the next player-row bind, so defaultAudioDevice
     * is pushed to the icons once per play start and later rebinds keep the user's choice.
     */
    protected boolean audioSwitchedOnce = false;
    /**
     * Most recently bound player row; route changes from the receiver, refreshAudioRoute and
     * applyDefaultAudioDevice update its icons.
     */
    protected PlayViewHolder currentHolder;
    protected BottomSheetDialog audioDialog;
    private VnoteCache dataSource;

    public VnoteListAdapter(Context context, RecyclerView recyclerView) {
        super(recyclerView);
        this.context = context;
        selectedIds = new SparseBooleanArray();
        selectedPositions = new SparseBooleanArray();
        pendingActions = new SparseIntArray();
        AudioManagerProvider.getInstance(context).getAudioManager();
    }

    /**
     * With a Bluetooth headset connected, opens a bottom sheet offering all three routes, and each
     * choice switches and then dismisses the sheet. Without one, it flips between the two built-in
     * routes based on whether the speakerphone is on.
     */
    private void showAudioOutputOptions(PlayViewHolder holder) {
        AudioRouteManager manager = AudioRouteManager.getInstance();
        if (manager.isBluetoothHeadsetOn()) {
            DebugLog.logInfo(0, "AudioSwitch: Bluetooth connected, Opening BottomSheetDialog");
            audioDialog = new BottomSheetDialog(context);
            audioDialog.setContentView(R.layout.bottom_sheet_dialog_audio_output_devices);
            audioDialog.show();
            audioDialog.findViewById(R.id.layout_bluetooth).setOnClickListener(view -> {
                switchToBluetooth(holder, manager);
                audioDialog.dismiss();
            });
            audioDialog.findViewById(R.id.layout_earpiece).setOnClickListener(view -> {
                switchToEarpiece(holder, manager);
                audioDialog.dismiss();
            });
            audioDialog.findViewById(R.id.layout_speaker).setOnClickListener(view -> {
                switchToSpeaker(holder, manager);
                audioDialog.dismiss();
            });
        } else {
            DebugLog.logInfo(0, "AudioSwitch: Bluetooth device not connected, toggle between earpiece and speaker");
            if (manager.isSpeakerphoneOn()) {
                switchToEarpiece(holder, manager);
            } else {
                switchToSpeaker(holder, manager);
            }
        }
    }

    /**
     * Only a successful switch updates the icon and currentAudioDevice. On failure both keep their
     * previous state and the user sees a toast, which lets applyDefaultAudioDevice detect the
     * failure.
     */
    private void switchToBluetooth(PlayViewHolder holder, AudioRouteManager manager) {
        if (AudioSwitchHelper.switchToBluetooth(manager)) {
            updateSpeakerIcon(holder, "Bluetooth");
            currentAudioDevice = "Bluetooth";
        } else {
            DebugLog.logError(6, "switchToBluetooth failed");
            Toast.makeText(context, R.string.unable_to_switch_to_bluetooth, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the configured route, passing whether a Bluetooth headset or SCO link is active,
     * and switches to it. It returns the label used for defaultAudioDevice. For BLUETOOTH,
     * currentAudioDevice is cleared first so a failed switch leaves it null. The old value is then
     * restored and "" is returned, so the later bind changes no icon.
     */
    private String applyDefaultAudioDevice(PlayViewHolder holder, AudioRouteManager manager) {
        AudioSwitchHelper.AudioRoute audioDevice = CM_App.getAudioDevice(AudioRouteManager.getInstance().isBluetoothHeadsetOn() || AudioRouteManager.getInstance().isBluetoothScoOn());
        switch (audioDevice) {
            case PHONE:
                switchToEarpiece(holder, manager);
                DebugLog.logInfo(0, "DefaultAudioDevice: EARPIECE");
                return "Earpiece";
            case SPEAKER:
                switchToSpeaker(holder, manager);
                DebugLog.logInfo(0, "DefaultAudioDevice: SPEAKER");
                return "Speaker";
            case BLUETOOTH:
                String previousDevice = currentAudioDevice;
                currentAudioDevice = null;
                switchToBluetooth(holder, manager);
                DebugLog.logInfo(0, "DefaultAudioDevice: BLUETOOTH");
                if (currentAudioDevice == null) {
                    currentAudioDevice = previousDevice;
                    return "";
                }
                return "Bluetooth";
            default:
                return "";
        }
    }

    /**
     * Unlike the Bluetooth switch, the result is not checked, so the icon and currentAudioDevice
     * always change.
     */
    private void switchToEarpiece(PlayViewHolder holder, AudioRouteManager manager) {
        AudioSwitchHelper.switchToEarpiece(manager);
        updateSpeakerIcon(holder, "Earpiece");
        currentAudioDevice = "Earpiece";
    }

    private void switchToSpeaker(PlayViewHolder holder, AudioRouteManager manager) {
        AudioSwitchHelper.switchToSpeaker(manager);
        updateSpeakerIcon(holder, "Speaker");
        currentAudioDevice = "Speaker";
    }

    /**
     * Shows exactly one of the three route buttons. Tapping any of them opens
     * showAudioOutputOptions. A null holder or an unknown label, including "", leaves the buttons
     * unchanged.
     */
    private void updateSpeakerIcon(PlayViewHolder holder, String deviceName) {
        if (holder != null) {
            switch (deviceName) {
                case "Earpiece":
                    holder.speakerOnButton.setVisibility(View.GONE);
                    holder.speakerOffButton.setVisibility(View.VISIBLE);
                    holder.bluetoothButton.setVisibility(View.GONE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch Inline: EARPIECE");
                    break;
                case "Speaker":
                    holder.speakerOnButton.setVisibility(View.VISIBLE);
                    holder.speakerOffButton.setVisibility(View.GONE);
                    holder.bluetoothButton.setVisibility(View.GONE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch Inline: SPEAKER");
                    break;
                case "Bluetooth":
                    holder.speakerOnButton.setVisibility(View.GONE);
                    holder.speakerOffButton.setVisibility(View.GONE);
                    holder.bluetoothButton.setVisibility(View.VISIBLE);
                    DebugLog.logInfo(0, "SpeakerIconSwitch Inline: BLUETOOTH");
                    break;
            }
        }
    }

    /**
     * A note counts as playable only if its duration is positive, it has message keys and states,
     * and the file type picked from the states is playable. If no file name is picked but the
     * first state is that type, the first message key is used. Example: states {t}, keys {"k"},
     * picked name null, t playable gives name "k" and so true. An empty name gives false.
     */
    public static boolean isValidVnoteInfo(CachedVnoteInfo cachedVnoteInfo) {
        if (cachedVnoteInfo.getDuration() <= 0L) {
            return false;
        }
        int[] ints = cachedVnoteInfo.getStates();
        String[] messageKeys = cachedVnoteInfo.getMessageKeys();
        if (messageKeys == null) return false;
        if (ints.length > 0) {
            int validType = SM_VnotesPlaybackActivity.getValidFileType(ints);
            String name = SM_VnotesPlaybackActivity.getValidFileName(ints, messageKeys);
            DebugLog.logDebug(6, "isValidVnoteInfo: filename " + name + " fileType " + validType);
            if (BaseVnoteHelper.isPlayableType(validType)) {
                if (name == null && ints[0] == validType) {
                    name = messageKeys[0];
                }
                return name != null && name.length() > 0;
            }
        }
        return false;
    }

    /**
     * Drops the row for the given vnote id and its pending swipe action, so a later item that
     * reuses the id starts with no pending action.
     */
    public void removeAt(int messageId) {
        final int position = findPositionById(messageId);
        removeItem(position);
        pendingActions.delete(messageId);
    }

    /**
     * Rows not yet loaded into the cache are skipped, so they stay unselected. The listener hears
     * one select-all event and not one event per row.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            CachedVnoteInfo vnoteInfo = getVnote(i);
            if (vnoteInfo != null) {
                int vnoteId = (int) vnoteInfo.getVnoteId();
                selectedIds.put(vnoteId, true);
                selectedPositions.put(i, true);
            }
        }
        if (selectionListener != null) {
            selectionListener.onSelectAllChanged(true);
        }
        refreshAll();
    }

    public void setDataSource(VnoteCache dataSource) {
        this.dataSource = dataSource;
    }

    // Actions: 1 = play, 2 = pending restore, 3 = pending save, anything else resets the row
    public void setPendingAction(int messageId, int selectedAction) {
        int itemPosition = findPositionById(messageId);
        if (selectedPosition == messageId && selectedAction != 1) {
            selectedPosition = -1;
            if (playbackListener != null) {
                playbackListener.onPlaybackReset();
                refreshItem(itemPosition);
                return;
            }
        }
        // An id has at most one pending action, so any earlier one is dropped before the new one
        // is applied.
        pendingActions.delete(messageId);
        switch (selectedAction) {
            case 1:
                if (autoPlayEnabled) {
                    selectedPosition = messageId;
                    if (playbackListener != null) {
                        playbackListener.onPlaybackSelected();
                    }
                }
                // Every row is redrawn so that a row that was playing before turns back into a
                // summary row.
                refreshAll();
                break;
            case 2:
            case 3:
                // Example: action 3 for id 42 stores {42: 3}, and getItemViewType then gives that
                // row type 3, the save-undo layout.
                pendingActions.put(messageId, selectedAction);
                refreshAll();
                break;
            default:
                pendingActions.delete(messageId);
                refreshItem(itemPosition);
                break;
        }
    }

    /**
     * Loads sender info into the cache for the first rows
     *
     * @param totalCount number of rows to load
     * @param cursor     data cursor
     */
    public void fillSenderCache(int totalCount, Cursor cursor) {
        // Loads cache slots 0 up to totalCount - 1 and ignores whether each load reports a change.
        // A null or closed cursor loads nothing.
        if (cursor != null && !cursor.isClosed()) {
            for (int position = 0; position < totalCount; position++) {
                dataSource.loadAt(position, cursor, context);
            }
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setActionListener(VnoteActionListener listener) {
        actionListener = listener;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void toggleSelection(int absoluteIndex) {
        // pos is the row's vnote id. It is -1 for a row not yet loaded, and such a row can't be
        // selected.
        int pos = (int) getItemId(absoluteIndex);
        if (pos == -1) return;
        boolean isSelected;
        // Flips both selection maps together, one keyed by id and one by row index, so they
        // describe the same selection.
        if (selectedIds.get(pos, false)) {
            selectedIds.delete(pos);
            selectedPositions.delete(absoluteIndex);
            isSelected = false;
        } else {
            selectedIds.put(pos, true);
            selectedPositions.put(absoluteIndex, true);
            isSelected = true;
        }
        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(absoluteIndex, isSelected);
        }
        refreshItem(absoluteIndex);
    }

    /**
     * Maintain cache about sender info
     *
     * @param pos    first row to load
     * @param length number of rows to load
     * @param data   data cursor
     * @return true as soon as a row load reports a change
     */
    public boolean updateSenderCache(int pos, int length, Cursor data) {
        // A null or closed cursor reports no change and loads nothing.
        if (data == null || data.isClosed()) {
            DebugLog.logDebug(6, "updateCache dataCursor is %s", data == null ? "null" : "closed");
            return false;
        }
        // Stops at the first row whose load reports a change, so later rows are left for another
        // call. Example: pos 10, length 5 and a change at row 11 loads rows 10 and 11 only and
        // returns true.
        for (int i = 0; i < length; i++) {
            if (dataSource.loadAt(pos + i, data, context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear cached sender names
     */
    public void clearCacheSenderNames() {
        DebugLog.logDebug(0, "Contacts: clearCacheSenderNames");
        // Passes straight to the data source, which must already be set.
        dataSource.clearSenderNames();
    }

    @Override
    public int getItemCount() {
        // An adapter with no data source shows an empty list instead of failing.
        return dataSource != null ? dataSource.size() : 0;
    }

    /**
     * Clear selections
     */
    public void clearSelection() {
        // Clears both selection maps together, then tells the listener once and redraws every row
        // so the selection marks go away.
        selectedIds.clear();
        selectedPositions.clear();
        if (selectionListener != null) {
            selectionListener.onSelectAllChanged(false);
        }
        refreshAll();
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 both for the -1 row index and for a row whose cache slot is empty; callers
        // such as toggleSelection treat -1 as nothing to act on.
        if (position == -1) return -1;
        CachedVnoteInfo vnoteInfo = getVnote(position);
        if (vnoteInfo != null) {
            return vnoteInfo.getVnoteId();
        }
        return -1;
    }

    /**
     * Hands each pending save (3) to onSaveItem and each pending restore (2) to onRestoreItem;
     * other values are skipped. The entries stay in the map, and removeAt or clearPendingActions
     * drop them. actionListener must be set whenever entries exist.
     */
    public void applyPendingActions() {
        for (int i = 0; i < pendingActions.size(); i++) {
            final int selectedAction = pendingActions.valueAt(i);
            final int messageId = pendingActions.keyAt(i);
            switch (selectedAction) {
                case 3:
                    actionListener.onSaveItem(messageId);
                    continue;
                case 2:
                    actionListener.onRestoreItem(messageId);
            }
        }
    }

    // View types: 0 = normal, 1 = playing, 2 = pending restore, 3 = pending save, 4 = loading
    @Override
    public int getItemViewType(int position) {
        // Order of checks: an unloaded row is the loading layout (4); the playing id is the player
        // (1), but only while autoplay is on; otherwise the pending action is used, and that is 0
        // (summary) when the id has none.
        final int vnoteId = (int) getItemId(position);
        final CachedVnoteInfo vnoteInfo = getVnote(position);
        if (vnoteInfo == null) return 4;
        if (selectedPosition == vnoteId && autoPlayEnabled) {
            return 1;
        }
        if (pendingActions == null) return 0;
        return pendingActions.get(vnoteId);
    }

    /**
     * Pause the auto player
     */
    public void pauseAutoPlay() {
        // Only the flag changes here; the player row becomes a summary row on its next bind, and
        // setPendingAction ignores play requests until enableAutoPlay.
        autoPlayEnabled = false;
        if (playbackListener != null) {
            playbackListener.onPlaybackPaused();
        }
    }

    public void enableAutoPlay() {
        autoPlayEnabled = true;
    }

    @Override
    public VnoteListAdapter.BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Theme value 2 selects the dark colours for the swipe background and for the player row.
        final int theme = VnoteManager.getInstance().resolveTheme();
        final int id = (theme == 2) ? R.color.swipe_background_dark : R.color.swipe_background;
        final Resources resources = viewGroup.getContext().getResources();
        @ColorInt final int BACKGROUND_COLOR = resources.getColor(id);
        BaseViewHolder viewHolder;
        switch (viewType) {
            case 1:
                View playView = LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.vnotes_inbox_list_item_play, viewGroup, false);
                playView.setBackgroundColor(resources.getColor(theme == 2 ? R.color.list_item_normal_dark : R.color.list_item_normal));
                viewHolder = new PlayViewHolder(playView);
                break;
            // Types 2 and 3 use the same undo layout; they differ only in holder class, and so in
            // how onBindViewHolder labels and wires the two buttons.
            case 2:
                View undoView = LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.swipe_undo, viewGroup, false);
                undoView.setBackgroundColor(BACKGROUND_COLOR);
                viewHolder = new DeletedViewHolder(undoView);
                break;
            case 3:
                View unmarkView = LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.swipe_undo, viewGroup, false);
                unmarkView.setBackgroundColor(BACKGROUND_COLOR);
                viewHolder = new SavedViewHolder(unmarkView);
                break;
            case 4:
                View loadingView = LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.vnotes_inbox_list_item_loading, viewGroup, false);
                viewHolder = new BaseViewHolder(loadingView);
                break;
            // Type 0 and any unknown type get the summary layout. The base adapter's click,
            // long-click and touch listeners are attached here, when the view is made, not on each
            // bind.
            default:
                View summaryView = LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.vnotes_inbox_list_item, viewGroup, false);
                if (clickListener != null) {
                    summaryView.setOnClickListener(clickListener);
                }
                if (longClickListener != null) {
                    summaryView.setOnLongClickListener(longClickListener);
                }
                if (touchListener != null) {
                    summaryView.setOnTouchListener(touchListener);
                }
                viewHolder = new SummaryViewHolder(summaryView);
                break;
        }
        return viewHolder;
    }

    /**
     * Applies the configured route as a side effect, including the icons of the current player row
     * if there is one, and returns its label.
     */
    public String getDefaultAudioDeviceLabel() {
        return applyDefaultAudioDevice(currentHolder, AudioRouteManager.getInstance());
    }

    /**
     * For a given position return the cached item
     *
     * @param position row position
     * @return cached item, or null if not loaded
     */
    public CachedVnoteInfo getVnote(int position) {
        // Returns null for a slot that isn't loaded yet; every row-reading method treats that null
        // as not loaded.
        return dataSource.getItemAt(position);
    }

    /** Shows the route now in use on the play row after the system changed it. */
    public void refreshAudioRoute() {
        AudioRouteManager manager = AudioRouteManager.getInstance();
        // An active SCO link takes priority over the speakerphone, and the earpiece is the
        // fallback when neither is on.
        currentAudioDevice = manager.isBluetoothScoOn() ? "Bluetooth" : manager.isSpeakerphoneOn() ? "Speaker" : "Earpiece";
        updateSpeakerIcon(currentHolder, currentAudioDevice);
    }

    /** Drops every pending swipe action, so only the next one is kept. */
    public void clearPendingActions() {
        pendingActions.clear();
    }

    /** The cached item with the given vnote id, or null if not loaded. */
    public CachedVnoteInfo getVnoteInfo(int vnoteId) {
        // Looks the item up by id in the data source, not by row index.
        return dataSource.getItemById(vnoteId);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns the position of the item with the given id, or -1
     */
    public int findPositionById(long id) {
        // Linear scan by id over the cache. Rows that aren't loaded are skipped, so the id of an
        // unloaded item also gives -1.
        for (int i = 0; i < dataSource.size(); i++) {
            final CachedVnoteInfo cachedVnoteInfo = getVnote(i);
            if (cachedVnoteInfo != null && cachedVnoteInfo.getVnoteId() == id)
                return i;
        }
        return -1;
    }

    public int getSelectedCount() {
        // Counts selected ids, so rows that were never loaded can't add to it.
        return selectedIds.size();
    }

    /**
     * Only selected rows that are loaded and whose read status is not 1 give their ids; rows with
     * status 1 are the ones counted by countVoicemails and hasVoicemail.
     */
    public List<Integer> getSelectedVnoteIds() {
        List<Integer> vnoteIds = new ArrayList<>();
        for (int position : getSelectedPositions()) {
            CachedVnoteInfo vnoteInfo = getVnote(position);
            if (vnoteInfo != null && vnoteInfo.getReadStatus() != 1) {
                vnoteIds.add((int) vnoteInfo.getVnoteId());
            }
        }
        return vnoteIds;
    }

    public List<Integer> getSelectedPositions() {
        // Keys come out of the sparse array in ascending order, so the positions are sorted by
        // row.
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    public List<Integer> getSelectedItemIds() {
        List<Integer> messageIds = new ArrayList<>(selectedIds.size());
        for (int i = 0; i < selectedIds.size(); i++) {
            int position = selectedIds.keyAt(i);
            // Skips -1, the id that getItemId gives an unloaded row.
            if (position != -1) {
                messageIds.add(position);
            }
        }
        return messageIds;
    }

    /**
     * Counts selected loaded rows with read status 1, but stops at 2. The result is 0, 1 or 2,
     * where 2 means two or more. Example: three such rows selected gives 2.
     */
    public int countVoicemails() {
        final List<Integer> selectedPositions = getSelectedPositions();
        int numberOfVoicemail = 0;
        for (Integer position : selectedPositions) {
            CachedVnoteInfo cachedVnoteInfo = getVnote(position);
            if (cachedVnoteInfo != null && cachedVnoteInfo.getReadStatus() == 1) {
                numberOfVoicemail += 1;
                if (numberOfVoicemail >= 2) {
                    break;
                }
            }
        }
        return numberOfVoicemail;
    }

    /**
     * True as soon as one selected loaded row has read status 1; same test as countVoicemails.
     */
    public boolean hasVoicemail() {
        final List<Integer> selectedPositions = getSelectedPositions();
        for (Integer position : selectedPositions) {
            CachedVnoteInfo cachedVnoteInfo = getVnote(position);
            if (cachedVnoteInfo != null && cachedVnoteInfo.getReadStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected(int absoluteIndex) {
        // An unloaded row gives id -1, which is looked up like any other key.
        int pos = (int) getItemId(absoluteIndex);
        if (selectedIds == null) return false;
        return selectedIds.get(pos);
    }

    /**
     * Unregister bluetooth broadcast receiver
     */
    public void unregisterBluetoothReceiver() {
        // Unregistering a receiver that is not registered makes the platform throw. Here that only
        // logs, so this can be called before any register.
        if (bluetoothReceiver != null) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
                DebugLog.logInfo(0, "BluetoothConnectionReceiver: unregister bluetoothConnectionReceiver");
            } catch (Exception e1) {
                DebugLog.logInfo(0, "BluetoothConnectionReceiver: Exception while unregister bluetoothConnectionReceiver " + e1.fillInStackTrace());
            }
        }
    }

    /**
     * Register bluetooth broadcast receiver
     */
    public void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // From API 34 a context-registered receiver is given an export flag. RECEIVER_NOT_EXPORTED
        // still receives system broadcasts such as this disconnect.
        if (Build.VERSION.SDK_INT >= 34) context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(bluetoothReceiver, filter);
        // Pair each registration with unregisterBluetoothReceiver; until then the receiver can
        // switch routes on the row in currentHolder.
        DebugLog.logInfo(0, "BluetoothConnectionReceiver: register receiver");
    }

    /**
     * Reset the audio route and release AudioFocus
     */
    public void abandonAudioFocus() {
        // The route is reset before focus is released.
        AudioSwitchHelper.resetDevice(AudioRouteManager.getInstance());
        AudioFocusManager.getInstance().releaseFocus();
        DebugLog.logInfo(0, "AudioFocus: abandon AudioFocus");
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int rowNumber) {
        final int viewType = viewHolder.getItemViewType();
        final CachedVnoteInfo vnoteInfo = getVnote(rowNumber);
        // A missing item is expected only for the loading layout. For any other type the row is
        // logged and left unbound, because the cache slot emptied after the view type was chosen.
        if (vnoteInfo == null) {
            if (viewType == 4) return;
            DebugLog.logError(6, "onBindViewHolder: vnoteinfo is NULL getCacheItemsCount 0 getItemCount %d position %d viewType %d", getItemCount(), rowNumber, viewType);
            return;
        }
        final int vnoteId = (int) getItemId(rowNumber);
        DebugLog.logDebug(6, "onBindViewHolder: vnoteId %d position %d viewType %d  viewHolder {%s}", vnoteId, rowNumber, viewType, viewHolder);
        String header;
        switch (viewType) {
            case 1:
                final PlayViewHolder playViewHolder = (PlayViewHolder) viewHolder;
                // Remembered so later route changes from the receiver, the dialog or
                // refreshAudioRoute update this row's icons.
                currentHolder = playViewHolder;
                // The player row has no summary text, summary time or header, so those are passed
                // as null.
                vnoteInfo.bindView(context, playViewHolder.nameText, playViewHolder.dateTimeText, null, null, playViewHolder.photo, playViewHolder.containerLayout, playViewHolder.saveIndicator, playViewHolder.importanceIndicator, null);
                // The player controls are wired only when the adapter's context is the playback
                // activity; in any other context the row shows the item's details with no
                // controls.
                if (context instanceof SM_VnotesPlaybackActivity) {
                    final SM_VnotesPlaybackActivity vnotesPlayer = (SM_VnotesPlaybackActivity) context;
                    if (!audioSwitchedOnce && defaultAudioDevice != null) {
                        updateSpeakerIcon(playViewHolder, defaultAudioDevice);
                        audioSwitchedOnce = true;
                    }
                    // Player state 3 shows the play button and states 0, 1, 2 and 4 show pause;
                    // any other state leaves the buttons as they were.
                    switch (vnotesPlayer.getPlayerState()) {
                        case 3:
                            playViewHolder.playButton2.setVisibility(View.VISIBLE);
                            playViewHolder.pauseButton.setVisibility(View.GONE);
                            break;
                        case 4:
                        case 1:
                        case 0:
                        case 2:
                            playViewHolder.playButton2.setVisibility(View.GONE);
                            playViewHolder.pauseButton.setVisibility(View.VISIBLE);
                            break;
                    }
                    final int duration = vnotesPlayer.getDuration();
                    final int currentPosition = vnotesPlayer.getOffset();
                    playViewHolder.timeLeft.setText(CalendarDate.formatDuration(duration - currentPosition));
                    // Progress is the played share in percent. Example: duration 60000, offset
                    // 15000 gives 25 and 45000 left. A zero duration sets 0 and avoids division by
                    // zero.
                    playViewHolder.seekBar.setProgress(duration > 0 ? (currentPosition * 100) / duration : 0);
                    playViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Time left is worked out from the percent and the duration captured
                            // at bind. Example: duration 60000, progress 25 gives 60000 * 0.75 =
                            // 45000.
                            playViewHolder.timeLeft.setText(CalendarDate.formatDuration((long) (duration * (1.0F - progress / 100.0F))));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // playbackListener must be set here; the seek target is left to it.
                            playbackListener.onStopTrackingTouch(seekBar);
                        }
                    });
                    playViewHolder.playButton2.setOnClickListener(view -> {
                        // Re-applies the last route before resuming, so audio comes back on the
                        // earpiece, speaker or Bluetooth the user last picked.
                        if (currentAudioDevice != null) {
                            DebugLog.logInfo(0, "CurrentAudioDevice: " + currentAudioDevice);
                            switch (currentAudioDevice) {
                                case "Earpiece":
                                    switchToEarpiece(playViewHolder, AudioRouteManager.getInstance());
                                    break;
                                case "Speaker":
                                    switchToSpeaker(playViewHolder, AudioRouteManager.getInstance());
                                    break;
                                case "Bluetooth":
                                    switchToBluetooth(playViewHolder, AudioRouteManager.getInstance());
                                    break;
                            }
                        }
                        // Update the play state after a short delay
                        new Handler().postDelayed(() -> {
                            playViewHolder.playButton2.setVisibility(View.GONE);
                            playViewHolder.pauseButton.setVisibility(View.VISIBLE);
                            playbackListener.onPlaybackStarted();
                            VoicemailEventLogger.logFromSource("MESSAGE_CARD_PLAY", vnoteInfo.getFolder());
                        }, 100);
                    });
                    // Pause switches the buttons at once, with no delay, and tells the listener.
                    playViewHolder.pauseButton.setOnClickListener(view -> {
                        playViewHolder.pauseButton.setVisibility(View.GONE);
                        playViewHolder.playButton2.setVisibility(View.VISIBLE);
                        playbackListener.onPlaybackPaused();
                        VoicemailEventLogger.logFromSource("MESSAGE_CARD_PAUSE", vnoteInfo.getFolder());
                    });
                    playViewHolder.containerLayout.setOnClickListener((view) -> {
                        // A rebound or stale row that is no longer the playing id does nothing.
                        if (vnoteId != selectedPosition) {
                            return;
                        }
                        if (selectedPosition != -1) {
                            playbackListener.onPlaybackStopped();
                        }
                        // Action 0 clears selectedPosition through setPendingAction, so the row
                        // turns back into a summary row.
                        setPendingAction(vnoteId, 0);
                    });
                    playViewHolder.speakerOnButton.setOnClickListener(view -> showAudioOutputOptions(playViewHolder));
                    playViewHolder.speakerOffButton.setOnClickListener(view -> showAudioOutputOptions(playViewHolder));
                    playViewHolder.bluetoothButton.setOnClickListener(view -> showAudioOutputOptions(playViewHolder));
                    return;
                }
                return;
            case 2:
                DeletedViewHolder deletedViewHolder = (DeletedViewHolder) viewHolder;
                // Left button commits the restore through the action listener right away; right
                // button cancels with action 0, which drops the pending entry and redraws the row.
                deletedViewHolder.leftButton.setText(context.getString(R.string.id_directory_name_deleted));
                deletedViewHolder.leftButton.setOnClickListener(view -> actionListener.onRestoreItem(vnoteId));
                deletedViewHolder.rightButton.setText(context.getString(R.string.undo_delete_action));
                deletedViewHolder.rightButton.setOnClickListener(view -> setPendingAction(vnoteId, 0));
                return;
            case 3:
                SavedViewHolder savedViewHolder = (SavedViewHolder) viewHolder;
                // The buttons are the other way round from the restore row: left cancels with
                // action 0, right commits the save through the action listener.
                savedViewHolder.leftButton.setText(context.getString(R.string.undo_delete_action));
                savedViewHolder.leftButton.setOnClickListener(view -> setPendingAction(vnoteId, 0));
                savedViewHolder.rightButton.setText(context.getString(R.string.id_directory_name_saved));
                savedViewHolder.rightButton.setOnClickListener(view -> actionListener.onSaveItem(vnoteId));
                return;
            default:
                if (viewType == 4) return;
                if (viewHolder instanceof SummaryViewHolder) {
                    SummaryViewHolder summaryViewHolder = (SummaryViewHolder) viewHolder;
                    // Flag bit 4 mirrors the selection. It is set when the row is selected and
                    // subtracted only when present, so clearing never borrows. Example: flags 5
                    // unselected becomes 1.
                    final long flags = vnoteInfo.getFlags();
                    if (isSelected(rowNumber)) {
                        vnoteInfo.setFlags(flags | 4L);
                    } else if ((flags & 4L) > 0) {
                        vnoteInfo.setFlags(flags - 4L);
                    }
                    // Rows show a play button only when nothing is selected and the note passes
                    // isValidVnoteInfo.
                    if (getSelectedCount() == 0 && isValidVnoteInfo(vnoteInfo)) {
                        summaryViewHolder.playButton.setVisibility(View.VISIBLE);
                        summaryViewHolder.playButton.setOnClickListener(view -> {
                            // Starting playback re-arms the one-time icon update and picks the
                            // default route, which is applied to the previous player row if there
                            // is one.
                            audioSwitchedOnce = false;
                            defaultAudioDevice = applyDefaultAudioDevice(currentHolder, AudioRouteManager.getInstance());
                            if (selectedPosition != -1) {
                                playbackListener.onPlaybackStopped();
                            }
                            // During a voice call nothing plays; the hosting screen, by its type,
                            // is told instead. Otherwise the listener gets the row and this id
                            // becomes the player row through action 1.
                            if (VnoteManager.isInVoiceCall()) {
                                if (context instanceof CM_VnoteInbox) {
                                    ((CM_VnoteInbox) context).onUserInCall();
                                } else if (context instanceof CM_VnoteSaved) {
                                    ((CM_VnoteSaved) context).onCallInProgress();
                                } else if (context instanceof SM_CustomNewFolderActivity) {
                                    ((SM_CustomNewFolderActivity) context).scheduleCacheLoad();
                                } else if (context instanceof CM_VnoteSent) {
                                    ((CM_VnoteSent) context).notifyUserInCall();
                                } else if (context instanceof CM_DeletedFolderForm) {
                                    ((CM_DeletedFolderForm) context).notifyUserInCall();
                                } else if (context instanceof CM_BlockedFolderForm) {
                                    ((CM_BlockedFolderForm) context).notifyUserInCall();
                                }
                            } else {
                                playbackListener.onPlayRequested(rowNumber);
                                setPendingAction(vnoteId, 1);
                                VoicemailEventLogger.logFromSource("MESSAGE_CARD_PLAY", vnoteInfo.getFolder());
                            }
                        });
                    } else {
                        summaryViewHolder.playButton.setVisibility(View.GONE);
                    }
                    DebugLog.logDebug(6, "onBindViewHolder: calling populateListItem position %d viewType %d  viewHolder {%s}", rowNumber, viewType, viewHolder);
                    // Only the sender-based subclass supplies a header label; other lists bind
                    // without one.
                    if (this instanceof SenderVnoteAdapter) {
                        header = ((SenderVnoteAdapter) this).getSenderLabel();
                    } else {
                        header = null;
                    }
                    vnoteInfo.bindView(context, summaryViewHolder.nameText, summaryViewHolder.dateTimeText, summaryViewHolder.summaryText, summaryViewHolder.summaryTime, summaryViewHolder.photo, summaryViewHolder.containerLayout, summaryViewHolder.saveIndicator, summaryViewHolder.importanceIndicator, header);
                    final ImageView img = summaryViewHolder.photo;
                    // Tapping the photo tags the row with its index. With no selection it goes
                    // through longClickListener, which starts selecting. With a selection it goes
                    // through touchListener with a null event. Both listeners must be set then.
                    img.setOnClickListener(contactView -> {
                        View v = (View) contactView.getParent();
                        v.setTag(rowNumber);
                        if (getSelectedCount() == 0) {
                            longClickListener.onLongClick(v);
                        } else {
                            touchListener.onTouch((View) contactView.getParent(), null);
                        }
                        // Selection is read after the listener has run, so the description matches
                        // the new state.
                        boolean isSelected = isSelected(rowNumber);
                        final String selected = context.getResources().getString(R.string.contacticonselected_string);
                        //
                        // If Selected - alter ContentDescription
                        //
                        if (isSelected) {
                            contactView.setContentDescription(String.format(selected, vnoteInfo.getContactName()));
                        } else {
                            contactView.setContentDescription(context.getString(R.string.contacticon_string));
                        }
                    });
                    return;
                }
                return;
        }
    }

    /**
     * Interface for selection state changes
     */
    public interface SelectionListener {
        void onSelectAllChanged(boolean isChecked);

        void onItemSelectionChanged(int position, boolean isSelected);
    }

    /**
     * Receives the id of an item whose pending restore or save is committed, either from an
     * undo-row button or from applyPendingActions.
     */
    public interface VnoteActionListener {
        void onRestoreItem(int id);

        void onSaveItem(int id);
    }

    /**
     * Playback commands go out through this interface; the adapter only switches buttons and view
     * types and leaves the audio to the implementer.
     */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackStopped();

        void onPlayRequested(int position);

        void onPlaybackSelected();

        void onPlaybackReset();

        void onPlaybackPaused();

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * Player row: the shared item views plus seek bar, time left, play and pause buttons and the
     * three route buttons, of which updateSpeakerIcon shows one.
     */
    public static class PlayViewHolder extends ItemViewHolder {
        public SM_AppCompatSeekBar seekBar;
        public TextView timeLeft;
        public ImageButton playButton2;
        public ImageButton pauseButton;
        public ImageButton speakerOnButton;
        public ImageButton speakerOffButton;
        public ImageButton bluetoothButton;

        public PlayViewHolder(View view) {
            super(view);
            this.seekBar = (SM_AppCompatSeekBar) view.findViewById(R.id.seekBar);
            this.timeLeft = (TextView) view.findViewById(R.id.timeLeft);
            this.playButton2 = (ImageButton) view.findViewById(R.id.buttonPlay);
            this.pauseButton = (ImageButton) view.findViewById(R.id.buttonPause);
            this.speakerOnButton = (ImageButton) view.findViewById(R.id.buttonSpeakerOn);
            this.speakerOffButton = (ImageButton) view.findViewById(R.id.buttonSpeakerOff);
            this.bluetoothButton = (ImageButton) view.findViewById(R.id.buttonBluetooth);
            view.setTag(this);
        }
    }

    /**
     * Plain holder used as is for the loading row and as the base for every other row holder.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Summary row: the shared item views plus summary text and time.
     */
    public static class SummaryViewHolder extends ItemViewHolder {
        public TextView summaryText;
        public TextView summaryTime;

        public SummaryViewHolder(View view) {
            super(view);
            this.summaryText = (TextView) view.findViewById(R.id.summaryText);
            this.summaryTime = (TextView) view.findViewById(R.id.summaryTime);
            view.setTag(this);
        }
    }

    /**
     * Looks up the views that the summary and player layouts share; bindView fills them. The view
     * tag is the holder, and a subclass constructor sets it again to the same object.
     */
    public static class ItemViewHolder extends BaseViewHolder {

        public TextView nameText;

        public TextView dateTimeText;

        public ImageView photo;

        public ImageButton playButton;

        public RelativeLayout containerLayout;

        public RelativeLayout itemLayout;

        public View saveIndicator;

        public View importanceIndicator;

        public ItemViewHolder(View view) {
            super(view);
            this.containerLayout = (RelativeLayout) view.findViewById(R.id.listItemContainer);
            this.itemLayout = (RelativeLayout) view.findViewById(R.id.listItem);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.dateTimeText = (TextView) view.findViewById(R.id.msgDateTime);
            this.photo = (ImageView) view.findViewById(R.id.photo);
            this.playButton = (ImageButton) view.findViewById(R.id.play);
            this.saveIndicator = view.findViewById(R.id.permaSaveIndicator);
            this.importanceIndicator = view.findViewById(R.id.importanceTriangle);
            view.setTag(this);
        }
    }

    /**
     * Holder for the restore-undo row; onBindViewHolder sets the text and the action of both
     * buttons.
     */
    public static class DeletedViewHolder extends BaseViewHolder {
        public RelativeLayout unmarkLayout;

        public TextView leftButton;
        public TextView rightButton;

        public DeletedViewHolder(View view) {
            super(view);
            this.leftButton = (TextView) view.findViewById(R.id.button_left);
            this.rightButton = (TextView) view.findViewById(R.id.button_right);
            this.unmarkLayout = (RelativeLayout) view.findViewById(R.id.unmark_layout);
            view.setTag(this);
        }
    }

    /**
     * Same views as the restore-undo holder; only the button wiring in onBindViewHolder differs.
     */
    public static class SavedViewHolder extends BaseViewHolder {
        public RelativeLayout unmarkLayout;

        public TextView leftButton;
        public TextView rightButton;

        public SavedViewHolder(View view) {
            super(view);
            this.leftButton = (TextView) view.findViewById(R.id.button_left);
            this.rightButton = (TextView) view.findViewById(R.id.button_right);
            this.unmarkLayout = (RelativeLayout) view.findViewById(R.id.unmark_layout);
            view.setTag(this);
        }
    }
}
