/*
 * Builds SQL WHERE-clause filters for voicemail queries. A free-text search filter matches the
 * text with LIKE patterns over three columns. Field filters set one field on an otherwise empty
 * Voicemail. getClauses then turns each set field into an equality clause, and VoicemailDbUtils
 * joins them with AND. combine AND-joins the clauses of several filters, skipping null filters,
 * and every filter built here reports an empty clause as null.
 */
package com.dallenia.common.voicemail.data;

import android.text.TextUtils;

import com.dallenia.common.utils.VoicemailDbUtils;

import java.util.ArrayList;
import java.util.List;

public class VoicemailFilters {
    /**
     * Each %% in the format yields a literal %, so the text "O'Brien" becomes '%O''Brien%' in all
     * three patterns. The NOT LIKE 'VOICE=%' test keeps from_number matches out when the number
     * starts with VOICE=.
     */
    public static VoicemailSearchFilter createSearchFilter(final String text) {
        // Single quotes are doubled so the search text stays inside the SQL string literals
        final String whereClause = (TextUtils.isEmpty(text)) ? ""

                : String.format("(from_number LIKE '%%%s%%' AND from_number NOT LIKE 'VOICE=%%') OR (contact_name LIKE '%%%s%%') OR (vtt_transcription LIKE '%%%s%%')",
                text.replace("'", "''"), text.replace("'", "''"), text.replace("'", "''"));

        return new VoicemailSearchFilter() {
            @Override
            public String getFilterText() {
                return text;
            }

            @Override
            public String getWhereClause() {
                // An empty clause comes back as null rather than "". For empty text, getFilterText
                // still returns the text as given while this returns null.
                return (TextUtils.isEmpty(whereClause)) ? null : whereClause;
            }

            @Override
            public String toString() {
                // Can return null when the search text was empty.
                return getWhereClause();
            }
        };
    }

    /**
     * Every field the Voicemail marks as set becomes one equality clause, and unset fields add no
     * constraint.
     */
    public static VoicemailFilter fromVoicemail(Voicemail fieldMatch) {
        if (fieldMatch == null) {
            throw new IllegalArgumentException("Cannot create filter null fieldMatch");
        }
        return fromWhereClause(toWhereClause(fieldMatch));
    }

    /**
     * For example, combine(byFolderId(3), byIsRead(false)) AND-joins the folder_id and is_read
     * clauses, and null arguments are dropped.
     */
    public static VoicemailFilter combine(VoicemailFilter... filters) {
        return fromWhereClause(VoicemailDbUtils.joinWithAnd(getWhereClauses(filters)));
    }

    /**
     * Each by* helper sets exactly one field, so the filter holds a single equality clause.
     */
    public static VoicemailFilter byFolderId(int folderId) {
        return fromVoicemail(VoicemailImpl.createEmptyBuilder().setFolderId(folderId).build());
    }

    public static VoicemailFilter byHasContent(boolean hasContent) {
        return fromVoicemail(VoicemailImpl.createEmptyBuilder().setHasContent(hasContent).build());
    }

    public static VoicemailFilter byIsRead(boolean isRead) {
        return fromVoicemail(VoicemailImpl.createEmptyBuilder().setIsRead(isRead).build());
    }

    public static VoicemailFilter bySourceId(String sourceId) {
        return fromVoicemail(VoicemailImpl.createEmptyBuilder().setSourceId(sourceId).build());
    }

    /**
     * Wraps any clause string as a filter, mapping null or empty to a null clause.
     */
    public static VoicemailFilter fromWhereClause(final String whereClause) {
        return new VoicemailFilter() {
            @Override
            public String getWhereClause() {
                return (TextUtils.isEmpty(whereClause)) ? null : whereClause;
            }

            @Override
            public String toString() {
                return getWhereClause();
            }
        };
    }

    private static String[] getWhereClauses(VoicemailFilter[] filters) {
        final ArrayList<String> array = new ArrayList<>();
        // Null filters are skipped, but a non-null filter's clause is added as returned, even if
        // that is null.
        for (int i = 0; i < filters.length; i++) {
            VoicemailFilter filter = filters[i];
            if (filter != null) {
                array.add(filter.getWhereClause());
            }
        }
        return array.toArray(new String[array.size()]);
    }

    private static String[] getClauses(Voicemail v) {
        final List<String> clauses = new ArrayList<>();
        // Booleans are compared as "1" and "0", and numeric fields as decimal strings.
        if (v.hasRead()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("is_read", v.isRead() ? "1" : "0"));
        }
        if (v.hasNumber()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("from_number", v.getNumber()));
        }
        if (v.hasSourcePackage()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("provider_id", v.getSourcePackage()));
        }
        if (v.hasSourceId()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("source_id", v.getSourceId()));
        }
        if (v.hasDuration()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("audio_duration", Long.toString(v.getDuration())));
        }
        if (v.hasTimestampMillis()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("sent_date", Long.toString(v.getTimestampMillis())));
        }
        if (v.hasContentIsSet()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("has_content", v.hasContent() ? "1" : "0"));
        }
        if (v.hasFolderId()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("folder_id", Integer.toString(v.getFolderId())));
        }
        if (v.hasContactName()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("contact_name", v.getContactName()));
        }
        if (v.hasVttTranscription()) {
            clauses.add(VoicemailDbUtils.buildEqualsClause("vtt_transcription", v.getVttTranscription()));
        }

        // A Voicemail with no fields set yields an empty array.
        if (clauses.size() == 0) {
            return new String[0];
        }

        return clauses.toArray(new String[0]);
    }

    private static String toWhereClause(Voicemail fieldMatch) {
        return VoicemailDbUtils.joinWithAnd(getClauses(fieldMatch));
    }
}
