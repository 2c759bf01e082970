/*
 * Reads and writes voicemail rows, and their attachment rows and files, for one folder (inbox,
 * saved or blocked) through a ContentResolver. getProvider hands out one lazily created instance
 * per folder, and each instance fixes its voicemail and attachment Uris in the constructor. Writes
 * turn Voicemail fields into ContentValues through buildContentValues; queries in queryVoicemails,
 * getVoicemailsByIds and containsVoicemail restrict rows to this folder's folder_id, and rows are
 * mapped back with readVoicemail and readAttachment. Storing content follows a fixed order: insert
 * the attachment record, write the bytes to its Uri, then set has_content on the voicemail.
 * moveToFolder chains these steps across two instances and deletes the source row last.
 */
package com.dallenia.common.voicemail.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.log2.VvmLog;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.VoicemailDbUtils;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.common.voicemail.data.VoicemailUris.SortOrder;
import io.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Access to the voicemails and their attachments of one folder in the content provider.
 * One instance exists per folder.
 */
public class SMVoicemailProvider implements VoicemailProvider {

    /**
     * Base Uri for inserts and row queries of this folder, chosen in the constructor from the
     * folder.
     */
    private final Uri voicemailsUri;
    /**
     * Base Uri of the attachment table for this folder; attachment Uris are this Uri with the row
     * id appended, and single-record deletes filter on it by _id.
     */
    private final Uri attachmentsUri;
    private final ContentResolver resolver;
    /**
     * Assigned only in the constructor; its index is written to folder_id and used as the folder
     * filter, and its DB authority is the target of every applyBatch call.
     */
    private FolderAuthority folderAuthority;

    /**
     * Per-folder cache, filled on the first getProvider request for that folder and returned
     * unchanged on later requests.
     */
    private static SMVoicemailProvider inboxProvider;
    private static SMVoicemailProvider savedProvider;
    private static SMVoicemailProvider blockedProvider;

    /**
     * Returns null for a null folder or for any value outside the three handled cases, after
     * logging; otherwise each call for the same folder returns the same instance, built with the
     * application context's resolver.
     */
    public static SMVoicemailProvider getProvider(FolderAuthority folderAuthority) {
        if (folderAuthority != null){
            switch (folderAuthority) {
                case INBOX:
                    if (inboxProvider == null){
                        inboxProvider = new SMVoicemailProvider(AppApplication.getAppContext().getContentResolver(),
                                folderAuthority);
                    }
                    return inboxProvider;
                case SAVED:
                    if (savedProvider == null){
                        savedProvider = new SMVoicemailProvider(AppApplication.getAppContext().getContentResolver(),
                                folderAuthority);
                    }
                    return savedProvider;
                case BLOCKED:
                    if(blockedProvider == null){
                        blockedProvider = new SMVoicemailProvider(AppApplication.getAppContext().getContentResolver(),
                                folderAuthority);
                    }
                    return blockedProvider;
                default:
                    VvmLog.error("getSMVoicemailProvider: Unhandled FolderIdAuthority %s", folderAuthority);
            }
        }else{
            VvmLog.error("getSMVoicemailProvider: FolderIdAuthority is null");
        }
        return null;
    }

    /**
     * Private, so instances come only from getProvider. Each of the three cases assigns both final
     * Uri fields; any other folder value throws IllegalArgumentException, so a constructed
     * instance always has both Uris set.
     */
    private SMVoicemailProvider(ContentResolver resolver, FolderAuthority folderAuthority) {
        this.resolver = resolver;
        this.folderAuthority = folderAuthority;
        switch (folderAuthority) {
            case INBOX:
                this.attachmentsUri = VoicemailUris.INBOX_ATTACHMENT_URI;
                this.voicemailsUri = VoicemailUris.INBOX_BASE_URI;
                break;
            case SAVED:
                this.attachmentsUri = VoicemailUris.SAVED_ATTACHMENT_URI;
                this.voicemailsUri = VoicemailUris.SAVED_BASE_URI;
                break;
            case BLOCKED:
                this.attachmentsUri = VoicemailUris.BLOCKED_ATTACHMENT_URI;
                this.voicemailsUri = VoicemailUris.BLOCKED_BASE_URI;
                break;
            default:
                VvmLog.error("buildVoicemailUriWithSourceId: Unhandled FolderIdAuthority %s", folderAuthority);
                throw new IllegalArgumentException("Unhandled FolderIdAuthority " + folderAuthority);
        }
    }

    /**
     * Static so the static insertVoicemails can use it. The message ends with the voicemail's
     * string form, which is "null" when callers pass null for list or map checks.
     */
    private static void requireVoicemail(boolean test, String message, Voicemail voicemail) {
        if (!test) {
            throw new IllegalArgumentException(message + ": " + voicemail);
        }
    }

