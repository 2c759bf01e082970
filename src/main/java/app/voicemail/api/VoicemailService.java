package app.voicemail.api;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailPayload;

import model.RequestOptions;
import model.TransferListener;
import model.VoicemailInfo;

import callback.Callback;

import java.util.List;

/**
 * Every operation returns void and delivers its outcome only through a Callback argument, so
 * callers must not expect a result from the call itself.
 */
public interface VoicemailService {

  public void fetchPayloadsForId(String voicemailInfoId, final Callback<List<VoicemailPayload>> errorCallback);

  public void fetchPayloads(final Callback<List<VoicemailPayload>> successCallback, final VoicemailInfo voicemailinfo);

  public void fetchVoicemails(final Callback<List<Voicemail>> successCallback);

  public void fetchGreetings(final Callback<List<VoicemailInfo>> successCallback);

  /**
   * The callback comes first because a varargs parameter must be last; calling with no voicemails
   * passes an empty array, not null.
   */
  public void archiveVoicemails(final Callback<Void> errorCallback, Voicemail... voicemails);

  public void restoreVoicemails(final Callback<Void> errorCallback, Voicemail... voicemails);


  public void deleteVoicemails(final Callback<Void> errorCallback, Voicemail... kv21Voicemails);

  public void sendVoicemailRequest(final Callback<VoicemailInfo> callback, RequestOptions requestOptions, GreetingData[] greetingsData, TransferListener uploadProgressListener);
}
