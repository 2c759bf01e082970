/*
 * Orders voicemails by timestamp. With the flag set, later timestamps sort first, for example 200
 * before 100; with it clear, earlier ones come first.
 */
package com.dallenia.common.utils;

import com.dallenia.common.voicemail.data.Voicemail;

import java.util.Comparator;

public class VoicemailTimestampComparator implements Comparator<Voicemail> {
    private boolean m_ascending;

    public VoicemailTimestampComparator(boolean asc) {
        m_ascending = asc;
    }
    @Override
    public int compare(Voicemail tVoicemail, Voicemail t1) {
        // Swapping the operands reverses the order: compare(200, 100) finds t1 = 100 smaller and
        // returns -1. Equal times give 0 in both modes.
        if (m_ascending) {
            if (t1.getTimestampMillis() < tVoicemail.getTimestampMillis()) {
                return -1;
            } else if (t1.getTimestampMillis() == tVoicemail.getTimestampMillis()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (tVoicemail.getTimestampMillis() < t1.getTimestampMillis()) {
                return -1;
            } else if (tVoicemail.getTimestampMillis() == t1.getTimestampMillis()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
