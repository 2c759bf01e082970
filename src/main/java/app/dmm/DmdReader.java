/*
 * Parses one store's backing file into ItemStore entries. parseEntry opens the file named by the
 * store's secondary name, reads it whole into the inherited buffer, then walks it one tag byte at
 * a time. The -128 tag closes the previous record through commitRecord, starts a fresh Entry in
 * parseToc and reads its command byte, while the other tags fill fields of the current Entry and
 * set its has-flags. Once a record is marked failed, its later fields are skipped. After the last
 * byte the final record is committed and the file closed. initialize must run first, since it sets
 * the file system that parseEntry uses.
 */
package app.dmm;

import app.http.TlvReader;
import app.logging.DebugLog;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import com.lanrerex.integration.file.CM_File;

public class DmdReader extends TlvReader {
    /**
     * Offset that record ids are measured from: parseToc sets an entry's id to its marker offset
     * minus this value, and commitRecord treats a marker at exactly this offset as having no
     * earlier record to commit.
     */
    protected static int tocBase;
    protected ItemStore.Entry entry;
    protected CM_File fileSystem;
    /**
     * Set when the command byte reads as -1; such a record is neither inserted nor passed to
     * loadEntry.
     */
    protected boolean ended;
    /**
     * Store being loaded; committed records go to it through insertOrResolve or loadEntry.
     */
    protected ItemStore currentEntry;
    protected boolean hasInfo;
    /**
     * Set by a bad field or a deleted record; while set, field parsers skip their values and
     * commitRecord does not insert the record.
     */
    protected boolean failed;
    protected boolean hasFlagCommand;
    protected boolean hasInfoCommand;
    /**
     * Buffer offset of the tag byte currently being handled, captured before the tag is consumed;
     * parseToc derives the record id from it and unknown-field logs print it.
     */
    protected int entryOffset;
    protected RandomAccessFileHolder fileHandle;
    protected boolean hasDataSize;
    protected boolean hasRevision;
    protected boolean hasOffset;

    public DmdReader() {
        this.fileHandle = new RandomAccessFileHolder();
        this.fileSystem = null;
        this.entryOffset = 0;
        this.currentEntry = null;
        ItemStore store = new ItemStore();
        // A throwaway ItemStore only provides the outer instance for the inner Entry class;
        // parseToc does the same for every record.
        this.entry = store.new Entry();
    }

    public final void parseEntry(ItemStore item) {
        DebugLog.assertCondition(item != null);
        this.currentEntry = item;
        String s = item.getSecondaryName();
        // A non-zero status from any CM_File call is treated as failure and ends parsing.
        int status = this.fileSystem.open(s, this.fileHandle);
        if (status != 0) {
            DebugLog.assertCondition(false);
            return;
        }
        CounterHolder counter = new CounterHolder();
        counter.count = 0;
        status = this.fileSystem.getSize(this.fileHandle, counter);
        // An empty file is rejected as well, so the loop below always has at least one byte to
        // read.
        if (status != 0 || counter.count == 0) {
            DebugLog.assertCondition(false);
            this.releaseHandle();
            return;
        }
        // The store receives the file size through setState before any record is parsed; DmdWriter
        // passes its written byte count to the same call.
        this.currentEntry.setState(counter.count);
        this.buffer = new byte[counter.count];
        status = this.fileSystem.readAll(this.fileHandle, this.buffer, counter);
        if (status != 0) {
            DebugLog.assertCondition(false);
            this.releaseHandle();
            return;
        }
        this.limit = counter.count;
        this.position = 0;
        // errorCode starts at 1 and is cleared before each field, so parseName can tell from it
        // whether textLength failed for that field.
        this.errorCode = 1;
        while ((this.position < this.limit)) {
            this.errorCode = 0;
            // Recorded before the tag byte is consumed, so for a -128 marker at offset 40 with
            // tocBase 0 the record's id becomes 40.
            this.entryOffset = this.position;
            byte fieldByte = this.buffer[this.position++];
            switch (fieldByte) {
                case -123: {
                    this.rejectField();
                    break;
                }
                // Record marker: the previous record must be committed before parseToc replaces
                // the Entry and clears the has-flags; then the command byte that follows the
                // marker is read.
                case -128: {
                    this.commitRecord();
                    this.parseToc();
                    this.parseCommand();
                    break;
                }
                case -127: {
                    this.parseName();
                    break;
                }
                case -126: {
                    this.parseRevision();
                    break;
                }
                case -125: {
                    this.parseDataSize();
                    break;
                }
                case -121: {
                    this.parseInfo();
                    break;
                }
                case -124: {
                    this.parseOffset();
                    break;
                }
                case -96: {
                    this.parseFlags();
                    break;
                }
                case -95: {
                    this.parseInfoFlags();
                    break;
                }
                // Unknown tags are logged with their offset and their value skipped, so later
                // fields are still read.
                default: {
                    DebugLog.logError(26, "CM+DMD unk field 0x%x", this.entryOffset);
                    this.skipValue();
                }
            }
        }
        // The last record has no following marker, so it is committed here before the file is
        // closed.
        this.commitRecord();
        this.releaseHandle();
    }

