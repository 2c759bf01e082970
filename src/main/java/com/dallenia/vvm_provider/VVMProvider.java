/*
 * Serves voicemail records and their attachment records from two SQLite databases with the same
 * schema: one under the app's internal storage and one under StorageUtils.getExternalDir().
 * getDatabaseHelper picks one per URI. A static UriMatcher turns each URI into one of four codes,
 * and query, insert, update, delete, openFile, getType and getStreamTypes all switch on that code.
 * Both database helpers are lazily created singletons: the first one built renames any legacy
 * file, and an upgrade to version 2 adds columns and then fills them on a background thread.
 * Attachment rows store paths to files on disk, so deleting voicemails removes those files first;
 * foreign-key cascade then removes the attachment rows.
 */
package com.dallenia.vvm_provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.ContactUtils;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.utils.VoicemailDbUtils;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.voicemail.data.VoicemailUris;
import tracking.EventTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import app.log2.VvmLog;
import app.log2.LogFileRotator;

public class VVMProvider extends ContentProvider
{
    // database
    private static class VoicemailDatabaseHelper extends SQLiteOpenHelper {

        /**
         * One helper per database file, created on first request under the class lock by
         * getInternal or getExternal and then kept. Every provider call on the same database
         * therefore shares one SQLiteOpenHelper and its open connection.
         */
        private static VoicemailDatabaseHelper internalInstance = null;
        private static VoicemailDatabaseHelper externalInstance = null;

        private VoicemailDatabaseHelper(Context context, String name) {
            // Schema version 2: a new file runs onCreate, and a file still at version 1 runs
            // onUpgrade. The rename below happens in the constructor, before any
            // getReadableDatabase or getWritableDatabase call opens the file, so the helper opens
            // the renamed file.
            super(context, name, null, 2);

            // Move a database still stored under the old file name to the new one
            if ("internal.db".equals(name))
            {
                File oldInternalFile = StorageUtils.getInternalFile("vvm3.db");
                File newInternalFile = StorageUtils.getInternalFile("internal.db");
                // Renames only when the old file exists and the new one does not, so an existing
                // new database is never overwritten; the old journal is then deleted because it
                // belongs to the old file name.
                if (oldInternalFile.exists() && !newInternalFile.exists())
                {
                    StorageUtils.renameFile(oldInternalFile.getPath(), newInternalFile.getPath());
                    StorageUtils.deleteFile(StorageUtils.getInternalFile("vvm3.db-journal"));
                }
            }
            else if ("external.db".equals(name))
            {
                File oldExternalFile = new File(StorageUtils.getExternalDir(), "vvm3.db");
                File newExternalFile = new File(StorageUtils.getExternalDir(), "external.db");
                if (oldExternalFile.exists() && !newExternalFile.exists())
                {
                    StorageUtils.renameFile(oldExternalFile.getPath(), newExternalFile.getPath());
                    StorageUtils.deleteFile(new File(StorageUtils.getExternalDir(), "vvm3.db-journal"));
                }
            }
        }

        /**
         * Wraps the context so that both getDatabasePath and openOrCreateDatabase resolve the name
         * under StorageUtils.getExternalDir() rather than the app's database directory;
         * SQLiteOpenHelper locates and opens its file through these context methods. Only the
         * context given on the first call is kept; later arguments are ignored.
         */
        public static synchronized VoicemailDatabaseHelper getExternal(Context context) {
            if (externalInstance == null) {
                externalInstance = new VoicemailDatabaseHelper(
                        new ContextWrapper(context) {
                            @Override
                            public File getDatabasePath(String name) {
                                return new File(StorageUtils.getExternalDir(), name);
                            }

                            @Override
                            public android.database.sqlite.SQLiteDatabase openOrCreateDatabase(
                                    String name, int mode, SQLiteDatabase.CursorFactory factory) {
                                // This overload ignores the mode argument and opens the file
                                // through the static SQLiteDatabase API using the full external
                                // path.
                                return SQLiteDatabase.openOrCreateDatabase(
                                        new File(StorageUtils.getExternalDir(), name).getPath(),
                                        factory);
                            }

                            @Override
                            public android.database.sqlite.SQLiteDatabase openOrCreateDatabase(
                                    String name, int mode, SQLiteDatabase.CursorFactory factory,
                                    DatabaseErrorHandler errorHandler) {
                                // Passes the full external path, rather than the bare name, to the
                                // wrapped context so that the file is created in the external
                                // directory.
                                return super.openOrCreateDatabase(
                                        new File(StorageUtils.getExternalDir(), name).getPath(),
                                        mode, factory, errorHandler);
                            }
                        }, "external.db");
            }
            return externalInstance;
        }

