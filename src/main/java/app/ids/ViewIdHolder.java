/*
 * Holds one fixed resource ID as a compile-time int constant.
 */
package app.ids;

public final class ViewIdHolder
{
    public final static int resId = 2131362273;
}
