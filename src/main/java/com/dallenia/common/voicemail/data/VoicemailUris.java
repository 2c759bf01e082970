/*
 * Defines the content URIs, column projections and folder mapping for three voicemail folders
 * (inbox, saved, blocked), each served under its own content provider authority. FolderAuthority
 * maps an authority string or a URI back to its folder and index. getVoicemailBaseUri uses that
 * lookup to choose the slash-terminated base URI for a given voicemail URI. An unknown authority
 * is logged and gives null rather than an exception.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;
import app.log2.VvmLog;

public final class VoicemailUris {

    public enum SortOrder {
        ASCENDING,
        DESCENDING,
        DEFAULT;
    }

    public static final Uri INBOX_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.inbox/vm");
    public static final Uri SAVED_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.saved/vm");
    public static final Uri BLOCKED_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.blocked/vm");

    /**
     * These match the collection URIs above but end in a slash; getVoicemailBaseUri returns one of
     * these.
     */
    public static final Uri INBOX_BASE_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.inbox/vm/");
    public static final Uri SAVED_BASE_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.saved/vm/");
    public static final Uri BLOCKED_BASE_URI = Uri.parse("content://com.dallenia.app.vvm3.Sdk.blocked/vm/");

    public static final Uri INBOX_ATTACHMENT_URI =
            Uri.parse("content://com.dallenia.app.vvm3.Sdk.inbox/vm_attachment");
    public static final Uri SAVED_ATTACHMENT_URI =
            Uri.parse("content://com.dallenia.app.vvm3.Sdk.saved/vm_attachment");
    public static final Uri BLOCKED_ATTACHMENT_URI =
            Uri.parse("content://com.dallenia.app.vvm3.Sdk.blocked/vm_attachment");

    /**
     * A cursor queried with this projection has these columns in this order, so column index 0 is
     * _id and 10 is vtt_transcription.
     */
    public static final String[] VOICEMAIL_PROJECTION = new String[]{
            "_id",
            "audio_duration",
            "sent_date",
            "from_number",
            "source_id",
            "provider_id",
            "has_content",
            "is_read",
            "folder_id",
            "contact_name",
            "vtt_transcription"
    };

    /**
     * The vm_id column ties each attachment row to a voicemail row.
     */
    public static final String[] ATTACHMENT_PROJECTION = new String[]{
            "_id",
            "vm_id",
            "create_date",
            "bodypart_id",
            "mimetype",
            "filepath"
    };

    /**
     * Each folder pairs its provider authority with an index from 0 to 2 that follows declaration
     * order.
     */
    public enum FolderAuthority {
        INBOX("com.dallenia.app.vvm3.Sdk.inbox", 0),
        SAVED("com.dallenia.app.vvm3.Sdk.saved", 1),
        BLOCKED("com.dallenia.app.vvm3.Sdk.blocked", 2);

        private final String dbAuthority;
        private final int index;

        FolderAuthority(String dbAuthority, int index) {
            this.dbAuthority = dbAuthority;
            this.index = index;
        }

        public String getDBAuthority() {
            return dbAuthority;
        }

        public int getIndex() {
            return index;
        }

        /**
         * A linear scan over the three constants; equals is called on the stored authority, so a
         * null argument matches nothing. On no match it logs an error and returns null; for
         * example, "com.other" gives null.
         */
        public static FolderAuthority fromDBAuthority(String folderIdDBAuthority) {
            FolderAuthority folderIdDBAuthorityEnum = null;

            for (FolderAuthority type : values()) {
                if (type.getDBAuthority().equals(folderIdDBAuthority)) {
                    folderIdDBAuthorityEnum = type;
                    break;
                }
            }
            if (folderIdDBAuthorityEnum == null) {
                VvmLog.error("fromDBAuthority: folderIdDBAuthority is null for %s", folderIdDBAuthority);
            }

            return folderIdDBAuthorityEnum;
        }

        public static FolderAuthority fromUri(Uri uri) {
            FolderAuthority folderIdDBAuthorityEnum = fromDBAuthority(uri.getAuthority());

            if (folderIdDBAuthorityEnum == null) {
                VvmLog.error("fromDBAuthority: FolderIdDBAuthority not found from Uri %s", uri);
            }
            return folderIdDBAuthorityEnum;
        }

        /**
         * Returns true for SAVED and BLOCKED.
         */
        public boolean isNotInbox() {
            return INBOX != this;
        }
    }

    public static Uri getVoicemailBaseUri(final Uri voicemailUri) {
        Uri voicemailBaseUri;

        final FolderAuthority folderIdDBAuthority = FolderAuthority.fromUri(voicemailUri);

        // An unrecognised authority makes the method return null instead of throwing, so callers
        // must check the result.
        if (folderIdDBAuthority == null) {
            VvmLog.error("getVoicemailBaseUriFromUri: No authority found for Uri '%s'", voicemailUri);
            voicemailBaseUri = null;
        } else {
            switch (folderIdDBAuthority) {
                case INBOX:
                    voicemailBaseUri = INBOX_BASE_URI;
                    break;

                case SAVED:
                    voicemailBaseUri = SAVED_BASE_URI;
                    break;

                case BLOCKED:
                    voicemailBaseUri = BLOCKED_BASE_URI;
                    break;

                // No current constant reaches this branch; only an added folder that lacks a case
                // would throw here.
                default:
                    VvmLog.error("getVoicemailBaseUriFromUri: Unhandled FolderIdDBAuthority '%s'",
                            folderIdDBAuthority);
                    throw new IllegalArgumentException(String.format("getVoicemailBaseUriFromUri: Unhandled"
                            + " FolderIdDBAuthority '%s'", folderIdDBAuthority));
            }
        }

        return voicemailBaseUri;
    }
}
