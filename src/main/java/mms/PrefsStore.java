package mms;

import java.util.BitSet;

import app.db.Database;
import app.db.QueryResult;

/**
 * Hands out the 16-bit ids of vnote data file names ("VN-%04X" plus extension) for one vnote
 * database. Ids in use are read once from the database's vnotes_mime file names, then tracked
 * here.
 */
public class PrefsStore {
    private static final int MAX_ID = 0xFFFF;

    private final Database database;
    private BitSet used = null;

    public PrefsStore(Database database) {
        this.database = database;
    }

    private BitSet used() {
        if (used == null) {
            used = new BitSet(MAX_ID + 1);
            QueryResult result = database == null ? null
                    : database.query("vnotes_mime", null, new String[] {"filename_only"}, null);
            if (result != null) {
                if (result.moveToFirst()) {
                    do {
                        int id = idOf(result.getString(0));
                        if (id > 0)
                            used.set(id);
                    } while (result.moveToNext());
                }
                result.close();
            }
        }
        return used;
    }

    /**
     * The id in a "VN-XXXX..." name, or -1 for any other name.
     */
    private static int idOf(String name) {
        if (name == null || !name.startsWith("VN-") || name.length() < 7)
            return -1;
        try {
            return Integer.parseInt(name.substring(3, 7), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Takes the lowest free id from 1 to 0xFFFF; -1 when all are taken.
     */
    public synchronized int nextId() {
        int id = used().nextClearBit(1);
        if (id > MAX_ID)
            return -1;
        used.set(id);
        return id;
    }

    public synchronized void markIdUsed(int id) {
        if (id > 0 && id <= MAX_ID)
            used().set(id);
    }

    public synchronized void releaseId(int id) {
        if (id > 0 && id <= MAX_ID)
            used().clear(id);
    }

    /**
     * Frees the id of a data file name whose file is gone.
     */
    public synchronized void addName(String fileName) {
        releaseId(idOf(fileName));
    }
}
