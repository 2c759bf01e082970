package app.dmm;

import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ShortCounter;
import device.ValueHolder;

public class RecordStore extends RecordStoreBase {
    protected int secondaryOffset;
    protected int primaryOffset;
    // default free space per instance id
    protected final int[] limits;
    protected CM_File fileSystem;

    /**
     * Fields are set before initialize() because it asserts host is non-null and uses storeId and
     * instanceId. instanceId must be 0..3 because getFreeSpace indexes limits with it. Example: n
     * = 2 gives storeId 4130.
     */
    public final void open(DmService dmService, int n) {
        this.fileSystem = CM_File.getInstance();
        this.primaryOffset = 0;
        this.secondaryOffset = 0;
        this.host = dmService;
        this.storeId = (short)(n + 4128);
        this.instanceId = n;
        this.typeCode = 79;
        this.initialize();
    }

    /**
     * Requires at least one record. Reports whether record 0 still carries flag 1.
     */
    public final boolean checkFirst() {
        DebugLog.assertCondition(this.count != 0);
        ItemStore itemStore = this.records.items.elementAt(0);
        DebugLog.assertCondition(itemStore != null);
        DebugLog.assertCondition(itemStore.getCount() != 0);
        return itemStore.hasFlag((short)1);
    }

    public final void flush(int n) {
        this.dispatch(n, false);
    }

    /**
     * Visits the four handler slots for record 0 and skips slots with zero size or no handler.
     * With bl set, onEvent gets the slot size; otherwise onStatus gets only n.
     */
    public final void dispatch(int n, boolean bl) {
        DebugLog.assertCondition(this.count != 0);
        DebugLog.assertCondition(this.records.items.elementAt(0) != null);
        DebugLog.assertCondition(this.records.items.elementAt(0).count != 0);
        for (int i = 0; i < 4; ++i) {
            int n2 = this.records.items.elementAt(0).getSizeAt(i);
            if (n2 == 0) continue;
            SyncHandler syncHandler = this.host.getHandler(i);
            if (syncHandler == null) continue;
            if (bl) {
                syncHandler.onEvent(n, n2);
                continue;
            }
            syncHandler.onStatus(n);
        }
    }

    /**
     * For each slot where record 0 has data, sums that slot over records 1..count-1 only. Example:
     * record 0 size 10, records 1 and 2 sizes 3 and 4, so onResult(10, 7).
     */
    public final void reportTotals() {
        DebugLog.assertCondition(this.count != 0);
        DebugLog.assertCondition(this.records.items.elementAt(0) != null);
        DebugLog.assertCondition(this.records.items.elementAt(0).getCount() != 0);
        for (short i = 0; i < 4; i = (short)(i + 1)) {
            int n = this.records.items.elementAt(0).getSizeAt(i);
            if (n == 0) continue;
            int n2 = 0;
            short s = 1;
            while (s < this.count) {
                ItemStore itemStore = this.records.items.elementAt(s);
                DebugLog.assertCondition(itemStore != null);
                DebugLog.assertCondition(itemStore.getCount() != 0);
                n2 += itemStore.getSizeAt(i);
                s = (short)(s + 1);
            }
            SyncHandler syncHandler = this.host.getHandler(i);
            if (syncHandler == null) continue;
            syncHandler.onResult(n, n2);
        }
    }

    /**
     * The capacity comes from config key instanceId + 5472, defaulting to limits[instanceId].
     * Usage by all records is then subtracted.
     */
    public final int getFreeSpace() {
        int n = this.memory.getInt(this.instanceId + 5472, 0, this.limits[this.instanceId]);
        return this.computeRemaining(n);
    }

    public final int findMatch(ItemStore.Entry entry) {
        short s = 0;
        while (s < this.count) {
            int n;
            ItemStore itemStore = this.records.items.elementAt(s);
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            // Record 0 is skipped for entries with status 0 once it carries flag 2, which
            // readRecordInfo sets.
            if (s != 0 || !itemStore.hasFlag((short)2) || entry.status != 0) {
                n = itemStore.mergeEntry(entry);
                if (n != 0) {
                    // A record emptied by the merge is dropped from both the list and storage
                    // before returning.
                    if (itemStore.getCount() == 0) {
                        this.removeAt(s);
                    }
                    return n;
                }
            }
            s = (short)(s + 1);
        }
        // No record accepted the entry.
        return 0;
    }

