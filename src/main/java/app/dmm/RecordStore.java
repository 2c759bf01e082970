/*
 * Keeps a list of records for one store instance, where each record is an ItemStore tied to a
 * primary and a secondary file and mirrored by a header row that the base class keeps in step.
 * open sets the host and ids and then loads the records. store appends data to the first record
 * carrying flag 1, or creates a new record with fresh file ids when none does. readRecordInfo
 * swaps flag 1 for flag 2 on record 0 and reports its file names, sizes and stamp; from then on
 * findMatch skips that record for status-0 entries. reset deletes record 0 and its files, and
 * dispatch and reportTotals pass record 0's per-slot sizes to up to four host handlers.
 */
package app.dmm;

import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ShortCounter;
import device.ValueHolder;

public class RecordStore extends RecordStoreBase {
    /**
     * Size of the second file last read by updateSlotKeys. open and reset set it back to 0.
     */
    protected int secondaryOffset;
    /**
     * Size of the first file last read by updateSlotKeys. A value of 0 makes readRecordInfo read
     * both sizes again.
     */
    protected int primaryOffset;
    // default free space per instance id
    protected final int[] limits;
    /**
     * Set only by open. updateSlotKeys and writeRecord need open to have run first.
     */
    protected CM_File fileSystem;

    /**
     * Fields are set before initialize() because it asserts host is non-null and uses storeId and
     * instanceId. instanceId must be 0..3 because getFreeSpace indexes limits with it. Example:
     * instance 2 gives storeId 4130.
     */
    public final void open(DmService dmService, int instance) {
        this.fileSystem = CM_File.getInstance();
        this.primaryOffset = 0;
        this.secondaryOffset = 0;
        this.host = dmService;
        this.storeId = (short)(instance + 4128);
        this.instanceId = instance;
        this.typeCode = 79;
        this.initialize();
    }

    /**
     * Needs at least one record. Returns whether record 0 still carries flag 1, which
     * findReadyRecord uses to choose the record that store writes into. readRecordInfo clears that
     * flag.
     */
    public final boolean checkFirst() {
        DebugLog.assertCondition(this.count != 0);
        ItemStore itemStore = this.records.items.elementAt(0);
        DebugLog.assertCondition(itemStore != null);
        DebugLog.assertCondition(itemStore.getCount() != 0);
        return itemStore.hasFlag((short)1);
    }

    /**
     * Sends only onStatus(n), because dispatch is called with false.
     */
    public final void flush(int n) {
        this.dispatch(n, false);
    }

    /**
     * Covers slots 0 to 3 and skips any slot where record 0's size is 0 or no handler exists.
     * Example: sizes {10, 0, 5, 0} with bl true call onEvent(n, 10) on handler 0 and onEvent(n, 5)
     * on handler 2.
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
     * For each slot where record 0's size is nonzero, adds up that slot over records 1 to count-1
     * and passes both values to onResult. Example: record 0 has 8 in slot 1 and records 1 and 2
     * have 3 and 4, so the call is onResult(8, 7). The handler is looked up only after the sum.
     */
    public final void reportTotals() {
        DebugLog.assertCondition(this.count != 0);
        DebugLog.assertCondition(this.records.items.elementAt(0) != null);
        DebugLog.assertCondition(this.records.items.elementAt(0).getCount() != 0);
        for (short i = 0; i < 4; i = (short)(i + 1)) {
            int firstSize = this.records.items.elementAt(0).getSizeAt(i);
            if (firstSize == 0) continue;
            int restSize = 0;
            short index = 1;
            while (index < this.count) {
                ItemStore itemStore = this.records.items.elementAt(index);
                DebugLog.assertCondition(itemStore != null);
                DebugLog.assertCondition(itemStore.getCount() != 0);
                restSize += itemStore.getSizeAt(i);
                index = (short)(index + 1);
            }
            SyncHandler syncHandler = this.host.getHandler(i);
            if (syncHandler == null) continue;
            syncHandler.onResult(firstSize, restSize);
        }
    }

    public final int getFreeSpace() {
        // Capacity is read from config key instanceId + 5472, with limits[instanceId] as the
        // default. Example: instance 2 with no stored value starts from 5000, minus current usage.
        int capacity = this.memory.getInt(this.instanceId + 5472, 0, this.limits[this.instanceId]);
        return this.computeRemaining(capacity);
    }

    /**
     * Offers the entry to each record in order and returns the first nonzero mergeEntry result. If
     * no record gives a nonzero result, it returns 0.
     */
    public final int findMatch(ItemStore.Entry entry) {
        short index = 0;
        while (index < this.count) {
            int result;
            ItemStore itemStore = this.records.items.elementAt(index);
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            // Record 0 is skipped for entries with status 0 once it carries flag 2, which
            // readRecordInfo sets.
            if (index != 0 || !itemStore.hasFlag((short)2) || entry.status != 0) {
                result = itemStore.mergeEntry(entry);
                if (result != 0) {
                    // A record emptied by the merge is removed from both the list and the database
                    // before returning, which keeps count consistent.
                    if (itemStore.getCount() == 0) {
                        this.removeAt(index);
                    }
                    return result;
                }
            }
            index = (short)(index + 1);
        }
        return 0;
    }

