/*
 * Encodes one ItemStore entry as a tagged record in the layout DmdReader parses and writes it to
 * the store's secondary file. writeEntry runs writeRecord twice: first with countOnly set, where
 * each write helper only adds to length, then into a buffer allocated to exactly that length. The
 * helpers share position, length and buffer, so both passes must emit the same bytes.
 */
package app.dmm;

import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;
import device.ValueHolder;

public class DmdWriter
{
    protected int position;
    protected int length;
    /**
     * When set, the write helpers only count bytes into length instead of storing them.
     */
    protected boolean countOnly;
    protected String pendingName;
    RandomAccessFileHolder fileHandle;
    protected CM_File fileSystem;
    protected byte[] buffer;
    
    public DmdWriter() {
        this.fileHandle = new RandomAccessFileHolder();
        this.fileSystem = null;
        this.pendingName = null;
        this.buffer = null;
        this.position = 0;
    }
    
    /**
     * Emits the -128 marker, the op with its top bit set, optional flag fields, the namespace and
     * name, then only the fields the op needs: op 0 gets a revision when non-zero, a size, and an
     * offset when the size is non-zero; op 3 gets a revision; mode is written when non-zero. The
     * id is not written, since DmdReader derives it from the record's offset.
     */
    protected final void writeRecord(final ItemStore.Entry record) {
        DebugLog.assertCondition(ItemStore.isValidType(record.op));
        this.writeByte((byte)(-128));
        this.writeByte((byte)(record.op | 0x80));
        final byte flagsHigh = ItemStore.getFlagHigh(record);
        if (flagsHigh != 0) {
            this.writeByte((byte)(-96));
            this.writeLength(flagsHigh);
        }
        final int flagsLow = ItemStore.getFlagLow(record);
        if (flagsLow != 0) {
            this.writeByte((byte)(-95));
            this.writeLength(flagsLow);
        }
        this.writeByte((byte)(-127));
        this.writeString(DmConfig.paths[record.slot]);
        this.writeName(record.name);
        if (record.op == 0) {
            if (record.status != 0) {
                this.writeByte((byte)(-126));
                this.writeMultiByte(record.status);
            }
            this.writeByte((byte)(-125));
            this.writeLength(record.length);
            if (record.length != 0) {
                this.writeByte((byte)(-124));
                this.writeLength(record.offset);
            }
        }
        else if (record.op == 3) {
            this.writeByte((byte)(-126));
            this.writeMultiByte(record.status);
        }
        if (record.mode != 0) {
            this.writeByte((byte)(-121));
            this.writeLength(record.mode);
        }
    }
    
    protected final void writeByte(final byte value) {
        if (this.countOnly) {
            ++this.length;
        }
        else {
            this.buffer[this.position++] = value;
        }
    }
    
    /**
     * Values below 128 take one byte with the top bit set, so 5 becomes 0x85; larger values go to
     * writeMultiByte, whose leading count byte is at most 4 and so has the top bit clear.
     */
    protected final void writeLength(final int value) {
        if (value < 128) {
            if (this.countOnly) {
                ++this.length;
            }
            else {
                this.buffer[this.position++] = (byte)(0x80 | value);
            }
        }
        else {
            this.writeMultiByte(value);
        }
    }
    
    /**
     * Writes a count byte, then the value big-endian in as few bytes as hold it. For 300 (0x12C),
     * shifting right by 8 leaves 1, so the count is 2 and the bytes are 0x02, 0x01, 0x2C; in
     * counting mode this adds count plus one to length.
     */
    protected final void writeMultiByte(int value) {
        int byteCount = 1;
        for (int scratch = value >> 8; scratch != 0; ++byteCount, scratch >>= 8) {}
        if (this.countOnly) {
            this.length += byteCount + 1;
        }
        else {
            this.buffer[this.position++] = (byte)byteCount;
            while (byteCount != 0) {
                this.buffer[this.position++] = (byte)(value >> (--byteCount << 3));
            }
        }
    }
    
    /**
     * The trailing zero is the terminator DmdReader's parseName expects after a name.
     */
    protected final void writeName(final String value) {
        this.writeString(value);
        this.writeByte((byte)0);
    }
    
    /**
     * getBytes uses the platform default charset in both passes, so the counted length and the
     * copied bytes agree.
     */
    protected final void writeString(final String text) {
        final byte[] bytes = text.getBytes();
        if (this.countOnly) {
            this.length += bytes.length;
        }
        else {
            System.arraycopy(bytes, 0, this.buffer, this.position, bytes.length);
            this.position += bytes.length;
        }
    }
    
    protected final void releaseWriter() {
        if (this.pendingName != null) {
            this.pendingName = null;
        }
        final int emptiness = this.fileSystem.close(this.fileHandle);
        if (emptiness != 0) {
            DebugLog.assertCondition(false);
        }
    }
    
    public final void initialize() {
        this.fileSystem = CM_File.getInstance();
    }
    
    /**
     * Appends one entry to the store's secondary file and, only when the write succeeds, adds it
     * to the store; once the open has succeeded, the file is closed on every path.
     */
    public final boolean writeEntry(final ItemStore store, final ValueHolder<ItemStore.Entry> entry) {
        DebugLog.assertCondition(store != null);
        DebugLog.assertCondition(DmConfig.isValidSlot(entry.value.slot));
        DebugLog.assertCondition(entry.value.name != null && entry.value.name.charAt(0) != '\0');
        DebugLog.assertCondition(this.pendingName == null);
        final String secondaryName = store.getSecondaryName();
        int status = this.fileSystem.open(secondaryName, this.fileHandle);
        if (status != 0) {
            DebugLog.assertCondition(false);
            return false;
        }
        final CounterHolder counter = new CounterHolder();
        counter.count = 0;
        status = this.fileSystem.seek(this.fileHandle, counter.count, 1);
        if (status != 0) {
            DebugLog.assertCondition(false);
            this.releaseWriter();
            return false;
        }
        status = this.fileSystem.getPosition(this.fileHandle, counter);
        if (status != 0) {
            DebugLog.assertCondition(false);
            this.releaseWriter();
            return false;
        }
        // The record carries no id field, so the in-memory copy starts at 0.
        entry.value.id = 0;
        this.countOnly = true;
        this.length = 0;
        this.writeRecord(entry.value);
        // The counting pass fixed the exact size, so the filling pass writes exactly this many
        // bytes.
        this.buffer = new byte[this.length];
        this.countOnly = false;
        this.position = 0;
        this.writeRecord(entry.value);
        counter.count = this.length;
        status = this.fileSystem.write(this.fileHandle, this.buffer, counter);
        if (status != 0) {
            DebugLog.assertCondition(false);
            // The store is given the byte count reported by the write even when the write fails.
            store.setState(counter.count);
            this.releaseWriter();
            return false;
        }
        store.setState(counter.count);
        store.addEntry(entry.value);
        this.releaseWriter();
        return true;
    }
}
