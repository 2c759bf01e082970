/*
 * Keeps voicemail records (vnotes) in an internal and an external database through one lazily
 * built singleton, and reacts to numbered events from the shared event bus in onEvent. Much of the
 * work is split into small steps that post events back to the same bus: rows of the changes table
 * and rows flagged as deleted are walked one row per event through two shared cursors,
 * non-immediate UI events go through an event and are re-sent as immediate ones, and auto-delete
 * reschedules itself when its time budget runs out. A single VnoteRecord is repositioned by many
 * methods, so any method that moves it changes what later readers of it see. UI events reach the
 * app only after registerAppHandler has opened the service, and safeVnoteId, safeDepth and
 * pendingDeleteId are changed under stateLock.
 */
package mms;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import blocking.BlockedNumbersStore;
import app.config4.ConfigManager;
import app.db.Database;
import app.db.QueryResult;
import app.db.Values;
import device.Clock;
import device.IntHolder;
import app.events.EventListener;
import app.events.EventManager;
import app.events.StartupManager;
import app.events.EventListener2;
import app.config2.FeatureFlags;
import app.config2.Switches;
import app.vnote.files.VnoteFiles;
import app.logging.DebugLog;
import app.logging.LogFileManager;
import app.logging.TimedEvent;
import metrics.VvmAnalytics;
import nuisance.NuisanceResult;
import app.permission.PermissionHelper;
import app.recipients.RecipientInfo;
import remoteconfig.RemoteConfigManager;
import app.mms.ResponseTypes;
import app.smf.SubscriberPrefs;
import app.telephony.ChainedException;
import app.telephony.CounterHolder;
import app.telephony.RandomAccessFileHolder;
import app.telephony.LongHolder;
import app.telephony.NoFileNameIdException;
import app.telephony.StateStore;
import app.vtr.XmlResponseParser;
import app.net.UpgradeManager;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;

import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.vnotes.VnoteTransfer;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.file.CM_File;
import com.google.android.fcm.CM_FirebaseMessagingService;
import com.dallenia.utils.ProvisioningStepTracker;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives bus events through onEvent and takes part in the startup sequence through prepare and
 * execute, both of which end by handing control back to the StartupManager with runNextStep.
 */
public class VoicemailService implements EventListener, BaseColumns, EventListener2 {
    /**
     * Monitor for markVnoteSafe and requestVnoteDelete, which read and write safeDepth,
     * safeVnoteId and pendingDeleteId together; because these fields are static, the lock is
     * static too.
     */
    public static Object stateLock = new Object();

    /**
     * Nesting count of marks on safeVnoteId; each markVnoteSafe with a non-zero id adds one, each
     * call with id 0 removes one, and safeVnoteId is cleared when it reaches zero.
     */
    protected static int safeDepth;
    /**
     * Vnote id that requestVnoteDelete refuses to mark for deletion and that computeFreeableBytes
     * skips when collecting candidates; 0 means no vnote is marked.
     */
    protected static int safeVnoteId;
    /**
     * Last vnote id accepted by requestVnoteDelete; markVnoteSafe fails with error 4 for this id
     * and resets it to 0 when another id is marked.
     */
    protected static int pendingDeleteId;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed service
     * written by another thread.
     */
    private volatile static VoicemailService instance = null;
    private static final Object instanceLock = new Object();

    private Thread workerThread = null;

    /**
     * Shared voicemail lines in list order; the list is mirrored into settings with the count
     * under 20736 and one address and display name per index under 20737 and 20738, and the
     * constructor rebuilds it from those entries when shared lines are enabled.
     */
    protected Vector<RecipientInfo> lines = null;

    /**
     * Allocators of file-name ids, one per database; nextId gives a positive id or -1/-2 when none
     * is left, and a taken id is recorded with markIdUsed so it is not handed out twice.
     */
    protected PrefsStore fileIdsInternal = null;
    protected PrefsStore fileIdsExternal = null;

    /**
     * Cursor over vnotes rows with is_deleted 1 or 2, advanced one row per 3014663 event by
     * processNextBulkDelete; non-null means a delete pass is still running.
     */
    private QueryResult pendingDeleteCursor = null;
    /**
     * Cursor over changes rows with an empty guid; while it is non-null, processNextBulkDelete
     * advances it before the delete cursor, so pending changes are handled ahead of pending
     * deletes.
     */
    private QueryResult pendingChangeCursor = null;

    /**
     * Set by checkBulkOperations before the first changes pass starts, so the pass is started only
     * once per service instance.
     */
    private boolean initialChangesChecked = false;
    /**
     * Set by checkBulkOperations before the first delete pass starts; until both flags are set,
     * each bulk step goes back to checkBulkOperations.
     */
    private boolean initialDeletesChecked = false;
    /**
     * Set when the internal delete pass is still running at the time the external pass is due;
     * processNextBulkDelete starts the external pass once the internal cursor is used up.
     */
    private boolean externalDeletesPending = false;

    /**
     * Elapsed-realtime value taken at the start of construction, used only to log how long
     * construction took.
     */
    long createTime = 0;

    /**
     * MDN read from settings key 0 when the provisioning vnote was queued; onEvent case 60
     * compares the current MDN against it to detect a changed number.
     */
    private String lastMdn = null;
    /**
     * Record id of the provisioning vnote, stored only when createProvisioningVnote runs with
     * crdsEnabled true; -1 until then.
     */
    private int provisionedVnoteId = -1;

    /**
     * Receiver of immediate UI events, set by registerAppHandler together with appOpen.
     */
    private ServiceEventListener appEventHandler;

    public Database database = null;

    /**
     * Opened in the constructor and reopened on demand by getExternalDatabase; rows of special
     * directories (VnoteHelper.isSpecialVnote) are read from and written to this database.
     */
    private Database externalDatabase = null;

    /**
     * Created last in the constructor; updateVoicemailOption forwards option changes to it and
     * execute releases it.
     */
    DmStore notificationHelper = null;

    protected Vector<Object> pendingChanges = null;
    protected Vector<Object> pendingDeletes = null;

    protected final String sourceTypeKey = "sourceType";
    protected final String itemIdKey = "itemId";
    protected final String nameKey = "name";
    protected final String typeKey = "type";
    protected final String myFeaturesKey = "myFeatures";
    protected final String availableFeaturesKey = "availableFeatures";
    JSONArray myFeaturesArray = null;
    JSONArray availableFeaturesArray = null;

    /**
     * Single record object shared by all methods: moveVnote and loadVnote reposition it, and
     * getters such as getRecordId, getStatusFlags and getFileSize then report the vnote it was
     * last moved to.
     */
    protected VnoteRecord vnoteStore;
    protected MmsTransactionHandler outboxController;
    /**
     * Reused on every getDeleteCandidates call, which clears it first, so the Vector it returns is
     * overwritten by the next call.
     */
    protected CandidateList deleteCandidates;
    protected NoopState placeholderState;
    SyncManager syncManager;
    protected StateStore settings;
    protected EventManager eventBus;
    protected CM_File fileStore;
    /**
     * True once registerAppHandler has accepted a listener; nothing shown sets it back to false,
     * and sendUiEventWithData drops every event while it is false.
     */
    protected boolean appOpen;

    /**
     * Startup sequencer; the service fills slot 4 and calls runNextStep from prepare and execute
     * to let the sequence continue.
     */
    StartupManager jobScheduler;

    /**
     * Space reserve derived in the constructor; with the defaults, 5,120,000 - 4,300,800 gives
     * 819,200 bytes.
     */
    protected int minFreeBytes;
    /**
     * minFreeBytes plus the cushion from setting 12804; with the defaults, 819,200 + 500,000 gives
     * 1,319,200 bytes.
     */
    protected int minFreeBytesWithCushion;

    private VoicemailService() {
        // Taken first so the elapsed time logged at the end of construction covers database
        // opening and listener registration.
        createTime = Clock.getElapsedRealtime();
        DebugLog.logInfo(28, "VnotesService Creation Time = " + createTime);

        // The database context is set up before either database is opened below.
        Database.initContext();

        // The fields start out null, so both databases are opened here: index 0 is the internal
        // database and index 1 the external one.
        if (null == database) {
            database = VnotesDbUtils.getDb(0);
        }

        if (null == externalDatabase) {
            externalDatabase = VnotesDbUtils.getDb(1);
        }
        vnoteStore = new VnoteRecord();

        outboxController = new MmsTransactionHandler();

        this.deleteCandidates = new CandidateList();

        // Each id allocator is bound to its own database, so internal and external file names are
        // numbered separately.
        this.fileIdsInternal = new PrefsStore(this.database);
        this.fileIdsExternal = new PrefsStore(this.externalDatabase);

        placeholderState = new NoopState();
        lines = new Vector<RecipientInfo>();

        // syncManager stays null when the feature flag is off, and getSyncManager then returns
        // null.
        if (FeatureFlags.anyFeature) {
            syncManager = new SyncManager();
        }

        settings = ConfigManager.getInstance();
        eventBus = EventManager.getInstance();
        fileStore = CM_File.getInstance();

        // From here on, events posted to the bus under this registration reach onEvent.
        eventBus.registerListener(3014656, this);

        appOpen = false;

        if (FeatureFlags.anyFeature) {
            syncManager.start();
        }

        // The outbox controller is told whether directory 1 holds no vnotes; countVnotesInDir
        // returns 0 on any error, so a failed count also reads as empty.
        outboxController.startUp(isFolderOneEmpty());

        jobScheduler = StartupManager.getInstance();
        // Puts this service into startup slot 4; the sequencer then calls prepare and execute.
        jobScheduler.setSlot(this, 4);

        if (VnoteManager.sharedLinesEnabled) {
            int count = settings.getInt(20736, 0, 0);
            DebugLog.logInfo(28, "Number of shared lines = " + count);

            // Rebuilds the lines list from the settings entries written by addVoicemailLine and
            // insertVoicemailLine, index by index, in the stored order.
            for (int i = 0; i < count; i++) {
                String address = settings.getStringOr(20737, i, null);
                String displayName = settings.getStringOr(20738, i, null);

                lines.add(new RecipientInfo(address, displayName));

                DebugLog.logInfo(28, "Line address = " + address + " with name = " + displayName
                        + " added.");
            }
        }

        // welcome vnote still pending
        if (settings.getInt(12800, 0, 1) == 1) {
            // The welcome vnote is built later in onEvent case 3014657 rather than inside the
            // constructor; handleWelcomeRequest checks setting 12800 again before building it.
            eventBus.postEvent(3014657, null, 0, 0);
        }

        // Settings 12805 and 12804 feed the free-space thresholds used by
        // getFreeSpaceAfterCushion.
        int freeSpaceBytes = settings.getInt(12805, 0, 4300800);
        int cushionBytes = settings.getInt(12804, 0, 500000);

        // A value of setting 12805 above 5,120,000 makes minFreeBytes negative, and
        // getFreeSpaceAfterCushion then reports more than the actual free space.
        this.minFreeBytes = 5120000 - freeSpaceBytes;
        this.minFreeBytesWithCushion = minFreeBytes + cushionBytes;

        long createTime2 = Clock.getElapsedRealtime();
        long elapsedTime = createTime2 - createTime;
        DebugLog.logInfo(28, "VnotesService Creation Time = " + createTime + " Current Time = "
                + createTime2 + " Elapsed Time = " + elapsedTime);

        // Posts 3014664, whose handler calls checkBulkOperations and starts the first changes
        // pass.
        eventBus.postEvent(3014664, null, 0, 0);

        notificationHelper = new DmStore();
    }

    /**
     * Returns false for null or empty input; only the part before the domain is matched, so any
     * domain after that prefix counts.
     */
    private boolean isExpiryNotice(String email) {

        return !TextUtils.isEmpty(email) && email.startsWith("vtt_expiry_notice@");
    }

    /**
     * The error written by countVnotesInDir is not checked, so a failed count also returns true.
     */
    private boolean isFolderOneEmpty() {
        IntHolder err = new IntHolder();
        return 0 == countVnotesInDir(1, err);
    }