    /**
     * Returns false as soon as any file, event-log or database step fails. Only the new-record
     * path calls release on failure.
     */
    public final boolean store(ValueHolder<ItemStore.Entry> valueHolder, byte[] data) {
        ShortCounter recordIndex = new ShortCounter();
        ItemStore itemStore = this.findReadyRecord(recordIndex);
        if (itemStore != null) {
            ShortCounter primaryId = new ShortCounter(0);
            if (!this.writeRecord(data, itemStore, valueHolder, primaryId)) {
                return false;
            }
            if (!this.host.getEventLog().writeEntry(itemStore, valueHolder)) {
                return false;
            }
            // A primary id allocated just now is written into the header's flags field. initialize
            // rebinds the primary file from that field after a restart.
            if (primaryId.getValue() != 0) {
                RecordHeader recordHeader = new RecordHeader();
                short itemId = this.readRecord(recordIndex.getValue(), recordHeader);
                recordHeader.flags = primaryId.getValue();
                this.saveRecord(itemId, recordHeader);
            }
        } else {
            // When no record carries flag 1, a new record is built with a freshly allocated
            // secondary id.
            ItemStore newRecord = new ItemStore();
            short secondaryId = FileIdPool.allocateId();
            DebugLog.assertCondition(secondaryId != 0);
            newRecord.setSecondaryNameKey(secondaryId);
            ShortCounter primaryId = new ShortCounter(0);
            if (!this.writeRecord(data, newRecord, valueHolder, primaryId)) {
                newRecord.release();
                return false;
            }
            if (!this.host.getEventLog().writeEntry(newRecord, valueHolder)) {
                newRecord.release();
                return false;
            }
            // Flag 1 makes findReadyRecord return this record to later store calls, until
            // readRecordInfo clears it.
            newRecord.setFlags((short)1);
            RecordHeader newHeader = new RecordHeader();
            newHeader.kind = secondaryId;
            newHeader.flags = primaryId.getValue();
            newHeader.length2 = newRecord.getFlags();
            // The stamp comes from nextTimestamp, so each new record's stamp is larger than every
            // earlier one.
            newHeader.stamp = this.nextTimestamp();
            if (!this.appendRecord(newRecord, newHeader)) {
                newRecord.release();
                return false;
            }
        }
        return true;
    }

    protected final boolean writeRecord(byte[] data, ItemStore itemStore, ValueHolder<ItemStore.Entry> valueHolder, ShortCounter primaryId) {
        int result;
        // An entry with length 0 touches no file and counts as success.
        if (valueHolder.value.length == 0) {
            return true;
        }
        String primaryName = itemStore.getPrimaryName();
        // The primary file id is allocated lazily. It is reported through primaryId so the
        // caller can persist it.
        if (primaryName == null) {
            primaryId.setValue(FileIdPool.allocateId());
            DebugLog.assertCondition(primaryId.getValue() != 0);
            itemStore.setPrimaryNameKey(primaryId.getValue());
            primaryName = itemStore.getPrimaryName();
        }
        // Returns true only when open, seek, getPosition, write and close all return 0. A failed
        // open skips the other steps but still returns false.
        RandomAccessFileHolder randomAccessFileHolder = new RandomAccessFileHolder();
        int openResult = this.fileSystem.open(primaryName, randomAccessFileHolder);
        if (openResult == 0) {
            // append at the end of the file
            result = this.fileSystem.seek(randomAccessFileHolder, 0, 1);
            if (result == 0) {
                CounterHolder counterHolder = new CounterHolder();
                // The entry offset becomes the end-of-file position before the write, so it marks
                // where this data begins.
                counterHolder.count = valueHolder.value.offset;
                result = this.fileSystem.getPosition(randomAccessFileHolder, counterHolder);
                valueHolder.value.offset = counterHolder.count;
            }
            if (result == 0) {
                // Masking reads the length as unsigned 16 bits. Example: a length of -1 becomes
                // 65535.
                int size = valueHolder.value.length & 0xFFFF;
                CounterHolder counterHolder = new CounterHolder();
                counterHolder.count = size;
                result = this.fileSystem.write(randomAccessFileHolder, data, counterHolder);
                int written = counterHolder.count;
                // The record's position becomes offset plus bytes written. computeRemaining counts
                // this position as used space.
                itemStore.setPosition(valueHolder.value.offset + written);
            }
        } else {
            result = 0;
        }
        if (openResult == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && result == 0) {
            return true;
        }
        DebugLog.assertCondition(false);
        return false;
    }

