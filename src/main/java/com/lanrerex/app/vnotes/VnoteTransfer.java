/*
 * Moves vnote records between directory types, where each record sits in an internal or an
 * external provider table with attachment rows joined to it. A move between the two storages goes
 * one record at a time. A copy routine reads the joined rows, inserts the record and its
 * attachments on the other side, copies attachment files under new names and rolls back on
 * failure. The move wrapper then deletes the source only when the copy reported code 0. A move
 * within one storage just rewrites dir_id, for one record or for many in one batch, and bulk moves
 * take their ids from listVnoteIds. Errors travel through an IntHolder, and the code treats value
 * 0 as success.
 */
package com.lanrerex.app.vnotes;

import android.content.ContentProviderOperation;
import app.permission.WorkMessageHandler;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;

import device.IntHolder;
import app.logging.DebugLog;
import mms.VnotesDbUtils;
import app.permission.ProviderUris;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VnoteTransfer {

	/**
	 * Copies one external vnote and its attachments into the internal tables under nToType and
	 * leaves the source in place. The result comes back only through errorCode. It is 4 when the
	 * query gives no cursor or no rows, 36 for a duplicate that is not a welcome message, and 18
	 * for a failed insert or file copy. It can also hold whatever updateSendState writes. A
	 * duplicate with outTimestamp 0 deletes the source and leaves errorCode as it was passed in.
	 */
	private static void copyExternalToInternal(int nFromType, int nToType, int nRecordId, IntHolder errorCode) {
		DebugLog.logDebug(61, "copyExternalStoredVnoteToInternal started");
		ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
		int internalRecordId = 0;
		int attachmentNumber = 0;
		String newFileName = null;
		Vector<String> newFiles = new Vector<String>();
		boolean failed = false;

		String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
		// The join yields one row per attachment of record nRecordId in directory nFromType,
		// skipping deleted rows and rows matched by the intro clause, sorted as the list screen
		// sorts nFromType.
		Cursor vnoteCursor = cr.query(
				ProviderUris.vnotesMimeJoinExternal,
				VnoteHelper.ALL_COLUMNS,
				"dir_id=" + nFromType + " AND _id=" + nRecordId + " AND _id=record_id AND is_deleted=0 AND " + excludeIntroClause,
				null, SM_VnoteLazyLoadActivity.getSortOrder(nFromType));

		if (vnoteCursor == null) {
			errorCode.value = 4;
		} else {
			if (vnoteCursor.moveToFirst()) {
				// firstAttachment makes the record handling run once, on the first row, so
				// internalRecordId is set before any attachment row is inserted with it.
				boolean firstAttachment = true;
				// the first row also carries the vnote record, every row carries one attachment
				while (true) {					
					if (firstAttachment) {
						VnoteHelper.VnoteRecord externalRecord = new VnoteHelper.VnoteRecord();
						VnoteHelper.loadRecord(vnoteCursor, externalRecord);
						firstAttachment = false;
						
						// A nonzero result is taken as the id of a matching note already in
						// nToType, and the copy stops before anything is written.
						int internalDupId = VnoteHelper.countMatchingVnotes(VnoteManager.getAppContext(), externalRecord, nToType);
						if (internalDupId != 0) {
							// With outTimestamp 0 the source copy is deleted and the loop ends
							// without an error code, so nothing is inserted yet the move reports
							// success.
							if (externalRecord.outTimestamp == 0){
								boolean deletedExtendedInfo = VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), nRecordId, nFromType, nToType);
								DebugLog.logError(61, "VNOTES PROVIDER - Deleting duplicate welcome message " + externalRecord.id + " from dirid " + nFromType + (deletedExtendedInfo?" succeeded" : " failed"));
							} else {
								errorCode.value = 36;
								DebugLog.logError(61, "VNOTES PROVIDER - Duplicate Vnote id " + internalDupId + " with guid " + externalRecord.guid + " errorCode " + errorCode.value);
							}
							
							break;
						}
						
						// Called with the record id before any insert; a nonzero code written here
						// aborts the copy while nothing has been written yet.
						WorkMessageHandler.getInstance().updateSendState(externalRecord.id, nFromType, errorCode);
						if(errorCode.value != 0) {
							DebugLog.logError(61, "copyExternalStoredVnoteToInternal VnoteSetSafe(" + externalRecord.id + ") failed with error:" + errorCode.value);
							break;
						}

						externalRecord.dirId = nToType;
						// Clears only bit 0x8000 of status on the copy and keeps the other bits,
						// e.g. 0x8003 becomes 0x0003.
						externalRecord.status &= ~0x8000;
						ContentValues recordValues = VnoteHelper.recordValues(externalRecord);
						Uri internalRecordUri = cr.insert(ProviderUris.vnotes, recordValues);
						
						// A returned URI equal to providerRoot is treated as a failed insert, so
						// the URI is compared rather than checked for null.
						if (internalRecordUri.compareTo(ProviderUris.providerRoot) == 0) {
							DebugLog.logError(61, "VNOTES PROVIDER - Insert Internal Vnotes Failed! ");
							errorCode.value = 18;
							break;
						}
						// The new row id is the second path segment of the returned URI, parsed as
						// a decimal int. It names the copied files and links every attachment row
						// below.
						internalRecordId = Integer.parseInt(internalRecordUri.getPathSegments().get(1));
					}

					String[] fileNames = new String[1];
					VnoteHelper.VNoteAttachment vnoteAttachment = new VnoteHelper.VNoteAttachment();
					VnoteHelper.populateRecord(vnoteCursor, vnoteAttachment);
					fileNames[0] = vnoteAttachment.fileName;
					// Attachments named by a welcome or getting-started key keep their name and
					// copy no file, and attachmentNumber does not advance for them.
					if (!VnoteHelper.isWelcomeMessageKey(fileNames) && !VnoteHelper.isGettingStartedMessageKey(new String[]{vnoteAttachment.fileName})) {
						// The name is "SD-", then the new record id in uppercase hex, then a
						// letter counting from A per copied attachment, then the source extension.
						// E.g. record id 26 and its second copied attachment give "SD-1AB" plus
						// the extension.
						newFileName = "SD-" + Integer.toHexString(internalRecordId).toUpperCase() + (char) ('A' + attachmentNumber) + VnoteManager.getFileExtension(vnoteAttachment.fileName);
						// A null return from copyFromSdcard is taken as a failed copy; failed is
						// set and the loop stops.
						if (VnoteManager.copyFromSdcard(vnoteAttachment.fileName, newFileName) == null) {
							failed = true;
							break;
						}
						vnoteAttachment.fileName = newFileName;
						attachmentNumber++;
					}
					newFiles.addElement(vnoteAttachment.fileName);

					ContentValues vnotesMimeValues = VnoteHelper.attachmentValues(vnoteAttachment, internalRecordId);
					Uri uri = cr.insert(ProviderUris.vnotesMime, vnotesMimeValues);
					if (uri.compareTo(ProviderUris.providerRoot) == 0) {
						failed = true;
						break;
					}

					// The normal exit, taken once the cursor has no more attachment rows.
					if (!vnoteCursor.moveToNext()) {
						break;
					}
				}

				// Rollback deletes the file named by the last built newFileName and removes the
				// new internal record by passing its id with the two directions swapped. Either
				// step is skipped if it never happened.
				if (failed) {
					if (newFileName != null) {
						File deleteFile = new File(VnoteHelper.getSdCardSmvvmPath() + File.separator + newFileName);
						deleteFile.delete();
					}
					if (internalRecordId != 0) {
						VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), internalRecordId, nToType, nFromType);
					}
					DebugLog.logError(61, "VNOTES PROVIDER - Insert Internal Vnotes Failed! ");
					errorCode.value = 18;
				}
				
				IntHolder errorCode1Holder = new IntHolder();
				// Called again with record id 0 after the copy, with a throwaway holder whose
				// result is ignored.
				WorkMessageHandler.getInstance().updateSendState(0, nFromType, errorCode1Holder);
			}
			else {
				errorCode.value = 4;
			}

			// Placed after the loop, so every break path still closes the cursor.
			vnoteCursor.close();
		}

		DebugLog.logDebug(61, "copyExternalStoredVnoteToInternal ended, errorCode: " +errorCode.value);
	}

	/**
	 * Mirrors copyExternalToInternal in the other direction, into the external tables. It returns
	 * 12 before any query when external storage is unavailable.
	 */
	private static void copyInternalToExternal(int nFromType, int nToType, int nRecordId, IntHolder errorCode) {
		DebugLog.logDebug(61, "copyInternalStoredVnoteToExternal started for vnoteid %d", nRecordId);

		if (!VnoteHelper.isExternalStorageAvailable()) {
			errorCode.value = 12;
			return;
		}

		ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
		int externalRecordId = 0;
		int attachmentNumber = 0;
		String newFileName = null;
		Vector<String> newFiles = new Vector<String>();
		boolean failed = false;

		String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
		Cursor vnoteCursor = cr.query(
				ProviderUris.vnotesMimeJoin,
				VnoteHelper.ALL_COLUMNS,
				"dir_id=" + nFromType + " AND _id=" + nRecordId + " AND _id=record_id AND is_deleted=0 AND " + excludeIntroClause,
				null, SM_VnoteLazyLoadActivity.getSortOrder(nFromType));

		if (vnoteCursor == null) {
			DebugLog.logError(61, "copyInternalStoredVnoteToExternal query return null cursor");
			errorCode.value = 4;
		} else {
			if (vnoteCursor.moveToFirst()) {
				boolean firstAttachment = true;
				// the first row also carries the vnote record, every row carries one attachment
				while (true) {
					if (firstAttachment) {
						VnoteHelper.VnoteRecord internalRecord = new VnoteHelper.VnoteRecord();
						VnoteHelper.loadRecord(vnoteCursor, internalRecord);
						firstAttachment = false;					

						// As in the other direction, a nonzero match in nToType stops the copy,
						// and a match with outTimestamp 0 deletes the source instead.
						int externalDupId = VnoteHelper.countMatchingVnotes(VnoteManager.getAppContext(), internalRecord, nToType);
						if (externalDupId != 0) {
							if (internalRecord.outTimestamp == 0){
								boolean deletedExtendedInfo = VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), nRecordId, nFromType, nToType);
								DebugLog.logError(61, "VNOTES PROVIDER - Deleting duplicate welcome message " + internalRecord.id + " from dirid " + nFromType + (deletedExtendedInfo?" succeeded" : " failed"));
							} else {
								errorCode.value = 36;
								DebugLog.logError(61, "VNOTES PROVIDER - Duplicate Vnote id " + externalDupId + " with guid " + internalRecord.guid + " errorCode " + errorCode.value);
							}
							break;
						}
						
						WorkMessageHandler.getInstance().updateSendState(internalRecord.id, nFromType, errorCode);
						if(errorCode.value != 0) {
							DebugLog.logError(61, "copyInternalStoredVnoteToExternal VnoteSetSafe(" + internalRecord.id + ") failed with error:" + errorCode.value);
							break;
						}

						internalRecord.dirId = nToType;
						internalRecord.status &= ~0x8000;
						ContentValues recordValues = VnoteHelper.recordValues(internalRecord);
						Uri externalRecordUri = cr.insert(ProviderUris.vnotesExternal, recordValues);
						// External inserts use providerRootAlt as their failure marker instead of
						// providerRoot.
						if (externalRecordUri.compareTo(ProviderUris.providerRootAlt) == 0) {
							DebugLog.logError(61, "VNOTES PROVIDER - Insert to External Vnotes Failed! ");
							errorCode.value = 18;
							break;
						}
						externalRecordId = Integer.parseInt(externalRecordUri.getPathSegments().get(1));
					}

					String[] fileNames = new String[1];
					VnoteHelper.VNoteAttachment vnoteAttachment = new VnoteHelper.VNoteAttachment();
					VnoteHelper.populateRecord(vnoteCursor, vnoteAttachment);
					fileNames[0] = vnoteAttachment.fileName;
					if (!VnoteHelper.isWelcomeMessageKey(fileNames) && !VnoteHelper.isGettingStartedMessageKey(new String[]{vnoteAttachment.fileName})) {
						// Same naming scheme as the inbound copy, keyed by the new external record
						// id.
						newFileName = "SD-" + Integer.toHexString(externalRecordId).toUpperCase() + (char) ('A' + attachmentNumber) + VnoteManager.getFileExtension(vnoteAttachment.fileName);
						if (VnoteManager.copyToSdcard(vnoteAttachment.fileName, newFileName) == null) {
							failed = true;
							break;
						}
						vnoteAttachment.fileName = newFileName;
						attachmentNumber++;
					}
					newFiles.addElement(vnoteAttachment.fileName);
					
					ContentValues vnotesMimeValues = VnoteHelper.attachmentValues(vnoteAttachment, externalRecordId);
					Uri uri = cr.insert(ProviderUris.vnotesMimeExternal, vnotesMimeValues);
					if (uri.compareTo(ProviderUris.providerRootAlt) == 0) {
						failed = true;
						break;
					}

					if (!vnoteCursor.moveToNext()) {
						break;
					}
				}

				// Every copied file is deleted. The new external record is removed by
				// passing its id with the directions swapped.
				if (failed) {
					if (newFileName != null) {
						File deleteFile = new File(VnoteHelper.getSdCardSmvvmPath() + File.separator + newFileName);
						deleteFile.delete();
					}
					for (String copiedName : newFiles) {
						// Welcome and getting-started names were never copied, so those shared
						// files are kept.
						if (!VnoteHelper.isWelcomeMessageKey(new String[]{copiedName}) && !VnoteHelper.isGettingStartedMessageKey(new String[]{copiedName})) {
							new File(VnoteHelper.getSdCardSmvvmPath() + File.separator + copiedName).delete();
						}
					}
					if (externalRecordId != 0) {
						VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), externalRecordId, nToType, nFromType);
					}
					DebugLog.logError(61, "VNOTES PROVIDER - Insert to External Vnotes Failed! ");
					errorCode.value = 18;
				}

				IntHolder errorCode1Holder = new IntHolder();
				WorkMessageHandler.getInstance().updateSendState(0, nFromType, errorCode1Holder);
			}
			else {
				DebugLog.logError(61, "copyInternalStoredVnoteToExternal moveToFirst returned false");
				errorCode.value = 4;
			}

			vnoteCursor.close();
		}

		DebugLog.logDebug(61, "copyInternalStoredVnoteToExternal ended, errorCode: "+errorCode.value);
	}

	/**
	 * Moves every listed record from nFromType to nToType inside the internal table by rewriting
	 * dir_id in one batch. No rows are copied and no files are touched.
	 */
	public static int moveAllInternalToInternal(int nFromType, int nToType) {
		int count = 0;
		ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
		List<Integer> recordIds = listVnoteIds(nFromType);
		
		DebugLog.logDebug(61, "moveAllInternalStoredVnoteToInternal started");
				
	    ContentValues values = new ContentValues();
        values.put("dir_id", nToType);
        
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

  	    ContentProviderResult[] results = null;

        // A null id list skips the batch and the refresh, and the method returns 0.
        if(null != recordIds) {
	        for(int i = 0; i < recordIds.size(); i++) {
	        	// Each operation targets one record URI, with the id text also passed as the
	        	// selection, and sets dir_id to nToType.
	        	operations.add(ContentProviderOperation.newUpdate(android.net.Uri.withAppendedPath(ProviderUris.vnotes, Integer.toString(recordIds.get(i)))).withSelection(Integer.toString(recordIds.get(i)), null).withValues(values).build());
	        }
	        
		    try {
		  		// On RemoteException or OperationApplicationException, results stays null, so the
		  		// finally block reports count 0 but still refreshes message types.
		  		results = cr.applyBatch("com.dallenia.provider", operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} finally {
				// The count is the number of batch results, one per operation, not the number of
				// rows each update changed.
				count = results != null ? results.length : 0; 
			    
			    VnoteHelper.refreshMessageTypes(nFromType, nToType);
			    
				DebugLog.logDebug(61, "moveAllInternalStoredVnoteToInternal ended, count: " + count);
			}
        }
        
		return count;
	}
	
	/**
	 * Moves records one by one through moveInternalToExternal and counts only those that returned
	 * code 0; failed records stay in the source. A null id list counts as empty, and message types
	 * are refreshed once at the end either way.
	 */
	public static int moveAllInternalToExternal(int nFromType, int nToType) {
		DebugLog.logDebug(61, "moveAllInternalStoredVnoteToExternal started");
		int count = 0;
		List<Integer> recordIds = listVnoteIds(nFromType);
		for (Integer id : recordIds != null ? recordIds : new ArrayList<Integer>()) {
			IntHolder errorCode = moveInternalToExternal(nFromType, nToType, id);
			if (errorCode.value == 0) {				
				count++;
			}
		}

	    VnoteHelper.refreshMessageTypes(nFromType, nToType);
		
		DebugLog.logDebug(61, "moveAllInternalStoredVnoteToExternal ended, count: " + count);
		return count;
	}

	/**
	 * Moves external records inward one by one, counting successes. After every 50 successes it
	 * sets the is_updating preference, refreshes message types and pauses three seconds.
	 */
	public static int moveAllExternalToInternal(int nFromType, int nToType) {
		DebugLog.logDebug(61, "moveAllExternalStoredVnoteToInternal started");
		List<Integer> recordIds = listVnoteIds(nFromType);
		int count = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();

		for (Integer id : recordIds != null ? recordIds : new ArrayList<Integer>()) {
			IntHolder errorCode = moveExternalToInternal(nFromType, nToType, id);
			if (errorCode.value == 0) {				
				count++;
				// refresh and pause after every 50 moved vnotes
				if (count % 50 == 0) {
					// The flag is written only when it is not set yet. E.g. 120 successes pause
					// after the 50th and 100th, six seconds in all.
					boolean isUpdating = prefs.getBoolean("is_updating", false);
					if (!isUpdating) {
						editor.putBoolean("is_updating", true);
						editor.apply();
					}
					
					VnoteHelper.refreshMessageTypes(nFromType, nToType);
					
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// An interrupted sleep is logged and the loop goes on with the next
						// record.
						e.printStackTrace();
					}
				}
			}
		}
		
		// Cleared at the end even when it was never set, e.g. with fewer than 50 successes.
		editor.putBoolean("is_updating", false);
		editor.apply();

	    VnoteHelper.refreshMessageTypes(nFromType, nToType);

		DebugLog.logDebug(61, "moveAllExternalStoredVnoteToInternal ended, count: " + count);
		return count;
	}

	/**
	 * Same batch dir_id rewrite as moveAllInternalToInternal, aimed at the external table;
	 * external storage availability is not checked here.
	 */
	public static int moveAllExternalToExternal(int nFromType, int nToType) {
		int count = 0;
		ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
		List<Integer> recordIds = listVnoteIds(nFromType);
		
		DebugLog.logDebug(61, "moveAllExternalStoredVnoteToExternal started");
				
	    ContentValues values = new ContentValues();
        values.put("dir_id", nToType);
        
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

  	    ContentProviderResult[] results = null;

        if(null != recordIds) {
	        for(int i = 0; i < recordIds.size(); i++) {
	        	operations.add(ContentProviderOperation.newUpdate(android.net.Uri.withAppendedPath(ProviderUris.vnotesExternal, Integer.toString(recordIds.get(i)))).withSelection(Integer.toString(recordIds.get(i)), null).withValues(values).build());
	        }
	        
		    try {
		  		results = cr.applyBatch("com.dallenia.provider", operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} finally {
				count = results != null ? results.length : 0; 
			    
			    VnoteHelper.refreshMessageTypes(nFromType, nToType);
			    
				DebugLog.logDebug(61, "moveAllExternalStoredVnoteToExternal ended, count: " + count);
			}
        }
        
		return count;
	}

	/**
	 * The source is deleted and the destination cache reindexed only when the copy left code 0.
	 * The holder is returned so callers can read the code.
	 */
	public static IntHolder moveInternalToExternal(int nFromType, int nToType, int nRecordId) {
		DebugLog.logDebug(61, "moveInternalStoredVnoteToExternal started");
		IntHolder errorCode = new IntHolder();
		copyInternalToExternal(nFromType, nToType, nRecordId, errorCode);
		if (errorCode.value == 0) {
			VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), nRecordId, nFromType, nToType);
			VnoteManager.getVnoteCache(nToType).updateIndex(null);
		}
		DebugLog.logDebug(61, "moveInternalStoredVnoteToExternal ended, errorCode: " + errorCode.value);
		return errorCode;
	}

	/**
	 * The inbound twin of moveInternalToExternal, with the same success gating.
	 */
	public static IntHolder moveExternalToInternal(int nFromType, int nToType, int nRecordId) {
		DebugLog.logDebug(61, "moveExternalStoredVnoteToInternal started");
		IntHolder errorCode = new IntHolder();
		copyExternalToInternal(nFromType, nToType, nRecordId, errorCode);
		if (errorCode.value == 0) {
			VnoteHelper.deleteMovedVnote(VnoteManager.getAppContext(), nRecordId, nFromType, nToType);
			VnoteManager.getVnoteCache(nToType).updateIndex(null);
		}
		DebugLog.logDebug(61, "moveExternalStoredVnoteToInternal ended, errorCode: " + errorCode.value);
		return errorCode;
	}
	
	/**
	 * Acts only when both directories are internal and returns the update count; any other pair
	 * returns 0. errorCode is never written here.
	 */
	public static int moveVnoteIfSupported(int nFromType, int nToType, int nRecordId, IntHolder errorCode) {
		int count = 0;
		if (VnoteHelper.isInternalDir(nFromType) && VnoteHelper.isInternalDir(nToType)) {
			count = moveVnote(nFromType, nToType, nRecordId);
		}
		return count;
	}

	/**
	 * Acts only when both directories are external. Unavailable storage sets 12 and returns 0, and
	 * other pairs return 0 with errorCode untouched.
	 */
	public static int moveVnoteIfAllowed(int nFromType, int nToType, int nRecordId, IntHolder errorCode) {
		int count = 0;
		if (VnoteHelper.isExternalDirectory(nFromType) && VnoteHelper.isExternalDirectory(nToType)) {
			if (!VnoteHelper.isExternalStorageAvailable()) {
				errorCode.value = 12;
			} else {
				count = moveVnote(nFromType, nToType, nRecordId);
			}
		}
		return count;
	}

	private static int moveVnote(int nFromType, int nToType, int nRecordId) {
		int count = 0;
		ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
		DebugLog.logDebug(61, "moveVnotes started");
		
		ContentValues values = new ContentValues();
        values.put("dir_id", nToType);
	
        // The table is chosen by the destination type alone, and the provider's count of updated
        // rows is returned.
        count = cr.update(android.net.Uri.withAppendedPath((VnoteHelper.isExternalDirectory(nToType)?ProviderUris.vnotesExternal:ProviderUris.vnotes), Integer.toString(nRecordId)), values, Integer.toString(nRecordId), null);
		
		DebugLog.logDebug(61, "moveVnotes ended, count: " + count);
		return count;
	}

    /**
     * Returns the distinct ids of the non-deleted records in dirId, in list sort order, or null
     * when the query gives no cursor.
     */
    public static List<Integer> listVnoteIds(int dirId) {
    	ContentResolver cr = VnoteManager.getAppContext().getContentResolver();
    	
		String excludeIntroClause = VnotesDbUtils.getExcludeIntroClause();
    	Cursor cursor = cr.query((VnoteHelper.isExternalDirectory(dirId)?ProviderUris.vnotesMimeJoinExternal:ProviderUris.vnotesMimeJoin), VnoteHelper.ALL_COLUMNS, "dir_id=" + dirId + " AND _id=record_id AND is_deleted=0 AND " + excludeIntroClause, null, SM_VnoteLazyLoadActivity.getSortOrder(dirId));
    	List<Integer> ids = null;

    	if(cursor != null) {
		    // The row count is only an upper bound on the ids, since the join gives one row per
		    // attachment.
		    ids = new ArrayList<Integer>(cursor.getCount());	    
		    while(cursor.moveToNext()) {    
		        int id = cursor.getInt(cursor.getColumnIndex("_id"));
		        // Each record repeats once per attachment, so contains drops repeats and keeps the
		        // first-seen order, e.g. rows 7, 7, 9 give [7, 9].
		        if (!ids.contains(id)) {
		            ids.add(id);
		        }
		    }
		    
		    cursor.close();
    	}

    	return ids;
    }
}