    /**
     * Clears the per-record has-flags and status so duplicate checks and isRecordUsable see only
     * the current record's fields.
     */
    protected final void resetState() {
        this.entry.reset();
        this.hasFlagCommand = false;
        this.hasInfoCommand = false;
        this.hasOffset = false;
        this.hasDataSize = false;
        this.hasInfo = false;
        this.hasRevision = false;
        this.ended = false;
        this.failed = false;
    }

    /**
     * Hands the finished record to the store: usable ones through insertOrResolve, unusable ones
     * that were not deleted through loadEntry with their id. A marker at offset tocBase commits
     * nothing, because no record precedes it.
     */
    protected final void commitRecord() {
        if (this.entryOffset != tocBase) {
            if (this.isRecordUsable()) {
                this.currentEntry.insertOrResolve(this.entry, this.fileHandle);
            } else if (!this.ended) {
                this.currentEntry.loadEntry(this.fileHandle, this.entry.id);
            }
        }
    }

    protected final void releaseHandle() {
        this.buffer = null;
        int status = this.fileSystem.close(this.fileHandle);
        if (status != 0) {
            DebugLog.assertCondition(false);
        }
    }

    /**
     * Tag -123 is not accepted: it trips the assertion and its value is skipped.
     */
    protected final void rejectField() {
        DebugLog.assertCondition(false);
        if (!this.failed) {
            this.skipValue();
            return;
        }
        this.skipValue();
    }

    /**
     * Reads the command byte after a record marker. DmdWriter stores op|0x80, so masking with 0x7f
     * recovers the op; for example 0x83 gives 3. A byte of -1 marks the record deleted: ended and
     * failed are both set, and isRecordUsable logs it as del.
     */
    protected final void parseCommand() {
        DebugLog.assertCondition(!this.failed);
        byte value = this.readByte();
        if (value == -1) {
            this.ended = true;
            this.failed = true;
            return;
        }
        this.entry.op = (value & 0x7f);
        if (!ItemStore.isValidType(this.entry.op)) {
            DebugLog.logError(26, "CM+DMD il cmd");
            this.failed = true;
        }
    }

    /**
     * Flag values are ORed into entry.flags through ItemStore.highNibble here and lowNibble in
     * parseInfoFlags, so duplicates accumulate rather than replace, and a value above 15 is only
     * warned about.
     */
    protected final void parseFlags() {
        if (!this.failed) {
            if (this.hasFlagCommand) {
                DebugLog.logError(26, "CM+DMD dup com-fl");
            }
            int value = this.readInt();
            if (value > 15) {
                DebugLog.logWarn(26, "CM+DMD com-fl %x too big", value);
            }
            this.hasFlagCommand = true;
            ItemStore.Entry entry = this.entry;
            entry.flags = (byte)(entry.flags | ItemStore.highNibble((byte)value));
            return;
        }
        this.skipValue();
    }

