/*
 * Implements the voicemail operations by moving each call onto the executor and handing the work
 * to a new Connection. Each task fetches account details and builds that Connection from the
 * context, those details and the request helper. The caller's callback travels with the work into
 * the Connection. When account details are missing, requireAccountDetails reports one
 * OmtpException failure and the operation is skipped. Every method follows this pattern, differing
 * only in the Connection method and the arguments it forwards. A new Connection is built per call,
 * so calls share only the injected collaborators.
 */
package com.dallenia.omtp.imap;

import android.content.Context;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailPayload;

import app.voicemail.api.VoicemailService;

import callback.Callback2;

import account.AccountDetails;
import account.AccountManager2;

import mail.OmtpException;

import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;

import java.util.List;
import java.util.concurrent.Executor;

import request.RequestHelper;

public class ImapVoicemailServiceImpl implements VoicemailService {

    private final Context context;

    private final Executor executor;

    private final AccountManager2 accountManager;

    private final RequestHelper requestHelper;

    public ImapVoicemailServiceImpl(Context context,
                                    Executor executor,
                                    AccountManager2 accountManager,
                                    RequestHelper requestHelper) {
        this.context = context;
        this.executor = executor;
        this.accountManager = accountManager;
        this.requestHelper = requestHelper;
    }

    /**
     * Reports the failure itself and returns null, so callers only test for null and must not call
     * onFailure again; the wildcard type lets one helper serve every result type.
     */
    private AccountDetails requireAccountDetails(Callback2<?> callback) {
        AccountDetails accountDetails = accountManager.getAccountDetails();
        if (accountDetails == null) {
            callback.onFailure(new OmtpException("Imap Operation Failed - failed, Cannot get AccountDetails"));
        }
        return accountDetails;
    }

    @Override
    public void sendVoicemailRequest(Callback2<VoicemailInfo> callback,
                                     RequestOptions2 options,
                                     GreetingData[] greetings,
                                     TransferListener transferListener) {
        // Returns at once; the result reaches the callback later from the executor thread or from
        // the Connection.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    // Greetings and transfer listener are forwarded unchanged; none of them is
                    // checked here.
                    new Connection(context,ad,requestHelper)
                            .sendVoicemailRequest(callback, options, greetings, transferListener);
                }
            }
        });
    }

    @Override
    public void archiveVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        // The varargs array is captured by reference, so changes the caller makes to it before the
        // task runs are seen by the Connection.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context,ad,requestHelper).archiveVoicemails(callback, voicemails);
                }

            }
        });
    }

    @Override
    public void restoreVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        // Same capture rule as archiveVoicemails: the array is read when the task runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).restoreVoicemails(callback, voicemails);
                }
            }
        });
    }

    @Override
    public void markVoicemailsAsRead(Callback2<Void> callback, Voicemail... voicemails) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).markVoicemailsAsRead(callback, voicemails);
                }
            }
        });
    }

    @Override
    public void fetchPayloads(Callback2<List<VoicemailPayload>> callback, VoicemailInfo vi) {
        // Forwards the given VoicemailInfo; the Connection decides which payloads it selects.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).fetchPayloads(callback, vi);
                }
            }
        });
    }

    @Override
    public void fetchPayloadsForId(String id, Callback2<List<VoicemailPayload>> callback) {
        // The id is forwarded as given; it is not checked for null or empty here.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).fetchPayloadsForId(id, callback);
                }
            }
        });
    }

    @Override
    public void fetchGreetings(Callback2<List<VoicemailInfo>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).fetchGreetings(callback);
                }
            }
        });
    }

    @Override
    public void deleteVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        // Like the other bulk calls, an empty voicemail list still creates a Connection and
        // forwards the call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).deleteVoicemails(callback, voicemails);
                }
            }
        });
    }

    @Override
    public void fetchVoicemails(Callback2<List<Voicemail>> callback) {
        // Only the callback is forwarded; account details come from the manager at run time.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AccountDetails ad = requireAccountDetails(callback);
                if (ad != null) {
                    new Connection(context, ad, requestHelper).fetchVoicemails(callback);
                }
            }
        });
    }
}
