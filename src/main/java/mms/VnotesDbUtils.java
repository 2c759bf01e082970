/*
 * Keeps two reference-counted SQLite handles, slot 0 opened from a plain file name and slot 1 from
 * a file under the external path, and runs the note, attachment, change-history, folder and
 * blocked-number reads and writes against them. The first openDb of a slot creates or upgrades the
 * schema, and every getDb or openDb must be paired with releaseDatabase, which closes the handle
 * when its count reaches zero. Writers that keep history take the table's lock, do the row change
 * and an insert into changes in one transaction, and only after commit hand the change to
 * WorkMessageHandler. Deletes either remove rows and attachment files, or rewrite is_deleted,
 * dir_id and fwd_timestamp following the folder rules in normalizeDirectory and markDeleted.
 */
package mms;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;

import attachment.BaseAttachment;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.integration.file.CM_File;
import com.dallenia.common.app.AppApplication;

import app.config4.ConfigManager;
import app.db.Database;
import app.db.QueryResult;
import app.db.Values;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.permission.ProviderUris;
import app.permission.WorkMessageHandler;
import device.ValueHolder;

import folders.FolderIdProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;

@SuppressWarnings( "unused" )
public class VnotesDbUtils implements BaseColumns
{
	/**
	 * Plain field holder whose names follow the columns of the changes table (operation, record
	 * id, old and new folder and status, guid, old and new rate), plus fields named after vnotes
	 * and vnotes_mime columns.
	 */
	public static class ChangeRecord
	{
		public long   id;
		public String operation;
		public int    recordId;
		public int    oldDirId;
		public int    oldStatus;
		public int    newDirId;
		public int    newStatus;
		public String guid;
		public int    oldRate;
		public int    newRate;
		public int    fileType;
		public int    duration;
		public String name;
		public int    isDeleted;
		public int    vnoteType;
	}

	public static class ChangeInfo
	{
		public int    count;
		public long   recordId;
		public long   timestamp;
		public Object value;
	}

	/**
	 * One cached handle per database file. db stays null while closed, refCount counts openDb
	 * calls not yet matched by releaseDatabase, and error keeps the text of the last failed open
	 * for getDbError.
	 */
	private static class DbSlot
	{
		DbSlot( String fileName, boolean external )
		{
			this.fileName = fileName;
			this.external = external;
		}

		/**
		 * Decides in openDb whether fileName is joined to the external path; openDb also copies it
		 * into db.ready, which decides how deleteMimeFiles resolves attachment paths.
		 */
		boolean  external;
		public   String fileName;
		public   Database db        = null;
		public   int      refCount = 0;
		String   error   = null;
	}

	/**
	 * Indexed by dbType: 0 is the internal file, 1 the external one. Any other dbType throws
	 * ArrayIndexOutOfBoundsException in openDb, releaseDatabase and getDbError.
	 */
	private static DbSlot[] dbSlots =
			{
					new DbSlot( "vnotes_db", false ),
					new DbSlot( "vnotes_db_ex", true )
			};

	/**
	 * Gives back one reference taken by openDb. When the last one goes, the handle is closed and
	 * the slot cleared, so the next openDb opens the file again and reruns the version and table
	 * checks. It synchronizes on the same slot object as openDb, so a close cannot interleave with
	 * another thread picking up the cached handle.
	 */
	public static void releaseDatabase( int dbType, Database db )
	{
		// A null db is a failed openDb, which took no count; callers release it in finally all the same.
		if ( db == null )
		{
			return;
		}
		synchronized ( dbSlots[dbType] )
		{
			DebugLog.assertCondition( dbSlots[dbType].refCount > 0 );
			if ( --dbSlots[dbType].refCount == 0 )
			{
				dbSlots[dbType].db.close();
				dbSlots[dbType].db = null;
			}
		}
	}

	/**
	 * Same as safeQuery with no GROUP BY: a failing query, or a null db, gives null instead of an
	 * exception.
	 */
	public static QueryResult query( Database db, String tablename, String[] projection, String where, String order )
	{
		return safeQuery( db, tablename, projection, where, order, null );
	}

	/**
	 * Delete with the normal (not trash) soft-delete rule; see deleteRecordWithFlag.
	 */
	public static int deleteRecord( Database db, boolean updateChanges, String tableName, int recordId, String whereClause )
	{
		return deleteRecordWithFlag( db, updateChanges, tableName, recordId, whereClause, false );
	}

	/**
	 * Deletes from one of three tables. Only vnotes rows with updateChanges set and a positive,
	 * existing recordId are soft-deleted: markDeleted, or markTrashed when trashFolder is set,
	 * rewrites is_deleted and dir_id, and a "delete" row goes into changes. Every other case
	 * removes the matching rows outright. Returns the rows removed, 1 for a soft delete, and 0 for
	 * an unknown table or any exception.
	 */
	public static int deleteRecordWithFlag( Database db, boolean updateChanges, String tableName, int recordId, String whereClause, boolean trashFolder )
	{
		// Filled by loadVnoteState with the note's current folder and status; both go into the
		// change row and the queued notification.
		ValueHolder<Integer> dirId = new ValueHolder<Integer>( 0 );
		ValueHolder<Integer> status = new ValueHolder<Integer>( 0 );

		try
		{
			String dbTableName;

			// Make sure they are tracking Changes Only for specific Tables
			if ( tableName.equals( "vnotes" ) )
			{
				dbTableName = "vnotes";
				if ( updateChanges )
				{
					// A non-positive id cannot be looked up, so the call falls back to a hard
					// delete on whereClause instead of failing.
					if ( recordId <= 0 )
					{
						DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", recordId );
						updateChanges = false;
					}
					else if ( !loadVnoteState( db, recordId, dirId, status ) )
					{
						// The note does not exist, so there is no state to record; the hard delete
						// on whereClause still runs.
						updateChanges = false;
					}
				}
			}
			else if ( tableName.equals( "vnotes_mime" ) )
			{
				dbTableName = "vnotes_mime";
				// Attachment and change rows never produce history entries of their own.
				updateChanges = false;
			}
			else if ( tableName.equals( "changes" ) )
			{
				dbTableName = "changes";
				updateChanges = false;
			}
			else
			{
				DebugLog.logError( 4, "VnotesDB Delete, Invalid Table %s", tableName );
				return 0;
			}

			boolean success = true;

			ValueHolder<Integer> count = new ValueHolder<Integer>( 0 );

			// Stays -1 unless the change row is written; it is only read when success is still
			// true.
			long changeId = -1;

			// locks[0] guards the vnotes and changes writes; markDeleted takes the same monitor
			// again, which works because Java monitors are reentrant.
			synchronized ( db.locks[0] )
			{
				db.beginTransaction();
				try
				{
					if ( !updateChanges )
					{
						if ( tableName.equals( "vnotes_mime" ) )
						{
							// For vnotes_mime the rows are picked by recordId and the optional
							// whereClause, and their files go before the rows.
							count.value = deleteMimeFiles( db, recordId, whereClause );
						}
						else
						{
							count.value = db.deleteRows( dbTableName, whereClause );
						}

						// delete file from vnotes record table
						if ( tableName.equals( "vnotes" ) )
						{
							// A hard-deleted note also loses every attachment row of recordId;
							// those row deletes join this transaction, while the file deletions
							// cannot be undone by a rollback.
							deleteMimeFiles( db, recordId, null );
						}
					}
					else if ( trashFolder ? !markTrashed( db, dirId, Integer.toString( recordId ), count ) : !markDeleted( db, dirId, Integer.toString( recordId ), count ) )
					{
						DebugLog.logError( 4, "Set Delete Field Failed for RecId %d", recordId );
						success = false;
						db.rollbackTransaction();
					}
					else
					{
						// A soft delete always concerns the single recordId, so the reported count
						// is 1 whatever the update returned.
						count.value = 1;
					}

					// Add change history
					if ( updateChanges && success )
					{
						// A delete has no target folder or status, so the new fields are 0; the
						// old folder and status come from loadVnoteState.
						changeId = insertChange( db, "delete", recordId, dirId.value, status.value, 0, 0, null, 0, 0 );
						if ( changeId <= 0 )
						{
							DebugLog.logError( 4, "Changes INSERT Failed" );
							success = false;
							db.rollbackTransaction();
						}
					}
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "Delete Exception %s", e.toString() );
					success = false;
					db.rollbackTransaction();
				}
				// Every failing branch has already rolled back, so only the success case closes
				// the transaction here.
				if ( success )
				{
					db.commitTransaction();
				}
			}
			if ( updateChanges && success )
			{
				// Posted after the lock is released and only once the transaction is committed, so
				// the queue never sees a change that was rolled back.
				WorkMessageHandler.getInstance().enqueueChanged( changeId, "delete", recordId, dirId.value,
						status.value, 0, 0 );
			}

			return count.value;

		}
		catch ( Exception e )
		{
			// Catches failures outside the transaction, such as a null tableName or db.
			DebugLog.logError( 4, "Delete Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * Applies the delete rule of the first note's folder (dirId) to every id in recId and returns
	 * true when at least one row changed, with the row total in count. The target comes from
	 * normalizeDirectory: from folder 3 the ids that fit in folder 6 move there with is_deleted 0;
	 * from 6 they stay with is_deleted 2; from a folder that normalizeDirectory leaves unchanged
	 * they stay with is_deleted 1 and fwd_timestamp set to now.
	 */
	private static boolean markDeleted( Database db, ValueHolder<Integer> dirId, String recId, ValueHolder<Integer> count )
	{
		int old_dir = dirId.value;
		synchronized ( db.locks[0] )
		{
			// Items deleted from folder 3 go to folder 6, so only what fits there is kept
			if ( old_dir == 3 )
			{
				// Folder 6 has a size limit; only the leading ids that still fit are moved, and
				// nothing at all when it is full.
				recId = trimIdList( db, 6, recId );
				if ( recId == null )
				{
					return false;
				}
			}

			ValueHolder<Integer> isDeleted = new ValueHolder<Integer>( 0 );
			normalizeDirectory( dirId, isDeleted );
			// A note that stays in its folder (outbox, sent, saved, custom) is marked deleted there,
			// as emptyFolder marks it.
			if ( dirId.value == old_dir && isDeleted.value == 0 )
			{
				isDeleted.value = 1;
			}

			// Passing old_dir lets updateDeleteState skip writing dir_id when the folder does not
			// change.
			count.value = updateDeleteState( db, old_dir, dirId.value, isDeleted.value, recId );
			return count.value > 0;
		}
	}

	/**
	 * Sets is_deleted to 2 on every listed id in place: the same folder is passed twice, so dir_id
	 * is left alone, and fwd_timestamp is untouched because only states 0 and 1 change it.
	 */
	private static boolean markTrashed( Database db, ValueHolder<Integer> dirId, String recId, ValueHolder<Integer> count )
	{
		count.value = updateDeleteState( db, dirId.value, dirId.value, 2, recId );
		return count.value > 0;
	}

	/**
	 * Moves the listed ids into folder 3 with is_deleted 0 and fwd_timestamp 0, after trimming the
	 * list to the room left in folder 3. The update matches by id only, so listed ids that are not
	 * in folder 6 are moved as well. Returns the rows updated, or 0 when folder 3 has no room.
	 */
	public static int restoreVnotes( Database db, String idList )
	{
		ValueHolder<Integer> count = new ValueHolder<Integer>( 0 );
		String ids = trimIdList( db, 3, idList );
		if ( ids == null )
		{
			return 0;
		}
		Integer restored = updateDeleteState( db, 6, 3, 0, ids );
		count.value = restored;
		return restored;
	}

	/**
	 * Every vnotes row of the internal file (slot 0), in no set order.
	 */
	public static List<VnoteHelper.VnoteRecord> getInternalVnotes()
	{
		return getVnotesInternal( 0, null, null );
	}

	public static List<VnoteHelper.VnoteRecord> getInternalVnotesWhere( String where )
	{
		return getVnotesInternal( 0, where, null );
	}

	/**
	 * Every vnotes row of the external file (slot 1).
	 */
	public static List<VnoteHelper.VnoteRecord> getExternalVnotes()
	{
		return getVnotesInternal( 1, null, null );
	}

	/**
	 * Reads slot 0 only.
	 */
	public static List<VnoteHelper.VnoteRecord> getVnotesWhere( String where, String order )
	{
		return getVnotesQuery( where, order, null );
	}

	public static List<VnoteHelper.VnoteRecord> getVnotesQuery( String where, String order, String groupBy )
	{
		return queryVnotes( 0, where, order, groupBy );
	}

	private static List<VnoteHelper.VnoteRecord> getVnotesInternal( int dbType, String where, String order )
	{
		return queryVnotes( dbType, where, order, null );
	}

	/**
	 * Opens the slot, turns each matching row into a VnoteRecord through VnoteHelper.loadRecord,
	 * and releases the slot in finally. A failed open makes safeQuery return null, so the caller
	 * gets an empty list rather than an exception; an exception in the middle of the read returns
	 * the rows gathered up to that point.
	 */
	private static List<VnoteHelper.VnoteRecord> queryVnotes( int dbType, String where, String order, String groupBy )
	{
		ArrayList<VnoteHelper.VnoteRecord> vnotes = new ArrayList<VnoteHelper.VnoteRecord>();
		Database db = getDb( dbType );
		try
		{
			QueryResult result = safeQuery( db, "vnotes", null, where, order, groupBy );

			if ( result == null )
			{
				return vnotes;
			}

			if ( result.getCount() == 0 )
			{
				result.close();
				return vnotes;
			}

			while ( result.moveToNext() )
			{
				VnoteHelper.VnoteRecord record = new VnoteHelper.VnoteRecord();
				VnoteHelper.loadRecord( result.cursor, record );
				vnotes.add( record );
			}
			result.close();
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "getAllInternalVnoteEntryData dbType %dException %s", dbType, e.getMessage() );
		}
		finally
		{
			releaseDatabase( dbType, db );
		}

		return vnotes;
	}

	/**
	 * Deletes the files behind the vnotes_mime rows of recordId (narrowed by whereClause when
	 * given), then the rows, and returns the row count. On the external file (db.ready) each name
	 * is resolved under the SD-card path and always deleted. On the internal file the stored name
	 * is used as the path and the file is kept while another note's row still names it; deleted
	 * names starting with "VN-" are passed to VoicemailService.registerFileName. An exception
	 * before the row delete leaves the rows in place and returns 0.
	 */
	private static int deleteMimeFiles( Database db, int recordId, String whereClause )
	{
		QueryResult result = null;
		int count = 0;
		String  where;

		try
		{
			String[] projection =
					{
							"record_id",
							"filename_only",
					};

			where = "record_id = " + recordId  + ( whereClause == null ? "" : " AND " + whereClause );

			result = db.query( "vnotes_mime", where, projection, null );

			if ( result == null )
			{
				return 0;
			}
			if ( result.getCount() == 0 )
			{
				result.close();
				return 0;
			}

			// The loop runs getCount() times from the first row, and the moveToNext at the end of
			// each pass keeps the cursor in step with i.
			result.moveToFirst();

			for ( int i = 0; i < result.getCount(); i++ )
			{
				String filename = result.getString( 1 );
				String fileToDelete;

				if ( db.ready )
				{
					fileToDelete = VnoteHelper.getSdCardSmvvmPath() + File.separator + filename;
					DebugLog.logDebug( 4, "Deleteting Mime File " + fileToDelete );
					CM_File.getInstance().delete( fileToDelete );
				}
				else
				{
					fileToDelete = filename;
					if ( !isMimeFileInUse( db, filename, recordId ) )
					{
						DebugLog.logDebug( 4, "Deleteting Mime File " + fileToDelete );
						CM_File.getInstance().delete( fileToDelete );
						if ( filename.startsWith( "VN-" ) )
						{
							VoicemailService.getInstance().registerFileName( filename );
						}
					}
				}
				result.moveToNext();
			}
			// Closed before deleteRows, and set to null so the catch block does not close it a
			// second time.
			result.close();
			result = null;

			count = db.deleteRows( "vnotes_mime", where );

			DebugLog.logDebug( 4, "DeleteVnotesMimes VnotesId = " + recordId + " Count = " + count );

		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "DeleteVnotesMimes Exception %s", e.toString() );
			if ( result != null )
			{
				result.close();
			}
		}

		return count;
	}

