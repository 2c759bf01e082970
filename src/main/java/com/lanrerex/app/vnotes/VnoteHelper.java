package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import app.media.SoundUtils;
import base.BaseVnoteHelper;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.integration.file.CM_File;
import com.albebex.vvm.R;
import app.config2.Switches;
import contacts.ContactLookup;
import app.recipients.DialogQueue;
import media.format.QcpConverter;
import app.telephony.BooleanHolder;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import mms.VnoteInfo;
import mms.VnoteLogFactory;
import app.notification.FcmNotificationHelper;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.permission.ProviderUris;
import theme.ThemeColors;
import app.net.UpgradeManager;

/**
 * Helper class for common Vnote operations.
 */
public class VnoteHelper  extends BaseVnoteHelper {

    /**
     * The trailing numbers are column positions. Code that reads by index depends on this order.
     */
    public static final String[] BASE_COLUMNS = {
            "_id",                      // 0
            "dir_id",                   // 1
            "is_deleted",               // 2
            "status",                   // 3
            "out_timestamp",            // 4
            "sender_name",              // 5
    };
    /**
     * The trailing numbers are positions within this array, which differ from the MIME positions
     * in ALL_COLUMNS.
     */
    public static final String[] MIME_COLUMNS = {
            "duration",            // 0
            "record_id",           // 1
            "file_type",           // 2
            "filename_only",       // 3
            "file_size",           // 4
            "file_order",          // 5
			"transcribe_rate",     // 6
            "mime_guid"            // 7

    };
    /**
     * Positions 22 to 29 hold the MIME columns and 30 to 33 the later record fields. Inserting or
     * reordering shifts every index after the change.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",                      // 0
            "dir_id",                   // 1
            "sender_name",              // 2
            "sender_mdn",               // 3
            "sender_email",             // 4
            "subject",                  // 5
            "recipient_mdns",           // 6
            "recipient_emails",         // 7
            "previous_sender",          // 8
            "guid",                     // 9
            "in_reply_to_guid",         // 10
            "in_reply_to_name",         // 11
            "uri",                      // 12
            "status",                   // 13
            "out_timestamp",            // 14
            "sent_timestamp",           // 15
            "recv_timestamp",           // 16
            "read_timestamp",           // 17
            "repl_timestamp",           // 18
            "fwd_timestamp",            // 19
            "forward_to_guid",          // 20
            "txt_summary",              // 21

            "record_id",                // 22
            "file_type",                // 23
            "file_order",               // 24
            "filename_only",            // 25
            "file_size",                // 26
            "duration",                 // 27
            "transcribe_rate",          // 28
            "mime_guid",                // 29

            "vnote_type",               //30
            "perma_save",               //31
            "importance",               //32
            "importance_note"           //33
    };
    private static Lock lock = new ReentrantLock();
    private static int counter = 0;


    public static void emptyAction(Activity activity, String url, int requestCode) {
    	// do nothing
    }

    public static long getMediaDuration(String filename, long fileType) {
        long duration = 0;
        int i = 0;

        if(fileType == 1 || fileType == 2 ||
                fileType == 30 ||  fileType == 23 ||
                fileType == 28) {
            // These types return 0 directly and never reach the SoundUtils fallback.
            return 0;

        } else if(fileType == 18) {
            CM_File cm_file = CM_File.getInstance();
            RandomAccessFileHolder player = new RandomAccessFileHolder();
            CounterHolder dataLen = new CounterHolder();
            BooleanHolder bFExist = new BooleanHolder(false);

            i = cm_file.fileExists(filename, bFExist);
            // Only a confirmed "does not exist" returns early, and that return skips the
            // SoundUtils fallback below. If the existence check itself fails, the open is still
            // attempted.
            if((i == 0) && (bFExist.flag == false)) {
                return 0;
            }
            i = cm_file.open(filename, player);
            if(i == 0) {
                i = cm_file.getSize(player, dataLen);
                int end = dataLen.count;
                byte txtBuffer[] = new byte[end];
                if(i == 0) {
                    i = cm_file.read(player, txtBuffer, dataLen);
                }
                if(i == 0) {
                    duration = estimateAmrDuration(txtBuffer, end);
                }
                cm_file.close(player);
            }
        } else if (fileType == 21 || fileType == 22) {
            duration = QcpConverter.getDurationMillis(filename, fileType);
        }

        // Zero or -1 from the estimators means unknown, so SoundUtils is tried. If it throws, that
        // unknown value is returned unchanged.
        if(duration <= 0) {
            int mediaDuration;
            try {
                mediaDuration = SoundUtils.getDuration(filename);
            } catch (Exception e) {
                e.printStackTrace();
                return duration;
            }
            return mediaDuration;
        }

        return duration;
    }

    public static Uri getResultUri(ContactLookup.ContactInfo contact) {
        Uri uri = null;
        // A null contact gives a null URI.
        if (contact != null) {
            uri = contact.uri;
        }
        return uri;
    }

    /**
     * Returns 0 when no subscribe menu item should appear. A delayed opt-out suppresses it
     * whatever the lifecycle state.
     */
    public static int getSubscribeMenuLabel() {
    	int vttState = VnoteManager.getCachedSubscription().getVttLifecycleState();
    	SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();

    	int numPlans = SubscriptionManager2.getPlans().size();
    	int numAvail = VnoteManager.getCachedSubscription().getAvailablePlans(true).size();

    	if (SubscriptionManager2.isSocDelayedOptOut(VnoteManager.getAppContext())) {
    		return 0;
    	}
    	switch(vttState) {
    		case 1:        // fall through
    		case 2:
    			if (VnoteManager.getCachedSubscription().hasFreePlan()) {
    				return R.string.menu_trial;
    			}
    			break;
    		case 7:
    		case 10:
    			// States 7 and 10 offer nothing when the plan list is empty.
    			if (numPlans != 0) {
    				if (VnoteManager.getCachedSubscription().hasFreePlan()) {
    					return R.string.menu_trial;
    				} else if (numAvail > 0) {
    					return R.string.menu_subscribe;
    				}
    			}
    			break;
    		case 6:
    			SubscriptionManager2.SubscriptionPlan sp = subscriberInfo.currentPlan;
    			// Plan 25 always offers Subscribe, even with no available plans.
    			if (sp != null && sp.planId == 25) {
    				return R.string.menu_subscribe;
    			} else if (sp != null && sp.planStatus == 0) {
    				if (numAvail > 0) {
    					return R.string.menu_subscribe;
    				}
    			}
    			break;
    		default:
    			break;
    	}
    	return 0;
	}
    
    
    public static void openThemeSettings(Activity activity) {
		// open the theme settings activity
		Intent intent = new Intent(activity, ThemeSetting.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
    
    /**
     * Updates the MIME row matching both recordId and messageLink, or inserts one if none matches.
     * If the query returns no cursor, nothing is written and false is returned.
     */
    public static boolean updateVnoteMime(Context context, int inboxStatus, int recordId, 
    		String messageLink, int messageType, int messageSize, 
    		int messageDuration, int messageOrder) {

        String[] PROJECTION = new String[] {
                "record_id",         // 0
                "filename_only",     // 1
                "duration",          // 2
                "file_size",         // 3
                "transcribe_rate",   // 4
                "mime_guid"          // 5
            };
        String filter = "filename_only=?";
        String[] filterArgs = new String[] { String.valueOf(messageLink) };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;


        boolean opStatus = false;

        DebugLog.logDebug(6, 
                "Vnote Mime Query for ID: " + recordId);
        if(isExternalFolder(inboxStatus) == true) {
            cursor = resolver.query(Uri.withAppendedPath(ProviderUris.vnotesMimeExternal, String.valueOf(recordId)), PROJECTION, filter, filterArgs, null);
        } else {
            cursor = resolver.query(Uri.withAppendedPath(ProviderUris.vnotesMime, String.valueOf(recordId)), PROJECTION, filter, filterArgs, null);
        }
        DebugLog.logDebug(6, 
                "Vnote Mime Query for ID " + recordId + " ended");

        if(cursor != null) {
            DebugLog.logDebug(6, 
                    "Vnote Mime Query for ID " + recordId + " returned %d records", cursor.getCount());
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The update writes type, duration, size and order only; transcribe_rate and
                // mime_guid keep their stored values.
                ContentValues values = new ContentValues();
                values.put("file_type", messageType);
                values.put("duration", messageDuration);
                values.put("file_size", messageSize);
                values.put("file_order", messageOrder);
                opStatus = updateVnoteMime(context, inboxStatus, recordId, messageLink, values);
            } else {
                opStatus = insertVnoteMime(context, inboxStatus, 
                        recordId, messageType, messageLink, messageSize, messageDuration, messageOrder);
            }
            cursor.close();
        }
        return opStatus;
    }

    public static void checkConfirmUnsubscribeDialog(Activity activity, DialogQueue dq) {
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showDialog = preferences.getBoolean("preference_show_unsubscribe_dialog", false);
        // The confirm dialogs wait while a plan change is still pending, that is, while the
        // pending code is above 0.
        if (showDialog && VnoteManager.getCachedSubscription().getPendingPlanCode() <= 0) {
            int state = VnoteManager.getShowVttConfirmUnsub();
            if (state != 0) {
                // The finishing check covers only the direct path. With a queue, the request is
                // handed over regardless.
                if (dq == null && activity.isFinishing()) {
                    // Trying to show a dialog in the queue, activity is finishing. Will return without doing anything.
                    DebugLog.logError(6, 
                            "checkConfirmUnsubscribeDialog: " + activity.getLocalClassName() + " is finishing. Unable to show dialog for nVttConfirmUnsubscribeState " + state);
                    return;
                }
                // States other than 3, 4 and 1 are ignored here. States 2 and 5 belong to
                // checkOtherUnsubscribeDialog.
                switch (state) {
                    case 3:
                        if (dq != null) {
                            dq.showDialogPriority(212, 10);
                        } else {
                            activity.showDialog(212);
                        }
                        // Sets state 5, which checkOtherUnsubscribeDialog handles with dialog 321.
                        // Unlike cases 4 and 1, this case leaves the show-dialog preference on.
                        VnoteManager.setShowVttConfirmUnsub(5);
                        clearConfirmUnsubscribeState();
                        break;
                    case 4:
                        if (dq != null) {
                            dq.showDialogPriority(213, 10);
                        }
                        else {
                            activity.showDialog(213);
                        }
                        setShowUnsubscribeDialog(activity, false);
                        clearConfirmUnsubscribeState();
                        break;
                    case 1:
                        if (dq != null) {
                            dq.showDialogPriority(214, 10);
                        }
                        else {
                            activity.showDialog(214);
                        }
                        setShowUnsubscribeDialog(activity, false);
                        clearConfirmUnsubscribeState();
                        break;
                }
            }
        }
    }
        
    public static boolean isImportanceEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_importance_enabled", false);
    }