    /**
     * Data goes to the first record with flag 1. If none has it, a new record is created with a
     * fresh secondary id, flagged 1, and appended. Returns false on any write, log or storage
     * failure; a new record is then released.
     */
    public final boolean store(ValueHolder<ItemStore.Entry> valueHolder, byte[] byArray) {
        ShortCounter shortCounter = new ShortCounter();
        ItemStore itemStore = this.findReadyRecord(shortCounter);
        if (itemStore != null) {
            ShortCounter shortCounter2 = new ShortCounter(0);
            if (!this.writeRecord(byArray, itemStore, valueHolder, shortCounter2)) {
                return false;
            }
            if (!this.host.getEventLog().writeEntry(itemStore, valueHolder)) {
                return false;
            }
            // A primary file id allocated during the write must be stored in the header, or it is
            // lost on the next initialize.
            if (shortCounter2.getValue() != 0) {
                RecordHeader recordHeader = new RecordHeader();
                short s = this.readRecord(shortCounter.getValue(), recordHeader);
                recordHeader.flags = shortCounter2.getValue();
                this.saveRecord(s, recordHeader);
            }
        } else {
            ItemStore itemStore2 = new ItemStore();
            short s = FileIdPool.allocateId();
            DebugLog.assertCondition(s != 0);
            itemStore2.setSecondaryNameKey(s);
            ShortCounter shortCounter3 = new ShortCounter(0);
            if (!this.writeRecord(byArray, itemStore2, valueHolder, shortCounter3)) {
                itemStore2.release();
                return false;
            }
            if (!this.host.getEventLog().writeEntry(itemStore2, valueHolder)) {
                itemStore2.release();
                return false;
            }
            itemStore2.setFlags((short)1);
            RecordHeader recordHeader2 = new RecordHeader();
            recordHeader2.kind = s;
            // Zero when nothing was written, so no primary file id is recorded.
            recordHeader2.flags = shortCounter3.getValue();
            recordHeader2.length2 = itemStore2.getFlags();
            recordHeader2.stamp = this.nextTimestamp();
            if (!this.appendRecord(itemStore2, recordHeader2)) {
                itemStore2.release();
                return false;
            }
        }
        return true;
    }

    /**
     * Zero-size data returns true and leaves the file and the counter untouched. Otherwise it
     * appends to the primary file. Returns true only if open, all file calls and close return 0.
     */
    protected final boolean writeRecord(byte[] byArray, ItemStore itemStore, ValueHolder<ItemStore.Entry> valueHolder, ShortCounter shortCounter) {
        int n;
        if (valueHolder.value.length == 0) {
            return true;
        }
        String string2 = itemStore.getPrimaryName();
        // The primary file id is allocated lazily. It is reported through shortCounter so the
        // caller can persist it.
        if (string2 == null) {
            shortCounter.setValue(FileIdPool.allocateId());
            DebugLog.assertCondition(shortCounter.getValue() != 0);
            itemStore.setPrimaryNameKey(shortCounter.getValue());
            string2 = itemStore.getPrimaryName();
        }
        RandomAccessFileHolder randomAccessFileHolder = new RandomAccessFileHolder();
        int n2 = this.fileSystem.open(string2, randomAccessFileHolder);
        if (n2 == 0) {
            // append at the end of the file
            n = this.fileSystem.seek(randomAccessFileHolder, 0, 1);
            if (n == 0) {
                CounterHolder counterHolder = new CounterHolder();
                counterHolder.count = valueHolder.value.offset;
                n = this.fileSystem.getPosition(randomAccessFileHolder, counterHolder);
                // The entry's offset becomes the file position where this data starts.
                valueHolder.value.offset = counterHolder.count;
            }
            if (n == 0) {
                int size = valueHolder.value.length & 0xFFFF;
                CounterHolder counterHolder = new CounterHolder();
                counterHolder.count = size;
                n = this.fileSystem.write(randomAccessFileHolder, byArray, counterHolder);
                int n3 = counterHolder.count;
                // The record position is advanced by the bytes actually written, not by the
                // requested size.
                itemStore.setPosition(valueHolder.value.offset + n3);
            }
        } else {
            n = 0;
        }
        // Close runs only when open succeeded, and runs even after a failed seek or write.
        if (n2 == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && n == 0) {
            return true;
        }
        DebugLog.assertCondition(false);
        return false;
    }

