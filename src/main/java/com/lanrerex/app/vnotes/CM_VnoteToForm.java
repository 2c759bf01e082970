package com.lanrerex.app.vnotes;

import app.http.PhoneNumberHelper;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.customui.CM_RecipientTo;
import com.lanrerex.app.widgets.SM_ScrollView;
import com.lanrerex.app.widgets.token.SM_RecipientsCompletionView;
import com.lanrerex.app.widgets.token.SM_TokenCompleteTextView;
import com.lanrerex.integration.app.CM_Form;
import com.albebex.vvm.R;

import device.IntHolder;
import ui.dialog.AlertDialog2;
import app.vnote.files.VnoteFiles;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.audio2.BrandTheme;

/** Vnote To screen: enter recipients and send an edited or forwarded vnote */
public class CM_VnoteToForm extends CM_Form implements View.OnClickListener,
                View.OnCreateContextMenuListener, ProviderUris, BaseColumns,
                SM_TokenCompleteTextView.TokenListener, SM_RecipientsCompletionView.RecipientListener {

	// current selected recipient
	private int selectedIndex;
	
	private CM_RecipientTo recipientField;
	
	private boolean initialized;

	// vnote attributes
	private String senderName;
	private String fileName;
	private String dateText;
	private int vnoteId;
    private int vnoteDir;

	private boolean discardable;
	
    // vnote operation: edit or forward to another recipient
	private int vnoteOperation;

	// outgoing vnote row vnoteId
	private int forwardVnoteId;

	private int fileSize;

	// recording duration
	private int recDuration;

	// edited vnote sent without error?
	private boolean vnoteUpdated;

	// true if opened from voicemail; the .ADF attachment is then hidden
	private boolean fromVoicemail;

	// true once the forwarded vnote was sent; otherwise its row is deleted on destroy
	private boolean forwardSent;
    
	// keeps track of .adf files
    private StringBuilder adfNames = new StringBuilder();
    private int adfSize = 0;

	public CM_VnoteToForm() {
		selectedIndex = 0;
		initialized = false;
		senderName = new String();
		fileName = new String();
		dateText = new String();
		vnoteId = 0;
		vnoteDir = 0;
		discardable = false;
		vnoteOperation = 0;
		forwardVnoteId = 0;
		fileSize = 0;
		recDuration = 0;
		vnoteUpdated = false;
		fromVoicemail = false;
		forwardSent = false;
	}
	
	/**
	 * Creates the outgoing row for a forward and copies the source vnote's data into it. Every
	 * failure path sets a result code and finishes: 3 when out of quota, 6 when a row or MIME row
	 * cannot be made, 7 when the source has no rows. Returns true only when every source row was
	 * copied.
	 */
	private boolean prepareForward() {
		IntHolder newVnoteId = new IntHolder();
		ContentValues oldRowValues = new ContentValues();
		String senderName = VnoteManager.getFromName();
		
		if(!VnoteHelper.hasRemainingQuota())
		{
			setResult(3);
			finish();
			return false;
		}

		// create the outgoing row for the forwarded vnote
		forwardVnoteId = VnoteHelper.insertVnote(getApplicationContext(), senderName,
				recipientField.getRecipientEmails(), recipientField.getRecipientMdns(), "", "", 0, 
				newVnoteId, 256);

		// Zero means no row was inserted. Nothing has been created yet, so there is nothing to
		// delete.
		if (forwardVnoteId == 0) {
			DebugLog.logError(6, "row could not be generated");
			setResult(6);
			finish();
			return false;
		}
		
		String[] projection = { "sender_email", "sender_mdn",
				"uri", "sent_timestamp", "guid",
				"duration", "file_size", "file_type",
				"filename_only", "file_order" };

		Cursor c = VnoteHelper.queryVnote(
				getApplicationContext(), vnoteDir, vnoteId, projection);

		if (c == null) {
			DebugLog.logError(6, "no vnote entry found to forward");
			setResult(7);
			finish();
			return false;
		}
		
		// Loops over every MIME row of the source vnote. The forward row is updated once per
		// source row, so its uri, timestamp and guid end up holding the values from the last row
		// read.
		if (c.moveToFirst() == true) {
			String previousSender = "";

			do {
				String senderEmail = c.getString(0);
				String senderMdn = c.getString(1);
				String vnoteUri = c.getString(2);
				String guid = c.getString(4);
				long date = c.getLong(3);
				int fileSize = c.getInt(6);
				int duration = c.getInt(5);
				int fileType = c.getInt(7);
				
				// Assigns the field, not a local, so after the loop fileName holds the last row's
				// filename_only.
				fileName = c.getString(8);
				int fileOrder = c.getInt(9);

				// extract string if .adf
                if (fileName.contains(".ADF"))
                {
                	// Names accumulate across rows, but adfSize keeps only the size of the last
                	// matching row. The match is case-sensitive.
                	adfNames.append(fileName);
                    adfSize = fileSize;
                }

				// use either Mdn or email as displaying sender name
				if (senderMdn != null && senderMdn.length() > 0) {
					// The MDN wins over the email. If both are empty, the sender from the previous
					// row is kept, starting from "".
					previousSender = senderMdn;
				} else {
					if (senderEmail != null && senderEmail.length() > 0) {
						previousSender = senderEmail;
					}
				}
				
				oldRowValues.put("previous_sender", previousSender);
				
				// for SD card vnotes, copy the MIME row to the new vnote and clear the uri
				if (vnoteDir == 5) {
					IntHolder copiedVnoteId = new IntHolder();
					VnoteHelper.prepareVnoteSend(vnoteId, forwardVnoteId, copiedVnoteId);
					
					// A nonzero value here ends the forward with result 6, and the cursor is
					// closed first.
					if (copiedVnoteId.value != 0) {
						c.close();
						DebugLog.logError(6, "MIME row could not be generated");
						setResult(6);
						finish();
						return false;
					}
					
					// The MIME row for this case was already copied by prepareVnoteSend, so the
					// uri is blanked and updateVnoteMime below is skipped.
					vnoteUri = "";
				}

				oldRowValues.put("uri", vnoteUri);
				oldRowValues.put("sent_timestamp", date);
				oldRowValues.put("forward_to_guid", guid);
				
				VnoteHelper.updateVnoteById(
						getApplicationContext(), forwardVnoteId, oldRowValues);

				// after copying the old entry, ready to be sent
				if (vnoteDir != 5 &&
						!VnoteHelper.updateVnoteMime(
								getApplicationContext(),
								0, 
								forwardVnoteId, 
								fileName, 
								fileType,
								fileSize, 
								duration,
								fileOrder)) {

					c.close();
					DebugLog.logError(6, "MIME row could not be generated");
					setResult(6);
					finish();
					return false;
				}
				
			} while (c.moveToNext());
			
		} 
		else {
			c.close();
			DebugLog.logError(6, "no vnote entry found to forward");
			
			setResult(7);						
			finish();
			return false;
		}
		
		c.close();
		return true;		
	}
	
	private void sendForwardedVnote() {
		// A true result stops the send. As in sendEditedVnote, shouldSend is set here so that
		// onTokenAdded retries the send once the token exists.
		boolean shouldSend = recipientField.appendSeparator();
		recipientField.setShouldSend(shouldSend);
		if (shouldSend) {
			return;
		}

		// prepare recipients string for update
		String recipientEmails = recipientField.joinRecipients(2);
		String recipientMdns = recipientField.joinRecipients(1);
		
		if (recipientField.getRecipientsSize() == 0
				|| recipientField.hasInvalidRecipients()) {
			showDialog(102);
			return;
		}

		// update/send the vnote
		recipientField.saveRecipients();
		ContentValues updateValues = new ContentValues();

		// The number is normalized before the name lookup. The edit path passes it raw.
		String senderNumber = PhoneNumberHelper.getInstance().normalizeNumber(VnoteHelper.getVoicemailNumber());
		String senderName = VnoteManager.getFromNameOrDefault(senderNumber);
		updateValues.put("sender_name", senderName);
		updateValues.put("recipient_emails", recipientEmails);
		updateValues.put("recipient_mdns", recipientMdns);
		
		VnoteHelper.updateVnoteById(getApplicationContext(), forwardVnoteId, updateValues);

		if (!VnoteHelper.sendDraft(getApplicationContext(), forwardVnoteId, "VnoteTo")) {
			showDialog(101);
			return;
		}

		// Set only after the draft send succeeds. onDestroy deletes the forward row while this is
		// still false.
		forwardSent = true;

		DebugLog.logInfo(6, "Sending vnote to mdn: %s email: %s ", recipientMdns,
				recipientEmails);

		showSendingMessage();
		finish();		
	}
	
	private void sendEditedVnote() {
		// A true result means pending text is still being turned into a token. The flag makes
		// onTokenAdded call this method again once the token exists.
		boolean shouldSend = recipientField.appendSeparator();
		recipientField.setShouldSend(shouldSend);
		if (shouldSend) {
			return;
		}

		// prepare recipients string for update
		String recipientEmails = recipientField.joinRecipients(2);
		String recipientMdns = recipientField.joinRecipients(1);

		if (recipientField.getRecipientsSize() == 0
				|| recipientField.hasInvalidRecipients()) {
			showDialog(102);
			return;
		}

		// update/send the vnote
		recipientField.saveRecipients();
		ContentValues updateValues = new ContentValues();

		String senderName = VnoteManager.getFromNameOrDefault(VnoteHelper.getVoicemailNumber());
		updateValues.put("sender_name", senderName);
		updateValues.put("recipient_emails", recipientEmails);
		updateValues.put("recipient_mdns", recipientMdns);

		// Order matters here: recipients, then the MIME duration and size matched by fileName,
		// then the send. A failure at any step leaves vnoteUpdated false, so onDestroy deletes the
		// draft.
		if(!VnoteHelper.updateVnoteById(this, vnoteId, updateValues)) {
			showDialog(248);
			DebugLog.logError(6, "vnote update failed");
			
			return;					
		}

		// update duration and file size if they were not known before
		updateValues.clear();
		updateValues.put("duration", recDuration);
		updateValues.put("file_size", fileSize);
				

		if (!VnoteHelper.updateVnoteMimeByName(this, vnoteId, fileName, updateValues)) {
			showDialog(248);
			DebugLog.logError(6, "MIME update failed");
			
			return;
		}

		if (!VnoteHelper.sendDraft(this, vnoteId, "VnoteTo")) {
			showDialog(101);
			return;
		}

		// Stops onDestroy from deleting the sent draft.
		vnoteUpdated = true;

		showSendingMessage();
		finish();		

		// finish() does not return early, so this log still runs.
		DebugLog.logInfo(6, "Sending vnote to mdn: %s email: %s ", recipientMdns,
				recipientEmails);			
	}

	private void adjustLayoutHeight() {
	    int logicalDensity = getResources().getDisplayMetrics().densityDpi;
	    // Converts 56dp to pixels. At 480 dpi that is 168 px, so on a 1920 px tall screen the
	    // layout height is 1920 - 672 = 1248.
	    int pixelHeight = (int) (logicalDensity / 160f * 56f);
	    int layoutHeight = getResources().getDisplayMetrics().heightPixels - 4 * pixelHeight;
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,layoutHeight);
	    LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
	    layout.setLayoutParams(params);
	    layout.requestLayout();
	}	
	
	private void showSendingMessage() {
		// create the message that shows recipient name
		String recipientText;
		if (recipientField.getRecipientsSize() > 1) {
			recipientText = getString(R.string.multiple_recipients);
		} else {
            if (recipientField.getRecipientsSize() == 1) {
			    // Falls back to the address when the recipient has no name.
			    recipientText = recipientField.getRecipients().get(0).getName();                
                if (recipientText == null) {
                    recipientText = recipientField.getRecipients().get(0).getAddress();
                }
            } else {
                DebugLog.logError(6, "Recipients vector holds 0 recipients.");
                recipientText = new String();
            }
		}
		
		String sendingMessage = new String();

		// now get the pending messages count
		int pendingVnotesCount = VnoteHelper.countVnotesInDir(
				this, 1);
					
		// if no pending warning, show please wait message
		if (pendingVnotesCount == 1) {
			sendingMessage = String.format(getString(R.string.dialog_message_send_vnote), recipientText);
			VnoteHelper.showNotice(getBaseContext(), sendingMessage);
		} else {
			// otherwise show pending messages warning
			if (pendingVnotesCount > 1) {
				Object[] messageArgs = new Object [] { String.format("%d messages", pendingVnotesCount) };
				sendingMessage = String.format(getString(R.string.dialog_message_vnote_error_pending_warning), messageArgs);
				VnoteHelper.showNotice(getBaseContext(), sendingMessage);
			}
		}	
	}	
	
	/**
	 * Keys must match the ones written in onSaveInstanceState. fileSize is not stored; onCreate
	 * recomputes it.
	 */
	protected void restoreState(Bundle extras) {		
		selectedIndex = extras.getInt("currentindexselected");
		senderName = extras.getString("sender");
		fileName = extras.getString("filename");
		dateText = extras.getString("date");
		vnoteId = extras.getInt("vnoteid");
		vnoteDir = extras.getInt("vnotedir");
		recDuration = extras.getInt("recduration");
		discardable = extras.getBoolean("discardable");
		vnoteOperation = extras.getInt("vnote_operation");
		forwardVnoteId = extras.getInt("fwd_vnoteid");
		fromVoicemail = extras.getBoolean("from_voicemail", false);		
	}	

	
	@Override
	public void onRecipientsEntered() {
		showDialog(102);
	}

	protected void updateAttachmentViews(boolean fromVoicemail) {
		TextView nameView = (TextView) findViewById(R.id.attachment_name);
		TextView sizeView = (TextView) findViewById(R.id.attachment_size);

		String attachmentName = (senderName.length() == 0 ? "Voicemail" : senderName) + "_" + dateText + ".amr";
		// Integer division. Any size under 1024 bytes is shown as "1KB".
		int sizeKb = fileSize / 1024;

		nameView.setText(attachmentName);
		sizeView.setText((sizeKb == 0 ? "1" : Integer.toString(sizeKb)) + "KB");

		// process any .adf naming info
		String adfNameResolved = adfNames.toString();

		ImageView adfImage = (ImageView) findViewById(R.id.attachment_image_adf);
		TextView adfName = (TextView) findViewById(R.id.attachment_name_adf);
		TextView adfSize = (TextView) findViewById(R.id.attachment_size_adf);

		// Coming from voicemail always hides the ADF views, even when ADF rows were found.
		if (!fromVoicemail && !adfNameResolved.isEmpty() && !adfNameResolved.equals(""))
		{
			adfImage.setVisibility(View.VISIBLE);
			adfName.setVisibility(View.VISIBLE);
			adfSize.setVisibility(View.VISIBLE);

			adfName.setText((senderName.length() == 0 ? "Avatarmail" : senderName) + "_" + dateText + ".ADF");
			// No minimum is applied here, so an ADF under 1024 bytes shows "0KB".
			adfSize.setText((this.adfSize / 1024) + "KB");
		}
		else
		{
			// remove adf attachment info if not required
			adfImage.setVisibility(View.GONE);
			adfName.setVisibility(View.GONE);
			adfSize.setVisibility(View.GONE);
		}
	}	

	
	@Override
	public void onTokenAdded(Object token) {
		recipientField.addRecipientObject(token);
		
		// Set by sendEditedVnote or sendForwardedVnote when a send was interrupted to finish a token. The send is
		// repeated only for operations 100 and 101, and the flag is always cleared afterward.
		if (recipientField.getShouldSend()) {
			if (100 == vnoteOperation) {
				sendEditedVnote();
			} else if (101 == vnoteOperation) {
				sendForwardedVnote();
			}
			
			recipientField.setShouldSend(false);
		}
	}
	
	@Override
	public void onTokenSelected(Object token) {
	
		recipientField.copyRecipient(token);
	}
	
	@Override
	public void onTokenRemoved(Object token) {
		
		recipientField.checkRecipientAdded(token);
	}	
	
	public void clear(View v) {
		
		recipientField.clearRecipients();
	}

	/** Called when a view has been clicked */
    @Override
	public void onClick(View view) {

		if (recipientField != null) {
			recipientField.clearFocus();
		}

		if (view == recipientField) {
			openContextMenu(recipientField);
		}
	}
	
	
    /** Called when the activity is first created.  This is where you should do all of your normal static
        set up: create views, bind data to lists, and so on.  This method is passed a Bundle object
        containing the activity's previous state, if that state was captured.  Always followed by onStart(). */    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The theme must be applied before super.onCreate so that the window and views use it.
    	VnoteHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

		// set the screen layout
		setContentView(R.layout.vnotes_to_form);

        // set custom action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(toolbar);        
        
        // set the title
	    setTitle(getString(R.string.title_vnotes_to_form));

		Bundle extras = savedInstanceState;
		
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();

			if (extras != null) {
				senderName = extras.getString("sender"); // sender name
				fileName = extras.getString("filename"); // mime file name
				dateText = extras.getString("date"); // received date text
				vnoteId = extras.getInt("vnoteid"); // vnote Id
				vnoteDir = extras.getInt("vnotedir"); // vnote dir
				recDuration = extras.getInt("recduration"); // duration
				// Set only on a fresh launch. On recreation the value comes from the saved bundle.
				discardable = true;
				vnoteOperation = extras.getInt("vnote_operation");
				forwardVnoteId = extras.getInt("fwd_vnoteid");
				fromVoicemail = extras.getBoolean("from_voicemail", false);
			}		
		}
		else
		{
			restoreState(savedInstanceState);
		}

		if (extras == null)	{
			DebugLog.logInfo(6, "Could not get extras bundle");
		}

		// get corresponding file size
		if (VnoteHelper.isExternalDirectory(vnoteDir)) {
    		// Vnotes on the SD card are sized from the SD vnote directory. Other vnotes are sized
    		// by file name alone.
    		fileSize = (int) VnoteFiles.getFileSizeInDir(VnoteHelper.getSdCardSmvvmPath(), fileName);
 		} else {
			fileSize = (int) VnoteFiles.getFileSize(fileName);
		}
        
		recipientField = (CM_RecipientTo) findViewById(R.id.recipientField);
		recipientField.setTokenListener(this);
		recipientField.setRecipientListener(this);
		recipientField.getEditor().setScrollView((SM_ScrollView) findViewById(R.id.scroll));

		registerForContextMenu(recipientField);

		adjustLayoutHeight();		
				
		// show attachment details
		updateAttachmentViews(fromVoicemail);
    }
    
    
    /** Called when the activity is destroyed. */    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();

        // delete temp vnote only if activity finished
    	if (isFinishing()) {
    		// Runs only when the activity is really finishing, so a configuration change never
    		// deletes the row. An unsent edit draft is deleted for operation 100. For any other
    		// operation the forward row is deleted unless it was sent.
    		if (vnoteOperation == 100) {
				if (!vnoteUpdated && vnoteId > 0) {
					VnoteHelper.deleteVnoteWithId(getApplicationContext(), vnoteId, 0);
				}
    		}
    		else {
				if (!forwardSent && forwardVnoteId > 0) {
					VnoteHelper.deleteVnoteWithId(getApplicationContext(), forwardVnoteId, 0);
				}    			
    		}
    	}
    }
    

    /** Called when a key was pressed down and not handled by any of the views inside of the activity. */   
	@Override
	public boolean onKeyDown (int  keyCode, KeyEvent event) {
	   
	   if (event.getAction() == KeyEvent.ACTION_DOWN &&
		   event.getKeyCode() == KeyEvent.KEYCODE_BACK)	   
			  
	   {
		   // Back asks for discard confirmation instead of leaving at once. Choosing OK finishes
		   // the activity, and onDestroy then removes the unsent row.
		   showDialog(100);
		   return true;
	   }	   
	   
	   return super.onKeyDown(keyCode, event);	
	}	


    /** Called when option menu item selected */    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
            case android.R.id.home:
            {
            	showDialog(100);
            	break;
            }
            case R.id.menu_send:
            {
            	// Any operation other than 100 is sent as a forward here, whereas onTokenAdded
            	// acts only on 101.
            	if (100 == vnoteOperation) {
					sendEditedVnote();
				} else {
					sendForwardedVnote();
				}
            	break;
            }
		}

		// Returns true for every item, including ones not handled above.
		return true;
	}

	/** Called when the activity goes into the background. */
    @Override
    protected void onPause() {
		
    	super.onPause();	


		// expire the activity in the manager
		VnoteManager.getInstance().setCurrentActivity(null, 0);
    }    
    
    
    /** Called right before the dialog is shown. */    
    @Override
   	protected void onPrepareDialog(int id, Dialog dialog)
   	{	  
   	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
        return true;
    }


    @Override
    /** This is called after onStart() and where you can restore your UI state from the Bundle. Use this
        method only to restore the UI state (it's better to set default settings in onCreate()). */    	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		restoreState(savedInstanceState);
	}	
	
    /** Called when your activity start or return to interact with the user. */	
    @Override
    protected void onResume() {    	
    	super.onResume();

		// notify manager that you are on top
		VnoteManager.getInstance().setCurrentActivity(this, 17);  
		
		// forwarded vnote should be prepared first.
		if (vnoteOperation == 101 &&
				forwardVnoteId == 0) {
			if (!prepareForward()) {
				finish();
			} else {
				updateAttachmentViews(fromVoicemail);
			}
		}
    }    
    
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

        // save values
        savedInstanceState.putInt("currentindexselected", selectedIndex);

        savedInstanceState.putString("sender", senderName);
        savedInstanceState.putString("filename", fileName);
        savedInstanceState.putString("date", dateText);
        savedInstanceState.putInt("vnoteid", vnoteId);
        savedInstanceState.putInt("vnotedir", vnoteDir);
        savedInstanceState.putInt("recduration", recDuration);        
        savedInstanceState.putBoolean("discardable", discardable);
        savedInstanceState.putInt("vnote_operation", vnoteOperation);
        // Keeping this id lets onResume skip prepareForward and lets onDestroy delete the right
        // row after recreation.
        savedInstanceState.putInt("fwd_vnoteid", forwardVnoteId);
        savedInstanceState.putBoolean("from_voicemail", fromVoicemail);
        
		super.onSaveInstanceState(savedInstanceState);
    }

    
    @Override
	protected Dialog onCreateDialog(int id) {
		
		switch(id) {				
			
			// invalid recipients
			case 102: {
				     return new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_attention)
							.setMessage(R.string.dialog_message_invalid_recipients)
							.setPositiveButton(R.string.dialog_button_ok, null).create();
			}
				
			// send error
			case 101: {
			     return new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_attention)
						.setMessage(R.string.dialog_message_vnote_error_send_vnote)
						.setPositiveButton(R.string.dialog_button_ok, null).create();
			}					
				
			// discard confirmation
			case 100: {
				return new AlertDialog2.Builder(this).setTitle(R.string.dialog_title_discard)
						.setMessage(R.string.dialog_message_confirm_rec_discard)
						.setPositiveButton(R.string.dialog_button_ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Finishing runs the cleanup in onDestroy, which deletes the
								// unsent vnote row.
								finish();
							}
						})
						.setNegativeButton(R.string.dialog_button_cancel, null).create();
			}
		}
		
		return null;		
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.vnote_to_form_menu, menu);

    	return true;
    }
    
    /** Changes the title for this activity for the lifetime of the activity */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

}
