/*
 * A filter that carries the search text alongside its WHERE clause.
 */
package com.dallenia.common.voicemail.data;

public interface VoicemailSearchFilter extends VoicemailFilter {
  String getFilterText();
}
