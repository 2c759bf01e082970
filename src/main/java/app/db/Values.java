/*
 * Thin wrapper over ContentValues that Database.insert and Database.update hand to SQLite through
 * the public values field. The copy constructor builds a new ContentValues from the input's
 * entries, or an empty one when the input has none, so puts on the copy do not change the input.
 */
package app.db;

import android.content.ContentValues;

import java.util.Set;

public class Values {

	public ContentValues values = null;

	public Values() {
		values = new ContentValues();
	}

	public Values(Values input) {
		if (input.values == null)
			values = new ContentValues();
		else
			values = new ContentValues(input.values);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Integer getAsInteger(String key) {
		return values.getAsInteger(key);
	}

	public Long getLong(String key) {
		return values.getAsLong(key);
	}

	public String getString(String key) {
		return values.getAsString(key);
	}

	public void putInteger(String key, int v) {
		values.put(key, v);
	}

	public void putLong(String key, long v) {
		values.put(key, v);
	}

	public void putIntegerObject(String key, Integer v) {
		values.put(key, v);
	}

	public void putString(String key, String v) {
		values.put(key, v);
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	public int size() {
		return values.size();
	}

}