    /**
     * One step of the changes pass: handles the next row, or, when none is left, closes the cursor
     * and posts another step if a delete pass is still open.
     */
    private void processNextBulkChange() {

        if (null == pendingChangeCursor) {
            DebugLog.logInfo(28, "ProcessBulkChangesNextVnote No more Changes");
            return;
        }

        // Columns are read by position in the order of query_columns in startBulkChanges;
        // reordering that array changes what each argument receives.
        if (pendingChangeCursor.moveToNext()) {
            internalProcessChanges(pendingChangeCursor.getInt(0), // Record Id
                    pendingChangeCursor.getString(1), // Operation
                    pendingChangeCursor.getInt(2), // Vnote Id
                    pendingChangeCursor.getInt(3), // Old Dir Id
                    pendingChangeCursor.getInt(4), // Old Status
                    pendingChangeCursor.getInt(5), // New Dir Id
                    pendingChangeCursor.getInt(6), // New Status
                    pendingChangeCursor.getString(7), // GUID
                    pendingChangeCursor.getInt(8), // Old Rate
                    pendingChangeCursor.getInt(9)); // New Rate
        } else {
            DebugLog.logInfo(28, "ProcessBulkChangesNextVnote No more Changes");
            pendingChangeCursor.close();
            pendingChangeCursor = null;
            // Without this post the delete pass would stop, because only a 3014663 event advances
            // pendingDeleteCursor.
            if (null != pendingDeleteCursor) {
                postDeleteProcessing();
            }
        }
    }

    /**
     * Handler of event 3014663 and driver of both bulk passes; the initial checks come first, then
     * the remaining change rows, then the remaining delete rows, and the external delete pass
     * last.
     */
    private void processNextBulkDelete() {
        // Until both initial passes have been started, each step goes back to checkBulkOperations,
        // which starts the next pass; this is how the delete pass begins after the first change
        // row has been handled.
        if (!initialChangesChecked || !initialDeletesChecked) {
            checkBulkOperations();
            return;
        }

        // Changes take priority; a delete row is taken only after pendingChangeCursor has been
        // closed and cleared.
        if (null != pendingChangeCursor) {
            processNextBulkChange();
            return;
        }

        if (null == pendingDeleteCursor) {
            DebugLog.logInfo(28, "ProcessDeleteNextVnote No more Vnotes to Delete");
            return;
        }

        if (pendingDeleteCursor.moveToNext()) {
            // Record id 0 keeps processDeleteChange from touching the changes table, and notifyUi
            // false sends no per-row UI event during the bulk pass.
            processDeleteContent(0, pendingDeleteCursor.getInt(0), // Vnote Id
                    pendingDeleteCursor.getInt(1), // Old Dir Id
                    pendingDeleteCursor.getInt(2), // Old Status
                    pendingDeleteCursor.getInt(3), false); // isDeleted
        } else {
            DebugLog.logInfo(28, "ProcessDeleteNextVnote No more Vnotes to Delete");
            pendingDeleteCursor.close();
            pendingDeleteCursor = null;
            // The flag is cleared before the external pass starts, so that pass runs once per
            // checkBulkOperations delete phase.
            if (externalDeletesPending) {
                externalDeletesPending = false;
                processBulkDeletes(true);
            }
        }
    }

    /**
     * Starts the changes pass by opening pendingChangeCursor and handling its first row; the rest
     * are handled one per 3014663 event.
     */
    private void startBulkChanges() {
        String query_columns[] = {
                "_id",// 0 Record Id
                "operation",// 1 operation
                "record_id",// 2 Vnote Id
                "old_dir_id",// 3 Old Dir Id
                "old_status",// 4 Old Status
                "new_dir_id",// 5 New Dir Id
                "new_status",// 6 New Status
                "guid",// 7 GUID
                "old_rate",// 8
                "new_rate"// 9
        };
        // Only rows with no guid are taken into the pass; rows carrying a guid stay in the table.
        String where = "guid IS NULL OR guid=''";

        // Closes any cursor left from an earlier pass so it is not leaked when the field is
        // overwritten.
        if (null != pendingChangeCursor) {
            pendingChangeCursor.close();
            pendingChangeCursor = null;
        }

        pendingChangeCursor = VnotesDbUtils.query(database, "changes",
                query_columns, where, null);
        if (null == pendingChangeCursor) {
            // Even with nothing to do, a step is posted so processNextBulkDelete moves on to
            // checkBulkOperations and the delete phase.
            postDeleteProcessing();
            DebugLog.logInfo(28, "ProcessChangesContentBulk No Changes to Process");
            return;
        }

        // An empty result is closed and cleared at once, so the non-null cursor test elsewhere
        // still means rows remain.
        if (pendingChangeCursor.getCount() == 0) {
            pendingChangeCursor.close();
            pendingChangeCursor = null;
            postDeleteProcessing();
            DebugLog.logInfo(28, "ProcessChangesContentBulk No Changes to Process");
            return;
        }
        DebugLog.logInfo(28, "ProcessChangesContentBulk with Count = " +
                pendingChangeCursor.getCount());

        if (pendingChangeCursor.moveToFirst()) {
            internalProcessChanges(pendingChangeCursor.getInt(0), // Record Id
                    pendingChangeCursor.getString(1), // Operation
                    pendingChangeCursor.getInt(2), // Vnote Id
                    pendingChangeCursor.getInt(3), // Old Dir Id
                    pendingChangeCursor.getInt(4), // Old Status
                    pendingChangeCursor.getInt(5), // New Dir Id
                    pendingChangeCursor.getInt(6), // New Status
                    pendingChangeCursor.getString(7), // GUID
                    pendingChangeCursor.getInt(8), // Old Rate
                    pendingChangeCursor.getInt(9));// New Rate
        } else {
            pendingChangeCursor.close();
            pendingChangeCursor = null;
        }
    }

    /**
     * Starts a delete pass over one database, replacing any open delete cursor, and handles its
     * first row at once.
     */
    private void processBulkDeletes(boolean isExternalDB) {
        String query_columns[] = {
                "_id", "dir_id", "status", "is_deleted"
        };
        // is_deleted 1 rows are usually kept with a deleted mark and 2 rows are removed;
        // processDeleteChange makes that choice from the value read here.
        String where = "is_deleted = 1 OR is_deleted = 2";

        if (null != pendingDeleteCursor) {
            pendingDeleteCursor.close();
            pendingDeleteCursor = null;
        }

        Database db = database;

        // The external pass reads from the external database; processDeleteChange still picks its
        // own database from the row's dir_id.
        if (isExternalDB) {
            db = getExternalDatabase();
        }

        pendingDeleteCursor = VnotesDbUtils.query(db, "vnotes",
                query_columns, where, null);
        if (null == pendingDeleteCursor) {
            DebugLog.logInfo(28, "ProcessDeleteContentBulk No Vnotes to Delete");
            // If the delete query fails while a changes pass is open, a step is posted so the
            // changes pass keeps going.
            if (null != pendingChangeCursor) {
                postDeleteProcessing();
            }
            return;
        }

        DebugLog.logInfo(28, "ProcessDeleteContentBulk with Count = " +
                pendingDeleteCursor.getCount() + " isExternalDB=" + isExternalDB);

        if (pendingDeleteCursor.moveToFirst()) {
            processDeleteContent(0, pendingDeleteCursor.getInt(0), // Vnote Id
                    pendingDeleteCursor.getInt(1), // Old Dir Id
                    pendingDeleteCursor.getInt(2), // Old Status
                    pendingDeleteCursor.getInt(3), false);// isDeleted
        } else {
            pendingDeleteCursor.close();
            pendingDeleteCursor = null;
            if (null != pendingChangeCursor) {
                postDeleteProcessing();
            }
        }
    }

    /**
     * Deletes or marks one vnote, syncs the deletion with the server when needed, clears outbox
     * state for directory 1, removes the changes row and optionally tells the UI.
     */
    private void processDeleteChange(long recordId, int vnoteId, int oldDirId, int oldStatus,
            int newDirId, int newStatus, int deletedFlag, boolean notifyUi) {
        DebugLog.logInfo(28, "ProcessDeleteContentChange + RecId = " + recordId + " " +
                "VonoteId = " + vnoteId + " OldDirId = " + oldDirId + " OldStatus = " + oldStatus);
        DebugLog.logInfo(28, "ProcessDeleteContentChange + NewDirId = " + newDirId + " " +
                "NewStatus = " + newStatus + " deletedFlag = " + deletedFlag + " notifyUI = " +
                notifyUi);

        Database db = database;
        // Rows of special directories are written to the external database, so the update and
        // delete below go there.
        if (VnoteHelper.isSpecialVnote(oldDirId)) {
            db = getExternalDatabase();
        }

        boolean syncWithServer;
        boolean deleteRecord;
        // Rows outside directories 3, 6, 7 and the special ones are removed outright without a
        // server sync.
        if (oldDirId != 6 && oldDirId != 3 && oldDirId != 7 &&
                !VnoteHelper.isSpecialVnote(oldDirId)) {
            syncWithServer = false;
            deleteRecord = true;
        } else {
            boolean update;
            boolean sync;
            // Worked case for directory 3 with deletedFlag 1: the row is kept and updated with
            // sync true; with deletedFlag 2 the row is removed, and updated first only if its
            // deleted bit still has to be set.
            if (deletedFlag != 2) {
                deleteRecord = false;
                update = true;
                sync = true;
            } else {
                update = false;
                sync = false;
                deleteRecord = true;
            }

            // mark as locally deleted
            if ((oldStatus & 0x200000) != 0x200000) {
                oldStatus |= 0x200000;
                update = true;
                syncWithServer = true;
            } else {
                syncWithServer = false;
            }

            // For inbox and special directories bit 0x8000 is also cleared; 0x208400 becomes
            // 0x200400.
            if (oldDirId == 3 || VnoteHelper.isSpecialVnote(oldDirId)) {
                oldStatus &= ~0x8000;
                update = true;
            }

            if (update) {
                VnotesDbUtils.updateDeletedItem(db, vnoteId, sync, oldStatus);
            }
        }

        // A vnote in directory 1 is handed to the outbox controller before it goes away.
        if (isDirOne(oldDirId)) {
            outboxController.prepareOutboxSend(vnoteId, true);
        }

        // Continues the bulk walk if either pass is open; the next step is queued while the rest
        // of this method finishes.
        if (null != pendingChangeCursor || null != pendingDeleteCursor) {
            postDeleteProcessing();
        }

        // Only true when a real target directory is given; the bulk delete path passes newDirId 0,
        // so there the server sync is never skipped by this test.
        boolean copyingToOrFromSpecialFolder = newDirId != 0 &&
                ((VnoteHelper.isInternalDir(oldDirId) && VnoteHelper.isSpecialVnote(newDirId)) ||
                (VnoteHelper.isInternalDir(newDirId) && VnoteHelper.isSpecialVnote(oldDirId)));

        // do not sync with the server when copying to or from one of the special folders
        if (syncWithServer && !copyingToOrFromSpecialFolder) {
            int newDir = oldDirId;

            // For the server, a vnote in a special directory is reported as being in directory 5.
            if (VnoteHelper.isSpecialVnote(oldDirId)) {
                newDir = 5;
            }

            DebugLog.logDebug(28, "ProcessDeleteContentChange: syncing delete " +
                      "status with server for vnote " + vnoteId);

            getSyncManager().syncDeleteStatus(vnoteId, newDir);
        }

        if (deleteRecord) {
            VnotesDbUtils.deleteVnoteRecord(db, vnoteId);
        } else if (!isVnoteEnabled()) {
            postVnoteSync();
        }

        // Bulk delete rows pass 0 here because they come from the vnotes table, not from the
        // changes table.
        if (recordId > 0) {
            VnotesDbUtils.deleteChangesRecord(db, recordId);
        }

        // Immediate event 101 with the old directory and vnote id; only direct callers ask for it,
        // and the bulk pass never does.
        if (notifyUi) {
            sendUiEventFlagged(101, oldDirId, vnoteId, true);
        }
    }

    /**
     * Delete entry point with no target directory or status, so copyingToOrFromSpecialFolder in
     * processDeleteChange is false.
     */
    private void processDeleteContent(long recordId, int vnoteId, int oldDirId, int oldStatus,
            int deletedFlag, boolean notifyUi) {
        processDeleteChange(recordId, vnoteId, oldDirId, oldStatus,
                0, 0,
                deletedFlag, notifyUi);
    }

    /**
     * An insert needs no work beyond removing its changes row; dirId and status are only logged.
     */
    private void processInsertChange(long recordId, int vnoteId, int dirId, int status) {
        DebugLog.logInfo(28, "ProcessInsertContentChange + RecId = " + recordId + " " +
                "VnoteId = " + vnoteId + " DirId = " + dirId + " Status = " + status);

        VnotesDbUtils.deleteChangesRecord(database, recordId);
        // Outside a bulk pass nothing more happens; inside one, the next step is posted.
        if ((null == pendingChangeCursor) && (null == pendingDeleteCursor)) {
            return;
        }

        postDeleteProcessing();
    }

