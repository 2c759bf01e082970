/*
 * Lists the outbox notes (directory 1), reloads the list when service events arrive, and deletes
 * the rows the user checks. onResume reloads the cursor, looks up the IDs of the two activation
 * messages, and creates or refreshes the adapter. onPlaybackDone rebuilds the directory-1 cache
 * index, updates the title, and finishes the screen once the list is empty. A delete goes through
 * several steps: the action-mode callback shows dialog 8, and its Delete button calls
 * scheduleDelete. That method posts message 6 to lazyLoadHandler and shows progress dialog 7.
 * handleOtherMessage then deletes the checked rows but keeps the activation messages and warns
 * about them. The screen registers with VnoteManager in onCreate and unregisters in onDestroy.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.albebex.vvm.R;
import ui.dialog.AlertDialog2;
import ui.dialog.ProgressDialog;
import app.logging.DebugLog;
import mms.ServiceEventListener;
import mms.VnotesDbUtils;
import app.permission.ProviderUris;
import app.device2.DopProvisioner;
import app.audio2.BrandTheme;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public final class CM_VnoteOutbox extends CM_VnoteLazyLoadForm implements ServiceEventListener,
		View.OnClickListener
{
	/**
	 * Delay in milliseconds between confirming a multi-delete and the delete message reaching
	 * handleOtherMessage, passed to sendMessageDelayed.
	 */
	private final static int DELETE_DELAY = 1500;

	/**
	 * Computed once when the class is loaded; it must be declared before OUTBOX_SELECTION, because
	 * static fields initialise in order and it is concatenated there.
	 */
	static String recordFilter = VnotesDbUtils.getExcludeIntroClause();

	/**
	 * Matches non-deleted directory-1 rows where _id equals record_id, excluding file types 1, 2,
	 * 23 and 28 and the intro filter; refreshCursor builds its own clause, which does not exclude
	 * type 1.
	 */
	public static final String OUTBOX_SELECTION = "dir_id=1 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted=0 AND "
			+ CM_VnoteOutbox.recordFilter;

	/******************************************************************************************
	 * Instance Variables
	 ******************************************************************************************/

	ActionMode actionMode;

	/**
	 * Set by the action-mode callback when selection mode starts; shows the number of checked
	 * rows.
	 */
	TextView checkAllTitle;

	/**
	 * _id of the outbox message addressed to the carrier activation address, or -1 if there is
	 * none; re-read on every resume and never deleted by the multi-delete.
	 */
	private int provisionId;

	/**
	 * Same as provisionId, but for the activation address used by findProvisionMessageId(true).
	 */
	private int avatarProvisionId;

	/**
	 * Row deleted by dialog 3; it is kept across recreation under "vnote_id_to_delete".
	 */
	private int vnoteIdToDelete = 0;

	/**
	 * Loaded from VnoteManager in onCreate and refreshCursor, then passed to every query as its
	 * sort order.
	 */
	private int sortOrder = 0;

	/******************************************************************************************
	 * Methods
	 ******************************************************************************************/

	public static Vector<String> splitRecipients(String recipients, String ccs)
	{
		// Joins the comma-separated recipients and CCs into one vector, recipients first.
		// StringTokenizer skips empty tokens and does not trim them, so "a,,b" and "c" give [a, b,
		// c] and "a, b" keeps the space in " b". Null or "" adds nothing.
		Vector<String> recipientVector = new Vector<String>();
		if(recipients != null && !recipients.equals(""))
		{
			StringTokenizer st = new StringTokenizer(recipients, ",");

			while(st.hasMoreTokens())
				recipientVector.add(st.nextToken());
		}

		if(ccs != null && !ccs.equals(""))
		{
			StringTokenizer st = new StringTokenizer(ccs, ",");

			while(st.hasMoreTokens())
				recipientVector.add(st.nextToken());
		}

		return recipientVector;
	}

	private void scheduleDelete()
	{
		stopPlaybackAndReset();

		// The checked items are deleted after a delay while the progress dialog is shown.
		Message msg = Message.obtain();
		msg.what = 6;
		// Holds the last adapter index, for example 4 when there are five rows.
		msg.arg1 = adapter2.getCount() - 1;
		// The delete runs later, in handleOtherMessage under what == 6, while progress dialog 7
		// stays on screen.
		lazyLoadHandler.sendMessageDelayed(msg, DELETE_DELAY);
		showDialog(7);
	}

	private int findProvisionMessageId(boolean isAnimates)
	{
		// Returns the _id of the first non-deleted directory-1 row whose recipient_emails equals
		// one of two activation addresses, or -1 if no row matches. The address is placed inside a
		// double-quoted SQL literal.
		int provisionMessageId = -1;

		String projection[] = {"recipient_emails", "_id"};

		String selectionProvision = new String("dir_id=1 AND recipient_emails=\"");

		if(isAnimates)
		{
			DebugLog.logInfo(6, "VANIME-385:: CM_VnoteOutbox:: getProvisionMessageId() -- ANIMATES");
			selectionProvision += "activate@animates.example";
		}
		else
		{
			DebugLog.logInfo(6, "VANIME-385:: CM_VnoteOutbox:: getProvisionMessageId() -- VVM");
			selectionProvision += "activate@carrier.example";
		}

		selectionProvision += "\" AND is_deleted=0 AND " + VnotesDbUtils.getExcludeIntroClause();

		DebugLog.logDebug(6, "getProvisionMessageId query started");
		// managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
		Cursor cursor = managedQuery(ProviderUris.vnotes, projection, selectionProvision, null, null);
		DebugLog.logDebug(6, "getProvisionMessageId query ended");

		if(cursor != null && cursor.moveToFirst())
		{
			// Index 1 is _id, because the projection lists recipient_emails first.
			provisionMessageId = cursor.getInt(1);
		}

		return provisionMessageId;
	}

	@Override
	public void handleOtherMessage(Message msg)
	{
		// Only the delayed delete posted by scheduleDelete is handled; any other code is ignored.
		if(msg.what == 6)
		{
			SparseBooleanArray list = getListView().getCheckedItemPositions();

			int idx = 0;
			List<Integer> keys = new Vector<Integer>();
			boolean isProvisionSelected = false;
			boolean isAvatarProvisionSelected = false;

			// Walks every adapter position; SparseBooleanArray.get returns false for positions
			// never checked.
			for(idx = 0; idx < adapter2.getCount(); idx++)
			{
				if(list.get(idx))
				{
					int currentId = (int) adapter2.getItemId(idx);

					// Activation messages are never added to the delete list; the code only
					// records that they were selected.
					if(currentId != provisionId && currentId != avatarProvisionId)
					{
						keys.add(currentId);
					}
					else
					{
						if(provisionId == currentId)
						{
							isProvisionSelected = true;
						}

						if(avatarProvisionId == currentId)
						{
							isAvatarProvisionSelected = true;
						}
					}
				}
			}

			// Picks one warning: 12 when both activation messages are checked, 9 or 11 when one
			// is. Each dialog's OK button unchecks those rows.
			if(isProvisionSelected && isAvatarProvisionSelected)
			{
				showDialog(12);
			}
			else if(isProvisionSelected)
			{
				showDialog(9);
			}
			else if(isAvatarProvisionSelected)
			{
				showDialog(11);
			}

			// When only activation messages were checked, nothing is deleted and the progress
			// dialog is closed; action mode stays open so the user can still act on the selection.
			if(keys.isEmpty())
			{
				removeDialog(7);
				return;
			}

			// Example: three rows checked, one of them provisionId, gives two keys, dialog 9, and
			// a count of 2 for the plural message.
			int count = VnoteHelper.deleteVnotes(getApplicationContext(), 1, keys);

			String message;
			removeDialog(7);
			message = String.format(VnoteManager.getQuantityString(getApplicationContext(),
					R.plurals.dialog_message_delete_done, count), count);
			VnoteHelper.showNotice(getBaseContext(), message);

			// Reloads the list; this may finish the screen if no rows remain.
			onPlaybackDone();

			if(actionMode != null)
			{
				actionMode.finish();
			}
		}
	}

	@Override
	protected void onPlaybackDone()
	{
		// Rebuilds the directory-1 cache index from a fresh query using buildWhereClause and the
		// current sort order. The query cursor is closed right after the index update.
		VnoteCache cache = VnoteManager.getVnoteCache(1);
		Cursor adapterCursor = getContentResolver().query(ProviderUris.vnotes, CM_VnoteLazyLoadForm.PROJECTION,
				buildWhereClause(), null, CM_VnoteLazyLoadForm.sortOrder(sortOrder));
		if(adapterCursor != null)
		{
			cache.updateIndex(adapterCursor);
			adapterCursor.close();
			// The adapter is created on first use and refreshed after that.
			if(adapter2 == null)
			{
				adapter2 = new VnoteListAdapter(this, R.layout.vnotes_inbox_list_item, cache,
						1, false);

				setListAdapter(adapter2);
			}
			else
			{
				adapter2.notifyDataSetChanged();
			}
		}

		refreshCursor();

		// Title is the list count, then the unsent_title string, plus "s" when the adapter holds
		// more than one row; for example, 3 rows add the "s".
		setTitle(getListView().getCount() + " " + getResources().getString(R.string.unsent_title)
				+ (adapter2.getCount() > 1 ? "s" : ""));

		invalidateOptionsMenu();

		// An empty outbox closes the screen.
		if(adapter2.getCount() <= 0)
		{
			finish();
		}
	}

	@Override
	public void onEnabledChanged(boolean isPlaying)
	{
	}

	/**
	 * Refresh cursor
	 */
	void refreshCursor()
	{
		final int newOrder = VnoteManager.getSortOrder();
		// Picks up a sort order changed elsewhere since the last load.
		if(newOrder != sortOrder)
		{
			sortOrder = newOrder;
		}
		loadCursorAdapter(R.layout.vnotes_inbox_list_item, sortOrder, false);
		// The previous cursor is closed before it is replaced.
		if(cursor != null)
		{
			if(!cursor.isClosed())
			{
				cursor.close();
			}
			cursor = null;
		}
		final ContentResolver resolver = getContentResolver();
		final String excludeFilter = VnotesDbUtils.getExcludeIntroClause();
		// dirId is set to 1 in onCreate, so this joins directory-1 rows and excludes file types 2,
		// 23 and 28, deleted rows and the intro filter.
		final String vwhere = "dir_id=" + dirId
				+ " AND _id=record_id AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted=0 AND "
				+ excludeFilter;
 
		// The new cursor is passed to the adapter, which is then re-enabled.
		cursor = resolver.query(ProviderUris.vnotesMimeJoin, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION,
				vwhere, null, sortOrder(sortOrder));
		int count = 0;

		if(cursor != null)
		{
			count = cursor.getCount();
			getVnoteAdapter().setCursor(cursor);
			getVnoteAdapter().reloadInterval();
			getVnoteAdapter().setEnabled(true);
		}

		DebugLog.logDebug(6, "number of messages" + count);
	}

	@Override
	public boolean onServiceEvent(int eventCode, long dirId, long recordId, Object data)
	{
		boolean retValue = false;

		// Events 100 and 101 reload the list only for directory 1 (100 also needs non-null data)
		// and return true. Events 117 and 118 reload for any directory but return false.
		switch(eventCode)
		{
		case 101:
			if(dirId == 1)
			{
				onPlaybackDone();
				retValue = true;
			}
			break;
		case 117:
		case 118:
			onPlaybackDone();
			break;
		case 100:
			if(dirId == 1 && data != null)
			{
				DebugLog.logInfo(6, "NEW VNOTE: " + recordId);
				onPlaybackDone();
				retValue = true;
			}
			break;
		default:
			break;
		}
		return retValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 7 returning result code 2 shows the playback-prepare error dialog.
		if(requestCode == 7 && resultCode == 2)
		{
			showDialog(5);
		}
	}

	@Override
	public void onBackPressed()
	{
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The sort order and theme are set before super.onCreate, because Android needs the theme
		// in place before views are created.
		sortOrder = VnoteManager.getSortOrder();
		VnoteHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vnotes_outbox_form);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
		setSupportActionBar(toolbar);

		// Used by refreshCursor's selection.
		dirId = 1;

		ListView listView = getListView();

		listView.setFocusable(true);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnScrollListener(this);
		listView.setFastScrollEnabled(false);
		listView.setOnTouchListener(this);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
		mlp.setMargins(0, 0, 0, 0);
		// Long-press starts multi-select; the callback keeps actionMode and checkAllTitle up to
		// date.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new OutboxActionModeCallback(this, listView));

		setTitle(getListView().getCount() + " " + getResources().getString(R.string.unsent_title)
				+ (getListView().getCount() > 1 ? "s" : ""));

		// Balanced by removeListener in onDestroy.
		VnoteManager.addListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// showDialog caches each dialog by ID, so text that depends on the current state is set in
		// onPrepareDialog.
		switch(id)
		{
		case 2:
			dialog = new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_attention).setMessage(
					R.string.dialog_message_one_or_more_msgs_locked).setPositiveButton(
					R.string.dialog_button_delete, null).create();
			break;
		case 3:
			dialog = new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_delete).setMessage(
					R.string.dialog_message_delete_unsent).setPositiveButton(R.string.dialog_button_delete,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							stopPlaybackAndReset();
							// Deletes the row in vnoteIdToDelete and reloads only if the delete
							// reports success.
							if(VnoteHelper.deleteVnoteWithId(getApplicationContext(), vnoteIdToDelete, 1))
							{
								onPlaybackDone();
							}
						}
					}).setNegativeButton(R.string.dialog_button_cancel, null).create();
			break;
		case 4:
			dialog = new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_outbox_finished).setMessage(
					R.string.dialog_message_outbox_finished).setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).create();

			// Closing the dialog in any way finishes the screen, not only pressing OK.
			dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							finish();
						}
					});

			break;
		case 7:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle(getString(R.string.dialog_title_multi_delete));
			pd.setIndeterminate(true);
			// Returning true consumes every key, including Back, so the progress dialog cannot be
			// dismissed while the delete is pending.
			pd.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					return true;
				}
			});

			dialog = pd;
			break;

		case 8:
			// The count here applies only when the dialog is first created; onPrepareDialog
			// refreshes it for later shows.
			dialog = new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_delete).setMessage(
					VnoteManager.getQuantityString(this, R.plurals.dialog_message_delete_outbox, listView.getCheckedItemCount())).setPositiveButton(
					R.string.dialog_button_delete, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							scheduleDelete();
						}
					}).setNegativeButton(R.string.dialog_button_cancel, null).create();
			break;
			
		case 5:
			dialog = new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_attention).setMessage(
					R.string.dialog_message_vnote_error_playback_prepare_error).setPositiveButton(
					R.string.dialog_button_ok, null).create();
		    break;
		    
		case 11:
			dialog = new AlertDialog2.Builder(this).setTitle(getString(R.string.dialog_title_attention)).setMessage(
					getString(R.string.dialog_dont_delete_avatar_provision_body)).setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(adapter2 != null)
                    {
                        for(int index = 0; index < adapter2.getCount(); index++)
                        {
                            int currentId = (int) adapter2.getItemId(index);
        
                            // Stops at the first row matching avatarProvisionId.
                            if(currentId == avatarProvisionId)
                            {
                                getListView().setItemChecked(index, false);
                                break;
                            }
                        }
                    }
                }
            }).create();

			break;
		
		case 12:
		    dialog = new AlertDialog2.Builder(this).setTitle(getString(R.string.dialog_title_attention)).setMessage(
                    getString(R.string.dialog_dont_delete_provision_and_avatar_provision_body)).setPositiveButton(R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(adapter2 != null)
                            {
                                // Counts matches so the loop stops once both activation rows are
                                // unchecked.
                                int counter = 0;
                                for(int index = 0; index < adapter2.getCount(); index++)
                                {
                                    int currentId = (int) adapter2.getItemId(index);
                
                                    if(currentId == provisionId)
                                    {
                                        getListView().setItemChecked(index, false);
                                        counter++;
                                    }
                                    
                                    currentId = (int) adapter2.getItemId(index);
                                    
                                    if(currentId == avatarProvisionId)
                                    {
                                        getListView().setItemChecked(index, false);
                                        counter++;
                                    }
                                    if(counter == 2)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }).create();

            break;
		
		case 9:
		    dialog = new AlertDialog2.Builder(this).setTitle(getString(R.string.dialog_title_attention)).setMessage(
                    getString(R.string.dialog_dont_delete_provision_body)).setPositiveButton(R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(adapter2 != null)
                            {
                                for(int index = 0; index < adapter2.getCount(); index++)
                                {
                                    int currentId = (int) adapter2.getItemId(index);
                
                                    if(currentId == provisionId)
                                    {
                                        getListView().setItemChecked(index, false);
                                        break;
                                    }
                                }
                            }
                        }
                    }).create();

            break;

		
		default:
		    // Any other ID is left to SubscriptionDialogs.
		    dialog = SubscriptionDialogs.getInstance().createDialog(this, id, null);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retval = true;
		
		// The outbox menu is inflated only when DopProvisioner reports that no activation is
		// needed.
		if(! DopProvisioner.needsActivation(VnoteManager.getAppContext()))
		{
			MenuInflater mf = getMenuInflater();
			mf.inflate(R.menu.outbox_menu, menu);
		}
		return retval;
	}

	@Override
	protected void onDestroy()
	{
		// The adapter's cursor is closed both when the activity is finishing and when it is
		// being recreated.
		super.onDestroy();
		// Pending load messages are dropped before the adapter's cursor is closed.
		removeLoadMessages();

		if(adapter2 != null)
		{
			Cursor cursor = getVnoteAdapter().getCursor();
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		VnoteManager.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The superclass gets the first chance; the method always returns true, even for unknown
		// items.
		if(super.onOptionsItemSelected(menuItem))
			return true;

		switch(menuItem.getItemId())
		{
		case android.R.id.home:
		    onBackPressed();
		    break;
		case R.id.menu_retry_send_outbox:
		    app.permission.WorkMessageHandler.getInstance().retrySend();
		    break;
		case R.id.menu_seacrh_outbox:
		    onSearchRequested();
		    break;
		case R.id.menu_settings_outbox:
		    VnoteHelper.startSettingsForm(this);
		    break;
		case R.id.action_help:
		    VnoteHelper.startHelpForm(this);
            break;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancels pending loads and clears the current-activity registration that onResume sets
		// with code 4.
		removeLoadMessages();

		VnoteManager.getInstance().setCurrentActivity(null, 0);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		// The checked count is read each time a dialog is shown, so dialog 8 states the current
		// number.
		int count = getListView().getCheckedItemCount();

		switch(id)
		{
		case 8:
			((AlertDialog2) dialog).setMessage(VnoteManager.getQuantityString(this,
					R.plurals.dialog_message_delete_outbox, count));
			break;

		case 7:
			((ProgressDialog) dialog).setMessage(getString(R.string.dialog_deleting_messages));
			break;
		default:
		    SubscriptionDialogs.getInstance().prepareDialog(this, id, dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean retval = true;
		
		if(! DopProvisioner.needsActivation(VnoteManager.getAppContext()))
		{
			// Without an adapter, the count comes from the database instead.
			int count = adapter2 != null ? adapter2.getCount() : VnoteHelper.countVnotesInDir(
					this, 1);
			if(count <= 0)
			{
				menu.removeItem(R.id.menu_retry_send_outbox);
				menu.removeItem(R.id.menu_seacrh_outbox);
			}

			// Retry and search are hidden while playback is active.
			if(playing && playbackController != null)
			{
				menu.removeItem(R.id.menu_retry_send_outbox);
				menu.removeItem(R.id.menu_seacrh_outbox);
			}
		}
		
		return retval;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		vnoteIdToDelete = savedInstanceState.getInt("vnote_id_to_delete");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		VnoteManager.getInstance().setCurrentActivity(this, 4);

		// The cursor is reloaded before the adapter is created or re-bound to it.
		refreshCursor();

		// Activation IDs are looked up on every resume, so the delete filter follows any new
		// activation message.
		provisionId = findProvisionMessageId(false);
		avatarProvisionId = findProvisionMessageId(true);

		if(adapter2 == null)
		{
			adapter2 = new VnoteListAdapter(this, R.layout.vnotes_inbox_list_item, VnoteManager.getVnoteCache(
					1), 1, false);

			setListAdapter(adapter2);
		}
		else
		{
			getVnoteAdapter().setCursor(cursor);
			adapter2.notifyDataSetChanged();
		}

		setTitle(getListView().getCount() + " " + getResources().getString(R.string.unsent_title)
				+ (getListView().getCount() > 1 ? "s" : ""));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("vnote_id_to_delete", vnoteIdToDelete);
	}

	@Override
	public boolean onSearchRequested()
	{
		boolean retval = true;

		// Search is refused only when an adapter exists and is empty. Otherwise folder 1 is
		// selected first, so the search covers the outbox.
		if(adapter2 != null && adapter2.getCount() < 1)
		{
			retval = false;
		}
		else
		{
			VnoteManager.getInstance().setFolderSelection(1);
			return super.onSearchRequested();
		}

		return retval;
	}
}