        /**
         * The internal helper uses the plain context, so its file sits in the app's normal
         * database directory.
         */
        public static synchronized VoicemailDatabaseHelper getInternal(Context context) {
            if (internalInstance == null) {
                internalInstance = new VoicemailDatabaseHelper(
                        context, "internal.db");
            }
            return internalInstance;

        }

        /**
         * Default folder_id for rows whose insert gives none: 0 in the internal database and 1 in
         * any other. Both the CREATE TABLE and the ALTER TABLE use it, so new and upgraded files
         * get the same default.
         */
        private int getDefaultFolderId() {
            if ("internal.db".equals(getDatabaseName()))
                return 0;
            else
                return 1;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            VvmLog.debug("onOpen: calling \"PRAGMA foreign_keys = ON;\"");
            // SQLite leaves foreign keys off on each new connection. onConfigure runs on every
            // open, before onCreate or onUpgrade, and turning them on here is what makes ON DELETE
            // CASCADE remove attachment rows along with their voicemail.
            db.execSQL("PRAGMA foreign_keys = ON;");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Creates the full version-2 schema at once, including folder_id, contact_name and
                // vtt_transcription, so onUpgrade only has work to do on files first created at
                // version 1. A SQLException is logged and not rethrown.
                db.execSQL("CREATE TABLE IF NOT EXISTS voicemails ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "audio_duration INTEGER, "
                        + "sent_date INTEGER, "
                        + "from_number TEXT, "
                        + "source_id TEXT, "
                        + "provider_id TEXT, "
                        + "has_content INTEGER DEFAULT 0, "
                        + "is_read INTEGER DEFAULT 0, "
                        + "folder_id INTEGER NOT NULL DEFAULT "
                            + getDefaultFolderId() + ", "
                        + "contact_name TEXT, "
                        + "vtt_transcription TEXT);");
                // Each attachment points at its voicemail through vm_id. The cascade deletes rows
                // only; the files named in filepath stay on disk unless delete() removes them
                // first.
                db.execSQL("CREATE TABLE IF NOT EXISTS attachments ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "create_date INTEGER, "
                        + "vm_id INTEGER, "
                        + "bodypart_id TEXT, "
                        + "mimetype TEXT, "
                        + "filepath TEXT, "
                        + "FOREIGN KEY(vm_id) "
                            + "REFERENCES voicemails"
                            + "(_id) ON DELETE CASCADE);");
            }
            catch (SQLException ex) {
                VvmLog.error("Exception in onCreate %s", ex.getMessage());
                ex.printStackTrace();
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding onDowngrade with a log call means that opening a file with a newer
            // version does not throw, as the default implementation would; the schema is left
            // unchanged.
            VvmLog.error("onDowngrade: Downgrading database from version " + oldVersion + " to "
                    + newVersion + ", not currently supported");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            VvmLog.debug("onOpen");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VvmLog.warn("onUpgrade: Upgrading database version from " + oldVersion + " to " + newVersion);

            // Conditionally add columns
            if (!columnExists(db, "voicemails", "folder_id")) {
                db.execSQL("ALTER TABLE voicemails ADD COLUMN " +
                    "folder_id INTEGER NOT NULL DEFAULT "
                        + getDefaultFolderId());
            }
            if (!columnExists(db, "voicemails", "contact_name")) {
                db.execSQL("ALTER TABLE voicemails ADD COLUMN " +
                        "contact_name TEXT");
            }
            if (!columnExists(db, "voicemails", "vtt_transcription")) {
                db.execSQL("ALTER TABLE voicemails ADD COLUMN " +
                        "vtt_transcription TEXT");
            }

            // Fill the columns added in version 2 for the existing records in the background
            if (oldVersion < 2 && newVersion >= 2) {
                // Backfills only when the upgrade moves from below 2 to 2 or higher. The work is
                // handed to another thread together with this db handle, so onUpgrade returns
                // without waiting for the scan.
                populateNewColumnsAsync(db);
            }
        }

