/*
 * Shows the records of one folder, picked by the "folder_id" intent extra, as a RecyclerView list
 * backed by a content-provider cursor. It adds swipe actions, a sort menu, multi-select through a
 * support ActionMode, and a banner for empty folders or unavailable storage. onCreate reads the
 * folder id and calls initSearchFragment, which builds the list and creates the adapter through
 * bindAdapter; reloadData later swaps in a fresh cursor. A long press starts the action mode, and
 * taps then toggle selection. The two swipe helpers are switched off while a swipe or the action
 * mode is in progress. Shared state includes dirId, adapter, cursor, actionMode and the
 * mustRefresh scroll flag.
 */
package com.lanrerex.app.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.vnotes.CachedVnoteInfo;
import com.lanrerex.app.vnotes.SubscriptionDialogs;
import com.lanrerex.app.vnotes.VnoteCache;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.VnoteListAdapter;

import app.permission.ProviderUris;

import mms.VnotesDbUtils;

import metrics.VvmAnalytics;

import analytics.VoicemailEventLogger;

import app.logging.DebugLog;

import app.audio2.BrandTheme;

import app.config2.FeatureFlags;

import swipe.SwipeActionButton;

import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.core.content.ContextCompat;

public class SM_CustomNewFolderActivity extends SM_DialogActivity
        implements SwipeActionButton.SwipeActionListener, VnoteListAdapter.VnoteActionListener, BaseColumns,
                   AdapterView.OnItemSelectedListener, ActionMode.Callback,
                   VnoteListAdapter.SelectionListener, SM_AppCompatActivity.AirplaneModeListener
{
    /**
     * Computed once, when the class is loaded, and then built into BASE_FILTER below.
     */
    static String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
    private static final String BASE_FILTER = "_id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted=0 AND " + excludeIntroClause;

    /**
     * Prefixes the folder condition to the fixed filter, e.g. dirId 7 gives "dir_id=7 AND
     * _id=record_id AND file_type!=1 ..." ending with the intro-exclusion clause. reloadData
     * builds its own query string instead and does not call this.
     */
    public static String buildDirFilter(int dirId)
    {
        return "dir_id=" + dirId +
                " AND " +
                BASE_FILTER;
    }

    /**
     * Does nothing when external storage is unavailable, so the section keeps whatever visibility
     * it had. Otherwise it shows the storage-full alert only while VnoteHelper reports too little
     * space.
     */
    private void updateFullMessageVisibility()
    {
        if (VnoteHelper.isExternalStorageAvailable())
        {
            if (!VnoteHelper.hasEnoughStorage())
            {
                TextView textView = (TextView) findViewById(R.id.fullMessage);
                textView.setText(getResources().getString(R.string.sd_full_alert));
                findViewById(R.id.fullMessageSection).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.fullMessageSection).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void handleLoadMessage(Message msg)
    {
        super.handleLoadMessage(msg);

        // Code 40 is the same message code that scheduleCacheLoad posts after a delay, and onPause
        // cancels pending cache messages through cancelCacheMessages.
        switch (msg.what)
        {
            case 40:
                dialogManager.showDialog(246);
                break;
        }
    }

    @Override
    public void onSwipeDelete(int position)
    {
        // The adapter's long item id is narrowed to int before it is used as the message id for
        // the pending action.
        int messageId = (int) getCacheAdapter().getItemId(position);

        // Autoplay is paused before the row is marked, so playback does not carry on over a row
        // the swipe has changed.
        getCacheAdapter().pauseAutoPlay();

        getCacheAdapter().setPendingAction(messageId, 2);
        VoicemailEventLogger.logFromSource("SWIPE_DELETE", dirId);
    }

    @Override
    public void onSwipeArchive(int position)
    {
        int messageId = (int) getCacheAdapter().getItemId(position);

        getCacheAdapter().pauseAutoPlay();

        // Same flow as onSwipeDelete, but with pending action code 3 and a different logged event
        // name.
        getCacheAdapter().setPendingAction(messageId, 3);
        VoicemailEventLogger.logFromSource("SWIPE_ARCHIVE", dirId);
    }

    @Override
    public void onRestoreItem(int position)
    {
        // The row leaves the adapter first, and then moveSingleVnote receives the same position
        // with target code 6.
        getCacheAdapter().removeAt(position);
        moveSingleVnote(6, position);
    }

    @Override
    public void onSaveItem(int position)
    {
        getCacheAdapter().removeAt(position);
        moveSingleVnote(5, position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs ahead of super.onCreate and setContentView, before any layout is inflated.
        VnoteHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vnote);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The navigation button opens the drawer instead of going up, matching the menu icon set
        // as the home indicator below.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                drawer.openDrawer();
            }
        });

        Intent intent = getIntent();

        String folderName = intent.getStringExtra("folder_name");

        setTitle(folderName);

        // Falls back to -1 when the extra is missing. Every later query and analytics call uses
        // this value as the folder id.
        dirId = intent.getIntExtra("folder_id", -1);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeAsUpIndicator(VnoteHelper.getMenuIcon(getBaseContext()));
        }

        // Builds the list, the swipe helpers and the adapter, so it must run after setContentView
        // because it looks up views by id.
        initSearchFragment();

        registerAirplaneModeReceiver(this);
        setAirplaneModeListener(this);

        // Paired with removeListener in onDestroy.
        VnoteManager.addListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Bounds are exclusive: id 150 goes to the superclass, while 100, 200, 246 and 366 are all
        // built by SubscriptionDialogs. onPrepareDialog splits ids the same way.
        if ((id > 100) && (id < 200))
        {
            return super.onCreateDialog(id);
        }

        return SubscriptionDialogs.getInstance().buildDialog(this, id, dialogManager, args);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        VnoteManager.removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        getCacheAdapter().pauseAutoPlay();
        super.onBackPressed();
    }

    public void onSubmitFeedback(View view)
    {
        submitFeedback();
    }

    public void onHelp(View view)
    {
        openHelp();
    }

    public void onSettings(View view)
    {
        openSettings();
    }

    public void onAutoBackup(View view)
    {
        showUpgradePrompt();
    }

    public void onChatbot(View view)
    {
        openChatbot();
    }

    public void onCreateNewFolder(View view)
    {
        createFolder();
    }

    /**
     * Uses the adapter's row count when the adapter exists; before it is created, it counts the
     * folder's records from storage instead.
     */
    @Override
    protected void refreshOptions()
    {
        if (VnoteHelper.isExternalStorageAvailable())
        {
            int count = adapter != null ? adapter.getItemCount() : VnoteHelper.countVnotesInDir(this, dirId);

            if (drawer != null)
            {
                drawer.refreshMenus();
            }

            // With this flag on, the banner text and its layout show only for an empty folder.
            // Count 0 makes both visible; count 3 makes the text INVISIBLE, which keeps its space,
            // and the layout GONE.
            if (FeatureFlags.coreFeature)
            {
                if (count == 0)
                {
                    if (!VnoteHelper.isExternalStorageAvailable())
                    {
                        bannerTextView.setText(R.string.no_sdcard_in_saved);
                    }
                    else
                    {
                        bannerTextView.setText(R.string.no_messages);
                    }
                }
                else
                {
                    bannerTextView.setText(R.string.no_messages);
                }
                bannerTextView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);

                TextView sdMessage = findViewById(R.id.sdCardMessage);
                sdMessage.setText(Html.fromHtml(getString(R.string.to_move_message_sdcard)));
                bannerLayout.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        }
        else
        {
            // Storage unavailable: the text explains the card state, and the move-to-card layout
            // stays hidden whatever the count is.
            bannerTextView.setText(VnoteHelper.getSdCardStateMessage());
            bannerTextView.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts message code 40 after 500 ms; handleLoadMessage shows dialog 246 for that code.
     */
    public void scheduleCacheLoad()
    {
        DebugLog.logInfo(6, "User is in Call");
        cacheHandler.sendEmptyMessageDelayed(40, 500);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        cancelCacheMessages();
        // Clears the registration that onResume makes with code 23.
        VnoteManager.getInstance().setCurrentActivity(null, 0);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if ((id > 100) && (id < 200))
        {
            super.onPrepareDialog(id, dialog);
        }
        else
        {
            dialogManager.attachDialog(id, dialog);
            SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // When the superclass reports that it handled the menu, the sort tint and item removal
        // below are skipped.
        if (super.onPrepareOptionsMenu(menu))
        {
            return true;
        }

        if (adapter != null && adapter.getItemCount() > 0)
        {
            MenuItem item = menu.findItem(R.id.action_sort);
            if (item != null)
            {
                item.getSubMenu().clearHeader();

                int textColor;

                // The base colour for menu text depends on the resolved theme: theme 1 uses the
                // brand text colour, and any other theme uses white.
                if (VnoteManager.getInstance().resolveTheme() == 1)
                {
                    textColor = BrandTheme.getTextColor1(getBaseContext());
                }
                else
                {
                    textColor = ContextCompat.getColor(getBaseContext(), R.color.white);
                }

                MenuItem sortByDateItem = menu.findItem(R.id.sort_by_date);
                MenuItem sortByCallerItem = menu.findItem(R.id.sort_by_caller);

                // Only the entry for the current sort mode gets the accent colour: mode 0
                // highlights date, mode 4 highlights caller, and any other mode leaves both in the
                // base colour.
                tintMenuTitle(sortByDateItem, (SM_VnoteLazyLoadActivity.sortMode == 0) ? BrandTheme.getAccentColor(getBaseContext()) : textColor);
                tintMenuTitle(sortByCallerItem, ((4 == SM_VnoteLazyLoadActivity.sortMode)) ? BrandTheme.getAccentColor(getBaseContext()) : textColor);
            }
        }
        else
        {
            // no data
            menu.removeItem(R.id.action_search);
            menu.removeItem(R.id.action_sort);
        }

        // Checked apart from the item count, so search is also removed from a non-empty list when
        // storage is gone.
        if (!VnoteHelper.isExternalStorageAvailable())
        {
            menu.removeItem(R.id.action_search);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (super.onCreateOptionsMenu(menu))
        {
            return true;
        }

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.custom_folders_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (super.onOptionsItemSelected(menuItem))
        {
            return true;
        }

        switch (menuItem.getItemId())
        {
            case R.id.action_search:
            {
                // The early break only fires when an adapter exists and is empty; with no adapter,
                // search still opens.
                if (adapter != null && adapter.getItemCount() < 1)
                {
                    break;
                }

                openSearchResults();
                break;
            }
            case R.id.action_sort:
            {
                // Only logs the event here; the date and caller entries handle the actual sort
                // change.
                Map<String, String> map = new HashMap<String, String>();
                map.put("SORT_BY", "Archive");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);
                break;
            }
            case R.id.sort_by_date:
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("SORT_BY_DATE", "Archive");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);

                // Changes the shared sort mode on SM_VnoteLazyLoadActivity, then re-queries so the
                // cursor uses the new order from getSortOrder.
                SM_VnoteLazyLoadActivity.setSortMode(0);
                reloadData();
                break;
            }
            case R.id.sort_by_caller:
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("SORT_BY_CALLER", "Archive");
                VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", map);

                SM_VnoteLazyLoadActivity.setSortMode(4);
                reloadData();
                break;
            }
        }

        return true;
    }

    @Override
    protected void initSearchFragment()
    {
        super.initSearchFragment();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Kept in a field so the scroll listener and the data observer can ask it for the first
        // visible position.
        layoutManager = new SM_LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);

        // attach swipe buttons to recyclerview
        listAdapter = new SwipeActionButton(getBaseContext(), 0, 4, R.drawable.ic_menu_trash);

        // Both helpers attach to the same RecyclerView; each reports back through this activity's
        // swipe callbacks.
        ItemTouchHelper listTouchHelper = new ItemTouchHelper(listAdapter);
        listTouchHelper.attachToRecyclerView(recyclerView);
        listAdapter.setSwipeActionListener(this);

        pendingAdapter = new SwipeActionButton(getBaseContext(), 0, 8, R.drawable.ic_menu_archive);
        ItemTouchHelper pendingTouchHelper = new ItemTouchHelper(pendingAdapter);
        pendingTouchHelper.attachToRecyclerView(recyclerView);
        pendingAdapter.setSwipeActionListener(this);

        recyclerView.setFocusable(true);
        recyclerView.setOnTouchListener(this);

        // These banner views must be assigned before refreshOptions runs below, because
        // refreshOptions writes to them.
        bannerTextView = (TextView) findViewById(R.id.empty);
        bannerLayout = (LinearLayout) findViewById(R.id.MessageSection);

        bannerLayout.setVisibility(View.GONE);
        bannerTextView.setText(R.string.no_messages);

        // Creates the adapter on this first call, so it has to come before
        // registerAdapterDataObserver further down, which dereferences adapter.
        bindAdapter(queryItemCounts());

        refreshOptions();

        // Track scrolling and trigger lazy loading.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state)
            {
                super.onScrollStateChanged(view, state);
                // mustRefresh is true while the list is dragging or settling and false once it is
                // idle. The item touch listener in bindAdapter ignores touches while it is true.
                mustRefresh = (state == RecyclerView.SCROLL_STATE_IDLE) ? false : true;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);

                // Any real movement pauses autoplay; a callback with dx and dy both 0, as after a
                // layout pass, leaves playback running.
                if (dx != 0 || dy != 0)
                {
                    getCacheAdapter().pauseAutoPlay();
                }

                int childCount = recyclerView.getChildCount();
                int listFirstPosition = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                onScrolled2(recyclerView, listFirstPosition, childCount, totalItemCount);
            }
        });

        // Lazy load when the adapter's data changes
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                int childCount = recyclerView.getChildCount();
                int listFirstPosition = layoutManager.findFirstVisibleItemPosition();

                // Lazy loading is only triggered when the first visible row is past position 1.
                // Otherwise the method returns before super.onChanged is called.
                if (listFirstPosition > 1)
                {
                    int totalItemCount = layoutManager.getItemCount();
                    onScrolled2(recyclerView, listFirstPosition, childCount, totalItemCount);
                }
                else
                {
                    return;
                }

                super.onChanged();
            }
        });

        // This activity always hides the mwi section.
        RelativeLayout mwiSection = (RelativeLayout) findViewById(R.id.mwiSection);
        mwiSection.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Relies on the row view's tag holding a VnoteListAdapter.ItemViewHolder.
        VnoteListAdapter.ItemViewHolder h = (VnoteListAdapter.ItemViewHolder) view.getTag();

        VnoteListAdapter.SummaryViewHolder summaryHolder = null;
        if (h instanceof VnoteListAdapter.SummaryViewHolder)
        {
            summaryHolder = (VnoteListAdapter.SummaryViewHolder) h;
        }

        // Uses an end ellipsis only when a summary holder's summary is on screen and the name has
        // text; every other case scrolls the name as a marquee.
        if (summaryHolder != null && summaryHolder.summaryText.isShown() && !TextUtils.isEmpty(h.nameText.getText()))
        {
            h.nameText.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
        {
            h.nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onSwipeStarted()
    {
        // Both helpers are switched off for the length of a swipe, so a second gesture cannot
        // start on another row until onSwipeEnded.
        listAdapter.setActive(false);
        pendingAdapter.setActive(false);
    }

    @Override
    public void onSwipeEnded()
    {
        listAdapter.setActive(true);
        pendingAdapter.setActive(true);
    }

    @Override
    protected void reloadData()
    {
        // Nothing is reloaded while storage is unavailable, so the adapter keeps its current
        // cursor.
        if (VnoteHelper.isExternalStorageAvailable())
        {
            VnoteCache cache = queryItemCounts();

            bindAdapter(cache);

            // The old cursor is closed and dropped before the new query. If the query returns
            // null, the field stays null and changeCursor is skipped.
            if ((cursor != null))
            {
                if (!cursor.isClosed())
                {
                    cursor.close();
                }
                cursor = null;
            }

            ContentResolver resolver = getContentResolver();

            String excludeVvmIntroClause = VnotesDbUtils.getExcludeIntroClause();
            String excludedFileTypesClause = VnotesDbUtils.getExcludedFileTypesClause();

            // For dirId 12 this reads "dir_id=12 AND _id=record_id AND is_deleted=0 AND " plus the
            // intro and file-type clauses from VnotesDbUtils, rather than the fixed file_type list
            // in BASE_FILTER.
            String queryConstraints = "dir_id=" +
                    dirId +
                    " AND _id=record_id AND is_deleted=0 AND " +
                    excludeVvmIntroClause +
                    " AND " + excludedFileTypesClause;

            // Queries the external join with the extended projection and the sort order for this
            // folder, so a sort change only takes effect through this call.
            cursor = resolver.query(ProviderUris.vnotesMimeJoinExternal,
                    SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, queryConstraints, null, SM_VnoteLazyLoadActivity.getSortOrder(dirId));

            if (cursor != null)
            {
                getCacheAdapter().changeCursor(cursor);
            }

            if (drawer != null)
            {
                drawer.refreshMenus();
            }
        }
    }

    @Override
    protected void refreshContent()
    {
        if (VnoteHelper.isExternalStorageAvailable())
        {
            // refreshOptions below still runs when storage is unavailable.
            super.refreshContent();
            updateFullMessageVisibility();
            // Rebuilds the menu so that onPrepareOptionsMenu can re-check the item count and
            // storage state.
            this.invalidateOptionsMenu();
        }

        refreshOptions();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the activity has been recreated, it skips both the menu refresh and the
        // registration below.
        if (recreated)
        {
            return;
        }

        this.invalidateOptionsMenu();

        // Registers this activity with code 23 until onPause clears it.
        VnoteManager.getInstance().setCurrentActivity(this, 23);
    }

    @Override
    public boolean onServiceEvent(int type, long from, long to, Object data)
    {
        // Ends up returning exactly what the superclass returns.
        if (super.onServiceEvent(type, from, to, data))
        {
            return true;
        }

        return false;
    }

    /* ActionMode.Callback */

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
    {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.custom_folders_context_menu, menu);

        VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);

        Context context = getApplicationContext();

        // The title view comes from theme attribute 10, with check_all_layout as the fallback
        // layout.
        View view = View.inflate(context, VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout), null);

        actionMode.setCustomView(view);

        selectedCountView = (TextView) actionMode.getCustomView().findViewById(R.id.titleCheckAll);
        // The count is written only when something is already selected; with zero selected, the
        // view keeps its inflated text.
        if (getCacheAdapter().getSelectedCount() > 0)
        {
            selectedCountView.setText(new StringBuffer().append(getCacheAdapter().getSelectedCount()));
        }

        selectAllItem = menu.findItem(R.id.menu_select_all);
        selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Autoplay stays paused for as long as the mode lasts, and onDestroyActionMode turns it
        // back on.
        getCacheAdapter().pauseAutoPlay();

        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, and might be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        return false; // Return false if nothing is done
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
    {
        // Any ids pending from an earlier action are dropped before a new one is handled.
        if (pendingVnoteIds != null)
        {
            pendingVnoteIds.clear();
        }

        // The selected ids are read before the switch, so the perma-save cases act on the
        // selection as it stood when the item was clicked.
        List<Integer> selectedIds = getCacheAdapter().getSelectedItemIds();

        switch (menuItem.getItemId())
        {
            case R.id.menu_move:
            {
                showMoveDialog();
                return false;
            }
            case R.id.menu_delete:
            {
                // A delete with nothing selected just closes the mode.
                if (getCacheAdapter().getSelectedCount() == 0)
                {
                    actionMode.finish();
                    return false;
                }
                else
                {
                    onMoveSelected();
                    return false;
                }
            }
            case R.id.menu_select_all:
            {
                selectAllItem = menuItem;

                // Dialog 366 is shown only when selectionMode is off, and the toggle runs in both
                // cases.
                if (!selectionMode)
                {
                    dialogManager.showDialog(366);
                }
                toggleSelectAll();

                return false;
            }
            case R.id.menu_perma_save_enable:
            {
                // Both perma-save entries pass the same arguments apart from the fourth, which is
                // 1 to enable and 0 to disable; each then clears the selection.
                processSelection(getBaseContext(), dirId, 3, 1,
                        selectedIds, "CustomFolder");
                getCacheAdapter().clearSelection();

                return true;
            }
            case R.id.menu_perma_save_disable:
            {
                processSelection(getBaseContext(), dirId, 3, 0,
                        selectedIds, "CustomFolder");
                getCacheAdapter().clearSelection();

                return true;
            }
        }

        // Finish the action mode once nothing is selected.
        if (getCacheAdapter().getSelectedCount() == 0)
        {
            actionMode.finish();
        }

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        if (pendingVnoteIds != null)
        {
            pendingVnoteIds.clear();
        }

        // Clearing the field lets the next long press start a new action mode, because the
        // long-click listener refuses while one exists.
        this.actionMode = null;
        getCacheAdapter().clearSelection();
        // Re-enables the swipe helpers that the long press switched off.
        listAdapter.setActive(true);
        pendingAdapter.setActive(true);
        getCacheAdapter().enableAutoPlay();
    }

    /* SelectionListener */

    @Override
    public void onItemSelectionChanged(int position, boolean selected)
    {
        // Builds row details for this position from the folder cache and the current cursor.
        VnoteCache cache = VnoteManager.getVnoteCache(dirId);
        CachedVnoteInfo cvi = new CachedVnoteInfo();
        cache.loadPosition(position, cursor, cvi, getApplicationContext());

        // Flag 4 marks the item as selected
        if (selected)
        {
            // Both outer branches toggle bit 4, whatever the value of selected: flags 5 become 1,
            // and flags 1 become 5.
            if ((cvi.getFlags() & 4L) == 0L)
            {
                cvi.setFlags(cvi.getFlags() | 4L);
            }
            else
            {
                cvi.setFlags(cvi.getFlags() - 4L);
            }
        }
        else
        {
            if ((cvi.getFlags() & 4L) > 0L)
            {
                cvi.setFlags(cvi.getFlags() - 4L);
            }
            else
            {
                cvi.setFlags(cvi.getFlags() | 4L);
            }
        }

        if (adapter != null)
        {
            // The whole list is redrawn when exactly one item is selected; any other count redraws
            // only the changed row.
            if (getCacheAdapter().getSelectedCount() == 1)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                adapter.notifyItemChanged(position);
            }
        }

        updatePermaSaveMenu(actionMode, "onItemSelectionStateChanged");

        updateSelectionTitle();
    }

    @Override
    public void onSelectAllChanged(boolean result)
    {
        updateSelectionTitle();

        // An empty selection closes the open mode.
        if (actionMode != null && getCacheAdapter().getSelectedCount() == 0)
        {
            actionMode.finish();
        }

        // The perma-save menu is only updated when the callback reports true.
        if (result)
        {
            updatePermaSaveMenu(actionMode, "onAllItemsSelectionStateChanged");
        }
    }

    /* AirplaneModeListener */

    @Override
    public void onAirplaneModeChanged()
    {
        // Rebuilds the menu when airplane mode changes.
        invalidateOptionsMenu();
    }

    @Override
    protected void bindAdapter(VnoteCache cache)
    {
        // Only the first call builds the adapter and its listeners and uses cache; later calls
        // ignore cache and just redraw the rows.
        if (adapter == null)
        {
            adapter = new VnoteListAdapter(this, recyclerView);

            // mapAdapter runs before setDataSource and the listeners, so that getCacheAdapter
            // returns the new adapter for the calls below.
            mapAdapter(getCacheAdapter());

            getCacheAdapter().setDataSource(cache);
            recyclerView.setAdapter(adapter);

            getCacheAdapter().setSelectionListener(this);
            getCacheAdapter().setActionListener(this);
            getCacheAdapter().setPlaybackListener(this);

            adapter.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = recyclerView.getChildAdapterPosition(v);

                    playVnoteAt(position);
                }
            });

            adapter.setOnItemLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Long presses are ignored while an action mode is already open; selection
                    // then goes through the touch listener.
                    if (actionMode != null)
                    {
                        return false;
                    }

                    int position = recyclerView.getChildAdapterPosition(v);

                    // Try and get the position from the view's tag
                    if (position == -1)
                    {
                        if (v.getTag() != null && v.getTag() instanceof Integer)
                        {
                            position = (Integer) v.getTag();
                        }
                    }

                    stopIfPlaying();

                    // cancel prev pending swipe action
                    if (getCacheAdapter().getSelectedPosition() != -1)
                    {
                        getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
                    }

                    // Starting the mode calls onCreateActionMode; the swipe helpers are then
                    // switched off until onDestroyActionMode.
                    actionMode = startSupportActionMode(SM_CustomNewFolderActivity.this);
                    listAdapter.setActive(false);
                    pendingAdapter.setActive(false);

                    getCacheAdapter().toggleSelection(position);

                    return true;
                }
            });

            adapter.setOnItemTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Touches are ignored outside an action mode and while the list is scrolling.
                    if (actionMode == null || mustRefresh)
                    {
                        return false;
                    }

                    if (event != null)
                    {
                        // Events other than ACTION_UP are reported as consumed, so one tap toggles
                        // selection only once, on release.
                        if (MotionEvent.ACTION_UP != event.getAction())
                        {
                            return true;
                        }
                    }

                    int position = recyclerView.getChildAdapterPosition(v);

                    // Try and get the position from the view's tag
                    if (position == -1)
                    {
                        if (v.getTag() != null && v.getTag() instanceof Integer)
                        {
                            position = (Integer) v.getTag();
                        }
                    }

                    getCacheAdapter().toggleSelection(position);

                    // Deselecting the last item closes the mode, and onDestroyActionMode then
                    // resets the selection state.
                    if (getCacheAdapter().getSelectedCount() == 0)
                    {
                        actionMode.finish();
                    }

                    // consume the touch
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
