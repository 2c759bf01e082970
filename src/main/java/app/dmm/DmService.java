/*
 * Routes sync records between per-slot handlers and two queues, each queue owning a DmfTransfer
 * session that processRequest reads, a RecordStore that sendRequest writes payloads to, and a
 * DmMms sender. getInstance builds the singleton and runs init, which registers for events, sets
 * up both queues and posts a processing event for any queue that already holds records. Work is
 * driven by events: each 393217 event makes processRequest hand one record to its slot's handler
 * and keep itself queued while records remain, and 393218 or 393219 events kick the queue's
 * sender. When a payload does not fit, sendRequest flags the slot so that a later flushPending
 * calls its handler's onReset. Slots 0 to 2 share queue 0 and slot 3 uses queue 1.
 */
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

public class DmService extends DmConfig implements app.events.EventListener,app.events.EventListener2
{
    /**
     * Maps a slot to its queue index: slots 0, 1 and 2 use queue 0 and slot 3 uses queue 1. init
     * asserts that the table has one entry beyond the four slots, like DmConfig.paths.
     */
    protected static final int[] slotTypes = new int[]{0, 0, 0, 1, 2};
    /**
     * Indexed by slot 0 to 3 and filled by setHandler; an entry stays null until a handler is set.
     */
    protected SyncHandler[] handlers;
    protected StartupManager scheduler;
    /**
     * Set by attach. init passes this instance, so execute starts this instance's own senders.
     */
    protected DmService owner;
    protected DmdReader queue;
    protected DmdWriter eventLog;
    protected DmfTransfer[] sessions;
    protected DmMms[] monitors;
    protected RecordStore[] reports;
    protected CommandListener listener;
    private static DmService instance;
    /**
     * Set for a slot by sendRequest when a payload does not fit; flushPending clears it and calls
     * that slot's onReset.
     */
    protected boolean[] pendingFlush;
    /**
     * Set for a slot when a handler returns 1; isCompleted reads it, and nothing in this class
     * sets it back to false.
     */
    protected boolean[] completed;
    protected SlotTable slots;
    protected app.config4.ConfigManager session;
    protected app.events.EventManager events;
    
