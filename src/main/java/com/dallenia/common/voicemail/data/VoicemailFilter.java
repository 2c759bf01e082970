/*
 * Supplies a selection string to use as the WHERE clause of a voicemail query.
 */
package com.dallenia.common.voicemail.data;

public interface VoicemailFilter {
  String getWhereClause();
}
