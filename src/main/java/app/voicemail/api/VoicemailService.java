/*
 * Declares voicemail operations: fetching voicemails, greetings and payloads, changing voicemail
 * state, and sending a request with greeting data. Every method returns void and hands its outcome
 * to a Callback2 typed by that result.
 */
package app.voicemail.api;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailPayload;

import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;

import callback.Callback2;

import java.util.List;

public interface VoicemailService {

  public void fetchPayloadsForId(String voicemailInfoId, final Callback2<List<VoicemailPayload>> errorCallback);

  /**
   * Takes the callback first and the VoicemailInfo second, the opposite order to
   * fetchPayloadsForId, which takes its id before the callback.
   */
  public void fetchPayloads(final Callback2<List<VoicemailPayload>> successCallback, final VoicemailInfo voicemailinfo);

  public void fetchVoicemails(final Callback2<List<Voicemail>> successCallback);

  public void fetchGreetings(final Callback2<List<VoicemailInfo>> successCallback);

  /**
   * A call with no voicemails passes an empty array, not null.
   */
  public void archiveVoicemails(final Callback2<Void> errorCallback, Voicemail... voicemails);

  public void restoreVoicemails(final Callback2<Void> errorCallback, Voicemail... voicemails);

  /** Marks the voicemails heard on the server, as the sync's read state asks. */
  public void markVoicemailsAsRead(final Callback2<Void> errorCallback, Voicemail... voicemails);


  public void deleteVoicemails(final Callback2<Void> errorCallback, Voicemail... kv21Voicemails);

  public void sendVoicemailRequest(final Callback2<VoicemailInfo> callback, RequestOptions2 requestOptions, GreetingData[] greetingsData, TransferListener uploadProgressListener);
}
