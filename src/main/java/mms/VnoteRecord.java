/*
 * Keeps one vnote in memory, as a row of table "vnotes" plus its rows in "vnotes_mime", and moves
 * it between those tables and MessageEntry objects. Creating goes from createVnote or
 * createFromEntry into insertRecord, which either calls insertVnoteRow or, for a transcription,
 * writes mime rows under a parent vnote through saveMimeRows. Reading goes from loadVnote or
 * moveVnote into loadFromDatabase, and changes go from addStatus or flushIfDirty into updateRows.
 * The dirty and loaded flags decide whether pending changes are written, so flushIfDirty has to
 * run before reset wipes the fields. Each step reports through an IntHolder, where 0 means success
 * and any other code names the step that stopped.
 */
package mms;

import java.util.ArrayList;
import java.util.Iterator;

import app.config2.FeatureFlags;
import app.config2.Switches;
import app.db.Database;
import app.db.QueryResult;
import app.db.Values;
import device.Clock;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.ChainedException;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import app.vtr.XmlResponseParser;
import base.BaseVnoteHelper;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.integration.file.CM_File;
import device.IntHolder;
import device.ValueHolder;

/**
 * Holds one vnote row and its mime rows as the current record. moveVnote, loadVnote,
 * createFromEntry and deleteVnote all replace or clear this state. Each database step uses the
 * external database when VnoteHelper.isExternalDirectory(folderId) is true, and the service's
 * main database otherwise.
 */
public class VnoteRecord {

    /**
     * Bit mask stored in the "status" column; this class tests bits 2, 0x400, 0x4000, 0x8000 and
     * 0x20000, and loadFromDatabase reads it back through getInt, so only 32 bits come back.
     */
    private long statusFlags = 0L;
    /**
     * Six slots written by buildVnoteValues in the order out, sent, recv, read, repl, fwd;
     * stampTimestamp fills slots 0 to 2 by folder and addStatus fills slot 3 with seconds from
     * Clock.
     */
    private long []timestamps = new long[6];
    private long duration = 0L;

    /**
     * File type of the primary mime row; parseTranscriptFile accepts only type 2, and the welcome
     * path in insertRecord sets 2 before parsing.
     */
    private long fileType = 0L;
    private long fileSize = 0L;
    private String fileName = "";
    private  int recordId = 0;
    private String senderName = "";
    private String senderMdn = "";
    private String senderEmail = "";
    private String subject = "";
    private String recipientMdns = "";
    private String recipientEmails = "";
    /**
     * Chooses the database on every write through VnoteHelper.isExternalDirectory; isValidFolder
     * accepts 0 to 7 and anything from 100 up.
     */
    private int folderId = 0;
    private String previousSender = "";
    private String guid = "";
    private String inReplyToGuid = "";
    private String inReplyToName = "";
    /**
     * When non-empty, insertVnoteRow first looks for a row with this uri and updates it instead of
     * inserting a new one.
     */
    private String uri = "";
    private String forwardToGuid = "";
    /**
     * Set by stampTimestamp, addStatus and setDirty, and cleared after a successful load, insert,
     * update or reset.
     */
    private boolean dirty = false;
    /**
     * True only after loadFromDatabase, insertRecord or updateRows succeeds; flushIfDirty writes
     * only when this and dirty are both true.
     */
    private boolean loaded = false;
    private int state = 0;

    /**
     * When null, insertVnoteRow and updateRows build a single mime row from this record's own file
     * fields; after loadFromDatabase, index 0 holds the primary or secondary attachment.
     */
    ArrayList<Attachment> attachments;

    // v2t
    private String summary = "";
    /**
     * Chosen by saveMimeRows as 10, 20 or 30, and part of the key it uses to replace a mime row.
     */
    private int fileOrder = 0;
    private int transcribeRate = 0;
    private String mimeGuid = "";
    private int vnoteType = 0;
    private int permaSave = 0;
    private int importance = -2;
    private String importanceNote = "";

    private String draftText = "";
    private String draftSubject = "";

    private int resultCode = 0;
    private int errorCount = 0;
    private int syncCount = 0;
    private int retryCount = 0;
    private int syncState = 0;

    private boolean synced = false;
    private boolean archived = false;
    private int segmentCount = 0;
    private int segmentIndex = 0;

    /**
     * Parsed XML from parseTranscriptFile; it is handed on to entries by createFromEntry and
     * copyToEntry.
     */
    private XmlResponseParser.XmlResponse transcription = null;

    private String summaryDraft = "";
    private String senderNote = "";
    private String recipientNote = "";
    private String replyNote = "";
    private String forwardNote = "";
    private int pageCount = 0;
    private String pendingGuid = "";
    private String pendingUri = "";
    private String pendingSubject = "";
    private String pendingEmail = "";
    private int lineCount = 0;
    private int lineIndex = 0;

    private String transcriptType = "";
    private String transcriptText = "";
    private String transcriptNotes = "";
    private String transcriptSource = "";
    private String transcriptVersion = "";
    private String transcriptLanguage = "";
    private String transcriptEngine = "";
    private String transcriptStatus = "";
    private String transcriptTime = "";
    private String transcriptUser = "";
    private String transcriptRef = "";

    private boolean transcriptReady = false;
    private int transcriptAttempts = 0;
    private String transcriptHint = "";
    private String transcriptError = "";
    private String transcriptSpeaker = "";
    private String transcriptLabel = "";

    private boolean transcriptFinal = false;
    private String transcriptPath = "";
    private String transcriptCache = "";
    private String transcriptTag = "";

    /**
     * Compared with "human", ignoring case, in saveMimeRows to pick mime order 10 rather than 20.
     */
    private String transcriptKind = "";
    private String transcriptProvider = "";
    /**
     * Set by copyFromEntry from the entry's VTT guid; insertRecord uses it to find the parent
     * vnote that receives a transcription.
     */
    private String vttGuid = "";
    /**
     * Holds the best transcription text from parseTranscript, with the provider appended after two
     * newlines when one is present.
     */
    private String transcriptNote = "";

    /**
     * GET_ methods defined all here.
     */
    public int getFolderId() {
        return folderId;
    }

