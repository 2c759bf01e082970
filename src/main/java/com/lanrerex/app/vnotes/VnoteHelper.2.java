package com.lanrerex.app.vnotes;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseVnoteHelper;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import contacts.ContactLookup.ContactInfo;
import device.DeviceIdentifiers;
import device.IntHolder;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.media.SoundUtils;
import metrics.VvmAnalytics;
import mime.MimeEntry;
import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.permission.ProviderUris;
import app.recipients.RecipientInfo;

public class VnoteHelper extends BaseVnoteHelper
{
    // Message types for VVM-only messages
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
    };
    
    public static class VnoteRecord {
        int         id;
        int         status;
        String      subject;
        String      txtSummary;
        String      senderName;
        String      senderMdn;
        String      senderEmail;
        String      previousSender;
        String      recipientMdns;
        String      recipientEmails;
        String      forwardToGuid;
        String      uri;
        String      importanceNote;
        int         dirId;
        long        sentTimestamp;
        long        recvTimestamp;
        long        readTimestamp;
        long        replTimestamp;
        long        fwdTimestamp;
        long        outTimestamp;
        String      archiveFolder;
        String      guid;
        String      inReplyToName;
        int         permaSave;
        int         importance;
        String      inReplyToGuid;
    }

    public static class VNoteAttachment extends MimeEntry {
    }
    
    // VNOTE column arrays
    public static final String[] BASE_COLUMNS = {"_id", "dir_id",
            "is_deleted", "status", "out_timestamp",
            "sender_name"};
	
    public static final String[] MIME_COLUMNS = {"duration",
            "record_id", "file_type", "filename_only",
            "file_size", "file_order",
            "transcribe_rate", "mime_guid"};
    
    public static boolean containsInt(int[] numbers, int key) {
        int n = numbers.length;
        for (int i = 0; i < n; i++) {
            if (numbers[i] == key)
                return true;
        }
        return false;
    }

    public static int minutesBetween(final Context context, final long start, final long end) {
        // Integer division truncates: start 0 and end 150 give 2. A null context always gives 0.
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
        
        if (types != null && types.length != 0)
        {
            // Example: types {1, 18} give 0x01 | 0x80 = 0x81, {1} gives 0x02, and {2} gives 0x04.
            // Bits 0x80 and 0x02 never appear together. Null or empty input gives 0.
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
		// The voicemail number is not dialled during an active call.
		if (VnoteManager.isInVoiceCall()) {
			DebugLog.logError(6, "launchVoicemail: cannot call voicemail, user is in a call");
			return;
		}
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
    		DebugLog.logError(6, "launchVoicemail: cannot call voicemail number, CALL_PHONE permission not granted");
    		// After requesting the permission the method returns without dialling. The result of
    		// request code 6 arrives in the activity's onRequestPermissionsResult, and the dial
    		// must be started again.
    		ActivityCompat.requestPermissions(act, new String[] { Manifest.permission.CALL_PHONE }, 6);
			return;
		}
		String voiceNumber = VnoteManager.getVoicemailNumber2();
		// If the number from VnoteManager is not a global number, the device MDN is used instead.
		// Both candidates must pass isGlobalNumber before anything is dialled.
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
        ContentResolver cr = context.getContentResolver();
        String filter = new String("filename_only" + "=" + "?");
        // The filename is bound as a selection argument, while the row id is appended to the URI.
        // The method returns true when at least one row changed.
        String[] filterArgs = { String.valueOf(filename) };
        
        DebugLog.logDebug(6, "Vnote MIME Update Query for ID: " + id);
        boolean bRet = isExternalDir(dirId) ? 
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
        // A dot is prefixed when missing, and matching is case-insensitive by substring. "mp3"
        // therefore matches "A.MP3" and also "x.mp3.bak".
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
     * Synchronized on the class, so concurrent status reads through this helper are serialized.
     */
    public static synchronized int getStatusValue(Context context, int id, int dir)
    {
        return VnoteManager.getFolder(dir).getStatus(id);
    }
    
    public static int findMatchingIndex(String recipientMdns)
    {
        int vnoteIndex = -1;
        Vector<RecipientInfo> mdnList = VnoteManager.getInstance().getVnotes();
        
        if(VnoteManager.isRecipientListReady && mdnList != null && recipientMdns != null) {
            final int kVnotePosCount = mdnList.size();
            for (int i=0; i<kVnotePosCount; i++) {
                RecipientInfo r = mdnList.get(i);
                // The first entry whose address occurs anywhere inside recipientMdns wins. The
                // result is -1 when the list is not ready, is null, or has no match.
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
        // The moved count is the number of map entries. Every entry in the map is moved to dir 3.
        HashMap<Integer, ArrayList<String>> archivedVnotes = VnotesDbUtils.getVnoteDirMap();
        int totalVnotes = 0;
        
        if (archivedVnotes.size() > 0) {
            DebugLog.logDebug(58, "moving " + archivedVnotes.size() + " vnotes from archive and custom folders to inbox");
            VnoteManager.postStatus(0, archivedVnotes.size());
      	    VnoteManager.getInstance().moveVnotesToDir(archivedVnotes, 3);
            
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
        // Always uses dir 3.
        return updateVnoteMime(context, 3, id, filename, values);
    }
    
    /**
     * maps avatar file type to our internal file type
     * @param avatarFileType
     * @return
     */
    public static int mapFileType(int avatarFileType)
    {
    	// 18 maps to 1, 21 to 3 and 22 to 4. Any other value maps to 0.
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
    	int messageType = MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value;
    	// Precedence is welcome, then avatar welcome, then getting started, then trial. With no
    	// flag set the type is regular voicemail, and welcome plus trial gives 1.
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
        // The direction follows the SD card setting: files dir to backup dir when it is enabled,
        // and the reverse when it is not. A missing source file is a no-op.
        boolean bEnabled = StringUtil.isSdCardEnabled();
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
        tmpDir.mkdirs();
        
        File preDir = new File(from);
        preDir.mkdirs();
        
        File file = new File(preDir, filename);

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
        ContentResolver cr = context.getContentResolver();
        
        DebugLog.logDebug(6, "Vnote Query for ID: " + id);
        String excludeClause = VnotesDbUtils.getExcludeIntroClause();
    	 
        Cursor cursor;
         
        // An external dir goes to the external join URI. Both join queries need "_id = record_id"
        // to pair each vnote row with its mime rows.
        if (isExternalDir(dirId)) {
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
    	// Empty or null items are skipped, and every kept item is followed by a space. ["a", "",
    	// "b"] gives "a b ".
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
        int    inboxBytes = VnoteHelper.getVnoteCount(VnoteManager.getAppContext(), 3, true, false);
        int    sentBytes  = VnoteHelper.getVnoteCount(VnoteManager.getAppContext(), 5,  true, false);
        // The third field is the sum of the dir 6 and dir 7 counts plus the total duration,
        // bucketed together.
        int    introBytes = VnoteHelper.getVnoteCount(VnoteManager.getAppContext(), 6, true, false) +
                               VnoteHelper.getVnoteCount(VnoteManager.getAppContext(), 7, true, false) +
                               VnoteHelper.getTotalDuration();
    	
        // The output is three size buckets separated by colons: inbox, sent and the combined third
        // value.
        return String.format("%s:%s:%s", getSizeBucket(inboxBytes),
                getSizeBucket(sentBytes), getSizeBucket(introBytes));
    }

    /**
     * get smvvm dir path below the files dir
     * @return
     */
    public static String getSmvvmDir() {
    	return getFilesDirPath() + File.separator + "smvvm";
    }

    /**
     * Migrates vnotes from internal storage to sdcard or vice versa.
     */
    private static int moveVnotesBetweenFolders(boolean bEnabled)
    {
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
                String newLoc = attach.filename;
                
                // Files moving onto the SD card are renamed with buildRecordFileName. Files moving
                // back keep their current filename.
                if (bEnabled) {
                    newLoc = buildRecordFileName(rec, attach.fileType);
                }
                bIsMoved |= moveVnoteFile(attach, from, to, newLoc);
            }
            
            // Every record is counted, including records none of whose files moved. The return
            // value is therefore the number of records processed.
            moved++;
            
            if (bIsMoved) {
              VnoteManager.postStatus(moved+1, vnotes.size());
            }
        }

        // This final call reports completion as (total, total).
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
        ContentResolver cr = context.getContentResolver();
        final String[] columns = {"_id", "sent_timestamp", "sender_mdn", "guid"};
        // The sender is bound as a selection argument and compared with the sender_name column.
        // dirId is an int concatenated into the clause.
        final String[] selectionArgs = { String.valueOf(sender) };
        
        DebugLog.logDebug(6, "Vnote Sender Query for ID: " + sender);
        
        Cursor cursor = isExternalDir(dirId) ? 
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
                      // Entries with fileType 2 are skipped. Every other file is copied from the
                      // SD card to a temp path, and its mime entry is stored against the temp
                      // path.
                      if (record.fileType != 2) {
                              String path = buildTempFilename(type, record.fileType);
                              
                              VnoteManager.copyFromSdcard(record.filename, path);
                              record.filename = path;
                              forBinCleanup.addElement(path);
                              if (!storeMimeEntry(VnoteManager.getInstance().getAppContext(), 0, type, path, record.fileType, record.fileOrder, record.fileSize, record.duration)) {
                                  // Status becomes 11 on the first failed store and the loop
                                  // stops. It becomes 4 when there is no row or no cursor. On
                                  // success the status is left unchanged.
                                  status.value = 11;
                                  break;
                              }
                            }                           
                    } while(cursor.moveToNext());                          
              }
              else {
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
    	return getSdCardSmvvmPath() + File.separator + "backup" + File.separator + "files";
    }

    private static boolean containsInteger(Vector<Integer> events, int eventType)
    {
        boolean bResult = false;
        Iterator<Integer> it = events.iterator();
        while(it.hasNext() && bResult == false) {
            // Stops at the first match.
            if(it.next() == eventType) {
                bResult = true;
            }
        } 
        return bResult;
    }
    
    public static void migrateVnotes(String configPrefValue)
    {
        // The overflow files are moved before the vnotes, in the same direction, which is chosen
        // by isSdCardEnabled.
        moveFileToFromSdCard("VN-OVERFLOW");
        moveFileToFromSdCard("VN-OVERFLOW2");

        boolean bEnabled = StringUtil.isSdCardEnabled();
        boolean appOpen = "AppStart".equals(configPrefValue);
        int totalVnotesMoved = moveVnotesBetweenFolders(bEnabled);

        // Archive and custom folders are flattened into the inbox only when the SD card is
        // enabled.
        if (bEnabled == true) {
        	int vnotesMovedFromArchive = moveArchivedToInbox();
        	// When nothing was moved from the archive, or when the SD card is disabled, a tone
        	// plays unless the trigger was "AppStart", and a (0, 0) status is posted.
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
        
        // Analytics is logged only when at least one vnote record or archived entry was moved.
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
        ContentResolver cr = context.getContentResolver();
        boolean result;
        
        DebugLog.logDebug(6, "Vnote Update Query for ID: " + id);
        result = isExternalDir(dirId) ? 
                  cr.update(Uri.withAppendedPath(ProviderUris.vnotesExternal, String.valueOf(id)), values, null, null) > 0 :
                  cr.update(Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(id)), values, null, null) > 0;
        DebugLog.logDebug(6, "Vnote Update Query finished");
        
        return result; 
    }

    public static boolean copyToClipboard(Context context, String text)
    {
    	boolean result = true;
    	Resources resources = context.getResources();
    	
    	try {
    	    ClipboardManager cmgr = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(resources.getString(R.string.message), text);
    	    cmgr.setPrimaryClip(clip);
    	} catch (Exception e) {
    		// Any failure, including a missing clipboard service, is reported as false.
    		result = false;
    	}
    	
    	return result;
    }
    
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
        
        String src = from + File.separator + attach.filename;
        String dst = to + File.separator + targetName;
        
        boolean moved = true;
        
        // If the physical move fails, the method returns false and the database is not touched. A
        // rename also requires the mime row update to affect exactly one row.
        if (VnoteManager.moveFileIfExists(src, dst)) {
            if (!targetName.equals(attach.filename)) {
                // The in-memory filename is changed before the database write, so the attachment
                // keeps the new name even if that update fails.
                attach.filename = targetName;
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
        // Always uses dir 3.
        return updateVnote(context, 3, id, values);
    }
    
    /**
     *  Create .nomedia files under the directories to prevent media scanner from processing these files
     */
    public static void createNomediaFiles() {
        try {
            //  file in the SD card saved messages directory
            File nomediaFile;
            File sdcardDir = new File(getSdCardSmvvmPath());
            // A .nomedia file is created only in directories that already exist. createNewFile
            // returns false when the file is already there.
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
            // Any exception is only logged.
            DebugLog.logError(6, "Error creating nomedia file: " + ex.getStackTrace(), "");
        }
    }
    
    /**
     * get smvvm path from context
     * @return
     */
    public static String getSmvvmPathFromContext(Context context) {

    	File base = getExternalStorageDir(context);
    	// Returns null when no external storage directory is available.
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
        if (recipient != null && !TextUtils.isEmpty(recipient)) {
            ContentResolver cr = ctx.getContentResolver();
            Uri vnoteContentUri = ProviderUris.vnotes; 
            String[] columns = { "_id", "recipient_mdns" };
            StringBuilder where = new StringBuilder();
            String sort = "_id ASC";
            // The recipient may be a comma-separated list. Each item adds a LIKE "%item%" term,
            // the terms are joined with OR, and the result is limited to dir_id 2.
            String items[] = recipient.split(",");
            int n = items.length;
            int i = 0;
            String[] likeArgs = new String[n];
            where.append("(");
            for (String item : items) {
            	where.append("recipient_mdns");
            	where.append(" LIKE ");
            	where.append(" ? ");
            	likeArgs[i] = "%" + item + "%";
            	if (i < n - 1) 
                    where.append(" OR ");
            	++i;
            }
            where.append(") ").append(" AND ").append("dir_id").append("=").append(2);
            String selection =  where.toString();
            
            Cursor c = cr.query(vnoteContentUri, columns, selection, likeArgs, sort);
            if (c != null && c.getCount() != 0) {
                // The sort is "_id ASC", so moveToLast picks the matching row with the highest
                // _id. Only that one row is updated or deleted.
                if (c.moveToLast() == false) {
                    return false;
                }
                String recId = c.getString(0);
                String recipientList = c.getString(1);
                c.close();
                if (TextUtils.isEmpty(recipientList)) {
                    return false;
                }

                // An exact case-insensitive match of the whole stored list deletes the row, unless
                // removeAll is set. For any partial match, or when removeAll is set, the row is
                // kept and only the matching numbers are stripped from its list.
                if (recipientList.equalsIgnoreCase(recipient) && !removeAll) {

                    selection = "_id" + "=" + recId;

                    int rowsAffected = cr.delete(vnoteContentUri, selection, null);
                    if (rowsAffected != 1) {
                        return false;
                    }
                    // After a deletion, the message types are recomputed and sent out through
                    // refreshMessageTypes.
                    refreshMessageTypes(2, 2);
                    return true;
                }
                String[] removedMdns = recipientList.split(",");
                StringBuilder sb = new StringBuilder();

                for (String mdn : removedMdns) {
                    // Matching is by substring containment against the whole recipient argument.
                    // For example, stored "111,222,333" with recipient "222" is rewritten as
                    // "111,333".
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

		Uri u = null;

		if (TextUtils.isEmpty(file)) {
			return null;
		}
		
		String extension = "";
		// The extension starts at the first dot, so "a.b.mp3" gives ".b.mp3". It is lowercased
		// when the target name is built.
		int pos = file.indexOf('.');
		if (pos != -1) {
			extension = file.substring(pos);
		}
		
		try {
			Date d = new Date();
			SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String targetDir = getSdCardSmvvmPath() + "/"
					+ VnoteManager.voicemailTempDir;

			File sourceFile = null;
			// A non-private file is read from the SD card smvvm path. A private file is read from
			// the current vnote storage directory.
			if (bPrivate == false) {
				String filesDir = getSdCardSmvvmPath();
				sourceFile = new File(filesDir + "/" + file);
			}
			else {
				sourceFile = new File(getVnoteStorageDir() + "/" + file);
			}
			File targetDirFile = new File(targetDir);

			RandomAccessFile srcfp = new RandomAccessFile(sourceFile, "r");
			// The whole source file is read into a single array sized from its length, which is
			// cast to int.
			byte[] bytes = new byte[(int) sourceFile.length()];

			// Before copying, clean up the temp file folder
			if (targetDirFile.isDirectory() == true) {
				// Every file in the temp folder except .nomedia is deleted before each copy. Only
				// the most recently shared file remains, and content URIs handed out earlier stop
				// resolving.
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
					return null;
				}
			}

			// The target name is "VN-" plus a timestamp with one-second precision plus the
			// extension. For example, "VN-2000-01-02-03-04-05.mp3".
			File destFile = new File(targetDir + "/VN-" + pattern.format(d)
					+ extension.toLowerCase());

			RandomAccessFile dstfp = new RandomAccessFile(destFile, "rws");
			srcfp.read(bytes);
			dstfp.write(bytes);

			// Close files explicitly, then get a content uri for destFile
			dstfp.close();
			srcfp.close();
            // The authority string must match the FileProvider declared in the manifest, or
            // getUriForFile throws. That exception is caught below and the method returns null.
            u = FileProvider.getUriForFile(VnoteManager.getAppContext(), "com.albebex.vvm.fileprovider", destFile);
			
		} catch (Exception e) {
			DebugLog.logError(6, "file copy of " + file + " failed with exception: " + e);
			return null;
		}

		return u;
	}

	/**
	 * get the path where the media files are to be stored
	 * we may save at sdcard if enabled.
	 * @return
	 */
	public static String getVnoteStorageDir() {
		
		// This follows the same SD card setting as migration, so it points to wherever migration
		// last moved the files.
		if (StringUtil.isSdCardEnabled())
			return VnoteHelper.getBackupFilesDir();
		
		return VnoteHelper.getFilesDirPath();
	}
    
    /**
     * check whether an activation message exists in dir 1
     * 
     * @return true if activation message exists, false otherwise
     */
    public static boolean isActivationMsgPending2(Context ctx) {

        ContentResolver cr = ctx.getContentResolver();
        Uri vnoteContentUri = ProviderUris.vnotes;

        String filter = new String("dir_id" + "=" + 1 + " AND ");
        DebugLog.logInfo(6, "VANIME-385:: CM_VnoteAppUtils:: isActivationMsgPending() -- FOR VVM");

        // setting up the selection criteria
        filter += "recipient_emails" + "='" + "activate@voicemail.example" + "'";

        // The result is true if any dir 1 row has this recipient email.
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
		final int[] messageTypes = VnoteHelper.getMessageTypes(base, event);
		final VnoteManager vnotes = VnoteManager.getInstance();
		vnotes.sendIntArrayMessage(messageTypes);
	}
	
	/**
	 * build recipient object
	 * @param address
	 * @return
	 */
	public static CM_VnoteRecipient buildRecipient(String address) {
		
		int messageType = 0;
		// The phone number is normalized before the contact lookup. The type is 1 for a phone
		// number, 2 for an email address and 0 for neither.
		boolean is_phoneNumber = Patterns.PHONE.matcher(address).matches();
		boolean is_email = Patterns.EMAIL_ADDRESS.matcher(address).matches();

		// Check Phone number
		String phoneNumberTmp = address;
		if (is_phoneNumber) {
			phoneNumberTmp = PhoneNumberHelper.getInstance().normalize(address);
		}
		
		// determine address and relevant data
		String fullAddress = address;
		String formatedAddress = address;
		boolean isContact = false;
		Uri imageUri = null;
		int contactId = 0;
		// This single-element array is passed to lookupContact, and element 0 is read back as the
		// instance id.
		int[] instanceId = new int[1];

		ContactInfo c = lookupContact(phoneNumberTmp, instanceId);

		if (c != null) {
			fullAddress = getValidAddress(c);
			contactId = (int) c.id;
			isContact = true;
			imageUri = c.photoUri;
			// If a contact is found but has no usable address, the formatted phone number is used,
			// or the raw address when the input is not a phone number.
			if (TextUtils.isEmpty(fullAddress)) {
				if (is_phoneNumber)
					fullAddress = formatPhoneNumber(formatedAddress);
				else
					fullAddress = formatedAddress;
			}
		} else {
			// Without a contact, the possibly normalized number is normalized again as a
			// recipient.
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
        Cursor c =  queryMimeRecord(context, id, fileType, new String[]{"filename_only"});
        // Returns null when the cursor has no rows. A null cursor also logs an error and posts a
        // failed send-enter event.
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
	public static boolean isAnimatesActivationMessage2(String address) {
		DebugLog.logInfo(6, "VANIME-385:: CM_VnoteApp:: isAnimatesActivationMessage()");		
		if(TextUtils.isEmpty(address) == false && address.equals("activate@messages.example")){
		        return true;
		}
		return false;
	}
}
