/*
 * Wraps a Cursor so each accessor returns 0, null or false instead of failing when no cursor is
 * set. close releases the cursor and clears the field, so later calls on the same object get those
 * defaults.
 */
package app.db;

import android.database.Cursor;

public class QueryResult {

	public Cursor cursor = null;

	public void close() {
		if (cursor == null)
			return;

		cursor.close();
		cursor = null;
	}

	public int getCount() {
		if (cursor == null)
			return 0;

		return cursor.getCount();
	}

	public int getInt(int index) {
		if (cursor == null)
			return 0;

		return cursor.getInt(index);
	}

	public long getLong(int index) {
		if (cursor == null)
			return 0;

		return cursor.getLong(index);
	}

	public String getString(int index) {
		if (cursor == null)
			return null;

		return cursor.getString(index);
	}

	public boolean moveToFirst() {
		if (cursor == null)
			return false;

		return cursor.moveToFirst();
	}

	public boolean moveToNext() {
		if (cursor == null)
			return false;

        return cursor.moveToNext();
    }

	/**
	 * A null cursor gives 0, which is a valid column index, not the -1 a Cursor returns for a
	 * missing column.
	 */
	public int getColumnIndex(String columnName) {
		if (cursor == null)
			return 0;

		return cursor.getColumnIndex(columnName);
	}

}
