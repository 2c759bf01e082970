/*
 * Moves voicemails between a backup service and the two vnotes databases: internal (db type 0) and
 * external (db type 1). For export, getBackupVoicemails walks the internal records and then the
 * external ones. For each record that has audio, it builds one Voicemail and turns each mime entry
 * into an attachment. For import, insertBackupVoicemail checks both databases for a copy, then
 * writes each payload to a cache temp file. addBackupVnote then builds a MessageEntry, moves the
 * files to the sd card path under reserved names, and asks VoicemailService to create the vnote. A
 * single shared instance is created lazily by getInstance.
 */
package com.lanrerex.app.vnotes;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import attachment.MimeVoicemailAttachment;
import backup.BackupRequest;
import com.lanrerex.app.vnotes.VnoteHelper.VNoteAttachment;
import com.lanrerex.app.vnotes.VnoteHelper.VnoteRecord;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.dallenia.vnotes.data.BackupVnoteData;
import app.config4.ConfigManager;
import app.db.Database;
import app.db.QueryResult;
import device.IntHolder;
import app.http.PhoneNumberHelper;
import app.log2.VvmLog;
import app.logging.DebugLog;
import media.format.MimeTypes;
import mms.MessageEntry;
import mms.VnoteRecord.Attachment;
import mms.VnotesDbUtils;
import mms.VoicemailService;
import app.telephony.ChainedException;
import app.vtr.XmlResponseParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoicemailBackupProvider implements BackupRequest
{
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static VoicemailBackupProvider instance = null;
   
    private void logEvent(String msg)
    {
    	// Passes the text to ConfigManager with the fixed arguments 12800 and 0; addBackupVnote
    	// calls this with the described MessageEntry before attaching files.
    	ConfigManager.getInstance().putString(12800, 0, msg);	
    }
   
	/**
	 * Looks for rows whose sender ends in the voicemail's last ten digits, whose sent time in
	 * seconds matches and whose guid equals the source id. Such a row counts as a duplicate only
	 * if one of its mime entries has a nonzero duration equal to the voicemail's duration.
	 */
	private boolean queryDuplicateInDb(Voicemail v, int dbType)
    {
        boolean duplicate = false;
        Database db = VnotesDbUtils.getDb(dbType);
        QueryResult c = null;
        try
        {
            String[] cols = new String[] { "_id", "sender_mdn", "sent_timestamp", "guid" };
            StringBuilder where = new StringBuilder();
            // Only the last ten digits are kept and the LIKE pattern starts with '%', so a stored
            // number with extra leading digits still matches; for example '%5551234567' matches a
            // stored 15551234567.
            String number = PhoneNumberHelper.getInstance().lastTenDigits(v.getNumber());
            where.append("sender_mdn LIKE ").append(DatabaseUtils.sqlEscapeString("%" + number));
            where.append(" AND ");
            where.append("sent_timestamp=").append(v.getTimestampMillis() / 1000L);
            where.append(" AND ");
            where.append("guid= ").append(DatabaseUtils.sqlEscapeString(String.valueOf(v.getSourceId())));
            // The where clause compares sent_timestamp in seconds, so a voicemail at 1700000000999
            // ms is matched against 1700000000.
            c = VnotesDbUtils.query(db, "vnotes", cols, where.toString(), null);
            // A null cursor is only logged, and the voicemail is then reported as not duplicated
            // in this database.
            if (c == null)
            {
                VvmLog.error("isVoicemailDuplicated error cursor is null dbType " + dbType);
            }
            else if (c.getCount() > 0 && c.moveToFirst()) 
            {
                do
                {
                	int idx = c.getColumnIndex("_id");
                	int voicemailId = c.getInt(idx);
                	// Each candidate row still needs a matching duration, so a same-time,
                	// same-sender record with different audio is not treated as a duplicate.
                	List<VNoteAttachment> entries = VnotesDbUtils.queryMimeEntries(voicemailId, dbType);
                	if (entries != null)
                	{
                		for (VNoteAttachment data : entries)
                		{
	                		// A zero duration never matches, even when the voicemail's own
	                		// duration is also zero.
	                		if ((data.duration != 0) && (data.duration == v.getDuration()))
	                		{
		                        duplicate = true;
		                        VvmLog.debug(
		                        		"voicemail is duplicate in %s db. %s %d %d found %d records",
		                        		dbType == 0 ? "internal" : "external",
		                        		v.getNumber(),
		                        		v.getTimestampMillis(),
		                        		v.getDuration(),
		                        		c.getCount());
		                        // Only leaves the entry loop; the row loop stops because its
		                        // condition checks duplicate.
		                        break; // break inner loop
	                		}
                		}
	                }
                } while (!duplicate && c.moveToNext());
            }
        }
        finally
        {
            // Runs even if the query throws, so the cursor is closed and the database handle is
            // always released.
            if (c != null)
            {
                c.close();
            }
            VnotesDbUtils.releaseDatabase(dbType, db);
        }
        return duplicate;
    }

	/**
	 * Produces one multipart entry per payload, in list order. Each payload's bytes go to a temp
	 * file, and a failed write leaves filePath null, which addBackupVnote rejects.
	 */
	private BackupVnoteData convertToBackupVnote(Voicemail v, List<VoicemailPayload> attachments)
    {
        int count = 0;
        VvmLog.debug("VoicemailToBackupVnoteData Converting Voicemail %d to BackupVnoteData", v.getId());
        BackupVnoteData vd = new BackupVnoteData();
        vd.entries = new BackupVnoteData.MultipartEntry[attachments.size()];
        while (count < attachments.size())
        {
            VoicemailPayload vap = attachments.get(count);
            vd.entries[count] = new BackupVnoteData.MultipartEntry();
            vd.entries[count].filePath = writePayloadFile(vap);
            // Size is the in-memory payload length, not the size of the written file.
            vd.entries[count].size = vap.getBytes().length;
            vd.entries[count].mimeType = vap.getMimeType();
            vd.entries[count].mimeCode = MimeTypes.toMimeCode(vd.entries[count].mimeType);
            count++;
        }
        vd.read = v.isRead();
        // A zero timestamp leaves sentTime and clientTime at their defaults; otherwise
        // milliseconds are truncated to whole seconds in an int.
        if (v.getTimestampMillis() != 0)
        {
        	vd.sentTime = vd.clientTime = (int)(v.getTimestampMillis() / 1000);
        }
        vd.sender = v.getNumber();
        // The source id becomes the guid, which addBackupVnote asserts is non-null.
        vd.guid = v.getSourceId();
        return vd;
    }

    /**
     * Returns true only if every entry is handled and createVnote reports error value 0; the first
     * bad entry returns false before any vnote is created.
     */
    private boolean addBackupVnote(BackupVnoteData d)
    {
        DebugLog.assertCondition(d.guid != null);
        DebugLog.assertCondition(d.status == 0);
        MessageEntry m = new MessageEntry();
        // Slot 1 gets the sent time, and slots 0 and 2 both get the client time;
        // convertToBackupVnote sets the two to the same value.
        m.getTimestamps()[1] = d.sentTime;
        m.getTimestamps()[0] = d.clientTime;
        m.getTimestamps()[2] = d.clientTime;
        // 0x200 is always set and 2 is added for read messages, giving 0x202 read or 0x200 unread;
        // buildVoicemail reads bit 2 back as the read state.
        long statusFlags = d.read ? 0x200L | 2L : 0x200L;
        m.setStatusFlags(statusFlags);
        // Same source type value that is later passed to createVnote.
        m.setSourceType(5);
        m.setFileType(0);
        if (d.sender != null)
        {
            int idx = d.sender.indexOf('@');
            // An '@' after the first character marks an email sender; a sender with no '@' or with
            // '@' first is stored as an mdn.
            if (idx > 0)
            {
                m.setSenderEmail(d.sender);
            }
            else
            {
                m.setSenderMdn(d.sender);
            }
        }
        m.setGuid(d.guid);
        logEvent(m.describe());
        IntHolder errorHolder = new IntHolder();
        // With no entries, nothing is created and false is returned.
        if (d.entries == null || d.entries.length == 0)
        {
        	VvmLog.error("addBackupVoicemail no msg info");
        	return false;
        }
        else
        {
            int count = 0;
            ArrayList<Attachment> atts = new ArrayList<Attachment>();
            while (count < d.entries.length)
            {
                try
                {
                    // A payload that could not be written aborts the whole import at this entry.
                    if (d.entries[count].filePath == null)
                    {
                        VvmLog.error("addBackupVoicemail: no payload file for entry %d", count);
                        return false;
                    }
                    int mimeType = MimeTypes.toLegacyType(d.entries[count].mimeCode);
                    long size = d.entries[count].size;
                    Attachment vnoteAtt = null;
                    // check for attachment type for text mime entries
                    if ("text/vm-note".equalsIgnoreCase(d.entries[count].mimeType))
                    {
                        VvmLog.debug("addBackupVoicemail: adding text/vm-note");
                        File file = new File(d.entries[count].filePath);
                        String noteText = StorageUtils.readText(file);
                        m.setImportanceNote(noteText);
                        m.setNoteFormat(1);
                        file.delete();
                    }
                    else 
                    {
                        // A storage file name is reserved for each non-note entry before its type
                        // is checked, so an unsupported type is rejected after a name has already
                        // been taken.
                        String filename = VoicemailService.getInstance().nextExternalFileName(MimeTypes.toLegacyType(d.entries[count].mimeCode), errorHolder);
                        // Audio entries set the message's file type, size, name and duration; if
                        // several audio entries exist, the last one's values remain on the
                        // message.
                        if (d.entries[count].mimeType.startsWith("audio/"))
                        {
                            m.setFileType(MimeTypes.toLegacyType(d.entries[count].mimeCode));
                            m.setFileSize(d.entries[count].size);
                            m.setFileName(filename);
                            // Duration is measured from the temp file, so it must run before the
                            // copy and delete below.
                            long duration = VnoteHelper.getMediaDuration(d.entries[count].filePath, mimeType);
                            m.setDuration(duration);
                            vnoteAtt = new mms.VnoteRecord().new Attachment(duration, mimeType, size, filename);
                        }
                        else if ("text/plain".equalsIgnoreCase(d.entries[count].mimeType))
                        {
                            // The text is read from the temp file while it still exists; the file
                            // is removed after it is copied.
                            String summary = readTextFile(d.entries[count].filePath);
                            m.setSummary(summary);
                            vnoteAtt = new mms.VnoteRecord().new Attachment(0, mimeType, size, filename, 20, 0, "");
                        }
                        else
                        {
                            VvmLog.error("addBackupVoicemail: unsupported mime type %s", d.entries[count].mimeType);
                            return false;
                        }
                        // copy the temp file to sdcard storage
                        StorageUtils.copyFile(d.entries[count].filePath, new File(VnoteHelper.getSdCardSmvvmPath(), filename).getPath());
                        new File(d.entries[count].filePath).delete();
                        atts.add(vnoteAtt);
                    }
                }
                catch (ChainedException e) {
                    e.printStackTrace();
                    VvmLog.error("addBackupVoicemail: unable to get VnoteGetNextRecordDataFilename");
                    return false;
                }
                count++;
            }
            m.setAttachments(atts);
        }
        // errorHolder is the same holder passed to nextExternalFileName, and its value after this
        // call decides success.
        VoicemailService.getInstance().createVnote(5, m, errorHolder);
        if (errorHolder.value != 0)
        {
            VvmLog.error("addBackupVoicemail CreateVnote failed with " + errorHolder.value);
            return false;
        }
        VvmLog.debug("addBackupVoicemail CreateVnote succeeded");
        return true;
    }

    @Override
    public void insertBackupVoicemail(Voicemail message, final List<VoicemailPayload> attachments)
    {
        // Failures inside addBackupVnote are only logged; this method returns nothing either way.
        if (!isVoicemailDuplicated(message))
        {
        	VvmLog.debug("insertBackupVoicemail Adding backup voicemail %s with %d attachments", message.getId(), attachments.size());
            BackupVnoteData bvd = convertToBackupVnote(message, attachments);
            addBackupVnote(bvd);
        }
        else
        {
        	VvmLog.debug("insertBackupVoicemail Skipping Duplicate backup voicemail %s with %d attachments", message.getId(), attachments.size());
        }
    }

    @Override
    public boolean isVoicemailDuplicated(final Voicemail message)
    {
        // The external database is only queried when the internal one finds no duplicate.
        boolean dup = queryDuplicateInDb(message, 0)
                        || queryDuplicateInDb(message, 1);
        return dup;
    }
    
    /**
     * Matches a record against voicemails already collected in this pass, by exact sent time and
     * by isSameNumber on the sender.
     */
    private boolean isDuplicateInList(VnoteRecord r, ArrayList<Voicemail> messages)
    {
        boolean dup = false;
        for (Voicemail message : messages)
        {
            // list voicemails carry the sent time in milliseconds
            if (message.getTimestampMillis() == r.sentTimestamp * 1000L
                    && PhoneNumberHelper.getInstance().isSameNumber(message.getNumber(), r.senderMdn))
            {
            	dup = true;
            	break;
            }
            
        }
        return dup;
    }
   
    private VoicemailImpl.Builder buildVoicemail(VnoteRecord r)
    {
        VoicemailImpl.Builder builder = VoicemailImpl.createEmptyBuilder();
        // The 1000L factor promotes the multiplication to long, so second values above about 2.1
        // million don't overflow int.
        builder.setTimestamp(r.sentTimestamp * 1000L).setNumber(r.senderMdn).setId(r.id)
                .setSourcePackage("MM1_BACKUP").setSourceId(r.guid).setUri(Uri.parse(r.uri))
                .setIsRead((r.status & 2L) > 0);
        return builder;
    }
   
    /**
     * Writes the payload bytes to a new backup-*.payload temp file in the app cache directory and
     * returns its path. On any write error it returns null, and the stream is closed in every
     * case.
     */
    private String writePayloadFile(VoicemailPayload vap)
    {
        String fileName = null;
        FileOutputStream fos = null;
       	try
       	{
            File outFile = File.createTempFile("backup-", ".payload", VnoteManager.getAppContext().getCacheDir());
            fos = new FileOutputStream(outFile);
            fos.write(vap.getBytes());
            fileName = outFile.getPath();
        }
        catch (FileNotFoundException e)
        {
        	VvmLog.error("writePayloadFile FileNotFoundException " + e.getMessage());
        }
        catch (IOException e)
        {
        	VvmLog.error("writePayloadFile IOException " + e.getMessage());
        }
        finally
        {
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (IOException e) {
        			VvmLog.error("writePayloadFile IOException closing out " + e.getMessage());
        		}
        	}
        }
        return fileName;
    }

    private String readTextFile(String fileName) {
        File file = new File(fileName);
        return StorageUtils.readText(file);
    }

    /**
     * Builds the attachment for one mime entry of a record, with the message id formed as
     * recordId_index; for example record 42, index 1 gives "42_1".
     */
    private MimeVoicemailAttachment toMimeAttachment(Voicemail voicemail, VNoteAttachment mimeEntryData, VnoteRecord record, final int index, boolean internal)
    {
    	final long id = mimeEntryData.id;
    	final int remoteId = record.id;
    	final long timestamp = voicemail.getTimestampMillis();
        // create a "unique" id that is the record id _ index
    	final String messageId = String.format("%s_%s", record.id, index);
    	final String type = VnoteHelper.mimeTypeForFormat(mimeEntryData.fileType);
    	// Internal entries live in the vnote storage directory and external ones in the sd card
    	// folder, under the entry's stored file name.
    	final String filePath = new File(internal ? VnoteHelper.getVnoteStorageDir() : VnoteHelper.getSdCardSmvvmPath(), mimeEntryData.fileName).getPath();

	    if ("text/plain".equalsIgnoreCase(type))
	    {
	    	String text = "";
	    	// For file type 1 the text file is read as is; any other text type is parsed as XML,
	    	// by file name alone for internal entries and relative to the sd card folder for
	    	// external ones.
	    	if (mimeEntryData.fileType == 1)
	    	{
	    		text = StorageUtils.readText(new File(internal ? VnoteHelper.getVnoteStorageDir() : VnoteHelper.getSdCardSmvvmPath(), mimeEntryData.fileName));
	    	}
	    	else
	    	{
	    		// decode the vtt content from the xml summary
	    		text = VnoteHelper.getContactDisplayName(internal ? XmlResponseParser.parseFile(mimeEntryData.fileName) : XmlResponseParser.parseAsset(VnoteHelper.getSdCardSmvvmPath(), mimeEntryData.fileName));
	    	}
	    	// An empty result returns null, and the caller logs and skips the entry.
	    	if (!TextUtils.isEmpty(text))
	    	{
		        return new MimeVoicemailAttachment(voicemail, null, id, remoteId, timestamp, messageId, type, text.getBytes());
	    	}
	    	else
	    	{
	    		VvmLog.error("mimeEntryDataToVoicemailAttachment unable to parse vtt from %s", mimeEntryData.fileName);
	    		return null;
	    	}
	    }

    	// audio, etc are referenced by file path
        return new MimeVoicemailAttachment(voicemail, null, id, remoteId, timestamp, messageId, type, filePath);
    }
    
    /**
     * Appends attachments for every record of one database. Duplicate detection uses a list local
     * to this call, so an internal and an external copy of the same voicemail are both exported.
     */
    private void collectBackupAttachments(boolean internal, ArrayList<VoicemailAttachment> attachments)
    {
    	// Internal records are filtered with dir_id NOT IN (6,7); external records are taken
    	// without a filter.
    	List<VnoteRecord> records = internal ? VnotesDbUtils.getInternalVnotesWhere("dir_id NOT IN (6,7)") : VnotesDbUtils.getExternalVnotes();
        ArrayList<Voicemail> messages = new ArrayList<Voicemail>();
    	for (VnoteRecord r : records)
        {
            if (!isDuplicateInList(r, messages))
            {
	    		Voicemail message = null;
	    		// Records without a sender mdn or a sent time are skipped, because both are needed
	    		// for the Voicemail and for duplicate checks.
	    		if (!TextUtils.isEmpty(r.senderMdn) && r.sentTimestamp != 0)
	    		{
	        		List<VNoteAttachment> entries = internal ? VnotesDbUtils.getInternalMimeEntries(r.id) : VnotesDbUtils.getExternalMimeEntries(r.id);
	        		// index of the first mime entry, after the importance note if one was added
	        		int index = 0;
		        	// add record for voicemail with audio
		        	for (VNoteAttachment data : entries)
		        	{
	            		String type = VnoteHelper.mimeTypeForFormat(data.fileType);
	            		// Only the first audio entry is used; it supplies the Voicemail's
	            		// duration, and the loop breaks after it.
	            		if (!TextUtils.isEmpty(type) && type.startsWith("audio"))
	            		{
	            			// if found audio, create and add voicemail record and the importance note (if there is one)
		            		VvmLog.debug("getBackupVoicemails found audio attachment, creating Voicemail for %s record_id %d", internal ? "internal" : "external", r.id);
	            			VoicemailImpl.Builder builder = buildVoicemail(r);
	            			message = builder.setHasContent(true).setDuration(data.duration).build();
	            			// add the importance note first
	            			if (!TextUtils.isEmpty(r.importanceNote) && message != null)
	            			{
	                			// The note gets id -1 and index 0, so for a record with a note,
	                			// audio and a text entry the ids are r_0, r_1 and r_2.
	                			VoicemailAttachment attachment = new MimeVoicemailAttachment(message, null, -1, r.id, message.getTimestampMillis(), String.format("%s_%s", r.id, 0), "text/vm-note", r.importanceNote.getBytes());
	                			VvmLog.debug("getBackupVoicemails adding note attachment for %d", attachment.getVmId());
	                			attachments.add(attachment);
	                			index = 1;
	            			}
	            			break;
	            		}
		        	}
	
		        	// if found audio, add the attachments to be backed up
		            if (message != null)
		            {
			        	// Every entry, including the audio found above, is converted, numbered
			        	// from index on.
			        	for (VNoteAttachment data : entries)
			        	{
	                		MimeVoicemailAttachment attachment = toMimeAttachment(message, data, r, index++, internal);
	                		if (attachment != null)
	                		{
	                			attachments.add(attachment);
	                		}
	                		else
	                		{
	                			VvmLog.error("getBackupVoicemails mimeEntryDataToVoicemailAttachment returned null for mimeEntryData %d", data.id);
	                		}
			            }
		                // Only records that produced a Voicemail join the duplicate list.
		                messages.add(message);
		            }
		            else
		            {
		            	// Records with no audio entry contribute nothing to the backup.
		            	VvmLog.error("getBackupVoicemails voicemail is null");
		            }
	    		}
	    		else
	    		{
	    			VvmLog.debug("getBackupVoicemails skipping %s vnote id %d no mdn or sent time SenderName %s SenderEmail %s", internal ? "internal" : "external", r.id, r.senderName, r.senderEmail);
	    		}
            }
            else
            {
    			VvmLog.error("getBackupVoicemails skipping duplicate %s vnote id %d. Voicemail with SenderMdn %s and dwTimestampsSent %d already in list", internal ? "internal" : "external", r.id, r.senderMdn, r.sentTimestamp);
            }
        }
    }

    /**
     * Returns a flat list of attachments from the internal database first and then the external
     * one; each attachment refers to its Voicemail.
     */
    @Override
    public ArrayList<VoicemailAttachment> getBackupVoicemails()
    {
    	// query the internal database
        ArrayList<VoicemailAttachment> attachments = new ArrayList<VoicemailAttachment>();
		collectBackupAttachments(true, attachments);
        VvmLog.debug("getBackupVoicemails internal db added %d attachments", attachments.size());

    	// query the external database		
		collectBackupAttachments(false, attachments);
        VvmLog.debug("getBackupVoicemails total %d attachments", attachments.size());
        return attachments;
    }
    
	/**
	 * Not synchronized; concurrent first calls could each construct an instance.
	 */
	public static VoicemailBackupProvider getInstance()
	{
		if (instance == null)
		{
			instance = new VoicemailBackupProvider();
		}
		return instance;
	}
	

}
