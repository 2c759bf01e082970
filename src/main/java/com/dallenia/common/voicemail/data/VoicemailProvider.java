/*
 * Data-access contract for voicemail records addressed by Uri. It covers insert, single and bulk
 * update and delete, lookup by Uri or source id, attachment listing, payload writing and
 * conversion to ContentValues. bulkUpdate pairs each target Uri with the voicemail values to
 * write. writePayloads is the only method declared to throw IOException.
 */
package com.dallenia.common.voicemail.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface VoicemailProvider {
  ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations);

  int bulkUpdate(Map<Uri, Voicemail> voicemailMap);

  int update(Uri uri, Voicemail voicemail);

  ContentValues toContentValues(Voicemail voicemail);

  Uri getContentUri();

  VoicemailUris.FolderAuthority getSchema();

  int deleteMany(List<Uri> uriList);

  int delete(Uri uri);

  List<VoicemailAttachment> getAttachments(Uri uri);

  Voicemail getVoicemailBySourceId(String sourceId);

  void writePayloads(Voicemail voicemail, List<VoicemailPayload> payloads) throws IOException;

  Uri insert(Voicemail voicemail);

  Voicemail getVoicemail(Uri uri);
}
