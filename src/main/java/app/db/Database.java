/*
 * Wraps one SQLiteDatabase handle: open builds an instance for a file path or a bare name, and the
 * instance methods pass transactions, deletes, inserts, updates and queries on to it. The static
 * context must be set through initContext or setContext before open is called, because bare names
 * are opened through it and open returns null without it. Most methods return 0, -1, null or
 * nothing when the handle is null, including after close.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lanrerex.integration.app.CM_App;

import java.io.File;

import app.logging.DebugLog;

public class Database {
	public boolean ready = false;
	
	public Object[] locks = new Object[8];
	public SQLiteDatabase database = null;
	public static Context appContext = null;
	
	private Database() {
		for(int i = 0; i < 8; ++i) {
			locks[i] = new Object();
		}
	}
	
	public static void initContext() {
		if(appContext == null) {
			if ( CM_App.getInstance() != null )
			{
				appContext = CM_App.getInstance().getApplicationContext();
			}
		}

		if (appContext == null) 
		{
			DebugLog.logError(3, "Could not Init Global Context");
		}
	}
	
	/**
	 * Splitting on the separator decides how the database is opened. A path such as /data/x/app.db
	 * splits into an empty first part, data, x and app.db. The parts before the last rejoin as
	 * /data/x, which is created with mkdirs before the full path is opened. A name with no
	 * separator gives one part and is opened in the app's private database area through the
	 * context. Any failure is logged and yields null.
	 */
	public static Database open(String dbPath) {
		try {
			Database db = new Database();
			if(appContext == null) {
				DebugLog.logError(3, "Invalid GlobalContext");
				return null;
			}
			String[] parts = dbPath.split("\\" + File.separator);
			if(parts != null && parts.length > 1) {
				StringBuffer path = new StringBuffer();
				for(int i = 0; i < parts.length - 1; ++i) {
					path.append(parts[i]);
					if(i != parts.length - 2) {
						path.append(File.separator);
					}
				}
				if(path.length() > 0) {
					File f = new File(path.toString());
					f.mkdirs();
				}
				try {
					db.database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
				} catch(SQLiteException sqe) {
				    DebugLog.logError(3, "Could not open database '%s': %s", dbPath, sqe.getMessage());
				}
			} else {
				db.database = appContext.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
			}
			if(db.database == null) {
				DebugLog.logError(3, "Could not create DB: '%s'", dbPath);
				return null;
			}
			return db;
		} catch(Exception e) {
		    DebugLog.logError(3, "DB Create error for '%s': %s", dbPath, e.getMessage());
			return null;
		}
	}

	/**
	 * Only the first non-null context is kept; later calls are ignored while one is set.
	 */
	public static void setContext(Context ctx) {
		if(appContext == null) {
			appContext = ctx;
		}
	}
	
	/**
	 * Ending the transaction without marking it successful makes SQLite discard its changes.
	 */
	public void rollbackTransaction () {
		if(database == null)
			return;
		
		database.endTransaction();
	}
	
	public void beginTransaction () {
		if(database == null)
			return;

		database.beginTransaction();
	}
	
	public void close () {
		if(database == null)
			return;

        database.close();
        database = null;
	}

	/**
	 * Marking success before ending is what makes the changes stick; ending alone would roll them
	 * back.
	 */
	public void commitTransaction() {
		if(database == null)
			return;

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public int deleteRows (String tableName, String where) {
		if(database == null)
			return 0;
		
		// An empty or null where becomes 1, which deletes every row and still reports how many
		// were removed.
		return database.delete(tableName, TextUtils.isEmpty(where) ? "1" : where, null);
	}

	public void execSQL(String sql) {
		if(database == null)
			return;

		database.execSQL(sql);		
	}

	/**
	 * A null handle throws inside the try, so this logs and returns 0.
	 */
	public int getVersion() {
		try {
			return database.getVersion();
		} catch(Exception e) {
			DebugLog.logError(3, "DB GetVersion error: " + e.getMessage(), e);
		}
		return 0;
	}
	
	public long insert (String tableName, Values values) {
		if(database == null)
			return -1;
		
		try {
			// Returns the new row id. A constraint violation, such as a duplicate key, returns 0
			// without logging; other SQLite errors are logged and return -1.
			return database.insertOrThrow(tableName, null, values.values);
		} catch(SQLiteException e) {
		    if (e instanceof SQLiteConstraintException)
		    {
		        return 0;
		    }
			else 
			{
			    e.printStackTrace();
			    DebugLog.logError(3, "DB Insert error: " + e.getMessage());
		}
	    return -1;
		}
	}
	
	public QueryResult query(
		String tableName,
		String whereClause,
		String[] columns,
		String orderBy
	)
	{
		return queryGrouped(tableName, whereClause, columns, orderBy, null);
	}

	/**
	 * The last argument goes to the builder as the LIMIT clause, and no grouping or having is
	 * applied. The caller owns the returned cursor and closes it through QueryResult.
	 */
	public QueryResult queryGrouped(
		String tableName,
		String whereClause,
		String[] columns,
		String orderBy,
		String limit
	)
	{
		if(database == null)
			return null;

		QueryResult result = new QueryResult();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		result.cursor = builder.query(database, columns, whereClause, null, null, null, orderBy, limit);
		return result;
	}

	public QueryResult rawQuery (String sql) {
		if(database == null)
			return null;

		QueryResult result = new QueryResult();
		result.cursor = database.rawQuery(sql, null);
		return result;
	}
	
	public void setVersion(int version) {
		try {
			database.setVersion(version);
		    DebugLog.logDebug(3, "DB Version = " + version);
		} catch(Exception e) {
			DebugLog.logError(3, "DB SetVersion error: " + e.getMessage(), e);
		}
	}
	
	public int update (String tableName, Values properties, String whereClause, String... whereArgs) {
		if(database == null)
			return 0;
		
		return database.update(tableName, properties.values, whereClause, whereArgs);
	}

}
