/*
 * Keeps a sorted list of Entry records for one store, with a total count and a per-slot count in
 * sizes that insertAt and removeAt keep in step with the list. compareEntries orders the entries
 * and searchIndex finds them by binary search; only persistent entries (op 0 with bit 0 of the
 * high flag nibble set) can ever match. Each entry's id points at a record in the secondary file,
 * which removeRecord marks with a 0xFF byte; removing the last entry deletes both named files
 * instead and releases their ids in FileIdPool. The merge methods resolve matching entries by
 * status, the higher status surviving, and flag 2 keeps entries from being removed in most merge
 * paths.
 */
package app.dmm;

import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;

import java.util.Vector;

public class ItemStore
{
    /**
     * Entry count for each slot, indexed by Entry.slot from 0 to 3.
     */
    protected int[] sizes;
    protected final int capacity = 8;
    protected CM_File store;
    protected Vector<Entry> entries;
    protected int maxCount;
    protected int count;
    /**
     * Store-level bitmask read by hasFlag and changed by setFlags and clearFlags; flag 2 blocks
     * removals during merges.
     */
    protected int flags;
    protected String primaryName;
    protected String secondaryName;
    /**
     * Set by loadFromPrimary from the primary file's size, and 0 when there is no primary file.
     */
    protected int position;
    protected int state;
    
    public ItemStore() {
        this.sizes = new int[4];
        this.store = CM_File.getInstance();
        this.entries = new Vector<Entry>(8);
        this.maxCount = 8;
        this.count = 0;
        this.flags = 0;
        this.primaryName = null;
        this.secondaryName = null;
        this.position = 0;
        this.state = 0;
    }
    
    /**
     * Accepts 0 to 4, one more value than DmConfig.isValidSlot.
     */
    public static boolean isValidType(final int type) {
        return type >= 0 && type < 5;
    }
    
    /**
     * high fills the high nibble and low the low one, each cut to 4 bits: packFlags(1, 3) gives
     * 0x13.
     */
    public static byte packFlags(final byte high, final byte low) {
        return (byte)(highNibble(high) | lowNibble(low));
    }
    
    /**
     * The value is cut to 4 bits and then shifted up; for example, 0x1F gives 0xF0.
     */
    public static byte highNibble(final byte value) {
        return (byte)((value & 0xF) << 4);
    }
    
    /**
     * Masking with 0xF0 before the shift drops the sign bits that a negative byte brings, so the
     * result is always 0 to 15; for example, 0x13 gives 1.
     */
    public static byte getFlagHigh(final Entry entry) {
        return (byte)((entry.flags & 0xF0) >> 4);
    }
    
    /**
     * For example, 0x13 gives 3.
     */
    public static int getFlagLow(final Entry entry) {
        return entry.flags & 0xF;
    }
    
    public static byte lowNibble(final byte value) {
        return (byte)(value & 0xF);
    }
    
    public final int getState() {
        return this.state;
    }
    
    protected final boolean isPersistent(final Entry entry) {
        // The same bit-0 test that sendRequest applies to flagHigh.
        return entry.op == 0 && (getFlagHigh(entry) & 0x1) != 0x0;
    }
    
    protected final boolean isTransient(final Entry entry) {
        return !this.isPersistent(entry);
    }
    
    // Writes a 0xFF marker byte at position idx + 1 of the open file.
    public final void loadEntry(final RandomAccessFileHolder randomAccessFileHolder, final short idx) {
        final byte[] array = {-1};
        final CounterHolder counterHolder = new CounterHolder();
        counterHolder.count = 1;
        // A failed seek skips the write, and either failure only asserts.
        if (this.store.seek(randomAccessFileHolder, idx + 1, 0) != 0 || this.store.writeFromStart(randomAccessFileHolder, array, counterHolder) != 0) {
            DebugLog.assertCondition(false);
        }
    }
    
    /**
     * Marks the record recordId in the secondary file. An open or close failure only asserts.
     */
    protected final void removeRecord(final short recordId) {
        final RandomAccessFileHolder randomAccessFileHolder = new RandomAccessFileHolder();
        if (this.store.open(this.secondaryName, randomAccessFileHolder) == 0) {
            this.loadEntry(randomAccessFileHolder, recordId);
            if (this.store.close(randomAccessFileHolder) != 0) {
                DebugLog.assertCondition(false);
            }
            return;
        }
        DebugLog.assertCondition(false);
    }
    