    protected final void parseInfoFlags() {
        if (!this.failed) {
            if (this.hasInfoCommand) {
                DebugLog.logError(26, "CM+DMD dup com-inf");
            }
            int value = this.readInt();
            if (value > 15) {
                DebugLog.logWarn(26, "CM+DMD com-inf %d too big", value);
            }
            this.hasInfoCommand = true;
            ItemStore.Entry entry = this.entry;
            entry.flags = (byte)(entry.flags | ItemStore.lowNibble((byte)value));
            return;
        }
        this.skipValue();
    }

    /**
     * A duplicate offset is logged and the later value wins.
     */
    protected final void parseOffset() {
        if (!this.failed) {
            if (this.hasOffset) {
                DebugLog.logError(26, "CM+DMD dup offset");
            }
            this.hasOffset = true;
            this.entry.offset = this.readInt();
            return;
        }
        this.skipValue();
    }

    /**
     * Sizes up to 65535 are kept as a short, where values above 32767 turn negative;
     * DmfTransfer.readBatch masks with 0xFFFF, so 40000 is read back as 40000. A larger size fails
     * the record.
     */
    protected final void parseDataSize() {
        if (!this.failed) {
            if (this.hasDataSize) {
                DebugLog.logError(26, "CM+DMD dup dsz");
            }
            int size = this.readInt();
            if (size > 65535) {
                DebugLog.logError(26, "CM+DMD dsz too big");
                this.failed = true;
                return;
            }
            this.hasDataSize = true;
            this.entry.length = (short)size;
            return;
        }
        this.skipValue();
    }

    /**
     * Info must fit in one byte: 255 is stored as (byte)-1 in entry.mode, and 256 fails the
     * record.
     */
    protected final void parseInfo() {
        if (!this.failed) {
            if (this.hasInfo) {
                DebugLog.logError(26, "CM+DMD dup info");
            }
            int infoBits = this.readInt();
            if (infoBits > 255) {
                DebugLog.logError(26, "CM+DMD info too big");
                this.failed = true;
                return;
            }
            this.hasInfo = true;
            this.entry.mode = (byte)infoBits;
            return;
        }
        this.skipValue();
    }

    /**
     * Revision is read as a long into entry.status; as with the other fields, a duplicate is
     * logged and the later value kept.
     */
    protected final void parseRevision() {
        if (!this.failed) {
            if (this.hasRevision) {
                DebugLog.logError(26, "CM+DMD dup rev");
            }
            this.hasRevision = true;
            this.entry.status = this.readLong();
            return;
        }
        this.skipValue();
    }

    /**
     * Reads the namespace and name written by DmdWriter. The namespace runs up to and including a
     * '/', and is matched case-insensitively against the four DmConfig.paths entries to set
     * entry.slot, so those entries must end in '/' to match. For bytes abc/alarm followed by a
     * zero, uri is abc/ and the name is alarm.
     */
    protected final void parseName() {
        if (!this.failed) {
            int start = this.position;
            while ((this.position < this.limit) && (this.buffer[this.position] != 0) && (this.buffer[this.position] != '/')) {
                ++this.position;
            }
            // No '/' or zero before the end: logged, and with position at the limit the main loop
            // ends without failing the record.
            if (this.position >= this.limit) {
                DebugLog.logError(26, "CM+DMD inc uri");
                return;
            }
            // A zero before any '/' means no namespace was given, which fails the record.
            if (this.buffer[this.position] == 0) {
                DebugLog.logError(26, "CM+DMD bad uri: %s", new String(this.buffer, start, this.position - start));
                this.failed = true;
                return;
            }
            // The length includes the '/', and the post-increment moves position past it to the
            // start of the name.
            String uri = new String(this.buffer, start, 1 + (this.position++ - start));
            this.entry.slot = -1;
            int idx = 0;
            while ((idx < 4)) {
                if (uri.equalsIgnoreCase(DmConfig.paths[idx])) {
                    this.entry.slot = idx;
                    break;
                }
                ++idx;
            }
            if (this.entry.slot == -1) {
                DebugLog.logError(26, "CM+DMD unk ns: %s", uri);
                this.failed = true;
                this.skipText();
                return;
            }
            // nameLen counts the terminating zero, since the name taken below is nameLen-1 bytes;
            // when textLength signals failure through errorCode, an empty name is stored and the
            // record still proceeds.
            int nameLen = this.textLength();
            if (this.errorCode == 1) {
                DebugLog.logError(26, "CM+DMD name missing");
                this.entry.name = new String();
                return;
            }
            if (nameLen == 0) {
                this.entry.name = new String();
                return;
            }
            String name = new String(this.buffer, this.position, nameLen - 1);
            // At most 16 bytes including the terminator, so names of up to 15 characters are
            // accepted; a longer one still advances position past its bytes before failing the
            // record.
            if (nameLen > 16) {
                DebugLog.logError(26, "CM+DMD bad name: %s", name);
                this.failed = true;
                this.position += nameLen;
                return;
            }
            this.entry.name = name;
            this.position += nameLen;
            return;
        }
        this.skipValue();
    }