	/**
	 * Both times are taken as seconds. Each unit is truncated, so 3700 s gives "1 hour" and 47
	 * hours gives "1 day". Any negative span reads as "0 seconds". Returns null without a context.
	 */
	public static String formatElapsedTime(Context context, long startTime, long endTime) {
		if (context == null) {
			return null;
		}
		
		long diffInSeconds = (endTime - startTime);
		int diffInDays = (int) (diffInSeconds / (60 * 60 * 24));
		int diffInHours = (int) (diffInSeconds / (60 * 60));
		int diffInMinutes = (int) (diffInSeconds / (60));

		if (diffInSeconds < 60) { // 60 seconds --> 1 minute
			if (diffInSeconds < 0) {
				diffInSeconds = 0;
			}
			if (diffInSeconds == 1) {
				return diffInSeconds + " " + context.getString(R.string.second);
			}
			else {
				return diffInSeconds + " " + context.getString(R.string.seconds);				
			}
		}
		else if (diffInMinutes < 60) { // 60 minutes --> 1 hours
			if (diffInMinutes == 1) {
				return diffInMinutes + " " + context.getString(R.string.minute);
			}
			else {
				return diffInMinutes + " " + context.getString(R.string.minutes);				
			}
		}
		else if (diffInHours < 24) { // 24 hours --> 1 day
			if (diffInHours == 1) {
				return diffInHours + " " + context.getString(R.string.hour);
			}
			else {
				return diffInHours + " " + context.getString(R.string.hours);
			}
		}
		else { // more than 1 day
			if (diffInDays == 1) {
				return diffInDays + " " + context.getString(R.string.day);
			}
			else {
				return diffInDays + " " + context.getString(R.string.days);
			}
		}
	}

