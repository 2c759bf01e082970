/*
 * Public pair of a string array and a count, null and zero initially.
 */
package app.telephony;

public class StringArrayHolder {
    public int count = 0;
    public String[] values = null;
}