	/**
	 * Hard-deletes matching vnotes rows on slot 0 without touching attachments, their files or the
	 * changes table.
	 */
	public static void deleteVnotesWhere( String whereClause )
	{
		Database db = getDb( 0 );
		if ( db != null )
		{
			db.deleteRows( "vnotes", whereClause );
		}
	}

	/**
	 * Deletes custom_folders rows by id: for [4, 9] the clause becomes folder_id IN ('4','9').
	 * Returns false only when deleteRows throws.
	 */
	public static boolean deleteFolders( Database db, int[] foldersToDelete )
	{
		String formattedList = "(";
		for ( int i = 0; i < foldersToDelete.length; i++ )
		{
			formattedList = formattedList.concat( "'" ).concat( Integer.toString( foldersToDelete[i] ) ).concat( "'" );
			if ( i != foldersToDelete.length - 1 )
			{
				formattedList = formattedList.concat( "," );
			}
		}

		formattedList = formattedList.concat( ")" );

		String whereClause = "folder_id IN " + formattedList;

		try
		{
			int numDeleted = db.deleteRows( "custom_folders", whereClause );
			DebugLog.logInfo( 4, "DeleteType - Deleted " + numDeleted + " Records..." );
			return true;
		}
		catch ( Exception e )
		{
			DebugLog.logWarn( 4, "WriteItem Exception : " + e.toString() );
			return false;
		}
	}

