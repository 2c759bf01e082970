/*
 * Mutable public box for one RandomAccessFile, null until assigned.
 */
package app.telephony;

import java.io.RandomAccessFile;

public class RandomAccessFileHolder {
    public RandomAccessFile file = null;
}
