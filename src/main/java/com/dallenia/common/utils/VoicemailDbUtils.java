/*
 * Helpers for building voicemail database queries and attachment file paths. The WHERE-clause
 * helpers produce SQL fragments that are combined with joinWithAnd. getAttachmentFilePath uses
 * buildAttachmentFileName for the name, then picks a directory by checking the voicemail URI's
 * authority through isVoicemailUri.
 */
package com.dallenia.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.dallenia.common.voicemail.data.VoicemailUris;

import java.io.File;

public class VoicemailDbUtils {
    /**
     * A null column gives null for any order. Otherwise DEFAULT leaves the column bare, and the
     * other orders append ASC or DESC.
     */
    public static String appendSortOrder(String sortColumn, VoicemailUris.SortOrder orderBy) {
        if (sortColumn == null) {
            return null;
        }
        switch (orderBy) {
            case DEFAULT:
                return sortColumn;
            case ASCENDING:
                return sortColumn + " ASC";
            case DESCENDING:
                return sortColumn + " DESC";
        }

        return null;
    }

    /**
     * Returns true only when the folder resolved from the authority reports that it is not the
     * inbox.
     */
    public static boolean isVoicemailAuthority(String authority) {
        VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromDBAuthority(authority);
        return folder.isNotInbox();
    }

    public static boolean isVoicemailUri(Uri uri) {
        return uri != null && isVoicemailAuthority(uri.getAuthority());
    }

    public static void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * The name is vm_id, bodypart_id and an extension, joined as "<vm>-<part>.<ext>". For example,
     * vm_id 12 and bodypart_id 3 give "12-3." followed by the extension. All three values are
     * required, and a missing one throws IllegalArgumentException.
     */
    public static String buildAttachmentFileName(ContentValues attachmentValues)
            throws IllegalArgumentException {
        final String vmId = attachmentValues.getAsString("vm_id");
        final String bodypartId = attachmentValues.getAsString("bodypart_id");
        final String mimeType = attachmentValues.getAsString("mimetype");

        if (TextUtils.isEmpty(vmId) || TextUtils.isEmpty(bodypartId)
                || TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException(
                    "calcFileNameFromAttachmentValues: Attachment ContentValues missing required value");
        }

        String extension = StorageUtils.getExtensionFromMimeType(mimeType);
        // Note attachments use a mimetype that the extension lookup may not map, so they fall back
        // to the "note" extension.
        if (TextUtils.isEmpty(extension) && "text/vm-note".equals(mimeType)) {
            extension = "note";
        }
        return String.format("%s-%s.%s", vmId, bodypartId, extension);
    }

    public static String getAttachmentFilePath(Uri vmUri, ContentValues attachmentValues)
            throws IllegalArgumentException {
        String fileName = buildAttachmentFileName(attachmentValues);

        final String filePath;
        // URIs whose authority passes isVoicemailUri go to the voicemail attachment directory. All
        // others, including a null URI, go to the default attachment directory.
        if (isVoicemailUri(vmUri)) {
            filePath = new File(StorageUtils.getVoicemailAttachmentDir(), fileName).getPath();
        } else {
            filePath = new File(StorageUtils.getDefaultAttachmentDir(), fileName).getPath();
        }

        return filePath;
    }

    public static String joinWithAnd(String... whereClauses) {
        return joinWithOperator("AND", whereClauses);
    }

    /**
     * A single clause is returned as it is, without parentheses, even if it is empty. Otherwise
     * empty or null clauses are skipped, and each kept clause is wrapped in parentheses. For
     * example, ("a=1", "", "b=2") with AND gives "(a=1) AND (b=2)". No clauses give an empty
     * string.
     */
    public static String joinWithOperator(String operator, String... whereClauses) {
        if (whereClauses.length == 1) {
            return whereClauses[0];
        }
        StringBuilder builder = new StringBuilder();
        for (String clause : whereClauses) {
            if (!TextUtils.isEmpty(clause)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                    builder.append(operator);
                    builder.append(" ");
                }
                builder.append("(");
                builder.append(clause);
                builder.append(")");
            }
        }
        return builder.toString();
    }

    public static String buildEqualsClause(String key, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(" = ");
        // The value is quoted and escaped as an SQL string literal, so key "name" and value O'Neil
        // give name = 'O''Neil'. The key is appended without escaping.
        DatabaseUtils.appendEscapedSQLString(sb, value);

        return sb.toString();
    }
}
