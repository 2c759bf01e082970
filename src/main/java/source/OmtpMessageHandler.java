package source;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import account.AccountDetails;
import app.log2.VvmLog;
import app.omtp.SyncTrigger;
import app.remoteconfig.listeners.Logger;
import app.remoteconfig.listeners.OmtpSmsParser;
import app.remoteconfig.listeners.RemoteConfigListener;
import app.remoteconfig.listeners.StatusMessage;
import app.remoteconfig.listeners.SyncMessage;
import core.AppGraph;
import greeting.RequestOptions2;
import mail.OmtpException;
import provisioning.ProvisioningStatus;
import voicemail.notification.StatusNotification;

/**
 * Handles the OMTP messages of the carrier, by SMS (PDUs) or by push (text): a STATUS message
 * updates the account, a SYNC message starts a sync.
 */
public class OmtpMessageHandler implements Logger, RemoteConfigListener.ConfigCallbacks {

    private final AppGraph graph;

    public OmtpMessageHandler(AppGraph graph) {
        this.graph = graph;
    }

    /** Joins the PDUs of one SMS (text or data SMS) and handles its body. */
    @Override
    public void logFormatted(Object[] pdus, String format, int port) {
        StringBuilder body = new StringBuilder();
        String sender = null;
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (sms == null) {
                continue;
            }
            sender = sms.getOriginatingAddress();
            if (port > 0 && sms.getUserData() != null) {
                body.append(new String(sms.getUserData(), StandardCharsets.UTF_8));
            } else if (sms.getMessageBody() != null) {
                body.append(sms.getMessageBody());
            }
        }
        log(body.toString(), sender);
    }

    /** Parses one OMTP message body from a sender. */
    @Override
    public void log(String message, String sender) {
        try {
            RemoteConfigListener parsed = new OmtpSmsParser(
                    new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.US)).parse(message, sender);
            parsed.setCallbacks(this);
        } catch (OmtpException | RuntimeException e) {
            VvmLog.error("Cannot handle OMTP message from %s: %s", sender, e);
        }
    }

    @Override
    public void onFreeTrialRules(StatusMessage status) {
        AccountDetails old = graph.getAccountManager().getAccountDetails();
        ProvisioningStatus provisioningStatus = status.getProvisioningStatus();
        AccountDetails.ImapSettings imap = old == null ? null : old.getImapSettings();
        if (!TextUtils.isEmpty(status.getServerAddress())) {
            imap = new AccountDetails.ImapSettings(status.getServerAddress(), status.getImapPort(),
                    status.getImapUserName(),
                    status.hasImapPassword() || imap == null ? status.getImapPassword() : imap.password);
        }
        AccountDetails account = new AccountDetails(status.getImapUserName(), provisioningStatus, imap,
                status.getTuiPasswordLengthRange(),
                !TextUtils.isEmpty(status.getTuiPasswordLengthRange()),
                status.getTuiAccessNumber(), status.getMaxGreetingsLength());
        graph.getAccountManager().setAccountDetails(account);
        VvmLog.debug("OMTP STATUS: account %s is %s", account.getAccountName(), provisioningStatus);
        graph.getNotificationSink().send(new StatusNotification.Builder()
                .setProvisioningStatus(provisioningStatus)
                .setTuiNumber(status.getTuiAccessNumber())
                .build());
        if (provisioningStatus == ProvisioningStatus.SUBSCRIBER_READY) {
            graph.getSyncController().syncVoiceMail();
        }
    }

    @Override
    public void onVvmAdsConfig(SyncMessage sync) {
        VvmLog.debug("OMTP SYNC: %s", sync);
        if (sync.getSyncTriggerEvent() == SyncTrigger.GREETINGS_UPDATE) {
            graph.getSyncController().handleGreetings(RequestOptions2.FETCH_GREETINGS_CONTENT, null);
        } else {
            graph.getSyncController().syncVoiceMail();
        }
    }
}