    /**
     * Looks for an inbox voicemail whose transcription has arrived, stores the
     * transcription text and notifies the UI.
     */
    private void updateTranscribedVnote() {
        int i;
        int vnoteIdToUpdate = -1;
        XmlResponseParser.Transcription block;
        XmlResponseParser.XmlResponse response;
        XmlResponseParser.TranscriptionMessage message;
        QueryResult cursor = null;
        QueryResult cursor2 = null;
        String queryColumns[] = {
                "_id", "dir_id", "status", "guid", "out_timestamp", "txt_summary"
        };
        String queryFilenameColumns[] = {"filename_only"};
        // Inbox rows (dir_id 3) whose out_timestamp is still 0 are the only ones examined.
        String where = "dir_id = 3 AND out_timestamp = 0 ";
        IntHolder err = new IntHolder();

        cursor = VnotesDbUtils.query(database, "vnotes", queryColumns, where, null);

        if (null == cursor) {
            return;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // Picks the first row that has status bit 0x400, no guid and a non-blank txt_summary; only
        // one vnote is updated per call.
        for (i = 0; i < cursor.getCount(); ++i) {
            int vnoteStatus = cursor.getInt(2);
            String guidString = cursor.getString(3);
            String text = cursor.getString(5);
            if (0 != (vnoteStatus & 0x400L) &&
                    StringUtil.isBlank(guidString) && (! StringUtil.isBlank(text))) {
                vnoteIdToUpdate = cursor.getInt(0);
                break;
            }
            cursor.moveToNext();
        }

        if (vnoteIdToUpdate < 0) {
            return;
        }

        // file_type 2 rows of vnotes_mime hold the transcription file; only the first such row is
        // used.
        String queryWhere = "record_id=" + vnoteIdToUpdate + " AND file_type=2";
        cursor2 = VnotesDbUtils.query(database, "vnotes_mime",
                queryFilenameColumns, queryWhere, null);
        if (null == cursor2) {
            return;
        }
        String transcriptionFileName = null;
        if (cursor2.moveToFirst()) {
            transcriptionFileName = cursor2.getString(0);
        }
        cursor2.close();

        if (null == transcriptionFileName) {
            return;
        }

        // The file named by the mime row is handed to CM_File before it is parsed.
        CM_File.getInstance().createWelcomeText(transcriptionFileName);
        response = XmlResponseParser.parseFile(transcriptionFileName);
        vnoteStore.parseTranscript(response);
        block = XmlResponseParser.firstBlock(response);
        if (null != block) {
            // Among the messages of the first transcription block, the one with the highest
            // confidence supplies the text; with no block the stored text becomes null.
            message = XmlResponseParser.selectHighestConfidence(block.messages);
        } else {
            message = null;
        }
        String transcriptionText = (null != message) ? message.text : null;

        Values values = new Values();
        values.putString("sender_name", app.permission.WorkMessageHandler.getInstance().getWelcomeSenderName());
        values.putString("txt_summary", transcriptionText);

        where = "_id=" + vnoteIdToUpdate;
        // Overwrites both sender_name and txt_summary of the chosen row in the internal database.
        VnotesDbUtils.updateVnotes(database, true, "vnotes",
                vnoteIdToUpdate, values, where);

        // Re-reads the updated vnote through vnoteStore, which also repositions the shared record
        // on it.
        MessageEntry messageEntry = createVnoteEntry(vnoteIdToUpdate, 3, err);

        if (err.value != 0) {
            return;
        }

        // Event 111 is sent with directory 3 and the vnote id and goes through the bus, so it is
        // delivered only while the app is open.
        sendUiEventWithData(111, 3L, vnoteIdToUpdate, messageEntry, false);
    }

    /**
     * Returns null when the database is unset, the query fails or the vnote has no mime row; with
     * several mime rows only the first row's values are returned.
     */
    private VnoteMime getVnoteMime(int vnoteId) {
        if (null == this.database) {
            DebugLog.logError(28, "VNOTES - Content Resolver Not Set!");
            return null;
        }

        QueryResult cursor = null;
        String query_columns[] = {
                "record_id", "file_type", "filename_only", "file_size", "duration",
                "transcribe_rate", "mime_guid"
        };
        String where = "record_id=" + vnoteId;
        cursor = VnotesDbUtils.query(this.database, "vnotes_mime", query_columns, where, null);

        if (null == cursor) {
            return null;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // Only five of the seven queried columns are copied into the result.
        cursor.moveToFirst();

        VnoteMime mime = new VnoteMime();
        mime.recordId = cursor.getInt(0);
        mime.fileType = cursor.getInt(1);
        mime.fileName = cursor.getString(2);
        mime.fileSize = cursor.getInt(3);
        mime.duration = cursor.getInt(4);

        cursor.close();

        return mime;
    }

    /**
     * Checks five device settings needed for provisioning; a blank value makes the result false.
     */
    private boolean checkDeviceParams() {
        boolean allFineFlag = true;
        String temp;

        temp = settings.getStringOr(0, 0, null);
        // Setting 0 must pass ContactValidator; the same key is later stored in lastMdn after
        // provisioning.
        if (!ContactValidator.isContactAddress(temp)) {
            DebugLog.logWarn(28,
                    "checkDeviceParams: mdn is not valid on auto-provisioning!");
            allFineFlag = false;
        }

        // The first four checks only log and go on, so every missing value is reported in one
        // call; e.g. blank naiPrefix and esn give two warnings and false.
        temp = settings.getStringOr(4, 1, "");
        if (StringUtil.isBlank(temp)) {
            DebugLog.logWarn(28,
                    "checkDeviceParams: naiPrefix is empty on auto-provisioning!");
            allFineFlag = false;
        }

        temp = settings.getStringOr(6, 1, "");
        if (StringUtil.isBlank(temp)) {
            DebugLog.logWarn(28,
                    "checkDeviceParams: naiDomain is empty on auto-provisioning!");
            allFineFlag = false;
        }

        temp = settings.getStringOr(14, 0, "");
        if (StringUtil.isBlank(temp)) {
            DebugLog.logWarn(28,
                    "checkDeviceParams: esn is empty on auto-provisioning!");
            allFineFlag = false;
        }

        // The fifth check returns at once instead of recording the failure.
        temp = settings.getStringOr(14393, 0, "");
        if (StringUtil.isBlank(temp)) {
            DebugLog.logWarn(28,
                    "checkDeviceParams: extSubId is empty on auto-provisioning!");
            return false;
        }

        return allFineFlag;
    }

    /**
     * Returns the is_deleted field of a vnote, 0 if it cannot be read.
     */
    private int getVnoteIsDeleted(int vnoteId, int dirId) {
        QueryResult cursor = null;
        int isDeleted = 0;

        String query_columns[] = {
                "_id",
                "is_deleted"
        };
        String where = "_id = " + vnoteId;

        Database db = database;

        if (VnoteHelper.isSpecialVnote(dirId)) {
            db = getExternalDatabase();
        }

        cursor = VnotesDbUtils.query(db, "vnotes", query_columns,
                                      where, null);

        if (null == cursor) {
            DebugLog.logError(28, "Vnotes Content Provider Cursor Error");
            // A failed query is also logged as a directory-count result with error code 29.
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(0, 29));
        } else {
            if (cursor.moveToFirst()) {
                isDeleted = cursor.getInt(1);
            }
            cursor.close();
        }

        return (isDeleted);
    }

    /**
     * Lazy singleton with double-checked locking; the constructor runs once and registers the
     * instance on the event bus.
     */
    public static VoicemailService getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new VoicemailService();
                }
            }
        }
        return instance;
    }

    /**
     * Processes one row of the changes table: insert, update or delete.
     */
    private void internalProcessChanges(long recordId, String operation, int vnoteId, int oldDirId,
            int oldStatus, int newDirId, int newStatus, String guid, int oldRate, int newRate) {
        DebugLog.logInfo(28, "InternalProcessChanges " + operation + " " +
                "RecId = " + recordId + " VonoteId = " + vnoteId + " OldDirId = " + oldDirId +
                " OldStatus = " + oldStatus);
        DebugLog.logInfo(28, "InternalProcessChanges " + operation + " NewDirId " +
                "= " + newDirId + " NewStatus = " + newStatus);

        // Exceptions from any handler, including the NullPointerException from a null operation,
        // are logged here so they do not reach the event bus.
        try {
            if (operation.equals("insert")) {
                processInsertChange(recordId, vnoteId, newDirId, newStatus);
            } else if (operation.equals("update")) {
                processUpdateChange(recordId, vnoteId, oldDirId, oldStatus,
                                    newDirId, newStatus, guid, oldRate, newRate);
            } else if (operation.equals("delete")) {
                // Both delete operations read is_deleted first, because processDeleteChange keeps
                // the row for values other than 2 and removes it for 2.
                int isDeleted = getVnoteIsDeleted(vnoteId, oldDirId);
                processDeleteChange(recordId, vnoteId, oldDirId, oldStatus,
                                    newDirId, newStatus, isDeleted, false);
            }
            else if (operation.equals("delete_bulk")) {
                // A bulk delete row replaces any open delete cursor with a new internal delete
                // pass.
                processBulkDeletes(false);
            }
            else if (operation.equals("delete_moved")) {
                int isDeleted = getVnoteIsDeleted(vnoteId, oldDirId);
                processDeleteChange(recordId, vnoteId, oldDirId, oldStatus,
                                    newDirId, newStatus, isDeleted, false);
            } else {
                DebugLog.logError(28, "Invalid Vnotes Change Operation " +
                        operation);
            }
        } catch (Exception e) {
            DebugLog.logError(28, "VnoteService ProcessChanges - Delete Exception " +
                              "%s", e.toString());
        }
    }

    /**
     * Directory 1 is the one handed to outboxController everywhere in this class; overriding this
     * changes every outbox decision.
     */
    protected boolean isDirOne(int dirId) {
        return dirId == 1;
    }


    public Vector<RecipientInfo> getLines() {
        return this.lines;
    }

    /**
     * Directories 0 to 7 and 100 or more are accepted; 8 and 99 are rejected, as is any negative
     * id.
     */
    protected boolean isValidDir(int dirId) {
        return ((dirId >= 0) && (dirId < 8)) || (dirId >= 100);
    }

    /**
     * Passes the response and recipient to the outbox controller, or does nothing while it is
     * null.
     */
    public void updateOutboxEntry(ResponseTypes.ResponseListWrapper response, String address,
            boolean isSpeedDial) {
        MmsTransactionHandler controller = this.outboxController;
        if (controller != null) {
            controller.rememberRecipient(response, address, isSpeedDial);
        }
    }

    /**
     * Reads a server parameter XML file into memory and lets ServerParamParser add each number
     * found inside a Handset element as a voicemail line.
     */
    public void parseServerParamFile(String fileName) {
        if (fileName == null) {
            return;
        }

        // The whole file is read into one array sized from the file length cast to int.
        int fileSize = (int) VnoteFiles.getFileSize(fileName);

        byte[] voiceText = new byte[fileSize];

        CM_File cmFile = CM_File.getInstance();
        RandomAccessFileHolder fd = new RandomAccessFileHolder();
        CounterHolder bytesRead = new CounterHolder();

        bytesRead.count = fileSize;
        // On an open or read error the method logs and returns without parsing.
        int err = cmFile.open(fileName, fd);
        if (0 != err) {
            DebugLog.logError(28, "can not open file " + fileName);
            return;
        }

        err = cmFile.readAll(fd, voiceText, bytesRead);
        if (0 != err) {
            DebugLog.logError(28, "Error read file " + fileName);
            return;
        }

        cmFile.close(fd);

        // Parsing runs on the whole buffer; an empty file is rejected inside parseXml.
        ServerParamParser configParser = new ServerParamParser();
        configParser.parseXml(voiceText, fileSize);
    }

    /**
     * Handled in onEvent case 3014666, which calls autoProvision on the bus's turn.
     */
    public void postAutoProvision() {
        eventBus.postEvent(3014666, null, 0, 0);
    }

    /**
     * The posted record carries nothing the handler reads; event 3014663 only makes
     * processNextBulkDelete take the next bulk step.
     */
    public void postDeleteProcessing() {
        VnotesDbUtils.ChangeRecord data = new VnotesDbUtils.ChangeRecord();

        eventBus.postEvent(3014663, data, 0, 0);
    }

    /**
     * Packs one change into a ChangeRecord and posts 3014661; onEvent hands its fields to
     * internalProcessChanges.
     */
    public void postChange(long recordId, String guid, int dirId, int status, int fileType,
            int duration, int transcribeRate) {
        VnotesDbUtils.ChangeRecord data = new VnotesDbUtils.ChangeRecord();

        data.id = recordId;
        data.guid = guid;
        data.newDirId = dirId;
        data.newStatus = status;
        data.fileType = fileType;
        data.duration = duration;
        data.newRate = transcribeRate;

        eventBus.postEvent(3014661, data, 0, 0);
    }

    /**
     * Packs a content change with name, delete flag and type into a ChangeRecord posted under
     * 3014665.
     */
    public void postContentChange(long recordId, String guid, int dirId, String name,
                                  int isDelete, int vnoteType) {
        VnotesDbUtils.ChangeRecord data = new VnotesDbUtils.ChangeRecord();
        data.id = recordId;
        data.guid = guid;
        data.newDirId = dirId;
        data.name = name;
        data.isDeleted = isDelete;
        data.vnoteType = vnoteType;

        eventBus.postEvent(3014665, data, 0, 0);
    }

    public void updateVoicemailOption(String option, boolean state) {
        this.notificationHelper.updateOption(option, state);
    }

    /**
     * Handles an update row of the changes table; reports the first read of an inbox vnote.
     */
    protected void processUpdateChange(long recordId, int vnoteId, int oldDirId, int oldStatus,
            int newDirId, int newStatus, String guid, int oldRate, int newRate) {
        DebugLog.logInfo(28, "ProcessUpdateContentChange + RecId = " + recordId +
                " " + "VonoteId = " + vnoteId + " OldDirId = " + oldDirId + " OldStatus = " +
                oldStatus + " NewDir = " + newDirId + " NewStatus = " + newStatus);

        VnotesDbUtils.deleteChangesRecord(database, recordId);

        // Any update that lands in directory 1 asks the outbox to send, even if the status checks
        // below stop the method.
        if (isDirOne(newDirId)) {
            DebugLog.logInfo(28, "ProcessUpdateContentChange Trigger OutBox");
            postVnoteToOutbox();
        }

        // Stops when the new status adds no bit missing from the old one; e.g. old 0x6, new 0x2
        // stops, while old 0x400, new 0x402 goes on.
        if (newStatus == -1 || (newStatus == (newStatus & oldStatus))) {
            return;
        }

        if (oldDirId != 3) {
            return;
        }

        // became read
        if ((newStatus & 2L) != 2L) {
            return;
        }

        // The read bit must be newly set, so a vnote that was already read is not reported again.
        if ((2L & oldStatus) != 0) {
            return;
        }

        // Vnotes marked with 0x200000 or 0x100000 are not reported as read.
        if ((newStatus & 0x200000L) == 0x200000L) {
            return;
        }

        if ((newStatus & 0x100000L) == 0x100000L) {
            return;
        }

        IntHolder err = new IntHolder(0);
        // Moves the shared vnoteStore onto this vnote; its fourth timestamp is then sent as the
        // read time.
        vnoteStore.loadVnote(vnoteId, err);
        if (err.value != 0) {
            DebugLog.logError(28, " VNS err in act");
            return;
        }

        long timeStamp = vnoteStore.getTimestamps()[3];

        // This path is the only one in this method that continues the bulk walk, and it comes
        // after the early returns above.
        if (null != pendingChangeCursor || null != pendingDeleteCursor) {
            postDeleteProcessing();
        }

        if (FeatureFlags.anyFeature) {
            DebugLog.logInfo(28, "ProcessUpdateContentChange Dm.Set " +
                      "ReadTimeStamp");
            // The read time is cast to int before syncing; the vnote id and directory 3 go with
            // it.
            getSyncManager().syncReadStatus(3,
                    vnoteId, oldDirId, (int) timeStamp);
        } else {
            DebugLog.logInfo(28, "ProcessUpdateContentChange " +
                    "VnotesFirstOpened");
            // Without the sync feature the read is reported by posting 3014659, which reaches
            // outboxController.onRetrieveStatus.
            postOutboxPush( vnoteId );
        }
    }

    /**
     * Writes the provisioning text into a new vnote file and adds it to the outbox.
     */
    protected int createProvisioningVnote(boolean crdsEnabled, int dirId) {
        IntHolder errorHolder = new IntHolder();
        int fileSize;
        String name;
        FileOutputStream writeDataFileOutputStream;
        MessageEntry msg = null;

        // The provisioning text is encoded with the platform's default charset, and fileSize is
        // the byte count.
        byte[] uroboros = app.permission.WorkMessageHandler.getInstance().getProvisioningText().getBytes();

        fileSize = uroboros.length;
        try {
            // The file name is built from record id 1; if no id is left the name becomes empty and
            // the writes below fail and are only printed.
            name = getNextInternalFileName(1L, errorHolder);
        } catch (ChainedException e) {
            e.printStackTrace();
            name = "";
        }


        try {
            writeDataFileOutputStream = VnoteFiles.openVnoteFileOutput(name);

            writeDataFileOutputStream.write(uroboros);
            writeDataFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        msg = new MessageEntry();
        msg.setFileSize(fileSize);
        msg.setFileName(name);
        msg.setFolderId(1);
        msg.setFileType(1L);
        // Status flags come from statusForDir with the dirId argument, while the folder stays 1;
        // autoProvision passes 48.
        msg.setStatusFlags(msg.statusForDir(dirId));

        if (crdsEnabled == true) {
            msg.setRecipientEmails("activate@vendor.example");
        } else {
            msg.setRecipientEmails("activate@carrier.example");
        }

        DebugLog.logDebug(28, "m_Vnote.Create for provisioning");
        // createFromEntry stores the vnote in directory 1 and fills in the entry's record id used
        // below.
        vnoteStore.createFromEntry(1, msg, errorHolder);

        if (0 != errorHolder.value) {
            DebugLog.logError(28, "VNS err creating prov vn %d", errorHolder.value);
            return errorHolder.value;
        }
        if (crdsEnabled) {
            provisionedVnoteId = msg.getRecordId();
        }
        // Event 100 tells the UI about the new outbox vnote and is delivered through the bus.
        sendUiEventWithData(100, 1L,
                vnoteStore.getRecordId(), msg, false);

        return 0;
    }

    /**
     * Non-immediate UI event without data.
     */
    public void sendUiEvent(int nEvent, long param1, long param2) {
        sendUiEventWithData(nEvent, param1, param2, null, false);
    }

    /**
     * Sends an event to the app handler, immediately or through the event bus.
     */
    public void sendUiEventWithData(int nEvent, long param1, long param2, Object value,
            boolean bImmediate) {
        // Logs and drops an immediate event when no handler is registered; with appOpen false any
        // event is dropped below anyway.
        if (this.appEventHandler == null && bImmediate) {
            DebugLog.logWarn(28, "SendUIEvent( " + nEvent + ", " + param1 + ", " +
                    param2 + " ) not sending event due to m_AppEventHandler == null");
            return;
        }

        DebugLog.logDebug(28, "SendUIEvent( " + nEvent + ", " + param1 + ", "
                + param2 + " ) m_bAppOpen %b bImmediate %b",
                this.appOpen, bImmediate);

        if (this.appOpen) {
            if (bImmediate) {
                TimedEvent.post(new VnoteLogFactory.UiCallbackLog(nEvent, param1, param2));
                appEventHandler.onServiceEvent(nEvent, param1, param2, value);
            } else {
                // ChangeInfo fields are reused as carriers: count holds the event, recordId the
                // first parameter and timestamp the second.
                VnotesDbUtils.ChangeInfo info = new VnotesDbUtils.ChangeInfo();

                info.count = nEvent;
                info.recordId = param1;
                info.timestamp = param2;
                info.value = value;
                eventBus.postEvent(3014658, info, 0, 0);
            }
        }
    }

    /**
     * bChanged is passed on as the immediate flag, so true delivers at once and false goes through
     * the bus.
     */
    public void sendUiEventFlagged(int nEvent, long param1, long param2,
          boolean bChanged) {
        sendUiEventWithData(nEvent, param1, param2, null, bChanged);
    }

    /**
     * Compares the number of vnotes in directory 2 with setting 12811 (default 50); 49 gives true,
     * 50 gives false.
     */
    public boolean canAcceptVnote() {
        IntHolder err = new IntHolder();

        // A failed count returns 0, which makes the answer true.
        int currentCount = countVnotesInDir(2, err);
        int maxCount = settings.getInt(12811, 0, 50);

        if (currentCount < maxCount) {
            return true;
        }

        DebugLog.assertCondition(currentCount == maxCount);

        return false;
    }

    /**
     * Runs the initial changes and deletes checks once, then processes pending work.
     */
    public void checkBulkOperations() {
        DebugLog.logDebug(6, "VnoteCheckBulkOperations m_InitialChangesBulkCheckDone=" +
                initialChangesChecked);
        DebugLog.logDebug(6, "VnoteCheckBulkOperations m_InitialDeleteBulkCheckDone=" +
                initialDeletesChecked);

        if (!initialChangesChecked) {
            initialChangesChecked = true;
            // The flag is set before the pass starts, so a step posted from inside the pass does
            // not start it again.
            startBulkChanges();
        } else if (!initialDeletesChecked) {
            initialDeletesChecked = true;
            processBulkDeletes(false);
            // The external pass waits until the internal cursor is done, as both share one cursor.
            if (null == pendingDeleteCursor) {
                processBulkDeletes(true);
            } else {
                externalDeletesPending = true;
            }
        }
        else {
            // With both passes finished there is nothing left to do.
            if (null == pendingDeleteCursor && null == pendingChangeCursor) {
                return;
            }

            postDeleteProcessing();
        }
    }

    /**
     * Moves a vnote to the given directory and deletes it.
     * Returns its size or 0 on error.
     */
    public long activateVnote(int vnoteId, int dirId, IntHolder errorHolder) {
        boolean sendDeleteStatus = false;

        vnoteStore.moveVnote(vnoteId, dirId, errorHolder);

        if (errorHolder.value != 0) {
            DebugLog.logError(28, "VNS err activating");
            return 0;
        }

        if (isDirOne(dirId)) {
            // An outbox vnote is handed to prepareOutboxSend first; a non-zero result stops the
            // delete and returns 0.
            errorHolder.value = outboxController.prepareOutboxSend(vnoteId, true);
            if (errorHolder.value != 0) {
                return 0;
            }
        }

        long sizeBytes = vnoteStore.getFileSize();

        // inbox vnotes not yet locally deleted send a delete status
        if (dirId == 3 &&
            (vnoteStore.getStatusFlags() & 0x200000L) != 0x200000L) {
            sendDeleteStatus = true;
        }

        // An error from the delete is left in errorHolder, but the size read earlier is still
        // returned.
        vnoteStore.deleteVnote(sendDeleteStatus, errorHolder);

        return sizeBytes;
    }

    /**
     * The vnote id travels in the first integer parameter and reaches
     * outboxController.onRetrieveStatus.
     */
    public void postOutboxPush(int vnoteId) {
        eventBus.postEvent(3014659, null, vnoteId, 0);
    }

    /**
     * Startup slot step: tries provisioning when the core feature is on, then passes control on to
     * the next slot.
     */
    @Override
    public void prepare() {
        if (FeatureFlags.coreFeature) {
            DebugLog.logDebug(6, "CM_VnotesService.Prepare()");
            autoProvision();
        }

        jobScheduler.runNextStep();
    }

    /**
     * Positions vnoteStore on the vnote and copies it into a new entry; returns null when the move
     * fails.
     */
    public MessageEntry createVnoteEntry(int vnoteId, int dirId, IntHolder errorHolder) {
        TimedEvent.post(new VnoteLogFactory.GetInfoLog(vnoteId, dirId));
        vnoteStore.moveVnote(vnoteId, dirId, errorHolder);

        MessageEntry msg = null;

        if (errorHolder.value == 0) {
            msg = new MessageEntry();
            vnoteStore.copyToEntry(msg);
        }

        TimedEvent.post(new VnoteLogFactory.GetInfoEnterLog(errorHolder.value));

        return msg;
    }

    /**
     * Startup slot step: activates the outbox controller, releases the notification helper and
     * passes control on.
     */
    @Override
    public void execute() {
        outboxController.activate();
        notificationHelper.release();

        jobScheduler.runNextStep();

    }

    /**
     * Error 20 is reported for any id that is not positive; callers check -1 and -2 for
     * exhaustion.
     */
    int nextExternalFileId( IntHolder errOut ) {
        int id = fileIdsExternal.nextId();
        if (id > 0) {
            errOut.value = 0;
        } else {
            errOut.value = 20;
        }
        return id;
    }

    /**
     * Returns the shared vnoteStore itself, positioned on the vnote, or null on error; a later
     * move by any method repositions the returned object.
     */
    public VnoteRecord getVnoteStore(int vnoteId, int dirId, IntHolder errorHolder) {
        vnoteStore.moveVnote(vnoteId, dirId, errorHolder);
        if( errorHolder.value != 0 ) {
            return null;
        }

        return vnoteStore;
    }

    /**
     * Allocates an external file-name id, records it as used and builds the name from record id
     * and file id.
     */
    public String nextExternalFileName(long recordId, IntHolder err) throws ChainedException {
        int fileNameId = nextExternalFileId(err);
        // Both exhaustion codes throw NoFileNameIdException after logging.
        if (fileNameId == -1) {
            DebugLog.logError(28, " VNS err get next record data filename");
            throw new NoFileNameIdException("Used up all 0xFFFF file name Ids");
        } else if (fileNameId == -2) {
            DebugLog.logError(28, " VNS err get next record data filename");
            throw new NoFileNameIdException("Used up all 0xFFFF file name Ids");
        }

        fileIdsExternal.markIdUsed(fileNameId);
        return VnoteHelper.buildVnoteId(recordId, fileNameId);
    }

    /**
     * Registers a file name with the internal id allocator.
     */
    public void registerFileName(String fileName) {
        fileIdsInternal.addName(fileName);
    }

    /**
     * Same as nextExternalFileId but on the internal allocator.
     */
    int nextInternalFileId( IntHolder errOut ) {
        int id = fileIdsInternal.nextId();
        if (id > 0) {
            errOut.value = 0;
        } else {
            errOut.value = 20;
        }
        return id;
    }

    /**
     * Appends a voicemail line unless its number is already listed.
     * Returns its index or -1 if it already exists.
     */
    public int addVoicemailLine(String value) {
        int lineCount = lines.size();
        String newAddress = PhoneNumberHelper.getInstance().normalizeNumber(value);

        for (int i = 0; i < lineCount; i++) {
            RecipientInfo r = lines.get(i);
            String storedNumber = PhoneNumberHelper.getInstance()
                .normalizeNumber(r.getAddress());

            if (storedNumber.equals(newAddress)) {
                return -1;
            }
        }

        int index = lines.size();
        // The stored address is the raw value, not the normalized one, and the display name is
        // null.
        RecipientInfo recipientAddress = new RecipientInfo(value, null);
        lines.add(recipientAddress);

        // The count is written before the new entry, and only the new index is written since
        // earlier entries keep their places.
        settings.putInt(20736, 0, lines.size());

        settings.putString(20737, index, value);
        settings.putString(20738, index, null);

        // Event 124 is immediate and carries the new index and the raw number.
        sendUiEventWithData(124, index, 0, value, true);
        return index;
    }

    /**
     * Allocates an internal file-name id, records it as used and builds the name from the record
     * id and that id; exhaustion throws NoFileNameIdException.
     */
    public String getNextInternalFileName(long recordId, IntHolder error) throws ChainedException{
        int id = nextInternalFileId(error);
        if (id == -1) {
            DebugLog.logError(28, " VNS err get next record data filename");
            throw new NoFileNameIdException("Used up all 0xFFFF file name Ids");
        } else if (id == -2) {
            DebugLog.logError(28, " VNS err get next record data filename");
            throw new NoFileNameIdException("Used up all 0xFFFF file name Ids");
        }

        fileIdsInternal.markIdUsed(id);
        return VnoteHelper.buildVnoteId(recordId, id);
    }

    /**
     * Central bus handler; cases of the form 30146xx are events this service posts to itself, and
     * each one maps to one method.
     */
    @Override
    public void onEvent(int event, int extra, Object item, int param1, int param2) {
        switch (event) {
            case 52:
                outboxController.retryIfWaiting();
                break;

            // property changed
            case 53: {
                // Only provisioning-related switches react; param1 must be 1 and the low 16 bits
                // of param2 must be 12812, so 0x10000 + 12812 also matches.
                if ((Switches.handlesProvisioningResult || Switches.handlesProvisioningPush
                        || Switches.handlesProvisioningReply)
                        && param1 == 1 && (param2 & 0xffff) == 12812) {
                    // The provisioning result is read from setting 12812; 0 means success and any
                    // other value is reported as an error code.
                    int result = settings.getInt(12812, 0, -1);
                    // The device's own MDN is put at index 0; insertVoicemailLine does nothing if
                    // the number is already listed.
                    insertVoicemailLine(ConfigManager.getInstance().getStringOr(0, 0, ""), 0);
                    if (result == 0) {
                        VvmAnalytics.setProvisionStatus("ProvisioningSuccessful");
                        LogFileManager.init(VnoteManager.getAppContext(), "postprovisioned");
                        VnoteManager.onProvisioned();
                        // On success, two stored values about earlier activation vnotes are
                        // removed from the default preferences.
                        PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext())
                                .edit()
                                .remove("activate_vnote_previous_successfully_sent_count")
                                .remove("activate_vnote_sent_time").commit();
                    } else {
                        VvmAnalytics.setProvisionStatus("ProvisioningError" + result);
                    }
                    ProvisioningStepTracker.getInstance().setMm1Step(
                            ProvisioningStepTracker.ProvisioningStep.RECEIVE_PROVISIONING_PUSH, true,
                            String.format("Received provisioning message: %s",
                                    result == 0 ? "success" : "error " + result));
                    // The result reaches the UI as event 113 and other listeners as bus event 31.
                    sendUiEvent(113, result, 0L);
                    EventManager.getInstance().postEvent(31, null, result, 0);
                } else if (param1 == 2 && (param2 & 0xffff) == 20736) {
                    sendUiEventFlagged(119, 0L, 0L, true);
                } else if (param2 == 13923) {
                    updateTranscribedVnote();
                } else if (param2 == 1043) {
                    UpgradeManager.getInstance().refresh();
                }
                // Every property change, matched above or not, is also passed to the UI as event
                // 142 with both parameters.
                sendUiEventFlagged(142, param1, param2, true);
                break;
            }

            case 60: {
                boolean coreFeature = FeatureFlags.coreFeature;
                if (coreFeature) {
                    // activationPending is true while setting 12801 is 1; autoProvision writes 0
                    // there after queuing the provisioning vnote.
                    boolean activationPending = settings.getInt(12801, 0, 1) == 1 && coreFeature;
                    String sentMdn = this.lastMdn;
                    boolean noMdnSent = sentMdn == null;
                    boolean firstActivation = noMdnSent && activationPending;
                    // A changed MDN counts only once activation is no longer pending; e.g. lastMdn
                    // "A" and setting 0 now "B" gives true, while a null lastMdn counts as changed
                    // too.
                    boolean mdnChanged = !activationPending
                            && (noMdnSent || !sentMdn.equals(settings.getStringOr(0, 0, "")));

                    // Only param1 2 triggers provisioning, and then only for the first activation
                    // or a changed number.
                    if (param1 == 2 && (firstActivation || mdnChanged)) {
                        if (activationPending) {
                            settings.removeInt(12801, 0);
                        }

                        // auto provision after 20 seconds
                        eventBus.postTimerSeconds(3014666, 20, null, 0, 0);

                        sendUiEventWithData(116,
                                ConfigManager.getInstance().getInt(12802, 0, Integer.MAX_VALUE),
                                ConfigManager.getInstance().getInt(12803, 0, 50),
                                ConfigManager.getInstance().getStringOr(0, 0, ""), true);
                    }
                }
                break;
            }

            case 3014657:
                handleWelcomeRequest();
                break;

            // Unwraps a deferred UI event posted by sendUiEventWithData and sends it again as
            // immediate.
            case 3014658: {
                VnotesDbUtils.ChangeInfo data = (VnotesDbUtils.ChangeInfo) item;
                this.sendUiEventWithData(data.count, data.recordId, data.timestamp, data.value,
                        true);
                break;
            }

            case 3014659:
                this.outboxController.onRetrieveStatus(param1);
                break;

            case 3014660:
                DebugLog.logInfo(28, "kEvent_VnoteToOutbox");
                this.outboxController.onSendRequested();
                break;

            // The record's fields are passed to internalProcessChanges by position, so the order
            // here fixes which parameter each field feeds.
            case 3014661: {
                VnotesDbUtils.ChangeRecord data = (VnotesDbUtils.ChangeRecord) item;

                this.internalProcessChanges(data.id, data.guid, data.newDirId,
                          data.newStatus, data.fileType,
                          data.duration, data.newRate,
                          data.name,
                          data.isDeleted, data.vnoteType);

                break;
            }

            // param1 is the number of bytes still to free; 0 means no size target.
            case 3014662:
                autoDeleteVnotes(param1);
                break;

            case 3014663:
                processNextBulkDelete();
                break;

            case 3014664:
                checkBulkOperations();
                break;

            case 3014666:
                DebugLog.logDebug(6, "CM_VnotesService.EventListener kEvent AutoProvision");
                this.autoProvision();
                break;

            case 3014667:
                this.triggerOutboxFlush();
                break;

            default:
                break;

        }
    }

    /**
     * Allocates count internal file ids as a group; if the allocator runs out, the ids taken so
     * far are released and only an error event is sent.
     */
    public void allocateRecordFileIds(int count) {
        Vector<Integer> allocatedIds = new Vector<Integer>();
        Integer oneId;
        IntHolder err = new IntHolder();
        int n = 0;
        int id;

        while (n < count) {
            id = nextInternalFileId( err );
            if (id == -1 || id == -2) {
                // release the ids allocated so far
                int size = allocatedIds.size();
                for (int i = 0; i < size; i++) {
                    oneId = allocatedIds.elementAt(i);
                    fileIdsInternal.releaseId(oneId);
                }

                DebugLog.logError(28, " VNS err get next record data filename");
                err.value = 27;
                // Event 139 with 27 reports failure; on success the same event carries the Vector
                // of ids.
                sendUiEventWithData(139, 27, 0, null, false);
                return;
            }

            oneId = new Integer( id );
            allocatedIds.add( oneId );
            fileIdsInternal.markIdUsed( id );
            n++;
        }

        err.value = 0;
        sendUiEventWithData(139, 0, 0, allocatedIds, false);
    }

    /**
     * Inserts a voicemail line at the given index unless its number is already listed.
     */
    public boolean insertVoicemailLine(String number, int lineIndex) {
        DebugLog.logInfo(28, "Adding voicemail line= " + number + "at index=" +
                lineIndex);
        boolean isSuccess = false;

        int lineCount = lines.size();
        String newAddress = PhoneNumberHelper.getInstance().normalizeNumber(number);

        for (int i = 0; i < lineCount; i++) {
            RecipientInfo r = lines.get(i);
            String storedNumber = PhoneNumberHelper.getInstance()
                        .normalizeNumber(r.getAddress());

            if (storedNumber.equals(newAddress)) {
                DebugLog.logInfo(28, "Voicemail line already exists.");
                return isSuccess;
            }
        }

        try {
            RecipientInfo recipientAddress = new RecipientInfo(number, null);
            // insertElementAt accepts indexes from 0 to the current size; a larger or negative
            // index throws and is caught below.
            lines.insertElementAt(recipientAddress, lineIndex);
            lineCount = lines.size();

            settings.putInt(20736, 0, lineCount);

            // Every index is rewritten because later lines move up one; inserting C at 0 into [A,
            // B] stores C, A, B under indexes 0 to 2.
            for (int i = 0; i < lineCount; i++) {
                settings.putString(20737, i, lines.get(i).getAddress());
                settings.putString(20738, i, lines.get(i).getDisplayName());
            }
        } catch (IndexOutOfBoundsException exception) {
            DebugLog.logError(28, "Insert out of bounds in AddVoicemailLine. " +
                    "Index = " + lineIndex + " Lines = " + lineCount);
            return isSuccess;
        }

        // Unlike addVoicemailLine, this UI event goes through the bus.
        sendUiEventWithData(124, lineIndex, 0, number, false);

        isSuccess = true;
        return isSuccess;
    }

    /**
     * Only directory 1 vnotes reach the outbox controller; others get error 4, and success leaves
     * errorHolder untouched.
     */
    public void startOutboxDelivery(int mid, int dirId, IntHolder errorHolder ) {

        if( isDirOne( dirId ) ) {
            outboxController.discardOutboxItem(mid);
        }
        else {
            errorHolder.value = 4;
        }
    }

    boolean isVnoteEnabled() {
        return VnoteHelper.isVnoteEnabled(VnoteManager.getAppContext());
    }

    public void triggerOutboxFlush() {
        this.outboxController.retryIfWaiting();
    }

    /**
     * Adds the provisioning vnote to the outbox when the device is ready for provisioning.
     */
    public synchronized void autoProvision() {
        DebugLog.logDebug(6, "AutoProvision()");

        Context ctx = VnoteManager.getAppContext();
        if (ctx == null) {
            DebugLog.logDebug(28, "AutoProvision: Not ready for provisioning, " +
                    "Context is null");
            ProvisioningStepTracker.getInstance().setMm1Step(
                    ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false,
                    "Not ready for provisioning, Context is null");
            return;
        }

        if (!SubscriberPrefs.isDeviceActiveAndSubscribed(ctx)) {
            DebugLog.logDebug(
                    28,
                    "AutoProvision: Not ready for provisioning due to Device or Subscriber is NOT ACTIVE. "
                            + "SubscriberStatus is " + SubscriberPrefs.getSubscriberStatus(ctx));
            // The subscriber check schedules another check through SM_FrequencyReceiver before
            // returning.
            SM_FrequencyReceiver.scheduleCheck();
            ProvisioningStepTracker.getInstance().setMm1Step(
                    ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false,
                    "SubscriberStatus is " + SubscriberPrefs.getSubscriberStatus(ctx));
            return;
        }

        if (!PermissionHelper.hasProvisioningPermissions(ctx)) {
            DebugLog.logError(28, "AutoProvision: Need required permissions");
            ProvisioningStepTracker.getInstance().setMm1Step(
                    ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE,
                    false, "Need required permissions");
            return;
        }

        String fcmCode = settings.getStringOr(1536, 0, "");
        // A preloaded app skips the FCM key check; otherwise a blank key starts a token fetch and
        // returns.
        if (!VnoteManager.isThisAppPreloaded() && StringUtil.isBlank(fcmCode)) {
            DebugLog.logDebug(28, "AutoProvision: Not ready for provisioning due " +
                    "to EMPTY FCM key");
            ProvisioningStepTracker.getInstance().setMm1Step(
                    ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false,
                    "EMPTY FCM key");
            CM_FirebaseMessagingService.fetchRegistrationToken();
            return;
        }

        if (!CM_App.isSupportedCarrierSim(VnoteManager.getAppContext())) {
            DebugLog.logDebug(28, "AutoProvision: Not ready for provisioning due " +
                    "to unsupported carrier");
            ProvisioningStepTracker.getInstance().setMm1Step(
                    ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false,
                    "Unsupported carrier");
            // An unsupported carrier starts a remote configuration fetch so a later attempt can
            // see new values.
            RemoteConfigManager.fetchAndActivateRemoteConfig();
            return;
        }

        int newVnotes;

        boolean provisioningRequired =
                ProvisioningStepTracker.getInstance().shouldSendProvisioningVnote();
        boolean coreFeature = FeatureFlags.coreFeature;

        TimedEvent.post(new VnoteLogFactory.ProvisionAutoLog(coreFeature, provisioningRequired));

        DebugLog.logDebug(28, "AutoProvision: bProvisioningReqd " + provisioningRequired);

        // Worked outcomes for the logged value: 1 when the app is not open, the
        // createProvisioningVnote result when the vnote was queued, and -1 when params are missing
        // or provisioning is not needed.
        if (coreFeature && provisioningRequired) {
            if (!appOpen) {
                DebugLog.logError(28, "AutoProvision: app not open at autoprov");
                newVnotes = 1;
            } else if (checkDeviceParams()) {
                DebugLog.logDebug(28,
                        "AutoProvision: Adding provisioning vnote to outbox");
                // Directory argument 48 only sets the status flags; the vnote itself goes to
                // directory 1.
                int result = this.createProvisioningVnote(false, 48);
                AppWorker.wakeup();

                if (result == 0) {
                    VvmAnalytics.setProvisionStatus("ProvisionVnoteInOutbox");
                }
                ProvisioningStepTracker.getInstance().onActivateVnoteAddedToOutbox(
                        result == 0);
                // Clearing setting 12801 and storing lastMdn let onEvent case 60 tell later MDN
                // changes from the first activation.
                settings.putInt(12801, 0, 0, false);

                // remember the number we sent
                lastMdn = settings.getStringOr(0, 0, null);
                PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit()
                        .remove("provision_timer_expired").commit();
                newVnotes = result;
            } else {
                DebugLog.logWarn(28, "AutoProvision: Device is not ready for " +
                        "provisioning will retry...");
                ProvisioningStepTracker.getInstance().setMm1Step(
                        ProvisioningStepTracker.ProvisioningStep.SEND_ACTIVATE_VNOTE, false,
                        "checkDeviceParams failed");
                newVnotes = -1;
            }
        } else {
            DebugLog.logDebug(28, "AutoProvision: bProvisioningReqd is false");
            newVnotes = -1;
        }

        TimedEvent.post(new VnoteLogFactory.ProvisionLog(newVnotes));
    }

    /**
     * Posts 3014667, whose handler calls triggerOutboxFlush.
     */
    public void postVnoteSync(){
        TimedEvent.post(new VnoteLogFactory.TryRetrieveCallLog());

        eventBus.postEvent(3014667, null, 0, 0);
        TimedEvent.post(new VnoteLogFactory.TryRetrieveEnterLog());
    }

    public void resumeOutbox() {
        this.outboxController.resumeSending();
    }

    /**
     * Deletes vnotes that are not marked deleted but have no data file.
     */
    public void deleteOrphanedVnotes() {
        IntHolder err = new IntHolder();
        int vnoteId;

        if (null == this.database) {
            DebugLog.logError(28, "VNOTES - Content Resolver Not Set!");
            return;
        }

        String query_columns[] = {
                "_id", "dir_id", "is_deleted", "guid", "record_id", "filename_only"
        };
        String where = "record_id=_id";

        QueryResult cursor = VnotesDbUtils.query(database,
                "vnotes,vnotes_mime", query_columns, where, null);

        if (null == cursor) {
            DebugLog.logError(28, "VNOTES - Content Resolver Query Failed!");
            return;
        }

        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            DebugLog.logWarn(28, "VNOTES - Content Resolver. No Vnote Entries!");
            return;
        }

        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            vnoteId = cursor.getInt(0);
            boolean isDeleted = cursor.getInt(2) != 0;
            String fileName;

            // A row not marked deleted with a null or empty file name is loaded and deleted
            // without a delete status; errors are collected in err but not checked.
            if (!isDeleted) {
                fileName = cursor.getString(5);
                if (null == fileName || fileName.length() <= 0) {
                    DebugLog.logError(28, "VNS deleting id " + vnoteId + "No data file!");
                    vnoteStore.loadVnote( vnoteId,  err );
                    vnoteStore.deleteVnote(false, err);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Deletes all draft vnotes (dir_id 0) and their mime records.
     */
    public void deleteDraftVnotes() {
        if (null == this.database) {
            DebugLog.logError(28, "VNOTES - Content Resolver Not Set!");
            return;
        }

        String query_columns[] = {
                "_id", "dir_id"
        };
        String where = "dir_id = 0";
        QueryResult cursor = VnotesDbUtils.query(this.database, "vnotes",
                query_columns, where, null);
        if (null == cursor) {
            DebugLog.logError(28, "No DRAFT Records!");
            return;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            DebugLog.logDebug(28, "No DRAFT Records!");
            return;
        }

        cursor.moveToFirst();

        int vnoteId;

        for (int i = 0; i < cursor.getCount(); i++) {
            vnoteId = cursor.getInt(0);
            String where2 = "_id=" + vnoteId;
            VnotesDbUtils.deleteRecord(this.database, false, "vnotes",
                                       vnoteId, where2);

            String where3 = "record_id=" + vnoteId;
            VnotesDbUtils.deleteRecord(this.database, false, "vnotes_mime",
                                       vnoteId, where3);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Marks a vnote as in use so it is not deleted; id 0 releases one mark.
     */
    public void markVnoteSafe( int vnoteId, int dirId,
               IntHolder errorHolder ) {

        errorHolder.value = 0;

        synchronized (stateLock) {
            if (vnoteId != 0) {
                // A vnote already accepted for deletion cannot be marked; the caller gets error 4.
                if (vnoteId == pendingDeleteId) {
                    errorHolder.value = 4;
                    DebugLog.logError(28, " VNS SetSafe deleted " + vnoteId);
                    return;
                }

                pendingDeleteId = 0;

                if (safeVnoteId != 0 && vnoteId != safeVnoteId) {
                    safeDepth = 0;
                }

                safeDepth++;
                safeVnoteId = vnoteId;
            } else {
                // Releasing with nothing marked only logs.
                if (safeVnoteId == 0) {
                    DebugLog.logError(28, " VNS set 0 unsafe");
                    return;
                }

                safeDepth--;

                if (0 == safeDepth) {
                    safeVnoteId = 0;
                }
            }
        }
    }

    /**
     * Stores a received vnote after the sender was checked for nuisance and notifies the UI.
     */
    public void createVnote(final int dirId, final MessageEntry entry, final IntHolder errorHolder) {
        BlockedNumbersStore.checkSender(entry.getSenderMdn(), new BlockedNumbersStore.Callback() {
            @Override
            public void onResult(String address, NuisanceResult nuisanceConfidence) {
                boolean nuisance = BlockedNumbersStore.isNuisanceResult(VnoteManager.getAppContext(),
                        nuisanceConfidence);

                // The vnote is stored before the nuisance result is used, so a blocked sender's
                // vnote is created first and moved afterwards.
                vnoteStore.createFromEntry(dirId, entry, errorHolder);

                final int createdDirId = vnoteStore.getFolderId();

                entry.setFolderId(createdDirId);

                // Vnotes that land in directory 7 get bit 0x1000 on the entry passed to the UI.
                if (createdDirId == 7) {
                    entry.setStatusFlags(entry.getStatusFlags() | 0x1000L);
                }

                long messageType = entry.getSourceType();

                if (errorHolder.value != 0) {
                    DebugLog.logError(28, " VNS err crea vn");
                    return;
                }

                DebugLog.logDebug(28, "VnoteCreate(): senderEmail = " +
                               entry.getSenderEmail());

                DebugLog.logDebug(28, "VnoteCreate(): senderName = " +
                               entry.getSenderName());

                // An expiry notice with an empty sender name returns after it was already stored,
                // so no UI event is sent for it.
                if (entry.getSenderEmail().equals("vtt_expiry_notice@transcription.example")
                        && entry.getSenderName().equals("")) {
                    DebugLog.logDebug(28, "CreateVnote: Droping a duplicate Expiry " +
                            "message with no Sender name");
                    return;
                }

                if (vnoteStore.getSenderEmail().startsWith("vtt_")) {
                    entry.setStatusFlags(entry.getStatusFlags() | 0x400000L);
                }

                // Source type 2 gets event 120 before the nuisance test, so such messages are
                // never moved to directory 7 here.
                if (messageType == 2L) {
                    sendUiEventWithData(120, createdDirId,
                            entry.getRecordId(), entry, false);
                } else if (nuisance) {
                    DebugLog.logDebug(28, "Moving voicemail from %s to blocked folder. NuisanceConfidence '%s'", address, nuisanceConfidence.getSpamReportCount());
                    VvmAnalytics.logEvent("VOICEMAIL_BLOCKED");

                    // A nuisance vnote is moved to directory 7 and reported with event 102 and
                    // directory 7.
                    VnoteTransfer.moveVnoteIfSupported(createdDirId, 7, entry.getRecordId(), errorHolder);

                    sendUiEventWithData(102, 7L,
                            entry.getRecordId(), entry, false);
                } else {
                    DebugLog.logDebug(28, "Allowing voicemail from %s.", address);
                    sendUiEventWithData(100, createdDirId,
                            entry.getRecordId(), entry, false);
                }

                final String senderEmail = entry.getSenderEmail();

                // An expiry notice whose sender name lacks Welcome sets the
                // folders-will-be-deleted dialog flag and sends immediate event 166.
                if (isExpiryNotice(senderEmail) && !entry.getSenderName().contains("Welcome")) {

                    VnoteHelper.setShowFoldersWillBeDeletedDialog(VnoteManager.getAppContext(), true);

                    sendUiEventWithData(166, 0L, 0L, null, true);
                }

            }
        });
    }

    /**
     * Only directory 1 vnotes accept the outbox flag; others get error 4.
     */
    public void setOutboxFlag(int vnoteId, int dirId, boolean state, IntHolder errorHolder) {
        if (isDirOne(dirId)) {
            outboxController.prepareOutboxSend(vnoteId, state);
        } else {
            errorHolder.value = 4;
        }
    }


    /**
     * 4294967295 is 2^32 - 1, the largest unsigned 32-bit value.
     */
    public long getMaxFileSize() {
        return 4294967295L;
    }

    /**
     * Posts 3014660, whose handler calls outboxController.onSendRequested.
     */
    public void postVnoteToOutbox() {
        eventBus.postEvent(3014660, null, 0, 0);
    }

    /**
     * Builds the welcome vnote only while setting 12800 is 1, so a second request after success
     * does nothing.
     */
    public void handleWelcomeRequest() {
        TimedEvent.post(new VnoteLogFactory.WelcomeLog());
        MessageEntry message;

        if (settings.getInt(12800, 0, 1) == 1) {
            message = new MessageEntry();
            if (this.buildWelcomeVnote(message, 256)) {
                sendUiEventWithData(100, 3L,
                        vnoteStore.getRecordId(), message, false);
            }
        }
    }

    /**
     * Creates a vnote from the given inbox entry unless it is a provisioning message.
     * Returns -1 for provisioning messages.
     */
    public int getStorageUsage( int vnoteId, IntHolder errorHolder, int version ) {

        vnoteStore.moveVnote(vnoteId, 1, errorHolder );
        if (vnoteStore.getRecipientEmails().equalsIgnoreCase("activate@carrier.example") ||
                vnoteStore.getRecipientEmails().equalsIgnoreCase("activate@vendor.example")) {
            return -1;
        }

        int id = vnoteStore.createVnote( 2, errorHolder, version );

        return id;
    }

    /**
     * Returns id and status of the vnote with the given GUID in a directory, or null.
     */
    public int[] findVnoteIdsByGuid(String guid, int dirId) {
        int[] result = new int[2];
        result[0] = 0;
        result[1] = 0;
        QueryResult cursor;
        String query_columns[] = { "_id", "status" };
        String where = "guid='" + String.valueOf(guid).replace("'", "''") + "' AND dir_id=" + dirId;
        cursor = VnotesDbUtils.query(this.database, "vnotes", query_columns,
                where, null);

        if (null == cursor) {
            DebugLog.logError(28, "Guid not found error " + guid);
            return null;
        }

        // Exactly one match is required; none or several both return null.
        if (cursor.getCount() != 1) {
            DebugLog.logError(28, "unexpected guid count: " + cursor.getCount() + " " +
                           guid);
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        result[0] = cursor.getInt(0);
        result[1] = cursor.getInt(1);
        cursor.close();

        return result;
    }

    /**
     * Returns the free space minus the configured cushion, or 0.
     */
    public long getFreeSpaceAfterCushion(boolean withCushion, IntHolder err) {
        long result;
        LongHolder free = new LongHolder();

        int error = fileStore.getFreeSpace(free);
        if (0 != error) {
            DebugLog.logError(28, "CM+VNS file err %d query space", error);
            return 0;
        }

        long freeSpace = free.value;
        long limit = 0;

        if (withCushion) {
            limit = this.minFreeBytesWithCushion;
        } else {
            limit = this.minFreeBytes;
        }

        DebugLog.logDebug(28, "Free space: " + freeSpace + " bytes");

        // The free space is never reported as negative.
        if (freeSpace >= limit) {
            result = freeSpace - limit;
        } else {
            result = 0;
        }

        DebugLog.logDebug(28, "Free space after cushion: " + result);

        return result;
    }

    /**
     * Returns id, directory and status of the vnote with the given GUID, or null.
     */
    public int[] findVnoteStatusByGuid(String guid, boolean isExternalDb) {
        int[] result = new int[3];
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;

        QueryResult cursor;
        String query_columns[] = { "_id", "dir_id", "status" };
        String where = "guid='" + String.valueOf(guid).replace("'", "''") + "'";
        Database db = database;

        if (isExternalDb) {
            db = getExternalDatabase();
        }

        cursor = VnotesDbUtils.query(db, "vnotes", query_columns,
                                      where, null);

        if (null == cursor) {
            DebugLog.logError(28, "Guid not found error " + guid);
            return null;
        }

        if (cursor.getCount() != 1) {
            DebugLog.logError(28, "unexpected guid count: " + cursor.getCount() + " " +
                           guid);
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        result[0] = cursor.getInt(0);
        result[1] = cursor.getInt(1);
        result[2] = cursor.getInt(2);
        cursor.close();

        return result;
    }

    /**
     * Counts vnotes in one directory, reading special directories from the external database;
     * returns 0 with error 2 for an invalid directory, 28 without a database and 29 on a failed
     * query.
     */
    public int countVnotesInDir( int dirId, IntHolder errorHolder ) {
        QueryResult cursor = null;

        TimedEvent.post(new VnoteLogFactory.GetDirCountLog(dirId));

        if (!isValidDir(dirId)) {
            errorHolder.value = 2;
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(0, errorHolder.value));
            return 0;
        }

        if (this.database == null) {
            errorHolder.value = 28;
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(0, errorHolder.value));
            return 0;
        }

        String query_columns[] = {
                "_id"
        };
        String where = "dir_id = " + dirId;

        if (VnoteHelper.isSpecialVnote(dirId)) {
            if (getExternalDatabase() == null) {
                errorHolder.value = 28;
                TimedEvent.post( new VnoteLogFactory.GetDirCountEnterLog(0, errorHolder.value));
                return 0;
            }
            cursor = VnotesDbUtils.query(getExternalDatabase(), "vnotes",
                query_columns, where, null);
        }
        else {
            Database db = this.database;
            if (db == null) {
                errorHolder.value = 28;
                TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(0, errorHolder.value));
                return 0;
            }
            cursor = VnotesDbUtils.query(db, "vnotes",
                query_columns, where, null);
        }

        if (null == cursor) {
            DebugLog.logError(28, "Vnotes Content Provider Cursor Error");
            errorHolder.value = 29;
            TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(0, errorHolder.value));
            return 0;
        }

        int size = cursor.getCount();

        cursor.close();

        TimedEvent.post(new VnoteLogFactory.GetDirCountEnterLog(size, errorHolder.value));

        return size;
    }

    /**
     * Passes the forwarding request straight to VnoteHelper.forwardVoicemail.
     */
    public void updateVnoteMetadata(int vnoteId, int receiverType, String privacy, String receiver) {
        VnoteHelper.forwardVoicemail(vnoteId, receiverType, privacy, receiver);
    }

    /**
     * The app's UI handler takes the events as messages: what is the event, arg1 and arg2 its
     * params, obj its data.
     */
    public int registerAppHandler(final android.os.Handler handler, boolean migrate) {
        return registerAppHandler(null == handler ? null : (ServiceEventListener) (event, param1, param2, data) ->
                handler.sendMessage(handler.obtainMessage(event, (int) param1, (int) param2, data)), migrate);
    }

    /**
     * Registers the single UI listener: returns 26 if one is already registered and 1 for null; on
     * success sends immediate events 116 and 170.
     */
    public int registerAppHandler(ServiceEventListener listener, boolean migrate) {
        if (this.appOpen) {
            return 26;
        }

        if (null == listener) {
            return 1;
        }

        this.appEventHandler = listener;
        this.appOpen = true;

        sendUiEventWithData(116,
                ConfigManager.getInstance().getInt(12802, 0, Integer.MAX_VALUE),
                ConfigManager.getInstance().getInt(12803, 0, 50),
                ConfigManager.getInstance().getStringOr(0, 0, ""),
                true);

        sendUiEventWithData(170, 0, 0, null, true);

        // Migration removes draft vnotes first, then vnotes without a data file.
        if (migrate) {
            this.deleteDraftVnotes();
            this.deleteOrphanedVnotes();
        }

        return 0;
    }

    /**
     * Creates the welcome vnote in the inbox and clears the welcome flag.
     */
    protected boolean buildWelcomeVnote(MessageEntry mi, int dirId) {

        boolean result = true;
        IntHolder errorHolder = new IntHolder();
        String name;

        try {
            // Record id 18 names the file; if the id allocator throws, the name is empty and
            // errorHolder carries the failure.
            name = getNextInternalFileName(18L, errorHolder);
        } catch (ChainedException e) {
            e.printStackTrace();
            name = "";
        }

        if (0 != errorHolder.value) {
            DebugLog.logError(28, "VNS err adding wel vn d");
            result = false;
        } else {
            int err = fileStore.copyVnoteFromStream(name);
            if (0 != err) {
                DebugLog.logError(28, "CM+VNS welc file err " + err);
                result = false;
            } else {
                mi.setFileSize(0);
                mi.setFileName(name);
                mi.setStatusFlags(38080L);

                mi.getTimestamps()[0] = 0L;
                mi.setSenderName(app.permission.WorkMessageHandler.getInstance().getWelcomeSenderName());
                mi.setFolderId(3);
                mi.setFileType(18L);
                mi.setDuration(VnoteHelper.getMediaDuration(name, mi.getFileType()));
                // The status flags set earlier are replaced by the value statusForDir returns for
                // dirId.
                mi.setStatusFlags(mi.statusForDir(dirId));
                // A fresh timestamp array replaces the old one, with only index 2 set to the
                // current time in seconds.
                long[] times = new long[6];
                times[2] = System.currentTimeMillis() / 1000L;
                mi.setTimestamps(times);

                vnoteStore.createFromEntry(3, mi, errorHolder);

                if (0 != errorHolder.value) {
                    DebugLog.logError(28, "VNS err creating wel vn");
                    result = false;
                } else {
                    // welcome vnote has been built
                    settings.putInt(12800, 0, 0, false);
                }
            }
        }
        return result;
    }

    /**
     * Marks a vnote as pending delete unless it is currently marked safe.
     */
    public boolean requestVnoteDelete(int vnoteId, boolean canSend) {
        boolean result = true;

        if (!FeatureFlags.anyFeature) {
            if (canSend) {
                return false;
            }
        }

        synchronized (stateLock) {
            if (vnoteId == safeVnoteId) {
                return false;
            }

            // Only one pending id is kept; a later request overwrites it.
            pendingDeleteId = vnoteId;
        }

        DebugLog.logError(28, " VNS Want to delete " + vnoteId);

        return result;
    }

    /**
     * Phase 0 collects read inbox vnotes only; phase 1 adds unread ones if that is not enough.
     * Example: need 1000, read vnotes give 600, so phase 1 asks for 400 more.
     */
    public Vector<CandidateList.Candidate> getDeleteCandidates(long bytesRequired, int phase, IntHolder error) {
        this.deleteCandidates.clear();

        long bytesObtainable = this.computeFreeableBytes(bytesRequired, false, error);
        if (0 != error.value) {
            return null;
        }
        if (1 == phase && bytesRequired > bytesObtainable) {
            // not enough, include unread vnotes
            bytesObtainable += this.computeFreeableBytes(bytesRequired - bytesObtainable, true, error);
            if (0 != error.value) {
                return null;
            }
        }
        // The shared candidate Vector is returned only when the total reaches the request;
        // otherwise null, even though candidates were collected.
        if (bytesObtainable >= bytesRequired) {
            return this.deleteCandidates.getCandidates();
        }
        return null;
    }

    /**
     * Collects inbox vnotes as delete candidates until the requested size is reached.
     * Read vnotes are collected unless includeSaved is set, then unread ones.
     */
    protected long computeFreeableBytes(long bytesRequired, boolean includeSaved, IntHolder error) {

        long estimated = 0;
        QueryResult cursor = null;
        String query_columns[] = {
                "_id", "dir_id", "status"
        };
        String where = "dir_id = 3";

        Database db = this.database;
        if (null == db) {
            error.value = 28;
            DebugLog.logError(28, "VNOTES - DB Not Set!");
            return 0;
        }

        cursor = VnotesDbUtils.query(db, "vnotes", query_columns,
                where, null);

        if (null == cursor) {
            error.value = 28;
            DebugLog.logInfo(28, "No INBOX Records!");
            return 0;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            DebugLog.logInfo(28, "No INBOX Records!");
            return 0;
        }

        cursor.moveToFirst();

        int vnoteId;
        int dirId;
        int status;
        VnoteMime mime;

        for (int i = 0; i < cursor.getCount(); i++) {
            vnoteId = cursor.getInt(0);
            dirId = cursor.getInt(1);
            status = cursor.getInt(2);

            // The mime row is read for every row, including ones skipped below.
            mime = getVnoteMime(vnoteId);

            // skip the vnote currently in use
            if (vnoteId != safeVnoteId) {
                long readFlag;
                long hiddenFlag;
                long size;
                // When vnoteStore is positioned on this vnote, its in-memory flags and size are
                // used instead of the database values.
                if (vnoteId == vnoteStore.getRecordId()) {
                    readFlag = vnoteStore.getStatusFlags() & 2L;
                    hiddenFlag = vnoteStore.getStatusFlags() & 0x10L;
                    size = vnoteStore.getFileSize();
                } else {
                    hiddenFlag = status & 0x10L;
                    size = (null != mime) ? mime.fileSize : 0;
                    readFlag = status & 2L;
                }

                // Vnotes with bit 0x10 are never taken; otherwise read ones are taken when
                // includeSaved is false and unread ones when it is true.
                if (hiddenFlag == 0 &&
                        (!includeSaved && readFlag != 0 || includeSaved && readFlag == 0)) {
                    deleteCandidates.addCandidate(vnoteId, dirId);
                    estimated += size;

                    // Stops as soon as the target is met, so later rows are not considered.
                    // Example: target 500 with sizes 300 and 300 stops after the second, at 600.
                    if (estimated >= bytesRequired) {
                        break;
                    }
                }
            }
            cursor.moveToNext();
        }

        cursor.close();

        return estimated;
    }

    /**
     * Deletes old read inbox vnotes when auto delete is enabled, spending at most 500 ms
     * per run and rescheduling itself if more candidates remain.
     */
    public void autoDeleteVnotes( long bytesNeeded ) {
        // Short.parseShort throws for a setting that is not a number.
        if (1 != Short.parseShort( settings.getStringOr(14344, 0,  "0")) ) {
            return;
        }

        DebugLog.logDebug(28, "autoDelete");
        IntHolder error = new IntHolder();
        Vector<CandidateList.Candidate> list = null;

        list = this.getDeleteCandidates(bytesNeeded, 0, error);
        if (0 != error.value || list == null || list.size() == 0) {
            DebugLog.logError(28, "Error trying to autodelete: " + error.value);

            // Failure is reported as event 106 with 11 when no size was asked for and 12 with the
            // size otherwise.
            if (0 == bytesNeeded) {
                sendUiEventFlagged(106, 11L, 0L, true);
            } else {
                sendUiEventFlagged(106, 12L, bytesNeeded, true);
            }

            return;
        }

        long msStart = Clock.nowMillis();

        int i = 0;
        int sizeDeleted = 0;
        for (; i < list.size(); i++) {
            CandidateList.Candidate cand = list.get(i);
            // Each candidate is first requested for delete; a vnote marked by markVnoteSafe is
            // skipped.
            if (null != cand && this.requestVnoteDelete(cand.getVnoteId(), false)) {
                long size = this.activateVnote(cand.getVnoteId(), cand.getDirId(), error);
                if (0 != error.value) {
                    DebugLog.logError(28, "Error trying to autodelete vnote ID=" +
                                   cand.getVnoteId());
                } else {
                    this.sendUiEventFlagged(101, cand.getDirId(),
                            cand.getVnoteId(), true);
                    if (bytesNeeded > 0) {
                        sizeDeleted += size;
                    }
                }
            }

            // The time is checked after each candidate, so one delete may run past the 500 ms
            // budget.
            if (Clock.nowMillis() > 500L + msStart) {
                break;
            }
        }

        // Another run is posted when the loop stopped early. Example: 10 candidates and a stop at
        // index 3 gives 4 < 10, so bytesNeeded minus the bytes freed goes on to the next run.
        if ((i + 1 < list.size()) && (0 == error.value)) {
            if (bytesNeeded > 0) {
                // Nothing is posted once the deleted size covers the request.
                if (bytesNeeded > sizeDeleted) {
                    eventBus.postEvent(3014662, null,
                            (int) (bytesNeeded - sizeDeleted), 0);
                }
            } else {
                eventBus.postEvent(3014662, null, 0, 0);
            }
        } else {
            // When all candidates were handled or an error occurred, the outbox retries instead.
            this.outboxController.retryIfWaiting();
        }

        // Event 115 reports the loop index and the last error code.
        sendUiEventFlagged(115, i, error.value, true);
    }

    /**
     * Returns the id of the first row with that out timestamp in the internal database; 0 with
     * error 29 when none matches.
     */
    public int findVnoteIdByTimestamp( int timeStampSecs, IntHolder errorHolder ) {
        if (this.database == null) {
            errorHolder.value = 28;

            return 0;
        }

        QueryResult cursor = null;
        int id = 0;

        String query_columns[] = {
                "_id",
        };
        String where = "out_timestamp = " + timeStampSecs;

        cursor = VnotesDbUtils.query(this.database, "vnotes", query_columns,
                where, null);

        if (null == cursor) {
            DebugLog.logError(28, "Vnotes Content Provider Cursor Error");
            errorHolder.value = 29;
            return id;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            errorHolder.value = 29;
            return id;
        }

        cursor.moveToFirst();

        id = cursor.getInt(0);

        cursor.close();

        errorHolder.value = 0;

        return id;
    }

    /**
     * Deletes the vnotes of a directory whose out timestamp is older than the given age.
     */
    public void batchDeleteVnotes(long timeMilliSeconds, int messageType) {
        QueryResult cursor = null;

        long curMS = System.currentTimeMillis() - timeMilliSeconds;

        DebugLog.logInfo(28, "BatchDelete: Query time = "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(curMS)));

        // A null database is only logged; the query below still runs.
        if (null == this.database) {
            DebugLog.logInfo(28, "Batchdelete: Database is null");
        }

        String query_columns[] = {
                "_id", "dir_id", "out_timestamp"
        };

        String where = "dir_id = " + messageType + " AND out_timestamp<=" + (curMS / 1000L);

        cursor = VnotesDbUtils.query(this.database, "vnotes", query_columns,
                where, null);

        if (null == cursor) {
            DebugLog.logInfo(28, "BatchDelete: cursor is null!");
            return;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            DebugLog.logInfo(28, "BatchDelete: No batch delete Records!");
            return;
        }

        cursor.moveToFirst();
        DebugLog.logInfo(28, "BatchDelete: Number of records to delete = " +
                cursor.getCount());

        for (int i = 0; i < cursor.getCount(); i++) {
            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));

            DebugLog.logInfo(28, "BatchDelete: RecordId = " + recordId);

            VnotesDbUtils.deleteVnoteRecord(this.database, recordId);
            cursor.moveToNext();
        }
        // One event 101 with the directory and vnote id 0 reports the whole batch.
        sendUiEventFlagged(101, messageType, 0L, true);

        cursor.close();
    }

    /**
     * Returns the lowest _id in a directory from the internal database, with error 2, 28 or 29 as
     * in countVnotesInDir.
     */
    public int getFirstVnoteIdInDir(int dirId, IntHolder errorHolder ) {
        int vnoteId = 0;

        if (!isValidDir(dirId)) {
            errorHolder.value = 2;

            return vnoteId;
        }

        if (this.database == null) {
            errorHolder.value = 28;

            return vnoteId;
        }

        QueryResult cursor = null;

        String query_columns[] = {
                "_id",
        };
        String where = "dir_id = " + dirId;

        cursor = VnotesDbUtils.query(this.database, "vnotes", query_columns,
                where, "_id ASC");

        if (null == cursor) {
            DebugLog.logError(28, "Vnotes Content Provider Cursor Error");
            errorHolder.value = 29;
            return vnoteId;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            errorHolder.value = 29;
            return vnoteId;
        }

        cursor.moveToFirst();

        vnoteId = cursor.getInt(0);

        cursor.close();

        errorHolder.value = 0;

        return vnoteId;
    }

    /**
     * Reopens the external database when the field is null, so later callers get it again after a
     * failed open.
     */
    public Database getExternalDatabase() {

        if (null == externalDatabase) {
            externalDatabase = VnotesDbUtils.getDb(1);
        }

        return externalDatabase;
    }

    /**
     * Finds a vnote by GUID in either database and checks it against the store.
     * Returns id, directory and status, or null.
     */
    int[] validateVnoteGuid(String guid) {

        DebugLog.assertCondition( null != guid );

        int vnoteId;
        int dirId;
        int[] info = this.findVnoteStatusByGuid(guid, false);

        if (null == info) {
            info = this.findVnoteStatusByGuid(guid, true);
        }

        if (null != info) {
            vnoteId = info[0];
            dirId = info[1];
        } else {
            dirId = 0;
            vnoteId = 0;
        }

        IntHolder err = new IntHolder();

        vnoteStore.moveVnote( vnoteId, dirId, err );

        if (0 != err.value) {
            return null;
        }

        // The record reached by moveVnote must carry the same GUID; otherwise an assertion fires
        // and null is returned.
        if (vnoteStore.getGuid().compareTo( guid ) != 0) {
            DebugLog.assertCondition( false );
            return null;
        }

        return info;

    }

    /**
     * Null when the feature flag was off at construction.
     */
    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * Returns the oldest positive out timestamp of a directory in milliseconds, 0 if none.
     */
    public long getOldestOutTimestamp(int mboxType) {
        QueryResult cursor = null;
        String[] query_columns = {
                "_id", "dir_id", "out_timestamp"
        };

        String where = "dir_id = " + mboxType
                + " AND out_timestamp IS NOT NULL AND out_timestamp > 0";
        String order = "out_timestamp ASC ";

        cursor = VnotesDbUtils.query(this.database, "vnotes", query_columns,
                        where, order);

        if (null == cursor) {
            DebugLog.logInfo(28, "BatchDelete: cursor is null!");
            return 0;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            DebugLog.logInfo(28, "BatchDelete: No batch delete Records!");
            return 0;
        }

        cursor.moveToFirst();
        DebugLog.logInfo(28, "BatchDelete: Number of records to delete = " +
                cursor.getCount());

        long res = cursor.getLong(cursor.getColumnIndex("out_timestamp"));

        cursor.close();

        return res * 1000L;
    }

    /**
     * Candidate list kept by getDeleteCandidates; the Vector named vnoteId holds the Candidate
     * objects and the int named dirId counts additions since the last clear.
     */
    public class CandidateList {
        int dirId;
        protected Vector<Candidate> vnoteId = new Vector<Candidate>();

        public class Candidate {
            int vnoteId;
            int dirId;

            public Candidate(int v, int d) {
                this.vnoteId = v;
                this.dirId = d;
            }

            public int getDirId() {
                return this.dirId;
            }

            public int getVnoteId() {
                return this.vnoteId;
            }
        }

        /**
         * Each call appends one candidate and adds one to the counter.
         */
        public void addCandidate(int vnoteId, int dirId) {
            Candidate cand = new Candidate(vnoteId, dirId);
            this.vnoteId.addElement( cand );
            this.dirId++;
        }

        public void clear() {
            this.dirId = 0;
            this.vnoteId.removeAllElements();
        }

        public Vector<Candidate> getCandidates() {
            return this.vnoteId;
        }
    }

    /**
     * Holds no state; it is created in the constructor and kept in placeholderState.
     */
    class NoopState {
    }

    /**
     * One vnotes_mime row as filled by getVnoteMime; fileSize is used by computeFreeableBytes.
     */
    class VnoteMime {
        public int recordId;
        public int fileType;
        public String fileName;
        public int fileSize;
        public int duration;
    }

    /**
     * Parses a server parameter XML buffer with SAX, using one HandsetTagHandler that adds
     * voicemail lines.
     */
    protected class ServerParamParser {
        DefaultHandler handler = new HandsetTagHandler();

        ServerParamParser() {
        }

        void parseXml(byte[] fileBuffer, int length) {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();

            try {
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // do not resolve external entities
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                reader.setContentHandler(handler);

                // An empty buffer is rejected after the reader is set up but before anything is
                // parsed.
                if (length == 0) {
                    DebugLog.logError(28, "Server param.xml length is 0");
                    return;
                }
                InputStream is = new ByteArrayInputStream(fileBuffer);
                InputSource inputSource = new InputSource(is);

                reader.parse(inputSource);
            } catch (Exception e) {
                DebugLog.logWarn(28, "SAX parser exception");
                DebugLog.logWarn(28, "expection message: %s", e.getMessage());
            }
        }
    }

    /**
     * Tracks whether parsing is inside a Handset element and adds its text as voicemail lines.
     */
    protected class HandsetTagHandler extends DefaultHandler {
        boolean inHandsetTag = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            DebugLog.logInfo(28, "Start Tag: " + localName);
            // The element name is matched ignoring case, so HANDSET and handset both count.
            if (localName.compareToIgnoreCase("Handset") == 0) {
                this.inHandsetTag = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String tagContents = new String(ch, start, length);
            DebugLog.logInfo(28, "chars: " + tagContents);

            // SAX can split one text node over several calls, and each piece is passed separately
            // to addVoicemailLine; whitespace inside the element is added too.
            if (inHandsetTag) {
                VoicemailService.this.addVoicemailLine(tagContents);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            DebugLog.logInfo(28, "End Tag: " + localName);
            if (localName.compareToIgnoreCase("Handset") == 0) {
                this.inHandsetTag = false;
            }
        }

    }
}
