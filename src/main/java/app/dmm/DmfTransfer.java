/*
 * Holds a list of ItemStore objects for one service instance and moves their entries on. sendEntry
 * gives a store's files freshly allocated names, appends a header record and starts the handlers
 * for the slots it carries. pickRecord chooses an entry and remembers where it came from in
 * pending; readBatch then reads that entry's payload from the store's primary file, and
 * finishPending removes it, dropping the store once it is empty. Limits and status values are
 * looked up per instance from memory, with the arrays here supplying the last argument of each
 * lookup.
 */
package app.dmm;

import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;

public class DmfTransfer extends RecordStoreBase
{
    protected CM_File fileSystem;
    protected PendingEntry pending;
    /**
     * Indexed by instanceId, so isComplete needs an instance below 3 and the status readers one
     * below 4.
     */
    protected final int[] retryLimits;
    protected final int[] timeouts;

    public DmfTransfer() {
        this.pending = new PendingEntry();
        this.retryLimits = new int[] { 3, 3, 0 };
        this.timeouts = new int[] { 45000, 45000, 5000, 0 };
        this.fileSystem = null;
    }

    /**
     * Runs after a record is appended: the last store in the list is checked, and each of the four
     * slots with a non-zero size starts its handler, if the host has one.
     */
    protected final void reportSuccess() {
        DebugLog.logVerbose(26, "ReportSuccess called.");
        DebugLog.assertCondition(count != 0);
        int slotIndex = count - 1;
        DebugLog.assertCondition(records.items.elementAt(slotIndex) != null);
        DebugLog.assertCondition(records.items.elementAt(slotIndex).getCount() != 0);
        for (int i = 0; i < 4; ++i) {
            SyncHandler slot;
            if (records.items.elementAt(slotIndex).getSizeAt(i) != 0 && (slot = host.getHandler(i)) != null) {
                slot.onStart();
            }
        }
    }

    /**
     * Same lookup as peekStatus, passed through computeRemaining.
     */
    public final int readStatus() {
        int offset;
        int timeout;
        offset = instanceId;
        timeout = memory.getInt(offset + 5440, 0, this.timeouts[offset]);
        return computeRemaining(timeout);
    }

    public final int peekStatus() {
        int offset;
        offset = instanceId;
        return memory.getInt(offset + 5440, 0, timeouts[offset]);
    }

    /**
     * Offers the entry to each store in list order; the first non-zero merge result is returned,
     * and a store left empty by that merge is removed. Returns 0 when no store takes it.
     */
    public final int tryAddRecord(final ItemStore.Entry entry) {
        int index = 0;
        while (true) {
            if (index >= count)
                return 0;
            ItemStore item = records.get((short)index);
            DebugLog.assertCondition(item != null);
            DebugLog.assertCondition((item.getCount()) != 0);
            int result = item.mergeEntry(entry);
            if (result == 0) {
                ++index;
                continue;
            }
            if (item.getCount() == 0)
                removeAt((short)index);
            return result;
        }
    }

    /**
     * Renames the secondary file, and the primary file if there is one, to new names from
     * FileIdPool, then appends a header whose kind and flags hold the two file ids, with flags 0
     * when there is no primary. A store with no entries or no secondary name is not sent.
     */
    public final boolean sendEntry(final ItemStore item) {
        if (item.getCount() == 0)
            return false;
        String secondaryName = item.getSecondaryName();
        if (secondaryName != null) {
            ValueHolder<String> fileName = new ValueHolder<>(null);
            String newName;
            short fileId = FileIdPool.allocateName(fileName);
            newName = fileName.value;
            DebugLog.assertCondition(fileId != 0);
            int renamePrimary = fileSystem.rename(secondaryName, newName);
            if (renamePrimary != 0) {
                DebugLog.assertCondition(false);
                return false;
            }
            item.setSecondaryName(newName);

            short primaryId;
            String primaryName = item.getPrimaryName();
            if (primaryName != null) {
                ValueHolder<String> primaryFileName = new ValueHolder<>(null);
                primaryId = FileIdPool.allocateName(primaryFileName);
                String newPrimaryName = primaryFileName.value;
                DebugLog.assertCondition(primaryId != 0);
                int renameSecondary = fileSystem.rename(primaryName, newPrimaryName);
                if (renameSecondary != 0) {
                    DebugLog.assertCondition(false);
                    return false;
                }
                item.setPrimaryName(newPrimaryName);
                // Reloads the store after its primary file has the new name.
                item.loadFromPrimary();
            } else {
                primaryId = 0;
            }
            RecordHeader header = new RecordHeader();
            header.kind = fileId;
            header.flags = primaryId;
            header.length2 = item.getFlags();
            header.stamp = nextTimestamp();
            boolean sent = appendRecord(item, header);
            if (!sent) {
                return false;
            }
            reportSuccess();
            return true;
        }
        DebugLog.assertCondition(false);
        return false;
    }

