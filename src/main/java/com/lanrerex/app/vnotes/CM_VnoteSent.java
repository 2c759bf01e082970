/*
 * Shows the sent voice notes (directory 2) as a RecyclerView list whose data comes from a vnotes
 * content-provider cursor handed to the cache adapter. onCreate sets the directory and theme, then
 * initSearchFragment looks up the views, creates the adapter through bindAdapter and adds the
 * scroll and data observers; reloadData later swaps in a freshly queried cursor. A long press
 * starts a support ActionMode with this activity as its callback. While that mode is open, taps
 * toggle selection and the selection callbacks keep the count view, the per-item flags and the
 * perma-save menu in step. onResume and onPause register and clear this activity as VnoteManager's
 * current activity.
 */
package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.R;

import adapter.VnoteListAdapter;
import app.audio2.BrandTheme;
import app.config2.FeatureFlags;
import app.logging.DebugLog;
import app.recipients.DialogQueue;
import analytics.VoicemailEventLogger;
import mms.VnotesDbUtils;
import app.permission.ProviderUris;
import ui.dialog.AlertDialog2;

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.SM_AppCompatActivity;

import java.util.List;

public final class CM_VnoteSent extends SM_DialogActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ProviderUris, BaseColumns, AdapterView.OnItemSelectedListener, ActionMode.Callback, VnoteListAdapter.SelectionListener, SM_AppCompatActivity.AirplaneModeListener {

    /**
     * Sizes the three section view arrays that initSearchFragment fills, but only when
     * VnoteManager.sectionsEnabled is set.
     */
    private static int mSectionCount =5;
    /**
     * Set to the newest instance in onCreate and cleared only by a destroy while finishing, so a
     * configuration-change destroy leaves it pointing at the old instance until the next onCreate
     * replaces it.
     */
    private static CM_VnoteSent _instance = null;
    /**
     * Columns requested by reloadData's query. The cursor exposes them in this order, so any
     * positional column access by the adapter depends on it.
     */
    public static final String[] BASIC_PROJECTION = new String[]{
            _ID,
            "recipient_mdns",
            "recv_timestamp",
            "out_timestamp",
            "recipient_mdns",
            "recipient_emails",
            "recipient_mdns",
            "status",
            "previous_sender",
            "recipient_emails",
            "txt_summary",
            "dir_id",
            "sent_timestamp",
            "duration",
            "record_id",
            "file_type",
            "filename_only",
            "file_size",
            "perma_save",
            "importance",
            "importance_note"
    };

    /**
     * Evaluated once when the class loads; reloadData fetches the clause again into a local
     * variable on every query.
     */
    static String EXCLUDE_INTROS_AND_TTS_WELCOME_CLAUSE = VnotesDbUtils.getExcludeIntroClause();
    /**
     * Fixed filter for directory 2: keeps rows whose _id equals record_id and that are not
     * deleted, drops file types 1, 2, 23 and 28, and appends the intro-exclusion clause.
     */
    public static final String selection =
            "dir_id=2 AND _id=record_id AND " +
                    "file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND " +
                    "is_deleted=0 AND " + EXCLUDE_INTROS_AND_TTS_WELCOME_CLAUSE;

    /**
     * These three parallel arrays are indexed by section number. They stay null unless sections
     * are enabled when the fragment is initialised.
     */
    private RelativeLayout[] sectionLayouts;
    private TextView[] sectionTitles;
    private ImageView[] sectionIcons;
    /**
     * Holder whose name currently scrolls as a marquee; it is reset to END ellipsizing before
     * another holder takes its place.
     */
    private VnoteListAdapter.ItemViewHolder sIntroSelectedHolder;

    boolean active = false;

