/*
 * Holds the display data for one message list row and draws it into supplied views. Data arrives
 * through populate, from a MessageEntry plus, in some cases, MIME rows read from a content
 * provider, or through copyFrom and the setters. bindView then derives a message type and a sender
 * label, and sets the date, summary or duration, fonts, colors, avatar, read indicator and
 * importance tint. Last, it starts an asynchronous lookup that can replace the avatar and name on
 * the main thread. The avatarLoaded and nameResolved flags, set during the synchronous bind, tell
 * that callback what it must not overwrite.
 */
package com.lanrerex.app.vnotes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.audio2.BrandTheme;
import audio2.DefaultAvatars;
import app.http.CalendarDate;
import app.http.ContactValidator;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.vtr.XmlResponseParser;
import drawables.LetterAvatarDrawable;
import blocking.BlockedNumbersStore;
import androidx.core.content.ContextCompat;
import contacts.ContactLookup;
import device.IntHolder;
import font.TypefaceSpans;
import mms.MessageEntry;
import com.albebex.vvm.R;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.VvmOverrideProperties;

import java.util.Vector;

/**
 * Cached display data for a single vnote.
 */
public class CachedVnoteInfo {
	private long vnoteId;
	/**
	 * Bit 4 selects the checkmark avatar and tapped background; bit 2 selects the unviewed text
	 * styling in bindView.
	 */
	private long flags;
	/**
	 * getSenderName and loadContactPhoto prefer this value over address; loadContactPhoto does
	 * nothing when it is empty.
	 */
	private String sender;
	private String address;
	private String contactName;
	/**
	 * Values 1 and 2 are handled as outbox folders (recipient labels, activation detection,
	 * unviewed styling); 2 alone also scrolls the name as a marquee.
	 */
	private int folder;
	/**
	 * Index 0 is a time in seconds; zero marks a welcome message and hides the date. populate
	 * replaces this array with the entry's own.
	 */
	private long timestamps[] = new long[6];
	/**
	 * senderId and recipientId are split together by CM_VnoteOutbox.splitRecipients into the
	 * recipient list for outbox rows.
	 */
	private String senderId;
	private String recipientId;
	/**
	 * A non-empty value appends the forward prefix to the sender label.
	 */
	private String forwardedBy = "";
	private String summary = "";
	private long duration;
	/**
	 * Parallel to messageKeys when loaded from MIME rows; passed with it to isSameMessageSet.
	 */
	private int states[];
	/**
	 * Drives getMessageType's avatar and welcome classifications after the activation checks.
	 */
	private String messageKeys[];
	/**
	 * Set true by loadAvatar when a contact bitmap or the checkmark is shown, so the asynchronous
	 * photo does not replace it.
	 */
	private boolean avatarLoaded = false;
	/**
	 * Set when a contact display name was found, so the asynchronous lookup does not overwrite the
	 * label.
	 */
	private boolean nameResolved = false;
	private XmlResponseParser.XmlResponse transcription = null;
	/**
	 * Built lazily by getCheckBitmap and reused for later binds of this instance.
	 */
	private Bitmap checkBitmap = null;

	/**
	 * Only the value 1 shows the read indicator.
	 */
	private int readStatus;
	/**
	 * 1, 2 and 3 map to the note, low and high tints; any other value hides the tint.
	 */
	private int importance;
	private String mailboxId;
	private int extras[];
	private String fileNames[];
	private int status;
	private String importanceNote;
	private int permaSave;

