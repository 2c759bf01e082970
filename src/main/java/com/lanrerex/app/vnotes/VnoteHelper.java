/*
 * Static helpers that sit between the screens and the vnote content provider. They build the
 * queries, inserts, updates and deletes, picking the internal or the external URI family with
 * isExternalDirectory, where folder 5 and ids from 100 up are external. After each row change they
 * keep VnoteManager's per-folder caches, notifications, unread counts and dirty flag in step. They
 * also move media files between the internal files dir and the SD-card backup dir, format
 * addresses, times and durations for display, launch activities and dialogs, and store flags in
 * the default SharedPreferences. Shared state: LOCK and sCounter guard the folder counts, the
 * static synchronized methods share the class lock, and resolveContact and the avatar code share
 * VnoteManager's string map and bitmap cache. A forwarded or composed vnote goes through
 * insertVnote, then updateVnote and a MIME row, then sendDraft, which moves it from folder 0 to
 * folder 1.
 */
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
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import mms.MessageEntry;
import mms.VnoteInfo;
import mms.VnoteLogFactory;
import app.notification.FcmNotificationHelper;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.permission.ProviderUris;
import app.net.UpgradeManager;
import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Patterns;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.integration.app.CM_App;
import contacts.ContactLookup.ContactInfo;
import device.DeviceIdentifiers;
import device.IntHolder;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import metrics.VvmAnalytics;
import mms.VnotesDbUtils;
import app.recipients.RecipientInfo;
import android.os.Build;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import app.config4.ConfigManager;
import app.http.CalendarDate;
import app.http.StringUtil;
import app.vtr.XmlResponseParser;
import com.lanrerex.app.worker.DefaultWorker;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import notification.VoicemailNotifier;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.os.StatFs;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.ThreadUtils;
import java.lang.reflect.InvocationTargetException;
import app.config2.FeatureFlags;
import folders.FolderIdProvider;
import app.permission.PermissionHelper;
import app.recipients.SourceHolder;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import java.util.Collections;
import app.audio2.BrandTheme;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.utils.NetworkUtils;
import ui.dialog.AlertDialog2;
import remoteconfig.RemoteConfigManager;
import app.log2.VvmLog;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import androidx.work.ExistingWorkPolicy;
import com.lanrerex.app.worker.AppWorker;
import app.analytics.FirebaseEvents;
import attachment.BaseAttachment;
import app.permission.ToastBottomSheet;

/**
 * Helper class for common Vnote operations.
 */
public class VnoteHelper  extends BaseVnoteHelper {


    /**
     * The projection that updateListAdapters and isActivationMsgPending pass to the provider. The
     * trailing numbers give the position each column takes in the cursor built from this array.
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
     * The MIME-table columns, numbered by their position in a cursor built from this array:
     * duration comes back at 0 and mime_guid at 7.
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
     * Projection over the vnote/MIME join. Positions 0 to 21 come from the vnote row and 22 to 29
     * from its MIME row, which is why populateRecord reads 22 to 29 after prepareVnoteSend queries
     * with this array. Reordering the columns means changing those readers too.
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


    /**
     * Takes the same arguments as the other launch helpers and starts nothing.
     */
    public static void emptyAction(Activity activity, String url, int requestCode) {
    	// do nothing
    }

    /**
     * Gets a media duration by file type. Text-like types give 0. Type 18 is read whole and its
     * AMR frames are counted. Types 21 and 22 go to QcpConverter. Any result of 0 or below falls
     * back to the platform player's duration. The AMR and QCP paths give milliseconds.
     */
    public static long getMediaDuration(String filename, long fileType) {
        long duration = 0;
        int i = 0;

        // Types 1, 2, 30, 23 and 28 return 0 at once and never reach the player fallback at the
        // end.
        if(fileType == 1 || fileType == 2 ||
                fileType == 30 ||  fileType == 23 ||
                fileType == 28) {
            return 0;

        } else if(fileType == 18) {
            CM_File cm_file = CM_File.getInstance();
            RandomAccessFileHolder player = new RandomAccessFileHolder();
            CounterHolder dataLen = new CounterHolder();
            BooleanHolder bFExist = new BooleanHolder(false);

            // fileExists returns 0 when the check itself completed. Only a completed check that
            // found no file stops here; an error code falls through to open.
            i = cm_file.fileExists(filename, bFExist);
            if((i == 0) && (bFExist.flag == false)) {
                return 0;
            }
            i = cm_file.open(filename, player);
            if(i == 0) {
                // The whole file is read into one buffer sized from getSize, so memory use grows
                // with the file.
                i = cm_file.getSize(player, dataLen);
                int end = dataLen.count;
                byte txtBuffer[] = new byte[end];
                if(i == 0) {
                    i = cm_file.read(player, txtBuffer, dataLen);
                }
                if(i == 0) {
                    // Only frame headers are walked and no audio is decoded. A file without the
                    // AMR header gives 0 and goes on to the player fallback.
                    duration = estimateAmrDuration(txtBuffer, end);
                }
                // The handle is closed whenever open succeeded, even if the size or read step
                // failed.
                cm_file.close(player);
            }
        } else if (fileType == 21 || fileType == 22) {
            duration = QcpConverter.getDurationMillis(filename, fileType);
        }

        // A zero or negative estimate asks the media player instead: for example -1 from an
        // unsized AMR frame type, or a file type not handled above such as 24. If the player
        // throws, the estimate is returned as it stands, which may be 0 or -1.
        if(duration <= 0) {
            int mediaDuration;
            try {
                mediaDuration = SoundUtils.getPlaybackDuration(filename);
            } catch (Exception e) {
                e.printStackTrace();
                return duration;
            }
            return mediaDuration;
        }

        return duration;
    }

    /**
     * Tolerates null: a null contact gives null instead of throwing.
     */
    public static Uri getResultUri(ContactLookup.ContactInfo contact) {
        Uri uri = null;
        if (contact != null) {
            uri = contact.uri;
        }
        return uri;
    }

