/*
 * Declares the remote operations: refreshing voicemails, applying actions with greeting data,
 * clearing greetings and changing the TUI language. Each reports its outcome through a Callback2,
 * not a return value.
 */
package voicemail.sync;

import android.content.Context;

import account.AccountManager2;
import callback.Callback2;
import com.dallenia.common.voicemail.data.GreetingData;
import greeting.RequestOptions2;

public interface RemoteOperations {
    void refreshVoicemails(Callback2<Void> callback);

    void applyActions(Callback2<Void> callback, RequestOptions2 requestOptions, GreetingData[] greetingData);

    void clearGreetings(Callback2<Void> callback);

    void changeLanguage(Callback2<String> callback, int tuiLang, Context context, AccountManager2 accountManager);
}