    /**
     * Must follow pickRecord, since it removes the entry at the recorded position; pending is not
     * cleared afterwards.
     */
    public final void finishPending() {
        DebugLog.assertCondition(pending.entry != null);
        pending.entry.removeEntry(pending.recordIndex);
        if (pending.entry.getCount() == 0)
            removeAt(pending.deviceIndex);
    }

    /**
     * Scans stores in order and stops at the first with an entry whose slot the host has not
     * completed. Within that store the smallest id wins, and because the test is <=, ties go to
     * the later index: for ids 5, 2, 2 the entry at index 2 is chosen. The location is kept in
     * pending for readBatch and finishPending.
     */
    public final boolean pickRecord(final ValueHolder<ItemStore.Entry> out) {
        for (int index = 0; index < this.count; ++index) {
            ItemStore item = records.get((short)index);
            DebugLog.assertCondition(item != null);
            int bestPos = '\uffff';
            int bestIndex = -1;
            for (int j = 0; j < item.getCount(); ++j) {
                out.value = item.getEntry(j);
                if (out.value.id <= bestPos && !this.host.isCompleted(out.value.slot)) {
                    bestPos = out.value.id;
                    bestIndex = j;
                }
            }
            if (bestIndex != -1) {
                out.value = item.getEntry(bestIndex);
                this.pending.entry = item;
                this.pending.recordIndex = bestIndex;
                this.pending.deviceIndex = (short)index;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the pending entry's payload. The length is masked to treat it as unsigned, so a stored
     * -1 means 65535 bytes, and a zero length returns true without touching out. A failed open,
     * seek, read or close yields false with out cleared.
     */
    public final boolean readBatch(final ItemStore.Entry entry, final ValueHolder<byte[]> out) {
        DebugLog.assertCondition(pending.entry != null);
        DebugLog.assertCondition(entry != null);

        int dataSize = entry.length & 0xFFFF;
        if (dataSize == 0) {
            return true;
        }

        RandomAccessFileHolder handle = new RandomAccessFileHolder();
        String primaryName = pending.entry.getPrimaryName();
        int openStatus = fileSystem.open(primaryName, handle);
        int readStatus = 0;
        if (openStatus == 0) {
            readStatus = fileSystem.seek(handle, entry.offset, 0);
            if (readStatus == 0) {
                byte[] data = new byte[dataSize];
                CounterHolder bytesRead = new CounterHolder();
                bytesRead.count = dataSize;
                readStatus = fileSystem.readAll(handle, data, bytesRead);
                out.value = data;
            }
        }
        // the handle is only closed when it was opened
        if (openStatus == 0 && fileSystem.close(handle) == 0 && readStatus == 0) {
            return true;
        }
        DebugLog.logError(26, "CM+DMI fail batch read");
        out.value = null;
        return false;
    }

    /**
     * Must run before the other methods, since it sets the file system and host; storeId is 0x1010
     * plus the instance, so instance 1 gives 0x1011.
     */
    public final void setup(final DmService dmService, final int instance) {
        this.fileSystem = CM_File.getInstance();
        this.host = dmService;
        this.storeId = (short)(0x1010 + instance);
        this.instanceId = instance;
        this.typeCode = 73;
        this.pending.clear();
        super.initialize();
    }

    /**
     * True once the number of stores reaches the per-instance maximum read from memory.
     */
    public final boolean isComplete() {
        short total = this.count;
        int instance = this.instanceId;
        int maxRecords = memory.getInt(instance + 0x1580, 0, this.retryLimits[instance]);
        return total >= (short)maxRecords;
    }

    /**
     * Location of the entry chosen by pickRecord.
     */
    protected class PendingEntry
    {
        public ItemStore entry;
        public int recordIndex;
        public short deviceIndex;

        public void clear() {
            this.entry = null;
            this.recordIndex = 0;
            this.deviceIndex = 0;
        }
    }
}
