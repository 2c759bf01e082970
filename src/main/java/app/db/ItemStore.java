/*
 * Keeps binary items in one app-private SQLite table keyed by a type number and an id. Each row
 * also holds the blob's stated size and an optional key, version and user-data value. A single
 * shared instance is created lazily, and it opens the database and creates the table on first
 * access. Adds take a fresh id from allocateNextId, writes choose insert or update by checking
 * itemExists first, and reads return blobs by id or by type, a count, or an id by position. If the
 * open call itself fails, mDatabase stays null and the methods return false, 0 or nothing.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallenia.common.app.AppApplication;

import app.logging.DebugLog;
import app.telephony.IntHolder;
import app.telephony.ByteBufferHolder;
import app.telephony.ByteStream;

public class ItemStore
{
    //---------------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------------

    int mNextId     = 1;
    
    /**
     * Null until openDatabase succeeds in opening the file; allocateNextId also synchronizes on
     * it.
     */
    private SQLiteDatabase  mDatabase       = null;

    //---------------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------------

    private static ItemStore gInstance      = null;

    private ItemStore()
    {
        
    }
      

    //---------------------------------------------------------------------------
    // Public
    //---------------------------------------------------------------------------

    public static ItemStore getInstance()
    {
        if ( gInstance == null )
        {
        	gInstance = new ItemStore();
        	// Opening right after construction means callers always get an instance that has tried
        	// to open. A failed open is retried only by calling openDatabase again.
        	gInstance.openDatabase();
        }

        return gInstance;
    }

    /**
     * These names are spliced into every SQL string below. The primary key clause in openDatabase
     * spells dbType and dbId literally, so it must match the type and id column names.
     */
    private String mDBName			= "cm_database";
    private String mTableName		= "cm_table";

    private String mTypeColumn      = "dbType";
    private String mIdColumn        = "dbId";
    private String mDataColumn      = "pData";
    private String mDataSizeColumn  = "pDataSize";

    private String mKeyColumn       = "strKey";
    private String mVersionColumn   = "lVersion";
    private String mUserDataColumn  = "cUserData";

    /**
     * Reads the whole stream into bytes and stores them under a newly allocated id, which is
     * written into pId. The stored size is the length of the array that was read. A null read or
     * any exception gives false.
     */
    public boolean addItem (
            int dbType,
            IntHolder pId,
            ByteStream pData,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        try
        {
            byte[] data = pData.read();

            if ( data == null )
                return false;

            return addItemData( dbType, pId, data, data.length, pKey, pVersionPtr, pUserDataPtr );
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "AddItem Exception : " + ex.toString() );
        }

        return false;
    }

    /**
     * Works like addItem but with a caller-chosen id, so an existing row for that type and id is
     * replaced rather than rejected.
     */
    public boolean writeItem (
            int dbType,
            int dbId,
            ByteStream pData,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        byte[] data;
        try
        {
            data = pData.read();

            if ( data == null )
                return false;

            return writeItemBytes(dbType, dbId, data, data.length, pKey, pVersionPtr, pUserDataPtr);
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "WriteItem Exception : " + ex.toString() );
        }

        return false;
    }

    public boolean writeItemBytes (
            int dbType,
            int dbId,
            byte[] pData,
            int pDataLength,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        // Returns true when the insert added a row or the update changed one; a failure in either
        // step returns false.
        try
        {
            // check if the item exists, and if it does, update that item
            // otherwise, just add it
            if ( itemExists(dbType, dbId))
            {
                return updateRow(dbType, dbId, pData, pDataLength, pKey, pVersionPtr, pUserDataPtr );
            }
            else
            {
                return insertRow(dbType, dbId, pData, pDataLength, pKey, pVersionPtr, pUserDataPtr );
            }
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "WriteItem Exception : " + ex.toString() );
        }

        return false;
    }

    /**
     * Ids come from one in-memory counter that starts at 1 in each process, is moved past the
     * highest id stored for dbType, and is shared by all types. If that id is already taken for
     * dbType, the insert fails and this returns false.
     */
    public boolean addItemData(
            int dbType,
            IntHolder pId,
            byte[] pData,
            int pDataLength,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        try
        {
            // pId is filled before the insert, so after a failed insert it still holds the id that
            // was tried.
            if ( allocateNextId( dbType, pId ))
            {
                return insertRow( dbType, pId.value, pData, pDataLength, pKey, pVersionPtr, pUserDataPtr );
            }
            else
            {
                DebugLog.logWarn( 4, "AddItem - GetNextId Failure... " );
            }
        }
        catch ( Exception ex )
        {
        	DebugLog.logInfo( 4, "Vnotes Rx : Exception while adding to DB" + ex.getMessage() );
        	ex.printStackTrace();
        }

        return false;
    }

    public void deleteAll ()
    {
        if ( mDatabase == null )
            return;

        try
        {
            // A null where clause removes every row of the table, across all types.
            int num_records = mDatabase.delete( mTableName, null, new String[0] );
            DebugLog.logDebug( 4, "DeleteAll - Deleted " + num_records + " Records..." );
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "DeleteAll Exception : " + ex.toString() );
        }
    }

    public boolean deleteItemById (
            int dbType,
            int dbId )
    {
        if ( mDatabase == null )
            return false;

        try
        {
            // Type and id form the primary key, so at most one row matches, and the result is true
            // only when that row existed.
            int num_records = mDatabase.delete(
        			mTableName,
        			mTypeColumn + "=" + dbType +
                	" AND " +
                	mIdColumn + " = " + dbId,
            		new String[0] );

            DebugLog.logDebug( 4, "DeleteItemById - Deleted " + num_records + " Records..." );
            return (num_records > 0);
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "WriteItem Exception : " + ex.toString() );
        }

        return false;
    }

    public void deleteType (
            int dbType )
    {
        if ( mDatabase == null )
            return;

        try
        {
            // The in-memory counter is not moved back, so within one process later adds for this
            // type keep counting up from where the counter stood.
            int num_records = mDatabase.delete(
        			mTableName,
        			mTypeColumn + "=" + dbType,
        			new String[0] );

            DebugLog.logDebug( 4, "DeleteType - Deleted " + num_records + " Records..." );
        }
        catch ( Exception ex )
        {
            DebugLog.logWarn( 4, "DeleteType Exception : " + ex.toString() );
        }
    }
    
    public boolean getAllItems(
    		int dbType,
    		ByteStream[] pDataArray)
    {
        if ( mDatabase == null )
            return false;

        Cursor cursor = null;

        try
        {
            // No ORDER BY is given, so rows arrive in whatever order SQLite returns them.
            cursor = mDatabase.rawQuery(
            	    "SELECT " +
            	    mDataColumn + "," + mDataSizeColumn +
                	" FROM " +
                	mTableName +
                	" WHERE " +
                    mTypeColumn + " = " + dbType,
                    new String[0] );

            if ( cursor == null )
                return false;

            // An empty type returns false, the same as a failed query.
            if ( cursor.getCount() == 0 )
            {
                cursor.close();
                return false;
            }
            
            DebugLog.logDebug(4, "GetAllItems - Found " + cursor.getCount() + " Records..." );

            int i = 0;
            if ( cursor.moveToFirst() )
            {
                // Each blob goes into the next array slot, which must already hold a ByteStream.
                // The loop stops at the last row or when the array is full: with five rows and
                // three slots, it fills slots 0 to 2 and stops when i reaches 3. An empty array
                // throws on the first write, and the catch turns that into false.
                do
                {
                    pDataArray[i++].write( cursor.getBlob(0) );
                }
                while( ( cursor.moveToNext() ) && ( i < pDataArray.length ) );
            }

            if ( cursor != null )
                cursor.close();	        

            return true;
        }
        catch( Exception ex )
        {
        	DebugLog.logWarn( 4, "GetAllItems Exception : " + ex.toString());

            if ( cursor != null )
                cursor.close();
        }

    	return false;
    }

    /**
     * Fills pDataBuffer with the blob and with the size stored beside it, which need not equal the
     * blob's length. A missing row returns false and leaves the buffer untouched.
     */
    public boolean loadItemById (
            int         dbType,
            int         dbId,
            ByteBufferHolder   pDataBuffer )
    {
        if ( mDatabase == null )
            return false;

        Cursor  cursor 		= null;

        try
        {
            cursor = mDatabase.rawQuery(
            	    "SELECT " +
            	    mDataColumn + "," + mDataSizeColumn +
                	" FROM " +
                	mTableName +
                	" WHERE " +
                    mTypeColumn + " = " + 	dbType +
                    " AND " +
                    mIdColumn +   " = " + 	dbId,
                    new String[0] );

            if ( cursor == null )
                return false;

            if ( cursor.getCount() == 0 )
            {
                cursor.close();
                return false;
            }

            if ( cursor.moveToFirst() )
            {
                pDataBuffer.data = cursor.getBlob(0);
                pDataBuffer.length = cursor.getInt(1);
            }
            else
            {
            	pDataBuffer.length = 0;
            }

            if ( cursor != null )
                cursor.close();

            return true;
        }
        catch( Exception ex )
        {
        	DebugLog.logWarn( 4, "GetItemById Exception : " + ex.toString());
        	
            if ( cursor != null )
                cursor.close();
        }

        return false;
    }
    
    /**
     * Loads through loadItemById, then writes the blob into pData and sets its length from the
     * stored size column.
     */
    public boolean readItemById (
            int dbType,
            int dbId,
            ByteStream pData )
    {
    	ByteBufferHolder data = new ByteBufferHolder();
    	
        try
        {
        	if (loadItemById(dbType, dbId, data))
        	{
        		pData.write(data.data);
        		pData.length = data.length;
        		return true;
	        }
	    }
	    catch( Exception ex )
	    {
	    	DebugLog.logWarn( 4, "GetItemById Exception : " + ex.toString());
	    }
	    return false;
    }

    /**
     * Counts by fetching the type and id of every row of the type and asking the cursor for its
     * size.
     */
    public int getItemCount ( int dbType )
    {
        if ( mDatabase == null )
            return 0;

        Cursor cursor = null;	        

        try
        {
            cursor = mDatabase.rawQuery(
            	    "SELECT " +
            	    mTypeColumn + "," + mIdColumn +
                	" FROM " +
                	mTableName +
                	" WHERE " +
                    mTypeColumn + " = " + dbType,
                    new String[0] );

            if ( cursor == null )
                return 0;

            int count = cursor.getCount();
            cursor.close();

            return count;
        }
        catch( Exception ex )
        {
        	DebugLog.logWarn(4, "GetItemCount Exception : " + ex.toString());
        	
            if ( cursor != null )
                cursor.close();	        
        }

    	return 0;
    }

    /**
     * Maps a position among the type's rows to that row's id, following the query's unordered
     * result order. Valid positions run from 0 to the count minus 1.
     */
    public boolean indexToId (
            int dbType,
            int         index,
            IntHolder   pDbIdPtr )
    {
        if ( mDatabase == null )
            return false;

        Cursor  cursor 		= null;
        boolean success		= false;

        try
        {
            cursor = mDatabase.rawQuery(
            	    "SELECT " +
            	    mTypeColumn + "," + mIdColumn +
                	" FROM " +
                	mTableName +
                	" WHERE " +
                    mTypeColumn + " = " + dbType,
                    new String[0] );

            if ( cursor == null )
                return false;
            
            // An index equal to the count passes this check. With three rows, index 3 makes
            // moveToPosition fail and getInt throw, so the catch returns false. A negative index
            // fails the same way.
            if ( index > cursor.getCount())
            {
            	cursor.close();
            	return false;
            }
            
            success = true;
            cursor.moveToPosition(index);
            pDbIdPtr.value = cursor.getInt(1);

            cursor.close();
        }
        catch( Exception ex )
        {
    		DebugLog.logWarn(4, "IndexToID Exception : " + ex.toString());

            if ( cursor != null )
                cursor.close();
            return false;
        }

        return success;
    }

    /**
     * Calling again after a success does nothing, and after a failed open it tries again. The
     * table is created only if it is absent, so its columns stay as they were first created.
     */
    public void openDatabase ()
    {
        if ( mDatabase != null )
            return;

        try
        {
            // Any exception here is logged; if it comes from the open call, mDatabase stays null.
            mDatabase = AppApplication.getAppContext().openOrCreateDatabase( mDBName, Context.MODE_PRIVATE, null );
    		mDatabase.execSQL(
				"create table IF NOT EXISTS " +
				mTableName + " ( " +
	            mTypeColumn +    " integer not null, "  +
	            mIdColumn +      " integer not null, "  +
	            mDataColumn +    " BLOB not null, "     +
	            mDataSizeColumn +" integer not null, "  +
	            mKeyColumn +     " text null, "         +
	            mVersionColumn + " integer null, "      +
	            mUserDataColumn +" integer null, "      +
	            "primary key(dbType, dbId) "            +
	        ");" );

    		DebugLog.logDebug( 4, "CM_Database Open Successful...");
        }
        catch ( Exception e )
        {
        	DebugLog.logWarn(4, "*** CM_Database Open Error... " + e);
        }
    }

    //---------------------------------------------------------------------------
    // Private
    //---------------------------------------------------------------------------


	// Hand out the next ID from the in-memory counter; the query moves it past the highest stored id for dbType
	private boolean allocateNextId( int dbType, IntHolder pDbIdPtr )
	{
        if ( mDatabase == null )
        {
            DebugLog.logWarn(4, "GetNextIdForType DB Error : " );
            return false;
        }

		Cursor cursor = null;

		// The lock covers the query and the counter update together, so two concurrent adds
		// through this method cannot receive the same id.
		synchronized ( mDatabase )
		{
			try
			{
				cursor = mDatabase.rawQuery(
						"SELECT " +
						mIdColumn +
						" FROM " +
						mTableName +
						" WHERE " +
						mTypeColumn + " = " + dbType +
						" ORDER BY " +
						mIdColumn + " DESC", new String[0] );

				if ( cursor == null )
				{
					DebugLog.logWarn(4, "GetNextIdForType DB Cursor Error : " );
					return false;
				}
                else
                {
                    // Worked example: with the counter at 1 and type 7 holding ids 3 and 5, the
                    // counter moves to 6, the method returns 6, and the counter is left at 7. A
                    // later add for type 2, whose highest id is 2, keeps the counter and returns
                    // 7. A type with no rows gets the counter as it stands.
                    if ( cursor.moveToFirst() && cursor.getInt(0) >= mNextId )
                        mNextId = cursor.getInt(0) + 1;

                    pDbIdPtr.value = mNextId++;
                    return true;
                }
			}
			catch( Exception ex )
			{
				DebugLog.logWarn(4, "GetNextIdForType Exception : " + ex.toString() );
			}
			finally
			{
				if ( cursor != null )
					cursor.close();
			}
		}

		return false;
	}

    // Check if this item exists in the db
    private boolean itemExists(
            int dbType,
            int dbId )
    {
        // A failed query is reported as a missing item, which sends writeItemBytes to the insert
        // path.
        if ( mDatabase == null )
            return false;

        Cursor cursor = null;

        try
        {
            // Read the item
            cursor = mDatabase.rawQuery(
                    "SELECT " +
                    mDataSizeColumn +
                    " FROM " +
                    mTableName +
                    " WHERE " +
                    mTypeColumn + " = " + dbType +
                    " AND " +
                    mIdColumn +   " = " + dbId,
                    new String[0] );

            if ( cursor == null )
                return false;

            if ( cursor.getCount() == 0 )
            {
                cursor.close();
                return false;
            }
            else
            {
                cursor.close();
                return true;
            }
        }
        catch( Exception ex )
        {
        	DebugLog.logWarn(4, "ItemExists Exception : " + ex.toString());

            if ( cursor != null )
                cursor.close();

            return false;
        }
    }

    private boolean insertRow (
            int dbType,
            int dbId,
            byte[] pData,
            int   pDataLength,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        long result = -1;
        
        // Null key, version or user-data holders leave those columns out, so they are stored as
        // NULL. The size is stored as given and is not checked against the array.
        ContentValues values = new ContentValues();
        values.put( mTypeColumn,     dbType );
        values.put( mIdColumn,       dbId );
        values.put( mDataColumn,     pData );
        values.put( mDataSizeColumn, pDataLength );

        if ( pKey != null )
            values.put( mKeyColumn, pKey );

        if ( pVersionPtr != null )
            values.put( mVersionColumn, pVersionPtr.value );

        if ( pUserDataPtr != null )
            values.put( mUserDataColumn, pUserDataPtr.value );
        
        try
        {
        	// SQLiteDatabase.insert reports failures such as a duplicate type and id as -1 rather
        	// than throwing, so both the failure and the catch end in false.
        	result = mDatabase.insert(mTableName, null, values);
        }
        catch(Exception insertException)
        {
        	DebugLog.logError(4, "Insert Exception" + insertException);
        }
		
        return (result != -1);
    }

    private boolean updateRow (
            int dbType,
            int dbId,
            byte[] pData,
            int pDataLength,
            String pKey,
            IntHolder pVersionPtr,
            IntHolder pUserDataPtr )
    {
        // Null optional holders leave those columns out of the update, so the row keeps its
        // earlier key, version or user data instead of clearing them. Exceptions are not caught
        // here; writeItemBytes catches them.
        ContentValues values = new ContentValues();
        values.put( mTypeColumn,     dbType );
        values.put( mIdColumn,       dbId );
        values.put( mDataColumn,     pData );
        values.put( mDataSizeColumn, pDataLength );

        if ( pKey != null )
            values.put( mKeyColumn, pKey );

        if ( pVersionPtr != null )
            values.put( mVersionColumn, pVersionPtr.value );

        if ( pUserDataPtr != null )
            values.put( mUserDataColumn, pUserDataPtr.value );

        String whereValue = mTypeColumn + " = " + dbType +
                            " AND " +
                            mIdColumn +   " = " + dbId;

        // The update returns the number of rows changed, so true means the row was found.
        return mDatabase.update(mTableName, values, whereValue, new String[0] ) != 0;
    }
    
}
