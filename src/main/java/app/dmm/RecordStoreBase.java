/*
 * Keeps an in-memory list of ItemStore records and a set of header rows of type storeId in a
 * shared item database, with count matching both. addRecord and removeRecord change count only
 * after the database call succeeds. appendRecord and removeAt update the list and the database
 * together and assert that they agree. initialize loads the rows, drops rows with invalid or
 * already-claimed file ids and rows that parse to empty records, claims the ids of the rest, and
 * rebuilds their ItemStores. The class also computes remaining space and hands out strictly
 * increasing timestamps stored in config.
 */
package app.dmm;

import app.config4.ConfigManager;
import device.Clock;
import app.logging.DebugLog;
import app.telephony.ByteStream;
import app.telephony.IntHolder;
import device.ValueHolder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStoreBase {
    protected app.db.ItemStore storage = null;
    /**
     * Element i matches database row index i of storeId. Both shift together on removal.
     */
    protected RecordList records = new RecordList();
    protected short storeId;
    /**
     * Only setReady sets this to true. initialize sets it back to false.
     */
    protected boolean ready;
    protected short count;
    protected byte typeCode;
    protected Clock clock = null;
    protected DmService host;
    protected int instanceId;
    protected ConfigManager memory = null;

    /**
     * Accepts only 0 and 1.
     */
    public static boolean isValidMode(int mode) { 
        return mode >= 0 && mode < 2; 
    }
 
    /**
     * Adds only the database row. appendRecord adds the matching list entry afterwards.
     */
    protected final boolean addRecord(RecordHeader recordHeader) {
        IntHolder intHolder = new IntHolder();
        if (!this.storage.addItem(this.storeId, intHolder, recordHeader, null, null, null)) {
            DebugLog.assertCondition(false);
            return false;
        }
        this.count = (short)(this.count + 1);
        return true;
    }

    public final short getCount() {
        return this.count;
    }

    /**
     * Example: instance 1 gives config key 5537.
     */
    protected int computeId(int instance) { 
        return instance + 5536; 
    }

    /**
     * Maps the index to a row id and then deletes that row. count drops only if both calls
     * succeed. The list is not touched here.
     */
    protected final void removeRecord(short index) {
        DebugLog.assertCondition(index < this.count);
        IntHolder intHolder = new IntHolder();
        if (!this.storage.indexToId(this.storeId, index, intHolder)) {
            DebugLog.assertCondition(false);
            return;
        }
        if (!this.storage.deleteItemById(this.storeId, intHolder.value)) {
            DebugLog.assertCondition(false);
            return;
        }
        this.count = (short)(this.count - 1);
    }

    /**
     * Adds up getCount over all records. With no records it returns 0.
     */
    public final int sumActive(int slot) {
        int total = 0;
        short index = 0;
        while (index < this.count) {
            ItemStore itemStore = this.records.get(index);
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            total += itemStore.getCount();
            index = (short)(index + 1);
        }
        return total;
    }

    /**
     * Usage is state plus position summed over all records. If it exceeds capacity, the excess is
     * logged and 0 is returned. Example: capacity 45000, usage 45200 logs 200 and returns 0.
     */
    protected final int computeRemaining(int capacity) {
        int used = 0;
        short index = 0;
        while (index < this.count) {
            ItemStore itemStore = this.records.get(index);
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            used += itemStore.getState() + itemStore.getPosition();
            index = (short)(index + 1);
        }
        if (capacity >= used) {
            return capacity - used;
        }
        DebugLog.logError((short)26, "CM+DM%c%d ex file sp %d", new Object[]{this.typeCode, this.instanceId, used - capacity});
        return 0;
    }

    protected int queryStatus(int instance) {
        // A nonzero value at this key makes resetIfNeeded delete every stored row.
        int key = this.computeId(instance);
        return this.memory.getInt(key, 0, 0);
    }

    /**
     * Holds the last timestamp handed out by nextTimestamp, with 0 as the default.
     */
    public int queryTotal() { 
        return this.memory.getInt(5377, 0, 0); 
    }

    protected final void initialize() {
        // Config and storage must be set before resetIfNeeded, which reads the config and may
        // delete rows. count is read only after any reset.
        this.memory = ConfigManager.getInstance();
        this.storage = app.db.ItemStore.getInstance();
        this.clock = Clock.getInstance();
        DebugLog.assertCondition(this.host != null);
        this.resetIfNeeded();
        this.count = (short)this.storage.getItemCount(this.storeId);
        this.ready = false;
        short index = 0;
        while (index < this.count) {
            ItemStore itemStore;
            RecordHeader recordHeader = new RecordHeader();
            ValueHolder<RecordHeader> valueHolder = new ValueHolder<RecordHeader>(recordHeader);
            this.readRecord(index, recordHeader);
            // drop records whose file ids are missing or already claimed
            if (!FileIdPool.isPresent(recordHeader.kind) || FileIdPool.isOwned(recordHeader.kind) || recordHeader.flags != 0 && (!FileIdPool.isPresent(recordHeader.flags) || FileIdPool.isOwned(recordHeader.flags))) {
                // removeRecord lowers count and later records shift down, so index is not advanced.
                this.removeRecord(index);
                continue;
            }
            // Claiming the ids makes a later row that uses the same id fail the check above.
            // Example: two rows with kind 7 means the second row is dropped.
            FileIdPool.markOwned(recordHeader.kind);
            if (recordHeader.flags != 0) {
                FileIdPool.markOwned(recordHeader.flags);
            }
            itemStore = new ItemStore();
            itemStore.setSecondaryNameKey(recordHeader.kind);
            itemStore.setPrimaryNameKey(recordHeader.flags);
            itemStore.setFlags(recordHeader.length2);
            // Parsing fills the record's entries from the host queue. The count check below
            // depends on it.
            this.host.getQueue().parseEntry(itemStore);
            // Records left empty after parsing are dropped rather than loaded.
            if (itemStore.getCount() == 0) {
                this.removeRecord(index);
                continue;
            }
            itemStore.loadFromPrimary();
            this.records.add(itemStore);
            index = (short)(index + 1);
        }
        DebugLog.assertCondition(this.count == this.records.size());
        // Confirms that every surviving row was loaded and nothing else was.
        DebugLog.assertCondition(this.count == this.storage.getItemCount(this.storeId));
    }

    public final boolean isReady() { 
        return this.ready; 
    }

    /**
     * Binary header stored per row: kind is the secondary file id, flags is the primary file id or
     * 0, length2 is the record's flag bits, and stamp is its creation time. That is 16 big-endian
     * bytes in the order short, short, int, long.
     */
    protected class RecordHeader
    extends ByteStream {
        public short kind;
        public short flags;
        public int length2;
        public long stamp;

        @Override
        public void write(byte[] byArray) throws IOException {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.kind = dataInputStream.readShort();
            this.flags = dataInputStream.readShort();
            this.length2 = dataInputStream.readInt();
            this.stamp = dataInputStream.readLong();
        }

        @Override
        public byte[] read() throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(this.kind);
            dataOutputStream.writeShort(this.flags);
            dataOutputStream.writeInt(this.length2);
            dataOutputStream.writeLong(this.stamp);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Ordered list of loaded records. size counts the elements in use, and the Vector starts with
     * room for 8.
     */
    protected class RecordList {
        protected short size;
        protected final short capacity = 8;
        protected Vector<ItemStore> items;
        protected short maxSize;

        public RecordList() {
            this.items = new Vector<>(8);
            this.maxSize = 8;
            this.size = 0;
        }

        public final short size() { return this.size; }

        /**
         * Later elements shift down one index, as they do in the database after removeRecord.
         */
        public final void removeAt(short index) {
            DebugLog.assertCondition(this.size != 0);
            DebugLog.assertCondition(index < this.size);
            DebugLog.assertCondition(this.items.elementAt(index) != null);
            this.items.remove(index);
            --this.size;
        }

        public final void add(ItemStore item) {
            DebugLog.assertCondition(item != null);
            DebugLog.assertCondition(item.getCount() != 0);
            this.items.add(this.size, item);
            this.size++;
        }

        /**
         * Returns null for an index at or past size, instead of throwing.
         */
        ItemStore get(short index) {
            if (index < this.size) {
                return this.items.elementAt(index);
            }
            return null;
        }
    }

    /**
     * Returns the row id as a short, or -1 after an assertion when the lookup or read fails. The
     * header is filled in place.
     */
    protected final short readRecord(short index, RecordHeader header) {
        DebugLog.assertCondition(index < count);
        IntHolder intHolder = new IntHolder();
        if (!this.storage.indexToId(this.storeId, index, intHolder)) {
            DebugLog.assertCondition(false);
            return -1;
        }
        if (!this.storage.readItemById(this.storeId, intHolder.value, header)) {
            DebugLog.assertCondition(false);
            return -1;
        }
        return (short)intHolder.value;
    }

    protected final void resetIfNeeded() {
        // Deletes every row of storeId when the config status for this instance is nonzero.
        if (queryStatus(this.instanceId) != 0) {
            DebugLog.logError((short)26, "CM+DM%c%d reset", new Object[]{this.typeCode, this.instanceId});
            this.storage.deleteType(this.storeId);
        }
    }

    public void setTimestamp(int timestamp) { 
        this.memory.putInt(5377, 0, timestamp); 
    }

    /**
     * Overwrites the row with id itemId. That id comes from readRecord, not from the list index.
     */
    protected final void saveRecord(short itemId, RecordHeader recordHeader) {
        if (!this.storage.writeItem(this.storeId, itemId, recordHeader, null, null, null)) {
            DebugLog.assertCondition(false);
        }
    }

    protected RecordStoreBase() { 
        this.clock = null; 
        this.host = null; 
    }

    public final void setReady(boolean ready) { 
        this.ready = ready;
    }

    /**
     * Merges source into each record in turn until source has no entries left.
     */
    public final void consumeInto(ItemStore source) {
        short index = 0;
        while (index < this.count && source.getCount() != 0) {
            ItemStore record = this.records.get(index);
            DebugLog.assertCondition(record != null);
            DebugLog.assertCondition(record.getCount() != 0);
            record.mergeFrom(source);
            if (record.getCount() == 0) {
                this.removeAt(index);
                // The emptied record has been removed, so the next record now sits at this index.
                // Stepping back one keeps it from being skipped.
                index = (short)(index - 1);
            }
            index = (short)(index + 1);
        }
    }

    // timestamps must keep increasing even if the clock goes back
    protected final int nextTimestamp() {
        // Example: last stamp 1000 and clock 990 gives 1001, which is logged. The value is stored
        // before returning, so the order holds across restarts.
        int now = (int)this.clock.getCurrentTimeSeconds();
        int last = this.queryTotal();
        if (now <= last) {
            int next = last + 1;
            DebugLog.logError((short)26, "CM+DM%c%d gen uts %x %x", new Object[]{this.typeCode, this.instanceId, next, now});
            now = next;
        }
        this.setTimestamp(now);
        return now;
    }

    /**
     * The database row is added first, so a failure leaves the list unchanged.
     */
    protected final boolean appendRecord(ItemStore itemStore, RecordHeader recordHeader) {
        if (!this.addRecord(recordHeader)) {
            return false;
        }
        this.records.add(itemStore);
        DebugLog.assertCondition(this.count == this.records.size());
        DebugLog.assertCondition(this.count == this.storage.getItemCount(this.storeId));
        return true;
    }

    /**
     * Removes the list entry and the database row at the same index, so they stay aligned.
     */
    protected final void removeAt(short index) {
        this.records.removeAt(index);
        this.removeRecord(index);
        DebugLog.assertCondition(this.count == this.records.size());
        DebugLog.assertCondition(this.count == this.storage.getItemCount(this.storeId));
    }
}
