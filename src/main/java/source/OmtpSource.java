package source;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.common.voicemail.service.VoicemailService.ActivationStep;
import com.dallenia.omtp.csany.CSANYMessageSenderImpl;
import com.dallenia.omtp.provider.OmtpProviderInfo;
import com.dallenia.omtp.receiver.OmtpSmsSentMessageStatusReceiver;

import java.util.List;

import account.AccountDetails;
import app.log2.VvmLog;
import app.voicemail.sync.AutoSaveSyncResolvePolicy;
import app.voicemail.sync.LocalOnlySyncResolvePolicy;
import callback.Callback2;
import core.AppGraph;
import greeting.RequestOptions2;
import greeting.VoicemailInfo;
import voicemail.notification.ChangeTuiLanguageNotification;
import voicemail.notification.GreetingActionCompleteNotification;
import voicemail.notification.GreetingsErrorNotification;
import voicemail.notification.NotificationSink;
import voicemail.notification.NutStatusNotification;
import voicemail.notification.ProvisioningPasswordNotification;
import voicemail.notification.SyncCompleteNotification;
import voicemail.mirror.PrefsMirrorStore;
import voicemail.sync.ImapLanguageChanger;
import voicemail.sync.SyncOperations.SyncCallbacks;
import voicemail.sync.SyncOperationsImpl;

/**
 * The OMTP voicemail source: provisioning requests go out by SMS to the carrier's number, the
 * voicemail comes in over IMAP into the local folders, and every outcome is broadcast through
 * the notification sink.
 */
public class OmtpSource implements OmtpSourceInterface {

    private final Context context;
    private final AppGraph graph;

    public OmtpSource(Context context) {
        this.graph = AppGraph.create(context);
        this.context = graph.getContext();
    }

    private NotificationSink sink() {
        return graph.getNotificationSink();
    }

    @Override
    public AccountDetails getAccountDetails() {
        return graph.getAccountManager().getAccountDetails();
    }

    @Override
    public boolean removeAccount() {
        boolean had = getAccountDetails() != null;
        graph.getAccountManager().setAccountDetails(null);
        return had;
    }

    @Override
    public int getMaxNormalGreetingLength() {
        AccountDetails account = getAccountDetails();
        return account == null ? 0 : account.getMaxGreetingLength();
    }

    /** The provider of the SIM's network, else the first one known. */
    private OmtpProviderInfo provider() {
        List<OmtpProviderInfo> providers = graph.getProviderStore();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        for (OmtpProviderInfo provider : providers) {
            if (provider.isEnabled() && !TextUtils.isEmpty(operator)
                    && provider.getMccMnc() != null && provider.getMccMnc().startsWith(operator)) {
                return provider;
            }
        }
        return providers.isEmpty() ? null : providers.get(0);
    }

    /** Sends an OMTP request SMS ("COMMAND:pv=..;ct=..;pt=..;//VVM") to the carrier. */
    private void sendRequest(String command) {
        OmtpProviderInfo provider = provider();
        if (provider == null || TextUtils.isEmpty(provider.getPhoneNumber())) {
            VvmLog.error("Cannot send %s: no OMTP provider", command);
            return;
        }
        String text = command + ":pv=" + provider.getOmtpVersion() + ";ct=" + context.getPackageName()
                + ";pt=" + provider.getPort() + ";//VVM";
        Intent sent = new Intent("com.dallenia.vmserver.omtp.action.SMS_SENT_STATUS")
                .setClass(context, OmtpSmsSentMessageStatusReceiver.class);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        VvmLog.debug("Sending OMTP request '%s' to %s", text, provider.getPhoneNumber());
        context.getSystemService(SmsManager.class)
                .sendTextMessage(provider.getPhoneNumber(), null, text, sentIntent, null);
    }

    @Override
    public void startProvisioning() {
        activateAccount();
    }

    @Override
    public void activateAccount() {
        sendRequest("Activate");
    }

    @Override
    public void requestProvisioningStatus() {
        sendRequest("STATUS");
    }

