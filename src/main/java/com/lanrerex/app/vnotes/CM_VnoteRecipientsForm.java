/*
 * Shows the sender and recipient addresses of one note, identified by an ID and directory taken
 * from saved state or intent extras. onCreate binds the list to a RecipientAdapter built on the
 * recipients vector. Each onResume clears and refills that vector from the note cache, or from the
 * stored record when the cache has no entry. It then sorts the vector by name and notifies the
 * adapter. The OK button finishes the form.
 */
package com.lanrerex.app.vnotes;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.recipients.RecipientAdapter;
import com.lanrerex.integration.app.CM_ListForm;
import com.albebex.vvm.R;
import mms.VnoteInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import app.logging.DebugLog;

/**
 * Displays recipients for a particular Vnote.
 *
 */
public class CM_VnoteRecipientsForm extends CM_ListForm implements View.OnClickListener,
		View.OnCreateContextMenuListener
{
	private Button okButton;

	/**
	 * loadRecipients clears and refills this same vector and never reassigns it, because the
	 * adapter was built on it.
	 */
	private Vector<CM_VnoteRecipient> recipients;

	private CM_VnoteRecipientsForm.RecipientComparator recipientComparator;

	private RecipientAdapter recipientsAdapter = null;

	/**
	 * Both ID fields stay 0 when neither saved state nor intent extras supply them.
	 */
	private int vnoteId = 0;

	private int vnoteDir = 0;

	/**
	 * Loads the senders and recipients of the vnote into the list.
	 * 
	 */
	private void loadRecipients()
	{
		// Cleared first so that repeated resumes do not add the same addresses twice.
		recipients.clear();
		CachedVnoteInfo vnote = VnoteManager.getVnoteCache(vnoteDir).getItemById(vnoteId);
		String recips, senders;
		if(vnote != null)
		{
			recips = vnote.getRecipientId();
			senders = vnote.getSenderId();
		}
		else
		{
			// Not in the cache, load the record
			VnoteInfo vi = VnoteHelper.loadVnoteRecord(this, vnoteDir, vnoteId);
			if(vi != null)
			{
				recips = vi.getRecipientEmails();
				senders = vi.getRecipientMdns();
			}
			else
			{
				DebugLog.logError(6, "No Vnote Info was found for ID: " + vnoteId);
				recips = "";
				senders = "";
			}
		}
		if(senders.length() > 0)
		{
			// The delimiters are comma and space, so "a, b" gives two tokens. Senders are added
			// before recipients, but the sort below reorders both.
			StringTokenizer st = new StringTokenizer(senders, ", ");

			while(st.hasMoreTokens())
			{
				CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(st.nextToken());
				recipients.add(recipient);
			}
		}
		if(recips.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(recips, ", ");

			while(st.hasMoreTokens())
			{
				CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(st.nextToken());
				recipients.add(recipient);
			}
		}
		// Needs recipientComparator, which onCreate sets before any onResume.
		Collections.sort(recipients, recipientComparator);
		if(recipientsAdapter != null)
		{
			recipientsAdapter.notifyDataSetInvalidated();
			recipientsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * OnClick callback method.
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view)
	{
		if(view == okButton)
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_vnotes_recipients_form);

		setContentView(R.layout.vnotes_recipients_form);

		// Saved state takes priority over the intent extras.
		Bundle bundle = savedInstanceState;
		if(bundle == null)
		{
			bundle = getIntent().getExtras();
		}
		if(bundle != null)
		{
			vnoteId = bundle.getInt("vnote_id");
			vnoteDir = bundle.getInt("vnote_dir");
		}
		else
		{
			DebugLog.logInfo(6, "Could not get extras bundle");
		}

		// Setup form input
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(this);

		if(recipients == null)
		{
			recipients = new Vector<CM_VnoteRecipient>();
		}
		if(recipientsAdapter == null)
		{
			recipientsAdapter = new RecipientAdapter(getApplicationContext(), recipients,
					R.layout.vnotes_recipients_form_list_item, true, false);
		}
		recipientComparator = new RecipientComparator();
		getListView().setOnCreateContextMenuListener(this);

		setListAdapter(recipientsAdapter);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Load the recipient list from the Vnote details
		loadRecipients();
	}

	/**
	 * Saves the activity state
	 * 
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("vnote_id", vnoteId);
		outState.putInt("vnote_dir", vnoteDir);

	}

	class RecipientComparator implements Comparator<CM_VnoteRecipient>
	{
		@Override
		public int compare(CM_VnoteRecipient recipient, CM_VnoteRecipient recipient2)
		{
			// sort recipients by name in ascending order
			String name1 = recipient.getName();
			String name2 = recipient2.getName();
			// Entries without a name sort after named ones.
			if(name1 != null && name2 != null)
			{
				return name1.compareToIgnoreCase(name2);
			}
			else
			{
				// When either name is null, the null entry sorts after the named one. For example,
				// null versus "Ann" gives 1 - 0 = 1, and two nulls give 0.
				return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);
			}
		}
	}

}