        private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
            Cursor cursor = null;
            int columnIndex;
            try {
                // LIMIT 0 returns no rows but still gives the cursor the table's column names.
                // That makes the check cheap, and any exception, including a missing column from
                // getColumnIndexOrThrow or a missing table, results in false.
                cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
                columnIndex = cursor.getColumnIndexOrThrow(columnName);
                if (columnIndex == -1) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception ex) {
                VvmLog.debug("ColumnExistsInTable: column " + columnName + " not found in " +
                    tableName + " : " + ex.getMessage());
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Scans every voicemail row and fills contact_name and then vtt_transcription for each. A
         * partial wake lock with a 300000 ms (five-minute) timeout keeps the CPU running during
         * the scan. The lock ends on its own at the timeout, and the finally block releases it if
         * it is still held.
         */
        private void populateNewColumnsAsync(final SQLiteDatabase db) {
            ThreadUtils.runOnNewExecutor(new Runnable() {
                @Override
                public void run() {
                    long startTimeMs = System.currentTimeMillis();
                    int numScanned = 0;
                    int numMigrated = 0;
                    PowerManager powerManager = (PowerManager) AppApplication.getAppContext()
                            .getSystemService(Context.POWER_SERVICE);
                    // The tag combines the package name with this Runnable's toString, which gives
                    // each run its own tag in the log.
                    String wakeLockTag = AppInfoUtils.getAppPackageName() + "/" + this;
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                    VvmLog.debug("populateNewColumnsInVersion2Async: acquiring wakelock '%s'",
                            wakeLockTag);
                    wakeLock.acquire(300000L);
                    try {
                        SQLiteQueryBuilder vmBuilder = new SQLiteQueryBuilder();
                        vmBuilder.setTables("voicemails");
                        // With the projection map set, the builder accepts only the mapped
                        // voicemail columns, so VOICEMAIL_PROJECTION must name columns present in
                        // voicemailProjectionMap.
                        vmBuilder.setProjectionMap(voicemailProjectionMap);
                        try (
                                Cursor cursor = vmBuilder.query(db, VoicemailUris.VOICEMAIL_PROJECTION,
                                        null, null, null, null, null)) {
                            if (null != cursor) {
                                numScanned = cursor.getCount();
                                VvmLog.debug("populateNewColumnsInVersion2Async: updating %d " +
                                        "voicemails", numScanned);
                                while (cursor.moveToNext()) {
                                    // populateContactName catches nothing, so an exception there
                                    // ends the whole scan through the outer catch.
                                    // populateVttTranscription catches its own errors, so a bad
                                    // attachment skips only that voicemail.
                                    populateContactName(db, cursor);
                                    populateVttTranscription(db, cursor);
                                    numMigrated++;
                                }
                            } else {
                                VvmLog.error("populateNewColumnsInVersion2Async: VM Cursor is " +
                                        "null");
                            }
                        }
                    } catch (Exception ex) {
                        VvmLog.error("populateNewColumnsInVersion2Async: Exception %s", ex);
                        ex.printStackTrace();
                    } finally {
                        if (wakeLock.isHeld()) {
                            VvmLog.debug("populateNewColumnsInVersion2Async: releasing wakelock " +
                                    "'%s'", wakeLockTag);
                            wakeLock.release();
                        }
                        long endTimeMs = System.currentTimeMillis();
                        // The elapsed milliseconds are formatted as a Date in UTC, so the pattern
                        // shows minutes, seconds and milliseconds of the duration; for example,
                        // 83450 ms prints as 01:23.450. Hours are not part of the pattern.
                        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String endTimeStr = sdf.format(new Date(endTimeMs - startTimeMs));
                        VvmLog.debug("populateNewColumnsInVersion2Async: updated %d of %d " +
                                "voicemails in %s db in %s", numScanned, numMigrated,
                                getDatabaseName(), endTimeStr);
                    }
                }
            });
        }

        private void populateContactName(SQLiteDatabase db, Cursor vmCursor) {
            // Nothing happens for an empty or null from_number. A number the normalizer rejects
            // gets the app name from ViewUtils.getAppName; a valid one gets the display name from
            // the contact lookup. The row is written only when the chosen name is non-empty, and
            // it replaces any stored contact_name.
            String fromNumber = vmCursor.getString(vmCursor.getColumnIndexOrThrow(
                    "from_number"));
            if (!TextUtils.isEmpty(fromNumber)) {
                String contactName;
                if (!PhoneNumberNormalizer.getInstance().isValidNumber(fromNumber)) {
                    contactName = ViewUtils.getAppName();
                } else {
                    contactName = ContactUtils.getContactInfo(fromNumber).getDisplayName();
                }

                if (!TextUtils.isEmpty(contactName)) {
                    ContentValues values = new ContentValues();
                    values.put("contact_name", contactName);

                    long vmId = vmCursor.getLong(vmCursor.getColumnIndexOrThrow("_id"));
                    // The update filters on the primary key, so exactly one row is expected. Any
                    // other count is only logged, and the scan continues.
                    int numRowsUpdated = db.update("voicemails", values,
                            "_id=?", new String[]{Long.toString(vmId)});
                    if (numRowsUpdated != 1) {
                        VvmLog.error("populateContactNameColumn: update of vmId %d updated %d " +
                                "rows", vmId, numRowsUpdated);
                    } else {
                        VvmLog.debug("populateContactNameColumn: updated vmId %d with %s '%s'",
                                vmId, "contact_name", contactName);
                    }
                }
            }
        }

        private void populateVttTranscription(SQLiteDatabase db, Cursor vmCursor) {
            // Store the text of the first non-empty text/plain attachment as the transcription
            long vmId = vmCursor.getLong(vmCursor.getColumnIndexOrThrow("_id"));
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("attachments");
            // The attachment projection map restricts this query to the mapped attachment columns,
            // as with the voicemail query above.
            builder.setProjectionMap(attachmentProjectionMap);
            try {
                try (Cursor cursor = builder.query(
                        db,
                        VoicemailUris.ATTACHMENT_PROJECTION,
                        "vm_id=?",
                        new String[] { Long.toString(vmId) },
                        null,
                        null,
                        null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        String mimeType = cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                        "mimetype"));
                        if ("text/plain".equals(mimeType)) {
                            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                                    "filepath"));
                            File txtFile = new File(filePath);
                            // A missing file is skipped without error and the loop moves on to the
                            // next attachment of the same voicemail.
                            if (txtFile.exists()) {
                                byte[] encoded =
                                        Files.readAllBytes(Paths.get(txtFile.getPath()));
                                // The bytes are decoded with the platform default charset, and the
                                // whole file is held in memory and stored in the column as it is.
                                String vttFormatText = new String(encoded);
                                if (!TextUtils.isEmpty(vttFormatText)) {
                                    ContentValues values = new ContentValues();
                                    values.put("vtt_transcription", vttFormatText);
                                    int numRowsUpdated = db.update("voicemails",
                                            values, "_id=?",
                                            new String[]{Long.toString(vmId)});
                                    if (numRowsUpdated != 1) {
                                        VvmLog.error("populateVttTranscription: update of " +
                                                        "vmId %d updated %d rows",
                                                vmId, numRowsUpdated);
                                    } else {
                                        VvmLog.debug("populateVttTranscription: updated vmId %d " +
                                                        "with %s '%s'",
                                                vmId,
                                                "vtt_transcription",
                                                vttFormatText);
                                    }
                                    // Stops after the first successful write, so later text/plain
                                    // attachments never replace it. Empty files do not reach this
                                    // point, so they let the loop try the next attachment.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                VvmLog.error("populateVttTranscription: Exception %s", ex);
                ex.printStackTrace();
            }
        }
    }

    // Match codes: 1 = vm, 2 = vm/#, 3 = vm_attachment, 4 = vm_attachment/#
    private static final UriMatcher uriMatcher;
    static{
        // The same four patterns are registered under three authorities, so URIs from any of them
        // get the same code; which database serves them is decided separately in
        // getDatabaseHelper. The # wildcard matches only a numeric segment, so vm/abc gets
        // NO_MATCH, and every switch then throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.inbox", "vm", 1);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.saved", "vm", 1);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.blocked", "vm", 1);

        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.inbox", "vm/#", 2);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.saved", "vm/#", 2);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.blocked", "vm/#", 2);

        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.inbox", "vm_attachment", 3);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.saved", "vm_attachment", 3);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.blocked", "vm_attachment", 3);

        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.inbox", "vm_attachment/#", 4);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.saved", "vm_attachment/#", 4);
        uriMatcher.addURI("com.dallenia.app.vvm3.Sdk.blocked", "vm_attachment/#", 4);
    }

