/*
 * Exposes two app resource ids as constants; one is assigned statically.
 */
package app.resids;

public final class ResourceIds {

	public static final int resourceId;

	public static final int appName = com.albebex.vvm.R.string.app_name;

	static {

		resourceId = com.albebex.vvm.R.id.floatingAction;
	}
}