    /**
     * Same check as requireVoicemail, used by buildAttachmentValues to reject payloads missing
     * required fields.
     */
    private void requirePayload(boolean test, String message, VoicemailPayload payload) {
        if (!test) {
            throw new IllegalArgumentException(message + ": " + payload);
        }
    }

    /**
     * Sends all operations to the folder's DB authority in one batch. Any exception is logged and
     * turned into an empty array, so callers that count results see 0 and insertVoicemails returns
     * an empty list.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        try {
            return resolver.applyBatch(folderAuthority.getDBAuthority(), operations);
        } catch (Exception e) {
            VvmLog.error("Failed to execute batch on voicemails: %s", e.getMessage());
            return new ContentProviderResult[0];
        }
    }

    /**
     * Each map key is the row Uri to update and each value supplies the new fields; an empty map
     * throws IllegalArgumentException. The result is results.length, the number of operations on
     * success, for example 3 for a map of three entries, and 0 if the batch failed; row counts
     * inside the results are not summed.
     */
    @Override
    public int bulkUpdate(Map<Uri, Voicemail> voicemails) {
        requireVoicemail(voicemails.size() != 0, "Can't update an empty map of voicemails", null);
        VvmLog.debug("Batch updating %d voicemails", voicemails.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(voicemails.size());
        for (Uri uri : voicemails.keySet()) {
            Voicemail voicemail = voicemails.get(uri);
            // A voicemail that carries its own Uri is rejected, since the target row is taken only
            // from the map key.
            requireVoicemail(!voicemail.hasUri(), "Can't update the Uri of a voicemail", voicemail);
            ContentValues values = buildContentValues(voicemail);
            operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
        }
        ContentProviderResult[] results = applyBatch(operations);
        return results.length;
    }

    /**
     * Puts only the fields the voicemail has, so an update leaves every other column unchanged.
     * sent_date and audio_duration are stored as strings and is_read as 1 or 0; id, Uri and
     * has_content are never written here.
     */
    private ContentValues buildContentValues(Voicemail voicemail) {
        ContentValues values = new ContentValues();
        if (voicemail.hasTimestampMillis()) {
            values.put("sent_date", String.valueOf(voicemail.getTimestampMillis()));
        }
        if (voicemail.hasNumber()) {
            values.put("from_number", voicemail.getNumber());
        }
        if (voicemail.hasDuration()) {
            values.put("audio_duration", String.valueOf(voicemail.getDuration()));
        }
        if (voicemail.hasSourceId()) {
            values.put("source_id", voicemail.getSourceId());
        }
        if (voicemail.hasRead()) {
            values.put("is_read", voicemail.isRead() ? 1 : 0);
        }
        if (voicemail.hasFolderId()) {
            values.put("folder_id", voicemail.getFolderId());
        }
        if (voicemail.hasContactName()) {
            values.put("contact_name", voicemail.getContactName());
        }
        if (voicemail.hasVttTranscription()) {
            values.put("vtt_transcription", voicemail.getVttTranscription());
        }
        return values;
    }

    /**
     * Writes only the fields present on the voicemail to the given Uri and returns the resolver's
     * updated row count.
     */
    @Override
    public int update(Uri uri, Voicemail voicemail) {
        VvmLog.debug("Updating voicemail: " + voicemail + " for uri: " + uri);
        ContentValues values = buildContentValues(voicemail);
        return resolver.update(uri, values, null, null);
    }

    /**
     * Builds insert values: the voicemail must have no id and must have a timestamp, otherwise
     * IllegalArgumentException. A missing read flag defaults to 0 and a missing folder id to this
     * folder's index, so an inbox insert without a folder id gets folder_id equal to the inbox
     * index; an explicit folder id is kept as given.
     */
    @Override
    public ContentValues toContentValues(Voicemail voicemail) {
        requireVoicemail(!voicemail.hasId(), "Inserted voicemails must not have an id", voicemail);
        requireVoicemail(voicemail.hasTimestampMillis(), "Inserted voicemails must have a timestamp", voicemail);
        ContentValues values = buildContentValues(voicemail);
        if (!voicemail.hasRead())
            values.put("is_read", 0);
        if (!voicemail.hasFolderId()) {
            values.put("folder_id", folderAuthority.getIndex());
        }
        return values;
    }

    /**
     * Both mime type and body part number must be non-empty, since TextUtils.isEmpty rejects null
     * as well as empty. The file path column is not set here.
     */
    private ContentValues buildAttachmentValues(long voicemailId, VoicemailPayload payload) {
        requirePayload(!TextUtils.isEmpty(payload.getMimeType()), "Inserted payloads must have a mime type", payload);
        requirePayload(!TextUtils.isEmpty(payload.getBodyPartNumber()), "Inserted payloads must have a body part number",
                payload);
        ContentValues values = new ContentValues();
        values.put("vm_id", voicemailId);
        values.put("create_date", payload.getCreateDate());
        values.put("bodypart_id", payload.getBodyPartNumber());
        values.put("mimetype", payload.getMimeType());
        return values;
    }

    /**
     * Used by insertVoicemails as the target of each insert operation.
     */
    @Override
    public Uri getContentUri() {
        return this.voicemailsUri;
    }

    @Override
    public FolderAuthority getSchema() {
        return folderAuthority;
    }

    /**
     * An empty list throws IllegalArgumentException. Builds one delete operation per Uri in a
     * single batch and returns results.length, so two Uris give 2 on success and 0 when the batch
     * fails.
     */
    @Override
    public int deleteMany(List<Uri> uris) {
        requireVoicemail(uris.size() != 0, "Can't update an empty map of voicemails", null);
        VvmLog.debug("Batch deleting %d voicemails", uris.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(uris.size());
        for (Uri uri : uris) {
            operations.add(ContentProviderOperation.newDelete(uri).build());
        }
        ContentProviderResult[] results = applyBatch(operations);
        return results.length;
    }

    /**
     * Removes only the voicemail row at the Uri; attachment rows and files are not touched by this
     * method. Returns the resolver's deleted row count.
     */
    @Override
    public int delete(Uri uri) {
        requireVoicemail(uri != null, "Can't delete with a null Uri", null);
        VvmLog.debug("Deleting the voicemail: %s", uri);
        return resolver.delete(uri, null, null);
    }

    /**
     * Deletes by _id within this folder's attachment table, binding the id as a selection
     * argument; returns the number of rows removed.
     */
    private int deleteAttachmentRecord(long attachmentId) {
        VvmLog.debug("Deleting attachment for _id: %d", attachmentId);
        return resolver.delete(attachmentsUri, "_id = ?",
                new String[]{Long.toString(attachmentId)});
    }

    /**
     * Deletes the attachment file from disk.
     *
     * @param path path to file.
     */
    private void deleteFile(String path) {
        // A null path or a missing file is skipped; a failed delete is only logged and does not
        // throw.
        if (path != null) {
            File attachmentFile = new File(path);
            if (attachmentFile.exists()) {
                boolean deleted = attachmentFile.delete();
                if (!deleted) {
                    VvmLog.debug("Failed to delete attachment: %s", path);
                }
            }
        }
    }

    /**
     * Returns a cursor over the voicemails of this folder that match the filter.
     */
    private Cursor queryVoicemails(Uri uri, VoicemailFilter filter,
                                  String[] projection, String sortBy, SortOrder order) {
        // The folder filter is combined with the caller's filter, so only rows whose folder_id
        // equals this folder's index come back, whatever filter is passed.
        VoicemailFilter folderFilter = VoicemailFilters.byFolderId(folderAuthority.getIndex());
        VoicemailFilter finalFilter = VoicemailFilters.combine(folderFilter, filter);
        // No selection arguments are passed, so the combined where clause must carry its values
        // inline; the ORDER BY text comes from VoicemailDbUtils.appendSortOrder with the given
        // column and order.
        return resolver.query(uri, VoicemailUris.VOICEMAIL_PROJECTION,
                finalFilter.getWhereClause(), null,
                VoicemailDbUtils.appendSortOrder(sortBy, order));
    }

    /**
     * Selects attachment rows whose vm_id equals the last path segment of the voicemail Uri, so a
     * Uri ending in 42 yields the attachments with vm_id 42. No folder filter is applied, and the
     * cursor is closed in finally even when reading fails.
     */
    @Override
    public List<VoicemailAttachment> getAttachments(Uri voicemailUri) {
        Cursor attachmentCursor = null;
        try {
            attachmentCursor =
                    resolver.query(attachmentsUri, VoicemailUris.ATTACHMENT_PROJECTION,
                            VoicemailDbUtils.buildEqualsClause("vm_id", voicemailUri.getLastPathSegment()), null, null);
            List<VoicemailAttachment> attachments = new ArrayList<VoicemailAttachment>(attachmentCursor.getCount());
            while (attachmentCursor.moveToNext()) {
                attachments.add(readAttachment(attachmentCursor));
            }
            return attachments;
        } finally {
            VoicemailDbUtils.closeCursor(attachmentCursor);
        }
    }

    /**
     * For each payload, a record is inserted and its bytes written before the next payload starts;
     * has_content is set once after all of them. An IOException stops the loop, leaving earlier
     * records in place and has_content unset. An empty list inserts nothing but still marks the
     * voicemail.
     */
    @Override
    public void writePayloads(Voicemail voicemail, List<VoicemailPayload> payloads) throws IOException {
        for (VoicemailPayload payload : payloads) {
            Uri attachmentUri = insertAttachmentRecord(voicemail.getId(), payload);
            writeContent(attachmentUri, payload.getBytes());
        }
        markHasContent(voicemail);
    }

    /**
     * Stores one payload as a new attachment of the voicemail and marks the voicemail as having content.
     */
    public void writePayload(Voicemail voicemail, VoicemailPayload payload) throws IOException {
        // Same order as writePayloads for one payload; the voicemail needs an id for vm_id and a
        // Uri for the has_content update.
        Uri attachmentUri = insertAttachmentRecord(voicemail.getId(), payload);
        writeContent(attachmentUri, payload.getBytes());
        markHasContent(voicemail);
    }

    /**
     * Inserts a new attachment record for the payload, removes the old attachment's record and file
     * and writes the payload content. Returns the Uri of the record written.
     */
    public Uri replaceAttachment(VoicemailAttachment attachment, VoicemailPayload payload) throws IOException {
        // The new record is inserted before the old record and file are deleted. A payload with the
        // old attachment's file path updates that record instead, which is then kept.
        Uri attachmentUri = insertAttachmentRecord(attachment.getVmId(), payload);
        if (ContentUris.parseId(attachmentUri) != attachment.getId()) {
            deleteAttachmentRecord(attachment.getId());
            deleteFile(attachment.getFilePath());
        }
        // The bytes are written after any old record and file are removed, so the returned Uri
        // refers to content holding this payload.
        writeContent(attachmentUri, payload.getBytes());
        return attachmentUri;
    }

    /**
     * Opens the attachment record's Uri for writing through the resolver, so the provider decides
     * where the file lives.
     */
    private void writeContent(Uri uri, byte[] inputBytes) throws IOException, IllegalArgumentException {
        VvmLog.debug("Writing new voicemail content: %s", uri);
        OutputStream out = null;
        try {
            // The stream is opened before the null check. Null bytes therefore still open and
            // close the target before IllegalArgumentException is thrown. "wt" truncates a kept file, so a
            // shorter payload leaves none of the old content behind ("w" does not truncate on Android 10+).
            out = resolver.openOutputStream(uri, "wt");
            if (inputBytes != null) {
                out.write(inputBytes);
            } else {
                throw new IllegalArgumentException("setVoicemailContent: inputBytes are null");
            }
        } finally {
            // Errors while closing are swallowed; errors from opening or writing still propagate
            // as IOException.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Sets has_content on the voicemail's own Uri, so the voicemail must carry one, as those built
     * by readVoicemail do. Any row count other than exactly 1 throws IOException, for example 0
     * when that row is gone.
     */
    private void markHasContent(Voicemail voicemail) throws IOException {
        Uri trueUri = voicemail.getUri();
        ContentValues values = new ContentValues();
        values.put("has_content", true);
        VvmLog.debug("updating VoicemailUri: %s UID:%s, with values:%s", trueUri, voicemail.getSourceId(), values);
        int updatedRows = resolver.update(trueUri, values, null, null);

        if (updatedRows != 1) {
            throw new IOException("Updating voicemail should have updated 1 row, was: " + updatedRows);
        }
    }

    /**
     * Batch-inserts into the inbox through its cached instance.
     */
    public static List<Uri> insertInboxVoicemails(List<Voicemail> voicemails) {
        VoicemailProvider voicemailDb = getProvider(VoicemailUris.FolderAuthority.INBOX);
        return insertVoicemails(voicemails, voicemailDb);
    }

    /**
     * Batch-inserts into the blocked folder through its cached instance.
     */
    public static List<Uri> insertBlockedVoicemails(List<Voicemail> voicemails) {
        VoicemailProvider voicemailDb = getProvider(VoicemailUris.FolderAuthority.BLOCKED);
        return insertVoicemails(voicemails, voicemailDb);
    }

    /**
     * The log labels the target "external" or "internal" depending on whether the folder's DB
     * authority passes VoicemailDbUtils.isVoicemailAuthority. toContentValues enforces the insert
     * rules before the resolver inserts into voicemailsUri and returns the new row's Uri.
     */
    @Override
    public Uri insert(Voicemail voicemail) {
        VvmLog.debug("Inserting voicemail into %s db for authority %s: %s",
                (VoicemailDbUtils.isVoicemailAuthority(folderAuthority.getDBAuthority())) ? "external" : "internal",
                folderAuthority.getDBAuthority(), voicemail);
        ContentValues values = toContentValues(voicemail);
        return resolver.insert(voicemailsUri, values);
    }

    /**
     * An empty list throws IllegalArgumentException. All values are built before the batch runs,
     * so a voicemail that fails the insert rules throws before anything is inserted. Result Uris
     * follow batch order, and the list is empty when the batch fails.
     */
    private static List<Uri> insertVoicemails(List<Voicemail> voicemails, VoicemailProvider voicemailDb) {
        requireVoicemail(voicemails.size() != 0, "Empty list of voicemails to insert.", null);
        List<Uri> resultUris = new ArrayList<Uri>(voicemails.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (Voicemail voicemail : voicemails) {
            ContentValues values = voicemailDb.toContentValues(voicemail);
            operations.add(ContentProviderOperation.newInsert(voicemailDb.getContentUri()).withValues(values).build());
        }
        ContentProviderResult[] results = voicemailDb.applyBatch(operations);
        for (ContentProviderResult result : results) {
            resultUris.add(result.uri);
        }
        return resultUris;
    }

    /**
     * Queries a single attachment Uri and maps only the first row; returns null when the cursor is
     * null or empty.
     */
    public VoicemailAttachment getAttachment(Uri attachmentUri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(attachmentUri,
                    VoicemailUris.ATTACHMENT_PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                return readAttachment(cursor);
            }
        } finally {
            VoicemailDbUtils.closeCursor(cursor);
        }
        return null;
    }

    public Uri getAttachmentUri() {
        return this.attachmentsUri;
    }

    /**
     * Builds one placeholder per id and binds the ids as selection arguments: three ids give "_id
     * IN (?, ?, ?)", which is then joined with AND to the folder clause. The loop starts at 1
     * because the first placeholder is already appended. No ids means no query and an empty list;
     * results follow cursor order, not argument order.
     */
    public List<Voicemail> getVoicemailsByIds(String... remoteIds) {
        List<Voicemail> voicemails = new ArrayList<Voicemail>(remoteIds.length);

        if (remoteIds.length != 0) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("_id")
                    .append(" IN (?");
            for (int i = 1; i < remoteIds.length; i++) { // Start from 1
                queryBuilder.append(", ?");
            }
            queryBuilder.append(")");
            String query = queryBuilder.toString();
            VoicemailFilter currentFolderFilter = VoicemailFilters.byFolderId(folderAuthority.getIndex());
            query = VoicemailDbUtils.joinWithAnd(query, currentFolderFilter.getWhereClause());

            Cursor cursor = resolver.query(voicemailsUri, VoicemailUris.VOICEMAIL_PROJECTION,
                    query, remoteIds, null);

            try {
                while (cursor.moveToNext()) {
                    voicemails.add(readVoicemail(cursor));
                }
            } finally {
                VoicemailDbUtils.closeCursor(cursor);
            }
        }
        return voicemails;
    }

    /**
     * Checks whether this folder holds a voicemail with the same sent date and number.
     */
    public boolean containsVoicemail(Voicemail voicemail) {
        // Matches on exact sent_date, from_number and folder_id. The timestamp is compared as a
        // string, matching how buildContentValues stores sent_date. The cursor is closed by
        // try-with-resources.
        try (Cursor cursor = resolver.query(voicemailsUri, new String[]{"sent_date", "from_number"},
                "sent_date=? AND from_number=? AND folder_id=?",
                new String[]{String.valueOf(voicemail.getTimestampMillis()), String.valueOf(voicemail.getNumber()),
                        Integer.toString(folderAuthority.getIndex())}, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /**
     * Returns null for a null Uri, a null cursor, any row count other than one, or when the Uri
     * rebuilt from the row's id differs from the queried Uri. Exceptions are logged and also give
     * null, and the cursor is closed in finally on every path.
     */
    @Override
    public Voicemail getVoicemail(Uri voicemailUri) {
        if (voicemailUri == null) {
            VvmLog.error("findVoicemailByUri: Could not find a voicemail with null uri in %s", getSchema());
            return null;
        }

        VvmLog.debug("findVoicemailByUri: Finding voicemail with uri: %s in %s", voicemailUri, getSchema());
        Cursor cursor = null;
        try {
            cursor = queryVoicemails(voicemailUri, null, null, null, null);
            if (cursor == null) {
                VvmLog.error("findVoicemailByUri: cursor is null for uri: %s in %s", voicemailUri.toString(), getSchema());
                return null;
            }

            if (cursor.getCount() != 1) {
                VvmLog.debug("findVoicemailByUri: Could not find a voicemail with uri: %s in %s", voicemailUri.toString(), getSchema());
                return null;
            }

            cursor.moveToFirst();
            Voicemail voicemail = readVoicemail(cursor);
            if (voicemail == null || !voicemail.getUri().equals(voicemailUri)) {
                VvmLog.error("findVoicemailByUri: Queried uri %s does not match voicemail uri %s in %s", voicemailUri, voicemail != null ? voicemail.getUri() : null, getSchema());
                return null;
            }
            return voicemail;
        } catch (Exception e) {
            VvmLog.error("findVoicemailByUri: Exception in %s %s", e, getSchema());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Return the latest voicemail, ordered by source id.
     *
     * @return the latest voicemail by source id.
     */
    public Voicemail getLatestVoicemail() {
        // Sorts this folder's rows by source_id descending and maps the first; returns null when
        // the folder is empty or the cursor is null.
        VvmLog.info("getLatestVoicemail:");
        try (Cursor cursor =
                     queryVoicemailRows(null, null, "source_id", SortOrder.DESCENDING)) {
            if (cursor != null && cursor.moveToFirst()) {
                return readVoicemail(cursor);
            }
        }
        return null;
    }

    /**
     * Combines the source id filter with the folder filter and returns the first matching row;
     * when several rows match, the first one in cursor order is returned. Returns null when none
     * match.
     */
    @Override
    public Voicemail getVoicemailBySourceId(String sourceId) {
        VvmLog.debug(String.format("findVoicemailBySourceData: Retrieving voicemail for sourceID %s", sourceId));
        VoicemailFilter filter = VoicemailFilters.bySourceId(sourceId);

        try (Cursor cursor = queryVoicemailRows(filter, null, null, null)) {
            VvmLog.debug(String.format("findVoicemailBySourceData: Cursor returned rows number %d", cursor.getCount()));
            if (cursor.moveToFirst()) {
                Voicemail voicemail = readVoicemail(cursor);
                VvmLog.debug(String.format("findVoicemailBySourceData: Retrieved Voicemail: %s", voicemail.toString()));
                return voicemail;
            } else {
                VvmLog.info("findVoicemailBySourceData: No voicemail has been found for sourceID %s", sourceId);
            }
            return null;
        }
    }

    /**
     * Returns exactly the value of folderAuthority.isNotInbox().
     */
    public boolean isAuthorityEnabled() {
        if (folderAuthority.isNotInbox())
            return true;
        else
            return false;
    }

    /**
     * Counts rows in this folder with has_content set; a null cursor or any exception gives 0.
     */
    public int getCountWithContent() {
        try (Cursor cursor = queryVoicemailRows(VoicemailFilters.byHasContent(true), null, null, null)) {
            return cursor != null ? cursor.getCount() : 0;
        } catch (Exception e) {
            VvmLog.error("getVoicemailWithContentCount: Exception " + e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Runs queryVoicemails against this folder's base voicemail Uri.
     */
    private Cursor queryVoicemailRows(VoicemailFilter voicemailFilter,
                                      String[] projection, String sortBy,
                                      SortOrder sortOrder) {
        return queryVoicemails(voicemailsUri, voicemailFilter, projection, sortBy, sortOrder);
    }

    public List<Voicemail> getAllVoicemails() {
        return getVoicemails(null, null, null);
    }

    /**
     * Always adds a has_content filter, so voicemails without stored content are left out whatever
     * filter is given.
     */
    public List<Voicemail> getVoicemailsSorted(String sortBy, SortOrder sortOrder, VoicemailFilter filter) {
        VoicemailFilter finalFilter = VoicemailFilters.byHasContent(true);
        finalFilter = VoicemailFilters.combine(finalFilter, filter);
        return getVoicemails(finalFilter, sortBy, sortOrder);
    }

    /**
     * Unread voicemails that have content, oldest sent_date first.
     */
    public List<Voicemail> getVoicemailsOrderedBySentDate() {
        VoicemailFilter finalFilter = VoicemailFilters.combine(VoicemailFilters.byIsRead(false),
                VoicemailFilters.byHasContent(true));
        return getVoicemails(finalFilter, "sent_date", SortOrder.ASCENDING);
    }

    /**
     * Get the voicemails of this folder that match the filter, in the given order.
     *
     * @return a list of the matching voicemails
     */
    public List<Voicemail> getVoicemails(VoicemailFilter voicemailFilter,
                                         String sortBy, SortOrder order) {
        // Never returns null: a null cursor or any exception yields an empty list, and otherwise
        // each row is mapped in cursor order.
        try (Cursor cursor = queryVoicemailRows(voicemailFilter, null, sortBy, order)) {
            if (cursor == null) {
                VvmLog.error("getAllVoicemails: getFullVoicemailCursor returned null");
                return new ArrayList<Voicemail>();
            }
            List<Voicemail> voicemails = new ArrayList<Voicemail>(cursor.getCount());
            while (cursor.moveToNext()) {
                voicemails.add(readVoicemail(cursor));
            }
            VvmLog.debug("getAllVoicemails filter %s returned %d voicemails", voicemailFilter, voicemails.size());
            return voicemails;
        } catch (Exception e) {
            VvmLog.error("getAllVoicemails: Exception " + e);
            e.printStackTrace();
            return new ArrayList<Voicemail>();
        }
    }

    /**
     * @param cursor cursor on which voicemail is to be read
     * @return read Voicemail object
     */
    private Voicemail readVoicemail(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String remoteId = cursor.getString(cursor.getColumnIndexOrThrow("provider_id"));
        Voicemail voicemail = VoicemailImpl.createEmptyBuilder()
                .setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("sent_date")))
                .setNumber(cursor.getString(cursor.getColumnIndexOrThrow("from_number")))
                .setId(id)
                .setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("audio_duration")))
                .setSourcePackage(remoteId)
                .setSourceId(cursor.getString(cursor.getColumnIndexOrThrow("source_id")))
                .setUri(buildVoicemailUri(id))
                .setHasContent(cursor.getInt(cursor.getColumnIndexOrThrow("has_content")) == 1)
                .setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 1)
                .setFolderId(cursor.getInt(cursor.getColumnIndexOrThrow("folder_id")))
                .setContactName(cursor.getString(cursor.getColumnIndexOrThrow("contact_name")))
                .setVttTranscription(cursor.getString(cursor.getColumnIndexOrThrow("vtt_transcription")))
                .build();
        return voicemail;
    }

    /**
     * vm_id is read as an int, and the attachment Uri is attachmentsUri with the row id appended.
     */
    private VoicemailAttachment readAttachment(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        long createDate = cursor.getLong(cursor.getColumnIndexOrThrow("create_date"));
        int voicemailId = cursor.getInt(cursor.getColumnIndexOrThrow("vm_id"));
        String bodyPartNumber = cursor.getString(cursor.getColumnIndexOrThrow("bodypart_id"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filepath"));
        Uri attachmentUri = ContentUris.withAppendedId(attachmentsUri, id);

        return new VoicemailAttachment(attachmentUri, id, voicemailId,
                createDate, bodyPartNumber, mimeType, filePath);
    }

    /**
     * Returns null for a null Uri or when opening or reading the stream fails, after logging. In
     * moveToFolder such a null becomes a payload's bytes, and writeContent then throws
     * IllegalArgumentException.
     */
    public byte[] getAttachmentBytes(Uri attachmentUri) {
        byte[] attachmentBytes = null;
        if (attachmentUri != null) {
            try (InputStream inputStream = resolver.openInputStream(attachmentUri)) {
                attachmentBytes = IoUtils.readBytes(inputStream);
            } catch (FileNotFoundException e) {
                VvmLog.error("Exception in getVoicemailAttachmentAsBytes %s: %s", attachmentUri, e);
            } catch (IOException e) {
                VvmLog.error("Exception in getVoicemailAttachmentAsBytes %s: %s", attachmentUri, e);
            }
        }

        return attachmentBytes;
    }

    /**
     * Same handling as getAttachmentBytes but returns the content as a String through
     * IoUtils.readString; null on a null Uri or any read failure.
     */
    public String getAttachmentString(Uri attachmentUri) {
        if (attachmentUri != null) {
            try (InputStream inputStream = resolver.openInputStream(attachmentUri)) {
                return IoUtils.readString(inputStream);
            } catch (FileNotFoundException e) {
                VvmLog.error("Exception in getVoicemailAttachmentAsString %s: %s", attachmentUri, e);
            } catch (IOException e) {
                VvmLog.error("Exception in getVoicemailAttachmentAsString %s: %s", attachmentUri, e);
            }
        }
        return null;
    }

    /**
     * Validates the payload through buildAttachmentValues and returns the Uri from
     * resolver.insert, which callers write to and, in replaceAttachment, parse for its id.
     */
    private Uri insertAttachmentRecord(long voicemailId,
                                      VoicemailPayload payload) {
        VvmLog.debug("insertAttachmentRecord: Inserting new attachment for vm_id %d to %s: %s", voicemailId, folderAuthority, payload);
        ContentValues values = buildAttachmentValues(voicemailId, payload);
        return resolver.insert(attachmentsUri, values);
    }

    /**
     * The file is removed only when a record was actually deleted, so a stale attachment with no
     * row keeps its file. Returns the deleted row count.
     */
    public int deleteAttachment(VoicemailAttachment attachment) throws IOException {
        int deleted = deleteAttachmentRecord(attachment.getId());
        if (deleted > 0) {
            deleteFile(attachment.getFilePath());
        }
        return deleted;
    }

    @Override
    public String toString() {
        // Gives, for the saved folder, "SMVoicemailProvider SAVED".
        return String.format("%s %s", SMVoicemailProvider.class.getSimpleName(), folderAuthority);
    }

    /**
     * Builds the content Uri of the voicemail with the given id in this folder.
     *
     * @param id the id of the voicemail
     * @return the Uri pointing to the voicemail
     */
    private Uri buildVoicemailUri(long id) {
        // Picks this folder's item Uri and appends the id, so id 42 gives that Uri ending in
        // "/42".
        Uri uri;
        switch (folderAuthority) {
            case INBOX:
                uri = VoicemailUris.INBOX_URI;
                break;
            case SAVED:
                uri = VoicemailUris.SAVED_URI;
                break;
            case BLOCKED:
                uri = VoicemailUris.BLOCKED_URI;
                break;
            default:
                VvmLog.error("buildVoicemailUriWithSourceId: Unhandled FolderIdAuthority %s", folderAuthority);
                uri = null;
        }
        uri = ContentUris.withAppendedId(uri, id);
        return uri;
    }

    /**
     * Move a voicemail from one folder to another.
     */
    public static Voicemail moveToFolder(Uri uri, FolderAuthority folderAuthority) throws IllegalArgumentException, IOException {
        // The source folder comes from the Uri, and a move into the same folder returns null.
        // Source data and attachment bytes are read first, the copy is inserted and filled in the
        // target, and the source row is deleted last, so a failure before that point leaves the
        // original in place.
        FolderAuthority sourceFolder = FolderAuthority.fromUri(uri);
        if (sourceFolder == folderAuthority) {
            VvmLog.error("moveToFolder: %s", String.format("Uri %s already in toFolder %s", uri, folderAuthority));
            return null;
        }
        VvmLog.debug("moveToFolder: Finding Voicemail from Uri " + uri);

        Voicemail voicemailToMove = getProvider(sourceFolder).getVoicemail(uri);

        if (voicemailToMove == null) {
            VvmLog.error("moveToFolder: Failed to find Voicemail from Uri " + uri);
            return null;
        }
        VvmLog.debug("moveToFolder: Found Voicemail from Uri " + uri + " " + voicemailToMove);

        List<VoicemailAttachment> voicemailAttachments = getProvider(sourceFolder).getAttachments(uri);
        List<VoicemailPayload> payloadList = new ArrayList<>(voicemailAttachments.size());
        for (VoicemailAttachment voicemailAttachment : voicemailAttachments) {
            payloadList.add(new VoicemailPayloadImpl(voicemailAttachment.getCreateDate(),
                    voicemailAttachment.getMimeType(),
                    getProvider(sourceFolder).getAttachmentBytes(voicemailAttachment.getUri()),
                    voicemailToMove.getSourceId(), voicemailAttachment.getBodyPartNumber()));
        }

        // Use voicemailToMove's details to insert a new voicemail in the target folder.
        VoicemailImpl.Builder builder = VoicemailImpl.createMovableBuilder(voicemailToMove);
        // Setting the target index here keeps toContentValues from defaulting folder_id and ties
        // the row to the target folder.
        builder.setFolderId(folderAuthority.getIndex());
        Voicemail movedVoicemail = builder.build();

        Uri insertVoicemailUri = getProvider(folderAuthority).insert(movedVoicemail);
        // The copy is read back because writePayloads needs its id for vm_id and its Uri for the
        // has_content update.
        movedVoicemail = getProvider(folderAuthority).getVoicemail(insertVoicemailUri);
        getProvider(folderAuthority).writePayloads(movedVoicemail, payloadList);
        // Delete voicemail in source folder.
        getProvider(sourceFolder).delete(uri);
        return movedVoicemail;
    }

    /**
     * Moves the voicemail at the given uri into the saved folder.
     */
    public static Voicemail saveVoicemail(Uri uri) throws IllegalArgumentException, IOException {
        // Moves one voicemail into the saved folder; returns null when it is already there or
        // cannot be found.
        return moveToFolder(uri, FolderAuthority.SAVED);
    }

    /**
     * Moves each of the given voicemails into the saved folder.
     */
    public static void saveVoicemails(List<Voicemail> voicemails) throws IllegalArgumentException, IOException {
        // Moves one voicemail at a time; an exception stops the loop with earlier voicemails
        // already moved, and null results from saveVoicemail are ignored.
        for (Voicemail voicemail : voicemails){
            saveVoicemail(voicemail.getUri());
        }
    }
}
