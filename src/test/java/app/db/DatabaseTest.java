package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.telephony.IntHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)

public class DatabaseTest {

    @Test
    public void insertUpdateDeleteFollowTheWrapperRules() {
        Database.setContext(RuntimeEnvironment.getApplication());
        Database db = Database.open("wrapper_test.db");
        assertNotNull(db);
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, dir_id INTEGER, subject TEXT)");

        Values row = new Values();
        row.putInteger("_id", 7);
        row.putInteger("dir_id", 1);
        row.putString("subject", "hello");
        assertEquals(7, db.insert("notes", row));
        // A duplicate key is a constraint violation, reported as 0 rather than an error.
        assertEquals(0, db.insert("notes", row));

        Values change = new Values();
        change.putInteger("dir_id", 3);
        assertTrue(change.containsKey("dir_id"));
        assertFalse(change.containsKey("subject"));
        assertEquals(1, db.update("notes", change, "_id=7"));

        QueryResult result = db.query("notes", "dir_id=3", new String[] {"subject"}, null);
        assertTrue(result.moveToFirst());
        assertEquals("hello", result.getString(0));
        result.close();

        // An empty where clause still deletes every row and reports the real count.
        assertEquals(1, db.deleteRows("notes", ""));
        db.close();
    }

    /** Rows stored before a restart: the counter starts at 1 again, and the next item still gets stored. */
    @Test
    public void addItemAfterARestartStoresTheItemUnderANewId() {
        RuntimeEnvironment.getApplication();
        ItemStore store = ItemStore.getInstance();
        byte[] data = {1, 2, 3};
        store.mNextId = 1; // the counter as each process starts it
        IntHolder first = new IntHolder();
        assertTrue(store.addItemData(4711, first, data, data.length, null, null, null));
        store.mNextId = 1; // the app restarts
        IntHolder next = new IntHolder();
        assertTrue(store.addItemData(4711, next, data, data.length, null, null, null));
        assertTrue(next.value > first.value);
        assertEquals(2, store.getItemCount(4711));
    }
}