    public final void setPrimaryName(final String primaryName) {
        if (primaryName == null) {
            this.primaryName = null;
            return;
        }
        this.primaryName = primaryName;
    }
    
    public final void setPrimaryNameKey(final short fileId) {
        this.primaryName = FileIdPool.idToName(fileId);
    }
    
    public final void setPosition(final int position) {
        this.position = position;
    }
    
    public final void setSecondaryName(final String secondaryName) {
        if (secondaryName == null) {
            DebugLog.assertCondition(false);
            this.secondaryName = null;
            return;
        }
        this.secondaryName = secondaryName;
    }
    
    public final void setSecondaryNameKey(final short fileId) {
        this.secondaryName = FileIdPool.idToName(fileId);
    }
    
    public final void setState(final int state) {
        this.state = state;
    }
    
    /**
     * Returns 0 when no matching stored entry exists, -1 when the stored entry has the higher
     * status and stays, and 1 after removing the stored entry otherwise. Equal statuses favour the
     * incoming entry: stored 5 against incoming 5 returns 1.
     */
    public final int mergeEntry(final Entry entry) {
        final ValueHolder<Boolean> valueHolder;
        final int index;
        index = this.findIndex(entry, valueHolder = new ValueHolder<Boolean>(Boolean.FALSE));
        if (!valueHolder.value) {
            return 0;
        }
        DebugLog.logInfo(26, "CM+DMT %x[%x %d %d/%s", this.entries.elementAt(index).status, entry.status, entry.op, entry.slot, entry.name);
        if (this.entries.elementAt(index).status > entry.status) {
            return -1;
        }
        // Must not be called on a store with flag 2, since this path always removes the stored
        // entry.
        DebugLog.assertCondition(!this.hasFlag(2));
        this.removeEntry(index);
        return 1;
    }
    
    /**
     * Like mergeEntry, but the search starts at index startIndex and incomingWins decides ties.
     * With incomingWins false the stored entry wins (-1); with incomingWins true the incoming one
     * wins. With flag 2 set, the stored entry stays even when 1 is returned.
     */
    public final int mergeEntryAt(final Entry entry, final boolean incomingWins, final int startIndex) {
        final ValueHolder<Boolean> valueHolder;
        final int searchIndex;
        searchIndex = this.searchIndex(entry, valueHolder = new ValueHolder<Boolean>(Boolean.FALSE), startIndex);
        if (!valueHolder.value) {
            return 0;
        }
        DebugLog.logInfo(26, "CM+DMT %x%c%x %d %d/%s", this.entries.elementAt(searchIndex).status, incomingWins ? '[' : ']', entry.status, entry.op, entry.slot, entry.name);
        // For example, a stored status 7 beats an incoming 6 in either mode, while at 7 against 7
        // incomingWins decides.
        if (this.entries.elementAt(searchIndex).status > entry.status || (this.entries.elementAt(searchIndex).status == entry.status && !incomingWins)) {
            return -1;
        }
        if (!this.hasFlag(2)) {
            this.removeEntry(searchIndex);
        }
        return 1;
    }
    
    /**
     * Walks whichever store has fewer entries (the other store when the counts are equal) and
     * probes the larger one. The tie flag is chosen so that on equal status this store's entry
     * always survives: when this store is walked its entries win as incoming ones, and when the
     * other is walked this store's entries win as stored ones.
     */
    public final void mergeFrom(final ItemStore itemStore) {
        if (this.count < itemStore.getCount()) {
            this.mergeEntries(this, itemStore, true);
            return;
        }
        this.mergeEntries(itemStore, this, false);
    }
    
    /**
     * Only persistent walked entries are checked, and the loop ends early once the probed store is
     * empty. When the probed entry stays (-1), the walked entry is removed unless the walked store
     * has flag 2, and i steps back so that the entry shifted into its place is not skipped.
     */
    protected final void mergeEntries(final ItemStore walked, final ItemStore probed, final boolean incomingWins) {
        final boolean hasFlag = walked.hasFlag(2);
        for (int i = 0; i < walked.getCount() && probed.getCount() != 0; ++i) {
            final Entry entry = walked.getEntry(i);
            if (this.isPersistent(entry) && probed.mergeEntryAt(entry, incomingWins, 0) < 0 && !hasFlag) {
                walked.removeEntry(i);
                --i;
            }
        }
    }
    