    /**
     * Must run before parseEntry; it also resets the per-record state.
     */
    public final void initialize() {
        this.fileSystem = CM_File.getInstance();
        this.resetState();
    }

    /**
     * Starts a record with a fresh Entry, so the one already handed to insertOrResolve is not
     * changed by the next record. An id beyond 65535 cannot be stored, so parsing stops by moving
     * position to the limit.
     */
    protected final void parseToc() {
        ItemStore store = new ItemStore();
        this.entry = store.new Entry();
        this.resetState();
        DebugLog.assertCondition(this.entryOffset >= tocBase);
        int tocIndex = this.entryOffset - tocBase;
        if (tocIndex > 65535) {
            DebugLog.logError(26, "CM+DMD toc too big");
            this.position = this.limit;
            return;
        }
        this.entry.id = (short)tocIndex;
    }

    /**
     * Checks the fields each op needs, matching what DmdWriter emits: op 0 needs a data size, plus
     * an offset when the size is non-zero; op 3 needs a revision and drops any size or offset; ops
     * 1, 2 and 4 take none of the three and have stray values zeroed but stay usable. Any other
     * op, a failed record, an invalid slot or a missing name makes the record unusable.
     */
    protected final boolean isRecordUsable() {
        if (this.failed) {
            String mode = this.ended ? "del" : "bad";
            DebugLog.logWarn(26, "CM+DMD sk %s entry", mode);
            return false;
        }
        if (!DmConfig.isValidSlot(this.entry.slot)) {
            return false;
        }
        if (this.entry.name == null) {
            DebugLog.logError(26, "CM+DMD no name");
            return false;
        }
        switch (this.entry.op) {
            case 0: {
                // A zero revision is only warned about; DmdWriter omits the revision for op 0 when
                // it is zero.
                if (this.hasRevision && this.entry.status == 0) {
                    DebugLog.logWarn(26, "CM+DMD 0 rev");
                }
                if (this.hasDataSize && (this.entry.length == 0 || this.hasOffset)) break;
                DebugLog.logError(26, "CM+DMD il b info");
                return false;
            }
            case 1: 
            case 2: 
            case 4: {
                if (!this.hasRevision && !this.hasDataSize && !this.hasOffset) break;
                DebugLog.logWarn(26, "CM+DMD xtra %d info", this.entry.op);
                this.entry.length = 0;
                this.entry.offset = 0;
                this.entry.status = 0;
                break;
            }
            case 3: {
                if (!this.hasRevision) {
                    DebugLog.logError(26, "CM+DMD il srev info");
                    return false;
                }
                if (!this.hasDataSize && !this.hasOffset) break;
                DebugLog.logWarn(26, "CM+DMD xtra srev info");
                this.entry.length = 0;
                this.entry.offset = 0;
                break;
            }
            default: {
                DebugLog.assertCondition(false);
                return false;
            }
        }
        return true;
    }
}
