/*
 * Read-only view of a voicemail record. Each value has a has check beside its getter, so callers
 * can tell an unset value from a default such as 0, false or -1. The copy builders in
 * VoicemailImpl use these checks to carry over only the values that are set.
 */
package com.dallenia.common.voicemail.data;

import android.net.Uri;

public interface Voicemail {

    String getContactName();

    long getDuration();

    int getFolderId();

    long getId();

    String getNumber();

    String getSourceId();

    String getSourcePackage();

    long getTimestampMillis();

    Uri getUri();

    String getVttTranscription();

    boolean hasContactName();

    boolean hasContent();

    boolean hasContentIsSet();

    boolean hasDuration();

    boolean hasFolderId();

    boolean hasId();

    boolean hasNumber();

    boolean hasRead();

    boolean hasSkipped();

    boolean hasSourceId();

    boolean hasSourcePackage();

    boolean hasTimestampMillis();

    boolean hasUri();

    boolean hasVttTranscription();

    boolean isRead();

    boolean isSkipped();
}
