package app.dmm;

import app.events.CommandHandler;
import app.events.KeySequence;
import app.events.StartupManager;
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

/**
 * Dispatcher for four sync slots (0..3) that feed two queues (0 and 1). Each queue owns the
 * DmfTransfer, RecordStore and DmMms at its own index.
 */
public class DmService extends DmConfig implements app.events.EventListener,app.events.EventListener2
{
    /**
     * Maps a slot to its queue index: slots 0-2 use queue 0 and slot 3 uses queue 1. The fifth
     * entry makes the length match paths, which init asserts.
     */
    protected static final int[] slotTypes = new int[]{0, 0, 0, 1, 2};
    protected SyncHandler[] handlers;
    protected StartupManager scheduler;
    protected DmService owner;
    protected DmdReader queue;
    protected DmdWriter eventLog;
    protected DmfTransfer[] sessions;
    protected DmMms[] monitors;
    protected RecordStore[] reports;
    protected CommandListener listener;
    private static DmService instance;
    /**
     * Indexed by slot. pendingFlush is set when sendRequest found no room, and completed is set
     * when a handler returned 1.
     */
    protected boolean[] pendingFlush;
    protected boolean[] completed;
    protected SlotTable slots;
    protected app.config4.ConfigManager session;
    protected app.events.EventManager events;
    
    public DmService() {
        this.handlers = new SyncHandler[4];
        this.queue = new DmdReader();
        this.eventLog = new DmdWriter();
        this.sessions = new DmfTransfer[2];
        this.monitors = new DmMms[2];
        this.reports = new RecordStore[2];
        this.listener = new CommandListener();
        this.pendingFlush = new boolean[4];
        this.completed = new boolean[4];
        this.slots = null;
        this.session = null;
        this.events = null;
        for (int i = 0; i < 2; ++i) {
            this.sessions[i] = new DmfTransfer();
            this.reports[i] = new RecordStore();
            this.monitors[i] = new DmMms();
        }
    }
    
    /**
     * instance is assigned before init runs, so a getInstance call made during init returns this
     * same object instead of building a second one.
     */
    public static synchronized DmService getInstance() {
        if (DmService.instance == null) {
            DebugLog.logDebug(26, "Creating CM_DmService instance");
            (DmService.instance = new DmService()).init();
        }
        return DmService.instance;
    }
    
    @Override
    public final void prepare() {
        this.scheduler.runNextStep();
    }
    
    @Override
    public final void execute() {
        for (int i = 0; i < 2; ++i) {
            this.owner.monitors[i].start();
        }
        this.scheduler.runNextStep();
    }
    
    /**
     * Each flag is cleared before onReset runs, so a flag raised again from inside onReset stays
     * set for the next pass.
     */
    protected final void flushPending() {
        for (int i = 0; i < 2; ++i) {
            this.monitors[i].checkIdle();
        }
        for (int i = 0; i < 4; ++i) {
            if (this.pendingFlush[i]) {
                this.pendingFlush[i] = false;
                this.handlers[i].onReset();
            }
        }
    }
    
    public final SyncHandler getHandler(final int n) {
        return this.handlers[n];
    }
    