    /**
     * Creates the per-queue objects only; the config manager, event manager and slot table stay
     * null until init runs.
     */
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
     * Synchronized, so only one instance is ever created and init runs on it once.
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
        // Only advances the startup scheduler to its next step.
        this.scheduler.runNextStep();
    }
    
    @Override
    public final void execute() {
        // Starts the sender of both queues on owner before the scheduler advances.
        for (int i = 0; i < 2; ++i) {
            this.owner.monitors[i].start();
        }
        this.scheduler.runNextStep();
    }
    
    /**
     * Lets both senders check for idleness first, then calls onReset once for each slot that
     * sendRequest flagged and clears the flag, so a slot is reset once per flag.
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
    
    /**
     * Has no range check; a slot with no handler set returns null.
     */
    public final SyncHandler getHandler(final int slot) {
        return this.handlers[slot];
    }
    
    @Override
    public void onEvent(final int event, final int flags, final Object userData, final int arg1, final int arg2) {
        switch (event) {
            // Acts only when FileIdPool reports released ids; the flag is cleared before the
            // flush, so one release leads to one flush.
            case 52: {
                if (FileIdPool.idsReleased) {
                    FileIdPool.idsReleased = false;
                    this.flushPending();
                    return;
                }
                return;
            }
            case 393219: {
                // userData carries the queue index as a boxed Integer, and the cast unboxes it.
                final int queue = (int)userData;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(queue));
                this.monitors[queue].kickSend();
                return;
            }
            case 393217: {
                final int queue = (int)userData;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(queue));
                // Ready is cleared first so that processRequest can set it again when records
                // remain, which queueEntry relies on to decide whether to post.
                this.sessions[queue].setReady(false);
                this.processRequest(queue);
                return;
            }
            case 393218: {
                final int queue = (int)userData;
                DebugLog.assertCondition(RecordStoreBase.isValidMode(queue));
                // Ready is cleared so that the next sendRequest marks the store ready again
                // instead of removing queued events.
                this.reports[queue].setReady(false);
                this.completeSlot(queue);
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
    
    public final DmfTransfer getSession(final int queue) {
        return this.sessions[queue];
    }
    
    public final RecordStore getReport(final int queue) {
        return this.reports[queue];
    }
    
    public final SlotTable getSlotTable() {
        return this.slots;
    }
    
    // The first character selects the queue, the next two the reset action.
    protected final boolean handleResetCommand(final String command) {
        // Expects a non-empty command. Both '6' and '9' select queue 0 and '8' selects queue 1;
        // any other first character returns false.
        final char first = command.charAt(0);
        int queue = 0;
        switch (first) {
            case '6': {
                queue = 0;
                break;
            }
            case '9': {
                queue = 0;
                break;
            }
            case '8': {
                queue = 1;
                break;
            }
            default: {
                return false;
            }
        }
        // "70" at characters 1 and 2 removes the queue's reset marker under key 5536 + queue, and
        // "71" stores 1 there. For example, "871" stores 1 under 5537; any other pair returns
        // false.
        if (command.regionMatches(1, "70", 0, 2)) {
            DebugLog.logInfo(26, "q%d cancel reset", queue);
            this.session.removeInt(5536 + queue, 0);
            return true;
        }
        if (command.regionMatches(1, "71", 0, 2)) {
            DebugLog.logInfo(26, "q%d will reset", queue);
            this.session.putInt(5536 + queue, 0, 1);
            return true;
        }
        return false;
    }
    
    public final void init() {
        // Both tables must hold the four slots plus one closing entry.
        DebugLog.assertCondition(4 == DmConfig.paths.length - 1);
        DebugLog.assertCondition(4 == DmService.slotTypes.length - 1);
        this.session = app.config4.ConfigManager.getInstance();
        this.events = app.events.EventManager.getInstance();
        this.slots = new SlotTable();
        // Events are registered only after the config and event managers are fetched, since the
        // handlers use both.
        this.events.registerListener(393216, this);
        this.queue.initialize();
        this.eventLog.initialize();
        this.listener.attach(this);
        // Places this instance in startup scheduler slot 6 with itself as owner, which prepare and
        // execute depend on.
        this.attach(this);
        FileIdPool.scanFiles();
        for (int i = 0; i < 2; ++i) {
            this.sessions[i].setup(this, i);
            // A queue that already holds records after setup is marked ready and gets a processing
            // event, so records present at startup are handled without a new queueEntry.
            if (this.sessions[i].getCount() != 0) {
                this.sessions[i].setReady(true);
                this.events.postEvent(393217, i, 0, 0);
            }
            this.reports[i].open(this, i);
            this.monitors[i].initialize(this, i);
        }
        // Runs only after every session, report store and sender of both queues has been set up.
        FileIdPool.releaseOrphans();
    }
    
    public final void attach(final DmService owner) {
        this.scheduler = StartupManager.getInstance();
        this.owner = owner;
        this.scheduler.setSlot(this, 6);
    }
    
    public final boolean isCompleted(final int slot) {
        return this.completed[slot];
    }
    
    /**
     * Clears the reset markers of both queues, the same keys 5536 and 5537 that handleResetCommand
     * writes.
     */
    public final void resetSessions() {
        for (int i = 0; i < 2; ++i) {
            this.session.removeInt(i + 5536, 0);
        }
    }
    
    /**
     * Handles one pending record of the queue per call. Handler result 0 finishes the record.
     * Result 1 marks the slot completed and leaves the record pending. Result 2 (payloads only)
     * finishes the record and queues the payload again on the same slot. Any other value is treated
     * like 0.
     */
    protected final void processRequest(final int queue) {
        final ValueHolder<ItemStore.Entry> valueHolder = new ValueHolder<ItemStore.Entry>(null);
        // When there is no record to pick, nothing is posted or removed.
        if (!this.sessions[queue].pickRecord(valueHolder)) {
            return;
        }
        final ItemStore.Entry value = valueHolder.value;
        // The next processing event is posted before the handler runs and is withdrawn at the end
        // if the queue turns out empty, so each event handles one record.
        this.events.postEvent(393217, queue, 0, 0);
        DebugLog.assertCondition(value != null);
        DebugLog.assertCondition(isValidSlot(value.slot));
        // charAt('\0') is charAt(0). It checks that the name does not start with the NUL character
        // that a fresh Entry's name is filled with.
        DebugLog.assertCondition(value.name.charAt('\0') != '\0');
        final int slot = value.slot;
        final SyncHandler syncHandler = this.handlers[slot];
        if (syncHandler != null) {
            switch (value.op) {
                case 0: {
                    final Payload payload = new Payload();
                    payload.key = value.name;
                    payload.status = value.status;
                    // Entry.length is a short, so the mask restores lengths above 32767; a stored
                    // -25536 becomes 40000.
                    payload.length = value.length & 0xFFFF;
                    payload.data = null;
                    final ValueHolder<byte[]> valueHolder2 = new ValueHolder<byte[]>(null);
                    // If the payload bytes cannot be read, the record is finished without calling
                    // the handler.
                    if (!this.sessions[queue].readBatch(value, valueHolder2)) {
                        this.sessions[queue].finishPending();
                        break;
                    }
                    payload.data = valueHolder2.value;
                    // mode and the high flag nibble are boxed to Byte for the handler, and the low
                    // nibble is passed as an int.
                    switch (syncHandler.onPayload(payload, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[queue].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        case 2:
                            payload.key = payload.key;
                            this.sessions[queue].finishPending();
                            // The record is finished first, and then the same payload is stored
                            // again on this slot; a false result from sendPayload is not checked
                            // here, leaving only the slot's pendingFlush flag.
                            this.sendPayload(payload, slot);
                            payload.key = null;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[queue].finishPending();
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
                            this.sessions[queue].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[queue].finishPending();
                            break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    // Ops 1 and 2 both go to onQuery, with the boolean telling them apart: true
                    // for op 2.
                    switch (syncHandler.onQuery(value.name, value.op == 2, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[queue].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[queue].finishPending();
                            break;
                    }
                    break;
                }
                case 3: {
                    // Only this op passes the record status on to the handler.
                    switch (syncHandler.onSubmit(value.name, value.status, value.mode, ItemStore.getFlagLow(value), ItemStore.getFlagHigh(value))) {
                        case 0:
                            this.sessions[queue].finishPending();
                            break;
                        case 1:
                            this.completed[slot] = true;
                            break;
                        default:
                            DebugLog.assertCondition(false);
                            this.sessions[queue].finishPending();
                            break;
                    }
                    break;
                }
                default: {
                    DebugLog.assertCondition(false);
                    this.sessions[queue].finishPending();
                    break;
                }
            }
            // onFlush runs once this queue has no active records left for the slot, whatever the
            // handler returned.
            if (this.sessions[queue].sumActive(slot) == 0) {
                syncHandler.onFlush();
            }
        }
        else {
            DebugLog.assertCondition(false);
            this.sessions[queue].finishPending();
        }
        // While records remain, the queue stays ready and the event posted above stays queued;
        // otherwise that event is withdrawn.
        if (this.sessions[queue].getCount() != 0) {
            this.sessions[queue].setReady(true);
            return;
        }
        this.events.removeEvents(393217, queue);
    }
    
    protected final void completeSlot(final int queue) {
        // Runs on event 393218 after sendRequest has stored a payload. It expects at least one
        // stored report and asks the queue's sender to send.
        DebugLog.assertCondition(this.reports[queue].getCount() != 0);
        this.monitors[queue].kickSend();
    }
    
    public final void setHandler(final SyncHandler syncHandler, final int slot) {
        // Replaces any handler already set for the slot.
        DebugLog.assertCondition(syncHandler != null);
        DebugLog.assertCondition(isValidSlot(slot));
        this.handlers[slot] = syncHandler;
    }
    
    /**
     * Builds a store for secondaryName, which must be non-null, and registers it with the queue.
     * A rejected store is released. An event is posted only when the queue is not already busy.
     */
    public final void queueEntry(final String secondaryName, final String primaryName, final int queue) {
        DebugLog.assertCondition(secondaryName != null);
        final ItemStore item = new ItemStore();
        item.setSecondaryName(secondaryName);
        item.setPrimaryName(primaryName);
        // parseEntry fills the new store first; the session and then the report store each consume
        // from it, and only then is it offered to sendEntry.
        this.queue.parseEntry(item);
        this.sessions[queue].consumeInto(item);
        this.reports[queue].consumeInto(item);
        if (!this.sessions[queue].sendEntry(item)) {
            item.release();
            return;
        }
        // Posting only when the session was not yet ready avoids queuing a second processing event
        // for the same queue.
        if (!this.sessions[queue].isReady()) {
            this.sessions[queue].setReady(true);
            this.events.postEvent(393217, queue, 0, 0);
        }
    }
    
    public final boolean sendPayload(final Payload payload, final int slot) {
        // Uses mode 0 and both flag nibbles 0, so bit 0 of flagHigh is clear and the
        // persistent-record check in sendRequest is skipped.
        return this.sendRequest(payload, slot, (byte)0, 0, (byte)0);
    }
    
    /**
     * Stores a payload record for the slot in that slot's queue. flagHigh and flagLow are the
     * high and low flag nibbles. Returns false only when the store lacks room. A record that
     * tryAddRecord declines still returns true.
     */
    public final boolean sendRequest(final Payload payload, final int slot, final byte mode, final int flagLow, final byte flagHigh) {
        // The key must be non-null and start with a non-NUL character, and the length must fit in
        // 16 bits.
        DebugLog.assertCondition(payload.key != null);
        DebugLog.assertCondition(payload.key.charAt('\0') != '\0');
        DebugLog.assertCondition(payload.length <= 65535);
        DebugLog.assertCondition(isValidSlot(slot));
        final ItemStore item = new ItemStore();
        final ItemStore.Entry entry = item.new Entry();
        entry.op = 0;
        entry.slot = slot;
        entry.name = payload.key;
        entry.status = payload.status;
        // A length above 32767 is stored as a negative short, for example 40000 as -25536;
        // processRequest restores it with & 0xFFFF.
        entry.length = (short)payload.length;
        entry.mode = mode;
        // Only the low 4 bits of each value survive: flagHigh = 1 with flagLow = 3 gives 0x13.
        entry.flags = ItemStore.packFlags(flagHigh, (byte)flagLow);
        final int queue = DmService.slotTypes[slot];
        DebugLog.assertCondition(RecordStoreBase.isValidMode(queue));
        // Bit 0 of flagHigh marks a persistent payload. tryAddRecord may reject it with a negative
        // result, or return 0, in which case a matching report entry must already exist; both
        // early exits return true without storing anything.
        if ((flagHigh & 0x1) != 0x0) {
            final int tryAddRecord;
            if ((tryAddRecord = this.sessions[queue].tryAddRecord(entry)) < 0) {
                return true;
            }
            if (tryAddRecord == 0 && this.reports[queue].findMatch(entry) < 0) {
                DebugLog.assertCondition(false);
                return true;
            }
        }
        DebugLog.assertCondition(this.reports[queue].getCount() < 3);
        // Not enough room for the payload plus its record header.
        if (payload.length + 49 > this.reports[queue].getFreeSpace()) {
            this.pendingFlush[slot] = true;
            return false;
        }
        final ValueHolder<ItemStore.Entry> valueHolder = new ValueHolder<ItemStore.Entry>(entry);
        this.reports[queue].store(valueHolder, payload.data);
        final ItemStore.Entry value = valueHolder.value;
        // If the report store is already ready, its queued 393218 events are removed before a new
        // one is posted, so the queue does not collect several of them.
        if (this.reports[queue].isReady()) {
            this.events.removeEvents(393218, queue);
        }
        else {
            this.reports[queue].setReady(true);
        }
        this.events.postEvent(393218, queue, 0, 0);
        return true;
    }
    
    /**
     * In-memory copy of the records in item store table 28672, read once at construction; cache
     * index i matches the store's i-th item.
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
            // Makes sure at least two records exist by adding zeroed ones up to a count of two
            // before loading.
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
            // Every record is then read in store index order; a failed read keeps a zeroed record
            // so that the indexes stay aligned.
            for (int itemCount2 = this.store.getItemCount(28672), j = 0; j < itemCount2; ++j) {
                final IntHolder intHolder2 = new IntHolder(-1);
                if (!this.store.indexToId(28672, j, intHolder2)) {
                    DebugLog.assertCondition(false);
                }
                final SlotRecord slotRecord2 = new SlotRecord();
                if (!this.store.readItemById(28672, intHolder2.value, slotRecord2)) {
                    slotRecord2.flags = 0;
                    slotRecord2.value = 0;
                    DebugLog.assertCondition(false);
                }
                this.entries.addElement(slotRecord2);
            }
        }
        
        public int getSlotFlags(final int index) {
            // An index at or past the cache size returns 0.
            if (index >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return 0;
            }
            return this.entries.elementAt(index).flags;
        }
        
        public int getSlotValue(final int index) {
            if (index >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return 0;
            }
            return this.entries.elementAt(index).value;
        }
        
        public boolean isSlotActive(final int index) {
            // Active only when the flags equal exactly 1; other nonzero values do not count.
            return this.getSlotFlags(index) == 1;
        }
        
        /**
         * Updates the cached flags and writes the whole record, with value unchanged, back under
         * the id the store gives for this index. An index at or past the cache size changes
         * nothing.
         */
        public void setSlotFlags(final int index, final int flags) {
            if (index >= this.entries.size()) {
                DebugLog.assertCondition(false);
                return;
            }
            final SlotRecord slotRecord = this.entries.elementAt(index);
            slotRecord.flags = flags;
            final IntHolder intHolder = new IntHolder(-1);
            if (!this.store.indexToId(28672, index, intHolder)) {
                DebugLog.assertCondition(false);
                return;
            }
            if (!this.store.writeItem(28672, intHolder.value, slotRecord, null, null, null)) {
                DebugLog.assertCondition(false);
            }
        }
    }
    
    /**
     * Kept as eight bytes, flags then value, each a big-endian int written by DataOutputStream;
     * write decodes such an array into the fields and read encodes them, so read followed by write
     * gives back the same record.
     */
    protected class SlotRecord extends ByteStream
    {
        public int flags;
        public int value;
        
        @Override
        public void write(final byte[] array) throws IOException {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            // An array shorter than eight bytes makes readInt throw EOFException.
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
    
    /**
     * attach registers it with KeySequence at slot 1, and every command it receives goes to
     * handleResetCommand, whose result tells whether the command matched.
     */
    protected class CommandListener implements CommandHandler
    {
        protected DmService owner;
        
        @Override
        public boolean matches(final String command) {
            return this.owner.handleResetCommand(command);
        }
        
        public final void attach(final DmService owner) {
            this.owner = owner;
            KeySequence.getInstance().setHandler(this, 1);
        }
    }
}
