package com.lanrerex.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.lanrerex.app.vnotes.CachedVnoteInfo;
import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

import ui.dialog.ProgressDialog;
import app.logging.DebugLog;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************************************************
 * Handles actions on the vnotes selected by the user: marking them read or unread and perma save.
 *****************************************************************************************************/
public abstract class SM_VnotesFeaturesActivity extends SM_VnotesPlaybackActivity

{
	/**
	 *  Progress dialog shown while a selection is being processed
	 *
	  */
	protected static ProgressDialog progressDialog;


	/**
	 * Used to determine if a given status exists for a selected vnote
	 * @param status  - false = not saved, true = perma saved
	 * @return
	 */
	private boolean hasSelectedWithStatus(boolean status) {

		// Read status 1 matches true and 0 matches false. Ids without cached info are skipped, and
		// an empty selection returns false.
		List<Integer> list_ids = getCacheAdapter().getSelectedItemIds();
		for (int i : list_ids) {

			CachedVnoteInfo info = getCacheAdapter().getVnoteInfo(i);
			if (info != null && info.getReadStatus() == ((status) ? 1: 0)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Used to update the menu items corresponding to an action mode for VnoteInbox or VnoteCategory
	 * @return true if all the list items checked have status 1, false otherwise
	 */
	public boolean areAllSelectedRead() {

		// Ids without cached info are skipped, so an empty selection, or one with only stale ids,
		// returns true.
		List<Integer> list_ids = getCacheAdapter().getSelectedItemIds();

		for (int i : list_ids) {

			CachedVnoteInfo info = getCacheAdapter().getVnoteInfo(i);
			if (info != null && info.getReadStatus() != 1) {

				//there's a case where a vnote hasn't been saved, abort
				return false;
			}
		}
		return true;
	}



	/**
	 * Used to process a list of ids selected by the user
	 * @param action
	 * @param mode 1=mark as read 2=mark as unread 3=perma save)
	 * @param selected_ids
	 * @param categoryName
	 */
	protected void processSelection(Context context, int action, int mode, int selected_ids, List<Integer> list, String categoryName){
		processSelectionWithReadIds(context, action, mode, selected_ids, list, null, categoryName);

	}

	/**
	 * Used to process a list of ids selected by the user
	 * @param action
	 * @param mode 1=mark as read 2=mark as unread 3=perma save)
	 * @param selected_ids
	 * @param list
	 * @param categoryName
	 */
	protected void processSelectionWithReadIds(Context context, int action, int mode, int selected_ids, List<Integer> list, final List<Integer> read_ids_per_category, String categoryName){
		// The order of list_object is fixed: messages, read ids (null when called through
		// processSelection), category name, then selected_ids as an Integer. arg1 carries the mode
		// and arg2 carries the action.
		Message msg = Message.obtain();
		msg.what = 30;

		List<Object> list_object = new ArrayList<Object>();
		list_object.add(list); //list containing all the messages
		list_object.add(read_ids_per_category); //list containing all the messages read

		list_object.add(categoryName);
		list_object.add(selected_ids);
		msg.obj = list_object;

		msg.arg1 = mode;
		msg.arg2 = action;

		String strQuantityMessage = "";
		// Any other mode leaves the dialog text empty, but the dialog and message are still sent.
		switch(mode){
			case 1: //we're marking vnotes as read
				strQuantityMessage = VnoteManager.getQuantityString(SM_VnotesFeaturesActivity.this, R.plurals.dialog_message_mark_vnotes_read, list.size());
				break;
			case 2: //we're marking items as unread
				strQuantityMessage = VnoteManager.getQuantityString(context, R.plurals.dialog_message_mark_vnotes_unread, list.size());
				break;

			case 3: //perma-save the vnotes
				// In mode 3, selected_ids acts as a flag: 1 enables perma save and any other value
				// disables it.
				strQuantityMessage = (selected_ids==1)? getString(R.string.perma_save_enabling): getString(R.string.perma_save_disabling);
				break;
		}

		showProgressDialog(strQuantityMessage);
		// The 250 ms delay lets the dialog appear before the handler gets the message.
		cacheHandler.sendMessageDelayed(msg, 250);
	}

	/**
	 * Used to display a progress dialog while the selection is processed
	 * @param strMessage
	 */
	protected void showProgressDialog(String strMessage)
	{
		// Overwrites the static reference without dismissing an earlier dialog, and onPause
		// dismisses only the latest one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.dialog_title_please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(strMessage);

		progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is consumed on key up, so back never cancels the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					//consume the back key
					return true;
				}

				return false;
			}
		});

		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Updates the visibility of the perma save menu items of the action mode
	 * @param actionMode the current action mode
	 * @param logTag prefix for the log messages
	 */
	protected synchronized void updatePermaSaveMenu(ActionMode actionMode, String logTag)
	{
		if (actionMode != null) {
			MenuItem enableItem = actionMode.getMenu().findItem(R.id.menu_perma_save_enable);
			MenuItem disableItem = actionMode.getMenu().findItem(R.id.menu_perma_save_disable);
			if (enableItem != null && disableItem != null) {
				// These only log. The menu visibility is decided by the task below.
				if (hasSelectedWithStatus(true)) {
					DebugLog.logDebug(6, logTag + " Perma Save detected, disable visible");
				}
				if (hasSelectedWithStatus(false)) {
					DebugLog.logDebug(6, logTag + " Perma Save not detected, enable visible");
				}
				new PermaSaveStateTask(enableItem, disableItem).execute();
				// Both items are flagged before the task result arrives. onPostExecute then sets
				// which ones are visible.
				enableItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				disableItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}



	/**
	 * Asynchronous task to check which perma save menu items should be visible.
	 *
	 * <p>Assumes the member list of integers holds a list of message ids</p>
	 */
	private class PermaSaveStateTask extends AsyncTask<Void, Void, Void> {
		MenuItem enableItem, disableItem;
		List<Integer> messageIds;
		boolean hasPermaSave = false;
		boolean hasNoPermaSave = false;

		/**
		 *
		 * @param enableMenuItem actionbar perma save enable button
		 * @param disableMenuItem actionbar perma save disable button
		 */
		public PermaSaveStateTask(MenuItem enableMenuItem, MenuItem disableMenuItem)
		{
			enableItem = enableMenuItem;
			disableItem = disableMenuItem;
			// The ids are taken when the task is built, so later selection changes are not seen.
			messageIds = getCacheAdapter().getSelectedItemIds();
		}

		@Override
		protected Void doInBackground(Void... args) {

			for (int i = 0; i < messageIds.size(); i++) {

				//id may be null, skip it
				if (messageIds.get(i) != null) {

					CachedVnoteInfo info = getCacheAdapter().getVnoteInfo(messageIds.get(i));
					//if the item still exists
					if (info != null) {

						if (!hasPermaSave && info.getReadStatus() == 1) {
							hasPermaSave = true;
						}
						if (!hasNoPermaSave && info.getReadStatus() == 0) {
							hasNoPermaSave = true;
						}

						//we found a permaSaved and a non-permaSaved item
						if (hasPermaSave && hasNoPermaSave) {
							return null;
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			//found both perma and non-perma saved vnote
			if (hasPermaSave && hasNoPermaSave){
				disableItem.setVisible(true);
				enableItem.setVisible(true);
			}
			//we didn't find a non-permaSaved item, so just show the disable button
			else if (hasPermaSave) {

				disableItem.setVisible(true);
				enableItem.setVisible(false);
			}
			//we didn't find a permaSaved item, so just show the enable button
			else if(hasNoPermaSave){
				disableItem.setVisible(false);
				enableItem.setVisible(true);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		//the progress dialog may be left open
		if(progressDialog!=null&&progressDialog.isShowing()) {
			// Dismissed on pause so no dialog is left over a paused activity.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