    @Override
    protected void refreshOptions() {
        // Without external storage the banner shows the storage-state message and the message
        // section is hidden, and the count logic is skipped.
        if (!VnoteHelper.isExternalStorageAvailable()) {
            bannerTextView.setText(VnoteHelper.getSdCardStateMessage());
            bannerTextView.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.GONE);
        } else {


            // Uses the adapter's item count once the adapter is bound, and otherwise counts the
            // directory's rows through VnoteHelper.
            int nSentVnotes;
            if (adapter != null) {
                nSentVnotes = adapter.getItemCount();
            } else {
                nSentVnotes = VnoteHelper.countVnotesInDir(this, dirId);
            }
            if (drawer != null) {
                drawer.refreshMenus();
            }
            // The empty-list banner text and its visibility are managed only when the coreFeature
            // flag is on.
            if (FeatureFlags.coreFeature) {
                if ((nSentVnotes == 0) && !VnoteHelper.isExternalStorageAvailable()) {
                    bannerTextView.setText(R.string.no_sdcard_in_sent);
                } else {
                    bannerTextView.setText(R.string.no_messages_sent);
                }
                // INVISIBLE rather than GONE keeps the banner's space in the layout when the list
                // has items.
                bannerTextView.setVisibility(nSentVnotes == 0 ? View.VISIBLE : View.INVISIBLE);
                ((TextView) findViewById(R.id.sdCardMessage)).setText(getString(R.string.no_saved_messages));
            }

        }
    }

	@Override
	public void handleLoadMessage(Message msg) {
		super.handleLoadMessage(msg);

		// Message 40 is the one notifyUserInCall posts; here it becomes dialog 246, shown through
		// the dialog queue.
		switch (msg.what) {
		case 40:
            dialogManager.showDialog(246);
			break;
		}
	}

    /**
     * Restores END ellipsizing on the previous holder, then picks the new one's mode. For example,
     * a summary holder with a visible summary and a name such as "Bob" keeps END, while a plain
     * ItemViewHolder always gets MARQUEE.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        if (sIntroSelectedHolder != null) {
            sIntroSelectedHolder.nameText.setEllipsize(TruncateAt.END);
            sIntroSelectedHolder = null;
        }

        // The row view's tag must hold an ItemViewHolder; any other tag type makes this cast throw
        // ClassCastException.
        VnoteListAdapter.ItemViewHolder holder = (VnoteListAdapter.ItemViewHolder) view.getTag();
        VnoteListAdapter.SummaryViewHolder summaryHolder = (holder instanceof VnoteListAdapter.SummaryViewHolder) ?
                (VnoteListAdapter.SummaryViewHolder)holder :
                null;
        if ((summaryHolder != null) && summaryHolder.summaryText.isShown() && !TextUtils.isEmpty(holder.nameText.getText())) {
            holder.nameText.setEllipsize(TruncateAt.END);
        }
        else {
            holder.nameText.setEllipsize(TruncateAt.MARQUEE);
        }
        sIntroSelectedHolder = holder;
    }

    public void onNothingSelected(AdapterView<?> parent) {
        if (sIntroSelectedHolder != null) {
            sIntroSelectedHolder.nameText.setEllipsize(TruncateAt.END);
            sIntroSelectedHolder = null;
        }
    }
    
    @Override
    public void onClick(View v) {

    }
    
    @Override
    protected void reloadData() {
        // Binding first guarantees the adapter exists before it is given the new cursor below.
        bindAdapter(queryItemCounts());
        if (cursor != null) {
            if (!cursor.isClosed()) {
                // The old cursor is closed before the new query. Nulling the field afterwards
                // keeps it from referring to a closed cursor if the query returns null.
                cursor.close();
            }
            cursor = null;
        }

        final ContentResolver resolver = getContentResolver();

        String EXCLUDE_INTROS_AND_TTS_WELCOME_CLAUSE = VnotesDbUtils.getExcludeIntroClause();

        String EXCLUDED_FILE_TYPES_CLAUSE_NO_INTRO = VnotesDbUtils.getExcludedFileTypesClause();
        // With dirId 2 this yields "dir_id=2 AND _id=record_id AND is_deleted=0 AND " followed by
        // the intro clause, " AND ", and the excluded-types clause.
        String whereClause = "dir_id=" + dirId + " AND " +
                "_id=record_id AND " +
                "is_deleted=0" +
                " AND " + EXCLUDE_INTROS_AND_TTS_WELCOME_CLAUSE + " AND " + EXCLUDED_FILE_TYPES_CLAUSE_NO_INTRO;

        cursor = resolver.query(
                ProviderUris.vnotes,
                BASIC_PROJECTION,
                whereClause,
                null,
                SM_VnoteLazyLoadActivity.getSortOrder(dirId));

        // On a null query result the adapter is not given a new cursor.
        if (null != cursor) {
            getCacheAdapter().changeCursor(cursor);
        }
        
        if(drawer != null)
        {
            drawer.refreshMenus();
        }
    }
    
    public void notifyUserInCall()
    {
    	DebugLog.logInfo(6,"User is in Call");
        // Posts what 40 with a 500 ms delay; 40 is the code handleLoadMessage turns into dialog
        // 246.
        cacheHandler.sendEmptyMessageDelayed(40, 500);
    }
    
    
    public void refreshList() {
        // Does nothing until bindAdapter has created the adapter; refreshOptions runs only after
        // the notify.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshOptions();
        }
    }

    @Override
    protected void initSearchFragment()
    {
        // Runs from onCreate after setContentView, because every view looked up below must already
        // be inflated.
        super.initSearchFragment();
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new SM_LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(true);
        // The activity itself handles raw touches on the list.
        recyclerView.setOnTouchListener(this);

        bannerTextView = (TextView)findViewById(R.id.empty);
        bannerLayout = (LinearLayout) findViewById(R.id.MessageSection);
        bannerLayout.setVisibility(View.GONE);
        if (!VnoteHelper.isExternalStorageAvailable()) {
            bannerTextView.setText(R.string.no_sdcard_in_sent);
        }
        bannerTextView.setText(R.string.no_messages_sent);
        // The adapter has to exist here, because the data observer registered below dereferences
        // adapter directly.
        bindAdapter(queryItemCounts());
        refreshOptions();

        final RecyclerView.OnScrollListener recylcerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // mustRefresh is true while the list is dragging or settling. The item touch
                // listener returns early while it is set, so a fling during action mode does not
                // toggle selection.
                mustRefresh = newState != RecyclerView.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // Passes the first visible position, the number of attached children and the total
                // item count. For example, rows 10 to 17 visible out of 40 gives 10, 8 and 40.
                onScrolled2(recyclerView,pastVisiblesItems, visibleItemCount, totalItemCount);
            }
        };
        recyclerView.addOnScrollListener(recylcerViewOnScrollListener);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                int totalItemCount = layoutManager.getItemCount();
                // With 0 or 1 items the observer returns before calling onScrolled2 and before
                // super.onChanged.
                if (totalItemCount <= 1) return;//ignoring an adapter data change detection
                int visibleItemCount = recyclerView.getChildCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                onScrolled2(recyclerView,pastVisiblesItems, visibleItemCount, totalItemCount);
                super.onChanged();
            }
        });

        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.mwiSection);
        // The mwiSection block is always hidden on this screen.
        layout1.setVisibility(View.GONE);

        if(VnoteManager.sectionsEnabled)
        {
            int i;
            sectionLayouts = new RelativeLayout[mSectionCount];
            sectionTitles = new TextView[mSectionCount];
            sectionIcons = new ImageView[mSectionCount];
            // Each section uses three consecutive view ids: layout, icon, title.
            for(i=0;i< mSectionCount;i++)
            {
                // With the three-ids-per-section layout, section 2 reads R.id.urgent+6,
                // R.id.urgent_section_title+6 and R.id.expand_section+6.
                sectionLayouts[i] = (RelativeLayout)findViewById(R.id.urgent+(i*3));
                sectionTitles[i] = (TextView)findViewById(R.id.urgent_section_title+(i*3));
                sectionIcons[i] = (ImageView)findViewById(R.id.expand_section + (i*3));
            }
        }
    }


    @Override
    public boolean onServiceEvent(int id, long param, long user_data, Object data) {
        // Events the base class handles are consumed there. No event id is handled here, so
        // anything else returns false.
        if (super.onServiceEvent(id, param, user_data, data))
            return true;
        
        switch (id) {
        default:
            return false;
        }        
    }


    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 reattaches to VnoteManager only on RESULT_CANCELED, and requests 4 and 5
        // enqueue their action strings whatever the result. Request 7 shows dialog 6 only for
        // result code 2, and other request codes do nothing beyond the super call.
        switch(requestCode)
        {
        case 3:
            if(resultCode == Activity.RESULT_CANCELED)
            {
            	DebugLog.logInfo(6,"Upgrade Canceled ");

                VnoteManager.getInstance().attachToManager();
            }
            return;
        case 4:
            app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VMSSETUPDONE",0,0);
            return;
        case 5:
            app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VTTSURVEYDONE", 0, 0);
            return;
        case 7:
            if(resultCode == 2)
            {
                showDialog(6);
            }
        }
    }

    /**
     * This and the following View-taking handlers each forward to one base-class action and ignore
     * the view.
     */
    public void onAutoBackup(View v)
    {
        showUpgradePrompt();
    }
    
    public void onChatbot(View v)
    {
        openChatbot();
    }    

    public void onHelp(View v)
    {
        openHelp();
    }    
    
    public void onSubmitFeedback(View v)
    {
        submitFeedback();
    }
    
    public void onSettings(View v)
    {
        openSettings();
    }    
    
    public void onCreateNewFolder(View v)
    {
        createFolder();
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // When the base class reports it handled the menu, the sent menu is not inflated.
        if (super.onCreateOptionsMenu(menu))
        {
            return true;
        }
        
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sent_menu, menu);

        return true;

    }


    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        // Ids 101 to 199 go to the base class's one-argument version. Id 6 is built here, and
        // every other id, such as 246 or 366, is built by SubscriptionDialogs with the dialog
        // queue and args.
        if (id>100 && id<200){
            return super.onCreateDialog(id);
        }
        Dialog dialog;
        switch (id) {
            case 6:
                dialog = new AlertDialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_attention)
                        .setMessage(R.string.dialog_message_vnote_error_playback_prepare_error)
                        .setPositiveButton(R.string.dialog_button_ok,null).create();
                break;
            default:
                dialog = SubscriptionDialogs.getInstance().buildDialog(this,id,dialogManager,args);
        }

        return dialog;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(super.onPrepareOptionsMenu(menu)){
            return true;
        }
       
        // Search is removed when there is no adapter, when the list is empty, or when external
        // storage is unavailable. Either check on its own is enough to remove it.
        if (null == adapter || adapter.getItemCount() <= 0)
        {
            menu.removeItem(R.id.action_search);
        }
        
        if (!VnoteHelper.isExternalStorageAvailable())
        {
            menu.removeItem(R.id.action_search);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        
        switch (item.getItemId()) {
        case R.id.action_search:
            // Search is skipped for an empty list; it still opens when the adapter is null. The
            // method returns true for every item, handled or not.
            if ((null != adapter) && (adapter.getItemCount() < 1)) {
                break;
            }
            openSearchResults();

            break;


        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // isFinishing is read before super.onDestroy. Only a finishing destroy closes the cursor,
        // unregisters the preference listener and clears _instance.
        boolean finishing = isFinishing();
        super.onDestroy();
        VnoteManager.removeListener(this);
        
        if (finishing)
        {
            stopIfActive();
            
            if (null != adapter) {
                final Cursor cursor = getCacheAdapter().getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
            _instance = null;
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // While recreated, the menu is not invalidated and this activity is not registered with
        // VnoteManager.
        if (recreated) {
            return;
        }
        invalidateOptionsMenu();
        // Registration code 29 is paired with onPause, which clears the current activity with null
        // and 0.
        VnoteManager.getInstance().setCurrentActivity(this,29);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;
        // Playback stops on every pause, not only when finishing.
        stopIfActive();
        VnoteManager.getInstance().setCurrentActivity(null,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // dirId and _instance are set, and the theme applied, before super.onCreate. A theme must
        // be in place before the activity creates its views.
        dirId = 2;
        _instance = this;
        AppWorker.enqueueStartNow();
        VnoteHelper.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vnote);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.id_directory_name_sent));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(VnoteHelper.getMenuIcon(getBaseContext()));
        }

        // The dialog queue must exist before initSearchFragment, whose refresh path can show
        // dialogs through it.
        dialogManager = new DialogQueue(this);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        initSearchFragment();

        registerAirplaneModeReceiver(this);

        setAirplaneModeListener(this);
        VnoteManager.addListener(this);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Uses the same 101 to 199 range as onCreateDialog. Other dialogs are attached to the
        // queue before SubscriptionDialogs prepares them.
        if (id>100 && id<200){
            super.onPrepareDialog(id,dialog);
            return;
        }

        dialogManager.attachDialog(id, dialog);
        SubscriptionDialogs.getInstance().prepareDialog(this,id,dialog);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the inbox_stored_on_sdcard key triggers a drawer refresh.
        if ("inbox_stored_on_sdcard".equals(key)) {
            drawer.refreshMenus();
        }
    }
    
    /* BEGIN ActionMode Callback methods */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
       	// Called from startSupportActionMode in the long-press handler before the pressed row is
       	// toggled. The count view is therefore normally left blank here and filled by
       	// onItemSelectionChanged.
       	MenuInflater inflater = mode.getMenuInflater();
       	inflater.inflate(R.menu.sent_context_menu, menu);
       	VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);
       	mode.setCustomView(View.inflate(this.getApplicationContext(), VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout),null));
       	selectedCountView = (TextView)mode.getCustomView().findViewById(R.id.titleCheckAll);

       	if (getCacheAdapter().getSelectedCount() > 0)
       	{
       		StringBuffer buffer = new StringBuffer();
       		buffer.append(getCacheAdapter().getSelectedCount());
       		selectedCountView.setText(buffer); 
       	}
       	selectAllItem = menu.findItem(R.id.menu_select_all);
       	selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
       	// Auto play stays paused for the whole action mode; onDestroyActionMode turns it back on.
       	getCacheAdapter().pauseAutoPlay();
       	return true;    
   	}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (pendingVnoteIds != null) {
            pendingVnoteIds.clear();
        }
        // Clearing actionMode lets the long-press handler start a new mode and makes the touch
        // listener stop consuming taps.
        actionMode = null;
        getCacheAdapter().clearSelection();
        getCacheAdapter().enableAutoPlay();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (pendingVnoteIds != null) {
            pendingVnoteIds.clear();
        }

        // The selected ids are captured before any branch clears the selection.
        final List<Integer> selectedIds = getCacheAdapter().getSelectedItemIds();
        
        switch (item.getItemId())
        {
        case R.id.menu_delete:
            // Delete with nothing selected just closes the mode. Otherwise onMoveSelected takes
            // over and the mode stays open.
            if (getCacheAdapter().getSelectedCount() == 0)
            {
            	mode.finish();
            	return false;
            }
            else
            {
	            onMoveSelected();
	            return true;
            }
        case R.id.menu_perma_save_enable:
            // Applies action 3 with value 1 (enable) or 0 (disable, below) to the selected ids of
            // this directory, then clears the selection.
            processSelection(getBaseContext(), dirId, 3, 1, selectedIds,"Sent");
            getCacheAdapter().clearSelection();
            return true;
        case R.id.menu_perma_save_disable:
            processSelection(getBaseContext(), dirId, 3, 0, selectedIds,"Sent");
            getCacheAdapter().clearSelection(); 
            return true;
        case R.id.menu_select_all:
        	selectAllItem = item;
        	// Dialog 366 is shown only when selectionMode is off; the toggle runs in both cases.
        	if (!selectionMode) {
        	    dialogManager.showDialog(366);
        	}
        	toggleSelectAll();
        	return false;
        default:
        	mode.finish();
            return false;
        }
    }

    @Override
    public void onAirplaneModeChanged() {
        // Invalidating the menu makes onPrepareOptionsMenu run again, so the options reflect the
        // new airplane-mode state.
        invalidateOptionsMenu();
    }
    
    @Override
    public void onSelectAllChanged(boolean selectAll) {
    	updateSelectionTitle();
    	
    	// Deselecting everything ends the mode. The perma-save menu is refreshed only when
    	// everything became selected.
    	if((actionMode != null) && (getCacheAdapter().getSelectedCount() == 0)) {
    		actionMode.finish();
    	}
    	
    	if(selectAll) {
    		updatePermaSaveMenu(actionMode, "onAllItemsSelectionStateChanged");
    	} 
    	
    }

    @Override
    public void onItemSelectionChanged(int pos, boolean selected) {

    	//update the selected item count
    	if (selectedCountView != null)
        {
        	StringBuffer buffer = new StringBuffer();
       		buffer.append(getCacheAdapter().getSelectedCount());
       		selectedCountView.setText(buffer); 
        }
        
        // Loads the row at pos from the current cursor into a fresh info object through this
        // directory's cache, so the flag change below acts on that cached entry.
        final VnoteCache vnote_cache = VnoteManager.getVnoteCache(this.dirId);
        final CachedVnoteInfo info = new CachedVnoteInfo();
        vnote_cache.loadPosition(pos, this.cursor, info,  getApplicationContext());
        

        // Bit 4 of the flags ends up matching the selection, so flags 1 becomes 5 when selected
        // and flags 5 becomes 1 when deselected.
        if (selected)
        {
            final long tmpFlags = info.getFlags();
            if ((tmpFlags & 4L) == 0)
                info.setFlags(tmpFlags | 4L);
            else
                info.setFlags(tmpFlags | 4L);
        }
        else
        {
            final long tmpFlags = info.getFlags();
            if (((tmpFlags & 4L) > 0) )
                info.setFlags(tmpFlags - 4L);
            else
                info.setFlags(tmpFlags & ~4L);
        }

        if (null != adapter) {
            if (getCacheAdapter().getSelectedCount() == 1) {
                // only once when the first item of the list is selected
                adapter.notifyDataSetChanged();
            } else {
                // Update the adapter with the position of the changed item.
                adapter.notifyItemChanged(pos);
            }
        } 

        updatePermaSaveMenu(actionMode, "onItemSelectionStateChanged");
        updateSelectionTitle();
    }

   /* END ActionMode Callback methods */


    @Override
    protected void bindAdapter(VnoteCache vnoteCache) {
        // The first call creates the adapter and wires its listeners. Later calls only notify a
        // data change, and the vnoteCache passed in is then not used.
        if (adapter == null) {
            adapter = new VnoteListAdapter(this,recyclerView);
            mapAdapter(getCacheAdapter());
            getCacheAdapter().setDataSource(vnoteCache);
            recyclerView.setAdapter(adapter);
            getCacheAdapter().setSelectionListener(this);
            getCacheAdapter().setPlaybackListener(this);
            adapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = recyclerView.getChildAdapterPosition(view);
                    // A plain click plays the row at its adapter position.
                    playVnoteAt(position);
                }
            });
            adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // While a mode is open, long presses are not consumed and selection goes
                    // through the touch listener instead.
                    if(actionMode != null) return false;
                    int position = recyclerView.getChildAdapterPosition(view);
                    // getChildAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a view it
                    // cannot place. In that case an Integer tag on the view supplies the position.
                    if(position==-1 && view.getTag() != null && view.getTag() instanceof Integer){
                        position = (int)view.getTag();
                    }
                    // Playback stops, and any highlighted row gets pending action 0, before the
                    // mode starts.
                    stopIfPlaying();
                    if (getCacheAdapter().getSelectedPosition() != -1) {
                        getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(),0);
                    }
                    // The mode starts first and the pressed row is toggled afterwards, so it
                    // becomes the first selected item.
                    actionMode = startSupportActionMode(CM_VnoteSent.this);
                    getCacheAdapter().toggleSelection(position);
                    return true;
                }
            });
            adapter.setOnItemTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Outside action mode touches pass through, so normal clicks work.
                    if (actionMode == null)
                        return false;

                    if(mustRefresh) return false;

                    // Selection toggles on ACTION_UP or on a null event.
                    if(motionEvent == null || MotionEvent.ACTION_UP == motionEvent.getAction())  {

                        int position = recyclerView.getChildAdapterPosition(view);
                        if(position==-1 && view.getTag() != null && view.getTag() instanceof Integer){
                            position = (int)view.getTag();
                        }
                        getCacheAdapter().toggleSelection(position);

                        // Toggling off the last selected row closes the mode.
                        if (getCacheAdapter().getSelectedCount() == 0) {
                            actionMode.finish();
                        }
                    }

                    // Returning true consumes every touch while the mode is open, so the row's
                    // click listener does not also start playback.
                    return true;
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