    /**
     * index must come from findIndex, or the sort order breaks.
     */
    protected final void insertAt(final Entry entry, final int index) {
        DebugLog.assertCondition(index >= 0 && index <= this.count);
        final int slotSize = this.sizes[entry.slot];
        DebugLog.assertCondition(slotSize >= 0 && slotSize <= this.count);
        this.entries.add(index, entry);
        ++this.count;
        final int[] sizes = this.sizes;
        final int slot = entry.slot;
        ++sizes[slot];
    }
    
    public final void addEntry(final Entry entry) {
        // Asserts that no match exists and inserts at the sorted position; transient entries never
        // match, so they are always inserted.
        final ValueHolder<Boolean> valueHolder = new ValueHolder<Boolean>(Boolean.FALSE);
        final int index = this.findIndex(entry, valueHolder);
        DebugLog.assertCondition(!valueHolder.value);
        this.insertAt(entry, index);
    }
    
    /**
     * Inserts and returns true when no match is found. On a match, loadEntry marks the losing
     * record in the open file: if the stored status is higher, the incoming entry's record is
     * marked and false is returned; otherwise the stored entry's record is marked and true is
     * returned. The list is left unchanged in both cases.
     */
    public final boolean insertOrResolve(final Entry entry, final RandomAccessFileHolder randomAccessFileHolder) {
        final ValueHolder<Boolean> valueHolder;
        final int index;
        index = this.findIndex(entry, valueHolder = new ValueHolder<Boolean>(Boolean.FALSE));
        if (!valueHolder.value) {
            this.insertAt(entry, index);
            return true;
        }
        DebugLog.logInfo(26, "CM+DMT %x[%x %d %d/%s", this.entries.elementAt(index).status, entry.status, entry.op, entry.slot, entry.name);
        if (this.entries.elementAt(index).status > entry.status) {
            this.loadEntry(randomAccessFileHolder, entry.id);
            return false;
        }
        this.loadEntry(randomAccessFileHolder, this.entries.elementAt(index).id);
        return true;
    }
    
