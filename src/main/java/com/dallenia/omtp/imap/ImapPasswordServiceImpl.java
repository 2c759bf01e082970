/*
 * Runs password operations on the supplied executor. Each task reads the current account details,
 * builds a fresh ImapStore from their IMAP settings and hands the work, with the caller's
 * callback, to that store. A missing precondition ends in callback.onFailure and nothing reaches
 * the store. Those preconditions are no account details, no user name for a password change, or no
 * store. No store is cached, so each call starts from the account state of that moment.
 */
package com.dallenia.omtp.imap;

import android.content.Context;

import account.AccountDetails;
import account.AccountManager2;

import callback.Callback2;

import mail.OmtpException;

import java.util.concurrent.Executor;

public class ImapPasswordServiceImpl implements ImapPasswordService {

    private final AccountManager2 accountManager;

    private final Context context;

    private final Executor executor;
    public ImapPasswordServiceImpl(Context context,
                                   Executor executor,
                                   AccountManager2 accountManager) {
        this.context = context;
        this.executor = executor;
        this.accountManager = accountManager;
    }

    /**
     * Called on the executor thread, so the details reflect the account at run time, not at
     * request time.
     */
    private AccountDetails getAccountDetails() {
        return accountManager.getAccountDetails();
    }

    /**
     * Returns null both when IMAP settings are absent and when ImapStore.create throws
     * OmtpException, so callers see one IllegalStateException failure for either case.
     */
    private ImapStore createStore(AccountDetails accountDetails) {
        ImapStore store;
        try {
            if (accountDetails.getImapSettings() != null) {
                store = ImapStore.create(accountDetails.getImapSettings(), this.context, null);
            } else {
                return null;
            }
        } catch (OmtpException e) {
            return null;
        }
        return store;
    }

    @Override
    public void changeTuiPassword(String oldPassword, String newPassword, Callback2<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails accountDetails = getAccountDetails();
                // The user name is required here because it is sent to the store; closeNutRequest
                // checks only for account details.
                if (accountDetails == null || !accountDetails.hasUserName()) {
                    callback.onFailure(new Exception("changeTuiPassword failed, we can't get AccountDetails or user name empty"));
                    return;
                }

                ImapStore store = createStore(accountDetails);
                if (store != null) {
                    // The callback goes to the store, so this method reports nothing itself on
                    // this path.
                    store.changeTuiPassword(accountDetails.getUserName(),
                        oldPassword,
                        newPassword,
                        callback);
                } else {
                    callback.onFailure(new IllegalStateException("Impossible to instantiate a new OMTP IMAP store."));
                }

            }
        });
    }

    @Override
    public void closeNutRequest(Callback2<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails accountDetails = getAccountDetails();
                if (accountDetails == null) {
                    callback.onFailure(new Exception("closeNutRequest failed, we can't get AccountDetails"));
                    return;
                }

                ImapStore store = createStore(accountDetails);
                if (store != null) {
                    store.closeNutRequest(callback);
                } else {
                    callback.onFailure(new IllegalStateException("Impossible to instantiate a new OMTP IMAP store."));
                }
            }
        });
    }
}
