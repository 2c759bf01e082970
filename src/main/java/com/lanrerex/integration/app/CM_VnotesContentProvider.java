/*
 * Serves vnotes records, their mime parts and a changes table from two databases, an internal one
 * and an external-storage one, through URIs under the com.dallenia.provider authority. A static
 * UriMatcher turns each path into a numeric code, and getType, query, insert, update and delete
 * switch on that code to choose the table, the database and any id filter before handing the work
 * to VnotesDbUtils. onCreate sets up crash reporting and the work queue and opens both database
 * handles. The external handle can be released and reopened through the mount URI, so insert,
 * query, update and delete reopen it with VnotesDbUtils.getDb(1) wherever they find it null.
 * Successful writes notify observers of the URI, and update, delete and the plain vnotes insert
 * also broadcast a message-count change.
 */
package com.lanrerex.integration.app;

import contacts.ContactLookup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.work.WorkManager;

import app.db.Database;
import app.db.QueryResult;
import app.db.Values;
import app.http.CalendarDate;
import app.http.ContactValidator;
import app.logging.DebugLog;
import app.logging.LogFileManager;
import app.log2.VvmLog;
import app.permission.ProviderUris;
import com.lanrerex.app.vnotes.CM_VnoteSearchResultsActivity;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.albebex.vvm.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.VvmOverrideProperties;

import mms.MessageEntry;

import mms.VnotesDbUtils;

public class CM_VnotesContentProvider extends ContentProvider implements ProviderUris {

