package app.resids;

public final class ResourceIds {

	/**
	 * Holds the floatingAction view id, assigned once at class load.
	 */
	public static final int resourceId;

	static {

		resourceId = com.albebex.vvm.R.id.floatingAction;
	}
}