    /**
     * Deletes both files of record 0 and clears the cached sizes so readRecordInfo measures the
     * next record afresh.
     */
    public final void reset() {
        DebugLog.assertCondition(this.count != 0);
        DebugLog.assertCondition(this.records.items != null);
        DebugLog.assertCondition(!this.records.items.isEmpty());
        this.records.items.elementAt(0).deletePrimary();
        this.records.items.elementAt(0).deleteSecondary();
        this.primaryOffset = 0;
        this.secondaryOffset = 0;
        this.removeAt((short)0);
    }

    /**
     * Size of the first file goes to primaryOffset, size of the second to secondaryOffset. A null
     * or empty second name counts as size 0. Any file-call failure returns false.
     */
    protected final boolean updateSlotKeys(String string, String string2) {
        int n;
        RandomAccessFileHolder randomAccessFileHolder = new RandomAccessFileHolder();
        int n2 = this.fileSystem.open(string, randomAccessFileHolder);
        if (n2 == 0) {
            CounterHolder counterHolder = new CounterHolder();
            counterHolder.count = this.primaryOffset;
            n = this.fileSystem.getSize(randomAccessFileHolder, counterHolder);
            this.primaryOffset = counterHolder.count;
        } else {
            n = 0;
        }
        if (n2 == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && n == 0) {
            if (string2 == null || string2.length() == 0) {
                this.secondaryOffset = 0;
                return true;
            }
            n2 = this.fileSystem.open(string2, randomAccessFileHolder);
            if (n2 == 0) {
                CounterHolder counterHolder = new CounterHolder();
                counterHolder.count = this.secondaryOffset;
                n = this.fileSystem.getSize(randomAccessFileHolder, counterHolder);
                this.secondaryOffset = counterHolder.count;
            }
            if (n2 == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && n == 0) {
                return true;
            }
            DebugLog.assertCondition(false);
            return false;
        }
        DebugLog.assertCondition(false);
        return false;
    }

    /**
     * Leaves the index of the returned record in shortCounter; store needs it to reread the
     * header.
     */
    protected final ItemStore findReadyRecord(ShortCounter shortCounter) {
        for (shortCounter.setValue(0); shortCounter.getValue() < this.count; shortCounter.getAndIncrement()) {
            ItemStore itemStore = this.records.items.elementAt(shortCounter.getValue());
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            if (!itemStore.hasFlag((short)1)) continue;
            return itemStore;
        }
        return null;
    }

    public final void readRecordInfo(ValueHolder<String> valueHolder, ValueHolder<String> valueHolder2, ValueHolder<Integer> valueHolder3, ValueHolder<Integer> valueHolder4, ValueHolder<Integer> valueHolder5) {
        DebugLog.assertCondition(this.count != 0);
        ItemStore itemStore = this.records.items.elementAt(0);
        DebugLog.assertCondition(itemStore != null);
        DebugLog.assertCondition(itemStore.getCount() != 0);
        // Moving record 0 from flag 1 to flag 2 stops store from appending to it, so new data
        // starts a new record.
        itemStore.clearFlags((short)1);
        itemStore.setFlags((short)2);
        valueHolder.value = itemStore.getSecondaryName();
        valueHolder2.value = itemStore.getPrimaryName();
        // Sizes are measured only while primaryOffset is 0; reset clears it again.
        if (this.primaryOffset == 0) {
            this.updateSlotKeys(valueHolder.value, valueHolder2.value);
        }
        valueHolder3.value = this.primaryOffset;
        valueHolder4.value = this.secondaryOffset;
        RecordHeader recordHeader = new RecordHeader();
        short s = this.readRecord((short)0, recordHeader);
        // The updated flags are persisted so they survive a restart.
        recordHeader.length2 = itemStore.getFlags();
        this.saveRecord(s, recordHeader);
        valueHolder5.value = (int)recordHeader.stamp;
    }

    public RecordStore() {
        // Indexed by instanceId, so only instances 0..3 have a default.
        this.limits = new int[]{45000, 45000, 5000, 0};
        this.fileSystem = null;
    }
}
