/*
 * Compound view holding a token-completion recipient editor and a separate local list of parsed
 * recipients. Editor tokens reach the list through addRecipientObject and checkRecipientAdded,
 * which parse the token's display text with VnoteHelper. joinRecipients turns the list into
 * comma-separated addresses of one type, and saveRecipients pushes every address into the shared
 * recent list. The editor and the list are separate state, so clearRecipients resets both;
 * shouldSend is only a flag stored for callers.
 */
package com.lanrerex.app.customui;

import ui.dialog.AlertDialog2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.audio2.BrandTheme;
import app.recipients.RecentRecipients;
import app.recipients.RecipientSuggestionAdapter;

import com.lanrerex.app.vnotes.CM_VnoteRecipient;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.widgets.token.SM_RecipientsCompletionView;
import com.lanrerex.app.widgets.token.SM_TokenCompleteTextView;
import com.albebex.vvm.R;

import java.util.Vector;

public class CM_RecipientTo extends RelativeLayout
{

	private Context context;
	private SM_RecipientsCompletionView editor;
	private Vector<CM_VnoteRecipient> recipients = null;
	private boolean shouldSend = false;

	public CM_RecipientTo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public CM_RecipientTo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Parses the text and appends the result unless its type is 0. A rejected recipient returns
	 * false and optionally shows an alert. Duplicates are not filtered here.
	 */
	private boolean addRecipient(String text, boolean showErrors)
	{
		final CM_VnoteRecipient recip = VnoteHelper.buildRecipient(text);

		// type 0 marks an invalid recipient
		if (recip.getType() == 0)
		{
			if (showErrors)
			{
				new AlertDialog2.AlertDialogBuilder(context).setTitle(R.string.dialog_title_attention)
				    .setMessage(R.string.dialog_message_invalid_recipients)
				    .setPositiveButton(R.string.dialog_button_ok, null)
				    .create()
				    .show();
			}

			return false;
		}

		recipients.add(recip);
		return true;
	}

	/**
	 * Both constructors call this, so the layout is inflated and the editor is wired before any
	 * public method can use it.
	 */
	private void init(Context ctx)
	{
		this.context = ctx;
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.address_picker_layout, this, true);

		if (recipients == null)
		{
			recipients = new Vector<CM_VnoteRecipient>();
		}

		editor = (SM_RecipientsCompletionView) findViewById(R.id.recipientEdit);
		editor.setAdapter(new RecipientSuggestionAdapter(ctx));
		editor.setAllowDuplicates(false);

		editor.setKeyboardListener(new SM_RecipientsCompletionView.KeyboardListener()
		{

			@Override
			public void onKeyboardShown()
			{
			}

			@Override
			public void onKeyboardHidden()
			{
				// When the keyboard closes, a trailing space is added so the last typed text ends
				// with a separator.
				appendSeparator();
			}
		});

		// recolor CLEAR icon
		ImageView iv = (ImageView) findViewById(R.id.clear);