    /**
     * True only when every bit of mask is set, so hasFlag(0) is always true.
     */
    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) == mask;
    }
    
    public final int getCount() {
        return this.count;
    }
    
    public final int getSizeAt(final int slot) {
        return this.sizes[slot];
    }
    
    /**
     * Updates only the list and the counters; removeEntry takes care of the file records.
     */
    protected final void removeAt(final int index) {
        DebugLog.assertCondition(index >= 0 && index < this.count);
        DebugLog.assertCondition(this.sizes[this.entries.elementAt(index).slot] > 0 && this.sizes[this.entries.elementAt(index).slot] <= this.count);
        final int[] sizes = this.sizes;
        final int slot = this.entries.elementAt(index).slot;
        --sizes[slot];
        --this.count;
        this.entries.remove(index);
    }
    
    public final void deletePrimary() {
        // A null or empty primary name is skipped; a failed delete asserts and keeps the id in
        // FileIdPool.
        if (this.primaryName != null && this.primaryName.length() != 0) {
            if (this.store.delete(this.primaryName) != 0) {
                DebugLog.assertCondition(false);
                return;
            }
            FileIdPool.releaseByName(this.primaryName);
        }
    }
    
    public final void removeEntry(final int index) {
        DebugLog.assertCondition(index >= 0 && index < this.count);
        // With one entry left the whole store goes away, so both files are deleted instead of
        // marking the single record; otherwise only this entry's record in the secondary file is
        // marked.
        if (this.count == 1) {
            this.deleteSecondary();
            this.deletePrimary();
        }
        else {
            this.removeRecord(this.entries.elementAt(index).id);
        }
        this.removeAt(index);
    }
    
    public final void deleteSecondary() {
        // Unlike deletePrimary, a missing secondary name is treated as an error.
        if (this.secondaryName == null || this.secondaryName.length() == 0 || this.store.delete(this.secondaryName) != 0) {
            DebugLog.assertCondition(false);
            return;
        }
        FileIdPool.releaseByName(this.secondaryName);
    }
    
    public void release() {
        this.entries = null;
    }
    
    /**
     * Orders by op, then by the slot's path string, then by name. For equal keys a transient left
     * entry always compares lower and a transient right entry higher, so 0 comes only from two
     * persistent entries. The path order ab/, contacts/, nab/, vn/ matches slot order 0 to 3.
     */
    protected final int compareEntries(final Entry entry, final Entry entry2) {
        if (entry.op != entry2.op) {
            return entry.op - entry2.op;
        }
        if (entry.slot != entry2.slot) {
            return DmConfig.paths[entry.slot].compareTo(DmConfig.paths[entry2.slot]);
        }
        final int compareTo = entry.name.compareTo(entry2.name);
        if (compareTo != 0) {
            return compareTo;
        }
        if (this.isTransient(entry)) {
            return -1;
        }
        if (this.isTransient(entry2)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Sets position from the primary file's size counter. An open or close failure, or a nonzero
     * getSize result, asserts and resets position to 0; with no primary name, position must
     * already be 0.
     */
    public final void loadFromPrimary() {
        if (this.primaryName == null || this.primaryName.length() == 0) {
            DebugLog.assertCondition(this.position == 0);
            return;
        }
        int size = 0;
        final RandomAccessFileHolder randomAccessFileHolder;
        final int open = this.store.open(this.primaryName, randomAccessFileHolder = new RandomAccessFileHolder());
        if (open == 0) {
            final CounterHolder counterHolder;
            size = this.store.getSize(randomAccessFileHolder, counterHolder = new CounterHolder());
            this.position = counterHolder.count;
        }
        if (open != 0 || this.store.close(randomAccessFileHolder) != 0 || size != 0) {
            DebugLog.assertCondition(false);
            this.position = 0;
        }
    }
    
    public final int getFlags() {
        return this.flags;
    }
    
    public final void clearFlags(final int mask) {
        this.flags &= (~mask);
    }
    
    public final void setFlags(final int mask) {
        this.flags |= mask;
    }
    
    public final String getPrimaryName() {
        return this.primaryName;
    }
    
    public final int getPosition() {
        return this.position;
    }
    
    public final Entry getEntry(final int index) {
        // An out-of-range index asserts and returns null.
        if (index >= 0 && index < this.count) {
            return this.entries.elementAt(index);
        }
        DebugLog.assertCondition(false);
        return null;
    }
    
    protected final int findIndex(final Entry entry, final ValueHolder<Boolean> valueHolder) {
        return this.searchIndex(entry, valueHolder, 0);
    }
    
    // Binary search from index low; returns the match or the insertion point.
    protected final int searchIndex(final Entry entry, final ValueHolder<Boolean> valueHolder, int low) {
        valueHolder.value = Boolean.FALSE;
        int high = this.count - 1;
        int mid = 0;
        while (low <= high) {
            // This is (low + high) >> 1, since + binds tighter than >>. On an empty list the method
            // returns 0 with no match.
            mid = low + high >> 1;
            final int compare = this.compareEntries(entry, this.entries.elementAt(mid));
            // On a greater result, mid moves past the probe, so if the loop ends here mid is the
            // insertion point after it. For example, with [A, C] and B, the probe of A sets mid to
            // 1, the probe of C lowers high to 0, and 1 is returned.
            if (compare > 0) {
                ++mid;
                low = mid;
                continue;
            }
            if (compare >= 0) {
                valueHolder.value = Boolean.TRUE;
                break;
            }
            // On a smaller result mid stays, so it is the insertion point before the probe.
            high = mid - 1;
        }
        return mid;
    }
    
    public final String getSecondaryName() {
        return this.secondaryName;
    }
    
    /**
     * name starts as 16 NUL characters; DmService asserts that the first character is not NUL
     * before using it.
     */
    public class Entry
    {
        public int op;
        public short length;
        public byte flags;
        public byte mode;
        public int status;
        public int offset;
        public int slot;
        public short id;
        public String name;
        
        public Entry() {
            this.name = new String(new char[16]);
        }
        
        /**
         * Zeroes every numeric field but leaves name unchanged.
         */
        public void reset() {
            this.length = 0;
            this.id = 0;
            this.op = 0;
            this.slot = 0;
            this.status = 0;
            this.offset = 0;
            this.mode = 0;
            this.flags = 0;
        }
    }
}
