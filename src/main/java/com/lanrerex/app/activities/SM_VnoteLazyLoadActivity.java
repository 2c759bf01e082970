/*
 * Base for vnote list screens that fills the list adapter's sender cache in steps around the rows
 * on screen. onScrolled2 reports the visible window to sendCacheUpdate, which replaces any pending
 * message of code -4096 on cacheHandler. The handler asks the adapter to update the cache for that
 * window and keeps re-posting while the update returns true. After an orientation change,
 * onScrolled2 picks a scroll target that brings the current item back into view, and a touch
 * abandons it. Other message codes are left to subclasses, and the static sortMode, shared by all
 * instances, shapes every ORDER BY.
 */
package com.lanrerex.app.activities;

import androidx.core.content.ContextCompat;
import android.app.Dialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SenderVnoteAdapter;
import adapter.VnoteBaseAdapter;
import adapter.VnoteListAdapter;
import analytics.VoicemailEventLogger;
import app.config2.Switches;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.vnotes.CachedVnoteInfo;
import com.lanrerex.app.vnotes.SubscriptionDialogs;
import com.lanrerex.app.vnotes.SubscriptionManager2;
import com.lanrerex.app.vnotes.VnoteCache;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import mms.VnotesDbUtils;
import swipe.SwipeActionButton;

