package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.audio2.AudioSwitchHelper;
import app.config2.Switches;
import app.logging.DebugLog;
import media.MediaFileTypes;
import app.permission.ProviderUris;
import com.lanrerex.app.customui.CM_ListView;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_ListForm;
import metrics.VvmAnalytics;
import mms.VnotesDbUtils;
import remoteconfig.RemoteConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A vnote list that binds the visible range lazily through a main-thread handler. It tracks one
 * playing vnote, and after an orientation change it scrolls that vnote back into view.
 */
public abstract class CM_VnoteLazyLoadForm extends CM_ListForm implements AbsListView.OnScrollListener, BaseColumns, VnotePlayer.PlayerCallback, SubscriptionManager2.SubscriptionListener, View.OnTouchListener
{
    /** The first visible position, returned to us by onScroll callback. */
    protected int firstVisible = 0;

    /** The number of visible positions, returned to us by onScroll callback. */
    protected int visibleCount = 0;

    /** The list adapter. */
    protected BaseAdapter adapter2 = null;

    /** The cursor handed to the adapter and the cache when binding. */
    protected Cursor cursor = null;

    /** The directory for which we are displaying vnotes. */
    protected int dirId = 8;

    /** The current orientation, landscape or portrait. */
    protected int orientation = Configuration.ORIENTATION_UNDEFINED;

    /** The position of the 'playing' vnote, 0 when none. */
    protected int playPosition = 0;

    /** The selected vnote, marked read when its playback completes. */
    protected CachedVnoteInfo selection;

    /**
     * A flag whether to scroll to the playing item.
     * This flag is set when the orientation changes while an item is playing and
     * cleared when the currently playing item shows in the viewport again.
     */
    private boolean scrollPending = false;

    /** The playing position to scroll to, when scrollPending is true. */
    private int pendingScroll = -1;

    /** When true, the user is touching or scrolling the list. */
    private boolean scrolling;

    /**
     * Created in onCreate() and nulled in onDestroy(). The lifecycle callbacks in between call it
     * without a null check.
     */
    protected VnotePlayer playbackController = null;

    /** The current playing vnote's offset, always <= maxOffset. */
    protected int offset = 0;

    /** The upper bound for offset. */
    protected int maxOffset = 0;

    /** A flag set when we receive a callback with 'playing'. */
    protected boolean playing = false;

    /** A flag indicating whether the menu is closed. */
    private boolean menuClosed = true;

    /** A flag indicating whether user left for another activity. */
    protected boolean userLeft = false;

    protected boolean loadingFlag = false;

    protected boolean refreshing = false;

    /** Columns queried for the list. */
    public static final String[] PROJECTION =
    {
      _ID, "status", "out_timestamp", "sender_name"
    };

    /** Whether playback is allowed, as determined by updateFromPrefs(). */
    private boolean playbackActive;

    // ***************************************************
    // DEFINITION OF THE LAZY-LOAD HANDLER
    // ***************************************************

    /**
     * A message handler for the ui thread, used to load and refresh vnotes asynchronously.
     */
    protected volatile Handler lazyLoadHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // The load message. arg1 and arg2 carry the first visible position and the visible
            // count from the last onScroll.
            case -4096:
                firstVisible = msg.arg1;
                visibleCount = msg.arg2;
                // A pending scroll is started before binding, and loading goes on afterwards.
                if (pendingScroll >= 0)
                {
                    scrollToSelected();
                    // no return here; we can continue loading if we have to
                }
                if (adapter2 instanceof VnoteListAdapter)
                {
                    VnoteListAdapter vlp = getVnoteAdapter();
                    // bindRange() returns true while more of the range needs binding. The message
                    // then re-posts itself, so loading runs in steps until bindRange() returns
                    // false.
                    if (vlp.bindRange(firstVisible, visibleCount, cursor) == true)
                    {
                        // another load is required
                        sendLoadMessage(firstVisible, visibleCount);

                        // update the view if it exists
                        if (adapter2 != null)
                        {
                            // Redraw only after a step that bound something.
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                // Load messages are never passed to handleOtherMessage().
                return;
            default:
                handleOtherMessage(msg);
            }
        }
    };