    /**
     * Identity map from column name to column name. With it set, SQLiteQueryBuilder rejects any
     * requested column not listed and uses the listed columns when the projection is null. A new
     * column in voicemails must also be added here before queries can return it.
     */
    private static HashMap<String, String> voicemailProjectionMap;
    static {
        voicemailProjectionMap = new HashMap<String, String>();
        voicemailProjectionMap.put("_id", "_id");
        voicemailProjectionMap.put("audio_duration", "audio_duration");
        voicemailProjectionMap.put("sent_date", "sent_date");
        voicemailProjectionMap.put("from_number", "from_number");
        voicemailProjectionMap.put("source_id", "source_id");
        voicemailProjectionMap.put("provider_id", "provider_id");
        voicemailProjectionMap.put("has_content", "has_content");
        voicemailProjectionMap.put("is_read", "is_read");
        voicemailProjectionMap.put("folder_id", "folder_id");
        voicemailProjectionMap.put("contact_name", "contact_name");
        voicemailProjectionMap.put("vtt_transcription", "vtt_transcription");
    }

    private static HashMap<String, String> attachmentProjectionMap;
    static {
        // Same kind of allow-list for the attachments table.
        attachmentProjectionMap = new HashMap<String, String>();
        attachmentProjectionMap.put("_id", "_id");
        attachmentProjectionMap.put("vm_id", "vm_id");
        attachmentProjectionMap.put("create_date",
                "create_date");
        attachmentProjectionMap.put("bodypart_id",
                "bodypart_id");
        attachmentProjectionMap.put("mimetype",
                "mimetype");
        attachmentProjectionMap.put("filepath",
                "filepath");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only single-attachment URIs can be opened as files; every other URI, voicemail items
        // included, throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 4:
                return openAttachmentFile(uri, mode);
            default:
                throw new IllegalArgumentException("URI invalid. Did not match vm_attachment/#.");
        }
    }

