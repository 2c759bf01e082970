/*
 * Shows the deleted-notes folder (dirId 6) as a RecyclerView list. The list is fed by a cursor
 * over the joined provider URI and a VnoteCache, and lets the user select, move, search, sort or
 * permanently empty its items. onCreate sets dirId and builds the toolbar, then calls
 * initSearchFragment, which wires the views, the DialogQueue, the adapter and the scroll and data
 * observers. reloadData swaps in a fresh cursor and refreshContent switches between the list and
 * the empty message. A long press starts an ActionMode with this activity as callback, and taps
 * toggle selection until the count reaches zero, which finishes the mode. Confirming dialog 1 runs
 * EmptyFolderTask, which empties the folder off the UI thread behind a progress dialog.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import adapter.VnoteListAdapter;
import analytics.VoicemailEventLogger;
import app.audio2.BrandTheme;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.recipients.DialogQueue;
import metrics.VvmAnalytics;
import mms.VnotesDbUtils;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;
import androidx.core.content.ContextCompat;

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;

import java.util.HashMap;
import java.util.Map;

public class CM_DeletedFolderForm extends SM_DialogActivity implements SharedPreferences.OnSharedPreferenceChangeListener, BaseColumns, ActionMode.Callback, VnoteListAdapter.SelectionListener, SM_AppCompatActivity.AirplaneModeListener
{
    /**
     * Header text chosen by updateHeaderMessage; it is set again in initSearchFragment and on
     * every onResume that is not skipped.
     */
    private TextView                            deleteOptionView;

    /**
     * Replaces the RecyclerView when refreshContent finds no items, and shows
     * R.string.deleted_folder_empty.
     */
    private TextView                            emptyMessageView;
    /**
     * Holds the last started empty-folder task so onDestroy can cancel it.
     */
    private EmptyFolderTask                     emptyFolderTask;

    /**
     * Created and shown by EmptyFolderTask.onPreExecute, then dismissed in its onPostExecute, so
     * it is only set once a task has started.
     */
    protected ProgressDialog progressDialog2;

    /**
     * A batch-delete pending value of 2 selects the never-delete header and any other value
     * selects the thirty-day header; Html.fromHtml renders the markup in the string resource.
     */
    private void updateHeaderMessage()
    {
        if (VnoteManager.getInstance().getBatchDeletePending() == 2)
        {
            deleteOptionView.setText( Html.fromHtml( getString(R.string.delete_folder_header_never_delete_message)));
        }
        else
        {
            deleteOptionView.setText( Html.fromHtml( getString(R.string.delete_folder_header_delete_thirty_days_message)));
        }
    }

    /**
     * A delete with nothing selected finishes the mode and returns false, otherwise it calls
     * onMoveSelected. Select-all stores the item, shows dialog 366 when selectionMode is false,
     * then toggles. Any other item finishes the mode if the selection is empty.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_delete:
            {
                if (getCacheAdapter().getSelectedCount() == 0)
                {
                    mode.finish();
                    return false;
                }
                onMoveSelected();
                return true;
            }
            case R.id.menu_move:
                showMoveDialog();
                return false;
            case R.id.menu_select_all:
                selectAllItem = item;
                if (!selectionMode)
                {
                    dialogManager.showDialog(366);
                }
                toggleSelectAll();
                return false;
            default:
                if (getCacheAdapter().getSelectedCount() == 0)
                {
                    mode.finish();
                }
                return false;
        }
    }

    /**
     * Called after a select-all toggle; deselecting everything finishes the mode, and
     * onDestroyActionMode then clears the adapter state.
     */
    @Override
    public void onSelectAllChanged(boolean selected)
    {
        updateSelectionTitle();
        if (actionMode != null && getCacheAdapter().getSelectedCount() == 0)
        {
            actionMode.finish();
        }
    }

    /**
     * Loads the row's cached info into a new CachedVnoteInfo, then sets bit 4 of its flags on
     * select and clears it on deselect. Example: flags 5 selected stays 5, deselected becomes 1;
     * flags 1 deselected stays 1.
     */
    @Override
    public void onItemSelectionChanged(final int pos, boolean selected)
    {
        // get item info from cache
        VnoteCache cache          = VnoteManager.getVnoteCache(dirId);
        CachedVnoteInfo cacheItem = new CachedVnoteInfo();
        cache.loadPosition(pos, cursor, cacheItem, getApplicationContext());

        // update selection state in cacheItem
        if (selected)
        {
            long flags = cacheItem.getFlags();
            if ((flags & 4L) == 0)
            {
                flags |= 4L;
                cacheItem.setFlags(flags);
            }
            else
            {
                cacheItem.setFlags(flags | 4L);
            }
        }
        else
        {
            long flags = cacheItem.getFlags();
            if ((flags & 4L) > 0)
            {
                cacheItem.setFlags(flags - 4L);
            }
            else
            {
                cacheItem.setFlags(flags & ~4L);
            }
        }

        // update list adapter
        if (adapter != null)
        {
            // refresh all rows on the first selection, otherwise only this row
            if (getCacheAdapter().getSelectedCount() == 1)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                adapter.notifyItemChanged(pos);
            }
        }

        // update checkall title
        updateSelectionTitle();
    }

    /**
     * Overridden with an empty body, so the inherited implementation is not run on this screen.
     */
    @Override
    protected void refreshOptions()
    {

    }

    /**
     * Message 40 is posted by notifyUserInCall; it is turned into dialog 246 after the base class
     * has handled the message.
     */
    @Override
    public void handleLoadMessage(Message msg)
    {
        super.handleLoadMessage(msg);
        switch (msg.what)
        {
            case 40:
                dialogManager.showDialog(246);
                break;

        }
    }

    /**
     * Returning false tells the ActionMode the menu built in onCreateActionMode was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    /**
     * Rebinds the adapter, which creates it on first use, and closes the previous cursor. It then
     * queries rows where dir_id equals dirId, _ID equals record_id, is_deleted is not 2, and both
     * VnotesDbUtils clauses hold, sorted by the current sort order. With dirId 6 the selection
     * begins "dir_id=6 AND _id=record_id AND is_deleted!=2 AND ...".
     */
    @Override
    protected void reloadData()
    {
        bindAdapter(queryItemCounts());
        if (cursor != null)
        {
            if (!cursor.isClosed())
            {
                cursor.close();
            }
            cursor = null;
        }

        String exclusionIntro = VnotesDbUtils.getExcludeIntroClause();
        String mimeFilter     = VnotesDbUtils.getExcludedFileTypesClause();
        cursor                = getContentResolver().query(ProviderUris.vnotesMimeJoin,
                                                           SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION,
                                                           "dir_id" + "=" + dirId + " AND " + BaseColumns._ID + "=" + "record_id" + " AND " + "is_deleted!=2" + " AND " + exclusionIntro + " AND " + mimeFilter,
                                                           null,
                                                           SM_VnoteLazyLoadActivity.getSortOrder(dirId));
        // changeCursor is only called when the query returns a cursor.
        if (cursor != null)
        {
            getCacheAdapter().changeCursor(cursor);
        }
    }

    /**
     * A null adapter counts as zero items. The menu is invalidated so onPrepareOptionsMenu can
     * drop the empty, search and sort items when the list is empty.
     */
    @Override
    protected void refreshContent()
    {
        super.refreshContent();
        int count = (adapter != null) ? adapter.getItemCount() : 0;
        if (count == 0)
        {
            recyclerView.setVisibility(View.GONE);
            emptyMessageView.setVisibility(View.VISIBLE);
            emptyMessageView.setText(R.string.deleted_folder_empty);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyMessageView.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
        refreshViews();
    }

    /**
     * Posts message 40 with a 500 ms delay on cacheHandler; handleLoadMessage later shows dialog
     * 246 for it.
     */
    public void notifyUserInCall()
    {
        DebugLog.logInfo(6, "User is in Call");
        cacheHandler.sendEmptyMessageDelayed(40, 500L);
    }

    /**
     * Needs the content view already set, since it looks up views by id; onCreate calls it right
     * after setContentView.
     */
    @Override
    protected void initSearchFragment()
    {
        super.initSearchFragment();

        recyclerView            = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager           = new SM_LinearLayoutManager(this.getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(true);
        recyclerView.setOnTouchListener(this);

        emptyMessageView       = (TextView) findViewById(R.id.deletedFolderEmpty);
        deleteOptionView       = (TextView) findViewById(R.id.deletedMessageOption);
        updateHeaderMessage();

        // Must exist before any dialog is prepared, because onPrepareDialog attaches dialogs to
        // it.
        dialogManager = new DialogQueue(this);

        // Must run before registerAdapterDataObserver below, because on first use this call is
        // what creates adapter.
        bindAdapter(queryItemCounts());

        // refresh drawer menus
        if (drawer != null)
        {
            drawer.refreshMenus();
        }

        // when scrolling set the flag not to process the long press
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // While the list is moving, the item touch listener returns false, so scroll
                // gestures do not toggle selection.
                mustRefresh = (newState != RecyclerView.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // on scroll the rows in view, from the first visible one, are lazy loaded if necessary
                int visibleCount      = CM_DeletedFolderForm.this.recyclerView.getChildCount();
                int totalItemCount    = layoutManager.getItemCount();
                int firstVisibleItem  = layoutManager.findFirstVisibleItemPosition();

                // Passes the first visible position, the number of attached rows and the total
                // item count to the lazy loader.
                onScrolled2(CM_DeletedFolderForm.this.recyclerView, firstVisibleItem, visibleCount, totalItemCount);
            }
        });

        // observe the data changes and reload more if neccessary
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                // check back at the amount of visible items this time
                int visibleCount    = recyclerView.getChildCount();
                int totalItemCount  = layoutManager.getItemCount();

                // see if we should attempt to load more
                if (totalItemCount <= 1)
                {
                    return;
                }

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                onScrolled2(recyclerView, firstVisibleItem, visibleCount, totalItemCount);

                super.onChanged();
            }
        });

        // Paired with the unregister call in onDestroy; onSharedPreferenceChanged refreshes the
        // drawer for one key.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns exactly what the base class returns; this screen handles no service events of its
     * own.
     */
    @Override
    public boolean onServiceEvent(int eventId, long eventVnoteId, long eventTag, Object params)
    {
        if (super.onServiceEvent(eventId, eventVnoteId, eventTag, params))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void onAutoBackup(View view)
    {
        showUpgradePrompt();
    }

    public void onChatbot(View view)
    {
        openChatbot();
    }

    /**
     * Sets dirId and the theme before super.onCreate, then builds the toolbar and views. The
     * VnoteManager listener and the preference listener registered here are removed in onDestroy.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        // Every later step, including the query in reloadData and the cache lookups, reads this
        // folder id.
        dirId = 6;
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vnote_deleted);

        // setup the custom color toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.id_directory_name_deleted));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeAsUpIndicator(VnoteHelper.getMenuIcon(getBaseContext()));
        }

        initSearchFragment();

        registerAirplaneModeReceiver(this);
        setAirplaneModeListener(this);
        VnoteManager.addListener(this);
        BrandTheme.applyStatusBarColor(this);
    }

    /**
     * Ids 101 to 199 go to the base onCreateDialog(id), which does not receive args. Id 1 builds
     * the confirm-empty dialog and every other id goes to SubscriptionDialogs. Example: 150 goes
     * to the base class, 200 goes to SubscriptionDialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        if (id > 100 && id < 200)
        {
            return super.onCreateDialog(id);
        }
        if (id == 1)
        {
            return new AlertDialog2.AlertDialogBuilder(this)
                           .setTitle(R.string.dialog_title_empty_deleted_folder)
                           .setMessage(R.string.dialog_message_empty_deleted_folder)
                           .setPositiveButton(R.string.dialog_button_empty_deleted_folder, new DialogInterface.OnClickListener()
                           {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {

                                   // A new task is built on each confirmation because an AsyncTask
                                   // can execute only once; the field keeps the latest one for
                                   // onDestroy.
                                   emptyFolderTask = new CM_DeletedFolderForm.EmptyFolderTask(CM_DeletedFolderForm.this);
                                   emptyFolderTask.execute();

                               }
                           }).setNegativeButton(R.string.dialog_button_cancel, null).create();
        }
        // subscription dialogs
        return SubscriptionDialogs.getInstance().buildDialog(this, id, dialogManager, args);
    }

    public void onCreateNewFolder(View view)
    {
        createFolder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When the base class reports it populated the menu, deleted_menu is not inflated.
        if (super.onCreateOptionsMenu(menu))
        {
            return true;
        }
        getMenuInflater().inflate(R.menu.deleted_menu, menu);
        return true;
    }

    /**
     * Cancels the empty task and removes both listeners on every destroy. Cache messages and the
     * adapter cursor are only released when the activity is finishing, not when it is destroyed to
     * be recreated.
     */
    @Override
    protected void onDestroy()
    {
        boolean isFinishing = isFinishing();
        super.onDestroy();

        if (emptyFolderTask != null)
        {
            emptyFolderTask.cancel(true);
        }
        VnoteManager.removeListener(this);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

        // clean up caches
        if (isFinishing)
        {
            cancelCacheMessages();
            if (adapter != null)
            {
                Cursor cursor = getCacheAdapter().getCursor();
                if ((cursor != null) && (!cursor.isClosed()))
                {
                    cursor.close();
                }
            }
        }
    }

    public void onHelp(View view)
    {
        openHelp();
    }

    /**
     * Returns true for every item once the base class declines it. Search opens only when the
     * adapter is null or holds at least one item. The sort parent only logs; date sets mode 0 and
     * caller sets mode 4, then reloadData requeries with the new order.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        switch (item.getItemId())
        {
            case R.id.action_empty_folder:
            {
                showDialog(1);
                break;
            }
            case R.id.action_search:
            {
                if ((adapter == null) || (adapter.getItemCount() >= 1))
                {
                    openSearchResults();
                }
                break;
            }
            case R.id.action_sort:
            {
                Map<String, String> map = new HashMap<>();
                map.put("SORT_BY", "Trash");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);
                break;
            }
            case R.id.sort_by_date:
            {
                Map<String, String> map = new HashMap<>();
                map.put("SORT_BY_DATE", "Trash");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);
                SM_VnoteLazyLoadActivity.setSortMode(0);
                reloadData();
                break;
            }
            case R.id.sort_by_caller:
            {
                Map<String, String> map = new HashMap<>();
                map.put("SORT_BY_CALLER", "Trash");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);
                SM_VnoteLazyLoadActivity.setSortMode(4);
                reloadData();
                break;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pairs with onResume, which registers this activity again through
        // setCurrentActivity(this, 12).
        cancelCacheMessages();
        // Cleared on pause. It is set again in onResume only while recreated is false.
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    /**
     * Ids 101 to 199 use the base preparation. All others, including the confirm dialog 1, are
     * attached to dialogManager and then passed to SubscriptionDialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // if dialog is a standard dialog use super to prepare it
        if (id > 100 && id < 200)
        {
            super.onPrepareDialog(id, dialog);
            return;
        }

        // attaching the dialog so it can be managed
        dialogManager.attachDialog(id, dialog);

        // let the subscription manager handle it
        SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (super.onPrepareOptionsMenu(menu))
        {
            return true;
        }

        // An empty list removes the empty, search and sort items. Otherwise the active sort entry
        // (mode 0 date, mode 4 caller) is tinted with the accent colour and the other entry with
        // the text colour.
        if ((adapter == null) || (adapter.getItemCount() <= 0))
        {
            menu.removeItem(R.id.action_empty_folder);
            menu.removeItem(R.id.action_search);
            menu.removeItem(R.id.action_sort);
        }
        else
        {
            MenuItem sortItem    = menu.findItem(R.id.action_sort);
            if (sortItem != null) {
                sortItem.getSubMenu().clearHeader();
                // Theme 1 uses the brand text colour; any other theme uses white.
                final int textColor = (VnoteManager.getInstance().resolveTheme() == 1) ? BrandTheme.getTextColor1(getBaseContext()) : ContextCompat.getColor(getBaseContext(),
                                                                                                                                                     R.color.white);
                final MenuItem sortByDateMenu   = menu.findItem(R.id.sort_by_date);
                final MenuItem sortByCallerMenu = menu.findItem(R.id.sort_by_caller);

                tintMenuTitle(sortByDateMenu, 0 == SM_VnoteLazyLoadActivity.sortMode ? BrandTheme.getAccentColor(getBaseContext()) : textColor);
                tintMenuTitle(sortByCallerMenu, 4 == SM_VnoteLazyLoadActivity.sortMode ? BrandTheme.getAccentColor(getBaseContext()) : textColor);
            }
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Everything below, including the intro cleanup, is skipped once recreated is true.
        if (recreated)
        {
            return;
        }

        VnoteManager.getInstance().setCurrentActivity(this, 12);
        // Rows matching the intro clause are deleted from the store; reloadData's query also
        // excludes them through getExcludeIntroClause.
        VnotesDbUtils.deleteVnotesWhere(VnotesDbUtils.getIntroClause());
        // The batch-delete setting may have changed while away, so the header is recomputed.
        updateHeaderMessage();
        invalidateOptionsMenu();

        VnoteHelper.refreshSubscription();
    }

    public void onSettings(View view)
    {
        openSettings();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Any other key is ignored.
        if ("inbox_stored_on_sdcard".equals(key))
        {
            drawer.refreshMenus();
        }
    }

    public void onSubmitFeedback(View view)
    {
        submitFeedback();
    }

    /**
     * Nulling actionMode lets the next long press start a new mode, because the long-click handler
     * returns false while one exists. Autoplay, paused in onCreateActionMode, is resumed here.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        if (pendingVnoteIds != null)
        {
            pendingVnoteIds.clear();
        }
        this.actionMode = null;

        getCacheAdapter().clearSelection();
        getCacheAdapter().enableAutoPlay();
    }

    @Override
    public void onAirplaneModeChanged()
    {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.deleted_context_menu, menu);
        VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);
        // The custom view layout is resolved from theme attribute key 10, with check_all_layout as
        // the default.
        mode.setCustomView(View.inflate(getApplicationContext(), VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout), null));

        // show the current selection count in the custom view
        selectedCountView = (TextView) mode.getCustomView().findViewById(R.id.titleCheckAll);
        // The count is written only when items are already selected; otherwise the layout's own
        // text stays.
        if (getCacheAdapter().getSelectedCount() > 0)
        {
            selectedCountView.setText(new StringBuffer().append(getCacheAdapter().getSelectedCount()));
        }
        selectAllItem = menu.findItem(R.id.menu_select_all);
        selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Paused for as long as the mode lives; onDestroyActionMode enables it again.
        getCacheAdapter().pauseAutoPlay();
        return true;
    }

    @Override
    protected void bindAdapter(VnoteCache cache)
    {
        // Only the first call builds the adapter, sets the cache as its data source and attaches
        // listeners. Later calls ignore the cache argument and just notify the existing adapter.
        if (adapter == null)
        {
            VnoteListAdapter listAdapter = new VnoteListAdapter(this, recyclerView);
            adapter   = listAdapter;
            mapAdapter(listAdapter);

            getCacheAdapter().setDataSource(cache);
            recyclerView.setAdapter(adapter);

            // add listeners:
            getCacheAdapter().setSelectionListener(this);
            getCacheAdapter().setPlaybackListener(this);

            adapter.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // Unlike the long-press and touch handlers, this uses the adapter position
                    // with no tag fallback.
                    playVnoteAt(position);
                }
            });
            adapter.setOnItemLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Once a mode is active, selection goes through the touch listener instead.
                    if (actionMode != null)
                    {
                        return false;
                    }
                    int position = recyclerView.getChildAdapterPosition(v);
                    // A view not yet bound to an adapter position reports -1; an Integer view tag
                    // is then used as the position.
                    if (position == -1)
                    {
                        if ((v.getTag() != null) && (v.getTag() instanceof Integer))
                        {
                            position = (int) v.getTag();
                        }
                    }
                    stopIfPlaying();
                    if (getCacheAdapter().getSelectedPosition() != -1)
                    {
                        // Any selected row's pending action is set to 0 before the action mode
                        // starts.
                        getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
                    }
                    actionMode = CM_DeletedFolderForm.this.startSupportActionMode(CM_DeletedFolderForm.this);
                    getCacheAdapter().toggleSelection(position);
                    return true;
                }
            });
            adapter.setOnItemTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Outside an action mode, or while scrolling, the touch is not consumed and
                    // normal click handling runs.
                    if (actionMode == null)
                    {
                        return false;
                    }
                    if (mustRefresh)
                    {
                        return false;
                    }
                    // ignore most motion except up event
                    if ((event != null) && (MotionEvent.ACTION_UP != event.getAction()))
                    {
                        // Consuming every non-up event keeps the click and long-click handlers
                        // from firing while selecting.
                        return true;
                    }

                    int clickPosition = recyclerView.getChildAdapterPosition(v);
                    int position      = clickPosition;
                    if (clickPosition == -1)
                    {
                        if ((v.getTag() != null) && (v.getTag() instanceof Integer))
                        {
                            position = (int) v.getTag();
                        }
                    }
                    getCacheAdapter().toggleSelection(position);
                    if (getCacheAdapter().getSelectedCount() == 0)
                    {
                        // Deselecting the last item ends the mode.
                        actionMode.finish();
                    }
                    return true;
                }
            });
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground empties the folder
     * with the application context and returns true, and onPostExecute refreshes the list. The
     * Context passed in is used only to build the dialog.
     */
    private class EmptyFolderTask extends AsyncTask<Integer, Boolean, Boolean>
    {
        private Context context;

        public EmptyFolderTask(Context c)
        {
            context = c;
        }

        /**
         * Empties the deleted folder. Runs in a separate thread.
         */
        protected Boolean doInBackground(Integer... params)
        {
            // empty the folder:
            VnoteHelper.emptyFolderSix(getApplicationContext());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (result)
            {
                // If the dialog was already dismissed, for example with its window gone, the
                // refresh is skipped along with the dismiss.
                if (progressDialog2.isShowing())
                {
                    // update list
                    CM_DeletedFolderForm.this.refreshContent();
                    progressDialog2.dismiss();
                }
            }

        }

        /**
         * A setup routine that runs on the UI thread. We display a progress indicator here.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog2 = new ProgressDialog(context);
            progressDialog2.setMessage(getString(R.string.title_permanent_delete));
            progressDialog2.show();
        }

    }
}