    public static void refreshSubscription() {
        // A batch already under way (step not 0) is left alone rather than rescheduled.
        if (VnoteManager.getInstance().getBatchStep() != 0)
            return;
        VnoteManager.getInstance().scheduleAlarmBatch();
    }
   
    private static String getVettedSenderName(String senderMDN, String senderEmail, String senderName) {
    	// Order of preference: phonebook name by MDN, then phonebook name by email, then the
    	// formatted MDN, then the stored name. A non-empty MDN therefore always wins over the
    	// stored sender name.
    	ContactLookup.ContactInfo dbSender = new ContactLookup.ContactInfo();
    	ContactLookup dbLookup = ContactLookup.getInstance();
    	
    	// if sender mdn != null, look up the sender name by mdn
    	if (!TextUtils.isEmpty(senderMDN)) {
    		DebugLog.logVerbose(6, "getVettedSenderName: Looking up " + senderMDN + " in phonebook");
    		dbLookup.lookupContact(senderMDN, 30, dbSender);
    		if (dbSender.found) {
    			return dbSender.displayName;
    		}
    	}
    	
    	// if sender email != null, look up the sender name by email
    	if (!TextUtils.isEmpty(senderEmail)) {
    		DebugLog.logVerbose(6, "getVettedSenderName: Looking up " + senderEmail + " in phonebook");
    		dbLookup.lookupContact(senderEmail, 30, dbSender);
    		if (dbSender.found) {
    			return dbSender.displayName;
    		}
    	}
    	
    	if (!TextUtils.isEmpty(senderMDN)) {
    		return formatMdn(senderMDN);
    	}
    	return senderName;
	}
   
    
    public static void openVnoteUpdateForm(Activity activity) {
		// open the vnote update form
		Intent intent = new Intent(activity, CM_VnoteUpdateForm.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    public static Cursor queryVnoteByRecord(Context context, int inboxStatus, boolean isExternal, VnoteRecord rec) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        Uri dbUri;

        final String[] PROJECTION = new String[] {
                "_id",                      // 0
                "is_deleted",               // 1
                "sender_name",              // 2
                "sender_mdn",               // 3
                "sender_email",             // 4
                "out_timestamp",            // 5
                "sent_timestamp",           // 6
                "recv_timestamp",           // 7
                "read_timestamp",           // 8
                "fwd_timestamp",            // 9
                "forward_to_guid",          // 10
                "forward_to_guid",          // 11
                "guid",                     // 12
        };


        // The table comes from isExternal alone. inboxStatus only narrows dir_id, and -1 searches
        // every folder.
        if (isExternal == false) {
            dbUri = ProviderUris.vnotes;
        } else {
            dbUri = ProviderUris.vnotesExternal;
        }

        // Only non-deleted rows whose sender, timestamp and GUID fields all equal rec's are
        // returned. This matches a record without knowing its _id.
        StringBuilder where = new StringBuilder();
        where.append("is_deleted=0 AND ");
        where.append("sender_name=? AND ");
        where.append("sender_mdn=? AND ");
        where.append("sender_email=? AND ");
        where.append("out_timestamp=? AND ");
        where.append("sent_timestamp=? AND ");
        where.append("recv_timestamp=? AND ");
        where.append("read_timestamp=? AND ");
        where.append("repl_timestamp=? AND ");
        where.append("fwd_timestamp=? AND ");
        where.append("forward_to_guid=? AND ");
        where.append("guid=?");
        // String.valueOf turns a null field into the text "null". A null field therefore matches
        // only a stored "null" string, never a SQL NULL.
        String[] whereArgs = new String[] {
                String.valueOf(rec.senderName),
                String.valueOf(rec.senderMdn),
                String.valueOf(rec.senderEmail),
                String.valueOf(rec.outTimestamp),
                String.valueOf(rec.sentTimestamp),
                String.valueOf(rec.recvTimestamp),
                String.valueOf(rec.readTimestamp),
                String.valueOf(rec.replTimestamp),
                String.valueOf(rec.fwdTimestamp),
                String.valueOf(rec.forwardToGuid),
                String.valueOf(rec.guid),
        };

        // Restrict to the folder if one is specified
        if(inboxStatus != -1) {
            where.append(" AND dir_id=" + inboxStatus);
        }
        String filter = where.toString();
        cursor = resolver.query(dbUri, PROJECTION, filter, whereArgs, null);

        return cursor;
    }

    public static void checkOtherUnsubscribeDialog(Activity activity, DialogQueue dq) {
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showDialog = preferences.getBoolean("preference_show_unsubscribe_dialog", false);
        // Nothing is shown while SM_FrequencyReceiver reports active. The state is left as it is
        // for a later call.
        if (showDialog && !SM_FrequencyReceiver.isActive(VnoteManager.getAppContext())) {
            int state = VnoteManager.getShowVttConfirmUnsub();
            if (state != 0) {
                switch (state) {
                    case 2:
                        if (dq != null) {
                            dq.showDialogPriority(215, 10);
                            // Notification -13 is cancelled only on the queued path.
                            FcmNotificationHelper.cancelNotification(activity.getBaseContext(), -13);
                        } else {
                            activity.showDialog(215);
                        }
                        // Clearing the preference stops both unsubscribe checks from showing
                        // anything until it is set again.
                        setShowUnsubscribeDialog(activity, false);
                        break;
                    case 5:
                        if (dq != null) {
                            dq.showDialogPriority(321, 10);
                        } else {
                            activity.showDialog(321);
                        }
                        setShowUnsubscribeDialog(activity, false);
                        break;
                }
            }
        }
    }

    private static String getFilesDirPath() {
        return getFilesDirPath(VnoteManager.getAppContext());
    }

    /**
     * Always reads folder 3.
     */
    public static VnoteInfo getVnoteRecord(Context context, int recordId) {
        return VnoteHelper.loadVnoteRecord(
        		context,
                3,
                recordId);
    }

    public static void installApkUpdate(Context context) {
		// The authority must match the app's declared FileProvider, and the APK path must lie
		// under one of its configured roots, or getUriForFile throws.
		Uri data = FileProvider.getUriForFile(VnoteManager.getAppContext(),
				"com.albebex.vvm.fileprovider",
				new File(UpgradeManager.getApkFilePath()));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets the installer read the content URI without holding a permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
   
    public static boolean insertVnoteMime(Context context, int inboxStatus, int recordId, 
    		int messageType, String messageLink, int messageSize, 
    		int messageDuration, int messageOrder) {
        ContentValues values = new ContentValues();
        values.put("record_id", recordId);
        values.put("file_type", messageType);
        values.put("filename_only", messageLink);
        values.put("file_order", messageOrder);
        values.put("file_size", messageSize);
        values.put("duration", messageDuration);
        values.put("transcribe_rate", 0);
        values.put("mime_guid", "");
        return insertMime(context, values, inboxStatus);
    }

    /**
     * Any state not listed, including a mounted card, maps to the generic SD card error. The
     * message therefore makes sense only after an access has failed.
     */
    public static int getSdCardStateMessage() {
        String state = Environment.getExternalStorageState();
        DebugLog.logError(6, "checkSDCardState: " + state);
        if (Environment.MEDIA_UNMOUNTED.equals(state) ||
                Environment.MEDIA_UNMOUNTABLE.equals(state) ||
                Environment.MEDIA_REMOVED.equals(state) ||
                Environment.MEDIA_BAD_REMOVAL.equals(state) ) {
            // No SD Card. Show error and return
            return R.string.dialog_message_error_no_sdcard;
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            // SD Card is in use. Show error and return
            return R.string.dialog_message_sd_card_in_usb_storage_mode;
        }
        return R.string.dialog_message_sd_card_error;
    }


    private static String getFilesDirPath(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * Synchronized on the class, so record loads run one at a time. Returns null when the record
     * query fails or finds no row. Returns info without file fields when no MIME row exists. Every
     * opened cursor is closed before returning.
     */
    public static synchronized  VnoteInfo loadVnoteRecord(Context context, int inboxStatus, int recordId) {
        String[] PROJECTION;
        PROJECTION = new String[] {
            "dir_id",                   // 0
            "sender_name",              // 1
            "sender_mdn",               // 2
            "sender_email",             // 3
            "subject",                  // 4
            "recipient_mdns",           // 5
            "recipient_emails",         // 6
            "previous_sender",          // 7
            "guid",                     // 8
            "in_reply_to_guid",         // 9
            "in_reply_to_name",         // 10
            "uri",                      // 11
            "status",                   // 12
            "out_timestamp",            // 13
            "sent_timestamp",           // 14
            "recv_timestamp",           // 15
            "read_timestamp",           // 16
            "repl_timestamp",           // 17
            "fwd_timestamp",            // 18
            "_id",                      // 19
            "txt_summary",              // 20
            "vnote_type",               // 21
            "perma_save",               // 22
            "importance",               // 23
            "importance_note"           // 24
        };


        // The number given to each GetInfoEnterLog marks the exit taken: 29 no cursor, 4 no row,
        // 18 no MIME, 0 complete.
        TimedEvent.post(new VnoteLogFactory.GetInfoLog(recordId, -1));

        VnoteInfo info = null;
        Cursor cursor = queryVnote(context, inboxStatus, recordId, PROJECTION);

        if (cursor == null) {
            TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(29));
            return info;
        } else if (!cursor.moveToFirst()) {
            DebugLog.logError(6, "Error getting info for RecId[" + recordId + "], no rows");
            cursor.close();
            TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(4));
            return info;
        }

        // These indices differ from MIME_COLUMNS. The reads below must stay in step with this
        // array.
        final String[] PROJECTION2 = new String[] {
               "record_id",            // 0
               "file_type",            // 1
               "filename_only",        // 2
               "file_size",            // 3
               "duration",             // 4
               "transcribe_rate",      // 5
               "mime_guid",            // 6
        };

        info = new VnoteInfo();

        // Positions here follow PROJECTION above, not ALL_COLUMNS.
        info.setDirId(cursor.getInt(0));
        info.setGuid(cursor.getString(8));
        info.setInReplyToGuid(cursor.getString(9));
        info.setInReplyToName(cursor.getString(10));
        info.setPreviousSender(cursor.getString(7));
        info.setRecipientEmails(cursor.getString(6));
        info.setRecipientMdns(cursor.getString(5));
        info.setId(cursor.getInt(19));
        info.setSenderEmail(cursor.getString(3));
        info.setSenderMdn(cursor.getString(2));
        info.setSenderName(cursor.getString(1)); // Pull out sender name
        info.setStatus(cursor.getInt(12));
        info.setSubject(cursor.getString(4));
        info.getTimestamps()[0] = cursor.getInt(13);
        info.getTimestamps()[1] = cursor.getInt(14);
        info.getTimestamps()[2] = cursor.getInt(15);
        info.getTimestamps()[3] = cursor.getInt(16);
        info.getTimestamps()[4] = cursor.getInt(17);
        info.getTimestamps()[5] = cursor.getInt(18);
        info.setUri(cursor.getString(11));
        info.setTxtSummary(cursor.getString(20));
        info.setVnoteType(cursor.getInt(21));
        info.setPermaSave(cursor.getInt(22));
        info.setImportance(cursor.getInt(23));
        info.setImportanceNote(cursor.getString(24));

        Cursor mimeCursor = VnoteHelper.queryMimeRecord(
                context,
                inboxStatus,
                recordId,
                PROJECTION2);

        if (mimeCursor == null) {
            DebugLog.logInfo(6, "no MIME with recordId[" + recordId + "], no cursor");
            cursor.close();
            TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(18));
            return info;
        } else if (!mimeCursor.moveToFirst()) {
            DebugLog.logInfo(6, "no MIME with recordId[" + recordId + "], no rows");
            mimeCursor.close();
            cursor.close();
            TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(18));
            return info;
        }