public abstract class SM_VnoteLazyLoadActivity extends SM_VnoteAdActivity implements
        BaseColumns, SubscriptionManager2.SubscriptionListener, View.OnTouchListener {
    /**
     * Minimal columns read by queryItemCounts to rebuild the cache index.
     */
    public static final String[] STATUS_PROJECTION = { "_id",
            "status", "out_timestamp",
            "sender_name" };
    public static final String[] EXTENDED_PROJECTION = { "_id",
            "recipient_mdns", "recv_timestamp",
            "out_timestamp", "sender_mdn",
            "sender_email", "sender_name",
            "status", "previous_sender",
            "recipient_emails", "txt_summary",
            "dir_id", "sent_timestamp",
            "duration",
            "record_id",
            "file_type",
            "filename_only",
            "file_size",
            "perma_save",
            "importance",
            "importance_note"
    };
    public static final String[] BASIC_PROJECTION = { "_id",
            "recipient_mdns", "recv_timestamp",
            "out_timestamp", "sender_mdn",
            "sender_email", "sender_name",
            "status", "previous_sender",
            "recipient_emails", "txt_summary",
            "dir_id", "sent_timestamp" };
    public static final String[] FILE_PROJECTION = {
            "duration", "record_id",
            "file_type", "filename_only",
            "file_size", "file_order",
            "transcribe_rate", "mime_guid"};

    /**
     * Static, so a sort chosen on one screen applies to every list screen; onCreate reloads it
     * from VnoteManager.
     */
    protected static int sortMode;
    protected androidx.appcompat.view.ActionMode actionMode;
    /**
     * Created while the activity is constructed on the main thread, so cache work and adapter
     * notifications run there; -4096 is the cache-load code, and every other code goes to
     * handleLoadMessage.
     */
    protected volatile Handler cacheHandler = new Handler() {
        @Override
        public void handleMessage(final Message m) {
            switch (m.what) {
                case -4096:
                    firstVisible = m.arg1;
                    visibleCount = m.arg2;

                    DebugLog.logDebug(Log.ERROR,
                            "Handling EVT_LOAD_CACHE mAdapter %s mFirstVisible %d mVisibleCount %d mScrollToPosition %d",
                            adapter, firstVisible, visibleCount, scrollTarget);

                    // A pending post-rotation target is scrolled to before the cache is refreshed
                    // for the new window.
                    if (scrollTarget >= 0) {
                        scrollToPendingPosition();
                    }

                    if (adapter != null) {
                        // A true result re-posts the same window, so the cache keeps filling one
                        // step per message until the adapter returns false; getCacheAdapter
                        // requires the adapter to be a VnoteListAdapter.
                        if (getCacheAdapter().updateSenderCache(
                                firstVisible, visibleCount, cursor)) {
                            DebugLog.logDebug(Log.ERROR,
                                    "Handling EVT_LOAD_CACHE updateCache returned true mAdapter.getItemCount %d",
                                    adapter.getItemCount());

                            sendCacheUpdate(firstVisible, visibleCount);

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            DebugLog.logDebug(Log.ERROR,
                                    "Handling EVT_LOAD_CACHE updateCache returned false mAdapter.getItemCount %d",
                                    adapter.getItemCount());
                        }
                    }
                    break;
                default :
                    handleLoadMessage(m);
                    break;
            }
        }
    };
    protected RecyclerView recyclerView;
    protected SM_LinearLayoutManager layoutManager;
    protected SwipeActionButton listAdapter;
    protected SwipeActionButton pendingAdapter;
    protected CachedVnoteInfo adapterOwner;
    protected int firstVisible = 0;
    protected int visibleCount = 0;
    protected VnoteBaseAdapter adapter = null;
    protected Cursor cursor = null;
    /**
     * The folder is 8 until a subclass sets another.
     */
    protected int dirId = 8;
    protected int orientation = Configuration.ORIENTATION_UNDEFINED;
    protected int lastScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private boolean configChanged = false;
    /**
     * -1 means no pending scroll; onScrolled2 sets it after a rotation, and it is cleared once
     * reached or on touch.
     */
    private int scrollTarget = -1;
    protected boolean leftByUser = false;
    protected boolean needsRefresh = false;
    protected MenuItem selectAllItem = null;
    protected TextView selectedCountView = null;
    protected boolean selectionMode = false;
    /** Set once the rows loaded for select-all have been handled; cleared when a load starts. */
    protected boolean folderUpdateHandled = false;
    public static String getSortOrder(int dirId) {
        // Only folders 3, 6, 7 and special vnote folders honour sortMode; all others sort newest
        // first. Modes 2 and 3 split rows on status bit 2, and SQLite binds & tighter than ==, so
        // (status & 2) is compared: mode 2 lists rows without the bit first, mode 3 rows with it
        // first, each newest first. Mode 4 groups by sender number, then email, and unknown modes
        // fall back to mode 0.
        if (dirId == 3
                || dirId == 6
                || dirId == 7
                || VnoteHelper.isSpecialVnote(dirId)) {
            int order = sortMode;
            switch (order) {
                default:
                case 0:
                    return "out_timestamp DESC";
                case 1:
                    return "out_timestamp";
                case 2:
                    return "CASE WHEN status & 2==2 THEN 1 ELSE 0 END,out_timestamp DESC";
                case 3:
                    return "CASE WHEN status & 2==2 THEN 0 ELSE 1 END,out_timestamp DESC";
                case 4:
                    return "sender_mdn ASC, sender_email ASC, out_timestamp DESC";
            }
        } else {
            return "out_timestamp DESC";
        }
    }
    /**
     * Fills the whole cache on a background thread through CacheLoadTask; its onPostExecute then
     * lets SM_DialogActivity screens finish the select-all through handleFolderUpdate.
     */
    private static void startCacheLoad(AppCompatActivity activity,
                                       VnoteListAdapter adapter, Cursor cursor, int count, int dir) {
        (new CacheLoadTask(adapter, count, cursor, activity, dir)).execute();
    }

    /**
     * Updates both the static field and the stored order held by VnoteManager.
     */
    protected static void setSortMode(int sortMode_) {
        sortMode = sortMode_;
        VnoteManager.setSortOrder(sortMode_);
    }

    @Override
    public void onSubscriptionRefreshed() {

    }

    protected String getDirFilter() {
        // Folders 6 and 7 include rows unless is_deleted is 2 and keep intro rows; other folders
        // need is_deleted 0 and drop intros, e.g. dirId 8 gives dir_id=8 AND is_deleted=0 AND the
        // intro clause.
        if (dirId != 6
                && dirId != 7) {
            String excludeIntro = VnotesDbUtils.getExcludeIntroClause();
            return "dir_id=" + dirId + " AND is_deleted=0 AND " + excludeIntro;
        }
        return "dir_id=" + dirId + " AND is_deleted!=2";
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int ma = ev.getAction() & MotionEvent.ACTION_MASK;

        // Any gesture other than a lift or cancel, such as a down or move, drops the pending
        // scroll and its queued cache messages and gives focus back to the list.
        if (!(ma == MotionEvent.ACTION_UP || ma == MotionEvent.ACTION_CANCEL)) {
            if (scrollTarget >= 0) {
                cancelCacheMessages();
                recyclerView.setFocusable(true);
                configChanged = false;
                scrollTarget = -1;
            }
        }

        return super.onTouchEvent(ev);
    }

    void scrollToPendingPosition() {
            // Queued cache messages are removed first so that a stale window is not processed
            // while the smooth scroll moves the list.
            cancelCacheMessages();
            recyclerView.smoothScrollToPosition(scrollTarget);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
    }

    public VnoteListAdapter getCacheAdapter() {
        return (VnoteListAdapter) adapter;
    }

    protected abstract void handleLoadMessage(final Message m);

    protected abstract void refreshContent();

    protected int findCurrentPosition() {
        // Returns -1 with no adapter or an unrecognised adapter type, and onScrolled2 treats that
        // as nothing to keep in view.
        if (adapter == null) {
            return -1;
        }

        if (adapter instanceof VnoteListAdapter) {
            return VnoteHelper.getStatusValue(this, lastScrollState, dirId);
        } else if (adapter instanceof SenderVnoteAdapter) {
            return VnoteHelper.findCursorPosition(this, lastScrollState,
                    ((SenderVnoteAdapter) adapter).getCursor());
        } else {
            return -1;
        }
    }

    @SuppressWarnings("resource")
    public VnoteCache queryItemCounts() {
        // May be null when VnoteManager has no cache for this folder; the query still runs, but
        // its rows are then only closed. The filter and order come from getDirFilter and
        // getSortOrder, so the index follows the current sortMode.
        VnoteCache cache = VnoteManager.getVnoteCache(dirId);

        Cursor cursor = getContentResolver().query(
                VnoteHelper.isSpecialVnote(dirId) ? ProviderUris.vnotesExternal
                        : ProviderUris.vnotes,
                STATUS_PROJECTION,
                getDirFilter(),
                null, getSortOrder(dirId));
        if (cursor != null) {
            if (cache != null) {
                cursor.getCount();
                cache.updateIndex(cursor);
            }
            // This local cursor shadows the field and is closed here; only what updateIndex took
            // from it remains.
            cursor.close();
        }

        return cache;
    }

    public void onScrolled2(RecyclerView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
        // Re-centering is tried only while the list is moving, right after a rotation, and once
        // the visible count differs from the one last handled.
        if (lastScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            DebugLog.logDebug(
                    Log.ERROR,
                    "onScroll: totalItemCount, %d firstVisibleItem "
                            + "%d visibleItemCount %d mConfigurationChanged %b mVisibleCount %d",
                    totalItemCount, firstVisibleItem, visibleItemCount,
                    configChanged, visibleCount);

            if (configChanged && visibleCount != visibleItemCount) {
                int currentPosition = findCurrentPosition();

                // Example: first visible 10 with 5 visible (rows 10 to 14); current position 8
                // gives target 7, 20 gives 21, and with 21 items in total, 21 is clamped to 20.
                // Positions strictly inside, such as 12, need no scroll.
                if (currentPosition >= 0
                        && (currentPosition <= firstVisibleItem || currentPosition >= (firstVisibleItem
                        + visibleItemCount - 1))) {
                    view.setFocusable(false);

                    if (currentPosition <= firstVisibleItem) {
                        scrollTarget = currentPosition - 1;
                    } else {
                        scrollTarget = currentPosition + 1;
                    }

                    if (scrollTarget < 0) {
                        scrollTarget = 0;
                    } else if (scrollTarget > (totalItemCount - 1)) {
                        scrollTarget = totalItemCount - 1;
                    }

                    // Returning here skips the reached check below; the posted message leads
                    // cacheHandler to call scrollToPendingPosition.
                    sendCacheUpdate(firstVisibleItem, visibleItemCount);
                    return;
                }
            }
        }

        // Pending scroll target reached
        if (scrollTarget >= firstVisibleItem
                && scrollTarget <= (firstVisibleItem + visibleItemCount - 1)) {
            // Example: target 7 with rows 5 to 9 visible counts as reached, which clears the
            // rotation state and restores focus.
            view.setFocusable(true);
            configChanged = false;
            scrollTarget = -1;
        }

        // Every other scroll event still refreshes the cache for the new window.
        sendCacheUpdate(firstVisibleItem, visibleItemCount);
    }

    protected void toggleSelectAll() {
        // The count comes from the database, not the adapter, so all-selected means every vnote in
        // the folder is selected.
        int count = VnoteHelper.countVnotesInDir(this, dirId);
        boolean isAllSelected = (count == getCacheAdapter().getSelectedCount());

        // Outside selection mode, load the whole cache first
        if (!selectionMode) {
            folderUpdateHandled = false;
            // The task takes the current cursor and the database count and runs in the background,
            // so selection completes after this call returns.
            startCacheLoad(this, getCacheAdapter(), cursor, count, dirId);
        } else if (isAllSelected) {
            getCacheAdapter().clearSelection();
        } else if (actionMode != null
                && getCacheAdapter().getSelectedCount() != 0) {
            // Select-all applies only with an action mode open and at least one row already
            // selected; with zero selected, nothing changes.
            getCacheAdapter().selectAll();
            VoicemailEventLogger.logFromSource("SELECT_ALL",dirId);
        }
    }

    protected void cancelCacheMessages() {
        if (cacheHandler != null) {
            DebugLog.logDebug(Log.ERROR,
                    "removeLazyLoadHandlerMessages: removing EVT_LOAD_CACHE");
            // Only the cache-load code is removed; subclass messages in the same queue stay.
            cacheHandler.removeMessages(-4096);
        }
    }

    public void sendCacheUpdate(int firstVisibleItem, int visibleItemCount) {
        DebugLog.logDebug(Log.ERROR,
                "sendCacheUpdateEvent: firstVisibleItem %d"
                        + " visibleItemCount %d", firstVisibleItem,
                visibleItemCount);

        // A negative first index or an empty window, as with an empty list, posts nothing.
        if (firstVisibleItem >= 0 && visibleItemCount != 0) {
            cancelCacheMessages();

            if (CM_App.messageHandler != null) {
                DebugLog.logDebug(Log.ERROR,
                        "sendCacheUpdateEvent: sending "
                                + "EVT_LOAD_CACHE firstVisibleItem %d"
                                + " visibleItemCount %d", firstVisibleItem,
                        visibleItemCount);

                // The message comes from CM_App.messageHandler's pool, but sendMessage makes
                // cacheHandler its target, so handleMessage above receives it; a null
                // messageHandler means no update is sent.
                Message msg = CM_App.messageHandler.obtainMessage();
                msg.what = -4096;
                msg.arg1 = firstVisibleItem;
                msg.arg2 = visibleItemCount;
                cacheHandler.sendMessage(msg);
            } else {
                DebugLog.logDebug(
                        Log.ERROR,
                        "sendCacheUpdateEvent: "
                                + "mUIHandler is null. Not sending EVT_LOAD_CACHE "
                                + "firstVisibleItem %d"
                                + " visibleItemCount %d", firstVisibleItem,
                        visibleItemCount);
            }
        }
    }

    protected void updateSelectionTitle() {
        if (selectedCountView != null) {
            selectedCountView.setText(new StringBuffer().append(getCacheAdapter().getSelectedCount()));
        }
        if (selectAllItem != null) {
            // The icon and title flip to select-none only when every adapter item is selected,
            // e.g. 12 of 12; 11 of 12 keeps select-all.
            if (getCacheAdapter().getItemCount() == getCacheAdapter()
                    .getSelectedCount()) {
                selectAllItem.setIcon(ContextCompat.getDrawable(
                        this, R.drawable.ic_unselect_all_white_24));
                selectAllItem.setTitle(R.string.menu_select_none);

            } else {
                selectAllItem.setIcon(ContextCompat.getDrawable(
                        this, R.drawable.ic_select_all_white_24));
                selectAllItem.setTitle(R.string.menu_select_all);
            }
            invalidateOptionsMenu();
        }
    }

    protected void tintMenuTitle(MenuItem item, int color) {
        if (item == null) {
            return;
        }

        final SpannableString s = new SpannableString(
                item.getTitle());
        // The colour span covers the whole title, from 0 to its length.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);
    }

    protected void refreshMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onLifecycleChanged(int lifecycleState) {
        // Lifecycle changes redraw the rows and the menu and re-run the ad decision in
        // SM_VnoteAdActivity.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        invalidateOptionsMenu();

        tryShowAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            configChanged = true;
            scrollTarget = -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exiting, combo-app or non-admin launches return before the sort mode is loaded.
        if (CM_App.isExiting() ||
                CM_App.shouldLaunchOmtpComboApp(getApplicationContext()) ||
                !CM_App.isAdminUser(SM_VnoteLazyLoadActivity.this)) {
            return;
        }

        sortMode = VnoteManager.getSortOrder();

        // Sort modes 2 and 3 do not carry over to a newly created screen: they are reset to newest
        // first and saved.
        if (sortMode == 2 || sortMode == 3) {
            sortMode = 0;
            VnoteManager.setSortOrder(sortMode);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return SubscriptionDialogs.getInstance().createDialog(this, id, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Bluetooth receiver registered in onStart is released here rather than in onStop, so
        // it stays registered while the screen is stopped.
        if (getCacheAdapter() != null) {
            getCacheAdapter().unregisterBluetoothReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Switches.enabledFlag) {
            VnoteManager.getCachedSubscription().removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A recreated activity returns early, which skips adding the listener and leaves
        // leftByUser as it was.
        if (recreated) {
            return;
        }

        // Added here and removed in onPause, both only when Switches.enabledFlag is set.
        if (Switches.enabledFlag) {
            VnoteManager.getCachedSubscription().addListener(this);
        }
        leftByUser = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getCacheAdapter() != null) {
            getCacheAdapter().registerBluetoothReceiver();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getCacheAdapter() != null) {
            // Audio focus is given up whenever the screen stops.
            getCacheAdapter().abandonAudioFocus();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Set when the user navigates away, e.g. by pressing Home; onResume clears it.
        leftByUser = true;
    }
}