    @Override
    public void onEvent(final int n, final int n2, final Object o, final int n3, final int n4) {
        switch (n) {
            case 52: {
                // The flag is cleared before flushing, so one change in the file pool triggers at
                // most one flush until it is set again.
                if (FileIdPool.idsReleased) {
                    FileIdPool.idsReleased = false;
                    this.flushPending();
                    return;
                }
                return;
            }
            case 393219: {
                final int intValue = (int)o;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(intValue));
                this.monitors[intValue].kickSend();
                return;
            }
            case 393217: {
                final int intValue2 = (int)o;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(intValue2));
                // The pending mark is cleared first; processRequest sets it again if records
                // remain.
                this.sessions[intValue2].setReady(false);
                this.processRequest(intValue2);
                return;
            }
            case 393218: {
                final int intValue3 = (int)o;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(intValue3));
                // Clearing ready makes the next sendRequest post a fresh event instead of
                // withdrawing a queued one.
                this.reports[intValue3].setReady(false);
                this.completeSlot(intValue3);
                return;
            }
            default: {}
        }
    }
    
    public final DmdReader getQueue() {
        return this.queue;
    }
    
    public final DmdWriter getEventLog() {
        return this.eventLog;
    }
    
    public final DmfTransfer getSession(final int n) {
        return this.sessions[n];
    }
    
    public final RecordStore getReport(final int n) {
        return this.reports[n];
    }
    
    public final SlotTable getSlotTable() {
        return this.slots;
    }
    
    // The first character selects the queue, the next two the reset action.
    protected final boolean handleResetCommand(final String s) {
        final char char1 = s.charAt(0);
        int n = 0;
        switch (char1) {
            case '6': {
                n = 0;
                break;
            }
            case '9': {
                n = 0;
                break;
            }
            case '8': {
                n = 1;
                break;
            }
            default: {
                return false;
            }
        }
        // Example: "871" stores 1 under key 5537 (5536 + 1), and "670" or "970" clears key 5536. A
        // string of fewer than three characters matches neither and returns false. An empty string
        // throws from charAt.
        if (s.regionMatches(1, "70", 0, 2)) {
            DebugLog.logInfo(26, "q%d cancel reset", n);
            this.session.reset(5536 + n, 0);
            return true;
        }
        if (s.regionMatches(1, "71", 0, 2)) {
            DebugLog.logInfo(26, "q%d will reset", n);
            this.session.isValid(5536 + n, 0, 1);
            return true;
        }
        return false;
    }
    
    public final void init() {
        DebugLog.assertCondition(4 == DmConfig.paths.length - 1);
        DebugLog.assertCondition(4 == DmService.slotTypes.length - 1);
        this.session = app.config4.ConfigManager.getInstance();
        this.events = app.events.EventManager.getInstance();
        this.slots = new SlotTable();
        this.events.registerListener(393216, this);
        this.queue.initialize();
        this.eventLog.initialize();
        this.listener.attach(this);
        this.attach(this);
        FileIdPool.scanFiles();
        for (int i = 0; i < 2; ++i) {
            this.sessions[i].setup(this, i);
            if (this.sessions[i].getCount() != 0) {
                this.sessions[i].setReady(true);
                this.events.postEvent(393217, i, 0, 0);
            }
            this.reports[i].open(this, i);
            this.monitors[i].initialize(this, i);
        }
        FileIdPool.releaseOrphans();
    }
    
    public final void attach(final DmService owner) {
        this.scheduler = StartupManager.getInstance();
        this.owner = owner;
        this.scheduler.setSlot(this, 6);
    }
    
    public final boolean isCompleted(final int n) {
        return this.completed[n];
    }
    
    /**
     * Clears keys 5536 and 5537, the same keys that handleResetCommand writes.
     */
    public final void resetSessions() {
        for (int i = 0; i < 2; ++i) {
            this.session.reset(i + 5536, 0);
        }
    }
    
    /**
     * Handles one pending record of queue n per call. Handler result 0 finishes the record. Result
     * 1 marks the slot completed and leaves the record pending. Result 2 (payloads only) finishes
     * the record and queues the payload again on the same slot. Any other value is treated like 0.
     */
    protected final void processRequest(final int n) {
        final ValueHolder<ItemStore.Entry> valueHolder = new ValueHolder<ItemStore.Entry>(null);
        if (!this.sessions[n].pickRecord(valueHolder)) {
            return;
        }
        final ItemStore.Entry value = valueHolder.value;
        // Another pass is posted before dispatch and withdrawn at the end if nothing is pending,
        // so the records drain one per event.
        this.events.postEvent(393217, n, 0, 0);
        DebugLog.assertCondition(value != null);
        DebugLog.assertCondition(isValidSlot(value.slot));
        DebugLog.assertCondition(value.name.charAt('\0') != '\0');
        final int slot = value.slot;
        final SyncHandler syncHandler = this.handlers[slot];
        if (syncHandler != null) {
            switch (value.op) {
                case 0: {
                    final Payload payload = new Payload();
                    payload.key = value.name;
                    payload.status = value.status;
                    payload.length = value.length & 0xFFFF;
                    payload.data = null;
                    final ValueHolder<byte[]> valueHolder2 = new ValueHolder<byte[]>(null);
                    if (!this.sessions[n].readBatch(value, valueHolder2)) {
                        this.sessions[n].finishPending();
                        break;
                    }
                    payload.data = valueHolder2.value;
                    // The flags are split back into the low and high nibbles that sendRequest
                    // packed.
                    switch (syncHandler.onPayload(payload, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[n].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        case 2:
                            payload.key = payload.key;
                            this.sessions[n].finishPending();
                            this.sendPayload(payload, slot);
                            payload.key = null;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[n].finishPending();
                            break;
                    }
                    if (payload.data != null) {
                        payload.data = null;
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (syncHandler.onRequest(value.name, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[n].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[n].finishPending();
                            break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    switch (syncHandler.onQuery(value.name, value.op == 2, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[n].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[n].finishPending();
                            break;
                    }
                    break;
                }
                case 3: {
                    switch (syncHandler.onSubmit(value.name, value.status, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[n].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[n].finishPending();
                            break;
                    }
                    break;
                }
                default: {
                    DebugLog.assertCondition(false);
                    this.sessions[n].finishPending();
                    break;
                }
            }
            // onFlush fires once this queue has no pending records left for the slot.
            if (this.sessions[n].sumActive(slot) == 0) {
                syncHandler.onFlush();
            }
        }
        else {
            // When no handler is registered for the slot, the record is finished and dropped so it
            // cannot block the queue.
            DebugLog.assertCondition(false);
            this.sessions[n].finishPending();
        }
        if (this.sessions[n].getCount() != 0) {
            this.sessions[n].setReady(true);
            return;
        }
        this.events.removeEvents(393217, n);
    }
    
    protected final void completeSlot(final int n) {
        DebugLog.assertCondition(this.reports[n].getCount() != 0);
        this.monitors[n].kickSend();
    }
    
    public final void setHandler(final SyncHandler syncHandler, final int n) {
        DebugLog.assertCondition(syncHandler != null);
        DebugLog.assertCondition(isValidSlot(n));
        this.handlers[n] = syncHandler;
    }
    
    /**
     * Builds a store for secondary file s, which must be non-null, and registers it with queue n.
     * A rejected store is released. An event is posted only when the queue is not already busy.
     */
    public final void queueEntry(final String s, final String primaryName, final int n) {
        DebugLog.assertCondition(s != null);
        final ItemStore item = new ItemStore();
        item.setSecondaryName(s);
        item.setPrimaryName(primaryName);
        this.queue.parseEntry(item);
        this.sessions[n].consumeInto(item);
        this.reports[n].consumeInto(item);
        if (!this.sessions[n].sendEntry(item)) {
            item.release();
            return;
        }
        if (!this.sessions[n].isReady()) {
            this.sessions[n].setReady(true);
            this.events.postEvent(393217, n, 0, 0);
        }
    }
    
    /**
     * Sends with mode 0 and both flag nibbles 0, so the record is never persistent.
     */
    public final boolean sendPayload(final Payload payload, final int n) {
        return this.sendRequest(payload, n, (byte)0, 0, (byte)0);
    }
    
    /**
     * Stores a payload record for slot n in that slot's queue. b is the mode, and b2 and n2 are
     * the high and low flag nibbles. Returns false only when the store lacks room. A record that
     * tryAddRecord declines still returns true.
     */
    public final boolean sendRequest(final Payload payload, final int n, final byte b, final int n2, final byte b2) {
        DebugLog.assertCondition(payload.key != null);
        DebugLog.assertCondition(payload.key.charAt('\0') != '\0');
        DebugLog.assertCondition(payload.length <= 65535);
        DebugLog.assertCondition(isValidSlot(n));
        final ItemStore item = new ItemStore();
        final ItemStore.Entry entry = item.new Entry();
        entry.op = 0;
        entry.slot = n;
        entry.name = payload.key;
        entry.status = payload.status;
        // Lengths above 32767 turn negative in the short, but all 16 bits are kept: 40000 is
        // stored as -25536.
        entry.length = (short)payload.length;
        entry.mode = b;
        // Only the low 4 bits of each value survive: b2 = 1 with n2 = 3 gives 0x13.
        entry.flags = ItemStore.packFlags(b2, (byte)n2);
        final int n3 = DmService.slotTypes[n];
        DebugLog.assertCondition(RecordStoreBase.isValidMode(n3));
        // Bit 1 of the high nibble marks a persistent record, which is first matched against
        // existing records. A negative result from tryAddRecord means nothing is stored.
        if ((b2 & 0x1) != 0x0) {
            final int tryAddRecord;
            if ((tryAddRecord = this.sessions[n3].tryAddRecord(entry)) < 0) {
                return true;
            }
            if (tryAddRecord == 0 && this.reports[n3].findMatch(entry) < 0) {
                DebugLog.assertCondition(false);
                return true;
            }
        }
        DebugLog.assertCondition(this.reports[n3].getCount() < 3);
        // Not enough room for the payload plus its record header.
        if (payload.length + 49 > this.reports[n3].getFreeSpace()) {
            // Example: a 100-byte payload needs 149 free bytes. The flag makes the next
            // flushPending call this slot's onReset.
            this.pendingFlush[n] = true;
            return false;
        }
        final ValueHolder<ItemStore.Entry> valueHolder = new ValueHolder<ItemStore.Entry>(entry);
        this.reports[n3].store(valueHolder, payload.data);
        final ItemStore.Entry value = valueHolder.value;
        // Withdrawing the queued event before posting keeps at most one store event per queue.
        if (this.reports[n3].isReady()) {
            this.events.removeEvents(393218, n3);
        }
        else {
            this.reports[n3].setReady(true);
        }
        this.events.postEvent(393218, n3, 0, 0);
        return true;
    }
    
    /**
     * Persistent pairs of ints kept in record store 28672. Index j of entries matches record index
     * j in the store.
     */
    public class SlotTable
    {
        protected app.db.ItemStore store;
        Vector<SlotRecord> entries;
        
        public SlotTable() {
            this.store = null;
            this.entries = new Vector<SlotRecord>();
            this.store = app.db.ItemStore.getInstance();
            final int itemCount;
            // At least two records always exist; missing ones are created as zeros.
            if ((itemCount = this.store.getItemCount(28672)) < 2) {
                final IntHolder intHolder = new IntHolder(0);
                for (int i = itemCount; i < 2; ++i) {
                    final SlotRecord slotRecord = new SlotRecord();
                    slotRecord.flags = 0;
                    slotRecord.value = 0;
                    if (!this.store.addItem(28672, intHolder, slotRecord, null, null, null)) {
                        DebugLog.assertCondition(false);
                    }
                }
            }
            for (int itemCount2 = this.store.getItemCount(28672), j = 0; j < itemCount2; ++j) {
                final IntHolder intHolder2 = new IntHolder(-1);
                if (!this.store.indexToId(28672, j, intHolder2)) {
                    DebugLog.assertCondition(false);
                }
                final SlotRecord slotRecord2 = new SlotRecord();
                // An unreadable record is kept as zeros so that later indexes stay aligned with
                // the store.
                if (!this.store.readItemById(28672, intHolder2.value, slotRecord2)) {
                    slotRecord2.flags = 0;
                    slotRecord2.value = 0;
                    DebugLog.assertCondition(false);
                }
                this.entries.addElement(slotRecord2);
            }
        }
        
        /**
         * An index past the end returns 0.
         */
        public int getSlotFlags(final int n) {
            if (n >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return 0;
            }
            return this.entries.elementAt(n).flags;
        }
        
        public int getSlotValue(final int n) {
            if (n >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return 0;
            }
            return this.entries.elementAt(n).value;
        }
        
        public boolean isSlotActive(final int n) {
            return this.getSlotFlags(n) == 1;
        }
        
        /**
         * The in-memory value changes before the write, so a failed write leaves memory and store
         * different.
         */
        public void setSlotFlags(final int n, final int flags) {
            if (n >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return;
            }
            final SlotRecord slotRecord = this.entries.elementAt(n);
            slotRecord.flags = flags;
            final IntHolder intHolder = new IntHolder(-1);
            if (!this.store.indexToId(28672, n, intHolder)) {
                DebugLog.assertCondition(false);
                return;
            }
            if (!this.store.writeItem(28672, intHolder.value, slotRecord, null, null, null)) {
                DebugLog.assertCondition(false);
            }
        }
    }
    
    /**
     * Eight bytes, big-endian, flags first and then value. For example, flags 1 and value 0 give
     * 00 00 00 01 00 00 00 00. write parses bytes into the fields and read produces the bytes.
     * Fewer than eight bytes throws EOFException.
     */
    protected class SlotRecord extends ByteStream
    {
        public int flags;
        public int value;
        
        @Override
        public void write(final byte[] array) throws IOException {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            this.flags = dataInputStream.readInt();
            this.value = dataInputStream.readInt();
        }
        
        @Override
        public byte[] read() throws IOException {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.flags);
            dataOutputStream.writeInt(this.value);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
    }
    
    protected class CommandListener implements CommandHandler
    {
        protected DmService owner;
        
        @Override
        public boolean matches(final String s) {
            return this.owner.handleResetCommand(s);
        }
        
        /**
         * Registers with KeySequence under id 1, so typed sequences reach handleResetCommand.
         */
        public final void attach(final DmService owner) {
            this.owner = owner;
            KeySequence.getInstance().setHandler(this, 1);
        }
    }
}