    abstract class ActionModeCallback implements AbsListView.MultiChoiceModeListener
    {
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            menuClosed = true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Opening the contextual menu pauses playback. Returning false tells the framework the
            // menu was not changed.
            pausePlaybackIfPlaying();
            menuClosed = false;
            return false;
        }
    }

    // ***************************************************
    // STATIC UTILITY METHODS
    // ***************************************************

    /**
     * Returns the first of the given types that is supported.
     * 
     * @param types - an array of type values
     * @return the first supported type, or 0 if none is supported
     */
    private int findFirstMatchingType(int[] types)
    {
        for (int type : types)
        {
            // The order of types is the preference order. An empty array, or one with no supported
            // type, gives 0.
            if (MediaFileTypes.isSupported(type))
            {
                return type;
            }
        }
        return 0;
    }

    /**
     * Maps the playPosition to a list position.
     * 
     * @return the list position of the playing vnote, or -1
     */
    private int findPlaybackIndex()
    {
        if (adapter2 == null)
        {
            return -1;
        }
        // Only a VnoteListAdapter can map the playing position. Any other adapter gives -1.
        return (adapter2 instanceof VnoteListAdapter) ? VnoteHelper.getStatusValue(this, playPosition, dirId) : -1;
    }

    /**
     * Marks the selected vnote as read, unless it is flagged with 2.
     */
    private void finishPlayback()
    {
        if (selection != null)
        {
            // When flag bit 2 is set, the vnote is not marked read and onPlaybackDone() is not
            // called.
            if ((selection.getFlags() & 2L) > 0L)
            {
                return;
            }

            VnoteHelper.setReadWithId(getBaseContext(), (int)selection.getVnoteId(), selection.getFolder());
            onPlaybackDone();
        }
    }

    /**
     * Gets a sorting order.
     * 
     * @param key - the sort key
     * @return the actual SQL which corresponds to the given key
     */
    public static String sortOrder(int key)
    {
        switch (key)
        {
        case 0:
            return "out_timestamp DESC";

        case 1:
            return "out_timestamp";

        case 2:
            // In SQL, & binds tighter than ==, so this reads (status & 2) == 2. Key 2 puts rows
            // with bit 2 set after the others. Key 3 puts them first. Within each group the newest
            // comes first.
            return "CASE WHEN status & 2==2 THEN 1 ELSE 0 END,out_timestamp DESC";

        case 3:
            return "CASE WHEN status & 2==2 THEN 0 ELSE 1 END,out_timestamp DESC";

        case 4:
            return "sender_mdn ASC, sender_email ASC, out_timestamp DESC";
        }

        // Unknown keys fall back to the newest-first order of key 0.
        return "out_timestamp DESC";
    }

    // ***************************************************
    // GETTERS
    // ***************************************************

    /**
     * Returns a VnoteListAdapter.
     * 
     * @return the VnoteListAdapter
     */
    protected VnoteListAdapter getVnoteAdapter()
    {
        return (VnoteListAdapter)adapter2;
    }

    /**
     * Returns whether we should offer audio playback for the current directory.
     * 
     * @return true if the subscription state allows playback in directory 3
     */
    protected boolean isPlaybackSupported()
    {
        // Playback is offered only in directory 3 with ads enabled, and only in subscription
        // states 2 or 7.
        if (RemoteConfigManager.isAdsEnabled() && dirId == 3)
        {
            int state = VnoteManager.getCachedSubscription().getVttLifecycleState();
            return state == 2 || state == 7;
        }
        return false;
    }

    // ***************************************************
    // MESSAGE HANDLING
    // ***************************************************

    /**
     * Override this to process custom messages.
     * 
     * @param msg the message to be processed
     */
    public void handleOtherMessage(Message msg)
    {
    	// No-op
    }

    /**
     * Returns true if the given item position is checked.
     * 
     * @param position - the position of the item to be checked
     * @return true if the given item position is checked
     */
    public boolean isItemChecked(int position)
    {
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        return checked == null ? false : checked.get(position);
    }

    /**
     * Returns true if the contextual menu is not shown.
     * 
     * @return true if the contextual menu is not shown
     */
    protected boolean isMenuClosed()
    {
        return menuClosed;
    }

    /**
     * Returns true if playback is active.
     * 
     * @return true if playback is active
     */
    protected boolean isPlaybackActive()
    {
        return playbackActive;
    }

    // ***************************************************
    // LIFECYCLE
    // ***************************************************

    /**
     * Loads the vnotes of the current directory into the cache, and allocates the adapter
     * and sets it in the view if there is none yet.
     */
    void loadCursorAdapter(int rowLayout, int dirSort, boolean more)
    {
        VnoteCache cache = VnoteManager.getVnoteCache(dirId);

        String where = buildWhereClause();
        // Do query
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ProviderUris.vnotes, PROJECTION, where, null, sortOrder(dirSort));
        if (cur != null)
        {
            cur.getCount();
            cache.updateIndex(cur);
            // This local cursor is closed once the cache is loaded. It is not the cursor field.
            cur.close();

            // create adapter one time only
            if (adapter2 == null)
            {
                adapter2 = new VnoteListAdapter(this, rowLayout, cache, dirId, more);
                setListAdapter(adapter2);
            }
        }
    }

    /**
     * Opens the playback form for the given vnote, if the media type can be played.
     * 
     * @param id - the vnote ID
     * @param unread - passed on by the caller, not used here
     * @param mediaType - the media type on which the playback will be tried
     */
    protected void openPlaybackForm(int id, boolean unread, int mediaType)
    {
        // Only the listed media types open the playback form. Any other type, including 0 when no
        // type is supported, does nothing.
        switch(mediaType)
        {
        case 1:
        case 2:
        case 11:
        case 12:
        case 18:
        case 20:
        case 21:
        case 22:
        case 29:
        case 30:
            
            Intent intent = new Intent(this, CM_VnotePlaybackForm.class);
            intent.putExtra("vnoteid", id);
            intent.putExtra("vnotedir", dirId);
    	    
        	Map<String, String> params = new HashMap<String, String>();
	        String[] queryFields = new String[] { "vnote_type" };
	        Cursor cs = VnoteHelper.queryVnote(this, dirId, id, queryFields);
	        int vnoteType = 0;
	
	        // get vnote type
	        if (cs != null)
	        {
		        if (cs.moveToFirst())
	            {
	                vnoteType = cs.getInt(0);
	            }
	            cs.close();
	        }
	
	        // A failed or empty query leaves vnoteType 0, which is reported as Voice.
	        if (vnoteType == 8)
	        {
	            params.put("MSG_TYPE", "Avatar");
	        }
	        else if (vnoteType == 256)
	        {
	            params.put("MSG_TYPE", "Vsms");
	        }
	        else
	        {
	            params.put("MSG_TYPE", "Voice");
	        }
	
	        params.put("FROM", VvmAnalytics.getFolderName(dirId));
	        VvmAnalytics.logEventWithParams("VVM_OPEN_MSG", params);
            // The result comes back with request code 7.
            startActivityForResult(intent, 7);
			break;
        }
    }

    /**
     * Pauses playback if the player is playing.
     */
    protected void pausePlaybackIfPlaying()
    {
        if (playbackController != null && playbackController.getState() == 2)
        {
            playbackController.pausePlayback(false, true);
        }
    }

    /**
     * Opens the given vnote with the first supported of its types.
     * 
     * @param vnote - the vnote to open
     * @param trySelected - true if this vnote was selected, as opposed to played
     */
    protected void handleSelection(CachedVnoteInfo vnote, boolean trySelected)
    {
        int[] states;

        // Expects a valid vnote to run play action on.
        if (vnote == null || (states = vnote.getStates()) == null || states.length <= 0)
        {
            return;
        }

        ((CM_ListView)getListView()).setSuppressLayout(true);

        // Stop any current playback and clear currently playing marker
        removeLoadMessages();
        // Pending loads are removed first, so no bind runs against the list while it is left for
        // the playback form.
        stopPlaybackAndReset();

        // Open the item with a viewer
        openPlaybackForm((int)vnote.getVnoteId(), trySelected, findFirstMatchingType(states));
    }

    /**
     * Loads a vnote from the cache and opens it.
     * Called when the user selects a list item.
     * 
     * @param position - the position of the vnote to open
     * @param trySelected - passed on to handleSelection()
     */
    protected void selectAndOpen(int position, boolean trySelected)
    {
        // Position -1 is ignored. After onDestroy() the controller is null, so nothing opens.
        if (adapter2 instanceof VnoteListAdapter && playbackController != null && position != -1)
        {
            CachedVnoteInfo info = new CachedVnoteInfo();
            VnoteCache cache = VnoteManager.getVnoteCache(dirId);
            // The row is filled from the cache at that position into a fresh info object.
            cache.loadPosition(position,cursor,info, this);

            handleSelection(info, trySelected);
        }
    }

    /**
     * Updates whether playback is allowed.
     */
    public void updateFromPrefs()
    {
        playbackActive = VnoteHelper.isPlaybackEnabled();

        // Account permission is checked only when the preferences disallow playback and the
        // directory supports it.
        if (!playbackActive)
        {
            if (isPlaybackSupported())
            {
                playbackActive = VnoteHelper.isSubscriptionActive();
            }
        }

        if (playbackActive)
        {
            setRefreshing(false);
        }

        // Clearing playing here does not refresh the options menu.
        if (!playbackActive)
        {
        	playing = false;
        }
    }

    /**
     * Refreshes a visible item if the item is a vnote that is being played.
     */
    protected void refreshVisibleTag()
    {
        // Nothing is redrawn while the user touches or scrolls the list, or when nothing is
        // playing (playPosition 0).
        if (!scrolling && playPosition != 0)
        {
            int index = findPlaybackIndex();
            // The range is half-open. With firstVisible 10 and visibleCount 5, indexes 10 to 14
            // qualify, and index 12 maps to child 2, since getChildAt() counts from the first
            // visible child.
            if (index >= firstVisible && index < firstVisible + visibleCount)
            {
                // don't do a full notifyDataSetChanged(), it takes forever
                ListView view = getListView();
                for (int i = 0; i < visibleCount; i++)
                {
                    View item = view.getChildAt(i);
                    if (item != null)
                    {
                        ItemViewHolder holder = (ItemViewHolder)item.getTag();
                        if (holder != null)
                        {
                            // Only the playing row is marked for layout. Rows without an
                            // ItemViewHolder tag are skipped.
                            if (i == (index - firstVisible))
                            {
                                item.forceLayout();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSubscriptionRefreshed()
    {
    }

    /**
     * A callback for audio route changes.
     * 
     * @param route - the current audio route
     * @param hasPendingChanges - whether the audio route is up for refresh
     */
    @Override
    public void onAudioRouteChanged(AudioSwitchHelper.AudioRoute route, boolean hasPendingChanges)
    {
        // The menu tracks the audio route only while playing.
        if (playing)
        {
            refreshOptionsMenu();
        }
    }

    /**
     * Removes pending EVT_LOAD_CACHE messages from the lazy-load handler.
     */
    protected void removeLoadMessages()
    {
        if (lazyLoadHandler != null)
        {
            DebugLog.logDebug(Log.ERROR, "removeLazyLoadHandlerMessages: removing EVT_LOAD_CACHE");
            // Only load messages are dropped. Messages for handleOtherMessage() stay queued.
            lazyLoadHandler.removeMessages(-4096);
        }
    }

    /**
     * Requests loading of the given range of list positions through the lazy-load handler.
     * 
     * @param firstPosition - the first list position to compute
     * @param visibleItemCount - the number of items to compute
     */
    public void sendLoadMessage(int firstPosition, int visibleItemCount)
    {
        // immediately stop any load triggers that might be underway
        removeLoadMessages();
        if (CM_App.messageHandler != null)
        {
            // The message only comes from CM_App.messageHandler, but sendMessage() retargets it,
            // so it is delivered to lazyLoadHandler. If CM_App.messageHandler is null, no load is
            // requested at all.
            Message msg = CM_App.messageHandler.obtainMessage();
            msg.what = -4096;
            msg.arg1 = firstPosition;
            msg.arg2 = visibleItemCount;
            lazyLoadHandler.sendMessage(msg);
        }
    }

    /**
     * Update whether we are refreshing.
     * 
     * @param flag - true if we should refresh
     */
    protected void setRefreshing(boolean flag)
    {
        refreshing = flag;
    }

    /**
     * Sets the playback position to 0 and stops the player if it is in state 2 or 3.
     */
    protected void stopPlaybackAndReset()
    {
        if (playbackController != null)
        {
            // The position is cleared only when a controller exists, whatever its state.
            playPosition = 0;
            int state = playbackController.getState();
            switch (state)
            {
            case 2:
            case 3:
                playbackController.stopPlayback();
                break;
            default:
                break;
            }
        }
    }

    // ***************************************************
    // INTERFACE METHODS
    // ***************************************************

    /**
     * Called after the selected vnote has been marked read; subclasses may override.
     */
    protected void onPlaybackDone()
    {
    }

    protected void refreshOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    // ***************************************************
    // LISTENERS
    // ***************************************************

    @Override
    public int getOffset()
    {
    	return offset;
    }
    
    /**
     * Controller callback for state changes
     * 
     * @param state - the state of the playback controller
     */
    @Override
    public void onPlaybackStateChanged(int state)
    {
        DebugLog.logDebug(Log.ERROR, "playbackState " + state);
        switch (state)
        {
        // State 1 also clears the offset and the playing position, so no row shows as playing.
        case 1:
            if (playing)
            {
                playing = false;
                refreshOptionsMenu();
            }
            offset = 0;
            playPosition = 0;
            if (adapter2 != null)
            {
                adapter2.notifyDataSetChanged();
            }
            return;
        case 2:
        	if (!playing)
        	{
        	    playing = true;
        	    refreshOptionsMenu();
	        }
	        refreshVisibleTag();
            return;

        // State 3 is the only state that marks the selection read through finishPlayback(). The
        // selection is cleared afterwards, so it is marked read at most once.
        case 3:
            if (playing)
            {
                playing = false;
                refreshOptionsMenu();
            }

            if (adapter2 != null)
            {
                adapter2.notifyDataSetChanged();
            }

            if (selection != null)
            {
                finishPlayback();
                selection = null;
            }
            return;

        // States 0 and 4 drop the selection without marking it read.
        case 0:
        case 4:
            if (playing)
            {
                playing = false;
                refreshOptionsMenu();
            }
            if (adapter2 != null)
            {
                adapter2.notifyDataSetChanged();
            }
            selection = null;
            return;
        default:
            return;
        }
    }

    @Override
    public void onPlayerError(int track)
    {
        // trigger playback finish activities
        finishPlayback();
    }

    /**
     * Dispatches touch events, swallowing any exception thrown while doing so.
     * 
     * @param ev - the MotionEvent causing the trigger
     * @return the result of the dispatch, or true if it threw
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try
        {
            // Any exception from dispatch is logged, and the touch counts as consumed.
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception e)
        {
            DebugLog.logError(Log.ERROR, e.getMessage());
        }

        // If exception thrown, just 'handle' the touch input here
        return true;
    }

    /**
     * Moves the offset of the currently playing vnote.
     * 
     * @param newOffset - the new offset
     */
    @Override
    public void onOffsetChanged(int newOffset)
    {
        // Only the upper bound is enforced, so negative offsets pass through. With maxOffset
        // 30000, a newOffset of 31000 is stored as 30000.
        offset = newOffset > maxOffset ? maxOffset : newOffset;
        
        // Redraw the item if its a visible item
        refreshVisibleTag();
    }

    /**
     * Re-reads whether playback is allowed and refreshes the list and the options menu.
     * 
     * @param newState
     */
    @Override
    public void onLifecycleChanged(int newState)
    {
        // Playback permission may change with the lifecycle, so rows and the menu are refreshed
        // after re-reading it.
        updateFromPrefs();

        if (adapter2 != null)
        {
            adapter2.notifyDataSetChanged();
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Comparing against the stored orientation ignores configuration changes that keep the
        // orientation. The new orientation is saved before the request so this runs once per
        // change.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            playbackController.handleRequest(4);

            scrollPending = true;
            // -1 makes onScroll compute a new target for the new layout.
            pendingScroll = -1;
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        menuClosed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Seeds the orientation so the first configuration change compares against the real value.
        orientation = getResources().getConfiguration().orientation;

        // The activity is both the context and the callback of the player.
        playbackController = new VnotePlayer(this, this);
    }

    /**
     * Pauses playback and marks the menu as shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        pausePlaybackIfPlaying();
        menuClosed = false;
    }

    /**
     * Return a Dialog object given an id.
     * 
     * @param id The dialog id to create
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return SubscriptionDialogs.getInstance().createDialog(this, id, null);
    }

    /**
     * Releases the playback controller.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            if(playbackController != null)
            {
                // Request 5 goes to the player before it is released. Nulling the field makes the
                // later null checks skip it.
                playbackController.handleRequest(5);
                playbackController.release();
                playbackController = null;
            }
        }
        catch (Exception e)
        {
            DebugLog.logError(Log.ERROR, "Exception thrown in onDestroy(): " + e.getMessage());
        }
    }

    /**
     * Volume keys skip within the playing vnote when playback is active;
     * the back key stops playback.
     * 
     * @param keyCode the key code
     * @param event the key event causing the trigger
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys change the playback volume only when playback is active. The
                // player's result decides whether the key is consumed.
                if (playbackActive && playbackController != null)
                {
                    return playbackController.volumeUp();
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (playbackActive && playbackController != null)
                {
                    return playbackController.volumeDown();
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back stops playback, and then falls through so the normal back handling still
                // runs.
                stopPlaybackAndReset();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        ((CM_ListView)getListView()).setSuppressLayout(true);

        // Matches request 3 in onResume(). Layout stays suppressed while the activity is paused.
        playbackController.handleRequest(2);

        // Unregister for subscription changes
        if (Switches.enabledFlag)
        {
            // Uses the same switch as onResume(), so the listener is added and removed in pairs.
            VnoteManager.getCachedSubscription().removeListener(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ((CM_ListView)getListView()).setSuppressLayout(false);
        playbackController.handleRequest(3);

        playbackController.handleRequest(4);

        // Setup the subscription listener
        if (Switches.enabledFlag)
        {
            VnoteManager.getCachedSubscription().addListener(this);
        }

        // Cleared on every resume. Set again by onUserLeaveHint().
        userLeft = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Restoring the playing row after an orientation change happens only while a vnote is
        // playing, a scroll is pending, and the visible count differs from the last one the
        // handler saw, which means the list has been laid out again.
        if (playPosition != 0)
        {
            if (scrollPending)
            {
                if (visibleCount != visibleItemCount)
                {
                    int index = findPlaybackIndex();
                    if (index >= 0)
                    {
                        // A row sitting exactly on the first or last visible position counts as
                        // out of view too, because it may be only partly shown.
                        if (index <= firstVisibleItem || index >= (firstVisibleItem + visibleItemCount - 1))
                        {
                            view.setFocusable(false);
                            scrolling = true;

                            if (index <= firstVisibleItem)
                            {
                                // The target is one row beyond the playing one, so the row ends up
                                // fully inside the viewport. For example, with first 10, count 6
                                // and index 15, the test 15 >= 10 + 6 - 1 holds and the target
                                // becomes 16.
                                pendingScroll = index - 1;
                            }
                            else
                            {
                                pendingScroll = index + 1;
                            }

                            // Clamp the target to [0, totalItemCount - 1]. In the example above, a
                            // list of 16 items pulls 16 back to 15, and index 0 gives -1, which
                            // becomes 0.
                            if (pendingScroll < 0)
                            {
                                pendingScroll = 0;
                            }
                            else if (pendingScroll > totalItemCount - 1)
                            {
                                pendingScroll = totalItemCount - 1;
                            }
                            // The load message also carries the scroll: the handler sees
                            // pendingScroll >= 0 and calls scrollToSelected(). Returning here
                            // skips the completion check below.
                            sendLoadMessage(firstVisibleItem, visibleItemCount);
                            return;
                        }
                    }
                }
            }
        }

        // The scroll is complete once the target is inside the viewport. This can never match -1,
        // because firstVisibleItem is never negative.
        if (pendingScroll >= firstVisibleItem && pendingScroll <= (firstVisibleItem + visibleItemCount - 1))
        {
            view.setFocusable(true);
            scrolling = false;
            scrollPending = false;
            pendingScroll = -1;
        }
        sendLoadMessage(firstVisibleItem, visibleItemCount);
    }

    /**
     * Called when the scrolling state of the specified view has changed.
     * 
     * @param view view whose scrolling state has changed
     * @param scrollState new scrolling state
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Connect before the start request. onStop() sends its request before disconnecting,
        // mirroring this order.
        playbackController.registerListener();
        playbackController.handleRequest(0);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        playbackController.handleRequest(1);
        playbackController.unregisterListener();
    }

    /**
     * Tracks whether the user is touching the list and cancels a pending scroll.
     * 
     * @param v - the view being touched
     * @param event - the Motion event triggering the input
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: // fall through!
            scrolling = false;
            break;

        // Any action other than up or cancel, including down and move, marks the list as being
        // touched. It also drops a pending automatic scroll, so that scroll cannot fight the user.
        default:
            scrolling = true;
            if (pendingScroll >= 0)
            {
                // cancel pending load
                removeLoadMessages();
                getListView().setFocusable(true);
                scrollPending = false;
                pendingScroll = -1;
            }
            break;
        }

        // The activity's onTouchEvent result decides whether the event is consumed.
        return super.onTouchEvent(event);
    }

    /**
     * Records that the user is leaving this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        userLeft = true;
    }

    /**
     * Shows the vnote that has been selected.
     * 
     * @param list - this list
     * @param view - the item that was clicked
     * @param position - position of the selected item
     * @param id - row id of the selected item
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // Positions outside the adapter's range are ignored.
        final int total = adapter2.getCount();
        if (position >= 0 && position < total)
        {
            selectAndOpen(position, true);
        }
    }

    /**
     * Adds an item to the selection.
     * 
     * @param list - this list
     * @param view - the item that was long clicked
     * @param position - position of item that was long clicked
     * @param id - row id of item that was long clicked
     * @return Return true if the callback consumed the long click, false otherwise.
     */
    @Override
    protected boolean onListItemLongClick(ListView list, View view, final int position, long id)
    {
        // A long click checks the item and always consumes the click.
        getListView().setItemChecked(position, true);
        return true;
    }

    protected String buildWhereClause()
    {
        String clause = VnotesDbUtils.getExcludeIntroClause();
        // Directory 6 keeps every is_deleted value except 2, while the others keep only 0. For
        // dirId 3 the clause starts "dir_id=3 AND is_deleted=0 AND ".
        if(dirId == 6)
        {         
            return "dir_id=" + dirId + " AND is_deleted!=2 AND " + clause;
        }
        else
        {
            return "dir_id=" + dirId + " AND is_deleted=0 AND " + clause;
        }
    }

    // ***************************************************
    // MISCELLANEOUS
    // ***************************************************

    void scrollToSelected()
    {
        // No need for load messages while we scroll
        removeLoadMessages();

        // Called from the handler only when pendingScroll >= 0.
        getListView().smoothScrollToPosition(pendingScroll);

        if (adapter2 != null)
        {
            adapter2.notifyDataSetChanged();
        }
    }

    /** 
     * Holds the views of a list item.
     */
    public final static class ItemViewHolder
    {
        public TextView timeText;
        public TextView subtitleText;
        public TextView titleText;
        public ImageView iconView;
        public RelativeLayout contentLayout;
        public RelativeLayout actionLayout;
        public TextView statusText;
        public int position;
    }
}
