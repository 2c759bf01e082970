/*
 * Drives the screen listing the notes of directory 7. onCreate fixes dirId, builds the toolbar and
 * calls initSearchFragment, which creates the list, the dialog queue and the adapter. reloadData
 * swaps the adapter's cursor for a fresh query, and refreshContent switches between the list and
 * an empty-folder message and rebuilds the options menu. A long press opens an action mode; while
 * it is open, taps toggle row selection through the adapter, onItemSelectionChanged sets or clears
 * bit 4 of the row's flags, and the mode ends once no row is selected. Dialog ids are split
 * between the superclass, a local confirmation and SubscriptionDialogs.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import adapter.VnoteListAdapter;

import app.permission.ProviderUris;

import app.audio2.BrandTheme;

import app.recipients.DialogQueue;

import androidx.core.content.ContextCompat;

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;

import analytics.VoicemailEventLogger;

import app.logging.DebugLog;

import metrics.VvmAnalytics;

import mms.VnotesDbUtils;

import ui.dialog.AlertDialog2;

import java.util.HashMap;
import java.util.Map;

public class CM_BlockedFolderForm extends SM_DialogActivity implements BaseColumns, SM_AppCompatActivity.AirplaneModeListener, android.view.View.OnCreateContextMenuListener, VnoteListAdapter.SelectionListener, ActionMode.Callback
{
    /**
     * Shown in place of the list by refreshContent when the adapter has no items.
     */
    private TextView emptyFolderView;
    /**
     * Text chosen by updateHeaderMessage from the batch-delete setting.
     */
    private TextView headerMessageView;

    /**
     * Returns true only when delete runs on a non-empty selection; every other path, including
     * ending a mode whose selection is empty, returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode am, MenuItem menuItem)
    {
        final int id = menuItem.getItemId();
        switch (id)
        {
            case R.id.menu_delete:
                if (getCacheAdapter().getSelectedCount() == 0)
                {
                    am.finish();
                    break;
                }
                onMoveSelected();
                return true;
            case R.id.menu_move:
                showMoveDialog();
                break;
            case R.id.menu_select_all:
                // The item is kept before toggling, and dialog 366 is queued only when the
                // activity is not yet in selection mode.
                selectAllItem = menuItem;
                if (!selectionMode)
                {
                    dialogManager.showDialog(366);
                }
                toggleSelectAll();
                break;
            default:
                if (getCacheAdapter().getSelectedCount() == 0)
                {
                    am.finish();
                }
                break;

        }

        return false;
    }

    @Override
    public void onSelectAllChanged(boolean value)
    {
        updateSelectionTitle();
        if ((actionMode != null) && (getCacheAdapter().getSelectedCount() == 0))
        {
            actionMode.finish();
        }
    }

    private void updateHeaderMessage()
    {
        // Only the value 2 picks the first message; any other value, including 0, picks the
        // second.
        if (VnoteManager.getInstance().getBatchDeletePending() == 2)
        {
            headerMessageView.setText(Html.fromHtml(getString(R.string.blocked_folder_header_never_delete_message)));
        }
        else
        {
            headerMessageView.setText(Html.fromHtml(getString(R.string.blocked_folder_header_delete_thirty_days_message)));
        }
    }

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

    @Override
    protected void refreshOptions()
    {
        // Nothing to refresh for this folder.
    }

    @Override
    public boolean onPrepareActionMode(ActionMode am, Menu menu)
    {
        return false;
    }

    @Override
    public void onItemSelectionChanged(int position, boolean value)
    {
        // A fresh CachedVnoteInfo is filled from the folder's cache at this position, using the
        // activity's current cursor, before its flags are changed.
        VnoteCache c = VnoteManager.getVnoteCache(dirId);
        CachedVnoteInfo data = new CachedVnoteInfo();
        // gets the data for the given position
        c.loadPosition(position, cursor, data, getApplicationContext());
        if (value)
        {
            long flags = data.getFlags();
            // A row whose bit 4L is already set keeps it. For example, flags 7 stays 7, while
            // flags 1 becomes 5 through the OR.
            if ((flags & 4L) == 0)
            {
                // select the item
                data.setFlags(flags | 4L);
            }
            else
            {
                data.setFlags(flags | 4L);
            }
        }
        else
        {
            // Clearing bit 4: flags 5 become 1 by subtraction, while flags 1, with the bit already
            // clear, stay 1.
            long flags = data.getFlags();
            // unselect the item
            if ((flags & 4L) > 0)
            {
                data.setFlags(flags - 4L);
            }
            else
            {
                data.setFlags(flags & ~4L);
            }
        }

        // When the selected count is exactly one every row is rebound; at any other count only the
        // changed row is.
        if (adapter != null)
        {
            if (getCacheAdapter().getSelectedCount() == 1)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                adapter.notifyItemChanged(position);
            }
        }
        updateSelectionTitle();
    }

    @Override
    protected void reloadData()
    {
        // The old cursor is closed and nulled before the requery. If the query returns null, the
        // field stays null and changeCursor is skipped.
        bindAdapter(queryItemCounts());

        if (cursor != null)
        {
            if (!cursor.isClosed())
            {
                cursor.close();
            }
            cursor = null;
        }

        String excluding = VnotesDbUtils.getExcludeIntroClause();
        String excludingTypes = VnotesDbUtils.getExcludedFileTypesClause();
        // The selection keeps rows whose dir_id is this folder, joins on _id=record_id, drops
        // is_deleted 2 and applies both exclusion clauses; for dirId 7 it starts "dir_id=7 AND
        // _id=record_id". The order comes from getSortOrder for this folder.
        cursor = getContentResolver().query(ProviderUris.vnotesMimeJoin, EXTENDED_PROJECTION, "dir_id=" + dirId + " AND _id=record_id AND is_deleted!=2 AND " + excluding + " AND " + excludingTypes, null, getSortOrder(dirId));

        if (cursor != null)
        {
            getCacheAdapter().changeCursor(cursor);
        }
    }

    public void notifyUserInCall()
    {
        DebugLog.logInfo(6, "User is in Call");
        cacheHandler.sendEmptyMessageDelayed(40, 500);
    }

    @Override
    protected void refreshContent()
    {
        super.refreshContent();

        // The count stays 0 when there is no adapter yet, so the empty-folder message is shown.
        int cnt = 0;
        if (adapter != null)
        {
            cnt = adapter.getItemCount();
        }

        super.refreshViews();
        
        if ( cnt == 0 )
        {
            recyclerView.setVisibility(View.GONE);
            emptyFolderView.setVisibility(View.VISIBLE);
            emptyFolderView.setText(R.string.blocked_folder_empty);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyFolderView.setVisibility(View.GONE);
        }

        // Rebuilding the menu lets onPrepareOptionsMenu drop the empty, search and sort items once
        // the list is empty.
        invalidateOptionsMenu();
    }

    @Override
    protected void initSearchFragment()
    {
        // Views are looked up here, so this must run after setContentView; dialogManager is
        // created before bindAdapter, and bindAdapter creates the adapter that the observer below
        // is registered on.
        super.initSearchFragment();
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new SM_LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(true);
        recyclerView.setOnTouchListener(this);

        emptyFolderView = findViewById(R.id.deletedFolderEmpty);
        headerMessageView = findViewById(R.id.deletedMessageOption);
        updateHeaderMessage();

        dialogManager = new DialogQueue(this);
        bindAdapter(queryItemCounts());
        if (drawer != null)
        {
            drawer.refreshMenus();
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState)
            {
                super.onScrollStateChanged(view, newState);
                // Set while the list is dragging or settling; the item touch listener ignores
                // touches then, so a scroll does not toggle selection.
                mustRefresh = newState != RecyclerView.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);

                int childCount = recyclerView.getChildCount();
                int itemCount = layoutManager.getItemCount();
                int firstItem = layoutManager.findFirstVisibleItemPosition();

                onScrolled2(recyclerView, firstItem, childCount, itemCount);
            }
        });

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                int childCount = recyclerView.getChildCount();
                int itemCount = layoutManager.getItemCount();


                // With one item or none the observer returns early and also skips super.onChanged.
                if (itemCount <= 1)
                {
                    return;
                }
                int firstItem = layoutManager.findFirstVisibleItemPosition();
                onScrolled2(recyclerView, firstItem, childCount, itemCount);
                super.onChanged();
            }
        });
    }

    @Override
    public boolean onServiceEvent(int eventType, long id, long dirId, Object extra)
    {
        // Returns the superclass result as is; no event is handled here.
        if (super.onServiceEvent(eventType, id, dirId, extra))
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
        VvmAnalytics.logEvent("MENU_CHATBOT");
        Intent intent = new Intent(this, SM_WebChatbotForm.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // dirId is set before anything else, so every later query and cache lookup in this class
        // uses folder 7.
        dirId = 7;
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vnote_blocked);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.id_directory_name_blocked));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeAsUpIndicator(VnoteHelper.getMenuIcon(getBaseContext()));
        }
        initSearchFragment();
        // The VnoteManager listener added here is removed in onDestroy.
        registerAirplaneModeReceiver(this);
        setAirplaneModeListener(this);
        VnoteManager.addListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Ids 101 to 199 go to the superclass, which receives no args; id 1 is the empty-folder
        // confirmation; any other id, such as 246 or 366, is built by SubscriptionDialogs.
        if (id > 100 && id < 200)
        {
            return super.onCreateDialog(id);
        }
        if (id == 1)
        {
            return new AlertDialog2.AlertDialogBuilder(this).setTitle(R.string.dialog_title_empty_blocked_folder).setMessage(R.string.dialog_message_empty_blocked_folder).setPositiveButton(R.string.dialog_button_empty_deleted_folder, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Runs only on the positive button; refreshContent then re-counts the adapter
                    // and updates the list and the menu.
                    VnoteHelper.emptyFolderSeven(getApplicationContext());
                    refreshContent();
                }
            }).setNegativeButton(R.string.dialog_button_cancel, null).create();
        }
        return SubscriptionDialogs.getInstance().buildDialog(this, id, dialogManager, args);
    }

    public void onCreateNewFolder(View view)
    {
        VvmAnalytics.logEvent("MENU_CREATE_FOLDER");
        // Id 101 lies in the range onCreateDialog hands to the superclass.
        showDialog(101);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When the superclass has already filled the menu, blocked_menu is not inflated.
        if (super.onCreateOptionsMenu(menu))
        {
            return true;
        }

        MenuInflater inflater = getMenuInflater();
        // the inflater determines what action items and overflow items are present
        inflater.inflate(R.menu.blocked_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // isFinishing is read before super.onDestroy; the adapter's cursor is closed only when the
        // activity is finishing, not when it is destroyed for recreation.
        boolean isFinishing = isFinishing();
        VnoteManager.removeListener(this);
        super.onDestroy();
        if (isFinishing)
        {
            cancelCacheMessages();
            if (adapter != null)
            {
                Cursor tmp = getCacheAdapter().getCursor();
                if (tmp != null)
                {
                    if (!tmp.isClosed())
                    {
                        tmp.close();
                    }
                }
            }
        }

    }

    public void onHelp(View view)
    {
        VvmAnalytics.logEvent("MENU_HELP");
        Intent intent = new Intent(this, SM_WebHelpForm.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every path returns true, even for ids not listed below.
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        Map<String, String> eventParams;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_empty_folder:
                // The folder is emptied only after the confirmation built for dialog id 1 is
                // accepted.
                showDialog(1);
                break;
            case R.id.action_search:
                // Search opens when there is no adapter yet or at least one item; an empty list
                // ignores it.
                if ((adapter == null) || (adapter.getItemCount() >= 1))
                {
                    openSearchResults();
                }
                break;
            case R.id.action_sort:
                // The sort parent item only logs; the choice itself arrives as sort_by_date or
                // sort_by_caller.
                eventParams = new HashMap<>();
                eventParams.put("SORT_BY", "Blocked");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", eventParams);
                break;
            case R.id.sort_by_date:
                eventParams = new HashMap<>();
                eventParams.put("SORT_BY_DATE", "Blocked");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", eventParams);
                // The mode is set through a static method of SM_VnoteLazyLoadActivity, so it
                // belongs to that class and not to this screen; here 0 is date and 4 is caller,
                // matching the checks in onPrepareOptionsMenu.
                SM_VnoteLazyLoadActivity.setSortMode(0);
                reloadData();
                break;
            case R.id.sort_by_caller:
                eventParams = new HashMap<>();
                eventParams.put("SORT_BY_CALLER", "Blocked");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", eventParams);
                SM_VnoteLazyLoadActivity.setSortMode(4);
                reloadData();
                break;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pending cache messages are dropped and this screen stops being the current activity,
        // undoing what onResume set.
        cancelCacheMessages();
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id > 100 && id < 200)
        {
            super.onPrepareDialog(id, dialog);
            return;
        }

        // The dialog is attached to the queue before SubscriptionDialogs prepares it.
        dialogManager.attachDialog(id, dialog);
        SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (super.onPrepareOptionsMenu(menu))
        {
            return true;
        }

        // With items present the sort submenu is tinted; otherwise the empty, search and sort
        // items are removed from the menu.
        if ((adapter != null) && (adapter.getItemCount() > 0))
        {
            MenuItem sort = menu.findItem(R.id.action_sort);
            if (sort != null)
            {
                sort.getSubMenu().clearHeader();
                int accentColor;
                if (VnoteManager.getInstance().resolveTheme() == 1)
                {
                    accentColor = BrandTheme.getTextColor1(getBaseContext());
                }
                else
                {
                    accentColor = ContextCompat.getColor(getBaseContext(), R.color.white);
                }
                // For example, with sortMode 4 the caller item gets the accent color and the date
                // item gets the theme text color, or white outside theme 1.
                int color = accentColor;
                MenuItem subSort = menu.findItem(R.id.sort_by_date);
                MenuItem callerSort = menu.findItem(R.id.sort_by_caller);
                tintMenuTitle(subSort, (0 == SM_VnoteLazyLoadActivity.sortMode) ? BrandTheme.getAccentColor(getBaseContext()) : color);
                tintMenuTitle(callerSort, (4 == SM_VnoteLazyLoadActivity.sortMode) ? BrandTheme.getAccentColor(getBaseContext()) : color);
            }
        }
        else
        {
            menu.removeItem(R.id.action_empty_folder);
            menu.removeItem(R.id.action_search);
            menu.removeItem(R.id.action_sort);
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When recreated, the activity is not registered as current and nothing is
        // refreshed.
        if (recreated) return;
        // This activity is registered with 24; onPause clears the registration with null and 0.
        VnoteManager.getInstance().setCurrentActivity(this, 24);

        refreshContent();

        updateHeaderMessage();
        invalidateOptionsMenu();

    }

    public void onSettings(View view)
    {
        VvmAnalytics.logEvent("MENU_SETTINGS");
        VnoteHelper.startSettingsForm(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Menus are rebuilt on every start, both after creation and on return from another screen.
        drawer.refreshMenus();
    }

    public void onSubmitFeedback(View view)
    {
        VvmAnalytics.logEvent("MENU_SUBMIT_FEEDBACK");
        VnoteHelper.emptyAction(this, "WKH67H9", 0);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Ending the mode clears pending ids, the selection and the actionMode field, so the next
        // long press can open a new mode and plain taps stop toggling selection; auto-play, paused
        // when the mode was created, resumes.
        if (pendingVnoteIds != null)
        {
            pendingVnoteIds.clear();
        }
        actionMode = null;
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
        // The selection count is shown only when rows are already selected; auto-play is paused
        // until onDestroyActionMode resumes it, and returning true lets the mode start.
        mode.getMenuInflater().inflate(R.menu.deleted_context_menu, menu);
        VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);
        final View selectAll = View.inflate(getApplicationContext(), VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout), null);
        mode.setCustomView(selectAll);
        selectedCountView = mode.getCustomView().findViewById(R.id.titleCheckAll);
        if (getCacheAdapter().getSelectedCount() > 0)
        {
            selectedCountView.setText(new StringBuffer().append(getCacheAdapter().getSelectedCount()));
        }
        getCacheAdapter().pauseAutoPlay();
        return true;
    }

    @Override
    protected void bindAdapter(VnoteCache cache)
    {
        // The first call builds the adapter and its listeners; later calls only redraw, and the
        // cache passed in is not used.
        if (adapter == null)
        {
            adapter = new VnoteListAdapter(this, recyclerView);
            mapAdapter(getCacheAdapter());
            getCacheAdapter().setDataSource(cache);

            recyclerView.setAdapter(adapter);
            getCacheAdapter().setSelectionListener(this);
            getCacheAdapter().setPlaybackListener(this);


            adapter.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int position = recyclerView.getChildAdapterPosition(view);
                    playVnoteAt(position);
                }
            });
            adapter.setOnItemLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // A long press while a mode is open is not consumed.
                    if (actionMode != null)
                    {
                        return false;
                    }

                    int selectedItem = recyclerView.getChildAdapterPosition(view);
                    // When the view has no adapter position, an Integer tag on the view is used as
                    // the position instead.
                    if (selectedItem == RecyclerView.NO_POSITION && view.getTag() != null)
                    {
                        if (view.getTag() instanceof Integer)
                        {
                            selectedItem = (Integer) view.getTag();
                        }
                    }

                    stopIfPlaying();

                    // Playback is stopped and any pending action on the selected row is set to 0
                    // before the mode opens; the pressed row then becomes the first selection.
                    if (getCacheAdapter().getSelectedPosition() != RecyclerView.NO_POSITION)
                    {
                        getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
                    }
                    actionMode = startSupportActionMode(CM_BlockedFolderForm.this);


                    getCacheAdapter().toggleSelection(selectedItem);

                    return true;

                }
            });

            adapter.setOnItemTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    if (actionMode == null)
                        return false;
                    // Touches are ignored while the list is scrolling.
                    if (mustRefresh)
                        return false;
                    // selection is only toggled when the touch is released

                    if (event != null && (MotionEvent.ACTION_UP != event.getAction()))
                    {
                        // Down and move events are consumed here without toggling, so one tap
                        // toggles the row once, on release.
                        return true;
                    }

                    int selectedItem = recyclerView.getChildAdapterPosition(view);
                    if (selectedItem == RecyclerView.NO_POSITION && view.getTag() != null)
                    {
                        if (view.getTag() instanceof Integer)
                        {
                            selectedItem = (Integer) view.getTag();
                        }
                    }

                    getCacheAdapter().toggleSelection(selectedItem);

                    // Deselecting the last row closes the mode.
                    if (getCacheAdapter().getSelectedCount() == 0)
                    {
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
}
