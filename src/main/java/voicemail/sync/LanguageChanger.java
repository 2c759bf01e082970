/*
 * Single operation that sets a TUI language by id and reports a String result through Callback2.
 */
package voicemail.sync;

import android.content.Context;

import account.AccountManager2;
import callback.Callback2;

public interface LanguageChanger {

    void changeLanguage(Callback2<String> callback, int langId, Context context, AccountManager2 accountManager);
}