		if (iv.getDrawable() instanceof StateListDrawable)
		{
			StateListDrawable list = (StateListDrawable) iv.getDrawable();

			// Only a four-state drawable is recoloured: states 0 to 2 get light gray and state 3
			// the brand primary colour. Any other drawable is left as inflated.
			if (list.getStateCount() == 4)
			{
				BitmapDrawable dr = (BitmapDrawable) list.getStateDrawable(0);
				dr.setColorFilter(ContextCompat.getColor(ctx, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
				dr = (BitmapDrawable) list.getStateDrawable(1);
				dr.setColorFilter(ContextCompat.getColor(ctx, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
				dr = (BitmapDrawable) list.getStateDrawable(2);
				dr.setColorFilter(ContextCompat.getColor(ctx, R.color.lightgray), PorterDuff.Mode.SRC_ATOP);

				dr = (BitmapDrawable) list.getStateDrawable(3);
				dr.setColorFilter(BrandTheme.getPrimaryColor(ctx), PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	/**
	 * Returns true for empty text; otherwise it returns whatever VnoteHelper.removeRecipient
	 * reports for the parsed recipient against the local list.
	 */
	private boolean isRecipientAdded(String text)
	{
		if (text.length() == 0)
		{
			return true;
		}

		final CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(text);

		if (VnoteHelper.removeRecipient(recipients, recipient))
		{
			return true;
		}

		return false;
	}

	/**
	 * Shows the address in an alert; only the Copy button puts it on the clipboard, and Cancel
	 * just dismisses.
	 */
	private void showCopyDialog(final String address)
	{
		new AlertDialog2.AlertDialogBuilder(this.context).setTitle(R.string.dialog_title_copy)
		    .setMessage(address)
		    .setPositiveButton(R.string.dialog_button_copy, new DialogInterface.OnClickListener()
		    {
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
				    setClipboard(address);
			    }
		    })
		    .setNegativeButton(R.string.dialog_button_cancel, null)
		    .create()
		    .show();
	}

	private void setClipboard(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// If the clipboard service is unavailable, the copy is silently skipped.
		if (clipboard != null)
		{
			clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
		}
	}

	public void addToken(String token)
	{
		editor.addRecipient(token);
	}

	public void clearRecipients()
	{
		editor.clearRecipients();
		recipients.clear();
	}

	/**
	 * Adds one space after non-empty text that does not already end in one, and returns true only
	 * then. For example, "ab" becomes "ab " (true), while "ab " and "" stay unchanged (false).
	 */
	public boolean appendSeparator()
	{
		String txt = editor.getText().toString();
		int len = txt.length();

		if (len > 0)
		{
			if (txt.charAt(len - 1) != ' ')
			{
				editor.getText().append(" ");
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the local list first and then the editor's own validation, so an invalid entry in
	 * either place counts.
	 */
	public boolean hasInvalidRecipients()
	{
		for (int i = 0; i < recipients.size(); i++)
		{
			if (recipients.get(i).getType() == 0)
			{
				return true;
			}
		}

		return editor.hasInvalidAddress();
	}

	/**
	 * Joins the addresses of recipients whose type equals type, skipping those
	 * VnoteHelper.containsRecipient finds already taken, and returns null when none match. For
	 * example, types [1,2,1] with addresses a,b,c and type 1 give "a,c".
	 */
	public String joinRecipients(int type)
	{
		String result = null;
		Vector<CM_VnoteRecipient> processedRecipients = new Vector<CM_VnoteRecipient>();
		Vector<CM_VnoteRecipient> smsSuggestions = new Vector<CM_VnoteRecipient>();

		for (int i = 0; i < recipients.size(); i++)
		{
			smsSuggestions.add(recipients.elementAt(i));
		}

		int j = 0;
		int s = smsSuggestions.size();

		if (s > 0)
		{
			// the first matching address starts the comma separated result
			for (; j < s; j++)
			{
				CM_VnoteRecipient currentSmsRecipient = smsSuggestions.elementAt(j);

				if (currentSmsRecipient.getType() == type)
				{
					if (VnoteHelper.containsRecipient(processedRecipients, currentSmsRecipient))
					{
						continue;
					}

					processedRecipients.add(currentSmsRecipient);
					result = smsSuggestions.elementAt(j).getAddress();
					j++;
					break;
				}
			}
		}

		// Later matches are appended with a leading comma. If no match was found above, j already
		// equals s, so this loop does nothing and result stays null.
		for (; j < s; j++)
		{
			CM_VnoteRecipient currentSmsRecipient = smsSuggestions.elementAt(j);

			if (currentSmsRecipient.getType() == type)
			{
				if (VnoteHelper.containsRecipient(processedRecipients, currentSmsRecipient))
				{
					continue;
				}

				processedRecipients.add(currentSmsRecipient);
				result += "," + smsSuggestions.elementAt(j).getAddress();
			}
		}

		return result;
	}

	public SM_RecipientsCompletionView getEditor()
	{
		return this.editor;
	}

	public String getRecipientEmails()
	{
		return joinRecipients(2);
	}

	public String getRecipientMdns()
	{
		return joinRecipients(1);
	}

	public Vector<CM_VnoteRecipient> getRecipients()
	{
		return recipients;
	}

	public int getRecipientsSize()
	{
		return recipients.size();
	}

	public boolean containsRecipient(CM_VnoteRecipient recipient)
	{
		return VnoteHelper.containsRecipient(recipients, recipient);
	}

	/**
	 * Adds the token's display text with error alerts on, so an invalid token shows the alert and
	 * is not stored.
	 */
	public void addRecipientObject(Object object)
	{
		String item = this.editor.getDisplayName(object);
		addRecipient(item, true);
	}

	/**
	 * Passes the token's display text to isRecipientAdded and discards the boolean result.
	 */
	public void checkRecipientAdded(Object object)
	{
		String item = this.editor.getDisplayName(object);
		isRecipientAdded(item);
	}

	public void copyRecipient(final Object object)
	{
		final String address = this.editor.getDisplayName(object);
		showCopyDialog(address);
	}

	public boolean getShouldSend()
	{
		return shouldSend;
	}

	/**
	 * Each address is added with false as the second argument, and the recent list is saved once
	 * after the loop rather than per address.
	 */
	public void saveRecipients()
	{
		RecentRecipients recentRecipients = VnoteManager.getInstance().getRecentList();

		for (int i = 0; i < recipients.size(); i++)
		{
			CM_VnoteRecipient recipient = recipients.get(i);
			recentRecipients.addRecipient(recipient.getAddress(), false);
		}

		recentRecipients.saveRecents();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The layout's own enabled state does not reach its children, so the editor is set
		// explicitly.
		editor.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setRecipientListener(SM_RecipientsCompletionView.RecipientListener listener)
	{
		this.editor.setRecipientListener(listener);
	}

	public void setShouldSend(boolean shouldSend)
	{
		this.shouldSend = shouldSend;
	}

	public void setTokenListener(SM_TokenCompleteTextView.TokenListener listener)
	{
		this.editor.setTokenListener(listener);
	}

}
