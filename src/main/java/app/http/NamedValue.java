package app.http;

/**
 * The Class NamedValue.
 */
public class NamedValue {
	
	/** The name. */
	public String name;
	
	/** The value. */
	public int value;
	
	/**
	 * Instantiates a new named value.
	 *
	 * @param n the n
	 * @param v the v
	 */
	public NamedValue(String n, int v) {
		// Both fields are public and can be changed after construction.
		name = n;
		value = v;
	}
}