    /**
     * Can be null until copyFromEntry or loadFromDatabase assigns a list.
     */
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }
    public long getFileSize() {
        return fileSize;
    }
    public String getFileName() {
        return fileName;
    }
    public String getGuid() {
        return guid;
    }
    public String getInReplyToGuid() {
        return inReplyToGuid;
    }
    public String getPreviousSender() {
        return previousSender;
    }
    public String getRecipientEmails() {
        return recipientEmails;
    }
    public String getRecipientMdns() {
        return recipientMdns;
    }
    public int getRecordId() {
        return recordId;
    }
    public String getSenderEmail() {
        return senderEmail;
    }
    public String getSenderName() {
        return senderName;
    }
    public long getStatusFlags() {
        return statusFlags;
    }
    public String getSubject() {
        return subject;
    }
    /**
     * Returns the array itself, so a caller writing into it changes this record without setting
     * dirty; reset swaps in a new array afterwards.
     */
    public long[] getTimestamps() {
        return timestamps;
    }
    public String getUri() {
        return uri;
    }
    public int getVnoteType() {
        return vnoteType;
    }


    /**
     * SET_ methods defined all here.
     */
    public void setDirty(boolean dirty) {
        // Lets a caller force the next flushIfDirty to write, provided the record is also loaded.
        this.dirty = dirty;
    }

    /**
     * Does not mark the record dirty, so the new name is written only by a later insert or update.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setStatusFlags(long statusFlags) {
        this.statusFlags = statusFlags;
    }
    public void setUri(String uri) {
        this.uri = uri;
    }

    // saves the current record if needed, then loads vnoteId from the database of the given folder
    public void moveVnote(int vnoteId, int folder, IntHolder result) {
        // A zero id is rejected with result 4 before anything is saved or cleared.
        if (vnoteId == 0) {
            DebugLog.logError(28, " Bad v id");
            result.value = 4;
            return;
        }
        // Asking for the record already held is a no-op, and any unsaved changes stay in memory.
        if (vnoteId == recordId && folder == folderId) {
            result.value = 0;
            return;
        }
        // Pending changes must be written before reset discards them; if that write fails, the
        // current record is kept and the load is skipped.
        flushIfDirty(result);
        if (result.value != 0) {
            DebugLog.logError(28, " Error save curr");
            return;
        }
        // reset clears folderId, so the folder argument, not the old record, decides which
        // database the load uses.
        reset();
        if (VnoteHelper.isExternalDirectory( folder ) == true)
        {
            loadFromDatabase(vnoteId, VoicemailService.getInstance().getExternalDatabase(), result);
        } else {
            loadFromDatabase(vnoteId, VoicemailService.getInstance().database, result);
        }
    }

    /**
     * Stores the current fields as a new vnote and returns recordId, or returns 0 with result 28,
     * 2, 4, 22 or 29. parentId is set to 0 first and receives the parent's id only on the
     * transcription path, which is how createFromEntry tells the two paths apart. On that path the
     * returned value is the record's own id as it was before the call, often 0, because the mime
     * rows belong to the parent.
     */
    protected int insertRecord(IntHolder result, ValueHolder<Integer> parentId, int initVnoteType, int initId) {
        parentId.value = new Integer(0);
        // The main database must exist even when folderId points at the external one.
        if (VoicemailService.getInstance().database == null) {
            result.value = 28;
            return 0;
        }
        if (!isValidFolder(folderId)) {
            result.value = 2;
            return 0;
        }

        // a V2T transcription is stored as mime rows of its parent vnote, found by the VTT guid
        if (folderId == 3 && (statusFlags & 0x20000L) != 0) {
        	
        	// vttGuid is only filled by copyFromEntry, so a record built any other way fails here
        	// with result 4.
        	String transcriptId = vttGuid;
  
        	if (transcriptId.length() == 0) {
        		DebugLog.logError(28, "VNOTES PROVIDER - MMS malformat: x-VTT-ID doesn't exist!");
                result.value = 4;
                return 0;
        	} else 
        	{
				// The code uses element 0 of the array as the parent's record id and element 1 as
				// the parent's status bits.
				int [] idStatusV = VoicemailService.getInstance().findVnoteIdsByGuid(transcriptId, folderId);
	
	            // A parent missing from folder 3 is searched in folder 7; when found there,
	            // folderId becomes 7, so the later writes pick that folder's database and
	            // insertFromEntry reports folder 7 to the entry.
	            if (idStatusV == null) {
	            	idStatusV = VoicemailService.getInstance().findVnoteIdsByGuid(transcriptId, 7);
	            	if (idStatusV != null) {
	            		folderId = 7;
	            	}
	            }

		        // The log names folderId, which is still 3 when both searches fail.
		        if (idStatusV == null) {
		        	DebugLog.logError(28, "can not find parent with guid: "
		        					+ transcriptId + " in DB folder " + folderId);
		        	result.value = 22;
		            return 0;
		        }
		        
				// Fills summary and transcription from the xml file; this fails unless fileType is
				// 2 and the file opens and reads fully.
				if (!parseTranscriptFile(getFileName())) {
	        		DebugLog.logError(28, "Parse v2t xml file error. No file_order and summary.");
	            	result.value = 22;
	                return 0;
				}

				// save the mime rows under the parent's id and status
				long ownStatus = statusFlags & 0x4000L;
				// The record's own id is saved here because saveMimeRows writes under recordId,
				// which has to point at the parent while it runs.
				int rI = recordId;
				int parentRecordId = recordId = idStatusV[0];
			    // Example: own flags 0x24000 and parent status 0x3 give 0x4003, and because 0x4000
			    // survives, saveMimeRows then picks order 30.
			    statusFlags = ownStatus | idStatusV[1];

				int ret = 0;
				
				ret = saveMimeRows(result);
		  		// Only the id is restored; statusFlags keeps the merged bits, and createFromEntry
		  		// passes them on to the entry.
		  		recordId = rI;
	            if (ret <= 0) {
            		DebugLog.logError(28, "VNOTES PROVIDER - Insert Vnotes Mime Failed!");
                    result.value = 29;
                    return 0;
            	}
	            // A non-zero parentId makes createFromEntry report the parent's id to the entry
	            // instead of this record's id.
	            parentId.value = new Integer(parentRecordId);
        	}
        } else {
        	// A welcome vnote needs bits 0x400 and 0x8000 plus at least one of the two switches;
        	// bit 0x8000 is then cleared before the row is stored, so 0x8400 becomes 0x400.
        	boolean externalWelcome = false;
            long status = statusFlags;
            if ((status & 0x400L) != 0
            		&& ( (Switches.secondaryFlag == true) ||
                     (Switches.enabledFlag == true) )
            		&& (status & 0x8000L) != 0)
            {
            	externalWelcome = true;
            	statusFlags = ~0x8000L & status;
            }

        	int ret = 0;
            // On success recordId holds the new or reused row id, which saveMimeRows below writes
            // under.
            if (insertVnoteRow(result, initVnoteType, initId) <= 0) {
                DebugLog.logError(28, "VNOTES PROVIDER - Insert Vnotes Failed!");
                result.value = 29;
                return 0;
            }

            if (externalWelcome == true)  // we generate placeholder for welcome text
            {
                String welcomeName = "";
                try {
                    // If no name can be made, the insert fails with result 29.
                    welcomeName = VoicemailService.getInstance().getNextInternalFileName(2L, result);
                    // insertVnoteRow has already written its mime rows with the old name, so this
                    // name reaches only the extra mime row from saveMimeRows.
                    setFileName(welcomeName);
                } catch (ChainedException e1) {
                    e1.printStackTrace();
                    DebugLog.logError(28, "VNOTES PROVIDER - Welcome file name failed!");
                    result.value = 29;
                    return 0;
                }
                // fileSize becomes the length of the returned string, and parseTranscriptFile uses
                // that number as the byte count to read.
                String welcomeText = CM_File.getInstance().createWelcomeText(welcomeName);
                // Type 2 is the only type parseTranscriptFile accepts.
                fileType = 2L;
                fileSize = welcomeText.length();
                
            	if (!parseTranscriptFile(getFileName())) {
            		DebugLog.logError(28, "Parse v2t xml file error. No file_order and summary.");
    	            result.value = 22;
    	            return 0;
            	}

            	ret = saveMimeRows(result);

            	if (ret <= 0) {
            		DebugLog.logError(28, "VNOTES PROVIDER - Insert Vnotes Mime Failed!");
    	            result.value = 29;
    	            return 0;
            	}
            }
        }

        // Reached by both successful paths; the record now counts as loaded and clean, so a later
        // flushIfDirty writes nothing until something marks it dirty.
        result.value = 0;
        
        dirty = false;
        loaded = true;
        return recordId;
    }

    /**
     * Passes the entry's vnote type and id down so insertVnoteRow can look up an existing row by
     * that id for type 524294.
     */
    protected int insertFromEntry(
    			IntHolder result, ValueHolder<Integer> parentId, MessageEntry msgEntry) {
        int newRecordId = insertRecord(
        							result,
        							parentId,
        							msgEntry.getVnoteType(),
        							msgEntry.getRecordId());
        // folderId can differ from the requested folder here when insertRecord found the parent in
        // folder 7.
        if (newRecordId > 0) {
            msgEntry.setFolderId(folderId);
        }
        return newRecordId; 
    }

    /**
     * Writes summary, and status when bit 0x8000 was set, to the vnotes row, then inserts one mime
     * row built from this record's own fields under recordId. When the insert returns 0, the row
     * with the same file type and order is deleted and the insert retried. The return value is
     * insertMime's result, and callers treat anything above 0 as success.
     */
    int saveMimeRows(IntHolder result) {
    	
    	int retval = 0;
   	    
    	Values values = new Values();
    	
    	// fix order for primary and secondary
    	if (((statusFlags & 0x4000L) > 0)) {
    		// Example: status 0x4000 gives 30; otherwise a blank transcriptKind gives 20, "Human"
    		// gives 10 and any other kind gives 20.
    		fileOrder = 30;
    	} else {
    		if (StringUtil.isBlank(transcriptKind)) {
    			fileOrder = 20;
    		} else {
    			// make order different for human (10, first) and machine (20, second) transcriptions
    			fileOrder = (transcriptKind.compareToIgnoreCase("human") == 0)
    						? 10
    								: 20;
    		}
    		
    	}
    	
    	// clear the VTT response flag
    	if ((statusFlags & 0x8000L) > 0) {
            // The status column is written only when this bit was set; otherwise the vnotes update
            // touches txt_summary alone.
            DebugLog.logInfo(49, "vtt before Status 0x%x", statusFlags);
            statusFlags &= ~0x8000L;
            DebugLog.logInfo(49, "vtt after Status 0x%x", statusFlags);
            values.putLong("status", statusFlags);
    	}
    	
    	values.putString("txt_summary", summary);
    	// The row is matched by recordId, which on the transcription path is the parent's id.
    	String whereClause = "_id=" + recordId;
    	if (VnoteHelper.isExternalDirectory( folderId ) == true) {
			VnotesDbUtils.updateVnotes(VoicemailService.getInstance().getExternalDatabase(), false, "vnotes", recordId, values, whereClause);
   		} else {
			VnotesDbUtils.updateVnotes(VoicemailService.getInstance().database, false, "vnotes", recordId, values, whereClause);
   		}

    	// Includes record_id, so the mime row is tied to the row updated just above.
    	Values value = buildMimeValuesWithId();
        if (value == null) {
            result.value = 29;
            return 0;
        }
        if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            retval = VnotesDbUtils.insertMime(VoicemailService.getInstance().getExternalDatabase(), value);
   		} else {
			retval = VnotesDbUtils.insertMime(VoicemailService.getInstance().database, value);
   		}
    	        
        // The where clause names only file type and order; recordId is handed to deleteRecord as a
        // separate argument.
        if (retval == 0) {
        	// replace the mime row with the same file type and order
        	whereClause = "file_type=" + fileType + " AND file_order=" + fileOrder;
        	
	    	if (VnoteHelper.isExternalDirectory( folderId ) == true) {
	            VnotesDbUtils.deleteRecord(VoicemailService.getInstance().getExternalDatabase(),
	            			false, "vnotes_mime", recordId, whereClause);

        		// Both branches end with the retried insert's result, the external one by
        		// returning it at once.
        		return VnotesDbUtils.insertMime(VoicemailService.getInstance().getExternalDatabase(), value);
        		
        	} else {
  				VnotesDbUtils.deleteRecord(VoicemailService.getInstance().database,
	            			false, "vnotes_mime", recordId, whereClause);

        		retval = VnotesDbUtils.insertMime(VoicemailService.getInstance().database, value);
        	}
        }
        return retval;
    }

    /**
     * Inserts the vnotes row with its mime rows, or updates a matching row, then stores the id in
     * recordId and returns it. It returns 0 with result 28 when the main database is missing, 2
     * for a bad folder and 29 when nothing was written. Mime values are built without record_id
     * because the id is only known after the lookup or insert.
     */
    int insertVnoteRow(IntHolder result, int initVnoteType, int initId) {

        if (VoicemailService.getInstance().database == null) {
            result.value = 28;
            return 0;
        }
        if (!isValidFolder(folderId)) {
            result.value = 2;
            return 0;
        }
        
        Values value = buildVnoteValues();
        if (value == null) {
            result.value = 29;
            return 0;
        }
    	        
        // build array of Values for mime fields
        ArrayList<Values> values;
        // One mime row per attachment; with no attachment list, one row from the record's own file
        // fields.
        if (attachments != null) {
            values = new ArrayList<Values>();
            for(Attachment attachment : attachments) {
                values.add(buildAttachmentValues(attachment, false));
            }
        } else {
            // create array with one item
            values = new ArrayList<Values>();
            values.add(buildMimeValues(false));
        }
        // Only an empty attachment list leads here, since the other branch always adds a row.
        if (values.size() == 0) {
            result.value = 29;
            return 0;
        }

        // a record with the same uri (or the given id) is updated instead of inserted
    	int newRecordId = 0;
        // An empty uri skips the lookup, so the row is always inserted as new.
        if (!uri.equalsIgnoreCase("")) {
        	String fields[] = {"_id","uri","status"}; // _id must be first!
        	QueryResult result2 = null;
        	int num;

        	if (VoicemailService.getInstance().database == null ) {
        		result.value = 28;
        		return 0;
        	}
        	
        	// Single quotes are doubled so the uri stays one SQL string literal; O'Brien becomes
        	// 'O''Brien'.
        	String whereClause = "uri=" + "'" + uri.replace("'", "''") + "'"; 

        	// For vnote type 524294 with a non-zero id, the row is found by that id instead of by
        	// uri.
        	if ((initVnoteType == 524294) && (initId != 0)) {
				whereClause = "_id=" +initId;
            }
        	
        	if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            	result2 = VnotesDbUtils.query(VoicemailService.getInstance().getExternalDatabase(),
            			"vnotes", fields, whereClause, null);
            } else {
        		result2 = VnotesDbUtils.query(VoicemailService.getInstance().database,
        				"vnotes", fields, whereClause, null);
            }
        	
            // A null query result leaves newRecordId at 0, which leads to a fresh insert below.
            if (result2 != null) {
        		num = result2.getCount();
        		if (num == 1) {  // only a single match is reused
     				result2.moveToFirst();
    				// Column 0 is _id, which is why the field list must start with it.
    				newRecordId = result2.getInt(0);
    				result2.close();
    				result2 = null;
    				// update existing record
    				if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            			// The same clause as the query is built again, so the update hits the row
            			// that was just found.
            			whereClause = "uri=" + "'" + uri.replace("'", "''") + "'"; 
            			
            			if ((initVnoteType == 524294) && (initId != 0)) {
        					whereClause = "_id=" +initId;
			            }
    					num = VnotesDbUtils.updateVnotes(VoicemailService.getInstance().getExternalDatabase(),
    								false, "vnotes", 0, value, whereClause);
                    } else {
            			whereClause = "uri=" + "'" + uri.replace("'", "''") + "'"; 

            			if ((initVnoteType == 524294) && (initId != 0)) {
        					whereClause = "_id=" +initId;
			            }
    					num = VnotesDbUtils.updateVnotes(VoicemailService.getInstance().database,
    								false, "vnotes", 0, value, whereClause);
                    }
    				// Mime rows are added only when the update changed a row and fileName is
    				// non-empty; each one gets the found id as record_id.
    				if (num > 0) {
    					if (fileName != null){
    					    if (!fileName.equalsIgnoreCase("")){
    					        // insert rows into vnotes_mime
    					        Iterator<Values> it = values.iterator();
    					        while(it.hasNext()){
    	                            Values tempValues =  it.next();
    	                            tempValues.putInteger("record_id", newRecordId);
    	                            if (VnoteHelper.isExternalDirectory( folderId ) == true) {
    					   		        VnotesDbUtils.insertMime(
    					   		        		VoicemailService.getInstance().getExternalDatabase(),
    					   		        		tempValues);
    	                            } else {
    	                            	VnotesDbUtils.insertMime(
    	                            			VoicemailService.getInstance().database,
    					   		        		tempValues);
    	                            }
    					        }
    	                    }
    					}
    				}
        		} else {
         			// Zero or several matches are treated alike: the result is closed and a new
         			// row is inserted below.
         			result2.close();
         			result2 = null;
        		}
        	}
        }

        // new record
        if (newRecordId <= 0) {
            // A null fileName passes no mime list, so only the vnotes row is inserted.
            if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            	newRecordId = VnotesDbUtils.insertVnoteWithMime(VoicemailService.getInstance().getExternalDatabase(),
                    value, 
                    (fileName==null)? null:values);
    		} else {
    			newRecordId = VnotesDbUtils.insertVnoteWithMime(VoicemailService.getInstance().database,
                    value, 
                    (fileName==null)? null:values);
            }
        }
        // Covers both a failed update-or-insert and an insert that returned no id.
        if (newRecordId <= 0) {
        	DebugLog.logError(23, "VNOTES PROVIDER - Insert Vnotes Failed!");
            result.value = 29;
            return 0;
        }
        
        // Later steps such as saveMimeRows write under this id.
        recordId = newRecordId;
        return newRecordId;
    }
    
    /**
     * Maps the record's fields to vnotes columns; the timestamps go in the order of the six slots.
     */
    Values buildVnoteValues () {
        Values value = new Values();

    	// _id is left out when recordId is 0, and written explicitly for a record that already has
    	// an id.
    	if (recordId != 0) {
    		value.putInteger("_id", recordId);
        }

    	value.putInteger("dir_id", folderId);
    	value.putString("sender_name", senderName);
  	    value.putString("sender_mdn", senderMdn);
  		value.putString("sender_email", senderEmail);
  		value.putString("subject", subject);
  		value.putString("recipient_mdns", recipientMdns);
  		value.putString("recipient_emails", recipientEmails);
  	    value.putString("guid", guid);
  	    value.putLong("status", statusFlags);

  	    value.putLong("out_timestamp", timestamps[0]);
  	    value.putLong("sent_timestamp", timestamps[1]);
  	    value.putLong("recv_timestamp", timestamps[2]);
  	    value.putLong("read_timestamp", timestamps[3]);
  	    value.putLong("repl_timestamp", timestamps[4]);
  	    value.putLong("fwd_timestamp", timestamps[5]);

  	    value.putString("previous_sender", previousSender);
  	    value.putString("in_reply_to_guid", inReplyToGuid);
  	    value.putString("in_reply_to_name", inReplyToName);
  	    value.putString("uri", uri);
  	    value.putString("forward_to_guid", forwardToGuid);
  	    value.putString("txt_summary", summary);
  	    value.putInteger("vnote_type", vnoteType);
  	    value.putInteger("perma_save", permaSave);
  	    value.putInteger("importance", importance);
  	    value.putString("importance_note", importanceNote);

        return value;
    }

    Values buildMimeValuesWithId() {
        return buildMimeValues(true);
    }

    /**
     * Callers in this class pass false and attach record_id themselves once the id is known.
     */
    Values buildAttachmentValues(Attachment attachment, boolean addRecordId) {
        Values value = new Values();
        if (addRecordId) {
            value.putInteger("record_id", recordId);
        }
        value.putLong("file_type", attachment.getFileType());
        value.putInteger("file_order", attachment.getFileOrder());
  		value.putString("filename_only", attachment.getFileName());
  		value.putLong("file_size", attachment.getFileSize());
  		value.putLong("duration", attachment.getDuration());
  		value.putInteger("transcribe_rate", attachment.getTranscribeRate());
  		value.putString("mime_guid", attachment.getMimeGuid());
        return value;
    }

    /**
     * Builds the mime row from the record's own file fields, used when there is no attachment list
     * and by saveMimeRows.
     */
    Values buildMimeValues(boolean addRecordId) {
        Values value = new Values();
        if (addRecordId) {
            value.putInteger("record_id", recordId);
        }
        value.putLong("file_type", fileType);
        value.putInteger("file_order", fileOrder);
  		value.putString("filename_only", fileName);
  		value.putLong("file_size", fileSize);
  		value.putLong("duration", duration);
  		value.putInteger("transcribe_rate", transcribeRate);
  		value.putString("mime_guid", mimeGuid);
        return value;
    }

    /**
     * Inserts the fields currently held as a new vnote in the given folder and returns its id, or
     * -1 when the folder is invalid or the insert fails. recordId and uri are cleared so
     * insertVnoteRow skips the uri lookup and always inserts.
     */
    public int createVnote(int folderId, IntHolder result, int initVnoteType) {
        if (!isValidFolder(folderId)) {
            result.value = 2;
            return -1;
        }
        this.folderId = folderId;
        recordId = 0;
        uri = "";

        // The slot stamped depends on the folder just set; folder 2, for example, stamps the sent
        // slot.
        stampTimestamp();

        // The local recordId shadows the field; insertRecord receives 0 as the initial id because
        // the field was just cleared.
        int recordId = this.recordId = insertRecord(result, new ValueHolder<Integer>(0), initVnoteType, this.recordId);
        if (result.value != 0) {
            return -1;
        }
        return recordId;
    }

    public void createFromEntry(int folderId, MessageEntry msgEntry, IntHolder result) {
        if (!isValidFolder(folderId)) {
            result.value = 2;
            return;
        }
        // An entry may carry a record id only for vnote type 524294, where insertVnoteRow updates
        // that row by id.
        if ((msgEntry.getRecordId() != 0) && (msgEntry.getVnoteType() != 524294)) {
            result.value = 4;
            return;
        }

        DebugLog.logDebug(28, "VnoteCreate(): " + "senderEmail = " + msgEntry.getSenderEmail());
        DebugLog.logDebug(28, "VnoteCreate(): " + "senderName = " + msgEntry.getSenderName());

        // This drop returns without touching result, so the caller keeps whatever value it had
        // set.
        if (msgEntry.getSenderEmail().equals("vtt_expiry_notice@v2t.example") &&
            msgEntry.getSenderName().equals(""))
        {
            // Expiry message drop
            DebugLog.logDebug(28, "CreateVnote: Droping a duplicate Expiry message with no Sender name");
            return;
        }

        // The current record is saved before reset and copyFromEntry replace it; a failed save
        // stops the create.
        flushIfDirty(result);
        if (result.value != 0) {
            return;
        }
        reset();
        copyFromEntry(msgEntry);
        // The folder argument overrides the folder copied from the entry.
        this.folderId = folderId;

        stampTimestamp();

        ValueHolder<Integer> parentId = new ValueHolder<Integer>(0);
        this.recordId = insertFromEntry(result, parentId, msgEntry);
        // On the transcription path the entry takes the parent's id; otherwise it takes the id of
        // the inserted row, which is 0 after a failure.
        if (parentId.value.intValue() != 0) {
            msgEntry.setRecordId(parentId.value);
        } else {
            msgEntry.setRecordId(this.recordId);
        }
        // These entry fields are set even when the insert failed, and statusFlags may already hold
        // the parent's bits.
        msgEntry.setStatusFlags(statusFlags);
        // v2t
        if (!StringUtil.isBlank(summary)) {
        	msgEntry.setSummary(summary);
        }
        msgEntry.setMimeGuid(mimeGuid);
        msgEntry.setFileOrder(fileOrder);
        msgEntry.setTranscription(transcription);

        // Only a successful create updates the entry's file type, posts folder 1 vnotes to the
        // outbox and logs the creation.
        if (result.value == 0) {
            if (msgEntry.getFileType() != fileType) {
                msgEntry.setFileType(fileType);
            }
        	if ( folderId == 1 ) {
        		DebugLog.logDebug(28, "CM_ VN-ENT Vnote created in outbox");
        		VoicemailService.getInstance().postVnoteToOutbox();
        	}
            // logging
            TimedEvent.post(new VnoteLogFactory.CreateLog(
                    this.recordId,
                    folderId,
                    msgEntry.getSenderName(),
                    msgEntry.getRecipientMdns(),
                    msgEntry.getRecipientEmails(),
                    msgEntry.getInReplyToGuid()));
        }
    }

    /**
     * @param notify
     * @param result
     */
    void deleteVnote( boolean notify, IntHolder result) {
        // Folder 3 first calls deleteRecord on the main database with the flag true; a non-zero
        // return ends the method without touching result or the held record.
        if (folderId == 3) {
            String deleteClause = "_id=" + recordId;
            if ( VnotesDbUtils.deleteRecord(VoicemailService.getInstance().database, true, "vnotes", recordId, deleteClause) != 0) {
                return;
            }
            deleteRows(recordId, result);
        } else {
            deleteRows(recordId, result);
        }
        // The sync notice and the log read recordId and folderId, so reset has to come after them.
        if (result.value == 0) {
            if (notify) {
            	VoicemailService.getInstance().getSyncManager().syncDeleteStatus(recordId, folderId);
            }
            TimedEvent.post(new VnoteLogFactory.DeleteLog(recordId, notify, result.value));
            reset();
        }
    }

    /**
     * Removes the vnotes row by _id and its mime rows by record_id in the database chosen by
     * folderId. The null check looks only at the main database, and result becomes 0 whatever the
     * two deletes return.
     */
    protected void deleteRows(int recordId, IntHolder result) {
        String deleteClause = null;
        if (VoicemailService.getInstance().database == null )
        {
            result.value = 28;
            return;
        }
        deleteClause = "_id=" + recordId;
        if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            VnotesDbUtils.deleteRecord(VoicemailService.getInstance().getExternalDatabase(), false, "vnotes", recordId, deleteClause);
        } else {
            VnotesDbUtils.deleteRecord(VoicemailService.getInstance().database, false, "vnotes", recordId, deleteClause);
        }
        deleteClause = "record_id=" + recordId;
        if (VnoteHelper.isExternalDirectory( folderId ) == true) {

            VnotesDbUtils.deleteRecord(VoicemailService.getInstance().getExternalDatabase(), false, "vnotes_mime", recordId, deleteClause);
        } else {
            VnotesDbUtils.deleteRecord(VoicemailService.getInstance().database, false, "vnotes_mime", recordId, deleteClause);
        }
        result.value = 0;
    }

    /** Parse V2T transcription file.
     **/
    boolean parseTranscriptFile(String fileName) {
        // only the xml transcription file (type 2) is parsed
		if (fileType != 2L) {
			// The error is logged and false returned before any file is opened.
			DebugLog.logError(28, "VTT file type is not text/xml. File type: " + fileType);
			return false;
		}

		DebugLog.logDebug(49, "xml file name =" + fileName);
		int result = 0;
		
        CM_File cmFile = CM_File.getInstance();
        RandomAccessFileHolder fileHolder = new RandomAccessFileHolder();
		result = cmFile.open(fileName, fileHolder);
        
		// The buffer size comes from the fileSize field, not from the file itself, cast to int.
		int fileSize = (int)getFileSize();
		
        DebugLog.logDebug(49, "file size from VnoteEntry = " +fileSize);
		if (result != 0) {
			DebugLog.logError(49, "can not open file " + fileName);
            return false;
		}
		
 		// A fileSize of 0 gives an empty buffer for the read and the parser.
 		byte[] buf = new byte[fileSize];
		CounterHolder counterHolder = new CounterHolder();
		// The count tells readAll how many bytes to read into the buffer.
		counterHolder.count = fileSize;
		result = cmFile.readAll(fileHolder,
								buf,
								counterHolder);
		if (result != 0) {
			DebugLog.logError(49, "File read error " + fileName);
            cmFile.close(fileHolder);
            return false;
		}
		
		// The parsed response is kept in transcription, which later goes to the entry.
		transcription = XmlResponseParser.parseBytes(buf);
		
		// Sets summary, fileOrder and transcriptNote from the parsed blocks.
		parseTranscript(transcription);
		
		DebugLog.logInfo(49, "transcription type - %s, provider - %s, summary - %s", transcriptKind, transcriptProvider, summary);

		// The provider is appended only when non-blank, after two newlines.
		if (!StringUtil.isBlank(transcriptProvider)) {
			this.transcriptNote += "\n\n" + transcriptProvider;
		}
		
		// The file is closed only on the read-failure path and here, after a successful read.
		cmFile.close(fileHolder);	
		return true;
    }


    /**
     * Copies the held record into the entry; guid, uri, attachments and vnoteType are not copied.
     */
    public void copyToEntry(MessageEntry msgEntry) {
        msgEntry.setStatusFlags(statusFlags);
        msgEntry.setTimestamps(timestamps);
        msgEntry.setDuration(duration);
        msgEntry.setFileType(fileType);
        msgEntry.setFileSize(fileSize);
        msgEntry.setFileName(fileName);
        msgEntry.setRecordId(recordId);
        msgEntry.setSenderName(senderName);
        msgEntry.setSenderMdn(senderMdn);
        msgEntry.setSenderEmail(senderEmail);
        msgEntry.setSubject(subject);
        msgEntry.setRecipientMdns(recipientMdns);
        msgEntry.setRecipientEmails(recipientEmails);
        msgEntry.setFolderId(folderId);
        msgEntry.setPreviousSender(previousSender);
        msgEntry.setInReplyToName(inReplyToName);
        msgEntry.setInReplyToGuid(inReplyToGuid);
        msgEntry.setForwardToGuid(forwardToGuid);
        msgEntry.setSummary(summary);
        msgEntry.setFileOrder(fileOrder);
        msgEntry.setTranscribeRate(transcribeRate);
        msgEntry.setMimeGuid(mimeGuid);
        msgEntry.setTranscription(transcription);
    }

    protected boolean isValidFolder(int folder) {
        // Example: 7 and 100 pass, while 8 through 99 and any negative number fail.
        return (folder >= 0 && folder < 8) || 
        		 (folder >= 100);
    }

    /**
     * Unlike moveVnote, this does not flush first, so unsaved changes are dropped by reset.
     */
    public void loadVnote(int vnoteId, IntHolder result) {
        if (vnoteId == 0) {
            DebugLog.logError(28, " Bad v id");
            result.value = 4;
            return;
        }
        reset();
        queryVnote(vnoteId, result);
    }

    public void queryVnote(int vnoteId, IntHolder result) {
        // Always reads the main database, since reset has cleared folderId and no folder is given.
        loadFromDatabase(vnoteId, VoicemailService.getInstance().database, result);
    }

    /**
     * Joins vnotes and vnotes_mime on _id=record_id, so each result row is one mime row of the
     * vnote and a vnote with no mime rows counts as not found (result 29). The vnote columns are
     * read from the first row, and every row becomes an attachment. On success the record is
     * loaded and clean.
     */
    public void loadFromDatabase(int vnoteId, Database database, IntHolder result) {
        final String tables = "vnotes,vnotes_mime";
        final String fields[] = {"_id", "dir_id", "sender_name",
        						 "sender_mdn", "sender_email", "subject",
        						 "recipient_mdns", "recipient_emails",
        						 "previous_sender", "guid",
        						 "in_reply_to_guid", "in_reply_to_name", "uri",
        						 "status",
        						 "out_timestamp", "sent_timestamp", "recv_timestamp",
        						 "read_timestamp", "repl_timestamp", "fwd_timestamp",
        						 "forward_to_guid",
        						 "txt_summary",
        						 "record_id",
        						 "file_type",
        						 "file_order",
        						 "filename_only",
        						 "file_size",
        						 "duration",
        						 "mime_guid",
        						 "transcribe_rate",
        						 "vnote_type"};
        QueryResult result2 = null;
        
        if (database == null )
        {
            result.value = 28;
            return;
        }
    	
        StringBuilder clause = new StringBuilder();

        clause.append( "_id=" ).append(vnoteId);
        clause.append( " AND _id=record_id");

        // The join gives one row per mime row, each repeating the vnote columns.
        result2 = VnotesDbUtils.query(database, tables, fields, clause.toString(), null);
                
        if (result2 == null) {
            result.value = 29;
            return;
        }
        if (result2.getCount() == 0) {
            result2.close();
            result2 = null;
            result.value = 29;
            return;
        }
        
        result2.moveToFirst();
        recordId = result2.getInt(0);
        folderId = result2.getInt(1);
        senderName = result2.getString(2) == null ? "" :result2.getString(2);
        senderMdn = result2.getString(3) == null ? "" : result2.getString(3);
        senderEmail = result2.getString(4) == null ? "" : result2.getString(4);
        subject = result2.getString(5) == null ? "" : result2.getString(5);
        recipientMdns = result2.getString(6) == null ? "" : result2.getString(6);
        recipientEmails = result2.getString(7) == null ? "" : result2.getString(7);
        previousSender = result2.getString(8) == null ? "" : result2.getString(8);
        guid = result2.getString(9) == null ? "" : result2.getString(9);
        inReplyToGuid = result2.getString(10) == null ? "" : result2.getString(10);
        inReplyToName = result2.getString(11) == null ? "" : result2.getString(11);
        uri = result2.getString(12) == null ? "" : result2.getString(12);

        // Read with getInt, so status bits above the low 32 are not restored.
        statusFlags = result2.getInt(13);
        timestamps[0] = result2.getLong(14);
        timestamps[1] = result2.getLong(15);
        timestamps[2] = result2.getLong(16);
        timestamps[3] = result2.getLong(17);
        timestamps[4] = result2.getLong(18);
        timestamps[5] = result2.getLong(19);
        // Unlike the other strings, these two are not replaced by "" and can hold null.
        forwardToGuid = result2.getString(20);
        summary = result2.getString(21);
        // Column 22, record_id, is selected but not read; the file columns start at 23.
        fileType = result2.getInt(23);
        fileOrder = result2.getInt(24);
        fileName = result2.getString(25) == null ? "" : result2.getString(25);
        fileSize = result2.getInt(26);
        duration = result2.getInt(27);
        String firstMimeGuid = result2.getString(28);
        int firstRate = result2.getInt(29);
        // The first row is always added, whatever its type; later rows are placed by their type.
        attachments = new ArrayList<Attachment>();
        attachments.add(new Attachment(duration, fileType, fileSize, fileName, fileOrder, firstRate, firstMimeGuid));
        while (result2.moveToNext() == true) {
            int type = result2.getInt(23);
            int order = result2.getInt(24);
            String fileName2 = result2.getString(25) == null ? "" : result2.getString(25);
            int size = result2.getInt(26);
            int dur = result2.getInt(27);
            String guid = result2.getString(28);
            int rate = result2.getInt(29);
            // Example: first row type A that is neither primary nor secondary, second row primary
            // type B, gives [B, A], and the file fields end up taken from B; with several primary
            // or secondary rows, the last one wins.
            if (!BaseVnoteHelper.isPrimaryRecord(type) && 
            		!BaseVnoteHelper.isSecondaryRecord(type)) {
                attachments.add(new Attachment(dur, type, size, fileName2, order, rate, guid));
            } else {
                fileType = type;
                fileOrder = order;
                fileName = fileName2;
                fileSize = size;
                duration = dur;                 
                attachments.add(0, new Attachment(duration, type, fileSize, fileName2, order, rate, guid)); // the first element is the primary attachment
            }
        }
        // The cursor goes back to the first row to read vnote_type, which every joined row
        // repeats.
        result2.moveToFirst();
        vnoteType = result2.getInt(30);

        result2.close();
        result2 = null;

        result.value = 0;
        dirty = false;
        loaded = true;
    }

    /**
     * Clears the record for the next create or load; senderEmail, attachments, vttGuid, fileOrder,
     * vnoteType, permaSave and importance keep their values.
     */
    public void reset() {
        statusFlags = 0;
        // A new array, so an array returned earlier by getTimestamps is no longer this record's.
        timestamps = new long[6];
        duration = 0;
        fileType = 0;
        fileSize = 0;
        fileName = "";
        recordId = 0;
        senderName = "";
        senderMdn = "";
        subject = "";
        recipientMdns = "";
        recipientEmails = "";
        folderId = 0;
        previousSender = "";
        guid = "";
        inReplyToGuid = "";
        inReplyToName = "";
        uri = "";
        forwardToGuid = "";
        summary = "";
        transcribeRate = 0;
        mimeGuid = "";

        dirty = false;
        loaded = false;
        transcription = null;
    }

    public void flushIfDirty(IntHolder result) {
    	// A record never loaded or inserted is not written even when dirty, for example after
    	// stampTimestamp following reset; result is then set to 0.
    	if (loaded && dirty) {
    		updateRows(result);
    	} else {
            result.value = 0;
        }
    }

    /**
     * Fills every copied field from the entry, including recordId and folderId; createFromEntry
     * then replaces folderId with its argument.
     */
    public void copyFromEntry(MessageEntry msgEntry) {
    	statusFlags = msgEntry.getStatusFlags();
    	timestamps = msgEntry.getTimestamps();
    	duration = msgEntry.getDuration();
        fileType = msgEntry.getFileType();
        fileSize = msgEntry.getFileSize();
        fileName = msgEntry.getFileName();
        recordId = msgEntry.getRecordId();
        senderName = msgEntry.getSenderName();
    	senderMdn = msgEntry.getSenderMdn();
        senderEmail = msgEntry.getSenderEmail();
        subject = msgEntry.getSubject();
        recipientMdns = msgEntry.getRecipientMdns();
        recipientEmails = msgEntry.getRecipientEmails();
        folderId = msgEntry.getFolderId();
        previousSender = msgEntry.getPreviousSender();
        inReplyToName = msgEntry.getInReplyToName();
        guid = msgEntry.getGuid();
        inReplyToGuid = msgEntry.getInReplyToGuid();
        uri = msgEntry.getUri();
        forwardToGuid = msgEntry.getForwardToGuid();
        // A non-empty VTT guid marks the record with bit 0x20000, which sends insertRecord down
        // the transcription path; an empty one leaves vttGuid as it was.
        if (msgEntry.getVttGuid().length() != 0) {
        	statusFlags |= 0x20000L;
        	vttGuid = msgEntry.getVttGuid();
        }
        summary = msgEntry.getSummary();
        fileOrder = msgEntry.getFileOrder();
        transcribeRate = msgEntry.getTranscribeRate();
        mimeGuid = msgEntry.getMimeGuid();
        transcription = msgEntry.getTranscription();
        attachments =  msgEntry.getAttachments();
        vnoteType = msgEntry.getVnoteType();
        permaSave = msgEntry.getPermaSave();
        importance = msgEntry.getImportance();
        importanceNote = msgEntry.getImportanceNote();
    }

    public void stampTimestamp() {
        // Folders 0 and 1 stamp slot 0, folder 2 slot 1, and folders 3 and 4 slot 2; any other
        // folder changes nothing and leaves dirty as it was.
        if (folderId == 1 || folderId == 0)
        {
        	timestamps[0] = Clock.getCurrentTimeSeconds();
        	dirty = true;
        } else if (folderId == 2)
        {
            timestamps[1] = Clock.getCurrentTimeSeconds();
            dirty = true;
        } else if (folderId == 3 || 	folderId == 4) {
	        timestamps[2] = Clock.getCurrentTimeSeconds();
            dirty = true;
        }
   }

    public void addStatus(long status, IntHolder result) {
        // Without a loaded record this returns without setting result.
        if (!loaded) return;
        // When all requested bits are already set nothing is written; for example status 0x2
        // against flags 0x3 returns at once.
        if (status == (status & statusFlags)) {
            result.value = 0;
            return;
        }

        // Bit 2 requested in folder 3 or 4 stamps the read time only the first time, then either
        // syncs it, with the timestamp cast to int, or pushes the record to the outbox.
        if ((folderId == 3 ||
        	 folderId == 4) &&
        	((status & 2L) == 2L)) {
        	if ((statusFlags & 2L) == 0 ) {
            	timestamps[3] = Clock.getCurrentTimeSeconds();
                if (FeatureFlags.anyFeature)
                {
                	VoicemailService.getInstance().getSyncManager().syncReadStatus(3, recordId, folderId, (int)timestamps[3]);
                } else {
                	VoicemailService.getInstance().postOutboxPush(recordId);
				}
        	}
        }

        // The bits are OR'd in and the vnotes and mime rows are written at once through
        // updateRows.
        statusFlags |= status;
        dirty = true;
        updateRows(result);
    }

    /**
     * Writes the vnotes row by _id, then updates each mime row matched by record_id and file_type.
     * file_order is not part of that key, so mime rows sharing a type are all matched by each
     * update. result is set to 0 whatever the updates return.
     */
    protected void updateRows(IntHolder result) {
        String whereClause = "_id=" + recordId;
        Values value = buildVnoteValues();
        if (value == null) {
            result.value = 29;
            return;
        }
        
        if (VoicemailService.getInstance().database == null) {
            result.value = 28;
            return;
        }
        if (!isValidFolder(folderId)) {
            result.value = 2;
            return;
        }
        
        if (VnoteHelper.isExternalDirectory( folderId ) == true) {
        	VnotesDbUtils.updateVnotes(VoicemailService.getInstance().getExternalDatabase(), false, "vnotes", recordId, value, whereClause);
        } else {
        	VnotesDbUtils.updateVnotes(VoicemailService.getInstance().database, false, "vnotes", recordId, value, whereClause);
        }
        
        ArrayList<Values> values;
        // build array of Values for mime fields
        if (attachments != null) {
            values = new ArrayList<Values>();
            for(Attachment attachment : attachments) {
                values.add(buildAttachmentValues(attachment, false));
            }
        } else {
            // create array with one item
            values = new ArrayList<Values>();
            values.add(buildMimeValues(false));
        }

        value = buildMimeValuesWithId();
        // update mime records
        for (Values tempValues : values) {        	
        	// The key comes from each row's own file_type value.
        	whereClause = "record_id = " + recordId + " AND file_type = " + tempValues.getLong("file_type");
        	if (VnoteHelper.isExternalDirectory( folderId ) == true) {
            	VnotesDbUtils.updateVnotes(VoicemailService.getInstance().getExternalDatabase(), false, "vnotes_mime", recordId, tempValues, whereClause);
            } else {
            	VnotesDbUtils.updateVnotes(VoicemailService.getInstance().database, false, "vnotes_mime", recordId, tempValues, whereClause);
            }
        }
        result.value = 0;
        dirty = false;
        loaded = true;
    }

    protected  void parseTranscript(XmlResponseParser.XmlResponse xmlBlock) {
		// These fields are cleared first, so a response without blocks or messages leaves them
		// empty.
		summary = "";
		fileOrder = 0;
		transcriptKind = "";
		transcriptProvider = "";
		transcriptNote = "";
		
		if (xmlBlock.blocks != null) {
			XmlResponseParser.Transcription trn = XmlResponseParser.firstBlock(xmlBlock);
			XmlResponseParser.TranscriptionMessage tr = null;

			// select the highest confidence transcription
			if (trn != null) {
				// Only the first block is looked at, and within it the most confident message is
				// chosen.
				tr = XmlResponseParser.selectHighestConfidence(trn.messages);
			}
			if (tr != null) {
				// The same text becomes both the summary written to txt_summary and the note that
				// parseTranscriptFile may extend.
				summary = transcriptNote = tr.text;			
			}
		}
     }

    /**
    *  Attachment used for quick access to Mime data after load or create VnoteEntry
    */
   public class Attachment {

       private String fileName;
       private long fileType;
       private long fileSize;
       private long duration;
       private int fileOrder;
       private int transcribeRate;
       private String mimeGuid;

       
       /**
        * The short form gives order 0, rate 0 and an empty mime guid.
        */
       public Attachment(long duration, long fileType, long fileSize, String fileName) {
           this(duration, fileType, fileSize, fileName, 0, 0, "");
       }

       public long getDuration() {
           return duration;
       }
       public String getFileName() {
           return fileName;
       }
       public int getFileOrder() {
           return fileOrder;
       }
       public long getFileSize() {
           return fileSize;
       }
       public long getFileType() {
           return fileType;
       }
       public String getMimeGuid() {
           return mimeGuid;
       }
       public int getTranscribeRate() {
           return transcribeRate;
       }

       /**
        * Holds one mime row's values as loaded or copied; loadFromDatabase and
        * buildAttachmentValues use these fields one for one.
        */
       public Attachment(long duration, long fileType, long fileSize, String fileName,int order, int rate, String mimeGuid) {
           this.duration = duration;
           this.fileType = fileType;
           this.fileSize = fileSize;
           this.fileName = fileName;
           this.fileOrder = order;
           this.transcribeRate = rate;
           this.mimeGuid = mimeGuid;
       }

   }
}
