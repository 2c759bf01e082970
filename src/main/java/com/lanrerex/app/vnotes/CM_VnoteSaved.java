/*
 * Shows the voice notes saved in directory 5 as a scrollable list, with sorting, search,
 * multi-select actions and dialogs. onCreate sets dirId and the static instance, builds the
 * toolbar, and calls initSearchFragment. That method finds the list views, binds the adapter with
 * its click, long-click and touch listeners, and attaches scroll and data observers. reloadData
 * and refreshList later swap the content-resolver cursor behind the adapter, and refreshOptions
 * redraws the empty-state banners from the item count. The adapter, cursor, actionMode and
 * mustRefresh fields come from the superclass and are shared by the list listeners, the
 * action-mode callbacks and the lifecycle methods. dirId and dialogManager must be set before
 * initSearchFragment and any dialog callback run.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.TextUtils;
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

import com.lanrerex.app.activities.SM_DialogActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.decorators.SM_LinearLayoutManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.SM_AppCompatActivity;
import com.albebex.vvm.R;

import adapter.VnoteListAdapter;
import ui.dialog.AlertDialog2;
import analytics.VoicemailEventLogger;
import androidx.core.content.ContextCompat;
import app.config2.FeatureFlags;
import mms.VnotesDbUtils;
import app.recipients.DialogQueue;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import app.permission.ProviderUris;
import app.audio2.BrandTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CM_VnoteSaved extends SM_DialogActivity implements 
View.OnClickListener, 
SharedPreferences.OnSharedPreferenceChangeListener, 
ProviderUris, 
BaseColumns,  
AdapterView.OnItemSelectedListener, 
ActionMode.Callback, VnoteListAdapter.SelectionListener, SM_AppCompatActivity.AirplaneModeListener 
{

	/**
	 * Static handle to the latest created instance, returned by getInstance; onDestroy clears it
	 * only when the activity is finishing, so callers can get null.
	 */
	private static CM_VnoteSaved	sInstance;
	
	/**
	 * Evaluated once when the class loads, so SAVED_SELECTION keeps the intro-exclusion clause as
	 * it was at that moment.
	 */
	static String sqlFilter = VnotesDbUtils.getExcludeIntroClause();
	/**
	 * Matches rows in directory 5 whose _id equals record_id, that are not deleted, and whose
	 * file_type is none of 1, 2, 23 or 28, plus the intro-exclusion clause.
	 */
	public static final String SAVED_SELECTION = "dir_id=5 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted=0 AND "
	        + sqlFilter;
	public static CM_VnoteSaved getInstance() {return sInstance;}
	
	/**
	 * Filled only in legacy mode; 99999 is used when the preference has never been written.
	 */
	private int inboxFilter;
	boolean paused = false;
	
	/**
	 * These three arrays stay null unless legacy mode is on; initSearchFragment then gives each
	 * SLOT_COUNT entries.
	 */
	private RelativeLayout[] sectionRows;
	private TextView[] sectionTitles;
	private ImageView[] sectionIcons;
	
	/**
	 * Sets the size of the section arrays and the number of view lookups in initSearchFragment.
	 */
	private static int SLOT_COUNT = 5;
	/* ******************************************
	 * Activity Events
	 * ******************************************
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     // Assigned first so every later step that uses dirId, including the count and the cursor
	     // query, targets directory 5.
	     dirId = 5;
	     sInstance = this;
	     AppWorker.enqueueStartNow();
	     // The theme is applied before super.onCreate and setContentView, so the inflated views
	     // pick it up.
	     VnoteHelper.applyTheme(this);
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_vnote);
	
	     Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	     toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
	    
	     setSupportActionBar(toolbar);
	     setTitle(getString(R.string.id_directory_name_saved));
	
	     ActionBar ab = getSupportActionBar();
	     // getSupportActionBar can return null, so the up indicator is set only when a bar exists.
	     if (ab != null)
	    	 ab.setHomeAsUpIndicator(VnoteHelper.getMenuIcon(getBaseContext()));
	
	     // Must exist before initSearchFragment and before any dialog callback, because
	     // onPrepareDialog and handleLoadMessage use it.
	     dialogManager = new DialogQueue(this);
	
	     // The listener registered here is unregistered in onDestroy under the same legacy-mode
	     // condition, which keeps the two calls paired.
	     if (VnoteManager.legacyMode)
	     {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		     inboxFilter = prefs
		             .getInt("preference_inbox_filter", 99999);
		
		     // listen for changes to the inbox filter
		     PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	     }	         
	     
	     // Needs the content view set above, because it looks up the recycler view and banner
	     // views by id.
	     initSearchFragment();
	
	     // Airplane-mode changes reach onAirplaneModeChanged, which refreshes the options menu.
	     registerAirplaneModeReceiver(this);
	     setAirplaneModeListener(this);
	     
	     // Paired with removeListener in onDestroy, which runs on every destroy, not only when
	     // finishing.
	     VnoteManager.addListener(this);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{	        
        // Ids 101 to 199 go to the superclass (100 and 200 fall through to the switch), and that
        // call does not pass args on.
        if (id > 100 && id < 200)
        	return super.onCreateDialog(id);
		Dialog customDialog = null;		
		switch(id) 
	    {
			// Playback-prepare error, shown from onActivityResult when request 7 returns result
			// code 2.
			case 1:
			{
				customDialog = new AlertDialog2.AlertDialogBuilder(this)
	            .setTitle(getString(R.string.dialog_title_attention))
	            .setMessage(R.string.dialog_message_vnote_error_playback_prepare_error)
	            .setPositiveButton(R.string.dialog_button_ok, null)
	            .create();
				break;
			}
			default:
				// Every other id is built by SubscriptionDialogs with the shared dialogManager and
				// the args bundle.
				customDialog = SubscriptionDialogs.getInstance().buildDialog(this, id, dialogManager, args);	
			break;
	    }		
		return customDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{	        
        // Uses the same 101 to 199 split as onCreateDialog; other dialogs are attached to
        // dialogManager before SubscriptionDialogs prepares them.
        if (id > 100 && id < 200)
    		super.onPrepareDialog(id, dialog);
        else
        {
        	dialogManager.attachDialog(id, dialog);
        	SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
        }
	}

	
	  /**
	   * If the superclass reports it built the menu, saved_menu is not inflated.
	   */
	  @Override public boolean 	onCreateOptionsMenu(Menu menu) { if (super.onCreateOptionsMenu(menu)) return true;  getMenuInflater().inflate(R.menu.saved_menu, menu); return true;}
	  
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) 
	  {
	     // A true result from the superclass skips all menu pruning below.
	     if (super.onPrepareOptionsMenu(menu)) return true;
	   
	     // Sort and search appear only when the adapter exists and holds at least one item;
	     // otherwise both are removed.
	     if (adapter != null  && adapter.getItemCount() > 0)
	     {
		     MenuItem sortMenu = menu.findItem(R.id.action_sort);
		     if (sortMenu != null)
		     {
		    	sortMenu.getSubMenu().clearHeader();
			    
		    	// Theme 1 uses the brand text color; any other theme uses white for the unselected
		    	// sort entries.
		    	int defaultColor = BrandTheme.getTextColor1(getBaseContext());
			    if (VnoteManager.getInstance().resolveTheme() != 1)
			    	defaultColor = ContextCompat.getColor(getBaseContext() , R.color.white); //use white color on the menus
			    
			    MenuItem sortByDate = menu.findItem(R.id.sort_by_date);
			    MenuItem sortByContact = menu.findItem(R.id.sort_by_caller);
			    
			    // The active sort entry gets the accent color: with sortMode 4 the caller entry is
			    // accented and the date entry keeps defaultColor.
			    tintMenuTitle(sortByDate, (SM_VnoteLazyLoadActivity.sortMode == 0) ?  (BrandTheme.getAccentColor(getBaseContext())) : defaultColor);
			    tintMenuTitle(sortByContact, (4 == SM_VnoteLazyLoadActivity.sortMode) ?  (BrandTheme.getAccentColor(getBaseContext())) : defaultColor);
		     
		     }		        
	     }
	     else
	     {
	    	 menu.removeItem(R.id.action_search);
	    	 menu.removeItem(R.id.action_sort);
	     }
	     
	     // Search is also removed when external storage is unavailable, even if the list has
	     // items.
	     if (!VnoteHelper.isExternalStorageAvailable())
	    	 menu.removeItem(R.id.action_search);
	     
		 return true;
	  }
	   
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	  {
	     if (super.onOptionsItemSelected(item)) return true;
	        switch (item.getItemId()) 
	        {
		        // Each sort choice logs one analytics event tagged "Archive", then re-queries so
		        // getSortOrder applies the new mode.
		        case R.id.sort_by_date: 
		    	{
		    		Map<String, String> params = new HashMap<>();
		    		params.put("SORT_BY_DATE", "Archive");
		    		VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
		    	
			        SM_VnoteLazyLoadActivity.setSortMode(0);
			        // reload data with the new sort order
			        reloadData();
		        	break;
		    	}
		        case R.id.sort_by_caller: 
		    	{
		    		Map<String, String> params = new HashMap<>();
		    		params.put("SORT_BY_CALLER", "Archive");
		    		VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
			        SM_VnoteLazyLoadActivity.setSortMode(4);
			        // reload data with the new sort order
			        reloadData();
		        	break;
		    	}
		        // Only logs the event; the sort submenu itself opens without extra code.
		        case R.id.action_sort:
				{
		    		Map<String, String> params = new HashMap<>();
		    		params.put("SORT_BY", "Archive");
		    		VvmAnalytics.logEventWithParams("VVM_OVERFLOW_SORT_BY", params);
					break;
				}
		        case R.id.action_search:
				{
					// Search opens when the adapter has not been created yet or holds at least one
					// item.
					if (adapter == null || adapter.getItemCount() >= 1) 
					{
						openSearchResults();
					}
					break;
				}
	        }
	     // Returns true for every item id, including ids no case handles.
	     return true;
	  } 
	  
	  /**
	   * Public handlers that take a View; each forwards to an inherited action.
	   */
	  public void onSettings( View view) {openSettings();}
	  public void onAutoBackup( View view) {showUpgradePrompt();}
	  public void onHelp( View view) {openHelp();}
	  public void onSubmitFeedback( View view) {submitFeedback();}
	  public void onChatbot( View view) {openChatbot();}
	  public void onCreateNewFolder( View view) 
	  { 
		  createFolder();
	  }

	@Override
	protected void refreshOptions()
	{
		// With storage available, the count comes from the adapter when it exists, or else from a
		// database count for dirId.
		if (VnoteHelper.isExternalStorageAvailable())
		{
			int itemCount;
			
			if (adapter != null)
			{
				itemCount = adapter.getItemCount();
			}
			else
			{
				itemCount = VnoteHelper.countVnotesInDir(this, dirId);
			}
			
			boolean hasItems = itemCount != 0;
						
			if (drawer != null)	
			{
				drawer.refreshMenus();
			}
			
			if (FeatureFlags.coreFeature)
			{
				if (itemCount == 0 && !VnoteHelper.isExternalStorageAvailable())
					bannerTextView.setText(R.string.no_sdcard_in_saved);
				else				
					bannerTextView.setText(R.string.no_messages_sdcard);
				
				// INVISIBLE keeps the banner's space in the layout when items exist, while
				// bannerLayout below uses GONE and frees its space.
				bannerTextView.setVisibility(hasItems ? View.INVISIBLE : View.VISIBLE);
				
				TextView sdCardMessage = (TextView)findViewById(R.id.sdCardMessage);
				// Html.fromHtml renders the markup in the string resource as styled text.
				sdCardMessage.setText(Html.fromHtml(getString(R.string.to_save_message_sdcard)));
				bannerLayout.setVisibility(hasItems ? View.GONE: View.VISIBLE);			
			}
		}
		else
		{
			// Without storage the state message is always shown and the save-to-card section is
			// hidden.
			bannerTextView.setText(VnoteHelper.getSdCardStateMessage());
			bannerTextView.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
		}
		

	}
	
	  @Override
	  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	  {
	  } 
	
	  
	  @Override
	  protected void onResume() 
	  {
	     super.onResume();
	
	     // When the activity is being recreated, menu refresh, manager registration and the banner
	     // check are all skipped.
	     if (recreated) return;  //do nothing
	
	     // Re-runs onPrepareOptionsMenu so search and sort match the current item count.
	     invalidateOptionsMenu();//refresh menus
	   
	     // Registers this screen with code 13; onPause clears it with null and 0.
	     VnoteManager.getInstance().setCurrentActivity(this, 13);
	
	     // finish() does not return early, so checkBackupBanner still runs after it.
	     if (AutoExportDialog.isInboxOnSdcard())
	     {
			 finish();
	     }
	     
	     checkBackupBanner(true);
	  }
	 
	  @Override
	  protected void onPause() 
	  {
		  super.onPause();
		  
		  paused = false;   
		  // Drops pending cache-handler messages before the manager stops treating this as the
		  // current activity.
		  cancelCacheMessages();

		  VnoteManager.getInstance().setCurrentActivity(null, 0 );
	  }
	  
	  //regular vnote manager message
	  @Override
	  public boolean onServiceEvent(int event, long param1, long param2, Object data) 
	  {
		// No events are handled here beyond those the superclass consumes.
		if (super.onServiceEvent(event, param1, param2, data)) 
	        return true;
		
		return false;
	  }
	  
	  @Override
	  public void handleLoadMessage(Message msg)
	  {	  
		  super.handleLoadMessage(msg);
		  
		  switch (msg.what)
		  {
		  	// Message 40 is posted by onCallInProgress and opens dialog 246 through dialogManager.
		  	case 40:
		  	{
		  		dialogManager.showDialog(246);
		  		break;		  		
		  	}	  	
		  }
		
	  }

	  public void onCallInProgress()
	  {
		  DebugLog.logInfo(6, "User is in Call");
		  // The message reaches handleLoadMessage about 500 ms later.
		  cacheHandler.sendEmptyMessageDelayed(40, 500L);
	  }
	  
	  @Override
	  protected void onDestroy() 
	  {
		  // Read before super.onDestroy, so the same value decides the cleanup below.
		  boolean isFinishing = isFinishing();
		  
	      super.onDestroy();
	     VnoteManager.removeListener(this);
	     
	     // On a non-finishing destroy the cursor, the preference listener and sInstance are left
	     // as they are.
	     if (isFinishing)
	     {
		     cancelCacheMessages();
		     
		     if (adapter != null)
		     {
			     // The cursor is reached through the cache adapter and closed only if it is still
			     // open.
			     Cursor adapterCursor = getCacheAdapter().getCursor();
			     if (adapterCursor != null && !adapterCursor.isClosed())
			    	adapterCursor.close();
		     }
	
		     if (VnoteManager.legacyMode)
		    	 PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		     
		     sInstance = null;
	     }
	   }
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
	     super.onActivityResult(requestCode, resultCode, data);
	     // Request 3: a cancel reattaches to the manager; 4 and 5 queue completion actions; 7
	     // shows dialog 1 only when the result code is 2.
	     if (requestCode == 3)
	     {
	         if (resultCode == RESULT_CANCELED) 
	         {
	        	 DebugLog.logInfo(6, "Upgrade Canceled ");
	        	 VnoteManager.getInstance().attachToManager();
	         }	         
	     }
	     else if (requestCode == 4)
	     {
	    	 app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VMSSETUPDONE", 0, 0);
	     }
	     else if (requestCode == 5)
	     {
	    	 app.permission.WorkMessageHandler.getInstance().enqueueAction("com.lanrerex.app.vnotes.VTTSURVEYDONE", 0, 0);
	     }
	     else if (requestCode == 7)
	     {
	       if ( resultCode == 2) 
	    	   showDialog(1);
	     }
	  }
	  
	  /* *****************************************
	   *    Utility Methods
	   * *****************************************
	   */
  
	  @Override
	  protected void bindAdapter(VnoteCache cache)
	  {
		  // don't create listeners more than once
		  if (adapter == null) 
		  {
			  // Listeners are built only on the first bind; later binds just redraw the existing
			  // adapter, and refreshList nulls adapter to force a rebuild.
			  adapter = new VnoteListAdapter(this, recyclerView);
			  // The cache adapter is mapped before the data source is set and before the adapter
			  // is attached to the recycler view.
			  mapAdapter(getCacheAdapter());
			  // plug in the data source
			  getCacheAdapter().setDataSource(cache);
			  recyclerView.setAdapter(adapter);
			   
			  getCacheAdapter().setSelectionListener(this);
			  getCacheAdapter().setPlaybackListener(this );
			  
			  adapter.setOnItemClickListener(new View.OnClickListener()
			  {
		        @Override 
		        public void onClick(View v) 
		        {
		          // The adapter position is passed to playVnoteAt as is, including -1
		          // (RecyclerView.NO_POSITION) when the view has no position yet.
		          int position = recyclerView.getChildAdapterPosition(v);
		          
		          playVnoteAt(position);
		        }
		      });
			 
			  adapter.setOnItemLongClickListener(new View.OnLongClickListener()
			  {
		        @Override 
		        public boolean onLongClick(View v)
		        {          	 
		          // Returning false while action mode is open leaves selection changes to the
		          // touch listener.
		          if (actionMode != null)
		          {
		        	 return false; //already in action mode
		          }
		          
		          int position = recyclerView.getChildAdapterPosition(v);
		          
					// When no adapter position exists, an Integer view tag is used as the position
					// if one is set.
					if (position == -1)
					{
					 // -1 means this item is bound to the adapter but has not a position yet
					 if (v.getTag() != null && v.getTag() instanceof Integer)
					 {
						 position = (Integer) v.getTag();
					 }				 
					}
					
				  // Playback stops, and any item selected for playback has its pending action
				  // reset to 0 before multi-select starts.
				  stopIfPlaying();
				  if (getCacheAdapter().getSelectedPosition() != -1)
					  getCacheAdapter().setPendingAction(getCacheAdapter().getSelectedPosition(), 0);
				  
				  // Starting action mode calls onCreateActionMode, then the pressed item becomes
				  // the first selection.
				  actionMode = startSupportActionMode(CM_VnoteSaved.this); // activate context CAB menu
				
				  getCacheAdapter().toggleSelection(position);
		          
				  return true;
		        }
		      });
			 
			  adapter.setOnItemTouchListener(new View.OnTouchListener()
			  {
		        @Override 
		        public boolean onTouch(View v, MotionEvent e)
		        {          	 
		          // Outside action mode, touches get normal handling.
		          if (actionMode == null)
		            return false; //standard processing if not in action mode
		          
		          // mustRefresh is true while the list scrolls (set in the scroll listener), so
		          // touches during a fling are not treated as selections.
		          if (mustRefresh)
		        	return false;
		          
		          // Only ACTION_UP or a null event toggles the item; down and move events are
		          // still consumed by returning true.
		          if (e == null || MotionEvent.ACTION_UP == e.getAction())
		          {
		              int position = recyclerView.getChildAdapterPosition(v);
		              
		  			if (position == -1)
		  			{
		  			 // -1 means this item is bound to the adapter but has not a position yet
		  			 if (v.getTag() != null && v.getTag() instanceof Integer)
		  			 {
		  				 position = (Integer) v.getTag();
		  			 }				 
		  			}			                        		          
			          
			          getCacheAdapter().toggleSelection(position);            
			          // Deselecting the last item finishes action mode, which triggers
			          // onDestroyActionMode.
			          if (getCacheAdapter().getSelectedCount() == 0)
			          {
			        	  actionMode.finish();
			          }
		          }          
		          //not standard processing
		          return true;
		        }
		      });
			  
			  
		  } 
		  else
		  {
			  adapter.notifyDataSetChanged();
		  }
	  }

	  @Override 
	  public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
	  {
		  // The previously highlighted row returns to end ellipsis before the new one is styled.
		  if (lastSelectedTag != null)
		  {
			  lastSelectedTag.nameText.setEllipsize(TextUtils.TruncateAt.END);
			  lastSelectedTag = null;
		  }

		  VnoteListAdapter.ItemViewHolder tag = (VnoteListAdapter.ItemViewHolder)v.getTag();
		  VnoteListAdapter.SummaryViewHolder stag = (tag instanceof VnoteListAdapter.SummaryViewHolder) ? (VnoteListAdapter.SummaryViewHolder)tag : null;
		  
		  // A summary row with visible summary text and a non-empty name keeps end ellipsis; any
		  // other row scrolls its name as a marquee.
		  if (stag != null && stag.summaryText.isShown() && !TextUtils.isEmpty((tag).nameText.getText()))
		  {
			  tag.nameText.setEllipsize(TextUtils.TruncateAt.END);
		  }
		  else
		  {
			  tag.nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE); //make marquee run
		  }          
		  
		  lastSelectedTag = tag;
	  }
	
	  @Override 
	  public void onNothingSelected(AdapterView<?> parent)
	  {
		  if (lastSelectedTag != null)
		  {
			  lastSelectedTag.nameText.setEllipsize(TextUtils.TruncateAt.END);
			  lastSelectedTag = null;
		  }
	  }   
	
	  /**
	   * Row whose name was last set to marquee, so it can be reset when the selection moves or
	   * clears.
	   */
	  private VnoteListAdapter.ItemViewHolder lastSelectedTag;
	
	  @Override
	  protected void refreshContent()
	  {
	     DebugLog.logDebug(6, "CM_VnoteSaved.updateAdapter()");
	     
	     // The superclass refresh runs only when storage is available; refreshViews runs in both
	     // cases.
	     if (VnoteHelper.isExternalStorageAvailable())
	     {
	    	 super.refreshContent();
	     }
	     
	     refreshViews();	
	  }	    
	  
	  public void refreshList()
	  {	   	  
		 if (adapter != null)
		 {
		     // Closing the cursor and nulling adapter makes the next bindAdapter create a new
		     // adapter with fresh listeners.
		     Cursor adapterCursor = getCacheAdapter().getCursor();
		     // close cursor
		     if (adapterCursor != null && !adapterCursor.isClosed())
		        adapterCursor.close();
		    	 
		    adapter = null;
		 }
		 // sends new cursor into adapter
	     refreshContent();
	     
	     if (drawer != null)	
	     {
	    	drawer.refreshMenus(); 
	     }
		 
		 // The directory cache is cleared after the content refresh, and refreshOptions then
		 // recounts items.
		 VnoteCache cache = VnoteManager.getVnoteCache(dirId);
		 cache.clear();
		 
		 refreshOptions();
	  }	  
	  
	  @Override
	  protected void reloadData()
	  {
		  if (VnoteHelper.isExternalStorageAvailable())
		  {

			      // The cache is bound before the query, so the adapter exists when the new cursor
			      // is handed over.
			      VnoteCache cache = queryItemCounts();
			      
			      bindAdapter(cache);
			          
				  // The previous cursor is closed and cleared before a new one is queried.
				  if (cursor != null)
				  {
					  if (!cursor.isClosed())
						  cursor.close();
					  cursor = null;
				  }
						  
				  ContentResolver cr = getContentResolver();       
				  String sortBy = SM_VnoteLazyLoadActivity.getSortOrder(dirId);	   
						 	 
				  String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();			
				  String excludeClause = VnotesDbUtils.getExcludedFileTypesClause();			
				
				  // With dirId 5 this yields "dir_id=5 AND _id=record_id AND is_deleted=0 AND "
				  // followed by the intro and excluded-type clauses.
				  String savedSelection = "dir_id=" + dirId +
				          		" AND _id=record_id" +			         
				                " AND is_deleted=0" +
				                " AND " + excludeIntroClause +
				                " AND " + excludeClause;
						  
				  cursor =  cr.query(vnotesMimeJoinExternal, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, savedSelection, null, sortBy);
		  
				  // A null query result leaves the adapter without a cursor change.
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
	  protected void initSearchFragment()
	  {
		super.initSearchFragment();
		
		// recyclerView and layoutManager must be set before bindAdapter, which attaches the
		// adapter to this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		layoutManager = new SM_LinearLayoutManager(getBaseContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setFocusable(true);
		recyclerView.setOnTouchListener(this);
		
	    bannerTextView = (TextView) findViewById(R.id.empty);
	    bannerLayout = (LinearLayout) findViewById(R.id.MessageSection);
	    // refreshOptions below sets the banner text and visibility again from storage state and
	    // item count.
	    if (!VnoteHelper.isExternalStorageAvailable())
	    {
	        bannerLayout.setVisibility(View.GONE);
			bannerTextView.setText(R.string.no_sdcard_in_saved);
	    }
		bannerTextView.setText(R.string.no_messages_sdcard);	    		 

		// Binding here makes adapter non-null for the data observer registered below.
		VnoteCache cache = queryItemCounts();
		      
		bindAdapter(cache);
		
	    refreshOptions();
	    
	    // report the visible range whenever the list scrolls
	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() 
		{
	        @Override
	        public void onScrollStateChanged(RecyclerView view, int newState) {
	            super.onScrollStateChanged(view, newState);
	            // Any non-idle state, whether dragging or settling, sets mustRefresh, which the
	            // item touch listener checks.
	            mustRefresh = newState != RecyclerView.SCROLL_STATE_IDLE;
	        }

	        @Override
	        public void onScrolled(RecyclerView view, int dx, int dy) {
	            super.onScrolled(view, dx, dy);
	      
	            // Reports the first visible position, the visible child count and the total item
	            // count to onScrolled2.
	            int visibleItemCount = recyclerView.getChildCount();                 
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                
                onScrolled2(recyclerView, firstVisibleItem, visibleItemCount, totalItemCount);	               
            }
        });
	    
	    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()  
	    {			
			@Override
			public void onChanged() 
			{
				int visibleItemCount = recyclerView.getChildCount();                 
                int totalItemCount = layoutManager.getItemCount();
                
                // Lists with 0 or 1 items skip the visible-range report on data changes.
                if (totalItemCount <= 1) return;
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                
                onScrolled2(recyclerView, firstVisibleItem, visibleItemCount, totalItemCount);
				super.onChanged();
			}							
		});
	  
        //disable MWI section always
        RelativeLayout mwiSelection = (RelativeLayout)findViewById(R.id.mwiSection);
        mwiSelection.setVisibility(View.GONE);
        
        if (VnoteManager.legacyMode)    
        {                            
	        // Section views are looked up only in legacy mode, one row, title and icon for each of
	        // the SLOT_COUNT slots.
	        this.sectionRows = new RelativeLayout[SLOT_COUNT];
	        this.sectionTitles = new TextView[SLOT_COUNT];
	        this.sectionIcons = new ImageView[SLOT_COUNT]; 
	        
	        for (int i = 0; i < SLOT_COUNT; i++)
	        {
	            // Relies on each slot's ids sitting 3 apart in R starting at the section1 ids, so
	            // slot i=2 reads section1Row + 6.
	            sectionRows[i] = (RelativeLayout)findViewById(R.id.section1Row + i*3);
	            sectionTitles[i] = (TextView)findViewById(R.id.section1Title + i*3);
	            sectionIcons[i] = (ImageView)findViewById(R.id.section1Icon + i*3);            
	        }
        }
        
	  }

  // ActionMode.Callback
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    MenuInflater inflater = mode.getMenuInflater();
     inflater.inflate(R.menu.saved_context_menu, menu);

     VoicemailEventLogger.logFromSource("VVM_MULTI_SELECT", dirId);
     
     // Theme attribute 10 picks the header layout, with check_all_layout as the default.
     int layoutId = VnoteManager.getInstance().resolveThemeAttr(this, 10, R.layout.check_all_layout);

     View titleCheckAll = View.inflate(getApplicationContext(), layoutId, null);
  
     mode.setCustomView(titleCheckAll);
   
     selectedCountView = (TextView)mode.getCustomView().findViewById(R.id.titleCheckAll);
     
     // The count is shown only when items are already selected as the mode opens.
     if (getCacheAdapter().getSelectedCount() > 0)
     {
     	selectedCountView.setText(new StringBuffer().append(getCacheAdapter().getSelectedCount()));
     }
          
     selectAllItem = menu.findItem(R.id.menu_select_all);
     // Keeps select-all as a visible action rather than in the overflow.
     selectAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

     // Auto-play stays paused while selecting; onDestroyActionMode enables it again.
     getCacheAdapter().pauseAutoPlay();
   
     return true;
  }
 
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    // Returning false tells the action mode that the menu was not changed.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
	  // Pending ids are cleared on every action click before the current selection is read.
	  if (pendingVnoteIds != null)
	  {
		  pendingVnoteIds.clear();
	  }
	  
	  List<Integer> selectedIds = getCacheAdapter().getSelectedItemIds();
	  
    switch (item.getItemId()) 
    {
      case R.id.menu_select_all:
			  selectAllItem = item;
			  // Dialog 366 is shown only when selectionMode is off, and the select-all toggle runs
			  // in both cases.
			  if(!selectionMode){
				  dialogManager.showDialog(366);
			  }
			  // reverts actual selection state      
			  toggleSelectAll();
      		return false;	
      case R.id.menu_perma_save_enable:
    	  {
    	  // The selected ids are copied into a new list, then processed with action 3 and flag 1
    	  // (enable) or 0 (disable), tagged "Archive".
    	  ArrayList<Integer> ids = new ArrayList<Integer>();
    	  ids.addAll(selectedIds);
    	  processSelection(getBaseContext(), dirId, 3, 1, ids, "Archive");
          getCacheAdapter().clearSelection();
          
          return true;
    	 }
      case R.id.menu_move: 
    	  showMoveDialog();    	  
    	  return false;
      case R.id.menu_perma_save_disable:
    	  {
	    	  ArrayList<Integer> ids = new ArrayList<Integer>();
	    	  ids.addAll(selectedIds);
	          processSelection(getBaseContext(), dirId, 3, 0, ids, "Archive");
	          getCacheAdapter().clearSelection();
	          
	          return true;
    	  }
      case R.id.menu_delete: 
    	  {
    		  // With nothing selected, delete just closes action mode; otherwise the selection
    		  // goes to onMoveSelected.
    		  if (getCacheAdapter().getSelectedCount() == 0)
    		  {
    			  mode.finish();
    			  return false;
    		  }
    		  
    		  onMoveSelected();
    		  return(true);
    	  }
      default:
    	  {
	          // Unhandled items close action mode only when nothing is selected, and return false
	          // in every case.
	          if (getCacheAdapter().getSelectedCount() == 0 ) 
	          {
	          	 mode.finish();   
	          	 return false; 
	          }
	          return false;
    	  }
     }
  }

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		if (pendingVnoteIds != null)
		{
			pendingVnoteIds.clear();
		}
		
		// Clearing actionMode lets long-clicks start a new mode and returns row touches to normal
		// handling.
		actionMode = null;
		getCacheAdapter().clearSelection();
		getCacheAdapter().enableAutoPlay();
	}
	
	@Override 
	public void onSelectAllChanged(boolean allSelected)
	{
		// The title is updated before the zero check, so the header is current even when the mode
		// is about to close.
		updateSelectionTitle();
      
		if (actionMode != null && getCacheAdapter().getSelectedCount() == 0)
		{
			actionMode.finish();
		}       
		
		// The perma-save menu is updated only when every item becomes selected.
		if(allSelected)
		{
			updatePermaSaveMenu(actionMode, "onAllItemsSelectionStateChanged");
		}

	}

	@Override
	public void onItemSelectionChanged(int position, boolean selected)
	{
		VnoteCache cache = VnoteManager.getVnoteCache(dirId);
		CachedVnoteInfo entry = new CachedVnoteInfo();
		// Loads the cached entry for this position from the current cursor.
		cache.loadPosition(position, cursor, entry, getApplicationContext());
		
		// set the selection flag bit of the entry to the new state
		if (selected)
		{
			// Bit value 4 marks selection: flags 1 becomes 5 when selected, flags 5 stays 5, and
			// deselecting 5 gives 1.
			long flags = entry.getFlags();
			if ((flags & 4L) == 0L)
				entry.setFlags(flags | 4L);
			else
				entry.setFlags(flags | 4L);
		}
		else
		{
			long flags = entry.getFlags();
			if ((flags & 4L) > 0L)
				entry.setFlags(flags - 4L);
			else
				entry.setFlags(flags & ~4L);
		}
		
		if (adapter != null)
		{
			// At exactly one selected item the whole list is redrawn; at any other count only the
			// changed row is.
			if (getCacheAdapter().getSelectedCount() == 1)
				adapter.notifyDataSetChanged();
			else
				adapter.notifyItemChanged(position);
		}
		
		updatePermaSaveMenu(actionMode, "onItemSelectionStateChanged");
		updateSelectionTitle();
	}
  
	  /**
	   * Re-runs onPrepareOptionsMenu so menu items match the new airplane-mode state.
	   */
	  @Override
	  public void onAirplaneModeChanged()
	  {
		  //refresh menu action
		  invalidateOptionsMenu();
	  }

}