    public final void reset() {
        // Needs at least one record.
        DebugLog.assertCondition(this.count != 0);
        DebugLog.assertCondition(this.records.items != null);
        DebugLog.assertCondition(!this.records.items.isEmpty());
        this.records.items.elementAt(0).deletePrimary();
        this.records.items.elementAt(0).deleteSecondary();
        // The cached sizes belong to record 0. Clearing them makes the next readRecordInfo read
        // the sizes of the new record 0.
        this.primaryOffset = 0;
        this.secondaryOffset = 0;
        // Removes record 0 from both the list and the database, so later records shift down one
        // index.
        this.removeAt((short)0);
    }

    /**
     * Stores the size of firstName in primaryOffset and the size of secondName in secondaryOffset.
     * A null or empty secondName sets secondaryOffset to 0 and still succeeds. Any failure asserts
     * and returns false.
     */
    protected final boolean updateSlotKeys(String firstName, String secondName) {
        int result;
        RandomAccessFileHolder randomAccessFileHolder = new RandomAccessFileHolder();
        int openResult = this.fileSystem.open(firstName, randomAccessFileHolder);
        if (openResult == 0) {
            CounterHolder counterHolder = new CounterHolder();
            counterHolder.count = this.primaryOffset;
            result = this.fileSystem.getSize(randomAccessFileHolder, counterHolder);
            this.primaryOffset = counterHolder.count;
        } else {
            result = 0;
        }
        if (openResult == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && result == 0) {
            if (secondName == null || secondName.length() == 0) {
                this.secondaryOffset = 0;
                return true;
            }
            // Reuses the same holder, because the first file has already been closed.
            openResult = this.fileSystem.open(secondName, randomAccessFileHolder);
            if (openResult == 0) {
                CounterHolder counterHolder = new CounterHolder();
                counterHolder.count = this.secondaryOffset;
                result = this.fileSystem.getSize(randomAccessFileHolder, counterHolder);
                this.secondaryOffset = counterHolder.count;
            }
            if (openResult == 0 && this.fileSystem.close(randomAccessFileHolder) == 0 && result == 0) {
                return true;
            }
            DebugLog.assertCondition(false);
            return false;
        }
        DebugLog.assertCondition(false);
        return false;
    }

    /**
     * Leaves the index of the returned record in recordIndex; store needs it to reread the
     * header.
     */
    protected final ItemStore findReadyRecord(ShortCounter recordIndex) {
        // The counter itself is the loop variable, so it holds the matching index when the loop
        // returns. If no record matches, it ends equal to count.
        for (recordIndex.setValue(0); recordIndex.getValue() < this.count; recordIndex.getAndIncrement()) {
            ItemStore itemStore = this.records.items.elementAt(recordIndex.getValue());
            DebugLog.assertCondition(itemStore != null);
            DebugLog.assertCondition(itemStore.getCount() != 0);
            if (!itemStore.hasFlag((short)1)) continue;
            return itemStore;
        }
        return null;
    }

    public final void readRecordInfo(ValueHolder<String> valueHolder, ValueHolder<String> valueHolder2, ValueHolder<Integer> valueHolder3, ValueHolder<Integer> valueHolder4, ValueHolder<Integer> valueHolder5) {
        // Needs at least one record.
        DebugLog.assertCondition(this.count != 0);
        ItemStore itemStore = this.records.items.elementAt(0);
        DebugLog.assertCondition(itemStore != null);
        DebugLog.assertCondition(itemStore.getCount() != 0);
        // After this swap, store creates a new record instead of extending record 0, and findMatch
        // skips record 0 for entries with status 0.
        itemStore.clearFlags((short)1);
        itemStore.setFlags((short)2);
        valueHolder.value = itemStore.getSecondaryName();
        valueHolder2.value = itemStore.getPrimaryName();
        // Sizes are read only once per record 0, until reset clears primaryOffset.
        if (this.primaryOffset == 0) {
            this.updateSlotKeys(valueHolder.value, valueHolder2.value);
        }
        valueHolder3.value = this.primaryOffset;
        valueHolder4.value = this.secondaryOffset;
        RecordHeader recordHeader = new RecordHeader();
        short itemId = this.readRecord((short)0, recordHeader);
        // Writes the updated flags into the header's length2 field. initialize restores flags from
        // that field, so flag 2 survives a restart.
        recordHeader.length2 = itemStore.getFlags();
        this.saveRecord(itemId, recordHeader);
        valueHolder5.value = (int)recordHeader.stamp;
    }

    public RecordStore() {
        // Indexed by instanceId from 0 to 3. Instance 3 defaults to a capacity of 0.
        this.limits = new int[]{45000, 45000, 5000, 0};
        this.fileSystem = null;
    }
}