	/**
	 * A null view is ignored; when the importance feature is off, the view is hidden whatever the
	 * importance value.
	 */
	private void applyImportanceTint(Context context, View importanceTint) {
		if (null == importanceTint) {
			return;
		}
	
		// Only show importance indicators when the importance feature is enabled.
		if (!VnoteHelper.isImportanceEnabled(context)) {
			importanceTint.setVisibility(View.GONE);
			return;		
		}

		// set importance indicator
		switch (importance) {
		case 1:
			importanceTint.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.importance_note)));
			importanceTint.setVisibility(View.VISIBLE);
			break;
		case 3:
			importanceTint.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.importance_high)));
			importanceTint.setVisibility(View.VISIBLE);
			break;
		case 2:
			importanceTint.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.importance_low)));
			importanceTint.setVisibility(View.VISIBLE);
			break;
		default:
			importanceTint.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * A null view is ignored, so layouts without the indicator can pass null.
	 */
	private void updateReadIndicator(View readIndicator) {
		if (null == readIndicator) {
			return;
		}
		if (readStatus == 1) {
			readIndicator.setVisibility(View.VISIBLE);
		} else {
			readIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the avatar image, then the row background. A contact bitmap is fetched only on first
	 * run; otherwise the letter avatar or the stock image is used. The selection flag then
	 * overrides the image with the checkmark. contactInfo must already be filled by getSenderName.
	 */
	private void loadAvatar(Context context, ImageView avatar, RelativeLayout thecve, int messageType, ContactLookup.ContactInfo contactInfo) {
		avatar.setVisibility(View.VISIBLE);

		Bitmap avatarBmp = null;
		if (VnoteManager.getInstance().isFirstRun()) {
			avatarBmp = VnoteHelper.getContactAvatar(context, contactInfo.found ? contactInfo : null, false, R.drawable.user_avatar, messageType);
		}

		// Only non-regular, non-avatar types (welcome, activation, trial, getting started) with no
		// matched contact fall to the default avatar with no click handler.
		boolean needsAvatar = (messageType == VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value
				|| messageType == VnoteHelper.MessageType.AVATAR_VOICEMAIL_MESSAGE_TYPE.value
				|| messageType == VnoteHelper.MessageType.AVATAR_VIDEO_MESSAGE_TYPE.value
				|| contactInfo.found);

		if (!needsAvatar) {
			avatar.setOnClickListener(null);
			avatar.setImageDrawable(DefaultAvatars.getDefaultAvatar(context));
		} else if (null != avatarBmp) {
			avatar.setImageBitmap(avatarBmp);
			// Only a bitmap for a matched contact blocks the later asynchronous photo; a fallback
			// bitmap does not.
			avatarLoaded = contactInfo.found;
		} else if (contactInfo.found && !TextUtils.isEmpty(contactInfo.displayName)) {
			// First character of the contact's name; for "Ann" this draws "A".
			String letter = contactInfo.displayName.substring(0, 1);
			avatar.setImageDrawable(new LetterAvatarDrawable(context, letter));
		} else {
			avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.user_avatar, context.getTheme()));
		}

		// Show checkmark if this vnote is marked
		if ((flags & 4L) > 0) {
			avatar.setImageBitmap(getCheckBitmap(context));
			avatarLoaded = true;
			if (null != thecve) {
				// A theme value of 1 picks the light color resources; anything else picks the dark
				// ones.
				int colorID = ((1 == VnoteManager.getInstance().resolveTheme()) ? R.color.list_item_tapped : R.color.list_item_tapped_dark);
				thecve.setBackgroundColor(ContextCompat.getColor(context, colorID));
			}
		} else if (null != thecve) {
			int colorID = (1 == VnoteManager.getInstance().resolveTheme()) ? R.color.list_item_normal : R.color.list_item_normal_dark;
			thecve.setBackgroundColor(ContextCompat.getColor(context, colorID));
		}


	}

	/**
	 * Shows either the summary or a duration, never both. A null summaryView returns at once, but
	 * durationView must be non-null on every other path. A summary needs canShow and non-empty
	 * text. Avatar types always show a duration with a label. Other types show a bare duration
	 * only when it is positive, and otherwise hide both views.
	 */
	private void bindSummary(Context context, TextView summaryView, TextView durationView, int messageType, String searchText) {
		if (summaryView == null)
			return;
		if (VnoteHelper.canShow(context) && !TextUtils.isEmpty(summary)) {
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setSingleLine(false);
			summaryView.setMaxLines(2);
			summaryView.setMinLines(0);
			if (messageType == VnoteHelper.MessageType.TRIALEXPIRATION_MESSAGE_TYPE.value)
				summaryView.setText(Html.fromHtml(summary));
			else
				ViewUtils.highlightTextMatches(summaryView, summary, searchText, BrandTheme.getAccentColor(context));
			durationView.setVisibility(View.GONE);

		} else if (messageType == VnoteHelper.MessageType.AVATAR_VOICEMAIL_MESSAGE_TYPE.value
				|| messageType == VnoteHelper.MessageType.AVATAR_VIDEO_MESSAGE_TYPE.value) {

			// Treats duration as milliseconds and never wraps to hours: 75000 gives "1:15", and
			// 3661000 gives 3661 s, shown as "61:01".
			String length = String.format("%d:%02d", (duration / 1000) / 60, (duration / 1000) % 60);
            int idRes = (messageType == VnoteHelper.MessageType.AVATAR_VIDEO_MESSAGE_TYPE.value)
                    ? R.string.summary_avatar_video_message : R.string.dialog_summary_avatar_message;
            String summaryDurationText = length + context.getString(idRes);
			durationView.setVisibility(View.VISIBLE);
			durationView.setSingleLine(true);
			durationView.setText(summaryDurationText);
			summaryView.setVisibility(View.GONE);

		} else if (duration > 0) {
			String length = String.format("%d:%02d", (duration / 1000) / 60, (duration / 1000) % 60);
			durationView.setVisibility(View.VISIBLE);
			durationView.setSingleLine(true);
			durationView.setText(length);
			summaryView.setVisibility(View.GONE);
		} else {
			durationView.setVisibility(View.GONE);
			summaryView.setVisibility(View.GONE);
		}
	}
	/**
	 * Looks the sender up in BlockedNumbersStore and applies results through the main thread. Any
	 * spam report shows the warning icon, even over a loaded avatar. Otherwise a photo is applied
	 * only if no avatar was loaded, and a name only if no contact name was resolved, reading the
	 * flags as they stand when the callback runs.
	 */
	private void loadContactPhoto(ImageView avatar, TextView sendername) {
		if (!TextUtils.isEmpty(sender)) {
			// Create as reference variable names for callback lambda; lambda needs reference to *this* and the fields below
			CachedVnoteInfo cvi = this;
			TextView pcname = sendername;
			ImageView setView = avatar;

			BlockedNumbersStore.lookup(sender, (n, p) -> {
				if (p != null) {
					int scamReports = p.getSpamReportCount();
					if (scamReports > 0) {
						VnoteManager.runOnMainThread(() -> setView.setImageResource(R.drawable.smcallservices_scam_warning));
					} else {
						Bitmap avatar1 = p.getPhoto();
						if (!cvi.avatarLoaded && null != avatar1) {
							VnoteManager.runOnMainThread(() -> setView.setImageBitmap(avatar1));
						}
					}
					String nm = p.getName();
					if (!TextUtils.isEmpty(nm) && !cvi.nameResolved) {
						VnoteManager.postToMainThread(() -> pcname.setText(nm + (VvmOverrideProperties.isDevOptionsEnabled() ? " (" + cvi.vnoteId + ")" : "")));
					}
				}
			});
		}
	}

	/**
	 * Builds the row label and fills contactInfo as an out-parameter for loadAvatar. Outbox rows
	 * list every recipient, comma-joined, with fixed strings for activation recipients. Other rows
	 * try a contact match on sender, then address, and fall back to "unknown", the stored name,
	 * the address, or the sender. A found name sets nameResolved.
	 */
	private String getSenderName(Context context, ContactLookup.ContactInfo contactInfo) {
		String senderAddress = "";
		String recipientAddress = "";
		String retval = "";
		boolean unknown = false;
		if (folder == 1 || folder == 2) {
			// Setup recipient list for outbox messages
			Vector<String> l = CM_VnoteOutbox.splitRecipients(getSenderId(), getRecipientId());

			// Only the first recipient decides the activation labels and the contact match; an
			// empty list yields "".
			recipientAddress = l.isEmpty() ? "" : l.get(0);
			if (VnoteHelper.isActivationSender(recipientAddress)) {
				retval = context.getString(R.string.voicemail_activation_message);

			} else if (VnoteHelper.isAnimatesActivationMessage(recipientAddress)) {
				retval = context.getString(R.string.avatar_activation_message);

			} else {
				if (l.size() > 0) {
					// Get the contact names for any valid recipients
					Vector<String> tl = new Vector<String>();
					for (String s : l) {
						// A recipient without a resolved name is formatted when it is a global
						// number and kept raw otherwise; two recipients might give "Ann, " plus
						// the formatted number.
						String name = VnoteHelper.normalizeRecipient(s);
						if (!TextUtils.isEmpty(name)) {
							tl.add(name);
						} else if (ContactValidator.isGlobalNumber(s)) {
							// Format the phone number to the current locale
							tl.add(VnoteHelper.formatAddress(s));
						} else
							tl.add(s);
					}
					// Join with a comma and a space
					retval = String.join(", ", tl);
				}
				// Find the first matching recipient for the contact info
				ContactLookup.ContactInfo match;
				if (null != (match = VnoteHelper.resolveContact(recipientAddress, null))) {
					// contactInfo reflects only the first recipient, even when several are listed.
					contactInfo.copyFrom(match);
				}
			}
		} else {
			if (!TextUtils.isEmpty(sender)) {
				senderAddress = sender;
				ContactLookup.ContactInfo match;
				if (null != (match = VnoteHelper.resolveContact(senderAddress, null))) {
					contactInfo.copyFrom(match);
					retval = VnoteHelper.getContactDisplayName(contactInfo);
				}
			} else if (!TextUtils.isEmpty(address)) {
				senderAddress = address;
				ContactLookup.ContactInfo match;
				if (null != (match = VnoteHelper.resolveContact(senderAddress, null))) {
					contactInfo.copyFrom(match);
					retval = VnoteHelper.getContactDisplayName(contactInfo);
				}
				// Signal # unknown
				unknown = senderAddress.startsWith("unknown@");
			}
			if (!TextUtils.isEmpty(retval)) {
				// Stops loadContactPhoto's callback from overwriting a contact name.
				nameResolved = true;
			} else if (unknown) {
				retval = context.getString(R.string.unknown_sender);
			} else {
				// Fallback order is the stored sender name, then the address, then the sender.
				retval = contactName;

				if (TextUtils.isEmpty(retval)) {
					if (!TextUtils.isEmpty(address)) {
						// Use the message address
						retval = address;
					} else {
						// Otherwise use the message sender.
						retval = sender;
					}
				} else {
					// Look up another display name for this sender
					String communityName = VnoteManager.getSenderDisplayName(retval, sender, address);
					// When the other lookup returns a different name, the stored row is updated
					// and the helper caches are cleared before it is shown; for example, a stored
					// "Bob" replaced by "Robert" is saved and displayed as "Robert".
					if (!TextUtils.isEmpty(communityName) && !TextUtils.equals(communityName, retval)) {
						// Update the local database with the new name
						DebugLog.logDebug(Log.ERROR, "getContactName(): updating %s from %s to %s for vnoteId %d",
								"sender_name", retval, communityName, vnoteId);

						ContentValues values = new ContentValues();
						values.put("sender_name", communityName);
						// vnoteId is narrowed to int for the update call.
						VnoteHelper.updateVnote(context, folder, (int) vnoteId, values);

						VnoteHelper.clearCaches();
						retval = communityName;
					}
				}
				// Also formats fallback addresses or senders that are global numbers.
				if (ContactValidator.isGlobalNumber(retval)) {
					// Format the phone number to the current locale
					retval = VnoteHelper.formatAddress(retval);
				}

			}
		}


		// Applies to both outbox and inbound labels, after any number formatting.
		if (!TextUtils.isEmpty(forwardedBy) && forwardedBy.length() > 0) {
			retval = retval + " " + context.getResources().getString(R.string.vnote_fwd_prefix);
		}
		return retval;
	}

	/**
	 * Despite its name, formats the message date: timestamps[0] is converted from seconds to
	 * milliseconds and labelled, and the time of day is appended only when formatDateLabel sets
	 * the mask.
	 */
	private String formatDuration() {
		String retval;
		IntHolder todayMask = new IntHolder();
		// Convert date from seconds to milliseconds
		long when = timestamps[0] * 1000;
		retval = VnoteHelper.formatDateLabel(when, 3, 1, todayMask);
		if (todayMask.value != 0) {
			retval += " " + CalendarDate.formatTime(when, VnoteManager.getInstance().getLastTimeState());
		}
		return retval;
	}

	/**
	 * Checks run in priority order: a zero timestamp (welcome), a trial ID in an address with no
	 * sender, outbox activation recipients, then the messageKeys tests in order, with regular
	 * voicemail as the default.
	 */
	private int getMessageType() {
		int retval;
		if (isWelcomeMessage()) {
			retval = VnoteHelper.MessageType.WELCOMEVOCEMAIL_MESSAGE_TYPE.value;
		} else if (TextUtils.isEmpty(sender) && !TextUtils.isEmpty(address) && VnoteHelper.isVttId(address)) {
			retval = VnoteHelper.MessageType.TRIALEXPIRATION_MESSAGE_TYPE.value;
		} else {
			// Check the sender or recipient of an outbox message
			boolean isSent = (1 == folder) || (2 == folder);
			if (isSent && !CM_VnoteOutbox.splitRecipients(senderId,recipientId).isEmpty() && (VnoteHelper.isActivationSender(CM_VnoteOutbox.splitRecipients(senderId,recipientId).get(0)) ||
					VnoteHelper.isAnimatesActivationMessage(CM_VnoteOutbox.splitRecipients(senderId,recipientId).get(0)))) {
				retval = VnoteHelper.MessageType.ACTIVATION_MESSAGE_TYPE.value;
			} else if (VnoteHelper.isWelcomeMessageKey(messageKeys)) {
				retval = VnoteHelper.MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value;
			} else if (VnoteHelper.isGettingStartedMessageKey(messageKeys)) {
				retval = VnoteHelper.MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value;
			} else if (VnoteHelper.isAutoSendFlagSet(messageKeys)) {
				retval = VnoteHelper.MessageType.AVATAR_VOICEMAIL_MESSAGE_TYPE.value;
			} else if (VnoteHelper.isDontReplyFlagSet(messageKeys)) {
				retval = VnoteHelper.MessageType.AVATAR_VIDEO_MESSAGE_TYPE.value;
			} else {
				retval = VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value;
			}
		}
		return retval;
	}

	/**
	 * Decodes the check drawable once, scales it to 174x174, crops it to a circle, and keeps it
	 * for later calls.
	 */
	private Bitmap getCheckBitmap(Context context) {
		if (null == checkBitmap) {
			checkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_check_circle_black);
			checkBitmap = VnoteHelper.scaleBitmap(checkBitmap, 174, 174);
			checkBitmap = VnoteHelper.toCircleBitmap(checkBitmap);				
		}
		return checkBitmap;
	}

	/**
	 * Get flags of this vnotes
	 * 
	 * @return Value of flags.
	 */
	public long getFlags() {
		return flags;
	}

	/**
	 * Get timestamps of this vnotes
	 * 
	 * @return Array of timestamps.
	 */
	public long[] getTimestamps() {
		// Returns the internal array itself, so changes by a caller are seen by this object.
		return timestamps;
	}

	/*
	 * Test if this message is a welcome mail
	 */
	public boolean isWelcomeMessage() {
		boolean retval = false;
		// A null array reports false rather than throwing.
		if (null != this.timestamps) {
			retval = this.timestamps[0] == 0;
		}
		return retval;
	}

	/**
	 * Fills the fields from a MessageEntry. senderId and mailboxId both take the recipient MDNs,
	 * and readStatus takes the perma-save value. The two special message keys are kept as the only
	 * key; otherwise keys come from the helper. When the MIME query below runs and returns a
	 * cursor, its rows replace duration, states, keys, extras and file names.
	 */
	public void populate(Context context, MessageEntry vnote) {
		this.vnoteId = vnote.getRecordId();
		this.sender = vnote.getSenderMdn();
		this.address = vnote.getSenderEmail();
		this.contactName = vnote.getSenderName();
		this.folder = vnote.getFolderId();
		this.flags = vnote.getStatusFlags();
		this.timestamps = vnote.getTimestamps();
		this.senderId = vnote.getRecipientMdns();
		this.recipientId = vnote.getRecipientEmails();
		this.forwardedBy = vnote.getPreviousSender();
		this.summary = vnote.getSummary();
		if (this.summary == null)
			this.summary = "";
		this.duration = vnote.getDuration();
		this.states = new int[1];
		this.states[0] = (int) vnote.getFileType();

		String msgKey = vnote.getFileName();
		if (TextUtils.equals("AVATAR_WELCOME_MESSAGE_KEY", msgKey)
				|| TextUtils.equals("AVATAR_GETTING_STARTED_MESSAGE_KEY", msgKey)) {
			// Keep the message key as the only entry of messageKeys
			this.messageKeys = new String[1];
			this.messageKeys[0] = msgKey;
		} else {
			this.messageKeys = VnoteHelper.getFilenamesByType(context, (int) vnoteId, folder);
		}
		this.transcription = vnote.getTranscription();
		this.readStatus = vnote.getPermaSave();
		this.importance = vnote.getImportance();
		this.mailboxId = vnote.getRecipientMdns();

		// Load the MIME parts when there is no message key, or for a welcome message with a summary
		if (TextUtils.isEmpty(vnote.getFileName()) || (isWelcomeMessage() && !TextUtils.isEmpty(this.summary))) {
			Uri uri;
			// Folders stored externally use a different provider URI, keyed by the record id.
			if (VnoteHelper.isExternalDirectory(folder))
				uri = Uri.withAppendedPath(ProviderUris.vnotesMimeExternal, Long.toString(this.vnoteId));
			else
				uri = Uri.withAppendedPath(ProviderUris.vnotesMime, Long.toString(this.vnoteId));

			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uri, VnoteHelper.MIME_COLUMNS, null, null, null);
			if (cursor != null) {
				// Arrays are sized to the row count. Columns are read by index into the
				// MIME_COLUMNS projection: 3 key, 2 state, 0 size, 5 extra, 7 file name.
				int count = cursor.getCount();
				String[] retMessageKeys = new String[count];
				int[] retStates = new int[count];
				long[] retSizes = new long[count];
				int[] retExtras = new int[count];
				String[] retFileNames = new String[count];

				// An empty cursor leaves zero-length arrays, which still replace the fields below.
				if (cursor.moveToFirst()) {
					int i = 0;
					do {
						retMessageKeys[i] = cursor.getString(3);
						retStates[i] = cursor.getInt(2);
						retSizes[i] = cursor.getInt(0);
						retExtras[i] = cursor.getInt(5);
						retFileNames[i] = cursor.getString(7);
						i++;
					} while (cursor.moveToNext());
				}
				cursor.close();

				// Update results
				this.duration = VnoteManager.firstPositive(retSizes);
				this.states = retStates;
				this.messageKeys = retMessageKeys;
				this.extras = retExtras;
				this.fileNames = retFileNames;
			}
		}
	}


	/**
	 * Call order matters. getSenderName fills contactInfo and nameResolved before loadAvatar uses
	 * them. loadAvatar sets avatarLoaded before loadContactPhoto starts the asynchronous lookup
	 * that reads both flags. vsummary and the two indicators may be null; vname, vdate, vdur and
	 * avatar are used without checks.
	 */
	public void bindView(Context context, TextView vname, TextView vdate, TextView vsummary, TextView vdur,
			ImageView avatar, RelativeLayout rl, View readIndicator, View importanceIndicator, String searchText) {
		int messageType = getMessageType();

		String servicename = "";

		ContactLookup.ContactInfo contactInfo = new ContactLookup.ContactInfo();

		servicename = getSenderName(context, contactInfo);

		// Global numbers use digit matching, other labels text matching; with developer options
		// on, the record id is appended in parentheses.
		if (ContactValidator.isGlobalNumber(servicename)) {
			ViewUtils.highlightDigitMatches(vname, servicename + ((VvmOverrideProperties.isDevOptionsEnabled()) ? " (" + vnoteId + ")" : ""), searchText, BrandTheme.getAccentColor(context));
		} else {
			ViewUtils.highlightTextMatches(vname, servicename + ((VvmOverrideProperties.isDevOptionsEnabled()) ? " (" + vnoteId + ")" : ""), searchText, BrandTheme.getAccentColor(context));
		}

		// In Android, a marquee runs only while the TextView is selected, and a repeat limit of -1
		// scrolls it forever.
		if (folder == 2)
			vname.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		else
			vname.setEllipsize(TextUtils.TruncateAt.END);

		if (folder == 2)
			vname.setMarqueeRepeatLimit(-1);

		if (folder == 2)
			vname.setSelected(true);

		// Welcome messages, with timestamp zero, show no date.
		if (timestamps[0] == 0) {
			vdate.setVisibility(View.GONE);
		} else {
			vdate.setText(formatDuration());
			vdate.setVisibility(View.VISIBLE);
		}

		bindSummary(context, vsummary, vdur, messageType, searchText);

		// Outbox rows always get the unviewed styling, whatever the flag bits.
		boolean unviewed = (flags & 2L) > 0;
		boolean outbox = (folder == 1 || folder == 2);
		unviewed = unviewed || outbox;

		Typeface vnotefonts_light = TypefaceSpans.getTypeface(context, "light");
		Typeface vnotefonts_regular = TypefaceSpans.getTypeface(context, "regular");
		Typeface vnotefonts_bold = TypefaceSpans.getTypeface(context, "bold");

		// Unviewed rows use the light font and the theme attributes with text color 1 and 3
		// fallbacks; other rows use the bold name and text color 2.
		if (unviewed) {
			vname.setTypeface(vnotefonts_light);
			vdate.setTextColor(context.getResources().getColorStateList(VnoteManager.
					getInstance().resolveThemeAttr(context,
							54,
							BrandTheme.getTextColor1Resource(context)), context.getTheme()));

			vname.setTextColor(context.getResources().getColorStateList(VnoteManager.
					getInstance().resolveThemeAttr(context,
							51,
							BrandTheme.getTextColor1Resource(context)), context.getTheme()));

			if (null != vsummary) {
				vsummary.setTextColor(context.getResources().getColorStateList(VnoteManager.
						getInstance().resolveThemeAttr(context,
								53,
								BrandTheme.getTextColor3Resource(context)), context.getTheme()));
				vsummary.setTypeface(vnotefonts_light);
			}
		} else {
			vname.setTypeface(vnotefonts_bold);
			vdate.setTextColor(context.getResources().getColorStateList(VnoteManager.
					getInstance().resolveThemeAttr(context,
							52,
							BrandTheme.getTextColor2Resource(context)), context.getTheme()));

			vname.setTextColor(context.getResources().getColorStateList(VnoteManager.
					getInstance().resolveThemeAttr(context,
							52,
							BrandTheme.getTextColor2Resource(context)), context.getTheme()));

			if (null != vsummary) {
				vsummary.setTextColor(context.getResources().getColorStateList(VnoteManager.
						getInstance().resolveThemeAttr(context,
								52,
								BrandTheme.getTextColor2Resource(context)), context.getTheme()));
				vsummary.setTypeface(vnotefonts_regular);
			}
		}

		loadAvatar(context, avatar, rl, messageType, contactInfo);

		// set up read/unread indicator
		updateReadIndicator(readIndicator);

		// set importance indicator
		applyImportanceTint(context, importanceIndicator);

		// Only a CM_VnoteLazyLoadForm host is affected. The same message set clears the avatar
		// tag. Otherwise a refresh starts only when playback is supported, the menu is closed and
		// playback is not active. With the menu closed and playback active, nothing happens.
		if ((context instanceof CM_VnoteLazyLoadForm)) {
			CM_VnoteLazyLoadForm vlf = (CM_VnoteLazyLoadForm) context;
			if (VnoteHelper.isSameMessageSet(messageKeys, states)) {
				avatar.setTag(null);
			} else {
				boolean menuClosed = ((CM_VnoteLazyLoadForm) context).isMenuClosed();
				boolean playbackActive = vlf.isPlaybackActive();
				if (!playbackActive || !menuClosed) {
					boolean playbackSupported = vlf.isPlaybackSupported();
					if (playbackSupported && menuClosed)
						vlf.setRefreshing(true);
				}
			}
		}

		// Runs last so the callback sees this bind's avatarLoaded and nameResolved values.
		loadContactPhoto(avatar, vname);

	}

	/**
	 * Copy the data in the incoming vnote into this object
	 * 
	 * @param incoming cached vnote to copy data from
	 */
	public void copyFrom(CachedVnoteInfo incoming) {
		// Skip the Get Started guide cell
		String[] msgKeys = incoming.getMessageKeys();
		// Getting-started entries leave this instance unchanged.
		if (null != msgKeys && VnoteHelper.isGettingStartedMessageKey(msgKeys))
			return;

		// Arrays are shared by reference through these setters. transcription, extras, file names,
		// status, the cached bitmap and the two bind flags are not copied.
		this.setVnoteId(incoming.getVnoteId());
		this.setSender(incoming.getSender());
		this.setAddress(incoming.getAddress());
		this.setContactName(incoming.getContactName());
		this.setFlags(incoming.getFlags());
		this.setTimestamps(incoming.getTimestamps());
		this.setSenderId(incoming.getSenderId());
		this.setRecipientId(incoming.getRecipientId());
		this.setForwardedBy(incoming.getForwardedBy());
		this.setSummary(incoming.getSummary());
		this.setDuration(incoming.getDuration());
		this.setStates(incoming.getStates());
		if (null != msgKeys) {
			for (String keyName : msgKeys) {
				// Logs once per incoming key, using the vnoteId already copied above.
				DebugLog.logDebug(Log.ERROR,
						"TransMsg: CachedVnoteInfo.set calling CachedVnoteInfo.setVnoteFileNames for files in vnoteId %d '%s'",
						vnoteId, keyName);
			}
		}
		this.setMessageKeys(incoming.getMessageKeys());
		this.setReadStatus(incoming.getReadStatus());
		this.setImportance(incoming.getImportance());
		this.setMailboxId(incoming.getMailboxId());
		this.setFolder(incoming.getFolder());
	}

	public void setExtras(int[] extras) {
		this.extras = extras;
	}

	public void setImportanceNote(String importanceNote) {
		this.importanceNote = importanceNote;
	}

	public String getImportanceNote() {
		return importanceNote;
	}

	public void setPermaSave(int permaSave) {
		this.permaSave = permaSave;
	}

	public void setStatus(long status) {
		// The long status is narrowed to int.
		this.status = (int) status;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public void setMailboxId(String mailboxId) {
		this.mailboxId = mailboxId;
	}

	public void setFileNames(String[] names) {
		this.fileNames = names;
	}

	public void setReadStatus(int status) {
		// Only 1 makes bindView show the read indicator.
		this.readStatus = status;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTranscription(XmlResponseParser.XmlResponse transcription) {
		this.transcription = transcription;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setStates(int[] states) {
		this.states = states;
	}

	public void setMessageKeys(String[] messageKeys) {
		this.messageKeys = messageKeys;
	}

	public void setVnoteId(long vnoteId) {
		this.vnoteId = vnoteId;
	}

	public void setForwardedBy(String forwardedBy) {
		this.forwardedBy = forwardedBy;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setAddress(String number) {
		this.address = number;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void setTimestamps(long[] timestamps) {
		// Stored by reference; index 0 is read by bindView, formatDuration, getMessageType and
		// isWelcomeMessage.
		this.timestamps = timestamps;
	}

	public int getImportance() {
		return importance;
	}

	public String getMailboxId() {
		return mailboxId;
	}

	public int getStatus() {
		return status;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public String[] getFileNames() {
		return fileNames;
	}

	public int[] getStates() {
		return states;
	}

	public String[] getMessageKeys() {
		return messageKeys;
	}

	public String getSummary() {
		return summary;
	}

	public XmlResponseParser.XmlResponse getTranscription() {
		return transcription;
	}

	public int getFolder() {
		return folder;
	}

	public long getDuration() {
		return duration;
	}

	public long getVnoteId() {
		return vnoteId;
	}

	public String getForwardedBy() {
		return forwardedBy;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getAddress() {
		return address;
	}

	public String getSender() {
		return sender;
	}

	public String getContactName() {
		return contactName;
	}
}
