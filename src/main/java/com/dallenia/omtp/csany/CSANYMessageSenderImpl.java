/*
 * Runs an SMS-passcode sign-in. Each onFinished call registers the nested receiver for SMS
 * Retriever broadcasts and then starts the Play services SMS Retriever. On start success it arms a
 * five-minute timeout and sends a register request through CsanyAuthService. On start failure it
 * ends the receiver at once. The receiver, on the retrieved-SMS broadcast, cancels its timeout,
 * unregisters itself, extracts the passcode and passes it to SMOmtpServiceHelper.requestLogin.
 * onMessage separately sends a login request with the given subject.
 */
package com.dallenia.omtp.csany;

import account.AccountManager2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.account.StatusListener;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.omtp.provider.OmtpProviderInfo;

import logging.LogFactory;

import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import request.RequestHelper;

import app.log2.VvmLog;

public class CSANYMessageSenderImpl implements StatusListener {

    private static final LogFactory LOG = LogFactory.getInstance();

    private final AccountManager2 accountManager;

    private final OmtpProviderInfo providerInfo;

    private final RequestHelper requestHelper;

    private final Context context;

    private final Executor executor;

    /**
     * Created lazily and reused on later attempts; kept here so the task listeners can arm or end
     * its timeout.
     */
    private SMSPasscodeBroadcastReceiver smsReceiver;

    public CSANYMessageSenderImpl(AccountManager2 accountManager,
                                  OmtpProviderInfo providerInfo,
                                  RequestHelper requestHelper,
                                  Context context,
                                  Executor executor) {
        this.accountManager = accountManager;
        this.providerInfo = providerInfo;
        this.requestHelper = requestHelper;
        this.context = context;
        this.executor = executor;
    }

    /**
     * Registering before starting the retriever ensures a broadcast that arrives right after the
     * start is not missed.
     */
    private void startSmsRetriever() {
        if (smsReceiver == null) {
            smsReceiver = new SMSPasscodeBroadcastReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SEND_PERMISSION restricts delivery to senders holding that permission, and EXPORTED is
        // required because the broadcast comes from Play services, another process.
        AppApplication.getAppContext()
                .registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null,
                        Context.RECEIVER_EXPORTED);

        // Listeners added without an executor run on the main thread.
        Task<Void> task = SmsRetriever.getClient(AppApplication.getAppContext()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // 300000 ms / 1000 / 60 logs "within 5 minutes".
                VvmLog.debug("Successfully started SmsRetriever, expecting broadcast intent within "
                        + SMSPasscodeBroadcastReceiver.SMS_RECEIVER_TIMEOUT_MS / 1000 / 60 + " minutes");
                // The timeout is armed only once the retriever has started; when it fires the
                // receiver unregisters itself.
                smsReceiver.scheduleTimeout();

                CsanyAuthService csanyAuthService = CsanyAuthService.getInstance();
                VvmLog.debug("Making register request");
                csanyAuthService.register(providerInfo.getHost(), providerInfo.getPort(), new CsanyAuthService.RegisterCallback() {
                });
            }});

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                VvmLog.error("Failed to start retriever: %s", e.getMessage());
                // The outer class may call this private nested method; it cancels any pending
                // timeout and unregisters the receiver.
                smsReceiver.onTimeout();
            }
        });
    }

    @Override
    public void onMessage(String subject) {
        CsanyAuthService csanyAuthService = CsanyAuthService.getInstance();
        VvmLog.debug("Making login request");
        csanyAuthService.login(subject, providerInfo.getHost(), providerInfo.getPort(), new CsanyAuthService.LoginCallback() {
        });
    }

    @Override
    public void onFinished() {
        // Each finished status starts a fresh retriever attempt.
        startSmsRetriever();
    }

    /**
     * Handles at most one retrieved-SMS broadcast per registration, or unregisters itself after
     * the timeout.
     */
    public static class SMSPasscodeBroadcastReceiver extends BroadcastReceiver {

        /**
         * 5 * 60 * 1000 = 300000 ms.
         */
        static final long SMS_RECEIVER_TIMEOUT_MS = 5 * 60 * 1000;

        /**
         * Posting and removing on this one main-looper handler keeps the timeout on the main
         * thread, where the broadcast is also delivered.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        /**
         * Cancelling first means a call from the start-failure path, where no timeout is pending,
         * is a harmless no-op removal.
         */
        private void onTimeout() {
            cancelTimeout();
            AppApplication.getAppContext().unregisterReceiver(this);
        }

        private String parsePasscode(String message) {
            // The passcode follows ": " and runs to the end of the line
            try {
                // The dot does not match newlines, so the first ": " line wins: "Code: 1234\nEnd:
                // 9\n" gives "1234". A message without a newline after the code makes group throw,
                // and a null message throws too; both fall into the catch and return null.
                Pattern p = Pattern.compile("(?<=\\: )(.*)(?=\n)");
                Matcher m = p.matcher(message);
                m.find();
                return m.group(1);
            } catch (Exception e) {
                VvmLog.error("Unable to parse passcode from SMS message");
                return null;
            }
        }

        public void cancelTimeout() {
            handler.removeCallbacks(timeoutTask);
        }

        public void scheduleTimeout() {
            handler.postDelayed(timeoutTask, SMS_RECEIVER_TIMEOUT_MS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                // Cancel and unregister come before parsing, so a parse failure still leaves no
                // pending timeout or registration.
                cancelTimeout();
                AppApplication.getAppContext().unregisterReceiver(this);

                BaseBundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch(status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String)extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        VvmLog.debug("Received SMS: status " + CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
                        String passcode = parsePasscode(message);
                        // Covers both the null from a failed parse and an empty match.
                        if (!TextUtils.isEmpty(passcode)) {
                            SMOmtpServiceHelper.requestLogin(passcode);
                        } else {
                            VvmLog.error("No passcode parsed, unable to start login");
                        }
                        break;
                    // Any non-success status, such as the retriever's timeout, is only logged and
                    // no login starts.
                    default:
                        VvmLog.error("Received SMS error: status " + CommonStatusCodes.getStatusCodeString(status.getStatusCode())
                                + " " + status.getStatusMessage());
                        break;
                }
            }
        }
    }
}
