/*
 * Adds greeting operations to VoicemailRemote: listing greetings, and fetching them with request
 * options, new GreetingData and a TransferListener, with results arriving through Callback2.
 */
package voicemail.sync;

import callback.Callback2;
import com.dallenia.common.voicemail.data.GreetingData;
import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;

import java.util.List;

public interface GreetingRemote extends VoicemailRemote {

    void listGreetings(Callback2<List<VoicemailInfo>> callback);

    void fetchGreetings(Callback2<VoicemailInfo> callback, RequestOptions2 requestOptions, GreetingData[] newGreetings, TransferListener listener);

}