    /**
     * Syncs the server's INBOX with the local folders through the three-way sync: the server, the
     * local store and the mirror of what the last sync saw. New messages are stored with their
     * audio and announced, and one the user has deleted since is deleted on the server; with
     * auto-save on, a message gone from the server moves to saved, else it is deleted.
     */
    @Override
    public void syncVoiceMail() {
        long start = System.currentTimeMillis();
        LocalVoicemails local = new LocalVoicemails(graph.getVoicemailService(), sink());
        PrefsMirrorStore mirror = new PrefsMirrorStore(context);
        SyncCallbacks policy = PreferenceStore.getAutoSave()
                ? new AutoSaveSyncResolvePolicy(local, mirror) : new LocalOnlySyncResolvePolicy(local, mirror);
        new SyncOperationsImpl().runSync(new OfficeVoicemailRemote(graph.getVoicemailService()), local, mirror,
                policy, new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                PreferenceStore.setCompletionTime(System.currentTimeMillis(), ActivationStep.FULL_SYNCHRONIZATION);
                sink().send(SyncCompleteNotification.ofSync(ActivationStep.FULL_SYNCHRONIZATION,
                        start, System.currentTimeMillis() - start));
            }

            @Override
            public void onFailure(Exception e) {
                VvmLog.error("syncVoiceMail failed: %s", e);
                sink().send(SyncCompleteNotification.ofSyncError(ActivationStep.FULL_SYNCHRONIZATION, e));
            }
        });
    }

    /** Tells the server which voicemails the user saved. */
    @Override
    public void syncLocalVoiceMail() {
        List<Voicemail> saved = SMVoicemailProvider.getProvider(FolderAuthority.SAVED).getAllVoicemails();
        graph.getVoicemailService().archiveVoicemails(new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                VvmLog.debug("syncLocalVoiceMail: %d saved voicemails marked", saved.size());
            }

            @Override
            public void onFailure(Exception e) {
                VvmLog.error("syncLocalVoiceMail failed: %s", e);
            }
        }, saved.toArray(new Voicemail[0]));
    }

    @Override
    public void handleGreetings(RequestOptions2 options, GreetingData[] greetings) {
        if (options == RequestOptions2.FETCH_GREETINGS_CONTENT) {
            graph.getVoicemailService().fetchGreetings(new Callback2<List<VoicemailInfo>>() {
                @Override
                public void onSuccess(List<VoicemailInfo> result) {
                    graph.getGreetingStore().setGreetings(result);
                    sink().send(GreetingActionCompleteNotification.ofGreetingAction(options));
                }

                @Override
                public void onFailure(Exception e) {
                    sink().send(GreetingsErrorNotification.greetingFetchingError().build());
                }
            });
            return;
        }
        graph.getVoicemailService().sendVoicemailRequest(new Callback2<VoicemailInfo>() {
            @Override
            public void onSuccess(VoicemailInfo result) {
                sink().send(GreetingActionCompleteNotification.ofGreetingAction(options));
                handleGreetings(RequestOptions2.FETCH_GREETINGS_CONTENT, null);
            }

            @Override
            public void onFailure(Exception e) {
                sink().send(GreetingActionCompleteNotification.ofGreetingActionError(options, e));
            }
        }, options, greetings, null);
    }

    @Override
    public void requestCloseNut() {
        graph.getPasswordService().closeNutRequest(new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                sink().send(NutStatusNotification.nutStatusOff());
            }

            @Override
            public void onFailure(Exception e) {
                VvmLog.error("XCLOSE_NUT failed: %s", e);
                sink().send(NutStatusNotification.nutStatusOn());
            }
        });
    }

    @Override
    public void requestCsanyLogin(String passcode) {
        new CSANYMessageSenderImpl(graph.getAccountManager(), provider(), new request.RequestHelper(context),
                context, graph.getExecutor()).onMessage(passcode);
    }

    @Override
    public void updateTuiLanguage(int language) {
        graph.getExecutor().execute(() -> new ImapLanguageChanger().changeLanguage(new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                sink().send(ChangeTuiLanguageNotification.create());
            }

            @Override
            public void onFailure(Exception e) {
                sink().send(ChangeTuiLanguageNotification.fromException(e));
            }
        }, language, context, graph.getAccountManager()));
    }

    @Override
    public void updateTuiPassword(String oldPassword, String newPassword) {
        graph.getPasswordService().changeTuiPassword(oldPassword, newPassword, new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                sink().send(ProvisioningPasswordNotification.create());
                requestProvisioningStatus();
            }

            @Override
            public void onFailure(Exception e) {
                sink().send(ProvisioningPasswordNotification.fromException(e));
            }
        });
    }
}