	/**
	 * Shared by all instances and filled once when the class loads; codes 1 to 19 address the
	 * internal database and codes 101 to 109, 201 and 202 the external one.
	 */
	private static final UriMatcher uriMatcher;
	static {
		// Create and initialize URI matcher.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A "#" segment matches only digits, so vnotes/42 gives code 2, while a "*" segment
		// matches any text, such as the list carried by the bulk-delete paths.
		uriMatcher.addURI("com.dallenia.provider", "vnotes", 1);
		uriMatcher.addURI("com.dallenia.provider", "vnotes/#", 2);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_no_delete_folder", 15);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_no_delete_folder/#", 16);

		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime", 3);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_inbox", 4);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime/#", 5);

		uriMatcher.addURI("com.dallenia.provider", "changes", 6);
		uriMatcher.addURI("com.dallenia.provider", "changes/#", 7);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_join", 8);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_delete_bulk_list/*", 9);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_no_delete_folder_bulk_list/*", 19);
		
		uriMatcher.addURI("com.dallenia.provider", "vnotes_delete_bulk_query/*", 10);
		// These three patterns all map to code 11, so the search path with or without a trailing
		// segment reaches buildSearchSuggestions through query.
		uriMatcher.addURI("com.dallenia.provider", "search_suggest_query", 11);
		uriMatcher.addURI("com.dallenia.provider", "search_suggest_query/*", 11);
		uriMatcher.addURI("com.dallenia.provider", "search_suggest_query/#", 11);
		
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_guid", 12);
		
		uriMatcher.addURI("com.dallenia.provider", "vnotes_empty_directory/*", 13);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_restore_to_inbx/*", 14);
		
		// query treats code 17 exactly like code 1, a plain read of the vnotes table; no other
		// method handles it.
		uriMatcher.addURI("com.dallenia.provider", "vnotes_query_range_by_id", 17);
		
		uriMatcher.addURI("com.dallenia.provider", "vnotes_bulk_update", 18);
		
		uriMatcher.addURI("com.dallenia.provider", "vnotes_external", 101);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_external/#", 102);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_external", 103);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_external/#", 104);
		uriMatcher.addURI("com.dallenia.provider", "changes_external", 105);
		uriMatcher.addURI("com.dallenia.provider", "changes_external/#", 106);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_join_external", 107);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_delete_bulk_list_external/*", 108);
		uriMatcher.addURI("com.dallenia.provider", "vnotes_delete_bulk_query_external/*", 109);

		uriMatcher.addURI("com.dallenia.provider", "vnotes_mime_guid_external", 201);
		// Code 202 is handled only by update, where its "mounted" value releases or reopens the
		// external handle.
		uriMatcher.addURI("com.dallenia.provider", "vnotes_sdcard_mounted_external", 202);
	}

	/**
	 * vnotesDb is opened only in onCreate; externalVnotesDb is opened there too, but it can be
	 * released to null and reopened later, so every method that uses it may reopen it first.
	 */
	private Database vnotesDb, externalVnotesDb;

	/**
	 * Both handles start as null, and onCreate fills them in.
	 */
	public CM_VnotesContentProvider() {
		super();
		vnotesDb = null;
		externalVnotesDb = null;
	}

    /** Returns a Cursor that contains records for search suggestions
     *	@param args the first element of the args array (args[0]) contains
     *	the search query 
     *	
     * */ 
    public static Cursor buildSearchSuggestions(Context context, String[] args) {
        // The search text comes from args[0], and null args search for the empty string.
        String query = null;
        if (args != null) {
            query = args[0];
        } else {
            query = "";
        }
        // Time format flag passed to CalendarDate.formatTime: 1 means 24-hour, and 0 means
        // 12-hour.
        int b24hr = 0;
        
        Cursor queryResult = CM_VnoteSearchResultsActivity.queryMatchingVnotes(
        		context.getContentResolver(), query);

		try {
			// A stored value of 12 keeps the 12-hour format, any other value switches to 24-hour,
			// and a missing or unreadable setting lands in the catch, which also keeps 12-hour.
			int tstate = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24);
			if (tstate != 12)
				b24hr = 1;
		}
		catch (Exception ex) {
			b24hr = 0;
		}
        
        if (queryResult != null) {
            // If the match cursor is empty, it is closed and null is returned, the same result as
            // a null cursor.
            if (queryResult.getCount() > 0 && queryResult.moveToFirst()) {

                final String[] intermdCols = new String[] { "_id",
                        "suggest_id",
                        "suggest_name", "suggest_time",
                        "suggest_photo", "suggest_address",
                        "suggest_message_type", "suggest_intent_data_id"
                };
                
                MatrixCursor intermd = new MatrixCursor(intermdCols);
                // Holds the id of the last row added, so that consecutive rows of one note are
                // added only once.
                int lastId = 0;

                do
                {
                    int sidx = queryResult.getColumnIndex("sender_name");
                    int vidx = queryResult.getColumnIndex("_id");
                    int vtime = queryResult.getColumnIndex("out_timestamp");
                    String fname = queryResult.getString(queryResult
                            .getColumnIndex("filename_only"));
                    
                    int id = queryResult.getInt(vidx);
                    // The stored timestamp is in seconds; it is scaled to milliseconds below, and
                    // a value of 0 marks a future message.
                    long tstamp = queryResult.getInt(vtime);
                    String vaddress = VnoteHelper.getSenderAddress(queryResult);
                    
                    // Notes with no sender address are labelled by their first recipient instead.
                    if (TextUtils.isEmpty(vaddress))
                    	vaddress = VnoteHelper.getFirstRecipient(queryResult);
                    
                    ContactLookup.ContactInfo ci = VnoteHelper.resolveContact(vaddress, null);

                    String senderName = "";
                    
                    if (ci != null)
                    	senderName = VnoteHelper.getContactDisplayName(ci);
                    
					// An address starting with "unknown@" is later shown with the unknown_sender
					// string instead of any stored name.
					boolean unknownSender = vaddress.startsWith("unknown@");

                    String msgTime = "";
                    if (tstamp != 0)
                    {
						long playTime = 0;
						MessageEntry ve = VnoteHelper.loadVnoteRecord(context, 
								VnoteManager.getInstance().getFolderSelection(), id);

						if (ve != null)
							playTime = ve.getDuration();

                        // For example, a tstamp of 90 seconds becomes 90000 ms, which is passed to
                        // both the date label and the time formatter.
                        long mstime = tstamp * 1000;
						String msgDate = VnoteHelper.formatDateLabel(mstime, 3, 1, null);

                        // When no date label is produced, only the time and the duration in
                        // parentheses are shown; otherwise the date comes first, separated by a
                        // comma.
                        if (msgDate.isEmpty())
                        	msgTime = String.format("%s (%s) ", CalendarDate.formatTime(mstime, b24hr),
                        			CalendarDate.formatDuration(playTime));
                        else
                        	msgTime = String.format("%s, %s (%s) ", msgDate, CalendarDate.formatTime(mstime, b24hr),
                        			CalendarDate.formatDuration(playTime));
                        
                    }
                    
					// if the sender name is already set from the contact, we don't need to set it again.
					if (!TextUtils.isEmpty(senderName))
						;
					// otherwise take the stored sender name, falling back to vaddress
					// when it is empty or for account type 1
					else
					{
						// Used only when no contact name was resolved; sidx is the sender_name
						// column.
						senderName = queryResult.getString(sidx);

						if (TextUtils.isEmpty(senderName) || VnoteManager.getInstance().getFolderSelection() == 1)
							senderName = vaddress;

						if (unknownSender)
							senderName = context.getString(R.string.unknown_sender);
						else if (ContactValidator.isGlobalNumber(senderName))
							senderName = VnoteHelper.formatAddress(senderName);
					}

					boolean welcome = VnoteHelper.isWelcomeMessageKey(new String[] { fname });
					boolean gettingStarted = VnoteHelper.isGettingStartedMessageKey(new String[] { fname });
					boolean isExpiry = ContactValidator.isValidEmail(vaddress) ? 
							VnoteHelper.isVttExpiryNotice(vaddress) : false;
					// A zero timestamp classifies the row as a future message, and messageTypeFor
					// combines this with the expiry, welcome and getting-started flags into one
					// type code.
					boolean futureMessage = (tstamp == 0);

					int msgType = VnoteHelper.messageTypeFor(futureMessage,
							isExpiry, welcome, gettingStarted);

					Uri photoUri = null;
					
					Uri uri = VnoteHelper.getResultUri(ci);
					
					if (uri != null)
						photoUri = Uri.withAppendedPath(uri, "display_photo");

					// Photo priority: the default avatar, then the launcher icon for future or
					// expiry rows, then a contact photo URI, which overrides both when the contact
					// resolves to one.
					String photo = String.valueOf(R.drawable.user_avatar);
					
					if (futureMessage || isExpiry)
						photo = String.valueOf(R.drawable.adaptive_icon_launcher);

					if (photoUri != null)
						photo = photoUri.toString();

                    // The values must stay in the same order as intermdCols; the id fills both _id
                    // and suggest_intent_data_id.
                    final String[] itemData = { 
                    		String.valueOf(id),
                            "_-1",
                            senderName, msgTime, photo, vaddress, Integer.toString(msgType), String.valueOf(id)
                    };

                    // skip consecutive rows of the same vnote
                    if (lastId != id) {
                        // For ids in the order 5, 5, 7, 5, the rows added are 5, 7 and 5, because
                        // only adjacent duplicates are dropped.
                        intermd.addRow(itemData);
                        lastId = id;
                    }

                } while (queryResult.moveToNext());

				// The source cursor is closed here, and the caller receives only the MatrixCursor
				// copy.
				queryResult.close();
				return intermd;
            } else {
				queryResult.close();
				return null;
			}
        }
        return null;
    }
	
	@Override
	public String getType(Uri uri) {

		// Only codes 1, 2, 101, 102, 3, 5, 103 and 104 have a MIME type; every other code, matched
		// or not, is logged and returns the empty string.
		String res = "";
		int m = uriMatcher.match(uri);
		switch (m) {
		case 1:
		case 2:
		case 101:
		case 102:
			res = "vnd.lanrerex.cursor.vnotes/vnd.lanrerex.vnotes";
			break;
		case 3:
		case 5:
		case 103:
		case 104:
			res = "vnd.android.cursor.vnotes_mime/vnd.lanrerex.vnotes";
			break;
		default:
			DebugLog.logError(28, "Uknown Uri %s", uri.toString());
		}

		return res;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// providerRoot is returned for unmatched URIs and for failed internal inserts, while
		// failed external inserts return providerRootAlt, so callers can tell which database
		// failed.
		Uri res = providerRoot;
		Values vals = new Values();
		vals.values = initialValues;

		int id;
		int m = uriMatcher.match(uri);
		switch (m) {
		case 1:
		{
			id = VnotesDbUtils.insertVnote(vnotesDb, vals);
			if (id > 0) {
				res = ContentUris.withAppendedId(vnotes, id);
				getContext().getContentResolver().notifyChange(res, null);
				// Only vnotes rows in the internal database trigger the message-count broadcast;
				// mime inserts and external inserts notify only the URI.
				notifyMessageCountChanged();
			} 
			else
				DebugLog.logError(23, "VNOTES PROVIDER - Insert Vnotes Failed!");
			break;
		}
		case 3:
		{
			id = VnotesDbUtils.insertMime(vnotesDb, vals);
			if (id > 0) {
				res = ContentUris.withAppendedId(vnotesMime, id);
				getContext().getContentResolver().notifyChange(res, null);
			} 
			else
				DebugLog.logError(23, "VNOTES PROVIDER - Insert Vnotes Mimes Failed!");

			break;
		}
		case 4:
		{
			id = VnotesDbUtils.insertMimeEntry(vnotesDb, vals);
			if (id > 0) {
				res = ContentUris.withAppendedId(vnotesMime, id);
				getContext().getContentResolver().notifyChange(res, null);
			} 
			else
				DebugLog.logError(23, "VNOTES PROVIDER - Insert Vnotes Mimes Inbox Failed!");

			break;
		}
		case 103:
		{
			id = VnotesDbUtils.insertMime(externalVnotesDb, vals);
			if (id > 0) {
				res = ContentUris.withAppendedId(vnotesMimeExternal, id);
				getContext().getContentResolver().notifyChange(res, null);
			} 
			else {
				DebugLog.logError(23, "VNOTES PROVIDER - (External) Insert Vnotes Mimes Failed!");
				// External failures return the alternate root URI in place of an id URI.
				res = providerRootAlt;
			}
			break;
		}

		case 101:
		{
			// 1 selects the external database
			if (externalVnotesDb == null)
				externalVnotesDb = VnotesDbUtils.getDb(1);

			id = VnotesDbUtils.insertVnote(externalVnotesDb, vals);
			if (id > 0) {
				res = ContentUris.withAppendedId(vnotesExternal, id);
				getContext().getContentResolver().notifyChange(res, null);
			} 
			else {
				DebugLog.logError(23, "VNOTES PROVIDER - (External) Insert Vnotes Failed!");
				res = providerRootAlt;
			}
			break;
		}

		default:
			DebugLog.logError(28, "Uknown Uri For INSERT %s", uri.toString());
			break;
		}

		return res;
	}

	@Override
	public boolean onCreate() {
		// First phase: crash-reporting keys, the database context and the external storage check;
		// any exception here is logged, and startup continues to the second phase.
		try {
			AppApplication.setAppContext(this.getContext());
			final FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();

			if (fc != null) {
				fc.setCrashlyticsCollectionEnabled(true);
				String extStatus = Environment.getExternalStorageState();
				fc.setCustomKey("external_storage_state", extStatus);
				VvmLog.debug("onCreate external_storage_state is '%s'", extStatus);
				boolean isExtEmulated = Environment.isExternalStorageEmulated();
				fc.setCustomKey("external_storage_emulated", isExtEmulated);
				VvmLog.debug("onCreate external_storage_emulated is '%b'", isExtEmulated);
				String token = PreferenceStore.getFcmToken();
				if (!TextUtils.isEmpty(token)) {
					fc.setCustomKey("mm1_fcm", token);
					VvmLog.debug("onCreate %s is '%s'", "mm1_fcm", token);
				}
			} else {
				VvmLog.error("onCreate: FirebaseCrashlytics.getInstance() returned null");
			}

			// set the context for the database
			Database.setContext(getContext());

			// A failed external storage check stops startup before any database is opened.
			if (!CM_App.checkExternalStorageDb(getContext())) {
				VvmLog.error("onCreate: checkExternalStorageDB returned false");
				return false;
			}
		}
		catch (Exception e) {
			// The provider still continues after the first phase fails; it returns false only if
			// this reporting step itself throws.
			try {
				VvmLog.error("onCreate error setting up logging " + e.getMessage());
				e.printStackTrace();

				FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
				if (fc != null) {
					fc.setCustomKey("exception_in_provider_oncreate", e.toString());
				} else {
					VvmLog.error("onCreate: FirebaseCrashlytics.getInstance() null in catch");
				}
			} catch (Exception ex) {
				DebugLog.logError(6, ex.getMessage());
				ex.printStackTrace();
				return false;
			}
		}
		
		// Second phase: launch mode, log level, job cleanup, data clearing and opening both
		// databases; any exception here returns false.
		try {
			// When the other app mode should launch, the provider opens no databases and returns
			// false.
			if (CM_App.shouldLaunchOmtpComboApp(getContext())) {
				FirebaseCrashlytics.getInstance().setCustomKey("launch_mode", "OMTP");
				return false;
			}

			VvmLog.setLogLevel(VvmOverrideProperties.getLoggingLevel(VvmLog.getLogLevel()));
			FirebaseCrashlytics.getInstance().setCustomKey("launch_mode", "MM1");

			int pendingJobs = AppWorker.countPendingJobs();
			VvmLog.debug("Pending jobs at app create = " + pendingJobs);
			FirebaseCrashlytics.getInstance().setCustomKey("job_count_at_launch", pendingJobs);

            long freeBytes = StorageUtils.getFreeBytes(getContext().getNoBackupFilesDir());
            FirebaseCrashlytics.getInstance().setCustomKey("no_backup_free_bytes", freeBytes);

			// The pending-job limit is 50 on SDK 31 and above and 30 below it; for example, 40
			// pending jobs are cancelled and pruned on SDK 30 but kept on SDK 31.
			if (Build.VERSION.SDK_INT >= 31) {
				if (pendingJobs > 50) {
					AppWorker.cancelPendingJobs();
					WorkManager.getInstance(AppApplication.getAppContext()).pruneWork();
				}
			}
			else {
				if (pendingJobs > 30) {
					AppWorker.cancelPendingJobs();
					WorkManager.getInstance(AppApplication.getAppContext()).pruneWork();
				}
			}

			// Requested data clearing runs before the databases are opened below.
			CM_App.clearDataIfRequested(getContext());

			LogFileManager.init(getContext());
			DebugLog.logInfo(6, "pending jobs at app create = " + pendingJobs);
			DebugLog.logInfo(6, "CM_VnotesContentProvider::onCreate running as MM1");
			
			// 0 opens the internal database, 1 the external one
			if (vnotesDb == null)
				vnotesDb = VnotesDbUtils.openDb(0, getContext());

			// Both databases must open for onCreate to return true; a failure on either returns
			// false.
			if (vnotesDb == null) {
				DebugLog.logInfo(6, "CM_VnotesContentProvider::onCreate DB Create failed");
				return false;
			}
			
			if (externalVnotesDb == null)
				externalVnotesDb = VnotesDbUtils.openDb(1, getContext());

			if (externalVnotesDb == null) {
				DebugLog.logInfo(6, "CM_VnotesContentProvider::onCreate DB External Create failed");
				return false;
			}

			DebugLog.logInfo(6, "VNOTES Provider DB Open...");
			
			return true;
		} catch (Exception ex) {
			DebugLog.logError(6, ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Defaults: the internal vnotes table with the caller's sort order, which the cases below
		// override.
		String tbl = "vnotes";
		boolean useExternalDb = false;
		String sortfield = sortOrder;
		int m = uriMatcher.match(uri);

		switch (m) {
		case 1:
		// Code 17 reads the vnotes table the same way as code 1.
		case 17:
			break;
		case 2:
			// The id from the path is joined with the caller's filter, so vnotes/42 with
			// "folder=1" becomes "_id=42 AND (folder=1)".
			selection = "_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			break;
		case 3:
			sortfield = "file_order";
			tbl = "vnotes_mime";
			break;
		case 5:
			selection = "record_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			sortfield = "file_order";
			tbl = "vnotes_mime";
			break;
		// There is no break here; the case falls into code 6, which sets the changes table. Codes
		// 102, 104 and 106 below pair with 101, 103 and 105 in the same way.
		case 7:
			selection = "_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
		case 6:
			tbl = "changes";
			break;
		case 8:
			// Join of notes and their mime parts; rows are ordered by the caller's sort, then by
			// file_order within each note.
			sortfield = sortOrder + ",file_order";
			tbl = "vnotes,vnotes_mime";
			break;
		case 11:
			// Suggestions are built from selectionArgs and bypass the table logic and the change
			// notification below.
			return buildSearchSuggestions(this.getContext(), selectionArgs);
			
			// External Cases

		case 102:
			selection = "_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
		case 101:
			useExternalDb = true;
			break;

		case 104:
			selection = "record_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
		case 103:
			sortfield = "file_order";
			tbl = "vnotes_mime";
			useExternalDb = true;
			break;

		case 106:
			selection = "_id=" + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
		case 105:
			tbl = "changes";
			useExternalDb = true;
			break;

		case 107:
			sortfield = sortOrder + ",file_order";
			tbl = "vnotes,vnotes_mime";
			useExternalDb = true;
			break;

		default:
			DebugLog.logError(28, "Uknown Uri For QUERY %s", uri.toString());
			return null;
		}
		
		QueryResult res = null;

		// The external handle may have been released by the mount URI, so it is reopened here; if
		// that fails, res stays null.
		if (useExternalDb) {
			if (externalVnotesDb == null)
				externalVnotesDb = VnotesDbUtils.getDb(1);

			if (externalVnotesDb != null)
				res = VnotesDbUtils.query(externalVnotesDb, tbl, projection, selection, sortfield);
		}
		else {
			res = VnotesDbUtils.query(vnotesDb, tbl, projection, selection, sortfield);
		}
		
		if (res != null) {
			// Registers the request URI on the cursor, so the notifyChange calls in insert, update
			// and delete make observers reload.
			Cursor c = res.cursor;
			// Tell the cursor what uri to watch, so it knows when
			// its source data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		// A missing external result is logged only at debug level, while an internal failure is
		// logged as an error.
		if (useExternalDb)
			DebugLog.logDebug(28, "query external db returned null cursor for table: " + tbl);
		else
			DebugLog.logError(28, "query internal db returned null cursor for table: " + tbl);

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Stays 0 for the mount case 202, which changes only the handle and no rows.
		int result = 0;
		Values vals = new Values();
		vals.values = values;
		String pid;

		// Reopened up front because the external cases below use the handle directly.
		if (externalVnotesDb == null)
			externalVnotesDb = VnotesDbUtils.getDb(1);

		int m = uriMatcher.match(uri);
		switch (m) {
		case 1:
			result = VnotesDbUtils.updateVnotes(vnotesDb, false, "vnotes", 0, vals, selection, selectionArgs);
			break;
		case 2:
			pid = uri.getPathSegments().get(1);
			selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			// The path id is parsed as an int and also passed on separately from the combined
			// selection.
			result = VnotesDbUtils.updateVnotes(vnotesDb, true, "vnotes", Integer.parseInt(pid), vals, selection, selectionArgs);
			break;

		case 3:
			result = VnotesDbUtils.updateVnotes(vnotesDb, false, "vnotes_mime", 0, vals, selection, selectionArgs);
			break;

		case 5:
			pid = uri.getPathSegments().get(1);
			selection = "record_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			result = VnotesDbUtils.updateVnotes(vnotesDb, false, "vnotes_mime", Integer.parseInt(pid), vals, selection, selectionArgs);
			break;

		// Updates vnotes_mime rows using only the caller's selection, with the flag set to true.
		case 12:
			result = VnotesDbUtils.updateVnotes(vnotesDb, true, "vnotes_mime", 0, vals, selection, selectionArgs);
			break;

		case 14:	
			result = VnotesDbUtils.restoreVnotes(vnotesDb, selection);
			break;

		case 18:
			result = VnotesDbUtils.updateBatch(vnotesDb, true, "vnotes", vals, selection);
			break;

		case 201:
			result = VnotesDbUtils.updateVnotes(externalVnotesDb, false, "vnotes_mime", 0, vals, selection, selectionArgs);
			break;

		// A "mounted" value of 0 releases and clears the external handle, 1 reopens it if it is
		// missing, and any other value changes nothing.
		case 202:
			long val = values.getAsLong("mounted");
			if (val == 0 && externalVnotesDb != null) {
				VnotesDbUtils.releaseDatabase(1, externalVnotesDb);
				externalVnotesDb = null;
			}
			else if (val == 1 && externalVnotesDb == null)
				externalVnotesDb = VnotesDbUtils.getDb(1);
			break;

		case 101:
			result = VnotesDbUtils.updateVnotes(externalVnotesDb, false, "vnotes", 0, vals, selection, selectionArgs);
			break;

		case 102:
			pid = uri.getPathSegments().get(1);
			selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			result = VnotesDbUtils.updateVnotes(externalVnotesDb, false, "vnotes", Integer.parseInt(pid), vals, selection, selectionArgs);
			break;

		case 103:
			result = VnotesDbUtils.updateVnotes(externalVnotesDb, false, "vnotes_mime", 0, vals, selection, selectionArgs);
			break;

		case 104:
			pid = uri.getPathSegments().get(1);
			selection = "record_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			result = VnotesDbUtils.updateVnotes(externalVnotesDb, false, "vnotes_mime", Integer.parseInt(pid), vals, selection, selectionArgs);
			break;
			
		default:
			DebugLog.logError(28, "Uknown Uri For UPDATE %s", uri.toString());
			return 0;
		}

		// Every matched update, including 202, notifies the URI and broadcasts the count change;
		// unmatched URIs return 0 before reaching here.
		getContext().getContentResolver().notifyChange(uri, null);
		notifyMessageCountChanged();

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result;
		String pid;

		String bulkfldr = "";
		String trashFolder = "";

		// Two or more args are read as a bulk folder and a trash folder; with fewer args both stay
		// empty, and codes 16 and 102 then take the delete path.
		if (selectionArgs != null && selectionArgs.length >= 2) {
			bulkfldr = selectionArgs[0];
			trashFolder = selectionArgs[1];
		}

		if (externalVnotesDb == null)
			externalVnotesDb = VnotesDbUtils.getDb(1);

		int m = uriMatcher.match(uri);
		switch (m) {

			case 1:
				result = VnotesDbUtils.deleteRecord(vnotesDb, false, "vnotes", 0, selection);
				break;

			case 2:
				pid = uri.getPathSegments().get(1);
				selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				result = VnotesDbUtils.deleteRecord(vnotesDb, true, "vnotes", Integer.parseInt(pid), selection);
				break;

			case 3:
				result = VnotesDbUtils.deleteRecord(vnotesDb, false, "vnotes_mime", 0, selection);
				break;

			case 5:
				pid = uri.getPathSegments().get(1);
				selection = "record_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				result = VnotesDbUtils.deleteRecord(vnotesDb, false, "vnotes_mime", Integer.parseInt(pid), selection);
				break;

			case 6:
				result = VnotesDbUtils.deleteRecord(vnotesDb, false, "changes", 0, selection);
				break;

			case 7:
				pid = uri.getPathSegments().get(1);
				selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				result = VnotesDbUtils.deleteRecord(vnotesDb, false, "changes", 0, selection);
				break;

			case 9:
				// Codes 9 and 19 both delete the list in the last path segment and differ only in
				// the final flag passed.
				result = VnotesDbUtils.deleteBulkListMode(vnotesDb, uri.getLastPathSegment(), false);
				break;

			case 10:
				result = VnotesDbUtils.softDeleteVnotes(vnotesDb, uri.getLastPathSegment());
				break;

			case 13:
				// The last path segment must be a numeric folder id; any other text makes
				// Integer.parseInt throw.
				result = VnotesDbUtils.emptyFolder(vnotesDb, Integer.parseInt(uri.getLastPathSegment()));
				break;

			case 19:
				result = VnotesDbUtils.deleteBulkListMode(vnotesDb, uri.getLastPathSegment(), true);
				break;

			case 15:
				result = VnotesDbUtils.deleteRecordWithFlag(vnotesDb, true, "vnotes", 0, selection, true);
				break;

			case 16:
				pid = uri.getPathSegments().get(1);
				// With selectionArgs {"3", "4"}, vnotes_no_delete_folder/42 calls markMoved(db,
				// 42, 3, 4) instead of deleting the row.
				if (!bulkfldr.isEmpty() && !trashFolder.isEmpty()) {
					result = VnotesDbUtils.markMoved(vnotesDb, Integer.parseInt(pid),
							Integer.parseInt(bulkfldr), Integer.parseInt(trashFolder));
				} else {
					selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
					result = VnotesDbUtils.deleteRecordWithFlag(vnotesDb, true, "vnotes", Integer.parseInt(pid), selection, true);
				}
				break;

			case 108:
				result = VnotesDbUtils.deleteBulkList(externalVnotesDb, uri.getLastPathSegment());
				break;

			case 109:
				result = VnotesDbUtils.softDeleteVnotes(externalVnotesDb, uri.getLastPathSegment());
				break;

			case 101:
				result = VnotesDbUtils.deleteRecord(externalVnotesDb, false, "vnotes", 0, selection);
				break;

			case 102:
				pid = uri.getPathSegments().get(1);
				if (!bulkfldr.isEmpty() && !trashFolder.isEmpty()) {
					result = VnotesDbUtils.markMoved(externalVnotesDb, Integer.parseInt(pid),
							Integer.parseInt(bulkfldr), Integer.parseInt(trashFolder));
				} else {
					selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
					result = VnotesDbUtils.deleteRecordWithFlag(externalVnotesDb, true, "vnotes", Integer.parseInt(pid), selection, true);
				}
				break;

			case 103:
				result = VnotesDbUtils.deleteRecord(externalVnotesDb, false, "vnotes_mime", 0, selection);
				break;

			case 104:
				pid = uri.getPathSegments().get(1);
				selection = "record_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				result = VnotesDbUtils.deleteRecord(externalVnotesDb, false, "vnotes_mime", Integer.parseInt(pid), selection);
				break;

			case 105:
				result = VnotesDbUtils.deleteRecord(externalVnotesDb, false, "changes", 0, selection);
				break;

			case 106:
				pid = uri.getPathSegments().get(1);
				selection = "_id=" + pid + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				result = VnotesDbUtils.deleteRecord(externalVnotesDb, false, "changes", 0, selection);
				break;

			default:
				DebugLog.logError(28, "Unknown Uri For DELETE %s", uri.toString());
				return 0;
		}

		// Reached only by matched codes, each of which notifies the URI and broadcasts the count
		// change.
		getContext().getContentResolver().notifyChange(uri, null);
		notifyMessageCountChanged();
		return result;
	}

	/** Lets the home-screen widget refresh its unread count after the notes changed. */
	private void notifyMessageCountChanged() {
		// setPackage limits delivery of the broadcast to receivers inside this app's own package.
		getContext().sendBroadcast(new Intent("com.albebex.vvm.intent.action.MESSAGE_COUNT_CHANGED")
				.setPackage(getContext().getPackageName()));
	}

}