	/**
	 * Inserts a copy of values into custom_folders in its own transaction and returns the new row
	 * id as an int, or -1 when the insert throws.
	 */
	public static int insertFolder( Database db, Values values )
	{
		try
		{
			Values vs = values != null ? new Values( values ) : new Values();
			synchronized ( db.locks[0] )
			{
				long recordId = -1;
				boolean success = false;
				db.beginTransaction();
				try
				{
					recordId = db.insert( "custom_folders", vs );

					if ( recordId <= 0 )
					{
						DebugLog.logError( 4, "Folder item INSERT Failed" );
					}
					success = true;
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "InsertFolderItem Exception %s", e.toString() );
					db.rollbackTransaction();
				}
				if ( success )
				{
					db.commitTransaction();
				}
				return (int)recordId;
			}
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "InsertFolderItem Exception %s", e.toString() );
			return -1;
		}
	}

	/**
	 * Where fragment that drops rows whose sender_name is one of four fixed names. LIKE without
	 * wildcards acts as an equality test that SQLite matches case-insensitively for ASCII letters,
	 * and rows with a NULL sender_name are dropped too, since NOT LIKE on NULL is not true.
	 */
	public static String getExcludeIntroClause()
	{
		return "sender_name NOT LIKE 'Getting Started' AND sender_name NOT LIKE 'Primeros pasos' AND sender_name NOT LIKE 'Message from Stripes' AND sender_name NOT LIKE 'Mensaje de Stripes'";
	}

	/**
	 * Asks the content provider at ProviderUris.vnotesExternal, not a Database slot, whether any
	 * row in dirId has is_deleted 0 and perma_save 1 and is not from the four fixed senders.
	 */
	public static boolean hasPermaSavedInFolder( int dirId )
	{
		String[] projection = { "dir_id", "is_deleted", "perma_save" };
		String selection = "dir_id=" + dirId + " AND is_deleted=0 AND perma_save=1 AND " + getExcludeIntroClause();
		Cursor cursor = AppApplication.getAppContext().getContentResolver().query
				(
						ProviderUris.vnotesExternal,
						projection,
						selection,
						null,
						null
				);

		if ( cursor == null ) return false;
		if ( cursor.getCount() == 0 )
		{
			cursor.close();
			return false;
		}
		cursor.close();

		return true;
	}

	/**
	 * Subjects from slot 0 and then slot 1 in one array; duplicates are kept, and a slot that
	 * fails to open adds nothing.
	 */
	public static JSONArray getAllSubjects()
	{
		JSONArray jsonSubjects = new JSONArray();

		collectSubjects( 0, jsonSubjects );

		collectSubjects( 1, jsonSubjects );

		return jsonSubjects;
	}

	private static void collectSubjects( int dbType, JSONArray jsonSubjects )
	{
		Database db = getDb( dbType );

		try
		{
			String[] projection =
					{
					      "subject"
					    };

			// NULLIF turns '' into NULL, so empty subjects are dropped along with NULL ones.
			String where = "subject IS NOT NULL AND NULLIF(subject, '') IS NOT NULL";

			QueryResult vnotes = query( db, "vnotes", projection, where, null );
			if ( vnotes == null )
			{
				return;
			}

			if ( vnotes.getCount() == 0 )
			{
				vnotes.close();
				return;
			}

			while ( vnotes.moveToNext() )
			{
				String subject = vnotes.getString( vnotes.getColumnIndex( "subject" ) );
				jsonSubjects.put( subject );
			}

			vnotes.close();

		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "getAllObjectIds Exception %s", e.getMessage() );
		}
		finally
		{
			releaseDatabase( dbType, db );
		}
	}

	/**
	 * Lists every custom folder in table order as id and name pairs. The caller owns db, so no
	 * slot is released here.
	 */
	public static ArrayList<FolderIdProvider> getCustomFolders( Database db )
	{
		QueryResult result = db.query( "custom_folders", "", new String[]{ "folder_id", "folder_name" }, null );
		ArrayList<FolderIdProvider> customFolders = new ArrayList<FolderIdProvider>();
		if ( result == null )
		{
			DebugLog.logWarn( 4, "GetCustomFolders DB Cursor Error : " );
			return customFolders;
		}

		while ( result.moveToNext() )
		{
			int id = result.getInt( 0 );
			String name = result.getString( 1 );
			customFolders.add( new FolderIdProvider( id, name ) );
		}
		result.close();
		return customFolders;
	}

	/**
	 * Counting query for trimIdList. In folder 6 every row whose is_deleted is not 2 counts, in
	 * other folders only rows with is_deleted 0, and rows from the four fixed senders never count.
	 * The caller must close the result.
	 */
	private static QueryResult getVnoteIds( Database db, int dirId, String order )
	{
		String[] projection =
				{
				   "_id",
				};

		String where = null;

		String excludeIntro = getExcludeIntroClause();

		if ( dirId == 6 )
		{
			 where = new String( "dir_id=" + dirId + " AND is_deleted!=2 AND " + excludeIntro );
		}
		else
		{
			where = new String( "dir_id=" + dirId + " AND is_deleted=0 AND " + excludeIntro );
		}

		QueryResult vnotes = db.query( "vnotes", where, projection, order );

		return vnotes;
	}

	/**
	 * Maps a folder to the place its deleted notes go, checked in this order: 3, or any folder
	 * isSpecialVnote accepts, becomes 6; 6 stays where it is and isDeleted becomes 2; 7 becomes 6;
	 * every other folder is left unchanged. isDeleted is written only in the 6 case, so each
	 * caller chooses its default.
	 */
	private static void normalizeDirectory( ValueHolder<Integer> dirId, ValueHolder<Integer> isDeleted )
	{
		if ( dirId.value == 3 || VnoteHelper.isSpecialVnote( dirId.value ) )
		{
			dirId.value = 6;
		}
		else if ( dirId.value == 6 )
		{
			isDeleted.value = 2;
		}
		else if ( dirId.value == 7 )
		{
			dirId.value = 6;
		}
	}

	/**
	 * Sets is_deleted 2 on one note in its current folder and records a "delete_moved" change
	 * whose new_dir_id is newDirId. When the stored folder differs from oldDirId, or the note is
	 * missing and oldDirId is not 0, nothing is written and 0 is returned. Returns 1 after a
	 * committed change.
	 */
	public static int markMoved( Database db, int recordId, int oldDirId, int newDirId )
	{
		ValueHolder<Integer> dirId = new ValueHolder<Integer>( 0 );
		ValueHolder<Integer> status = new ValueHolder<Integer>( 0 );

		try
		{
			if ( recordId <= 0 )
			{
				DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", recordId );
			}
			else
			{
				loadVnoteState( db, recordId, dirId, status );
				if ( dirId.value != oldDirId )
				{
					return 0;
				}
			}

			boolean success = true;

			ValueHolder<Integer> count = new ValueHolder<Integer>( 0 );

			long changeId = -1;

			synchronized ( db.locks[0] )
			{
				db.beginTransaction();
				try
				{
					if ( !markTrashed( db, dirId, Integer.toString( recordId ), count ) )
					{
						DebugLog.logError( 4, "Set Delete Field Failed for RecId %d", recordId );
						success = false;
						db.rollbackTransaction();
					}
					else
					{
						count.value = 1;
					}

					// Add change history
					if ( success )
					{
						// The new status is 0 here; status.value is the old status read before the
						// change.
						changeId = insertChange( db, "delete_moved", recordId, dirId.value, status.value, newDirId, 0, null, 0, 0 );
						if ( changeId <= 0 )
						{
							DebugLog.logError( 4, "Changes INSERT Failed" );
							success = false;
							db.rollbackTransaction();
						}
					}
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "Delete Exception %s", e.toString() );
					success = false;
					db.rollbackTransaction();
				}
				if ( success )
				{
					db.commitTransaction();
				}
			}
			if ( success )
			{
				WorkMessageHandler.getInstance().enqueueChanged( changeId, "delete_moved", recordId, dirId.value,
						status.value, newDirId, 0 );
			}

			return count.value;

		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "Delete Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * True when any vnotes_mime row with exactly this file name belongs to a record other than
	 * recordId. Quotes are doubled so a name such as o'k.amr stays a single SQL string literal.
	 * Errors and empty results give false, which lets deleteMimeFiles delete the file.
	 */
	private static boolean isMimeFileInUse( Database db, String filename, int recordId )
	{
		QueryResult result = null;

		try
		{
			String[] projection =
					{
							"record_id",
							"filename_only",
					};

			String whereClause = "filename_only = '" + ( filename == null ? null : filename.replace( "'", "''" ) ) + "'";

			result = db.query( "vnotes_mime", whereClause, projection, null );

			if ( result == null )
			{
				return false;
			}
			if ( result.getCount() == 0 )
			{
				result.close();
				return false;
			}

			result.moveToFirst();

			for ( int i = 0; i < result.getCount(); i++ )
			{
				int mimeRecordId = result.getInt( 0 );
				if ( mimeRecordId != recordId )
				{
					result.close();
					return true;
				}
				result.moveToNext();
			}
			result.close();

		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "FileInUseByOtherVnotes Exception %s", e.toString() );
			if ( result != null )
			{
				result.close();
			}
		}

		return false;
	}

	/**
	 * Hard-deletes one note: its attachment files and rows first, then the vnotes row, with both
	 * row deletes in one transaction. No changes row or notification is produced.
	 */
	public static void deleteVnoteRecord( Database db, int recordId )
	{
		boolean success;
		synchronized ( db.locks[0] )
		{
			db.beginTransaction();
			try
			{
				deleteMimeFiles( db, recordId, null );

				int rowsDeleted = db.deleteRows( "vnotes", _ID + "=" + recordId );
				DebugLog.logDebug( 4, "DeleteVnotesRecord with VnoteId = " + recordId + " Count = " + rowsDeleted );
				success = true;
			}
			catch ( Exception e )
			{
				DebugLog.logError( 4, "DeleteVnotesRecord Exception %s", e.toString() );
				success = false;
			}
		}
		if ( success )
		{
			db.commitTransaction();
		}
		else
		{
			db.rollbackTransaction();
			DebugLog.logError( 4, "DeleteVnotesRecord failed." );
		}
	}

	/**
	 * Writes status on the note and, when undelete is set, also sets is_deleted back to 0; dir_id
	 * and fwd_timestamp are left as they are. True when a row with that id exists.
	 */
	public static boolean updateDeletedItem( Database db, int vnoteId, boolean undelete, long status )
	{
		int rowsUpdated;
		try
		{
			String where = "_id=" + vnoteId;
			Values values = new Values();
			if ( undelete )
			{
				values.putInteger( "is_deleted", 0 );
			}
			values.putLong( "status", status );
			rowsUpdated = db.update( "vnotes", values, where );
			DebugLog.logDebug( 4, "updateDeletedItem with VnoteId = " + vnoteId + " Count = " + rowsUpdated + " status: " + status );
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "SetVnotesDeleteField Exception %s", e.toString() );
			return false;
		}
		return rowsUpdated > 0;
	}

	/**
	 * -1 is the value the change-writing paths keep when no change row was written, so it is
	 * logged instead of being used in a delete.
	 */
	public static void deleteChangesRecord( Database db, long recordId )
	{
		try
		{
			if ( recordId != -1 )
			{
				int rowsDeleted = db.deleteRows( "changes", "_id=" + recordId );
				DebugLog.logDebug( 4, "DeleteChangesRecord with Count = " + rowsDeleted + " RecordId " + recordId );
				return;
			}
			DebugLog.logError( 4, "DeleteChangesRecord called with RecordId " + recordId );
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "DeleteChangesRecord Exception %s", e.toString() );
		}
	}

	/**
	 * Sets is_deleted to 1 on every matching row without folder moves, fwd_timestamp, a
	 * transaction or a changes row. One "delete_bulk" notice with zero ids is queued, even when no
	 * rows matched.
	 */
	public static int softDeleteVnotes( Database db, String whereClause )
	{
		try
		{
			Values values = new Values();

			values.putInteger( "is_deleted", 1 );

			int rowsDeleted = db.update( "vnotes", values, whereClause );
			DebugLog.logDebug( 4, "DeleteBulkList with WhereClause = " + whereClause + " Count = " + rowsDeleted );

			// Zero ids tell the queue that many notes changed at once rather than naming one.
			WorkMessageHandler.getInstance().enqueueChanged( 0L, "delete_bulk", 0, 0, 0, 0, 0 );

			return rowsDeleted;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "DeleteBulkList Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * Soft-deletes a comma-separated id list using the rule of the first id's folder, so every id
	 * is treated as if it were in that folder. For "12,15" with note 12 in a folder that
	 * normalizeDirectory leaves unchanged, both get is_deleted 1. An empty list, a missing first
	 * note or a non-numeric token returns 0. No changes row is written, only a "delete_bulk"
	 * notice.
	 */
	public static int deleteBulkList( Database db, String vnotesList )
	{
		DebugLog.logDebug( 4, "DeleteBulkList with VnotesList = " + vnotesList );

		ValueHolder<Integer> count = new ValueHolder<Integer>( 0 );

		try
		{
			ValueHolder<Integer> dirId = new ValueHolder<Integer>( 0 );
			ValueHolder<Integer> status = new ValueHolder<Integer>( 0 );

			Integer vnoteId = null;
			StringTokenizer st = new StringTokenizer( vnotesList, "," );
			if ( st.hasMoreTokens() )
			{
				vnoteId = new Integer( st.nextToken() );
			}
			if ( vnoteId == null )
			{
				return count.value;
			}

			if ( !loadVnoteState( db, vnoteId, dirId, status ) )
			{
				return count.value;
			}

			if ( markDeleted( db, dirId, vnotesList, count ) )
			{
				DebugLog.logDebug( 4, "DeleteBulkList with VnotesList = " + vnotesList + " Count = " + count );
				WorkMessageHandler.getInstance().enqueueChanged( 0L, "delete_bulk", 0, 0, 0, 0, 0 );
			}
			else
			{
				DebugLog.logDebug( 4, "DeleteBulkList failed" );
			}

			return count.value;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "DeleteBulkList Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * Same as deleteBulkList, except that trash selects markTrashed, which sets is_deleted 2 on
	 * every id in place and has no folder size check.
	 */
	public static int deleteBulkListMode( Database db, String vnotesList, boolean trash )
	{
		DebugLog.logDebug( 4, "DeleteBulkList with VnotesList = " + vnotesList );

		ValueHolder<Integer> count = new ValueHolder<Integer>( 0 );

		try
		{
			ValueHolder<Integer> dirId = new ValueHolder<Integer>( 0 );
			ValueHolder<Integer> status = new ValueHolder<Integer>( 0 );

			Integer vnoteId = null;
			StringTokenizer st = new StringTokenizer( vnotesList, "," );
			if ( st.hasMoreTokens() )
			{
				vnoteId = new Integer( st.nextToken() );
			}
			if ( vnoteId == null )
			{
				return count.value;
			}

			if ( !loadVnoteState( db, vnoteId, dirId, status ) )
			{
				return count.value;
			}

			if ( trash ? markTrashed( db, dirId, vnotesList, count ) : markDeleted( db, dirId, vnotesList, count ) )
			{
				DebugLog.logDebug( 4, "DeleteBulkList with VnotesList = " + vnotesList + " Count = " + count );
				WorkMessageHandler.getInstance().enqueueChanged( 0L, "delete_bulk", 0, 0, 0, 0, 0 );
			}
			else
			{
				DebugLog.logDebug( 4, "DeleteBulkList failed" );
			}

			return count.value;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "DeleteBulkList Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * Marks every row of dirId deleted in one update, using the normalizeDirectory mapping with a
	 * default is_deleted of 1: a folder it leaves unchanged keeps its rows with is_deleted 1,
	 * folders 3 and 7 move theirs to 6 with is_deleted 1, and folder 6 sets is_deleted 2. Unlike
	 * markDeleted there is no size check and fwd_timestamp is not written. A folder that
	 * isValidDirId rejects gives 0.
	 */
	public static int emptyFolder( Database database, int dirId )
	{
		int rowsDeleted = 0;
		try
		{
			if ( isValidDirId( dirId ) )
			{
				ValueHolder<Integer> folder = new ValueHolder<Integer>( dirId );
				ValueHolder<Integer> isDeleted = new ValueHolder<Integer>( 1 );

				normalizeDirectory( folder, isDeleted );

				Values values = new Values();
				values.putInteger( "is_deleted", isDeleted.value );

				if ( dirId != folder.value )
				{
					values.putInteger( "dir_id", folder.value );
				}

				String where = "dir_id=" + dirId;

				rowsDeleted = database.update( "vnotes", values, where );

				if ( rowsDeleted > 0 )
				{
					WorkMessageHandler.getInstance().enqueueChanged( 0L, "delete_bulk", 0, 0, 0, 0, 0 );
				}
			}
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "EmptyFolder Exception %s", e.toString() );
		}
		return rowsDeleted;
	}

	/**
	 * Looks the number up in the e164_number column on slot 0, doubling quotes so it stays one
	 * string literal. The result is closed and the slot released on every path, and a failed open
	 * gives false.
	 */
	public static boolean isBlockedNumber( String mdn )
	{
		String where = "e164_number = '" + ( mdn == null ? null : mdn.replace( "'", "''" ) ) + "'";

		Database db = getDb( 0 );

		QueryResult blockedNumbers = null;
		try
		{
			String[] projection =
			        {
					  "user_number",
					  "e164_number",
					};

			if ( db == null )
			{
				return false;
			}

			blockedNumbers = query( db, "blocked_numbers", projection, where, null );
			if ( blockedNumbers == null )
			{
				return false;
			}
			return blockedNumbers.getCount() > 0;
		}
		finally
		{
			if ( null != blockedNumbers )
			{
				blockedNumbers.close();
			}
			releaseDatabase( 0, db );
		}
	}

	public static ArrayList<String> getBlockedNumbers()
	{
		Database db = getDb( 0 );

		QueryResult result = null;
		ArrayList<String> numbers = new ArrayList<String>();
		try
		{
			String[] projection =
					{
					  "user_number"
					};

			if ( db == null )
			{
				return numbers;
			}

			// Descending rowid, so rows with the highest rowid come first.
			result = query( db, "blocked_numbers", projection, null, "ROWID DESC" );
			if ( result == null )
			{
				return numbers;
			}

			while ( result.moveToNext() )
			{
				numbers.add( result.getString( result.getColumnIndex( "user_number" ) ) );
			}
		}
		finally
		{
			if ( null != result )
			{
				result.close();
			}
			releaseDatabase( 0, db );
		}
		return numbers;
	}

	/**
	 * Adds a pair to blocked_numbers on slot 0. user_number is unique and e164_number is the
	 * primary key, so repeating either one makes the insert fail; the failed result is logged and
	 * returned as it is.
	 */
	public static long insertBlockedNumber( String userPhoneNumber, String e164PhoneNumber )
	{
		long blockedNumberEntryId;

		Database db = getDb( 0 );

		try
		{
			Values values = new Values();

			values.putString( "user_number", userPhoneNumber );
			values.putString( "e164_number", e164PhoneNumber );

			blockedNumberEntryId = db.insert( "blocked_numbers", values );

			if ( blockedNumberEntryId > 0 )
			{
				return blockedNumberEntryId;
			}
			DebugLog.logError( 4, "INSERT into blocked_numbers Failed: %d", blockedNumberEntryId );
		}
		finally
		{
			releaseDatabase( 0, db );
		}
		return blockedNumberEntryId;
	}

	public static void deleteBlockedNumber( String number )
	{
		Database db = getDb( 0 );

		try
		{
			// Matches on user_number, not e164_number, so the number must be in the form it was
			// stored in.
			int rowsDeleted = db.deleteRows( "blocked_numbers", "user_number = '" + ( number == null ? null : number.replace( "'", "''" ) ) + "'" );
			DebugLog.logDebug( 4, "deleteBlockedNumber with Count = " + rowsDeleted );
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "deleteBlockedNumber Exception %s", e.toString() );
		}
		finally
		{
			releaseDatabase( 0, db );
		}
	}

	// Splits "column--index" keys into one set of values per index
    private static ArrayList<Values> groupIndexedRows( Values values )
    {
        // Example: {_id--0=5, status--0=2, _id--1=9, status--1=3} yields the base keys _id and
        // status and the rows {_id=5, status=2} and {_id=9, status=3}; at index 2 the first lookup
        // misses and the loop ends. Indexes must therefore run from 0 without gaps. String values
        // stay strings, and any other value is parsed as a long from its text.
        ArrayList<Values> groups = new ArrayList<Values>();
        Set<String> baseKeys = new HashSet<String>();

        String[] keys = values.keySet().toArray( new String[values.keySet().size()] );
        for ( int i = 0; i < keys.length; i++ )
        {
            // split keeps the text before the first "--", so every index of one column collapses
            // into a single base key.
            baseKeys.add( keys[i].split( "--" )[0] );
        }

        int rowIndex = 0;
        boolean done = false;
        // Fixing the array once gives every row the same column order, whatever order the HashSet
        // yields.
        String[] keysArray = baseKeys.toArray( new String[baseKeys.size()] );
        do
        {
            String key = null;
            Values row = new Values();
            for ( int i = 0; i < keysArray.length; i++ )
            {
                key = String.format( "%s--%d", keysArray[i], rowIndex );
                if ( values.containsKey( key ) )
                {
                    Object value = values.get( key );
                    if ( value instanceof String )
                    {
                        row.putString( keysArray[i], value.toString() );
                    }
                    else
                    {
                        row.putLong( keysArray[i], Long.parseLong( value.toString() ) );
                    }
                }
                else
                {
                    done = true;
                    break;
                }
            }
            if ( row.size() > 0 )
            {
                groups.add( row );
            }
            rowIndex++;

        }
        while ( !done );

        return groups;
    }

    private static String buildUpdateSql( String dbTableName, String[] columnNames )
    {
        // For columns [status, _id, dir_id] on vnotes this builds UPDATE vnotes SET
        // status=?,dir_id=? WHERE _id=?, skipping _id in the SET list wherever it appears. The
        // placeholders follow the order of columnNames, which updateBatch relies on when binding.
        StringBuilder builder = new StringBuilder();
        builder.append( "UPDATE " + dbTableName + " SET " );
        for ( int i = 0; i < columnNames.length; i++ )
        {
            if ( !columnNames[i].equalsIgnoreCase( _ID ) )
            {
                builder.append( columnNames[i] + "=?," );
            }
        }
        // Drops the comma after the last SET entry.
        builder.setLength( builder.length() - 1 );
        builder.append( " WHERE " + _ID + "=?" );
        return builder.toString();
    }

    public static int updateBatch( Database db, boolean updateChanges, String tableName, Values values, String whereClause )
    {
        // Applies many row updates to vnotes or vnotes_mime with one compiled UPDATE in one
        // transaction. values holds column--index keys that groupIndexedRows splits into rows, and
        // each row must carry _id and the columns of the first row. A first pass, outside the
        // lock, reads each row's stored state and decides whether it needs a changes entry; the
        // second pass, under the table's lock, binds and runs each row, writes those entries and,
        // after commit, queues one notification per entry. Returns the rows run, or 0 when
        // anything fails and the whole batch is rolled back.
        ValueHolder<Integer> oldDirId = new ValueHolder<Integer>( 0 );
        ValueHolder<Integer> oldStatus = new ValueHolder<Integer>( 0 );
        ValueHolder<Integer> oldRate = new ValueHolder<Integer>( 0 );

        // Change history reported once the transaction is committed
        class PendingChange
        {
            /**
             * values holds [recordId, oldDir, oldStatus, newDir, newStatus] for a note change and
             * [recordId, oldRate, newRate] for an attachment change; the enqueue loops after
             * commit read it by those positions.
             */
            public long changeId;
            public String operation;
            public int[] values;
            public String mimeGuid;

            public PendingChange( long changeId, String operation, int recordId, int oldDir, int oldStatus, int newDir, int newStatus )
            {
                this.changeId = changeId;
                this.operation = operation;
                this.values = new int[] { recordId, oldDir, oldStatus, newDir, newStatus };
            }

            public PendingChange( long changeId, String operation, int recordId, String mimeGuid, int oldRate, int newRate )
            {
                this.changeId = changeId;
                this.operation = operation;
                this.values = new int[] { recordId, oldRate, newRate };
                this.mimeGuid = mimeGuid;
            }
        }

        ArrayList<PendingChange> pendingVNoteChanges = new ArrayList<PendingChange>();
        ArrayList<PendingChange> pendingMimeChanges = new ArrayList<PendingChange>();
        ArrayList<Values> rowUpdates = groupIndexedRows( values );
        if ( rowUpdates.size() > 0 )
        {
            // vnotes rows are written under locks[0] and vnotes_mime rows under locks[1]; the
            // changes inserts run under whichever of the two the table uses.
            Object dbLock;
            if ( tableName.compareTo( "vnotes" ) == 0 )
            {
                dbLock = db.locks[0];
            }
            else if ( tableName.compareTo( "vnotes_mime" ) == 0 )
            {
                dbLock = db.locks[1];
            }
            else
            {
                DebugLog.logError( 4, "VnotesDB Delete, Invalid Table %s", tableName );
                return 0;
            }

            // The column names, and so the SQL text and the bind order, come from the first row
            // only.
            String columnNames[] = rowUpdates.get( 0 ).keySet().toArray( new String[rowUpdates.get( 0 ).keySet().size()] );

            String sql = buildUpdateSql( tableName, columnNames );

            // First-pass results indexed like rowUpdates; rowStates keeps {oldDir, oldStatus,
            // newDir, newStatus} for each row as the first pass left them, so the second pass
            // needs no further reads.
            boolean[] doVnoteChanges = new boolean[rowUpdates.size()];
            boolean[] doMimeChanges = new boolean[rowUpdates.size()];
            int[][] rowStates = new int[rowUpdates.size()][];

            // Starts from updateChanges and is recomputed for each vnotes row when updateChanges
            // is set.
            boolean update = updateChanges;
            String mimeGuid = "";
            int rate = -1;
            int dirId = -1;
            int status = -1;

            // Get original values if needed
            for ( int i = 0; i < rowUpdates.size(); i++ )
            {
                Values updates = rowUpdates.get( i );
                Integer rowIdValue = updates.getAsInteger( _ID );
                int rowId = rowIdValue;
                doMimeChanges[i] = false;
                doVnoteChanges[i] = false;
                try
                {
                    DebugLog.logDebug( 4, "update table is %s", tableName );

                    // check if we update changes table
                    if ( tableName.compareTo( "vnotes" ) == 0 )
                    {
                        if ( updateChanges )
                        {
                            if ( updates.containsKey( "dir_id" ) )
                            {
                                dirId = updates.getAsInteger( "dir_id" );
                            }
                            if ( updates.containsKey( "status" ) )
                            {
                                status = updates.getAsInteger( "status" );
                            }
                            if ( rowId <= 0 )
                            {
                                DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", rowIdValue );
                                update = false;
                            }
                            else if ( loadVnoteState( db, rowId, oldDirId, oldStatus ) )
                            {
                                // Only a real move or status change is recorded: with stored
                                // folder 2 and status 1, a row setting status 4 qualifies, while
                                // one setting status 1 again does not.
                                if ( ( dirId != -1 && dirId != oldDirId.value ) ||
                                        ( status != -1 && status != oldStatus.value ) )
                                {
                                    update = updateChanges;
                                }
                                else
                                {
                                    update = false;
                                }
                                DebugLog.logDebug( 4, "Updates with update_changes = " + update + " RecId " + rowId );
                            }
                            else
                            {
                                DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", rowIdValue );
                                update = false;
                            }
                        }

                        doVnoteChanges[i] = update;
                    }
                    else if ( tableName.compareTo( "vnotes_mime" ) == 0 )
                    {
                        boolean updateMime;
                        if ( updateChanges )
                        {
                            if ( updates.containsKey( "mime_guid" ) )
                            {
                                mimeGuid = updates.getString( "mime_guid" );
                            }
                            if ( updates.containsKey( "transcribe_rate" ) )
                            {
                                rate = updates.getAsInteger( "transcribe_rate" );
                            }
                            // The stored rate is looked up by mime_guid; when no row has that
                            // guid, no change is recorded for this row.
                            if ( !getTranscribeRateByGuid( db, rowId, mimeGuid, oldRate ) )
                            {
                                DebugLog.logDebug( 4, "Change Updates Mime table Not Done for RecId %d", rowIdValue );
                                updateMime = false;
                            }
                            else
                            {
                                // Skipped only when no guid was given and the new and stored rates
                                // are both -1; a guid, or any other rate pair, records the change.
                                if ( StringUtil.isBlank( mimeGuid ) &&
                                        ( ( rate == oldRate.value ) &&
                                                ( rate == -1 ) ) )
                                {
                                    updateMime = false;
                                }
                                else
                                {
                                    updateMime = updateChanges;
                                }
                                DebugLog.logDebug( 4, "Updates Mime with update_changes = " + updateMime + " Guid " + mimeGuid );
                            }
                        }
                        else
                        {
                            // Without updateChanges this stays false, so no history is written for
                            // the row.
                            updateMime = updateChanges;
                        }
                        doMimeChanges[i] = updateMime;
                        update = false;
                    }
                    rowStates[i] = new int[] { oldDirId.value, oldStatus.value, dirId, status };
                }
                catch ( Exception e )
                {
                    DebugLog.logError( 4, "Update Exception %s", e.toString() );
                    return 0;
                }
            }

            // Bulk updates
            synchronized ( dbLock )
            {
                SQLiteStatement statement;
                long changeId;
                boolean success;
                int i;

                try
                {
                    db.beginTransaction();
                    // Compiled on the underlying SQLite handle; a failure here rolls back the
                    // transaction just begun and returns 0 before any row is touched.
                    statement = db.database.compileStatement( sql );
                    changeId = -1;
                    success = true;
                    i = 0;
                }
                catch ( Exception e )
                {
                    db.rollbackTransaction();
                    DebugLog.logError( 4, "Update Exception %s", e.toString() );
                    return 0;
                }

                try
                {
                    for ( ; i < rowUpdates.size(); i++ )
                    {
                        Values updates = rowUpdates.get( i );
                        int rowId = updates.getAsInteger( _ID );
                        oldDirId.value = rowStates[i][0];
                        oldStatus.value = rowStates[i][1];
                        dirId = rowStates[i][2];
                        status = rowStates[i][3];
                        int col = 0;
                        for ( int cNum = 0; cNum < columnNames.length; cNum++ )
                        {
                            if ( !columnNames[cNum].equalsIgnoreCase( _ID ) )
                            {
                                Object value = updates.get( columnNames[cNum] );
                                if ( value instanceof String )
                                {
                                    statement.bindString( col + 1, value.toString() );
                                }
                                else
                                {
                                    statement.bindLong( col + 1, Long.parseLong( value.toString() ) );
                                }
                                col++;
                            }
                        }
                        // The WHERE placeholder is last, so its index equals the column count:
                        // with [status, _id, dir_id] the SET values bind at 1 and 2 and _id at 3.
                        // This holds only when _id appears exactly once among the columns.
                        statement.bindLong( columnNames.length, updates.getLong( _ID ) );
                        // The statement is reused for every row; each position is bound again on
                        // each pass.
                        statement.execute();
                        if ( doVnoteChanges[i] || doMimeChanges[i] )
                        {
                            int newDir = ( dirId == -1 ? 0 : dirId );
                            int newS = ( status == -1 ? 0 : status );
                            // Fields the row does not set are stored as 0 in the changes row,
                            // while the queued notification keeps -1 for them.
                            changeId = insertChange( db, "update", rowId, oldDirId.value, oldStatus.value, newDir, newS, mimeGuid, oldRate.value, rate );
                            if ( changeId <= 0 )
                            {
                                DebugLog.logError( 4, "Changes INSERT Failed" );
                                success = false;
                            }
                        }
                        if ( doVnoteChanges[i] && success )
                        {
                            PendingChange change = new PendingChange( changeId, "update", rowId, oldDirId.value, oldStatus.value, dirId, status );
                            pendingVNoteChanges.add( change );
                        }
                        else if ( doMimeChanges[i] && success )
                        {
                            PendingChange change = new PendingChange( changeId, "update", rowId, mimeGuid, oldRate.value, rate );
                            pendingMimeChanges.add( change );
                        }
                        if ( !success )
                        {
                            break;
                        }
                    }
                }
                catch ( Exception e )
                {
                    db.rollbackTransaction();
                    DebugLog.logError( 4, "Update Exception %s", e.toString() );
                    return 0;
                }

                if ( success )
                {
                    // Notifications go out only after commit, from the lists filled inside the
                    // transaction.
                    db.commitTransaction();
                    for ( int k = 0; k < pendingVNoteChanges.size(); k++ )
                    {
                        PendingChange change = pendingVNoteChanges.get( k );
                        WorkMessageHandler.getInstance().enqueueChanged( change.changeId, change.operation,
                               change.values[0], change.values[1], change.values[2], change.values[3], change.values[4] );
                    }
                    for ( int k = 0; k < pendingMimeChanges.size(); k++ )
                    {
                        PendingChange change = pendingMimeChanges.get( k );
                        WorkMessageHandler.getInstance().enqueueMimeChanged( change.changeId, change.operation,
                                change.values[0], change.mimeGuid, change.values[1], change.values[2] );
                    }
                }
                else
                {
                    db.rollbackTransaction();
                    // A failed batch reports 0 rows even if some statements ran, since the
                    // rollback undid them.
                    i = 0;
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Single-row counterpart of updateBatch: runs db.update with whereClause and whereArgs and,
     * when updateChanges is set and the note's dir_id or status (or the attachment's guid and
     * rate) changes, writes a changes row in the same transaction and queues one notification
     * after commit. recordId only drives the history lookup; whereClause picks the rows updated.
     * Returns rowsUpdated, or 0 for an unknown table or an exception.
     */
    public static int updateVnotes( Database db, boolean updateChanges, String tableName, int recordId, Values values, String whereClause, String... whereArgs )
	{
		ValueHolder<Integer> oldDirId = new ValueHolder<Integer>( 0 );
		ValueHolder<Integer> oldStatus = new ValueHolder<Integer>( 0 );
		String mimeGuid = "";
		ValueHolder<Integer> oldRate = new ValueHolder<Integer>( 0 );

		try
		{
			boolean updateVnote = false;
			boolean updateMime = false;
			int dirId = -1;
			int status = -1;
			int newRate = -1;

			String dbTableName;
			Object dbLock;

			DebugLog.logDebug( 4, "update table is %s", tableName );

			if ( tableName.compareTo( "vnotes" ) == 0 )
			{
				dbTableName = "vnotes";
				dbLock = db.locks[0];

				// Make sure we protect the changes table from updates
				if ( updateChanges )
				{

					if ( values.containsKey( "dir_id" ) )
					{
						dirId = values.getAsInteger( "dir_id" );
					}
					if ( values.containsKey( "status" ) )
					{
						status = values.getAsInteger( "status" );
					}

					if ( recordId <= 0 )
					{
						DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", recordId );
					}
					else if ( loadVnoteState( db, recordId, oldDirId, oldStatus ) )
					{
						// With stored folder 2, status 1 and values {status=4}: dirId stays -1 and
						// the status differs, so the change is stored as old (2,1) new (0,4) and
						// queued as (2,1,-1,4).
						if ( ( dirId != -1 && dirId != oldDirId.value ) ||
                             ( status != -1 && status != oldStatus.value ) )

						{
							updateVnote = updateChanges;
						}
						DebugLog.logDebug( 4, "Updates with update_changes = " + updateVnote + " RecId " + recordId );
					}
					else
					{
						DebugLog.logDebug( 4, "Change Updates Not Done for RecId %d", recordId );
					}
				}
			}
			else // Make sure we don't send changes to changes Table
				if ( tableName.compareTo( "vnotes_mime" ) == 0 )
				{

					dbTableName = "vnotes_mime";
					dbLock = db.locks[1];

					if ( updateChanges )
					{
						// Starts true and is cleared only when the stored rate cannot be found, or
						// when no guid is given and both rates are -1.
						updateMime = updateChanges;
						if ( values.containsKey( "mime_guid" ) )
						{
							mimeGuid = values.getString( "mime_guid" );
						}
						if ( values.containsKey( "transcribe_rate" ) )
						{
							newRate = values.getAsInteger( "transcribe_rate" );
						}
						if ( !getTranscribeRateByGuid( db, recordId, mimeGuid, oldRate ) )
						{
							DebugLog.logDebug( 4, "Change Updates Mime table Not Done for RecId %d", recordId );
							updateMime = false;
						}
						else
						{
							if ( StringUtil.isBlank( mimeGuid ) &&
								( ( newRate == oldRate.value ) &&
								( newRate == -1 ) ) )
							{
								updateMime = false;
							}
							DebugLog.logDebug( 4, "Updates Mime with update_changes = " + updateMime + " Guid " + mimeGuid );
						}
					}
				}
				else
					{
						DebugLog.logError( 4, "VnotesDB Delete, Invalid Table %s", tableName );
						return 0;
					}

			int rowsUpdated = 0;
			boolean success = true;
			long changeId = -1;

			synchronized ( dbLock )
			{
				db.beginTransaction();
				try
				{
					rowsUpdated = db.update( dbTableName, values, whereClause, whereArgs );

					// Add the change history
					if ( updateVnote || updateMime )
					{
						int oldDir = oldDirId.value;
						int oldS = oldStatus.value;
						int newDir = ( dirId == -1 ? 0 : dirId );
						int newS = ( status == -1 ? 0 : status );

						changeId = insertChange( db, "update", recordId, oldDir, oldS, newDir, newS, mimeGuid, oldRate.value, newRate );

						if ( changeId <= 0 )
						{
							DebugLog.logError( 4, "Changes INSERT Failed" );
							success = false;
						}
					}
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "Update Exception %s", e.toString() );
					success = false;
				}
				if ( success )
				{
					db.commitTransaction();
				}
				else
				{
					db.rollbackTransaction();
				}
			}
			// At most one notification is sent, because updateVnote and updateMime are set in
			// separate table branches and never both true.
			if ( updateVnote && success )
			{
				WorkMessageHandler.getInstance().enqueueChanged( changeId, "update", recordId,
						oldDirId.value, oldStatus.value, dirId, status );
			}
			else if ( updateMime && success )
			{
				WorkMessageHandler.getInstance().enqueueMimeChanged( changeId, "update", recordId, mimeGuid, oldRate.value, newRate );
			}
			return rowsUpdated;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "Update Exception %s", e.toString() );
			return 0;
		}
	}

	/**
	 * Reads dir_id and status of one note into the holders. Returns false and leaves the holders
	 * untouched when the query fails or no row has that _id.
	 */
	private static boolean loadVnoteState( Database db, int recId, ValueHolder<Integer> dirId, ValueHolder<Integer> status )
	{
		String[] projection =
			{
				"_id",
				"dir_id",
				"status"
			};

		QueryResult vnotes = db.query( "vnotes", _ID + " = " + recId, projection, null );
		if ( vnotes == null )
		{
			return false;
		}

		if ( vnotes.getCount() == 0 )
		{
			vnotes.close();
			return false;
		}

		vnotes.moveToFirst();

		dirId.value = vnotes.getInt( 1 ); // Dir Id
		status.value = vnotes.getInt( 2 ); // Status

		vnotes.close();

		return true;
	}

	/**
	 * Writes one history row and returns its id; 0 or below means the insert failed and the caller
	 * rolls back. Every column is written, so callers pass 0 or -1 for fields that do not apply.
	 */
	private static long insertChange( Database db, String operation, int recordId, int oldDirId, int oldStatus,
                             int newDirId, int newStatus, String mimeId, int oldRate, int newRate )
	{
		Values changesValues = new Values();

		changesValues.putString( "operation", operation );
		changesValues.putInteger( "record_id", recordId );
		changesValues.putInteger( "new_dir_id", newDirId );
		changesValues.putInteger( "new_status", newStatus );
		changesValues.putInteger( "old_dir_id", oldDirId );
		changesValues.putInteger( "old_status", oldStatus );
		changesValues.putString( "guid", mimeId );
		changesValues.putInteger( "old_rate", oldRate );
		changesValues.putInteger( "new_rate", newRate );

		long changeId = db.insert( "changes", changesValues );

		if ( changeId <= 0 )
		{
			DebugLog.logError( 4, "Changes INSERT Failed: %d", changeId );
		}
		return changeId;
	}

	public static List<VnoteHelper.VNoteAttachment> getInternalMimeEntries( int recordId )
	{
		return queryMimeEntries( recordId, 0 );
	}

	public static List<VnoteHelper.VNoteAttachment> getExternalMimeEntries( int recordId )
	{
		return queryMimeEntries( recordId, 1 );
	}

	/**
	 * Reads the attachment rows of recordId from the chosen slot into VNoteAttachment objects,
	 * looking columns up by name, and releases the slot in finally; a failed open or query gives
	 * an empty list.
	 */
	public static List<VnoteHelper.VNoteAttachment> queryMimeEntries( int recordId, int dbType )
	{
		ArrayList<VnoteHelper.VNoteAttachment> mimes = new ArrayList<VnoteHelper.VNoteAttachment>();

		String[] projection =
		        {
		          "record_id",
		          "filename_only",  // Filename only
		          "file_type",
		          "duration"
				};

		String where = "record_id = " + recordId;

		Database db = getDb( dbType );
		try
		{
			QueryResult result = query( db, "vnotes_mime", projection, where, null );

			if ( result == null )
			{
				return mimes;
			}
			if ( result.getCount() == 0 )
			{
				result.close();
				return mimes;
			}

			while ( result.moveToNext() )
			{
				VnoteHelper.VNoteAttachment mime = new VnoteHelper.VNoteAttachment();
				mime.recordId = result.cursor.getInt( result.cursor.getColumnIndex( "record_id" ) );
				mime.fileType = result.cursor.getInt( result.cursor.getColumnIndex( "file_type" ) );
				mime.fileName = result.cursor.getString( result.cursor.getColumnIndex( "filename_only" ) );
				mime.duration = result.cursor.getInt( result.cursor.getColumnIndex( "duration" ) );
				mimes.add( mime );
			}
			result.close();
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "getInternalMimeEntryData Exception %s", e.getMessage() );
		}
		finally
		{
			releaseDatabase( dbType, db );
		}
		return mimes;
	}

	/**
	 * Writes a new stored file name on the slot 0 attachment rows matching the attachment's record
	 * and file type, and returns the rows changed, or 0 on failure. releaseDatabase accepts the
	 * null left by a failed open.
	 */
	public static int updateInternalMimeEntry( BaseAttachment attachment )
	{
		Database db = null;
		try
		{
			db = getDb( 0 );

			String whereClause = "record_id = " + attachment.recordId +
					" AND file_type = " + attachment.fileType;

			Values values = new Values();
			values.putString( "filename_only", attachment.fileName );

			return db.update( "vnotes_mime", values, whereClause );
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "UpdateInternalMimeEntryData Exception %s", e.getMessage() );
			return 0;
		}
		finally
		{
			releaseDatabase( 0, db );
		}
	}

	public static String getExcludedFileTypesClause()
	{
		// Leads with a space so it can follow AND directly in a caller's where clause.
		return " file_type!=2 AND file_type!=1 AND file_type!=23 AND file_type!=28";
	}

	/**
	 * Inserts a copy of values into vnotes_mime after checking that record_id, file_type and
	 * filename_only are present; a missing key returns -1. A negative insert result counts as a
	 * failure and 0 as a duplicate; both roll back, and the raw result is returned in every case.
	 */
	public static int insertMimeEntry( Database db, Values values )
	{
		int id = -1;
		try
		{
			Values cv;
			String message;
			if ( values != null )
			{
				cv = new Values( values );
			}
			else
			{
				cv = new Values();
			}

			if ( !cv.containsKey( "record_id" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing Record ID" );
				return id;
			}

			if ( !cv.containsKey( "file_type" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing File Type" );
				return id;
			}

			if ( !cv.containsKey( "filename_only" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing Filename" );
				return id;
			}

			// The insert runs in its own transaction under locks[0], the lock used for vnotes
			// writes.
			synchronized ( db.locks[0] )
			{
				db.beginTransaction();
				long result = db.insert( "vnotes_mime", cv );

				if ( result < 0 )
				{
					message = "VnotesMime INSERT Failed";
					db.rollbackTransaction();
				}
				else if ( result == 0 )
				{
					message = "VnotesMime INSERT abort, duplicate";
					db.rollbackTransaction();
				}
				else
				{
					message = null;
					db.commitTransaction();
				}

				if ( message != null )
				{
					DebugLog.logError( 4, message );
				}

				id = (int)result;
			}
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "VnotesMime INSERT Exception: %s", e.toString() );
			return -1;
		}
		return id;
	}

	/**
	 * Same checks, locking and results as insertMimeEntry.
	 */
	public static int insertMime( Database db, Values values )
	{
		try
		{
			int result = -1;

			Values cv;
			String message;
			if ( values != null )
			{
				cv = new Values( values );
			}
			else
			{
				cv = new Values();
			}

			if ( !cv.containsKey( "record_id" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing Record ID" );
				return result;
			}

			if ( !cv.containsKey( "file_type" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing File Type" );
				return result;
			}

			if ( !cv.containsKey( "filename_only" ) )
			{
				DebugLog.logError( 4, "VnotesMime INSERT Missing Filename" );
				return result;
			}

			synchronized ( db.locks[0] )
			{
				db.beginTransaction();
				long id = db.insert( "vnotes_mime", cv );

				if ( id < 0 )
				{
					message = "VnotesMime INSERT Failed";
					db.rollbackTransaction();
				}
				else if ( id == 0 )
				{
					message = "VnotesMime INSERT abort, duplicate";
					db.rollbackTransaction();
				}
				else
				{
					message = null;
					db.commitTransaction();
				}

				if ( message != null )
				{
					DebugLog.logError( 4, message );
				}

				result = (int)id;
			}
			return result;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "VnotesMime INSERT Exception: %s", e.toString() );
			return -1;
		}
	}

	/**
	 * Inserts a note and its attachments together: each attachment gets record_id set to the new
	 * note id, and any failed insert rolls the whole set back and returns -1. Attachments must not
	 * carry record_id and need file_type and filename_only, all checked before anything is
	 * written. record_id is put into the caller's own Values objects.
	 */
	public static int insertVnoteWithMime( Database db, Values values, ArrayList<Values> mimes )
	{
		int id = -1;
		try
		{
			if ( values == null )
			{
				DebugLog.logError( 4, "Invalid input %s", values == null ? "null" : "valid" );
				return id;
			}

			// Unboxing rejects a null directory or status
			if ( values.containsKey( "dir_id" ) )
			{
				int dirId = values.getAsInteger( "dir_id" );
			}
			if ( values.containsKey( "status" ) )
			{
				int status = values.getAsInteger( "status" );
			}

			if ( mimes != null )
			{
				for ( Values mime : mimes )
				{
					if ( mime.containsKey( "record_id" ) )
					{
						DebugLog.logError( 4, "VnotesMime should not specfiy Record ID" );
						return id;
					}
					if ( !mime.containsKey( "file_type" ) )
					{
						DebugLog.logError( 4, "VnotesMime INSERT Missing File Type" );
						return id;
					}
					if ( !mime.containsKey( "filename_only" ) )
					{
						DebugLog.logError( 4, "VnotesMime INSERT Missing Filename" );
						return id;
					}
				}
			}

			synchronized ( db.locks[0] )
			{
				boolean success = true;
				long result = -1;
				db.beginTransaction();
				try
				{
					result = db.insert( "vnotes", values );
					if ( result <= 0 )
					{
						success = false;
						DebugLog.logError( 4, "Vnotes INSERT Failed" );
					}
					if ( mimes != null )
					{
						int recordId = (int) result;
						for ( Values mime : mimes )
						{
							mime.putInteger( "record_id", recordId );
							if ( db.insert( "vnotes_mime", mime ) <= 0 )
							{
								success = false;
								DebugLog.logError( 4, "VnotesMime INSERT Failed" );
							}
						}
					}
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "InsertVnotes Exception %s", e.toString() );
					success = false;
				}

				if ( success )
				{
					db.commitTransaction();
					id = (int) result;
				}
				else
				{
					db.rollbackTransaction();
				}

			}
			return id;
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "InsertVnotes Exception %s", e.toString() );
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Inserts a copy of values into vnotes in its own transaction and returns the new id as an
	 * int, or -1 on an exception.
	 */
	public static int insertVnote( Database db, Values values )
	{
		try
		{
			Values cv;
			if ( values != null )
			{
				cv = new Values( values );
			}
			else
			{
				cv = new Values();
			}

			// Unboxing rejects a null directory or status
			if ( cv.containsKey( "dir_id" ) )
			{
				int dirId = cv.getAsInteger( "dir_id" );
			}

			if ( cv.containsKey( "status" ) )
			{
				int status = cv.getAsInteger( "status" );
			}

			synchronized ( db.locks[0] )
			{
				boolean success = false;
				long result = -1;
				db.beginTransaction();
				try
				{
					result = db.insert( "vnotes", cv );
					if ( result <= 0 )
					{
						DebugLog.logError( 4, "Vnotes INSERT Failed" );
					}
					success = true;
				}
				catch ( Exception e )
				{
					DebugLog.logError( 4, "InsertVnotes Exception %s", e.toString() );
					db.rollbackTransaction();
				}
				if ( success )
				{
					db.commitTransaction();
				}
				return (int)result;
			}
		}
		catch ( Exception e )
		{
			DebugLog.logError( 4, "InsertVnotes Exception %s", e.toString() );
			return -1;
		}
	}

	/**
	 * Current full vnotes schema; IF NOT EXISTS makes it do nothing on an existing file, whose
	 * older layout is brought forward by upgradeVnotesDb instead.
	 */
	private static boolean createVnotesTable( Database db )
	{
		String sql = "create table IF NOT EXISTS vnotes ( _id integer primary key autoincrement, dir_id integer null, sender_name text null, sender_mdn text null, sender_email text null, subject text null, recipient_mdns text null, recipient_emails text null, previous_sender text null, guid text null, in_reply_to_guid text null, in_reply_to_name text null, uri text null, status integer null, out_timestamp integer null, sent_timestamp integer null, recv_timestamp integer null, read_timestamp integer null, repl_timestamp integer null, fwd_timestamp integer null, forward_to_guid text null, is_deleted integer default 0, txt_summary text null, vnote_type integer default 0, perma_save integer default 0, importance integer default 0, importance_note text null );";

		db.execSQL( sql );

		return true;
	}

	/**
	 * Attachments are keyed by record, file type and order, so two rows of one note need a
	 * different file_type or file_order.
	 */
	private static boolean createVnotesMimeTable( Database db )
	{
		String sql = "create table IF NOT EXISTS vnotes_mime ( record_id integer not null, file_type integer null, file_order integer null, filename_only text not null, file_size integer null, duration integer null, transcribe_rate integer null, mime_guid text not null, primary key(record_id,file_type,file_order) );";

		db.execSQL( sql );

		return true;
	}

	/**
	 * History rows written by insertChange; their autoincrement ids are the change ids passed to
	 * WorkMessageHandler.
	 */
	private static boolean createChangesTable( Database db )
	{
		String sql = "create table IF NOT EXISTS changes ( _id integer primary key autoincrement, operation text not null, record_id integer null, old_dir_id integer null, old_status integer null, new_dir_id integer null, new_status integer null, guid text null, old_rate integer null, new_rate integer null  );";

		db.execSQL( sql );

		return true;
	}

	/**
	 * Upgrade step from version 2 to 3.
	 */
	private static void addTxtSummaryColumn( Database db )
	{
		String sql = "ALTER TABLE vnotes ADD txt_summary text null;";
		db.execSQL( sql );
	}

	/**
	 * Upgrade step from version 3 to 4: the rate and guid columns that the attachment change
	 * tracking reads and writes.
	 */
	private static void addMimeAndChangeColumns( Database db )
	{
		String sql = "ALTER TABLE vnotes_mime ADD transcribe_rate integer null;";
		db.execSQL( sql );

		sql = "ALTER TABLE vnotes_mime ADD mime_guid text null;";
		db.execSQL( sql );

		sql = "ALTER TABLE changes ADD guid text null;";
		db.execSQL( sql );

		sql = "ALTER TABLE changes ADD old_rate integer null;";
		db.execSQL( sql );

		sql = "ALTER TABLE changes ADD new_rate integer null;";
		db.execSQL( sql );
	}

	/**
	 * Upgrade step from version 4 to 5; the columnExists check lets the step run on a file that
	 * already has the column.
	 */
	private static void addVnoteTypeColumn( Database db )
	{
		if ( !columnExists( db, "vnotes", "vnote_type" ) )
		{
			String sql = "ALTER TABLE vnotes ADD COLUMN vnote_type integer default 0 ";
			db.execSQL( sql );
		}
	}

	/**
	 * Upgrade step from version 5 to 6, guarded like the one before.
	 */
	private static void addPermaSaveColumn( Database db )
	{
		if ( !columnExists( db, "vnotes", "perma_save" ) )
		{
			String sql = "ALTER TABLE vnotes ADD COLUMN perma_save integer default 0 ";
			db.execSQL( sql );
		}
	}

    /**
     * Upgrade step from version 6 to 7.
     */
    private static void addImportanceColumns( Database db )
    {
        String sql;

        sql = "ALTER TABLE vnotes ADD COLUMN importance integer default 0;";
        db.execSQL( sql );

        sql = "ALTER TABLE vnotes ADD COLUMN importance_note text null;";
        db.execSQL( sql );
    }

	/**
	 * Runs every step from oldVersion up and then stamps version 7; a version 4 file, for example,
	 * gets vnote_type, perma_save and both importance columns. If a step throws, the catch skips
	 * setVersion, so the stored version is not raised to 7 and the next open starts the upgrade
	 * again from it.
	 */
	private static void upgradeVnotesDb( Database db, int oldVersion )
	{
		try
		{
			// Each step falls through to the next one
			switch( oldVersion )
			{
				// openDb stamps a version 1 file as 2; its tables are those of version 2
				case 1:
				case 2:
					DebugLog.logInfo( 4, "CM_VnotesDbUtils UpgradeVnotesDb from 2 to 3" );
					addTxtSummaryColumn( db );

				case 3:
					DebugLog.logInfo( 4, "CM_VnotesDbUtils UpgradeVnotesDb from 3 to 4" );
					addMimeAndChangeColumns( db );

				case 4:
					DebugLog.logInfo( 4, "CM_VnotesDbUtils UpgradeVnotesDb from 4 to 5" );
					addVnoteTypeColumn( db );

				case 5:
					DebugLog.logInfo( 4, "CM_VnotesDbUtils UpgradeVnotesDb from 5 to 6" );
					addPermaSaveColumn( db );

                case 6:
                    DebugLog.logInfo( 4, "CM_VnotesDbUtils UpgradeVnotesDb from 6 to 7" );
                    addImportanceColumns( db );
                    break;
			}
			// Update the DB version number to the current version
			db.setVersion( 7 );
			DebugLog.logDebug( 4, "VNOTES Provider Upgrade. oldVersion = " + oldVersion + " newVersion = 7" );

		}
		catch( Exception e )
		{
			DebugLog.logError( 4, "CM_VnotesDbUtils UpgradeVnotesDb() Exception %s", e.toString() );
		}
	}

	/**
	 * Returns false only on SQLException, which makes createTables fail the whole open.
	 */
	private static boolean createBlockedNumbersTable( Database db )
	{
		try
		{
			String sql = "create table IF NOT EXISTS blocked_numbers ( user_number text not null unique, e164_number text not null, primary key(e164_number) );";

			db.execSQL( sql );
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean createPlutoPurchasedTable( Database db )
	{
		String sql = "create table IF NOT EXISTS pluto_purchased_items ( item_id text not null, primary key(item_id) );";

		db.execSQL( sql );
		return true;
	}

	private static boolean createPlanItemsTable( Database db )
	{
		String sql = "create table IF NOT EXISTS plan_items ( plan_id integer not null, plan_name text not null, plan_type text null, recording_time_seconds integer null, price_dollars integer null, price_coins integer null, is_default integer  default 0, number_of_slots integer null, is_plan_purchased integer default 0, plan_units integer null,  purchase_url text null, cancel_url text null, checkout_url text null, expiration_date text null, duration_in_minutes integer null, title text null, purchase_date text null, primary key(plan_id) );";

		db.execSQL( sql );
		return true;
	}

	private static boolean createCustomFoldersTable( Database db )
	{
		try
		{
			String sql = "create table IF NOT EXISTS custom_folders ( folder_id integer null, folder_name text not null, primary key(folder_id) );";

			db.execSQL( sql );

			return true;
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	private static boolean createFeatureItemsTable( Database db )
	{
		try
		{
			String sql = "create table IF NOT EXISTS feature_items ( feature_item_id integer not null, is_feature_purchased integer not null, feature_name text not null, feature_type text null, feature_sourcetype text null, primary key(feature_item_id) );";

			db.execSQL( sql );

			return true;
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs on every first open; the two ALTERs add columns that an older content_items table
	 * lacks, since the CREATE leaves an existing table unchanged.
	 */
	private static boolean createContentItemsTable( Database db )
	{
		String sql = "create table IF NOT EXISTS content_items ( item_id integer not null, content_name text not null, revision_number text null, expiration_date text null, create_date text null, purchase_date text null, price_dollars real null, price_coins integer null, description text null, category text null, type text null, content_url text null, preview_url text null, purchase_url text null, small_thumb_url text null, medium_thumb_url text null, large_thumb_url text null, author text null, is_user_created integer default 0, recording_times_seconds integer null, md5_hash text null, checkout_url text null,is_content_purchased integer default 0, content_item_file_path text null,thumbnail_file_path text null, title text null, cancel_url text null, source_type text null, largethumbnail_md5_hash text null, display_order integer default 1, primary key(item_id) );";

		db.execSQL( sql );

		if ( !columnExists( db, "content_items", "largethumbnail_md5_hash" ) )
		{
			sql = "ALTER TABLE content_items ADD COLUMN largethumbnail_md5_hash text null";
			db.execSQL( sql );
		}

		if ( !columnExists( db, "content_items", "display_order" ) )
		{
			sql = "ALTER TABLE content_items ADD COLUMN display_order integer default 1";
			db.execSQL( sql );
		}

		return true;
	}

 	// Checks whether a column exists in a table of the SQLite DB
	public static boolean columnExists( Database db, String table, String column )
	{
		// SELECT with LIMIT 0 returns no rows but still reports the table's columns, so
		// getColumnIndex gives -1 only for a column that is not there. A missing table throws and
		// yields false; table is concatenated into the SQL, so it must be a plain table name.
		QueryResult result = null;
		int index;
		try
		{
			String select = "SELECT * FROM " + table + " LIMIT 0";
			result = db.rawQuery( select );
			index = result.getColumnIndex( column );
		}
		catch ( Exception e )
		{
			String errorMsg = "ColumnExistsInTable an error occurred looking for " + column + " in " + table + " : " + e.getMessage();
			DebugLog.logError( 4, errorMsg );
			return false;
		}
		finally
		{
			if ( result != null )
			{
				result.close();
			}
		}

		// -1 means column doesn't exist
		return index != -1;
	}

	/**
	 * Accepts 0 through 7 and 100 upward: 7 and 100 pass, 8 through 99 and every negative fail.
	 */
	public static boolean isValidDirId( int dirId )
	{
		return ( dirId >= 0 && dirId < 8 ) || ( dirId >= 100 );
	}

	public static String getIntroClause()
	{
		// Positive form of getExcludeIntroClause; rows with a NULL sender_name match neither
		// clause.
		return "sender_name LIKE 'Getting Started' OR sender_name LIKE 'Primeros pasos' OR sender_name LIKE 'Message from Stripes' OR sender_name LIKE 'Mensaje de Stripes'";
	}

    // Retrieves the db handle with caching based on a simple ref count.
    public static Database getDb( int dbType )
    {
        // Uses the application context, so callers need no Context of their own. The result must
        // go back through releaseDatabase with the same dbType.
        return openDb( dbType, AppApplication.getAppContext() );
    }

    /**
     * Returns the slot's cached handle with refCount raised, or opens it: the internal file by
     * name, the external one under the path from VnoteHelper.getSmvvmPathFromContext. Versions 1
     * to 6 are upgraded, and createTables runs on every first open. Any failure returns null,
     * records error and leaves refCount as it was.
     */
    public static Database openDb( int dbType, Context context )
    {
        synchronized ( dbSlots[dbType] )
        {
            DbSlot dbSlot = dbSlots[dbType];
            if ( dbSlot.db != null )
            {
                // Cached handle: only the count changes. A failure path below returns null without
                // touching refCount, and releaseDatabase ignores a null result.
                ++dbSlot.refCount;
                return dbSlot.db;
            }

            try
            {
                String dbFileName;
                if ( dbSlot.external )
                {
                    if ( TextUtils.isEmpty( VnoteHelper.getSmvvmPathFromContext( context ) ) )
                    {
                        DebugLog.logError( 4, "VNOTES DB OpenDatabase Error: Failed to get external path" );
                        dbSlots[dbType].error = "External path empty";
                        return null;
                    }
                    dbFileName = VnoteHelper.getSmvvmPathFromContext( context ) + File.separator + dbSlots[dbType].fileName;
                }
                else
                {
                    dbFileName = dbSlot.fileName;
                }
                dbSlots[dbType].db = Database.open( dbFileName );
                if ( dbSlots[dbType].db == null )
                {
                    DebugLog.logError( 4, "VNOTES DB OpenDatabase Error opening '%s'", dbFileName );
                    dbSlots[dbType].error = "OpenDatabase Error";
                    return null;
                }

                // db.ready mirrors the external flag; deleteMimeFiles uses it to choose between
                // names resolved under the SD-card path and stored names used as paths.
                dbSlots[dbType].db.ready = dbSlots[dbType].external;

				int dbVersion = dbSlots[dbType].db.getVersion();
				// Version 0 means a file with no schema yet; it is stamped 7 directly because
				// createTables below builds the current tables, so no upgrade runs.
				if ( dbVersion == 0 )
				{
                    dbSlots[dbType].db.setVersion( 7 );
                }
                else if ( dbVersion < 2 )
                {
                    // A version 1 file is raised to 2 here; the upgrade below still receives 1,
                    // which its switch handles like 2.
                    dbSlots[dbType].db.setVersion( 2 );
                }

                DebugLog.logDebug( 4, "VNOTES Provider DB Open. Version = " + dbVersion );

				// Upgrade older databases to the current version
                if ( dbVersion > 0 && dbVersion < 7 )
                {
                    upgradeVnotesDb( dbSlots[dbType].db, dbVersion );
                }

                // Runs after the upgrade, so missing tables are created in their current shape; a
                // failure closes the new handle and clears the slot.
                if ( !createTables( dbSlots[dbType].db ) )
                {
                    dbSlots[dbType].db.close();
                    dbSlots[dbType].db = null;
                    DebugLog.logError( 4, "VNOTES OpenVnotesDbTables Error" );
                    dbSlots[dbType].error = "OpenVnotesDbTables Error";
                    return null;
                }
            }
            catch ( Exception e )
            {
                DebugLog.logError( 4, "CM_VnotesDbUtils OpenDB() Exception %s", e.toString() );
                e.printStackTrace();
                if ( dbSlots[dbType].db != null )
                {
                    dbSlots[dbType].db.close();
                    dbSlots[dbType].db = null;
                }
                dbSlots[dbType].error = "Exception: " + e.getMessage();
                return null;
            }
            // Counted only after a fully successful open.
            ++dbSlots[dbType].refCount;
            return dbSlots[dbType].db;
        }
    }

    /**
     * Last failure text of the slot; a later successful open does not clear it.
     */
    public static String getDbError( int dbType )
    {
		return dbSlots[dbType].error;
    }

    /**
     * Creates each table in turn and stops at the first one that reports failure, so later tables
     * stay uncreated and openDb returns null.
     */
    private static boolean createTables( Database db )
    {
        try
        {
            DebugLog.logDebug( 4, "VNOTES Provider Tables Open. Version = " + db.getVersion() );

            if ( !createVnotesTable( db ) )
            {
                DebugLog.logError( 4, "VNOTES Table Open Error" );
                return false;
            }

			if ( !createVnotesMimeTable( db ) )
			{
				DebugLog.logError( 4, "VNOTES MIME Table Open Error" );
				return false;
			}

            if ( !createChangesTable( db ) )
            {
                DebugLog.logError( 4, "CHANGES Table Open Error" );
                return false;
            }

            if ( !createPlanItemsTable( db ) )
			{
				DebugLog.logError( 4, "Avatar PLAN Table Open Error" );
				return false;
			}

			if ( !createContentItemsTable( db ) )
			{
				DebugLog.logError( 4, "Avatar Content Items Table Open Error" );
				return false;
			}

			if ( !createPlutoPurchasedTable( db ) )
			{
				DebugLog.logError( 4, "Pluto purchases Table Open Error" );
				return false;
			}

			if ( !createFeatureItemsTable( db ) )
			{
				DebugLog.logError( 4, "PSS Features Table Open Error" );
				return false;
			}

			if ( !createCustomFoldersTable( db ) )
			{
				DebugLog.logError( 4, "PSS Custom Folders Table Open Error" );
				return false;
			}

	        if ( !createBlockedNumbersTable( db ) )
	        {
		        DebugLog.logError( 4, "Error opening User blocked number table" );
		        return false;
	        }

        }
        catch ( Exception e )
        {
            DebugLog.logError( 4, "CM_VnotesDbUtils OpenVnotesDbTables() Exception %s", e.toString() );
            return false;
        }
        return true;
    }

    /**
     * Reads transcribe_rate from the first vnotes_mime row with this mime_guid; false when none
     * matches, which updateBatch and updateVnotes take as no change to record. The lookup goes by
     * guid only.
     */
    private static boolean getTranscribeRateByGuid( Database db, int recId, String mimeGuid, ValueHolder<Integer> oldRate )
    {
        String[] projection =
                {
                        "transcribe_rate",
                };

        QueryResult result = db.query( "vnotes_mime", "mime_guid = '" + ( mimeGuid == null ? null : mimeGuid.replace( "'", "''" ) ) + "'", projection, null );
        if ( result == null )
        {
            return false;
        }

        if ( result.getCount() == 0 )
        {
            result.close();
            return false;
        }

        result.moveToFirst();
        oldRate.value = result.getInt( 0 );
        result.close();

        return true;
    }

    /**
     * Turns any exception from the query, including one from a null db, into a logged null.
     */
    public static QueryResult safeQuery( Database db, String tablename, String[] projection, String where, String order, String group )
    {
        try
        {
            return db.queryGrouped( tablename, where, projection, order, group );
        }
        catch ( Exception e )
        {
            DebugLog.logError( 4, "QueryDB Exception %s", e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps _id to dir_id for every row with is_deleted 0 that is not from the four fixed senders,
     * read through the content provider rather than a slot; empty when the cursor is null or has
     * no rows.
     */
    public static HashMap<Integer, Integer> getVnoteDirMap()
    {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        String[] projection = { "_id", "dir_id", "is_deleted" };
        String selection = "is_deleted=0 AND " + getExcludeIntroClause();
        Cursor cursor = AppApplication.getAppContext().getContentResolver().query( ProviderUris.vnotesExternal, projection, selection, null, null );
        if ( cursor == null ) return result;
        if ( cursor.getCount() == 0 )
        {
            cursor.close();
            return result;
        }

        if ( cursor.moveToFirst() )
        {
            do
            {
                // getColumnIndexOrThrow fails on a projection mismatch instead of returning -1.
                int dirId = cursor.getInt( cursor.getColumnIndexOrThrow( "dir_id" ) );
                result.put( cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) ), dirId );
            }
            while ( cursor.moveToNext() );
        }
        cursor.close();

        return result;
    }

    // Returns the leading part of the id list that still fits into the folder, or null if nothing fits
    public static String trimIdList( Database db, int dirId, String idList )
    {
		 // Example with a limit of 10, 8 notes counted by getVnoteIds and idList "5,8,9":
		 // freeSpace is 2, the loop steps past two commas to newLength 4, the decrement drops the
		 // second comma, and "5,8" is returned. With 7 counted the whole list fits and is
		 // returned; with 10 or more counted, or a failed count query, null. The limit is config
		 // key 12802, read with bounds 0 and Integer.MAX_VALUE.
		 List<Integer> ids = StringUtil.splitToIntList( idList );
		 QueryResult result = getVnoteIds( db, dirId, "out_timestamp ASC,_id ASC" );
		 int maxFolderSize = ConfigManager.getInstance().getInt( 12802, 0, Integer.MAX_VALUE );

         if ( result != null )
		 {
			int numInFolder = result.getCount();
			result.close();

			int freeSpace = maxFolderSize - numInFolder;
			if ( freeSpace < ids.size() && freeSpace > 0 )
			{
				int newLength = 0;
				int idsToTrim = freeSpace;
				for ( int i = 0; i < idsToTrim; i++ )
				{
					int comma = idList.indexOf( ',' , newLength );
					if ( comma == -1 )
					{
						if ( i == --idsToTrim ) break;
						return null;
					}
					newLength = comma + 1;
				}
				newLength--;
				return idList.substring( 0, newLength );
			}
			if ( numInFolder < maxFolderSize )
			{
				return idList;
			}
		}
		return null;
    }

	/**
	 * Rebuilds the list from parsed longs, so " 4, 7" becomes "4,7"; a token that is not a number
	 * throws NumberFormatException to the caller, so only numbers reach the IN clause.
	 */
	private static String toNumericIdList( String idList )
	{
		StringBuilder ids = new StringBuilder();
		StringTokenizer st = new StringTokenizer( idList, "," );
		while ( st.hasMoreTokens() )
		{
			long id = Long.parseLong( st.nextToken().trim() );
			if ( ids.length() > 0 )
			{
				ids.append( ',' );
			}
			ids.append( id );
		}
		return ids.toString();
	}

	/**
	 * The single UPDATE behind every soft delete and restore. dir_id is written only when it
	 * changes to a folder isValidDirId accepts; fwd_timestamp becomes the current time in
	 * milliseconds for is_deleted 1 and 0 for is_deleted 0, and is left alone for 2. Returns the
	 * rows updated.
	 */
	private static int updateDeleteState( Database db, int oldDirId, int dirId, int isDeleted, String recId )
	{
		Values values = new Values();
        String where = "_id IN (" + toNumericIdList( recId ) + ")";

        values.putInteger( "is_deleted", isDeleted );

        if ( oldDirId != dirId && isValidDirId( dirId ) )
        {
            values.putInteger( "dir_id", dirId );
        }
		if ( isDeleted == 1 )
			values.putLong( "fwd_timestamp",
                     System.currentTimeMillis() );
		else if ( isDeleted == 0 )
			values.putInteger( "fwd_timestamp", 0 );

        return db.update( "vnotes", values, where );
	}
}