    /**
     * Picks the string resource for the Subscribe menu entry, or 0 when the entry should not show.
     * getPlanType turns the result into a plan type, so changing a branch here also changes that
     * value.
     */
    public static int getSubscribeMenuLabel() {
    	int vttState = VnoteManager.getCachedSubscription().getVttLifecycleState();
    	SubscriptionManager2.SubscriberInfo2 subscriberInfo = SubscriptionManager2.getSubscriberInfo();

    	int numPlans = SubscriptionManager2.getPlans().size();
    	int numAvail = VnoteManager.getCachedSubscription().getAvailablePlans(true).size();

    	// A delayed opt-out hides the entry before the lifecycle state is looked at.
    	if (SubscriptionManager2.isSocDelayedOptOut(VnoteManager.getAppContext())) {
    		return 0;
    	}
    	// Example: state 7 with two plans listed, no free plan and one available plan gives
    	// menu_subscribe. The same state with zero plans listed gives 0 even when plans are
    	// available.
    	switch(vttState) {
    		case 1:        // fall through
    		case 2:
    			if (VnoteManager.getCachedSubscription().hasFreePlan()) {
    				return R.string.menu_trial;
    			}
    			break;
    		case 7:
    		case 10:
    			if (numPlans != 0) {
    				if (VnoteManager.getCachedSubscription().hasFreePlan()) {
    					return R.string.menu_trial;
    				} else if (numAvail > 0) {
    					return R.string.menu_subscribe;
    				}
    			}
    			break;
    		case 6:
    			// Plan id 25 offers Subscribe outright. Any other current plan offers it only when
    			// its status is 0 and at least one plan is available. No current plan gives 0.
    			SubscriptionManager2.SubscriptionPlan sp = subscriberInfo.currentPlan;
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

    
    
    /**
     * Starts the theme screen with a fade in place of the default transition; the other launch
     * helpers here use the same animation pair.
     */
    public static void openThemeSettings(Activity activity) {
		// open the theme settings activity
		Intent intent = new Intent(activity, ThemeSetting.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    
    /**
     * Upserts a record's MIME row by file name. A query on the record URI, filtered by
     * filename_only, decides between updating four columns of the existing row and inserting a
     * full new row.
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
        // String.valueOf turns a null link into the text "null", so the filter then matches only a
        // row stored under that literal name.
        String[] filterArgs = new String[] { String.valueOf(messageLink) };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;


        boolean opStatus = false;

        DebugLog.logDebug(6, 
                "Vnote Mime Query for ID: " + recordId);
        // Folder 5 and custom folders (100 and up) sit behind the external URI family. Every
        // query, insert and update in this class picks its URI with this same test.
        if(isExternalDirectory(inboxStatus) == true) {
            cursor = resolver.query(Uri.withAppendedPath(ProviderUris.vnotesMimeExternal, String.valueOf(recordId)), PROJECTION, filter, filterArgs, null);
        } else {
            cursor = resolver.query(Uri.withAppendedPath(ProviderUris.vnotesMime, String.valueOf(recordId)), PROJECTION, filter, filterArgs, null);
        }
        DebugLog.logDebug(6, 
                "Vnote Mime Query for ID " + recordId + " ended");

        // A null cursor means neither the update nor the insert runs, and false is returned.
        if(cursor != null) {
            DebugLog.logDebug(6, 
                    "Vnote Mime Query for ID " + recordId + " returned %d records", cursor.getCount());
            // An update leaves record_id, filename_only, transcribe_rate and mime_guid as stored.
            // An insert writes transcribe_rate 0 and an empty mime_guid.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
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

    /**
     * Shows one of the confirm-unsubscribe dialogs (212, 213 or 214) for the state VnoteManager
     * holds. The dialog goes through the screen's DialogQueue at priority 10 when one is given,
     * otherwise straight to the activity.
     */
    public static void checkConfirmUnsubscribeDialog(Activity activity, DialogQueue dq) {
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showDialog = preferences.getBoolean("preference_show_unsubscribe_dialog", false);
        // Nothing shows unless the preference flag is set and no plan change is pending, that is,
        // the pending code is 0 or below.
        if (showDialog && VnoteManager.getCachedSubscription().getPendingPlanCode() <= 0) {
            int state = VnoteManager.getShowVttConfirmUnsub();
            if (state != 0) {
                // Only the direct path is refused for a finishing activity. With a queue the call
                // goes ahead even while the activity finishes.
                if (dq == null && activity.isFinishing()) {
                    // Trying to show a dialog in the queue, activity is finishing. Will return without doing anything.
                    DebugLog.logError(6, 
                            "checkConfirmUnsubscribeDialog: " + activity.getLocalClassName() + " is finishing. Unable to show dialog for nVttConfirmUnsubscribeState " + state);
                    return;
                }
                switch (state) {
                    case 3:
                        if (dq != null) {
                            dq.showDialogPriority(212, 10);
                        } else {
                            activity.showDialog(212);
                        }
                        // State 3 moves on to 5, which checkOtherUnsubscribeDialog later shows as
                        // dialog 321. The preference flag stays set here so that the follow-up can
                        // still appear.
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
                        // States 4 and 1 end the sequence: the preference flag is cleared, so
                        // neither check shows anything until it is set again.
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

        
    /**
     * Reads the flag that setImportanceEnabled writes; off by default.
     */
    public static boolean isImportanceEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("preference_importance_enabled", false);
    }

	/**
	 * endTime - startTime is taken as seconds, so both arguments must be in seconds. The unit is
	 * the first whose threshold the span falls under, and values are truncated. Example: 7200 -
	 * 3500 = 3700 s is 61 minutes, so the hours branch runs and 3700/3600 = 1 gives "1 hour".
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
			// Any negative span (end before start) is shown as "0 seconds".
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
			// From 24 hours on only whole days show: 90000 s is "1 day" and the extra hour is
			// dropped.
			if (diffInDays == 1) {
				return diffInDays + " " + context.getString(R.string.day);
			}
			else {
				return diffInDays + " " + context.getString(R.string.days);
			}
		}
	}

    /**
     * While a batch delete is pending (non-zero) no alarm batch is scheduled.
     */
    public static void refreshSubscription() {
        if (VnoteManager.getInstance().getBatchDeletePending() != 0)
            return;
        VnoteManager.getInstance().scheduleAlarmBatch();
    }

   
    /**
     * Resolves the name shown for a sender. A phonebook match on the MDN wins, then one on the
     * e-mail address, then the formatted MDN, and the name stored in the row comes last.
     */
    private static String getVettedSenderName(String senderMDN, String senderEmail, String senderName) {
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
    	
    	// An MDN with no phonebook match still beats the stored name. For example, MDN 5551234567
    	// with stored name "Office" shows the formatted number.
    	if (!TextUtils.isEmpty(senderMDN)) {
    		return formatAddress(senderMDN);
    	}
    	return senderName;
	}

   
    
    /**
     * Opens the update form with the same fade as the other screens.
     */
    public static void openVnoteUpdateForm(Activity activity) {
		// open the vnote update form
		Intent intent = new Intent(activity, CM_VnoteUpdateForm.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    /**
     * Finds non-deleted rows equal to the record in every sender field, every timestamp,
     * forward_to_guid and guid; countMatchingVnotes uses it. The URI family comes from isExternal,
     * and the folder, if given, is added to the selection.
     */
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


        if (isExternal == false) {
            dbUri = ProviderUris.vnotes;
        } else {
            dbUri = ProviderUris.vnotesExternal;
        }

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
        // The eleven values must stay in the same order as the eleven placeholders above. Each is
        // bound as text through String.valueOf, so a null field becomes the literal "null" and
        // never matches an SQL NULL.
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
        // inboxStatus -1 means any folder. Otherwise dir_id was appended as a literal after the
        // bound placeholders, so the argument count stays eleven.
        String filter = where.toString();
        cursor = resolver.query(dbUri, PROJECTION, filter, whereArgs, null);

        return cursor;
    }

    /**
     * Shows the follow-up dialogs: state 2 gives 215, and state 5 (left by
     * checkConfirmUnsubscribeDialog) gives 321. Both clear the preference flag afterwards, so each
     * shows once.
     */
    public static void checkOtherUnsubscribeDialog(Activity activity, DialogQueue dq) {
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showDialog = preferences.getBoolean("preference_show_unsubscribe_dialog", false);
        // Nothing is shown while SM_FrequencyReceiver reports itself active.
        if (showDialog && !SM_FrequencyReceiver.isActive(VnoteManager.getAppContext())) {
            int state = VnoteManager.getShowVttConfirmUnsub();
            if (state != 0) {
                switch (state) {
                    case 2:
                        if (dq != null) {
                            dq.showDialogPriority(215, 10);
                            // The notification with id -13 is cancelled only on the queue path;
                            // the direct path leaves it.
                            FcmNotificationHelper.cancelNotification(activity.getBaseContext(), -13);
                        } else {
                            activity.showDialog(215);
                        }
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

    /**
     * The confirm dialog is up: the delayed end-of-month unsubscribe notice is no longer
     * needed. The confirm state itself stays, as the callers set it.
     */
    private static void clearConfirmUnsubscribeState() {
        VnoteManager.getInstance().setShowUnsubEndOfMonth(false);
    }

    /**
     * True when the vnote's file is on the SD card, that is when it is held in the saved folder
     * (5) or a user folder (100 up).
     */
    public static boolean isDeletableVnote(int vnoteId) {
        // The saved folder (5) is checked first, then every folder id that isExternalDirectory
        // accepts. Only cached items are seen, so an id that is in no cache gives false.
        if (VnoteManager.getVnoteCache(5).getItemById(vnoteId) != null) {
            return true;
        }
        for (int folderId : folders.FolderIdProvider.getFolderIds()) {
            if (isExternalDirectory(folderId) && VnoteManager.getVnoteCache(folderId).getItemById(vnoteId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The arrays last passed to isSameMessageSet, held by reference. A caller that later changes
     * their contents also changes what the next comparison sees.
     */
    private static String[] lastBoundKeys;
    private static int[] lastBoundStates;

    /**
     * True when the keys and states are the ones bound last, so the row shows the same message
     * set as before; the set is then remembered for the next call.
     */
    public static synchronized boolean isSameMessageSet(String[] messageKeys, int[] states) {
        // Arrays.equals counts two nulls as equal, so a first call with null arrays returns true.
        boolean same = java.util.Arrays.equals(messageKeys, lastBoundKeys) && java.util.Arrays.equals(states, lastBoundStates);
        lastBoundKeys = messageKeys;
        lastBoundStates = states;
        return same;
    }

    /** Whether the folders hold the most notes config 12802 allows: new notes then wait for space. */
    public static boolean isVnoteEnabled(Context context) {
        return isNumberVnotesOverGlobalLimit(context);
    }

    /**
     * The unsubscribe dialogs have been answered: none is shown again until the next unsubscribe
     * is reported.
     */
    public static void resetDialogState() {
        // commit writes synchronously, so the flag is off before this returns.
        PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit()
                .putBoolean("preference_show_unsubscribe_dialog", false).commit();
    }

    /** The auto-forward archive mode: 0 off, 1 text, 2 audio, 3 both. */
    public static int buildForwardMode(boolean autoForward, boolean audio, boolean text) {
        if (!autoForward) {
            return 0;
        }
        // Text sets bit 1 and audio bit 2: audio alone gives 2, both give 3. buildArchiveMode
        // builds the same code.
        return (text ? 1 : 0) | (audio ? 2 : 0);
    }

    /** The sender's address: the MDN, or the e-mail address where there is none. */
    public static String getFromNumber(MessageEntry vnote) {
        // An empty or null MDN falls back to the e-mail address, which may itself be null.
        return TextUtils.isEmpty(vnote.getSenderMdn()) ? vnote.getSenderEmail() : vnote.getSenderMdn();
    }

    /** The sender as the message names it, or the sender's address where it names none. */
    public static String getFromField(MessageEntry vnote) {
        return TextUtils.isEmpty(vnote.getSenderName()) ? getFromNumber(vnote) : vnote.getSenderName();
    }

    /**
     * The address in text such as "(5551234567)": the part inside the first pair of parentheses
     * from position[0] on, or the trimmed text where it has none; position[0] is moved past it.
     */
    public static String extractAddress(String text, int[] position) {
        if (text == null) {
            return null;
        }
        // Example: "Ann (555) Bob (777)" from position 0 returns "555" and moves position to 9.
        // The next call from 9 returns "777" and moves it to 19.
        int open = text.indexOf('(', position[0]);
        int close = open < 0 ? -1 : text.indexOf(')', open + 1);
        // With no opening or no closing parenthesis, the whole text comes back trimmed and
        // position jumps to the end, so a loop over the text stops after it.
        if (close < 0) {
            position[0] = text.length();
            return text.trim();
        }
        position[0] = close + 1;
        return text.substring(open + 1, close).trim();
    }

    /** A suspended account gets the settings' incentive dialog (351) instead of the setting. */
    public static void handleSuspendedAccount(Activity activity) {
        activity.showDialog(351);
    }

    /** Personalizing the mailbox starts with recording the name greeting (type 201). */
    public static void openPersonalization(Activity activity) {
        // Display mode 200 is the only mode for which startRecordForm adds the greeting type.
        startRecordForm(activity, 200, 201);
    }

    /** The time (seconds) of the newest voicemail in the inbox, or 0 when it holds none. */
    public static long getNewestVoicemailTime() {
        long newest = 0L;
        Cursor cursor = VnoteManager.getAppContext().getContentResolver().query(ProviderUris.vnotes,
                new String[] {"out_timestamp"}, "dir_id=3 AND is_deleted=0", null, "out_timestamp DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newest = cursor.getLong(0);
            }
            cursor.close();
        }
        return newest;
    }

    /** The exit reasons recorded for the next shutdown, e.g. "exitvvmapplication". */
    public static java.util.Set<String> getExitFlags() {
        // MODE_MULTI_PROCESS re-reads the file for other processes. The set comes straight from
        // SharedPreferences and must not be modified in place.
        return com.lanrerex.integration.app.EnableMultiDexApplication.appContext.getSharedPreferences("app_shutdown", Context.MODE_MULTI_PROCESS)
                .getStringSet("exit_flags", new java.util.HashSet<String>());
    }

    /**
     * The Context overload, called with the application context.
     */
    private static String getFilesDirPath() {
        return getFilesDirPath(VnoteManager.getAppContext());
    }

    /**
     * Loads through folder 3's internal URIs, so a record held in an external folder is not found
     * here.
     */
    public static VnoteInfo getVnoteRecord(Context context, int recordId) {
        return VnoteHelper.loadVnoteRecord(
        		context,
                3,
                recordId);
    }

    public static void installApkUpdate(Context context) {
		Uri data = FileProvider.getUriForFile(VnoteManager.getAppContext(),
				"com.albebex.vvm.fileprovider",
				new File(UpgradeManager.getApkFilePath()));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets the installer read the content URI without holding a permission of its own; the
		// background install starts it from the application context, which needs a new task.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

   
    /**
     * Builds a complete MIME row, with transcribe_rate 0 and an empty mime_guid, and hands it to
     * insertMime, which picks the URI family from inboxStatus.
     */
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
     * Maps the storage state to an error text. Absent or unmountable media and USB-shared media
     * each get their own string; every other state, mounted included, gets the generic SD-card
     * error.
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
     * Builds a VnoteInfo from the joined vnote row and then from the record's first MIME row.
     * Returns null when the row is missing. A record whose MIME query gives nothing still returns
     * info, with the file fields unset.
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


        // A start event is posted before the query, and each exit posts a result code: 29 for no
        // cursor, 4 for no row, 18 for no MIME data, 0 when done.
        TimedEvent.post(new VnoteLogFactory.GetInfoLog(recordId, -1));

        VnoteInfo info = null;
        // queryVnote joins vnote and MIME rows on _id=record_id, so a vnote without any MIME row
        // gives no row here either.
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

        // The indexes follow PROJECTION above. Adding or moving a column there means shifting
        // every index here.
        info.setFolderId(cursor.getInt(0));
        info.setGuid(cursor.getString(8));
        info.setInReplyToGuid(cursor.getString(9));
        info.setInReplyToName(cursor.getString(10));
        info.setPreviousSender(cursor.getString(7));
        info.setRecipientEmails(cursor.getString(6));
        info.setRecipientMdns(cursor.getString(5));
        info.setRecordId(cursor.getInt(19));
        info.setSenderEmail(cursor.getString(3));
        info.setSenderMdn(cursor.getString(2));
        info.setSenderName(cursor.getString(1)); // Pull out sender name
        info.setStatusFlags(cursor.getInt(12));
        info.setSubject(cursor.getString(4));
        // Timestamp slots in fixed order: out, sent, recv, read, repl, fwd. Slot 3 is the read
        // time that setReadWithId and markAsRead change.
        info.getTimestamps()[0] = cursor.getInt(13);
        info.getTimestamps()[1] = cursor.getInt(14);
        info.getTimestamps()[2] = cursor.getInt(15);
        info.getTimestamps()[3] = cursor.getInt(16);
        info.getTimestamps()[4] = cursor.getInt(17);
        info.getTimestamps()[5] = cursor.getInt(18);
        info.setUri(cursor.getString(11));
        info.setSummary(cursor.getString(20));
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

        // Only the first MIME row is used: a record with several files reports the size, type and
        // duration of whichever row the provider returns first.
        final int mimeColSize = mimeCursor.getInt(3);
        final int mimeConType = mimeCursor.getInt(1);

        final int duration = mimeCursor.getInt(4);

        info.setFileSize(mimeColSize);
        info.setFileType(mimeConType);
        info.setDuration (duration);
        info.setFileName(mimeCursor.getString(2));

        mimeCursor.close();
        cursor.close();
        TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(0));
        return info;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing web form instead of stacking a second one.
     * The result comes back under requestCode.
     */
    public static void openAltBillingWebForm(Activity activity,
			String altBillingUrl, int requestCode) {
		Intent webForm = new Intent(activity, SM_VttAltBillingWebForm.class);
		webForm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		webForm.putExtra("url", altBillingUrl);
		activity.startActivityForResult(webForm, requestCode);
    }

    /**
     * Inserts a MIME row through the URI family of inboxStatus. The provider signals failure by
     * returning its root URI instead of a row URI, so comparing against providerRoot is the
     * failure test.
     */
    public static boolean insertMime(Context context, ContentValues values, int inboxStatus) {
        ContentResolver resolver = context.getContentResolver();
        Uri row;

        DebugLog.logDebug(6, "InsertVnotesMime insert started");
        if(isExternalDirectory(inboxStatus) == true) {
            row = resolver.insert(ProviderUris.vnotesMimeExternal, values);
        } else {
            row = resolver.insert(ProviderUris.vnotesMime, values);
        }

        DebugLog.logDebug(6, "InsertVnotesMime insert ended");

        if (row.compareTo(ProviderUris.providerRoot) == 0) {
            DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnotes Mime Failed! ");
            return false;
        }
        // Success is logged with the record_id from the values, not the id of the new row.
        DebugLog.logDebug(6,
                "VNOTES PROVIDER - Insert Vnotes Mime Successful - ID = " 
                        + values.getAsInteger("record_id"));
        return true;
    }

	/**
	 * Empties the action cache that loadRecipientMap fills; loadRecipientMap calls this before
	 * rebuilding it.
	 */
	public static void clearCache() {
    	// clear vtt specific caches
		VnoteManager.getActionCache().clear();
	}

	/**
	 * Counts as a trial only under theme 1: with any other theme this is false even on an active
	 * free trial.
	 */
	public static boolean isTrialUser(Context context) {
		return VnoteManager.getInstance().resolveTheme() == 1
				&& VnoteManager.getCachedSubscription().isActiveOnFreeTrial();
	}

    /**
     * Reads a row of SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION by fixed position; reloadVnote
     * passes such a cursor. Only timestamp slots 0 to 2 are filled and the other three stay 0.
     */
    public static VnoteInfo readVnoteFromCursor(Cursor cursor) {
    	long[] timeline = new long[6];
    	VnoteInfo info = new VnoteInfo();
    	info.setRecordId(cursor.getInt(0));
    	info.setRecipientMdns(cursor.getString(1));
    	// Position 3 goes into slot 0, position 12 into slot 1 and position 2 into slot 2. Moving
    	// columns in that projection breaks this mapping.
    	timeline[0] = cursor.getLong(3);
    	timeline[1] = cursor.getLong(12);
    	timeline[2] = cursor.getLong(2);
    	info.setTimestamps(timeline);
    	String senderMDN = cursor.getString(4);
    	info.setSenderMdn(senderMDN);
    	info.setSenderEmail(cursor.getString(5)); // email
    	// The sender name is looked up in the phonebook on every call, so reading many rows costs
    	// up to two contact lookups per row.
    	String senderName = getVettedSenderName(
    			senderMDN,
    			info.getSenderEmail(),
    			cursor.getString(6)); // full name
    	info.setSenderName(senderName);
    	info.setStatusFlags(cursor.getInt(7)); // status
    	info.setPreviousSender(cursor.getString(8));
    	info.setRecipientEmails(cursor.getString(9));
    	info.setSummary(cursor.getString(10));
    	info.setDuration(cursor.getInt(13));
    	info.setFileType(cursor.getInt(15));
    	info.setFileName(cursor.getString(16));
    	info.setFolderId(cursor.getInt(11));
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
            return false;
        }
        return true;
    }

    /**
     * Returns all MIME rows of a record in provider order. The record id goes into the selection
     * as a literal and the URI family follows inboxStatus.
     */
    public static Cursor queryMimeRecord(Context context, int inboxStatus, int recordId, String[] PROJECTION) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        Uri dbUri;

        if(isExternalDirectory(inboxStatus) == true) {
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

    

    /**
     * The subscription cache is reset only while Switches.enabledFlag is set; the log line is
     * written either way.
     */
    public static void clearGlobalCache() {

        if(Switches.enabledFlag) {
            VnoteManager.getCachedSubscription().reset();
        }
        DebugLog.logInfo(6,"VnoteApp cleared Global cache");
    }

    /**
     * Empty text until setLatestLanguage has stored a value.
     */
    public static String getLatestLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("latest_language", "");
    }

    
    /**
     * Builds a bit set from extensions found anywhere in the names, by case-insensitive substring:
     * .amr 1, .txt 4, .ADF 8, text without audio 2, .vta 0x20, .mp4 0x40. Example: {"a.AMR",
     * "a.txt"} gives 1|4 = 5, and {"a.txt"} gives 4|2 = 6.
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
        // Bit 2 marks text without audio; a name list holding both gets only bits 1 and 4.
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

    /**
     * With custom brand colours the toolbar colour decides: a white toolbar gets the white icon.
     * Otherwise a white toolbar gets the black icon, theme 2 also gets black, and any other theme
     * gets white.
     */
    public static int getMenuIcon(Context context) {
		if (BrandTheme.hasCustomColors()) {
			return BrandTheme.isWhiteToolbar() ? R.drawable.ic_menu_white : R.drawable.ic_menu_black;
		}
		
		if (BrandTheme.isWhiteToolbar()) {
			return R.drawable.ic_menu_black;
		}
		
    	if (VnoteManager.getInstance().resolveTheme() != 2) {
    		return R.drawable.ic_menu_white;
    	}
    	return R.drawable.ic_menu_black;
	}

    /**
     * Dials only addresses ContactValidator accepts as contacts. The number is formatted for
     * mobile dialling and a leading "+1" is cut, so "+15551234567" dials "5551234567". Nothing
     * happens during a call or without an activity.
     */
    public static void launchVoiceCall(final String number, final Activity from) {
        if (from == null || VnoteManager.isInVoiceCall())
            return;
        String contact = number;
        if (ContactValidator.isContactAddress(contact)) {
            contact  = PhoneNumberHelper.getInstance().formatForMobileDialing(number);
            if (contact.startsWith("+1"))
                contact = contact.substring(2, contact.length());
            // Request code 0 makes dialNumber use startActivity, so no result comes back.
            dialNumber(contact, from, 0);
        } else {
            DebugLog.logError(6, "launchVoiceCall: " + contact + " is not a valid MDN");
        }
    }

    /**
     * Like queryMimeRecord, but always on the internal MIME URI, whatever folder the record is in.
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

		// size must be the count of valid bytes in inamr. Six bytes or fewer, or a missing header,
		// gives 0.
		if (size > 6 && inamr[0] == '#' && inamr[1] == '!' && inamr[2] == 'A'
				&& inamr[3] == 'M' && inamr[4] == 'R' && inamr[5] == '\n') {
			int p = 6;
			while (p < size) {
				// The frame type sits in bits 3 to 6 of the table-of-contents byte. Each type 0 to
				// 8 has a fixed payload size, and one is added for that header byte; any other
				// type leaves frame_size at 0.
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

				// Types 9 to 15 have no size here, so the whole estimate is abandoned with -1,
				// which getMediaDuration treats as no estimate.
				if (frame_size < 2) {
					return -1;
				}

				// Every frame counts 20 ms. Example: the header plus three frames of type 7, at 32
				// bytes each (6 + 96 = 102 bytes), gives 60 ms. A last frame cut short still
				// counts its full 20 ms, because p may step past size.
				ms += 20;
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
         * Row _id. loadRecord fills it, and moveVnotesBetweenFolders and
         * findLatestAmrVnoteTimestamp use it to fetch the record's MIME rows.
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
        /**
         * Stored message reference. buildFileName puts it into file names with its dots replaced
         * by underscores.
         */
        String uri;
        /**
         * Status bit set as the methods here test it: bit 2 marks read (isRead) and 0x40 blocks
         * replies (replyToVnoteWithId).
         */
        int status;
        /**
         * Seconds, like the other timestamps. countMatchingVnotes treats 0 here, together with an
         * empty MDN, as a record known only by sender name.
         */
        long outTimestamp;
        /**
         * buildRecordFileName uses this time, or recvTimestamp when it is 0.
         */
        long sentTimestamp;
        long recvTimestamp;
        long readTimestamp;
        long replTimestamp;
        long fwdTimestamp;
        String forwardToGuid;
        String txtSummary;
		/**
		 * Kept as text here, while insertVnote writes an int into the same column; recordValues
		 * writes it back as text.
		 */
		String vnoteType;
        String archiveFolder;
        int permaSave;
        int importance;
        String importanceNote;

    }

    /**
     * Message kinds with the int codes that messageTypeFor returns and getContactAvatar compares.
     * The value field, not the ordinal, is what gets passed around.
     */
    public enum MessageType {

        WELCOMEVOCEMAIL_MESSAGE_TYPE(1),
        ACTIVATION_MESSAGE_TYPE(2),
        REGULARVOICEMAIL_MESSAGE_TYPE(3),
        TRIALEXPIRATION_MESSAGE_TYPE(4),
        AVATAR_GETTING_STARTED_MESSAGE_TYPE(5),
        AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE(6),
        AVATAR_VOICEMAIL_MESSAGE_TYPE(7),
        AVATAR_VIDEO_MESSAGE_TYPE(8);
        public int value;

        MessageType(int value) {
            this.value = value;
        }
    }

    /**
     * Custom attachment details.
     *
     */
    public static class VNoteAttachment extends BaseAttachment
    {
    }

    
    /**
     * Linear scan. The array must not be null, which is why buildMessageFlags checks it first.
     */
    public static boolean containsInt(int[] numbers, int key) {
        int n = numbers.length;
        for (int i = 0; i < n; i++) {
            if (numbers[i] == key)
                return true;
        }
        return false;
    }

    /**
     * Whole minutes from a span in seconds, truncated toward zero: 150 s gives 2. A null context
     * gives 0.
     */
    public static int minutesBetween(final Context context, final long start, final long end) {
        return context != null ? (int)((end - start) / 60) : 0;
    }

    /**
     * Build message flags based on types
     * @param types
     * @return
     */
    public static int buildMessageFlags(int[] types)
    {
        int flags = 0;
        
        // Type 18 sets bit 1 and type 2 sets bit 4. Type 1 sets 0x80 when 18 is also present and 2
        // when it is not. Example: {1, 18} gives 1|0x80 = 0x81, {1} gives 2, and null or empty
        // gives 0.
        if (types != null && types.length != 0)
        {
            if (containsInt(types, 18))
                flags |= 1;
            
            if (containsInt(types, 2))
            	flags |= 4;
            
            if (containsInt(types, 1) &&
                containsInt(types, 18))
            	flags |= 0x80;
            
            if (containsInt(types, 1) &&
                !containsInt(types, 18))
            	flags |= 2;
        }
        return flags;
    }

    /**
     * dial the voicemail number
     * @param act
     */
    public static void launchVoicemail(Activity act) {
		// Refused during a call. Without CALL_PHONE it asks for the permission (request 6) and
		// returns, so the caller must call again after the grant.
		if (VnoteManager.isInVoiceCall()) {
			DebugLog.logError(6, "launchVoicemail: cannot call voicemail, user is in a call");
			return;
		}
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
    		DebugLog.logError(6, "launchVoicemail: cannot call voicemail number, CALL_PHONE permission not granted");
    		ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.CALL_PHONE }, 6);
			return;
		}
		// The number from VnoteManager is preferred. One that fails isGlobalNumber is replaced by
		// the device MDN, which must pass the same test before it is dialled with request code 27.
		String voiceNumber = VnoteManager.getVoicemailNumber2();
		if (!ContactValidator.isGlobalNumber(voiceNumber)) {
			voiceNumber = getVoicemailNumber();
		}
        if (voiceNumber != null && ContactValidator.isGlobalNumber(voiceNumber)) {
        	DebugLog.logDebug(6, "launchVoicemail: Personalize Voicemail:: MDN:" + voiceNumber);
        	dialNumber(voiceNumber, act, 27);
        } else {
            DebugLog.logError(6, "launchVoicemail: voicemail number is empty : Handset is not provisioned.");
        }
    }

    
    /**
     * Update vnote mime entry using exact filename
     * @param context
     * @param dirId
     * @param id
     * @param filename
     * @param values
     * @return 
     */
    public static boolean updateVnoteMime(Context context, int dirId, int id, String filename, ContentValues values)
    {
        // The id goes into the URI path and the file name into the bound selection, so only that
        // named MIME row of the record changes. True means at least one row was updated.
        ContentResolver cr = context.getContentResolver();
        String filter = new String("filename_only" + "=" + "?");
        String[] filterArgs = { String.valueOf(filename) };
        
        DebugLog.logDebug(6, "Vnote MIME Update Query for ID: " + id);
        boolean bRet = isExternalDirectory(dirId) ? 
                cr.update(Uri.withAppendedPath(ProviderUris.vnotesMimeExternal, String.valueOf(id)), values, filter, filterArgs) > 0 :
                cr.update(Uri.withAppendedPath(ProviderUris.vnotesMime, String.valueOf(id)), values, filter, filterArgs) > 0;
        DebugLog.logDebug(6, "Vnote MIME Update Query finished result %b", bRet);
        
        return bRet;
    }

    
    /**
     * Checks if filename contains extension (doesn't necessary have to be exact match)
     * @param filenames
     * @param extension
     * @return
     */
    private static boolean containsExtension(String[] filenames, String extension)
    {        
        // A missing dot is added first, so "amr" becomes ".amr". The test is a case-insensitive
        // substring match, so "a.amr.bak" also counts.
        if (!extension.contains(".")) // always check for prefix
        	extension = "." + extension;
        
        extension = extension.toLowerCase();
        
        for (String filename : filenames) {
           if (filename.toLowerCase().contains(extension)) {
               return true;
           }
        }
        return false;
    }

    
    /**
     * Reads only the cached status of folder dir; there is no database fallback, and context is
     * not used.
     */
    public static synchronized int getStatusValue(Context context, int id, int dir)
    {
        return VnoteManager.getVnoteCache(dir).getStatus(id);
    }

    
    /**
     * Returns the position of the first line whose address occurs inside the recipient text, or -1
     * while the list is not ready. This is a substring test, so "5551234" matches inside
     * "15551234567".
     */
    public static int findMatchingIndex(String recipientMdns)
    {
        int vnoteIndex = -1;
        Vector<RecipientInfo> mdnList = VnoteManager.getInstance().getVnotes();
        
        if(VnoteManager.isRecipientListReady && mdnList != null && recipientMdns != null) {
            final int kVnotePosCount = mdnList.size();
            for (int i=0; i<kVnotePosCount; i++) {
                RecipientInfo r = mdnList.get(i);
                if(r.getAddress() != null && recipientMdns.contains(r.getAddress())) {
                    vnoteIndex = i;
                    break;
                 }
            }
        }
        return vnoteIndex;
    }

    
    /**
     * Moves messages from "Archive" and "Custom" folders to "Inbox".
     * @return the number of moved vnotes
     */
    private static int moveArchivedToInbox()
    {
        // The map from VnotesDbUtils is moved to folder 3 in one moveVnotes call, after a progress
        // status of (0, count) is posted.
        HashMap<Integer, Integer> archivedVnotes = VnotesDbUtils.getVnoteDirMap();
        int totalVnotes = 0;
        
        if (archivedVnotes.size() > 0) {
            DebugLog.logDebug(58, "moving " + archivedVnotes.size() + " vnotes from archive and custom folders to inbox");
            VnoteManager.postStatus(0, archivedVnotes.size());
      	    VnoteManager.getInstance().moveVnotes(archivedVnotes, 3);
            
            totalVnotes += archivedVnotes.size();
        }
        
        return totalVnotes;
    }

    
    /**
     * helper function for updateVnoteMime using dir 3
     * 
     */
    public static boolean updateVnoteMimeByName(Context context, int id, String filename, ContentValues values)
    {
        return updateVnoteMime(context, 3, id, filename, values);
    }

    
    /**
     * maps avatar file type to our internal file type
     * @param avatarFileType
     * @return
     */
    public static int mapFileType(int avatarFileType)
    {
    	// 18 maps to 1, 21 to 3 and 22 to 4; any other type maps to 0.
    	if (avatarFileType == 18)
    		return 1;
    	else if (avatarFileType == 21)
    		return 3;
    	else if (avatarFileType == 22)
    		return 4;
    	
    	return 0;
    }

    
    /**
     * Get Voicemail Number from Device identifiers
     * @return voicemail number
     */
    public static String getVoicemailNumber() {
        // The device's own MDN. launchVoicemail falls back to it, and replyToVnoteWithId removes
        // it from reply-all lists.
        return DeviceIdentifiers.getInstance().getMdn();
    }

    /**
     * determine the message type
     * @param isWelcomeMessage
     * @param isTrialMessage
     * @param isAvatarWelcomeMessage
     * @param isGettingStartedMessage
     */
    public static int messageTypeFor(boolean isWelcomeMessage,
    	                                    boolean isTrialMessage,
    	                                    boolean isAvatarWelcomeMessage,
    	                                    boolean isGettingStartedMessage)
    {
    	// The checks run in fixed order: welcome, then avatar welcome, then getting started, then
    	// trial. Welcome and trial both set gives 1; none set gives 3.
    	int messageType = MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value;
    	if(isWelcomeMessage) {
    	    messageType = MessageType.WELCOMEVOCEMAIL_MESSAGE_TYPE.value;
    	} else if (isAvatarWelcomeMessage) {
    	    messageType = MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value;
    	} else if(isGettingStartedMessage) {
    	    messageType = MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value;
    	} else if(isTrialMessage) {
    	    messageType = MessageType.TRIALEXPIRATION_MESSAGE_TYPE.value;
    	}    
    	return messageType;
    }

    
    /**
     * Moves a file between the files dir and the sdcard backup dir
     * @param filename file to move
     */
    private static void moveFileToFromSdCard(String filename)
    {
        // The direction follows the current SD-card setting: with it on, files move from the files
        // dir to the backup dir, and with it off, back again.
        boolean bEnabled = AutoExportDialog.isInboxOnSdcard();
        String from;
        String to;
        if (bEnabled) {
            from = getFilesDirPath();
            to = getBackupFilesDir();
        }
        else {
            from = getBackupFilesDir();
            to = getFilesDirPath();
        }
        File tmpDir = new File(to);
        // Both directories are created first, so neither the move nor a later write fails on a
        // missing folder.
        tmpDir.mkdirs();
        
        File preDir = new File(from);
        preDir.mkdirs();
        
        File file = new File(preDir, filename);

        // A missing file is skipped without a log line; migrateVnotes calls this for the overflow
        // files, which may not exist.
        if (file.exists()) {
            File toFile = new File(tmpDir, filename);
            if (VnoteManager.moveFileIfExists(file.getPath(), toFile.getPath())) {
                DebugLog.logDebug(23, "moveFileToFromSDCard: moved " + file.getPath() + " to " + toFile.getPath());
            }
            else {
                DebugLog.logError(23, "moveFileToFromSDCard: failed to move " + file.getPath() + " to " + toFile.getPath());
            }
        }
    }

    
    /**
     * Query vnote using vnote id
     * @param context
     * @param dirId
     * @param id
     * @param columns
     * @return 
     */
    public static Cursor queryVnote(Context context, int dirId, int id, String[] columns)
    {
        // Three selections. External and ordinary internal folders want is_deleted=0 and leave
        // intro rows out. Folder 6 takes any is_deleted except 2 and keeps intro rows.
        // _id=record_id joins each vnote row to its MIME rows, so a record with two files returns
        // two rows.
        ContentResolver cr = context.getContentResolver();
        
        DebugLog.logDebug(6, "Vnote Query for ID: " + id);
        String excludeClause = VnotesDbUtils.getExcludeIntroClause();
    	 
        Cursor cursor;
         
        if (isExternalDirectory(dirId)) {
             cursor = cr.query(ProviderUris.vnotesMimeJoinExternal, columns,
                "_id" + "=" + id + " AND " + "is_deleted" + "=" 
                + 0 + " AND " + excludeClause + " AND " + "_id" + "=" + "record_id", null, null);
        } else if (dirId == 6) {
            // Special case for deleted vnote
             cursor = cr.query(ProviderUris.vnotesMimeJoin, columns,
                 "_id" + "=" + id + " AND " + "is_deleted" + "!=" 
                 + 2 + " AND " + "_id" + "=" + "record_id", null, null);
        } else {
            cursor = cr.query(ProviderUris.vnotesMimeJoin, columns,
                "_id" + "=" + id + " AND " + "is_deleted" + "=" 
                + 0 + " AND " + excludeClause + " AND " + "_id" + "=" + "record_id", null, null);
        }
        DebugLog.logDebug(6, "Vnote Query ended");
        
        return cursor; 
    }

    
    /**
     * joins a string list by a space
     * @param array
     * @return
     */
    public static String joinStrings(ArrayList<String> array)
    {
    	// Empty and null entries are skipped, and each kept entry is followed by a space, so ["a",
    	// "", "b"] gives "a b " with a trailing space.
    	if (array == null)
    		return "";
    	
    	int len = array.size();
    	
    	StringBuilder builder = new StringBuilder();
    	
    	for (int i=0;i<len;i++) {
    		String str = array.get(i);
    		if (!TextUtils.isEmpty(str)) {
    			builder.append(str).append(" ");
    		}
    	}
    	
    	return builder.toString();
    }

    
    /**
     * builds a colon separated summary of the vnote counts
     */
    public static String buildStatusSummary()
    {
        // Counts folders 3 and 5, and adds folders 6 and 7 and every folder FolderIdProvider lists
        // into a third number. Each number is then bucketed, so 30, 0 and 260 give "<50:0:<500".
        int    inboxCount = VnoteHelper.countFolderVnotes(VnoteManager.getAppContext(), 3, true, false);
        int    sentCount  = VnoteHelper.countFolderVnotes(VnoteManager.getAppContext(), 5,  true, false);
        int    combinedValue = VnoteHelper.countFolderVnotes(VnoteManager.getAppContext(), 6, true, false) +
                               VnoteHelper.countFolderVnotes(VnoteManager.getAppContext(), 7, true, false) +
                               VnoteHelper.getTotalDuration();
    	
        return String.format("%s:%s:%s", getSizeBucket(inboxCount),
                getSizeBucket(sentCount), getSizeBucket(combinedValue));
    }

    /**
     * get smvvm dir path below the files dir
     * @return
     */
    public static String getSmvvmDir() {
    	// The smvvm folder under the internal files dir, unlike getSmvvmPathFromContext, which
    	// uses external storage.
    	return getFilesDirPath() + File.separator + "smvvm";
    }

    /**
     * Migrates vnotes from internal storage to sdcard or vice versa.
     */
    private static int moveVnotesBetweenFolders(boolean bEnabled)
    {
        // Moves the files of every record from getInternalVnotes between the files dir and the
        // backup dir. Going to the SD card also renames each file with buildRecordFileName; coming
        // back keeps the current name. Returns the number of records visited, not of files moved.
        String from;
        String to;
        if (bEnabled) {
            from = getFilesDirPath();
            to = getBackupFilesDir();
        }
        else {
            from = getBackupFilesDir();
            to = getFilesDirPath();
        }
        // make sure directories are created
        new File(to).mkdirs();
        new File(from).mkdirs();
        
        List<VnoteRecord> vnotes = VnotesDbUtils.getInternalVnotes();
        int moved = 0;
        
        DebugLog.logDebug(58, "moving " + vnotes.size() + " vnotes from " + from + " to " + to);
        VnoteManager.postStatus(1, vnotes.size());

        for (VnoteRecord rec : vnotes) {
            boolean bIsMoved = false;
            List<VNoteAttachment> files =  VnotesDbUtils.getInternalMimeEntries(rec.id);
            
            for (VNoteAttachment attach : files) {
                String newLoc = attach.fileName;
                
                if (bEnabled) {
                    newLoc = buildRecordFileName(rec, attach.fileType);
                }
                // bIsMoved collects whether any file of the record moved. moveVnoteFile rewrites
                // the MIME row only when the name changed.
                bIsMoved |= moveVnoteFile(attach, from, to, newLoc);
            }
            
            moved++;
            
            if (bIsMoved) {
              // Progress is posted for records that had a moved file, and the full total is posted
              // once the loop ends.
              VnoteManager.postStatus(moved+1, vnotes.size());
            }
        }

        VnoteManager.postStatus(vnotes.size(), vnotes.size());

        return moved;
    }

    
    /**
     * Query for vnotes of a specific sender
     * @param context
     * @param dirId
     * @param sender
     * @return cursor
     */
    public static Cursor querySenderVnotes(Context context, int dirId, String sender)
    {
        // Matches sender_name through a bound argument, with the folder as a literal. The columns
        // returned are _id, sent_timestamp, sender_mdn and guid.
        ContentResolver cr = context.getContentResolver();
        final String[] columns = {"_id", "sent_timestamp", "sender_mdn", "guid"};
        final String[] selectionArgs = { String.valueOf(sender) };
        
        DebugLog.logDebug(6, "Vnote Sender Query for ID: " + sender);
        
        Cursor cursor = isExternalDirectory(dirId) ? 
                        cr.query(ProviderUris.vnotesExternal, columns, 
                                 "sender_name" + "=" + "?" + " AND " +
                                 "dir_id" + "=" + dirId, selectionArgs, null) : 
                         cr.query(ProviderUris.vnotes, columns, 
                                 "sender_name" + "=" + "?" + " AND " +
                                 "dir_id" + "=" + dirId, selectionArgs, null);
        DebugLog.logDebug(6, "Vnote Sender Query ended");
        return cursor;
    }

    /**
     * Copies the files of an archived vnote from the sdcard and stores their mime entries
     * @param vnoteId
     * @param type
     * @param status
     */
    public static void prepareVnoteSend(int vnoteId, int type, IntHolder status)
    {
        // Copies each file of saved record vnoteId (folder 5) from the SD card to a "UI-" name
        // built from type, and adds a MIME row under record id type that points at the copy.
        // Outcomes are reported through status.
        ContentResolver cr = VnoteManager.getInstance().getAppContext().getContentResolver();
        Vector<String> forBinCleanup = new Vector<String>();
        String excludeClause = VnotesDbUtils.getExcludeIntroClause();
        Cursor cursor = cr.query(ProviderUris.vnotesMimeJoinExternal, ALL_COLUMNS,
                "dir_id" + "=" + 5 + " AND " +
                "_id" + "=" + vnoteId + " AND " + "_id" + "=" + "record_id" + " AND " + 
                "is_deleted" + "=" + 0 + " AND " +
                excludeClause, null, SM_VnoteLazyLoadActivity.getSortOrder(5));
        if(cursor != null) {
              if(cursor.moveToFirst()) {
                  do{
                      VNoteAttachment record = new VNoteAttachment();
                      VnoteHelper.populateRecord(cursor, record);
                      // File type 2 entries are neither copied nor given a MIME row.
                      if (record.fileType != 2) {
                              String path = buildUiId(type, record.fileType);
                              
                              VnoteManager.copyFromSdcard(record.fileName, path);
                              record.fileName = path;
                              forBinCleanup.addElement(path);
                              // Status 11 marks a failed insert and stops at that file. Copies
                              // made before it stay in place.
                              if (!insertVnoteMime(VnoteManager.getInstance().getAppContext(), 0, type, record.fileType, path, record.fileSize, record.duration, record.fileOrder)) {
                                  status.value = 11;
                                  break;
                              }
                            }                           
                    } while(cursor.moveToNext());                          
              }
              else {
                  // Status 4 is set both for no cursor and for no matching row; on success status
                  // is left untouched.
                  status.value = 4;
              }
              cursor.close();
        }
        else {
            status.value = 4;
        }
        return;
    }

    
    /**
     * get backup files dir path
     * @return
     */
    public static String getBackupFilesDir() {
    	// The backup dir: <smvvm>/backup/files in app-specific external storage.
    	return getSdCardSmvvmPath() + File.separator + "backup" + File.separator + "files";
    }

    /**
     * Stops at the first element equal to eventType.
     */
    private static boolean containsInteger(Vector<Integer> events, int eventType)
    {
        boolean bResult = false;
        Iterator<Integer> it = events.iterator();
        while(it.hasNext() && bResult == false) {
            if(it.next() == eventType) {
                bResult = true;
            }
        } 
        return bResult;
    }

    
    /**
     * Runs the full switch between internal storage and SD card: overflow files first, then every
     * record's files, and when moving to the SD card also the moves from archive and custom
     * folders to folder 3. A tone plays unless the call came at app start ("AppStart"), and a (0,
     * 0) status ends the progress.
     */
    public static void migrateVnotes(String configPrefValue)
    {
        moveFileToFromSdCard("VN-OVERFLOW");
        moveFileToFromSdCard("VN-OVERFLOW2");

        boolean bEnabled = AutoExportDialog.isInboxOnSdcard();
        boolean appOpen = "AppStart".equals(configPrefValue);
        int totalVnotesMoved = moveVnotesBetweenFolders(bEnabled);

        if (bEnabled == true) {
        	int vnotesMovedFromArchive = moveArchivedToInbox();
        	if (vnotesMovedFromArchive == 0) {
        		if (!appOpen)
        			SoundUtils.playTone(2, 0L);
        		
        		VnoteManager.postStatus(0, 0);
        	}
        	
        	totalVnotesMoved += vnotesMovedFromArchive;
        }
        else {
        	if (!appOpen)
        		SoundUtils.playTone(2, 0L);
        	
        	VnoteManager.postStatus(0, 0);
        }
        
        // Analytics hears only of runs that moved at least one record.
        if (totalVnotesMoved > 0) {
        	VvmAnalytics.logAutoExportToggled(bEnabled, totalVnotesMoved, configPrefValue);
        }
    }

    
    /**
     * Update vnote using vnote id
     * @param context
     * @param dirId
     * @param id
     * @param values
     * @return 
     */
    public static boolean updateVnote(Context context, int dirId, int id, ContentValues values)
    {
        // Updates the row by the id in its URI, with no selection. True means at least one row
        // changed.
        ContentResolver cr = context.getContentResolver();
        boolean result;
        
        DebugLog.logDebug(6, "Vnote Update Query for ID: " + id);
        result = isExternalDirectory(dirId) ? 
                  cr.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(id)), values, null, null) > 0 :
                  cr.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(id)), values, null, null) > 0;
        DebugLog.logDebug(6, "Vnote Update Query finished");
        
        return result; 
    }

    /**
     * Any exception, including a missing clipboard service, becomes false.
     */
    public static boolean copyToClipboard(Context context, String text)
    {
    	boolean result = true;
    	Resources resources = context.getResources();
    	
    	try {
    	    ClipboardManager cmgr = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(resources.getString(R.string.message), text);
    	    cmgr.setPrimaryClip(clip);
    	} catch (Exception e) {
    		result = false;
    	}
    	
    	return result;
    }

    
    /**
     * The smvvm folder in app-specific external storage, or null when getExternalFilesDir gives
     * null because that storage is unavailable.
     */
    public static String getSdCardSmvvmPath() {
    	return getSmvvmPathFromContext(CM_App.getInstance().getApplicationContext());
    }

    
    /**
     * determine if we have the read phone state permission
     * @param context
     * @return True if we have the read phone state permission. False otherwise.
     */
    public static boolean hasPhoneStatePermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * moves a vnote file from one directory to another
     * Used when switching between sdcard and internal directory.
     */
    public static boolean moveVnoteFile(VNoteAttachment attach, String from, String to, String targetName)
    {
        
        // True only when the file moved and, if it was renamed, exactly one MIME row took the new
        // name. attach.fileName is changed before the update, so it holds the new name even when
        // the update fails.
        String src = from + File.separator + attach.fileName;
        String dst = to + File.separator + targetName;
        
        boolean moved = true;
        
        if (VnoteManager.moveFileIfExists(src, dst)) {
            if (!targetName.equals(attach.fileName)) {
                attach.fileName = targetName;
                moved = VnotesDbUtils.updateInternalMimeEntry(attach) == 1;
            }
        }
        else {
            moved = false;
        }
        return moved;
    }

    
    /**
     * Update vnote using vnote id
     * @param context
     * @param id
     * @param values
     * @return 
     */
    public static boolean updateVnoteById(Context context, int id, ContentValues values)
    {
        return updateVnote(context, 3, id, values);
    }

    
    /**
     *  Create .nomedia files under the directories to prevent media scanner from processing these files
     */
    public static void createNomediaFiles() {
        // createNewFile returns false for an existing file, so repeat calls only log. Directories
        // that do not exist are not created here.
        try {
            //  file in the SD card saved messages directory
            File nomediaFile;
            File sdcardDir = new File(getSdCardSmvvmPath());
            if (sdcardDir.exists() && sdcardDir.isDirectory()) {
                nomediaFile = new File(sdcardDir, ".nomedia");
                if (nomediaFile.createNewFile()) {
                    DebugLog.logInfo(6, ".nomedia created on SD card saved folder", "");
                } else {
                    DebugLog.logInfo(6, ".nomedia exists on SD card saved folder", "");
                }
            }

            // file in the SD card temp audio playing directory
            File sdcardTempDir = new File(getSdCardSmvvmPath() + File.separator + VnoteManager.voicemailTempDir);
            if (sdcardTempDir.exists() && sdcardTempDir.isDirectory()) {
                nomediaFile = new File(sdcardTempDir, ".nomedia");
                if (nomediaFile.createNewFile()) {
                    DebugLog.logInfo(6, ".nomedia created on SD card temp folder", "");
                } else {
                    DebugLog.logInfo(6, ".nomedia exists on SD card temp folder", "");
                }
            }
        } catch(Exception ex) {
            DebugLog.logError(6, "Error creating nomedia file: " + ex.getStackTrace(), "");
        }
    }

    
    /**
     * get smvvm path from context
     * @return
     */
    public static String getSmvvmPathFromContext(Context context) {

    	File base = getExternalDir(context, null);
    	if (base != null) {
	    	File path = new File(base, "smvvm");
	    	return path.getPath();
    	}
    	
    	return null;
    }

    /**
     * Clears all the hash caches that we use
     */
    public static void clearCaches()
    {
        // Clears the contact map that resolveContact fills and the bitmap cache used for avatars,
        // so the next lookups go back to the phonebook and photos are decoded again.
        VnoteManager.getStringMap().clear();
        VnoteManager.getBitmapCache().clear();
    }

    
    /**
     * Open up the playback form
     * @param id vnote id
     * @param dirId default dir id
     * @param act activity
     */
    public static synchronized void openPlayback(int id, int dirId, final Activity act) {
        //Open the play form
        if (act != null) {
            // Passes the id and folder as the "vnoteid" and "vnotedir" extras; a null activity
            // opens nothing.
            Intent intent = new Intent(act, CM_VnotePlaybackForm.class);
            intent.putExtra("vnoteid", id);
            intent.putExtra("vnotedir", dirId);
            act.startActivity(intent);
            act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    
    /**
     * Remove entry
     * @param recipient
     */
    public static boolean removeRecipient(Context ctx, String recipient, boolean removeAll)
    {
        // Looks for folder 2 rows whose recipient_mdns contain any of the comma-separated numbers
        // and takes the one with the highest _id. That row is deleted when its whole list equals
        // the argument and removeAll is false; otherwise its list is rewritten without the given
        // numbers.
        if (recipient != null && !TextUtils.isEmpty(recipient)) {
            ContentResolver cr = ctx.getContentResolver();
            Uri vnoteContentUri = ProviderUris.vnotes; 
            String[] columns = { "_id", "recipient_mdns" };
            StringBuilder where = new StringBuilder();
            String sort = "_id ASC";
            String items[] = recipient.split(",");
            int n = items.length;
            int i = 0;
            String[] likeArgs = new String[n];
            where.append("(");
            for (String item : items) {
            	where.append("recipient_mdns");
            	where.append(" LIKE ");
            	where.append(" ? ");
            	// Each number becomes a LIKE pattern %number%, so "555,777" gives two LIKE tests
            	// joined by OR.
            	likeArgs[i] = "%" + item + "%";
            	if (i < n - 1) 
                    where.append(" OR ");
            	++i;
            }
            where.append(") ").append(" AND ").append("dir_id").append("=").append(2);
            String selection =  where.toString();
            
            Cursor c = cr.query(vnoteContentUri, columns, selection, likeArgs, sort);
            // No match closes the cursor and returns false; a null cursor also ends in false.
            if (c != null && c.getCount() == 0) {
                c.close();
            }
            else if (c != null) {
                if (c.moveToLast() == false) {
                    c.close();
                    return false;
                }
                String recId = c.getString(0);
                String recipientList = c.getString(1);
                c.close();
                if (TextUtils.isEmpty(recipientList)) {
                    return false;
                }

                // equalsIgnoreCase compares the whole stored list with the whole argument, so only
                // an exact match deletes the row.
                if (recipientList.equalsIgnoreCase(recipient) && !removeAll) {

                    selection = "_id" + "=" + recId;

                    int rowsAffected = cr.delete(vnoteContentUri, selection, null);
                    if (rowsAffected != 1) {
                        return false;
                    }
                    refreshMessageTypes(2, 2);
                    return true;
                }
                String[] removedMdns = recipientList.split(",");
                StringBuilder sb = new StringBuilder();

                for (String mdn : removedMdns) {
                    // Entries found inside the argument text are dropped. Example: stored
                    // "111,222,333" with argument "222" becomes "111,333". The test is a substring
                    // one, so "22" would also drop.
                    if (!recipient.contains(mdn)) {
                        sb.append(mdn).append(",");
                    }
                }
                String newRemoveString = sb.toString();
                if (newRemoveString.endsWith(",")) {
                    newRemoveString = newRemoveString.substring(0, newRemoveString.length() - 1);
                }
                /* Now add back the updated list */
                ContentValues values = new ContentValues();
                values.put("recipient_mdns", newRemoveString);

                selection = "_id" + "=" + recId;
                // Only exactly one updated row counts as success. Unlike the delete path, this
                // path sends no refreshMessageTypes.
                int rowsAffected = cr.update(ProviderUris.vnotes, values, selection, null);
                // single row should be updated
                return rowsAffected == 1;
            }
        }
        return false;
    }

    
	/**
	 * Copies a vnote file to the temp dir and returns a content uri for it
	 * @param file
	 * @return
	 */
	public static Uri copyVnoteToShare(String file, boolean bPrivate) {

		// Copies a vnote file into the temp folder under a timestamped name and returns a
		// FileProvider content URI, or null on any failure. Private files are read from
		// getVnoteStorageDir, others from the SD-card smvvm folder.
		Uri u = null;

		if (TextUtils.isEmpty(file)) {
			return null;
		}
		
		String extension = "";
		// The extension starts at the first dot, so "a.b.amr" gives ".b.amr"; it is lower-cased
		// for the copy.
		int pos = file.indexOf('.');
		if (pos != -1) {
			extension = file.substring(pos);
		}
		
		RandomAccessFile srcfp = null;
		RandomAccessFile dstfp = null;
		try {
			Date d = new Date();
			SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String targetDir = getSdCardSmvvmPath() + "/"
					+ VnoteManager.voicemailTempDir;

			File sourceFile = null;
			if (bPrivate == false) {
				String filesDir = getSdCardSmvvmPath();
				sourceFile = new File(filesDir + "/" + file);
			}
			else {
				sourceFile = new File(getVnoteStorageDir() + "/" + file);
			}
			File targetDirFile = new File(targetDir);

			srcfp = new RandomAccessFile(sourceFile, "r");
			byte[] bytes = new byte[(int) sourceFile.length()];

			// Before copying, clean up the temp file folder
			if (targetDirFile.isDirectory() == true) {
				// Every earlier file in the temp folder except .nomedia is deleted first, so the
				// temp folder keeps only the newest shared copy.
				File[] fileList = targetDirFile.listFiles();
				int nFiles = 0;

				if (fileList != null)
					nFiles = fileList.length;

				for (int i = 0; i < nFiles; i++) {
					if (fileList[i].getName().equals(".nomedia") == false) {
						fileList[i].delete();
						DebugLog.logDebug(6, "deleting old file " + i);
					}
				}
			}

			// Create vnote temp directory if not existed
			if (targetDirFile.exists() == false) {
				if (targetDirFile.mkdirs() == false) {
					DebugLog.logError(6, "Unable to create temp directory in SD card");
					closeQuietly(srcfp);
					return null;
				}
			}

			// The name is "VN-", then year-month-day-hour-minute-second, then the extension, so
			// two copies made within the same second get the same name.
			File destFile = new File(targetDir + "/VN-" + pattern.format(d)
					+ extension.toLowerCase());

			// Mode "rws" writes content and metadata to the device before each write returns.
			dstfp = new RandomAccessFile(destFile, "rws");
			srcfp.read(bytes);
			dstfp.write(bytes);

			// Close files explicitly, then get a content uri for destFile
			dstfp.close();
			srcfp.close();
            u = FileProvider.getUriForFile(VnoteManager.getAppContext(), "com.albebex.vvm.fileprovider", destFile);
			
		} catch (Exception e) {
			// Both handles are closed quietly; closeQuietly skips the one that was never opened.
			DebugLog.logError(6, "file copy of " + file + " failed with exception: " + e);
			closeQuietly(dstfp);
			closeQuietly(srcfp);
			return null;
		}

		return u;
	}

	/**
	 * A close failure is logged, not thrown, so cleanup after another error does not replace that
	 * error.
	 */
	private static void closeQuietly(RandomAccessFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (IOException e) {
				DebugLog.logError(6, "file close failed with exception: " + e);
			}
		}
	}

	/**
	 * get the path where the media files are to be stored
	 * we may save at sdcard if enabled.
	 * @return
	 */
	public static String getVnoteStorageDir() {
		
		// With the SD-card setting on, media live in the backup dir; moveVnotesBetweenFolders
		// moves them over when the setting changes.
		if (AutoExportDialog.isInboxOnSdcard())
			return VnoteHelper.getBackupFilesDir();
		
		return VnoteHelper.getFilesDirPath();
	}

    
    /**
     * check whether an activation message exists in dir 1
     * 
     * @return true if activation message exists, false otherwise
     */
    public static boolean isActivationMsgPending(Context ctx) {

        // Any row in folder 1 addressed to the activation mailbox counts, deleted or not. The
        // address is quoted into the selection as a literal.
        ContentResolver cr = ctx.getContentResolver();
        Uri vnoteContentUri = ProviderUris.vnotes;

        String filter = new String("dir_id" + "=" + 1 + " AND ");
        DebugLog.logInfo(6, "VANIME-385:: CM_VnoteAppUtils:: isActivationMsgPending() -- FOR VVM");

        // setting up the selection criteria
        filter += "recipient_emails" + "='" + "activate@voicemail.example" + "'";

        Cursor cursor = cr.query(vnoteContentUri, BASE_COLUMNS, filter, null, null);
        boolean result = false;
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
            cursor = null;
        }
        return result;
    }

	/**
	 * update all possible message types. update flag
	 * 
	 * @param base
	 * @param event
	 */
	public static void refreshMessageTypes(int base, int event)
	{
		// Sends the pair to VnoteManager as one int-array message. deleteVnotes sends (dir, 6),
		// and the empty-folder helpers send (n, n).
		final int[] messageTypes = new int[] { base, event };
		final VnoteManager vnotes = VnoteManager.getInstance();
		vnotes.sendIntArrayMessage(messageTypes);
	}

	
	/**
	 * build recipient object
	 * @param address
	 * @return
	 */
	public static CM_VnoteRecipient buildRecipient(String address) {
		
		// Builds a recipient from an address. Phone numbers are normalised before the contact
		// lookup. The display text is the contact name, else a formatted number or the address as
		// given. The type is 1 for a phone number, 2 for an e-mail address and 0 for anything
		// else.
		int messageType = 0;
		boolean is_phoneNumber = Patterns.PHONE.matcher(address).matches();
		boolean is_email = Patterns.EMAIL_ADDRESS.matcher(address).matches();

		// Check Phone number
		String phoneNumberTmp = address;
		if (is_phoneNumber) {
			phoneNumberTmp = PhoneNumberHelper.getInstance().normalizeNumber(address);
		}
		
		// determine address and relevant data
		String fullAddress = address;
		String formatedAddress = address;
		boolean isContact = false;
		Uri imageUri = null;
		int contactId = 0;
		int[] instanceId = new int[1];

		// instanceId[0] receives the contact flags, or the count of a cached hit, from
		// resolveContact, and stays 0 when nothing is found.
		ContactInfo c = resolveContact(phoneNumberTmp, instanceId);

		if (c != null) {
			fullAddress = getContactDisplayName(c);
			contactId = (int) c.contactId;
			isContact = true;
			imageUri = c.uri;
			if (TextUtils.isEmpty(fullAddress)) {
				if (is_phoneNumber)
					fullAddress = formatAddress(formatedAddress);
				else
					fullAddress = formatedAddress;
			}
		} else {
			// Without a contact the display text comes from normalizeRecipient, which repeats the
			// lookup and then normalises a global number.
			fullAddress = normalizeRecipient(phoneNumberTmp);
		}
		
    	if (is_phoneNumber) {
            messageType = 1;
        } else if (is_email) {
            messageType = 2;
        }

		return new CM_VnoteRecipient(fullAddress, phoneNumberTmp, messageType, instanceId[0], imageUri, isContact, contactId);
	}

	
	/**
	 * Returns the filenames associated with the specified vnote that match our criteria
	 * @param fileType
	 * @param id
	 * @return
	 */
    public static String[] getFilenamesByType(Context context, int fileType, int id)
    {
        // Returns null, not an empty array, when the cursor is missing or has no rows.
        Cursor c =  queryMimeRecord(context, id, fileType, new String[]{"filename_only"});
        String[] filenames = null;
        
        if(c != null) {
            if (c.moveToFirst()) {
                filenames = new String[c.getCount()];
                int i = 0;
               
                do {
                    filenames[i++] = c.getString(c.getColumnIndex("filename_only"));
                	
                } while (c.moveToNext());
            }

            c.close();
            c = null;
        }
        else {
            DebugLog.logError(6, "VnoteSend - filetype not found: " + fileType);
            TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
        }
        return filenames;
    }

    
	/**
	 * is the incoming address the activation address
	 * @param address
	 * @return
	 */
	public static boolean isAnimatesActivationMessage(String address) {
		DebugLog.logInfo(6, "VANIME-385:: CM_VnoteApp:: isAnimatesActivationMessage()");		
		// An exact, case-sensitive comparison with the one activation sender address.
		if(TextUtils.isEmpty(address) == false && address.equals("activate@messages.example")){
		        return true;
		}
		return false;
	}

    /**
     * Opens the record form in reply mode and returns 1, or a code. 4: bad id, no activity or
     * unreadable row. 5: quota used up. 2: no sender address or don't-reply flag set. 3: the vnote
     * is outside folders 3, 6, 7 and the external ones.
     */
    public static synchronized int replyToVnoteWithId(int vnoteid, int replyType, boolean replyAll, Activity context) {
        int returnVal;

        if (context == null) {
            DebugLog.logError(6, "replyToVnoteWithId - no activity");
            return 4;
        }
        if (vnoteid == 0 || vnoteid == -1) {
            DebugLog.logError(6, "replyToVnoteWithId - bad ID:" + vnoteid);
            return 4;
        } else if (!hasRemainingQuota()) {
            return 5;
        }
        StringBuilder recipBuilder = new StringBuilder();

        Cursor vnote = null;

        if (replyAll) {
            String[] columns;
            columns = new String[]{"status", "dir_id", "guid", "sender_mdn",
                    "sender_email", "recipient_mdns",
                    "recipient_emails"};

            // External folders are read through their cache's queryVnote, internal ones through
            // the join query, which needs a MIME row.
            if (isExternalDirectory(replyType)) {
                vnote = VnoteManager.getVnoteCache(replyType).queryVnote(context,
                        vnoteid, columns);
            } else {
                vnote = queryVnote(context, replyType, vnoteid, columns);
            }

        } else {
            String[] columns = {"status", "dir_id", "guid",
                    "sender_mdn", "sender_email"};

            if (isExternalDirectory(replyType)) {
                vnote = VnoteManager.getVnoteCache(replyType).queryVnote(context,
                        vnoteid, columns);
            } else {
                vnote = queryVnote(context, replyType, vnoteid, columns);
            }
        }
        if (vnote == null) {
            DebugLog.logError(6, "replyToVnoteWithId - empty cursor ");
            return 4;
        }

        String senderMdn = null;
        String senderEmail = null;
        String recipientMdns = null;
        String recipientEmails = null;
        int status;
        String guid;
        if (vnote.moveToFirst()) {
            status = vnote.getInt(0);
            // replyType is replaced by the folder actually stored in the row, and the folder check
            // further down uses that value.
            replyType = vnote.getInt(1);
            guid = vnote.getString(2);
            senderMdn = vnote.getString(3);

            senderEmail = vnote.getString(4);
            if (replyAll) {
                recipientMdns = vnote.getString(5);

                recipientEmails = vnote.getString(6);
            }
            vnote.close();
        } else {
            vnote.close();
            return 4;
        }

        String recipAddr = null;

        // The sender's MDN is the reply address; the e-mail address is used only when there is no
        // MDN.
        if ((senderMdn != null) && (senderMdn.length() > 0)) {
            recipAddr = recipBuilder.toString().concat(senderMdn);
        } else {
            if ((senderEmail != null) && (senderEmail.length() > 0)) {
                recipAddr = recipBuilder.toString().concat(senderEmail);
            } else {
                DebugLog.logError(6, "Error: No sender address found");
                return 2;
            }
        }

        // Reply-all replaces the sender with the recipient lists. The e-mail list wins when both
        // exist, the sender's own address is cut from each, and the device's number is removed.
        // Example: MDN list "111,222,333" with sender 222 gives "111,333".
        if (replyAll) {
            if (!TextUtils.isEmpty(recipientMdns)) {
                if (!TextUtils.isEmpty(senderMdn)) {
                    recipientMdns = StringUtil.replaceAll(recipientMdns, senderMdn + ",", "");
                    recipientMdns = StringUtil.replaceAll(recipientMdns, "," + senderMdn, "");
                }
                recipAddr = recipientMdns;
            }
            if (!TextUtils.isEmpty(recipientEmails)) {
                if (!TextUtils.isEmpty(senderEmail)) {
                    recipientEmails = StringUtil.replaceAll(recipientEmails, senderEmail + ",", "");
                    recipientEmails = StringUtil.replaceAll(recipientEmails, "," + senderEmail, "");
                }
                recipAddr = recipientEmails;
            }
            String vmbxAddr = getVoicemailNumber();
            if ((!TextUtils.isEmpty(recipAddr)) && (!TextUtils.isEmpty(vmbxAddr))) {
                recipAddr = removeAddressFromList(recipAddr, vmbxAddr);
            }
        }
        // Each global number is normalised, and the list is rejoined with commas, trailing comma
        // removed.
        StringTokenizer addressListTok = new StringTokenizer(recipAddr, ",");
        String tempAddress = "";

        while (addressListTok.hasMoreTokens()) {
            String addrStr = addressListTok.nextToken();

            if (ContactValidator.isGlobalNumber(addrStr)) {
                addrStr = PhoneNumberHelper.getInstance().normalizeNumber(addrStr);
            }
            tempAddress = tempAddress.concat(addrStr + ",");
        }

        if (tempAddress.length() > 0) {
            tempAddress = tempAddress.substring(0, tempAddress.length() - 1);
        }

        // 0x40 is the DONT_REPLY status flag
        if (((status & 0x40L) > 0L)) {
            returnVal = 2;
            DebugLog.logDebug(6, "replyToVnoteWithId - vnote[" + vnoteid + "] has DONT_REPLY flag set");
            return returnVal;
        }
        if ((replyType != 3) && (!isExternalDirectory(replyType)) && (replyType != 6)&& (replyType != 7)) {
            DebugLog.logError(6, "replyToVnoteWithId - vnote[" + vnoteid + "] is not an inbox vnote");
            return 3;
        }
        // Reply-all passes the whole list as "recipients" and the sender as reply_to_name. A plain
        // reply passes its one address as reply_to_name and no recipients extra.
        if (replyAll) {
            Intent intent = new Intent(context, CM_VnoteRecordForm.class);

            intent.putExtra("record_form_display_mode", 100);
            intent.putExtra("reply_vnoteid", vnoteid);
            intent.putExtra("reply_to_guid", guid);
            if ((senderMdn != null) && (senderMdn.length() > 0)) {
                intent.putExtra("reply_to_name", senderMdn);
            } else {
                if ((senderEmail != null) && (senderEmail.length() > 0)) {
                    intent.putExtra("reply_to_name", senderEmail);
                }
            }
            intent.putExtra("recipients", tempAddress);
            intent.putExtra("auto_record", false);
            context.startActivityForResult(intent, 0);
            context.overridePendingTransition(17432576, 17432577);
        } else {
            Intent intent = new Intent(context, CM_VnoteRecordForm.class);

            intent.putExtra("record_form_display_mode", 100);
            intent.putExtra("reply_vnoteid", vnoteid);
            intent.putExtra("reply_to_guid", guid);
            intent.putExtra("reply_to_name", tempAddress);
            intent.putExtra("auto_record", false);
            context.startActivityForResult(intent, 0);
            context.overridePendingTransition(17432576, 17432577);
        }
        return 1;
    }

    /**
     * Only the first entry is tested, by exact match.
     */
    public static boolean isGettingStartedMessageKey(String[] fileTypes) {
        if ((fileTypes != null) && (fileTypes.length != 0)) {
            String key = fileTypes[0];

            if ((key != null) && (key.equals("AVATAR_GETTING_STARTED_MESSAGE_KEY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the language code of the most confident message in the first transcription block, or
     * "en" when there is none, and compares it without case to the id_encoded_spanish string.
     */
    public static boolean isSpanishLocale(XmlResponseParser.XmlResponse transcriptResponse) {
        String retStr;

        if ((transcriptResponse != null) && (transcriptResponse.blocks != null)) {
            XmlResponseParser.Transcription trans = XmlResponseParser.firstBlock(transcriptResponse);
            XmlResponseParser.TranscriptionMessage message;
            if (trans != null) {
                message = XmlResponseParser.selectHighestConfidence(trans.messages);
            } else {
                message = null;
            }
            if (message != null) {
                retStr = message.languageCode;
            } else {
                retStr = "en";
            }
        } else {
            retStr = "en";
        }
        CM_App.getAppController();
        String spanishId = VnoteManager.getAppContext().getString(R.string.id_encoded_spanish);

        if (retStr.equalsIgnoreCase(spanishId)) {
            return true;
        }
        return false;
    }

    /**
     * True with an .ADF name and no .vta name: {"x.ADF"} gives true and {"x.ADF", "y.vta"} gives
     * false.
     */
    public static boolean isAutoSendFlagSet(String[] fileTypes) {
        if (fileTypes != null) {
            int flag = getFileTypeFlags(fileTypes);

            return ((flag & 8) != 0) && ((flag & 0x20) == 0);
        }
        return false;
    }

    /**
     * True with an .mp4 name and no .vta name, read from the same getFileTypeFlags bits.
     */
    public static boolean isDontReplyFlagSet(String[] fileTypes) {
        if (fileTypes != null) {
            int flag = getFileTypeFlags(fileTypes);

            return ((flag & 0x40) != 0) && ((flag & 0x20) == 0);
        }
        return false;
    }

    /**
     * Contact name first, then a normalised global number, then the input unchanged.
     */
    public static String normalizeRecipient(String recipNum) {
        ContactLookup.ContactInfo contact = resolveContact(recipNum, null);
        if ((contact != null) && (!TextUtils.isEmpty(contact.displayName))) {
            return contact.displayName;
        }
        if (ContactValidator.isGlobalNumber(recipNum)) {
            return PhoneNumberHelper.getInstance().normalizeNumber(recipNum);
        }
        return recipNum;
    }

    public static boolean isWelcomeMessageKey(String[] fileTypes) {
        if ((fileTypes != null) && (fileTypes.length != 0)) {
            String key = fileTypes[0];

            if ((key != null) && (key.equals("AVATAR_WELCOME_MESSAGE_KEY"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every entry that PhoneNumberHelper counts as the same number as addressToRemove, then
     * rejoins the rest with commas.
     */
    public static String removeAddressFromList(String originalAddressList, String addressToRemove) {
        String[] addressArr = originalAddressList.split(",");
        List<String> addressList = new ArrayList<>(Arrays.asList(addressArr));
        ListIterator<String> listIt = addressList.listIterator();

        while (listIt.hasNext()) {
            String address = listIt.next();

            if (PhoneNumberHelper.getInstance().isSameNumber(address, addressToRemove)) {
                listIt.remove();
            }
        }
        return TextUtils.join(",", addressList);
    }

    /**
     * Walks all vnotes, newest received first, and returns the receive time of the first one that
     * has non-zero sent and receive times, an MDN and an .amr file. While a subscription is active
     * it also needs a .txt file. Returns 0 if none qualifies.
     */
    public static long findLatestAmrVnoteTimestamp() {
        List msgs = VnotesDbUtils.getVnotesWhere(null, "recv_timestamp DESC");
        boolean isTts = isSubscriptionActive();
        Iterator msgIterator = msgs.iterator();

        while (msgIterator.hasNext()) {
            VnoteRecord vnote = (VnoteRecord) msgIterator.next();

            if ((vnote.recvTimestamp != 0L) && (!TextUtils.isEmpty(vnote.senderMdn)) && (vnote.sentTimestamp != 0L)) {
                boolean hasAmr = false;
                boolean hasTxt = false;

                // Each candidate costs one MIME query, so the scan stops at the first match.
                Iterator attIterator = VnotesDbUtils.getInternalMimeEntries(vnote.id).iterator();
                while (attIterator.hasNext()) {
                    VNoteAttachment att = (VNoteAttachment)attIterator.next();
                    if (TextUtils.isEmpty(att.fileName))
                        continue;
                    if (att.fileName.toLowerCase().endsWith(".amr")) {
                        hasAmr = true;
                        continue;
                    }
                    if ((isTts) && (att.fileName.toLowerCase().endsWith(".txt"))) {
                        hasTxt = true;
                    }
                }
                if ((hasAmr) && ((!isTts) || (hasTxt))) {
                    return vnote.recvTimestamp;
                }
            }
        }
        return 0L;
    }

    /**
     * Deletes one vnote through the URI family of its folder, then updates notification, dirty
     * flag and cache. In folder 1, a row addressed to an activation address whose only file is
     * type 1 is reported deleted without touching the row.
     */
    public static boolean deleteVnoteWithId(Context context, int id, int dirId) {
        boolean toTrash = isNoDeleteFolder(dirId);

        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(id, dirId, null));
        ContentResolver resolver = context.getContentResolver();
        Cursor vnote;
        if (dirId == 1) {
            vnote = queryVnote(context, dirId, id, new String[]{"recipient_emails"});

            int rowsDelete = 0;

            if (vnote != null) {
                // rowsDelete here only records that the row is addressed to one of the two
                // activation addresses.
                if ((vnote.moveToFirst()) && (vnote.getString(0) != null) && ((vnote.getString(0).equalsIgnoreCase("activate@voicemail.example")) || (vnote.getString(0).equalsIgnoreCase("activate@greetings.example")))) {
                    rowsDelete = 1;
                }
                vnote.close();
            }
            Vector<Integer> fileTypes = getFileTypesForVnote(context, id, dirId);
            if (fileTypes != null)
            {
                boolean emailMsg = containsInteger(fileTypes, 1);
                if ((rowsDelete != 0) && (fileTypes.size() == 1) && (emailMsg)) {
                    TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
                    return true;
                }
            }
        }
        int rowsDeleted = 0;
        DebugLog.logDebug(6, "deleteVnoteWithId delete query started");
        // External deletes also queue one space-freed report. Folder 0 goes through the no-delete
        // URI and other internal folders through the plain one.
        if (isExternalDirectory(dirId)) {
            Uri delUri = Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
            if (rowsDeleted > 0) {
                enqueueSpaceFreedReport();
            }
        } else if (toTrash) {
            Uri delUri = Uri.withAppendedPath(ProviderUris.vnotesNoDeleteFolder, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
        } else {
            Uri delUri = Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, null);
        }
        DebugLog.logDebug(6, "deleteVnoteWithId delete query ended");
        if (rowsDeleted < 1) {
            DebugLog.logWarn(6, "VNDelete, ID " + id + " not found");
            TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(false));
            return false;
        }
        if (!isExternalDirectory(dirId)) {
            // Notifications are removed only for internal folders other than 1 and 2.
            if (dirId != 1 && dirId != 2)
                VoicemailNotifier.getInstance().removeNotification(id);
        }
        // The dirty flag is reset only for internal folders other than 0, 1 and 2.
        if ((dirId != 0) && (dirId != 1) && (dirId != 2) && (!isExternalDirectory(dirId))) {
            VnoteManager.getInstance().setDirty(false);
        }
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        // The id leaves dirId's cache last, after the provider delete succeeded.
        VnoteManager.getVnoteCache(dirId).removeId(id);
        return true;
    }

    /**
     * Removes the old copy of a vnote that already moved to another folder. Folders 0, 1 and 2 on
     * either side are refused. The two folder ids go to the provider as selection arguments, with
     * a null selection.
     */
    public static boolean deleteMovedVnote(Context context, int id, int dirIDOld, int dirIDNew) {
        if ((1 == dirIDOld) || (2 == dirIDOld) || (0 == dirIDOld) || (1 == dirIDNew) || ((2 == dirIDNew) || (0 == dirIDNew))) {
            return false;
        }
        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(id, dirIDOld, null));
        ContentResolver resolver = context.getContentResolver();

        String[] whereArgs = {Integer.toString(dirIDOld), Integer.toString(dirIDNew)};
        int rowsDeleted = 0;

        DebugLog.logDebug(6, "deleteVnoteWithIdAfterMovedToAnotherDB delete query started");
        if (isExternalDirectory(dirIDOld)) {
            Uri delUri = Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, whereArgs);
        } else {
            Uri delUri = Uri.withAppendedPath(ProviderUris.vnotesNoDeleteFolder, String.valueOf(id));
            rowsDeleted = resolver.delete(delUri, null, whereArgs);
        }
        DebugLog.logDebug(6, "deleteVnoteWithIdAfterMovedToAnotherDB delete query ended");
        if (rowsDeleted < 1) {
            DebugLog.logWarn(6, "VNDelete, ID " + id + " not found");
            TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(false));
            return false;
        }
        // For an internal source the notification is removed and the dirty flag reset; no cache is
        // touched here.
        if (!isExternalDirectory(dirIDOld)) {
            VoicemailNotifier.getInstance().removeNotification(id);
            VnoteManager.getInstance().setDirty(false);
        }
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        return true;
    }

    /**
     * Bulk delete: the ids are joined into the URI path and one provider call removes them all.
     * Afterwards the folder count is refreshed and, for folder 3, unread counts and notifications
     * are adjusted.
     */
    public static int deleteVnotes(Context context, int dirId, List<Integer> ids) {
        ContentResolver resolver = context.getContentResolver();
        String idList = StringUtil.joinIntegers(ids);
        TimedEvent.post(new VnoteLogFactory.DeleteCallLog(0, dirId, idList));
        VnoteManager.getInstance().onNoop();
        boolean fromDirZero = dirId == 0;
        DebugLog.logDebug(6, "deleteVnotes delete started");
        int rowsDeleted;
        if (isExternalDirectory(dirId)) {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(ProviderUris.vnotesDeleteBulkListExternal, idList), null, null);
        } else if (fromDirZero) {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(ProviderUris.vnotesNoDeleteFolderBulkList, idList), null, null);
        } else {
            rowsDeleted = resolver.delete(Uri.withAppendedPath(ProviderUris.vnotesDeleteBulkList, idList), null, null);
        }
        DebugLog.logDebug(6, "deleteVnotes delete ended");
        if (rowsDeleted > 0) {
            if (dirId == 3) {
                countVnotesInDir(context, dirId, true);
                // The loop walks the first rowsDeleted entries of ids, in list order.
                for (int i = 0; i < rowsDeleted; i++) {
                    int vnoteId = ids.get(i).intValue();
                    VnoteManager.getInstance().decrementUnreadCountForMessage(vnoteId, true);
                    VoicemailNotifier.getInstance().removeNotification(vnoteId);
                }
            } else {
                countVnotesInDir(context, dirId, true);
            }
            VnoteManager.getInstance().setDirty(false);
        }
        // refreshMessageTypes is sent even when nothing was deleted.
        refreshMessageTypes(dirId, 6);
        TimedEvent.post(new VnoteLogFactory.DeleteEnterLog(true));
        VnoteManager.getInstance().onNoop();
        return rowsDeleted;
    }

    /**
     * Calendar fields 6, 1, 2 and 5 are day of year, year, month and day of month. Today gives
     * empty text. The yesterday text appears only across a year boundary (1 January after 31
     * December). Another year gets a short date with year, and the current year gets the caller's
     * short format.
     */
    public static String getRelativeDateLabel(long timeStamp, int shortMonthYear, int formatFlags) {
        Calendar todayCal = Calendar.getInstance();
        String relativeDate;

        // The clone is only a second Calendar in the same zone; both are set to their own times
        // just below.
        Calendar tdCal = (Calendar)todayCal.clone();

        todayCal.setTime(new Date());
        tdCal.setTime(new Date(timeStamp));
        if ((todayCal.get(6) == tdCal.get(6)) && (todayCal.get(1) == tdCal.get(1))) {
            relativeDate = "";
        } else {
            if ((todayCal.get(1) == tdCal.get(1) + 1) && (todayCal.get(2) == 0) && (todayCal.get(5) == 1) && (tdCal.get(2) == 11) && (tdCal.get(5) == 31)) {
                relativeDate = VnoteManager.getAppContext().getString(R.string.yesterday);
            } else {
                if (todayCal.get(1) != tdCal.get(1)) {
                    relativeDate = CalendarDate.formatDateShort(timeStamp, 1, formatFlags);
                } else {
                    relativeDate = CalendarDate.formatDateShort(timeStamp, shortMonthYear, formatFlags);
                }
            }
        }
        return relativeDate;
    }

    /**
     * The same choice as getRelativeDateLabel with the long date format. labelKind is 1 for the
     * empty and yesterday results and 0 when a date was formatted.
     */
    public static String formatDateLabel(long timeStamp, int shortMonthYear, int formatFlags, IntHolder labelKind) {
        String relativeDate;
        if (labelKind != null) {
            labelKind.value = 1;
        }
        Calendar todayCal = Calendar.getInstance();
        Calendar tdCal = (Calendar)todayCal.clone();

        todayCal.setTime(new Date());
        tdCal.setTime(new Date(timeStamp));
        if ((todayCal.get(6) == tdCal.get(6)) && (todayCal.get(1) == tdCal.get(1))) {
            relativeDate = "";
        } else {
            if ((todayCal.get(1) == tdCal.get(1) + 1) && (todayCal.get(2) == 0) && (todayCal.get(5) == 1) && (tdCal.get(2) == 11) && (tdCal.get(5) == 31)) {
                VnoteManager.getInstance();
                relativeDate = VnoteManager.getAppContext().getString(R.string.yesterday);
            } else {
                if (todayCal.get(1) != tdCal.get(1)) {
                    relativeDate = CalendarDate.formatDate(timeStamp, 1, formatFlags);
                    if (labelKind != null) {
                        labelKind.value = 0;
                    }
                } else {
                    relativeDate = CalendarDate.formatDate(timeStamp, shortMonthYear, formatFlags);
                    if (labelKind != null) {
                        labelKind.value = 0;
                    }
                }
            }
        }
        return relativeDate;
    }

    /**
     * Compares config string 17 against four carrier codes; only the first comparison ignores
     * case.
     */
    private static boolean isSupportedCarrier() {
        String carrier = ConfigManager.getInstance().getStringOr(17, 0, null);

        return ("sprint".equalsIgnoreCase(carrier)) || ("boost".equals(carrier)) || ("virgin".equals(carrier)) || (("sprpre".equals(carrier)));
    }

    /**
     * Opens a mail chooser addressed to feedbackAdd. General feedback also gets a subject with
     * build variant, app name and, when there is one, the device's normalised MDN, plus a body
     * naming the device model. Returns false during a call, for a null address, or when no mail
     * app exists.
     */
    public static boolean sendFeedbackEmail(String feedbackAdd, boolean isGeneralFeedback, Activity parentActivity) {
        boolean retVal = false;

        if (VnoteManager.isInVoiceCall())
        {
            return false;
        }
        if (feedbackAdd != null) {
            try {
                String subject = null;
                String msgBody = null;
                String[] mailTo = {
                        feedbackAdd
                };
                Intent emailIntent = new Intent("android.intent.action.SEND");

                emailIntent.putExtra("android.intent.extra.EMAIL", mailTo);
                if (isGeneralFeedback) {
                    String vmbxMdn = PhoneNumberHelper.getInstance().normalizeNumber(getVoicemailNumber());
                    if (!TextUtils.isEmpty(vmbxMdn))
                        subject = String.format(parentActivity.getString (R.string.voicemail_mdn_feedback), CM_App.getBuildVariant(), VnoteManager.getCapitalizedName(), vmbxMdn);
                    else {
                        subject = String.format(parentActivity.getString(R.string.voicemail_feedback), CM_App.getBuildVariant(), VnoteManager.getCapitalizedName());
                    }
                    // Spaces are removed from the model name before it goes into the body.
                    msgBody = String.format(parentActivity.getString(R.string.feedback_sent_from_device), Build.MODEL.replaceAll(" ", ""));
                    emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
                    emailIntent.putExtra("android.intent.extra.TEXT", msgBody);
                }
                emailIntent.setType("message/rfc822");
                parentActivity.startActivity(Intent.createChooser(emailIntent, parentActivity.getString(R.string.menu_compose)));
                retVal = true;
            } catch (ActivityNotFoundException e) {
                showNotice(parentActivity, parentActivity.getString(R.string.noemail_intent));
            }
        }
        return retVal;
    }

    /**
     * Shows the subscription error once: dialog 311 when there is no alternative billing URL, else
     * 352. Both state flags are reset afterwards so the dialog does not come back.
     */
    public static void showVoicemailSetupDialog(DialogQueue dialogQueue, Activity activity) {
        if ((activity == null) || (!VnoteManager.getInstance().isShowVttSubError())) {
            return;
        }
        if (StringUtil.isBlank(VnoteManager.getInstance().getAltBillingOpenUrl())) {
            VvmAnalytics.logSubscribeFailedBilling(VnoteManager.getInstance().getVttSubResponseCode(), VnoteManager.getInstance().getVttSubErrorCode());

            if (dialogQueue != null) {
                // removeDialog makes the activity build 311 again rather than reuse an old
                // instance with stale content.
                dialogQueue.removeDialog(311);
                dialogQueue.showDialog(311);
            } else {
                activity.removeDialog(311);
                activity.showDialog(311);
            }
        } else if (dialogQueue != null) {
            dialogQueue.showDialog(352);
        } else {
            activity.showDialog(352);
        }
        VnoteManager.getInstance().setShowVttSubError(false);
        VnoteManager.setShowVttConfirmUnsub(0);
    }

    /**
     * Without CALL_PHONE only the permission request (code 6) runs and nothing is dialled. A
     * positive request code asks for a result.
     */
    public static void dialNumber(String number, Activity activity, int requestCode) {
        if ((activity == null) || (VnoteManager.isInVoiceCall()) || (number == null)) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != 0) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 6);
        } else if (requestCode > 0) {
            activity.startActivityForResult(new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + number)), requestCode);
        } else {
            activity.startActivity(new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + number)));
        }
    }

    /**
     * Shows, through the screen's dialog queue, what the app left for the next screen: the
     * free-trial-ended and later unsubscribe confirmations (the states 2 and 5 that event 163 and
     * checkConfirmUnsubscribeDialog leave), and the off-network SMS delivery dialog (363) that no
     * screen could show when its report came.
     */
    public static void showPendingDialogs(Activity activity, DialogQueue dialogQueue) {
        checkOtherUnsubscribeDialog(activity, dialogQueue);
        Bundle smsDelivery = VnoteManager.getInstance().getPendingSmsDialogArgs();
        // dialogQueue must not be null here, unlike in checkOtherUnsubscribeDialog.
        if (smsDelivery != null) {
            dialogQueue.showDialogWithArgs(363, 10, smsDelivery);
        }
    }

    public static void showPendingDialog(Activity activity)
    {
        // -1 means nothing is pending. The plan-list flag is cleared before the dialog shows.
        int id = VnoteManager.getInstance().getPendingDialogId(false);
        if (id != -1) {
            SubscriptionDialogs.setPlanListFlag(false);
            activity.showDialog(id);
        }
    }

    public static int countVnotesInDir(Context context, int dirId) {
        // Uses the cached size unless the folder is 3, and includes activation messages.
        return countFolderVnotes(context, dirId, false, true);
    }

    // Adds the id to the group of the contact name resolved from the first address, else from the second
    private static void addIdToGroup(Map<String, IdGroup> groups, long id, String address, String altAddress) {
        ContactLookup.ContactInfo contact = resolveContact(address, null);
        if (contact != null) {
            String name = contact.displayName;
            IdGroup group = groups.get(name);
            if (group != null) {
                group.appendId(id);
            } else {
                group = new IdGroup(name, id);
            }
            groups.put(name, group);
            return;
        }
        // The alternate address is tried only when the first gives no contact; with neither, the
        // id joins no group.
        ContactLookup.ContactInfo altContact = resolveContact(altAddress, null);
        if (altContact != null) {
            String name = altContact.displayName;
            IdGroup group = groups.get(name);
            if (group != null) {
                group.appendId(id);
            } else {
                group = new IdGroup(name, id);
            }
            groups.put(name, group);
        }
    }

    /**
     * Null when the contact is missing, was not found, or has an empty name.
     */
    public static String getContactDisplayName(ContactLookup.ContactInfo contact) {
        if (contact != null && contact.found) {
            String name = contact.displayName;
            if (name != null && name.length() > 0) {
                return contact.displayName;
            }
        }
        return null;
    }

    /**
     * Removes only the first match and returns at once, so changing the vector inside the for-each
     * ends before the iterator is used again.
     */
    public static boolean removeRecipient(Vector<CM_VnoteRecipient> recipients, CM_VnoteRecipient recipient) {
        for (CM_VnoteRecipient existing : recipients) {
            // type 1 addresses are phone numbers and are compared as numbers
            if (existing.getAddressType() == 1) {
                if (PhoneNumberHelper.getInstance().isSameNumber(existing.getAddress(), recipient.getAddress())) {
                    recipients.remove(existing);
                    return true;
                }
                continue;
            }
            if (existing.getAddress().equals(recipient.getAddress())) {
                recipients.remove(existing);
                return true;
            }
        }
        return false;
    }

    /**
     * Null for any other format, for example 24 or 28.
     */
    public static String mimeTypeForFormat(int format) {
        switch (format) {
            case 1:
                return "text/plain";
            case 2:
                return "text/plain";
            case 18:
                return "audio/amr";
            case 19:
                return "audio/amr-wb";
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 22:
                return "audio/vnd.qcelp";
        }
        return null;
    }

    /**
     * Queues one DefaultWorker MOVE_VNOTES job per folder FolderManager lists, each to folder 3,
     * with the folder's number and the total for progress. The pending flag set first lets
     * checkPendingCustomFolderDeletion run this again while it stays set.
     */
    public static void moveFolderVnotesToInbox() {
        Context context = VnoteManager.getAppContext();
        int folderCount = FolderManager.getInstance().getFolders().size();
        String logMsg = "deleteCustomFoldersAndMoveMessagesToInbox()" + " folderCount=" + folderCount;
        DebugLog.logDebug(6, logMsg);

        if (folderCount > 0) {
            setDeleteCustomFoldersPending(true);
        } else if (folderCount == 0) {
            setDeleteCustomFoldersPending(false);
        }

        int currentFolder = 0;

        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            currentFolder++;
            int folderId = folder.id;
            int count = countVnotesInDir(context, folderId);
            // A count is never below 0, so empty folders get a job too.
            if (count >= 0) {
                Data moveData = new Data.Builder()
                        .putString("Action", "com.lanrerex.app.vnotes.action.MOVE_VNOTES")
                        .putInt("from_dir_id", folderId)
                        .putInt("to_dir_id", 3)
                        .putInt("folder_count", folderCount)
                        .putInt("current_folder", currentFolder)
                        .build();
                WorkRequest moveRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                        .setInputData(moveData).build();

                WorkManager.getInstance(context).enqueue(moveRequest);
            }
        }
    }

    /**
     * The action string is both the worker's input and its tag, so work can be found by action.
     * enqueue is not unique: repeated calls queue repeated jobs.
     */
    public static void queueDefaultWorkerRequest(String action) {
        DebugLog.logDebug(67, "queueDefaultWorkerRequest: queueing " + action);
        Data actionData = new Data.Builder()
                .putString("Action", action)
                .build();

        WorkRequest actionRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                .setInputData(actionData)
                .addTag(action)
                .build();

        WorkManager.getInstance(
                CM_App.getInstance().getApplicationContext()).enqueue(actionRequest);
    }

    /**
     * Forces a fresh count, queues a move job only for a non-empty folder, then deletes the folder
     * at once without waiting for the job. Returns the counted number.
     */
    public static int deleteFolderMovingVnotes(FolderIdProvider folder, int dirToId) {
        int count = 0;
        Context context = VnoteManager.getAppContext();

        int dirFromId = folder.id;
        count = countVnotesInDir(context, dirFromId, true);
        if (count > 0) {
            Data moveInputData = new Data.Builder()
                    .putString("Action", "com.lanrerex.app.vnotes.action.MOVE_VNOTES")
                    .putInt("from_dir_id", dirFromId)
                    .putInt("to_dir_id", dirToId)
                    .build();

            WorkRequest moveRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                    .setInputData(moveInputData).build();

            WorkManager.getInstance(context).enqueue(moveRequest);
        }

        FolderManager.getInstance().deleteFolder(folder);
        return count;
    }

    /**
     * The same six columns as BASE_COLUMNS. The count queries use it, and only the row count of
     * their cursors matters.
     */
    public static final String[] VNOTES_BASE_COLUMNS = {"_id", "dir_id", "is_deleted", "status", "out_timestamp", "sender_name"};

    /**
     * Serialises fresh folder counts. isNumberVnotesOverGlobalLimit only tries it, and falls back
     * to sCounter while another count holds it.
     */
    private static Lock LOCK = new ReentrantLock();

    /**
     * The last total from countAllFolderVnotes, kept for callers that cannot get LOCK; 0 until the
     * first count.
     */
    private static int sCounter;

    
    static {
        sCounter = 0;
    }

    /**
     * Receives a map from folder id to count. countVnotesAsync calls it on its executor thread,
     * not on the main thread.
     */
    public interface FileCountCallback
    {
        void onCountsReady(Map<Integer, Integer> map);
    }

    /**
     * Matches two of the carrier codes, case-sensitively.
     */
    private static boolean isLegacyCarrier(final Context context) {
        final String carrier = ConfigManager.getInstance().getStringOr(17, 0, null);
        return "sprint".equals(carrier) || "sprpre".equals(carrier);
    }

    public static void shareCsv(final Activity activity, final String csvText) {
        try {
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", csvText);
            intent.setType("text/csv");
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_compose)));
        }
        catch (ActivityNotFoundException ex) {
            showNotice(activity, activity.getString(R.string.noemail_intent));
        }
    }

    /**
     * The folder number is appended to the empty-directory URI so the provider clears all of
     * folder 7, then listeners get (7, 7).
     */
    public static void emptyFolderSeven(final Context context) {
        context.getContentResolver().delete(Uri.withAppendedPath(ProviderUris.vnotesEmptyDirectory, Integer.toString(7)), null, null);
        refreshMessageTypes(7, 7);
    }

    /**
     * Counts the vnotes of a folder, activation messages included.
     */
    public static int countVnotesInDir(final Context context, final int dirId, final boolean forceRefresh) {
        return countFolderVnotes(context, dirId, forceRefresh, true);
    }

    /**
     * Checks if the app is debuggable.
     * @param context context
     * @return true if this app is debuggable
     */
    public static boolean isAppDebuggable(final Context context) {
        int flags = 0x0;
        final PackageManager packageManager = context.getPackageManager();
        try {
            flags = packageManager.getApplicationInfo(context.getPackageName(), flags).flags;
            // A package that cannot be found leaves flags at 0 and gives false.
            flags = ApplicationInfo.FLAG_DEBUGGABLE & flags;
        }
        catch (PackageManager.NameNotFoundException ex) {}
        return flags != 0;
    }

    public static void setDeleteCustomFoldersPending(final boolean pending) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_delete_custom_folders_pending", pending);
        edit.commit();
    }

    /**
     * As emptyFolderSeven, for folder 6 and the pair (6, 6).
     */
    public static void emptyFolderSix(final Context context) {
        context.getContentResolver().delete(Uri.withAppendedPath(ProviderUris.vnotesEmptyDirectory, Integer.toString(6)), null, null);
        refreshMessageTypes(6, 6);
    }

    public static int countFolderVnotes(final Context context, final int dirId, final boolean forceRefresh, final boolean includeActivation) {
        // The cached count is used unless a refresh is forced or the folder is the inbox
        if (!forceRefresh && dirId != 3 && VnoteManager.getVnoteCache(dirId).size() >= 0) {
            return VnoteManager.getVnoteCache(dirId).size();
        }
        // The lock is taken only for fresh counts, and the finally block releases it on every
        // exit.
        VnoteHelper.LOCK.lock();
        try {
            TimedEvent.post(new VnoteLogFactory.GetDirCountLog(dirId));
            int count = 0;
            int resultCode = 29;
            final Uri uri = isExternalDirectory(dirId) ? ProviderUris.vnotesMimeJoinExternal : ProviderUris.vnotesMimeJoin;
            final String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
            final String excludedFileTypesClause = VnotesDbUtils.getExcludedFileTypesClause();
            String selection;
            // Folder 6 counts rows with any is_deleted except 2; other folders count only
            // is_deleted=0. Both leave out intro rows and excluded file types, and _id=record_id
            // counts a record once per MIME row.
            if (dirId == 6) {
                selection = new String("dir_id=" + dirId + " AND is_deleted!=2 AND " + excludeIntroClause + " AND " + excludedFileTypesClause + " AND " + "_id" + "=" + "record_id");
            }
            else {
                selection = new String("dir_id=" + dirId + " AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + " AND " + excludedFileTypesClause + " AND " + "_id" + "=" + "record_id");
            }
            String filteredSelection;
            if (!includeActivation) {
                // ifnull makes a NULL recipient_emails compare as empty text, so rows without
                // e-mail recipients stay in the count; a plain != against NULL would drop them.
                filteredSelection = selection + " AND " + "ifnull(" + "recipient_emails" + ", '') != '" + "activate@vvm.carrier.example" + "'";
                filteredSelection = filteredSelection + " AND " + "ifnull(" + "recipient_emails" + ", '') != '" + "activate@vendor.example" + "'";
            }
            else {
                filteredSelection = selection;
            }
            VnoteManager.getInstance();
            // A sort order is passed even though only the row count is read.
            final String sortOrder = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getSortOrder());
            final Cursor query = context.getContentResolver().query(uri, VNOTES_BASE_COLUMNS, filteredSelection, null, sortOrder);
            if (query != null) {
                // resultCode stays 29 when the provider returns no cursor and becomes 0 once the query
                // ran. It is logged together with the count.
                count = query.getCount();
                resultCode = 0;
            }
            if (query != null) {
                query.close();
            }
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(count, resultCode));
            return count;
        }
        finally {
            VnoteHelper.LOCK.unlock();
        }
    }

    /**
     * Retry-download is queued as VnoteWorker work (RETRYRETRIEVE); it counts as running while
     * such work is running.
     */
    public static boolean isRetryDownloadRunning(Context context) {
        try {
            // get() blocks until WorkManager answers, so this should not run on the main thread.
            // Any failure, interruption included, gives false.
            List<androidx.work.WorkInfo> infos = WorkManager.getInstance(context)
                    .getWorkInfosByTag(com.lanrerex.app.worker.VnoteWorker.class.getName()).get();
            for (androidx.work.WorkInfo info : infos) {
                if (info.getState() == androidx.work.WorkInfo.State.RUNNING) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logError(6, "isRetryDownloadRunning: " + e);
        }
        return false;
    }

    /**
     * Nothing in the app starts speech recognition with request 10 or 11, so a recognized command
     * is only logged.
     */
    public static void handleVoiceCommand(Activity activity, String speech) {
        DebugLog.logDebug(6, "handleVoiceCommand: " + speech);
    }

    /** As handleVoiceCommand, for request 11. */
    public static void handleVoicePlay(Activity activity, String speech) {
        DebugLog.logDebug(6, "handleVoicePlay: " + speech);
    }

    public static void checkPendingCustomFolderDeletion() {
        // Runs moveFolderVnotesToInbox again while the pending flag it sets is still true.
        final boolean deleteCustomFoldersPending = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getBoolean("preference_delete_custom_folders_pending", false);
        DebugLog.logDebug(6, "isDeleteCustomFoldersPending()=" + deleteCustomFoldersPending);
        if (deleteCustomFoldersPending) {
            DebugLog.logDebug(6, "preference_delete_custom_folders_pending > invoking deleteCustomFoldersAndMoveMessagesToInbox()");
            VnoteHelper.moveFolderVnotesToInbox();
        }
    }

    public static void setDeleteOptionMapped(final Context context, final boolean mapped) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("delete_option_mapped", mapped);
        edit.commit();
    }

    public static int[] intPair(final int n, final int n2) {
        return new int[] { n, n2 };
    }

    /**
     * 0 when the line list is null.
     */
    public static int lineCount() {
        final Vector<RecipientInfo> recipientInfoList = VnoteManager.getInstance().getVnotes();
        if (recipientInfoList != null) {
            return recipientInfoList.size();
        }
        return 0;
    }

    /**
     * Free external space must be at least 500000 bytes. With 4096-byte blocks, 122 free blocks
     * (499712 bytes) fail and 123 (503808 bytes) pass.
     */
    public static boolean hasEnoughStorage() {
        final StatFs statFs = new StatFs(StorageUtils.getExternalStorageDir().getPath());
        final long availableBytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        DebugLog.logDebug(6, "Bytes avail: " + availableBytes);
        return availableBytes >= 500000L;
    }

    /**
     * The MM1 side's setup is done once its first-run screens (OOBE) have been shown; CM_App.isSetupRequired
     * reads the same mark.
     */
    public static boolean isSetupComplete(final Context context) {
        return SM_OOBE_MainActivity.getShowOobe(context) != 0;
    }

    /**
     * Kept across a data reset: CM_App reads it before clearing and writes it back after.
     */
    public static boolean isDelayedLogout(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_delayed_logout", false);
    }
    public static void setDelayedLogout(final Context context, final boolean enabled) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("preference_delayed_logout", enabled);
        edit.commit();
    }
    public static void setRequestGetAccounts(final Context context, final boolean enabled) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_request_get_accounts", enabled);
        edit.commit();
    }

    /**
     * A record with no MDN and no out time is matched by sender name alone; otherwise every field
     * queryVnoteByRecord compares must match. The value read is the first column of the first
     * matching row.
     */
    public static int countMatchingVnotes(final Context context, final VnoteHelper.VnoteRecord record, final int dirId) {
        Cursor cursor;
        if (TextUtils.isEmpty(record.senderMdn) && record.outTimestamp == 0) {
            cursor = VnoteHelper.querySenderVnotes(context, dirId, record.senderName);
        }
        else {
            cursor = VnoteHelper.queryVnoteByRecord(context, dirId, VnoteHelper.isExternalDirectory(dirId), record);
        }
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Unread means bit 2 of status is clear: status 5 (binary 101) is unread and 6 (binary 110) is
     * read. Only non-deleted, non-intro rows of folder 3 count.
     */
    public static int getUnreadInboxCount(final Context context) {
        int count = 0;
        final String[] escvnotes_COLUMNS = {"_id", "status", "dir_id", "is_deleted"};
        final ContentResolver resolver = context.getContentResolver();
        final String selection = "(" + "status" + " & " + "2" + " == 0 ) AND " + "dir_id" + "=" + 3 + " AND " + "is_deleted" + "=" + 0 + " AND " + VnotesDbUtils.getExcludeIntroClause();
        DebugLog.logDebug(6, "getNumberOfUnreadInboxMessages query start");
        final Cursor query = resolver.query(ProviderUris.vnotes, escvnotes_COLUMNS, selection, null, null);
        if (query != null) {
            count = query.getCount();
            query.close();
        }
        return count;
    }

    /**
     * Folder 5 and every id from 100 up sit behind the external URIs. Each helper that picks a URI
     * family uses this test, and isSpecialVnote repeats it.
     */
    public static boolean isExternalDirectory(final int dirId) {
        return dirId == 5 || dirId >= 100;
    }

    public static boolean isInternalDir(final int dirId) {
        return !isExternalDirectory(dirId);
    }

    // dir 0 rows are removed through the no-delete URI
    private static boolean isNoDeleteFolder(final int dirId) {
        return dirId == 0;
    }

    public static void setHandleAllPermissions(final Context context, final boolean enabled) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_handle_all_permissions", enabled);
        edit.commit();
    }

    public static String formatAddress(final String address) {
        return PhoneNumberHelper.getInstance().formatNumber(address);
    }

    /**
     * Counts the non-deleted vnotes of folder 5 and the custom folders, plus those of folders 3, 6 and 7.
     */
    public static int countAllFolderVnotes(final Context context) {
        final String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
        final String excludedFileTypesClause = VnotesDbUtils.getExcludedFileTypesClause();
        final Uri uri = ProviderUris.vnotesMimeJoinExternal;
        final ArrayList<Integer> folderIds = FolderIdProvider.getFolderIds();
        String selection;
        if (folderIds.size() > 0) {
            // The ids are joined as literals, so [100, 101] gives "100,101" inside IN (...).
            String folderIdList = "" + Integer.toString(folderIds.get(0).intValue());
            for (int i = 1; i < folderIds.size(); ++i) {
                folderIdList = folderIdList + "," + Integer.toString(folderIds.get(i).intValue());
            }
            selection = "_id=record_id AND " + excludedFileTypesClause + " AND " + excludeIntroClause + " AND (dir_id=5 OR dir_id IN (" + folderIdList + ")) AND is_deleted=0";
        }
        else {
            selection = "_id=record_id AND " + excludedFileTypesClause + " AND " + excludeIntroClause + " AND dir_id=5 AND is_deleted=0";
        }
        VnoteManager.getInstance();
        final String sortOrder = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getSortOrder());
        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        String[] escvnotes_BASE_COLUMNS = VnoteHelper.VNOTES_BASE_COLUMNS;
        Cursor cursor = resolver.query(uri, escvnotes_BASE_COLUMNS, selection, null, sortOrder);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        final Uri vnotesMimeJoin = ProviderUris.vnotesMimeJoin;
        // The second query covers folder 6 (is_deleted not 2) and folders 3 and 7 (is_deleted 0)
        // on the internal join; the two row counts are added.
        final String internalSelection = new StringBuilder().append("_id=record_id AND ").append(excludedFileTypesClause).append(" AND ").append(excludeIntroClause).toString() + " AND ((dir_id=6 AND is_deleted!=2)" + " OR (_id=" + "record_id" + " AND dir_id=3 AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + ")" + " OR (_id=" + "record_id" + " AND dir_id=7 AND " + "is_deleted" + "=" + 0 + " AND " + excludeIntroClause + "))";
        Cursor cursor2 = context.getContentResolver().query(vnotesMimeJoin, escvnotes_BASE_COLUMNS, internalSelection, null, sortOrder);
        if (cursor2 != null) {
            count += cursor2.getCount();
            cursor2.close();
        }
        return count;
    }

    // Custom folders start at id 100
    public static boolean isCustomFolder(final int dirId) {
        return dirId >= 100;
    }

    public static boolean isMainDirectory(final int dirId) {
        return 3 == dirId || 2 == dirId || 7 == dirId || 6 == dirId;
    }

    public static void setImportanceEnabled(final Context context, final boolean enabled) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("preference_importance_enabled", enabled);
        edit.commit();
    }

    public static String buildUiId(final int id, final int fileType) {
        // The id is written in upper-case hex. For example, id=255 gives "UI-FF" followed by the
        // extension for fileType.
        return new StringBuffer("UI-" + Integer.toHexString(id).toUpperCase()).append(VnoteHelper.fileExtensionForType(fileType)).toString();
    }

    /**
     * Looks a phone number or e-mail address up in the phonebook, with a per-address cache in
     * VnoteManager's string map. Returns null without READ_CONTACTS, for an empty address, or when
     * nothing matches.
     */
    public static ContactLookup.ContactInfo resolveContact(final String address, final int[] array) {
        final ContactLookup instance = ContactLookup.getInstance();
        final ContactLookup.ContactInfo contactInfo = new ContactLookup.ContactInfo();
        if (address != null && address.length() >= 1) {
            Label_0097: {
                if (PermissionHelper.hasPermission(VnoteManager.getAppContext(), "android.permission.READ_CONTACTS")) {
                    // A cache hit returns the stored contact and its count without a lookup.
                    // Misses are not cached, so an unknown address is looked up again on every
                    // call.
                    final SourceHolder sourceHolder = VnoteManager.getStringMap().get(address);
                    if (sourceHolder != null) {
                        if (array != null) {
                            array[0] = sourceHolder.getCount();
                        }
                        return sourceHolder.getSource();
                    }
                    boolean success;
                    String key;
                    // Addresses that are not e-mail use lookup mode 30 and e-mail addresses mode
                    // 8. One feedback address is never looked up.
                    if (!ContactValidator.isValidEmail(address)) {
                        DebugLog.logVerbose(6, "getPbEntryFromAddress: Looking up " + address + " in phonebook");
                        instance.lookupContact(address, 30, contactInfo);
                        success = contactInfo.found;
                        key = null;
                        if (success) {
                            key = address;
                            success = true;
                        }
                        else {
                            success = false;
                        }
                    }
                    else if (address.equalsIgnoreCase("voicemail-feedback@vendor.example")) {
                        success = false;
                        key = null;
                    }
                    else {
                        DebugLog.logVerbose(6, "Looking up " + address + " in phonebook");
                        instance.lookupContact(address, 8, contactInfo);
                        success = contactInfo.found;
                        key = null;
                        if (success) {
                            success = true;
                            key = address;
                        }
                        else {
                            success = false;
                        }
                    }
                    if (success) {
                        DebugLog.logVerbose(6, "Contact was found.");
                        if (array != null) {
                            // A fresh find fills array[0] with the contact flags, while a cache
                            // hit fills it from getCount; callers read the same slot either way.
                            array[0] = contactInfo.flags;
                        }
                        final SourceHolder value = new SourceHolder(contactInfo);
                        // key equals address on both successful paths, so the two puts write the
                        // same entry.
                        VnoteManager.getStringMap().put(address, value);
                        VnoteManager.getStringMap().put(key, value);
                        return contactInfo;
                    }
                    break Label_0097;
                }
                DebugLog.logDebug(6, "Contacts permission denied, returning null");
                return null;
            }
            DebugLog.logVerbose(6, "Contact was not found.");
        }
        return null;
    }

    /**
     * Compares the total from countAllFolderVnotes with config 12802. tryLock never waits: while a
     * fresh folder count holds LOCK, the last stored total is used instead, and that total is 0
     * before the first successful count.
     */
    public static boolean isNumberVnotesOverGlobalLimit(final Context context) {
        final int configInt = ConfigManager.getInstance().getInt(12802, 0, Integer.MAX_VALUE);
        // A successful tryLock also stores the new total in sCounter for later fallback calls.
        if (VnoteHelper.LOCK.tryLock()) {
            boolean overLimit;
            try {
                VnoteHelper.sCounter = countAllFolderVnotes(context);
                overLimit = (VnoteHelper.sCounter >= configInt);
                DebugLog.logDebug(6, "isNumberVnotesOverGlobalLimit got DB lock, returning " + overLimit + ", lastNumberVnotesFromAllFolders " + VnoteHelper.sCounter);
                return overLimit;
            }
            finally {
                VnoteHelper.LOCK.unlock();
            }
        }
        boolean overLimit = (VnoteHelper.sCounter >= configInt);
        DebugLog.logDebug(6, "isNumberVnotesOverGlobalLimit could not get DB lock, returning " + overLimit + ", " + "lastNumberVnotesFromAllFolders" + " " + VnoteHelper.sCounter + ", " + VnoteHelper.LOCK.toString());
        return overLimit;
    }

    /**
     * Writes the importance and its note only when either differs from the cached or stored value.
     * A cache item, when present, is updated before the database.
     */
    public static synchronized void setImportanceWithId(final Context context, final int recordId, final int dirId, final int importance, String importanceNote) {
        // A null note is stored as empty text, so null and "" count as the same note.
        if (importanceNote == null) {
            importanceNote = "";
        }
        DebugLog.logDebug(6, "setImportanceWithId recordId=" + recordId);
        DebugLog.logDebug(6, "setImportanceWithId dirId=" + dirId);
        DebugLog.logDebug(6, "setImportanceWithId importance=" + importance);
        DebugLog.logDebug(6, "setImportanceWithId importanceNote=" + importanceNote);
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(dirId);
        final CachedVnoteInfo itemById = vnoteCache.getItemById(recordId);
        int currentImportance;
        String currentNote;
        if (itemById != null) {
            currentImportance = itemById.getImportance();
            currentNote = itemById.getImportanceNote();
        }
        else {
            final Cursor vnote = vnoteCache.queryVnote(context, recordId, new String[] { "importance", "importance_note" });
            if (vnote == null) {
                DebugLog.logDebug(6, "setImportanceWithId cursor is null, exiting");
                return;
            }
            if (!vnote.moveToFirst()) {
                vnote.close();
                DebugLog.logDebug(6, "setImportanceWithId cursor.moveToFirst is false, exiting");
                return;
            }
            currentImportance = vnote.getInt(0);
            currentNote = vnote.getString(1);
            vnote.close();
        }
        // currentNote may be null when it comes from the database. equals then gives false, so
        // such a row is rewritten with "" even when nothing else changed.
        if (currentImportance == importance && importanceNote.equals(currentNote)) {
            DebugLog.logDebug(6, "setImportanceWithId same data, no update required exiting");
            return;
        }
        if (itemById != null) {
            itemById.setImportance(importance);
            itemById.setImportanceNote(importanceNote);
            DebugLog.logDebug(6, "setImportanceWithId CachedVnoteinfo update ended");
        }
        final ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("importance", Integer.valueOf(importance));
        contentValues.put("importance_note", importanceNote);
        DebugLog.logDebug(6, "setImportanceWithId DB update started");
        if (isExternalDirectory(dirId)) {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setImportanceWithId (external) DB update ended");
        }
        else {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setImportanceWithId DB update ended");
        }
        // Only a non-empty note logs the analytics event.
        if (!importanceNote.isEmpty()) {
            VvmAnalytics.logEvent("VVM_NOTE_SAVED");
        }
    }

    /**
     * Index 99999 and -1 mean no line and give "". An index past the end of the list is caught and
     * also gives "".
     */
    public static String getAddressFromLineType(final int lineIndex, final boolean formatted) {
        final Vector<RecipientInfo> vnotes = VnoteManager.getInstance().getVnotes();
        if (vnotes != null && VnoteManager.addressEnabled && lineIndex != 99999 && lineIndex != -1) {
            try {
                if (formatted) {
                    return VnoteHelper.formatAddress(vnotes.get(lineIndex).getAddress());
                }
                return vnotes.get(lineIndex).getAddress();
            }
            catch (Exception ex) {
                DebugLog.logError(6, "Exception in getAddressFromLineType: " + ex);
                return "";
            }
        }
        return "";
    }

    /**
     * Looks up the contact for the given address and passes it to {@link #getValidAddress}.
     *
     * @param address address to look up
     * @return the result of {@link #getValidAddress}, or null for a null address
     */
    public static String lookupValidAddress(final String address) {
        if (address == null) {
            return null;
        }
        return getContactDisplayName(resolveContact(address, null));
    }

    private static boolean isFirstLine(final int lineIndex) {
        return lineIndex == 0;
    }

    public static void setLatestLanguage(final Context context, final String language) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("latest_language", language);
        edit.commit();
    }

    /**
     * Counts folders 3, 5, 6 and 7 (and 2 while FeatureFlags.testOff is set) with fresh queries on
     * a new executor thread, then calls back on that same thread.
     */
    public static void countVnotesAsync(final Context context, final FileCountCallback fileCountCallback) {
        ThreadUtils.runOnNewExecutor(new Runnable() {
            @Override
            public void run() {
                final Map<Integer, Integer> counts = new HashMap<>();
                counts.put(3, countFolderVnotes(context, 3, true, true));
                counts.put(5, countFolderVnotes(context, 5, true, true));
                counts.put(6, countFolderVnotes(context, 6, true, true));
                counts.put(7, countFolderVnotes(context, 7, true, true));
                if (FeatureFlags.testOff) {
                    counts.put(2, countFolderVnotes(context, 2, true, true));
                }
                fileCountCallback.onCountsReady(counts);
            }
        });
    }

    public static File getExternalParentDir(final Context context) {
        // An empty type gives the external files dir itself, whose parent is the app's external
        // root.
        final File externalDir = getExternalDir(context, "");
        if (externalDir != null) {
            return externalDir.getParentFile();
        }
        return null;
    }

    /**
     * Returns whether the top activity of the running task is the system's GrantPermissionsActivity.
     */
    public static boolean isGrantPermissionsActivityOnTop(final Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        if (activityManager != null) {
            final List<ActivityManager.RunningTaskInfo> running = activityManager.getRunningTasks(1);
            if (running != null && running.size() > 0) {
                final ActivityManager.RunningTaskInfo taskInfo = running.get(0);
                if (taskInfo != null) {
                    final ComponentName topActivity = taskInfo.topActivity;
                    if (topActivity != null && topActivity.getClassName() != null && topActivity.getClassName().endsWith("GrantPermissionsActivity")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes perma_save for every id in one applyBatch call, using the URI family of dirId for all
     * ids. Returns the number of operation results, or 0 when the batch threw.
     */
    public static int setPermaSaveWithId(final Context context, final ArrayList<Integer> recordIds, final int dirId, final int permaSave) {
        final ContentResolver contentResolver = context.getContentResolver();
        DebugLog.logDebug(6, "setPermaSaveWithId recordIds=" + recordIds.toString());
        DebugLog.logDebug(6, "setPermaSaveWithId dirId=" + dirId);
        DebugLog.logDebug(6, "setPermaSaveWithId permaSave=" + permaSave);
        final ContentValues contentValues = new ContentValues();
        contentValues.put("perma_save", Integer.valueOf(permaSave));
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < recordIds.size(); ++i) {
            Uri uri;
            // All ids use the URI family of folder dirId, so every record in the list must belong to
            // that folder.
            if (VnoteHelper.isExternalDirectory(dirId)) {
                uri = Uri.withAppendedPath(ProviderUris.vnotesExternal, Integer.toString((int)recordIds.get(i)));
            }
            else {
                uri = Uri.withAppendedPath(ProviderUris.vnotes, Integer.toString((int)recordIds.get(i)));
            }
            operations.add(ContentProviderOperation.newUpdate(uri).withSelection(Integer.toString((int)recordIds.get(i)), null).withValues(contentValues).build());
        }
        ContentProviderResult[] applyBatch = null;
        try {
            applyBatch = contentResolver.applyBatch("com.dallenia.provider", operations);
        }
        catch (RemoteException ex2) {
            ex2.printStackTrace();
        }catch (OperationApplicationException ex) {
            ex.printStackTrace();
        }
        finally {
            DebugLog.logDebug(6, "setPermaSaveWithId DB update ended");
        }
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(dirId);
        for (final int recordId : recordIds) {
            final CachedVnoteInfo itemById = vnoteCache.getItemById(recordId);
            if (itemById != null) {
                itemById.setReadStatus(permaSave);
            }
        }
        DebugLog.logDebug(6, "setPermaSaveWithId results " + ((applyBatch != null) ? applyBatch.length : 0));
        int resultCount;
        if (applyBatch != null) {
            resultCount = applyBatch.length;
        }
        else {
            resultCount = 0;
        }
        return resultCount;
    }

    /**
     * Collapses three flags into one code: 3 when the second and third are set,
     * 2 for the second alone, 1 for the third alone, and 0 otherwise or when the first is off.
     */
    public static int selectionCode(final boolean b, final boolean b2, final boolean b3) {
        if (b) {
            if (b2 && b3) {
                return 3;
            }
            if (b2) {
                return 2;
            }
            if (b3) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Uses the public API where the platform has one (myProcessName from TIRAMISU,
     * Application.getProcessName from P) and reflection on ActivityThread below that. A reflection
     * failure is rethrown as RuntimeException.
     */
    public static String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return android.os.Process.myProcessName();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            try {
                return (String) Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentProcessName")
                        .invoke(null);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean isSingleGranted(final String[] permissions, final int[] grantResults) {
        return permissions != null && permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Being static synchronized, this shares the class
     * lock with setImportanceWithId, so their read-then-write steps on cache and row never
     * interleave.
     */
    public static synchronized void setReadWithId(final Context context, final int recordId, final int dirId) {
        TimedEvent.post(new VnoteLogFactory.SetReadDirLog(true, recordId, dirId));
        final VnoteCache vnoteCache = VnoteManager.getVnoteCache(dirId);
        final CachedVnoteInfo itemById = vnoteCache.getItemById(recordId);
        long status;
        if (itemById != null) {
            // The status comes from the cache, else from the row. A missing cursor posts result 4
            // and a missing row posts 29, and both return without writing.
            status = (int) itemById.getStatus();
        }
        else {
            final Cursor vnote = vnoteCache.queryVnote(context, recordId, new String[] { "status" });
            if (vnote == null) {
                TimedEvent.post(new VnoteLogFactory.SetReadLog(4));
                return;
            }
            if (!vnote.moveToFirst()) {
                vnote.close();
                TimedEvent.post(new VnoteLogFactory.SetReadLog(29));
                return;
            }
            status = vnote.getInt(0);
            vnote.close();
        }
        // Already read: nothing is written, and listeners only get onNoop.
        if (isRead(status)) {
            VnoteManager.getInstance().onNoop();
            return;
        }
        final ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = context.getContentResolver();
        final long epochSecond = System.currentTimeMillis() / 1000L;
        final Long value = epochSecond;
        // Setting bit 2 marks the vnote read, so status 5 becomes 7. read_timestamp gets the
        // current time in seconds, and cache slot 3 gets the same value.
        final long readStatus = status | 0x2L;
        contentValues.put("status", readStatus);
        contentValues.put("read_timestamp", value);
        DebugLog.logDebug(6, "setReadWithId update started");
        if (isExternalDirectory(dirId)) {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setReadWithId update ended");
            if (itemById != null) {
                final long[] timestamps = itemById.getTimestamps();
                itemById.setStatus(readStatus);
                timestamps[3] = epochSecond;
                itemById.setTimestamps(timestamps);
            }
        }
        else {
            contentResolver.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(recordId)), contentValues, null, null);
            DebugLog.logDebug(6, "setReadWithId update ended");
            if (itemById != null) {
                final long[] timestamps2 = itemById.getTimestamps();
                itemById.setStatus(readStatus);
                timestamps2[3] = epochSecond;
                itemById.setTimestamps(timestamps2);
            }
            // Only internal folders also lose their notification and lower the unread count.
            VoicemailNotifier.getInstance().removeNotification(recordId);
            VnoteManager.getInstance().decrementUnreadCountForMessage(recordId, false);
        }
        TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
        VnoteManager.getInstance().onNoop();
    }

    /**
     * Share option.
     *
     */
    public static class ShareTarget
    {
        /** Activity that handles the share. */
        public ResolveInfo resolveInfo;

        /** Share target type. */
        public int targetType;

        /**
         * Constructor.
         *
         * @param resolveInfo Activity that handles the share.
         * @param targetType Share target type.
         */
        ShareTarget(ResolveInfo resolveInfo, int targetType)
        {
            this.resolveInfo = resolveInfo;
            this.targetType = targetType;
        }
    }

	/**
	 * The reverse of populateRecord for the MIME table: every MIME column, with record_id from the
	 * argument rather than from the attachment.
	 */
	public static ContentValues attachmentValues(VNoteAttachment attachment, int recordId) {
		ContentValues map = new ContentValues();
		map.put("record_id", recordId);
		map.put("file_type", attachment.fileType);
		map.put("file_order", attachment.fileOrder);
		map.put("filename_only", attachment.fileName);
		map.put("file_size", attachment.fileSize);
		map.put("duration", attachment.duration);
		map.put("transcribe_rate", attachment.transcribeRate);
		map.put("mime_guid", attachment.mimeGuid);
		return map;
	}

	/**
	 * Apps that accept audio/amr, plus the in-app form when enabled and not excluded, each as type
	 * 1.
	 */
	public static List<ShareTarget> getAudioShareTargets(Context context, boolean excludeForm) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("audio/amr");
		List<ResolveInfo> audioTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (FeatureFlags.vnoteToFormEnabled && !excludeForm) {
			ResolveInfo formInfo = pm.resolveActivity(new Intent().setClass(context, CM_VnoteToForm.class),
					PackageManager.MATCH_DEFAULT_ONLY);
			if (formInfo != null) {
				audioTargets.add(formInfo);
			}
		}
		List<ShareTarget> targets = new ArrayList<>();
		int size = audioTargets.size();
		for (int i = 0; i < size; i++) {
			// One package is left out by name here, as in every share list in this class.
			if (!"com.facebook.katana".equals(audioTargets.get(i).activityInfo.packageName)) {
				targets.add(new ShareTarget(audioTargets.get(i), 1));
			}
		}
		return targets;
	}

	/**
	 * Turns a duration such as "P1.5D" or "P2M" into readable text
	 * ("1 day 12 hours", "2 months"); returns null if nothing could be formatted.
	 */
	public static String formatDuration(String duration) {
		String result = null;
		if (duration == null) {
			DebugLog.logInfo(Log.ERROR, "duration is null");
			return null;
		}
		StringBuffer sb = new StringBuffer(duration);
		if (duration.startsWith("P", 0)) {
			int minutes;
			int hours;
			int days;
			int months;
			// Fractional days are split into hours and minutes: "P1.5D" is 36 hours, which gives 1
			// day 12 hours. Whole days stay days with no hours.
			if (duration.endsWith("D")) {
				sb.deleteCharAt(0);
				sb.deleteCharAt(sb.indexOf("D"));
				hours = 0;
				minutes = 0;
				try {
					double value = Double.parseDouble(sb.toString());
					if (Math.floor(value) == value) {
						days = (int) value;
						hours = 0;
						minutes = 0;
					} else {
						double totalHours = value * 24.0;
						hours = (int) totalHours;
						minutes = (int) ((totalHours - hours) * 60.0);
						// Hours carry into days only from 24 up: 0.75 gives 18 hours and no days.
						if (hours >= 24) {
							days = hours / 24;
							hours = days > 0 ? hours - days * 24 : hours;
						} else {
							days = 0;
						}
					}
					months = 0;
				} catch (NumberFormatException e) {
					DebugLog.logInfo(Log.ERROR, sb.toString() + " not a valid duration");
					days = 0;
					months = 0;
				}
			} else if (duration.endsWith("M")) {
				sb.deleteCharAt(0);
				sb.deleteCharAt(sb.indexOf("M"));
				days = 0;
				hours = 0;
				try {
					double value = Double.parseDouble(sb.toString());
					if (Math.floor(value) == value) {
						months = (int) value;
						days = 0;
						hours = 0;
					} else {
						double totalDays = value * 30.0;
						days = (int) totalDays;
						hours = (int) ((totalDays - days) * 24.0);
						if (days >= 30) {
							months = days / 30;
							days = months > 0 ? days - months * 30 : days;
						} else {
							months = 0;
						}
					}
					minutes = 0;
				} catch (NumberFormatException e) {
					DebugLog.logInfo(Log.ERROR, sb.toString() + " not a valid duration");
					months = 0;
					minutes = 0;
				}
			} else {
				months = 0;
				days = 0;
				hours = 0;
				minutes = 0;
			}
			// The buffer is reused for the output. Each part except minutes carries a trailing
			// space, so "1 day 12 hours " ends in a space.
			sb.delete(0, sb.length());
			if (months == 1) {
				sb.append(Integer.toString(months) + " month ");
			} else if (months > 1) {
				sb.append(Integer.toString(months) + " months ");
			}
			if (days == 1) {
				sb.append(Integer.toString(days) + " day ");
			} else if (days > 1) {
				sb.append(Integer.toString(days) + " days ");
			}
			if (hours == 1) {
				sb.append(hours + " hour ");
			} else if (hours > 1) {
				sb.append(hours + " hours ");
			}
			if (minutes == 1) {
				sb.append(minutes + " minute");
			} else if (minutes > 1) {
				sb.append(minutes + " minutes");
			}
			if (sb.length() > 0) {
				result = sb.toString();
			}
		} else {
			DebugLog.logInfo(Log.ERROR, "Invalid duration");
		}
		return result;
	}

	// Bit 2 of the status marks a vnote as read
	public static boolean isRead(long status) {
		return (status & 2L) == 2L;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Marks vnotes as read and removes them from the notification
	/////////////////////////////////////////////////////////////////////////////////
	public static synchronized void markAsRead(final Context context, final ArrayList<Integer> vnoteIdList, final int dirId) {
		// Sorting lets getStatuses walk the ids alongside an id-ordered cursor, so statuses[i]
		// belongs to sorted position i. The caller's list is sorted in place.
		VnoteCache vnoteCache = VnoteManager.getVnoteCache(dirId);
		Collections.sort(vnoteIdList);

		long[] statuses = getStatuses(context, vnoteIdList, dirId);

		ContentValues map = new ContentValues();

		for (int i = 0; i < vnoteIdList.size(); i++) {
			final int vnoteId = vnoteIdList.get(i);
			// log user action
			TimedEvent.post(new VnoteLogFactory.SetReadDirLog(true, vnoteId, dirId));

			// Update status only if needed
			long status = statuses[i];
			// A status of -1 from getStatuses (id found nowhere) has every bit set, so isRead is
			// true and the id is skipped.
			if (!isRead(status)) {
				Long now = Long.valueOf(System.currentTimeMillis() / 1000);
				// setup the update mask
				String id_key = String.format("%s--%d", "_id", map.size() / 3);
				String status_key = String.format("%s--%d", "status", map.size() / 3);
				String read_ts_key = String.format("%s--%d", "read_timestamp", map.size() / 3);
				map.put(id_key, vnoteId);
				map.put(status_key, status | 2L);
				map.put(read_ts_key, now);
			}
		}

		if (map.size() > 0) {
			//run the bulkupdate
			ContentResolver resolver = context.getContentResolver();
			// One bulk update for all rows. When it reports any change, every queued row is
			// treated as updated in cache, notification and unread count.
			int count = resolver.update(ProviderUris.vnotesBulkUpdate, map, null, null);
			if (count > 0) {
				for (int i = 0; i < (map.size() / 3); i++) {
					String id_key = String.format("%s--%d", "_id", i);
					String status_key = String.format("%s--%d", "status", i);
					String read_ts_key = String.format("%s--%d", "read_timestamp", i);
					int vnoteId = map.getAsInteger(id_key);

					// Update the status/timestamp for the cached vnote as well
					CachedVnoteInfo cachedInfo = vnoteCache.getItemById(vnoteId);
					if (cachedInfo != null) {
						long[] ts = cachedInfo.getTimestamps();
						cachedInfo.setFlags(map.getAsLong(status_key).longValue());
						ts[3] = map.getAsLong(read_ts_key).longValue();
						cachedInfo.setTimestamps(ts);
					}
					VoicemailNotifier.getInstance().removeNotification(vnoteId);
					VnoteManager.getInstance().decrementUnreadCountForMessage(vnoteId, false);
					TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
				}
			}
		}
		VnoteManager.getInstance().onNoop();
	}

	/**
	 * Every VnoteRecord field except id and archiveFolder. Null strings are stored as NULL, while
	 * loadRecord reads most of them back as empty text.
	 */
	public static ContentValues recordValues(VnoteRecord r) {
		ContentValues map = new ContentValues();
		map.put("dir_id", r.dirId);
		map.put("sender_name", r.senderName);
		map.put("sender_mdn", r.senderMdn);
		map.put("sender_email", r.senderEmail);
		map.put("recipient_mdns", r.recipientMdns);
		map.put("recipient_emails", r.recipientEmails);
		map.put("guid", r.guid);
		map.put("in_reply_to_guid", r.inReplyToGuid);
		map.put("in_reply_to_name", r.inReplyToName);

		map.put("status", r.status);

		map.put("out_timestamp", r.outTimestamp);
		map.put("sent_timestamp", r.sentTimestamp);
		map.put("recv_timestamp", r.recvTimestamp);
		map.put("read_timestamp", r.readTimestamp);
		map.put("repl_timestamp", r.replTimestamp);
		map.put("fwd_timestamp", r.fwdTimestamp);
		map.put("forward_to_guid", r.forwardToGuid);
		map.put("txt_summary", r.txtSummary);

		map.put("subject", r.subject);
		map.put("previous_sender", r.previousSender);
		map.put("uri", r.uri);

		map.put("vnote_type", r.vnoteType);
		map.put("perma_save", r.permaSave);
		map.put("importance", r.importance);
		map.put("importance_note", r.importanceNote);
		return map;
	}

	/**
	 * Lists the share targets for audio and for plain text; a target that
	 * takes both is listed once with type 3.
	 */
	public static List<ShareTarget> getShareTargetsWithText(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("audio/amr");
		List<ResolveInfo> audioTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (FeatureFlags.vnoteToFormEnabled) {
			ResolveInfo formInfo = pm.resolveActivity(new Intent().setClass(context, CM_VnoteToForm.class),
					PackageManager.MATCH_DEFAULT_ONLY);
			if (formInfo != null) {
				audioTargets.add(formInfo);
			}
		}
		intent.setType("text/plain");
		List<ResolveInfo> textTargets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ShareTarget> targets = new ArrayList<>();
		int size = audioTargets.size();
		for (int i = 0; i < size; i++) {
			ResolveInfo info = audioTargets.get(i);
			if (!"com.facebook.katana".equals(info.activityInfo.packageName)) {
				boolean matched = false;
				int textCount = textTargets.size();
				for (int j = 0; j < textCount; j++) {
					// A package that handles both types is removed from the text list on its first
					// match, so it is listed once as type 3 and not again as text only.
					if (info.activityInfo.packageName.equals(textTargets.get(j).activityInfo.packageName)) {
						textTargets.remove(j);
						targets.add(new ShareTarget(audioTargets.get(i), 3));
						matched = true;
						break;
					}
				}
				if (!matched) {
					targets.add(new ShareTarget(audioTargets.get(i), 1));
				}
			}
		}
		// Text-only targets that are left are added after the audio ones, as type 2.
		int textCount = textTargets.size();
		for (int i = 0; i < textCount; i++) {
			if (!"com.facebook.katana".equals(textTargets.get(i).activityInfo.packageName)) {
				targets.add(new ShareTarget(textTargets.get(i), 2));
			}
		}
		return targets;
	}

	/**
	 * Returns a comma-delimited string of recipients
	 * from the unique recipient TNs or Email addresses
	 */
	public static String getRecipientNames(Cursor c) {
		// Reads recipient MDNs at position 1 and e-mails at 9 of the list projection. Several
		// recipients become a list of names, formatted numbers or raw addresses joined by ", "; a
		// single recipient is just normalised.
		String phones = c.getString(1);
		String emails = c.getString(9);

		if (phones.isEmpty() && emails.isEmpty()) {
			return "";
		}

		Vector<String> recipients = CM_VnoteOutbox.splitRecipients(phones, emails);

		if (recipients.size() > 1) {
			String selection = "";
			for (String s : recipients) {
				String name = VnoteHelper.normalizeRecipient(s);
				if (!TextUtils.isEmpty(name)) {
					selection += name + ", ";
				} else {
					if( ContactValidator.isGlobalNumber(s)){
						selection += VnoteHelper.formatAddress(s) + ", ";
					}else {
						selection += s + ", ";
					}
				}
			}
			// The trailing ", " is cut at its last occurrence, so "Ann, Bob, " becomes "Ann, Bob".
			if (selection.indexOf(", ") > -1) {
				selection = selection.substring(0, selection.lastIndexOf(", "));
			}
			return selection;
		}

		String vvm = recipients.get(0);
		return VnoteHelper.normalizeRecipient(vvm);
	}

	/**
	 * Read-only media also count as available.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static void setRequestExternalStorage(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_request_external_storage", value);
		editor.commit();
	}

	/**
	 * Inserts a new row in the vnotes table for forwarding a vnote,
	 * updates it from the original vnote, adds its MIME row and sends the draft.
	 *
	 * @param rowId      The row_id of the VNOTE record
	 * @param box_type   VNOTE messages box type
	 * @param recipients String containing recipients in CSV String
	 * @param sender     Sender's MDN or subscribers E_mail/Extension
	 */
	public static void forwardVoicemail(final int rowId, final int box_type, final String recipients, final String sender) {
		Cursor cursor = null;

		final IntHolder outNewRow = new IntHolder();
		ContentValues map = new ContentValues();

		// The quota is checked first, so no draft row is made while folder 1 is full.
		if (!VnoteHelper.hasRemainingQuota()) {
			DebugLog.logError(Log.ERROR, "Vnote can not create");
			return;
		}

		//Inserting data into VNOTES_TABLE
		int newRow = insertVnote(CM_App.getInstance().getApplicationContext(), sender,
				recipients, "", "",
				"",
				0, outNewRow, 48);

		// insertVnote returns 0 for a failed insert.
		if (newRow == 0) {
			DebugLog.logError(Log.ERROR, "row could not be generated");
			return;
		}

		String[] fields = {"sender_email", "sender_mdn", "uri", "sent_timestamp", "guid", "duration", "file_size", "file_type", "filename_only", "file_order"};

		// The source is read through queryVnote, so it needs a MIME row and, outside folder 6,
		// is_deleted 0.
		cursor = queryVnote(CM_App.getInstance().getApplicationContext(), box_type, rowId, fields);

		if (cursor == null) {
			DebugLog.logError(Log.ERROR, "no vnote entry found to forward");
			return;
		}

		if (cursor.moveToFirst()) {

			String sender_email = cursor.getString(0);
			String senderMdn = cursor.getString(1);

			String prev_sender;

			// previous_sender is the original sender's MDN, else the e-mail address, else empty.
			if (senderMdn != null && senderMdn.length() > 0) {
				prev_sender = senderMdn;
			} else if (sender_email != null && sender_email.length() > 0) {
				prev_sender = sender_email;
			} else {
				prev_sender = "";
			}

			String vnote_uri = cursor.getString(2);
			String changedMsgID = cursor.getString(4);

			long sent_timestamp = cursor.getLong(3);
			int vnote_size = cursor.getInt(6);
			int vnote_length = cursor.getInt(5);
			int vnote_type = cursor.getInt(7);
			String vnote_filename_only = cursor.getString(8);
			int vnote_file_order = cursor.getInt(9);

			cursor.close();

			map.put("previous_sender", prev_sender);         //previous sender of the vnote
			map.put("uri", vnote_uri);
			map.put("sent_timestamp", sent_timestamp);
			// The original guid goes into the copy's forward_to_guid.
			map.put("forward_to_guid", changedMsgID);
			map.put("sender_name", sender);
			map.put("recipient_emails", recipients);    //recipients to forward to

			updateVnoteById(CM_App.getInstance().getApplicationContext(), newRow, map);

			//Inserting data into VNOTES_MIME_TABLE
			if (box_type != 5) {
				// A source in folder 5 gets no MIME row on the copy. Others get one pointing at
				// the same file name, through the upsert with folder 0.
				if (!updateVnoteMime(CM_App.getInstance().getApplicationContext(), 0,
						newRow, vnote_filename_only, vnote_type, vnote_size, vnote_length,
						vnote_file_order)) {
					DebugLog.logError(Log.ERROR, "MIME row could not be generated");
					return;
				}
			}

			// sendDraft moves the new row from folder 0 to 1; it refuses rows found outside folder
			// 0.
			sendDraft(CM_App.getInstance().getApplicationContext(), newRow, "ForwardVoicemail");
		} else {
			cursor.close();
		}
	}

	/**
	 * Returns the provider field of the first transcription block, or empty text when there is
	 * none.
	 */
	public static String getContactName(XmlResponseParser.XmlResponse response) {

		String transcribed = "";

		if (response != null && response.blocks != null) {

			XmlResponseParser.Transcription block = XmlResponseParser.firstBlock(response);

			if (block != null) {
				transcribed = block.provider;
			}
		}

		return transcribed;
	}

	public static boolean isRequestExternalStorage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("preference_request_external_storage", false);
	}

	/**
	 * The same test as isExternalDirectory.
	 */
	public static boolean isSpecialVnote(final int vnoteType) {
		return isExternalDirectory(vnoteType);
	}

	public static void setRequestSendSms(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_request_send_sms", value);
		editor.commit();
	}

	public static void setPvvmUiShown(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_pvvm_ui_shown", value);
		editor.commit();
	}

	public static void setRequestLocation(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_request_location", value);
		editor.commit();
	}

	/**
	 * The row id as at least four upper-case hex digits: 26 with type 18 gives "VN-001A.AMR".
	 */
	public static String buildVnoteId(final long vnoteType, final int rowId) {
		StringBuffer sb = new StringBuffer(String.format("VN-%04X", rowId));
		sb.append(fileExtensionForType(vnoteType));
		return sb.toString();
	}

	/**
	 * The text of the most confident message in the first block, or empty text.
	 */
	public static String getContactDisplayName(XmlResponseParser.XmlResponse response) {
		String displayText = "";
		if (response != null && response.blocks != null) {

			XmlResponseParser.Transcription block = XmlResponseParser.firstBlock(response);

			XmlResponseParser.TranscriptionMessage displayMsg = null;
			if (block != null) {
				displayMsg = XmlResponseParser.selectHighestConfidence(block.messages);
			}

			if (displayMsg != null) {
				displayText = displayMsg.text;
			}

		}
		return displayText;
	}

	public static boolean isRequestLocation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_request_location", false);
	}

	public static boolean isActivationSender(final String sender) {

		DebugLog.logInfo(Log.ERROR, "VANIME-385:: CM_VnoteApp:: isVoicemailActivationMessage()");

		return !TextUtils.isEmpty(sender) && sender.equals("activate@vvm.carrier.example");
	}

	public static void setShowFoldersWillBeDeletedDialog(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("preference_show_folders_will_be_deleted_dialog", value);
		editor.commit();
	}

	/**
	 * Build an audio file name based on the pattern:
	 *
	 * <sender>.<timestamp>.<uri><extension>
	 *
	 * @param record    - open vnote record
	 * @param vnoteType - vnote type that selects the file extension to append
	 * @return fileName the audio file name
	 */
	public static String buildRecordFileName(final VnoteRecord record, final long vnoteType) {

		long ts2 = record.sentTimestamp;
		if (ts2 == 0) {
			ts2 = record.recvTimestamp;
		}

		final long ts1 = ts2;

		return VnoteHelper.buildFileName(record.senderMdn, record.dirId, ts1, record.uri, vnoteType);
	}

	/**
	 * Every entry ends with ", ", the last one included; a null bundle gives "null".
	 */
	public static String bundleToString(final Bundle b) {
		StringBuilder s = new StringBuilder();
		if (b != null) {
			for (String k : b.keySet()) {
				Object v = b.get(k);
				String val = v != null ? v.toString() : null;
				s.append(String.format("Key: '%s', Value: '%s', ", k, val));
			}
		} else {
			s.append("null");
		}
		return s.toString();
	}

	/**
	 * Line type 0 gets the mobile icon; any other value gets the landline icon.
	 */
	public static int getLineTypeIcon(int lineType) {
		if (lineType == 0) {
			return R.drawable.ic_linetype_mobile;
		} else {
			return R.drawable.ic_linetype_landline;
		}
	}

	// Some lifecycle states count as active outright; others depend on the trial or value plan
	public static boolean isSubscriptionActive() {

		final int state = VnoteManager.getCachedSubscription().getVttLifecycleState();
		boolean isActive;
		switch (state) {
			case 6:
			case 9:
			case 10:
				isActive = true;
				break;
			case 4:
			case 11:
				final SubscriptionManager2 sm2 = VnoteManager.getCachedSubscription();
				boolean onFreeTrial = false;
				boolean onValuePlan = false;
				if (sm2 != null) {
					onFreeTrial = sm2.isOnFreeTrial();
					onValuePlan = sm2.isOnValuePlan();
				}
				isActive = onFreeTrial || onValuePlan;
				break;
			default:
				isActive = false;
				break;
		}
		return isActive;
	}

	/** Inline playback in the lists: no setting turns it off. */
	public static boolean isPlaybackEnabled() {
		return true;
	}

	/** Archive mode: 0 = off, 1 = text, 2 = audio, 3 = both. */
	public static int buildArchiveMode(boolean enabled, boolean audio, boolean text) {
		if (!enabled) {
			return 0;
		}
		// The same bits as buildForwardMode: text 1, audio 2.
		return (audio ? 2 : 0) | (text ? 1 : 0);
	}

	/**
	 * Writes the flag that both unsubscribe checks read first; false stops both until something
	 * sets it again.
	 */
	private static void setShowUnsubscribeDialog(Activity activity, boolean wasUnsubscriptionSMSreceived) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
		sharedPrefsEdit.putBoolean("preference_show_unsubscribe_dialog", wasUnsubscriptionSMSreceived);
		sharedPrefsEdit.commit();
	}

	/**
	 * Every character other than letters, digits, +, . and - becomes _, and dots in the uri become
	 * _, so the dots that remain are the separators and the extension's. Example: sender "+1 555",
	 * time 1700000000, uri "a.b", type 18 gives "+1_555.1700000000.a_b.AMR".
	 */
	public static String buildFileName(String sender, int dirId, long timestamp, String uri, long vnoteType) {
		String safeSender = sender.replaceAll("[^a-zA-Z0-9\\+.-]", "_");
		String safeUri = uri.replace('.', '_');
		return new StringBuffer(String.format("%s.%s.%s", safeSender, Long.valueOf(timestamp), safeUri))
				.append(fileExtensionForType(vnoteType)).toString();
	}

	/**
	 * Crops to a centred square, draws an oval and paints the image only inside it (SRC_IN). The
	 * oval and copy rectangle are fixed at 174x174, so the input should already be 174 px square,
	 * as getContactAvatar makes it with scaleBitmap.
	 */
	public static Bitmap toCircleBitmap(Bitmap myBitmap) {
		int w = myBitmap.getWidth();
		int h = myBitmap.getHeight();
		int w2 = Math.min(w, h);
		Bitmap originalBitmap = ThumbnailUtils.extractThumbnail(myBitmap, w2, w2);

		Bitmap tcb = Bitmap.createBitmap(originalBitmap.getWidth(),originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tcb);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, 174, 174);
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.RED);
		canvas.drawOval(rectF, paint);

		paint.setColor(Color.BLUE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalBitmap, rect, rect, paint);
		originalBitmap.recycle();

		return tcb;
	}

	/**
	 * Scales to exactly width x height, ignoring the aspect ratio. Height comes before width in
	 * the parameters.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(((float) width) / w, ((float) height) / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
	}

	public static void openAboutForm(final Activity activity) {
		//launch voicemail about form
		Intent intent = new Intent(activity, CM_VnoteAboutForm.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Runs only while Switches.logEnabled is set. Without READ_PHONE_STATE the start theme is
	 * used. Otherwise brand colours get the brand theme, three carrier checks share one carrier
	 * theme, and everything else gets the default. Theme values other than 1 and 2 set nothing.
	 */
	public static void applyTheme(final Context context) {
		if (Switches.logEnabled) {
			if (VnoteManager.getInstance() == null) {
				DebugLog.logError(Log.ERROR, "setTheme: CM_VnoteApp instance is null");
				return; // cannot proceed without an instance
			}
			// With "Device theme" chosen, a device theme other than the app's is taken (and the screen recreated).
			VnoteManager manager = VnoteManager.getInstance();
			// The cast requires context to be an Activity.
			manager.applyDeviceTheme(context.getResources().getConfiguration().uiMode, manager.getThemeMode(), (Activity) context);
			final int themeSetting = VnoteManager.getInstance().resolveTheme();
			if (themeSetting == 1) {
				if (!VnoteHelper.hasPhoneStatePermission(context)) {
					DebugLog.logDebug(Log.ERROR, "set theme StartAppTheme_Light");
					context.setTheme(R.style.StartAppTheme_Light);
				} else if (!BrandTheme.hasCustomColors()) {
					if (CM_App.isMagentaCarrier(context)) {
						DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
						context.setTheme(R.style.Dish_AppTheme_Light);
					}else if (CM_App.isOrangeCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
                        context.setTheme(R.style.Dish_AppTheme_Light);
                    }else if (CM_App.isRedCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Light");
                        context.setTheme(R.style.Dish_AppTheme_Light);
                    } else {
						DebugLog.logDebug(Log.ERROR, "set theme AppTheme_Light");
						context.setTheme(R.style.AppTheme_Light);
					}
				} else {
					DebugLog.logDebug(Log.ERROR, "set theme BrandAppTheme_Light");
					context.setTheme(BrandTheme.getLightThemeRes());
				}

			} else if (themeSetting == 2) {
				if (!VnoteHelper.hasPhoneStatePermission(context)) {
					DebugLog.logDebug(Log.ERROR, "set theme StartAppTheme_Dark");
					context.setTheme(R.style.StartAppTheme_Dark);
				} else if (!BrandTheme.hasCustomColors()) {
					if (CM_App.isMagentaCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    }else if (CM_App.isOrangeCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    }else if (CM_App.isRedCarrier(context)) {
                        DebugLog.logDebug(Log.ERROR, "set theme Dish_AppTheme_Dark");
                        context.setTheme(R.style.Dish_AppTheme_Dark);
                    } else {
						DebugLog.logDebug(Log.ERROR, "set theme AppTheme_Dark");
						context.setTheme(R.style.AppTheme_Dark);
					}
				} else {
					DebugLog.logDebug(Log.ERROR, "set theme BrandAppTheme_Dark");
					context.setTheme(BrandTheme.getDarkThemeRes());
				}
			}
		}
	}

	/**
	 * Build an audio file name based on the pattern:
	 *
	 * <sender>.<timestamp>.<uri><extension>
	 *
	 * @param entry     - cached vnote entry
	 * @param vnoteType - vnote type that selects the file extension to append
	 * @return fileName the audio file name
	 */
	public static String buildFileNameFromEntry(final mms.MessageEntry entry, final long vnoteType) {

		// Slot 1 is the sent time and slot 2 the receive time, in the same order loadVnoteRecord
		// fills them.
		long timestamp = entry.getTimestamps()[1];
		if (timestamp == 0) {
			timestamp = entry.getTimestamps()[2];
		}

		return VnoteHelper.buildFileName(entry.getSenderMdn(), entry.getFolderId(), timestamp,
				entry.getUri(), vnoteType);
	}

    public static class Attachment extends BaseAttachment {}

    /**
     * True for any context.
     */
    public static boolean canShow(Context context)
    {
        boolean show = true;

        return show;
    }

    /**
     * Name order: the unknown-sender text for an address starting "unknown@", then the phonebook
     * name, then the sender e-mail (formatted when it is a global number), then the sender address
     * formatted the same way. Null for a null vnote.
     */
    public static String getDisplayName(VnoteInfo vnote)
    {
        String displayName = null;

        if (vnote == null) {
            return displayName;
        }

        String source = getSenderDisplayName(vnote);
        if (source != null && source.startsWith("unknown@")) {
            return VnoteManager.getInstance().getAppContext().getString(R.string.unknown_sender);
        }
        displayName = getContactDisplayName(resolveContact(source, null));
        if (displayName != null) {
            return displayName;
        }

        // getSenderDisplayName already picked the e-mail when there is one, so this branch shows
        // the same address as source.
        if (vnote.getSenderEmail().length() > 0) {
            String address = vnote.getSenderEmail();
            if (ContactValidator.isGlobalNumber(address)) {
                displayName = formatAddress(address);
            } else {
                displayName = address;
            }
        } else {
            if (source == null) {
                displayName = "";
            } else if (ContactValidator.isGlobalNumber(source)) {
                displayName = formatAddress(source);
            } else {
                displayName = source;
            }
        }

        return displayName;
    }

    /**
     * Returns a 174-px round avatar and keeps it in the soft-reference bitmap cache: contact
     * photos under the last path segment of the contact URI, built-in images under a fixed key.
     */
    public static Bitmap getContactAvatar(Context context, ContactLookup.ContactInfo contact, boolean firstRun, int defaultAvatarId, int type)
    {
        boolean showStripesAvatar = false;
        if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value) {
            showStripesAvatar = true;
        }

        boolean showGettingStartedAvatar = false;
        if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value) {
            showGettingStartedAvatar = true;
        }

        boolean showDefaultAvatar = showStripesAvatar || showGettingStartedAvatar ||
                (type == MessageType.WELCOMEVOCEMAIL_MESSAGE_TYPE.value) ||
                (type == MessageType.TRIALEXPIRATION_MESSAGE_TYPE.value) ||
                (type == MessageType.ACTIVATION_MESSAGE_TYPE.value);

        // Outside the first run nothing is cached or rounded: the default or given resource is
        // decoded as it is.
        if (!VnoteManager.getInstance().isFirstRun()) {
            int resId = showDefaultAvatar ? R.drawable.user_avatar : defaultAvatarId;
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }

        // A contact without a photo gives null here rather than a placeholder.
        if (!showDefaultAvatar && (contact != null))
        {
            Uri contactUri = getResultUri(contact);
            String path = contactUri.getLastPathSegment();
            String key = path;

            Bitmap bitmap = null;
            SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(key);
            if (ref != null) {
                bitmap = ref.get();
            }
            if (bitmap == null) {
                bitmap = getContactPhotoBitmap(context, contactUri, defaultAvatarId, showDefaultAvatar);
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, 174, 174);
                    bitmap = toCircleBitmap(bitmap);
                    VnoteManager.getBitmapCache().put(key, new SoftReference<>(bitmap));
                }
            }

            return bitmap;
        }

        // Keys do not include defaultAvatarId: whichever image is cached first under a key is
        // returned for it until the soft reference is cleared.
        String cacheKey = "unknown";
        if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value) {
            cacheKey = "fromStripes";
        } else if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value) {
            cacheKey = "gettingStarted";
        } else if (showDefaultAvatar) {
            cacheKey = "welcome";
        } else if (firstRun) {
            cacheKey = "addNew";
        }

        Bitmap bitmap = null;
        SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(cacheKey);
        if (ref != null) {
            bitmap = ref.get();
        }
        if (bitmap == null) {
            Resources res = context.getResources();

            int imageId = defaultAvatarId;
            if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value)
            {
                imageId = R.drawable.stripes_contact_photo;
            }
            else if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value)
            {
                imageId = R.drawable.getting_started_contact_photo;
            }

            bitmap = BitmapFactory.decodeResource(res, imageId);
            bitmap = scaleBitmap(bitmap, 174, 174);
            bitmap = toCircleBitmap(bitmap);
            VnoteManager.getBitmapCache().put(cacheKey, new SoftReference<>(bitmap));
        }
        return bitmap;
    }


    /**
     * Moves the cursor while searching, leaving it on the match or past the last row. Returns the
     * 0-based row of _id id, or -1.
     */
    public static synchronized int findCursorPosition(Context context, int id, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            for (int position = 0; true; position++) {
                int index = cursor.getColumnIndex("_id");
                if (cursor.getInt(index) == id) {
                    return position;
                } else if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * Needs the accounts permission. Without it, a setup launch (showCloudRestore true) just
     * returns false; otherwise the user gets a settings dialog or a permission request, and false
     * is returned too.
     */
    public static boolean launchBackupRestore(Activity activity, boolean showCloudRestore)
    {
        if (!PermissionHelper.hasAccountsPermission(activity))
        {
            if (!showCloudRestore) {
                // When no rationale is due and contacts are not granted, the dialog sends the user
                // to the app's system settings instead of asking again.
                if (!PermissionHelper.shouldShowAccountsRationale(activity) && !PermissionHelper.hasContactsPermission(activity)) {
                    DebugLog.logError(6, "launchBackupRestoreForm: %s has not been granted showing rational dialog", Manifest.permission.GET_ACCOUNTS);
                    Dialog dialog = new AlertDialog2.AlertDialogBuilder(activity)
                            .setCancelable(true)
                            .setTitle(R.string.permission_dialog_title)
                            .setMessage(activity.getString(R.string.permission_prompt_contacts_for_backup)
                                    + "\n" + activity.getString(R.string.permission_dialog_text_system_settings_contacts))
                            .setPositiveButton(R.string.dialog_go_to_system_settings, (dialog1, which) -> {
                                dialog1.dismiss();
                                AppInfoUtils.openAppSettingsForResult(activity, -1);
                            })
                            .setNegativeButton(dialog12 ->
                                    dialog12.dismiss()).create();
                    dialog.setOnCancelListener((dialog13) ->
                            dialog13.dismiss());
                    dialog.show();
                } else {
                    DebugLog.logError(6, "launchBackupRestoreForm: %s has not been granted requesting permission", Manifest.permission.GET_ACCOUNTS);
                    PermissionHelper.requestContactsPermissions(activity);
                }
            }
            return false;
        }

        DebugLog.logDebug(6, "launching cloud backup");
        Intent backupRestore = new Intent(activity, CM_MM1SettingsBackupRestoreActivity.class);
        backupRestore.putExtra("LAUNCHED_AS_SETUP_KEY",
                showCloudRestore);

        activity.startActivity(backupRestore);
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        return true;
    }


    public static void setToastLocationPreference(Context context, boolean mMode)
    {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putBoolean("preference_toast_location", mMode);
        prefsEditor.commit();
    }

    /**
     * Type 1 recipients are compared as phone numbers, and others by exact text.
     */
    public static boolean containsRecipient(Vector<CM_VnoteRecipient> recipients, CM_VnoteRecipient r) {
        boolean contains = false;

        for (CM_VnoteRecipient rx : recipients) {
            if (rx.getType() == 1) {
                if (PhoneNumberHelper.getInstance().isSameNumber(rx.getAddress(), r.getAddress())) {
                    contains = true;
                    break;
                }
            }
            else {
                if (rx.getAddress().equals(r.getAddress())) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Takes the contact id from the second path segment of the URI, so ".../contacts/42" gives 42,
     * then decodes the blob from that contact's photo directory. The cache is checked under the
     * full URI string.
     */
    public static Bitmap getContactPhotoBitmap(Context context, Uri contactUri, int defaultAvatarId, boolean showDefaultAvatar)
    {
        if (contactUri == null) return null;

        Bitmap bitmap = null;
        String path = contactUri.toString();
        SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(path);
        if (ref != null) {
            bitmap = ref.get();
        }
        if (bitmap != null) {
            return bitmap;
        }

        try {
            Integer contactId = Integer.parseInt(contactUri.getPathSegments().get(1));
            Uri contactPhotodUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactPhotodUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String selection = ContactsContract.CommonDataKinds.Photo.PHOTO;
            Cursor cursor = context.getContentResolver().query(photoUri, new String[] {selection}, null, null, null);
            if (cursor != null) {
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    int index = 0;
                    byte[] data = cursor.getBlob(index);
                    if (data == null) {
                        return null;
                    }

                    ByteArrayInputStream contactImage = new ByteArrayInputStream(data);
                    bitmap = BitmapFactory.decodeStream(contactImage);
                }
                finally {
                    cursor.close();
                }
            }
        } catch (OutOfMemoryError e) {
            return null;

        } catch (Exception e) {
            DebugLog.logError(6, "getContactPhotoBmp: Exception %s", e);
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * E-mail wins over MDN, as in getSenderDisplayName. Columns missing from the cursor are
     * skipped.
     */
    public static String getSenderAddress(final Cursor cursor) {
        if (cursor == null) {
            return "";
        }

        int senderIDIndex = cursor.getColumnIndex("sender_mdn");
        int senderEmailIndex = cursor.getColumnIndex("sender_email");
        String senderAddress = "";

        if (senderEmailIndex != -1) {
            senderAddress = cursor.getString(senderEmailIndex);
            if (senderAddress!= null && senderAddress.length() > 0) {
                return senderAddress;
            }
        }

        if (senderIDIndex != -1) {
            senderAddress = cursor.getString(senderIDIndex);
            if (senderAddress!= null && senderAddress.length() > 0) {
                return senderAddress;
            }
        }

        return "";
    }

    public static void launchBlockedFolder(Activity activity)
    {
        Intent intent = new Intent(activity, CM_BlockedFolderForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Marks vnotes unread: bit 2 is cleared, 0x100000 is set and read_timestamp is zeroed, in one
     * bulk update with the same "--index" keys as markAsRead. Cache entries are loaded from a
     * folder cursor when absent.
     */
    public static synchronized void updateRecordStatuses(Context context, ArrayList<Integer> ids, ArrayList<Integer> flags, int dirId) {
        Uri uri = ProviderUris.vnotesMimeJoin;
        ContentResolver resolver = context.getContentResolver();

        String exclude = VnotesDbUtils.getExcludeIntroClause();
        Cursor cursor = resolver.query(uri,
                SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, "dir_id=" + dirId + " AND _id=record_id AND file_type!=2 AND is_deleted=0 AND " + exclude, null, SM_VnoteLazyLoadActivity.getSortOrder(dirId));
        DatabaseUtils.dumpCursorToString(cursor);

        ContentValues values = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            int status = flags.get(i);
            // Example: flags 7 become 5 | 0x100000 = 0x100005.
            status = status & ~2;
            status |= 0x100000;

            String statusColumn = String.format("%s--%d", "status", i);
            String idColumn = String.format("%s--%d", "_id", i);
            String readTimeColumn = String.format("%s--%d", "read_timestamp", i);

            values.put(idColumn, ids.get(i));
            values.put(statusColumn, (long) status);
            values.put(readTimeColumn, 0);
        }

        if (values.size() > 0) {
            int rowsUpdated = context.getContentResolver().update(ProviderUris.vnotesBulkUpdate, values, null, null);
            if (rowsUpdated > 0) {
                // update the caches
                for (int i = ids.size() - 1; i >= 0; i--) {
                    // Walks the list backwards; getOrLoadItem may fill the cache from the cursor
                    // before the flags are set.
                    int status = flags.get(i);
                    int id = ids.get(i);
                    VnoteCache cache = VnoteManager.getVnoteCache(dirId);
                    CachedVnoteInfo vnote = cache.getOrLoadItem(id, cursor, context);
                    if (vnote != null) {
                        status = status & ~2;
                        status |= 0x100000;
                        vnote.setFlags(status);
                        long[] timestamps = vnote.getTimestamps();
                        timestamps[3] = 0; // remove read timestamp
                        vnote.setTimestamps(timestamps);
                    }
                }

                TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
            }
        }

        cursor.close();
        VnoteManager.getInstance().onNoop();
    }

    /**
     * A prefix test on the address; empty or null gives false.
     */
    public static boolean isVttExpiryNotice(String address) {

        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (address.startsWith("vtt_expiry_notice@")) {
            return true;
        }

        return false;
    }

    /**
     * Upper bounds are exclusive: 25 goes to "<50" and 2000 to ">=2000".
     */
    private static String getSizeBucket(int size)
    {
        if (size == 0) {
            return "0";
        } else if (size < 25) {
            return "<25";
        } else if (size < 50) {
            return "<50";
        } else if (size < 100) {
            return "<100";
        } else if (size < 250) {
            return "<250";
        } else if (size < 500) {
            return "<500";
        } else if (size < 1000) {
            return "<1000";
        } else if (size < 2000) {
            return "<2000";
        } else {
            return ">=2000";
        }
    }

    public static String getSenderDisplayName(MessageEntry vnote) {
        String displayName = "";

        if (vnote == null) {
            return displayName;
        }

        if (vnote.getSenderEmail() != null && vnote.getSenderEmail().length() > 0) {
            displayName = vnote.getSenderEmail();
        } else if (vnote.getSenderMdn() != null && vnote.getSenderMdn().length() > 0) {
            displayName = vnote.getSenderMdn();
        }

        return displayName;
    }

    public static void launchAutoForwardSettings(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteAutoForwardSettingsForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Both user eligibility and the remote config must allow ads.
     */
    public static boolean shouldShowAds()
    {
        return isUserEligibleForAds() && RemoteConfigManager.isAdsEnabled();
    }

    /**
     * States 2 and 7 follow the display-ads setting. States 6 and 10 follow it only on plan 25
     * while CM_App.isAdOptOutMrcDisabled is true. Every other state gives false.
     */
    public static boolean isUserEligibleForAds()
    {
        boolean enableAdFeature = false;
        SubscriptionManager2 subManager = VnoteManager.getCachedSubscription();
        int vttLifecycleState = subManager.getVttLifecycleState();
        DebugLog.logInfo(57, "IsUserEligibleForAds, current ActivationState: " + vttLifecycleState);
        switch (vttLifecycleState) {
            case 2:
                enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                break;
            case 10:
            case 6:
                if (subManager.getCurrentPlanId() == 25 && CM_App.isAdOptOutMrcDisabled()) {
                    enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                }
                break;
            case 7:
                enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                break;
        }
        DebugLog.logInfo(57, "IsUserEligibleForAds, enableAdFeature: " + enableAdFeature);
        return enableAdFeature;
    }

    /**
     * Adds up fresh vnote counts, activation messages left out, for each folder FolderIdProvider
     * lists.
     */
    public static int getTotalDuration() {
        ArrayList<Integer> falseSet = FolderIdProvider.getFolderIds();

        int totalDuration = 0;
        for (int i = 0; i < falseSet.size(); i++) {
            int dirId = falseSet.get(i);
            totalDuration += countFolderVnotes(VnoteManager.getAppContext(), dirId, true, false);
        }
        return totalDuration;
    }

    public static String getSenderMdn(VnoteInfo vnote)
    {
        String displayName = "";

        if (vnote == null) {
            return displayName;
        }

        if (vnote.getSenderMdn() != null && vnote.getSenderMdn().length() > 0) {
            displayName = vnote.getSenderMdn();
        }

        return displayName;
    }

    public static void launchDeletedFolder(Activity activity)
    {
        Intent intent = new Intent(activity, CM_DeletedFolderForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * All three must pass: the app ready for use, a usable network, and airplane mode off.
     */
    public static boolean shouldShowRateUs() {
        if (!VnoteManager.isReadyForUse()) {
            DebugLog.logDebug(6, "shouldShowRateUs: isProvisionedAndEnabled false");
            return false;
        }

        if( !NetworkUtils.canUseNetwork(CM_App.getInstance()))
        {
            DebugLog.logDebug(6, "shouldShowRateUs: hasValidSIM false");
            return false;
        }
        if( SM_ConnectivityReceiver.isAirplaneModeOn(CM_App.getInstance()))
        {
            DebugLog.logDebug(6, "shouldShowRateUs: isAirplaneModeOn true") ;
            return false;
        }

        DebugLog.logDebug(6, "shouldShowRateUs: returning true");
        return true;
    }

    public static boolean isVttId(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (address.startsWith("vtt_")) {
            return true;
        }

        return false;
    }

    public static String getLineLabel(Context context, int lineId) {
        if(lineId != 0)
            return context.getString(R.string.line) + " " + lineId;
        else
            return context.getString(R.string.mobile);
    }

    public static void launchHelp(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteHelpForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows the device identifier report with copy and close buttons. From S on, a telephony
     * callback refreshes the text whenever the service state changes.
     */
    public static void showDeviceIdDialog(Activity activity)
    {
        if (activity == null) {
            DebugLog.logError(6, "showDeviceIDDialog: error ctx is null");
            return;
        }

        AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(activity);
        FrameLayout layout = new FrameLayout(activity);
        builder.setView(layout);
        AlertDialog2 dialog = builder.create();
        dialog.setCustomView(dialog.getLayoutInflater().inflate(R.layout.alert_dialog_device_identifiers, layout));

        TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText(R.string.device_identifiers_dlg_title);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(PhoneNumberNormalizer.getDeviceInfoReport());

        TextView closeButton = (TextView) layout.findViewById(R.id.neutral_button);
        closeButton.setTextColor(AlertDialog2.buttonColor(dialog.getContext()));
        closeButton.setOnClickListener(view -> dialog.dismiss());

        TextView copyButton = (TextView) layout.findViewById(R.id.copy_button);
        copyButton.setTextColor(AlertDialog2.buttonColor(dialog.getContext()));
        copyButton.setOnClickListener(view -> {
            copyToClipboard(activity, titleView.getText() + "\n\n" + textView.getText());
            Toast.makeText(activity, R.string.device_identifiers_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // refreshes the identifiers while the dialog is open
            class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
                @Override
                public void onServiceStateChanged(ServiceState state) {
                    state.getRoaming();
                    VvmLog.debug("onServiceStateChanged: %s", state);
                    String identifiers = PhoneNumberNormalizer.getDeviceInfoReport();
                    textView.setText(identifiers);
                }
            }
            ServiceStateCallback callback = new ServiceStateCallback();
            // Unregistering on dismiss keeps the callback from writing into the view of a closed
            // dialog.
            dialog.setOnDismissListener(dialogInterface -> PhoneNumberNormalizer.unregisterCallback(callback));
            PhoneNumberNormalizer.registerCallback(callback);
        }
        dialog.show();
    }

    /**
     * Re-reads one folder 3 row with the list projection and gives a fresh VnoteInfo to
     * VnoteManager. Nothing happens when the row is deleted or has no MIME row.
     */
    public static void reloadVnote(ContentResolver resolver, int id)
    {
        String exclude = VnotesDbUtils.getExcludeIntroClause();
        Cursor cursor = resolver.query(ProviderUris.vnotesMimeJoin,
                SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, "_id=" + id + " AND dir_id=3 AND is_deleted=0 AND _id=record_id AND " + exclude, null, SM_VnoteLazyLoadActivity.getSortOrder(3));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                VnoteInfo vnote = readVnoteFromCursor(cursor);
                VnoteManager.getInstance().updateVnote(vnote);
            }
            cursor.close();
        }
    }

    public static boolean isDeleteOptionMapped(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("delete_option_mapped", false);
    }

    public static boolean shouldShowFoldersWillBeDeletedDialog(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_show_folders_will_be_deleted_dialog", false);
    }

    public static void launchInbox(Activity activity)
    {
        DebugLog.logDebug(6, "Launching Inbox from " + activity.getLocalClassName());
        Intent intent = new Intent(activity, CM_VnoteInbox.class);
        // CLEAR_TOP closes the screens above an existing inbox instead of adding a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showAlertDialog(String message, Context context)
    {
        new AlertDialog2.AlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .create()
                .show();
    }

    /**
     * Reads the MIME part of a row queried with ALL_COLUMNS, positions 22 to 29.
     */
    public static void populateRecord(Cursor cursor, VNoteAttachment attachment)
    {
        attachment.recordId = cursor.getInt(22);
        attachment.fileType = cursor.getInt(23);
        attachment.fileOrder = cursor.getInt(24);
        attachment.fileName = cursor.getString(25);
        attachment.fileSize = cursor.getInt(26);
        attachment.duration = cursor.getInt(27);
        attachment.transcribeRate = cursor.getInt(28);
        attachment.mimeGuid = cursor.getString(29);
    }

    /**
     * Reads positions 23 to 29 of a different layout than populateRecord and leaves duration
     * unset. A null file name becomes empty text.
     */
    public static void readAttachment(Cursor cursor, Attachment attachment)
    {
        attachment.recordId = cursor.getInt(23);
        attachment.fileType = cursor.getInt(24);
        attachment.fileName = cursor.getString(25) != null ? cursor.getString(25) : "";
        attachment.fileSize = cursor.getInt(26);
        attachment.fileOrder = cursor.getInt(27);
        attachment.transcribeRate = cursor.getInt(28);
        attachment.mimeGuid = cursor.getString(29);
    }

    /**
     * Returns one status per id, in list order, with -1 for ids found nowhere. Cached ids are
     * answered first; the rest come from one range query between the smallest and largest missing
     * id. The cursor and the id list are then walked together, so ids must be in ascending order,
     * as markAsRead sorts them.
     */
    private static long[] getStatuses(Context context, ArrayList<Integer> ids, int dirId)
    {
        VnoteCache cache = VnoteManager.getVnoteCache(dirId);
        int size = ids.size();
        long[] statuses = new long[size];
        ArrayList<Integer> missingIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            statuses[i] = -1L;
        }

        // take what the cache already has, collect the rest
        int index = 0;
        for (Integer id : ids) {
            CachedVnoteInfo vnote = cache.getItemById(id);
            if (vnote != null) {
                // Bit 4 of the cached flags mirrors the row's selection on screen; it is not stored.
                statuses[index] = vnote.getFlags() & ~4L;
            } else {
                missingIds.add(id);
            }
            index++;
        }

        if (missingIds.size() > 0) {
            Collections.sort(missingIds);
            Cursor cursor = cache.queryVnoteRange(context, missingIds.get(0), missingIds.get(missingIds.size() - 1),
                    new String[] {"_id", "status"});
            int position;
            // position starts at the first id the cache did not answer.
            for (position = 0; statuses[position] != -1L && position < size; position++) {}
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id;
                // Skips cursor rows below the wanted id; the range can also hold ids that are
                // already answered or not in the list.
                for (id = cursor.getInt(0); id < ids.get(position) && !cursor.isAfterLast(); id = cursor.getInt(0)) {
                    cursor.moveToNext();
                }
                if (id == ids.get(position)) {
                    statuses[position] = cursor.getLong(1);
                }
                // Jumps to the next unanswered id. The loop ends when none is left or the cursor
                // runs out.
                while (++position < size && statuses[position] != -1L) {}
                if (position >= size) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            return statuses;
        }
        return statuses;
    }

    public static void launchOutbox(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteOutbox.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showMessage(Context context, int resId)
    {
        showNotice(context, context.getString(resId));
    }

    /**
     * Reads by column name, so any projection holding these columns works. Strings read through
     * getStringOrDefault become "" for NULL, while forward_to_guid, txt_summary and
     * importance_note stay null.
     */
    public static void loadRecord(Cursor cursor, VnoteRecord record)
    {
        record.id = cursor.getInt(cursor.getColumnIndex("_id"));
        record.dirId = cursor.getInt(cursor.getColumnIndex("dir_id"));
        record.senderName = getStringOrDefault(cursor, "sender_name", "");
        record.senderMdn = getStringOrDefault(cursor, "sender_mdn", "");
        record.senderEmail = getStringOrDefault(cursor, "sender_email", "");
        record.subject = getStringOrDefault(cursor, "subject", "");
        record.recipientMdns = getStringOrDefault(cursor, "recipient_mdns", "");
        record.recipientEmails = getStringOrDefault(cursor, "recipient_emails", "");
        record.previousSender = getStringOrDefault(cursor, "previous_sender", "");
        record.guid = getStringOrDefault(cursor, "guid", "");
        record.inReplyToGuid = getStringOrDefault(cursor, "in_reply_to_guid", "");
        record.inReplyToName = getStringOrDefault(cursor, "in_reply_to_name", "");
        record.uri = getStringOrDefault(cursor, "uri", "");
        record.status = cursor.getInt(cursor.getColumnIndex("status"));
        record.outTimestamp = cursor.getLong(cursor.getColumnIndex("out_timestamp"));
        record.sentTimestamp = cursor.getLong(cursor.getColumnIndex("sent_timestamp"));
        record.recvTimestamp = cursor.getLong(cursor.getColumnIndex("recv_timestamp"));
        record.readTimestamp = cursor.getLong(cursor.getColumnIndex("read_timestamp"));
        record.replTimestamp = cursor.getLong(cursor.getColumnIndex("repl_timestamp"));
        record.fwdTimestamp = cursor.getLong(cursor.getColumnIndex("fwd_timestamp"));
        record.forwardToGuid = cursor.getString(cursor.getColumnIndex("forward_to_guid"));
        record.txtSummary = cursor.getString(cursor.getColumnIndex("txt_summary"));
        record.permaSave = cursor.getInt(cursor.getColumnIndex("perma_save"));
        record.importance = cursor.getInt(cursor.getColumnIndex("importance"));
        record.importanceNote = cursor.getString(cursor.getColumnIndex("importance_note"));
    }

    /**
     * Upper-case extensions except 29 (.amr) and 24 (.mp4). 21 and 22 share .QCP, and 1 and 2
     * share .TXT. Unknown types get no extension.
     */
    private static String fileExtensionForType(long fileType)
    {
        switch ((int) fileType)
        {
            case 23:
            {
                return ".ADF";
            }
            case 18:
            {
                return ".AMR";
            }
            case 29:
            {
                return ".amr";
            }
            case 19:
            {
                return ".AWB";
            }
            case 11:
            {
                return ".EVF";
            }
            case 12:
            {
                return ".EVH";
            }
            case 20:
            {
                return ".MP3";
            }
            case 21:
            {
                return ".QCP";
            }
            case 22:
            {
                return ".QCP";
            }
            case 1:
            case 2:
            {
                return ".TXT";
            }
            case 28:
            {
                return ".VTA";
            }
            case 24:
            {
                return ".mp4";
            }
            default:
            {
                return "";
            }
        }
    }

    private static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue)
    {
        // The column must be in the cursor's projection; the value is read twice, once to test it
        // and once to return it.
        if (cursor.getString(cursor.getColumnIndex(columnName)) != null) {
            return cursor.getString(cursor.getColumnIndex(columnName));
        } else {
            return defaultValue;
        }
    }

    /**
     * Unique work with KEEP: while a report is queued or running, further calls add nothing, so
     * many deletes in a row give one report.
     */
    public static void enqueueSpaceFreedReport()
    {
        DebugLog.logDebug(67, "ReportSpaceFreed: enqueueUniqueWork SERVICE_FILE_SPACE_FREED");
        Data data = new Data.Builder().putString(
                "Action", "com.lanrerex.app.vnotes.FILE_SPACE_FREED").build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DefaultWorker.class)
                .setInputData(data).addTag("com.lanrerex.app.vnotes.FILE_SPACE_FREED").build();
        WorkManager.getInstance(CM_App.getInstance().getApplicationContext()).enqueueUniqueWork(
                "com.lanrerex.app.vnotes.FILE_SPACE_FREED", ExistingWorkPolicy.KEEP, workRequest);
    }

    /**
     * App-specific external dir for type (null type for its root), or null when external storage
     * is unavailable.
     */
    public static File getExternalDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }

    public static int getPlanType()
    {
        // the plan type follows the label offered by the Subscribe menu
        int menuLabel = getSubscribeMenuLabel();

        // Subscribe gives 2, trial gives 1, and no label gives 0.
        if (menuLabel == R.string.menu_subscribe)
        {
            return 2;
        }
        else if (menuLabel == R.string.menu_trial)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    public static void startPreferencesForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnotePreferencesForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    public static void showNotice(Context context, String message)
    {
        ToastBottomSheet.getInstance().showMessage(context, message);
    }



    /**
     * The display mode is also the request code, so the result handler can tell modes apart by it.
     * Only mode 200 carries a greeting type.
     */
    public static void startRecordForm(Activity parentActivity, int activityId, int greetingType)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteRecordForm.class);

        intent.putExtra("record_form_display_mode", activityId);

        if (activityId == 200)
        {
            intent.putExtra("record_greeting_type", greetingType);
        }

        parentActivity.startActivityForResult(intent, activityId);
    }

    public static void showJoinedNotice(Context context, String beginning, String end)
    {
        ToastBottomSheet.getInstance().showMessage(context, beginning + "\n" + end);
    }



    /**
     * A limit of 0 means no limit. Otherwise folder 1, where sendDraft puts sent drafts, must hold
     * fewer vnotes than the limit: a limit of 10 with 10 waiting refuses.
     */
    public static boolean hasRemainingQuota()
    {
        VnoteManager manager = VnoteManager.getInstance();
        int inboxCount = countVnotesInDir(VnoteManager.getAppContext(), 1);

        return ( (manager.getQueryOptions().limit == 0) ||
                (inboxCount < manager.getQueryOptions().limit));
    }



    /**
     * Collects every file name of the record through queryMimeByRecordId; null when the record has
     * no MIME rows.
     */
    private static String[] loadFilenames(Context c, int vnid)
    {
        String fileNames[] = null;

        Cursor fileTypeCursor = queryMimeByRecordId(c, vnid, new String[] { "filename_only" });
        if(fileTypeCursor != null)
        {
            //move cursor to the beginning
            if (fileTypeCursor.moveToFirst())
            {
                //determine number of files for this VNote
                int fileCount = fileTypeCursor.getCount();

                //prepare array to store file names
                fileNames = new String[fileCount];
                String fileName  = "";
                int p = 0;
                do
                {
                    fileName = fileTypeCursor.getString(fileTypeCursor.getColumnIndex("filename_only"));
                    fileNames[p++] = fileName;

                }while (fileTypeCursor.moveToNext());
            }

            fileTypeCursor.close();
        }
        else
        {
            DebugLog.logError(6, "VnoteSend - filetype not found: " + vnid);
            TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
        }
        return fileNames;
    }

    /**
     * Progress text for an operation code: 3 trial activation, 4 plan activation with the pending
     * plan's name, 5 monthly deactivation with the current plan's name (empty when there is none),
     * 14 trial deactivation. Other codes give null.
     */
    public static String getDialogMessage(Activity parentActivity, int operation)
    {
        String message = null;

        switch (operation)
        {
            case 3:
            {
                message = parentActivity.getString(R.string.dialog_message_activating_free_trial);
            }
            break;

            case 4:
            {
                message = String.format(parentActivity.getString(R.string.dialog_activating_value_plans),
                                            VnoteManager.getCachedSubscription().getPlanNameById(
                                            VnoteManager.getCachedSubscription().getPendingPlanCode()));
            }
            break;

            case 5:
            {
                String planName = "";

                if (SubscriptionManager2.getSubscriberInfo().currentPlan != null)
                {
                    planName = SubscriptionManager2.getSubscriberInfo().currentPlan.getDisplayName();
                }

                message = String.format(parentActivity.getString(R.string.dialog_message_deactivating_monthly), planName);
            }
            break;

            case 14:
            {
                message =  parentActivity.getString(R.string.dialog_message_deactivating_free_trial);
            }
            break;
        }

        return message;
    }

    public static void openSmsComposer(String phoneNum, Activity parentActivity)
    {
        if (parentActivity == null) {
            return;
        }
        String numberToCompose = phoneNum;
        if (!TextUtils.isEmpty(phoneNum) && ContactValidator.isGlobalNumber(phoneNum)) {
            numberToCompose = PhoneNumberHelper.getInstance().normalizeNumber(phoneNum);
        }
        // Commas between numbers become semicolons, so several numbers share one sms: URI:
        // "111,222" opens with "111;222".
        final String uri = numberToCompose.replace(",", ";");

        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", uri, null));
        if (intent.resolveActivity(parentActivity.getPackageManager()) == null) {
            VvmLog.error("No package found to handle %s", intent.getData());
            FirebaseEvents.logActivityNotResolved(intent.getData());
        } else {
            parentActivity.startActivity(intent);
        }
    }

    /**
     * Shows the message as a long toast, or in the bottom sheet otherwise.
     */
    public static void notifyUser(Context context, String message, boolean showToast) {
        if (showToast) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            showNotice(context, message);
        }
    }

    /**
     * Inserts a blank vnote row in dirId, with zeroed timestamps and status, and returns its id
     * taken from the returned URI. On failure it returns 0 and sets code 11. guid is the current
     * time in seconds, as text.
     */
    public static int insertVnote(Context context,
                                  String contactName,
                                  String messageGuid,
                                  String number,
                                  String replyToGuid,
                                  String replyToName,
                                  int dirId,
                                  IntHolder resultCodeHolder,
                                  int phoneOrFs) {
        TimedEvent.post(new VnoteLogFactory.CreateCallLog(contactName,
                number, messageGuid, replyToGuid, dirId));
        ContentResolver resolver = context.getContentResolver();
        Long tsLong = System.currentTimeMillis() / 1000;
        ContentValues content = new ContentValues();
        {
            content.put("dir_id", dirId);
            content.put("sender_name", contactName);
            content.put("recipient_mdns", number);
            content.put("guid", tsLong.toString());
            content.put("in_reply_to_guid", replyToGuid);
            content.put("in_reply_to_name", replyToName);
            content.put("status", 0);
            content.put("sent_timestamp", 0);
            content.put("recv_timestamp", 0);
            content.put("read_timestamp", 0);
            content.put("repl_timestamp", 0);
            content.put("fwd_timestamp", 0);
            content.put("forward_to_guid", 0);
            content.put("subject", "");
            content.put("uri", "");
            content.put("previous_sender", "");
            content.put("vnote_type", phoneOrFs);
        }
        Uri uri;
        Uri uriFailure;
        Uri uriExternalFailure = ProviderUris.providerRootAlt;
        Uri uriInternalFailure = ProviderUris.providerRoot;
        DebugLog.logDebug(6, "VnoteCreate insert started");
        // Failure shows as the provider returning its root URI, and the external and internal
        // families use different roots.
        if (isSpecialVnote(dirId))
        {
            uri = resolver.insert(ProviderUris.vnotesExternal, content);
            uriFailure = uriExternalFailure;
        }
        else
        {
            uri = resolver.insert(ProviderUris.vnotes, content);
            uriFailure = uriInternalFailure;
        }
        DebugLog.logDebug(6, "VnoteCreate insert ended");

        // a failed insert returns the provider root uri
        if (uri.compareTo(uriFailure) == 0)
        {
            DebugLog.logError(6, "VNOTES PROVIDER - Insert Vnotes Failed! ");
            resultCodeHolder.value = 11;
            TimedEvent.post(new VnoteLogFactory.CreateResultLog(0, resultCodeHolder.value));
            return 0;
        }

        // get the vnote-id from the uri returned from the insert
        String vnoteId = uri.getPathSegments().get(1);
        DebugLog.logDebug(6, "VNOTES PROVIDER - Insert Vnotes Successful - ID = " + vnoteId);
        // Path segment 1 of the returned row URI holds the new id.
        int voiceNoteId = Integer.parseInt(vnoteId);
        // On success the result code holder keeps whatever value the caller set.
        TimedEvent.post(new VnoteLogFactory.CreateResultLog(voiceNoteId, resultCodeHolder.value));
        return voiceNoteId;
    }

    /**
     * The third parameter is used as a folder id (deleteVnoteWithId passes dirId). Returns null
     * when the record has no MIME rows.
     */
    public static Vector<Integer> getFileTypesForVnote(Context c, int vnid, int contactId) {
        Vector<Integer> fileTypes = null;

        DebugLog.logDebug(6, "getFileTypesFromVnoteWithId Query started for id: " + vnid + " dir: " + contactId);
        Cursor cursor;
        if (isSpecialVnote(contactId))
        {
            cursor = c.getContentResolver().
                query(ContentUris.withAppendedId(ProviderUris.vnotesMimeExternal, vnid), null, null, null, null);
        }
        else
        {
            cursor = c.getContentResolver().
                query(ContentUris.withAppendedId(ProviderUris.vnotesMime, vnid), null, null, null, null);
        }
        DebugLog.logDebug(6, "getFileTypesFromVnoteWithId Query finished");
        if(cursor != null)
        {
            int index = cursor.getColumnIndex("file_type");
            //move cursor to the beginning
            if (cursor.moveToFirst())
            {
                //prepare array to store file types
                fileTypes = new Vector<Integer>();

                do
                {
                    int fileType = cursor.getInt(index);
                    fileTypes.add(new Integer(fileType));
                }while (cursor.moveToNext());
            }

            cursor.close();
        }
        return fileTypes;
    }

    /**
     * Text-only share targets, each as type 2.
     */
    public static List<ShareTarget> getShareTargets(Context context)
    {
        PackageManager pm = context.getPackageManager();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Gather the candidate share targets
        List<ResolveInfo> infos = pm.queryIntentActivities(shareIntent,
                                                           PackageManager.MATCH_DEFAULT_ONLY);

        // Manufacture the list of targets we care about
        List<ShareTarget> targets = new ArrayList<ShareTarget>();

        int nTargets = infos.size();
        for (int i = 0; i < nTargets; ++i) {
            //Facebook is left out
            if (!"com.facebook.katana".equals(infos.get(i).activityInfo.packageName)) {
                targets.add(new ShareTarget(infos.get(i), 2));
            }
        }
        return targets;
    }

    /**
     * -1 gives white. Otherwise position modulo VnoteManager.maxRetries picks green for 0, red for
     * 1 and blue for the rest.
     */
    public static int getColorForPosition(int position)
    {
        int color;
        if (position == -1)
        {
            color = Color.WHITE;
        }
        else
        {
            switch (position % VnoteManager.maxRetries)
            {
                case 0:
                {
                    color = Color.GREEN;
                    break;
                }
                case 1:
                {
                    color = Color.RED;
                    break;
                }
                default:
                {
                    color = Color.BLUE;
                    break;
                }
            }
        }

        return color;
    }

    public static void startSavedForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteSaved.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    public static void sendSmsWithBody(Activity parentActivity, String text)
    {
        try
        {
            // An empty recipient leaves the choice of number to the SMS app.
            Uri uri = Uri.fromParts("sms", "", null);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", text);
            parentActivity.startActivity(smsIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            showNotice(parentActivity, parentActivity.getString(R.string.nosms_intent));
        }
    }

    /**
     * Rebuilds the action cache. For each row of the current selection, ids are grouped by the
     * contact name of the sender, or, in folders 1 and 2, of every recipient number and e-mail
     * address.
     */
    public static void loadRecipientMap(Context context)
    {
        clearCache();

        Map<String, IdGroup> map = VnoteManager.getActionCache();

        Uri vNotesUri = ProviderUris.vnotesMimeJoin;
        // The URI family follows the folder currently selected in VnoteManager.
        if (isSpecialVnote(VnoteManager.getInstance().getFolderSelection()))
        {
            vNotesUri = ProviderUris.vnotesMimeJoinExternal;
        }

        Cursor cursor = context.getContentResolver().
            query(vNotesUri,
                  SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION,
                  VnoteManager.getInstance().getSelection(),
                  null,
                  null);
        if (cursor != null)
        {
            // moveToNext from the starting position before the first row begins at the first row.
            while (cursor.moveToNext())
            {
                // record ID
                int vnoteId = cursor.getInt(0);

                // Positions 4, 5, 1 and 9 hold sender MDN, sender e-mail, recipient MDNs and
                // recipient e-mails in the list projection, the same positions readVnoteFromCursor
                // reads.
                if ((VnoteManager.getInstance().getFolderSelection() != 1) &&
                    (VnoteManager.getInstance().getFolderSelection() != 2))
                {
                    // sender MDN
                    String mdn = cursor.getString(4);
                    String email = cursor.getString(5);

                    // add to joined table
                    addIdToGroup(map, vnoteId, mdn, email);

                }
                else
                {
                    String mdn;
                    StringTokenizer tokenizer;

                    mdn = cursor.getString(1);

                    if (mdn != null)
                    {
                        tokenizer =
                            new StringTokenizer (mdn, ",");

                        while (tokenizer.hasMoreTokens())
                        {
                            // add to joined table
                            addIdToGroup(map, vnoteId, tokenizer.nextToken(), null);
                        }
                    }

                    String email;

                    email = cursor.getString(9);

                    if (email != null)
                    {
                        tokenizer =
                            new StringTokenizer (email, ",");

                        while (tokenizer.hasMoreTokens())
                        {
                            // add to joined table
                            addIdToGroup(map, vnoteId, null, tokenizer.nextToken());
                        }
                    }
                }
            }

            cursor.close();
        }
    }

    public static void startHelpForm(Activity parentActivity)
    {
        //Don't show Help forms in Voice Call mode
        if ( VnoteManager.isInVoiceCall() )
        {
            return;
        }
        // Analytics Event
        VvmAnalytics.logEvent("MENU_HELP");
        Intent intent = new Intent(parentActivity, SM_WebHelpForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean sendDraft(Context context, int vnoteId, String shareTo)
    {
        return sendDraft(context, vnoteId, shareTo, 0);
    }

    /**
     * The e-mail list first, then the MDN list: returns the first comma-separated entry of
     * whichever is non-empty, or "".
     */
    public static String getFirstRecipient (Cursor cursor)
    {
        int mdnId = -1;
        int emailId = -1;
        if (cursor == null)
        {
            return "";
        }


        mdnId = cursor.getColumnIndex("recipient_mdns");
        emailId = cursor.getColumnIndex("recipient_emails");

        String recipient = "";
        StringTokenizer tokenizer;

        if (emailId != -1)
        {
            recipient = cursor.getString(emailId);
            if ((recipient != null) && (recipient.length() > 0))
            {
                tokenizer = new StringTokenizer(recipient, ",");

                if (tokenizer.hasMoreTokens())
                {
                    return tokenizer.nextToken();
                }
            }
        }

        if (mdnId != -1)
        {
            recipient = cursor.getString(mdnId);
            if ((recipient != null) && (recipient.length() > 0))
            {
                tokenizer = new StringTokenizer(recipient, ",");

                if (tokenizer.hasMoreTokens())
                {
                    return tokenizer.nextToken();
                }
            }
        }

        return "";
    }

    /**
     * Moves a draft (folder 0) to folder 1 with the current time as out_timestamp, refreshes
     * folder 1's count, logs the recipient count and wakes AppWorker. replyReal 0 logs shareTo as
     * VVM_SENT_BY; any other value logs it as VVM_REPLY_VIA.
     */
    public static boolean sendDraft(Context context, int vnoteId, String shareTo, int replyReal)
    {
        TimedEvent.post(new VnoteLogFactory.SendCallLog(vnoteId));

        // moves the draft to the send dir
        ContentValues vnoteContentValues = new ContentValues();

        // get the existing vnote from the database
        Long timestamp = System.currentTimeMillis()/1000;
        String recipients = "",
               recipientEmails = "";

        // A cursor with no rows skips the folder check and leaves both recipient lists empty, and
        // the update below still runs.
        Cursor cursor = queryVnote(context,
                        0, vnoteId,
                        new String[]{"dir_id",
                                     "recipient_mdns",
                                     "recipient_emails"});

        if(cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // only drafts (dir 0) may be sent
                boolean sendInProcess = false;
                int vnoteDir = cursor.getInt(0);
                if(vnoteDir != 0)
                {
                    DebugLog.logError(6, "VnoteSend - attempted to send a non-draft vnote" + vnoteId +
                                      ", " + vnoteDir);
                    sendInProcess = true;
                }

                if (sendInProcess)
                {
                    cursor.close();
                    TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
                    return false;
                }
              recipients = cursor.getString(1);
              recipientEmails = cursor.getString(2);
            }



            cursor.close();
        }
        else
        {
            DebugLog.logError(6, "VnoteSend - draft not found: " + vnoteId);
            TimedEvent.post(new VnoteLogFactory.SendEnterLog(false));
            return false;
        }

        loadFilenames(context, vnoteId);

        //update vnotes dir
        vnoteContentValues.put("dir_id", 1);

        vnoteContentValues.put("out_timestamp", timestamp);

        boolean status = updateVnoteById(context, vnoteId, vnoteContentValues);

        if (status == true)
        {
            countVnotesInDir(context, 1, true);
            int recipientCount = 0;

            if (recipients != null) {
                // Each list counts its comma-separated entries, and an empty list still splits
                // into one entry, so "111,222" and "" give 3.
                String[] tokens = recipients.split(",");
                recipientCount += tokens.length;
            }
            if (recipientEmails != null) {
                String[] tokens = recipientEmails.split(",");
                recipientCount += tokens.length;
            }
            if (recipients != null || recipientEmails != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("VVM_RECIPIENT_COUNT",
                        Integer.toString(recipientCount));
                if (replyReal == 0) {
                    params.put("VVM_SENT_BY",
                            shareTo);
                } else {
                    params.put("VVM_REPLY_VIA",
                            shareTo);
                }
                VvmAnalytics.logEventWithParams("VVM_MSG_SENT",
                        params);
            }
            AppWorker.wakeup();
        }

        TimedEvent.post(new VnoteLogFactory.SendEnterLog(status));
        return status;
    }

    public static boolean shouldRequestAccounts(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("preference_request_get_accounts", false);
    }

    public static boolean shouldHandleAllPermissions(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, unlike the other preference flags here.
        return settings.getBoolean("preference_handle_all_permissions", true);
    }

    public static boolean isLocationToastEnabled(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showLocationToast = settings.getBoolean(
                                                "preference_toast_location",
                                                false);
        return showLocationToast;
    }

    public static void startSentForm(Activity parentActivity)
    {
        Intent intent = new Intent(parentActivity, CM_VnoteSent.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Re-reads the base columns of each listed folder, hands the cursor to that folder's cache
     * index and then closes it. Returns true once any cache took an update.
     */
    public static boolean updateListAdapters(int[] dirs)
    {
        Context context = VnoteManager.getAppContext();
        Uri dbUri = null;
        boolean updateSuccessful = false;

        // when the first two dirs are the same only that one is refreshed
        int maxSize = (dirs[0] == dirs[1]) ? 1 : dirs.length;

        for (int i = 0; i < maxSize; i++)
        {
            if (isSpecialVnote(dirs[i]))
            {
                dbUri = ProviderUris.vnotesExternal;
            }
            else
            {
                dbUri = ProviderUris.vnotes;
            }

            // don't filter out the INTRO
            String where;
            if (dirs[i] == 6)
            {
                where = new String("dir_id=" + dirs[i] + " AND is_deleted!=2");
            }
            else
            {
                where = new String("dir_id=" + dirs[i] + " AND is_deleted=0 AND " +
                        VnotesDbUtils.getExcludeIntroClause());
            }

            String orderBy = CM_VnoteLazyLoadForm.sortOrder(VnoteManager.getInstance().getSortOrder());

            Cursor cursor = context.getContentResolver().
                                                    query(dbUri,
                                                          BASE_COLUMNS,
                                                          where,
                                                          null,
                                                          orderBy);

            if (cursor != null)
            {
                // getCount makes the query run before the cache reads the cursor.
                cursor.getCount();
            }

            VnoteCache cache = VnoteManager.getVnoteCache(dirs[i]);

            if (cache != null)
            {
                cache.updateIndex(cursor);
                updateSuccessful = true;
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }

        return updateSuccessful;
    }

    /**
     * Appends with "&", so paymentUrl must already hold a query string. Screens other than
     * playback and settings are tagged as inbox.
     */
    public static String appendPaymentSource(Activity activity, String paymentUrl)
    {
        if (activity instanceof CM_VnoteInbox)
        {
            return paymentUrl + "&source=v2tpayment://inbox";
        }
        else if (activity instanceof CM_VnotePlaybackForm)
        {
            return paymentUrl + "&source=v2tpayment://playback";
        }
        else if (activity instanceof CM_VnoteSettingsForm)
        {
            return paymentUrl + "&source=v2tpayment://settings";
        }
        else
        {
            return paymentUrl + "&source=v2tpayment://inbox";
        }
    }

    public static void startSettingsForm(Activity parentActivity)
    {
        //Don't show Settings forms in Voice Call mode
        if ( VnoteManager.isInVoiceCall() )
        {
            return;
        }
        Intent intent = new Intent(parentActivity, CM_VnoteSettingsForm.class);
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does nothing unless recipient names are enabled. An empty name is replaced by the line label
     * for this position.
     */
    public static void refreshVnoteAt(int position)
    {
        if (VnoteManager.recipientNamesEnabled == false)
        {
            return;
        }
        Context context = VnoteManager.getInstance().getAppContext();

        RecipientInfo info = (RecipientInfo) VnoteManager.getInstance().getVnotes().get(position);
        String name = info.getDisplayName();
        if (TextUtils.isEmpty(name))
        {
            info.setDisplayName(getLineLabel(context, position));
        }
        else
        {
            info.setDisplayName(name);
        }
    }

    /**
     * The HTML text of the most confident message in the first block, or empty text.
     */
    public static String resolveDisplayName(XmlResponseParser.XmlResponse response)
    {
        XmlResponseParser.TranscriptionMessage bestMessage = null;

        XmlResponseParser.Transcription transcription = XmlResponseParser.firstBlock(response);
        if (transcription != null) {
            bestMessage = XmlResponseParser.selectHighestConfidence(transcription.messages);

        }
        String subject;
        if (bestMessage != null) {
            subject = bestMessage.textHtml;
        } else {
            subject = "";
        }
        return subject;
    }
}
