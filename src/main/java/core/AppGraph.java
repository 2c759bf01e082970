package core;

import android.content.Context;

import com.dallenia.omtp.imap.ImapPasswordService;
import com.dallenia.omtp.imap.ImapPasswordServiceImpl;
import com.dallenia.omtp.imap.ImapVoicemailServiceImpl;
import com.dallenia.omtp.provider.OmtpProviderInfo;
import com.dallenia.omtp.service.fetch.GreetingsFetchController;
import com.dallenia.omtp.service.fetch.OmtpFetchController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import account.AccountManager2;
import app.remoteconfig.listeners.Logger;
import app.voicemail.api.VoicemailService;
import greetings.GreetingStore;
import greetings.TransferListener;
import request.RequestHelper;
import source.OmtpMessageHandler;
import source.OmtpSource;
import voicemail.notification.BroadcastNotificationSender;
import voicemail.notification.NotificationSink;

/**
 * The objects of the OMTP engine, made once for the application: the account, the carrier
 * providers, the IMAP services, the notification sink, the SMS handler and the fetch
 * controllers.
 */
public final class AppGraph {

    private static AppGraph instance;

    private final Context context;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final AccountManager2 accountManager;
    private final List<OmtpProviderInfo> providerStore = new CopyOnWriteArrayList<>();
    private final NotificationSink notificationSink;
    private final VoicemailService voicemailService;
    private final ImapPasswordService passwordService;
    private final GreetingStore greetingStore;
    private final TransferListener greetingHelper;
    private OmtpSource source;

    private AppGraph(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.accountManager = new AccountManager2(this.context);
        this.notificationSink = new BroadcastNotificationSender(this.context);
        this.voicemailService = new ImapVoicemailServiceImpl(this.context, executor, accountManager,
                new RequestHelper(this.context));
        this.passwordService = new ImapPasswordServiceImpl(this.context, executor, accountManager);
        this.greetingStore = new GreetingStore(this.context, new RequestHelper(this.context));
        this.greetingHelper = new TransferListener(greetingStore);
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AppGraph(context);
        }
    }

    public static synchronized AppGraph getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppGraph.initialize was not called");
        }
        return instance;
    }

    public static AppGraph create(Context context) {
        initialize(context);
        return getInstance();
    }

    public static AppGraph from(Context context) {
        return create(context);
    }

    public Context getContext() {
        return context;
    }

    public Executor getExecutor() {
        return executor;
    }

    public AccountManager2 getAccountManager() {
        return accountManager;
    }

    public List<OmtpProviderInfo> getProviderStore() {
        return providerStore;
    }

    public NotificationSink getNotificationSink() {
        return notificationSink;
    }

    public VoicemailService getVoicemailService() {
        return voicemailService;
    }

    public ImapPasswordService getPasswordService() {
        return passwordService;
    }

    /** The greetings of the mailbox as last fetched, with their audio files. */
    public GreetingStore getGreetingStore() {
        return greetingStore;
    }

    /** Makes the stored, default and newly recorded greetings of the greeting screens. */
    public TransferListener getGreetingHelper() {
        return greetingHelper;
    }

    /** The source that syncs the voicemail. */
    public synchronized OmtpSource getSyncController() {
        if (source == null) {
            source = new OmtpSource(context);
        }
        return source;
    }

    public Logger getLogger() {
        return new OmtpMessageHandler(this);
    }

    public OmtpFetchController getOmtpFetchController() {
        return new OmtpFetchController(this);
    }

    public GreetingsFetchController getGreetingsFetchController() {
        return new GreetingsFetchController(this);
    }
}
