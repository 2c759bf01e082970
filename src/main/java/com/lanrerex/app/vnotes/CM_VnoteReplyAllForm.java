/*
 * Lets the user choose which addresses from a note's recipient string get a reply, then opens the
 * record form for them. onCreate reads the address string, the reply note id and the guid from
 * saved state or intent extras, lists one checkable row per address and checks them all. Ticking a
 * row, the select-all or select-none menu item, and OK all read the list's checked positions.
 * Those positions match, index for index, the parsed recipients vector.
 */
package com.lanrerex.app.vnotes;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.recipients.RecipientAdapter;
import app.logging.DebugLog;
import com.lanrerex.integration.app.CM_ListForm;
import com.albebex.vvm.R;

import java.util.StringTokenizer;
import java.util.Vector;

public class CM_VnoteReplyAllForm extends CM_ListForm implements View.OnClickListener {
	private Button okButton;
	private Button cancelButton;

	private RecipientAdapter recipientAdapter = null;

	/**
	 * Filled by setupAdapter in row order, so onClick can read the address for a checked position
	 * by index.
	 */
	private Vector<CM_VnoteRecipient> recipients = null;

	private String recipientAddress;
	private int replyVnoteId;
    private String replyToGuid;

	private void selectAll() {
		for (int i = 0; i < recipientAdapter.getCount(); i++) {
			getListView().setItemChecked(i, true);
		}

		updateOkButton();
	}

	private void deselectAll() {
		for (int i = 0; i < recipientAdapter.getCount(); i++) {
			getListView().setItemChecked(i, false);
		}

		updateOkButton();
	}

	/**
	 * OK is enabled only while at least one row is checked, so an empty list leaves it disabled.
	 */
	private void updateOkButton() {
		boolean enabled = false;
		ListView lv = getListView();
		SparseBooleanArray checked = lv.getCheckedItemPositions();

		for (int i = 0; i < lv.getCount(); i++) {
			if (checked.get(i)) {
				enabled = true;
				break;
			}
		}

		okButton.setEnabled(enabled);
	}

	/**
	 * Splits on any run of commas and spaces, so "a, b,c" gives three recipients and never an
	 * empty token; a null or empty string gives an empty vector.
	 */
	private Vector<CM_VnoteRecipient> parseRecipients(String recipients) {
		Vector<CM_VnoteRecipient> recipientList = new Vector<CM_VnoteRecipient>();

		if (!TextUtils.isEmpty(recipients)) {
			StringTokenizer st = new StringTokenizer(recipients, ", ");
			while (st.hasMoreTokens()) {
				String number = st.nextToken();
				recipientList.add(VnoteHelper.buildRecipient(number));
			}
		}

		return recipientList;
	}

	/**
	 * Create (if needed) the adapter.
	 */
	private void setupAdapter() {
		// Built once; this also sets the recipients vector that onClick indexes.
		if (recipientAdapter == null) {
			recipients = parseRecipients(recipientAddress);
			recipientAdapter = new RecipientAdapter(getApplicationContext(), recipients,
					R.layout.vnotes_recipients_form_list_item_checked, true, true);
			setListAdapter(recipientAdapter);
		}
	}

	private void setupViews() {
		ListView lv = getListView();

		lv.setFocusable(true);
		// Multiple-choice mode is what makes getCheckedItemPositions keep a state for each row.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// add all the checked items as recipients and pass the recipient
			// list to the record form
			String recipAddresses = "";
			SparseBooleanArray checked = getListView().getCheckedItemPositions();
			for (int i = 0; i < recipientAdapter.getCount(); i++) {
				if (checked.get(i)) {
					recipAddresses = recipAddresses.concat(recipients.get(i).getAddress() + ", ");
				}
			}

			// With rows "x", "y", "z" and rows 0 and 2 checked, the loop builds "x, z, " and this
			// trims it to "x, z".
			if (recipAddresses.endsWith(", ")) {
				recipAddresses = recipAddresses.subSequence(0, recipAddresses.length() - 2).toString();
			}

			// The joined addresses travel under the "reply_to_name" key.
			Intent intent = new Intent(this, CM_VnoteRecordForm.class);
			intent.putExtra("record_form_display_mode", 100);
			intent.putExtra("reply_vnoteid", replyVnoteId);
			intent.putExtra("reply_to_guid", replyToGuid);
			intent.putExtra("reply_to_name", recipAddresses);
			intent.putExtra("auto_record", true);

			startActivity(intent);
			// Finishing here means Back from the record form does not return to this picker.
			finish();
		}
		else if (v == cancelButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setTitle(R.string.title_vnotes_reply_all_form);
		setContentView(R.layout.vnotes_reply_all_form);

		// With no saved state, it falls back to the intent extras, which use the same keys that
		// onSaveInstanceState writes.
		if (icicle == null) {
			Bundle extras = getIntent().getExtras();
			icicle = extras;
		}

		if (icicle != null) {
			recipientAddress = icicle.getString("recip_addr");
			replyVnoteId = icicle.getInt("reply_vnoteid");
			replyToGuid = icicle.getString("reply_to_guid");
		}
		else {
			DebugLog.logError(6, "Could not get extras bundle");
		}

		// Views come first so okButton exists before selectAll calls updateOkButton, and the
		// adapter before selectAll so the row count is known.
		setupViews();
		setupAdapter();
		selectAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Ids 1 and 2 match the single item that onPrepareOptionsMenu adds.
			case 1: // select all
				selectAll();
				break;
			case 2: // deselect all
				deselectAll();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the registration that onResume made, so the manager holds this activity only
		// while it is in the foreground.
		VnoteManager.getInstance().setCurrentActivity(null, 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stays true only when every row is checked, which includes an empty list; the menu then
		// offers select none, otherwise select all.
		boolean currentState = true;
		int count = recipientAdapter.getCount();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();

		for (int i = 0; i < count; i++) {
			if (!checked.get(i)) {
				currentState = false;
				break;
			}
		}

		super.onPrepareOptionsMenu(menu);
		menu.clear();
		if (currentState) { // deselect all
			menu.add(0, 2, 0, R.string.menu_select_none).setIcon(R.drawable.ic_menu_deselect);
		}
		else { // select all
			menu.add(0, 1, 0, R.string.menu_select_all).setIcon(R.drawable.ic_menu_select);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		VnoteManager.getInstance().setCurrentActivity(this, 11);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the three inputs under the keys onCreate reads back.
		outState.putString("recip_addr", recipientAddress);
		outState.putInt("reply_vnoteid", replyVnoteId);
		outState.putString("reply_to_guid", replyToGuid);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// keep track of selection... toggle the OK button state
		updateOkButton();
	}
}
