/*
 * Shows the voice notes that match a search term typed into the search field or delivered by an
 * ACTION_SEARCH intent, and lets the user play, swipe and multi-select them. Each change of the
 * term calls runSearch, which gets a cursor from queryMatchingVnotes, gives it to the shared
 * adapter, then updates the results count and the empty view. Service events, onResume and
 * reloadData all rerun the same stored term. A long press starts an action mode whose menu acts on
 * the adapter's selection; both swipe helpers are switched off during action mode and playback and
 * switched back on according to canSwipeItems. onCreate must call initSearchFragment before
 * setupSearchField, and the player is started in onStart and stopped in onStop.
 */
package com.lanrerex.app.vnotes;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SenderVnoteAdapter;
import adapter.VnoteListAdapter;
import analytics.VoicemailEventLogger;
import app.http.ContactValidator;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.ui.NavigationUtils;
import font.TypefaceSpans;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import androidx.recyclerview.widget.ItemTouchHelper;
import swipe.SwipeActionButton;

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.activities.SM_VnotesFeaturesActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.widgets.SM_AppCompatEditText;
import com.albebex.vvm.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CM_VnoteSearchResultsActivity extends SM_DialogActivity implements ServiceEventListener, SenderVnoteAdapter.DataChangeListener, VnoteListAdapter.PlaybackListener, VnoteListAdapter.VnoteActionListener, VnoteListAdapter.SelectionListener, VnotePlayer.PlayerCallback, SwipeActionButton.SwipeActionListener, ActionMode.Callback, AdapterView.OnItemSelectedListener {

    private SM_AppCompatEditText searchView;
    private SenderVnoteAdapter resultsAdapter;
    /**
     * The last term searched. afterTextChanged compares against it to skip repeat searches, and
     * refreshContent and reloadData rerun it. It starts empty, so the field starts blank.
     */
    private String searchQuery = "";
    /**
     * Set to true by the first selection while action mode is active; reset to false after each
     * action item and when action mode ends.
     */
    private boolean selectionModified = false;

    /**
     * The row whose name ellipsis onItemSelected last changed. Its name goes back to END
     * truncation on the next selection or when nothing is selected.
     */
    private VnoteListAdapter.ItemViewHolder lastSelectedHolder;

    /**
     * Queries with the given term, hands the cursor to the adapter, then refreshes the count and
     * the empty view. setNotificationUri ties the cursor to the vnotes URI, so changes to that
     * content are reported to it.
     */
    private void runSearch(String term) {
        cursor = queryMatchingVnotes(getContentResolver(), term);
        if (cursor != null) {
            cursor.setNotificationUri(getContentResolver(), ProviderUris.vnotes);
        }

        // A SenderVnoteAdapter also receives the stored query with the cursor; any other adapter
        // only swaps its cursor.
        if (adapter instanceof SenderVnoteAdapter) {
            ((SenderVnoteAdapter) adapter).setCursorWithQuery(this.cursor, this.searchQuery);
        }
        else {
            adapter.changeCursor(cursor);
        }

        updateResultsCount();
        // The empty view shows only for a non-null cursor with zero rows. For example, 0 rows
        // gives VISIBLE, while a null cursor or 4 rows gives GONE.
        setEmptyViewVisibility(cursor != null && cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // searchQuery is set before setText, so afterTextChanged sees equal strings and starts no
        // search of its own. The new term is searched on the next refreshContent, such as in
        // onResume.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            this.searchQuery = query;
            searchView.setText(query);
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Stays -1 when the intent has no data or its last path segment is not an integer.
            // Playback is opened with -1 in that case.
            int vnoteId = -1;
            if (intent.getData() != null) {
                try {
                    // For example, data whose last path segment is "42" gives vnoteId 42.
                    vnoteId = Integer.parseInt(intent.getData().getLastPathSegment());
                }
                catch (Exception e) {
                    DebugLog.logError(6, "handleIntent(): Integer parse exception");
                }
            }
            // The activity closes after handing off to playback, so an ACTION_VIEW intent never
            // leaves the results screen open.
            VnoteHelper.openPlayback(vnoteId, dirId, CM_VnoteSearchResultsActivity.this);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a new unattached View supplies the window token.
        if (view == null) {
            view = new View(getBaseContext());
        }
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Swiping is allowed in every folder except 6, 5 and 7. onResume, onPlaybackReset and
     * onDestroyActionMode call this.
     */
    private boolean canSwipeItems() {
        boolean result = this.dirId != 6
            && this.dirId != 5
            && this.dirId != 7;
        return result;
    }

    private void openVnote(int vnoteId) {
        VnoteHelper.openPlayback(vnoteId, dirId, this);
    }

    /**
     * Static. It builds a WHERE clause of OR-ed matches, ANDs it with the manager's folder
     * selection and queries the provider with the shared projection and sort order. A digits-only
     * term matches number columns. A term that becomes digits-only once '-' and '+' are removed
     * matches them in stripped form. A valid email matches email columns. In folder selections 1
     * and 2 the recipient columns are used; in all others the sender columns are used. For
     * example, "555-1234" outside folders 1 and 2 gives (sender_mdn LIKE '%5551234%') OR …
     */
    public static Cursor queryMatchingVnotes(ContentResolver contentResolver, String searchTerm) {
        StringBuilder whereStr = new StringBuilder();
        DebugLog.logDebug(6, "searchfolder: searchQuery '%s'", searchTerm);

        String lowerTerm = searchTerm.toLowerCase();
        String lowerTermWithoutNonNumberChars = StringUtil.removeChars(searchTerm.toLowerCase(), "-+");
        // single quotes doubled so the term stays inside the SQL string literal
        String escapedTerm = lowerTerm.replace("'", "''");

        VnoteHelper.loadRecipientMap(VnoteManager.getAppContext());

        // For an empty term, whereStr stays empty and only the manager's selection filters the
        // rows.
        if (!TextUtils.isEmpty(lowerTerm)) {
            if (TextUtils.isDigitsOnly(lowerTerm)) {
                if (VnoteManager.getInstance().getFolderSelection() == 1 || VnoteManager.getInstance().getFolderSelection() == 2) {
                    whereStr.append("(recipient_mdns LIKE '%" + lowerTerm + "%')");
                }
                else {
                    whereStr.append("(sender_mdn LIKE '%" + lowerTerm + "%')");
                }

                whereStr.append(" OR ");
            }
            else if (TextUtils.isDigitsOnly(lowerTermWithoutNonNumberChars)) {
                if (VnoteManager.getInstance().getFolderSelection() == 1 || VnoteManager.getInstance().getFolderSelection() == 2) {
                    whereStr.append("(recipient_mdns LIKE '%" + lowerTermWithoutNonNumberChars + "%')");
                }
                else {
                    whereStr.append("(sender_mdn LIKE '%" + lowerTermWithoutNonNumberChars + "%')");
                }
                whereStr.append(" OR ");
            }
            else if (ContactValidator.isValidEmail(lowerTerm)) {
                if (VnoteManager.getInstance().getFolderSelection() == 1 || VnoteManager.getInstance().getFolderSelection() == 2) {
                    whereStr.append("(LOWER(recipient_emails) LIKE '%" + escapedTerm + "%')");
                }
                else {
                    whereStr.append("(LOWER(sender_email) LIKE '%" + escapedTerm + "%')");
                }

                whereStr.append(" OR ");
            }

            // Each action-cache group whose key contains the term adds an _id IN clause built from
            // that group's ids.
            Collection<IdGroup> values = VnoteManager.getActionCache().values();
            for (IdGroup group : values) {
                if (group.getKey().toLowerCase().contains(lowerTerm.toLowerCase())) {
                    whereStr.append("(_id IN (" + group.getIds() + ") )");
                    whereStr.append(" OR ");
                }
            }

            // These three conditions are always appended last. Every earlier branch ends with " OR
            // ", so they close the expression.
            whereStr.append("(LOWER(txt_summary) LIKE '%" + escapedTerm + "%')");
            whereStr.append(" OR ");
            whereStr.append("(LOWER(sender_name) LIKE '%" + escapedTerm + "%')");
            whereStr.append(" OR ");
            whereStr.append("(LOWER(recipient_emails) LIKE '%" + escapedTerm + "%')");

        }

        // With a non-null manager selection S and a non-empty term, the result is "S AND (matches)
        // AND (LOWER(sender_name) NOT LIKE '%getting started%')". The getting-started exclusion
        // applies only when S is non-null. Without S, the result is just the matches, which is an
        // empty string for an empty term.
        String whereQuery = VnoteManager.getInstance().getSelection();
        if (whereQuery != null) {
            whereQuery = whereStr.length() > 0 ? whereQuery + " AND (" + whereStr.toString() + ")" : whereQuery;
            whereQuery += " AND (LOWER(sender_name) NOT LIKE '%getting started%')";
        }
        else {
            whereQuery = whereStr.toString();
        }

        String sortOrder = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getSortOrder());

        // Folders that VnoteHelper reports as external are read through the external join URI; all
        // others use the regular join.
        Cursor cursor = contentResolver.query(VnoteHelper.isExternalDirectory(VnoteManager
                        .getInstance().getFolderSelection()) ? ProviderUris.vnotesMimeJoinExternal
                        : ProviderUris.vnotesMimeJoin, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, whereQuery, null,
                sortOrder);
        if (cursor != null) {
            DebugLog.logDebug(6, "searchfolder found " + cursor.getCount() + " matches.");
        }
        return cursor;
    }

    /**
     * Styles the hint, shows the current searchQuery, and wires the text watcher and the Enter key
     * to runSearch. It must run after initSearchFragment has assigned searchView.
     */
    private void setupSearchField() {
        String hintStyled = getString(R.string.vnotes_search_hint);
        searchView.setHint(TypefaceSpans.createStyledText(getBaseContext(), hintStyled, "regular"));

        searchView.setText(searchQuery);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than s, and keeps the caret at the end after every
                // edit.
                Editable text = searchView.getText();
                String newQuery = text != null ? text.toString() : "";
                searchView.setSelection(newQuery.length());
                // Searches only when the text really changed. Setting the field to the stored
                // term, as handleIntent does, therefore causes no second query.
                if (!TextUtils.equals(newQuery, searchQuery)) {
                    searchQuery = newQuery;
                    runSearch(searchQuery);
                }
            }
        });

        searchView.setOnKeyListener((e, i, k) -> {
            // Enter on key down reruns the stored term even when it is unchanged, and consumes the
            // event. Key up and other keys return false and pass through.
            if (k.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                runSearch(searchQuery);
                return true;
            }
            return false;
        });

        // onCreate calls showKeyboard later, after the intent has been handled.
        hideKeyboard();
    }

    private void showKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(getBaseContext());
        }
        // The current focus, or a new View when nothing has focus, is passed to showSoftInput
        // before the search field requests focus.
        mgr.showSoftInput(view, 2);
        searchView.requestFocus();
    }

    private void setEmptyViewVisibility(int visibility) {
        TextView textView = findViewById(R.id.empty);
        textView.setVisibility(visibility);
    }

    /**
     * Reads the count from the adapter's current cursor, so it is also correct when onDataChanged
     * calls it. The results section is hidden for a null or empty cursor. Otherwise the count is
     * shown as text, for example 3 rows gives "3".
     */
    private void updateResultsCount() {
        Cursor cursor = null;
        if (adapter != null) {
            cursor = adapter.getCursor();
        }

        LinearLayout resultsSection = findViewById(R.id.resultsSection);
        if (cursor == null || cursor.getCount() == 0) {
            resultsSection.setVisibility(View.GONE);
        }
        else {
            resultsSection.setVisibility(View.VISIBLE);
            TextView textResults = findViewById(R.id.textResults);
            String text = cursor.getCount() + "";
            textResults.setText(text);
        }
    }

    @Override
    public void onPlaybackStarted() {
        // No-op when there is no player.
        if (player == null) return;
        player.resumePlayback();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Ids left pending from an earlier action are cleared before any menu action runs.
        if (pendingVnoteIds != null) {
            pendingVnoteIds.clear();
        }

        // Captured before any branch runs, so the read and perma-save actions use the selection as
        // it was at the click.
        List<Integer> selectedItemIds = resultsAdapter.getSelectedItemIds();
        int id = item.getItemId();
        // Select-all and move return at once. They keep the selection, leave the menu as it is and
        // leave selectionModified unchanged.
        if (id == R.id.menu_select_all) {
            this.selectAllItem = item;
            toggleSelectAll();
            return false;
        }
        else if (id == R.id.menu_move) {
            showMoveDialog();
            return false;
        }
        else if (id == R.id.menu_delete) {
            // Delete with nothing selected only closes the action mode. Otherwise it goes through
            // onMoveSelected, which moves the selection to folder 6.
            if (resultsAdapter.getSelectedCount() == 0) {
                mode.finish();
                return false;
            }
            onMoveSelected();
        }
        else if (id == R.id.menu_cab_mark_as_unread) {
            VvmAnalytics.logEvent("VVM_MSG_MARKED_UNREAD");
            List<Integer> vnoteIds = new ArrayList<>();
            List<Integer> flags = new ArrayList<>();
            // Walks the selected positions. Only entries whose flag bit 2 is set are collected,
            // each with its own flags, for processSelectionWithReadIds with code 2.
            Iterator<Integer> iterator = resultsAdapter.getSelectedPositions().iterator();

            while (iterator.hasNext()) {
                int i = iterator.next();
                CachedVnoteInfo info = resultsAdapter.getVnote(i);
                if ((info.getFlags() & 2L) != 0L) {
                    vnoteIds.add((int) info.getVnoteId());
                    flags.add((int) info.getFlags());
                }
            }

            processSelectionWithReadIds(this, dirId, 2, -1, vnoteIds, flags, "SearchResults");
            resultsAdapter.clearSelection();
        }
        else if (id == R.id.menu_cab_mark_as_read) {
            VvmAnalytics.logEvent("VVM_MSG_MARKED_READ");
            // Mark as read sends every selected id with code 1. The perma-save items below use
            // code 3, with 1 to enable and 0 to disable.
            processSelection(this, dirId, 1, -1, selectedItemIds, "SearchResults");
            resultsAdapter.clearSelection();
        }
        else if (id == R.id.menu_perma_save_enable) {
            processSelection(this, dirId, 3, 1, selectedItemIds, "SearchResults");
            resultsAdapter.clearSelection();
            invalidateOptionsMenu();
            selectionModified = false;
            return false;
        }
        else {
            // An unrecognised item only refreshes the menu and resets selectionModified.
            if (id != R.id.menu_perma_save_disable) {
                invalidateOptionsMenu();
                selectionModified = false;
                return false;
            }

            processSelection(this, dirId, 3, 0, selectedItemIds, "SearchResults");
            resultsAdapter.clearSelection();
        }

        // Every branch returns false.
        invalidateOptionsMenu();
        selectionModified = false;
        return false;
    }

    @Override
    public void onSelectAllChanged(boolean allSelected) {
        updateSelectionTitle();
        if (actionMode != null && resultsAdapter.getSelectedCount() == 0) {
            actionMode.finish();
        }

        if (allSelected) {
            updatePermaSaveMenu(actionMode, "onAllItemsSelectionStateChanged");
        }
    }

    @Override
    protected void refreshOptions() {
        // do nothing
    }

    @Override
    public void onRestoreItem(int position) {
        // The row is removed from the adapter first, then the vnote at that position is moved to
        // folder 6.
        resultsAdapter.removeAt(position);
        moveSingleVnote(6, position);
    }

    @Override
    public void onSwipeDelete(int position) {
        // The swiped row's adapter id is used as the vnote id. Clearing first leaves this vnote as
        // the only one with a pending action: 2 for delete, 3 for archive below.
        int vnoteId = (int) resultsAdapter.getItemId(position);

        resultsAdapter.clearPendingActions();
        resultsAdapter.setPendingAction(vnoteId, 2);
        VoicemailEventLogger.logFromSource("SWIPE_DELETE", dirId);
    }

    @Override
    public void onSwipeArchive(int position) {
        int vnoteId = (int) resultsAdapter.getItemId(position);

        resultsAdapter.clearPendingActions();
        resultsAdapter.setPendingAction(vnoteId, 3);
        VoicemailEventLogger.logFromSource("SWIPE_ARCHIVE", dirId);
    }

    public void clearSearchText() {
        searchView.setText("");
    }

    @Override
    protected void handleLoadMessage(Message message) {
        super.handleLoadMessage(message);

        // The base class handles every message first; message 40 also shows dialog 246.
        if (message.what == 40) {
            dialogManager.showDialog(246);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem moveItem = menu.findItem(R.id.menu_move);
        if (moveItem != null) {
            // Move is disabled only when the inbox is on the SD card and external storage is
            // available; in every other case it is enabled.
            if (!AutoExportDialog.isInboxOnSdcard() || !VnoteHelper.isExternalStorageAvailable()) {
                moveItem.setEnabled(true);
            }
            else {
                moveItem.setEnabled(false);
            }
        }
        // Returning false tells ActionMode that the menu was not updated.
        return false;
    }

    @Override
    protected void toggleSelectAll() {
        // Compares the selection with the cursor's row count. For example, 5 of 5 selected clears
        // the selection, while 3 of 5 selects all. With 0 rows and 0 selected, it clears.
        int selectedCount = resultsAdapter.getSelectedCount();
        int totalItems = cursor.getCount();

        if (totalItems == selectedCount) {
            resultsAdapter.clearSelection();
        }
        else {
            resultsAdapter.selectAll();
        }
    }

    /**
     * Ignored outside action mode. Each call sets flag bit 4 on the cached entry to isSelected.
     */
    @Override
    public void onItemSelectionChanged(int position, boolean isSelected) {
        if (actionMode == null) return;

        if (selectedCountView != null) {
            selectedCountView.setText(String.valueOf(resultsAdapter.getSelectedCount()));
        }

        CachedVnoteInfo info = resultsAdapter.getVnote(position);
        // Marks that a selection happened during this action mode; onActionItemClicked and
        // onDestroyActionMode reset it.
        if (isSelected && !selectionModified) {
            selectionModified = true;
        }

        info.setFlags(isSelected ? info.getFlags() | 4L : info.getFlags() & ~4L);
        if (resultsAdapter != null) {
            // With exactly one item selected, the whole selection is cleared; otherwise this
            // position is toggled in the adapter.
            if (resultsAdapter.getSelectedCount() == 1) {
                resultsAdapter.clearSelection();
            }
            else {
                resultsAdapter.toggleSelection(position);
            }

            // Read and unread menu items follow flag bit 2 of the last id in the selected list. If
            // that bit is set, mark-as-unread is shown and mark-as-read is hidden, and the reverse
            // when it is clear. With nothing selected, both keep their current visibility.
            boolean isLastSelectedUnread = false;
            int selectedCount = resultsAdapter.getSelectedItemIds().size();
            long targetId = -1;
            if (selectedCount != 0) {
                targetId = resultsAdapter.getSelectedItemIds().get(selectedCount - 1);
            }

            if (targetId != -1) {
                int lastItemPosition = resultsAdapter.findPositionById(targetId);
                CachedVnoteInfo lastItemInfo = resultsAdapter.getVnote(lastItemPosition);
                isLastSelectedUnread = (lastItemInfo.getFlags() & 2L) > 0L;

                MenuItem unreadItem = actionMode.getMenu().findItem(R.id.menu_cab_mark_as_unread);
                if (unreadItem != null) {
                    unreadItem.setVisible(isLastSelectedUnread);
                }

                MenuItem readItem = actionMode.getMenu().findItem(R.id.menu_cab_mark_as_read);
                if (readItem != null) {
                    readItem.setVisible(!isLastSelectedUnread);
                }
            }
        }

        updatePermaSaveMenu(actionMode, "onItemSelectionStateChanged");
        updateSelectionTitle();
    }

    @Override
    public void onPlaybackStopped() {
        if (player == null) return;
        player.stopPlayback();
    }

    @Override
    public boolean onServiceEvent(int event, long vnoteId, long param, Object data) {
        boolean handled = false;
        switch (event) {
            case 101:
                if (vnoteId == dirId) {
                    refreshContent();
                    handled = true;
                }
                break;
            case 117:
            case 118:
                refreshContent();
                break;
            case 143:
                refreshContent();

                if (SM_VnotesFeaturesActivity.progressDialog != null && SM_VnotesFeaturesActivity.progressDialog.isShowing()) {
                    SM_VnotesFeaturesActivity.progressDialog.dismiss();
                    SM_VnotesFeaturesActivity.progressDialog = null;
                }
                break;
            default:
                break;
        }

        return handled;
    }

    @Override
    protected void reloadData() {
        runSearch(this.searchQuery);
    }

    @Override
    protected void refreshContent() {
        runSearch(this.searchQuery);
        invalidateOptionsMenu();
    }

    @Override
    public void onPlayRequested(int position) {
        // Returns without playing when there is no adapter or no cached entry at the position.
        if (resultsAdapter == null) return;

        CachedVnoteInfo vnote = resultsAdapter.getVnote(position);
        if (vnote == null) {
            DebugLog.logError(6, "vnoteinfo not found at position " + position);
            return;
        }

        loadVnote(vnote);
    }

    @Override
    public void onPlaybackSelected() {
        // Both swipe helpers stay off until onPlaybackReset or the end of action mode turns them
        // back on.
        pendingAdapter.setSwipeEnabled(false);
        listAdapter.setSwipeEnabled(false);
    }

    @Override
    protected void initSearchFragment() {
        super.initSearchFragment();

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new SM_LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(true);

        SenderVnoteAdapter senderAdapter = new SenderVnoteAdapter(this, recyclerView);
        adapter = resultsAdapter = senderAdapter;

        recyclerView.setAdapter(senderAdapter);
        // As in the inbox: the rows in view are loaded into the results' cache after each layout
        // or scroll, and again when the results change.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // True while the list is being dragged or settling. The touch listener ignores
                // touches in action mode while it is set.
                mustRefresh = newState != RecyclerView.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                onScrolled2(view, layoutManager.findFirstVisibleItemPosition(), view.getChildCount(), layoutManager.getItemCount());
            }
        });
        senderAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onScrolled2(recyclerView, layoutManager.findFirstVisibleItemPosition(), recyclerView.getChildCount(), layoutManager.getItemCount());
            }
        });

        senderAdapter.setOnItemClickListener(view -> {
            // Clicks on rows without an adapter position are ignored; otherwise playback opens for
            // the row's id.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int vnoteId = (int) senderAdapter.getItemId(position);

            openVnote(vnoteId);
        });

        senderAdapter.setOnItemLongClickListener(view -> {
            // During action mode a long press is not consumed, and the touch listener handles
            // selection instead.
            if (actionMode != null) {
                return false;
            }

            int position = recyclerView.getChildAdapterPosition(view);
            // Falls back to an Integer tag on the view when RecyclerView has no position for it.
            if (position == RecyclerView.NO_POSITION && view.getTag() instanceof Integer) {
                position = (int) view.getTag();
            }

            // Pauses playback, clears the pending action on the previously selected position,
            // starts action mode with swipes off, then selects the pressed row.
            onPlaybackPaused();
            int oldId = senderAdapter.getSelectedPosition();
            if (oldId != RecyclerView.NO_POSITION) {
                senderAdapter.setPendingAction(oldId, 0);
            }

            actionMode = startSupportActionMode(CM_VnoteSearchResultsActivity.this);
            pendingAdapter.setSwipeEnabled(false);
            listAdapter.setSwipeEnabled(false);
            senderAdapter.toggleSelection(position);
            return true;
        });

        senderAdapter.setOnItemTouchListener((view, event) -> {
            // In action mode and when not scrolling, every touch is consumed. Selection toggles
            // only on ACTION_UP or a null event, and action mode ends when the selection drops to
            // zero.
            if (actionMode != null) {
                DebugLog.logDebug(6, "onTouch()");

                if (!mustRefresh) {
                    if (event == null || MotionEvent.ACTION_UP == event.getAction()) {
                        int position = recyclerView.getChildAdapterPosition(view);
                        if (position == RecyclerView.NO_POSITION && view.getTag() instanceof Integer) {
                            position = (int) view.getTag();
                        }
                        senderAdapter.toggleSelection(position);

                        if (senderAdapter.getSelectedCount() == 0) {
                            actionMode.finish();
                        }
                    }

                    return true;
                }
            }
            return false;
        });

        senderAdapter.setPlaybackListener(this);
        senderAdapter.setActionListener(this);
        senderAdapter.setSelectionListener(this);
        // Read here, so canSwipeItems and the loggers see the folder that was current when the
        // screen was built.
        dirId = VnoteManager.getInstance().getFolderSelection();

        senderAdapter.setSenderListener(this);

        recyclerView.setOnCreateContextMenuListener(this);

        // The empty view stays hidden until the first search returns a cursor with no rows.
        setEmptyViewVisibility(View.GONE);

        searchView = findViewById(R.id.search_view);
        searchView.refreshTint();
        ImageView clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(view -> clearSearchText());

        // Archive and delete each get their own ItemTouchHelper on the same RecyclerView.
        pendingAdapter = new SwipeActionButton(getBaseContext(), 0, 8, R.drawable.ic_menu_archive);
        new ItemTouchHelper(this.pendingAdapter).attachToRecyclerView(recyclerView);

        pendingAdapter.setSwipeActionListener(this);

        listAdapter = new SwipeActionButton(getBaseContext(), 0, 4, R.drawable.ic_menu_trash);
        new ItemTouchHelper(this.listAdapter).attachToRecyclerView(this.recyclerView);
        listAdapter.setSwipeActionListener(this);
    }

    @Override
    public void onPlaybackReset() {
        boolean enableSwipe = canSwipeItems();
        pendingAdapter.setSwipeEnabled(enableSwipe);
        listAdapter.setSwipeEnabled(enableSwipe);
    }

    @Override
    public void onPlaybackPaused() {
        // Pauses only when the player reports state 2.
        if (player != null && player.getState() == 2) {
            player.pausePlayback(false, true);
        }
    }

    @Override
    public void onBackArrowPressed(View view) {
        // Calls the base back handling directly.
        super.onBackPressed();
    }

    /**
     * The theme is applied before super.onCreate so it takes effect for the views.
     * initSearchFragment must run before setupSearchField because it assigns searchView. For an
     * ACTION_VIEW intent, handleIntent finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(6, "CM_VnoteSearchResultsActivity: onCreate()");
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vnotes_search_results_form);
        initSearchFragment();
        setupSearchField();

        // The player is created before handleIntent, so it exists even when an ACTION_VIEW intent
        // finishes the activity right away.
        player = new VnotePlayer(this, this);
        handleIntent(getIntent());

        // Matched by removeListener in onDestroy.
        VnoteManager.addListener(this);
        showKeyboard();
    }

    @Override
    protected void onDestroy() {
        // Releases resources in order: cache, manager listener, the adapter's Bluetooth receiver,
        // then the player (request 5, then release). An exception from the player is logged so
        // super.onDestroy still runs. player is set to null only when release succeeds.
        VnoteHelper.clearCache();
        VnoteManager.removeListener(this);
        if (resultsAdapter != null) {
            resultsAdapter.unregisterBluetoothReceiver();
        }
        if (player != null) {
            try {
                player.handleRequest(5);
                player.release();
                player = null;
            }
            catch (Exception e) {
                DebugLog.logInfo(6, "Exception thrown in onDestroy(): " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The previous row always returns to END truncation before the new row is handled.
        if (lastSelectedHolder != null) {
            lastSelectedHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            lastSelectedHolder = null;
        }

        VnoteListAdapter.SummaryViewHolder viewHolder = null;
        VnoteListAdapter.ItemViewHolder holder = (VnoteListAdapter.ItemViewHolder) view.getTag();
        if (holder instanceof VnoteListAdapter.SummaryViewHolder) {
            viewHolder = (VnoteListAdapter.SummaryViewHolder) holder;
        }

        // A summary row with its summary shown and a non-empty name keeps END truncation. Every
        // other row scrolls its name as a marquee.
        if (viewHolder != null && viewHolder.summaryText.isShown() && !TextUtils.isEmpty(holder.nameText.getText())) {
            holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        }
        else {
            holder.nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
        lastSelectedHolder = holder;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An ACTION_SEARCH intent updates the term and the field; an ACTION_VIEW intent opens
        // playback and finishes.
        handleIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (lastSelectedHolder != null) {
            lastSelectedHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            lastSelectedHolder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the current-activity registration that onResume sets with 21.
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When recreated is set, both the refresh and the current-activity registration are
        // skipped.
        if (this.recreated) {
            return;
        }

        refreshContent();
        VnoteManager.getInstance().setCurrentActivity(this, 21);
        // Both swipe helpers follow the folder rule on each resume.
        boolean enableSwipe = canSwipeItems();
        pendingAdapter.setSwipeEnabled(enableSwipe);
        listAdapter.setSwipeEnabled(enableSwipe);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player follows call-state changes while visible. Requests 0 and 1 form the
        // start/stop pair.
        player.registerListener();
        player.handleRequest(0);
        resultsAdapter.registerBluetoothReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart's request and listener, and abandons the adapter's audio focus. The
        // Bluetooth receiver stays registered until onDestroy.
        player.handleRequest(1);
        player.unregisterListener();
        resultsAdapter.abandonAudioFocus();
    }

    @Override
    public void onMoveSelected() {
        pendingVnoteIds = resultsAdapter.getSelectedItemIds();
        if (resultsAdapter.hasVoicemail()) {
            int messageId = R.plurals.perma_save_unlock_snackbar;
            int countVoicemails = resultsAdapter.countVoicemails();
            String message = VnoteManager.getQuantityString(getApplicationContext(), messageId, countVoicemails);

            pendingVnoteIds = resultsAdapter.getSelectedVnoteIds();
            if (pendingVnoteIds.size() > 0) {
                targetFolderId = 6;
                startMoveTask();
            }
            else {
                NavigationUtils.showSnackbar(findViewById(R.id.search_drawer_layout), message);
            }
        }
        else {
            targetFolderId = 6;
            startMoveTask();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets all action-mode state. The archive swipe is also kept off while the inbox is on
        // the SD card; the delete swipe follows only the folder rule. Auto-play, paused in
        // onCreateActionMode, resumes here.
        this.selectionModified = false;
        if (this.pendingVnoteIds != null) {
            this.pendingVnoteIds.clear();
        }

        actionMode = null;
        resultsAdapter.clearSelection();
        boolean enableSwipe = canSwipeItems();
        pendingAdapter.setSwipeEnabled(enableSwipe && !AutoExportDialog.isInboxOnSdcard());
        listAdapter.setSwipeEnabled(enableSwipe);
        resultsAdapter.enableAutoPlay();
    }

    @Override
    public void onSaveItem(int position) {
        // Same as onRestoreItem, but the target folder is 5.
        resultsAdapter.removeAt(position);
        moveSingleVnote(5, position);
    }

    @Override
    public void showMoveDialog() {
        // Opens dialog 104 and logs the move for the current folder.
        this.showDialog(104);
        VoicemailEventLogger.logFromSource("MOVE", dirId);
    }

    @Override
    public void onDataChanged() {
        // Called by the adapter when its data changes, so the count stays current without a new
        // query.
        updateResultsCount();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.inbox_context_menu, menu);
        VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);

        View customView = View.inflate(getApplicationContext(), VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout), null);
        mode.setCustomView(customView);
        View view = mode.getCustomView();
        selectedCountView = view.findViewById(R.id.titleCheckAll);

        String text = String.valueOf(resultsAdapter.getSelectedCount());
        selectedCountView.setText(text);
        selectAllItem = menu.findItem(R.id.menu_select_all);
        selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        resultsAdapter.pauseAutoPlay();

        return true;
    }

    @Override
    public int getPlayerState() {
        // Reports 0 when there is no player.
        if (player != null) {
            return player.getState();
        }
        return 0;
    }

    @Override
    protected void updateFullMessageSection() {
        // do nothing
    }

    @Override
    protected void bindAdapter(VnoteCache autoLoadCache) {
        // do nothing
    }
}
