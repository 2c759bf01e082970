/*
 * Changes the voicemail TUI language over IMAP: it builds an ImapStore from the account's IMAP
 * settings and hands the language id and callback to setTuiLanguage. When no account details exist
 * or store creation fails, the callback gets an IllegalStateException instead.
 */
package voicemail.sync;

import android.content.Context;

import account.AccountDetails;
import account.AccountManager2;
import callback.Callback2;
import com.dallenia.omtp.imap.ImapStore;
import logging.LogFactory;
import mail.OmtpException;

public class ImapLanguageChanger implements LanguageChanger {

    private static LogFactory log = LogFactory.getInstance();

    @Override
    public void changeLanguage(Callback2<String> callback, int langId, Context context, AccountManager2 accountManager) {
        AccountDetails accountDetails = accountManager.getAccountDetails();
        ImapStore imapStore = null;
        if (accountDetails != null) {
            try {
                // An OmtpException is only logged; imapStore stays null, which routes control to
                // the failure branch below.
                imapStore = ImapStore.create(accountDetails.getImapSettings(), context, null);
            } catch (OmtpException e) {
                log.error("Cannot change TUI language, Imap Store creation failed.");
            }
        }
        if (imapStore != null) {
            // TUI language cmd
            imapStore.setTuiLanguage(langId, callback);
        } else {
            callback.onFailure(new IllegalStateException("Impossible to instantiate a new OMTP IMAP store."));
        }
    }
}