        // Only the first MIME row is used, even when a record has several.
        final int mimeColSize = mimeCursor.getInt(3);
        final int mimeConType = mimeCursor.getInt(1);

        final int duration = mimeCursor.getInt(4);

        info.setFileSize(mimeColSize);
        info.setFileType(mimeConType);
        info.setDuration (duration);
        info.setFilename (mimeCursor.getString(2));

        mimeCursor.close();
        cursor.close();
        TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(0));
        return info;
    }

    public static void openAltBillingWebForm(Activity activity,
			String altBillingUrl, int requestCode) {
		Intent webForm = new Intent(activity, SM_VttAltBillingWebForm.class);
		// An instance already on top is reused, and anything above an existing instance is
		// cleared.
		webForm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		webForm.putExtra("url", altBillingUrl);
		activity.startActivityForResult(webForm, requestCode);
    }

    public static boolean insertMime(Context context, ContentValues values, int inboxStatus) {
        ContentResolver resolver = context.getContentResolver();
        Uri row;

        DebugLog.logDebug(6, "InsertVnotesMime insert started");
        if(isExternalFolder(inboxStatus) == true) {
            row = resolver.insert(ProviderUris.vnotesMimeExternal, values);
        } else {
            row = resolver.insert(ProviderUris.vnotesMime, values);
        }

        DebugLog.logDebug(6, "InsertVnotesMime insert ended");

        // The provider signals a failed insert by returning its root URI instead of a row URI.
        if (row.compareTo(ProviderUris.providerRoot) == 0) {
            DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnotes Mime Failed! ");
            return false;
        }
        DebugLog.logDebug(6,
                "VNOTES PROVIDER - Insert Vnotes Mime Successful - ID = " 
                        + values.getAsInteger("record_id"));
        return true;
    }

	public static void clearCache() {
    	// clear vtt specific caches
		VnoteManager.getActionCache().clear();
	}

	public static boolean isTrialUser(Context context) {
		return VnoteManager.getInstance().resolveTheme() == 1
				&& isTrialActive();
	}

    /**
     * Reads by fixed positions that follow neither ALL_COLUMNS nor the projections in this class;
     * for example, index 1 is read as recipient MDNs. The caller's projection must use exactly
     * this order. Indices 14 and 17 are not read. The cursor is neither moved nor closed here.
     */
    public static VnoteInfo readVnoteFromCursor(Cursor cursor) {
    	long[] timeline = new long[6];
    	VnoteInfo info = new VnoteInfo();
    	info.setId(cursor.getInt(0));
    	info.setRecipientMdns(cursor.getString(1));
    	timeline[0] = cursor.getLong(3);
    	timeline[1] = cursor.getLong(12);
    	// Only the first three timestamp slots are filled; the other three stay 0.
    	timeline[2] = cursor.getLong(2);
    	info.setTimestamps(timeline);
    	String senderMDN = cursor.getString(4);
    	info.setSenderMdn(senderMDN);
    	info.setSenderEmail(cursor.getString(5)); // email
    	// This may run up to two phonebook lookups for every row read.
    	String senderName = getVettedSenderName(
    			senderMDN,
    			info.getSenderEmail(),
    			cursor.getString(6)); // full name
    	info.setSenderName(senderName);
    	info.setStatus(cursor.getInt(7)); // status
    	info.setPreviousSender(cursor.getString(8));
    	info.setRecipientEmails(cursor.getString(9));
    	info.setTxtSummary(cursor.getString(10));
    	info.setDuration(cursor.getInt(13));
    	info.setFileType(cursor.getInt(15));
    	info.setFilename(cursor.getString(16));
    	info.setDirId(cursor.getInt(11));
        info.setPermaSave(cursor.getInt(18));
        info.setImportance(cursor.getInt(19));
        info.setImportanceNote(cursor.getString(20));
    	return info;
    }

    public static boolean launchVideoPlayer(Activity activity, String filePath, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse(filePath);
            intent.setDataAndType(data, "video/*");
            activity.startActivityForResult(intent, requestCode);
        } catch(ActivityNotFoundException anfe) {
            DebugLog.logError(6, "launchVideoPlayer: " + anfe.getMessage());
            // false means no installed app can view the URI as video.
            return false;
        }
        return true;
    }

    public static Cursor queryMimeRecord(Context context, int inboxStatus, int recordId, String[] PROJECTION) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        Uri dbUri;

        // External folders have their own MIME table.
        if(isExternalFolder(inboxStatus) == true) {
            dbUri = ProviderUris.vnotesMimeExternal;
        } else {
            dbUri = ProviderUris.vnotesMime;
        }

        String filter = "record_id=" + recordId;

        DebugLog.logVerbose(6,
                "Vnote MIME Query for ID: " + recordId);
        cursor = resolver.query(dbUri, PROJECTION, filter, null, null);
        DebugLog.logVerbose(6,
                "Vnote MIME Query ended");
        return cursor;
    }
    

    public static void clearGlobalCache() {

        // The subscription cache is reset only when Switches.enabledFlag is set. The log line is
        // written either way.
        if(Switches.enabledFlag) {
            VnoteManager.getCachedSubscription().reset();
        }
        DebugLog.logInfo(6,"VnoteApp cleared Global cache");
    }

    public static String getLatestLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("latest_language", "");
    }
    
    /**
     * Bits: 1 AMR, 4 text, 8 ADF, 2 text without AMR, 0x20 VTA, 0x40 MP4; 0x10 is never set.
     * Example: only a text type gives 4|2 = 6, while AMR plus text gives 1|4 = 5.
     */
    public static int getFileTypeFlags(String[] types) {
        int flags = 0;

        if (containsExtension(types, ".amr")) {
            flags |= 1;
        }
        if (containsExtension(types, ".txt")) {
            flags |= 4;
        }
        if (containsExtension(types, ".ADF")) {
            flags |= 8;
        }
        if (containsExtension(types, ".txt") &&
                !containsExtension(types, ".amr")) {
            flags |= 2;
        }
        if (containsExtension(types, ".vta")) {
            flags |= 0x20;
        }
        if (containsExtension(types, ".mp4")) {
            flags |= 0x40;
        }
        return flags;
    }

    public static int getMenuIcon(Context context) {
		if (ThemeColors.hasCustomColors()) {
			return ThemeColors.isWhiteToolbar() ? R.drawable.ic_menu_white : R.drawable.ic_menu_black;
		}
		
		if (isLightToolbar(context)) {
			return R.drawable.ic_menu_black;
		}
		
    	// Custom colors decide first, then a light toolbar. Otherwise theme 2 gets the black icon
    	// and every other theme gets white.
    	if (VnoteManager.getInstance().resolveTheme() != 2) {
    		return R.drawable.ic_menu_white;
    	}
    	return R.drawable.ic_menu_black;
	}

    public static void launchVoiceCall(final String number, final Activity from) {
        // No call starts without an activity or while a voice call is already in progress. Invalid
        // addresses are only logged.
        if (from == null || VnoteManager.isInVoiceCall())
            return;
        String contact = number;
        if (ContactValidator.isContactAddress(contact)) {
            contact  = PhoneNumberHelper.getInstance().formatForMobileDialing(number);
            // The leading +1 country code is dropped, so "+15551234567" dials as "5551234567".
            if (contact.startsWith("+1"))
                contact = contact.substring(2, contact.length());
            dialNumber(contact, from, 0);
        } else {
            DebugLog.logError(6, "launchVoiceCall: " + contact + " is not a valid MDN");
        }
    }

    /**
     * Unlike queryMimeRecord, this always reads the internal MIME table.
     */
    public static Cursor queryMimeByRecordId(Context context, int recordId, String[] PROJECTION) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;

        String filter = "record_id=" + recordId;

        DebugLog.logDebug(6, "Vnote MIME Query for ID: " + recordId);
        cursor = resolver.query(ProviderUris.vnotesMime, PROJECTION, filter, null, null);
        DebugLog.logDebug(6, "Vnote MIME Query ended");
        return cursor;
    }

	// Counts the AMR frames after the "#!AMR\n" header; each frame is 20 ms.
	public static long estimateAmrDuration(byte[] inamr, int size) {
		long ms = 0;

		// Input without the six-byte "#!AMR\n" magic, or holding only the header, yields 0. size
		// must not exceed inamr.length, or the indexing throws.
		if (size > 6 && inamr[0] == '#' && inamr[1] == '!' && inamr[2] == 'A'
				&& inamr[3] == 'M' && inamr[4] == 'R' && inamr[5] == '\n') {
			int p = 6;
			while (p < size) {
				// The mode is bits 3 to 6 of the frame's table-of-contents byte, so it ranges 0 to
				// 15. Each size below counts the frame's data bytes plus that one ToC byte.
				int frame_size = 0, mode = (inamr[p] & 0x78) >> 3;

				/* ToC */
				switch (mode) {
				case 0x0:
					frame_size = 12 + 1;
					break;
				case 0x1:
					frame_size = 13 + 1;
					break;
				case 0x2:
					frame_size = 15 + 1;
					break;
				case 0x3:
					frame_size = 17 + 1;
					break;
				case 0x4:
					frame_size = 19 + 1;
					break;
				case 0x5:
					frame_size = 20 + 1;
					break;
				case 0x6:
					frame_size = 26 + 1;
					break;
				case 0x7:
					frame_size = 31 + 1;
					break;
				case 0x8:
					frame_size = 5 + 1;
					break;
				}

				// Modes 9 to 15 leave frame_size at 0, so the whole estimate becomes -1 instead of
				// a partial count. getMediaDuration treats that as unknown and falls back to
				// SoundUtils.
				if (frame_size < 2) {
					return -1;
				}

				// Every frame adds 20 ms whatever its mode. Example: the 6-byte header followed by
				// 50 mode-7 frames of 32 bytes is 1606 bytes and gives 1000 ms.
				ms += 20;
				// A last frame cut short by the end of the buffer still counts, because the loop
				// checks only where a frame starts.
				p += frame_size;
			}
		}

		return ms;
	}

    /**
     * Holds the fields of a vnote record.
     */
    public static class VnoteRecord {
        /**
         * These fields are package-private. queryVnoteByRecord reads them directly to match a
         * stored row.
         */
        int id;
        int dirId;
        String senderName;
        String senderMdn;
        String senderEmail;
        String subject;
        String recipientMdns;
        String recipientEmails;
        String previousSender;
        String guid;
        String inReplyToGuid;
        String inReplyToName;
        String uri;
        int status;
        long outTimestamp;
        long sentTimestamp;
        long recvTimestamp;
        long readTimestamp;
        long replTimestamp;
        long fwdTimestamp;
        String forwardToGuid;
        String txtSummary;
        String archiveFolder;
        int permaSave;
        int importance;
        String importanceNote;

    }
}