    private final ParcelFileDescriptor openAttachmentFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        // Resolves the path through this provider's own query with the same URI. Code 4 filters on
        // _id, so the cursor holds zero or one row; zero throws the "No entry" error, and more
        // than one throws the "Multiple items" error.
        Cursor c = query(uri, new String[]{"filepath"}, null, null, null);
        int count = (c != null) ? c.getCount() : 0;

        if (count != 1) {
            // If there is not exactly one result, throw an appropriate exception
            VoicemailDbUtils.closeCursor(c);
            if (count == 0) {
                throw new FileNotFoundException("No entry for " + uri);
            }
            throw new FileNotFoundException("Multiple items at " + uri);
        }
        c.moveToFirst();

        String path = null;
        // getColumnIndex returns -1 when the column is absent. Both that case and a NULL stored
        // path leave path null, which produces the FileNotFoundException below.
        int columnIndex = c.getColumnIndex("filepath");
        if (columnIndex >= 0) {
            path = c.getString(columnIndex);
        }
        VoicemailDbUtils.closeCursor(c);

        if (path == null) {
            throw new FileNotFoundException("Column filepath not found.");
        }

        // The mode string from the caller, such as "r" or "rw", becomes ParcelFileDescriptor
        // flags, and the stored path is opened directly with those flags.
        int modeBits = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(new File(path), modeBits);
    }

    private VoicemailDatabaseHelper getDatabaseHelper(final Uri uri) {
        // When VoicemailDbUtils.isVoicemailUri accepts the URI, the external database is used;
        // every other URI goes to the internal one. query, insert, update, delete and openFile all
        // route through this, so one URI always reaches the same file.
        return VoicemailDbUtils.isVoicemailUri(uri) ?
                VoicemailDatabaseHelper.getExternal(getContext()) :
                VoicemailDatabaseHelper.getInternal(getContext());
    }

    @Override
    public int delete(Uri uri, String selection, String[] whereArgs) {
        VvmLog.debug("Deleting %s where %s whereArgs %s", uri, selection, whereArgs);

        SQLiteDatabase db = getDatabaseHelper(uri).getWritableDatabase();
        int count = 0;
        String tableName = "voicemails";

        switch (uriMatcher.match(uri)) {
            // The path segments of vm/7 are ["vm", "7"], so get(1) is the id. A caller selection
            // of is_read=1 becomes "_id = 7 AND is_read=1". With no break, code 2 continues into
            // code 1, so single-item deletes also remove attachment files.
            case 2:
                String where = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = where + " AND " + selection;
                } else {
                    selection = where;
                }
            case 1:
                // Delete the attachment files of the matching voicemails before their rows are removed.
                deleteAttachmentFiles(db, selection, whereArgs);
                break;

            case 3:
                // Code 3 deletes attachment rows only; the files they name are not touched here.
                // Code 4 is not handled by delete and falls to the default branch, which throws.
                tableName = "attachments";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        count = db.delete(tableName, selection, whereArgs);
        // Observers of the given URI are notified even when no rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Works in two steps: it collects the _id of every voicemail matching the selection that
     * delete will use, then finds the attachments whose vm_id is in that list and deletes each
     * file. It returns how many files File.delete actually removed, a count delete() does not use.
     */
    private int deleteAttachmentFiles(SQLiteDatabase db, String vmSelection, String[] vmSelectionArgs) {
        int count = 0;
        Cursor c = db.query("voicemails",
                new String[]{"_id"},
                vmSelection, vmSelectionArgs, null, null, null);
        if (c != null) {
            ArrayList<Long> vmIds = new ArrayList<Long>(c.getCount());
            while (c.moveToNext()) {
                vmIds.add(c.getLong(c.getColumnIndexOrThrow("_id")));
            }
            VoicemailDbUtils.closeCursor(c);

            // The ids are joined with commas into the IN list; for example, ids 3 and 8 give
            // "vm_id IN (3,8)".
            c = db.query("attachments",
                    new String[]{ "_id",
                            "vm_id",
                            "filepath" },
                    "vm_id IN ("
                            + TextUtils.join(",", vmIds.toArray()) + ")",
                    null, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    String filePath = c.getString(
                            c.getColumnIndexOrThrow("filepath"));
                    // File.delete returns false for a file that is already gone, so missing files
                    // are not counted and the loop does not stop.
                    if (new File(filePath).delete()) {
                        count++;
                    }
                }
                VoicemailDbUtils.closeCursor(c);
            }
        }
        return count;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // Voicemail URIs report no stream types (null). Attachment URIs, including the ones
        // openFile accepts, reach the default branch and throw IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                return null;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only voicemail URIs have a MIME type here: a directory type for the collection and an
        // item type for vm/#. Attachment URIs throw IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.dallenia.voicemail";

            case 2:
                return "vnd.android.cursor.item/com.dallenia.voicemail";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues givenValues) {
        // Inserts are accepted only on the two collection URIs; item URIs throw
        // IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                return insertVoicemail(uri, givenValues);

            case 3:
                return insertAttachment(uri, givenValues);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Uri insertVoicemail(Uri uri, ContentValues givenValues) {
        // Copies the caller's values so that adding the default sent_date does not change the
        // caller's object; null values start from an empty set.
        ContentValues values = (givenValues != null) ? new ContentValues(givenValues) :
                new ContentValues();

        // Make sure that the necessary fields are set.
        if (!values.containsKey("sent_date")) {
            values.put("sent_date", System.currentTimeMillis());
        }

        SQLiteDatabase db = getDatabaseHelper(uri).getWritableDatabase();
        // from_number is the null-column hack, which lets an empty ContentValues still insert a
        // row. SQLiteDatabase.insert returns -1 on failure, and that leads to the SQLException
        // below.
        long rowID = db.insert("voicemails", "from_number", values);
        // If successful, return a URI to the new entry.
        if (rowID > 0) {
            if (values.containsKey("source_id")) {
                VvmLog.debug("Inserted Voicemail mId=%d UID=%s Uri=%s", rowID,
                        values.get("source_id"), uri);
            }
            // Appends the new row id; for example, .../vm with rowID 12 becomes .../vm/12.
            // Observers of that item URI are then notified.
            uri = ContentUris.withAppendedId(uri, rowID);
            VvmLog.debug("Inserted url %s", uri);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        // If fail, throw exception
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Works as an upsert keyed on the file path. VoicemailDbUtils.getAttachmentFilePath derives
     * the path from the URI and values, and the path is written into the caller's ContentValues.
     * An existing row with that path is updated and keeps its _id; otherwise a new row is
     * inserted.
     */
    private Uri insertAttachment(Uri uri, ContentValues values) {
        VvmLog.debug("Inserting VoiceMailAttachmentRecord " + values);

        long id;
        final String filePath = VoicemailDbUtils.getAttachmentFilePath(uri, values);
        values.put("filepath", filePath);

        // Goes through this provider's query with code 3, so the lookup reads the same database
        // that the write below will use.
        Cursor cursor = query(uri, new String[] { "_id" },
                "filepath=?", new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        } else {
            id = -1;
        }
        VoicemailDbUtils.closeCursor(cursor);

        SQLiteDatabase db = getDatabaseHelper(uri).getWritableDatabase();
        if (id == -1) {
            // Insert, not update
            id = db.insert("attachments",
                    "filepath", values);
        } else {
            final int numRowsUpdated = db.update("attachments",
                    values, "_id=?", new String[] { Long.toString(id) });
            if (numRowsUpdated != 1) {
                // A mismatched update count is only logged. The existing id is still returned, so
                // the caller receives a URI for the row that was found.
                VvmLog.error("Update of row %d updated %d rows", id, numRowsUpdated);
            } else {
                VvmLog.debug("Updated row %d", id);
            }
        }

        // Covers an insert that returned -1; a positive id from either branch is turned into an
        // item URI for the result.
        if (id <= 0) {
            throw new SQLException("Failed to insert attachment row");
        }
        final Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public boolean onCreate() {
        try {
            // The app context is set first because other code reads it through
            // AppApplication.getAppContext(), including the background backfill in the database
            // helper.
            AppApplication.setAppContext(getContext());
            EventTracker.start();
            // Log files are set up when LogFileRotator has no file tree yet, or when
            // PhoneNumberNormalizer.isSupportedSim accepts the device's SIM. The logging level is
            // then taken from VvmOverrideProperties, with the current level as the fallback.
            if (!LogFileRotator.hasFileTree() || PhoneNumberNormalizer.isSupportedSim(getContext())) {
                LogFileRotator.init(getContext(), "omtp");
                VvmLog.setLogLevel(VvmOverrideProperties.getLoggingLevel(VvmLog.getLogLevel()));
                VvmLog.debug("onCreate setting up logging");
            } else {
                VvmLog.debug("onCreate not setting up logging");
            }
        } catch (Exception e) {
            VvmLog.error("onCreate error setting up logging " + e.getMessage());
            e.printStackTrace();
        }
        // Any setup exception is logged and swallowed, so onCreate always returns true and the
        // provider stays available.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("voicemails");
                qb.setProjectionMap(voicemailProjectionMap);
                if (TextUtils.isEmpty(sortOrder)) {
                    // A sort order that does not mention sent_date gets it as a secondary key; for
                    // example, "is_read ASC" becomes "is_read ASC ,sent_date DESC".
                    sortOrder = "sent_date DESC";
                } else if (!sortOrder.contains("sent_date")){
                    // if ORDER BY clause doesn't contain DATE column, add secondary ordering
                    sortOrder += " ,sent_date DESC";
                }
                break;
            case 2:
                qb.setTables("voicemails");
                qb.setProjectionMap(voicemailProjectionMap);
                // appendWhere adds the id filter, which the builder combines with the caller's
                // selection using AND. The caller's sort order is ignored for this code and for
                // both attachment codes.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                sortOrder = null;
                break;
            case 3:
                qb.setTables("attachments");
                qb.setProjectionMap(attachmentProjectionMap);
                sortOrder = null;
                break;
            case 4:
                qb.setTables("attachments");
                qb.setProjectionMap(attachmentProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                sortOrder = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads go through the readable database of the helper that getDatabaseHelper chose for
        // this URI.
        SQLiteDatabase db = getDatabaseHelper(uri).getReadableDatabase();
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper(uri).getWritableDatabase();
        int count = 0;
        String tableName = "voicemails";

        switch (uriMatcher.match(uri)) {
            case 4:
                // Codes 4 and 2 put the id filter from path segment 1 ahead of the caller's
                // selection and then continue into their collection case, which sets the table.
                String where = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = where + " AND " + selection;
                } else {
                    selection = where;
                }
                // intentional fall through to ATTACHMENT:
            case 3:
                tableName = "attachments";
                break;
            case 2:
                where = "_id = " + uri.getPathSegments().get(1);
                if (selection != null) {
                    selection = where + " AND " + selection;
                } else {
                    selection = where;
                }
                // intentional fall through to VOICEMAIL:
            case 1:
                tableName = "voicemails";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if ("attachments".equals(tableName) && values != null
                && values.containsKey("filepath")) {
            // The attachment file path is assigned by the provider on insert
            values = new ContentValues(values);
            values.remove("filepath");
            // Updates on attachment URIs never change filepath: the key is removed from a copy, so
            // the caller's values stay as they were. If filepath was the only key, the method
            // returns 0 without writing to the database or notifying observers.
            if (values.size() == 0) {
                return 0;
            }
        }
        count = db.update(tableName, values, selection, selectionArgs);
        // Observers of the given URI are notified after every update that reaches the database,
        // even when the count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
