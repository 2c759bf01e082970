/*
 * Runs the client side of a voice-to-text subscription service as a singleton. An activation state
 * machine queues requests through VttRestClient. onXmlReceived parses each saved server reply with
 * a SAX handler, stores the results in ConfigManager keys and ItemStore records, and pushes them
 * to the UI. The parsed subscription status is turned into a state-machine input, and a second
 * small machine batches preference posts on a 10-second timer. Deferred work arrives through
 * onEvent, including startup, timers, MDN changes and queued UI callbacks. onServiceStart must run
 * first, because it creates the stores and the REST client and restores the saved state.
 */
package app.vtr;

import android.provider.BaseColumns;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.file.CM_File;
import com.dallenia.utils.ProvisioningStepTracker;

import app.config2.Switches;
import app.config4.ConfigManager;
import app.db.Database;
import app.device2.DopProvisioner;
import app.events.CommandHandler;
import app.events.EventListener;
import app.events.EventListener2;
import app.events.EventManager;
import app.events.KeySequence;
import app.events.StartupManager;
import app.http.ContactValidator;
import app.http.NamedValue;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import app.telephony.ByteStream;
import app.telephony.IntHolder;
import app.telephony.StateStore;
import app.vnote.files.VnoteFiles;
import mms.ServiceEventListener;
import mms.VnotesDbUtils;
import remoteconfig.RemoteConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VttService implements EventListener, BaseColumns, EventListener2 {

    protected int requestCount;
    String plansRawText;
    String statusText;
    protected Vector<Object> pendingRequests;
    protected Vector<Object> pendingResponses;
    protected VttRestClient restClient;
    protected boolean preferencesChanged;
    /**
     * Activation state read by processEvent: 0 NEVER, 1 PRE_ACTIVATION, 2 ACTIVATION, 3 ACTIVE, 5
     * DE_ACTIVATION, 7 INACTIVE, 9 PENDING_ACTIVATE, 10 PENDING_DE_ACTIVATE, 11 to 13 the
     * pre-activation fetch states, 14 DELAYED_OPT_IN and 15 DELAYED_OPT_OUT. Change it only
     * through setState, which also writes key 13824 so that onServiceStart can restore it.
     */
    int currentState;
    /**
     * Both are read from keys 14080 and 14081 in onServiceStart, and only when the restored state
     * is 2 or higher; otherwise they stay null.
     */
    protected String activationInfo;
    protected String activationDetail;
    /**
     * Plan code last reported by sendPrivacyStatus, also kept under key 14342; -1 means none has
     * been recorded yet.
     */
    protected int lastPrivacyPlanCode;
    int secondaryState;
    /**
     * Set by prepare when provisioning has not finished yet. Event 31 in onEvent then starts the
     * state machine with input 1 once provisioning is done, and clears this flag.
     */
    private boolean vttStartPending;
    private boolean storedFlag;
    protected final int cacheMaxAgeSeconds;
    protected app.db.ItemStore configStore;
    /**
     * Eligible plans, mirrored as records of type 25088. The whole list is replaced by
     * loadEligiblePlans after a reply, or by loadPlansFromDbRecords from storage; it may be null
     * before either has run.
     */
    protected Vector<VttPlan> plans;
    /**
     * API schedule entries, mirrored as records of type 24792 and replaced whole by loadApiInfos
     * or loadApiInfosFromDb.
     */
    protected Vector<ApiFrequency> apiInfos;
    /**
     * Entries read from the SupportedLanguages element, mirrored as records of type 25089.
     */
    protected Vector<PlanEntry> items;
    /**
     * Plan code sent with ad opt-in and privacy calls. readPlanFromDbRecord sets it from the
     * stored current plan, and onXmlReceived sets it from the plans in a reply.
     */
    protected int currentPlanCode;
    protected String greetingText;
    /**
     * True while a retry timer set by handleAdoptCheck is pending. Meanwhile onXmlReceived ignores
     * the subscription part of replies, and the expiry event does not refresh the UI.
     */
    protected boolean retryPending;
    /**
     * Toggled by the key command starting with '8'. It also turns on tracing of every start tag
     * and text chunk in the XML handler, and it is the value isVttEnabled reports.
     */
    protected boolean verbose;
    public Database database;
    long creationTime;
    protected boolean privacyCheckPending;
    private Thread workerThread;
    /**
     * State of runPreferenceMachine: 0 sends at once, and 1 waits for the 10-second timer before
     * sending more.
     */
    protected int preferenceState;
    /**
     * Preferences waiting to be posted. It is set to null once they are queued, so a non-null
     * value means an edit is still unsent.
     */
    protected FeatureSetting delayedPrefs;
    protected Vector<VttPlan> parsedPlans;
    protected VttPlan parsedActivePlan;
    protected Vector<PlanEntry> parsedItems;
    protected Vector<ServiceEntry> parsedVms;
    /**
     * Current position of the SAX handler in the reply's element tree. Each value stands for one
     * container element, and 0 is the document root.
     */
    protected int parseState;
    /**
     * Serves both as the subscription parsed from the latest reply and as the cache loaded by
     * loadSubscriptionFromDb. clearRuntimeState nulls it, so after parsing a non-null value means
     * the reply carried a Subscription element.
     */
    protected VttSubscription subscriptionResult;
    /**
     * Has the same double role as subscriptionResult: it is either parsed from a Preferences
     * element or rebuilt from stored keys by loadPreferencesFromDb.
     */
    protected FeatureSetting preferences;
    protected VttPlan parsedCurrentPlan;
    protected Vector<ApiFrequency> parsedApiInfos;
    protected NameValue parsedKey;
    /**
     * Maps an element or attribute name to its token id; built from configKeys by initConfigKeys
     * and used by the handler's lookupTag.
     */
    protected Hashtable<String, Integer> configKeyMap;
    protected EventManager eventBus;
    protected StateStore stateStore;
    protected CommandListener commandListener;
    protected ServiceEventListener serviceListener;
    /**
     * Set once by attachServiceListener; invokeUiCallback delivers nothing while it is false.
     */
    protected boolean serviceAttached;
    protected CM_File fileStore;
    StartupManager lifecycle;
    VttService serviceRef;
    protected static VttService instance;
    /**
     * Static, so it survives between replies. It is set by the MDN change event, and in
     * onXmlReceived the first reply whose opType is 12 clears it.
     */
    static boolean mdnChanged;
    /**
     * Token ids paired with element names in configKeys. The handler switches on the same numbers
     * written as literals, so a value changed here must also change in every switch that uses it.
     */
    protected final int codeMinus1;
    protected final int code0;
    protected final int code1;
    protected final int code2;
    protected final int code3;
    protected final int code4;
    protected final int code5;
    protected final int code6;
    protected final int code7;
    protected final int code8;
    protected final int code9;
    protected final int code10;
    protected final int code11;
    protected final int code12;
    protected final int code13;
    protected final int code14;
    protected final int code15;
    protected final int code16;
    protected final int code17;
    protected final int code18;
    protected final int code19;
    protected final int code20;
    protected final int code21;
    protected final int code22;
    protected final int code23;
    protected final int code24;
    protected final int code25;
    protected final int code26;
    protected final int code27;
    protected final int code28;
    protected final int code29;
    protected final int code30;
    protected final int code31;
    protected final int code32;
    protected final int code33;
    protected final int code34;
    protected final int code35;
    protected final int code36;
    protected final int code37;
    protected final int code43;
    protected final int code44;
    protected final int code45;
    protected final int code46;
    protected final int code47;
    protected final int code48;
    protected final int code49;
    protected final int code50;
    protected final int code51;
    protected final int code52;
    protected final int code53;
    protected final int code54;
    protected final int code55;
    protected final int code56;
    protected final int code57;
    protected final int code58;
    protected final int code59;
    protected final int code60;
    // XML element and attribute names with their token ids
    protected final NamedValue[] configKeys;

    public VttService() {
        this.secondaryState = 0;
        this.plansRawText = "";
        this.statusText = "";
        this.pendingRequests = null;
        this.pendingResponses = null;
        this.restClient = null;
        this.commandListener = null;
        this.preferencesChanged = false;
        this.activationInfo = null;
        this.activationDetail = null;
        this.lastPrivacyPlanCode = -1;
        this.requestCount = 0;
        this.cacheMaxAgeSeconds = 604800;
        this.configStore = null;
        this.plans = null;
        this.apiInfos = null;
        this.items = null;
        this.currentPlanCode = 0;
        this.greetingText = null;
        this.retryPending = false;
        this.verbose = false;
        this.database = null;
        this.creationTime = 0;
        this.privacyCheckPending = false;
        this.vttStartPending = false;
        this.workerThread = null;
        this.preferenceState = 0;
        this.delayedPrefs = null;
        this.parsedPlans = null;
        this.parsedActivePlan = null;
        this.parsedItems = null;
        this.parsedVms = null;
        this.parseState = 0;
        this.subscriptionResult = null;
        this.preferences = null;
        this.parsedCurrentPlan = null;
        this.parsedApiInfos = null;
        this.parsedKey = null;
        this.configKeyMap = null;
        this.codeMinus1 = -1;
        this.code0 = 0;
        this.code1 = 1;
        this.code2 = 2;
        this.code3 = 3;
        this.code4 = 4;
        this.code5 = 5;
        this.code6 = 6;
        this.code7 = 7;
        this.code8 = 8;
        this.code9 = 9;
        this.code10 = 10;
        this.code11 = 11;
        this.code12 = 12;
        this.code13 = 13;
        this.code14 = 14;
        this.code15 = 15;
        this.code16 = 16;
        this.code17 = 17;
        this.code18 = 18;
        this.code19 = 19;
        this.code20 = 20;
        this.code21 = 21;
        this.code22 = 22;
        this.code23 = 23;
        this.code24 = 24;
        this.code25 = 25;
        this.code26 = 26;
        this.code27 = 27;
        this.code28 = 28;
        this.code29 = 29;
        this.code30 = 30;
        this.code31 = 31;
        this.code32 = 32;
        this.code33 = 33;
        this.code34 = 34;
        this.code35 = 35;
        this.code36 = 36;
        this.code37 = 37;
        this.code43 = 43;
        this.code44 = 44;
        this.code45 = 45;
        this.code46 = 46;
        this.code47 = 47;
        this.code48 = 48;
        this.code49 = 49;
        this.code50 = 50;
        this.code51 = 51;
        this.code52 = 52;
        this.code53 = 53;
        this.code54 = 54;
        this.code55 = 55;
        this.code56 = 56;
        this.code57 = 57;
        this.code58 = 58;
        this.code59 = 59;
        this.code60 = 60;
        // Holds 58 entries, one per name below. PlanName, ErrorCode and Code each appear twice.
        // initConfigKeys puts the entries into a Hashtable in array order, so the later entry
        // wins; for Code the map holds 34, and lookupTag never yields 24.
        final NamedValue[] key_s = new NamedValue[58];
        final NamedValue key = new NamedValue("Plans", this.code0);
        final NamedValue key2 = new NamedValue("Plan", this.code1);
        final NamedValue key3 = new NamedValue("PlanName", this.code2);
        final NamedValue key4 = new NamedValue("PlanCode", this.code3);
        final NamedValue key5 = new NamedValue("PlanName", this.code2);
        final NamedValue key6 = new NamedValue("TranscriptionMode", this.code4);
        final NamedValue key7 = new NamedValue("Duration", this.code5);
        final NamedValue key8 = new NamedValue("Price", this.code6);
        final NamedValue key9 = new NamedValue("PlanType", this.code7);
        final NamedValue key10 = new NamedValue("Description", this.code8);
        final NamedValue key11 = new NamedValue("SubscriptionDetails", this.code9);
        final NamedValue key12 = new NamedValue("Subscription", this.code10);
        final NamedValue key13 = new NamedValue("Expiration", this.code11);
        final NamedValue key14 = new NamedValue("CancellationCompleteDate", this.code60);
        final NamedValue key15 = new NamedValue("Status", this.code12);
        final NamedValue key16 = new NamedValue("Preferences", this.code13);
        final NamedValue key17 = new NamedValue("ArchiveMode", this.code14);
        final NamedValue key18 = new NamedValue("ArchiveEmail", this.code15);
        final NamedValue key19 = new NamedValue("FromName", this.code16);
        final NamedValue key20 = new NamedValue("VmsList", this.code17);
        final NamedValue key21 = new NamedValue("Vms", this.code18);
        final NamedValue key22 = new NamedValue("Name", this.code19);
        final NamedValue key23 = new NamedValue("Forward", this.code20);
        final NamedValue key24 = new NamedValue("Reset", this.code21);
        final NamedValue key25 = new NamedValue("Response", this.code22);
        final NamedValue key26 = new NamedValue("Message", this.code23);
        final NamedValue key27 = new NamedValue("Code", this.code24);
        final NamedValue key28 = new NamedValue("ErrorCode", this.code27);
        final NamedValue key29 = new NamedValue("Error", this.code25);
        final NamedValue key30 = new NamedValue("ResponseCode", this.code26);
        final NamedValue key31 = new NamedValue("ErrorCode", this.code27);
        final NamedValue key32 = new NamedValue("RetryTime", this.code28);
        final NamedValue key33 = new NamedValue("SupportedLanguages", this.code29);
        final NamedValue key34 = new NamedValue("Language", this.code30);
        final NamedValue key35 = new NamedValue("Lang", this.code31);
        final NamedValue key36 = new NamedValue("Description-es", this.code32);
        final NamedValue key37 = new NamedValue("PlanName-es", this.code33);
        final NamedValue key38 = new NamedValue("Code", this.code34);
        final NamedValue key39 = new NamedValue("Label", this.code35);
        final NamedValue key40 = new NamedValue("Label-es", this.code36);
        final NamedValue key41 = new NamedValue("CurrentPlan", this.code37);
        final NamedValue key42 = new NamedValue("OpenUrl", this.code43);
        final NamedValue key43 = new NamedValue("OpenUrlType", this.code44);
        final NamedValue key44 = new NamedValue("RetrialStatus", this.code45);
        final NamedValue key45 = new NamedValue("SocCode", this.code46);
        final NamedValue key46 = new NamedValue("SocToVttPlanMap", this.code47);
        final NamedValue key47 = new NamedValue("PurchaseException", this.code48);
        final NamedValue key48 = new NamedValue("StartDate", this.code49);
        final NamedValue key49 = new NamedValue("SMFInfo", this.code50);
        final NamedValue key50 = new NamedValue("Keys", this.code51);
        final NamedValue key51 = new NamedValue("secret", this.code52);
        final NamedValue key52 = new NamedValue("id", this.code53);
        final NamedValue key53 = new NamedValue("APIS", this.code54);
        final NamedValue key54 = new NamedValue("API", this.code55);
        final NamedValue key55 = new NamedValue("name", this.code56);
        final NamedValue key56 = new NamedValue("frequency", this.code57);
        final NamedValue key57 = new NamedValue("executeNow", this.code58);
        final NamedValue key58 = new NamedValue("SmsForward", this.code59);
        key_s[0] = key;
        key_s[1] = key2;
        key_s[2] = key3;
        key_s[3] = key4;
        key_s[4] = key5;
        key_s[5] = key6;
        key_s[6] = key7;
        key_s[7] = key8;
        key_s[8] = key9;
        key_s[9] = key10;
        key_s[10] = key11;
        key_s[11] = key12;
        key_s[12] = key13;
        key_s[13] = key14;
        key_s[14] = key15;
        key_s[15] = key16;
        key_s[16] = key17;
        key_s[17] = key18;
        key_s[18] = key19;
        key_s[19] = key20;
        key_s[20] = key21;
        key_s[21] = key22;
        key_s[22] = key23;
        key_s[23] = key24;
        key_s[24] = key25;
        key_s[25] = key26;
        key_s[26] = key27;
        key_s[27] = key28;
        key_s[28] = key29;
        key_s[29] = key30;
        key_s[30] = key31;
        key_s[31] = key32;
        key_s[32] = key33;
        key_s[33] = key34;
        key_s[34] = key35;
        key_s[35] = key36;
        key_s[36] = key37;
        key_s[37] = key38;
        key_s[38] = key39;
        key_s[39] = key40;
        key_s[40] = key41;
        key_s[41] = key42;
        key_s[42] = key43;
        key_s[43] = key44;
        key_s[44] = key45;
        key_s[45] = key46;
        key_s[46] = key47;
        key_s[47] = key48;
        key_s[48] = key49;
        key_s[49] = key50;
        key_s[50] = key51;
        key_s[51] = key52;
        key_s[52] = key53;
        key_s[53] = key54;
        key_s[54] = key55;
        key_s[55] = key56;
        key_s[56] = key57;
        key_s[57] = key58;
        this.configKeys = key_s;
        this.currentState = 0;
        // Must follow the assignment of configKeys, which it reads.
        this.initConfigKeys();
    }

    /**
     * Writes the RetrialStatus flag of preferences to key 13924. The value 99 is never stored;
     * when incrementRetrialCount is true it instead lets incrementRetrialCount queue one more
     * preferences fetch. Null preferences are only logged.
     */
    private void saveRetrialPref(final boolean incrementRetrialCount) {
        if (this.preferences != null) {
            final int retrialStatus = this.preferences.getFlag();
            if (retrialStatus == 99) {
                if (incrementRetrialCount) {
                    this.incrementRetrialCount();
                }
            } else {
                this.stateStore.putInt(13924, 0, retrialStatus);
            }
        } else {
            DebugLog.logDebug(28, "m_OnePref is NULL in saveRetrialEnabledStatusToPreference()");
        }
    }

    /**
     * Lazily creates the single instance and wires its services in onServiceStart.
     */
    public static VttService getInstance() {
        if (instance == null) {
            DebugLog.logDebug(49, "Creating CM_VttService instance");
            instance = new VttService();
            instance.onServiceStart();
        }
        return instance;
    }

    /**
     * Caps extra preference fetches at one per cycle. The count under key 13925 reads 0 when
     * missing. The first call queues getPreferences and stores 1, and any later call sees 1 and
     * only logs. resetRetrialCount, which several transitions call just before this method, sets
     * the count back to 0.
     */
    private void incrementRetrialCount() {
        final int retrialCount = this.stateStore.getInt(13925, 0, 0);
        if (retrialCount < 1) {
            this.restClient.queueGetPreferences();
            this.stateStore.putInt(13925, 0, retrialCount + 1);
        } else {
            DebugLog.logError(28, "Incompatible Server - RetrialStatus element is missing!!!. Max retries exhausted.");
        }
    }

    private void resetRetrialCount() {
        this.stateStore.putInt(13925, 0, 0);
    }

    /**
     * Key 13926 holds 1 or 0 for an opt-in request that is still unconfirmed. runPreferenceMachine
     * resends it while the key is not 99, and onOptOutSuccess sets the key back to 99.
     */
    public void setOptInFlag(final boolean optIn) {
        this.stateStore.putInt(13926, 0, optIn ? 1 : 0);
        this.restClient.queueOptIn(optIn);
    }

    public void onPeriodicSurvey(final String survey) {
        DebugLog.logDebug(49, "periodic survey " + survey);
    }

    /**
     * Stores the plan from the reply's CurrentPlan element under keys 13938, 14351, 13939, 14352,
     * 14348, 14400 and 14402, which readPlanFromDb reads back. A null plan or a code of -1 stores
     * nothing. Empty names, an empty SOC code, type -1 and an empty start date are skipped, so the
     * earlier stored value stays; purchaseException is always written.
     */
    protected void savePlanFromPrefs(final VttPlan vttPlan) {
        if (vttPlan != null) {
            final int planCode = vttPlan.planCode;
            if (planCode != -1) {
                this.stateStore.putInt(13938, 0, planCode);
                if (vttPlan.planName.length() == 0) {
                    vttPlan.planName = vttPlan.planName;
                }
                final int planType = vttPlan.planType;
                if (planType == -1) {
                    vttPlan.planType = planType;
                }
                if (vttPlan.planNameEs.length() == 0) {
                    vttPlan.planNameEs = vttPlan.planNameEs;
                }
                if (vttPlan.getSocCode().length() == 0) {
                    vttPlan.setSocCode(vttPlan.getSocCode());
                }
                if (!StringUtil.isBlank(vttPlan.getPurchaseException())) {
                    vttPlan.setPurchaseException(vttPlan.getPurchaseException());
                }
                if (!StringUtil.isBlank(vttPlan.getStartDate())) {
                    vttPlan.setStartDate(vttPlan.getStartDate());
                }
                if (vttPlan.planName.length() != 0) {
                    this.stateStore.putString(14351, 0, vttPlan.planName);
                }
                if (vttPlan.planType != -1) {
                    this.stateStore.putInt(13939, 0, vttPlan.planType);
                }
                if (vttPlan.planNameEs.length() != 0) {
                    this.stateStore.putString(14352, 0, vttPlan.planNameEs);
                }
                // Keys 14348, 14400 and 14402 are shared with saveCurrentPlan, so whichever of the
                // two methods runs last decides their stored values.
                if (vttPlan.getSocCode().length() != 0) {
                    this.stateStore.putString(14348, 0, vttPlan.getSocCode());
                }
                this.stateStore.putString(14400, 0, vttPlan.getPurchaseException());
                if (vttPlan.getStartDate().length() != 0) {
                    this.stateStore.putString(14402, 0, vttPlan.getStartDate());
                }
                vttPlan.logPlan("save_current_active_plan");
            }
        }
    }

    public void setNotifyFlag(final boolean consent) {
        this.restClient.queueConsent(consent);
    }

    /**
     * Stores the subscribed plan under the keys read by readPlanFromDbRecord. The code goes to key
     * 13936 first, even when no plan in plans has it. When plans has a plan with the same code,
     * its values fill blank fields: a parsed plan with code 3 and an empty price takes the cached
     * plan 3's price, which is then stored under 14338. Fields still blank afterwards are not
     * stored, so the previous value stays.
     */
    protected void saveCurrentPlan(final VttPlan vttPlan) {
        final int planCode = vttPlan.planCode;
        if (planCode == -1) {
            return;
        }
        final VttPlan vttPlan2 = this.findPlanByCode(planCode);
        DebugLog.logDebug(49, "AND-5191 : INTERNAL_CONFIG_VALUE_VTT_PLANCODE is modified in save_current_plan() and is set to " + vttPlan.planCode);
        this.stateStore.putInt(13936, 0, vttPlan.planCode);
        if (vttPlan2 != null) {
            if (vttPlan.duration.length() == 0) {
                vttPlan.duration = vttPlan2.duration;
            }
            if (vttPlan.planName.length() == 0) {
                vttPlan.planName = vttPlan2.planName;
            }
            if (vttPlan.price.length() == 0) {
                vttPlan.price = vttPlan2.price;
            }
            if (vttPlan.planType == -1) {
                vttPlan.planType = vttPlan2.planType;
            }
            if (vttPlan.transcriptionMode.length() == 0) {
                vttPlan.transcriptionMode = vttPlan2.transcriptionMode;
            }
            if (vttPlan.planLabel.length() == 0) {
                vttPlan.planLabel = vttPlan2.planLabel;
            }
            if (vttPlan.planDetail.length() == 0) {
                vttPlan.planDetail = vttPlan2.planDetail;
            }
            if (vttPlan.planNameEs.length() == 0) {
                vttPlan.planNameEs = vttPlan2.planNameEs;
            }
            if (vttPlan.getSocCode().length() == 0) {
                vttPlan.setSocCode(vttPlan2.getSocCode());
            }
            if (!StringUtil.isBlank(vttPlan.getPurchaseException())) {
                vttPlan.setPurchaseException(vttPlan2.getPurchaseException());
            }
            if (!StringUtil.isBlank(vttPlan.getStartDate())) {
                vttPlan.setStartDate(vttPlan2.getStartDate());
            }
        }
        if (vttPlan.duration.length() != 0) {
            this.stateStore.putString(14340, 0, vttPlan.duration);
        }
        if (vttPlan.planName.length() != 0) {
            this.stateStore.putString(14337, 0, vttPlan.planName);
        }
        if (vttPlan.price.length() != 0) {
            this.stateStore.putString(14338, 0, vttPlan.price);
        }
        if (vttPlan.planType != -1) {
            this.stateStore.putInt(13937, 0, vttPlan.planType);
        }
        if (vttPlan.transcriptionMode.length() != 0) {
            this.stateStore.putString(14339, 0, vttPlan.transcriptionMode);
        }
        if (vttPlan.planLabel.length() != 0) {
            this.stateStore.putString(14341, 0, vttPlan.planLabel);
        }
        if (vttPlan.planDetail.length() != 0) {
            this.stateStore.putString(14346, 0, vttPlan.planDetail);
        }
        if (vttPlan.planNameEs.length() != 0) {
            this.stateStore.putString(14347, 0, vttPlan.planNameEs);
        }
        if (vttPlan.getSocCode().length() != 0) {
            this.stateStore.putString(14348, 0, vttPlan.getSocCode());
        }
        this.stateStore.putString(14400, 0, vttPlan.getPurchaseException());
        if (vttPlan.getStartDate().length() != 0) {
            this.stateStore.putString(14402, 0, vttPlan.getStartDate());
        }
        vttPlan.logPlan("save_current_plan");
    }

    /**
     * Returns true in this class, so onExitSurvey sends input 8; a subclass may override it to
     * choose input 13.
     */
    protected boolean shouldSendSurvey(final String survey) {
        return true;
    }

    protected void sendPrivacyStatus(final boolean force) {
        if (!VnoteManager.isThisAppPreloaded() && VnoteManager.isThisAppPreloaded()) {
            final int upgradePending = ConfigManager.getInstance().getInt(14340, 0, 0);
            // Sends when forced, when the plan code differs from the last one reported, or when
            // key 14340 holds 1. The last case picks the event "upgrade" and clears that key.
            if (force || this.lastPrivacyPlanCode != this.currentPlanCode || upgradePending == 1) {
                DebugLog.logDebug(49, "send privacy status " + this.currentPlanCode);
                String event;
                if (upgradePending == 1) {
                    ConfigManager.getInstance().putInt(14340, 0, 0);
                    DebugLog.logInfo(49, "trigger adopt-in check with upgrade");
                    event = "upgrade";
                }
                else {
                    event = "inactive";
                }
                this.sendPinSightId(event, "voicemail://inbox");
                ConfigManager.getInstance().putInt(14339, 0, 0);
            }
            // Remembered both in memory and under key 14342, which onServiceStart reads back, so
            // the same code is not reported again after a restart.
            this.lastPrivacyPlanCode = this.currentPlanCode;
            ConfigManager.getInstance().putInt(14342, 0, this.lastPrivacyPlanCode);
            return;
        }
        DebugLog.logDebug(6, "BYOD flavor. No need to send pmstatus call");
    }

    /**
     * The name is kept so that deleteGreetingFile removes the same file. A failed post is only
     * logged; greetingText keeps the new name either way.
     */
    public void setGreetingFile(final String greetingText, final int audioType) {
        this.greetingText = greetingText;
        final boolean postGreeting = this.restClient.postGreeting(greetingText, audioType);
        if (!postGreeting) {
            DebugLog.logDebug(49, "post greeting error, greeting file =" + this.greetingText);
        }
    }

    /**
     * Key 14403 marks a registration-id send as owed. It is set to 1 whenever the send cannot
     * happen (no client, a blank id under key 1536, or not provisioned) and cleared to 0 only
     * after the request is queued. override forces a send even when none is owed. A missing key reads as
     * 1, so the first eligible call sends.
     */
    public void setFcmRegId(final boolean override) {
        DebugLog.logDebug(49, "setFCMRegId called with bOverride %b", override);
        if (this.restClient == null) {
            DebugLog.logDebug(49, "setFCMRegId can't be sent as m_VttRestClient is null");
            ConfigManager.getInstance().putInt(14403, 0, 1);
        }
        else if (StringUtil.isBlank(ConfigManager.getInstance().getStringOr(1536, 0, ""))) {
            DebugLog.logDebug(49, "setFCMRegId can't be sent for an empty key");
            ConfigManager.getInstance().putInt(14403, 0, 1);
        }
        else {
            final boolean sendOwed = ConfigManager.getInstance().getInt(14403, 0, 1) == 1;
            if (override || sendOwed) {
                if (!VnoteManager.isProvisioned()) {
                    DebugLog.logDebug(49, "setFCMRegId call can't be made before provision succeed");
                    ConfigManager.getInstance().putInt(14403, 0, 1);
                    return;
                }
                DebugLog.logDebug(49, "FCM: sending the new fcm key to the server");
                this.restClient.queueRegistrationId();
                ConfigManager.getInstance().putInt(14403, 0, 0);
            }
            else {
                DebugLog.logDebug(49, "setFCMRegId is not mandatory skipping the call");
            }
        }
    }

    public void sendPinSightId(final String event, String source) {
        if (VnoteManager.isThisAppPreloaded()) {
            DebugLog.logDebug(49, "PinSightID: In VttService. Sending ID to RestClient");
            if (StringUtil.isBlank(source)) {
                source = "voicemail://inbox";
            }
            this.stateStore.putString(14353, 0, event);
            this.restClient.queueAdOptInStatus(event, this.currentPlanCode, source);
            return;
        }
        DebugLog.logDebug(49, "BYOD flavor. No need to call pmstatus");
    }

    /**
     * Callback ids pair each cached value with its UI event: 127 plans, 128 subscription, 129
     * preferences, 141 supported-language entries and 157 API schedules. These refresh helpers
     * pass direct true, so nothing goes through the event bus.
     */
    protected void refreshPlans() {
        this.invokeUiCallback(127, 0L, 0L, this.plans, true);
    }

    /**
     * Copies the arguments into a ChangeRecord and posts it on the bus as event 3735563; nothing
     * is stored here.
     */
    public void postCallEvent(final long id, final String guid, final int dirId, final String name, final int isDeleted, final int vnoteType) {
        final VnotesDbUtils.ChangeRecord vnoteRecord = new VnotesDbUtils.ChangeRecord();
        vnoteRecord.id = id;
        vnoteRecord.guid = guid;
        vnoteRecord.newDirId = dirId;
        vnoteRecord.name = name;
        vnoteRecord.isDeleted = isDeleted;
        vnoteRecord.vnoteType = vnoteType;
        this.eventBus.postEvent(3735563, vnoteRecord, 0, 0);
    }

    protected void refreshPreferences() {
        this.invokeUiCallback(129, 0L, 0L, this.preferences, true);
    }

    /**
     * Skipped entirely before provisioning. onXmlReceived calls this with the value that
     * onUserOptIn stored under key 14393.
     */
    public void fetchSubscriberInfo(final String subscriberInfo) {
        if (!VnoteManager.isProvisioned()) {
            DebugLog.logDebug(49, "Provisioning is not yet done, skipping the subscriberInfo call");
            return;
        }
        this.restClient.queueSubscriberInfo(subscriberInfo);
    }

    protected void refreshSmfApis() {
        this.invokeUiCallback(157, 0L, 0L, this.apiInfos, true);
    }

    /**
     * Batches preference posts. Input 0 means preferences changed, 1 is the timer event 3735565,
     * and 3 means a subscription result was applied. In SEND_IMMEDIATE, a pending opt-in (key
     * 13926 not 99) is resent instead. Otherwise delayedPrefs is queued and the machine moves to
     * WAIT_TIMER with a 10-second timer. In WAIT_TIMER, input 0 only leaves the edit in
     * delayedPrefs. Each tick posts it and restarts the timer, or returns to SEND_IMMEDIATE when
     * nothing is pending. Example: edits made at 0 s and 4 s are posted at 0 s and 10 s, and at 20
     * s the machine is back in SEND_IMMEDIATE.
     */
    protected void runPreferenceMachine(final int input) {
        DebugLog.logDebug(49, "PreferenceMachine input %d, PreferenceState %d VttLifecycleState %d allow_preferenes_post %b", input, this.preferenceState, VnoteManager.getCachedSubscription().getVttLifecycleState(), this.isPostAllowed());
        final int preferenceState = this.preferenceState;
        if (preferenceState != 0) {
            // WAIT_TIMER state
            if (preferenceState == 1 && input != 0) {
                if (input == 1) {
                    if (this.delayedPrefs == null) {
                        this.preferenceState = 0;
                        return;
                    }
                    // While the lifecycle state blocks posting, delayedPrefs is kept and the timer
                    // below retries it every 10 seconds.
                    if (this.isPostAllowed()) {
                        this.restClient.queueSetPreferences(this.delayedPrefs);
                        this.delayedPrefs = null;
                    }
                    // Old timers are removed first, so at most one preference timer is pending at
                    // a time.
                    this.eventBus.removeTimers(3735565, this);
                    this.eventBus.postTimerSeconds(3735565, 10, null, 0, 0);
                    return;
                }
                if (input != 3) {
                    DebugLog.logError(49, "input not processed in WAIT_TIMER state " + input);
                    return;
                }
            }
        }
        else {
            // SEND_IMMEDIATE state
            if (input != 0) {
                if (input == 1) {
                    // A tick is only expected in WAIT_TIMER, because every timer start is paired
                    // with setting preferenceState to 1.
                    DebugLog.assertCondition(false);
                    return;
                }
                if (input != 3) {
                    DebugLog.logError(49, "input not processed in SEND_IMMEDIATE state " + input);
                    return;
                }
            }
            // 99, the default when the key is missing, means no opt-in request is outstanding.
            final int retrialPref = this.stateStore.getInt(13926, 0, 99);
            if (retrialPref != 99) {
                DebugLog.logDebug(49, "PreferenceMachine nRetrialPref = %d", retrialPref);
                int optIn;
                if (retrialPref == 1) {
                    optIn = 1;
                }
                else {
                    optIn = 0;
                }
                // Returns without posting delayedPrefs. They stay pending until onOptOutSuccess
                // has reset key 13926 to 99 and a later input reaches the post below.
                this.setOptInFlag(optIn != 0);
                return;
            }
            if (this.delayedPrefs != null) {
                if (this.isPostAllowed()) {
                    this.restClient.queueSetPreferences(this.delayedPrefs);
                    this.delayedPrefs = null;
                }
                this.preferenceState = 1;
                this.eventBus.removeTimers(3735565, this);
                this.eventBus.postTimerSeconds(3735565, 10, null, 0, 0);
                return;
            }
            // Reached with delayedPrefs null. This is normal for input 3 and is logged for input
            // 0.
            if (input == 0) {
                DebugLog.logError(49, "PreferenceMachine error m_DelayedPrefs is null with input PreferenceInput.PeferencesChanged");
            }
        }
    }

    protected void refreshSubscription(final VttSubscription vttSubscription) {
        this.invokeUiCallback(128, 0L, 0L, vttSubscription, true);
    }

    public void dispatchCallback(final int event, final long param1, final long param2) {
        this.invokeUiCallback(event, param1, param2, null, false);
    }

    /**
     * Decides whether a parsed subscription reaches the UI, based on the current state. In
     * ACTIVATION, ACTIVE and PENDING_ACTIVATE, status 2 is held back. In PRE_ACTIVATION and its
     * fetch states 11 to 13, statuses 0 and 2 are held back. In DE_ACTIVATION, INACTIVE and
     * PENDING_DE_ACTIVATE, status 0 is held back, and any other status also triggers
     * sendPrivacyStatus(false). NEVER sends nothing, and every other state always refreshes. A
     * null subscription does nothing.
     */
    protected void applySubscriptionState(final VttSubscription vttSubscription) {
        if (vttSubscription != null) {
            vttSubscription.logDetails();
            switch (this.getState()) {
                default: {
                    this.refreshSubscription(vttSubscription);
                    break;
                }
                case 2:
                case 3:
                case 9: {
                    if (vttSubscription.status != 2) {
                        this.refreshSubscription(vttSubscription);
                        break;
                    }
                    break;
                }
                case 1:
                case 11:
                case 12:
                case 13: {
                    if (vttSubscription.status != 2 && vttSubscription.status != 0) {
                        this.refreshSubscription(vttSubscription);
                        break;
                    }
                    break;
                }
                case 5:
                case 7:
                case 10: {
                    if (vttSubscription.status != 0) {
                        this.refreshSubscription(vttSubscription);
                        this.sendPrivacyStatus(false);
                        break;
                    }
                    break;
                }
                case 0: {
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until attachServiceListener has succeeded. With direct true, the listener is
     * called directly. With direct false, the call is wrapped in event 3735564 and delivered later
     * through onEvent, which calls back here with direct true. A deferred call is dropped if no listener is
     * attached by then.
     */
    public void invokeUiCallback(final int event, final long param1, final long param2, final Object changeInfo, final boolean direct) {
        if (this.serviceListener != null && this.serviceAttached) {
            if (direct) {
                TimedEvent.post(new CommandFactory.UiCallback(event, param1, param2));
                DebugLog.logDebug(49, "CM+VTS ui cb!( " + event + ", " + param1 + ", " + param2 + " )");
                this.serviceListener.onServiceEvent(event, param1, param2, changeInfo);
            }
            else {
                final VnotesDbUtils.ChangeInfo changeInfo2 = new VnotesDbUtils.ChangeInfo();
                changeInfo2.count = event;
                changeInfo2.recordId = param1;
                changeInfo2.timestamp = param2;
                changeInfo2.value = changeInfo;
                this.eventBus.postEvent(3735564, changeInfo2, 0, 0);
            }
        }
    }

    protected void refreshEligiblePlans() {
        this.invokeUiCallback(141, 0L, 0L, this.items, true);
    }

    protected void saveNumbers(final String email, final String phoneNumber) {
        this.setEmail(email);
        this.setPhoneNumber(phoneNumber);
    }

    /**
     * Writing to key 13824 is what lets onServiceStart resume the same state after a restart.
     */
    protected void setState(final int currentState) {
        this.currentState = currentState;
        this.stateStore.putInt(13824, 0, currentState);
    }

    /**
     * INACTIVE gets input 5 and every other state gets input 3.
     */
    public void onVmsSetupDone() {
        int input;
        if (this.getState() == 7) {
            input = 5;
        }
        else {
            input = 3;
        }
        DebugLog.logDebug(49, "done vms setup " + input + "/" + this.getState());
        this.processEvent(input);
    }

    /**
     * Clearing the flag is refused while delayedPrefs is still unsent: the machine gets input 0
     * instead and the flag stays set. Key 13856 mirrors the flag, so readRetrialPref restores it
     * at startup and startPendingActions then rebuilds delayedPrefs from the stored values.
     */
    public void setPreferencesChanged(final boolean changed) {
        if (!changed) {
            if (this.delayedPrefs == null) {
                this.preferencesChanged = changed;
                this.stateStore.putInt(13856, 0, changed ? 1 : 0);
                return;
            }
            this.runPreferenceMachine(0);
        }
        else {
            this.preferencesChanged = changed;
            this.stateStore.putInt(13856, 0, changed ? 1 : 0);
        }
    }

    /**
     * Applies local edits. The archive address goes under key 14084 through setPhoneNumber and
     * fromName under 14083 through setEmail, each only when non-null. Language is stored only when
     * non-empty, while smsForward and archiveMode are always stored. Then the changed flag is set,
     * and input 0 posts the stored copy now or on the next timer tick.
     */
    public void onPreferencesReceived(final FeatureSetting featureSetting) {
        this.delayedPrefs = featureSetting.copy();
        final String archiveEmail = this.delayedPrefs.archiveEmail;
        if (archiveEmail != null) {
            this.setPhoneNumber(archiveEmail);
        }
        final String fromName = this.delayedPrefs.fromName;
        if (fromName != null) {
            this.setEmail(fromName);
        }
        final String language = this.delayedPrefs.language;
        if (language != null && language.length() != 0) {
            this.setLanguage(language);
        }
        this.stateStore.putInt(13927, 0, this.delayedPrefs.smsForward ? 1 : 0);
        this.stateStore.putInt(13888, 0, this.delayedPrefs.archiveMode);
        this.setPreferencesChanged(true);
        this.runPreferenceMachine(0);
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.stateStore.putString(14084, 0, phoneNumber);
    }

    public void resetState() {
        this.processEvent(0);
    }

    public void setLanguage(final String language) {
        DebugLog.logDebug(49, "setM_sLang " + language);
        this.stateStore.putString(14345, 0, language);
    }

    /**
     * Only server error 121 is expected, and it is asserted. In NEVER the machine is started. In
     * ACTIVATION, email and phoneNumber are saved and the activation request is sent again. In
     * INACTIVE, activation is requested. Any other state is logged and then falls through to the
     * PRE_ACTIVATION case, which returns without action.
     */
    public void onServerError(final int errorCode, final String email, final String phoneNumber) {
        DebugLog.assertCondition(errorCode == 121);
        final int state = this.getState();
        if (state != 0) {
            switch (state) {
                default: {
                    DebugLog.logError(49, "Error state: " + this.getState());
                }
                case 1: {
                    return;
                }
                case 2: {
                    this.saveNumbers(email, phoneNumber);
                    this.processEvent(1);
                    return;
                }
                case 7: {
                    this.processEvent(12);
                    return;
                }
            }
        }
        else {
            this.processEvent(1);
        }
    }

    public void setEmail(final String email) {
        this.stateStore.putString(14083, 0, email);
    }

    /**
     * The chosen plan code, purchaseException and start date are stored before input 12 triggers
     * the activation request. subscriberInfo is stored only when not blank, and onXmlReceived
     * later sends it as the subscriber-info argument.
     */
    public void onUserOptIn(final int n, final int planCode, final String subscriberInfo, final int purchaseException, final String startDate) {
        DebugLog.logDebug(49, "AND-5191 : INTERNAL_CONFIG_VALUE_VTT_USER_SUBSCRIBING_TO_PLANCODE is modified in UserRequestOptIn() and is set to " + planCode);
        this.stateStore.putInt(13940, 0, planCode);
        this.stateStore.putInt(13942, 0, purchaseException);
        this.stateStore.putString(14402, 0, startDate);
        if (!StringUtil.isBlank(subscriberInfo)) {
            this.stateStore.putString(14393, 0, subscriberInfo);
        }
        this.processEvent(12);
    }

    /**
     * Runs from event 3735560, which execute posts. Reloads every cache from storage. If a
     * preference change was left unsent (the flag restored from key 13856), it rebuilds
     * delayedPrefs from the stored values and sends them through the machine. preferences cannot
     * be null at the copy, because loadPreferencesFromDb creates it when missing.
     */
    protected void startPendingActions() {
        DebugLog.logDebug(6, "start_pending_actions");
        this.loadSubscriptionFromDb();
        this.loadApiInfosFromDb();
        this.loadPlansFromDbRecords();
        this.loadItemsFromDb();
        this.loadPreferencesFromDb();
        if (this.preferencesChanged) {
            final FeatureSetting prefs = this.preferences.copy();
            this.delayedPrefs = prefs;
            if (prefs.archiveEmail == null) {
                prefs.archiveEmail = "";
            }
            if (prefs.fromName == null) {
                prefs.fromName = "";
            }
            if (prefs.language == null) {
                prefs.language = "";
            }
            this.runPreferenceMachine(0);
        }
        // Outside NEVER and the pre-activation states, the UI gets every cache. Old server
        // messages are cleared first so they are not shown again.
        if (this.getState() != 0 && !this.isInPreActivation()) {
            this.refreshSmfApis();
            this.refreshPlans();
            this.refreshEligiblePlans();
            this.subscriptionResult.responseCode = "";
            this.subscriptionResult.errorCode = "";
            this.subscriptionResult.statusMessage = "";
            this.refreshSubscription(this.subscriptionResult);
            // A second refresh follows with status -2 for ACTIVATION and PENDING_ACTIVATE, or -3
            // for DE_ACTIVATION and PENDING_DE_ACTIVATE, carrying the plan code from key 13936.
            // Other states get only the first refresh.
            if (this.getState() != 2 && this.getState() != 9) {
                if (this.getState() == 5 || this.getState() == 10) {
                    this.subscriptionResult.planCode = this.stateStore.getInt(13936, 0, -1);
                    this.subscriptionResult.status = -3;
                    this.refreshSubscription(this.subscriptionResult);
                }
            }
            else {
                this.subscriptionResult.planCode = this.stateStore.getInt(13936, 0, -1);
                this.subscriptionResult.status = -2;
                this.refreshSubscription(this.subscriptionResult);
            }
            this.refreshPreferences();
        }
    }

    public void onDeactivateInput() {
        this.processEvent(4);
    }

    /**
     * Parses the server response saved in file fileName. clearRuntimeState runs first so that
     * results of an earlier response never mix with this one. A null name leaves everything
     * cleared.
     */
    protected void parseServerXml(final String fileName) {
        this.clearRuntimeState();
        if (fileName != null) {
            byte[] array = null;
            try {
                // The whole reply is read into one array, sized by the file size, before parsing
                // starts.
                array = new byte[(int) VnoteFiles.getFileSize(fileName)];
                final FileInputStream fileInputStream = VnoteFiles.openFileInput(fileName);
                fileInputStream.read(array);
                final String xmlText = new String(array, "UTF-8");
                // Replies whose file name contains "adoptout" are logged as they are; all others
                // go through the secret mask.
                if (fileName.contains("adoptout")) {
                    DebugLog.logInfo(49, "AdOptOut: " + xmlText);
                } else {
                    // the API secret is not written to the log
                    DebugLog.logInfo(49, "SMF: " + xmlText.replaceAll("(?s)<secret>.*?</secret>", "<secret>***</secret>"));
                }
                fileInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Exceptions from parsing, including any that a failed read above causes, are only
            // logged. Fields the handler has already filled stay as they are.
            try {
                new XmlParser().parse(array, array.length);
            } catch (Exception ex2) {
                DebugLog.logWarn(49, "XML parser exception");
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the listener is attached, 26 when one is already attached (the new one is
     * ignored), and 1 for a null listener.
     */
    public int attachServiceListener(final ServiceEventListener serviceEventListener, final boolean b) {
        int result;
        if (this.serviceAttached) {
            result = 26;
        }
        else {
            result = 0;
            if (serviceEventListener == null) {
                result = 1;
            }
            else {
                this.serviceListener = serviceEventListener;
                this.serviceAttached = true;
            }
        }
        return result;
    }

    /**
     * Copies the supported-language entries parsed from the reply into items and rewrites the
     * type-25089 records. A reply without SupportedLanguages changes nothing.
     */
    protected void loadPlansFromDb() {
        if (this.parsedItems != null) {
            this.items = this.parsedItems;
            this.writeItemsToDb();
        }
    }

    /**
     * Lifecycle states 3 and 14 block preference posts; runPreferenceMachine then keeps the edit
     * and retries it on its timer.
     */
    protected boolean isPostAllowed() {
        final int t = VnoteManager.getCachedSubscription().getVttLifecycleState();
        return t != 3 && t != 14;
    }

    /**
     * With ads disabled, the first plan with code 25 is dropped before the list replaces plans and
     * is written to records of type 25088. Breaking right after the removal stops the iterator
     * from advancing over a list that changed under it, which would throw
     * ConcurrentModificationException. Only one such plan is removed.
     */
    protected void loadEligiblePlans() {
        if (this.parsedPlans != null) {
            if (!RemoteConfigManager.isAdsEnabled()) {
                final Iterator<VttPlan> iterator = this.parsedPlans.iterator();
                while (iterator.hasNext()) {
                    final VttPlan vttPlan = iterator.next();
                    if (vttPlan.planCode == 25) {
                        this.parsedPlans.remove(vttPlan);
                        DebugLog.logDebug(49, "Ads not enabled, plan %d removed", 25);
                        break;
                    }
                }
            }
            this.plans = this.parsedPlans;
            this.writePlansToDb();
        }
    }

    /**
     * These helpers copy between list entries and their storage records. Each pair must copy the
     * same fields, or a round trip through storage loses one.
     */
    protected void copyItemToRecord(final PlanEntry planEntry, final ItemStore itemStore) {
        final PlanEntry planEntry2 = itemStore.planEntry;
        planEntry2.code = planEntry.code;
        planEntry2.label = planEntry.label;
        planEntry2.description = planEntry.description;
    }

    /**
     * Replaces apiInfos only when the reply carried an APIS list.
     */
    protected void loadApiInfos() {
        if (this.parsedApiInfos != null) {
            this.apiInfos = this.parsedApiInfos;
            this.writeApiInfosToDb();
        }
    }

    protected void copyRecordToItem(final ItemStore itemStore, final PlanEntry planEntry) {
        final PlanEntry planEntry2 = itemStore.planEntry;
        planEntry.code = planEntry2.code;
        planEntry.label = planEntry2.label;
        planEntry.description = planEntry2.description;
    }

    /**
     * Schedules a retry when the reply's response code is "99" and a RetryTime was given. Earlier
     * retry timers are removed first, so only the newest is pending. Example: a RetryTime of 30
     * fires event 3735566 after 30 seconds; onEvent clears retryPending and sends input 30, which
     * repeats the subscribe in ACTIVATION or the unsubscribe in DE_ACTIVATION.
     */
    protected void handleAdoptCheck(final VttSubscription vttSubscription) {
        if (vttSubscription != null && this.isMatchingCode(vttSubscription) && vttSubscription.retryActionTime != -1) {
            this.retryPending = true;
            this.eventBus.removeTimers(3735566, this);
            this.eventBus.postTimerSeconds(3735566, vttSubscription.retryActionTime, this, 0, 0);
        }
    }

    /**
     * Fills the plan inside the reused record, which PlanStore.read serializes. Purchase exception
     * and start date are copied only when they are non-blank.
     */
    protected void copyPlanToRecord(final VttPlan vttPlan, final PlanStore planStore) {
        final VttPlan plan = planStore.plan;
        plan.planName = vttPlan.planName;
        plan.planCode = vttPlan.planCode;
        plan.planType = vttPlan.planType;
        plan.transcriptionMode = vttPlan.transcriptionMode;
        plan.duration = vttPlan.duration;
        plan.price = vttPlan.price;
        plan.planLabel = vttPlan.planLabel;
        plan.planDetail = vttPlan.planDetail;
        plan.planNameEs = vttPlan.planNameEs;
        plan.setSocCode(vttPlan.getSocCode());
        if (!StringUtil.isBlank(vttPlan.getPurchaseException())) {
            planStore.plan.setPurchaseException(vttPlan.getPurchaseException());
        }
        if (!StringUtil.isBlank(vttPlan.getStartDate())) {
            planStore.plan.setStartDate(vttPlan.getStartDate());
        }
    }

    /**
     * Rewrites all type-25088 records from plans. The old records are deleted first, then one
     * record per plan is added, keyed by its index, so record order follows list order. A null or
     * empty list leaves no records. A failed add asserts and stops, keeping only the plans already
     * added.
     */
    protected void writePlansToDb() {
        this.configStore.deleteType(25088);
        if (this.plans != null && this.plans.size() != 0) {
            final int size = this.plans.size();
            final PlanStore planStore = new PlanStore();
            for (int i = 0; i < size; ++i) {
                final IntHolder intHolder = new IntHolder(i);
                final VttPlan vttPlan = this.plans.elementAt(i);
                vttPlan.logPlan("write_plan_list_to_db::Eligible Plan (" + i + ")");
                this.copyPlanToRecord(vttPlan, planStore);
                if (!this.configStore.addItem(25088, intHolder, planStore, null, null, null)) {
                    DebugLog.assertCondition(false);
                    return;
                }
            }
        }
    }

    protected void copyRecordToPlan(final PlanStore planStore, final VttPlan vttPlan) {
        final VttPlan plan = planStore.plan;
        vttPlan.planName = plan.planName;
        vttPlan.planCode = plan.planCode;
        vttPlan.planType = plan.planType;
        vttPlan.transcriptionMode = plan.transcriptionMode;
        vttPlan.duration = plan.duration;
        vttPlan.price = plan.price;
        vttPlan.planLabel = plan.planLabel;
        vttPlan.planDetail = plan.planDetail;
        vttPlan.planNameEs = plan.planNameEs;
        vttPlan.setSocCode(plan.getSocCode());
        if (!StringUtil.isBlank(planStore.plan.getPurchaseException())) {
            vttPlan.setPurchaseException(planStore.plan.getPurchaseException());
        }
        if (!StringUtil.isBlank(planStore.plan.getStartDate())) {
            vttPlan.setStartDate(planStore.plan.getStartDate());
        }
    }

    /**
     * Uses the same rewrite scheme as writePlansToDb, for the API schedule records of type 24792.
     */
    protected void writeApiInfosToDb() {
        this.configStore.deleteType(24792);
        if (this.apiInfos != null && this.apiInfos.size() != 0) {
            final int size = this.apiInfos.size();
            final ApiInfoStore apiInfoStore = new ApiInfoStore();
            for (int i = 0; i < size; ++i) {
                final IntHolder intHolder = new IntHolder(i);
                this.copyApiInfoToRecord(apiInfoStore, this.apiInfos.elementAt(i));
                DebugLog.logDebug(49, "SMF: write_smfAPIInfo_list_to_db() -> " + apiInfoStore.toString());
                if (!this.configStore.addItem(24792, intHolder, apiInfoStore, null, null, null)) {
                    DebugLog.assertCondition(false);
                    return;
                }
            }
        }
    }

    protected void copyApiInfoToRecord(final ApiInfoStore apiInfoStore, final ApiFrequency apiFrequency) {
        final ApiFrequency apiFrequency2 = apiInfoStore.apiFrequency;
        apiFrequency2.apiName = apiFrequency.apiName;
        apiFrequency2.frequency = apiFrequency.frequency;
        apiFrequency2.executeNow = apiFrequency.executeNow;
    }

    /**
     * Uses the same rewrite scheme for the supported-language records of type 25089.
     */
    protected void writeItemsToDb() {
        this.configStore.deleteType(25089);
        if (this.items != null && this.items.size() != 0) {
            final int size = this.items.size();
            final ItemStore itemStore = new ItemStore();
            for (int i = 0; i < size; ++i) {
                final IntHolder intHolder = new IntHolder(i);
                this.copyItemToRecord(this.items.elementAt(i), itemStore);
                if (!this.configStore.addItem(25089, intHolder, itemStore, null, null, null)) {
                    DebugLog.assertCondition(false);
                    return;
                }
            }
        }
    }

    protected void copyRecordToApiInfo(final ApiInfoStore apiInfoStore, final ApiFrequency apiFrequency) {
        final ApiFrequency apiFrequency2 = apiInfoStore.apiFrequency;
        apiFrequency.apiName = apiFrequency2.apiName;
        apiFrequency.frequency = apiFrequency2.frequency;
        apiFrequency.executeNow = apiFrequency2.executeNow;
    }

    /**
     * Startup step. When either switch is on and the state is not ACTIVE, the machine starts with
     * input 1 if provisioning is done; otherwise it waits for event 31. runNextStep runs in every
     * case, so the startup sequence continues.
     */
    @Override
    public final void prepare() {
        if ((Switches.enabledFlag || Switches.secondaryFlag) && this.getState() != 3) {
            if (VnoteManager.isProvisioned()) {
                DebugLog.logDebug(49, "Starting with VTT provisioning...");
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.START_V2T_PROVISIONING, true, "Starting with VTT provisioning");
                this.processEvent(1);
                this.vttStartPending = false;
            }
            else {
                DebugLog.logDebug(49, "Waiting to finish VVM provisioning in order to start with VTT provisioning");
                ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.START_V2T_PROVISIONING, false, "Prepare, waiting to finish MM1 provisioning");
                this.vttStartPending = true;
            }
        }
        this.lifecycle.runNextStep();
    }

    /**
     * Returns the first plan with this code, or null when none matches or plans has not been
     * loaded.
     */
    public VttPlan findPlanByCode(final int planCode) {
        if (this.plans == null) {
            return null;
        }
        for (int i = 0; i < this.plans.size(); ++i) {
            final VttPlan vttPlan = this.plans.elementAt(i);
            if (vttPlan.planCode == planCode) {
                return vttPlan;
            }
        }
        return null;
    }

    /**
     * Posting 3735560 makes startPendingActions run later from the event loop, not inside this
     * startup step.
     */
    @Override
    public final void execute() {
        this.eventBus.postEvent(3735560, null, 0, 0);
        this.restClient.resume();
        this.lifecycle.runNextStep();
    }

    /**
     * Used by the '1' key command, and acts only in PENDING_ACTIVATE. There the stored
     * subscription is forced to status 1, input 18 moves to ACTIVE and queues a preferences fetch,
     * the status is stored under key 13921, and the UI is refreshed without old messages. In any
     * other state it returns false and changes nothing.
     */
    protected boolean handleAltPayment() {
        if (this.getState() == 9) {
            this.loadSubscriptionFromDb();
            this.subscriptionResult.status = 1;
            this.onInput18();
            this.stateStore.putInt(13921, 0, this.subscriptionResult.status);
            this.subscriptionResult.responseCode = "";
            this.subscriptionResult.errorCode = "";
            this.subscriptionResult.statusMessage = "";
            this.refreshSubscription(this.subscriptionResult);
            return true;
        }
        return false;
    }

    /**
     * Central state machine. Every transition goes through setState, so the new state is persisted
     * at once.
     */
    protected void processEvent(final int input) {
        final int state = this.getState();
        DebugLog.logDebug(49, "State: " + state + " input: " + input);
        // This check only logs; the switch below still runs.
        if (DopProvisioner.needsActivation(VnoteManager.getAppContext())) {
            DebugLog.logDebug(49, "SMF: Device is inactive. No State change is allowed!");
        }
        // Where a state accepts them, inputs act as follows: 18 goes to ACTIVE, 19 to INACTIVE, 20
        // to PENDING_ACTIVATE, 21 to PENDING_DE_ACTIVATE, 22 to DELAYED_OPT_IN and 23 to
        // DELAYED_OPT_OUT. Input 12 starts a subscribe, 4 an unsubscribe, and 25 resets to NEVER,
        // while 1 or 30 repeats the request of a state still waiting for a reply. Any other input
        // is logged and leaves the state unchanged. queueSubscribe gets the state read on entry,
        // before setState changes it.
        switch (state) {
            case 0: {
                DebugLog.logDebug(49, "State: Never");
                // Input 1 comes from startup and 25 from an MDN change; both start pre-activation
                // with a subscription fetch.
                if (input == 1 || input == 25) {
                    this.setState(1);
                    this.restClient.queueGetSubscription();
                    break;
                }
                if (input == 13) {
                    DebugLog.logError(49, "error NEVER state " + input);
                    break;
                }
                DebugLog.logError(49, "event not processed in NEVER state " + input);
                break;
            }
            // Pre-activation keeps fetching until both plans and preferences are known.
            // onXmlReceived picks 26 when a reply had neither, 27 for plans only, 28 for
            // preferences only and 29 for both. Example: a subscription reply with neither gives
            // 26, state 11 and a plans fetch. The plans reply then gives 27, state 13 and a
            // preferences fetch, and that reply gives 28 and startPostActivation.
            case 1: {
                DebugLog.logDebug(49, "State: PRE_ACTIVATION");
                switch (input) {
                    case 1:
                        this.restClient.queueGetSubscription();
                        break;
                    case 13:
                        DebugLog.logError(49, "error PRE_ACTIVATION state " + input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 26:
                        this.setState(11);
                        this.restClient.queueGetPlans();
                        break;
                    case 27:
                        this.setState(13);
                        this.restClient.queueGetPreferences();
                        break;
                    case 28:
                        this.setState(12);
                        this.restClient.queueGetPlans();
                        break;
                    case 29:
                        this.startPostActivation();
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PRE_ACTIVATION state " + input);
                        break;
                }
                break;
            }
            case 2: {
                DebugLog.logDebug(49, "State: ACTIVATION");
                switch (input) {
                    case 1:
                    case 30:
                        // The request carries the state and the input that caused it.
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    // Leaving for ACTIVE or INACTIVE resets the retrial count and then lets
                    // incrementRetrialCount queue one preferences fetch.
                    case 18:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(3);
                        break;
                    case 19:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(7);
                        break;
                    case 20:
                        this.setState(9);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in ACTIVATION state " + input);
                        break;
                }
                break;
            }
            case 3: {
                DebugLog.logDebug(49, "State: ACTIVE");
                // In ACTIVE, input 1 and a repeated 18 change nothing.
                switch (input) {
                    case 1:
                    case 18:
                        break;
                    case 4:
                        this.setState(5);
                        this.restClient.queueUnsubscribe();
                        break;
                    case 12:
                        this.setState(2);
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 19:
                        this.setState(7);
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in ACTIVE state " + input);
                        break;
                }
                break;
            }
            case 5: {
                DebugLog.logDebug(49, "State: DE_ACTIVATION");
                switch (input) {
                    case 1:
                    case 30:
                        this.restClient.queueUnsubscribe();
                        break;
                    // A subscribe from here moves back to ACTIVATION, like in the other states
                    // that accept input 12.
                    case 12:
                        this.setState(2);
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 18:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(3);
                        break;
                    case 19:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(7);
                        break;
                    case 31:
                        // Input 31 comes from event 3735568 and forces a privacy status report.
                        this.sendPrivacyStatus(true);
                        break;
                    case 21:
                        this.setState(10);
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in DE_ACTIVATION state " + input);
                        break;
                }
                break;
            }
            case 7: {
                DebugLog.logDebug(49, "State: INACTIVE");
                switch (input) {
                    case 1:
                    case 19:
                        break;
                    case 12:
                        DebugLog.logDebug(49, "SMF In ActivationState.INACTIVE state -> input: UserReqActivate as EXPECTED");
                        this.setState(2);
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 31:
                        this.sendPrivacyStatus(true);
                        break;
                    case 18:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(3);
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in INACTIVE state " + input);
                        break;
                }
                break;
            }
            case 9: {
                DebugLog.logDebug(49, "State: PENDING_ACTIVATE");
                switch (input) {
                    case 1:
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    // From PENDING_ACTIVATE, reaching ACTIVE queues the preferences fetch
                    // directly, without the retrial count.
                    case 18:
                        this.setState(3);
                        this.restClient.queueGetPreferences();
                        break;
                    case 19:
                        this.setState(7);
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PENDING_ACTIVATE state " + input);
                        break;
                }
                break;
            }
            case 10: {
                DebugLog.logDebug(49, "State: PENDING_DE_ACTIVATE");
                switch (input) {
                    case 1:
                        break;
                    case 12:
                        this.setState(2);
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 31:
                        this.sendPrivacyStatus(true);
                        break;
                    case 18:
                        this.setState(3);
                        break;
                    case 19:
                        this.setState(7);
                        break;
                    case 22:
                        this.setState(14);
                        break;
                    case 23:
                        this.setState(15);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PENDING_DE_ACTIVATE state " + input);
                        break;
                }
                break;
            }
            // State 11 still needs plans and preferences: after plans arrive (27) it fetches
            // preferences, and once it has both (29) it finishes.
            case 11: {
                DebugLog.logDebug(49, "State: PRE_ACTIVATION_GET_PLANS_AND_PREFS");
                switch (input) {
                    case 1:
                        this.restClient.queueGetPlans();
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 27:
                        this.setState(13);
                        this.restClient.queueGetPreferences();
                        break;
                    case 29:
                        this.startPostActivation();
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PRE_ACTIVATION_GET_PLANS_AND_PREFS state " + input);
                        break;
                }
                break;
            }
            // State 12 already has preferences and waits only for plans, so 27 and 29 both finish.
            case 12: {
                DebugLog.logDebug(49, "State: PRE_ACTIVATION_GET_PLANS");
                switch (input) {
                    case 1:
                        this.restClient.queueGetPlans();
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 27:
                    case 29:
                        this.startPostActivation();
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PRE_ACTIVATION_GET_PLANS state " + input);
                        break;
                }
                break;
            }
            // State 13 already has plans and waits only for preferences, so 28 and 29 both finish.
            case 13: {
                DebugLog.logDebug(49, "State: PRE_ACTIVATION_GET_PPREFS");
                switch (input) {
                    case 1:
                        this.restClient.queueGetPreferences();
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 28:
                    case 29:
                        this.startPostActivation();
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in PRE_ACTIVATION_GET_PPREFS state " + input);
                        break;
                }
                break;
            }
            // Only unsubscribe, reset and the status inputs 18, 19 and 20 are accepted here.
            case 14: {
                DebugLog.logDebug(49, "State: DELAYED_OPT_IN");
                switch (input) {
                    case 1:
                        break;
                    case 4:
                        this.setState(5);
                        this.restClient.queueUnsubscribe();
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 18:
                        this.setState(3);
                        break;
                    case 19:
                        this.setState(7);
                        break;
                    case 20:
                        this.setState(9);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in DELAYED_OPT_IN state " + input);
                        break;
                }
                break;
            }
            case 15: {
                DebugLog.logDebug(49, "State: DELAYED_OPT_OUT");
                switch (input) {
                    case 1:
                        break;
                    case 12:
                        this.setState(2);
                        this.restClient.queueSubscribe(state, input);
                        break;
                    case 21:
                        this.setState(10);
                        break;
                    case 25:
                        this.onActivationReset();
                        break;
                    case 18:
                        this.resetRetrialCount();
                        this.incrementRetrialCount();
                        this.setState(3);
                        break;
                    case 19:
                        this.setState(7);
                        break;
                    default:
                        DebugLog.logError(49, "event not processed in DELAYED_OPT_OUT state " + input);
                        break;
                }
                break;
            }
            default: {
                DebugLog.logError(49, "incorrect event/state " + input + "/" + this.getState());
                break;
            }
        }
        DebugLog.logDebug(49, "New State: " + this.getState());
    }

    /**
     * Resets to NEVER and posts event 3735554 with arg1 1, which onEvent feeds back as input 1, so
     * a new subscription fetch starts after the current call returns.
     */
    protected void onNeverActivated() {
        this.setState(0);
        this.eventBus.postEvent(3735554, null, 1, 0);
    }

    /**
     * A non-zero result from the file store counts as failure and is only logged.
     */
    public void deleteGreetingFile() {
        final int delete = this.fileStore.delete(this.greetingText);
        if (delete != 0) {
            DebugLog.logWarn(49, "Delete greeting file error : " + this.greetingText);
        } else {
            DebugLog.logDebug(49, "greeting file deleted : " + this.greetingText);
        }
    }

    /**
     * 4294967295 is 2^32 − 1, the largest unsigned 32-bit value.
     */
    public long getNoExpiry() {
        return 4294967295L;
    }

    protected int getState() {
        return this.currentState;
    }

    @Override
    public void onEvent(final int event, final int flags, final Object dataRef, final int arg1, final int arg2) {
        switch (event) {
            case 3735560: {
                this.startPendingActions();
                break;
            }
            // Expiry handling. subscriptionResult is nulled so that loadSubscriptionFromDb builds
            // a fresh object, the expiry is set to -1, and the eligible plan with the current
            // plan's code is removed when its type is 0. Unless the status is 8 or 9, input 19
            // moves to INACTIVE and status 6 is stored with no plans. The UI refresh is skipped
            // while a retry is pending.
            case 3735561: {
                this.subscriptionResult = null;
                this.loadSubscriptionFromDb();
                this.subscriptionResult.expiration = -1L;
                final VttPlan currentPlan = this.subscriptionResult.currentPlan;
                if (currentPlan != null && this.removePlanByCode(currentPlan.planCode)) {
                    this.refreshPlans();
                }
                if (this.subscriptionResult.status != 8 && this.subscriptionResult.status != 9) {
                    this.onInput19();
                    this.subscriptionResult.status = 6;
                    this.subscriptionResult.currentPlan = null;
                    this.subscriptionResult.activePlan = null;
                    this.stateStore.putInt(13921, 0, 6);
                }
                // The long values are narrowed to int for storage; -1 stays -1.
                this.stateStore.putInt(13922, 0, (int) this.subscriptionResult.expiration);
                this.stateStore.putInt(13928, 0, (int) this.subscriptionResult.timestamp);
                if (!this.retryPending) {
                    this.refreshSubscription(this.subscriptionResult);
                    break;
                }
                break;
            }
            case 3735562: {
                this.onMdnChanged();
                break;
            }
            // Tick of the preference batching timer.
            case 3735565: {
                this.runPreferenceMachine(1);
                break;
            }
            // Retry timer set by handleAdoptCheck.
            case 3735566: {
                this.retryPending = false;
                this.processEvent(30);
                break;
            }
            // When the activation status arrives, the registration id is sent with override true,
            // unless the device still needs activation.
            case 80: {
                if (!DopProvisioner.needsActivation(CM_App.getInstance())) {
                    DebugLog.logDebug(49, "SMF Activation status is received. Issuing setFCMRegId.");
                    AppWorker.enqueueSendFcmRegId(true);
                    break;
                }
                break;
            }
            // Privacy check request. Input 31 reports the privacy status in DE_ACTIVATION,
            // INACTIVE and PENDING_DE_ACTIVATE.
            case 3735568: {
                this.privacyCheckPending = false;
                this.processEvent(31);
                break;
            }
            // Second half of a deferred invokeUiCallback: the posted ChangeInfo is unpacked and
            // its fields are delivered directly.
            case 3735564: {
                final VnotesDbUtils.ChangeInfo changeInfo = (VnotesDbUtils.ChangeInfo) dataRef;
                this.invokeUiCallback(changeInfo.count, changeInfo.recordId, changeInfo.timestamp, changeInfo.value, true);
                break;
            }
            // arg1 2 marks an MDN change. The flag stops server preferences from being applied,
            // and onMdnChanged runs 20 seconds later through event 3735562. When dataRef is
            // Boolean true, the UI also gets callback 147 at once.
            case 60: {
                if (arg1 == 2) {
                    DebugLog.logDebug(49, "AND-4850: Detected MDN Change. Will inform VVM Server");
                    mdnChanged = true;
                    this.eventBus.postTimerSeconds(3735562, 20, null, 0, 0);
                    if (dataRef != null && (Boolean) dataRef) {
                        this.dispatchCallback(147, 0L, 0L);
                        break;
                    }
                    break;
                }
                break;
            }
            // Event posted by onNeverActivated and onActivationReset; arg1 is the input to feed.
            case 3735554: {
                this.processEvent(arg1);
                break;
            }
            // Finishes a start that prepare deferred. Once provisioning is done, input 1 starts
            // the machine, a user resync is requested, and the pending flag is cleared. Without a
            // pending start it does nothing.
            case 31: {
                if (this.vttStartPending && VnoteManager.isProvisioned()) {
                    DebugLog.logDebug(49, "Starting with VTT provisioning...");
                    ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.START_V2T_PROVISIONING, true, "Starting with V2T provisioning");
                    this.processEvent(1);
                    VnoteManager.requestUserResync("NEW_PROVISION_VALUES", false);
                    this.vttStartPending = false;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads key 0 (empty when absent) and returns its national form.
     */
    protected String getMdnNumber() {
        final String mdn = this.stateStore.getStringOr(0, 0, "");
        return PhoneNumberHelper.getInstance().getNationalNumber(mdn);
    }

    public void onExitSurvey(final String survey) {
        DebugLog.logDebug(49, "done exit survey state=" + this.getState());
        if (this.shouldSendSurvey(survey)) {
            this.processEvent(8);
        } else {
            this.processEvent(13);
        }
    }

    public String getPhoneNumber() {
        return this.stateStore.getStringOr(14084, 0, "");
    }

    /**
     * Resets the retrial count first, so the next status input can queue a fresh preferences
     * fetch.
     */
    public void forceGetSubscription() {
        DebugLog.logDebug(49, "ForceGetSubscription: ActivationState %d", this.getState());
        this.resetRetrialCount();
        this.restClient.queueGetSubscription();
    }

    public String getLanguage() {
        return this.stateStore.getStringOr(14345, 0, "");
    }

    /**
     * Resets the retrial count, then restarts activation from NEVER.
     */
    public void onActivationRequested() {
        this.resetRetrialCount();
        this.onNeverActivated();
    }

    public String getEmail() {
        return this.stateStore.getStringOr(14083, 0, "");
    }

    public boolean isVttEnabled() {
        return this.verbose;
    }

    /**
     * Handles key commands, matched on the first character only. '0' resets to NEVER and restarts,
     * '1' forces PENDING_ACTIVATE to ACTIVE through handleAltPayment, and '8' toggles verbose and
     * sends callback 133. Any other first character returns false. An empty string throws
     * StringIndexOutOfBoundsException from charAt.
     */
    protected final boolean handleCommandValue(final String command) {
        boolean handled = true;
        final char first = command.charAt(0);
        if (first != '0') {
            if (first != '1') {
                if (first != '8') {
                    handled = false;
                } else {
                    this.verbose ^= true;
                    this.dispatchCallback(133, 0L, 0L);
                }
            } else {
                DebugLog.logError(49, "Force Vtt Subscription State to Active %s", this.handleAltPayment() ? "succeeded" : "failed");
            }
        } else {
            this.onNeverActivated();
        }
        return handled;
    }

    /**
     * Must run once before anything else. It sets eventBus, stateStore, fileStore, restClient and
     * commandListener, which most methods use without null checks. It also restores the activation
     * state from keys 13824 and 13825 and the flags from 13856, 20739 and 14342. getInstance calls
     * it right after construction.
     */
    public void onServiceStart() {
        DebugLog.logInfo(28, "VttService Creation Time = " + this.creationTime);
        Database.initContext();
        if (this.database == null) {
            this.database = VnotesDbUtils.getDb(0);
        }
        this.eventBus = EventManager.getInstance();
        this.stateStore = ConfigManager.getInstance();
        this.fileStore = CM_File.getInstance();
        // Cleared here, so a fresh service needs attachServiceListener before any UI callback is
        // delivered.
        this.serviceAttached = false;
        this.eventBus.registerListener(3735552, this);
        this.attachLifecycle(this);
        this.currentState = this.stateStore.getInt(13824, 0, 0);
        this.secondaryState = this.stateStore.getInt(13825, 0, 0);
        if (this.currentState >= 2) {
            this.activationInfo = this.stateStore.getStringOr(14080, 0, "");
            this.activationDetail = this.stateStore.getStringOr(14081, 0, "");
        }
        this.configStore = app.db.ItemStore.getInstance();
        this.pendingRequests = new Vector<Object>();
        (this.restClient = new VttRestClient()).init();
        this.pendingResponses = new Vector<Object>();
        // Restores the unsent-preferences flag; startPendingActions acts on it later.
        this.preferencesChanged = this.readRetrialPref();
        (this.commandListener = new CommandListener()).register(this);
        this.storedFlag = (this.stateStore.getInt(20739, 0, 0) == 1);
        this.lastPrivacyPlanCode = this.stateStore.getInt(14342, 0, -1);
    }

    /**
     * Same reset as onNeverActivated: NEVER first, then input 1 through event 3735554.
     */
    protected void onActivationReset() {
        this.setState(0);
        this.eventBus.postEvent(3735554, null, 1, 0);
    }

    /**
     * Builds the name-to-id map; a duplicated name keeps the id of its last entry in configKeys.
     */
    protected void initConfigKeys() {
        this.configKeyMap = new Hashtable<String, Integer>();
        for (int i = 0; i < this.configKeys.length; ++i) {
            this.configKeyMap.put(this.configKeys[i].name, new Integer(this.configKeys[i].value));
        }
    }

    /**
     * Registers this service in StartupManager slot 8; prepare and execute each end with
     * runNextStep on that manager.
     */
    public final void attachLifecycle(final VttService serviceRef) {
        this.lifecycle = StartupManager.getInstance();
        this.serviceRef = serviceRef;
        this.lifecycle.setSlot(this, 8);
    }

    /**
     * Reads the unsent-preferences flag from key 13856 (missing counts as 0) into
     * preferencesChanged and returns it.
     */
    public boolean readRetrialPref() {
        int changed = 0;
        if (this.stateStore.getInt(13856, 0, 0) == 1) {
            changed = 1;
        }
        return (this.preferencesChanged = (changed != 0));
    }

    public void onInput22() {
        this.processEvent(22);
    }

    /**
     * True for PRE_ACTIVATION and its fetch states 11, 12 and 13. onXmlReceived uses it to hold
     * back UI refreshes and to choose among inputs 26 to 29.
     */
    boolean isInPreActivation() {
        final int state = this.getState();
        boolean result;
        switch (state) {
            default: {
                result = false;
                break;
            }
            case 11:
            case 12:
            case 13: {
                result = true;
                break;
            }
            case 1: {
                result = true;
                break;
            }
        }
        return result;
    }

    public void onInput23() {
        this.processEvent(23);
    }

    /**
     * A response code of "99" makes onXmlReceived stop after scheduling a retry. A null
     * subscription or a null code gives false.
     */
    protected boolean isMatchingCode(final VttSubscription vttSubscription) {
        return vttSubscription != null && vttSubscription.responseCode != null && vttSubscription.responseCode.compareToIgnoreCase("99") == 0;
    }

    public void onInput24() {
        this.processEvent(24);
    }

    /**
     * Leaves pre-activation once plans and preferences are known. Caches are reloaded and pushed
     * to the UI, and pending preference posts get input 3. The status that onXmlReceived just
     * stored under key 13921 then picks the state directly: 0 PENDING_ACTIVATE, 1 ACTIVE, 2
     * PENDING_DE_ACTIVATE, 3, 6 and 7 INACTIVE followed by sendPrivacyStatus(false), 8
     * DELAYED_OPT_IN, 9 DELAYED_OPT_OUT, and 5 input 24. Status 4, or -1 when nothing is stored,
     * keeps the pre-activation state.
     */
    protected void startPostActivation() {
        this.loadApiInfosFromDb();
        this.loadPlansFromDbRecords();
        this.loadSubscriptionFromDb();
        this.loadItemsFromDb();
        this.loadPreferencesFromDb();
        this.refreshSmfApis();
        this.refreshPlans();
        this.refreshEligiblePlans();
        this.runPreferenceMachine(3);
        switch (this.subscriptionResult.status) {
            default: {
                DebugLog.logError(49, "Invalid subscription status %", this.subscriptionResult.status);
                break;
            }
            case 9: {
                this.setState(15);
                break;
            }
            case 8: {
                this.setState(14);
                break;
            }
            case 5: {
                this.onInput24();
                break;
            }
            case 4:
            case -1: {
                break;
            }
            case 3:
            case 6:
            case 7: {
                this.setState(7);
                this.sendPrivacyStatus(false);
                break;
            }
            case 2: {
                this.setState(10);
                break;
            }
            case 1: {
                this.setState(3);
                break;
            }
            case 0: {
                this.setState(9);
                break;
            }
        }
        this.applySubscriptionState(this.subscriptionResult);
    }

    /**
     * Acts only when an MDN is stored and the app is ready; input 25 then restarts activation from
     * NEVER.
     */
    public void onMdnChanged() {
        if (!StringUtil.isBlank(this.getMdnNumber())) {
            final boolean readyForUse = VnoteManager.isReadyForUse();
            DebugLog.logDebug(49, "OnMdnChanged %shandling MDN change", readyForUse ? "" : "not ");
            if (readyForUse) {
                this.processEvent(25);
            }
        }
    }

    /**
     * Reads back what savePlanFromPrefs stored; missing keys give -1 for numbers and empty strings
     * for text.
     */
    protected void readPlanFromDb(final VttPlan vttPlan) {
        vttPlan.planCode = this.stateStore.getInt(13938, 0, -1);
        vttPlan.planType = this.stateStore.getInt(13939, 0, -1);
        vttPlan.planName = this.stateStore.getStringOr(14351, 0, "");
        vttPlan.planNameEs = this.stateStore.getStringOr(14352, 0, "");
        vttPlan.setSocCode(this.stateStore.getStringOr(14348, 0, ""));
        vttPlan.setPurchaseException(this.stateStore.getStringOr(14400, 0, ""));
        vttPlan.setStartDate(this.stateStore.getStringOr(14402, 0, ""));
    }

    /**
     * Marks the opt-in request as confirmed. The flag is stored without asking for another fetch,
     * key 13926 goes back to 99 so runPreferenceMachine stops resending it, and the UI is
     * refreshed. Missing preferences are rebuilt from storage first.
     */
    public void onOptOutSuccess(final boolean flag) {
        if (this.preferences == null) {
            DebugLog.logDebug(28, "m_OnePref is NULL in OnOptOutOfFreeTrialSuccess(). Recreate the object.");
            this.loadPreferencesFromDb();
        }
        if (this.preferences != null) {
            this.preferences.setFlag(flag);
            this.saveRetrialPref(false);
            this.stateStore.putInt(13926, 0, 99);
            this.refreshPreferences();
        } else {
            DebugLog.logDebug(28, "m_OnePref is NULL in OnOptOutOfFreeTrialSuccess()");
        }
    }

    /**
     * Reads back what saveCurrentPlan stored, with the same defaults, and also makes the stored
     * code the currentPlanCode.
     */
    protected void readPlanFromDbRecord(final VttPlan vttPlan) {
        vttPlan.planCode = this.stateStore.getInt(13936, 0, -1);
        vttPlan.planType = this.stateStore.getInt(13937, 0, -1);
        vttPlan.duration = this.stateStore.getStringOr(14340, 0, "");
        vttPlan.planName = this.stateStore.getStringOr(14337, 0, "");
        vttPlan.price = this.stateStore.getStringOr(14338, 0, "");
        vttPlan.transcriptionMode = this.stateStore.getStringOr(14339, 0, "");
        vttPlan.planLabel = this.stateStore.getStringOr(14341, 0, "");
        vttPlan.planDetail = this.stateStore.getStringOr(14346, 0, "");
        vttPlan.planNameEs = this.stateStore.getStringOr(14347, 0, "");
        vttPlan.setSocCode(this.stateStore.getStringOr(14348, 0, ""));
        vttPlan.setPurchaseException(this.stateStore.getStringOr(14400, 0, ""));
        vttPlan.setStartDate(this.stateStore.getStringOr(14402, 0, ""));
        this.currentPlanCode = vttPlan.planCode;
    }

    public void onSubscriptionAck() {
        this.processEvent(20);
    }

    /**
     * Leaves items as an empty list, never null, when no records exist. Records are read into
     * preallocated stores and copied into new entries in record order.
     */
    protected void loadItemsFromDb() {
        final int itemCount = this.configStore.getItemCount(25089);
        if (itemCount == 0) {
            this.items = new Vector<PlanEntry>();
        } else {
            final ItemStore[] array = new ItemStore[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                array[i] = new ItemStore();
            }
            this.configStore.getAllItems(25089, array);
            this.items = new Vector<PlanEntry>();
            for (int j = 0; j < itemCount; ++j) {
                final PlanEntry planEntry = new PlanEntry();
                this.copyRecordToItem(array[j], planEntry);
                this.items.addElement(planEntry);
            }
        }
    }

    public void onActivationConfirmed() {
        this.processEvent(21);
    }

    protected void loadPlansFromDbRecords() {
        final int itemCount = this.configStore.getItemCount(25088);
        if (itemCount == 0) {
            this.plans = new Vector<VttPlan>();
        } else {
            final PlanStore[] array = new PlanStore[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                array[i] = new PlanStore();
            }
            this.configStore.getAllItems(25088, array);
            this.plans = new Vector<VttPlan>();
            for (int j = 0; j < itemCount; ++j) {
                final VttPlan vttPlan = new VttPlan();
                this.copyRecordToPlan(array[j], vttPlan);
                this.plans.addElement(vttPlan);
            }
        }
    }

    public void onFreeTrialStart() {
        this.processEvent(14);
    }

    /**
     * Rebuilds preferences from stored keys, reusing the object when present. fromName comes from
     * key 14083 and the archive address from 14084, the same keys that onPreferencesReceived
     * writes.
     */
    protected void loadPreferencesFromDb() {
        if (this.preferences == null) {
            this.preferences = new FeatureSetting();
        }
        this.preferences.fromName = this.getEmail();
        this.preferences.archiveEmail = this.getPhoneNumber();
        this.preferences.archiveMode = this.stateStore.getInt(13888, 0, 0);
        this.preferences.smsForward = (this.stateStore.getInt(13927, 0, 0) == 1);
        this.preferences.language = this.getLanguage();
    }

    public void onDeactivateRequest() {
        this.processEvent(7);
    }

    /**
     * executeNow is forced to false on every entry read back, so it can be true only in a list
     * taken straight from a reply by loadApiInfos.
     */
    protected void loadApiInfosFromDb() {
        final int itemCount = this.configStore.getItemCount(24792);
        if (itemCount == 0) {
            this.apiInfos = new Vector<ApiFrequency>();
        } else {
            final ApiInfoStore[] array = new ApiInfoStore[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                array[i] = new ApiInfoStore();
            }
            this.configStore.getAllItems(24792, array);
            this.apiInfos = new Vector<ApiFrequency>();
            for (int j = 0; j < itemCount; ++j) {
                final ApiFrequency apiFrequency = new ApiFrequency();
                this.copyRecordToApiInfo(array[j], apiFrequency);
                apiFrequency.executeNow = false;
                DebugLog.logDebug(49, "SMF: read_smfAPIInfo_list_from_db -> " + apiFrequency.toString());
                this.apiInfos.addElement(apiFrequency);
            }
        }
    }

    /**
     * Applies one parsed reply. A "99" response only schedules a retry. Otherwise each part the
     * reply contains updates its cache, its storage and the UI. The subscription status is stored
     * and, outside pre-activation, mapped to an input. Server preferences are merged with local
     * edits, and in pre-activation the parts present choose one of inputs 26 to 29.
     */
    public void onXmlReceived(final String fileName, final int opType) {
        DebugLog.logDebug(49, "OnReceivedXmlData for opType %d", opType);
        // opType 2 only adds a provisioning step mark.
        if (opType == 2) {
            ProvisioningStepTracker.getInstance().setV2tStep(ProvisioningStepTracker.V2TProvisioningStep.GET_SUBSCRIPTION_INFO, true, "Parsing response");
        }
        this.parseServerXml(fileName);
        final boolean matchingCode = this.isMatchingCode(this.subscriptionResult);
        // Captured before any input below can change the state, so the preference merge uses the
        // state the reply arrived in.
        final boolean inPreActivation = this.isInPreActivation();
        if (matchingCode) {
            this.handleAdoptCheck(this.subscriptionResult);
            this.subscriptionResult.responseCode = "";
            this.subscriptionResult.errorCode = "";
            this.subscriptionResult.statusMessage = "";
            // These fields are cleared so the next refresh does not show this response again; the
            // rest of the reply is not applied.
            this.subscriptionResult.retryActionTime = -1;
            return;
        }
        if (this.parsedPlans != null) {
            this.loadEligiblePlans();
            // During pre-activation, the plans reach the UI later, in startPostActivation.
            if (!this.isInPreActivation()) {
                this.refreshPlans();
            }
        }
        if (this.parsedApiInfos != null) {
            this.loadApiInfos();
            this.refreshSmfApis();
            // The subscriber info that onUserOptIn stored under key 14393 is sent once the API
            // list is known.
            this.fetchSubscriberInfo(this.stateStore.getStringOr(14393, 0, ""));
        }
        if (this.parsedItems != null) {
            this.loadPlansFromDb();
            this.refreshEligiblePlans();
        }
        // While a retry is pending, the subscription part of the reply is ignored.
        if (this.retryPending) {
            this.subscriptionResult = null;
        }
        if (this.subscriptionResult != null) {
            // A Plan inside Subscription is merged and stored by saveCurrentPlan, and its code
            // becomes currentPlanCode. Without one, statuses 0 and 2 reuse the plan stored
            // earlier.
            if (this.parsedCurrentPlan != null) {
                this.saveCurrentPlan(this.parsedCurrentPlan);
                this.subscriptionResult.currentPlan = this.parsedCurrentPlan;
                this.currentPlanCode = this.parsedCurrentPlan.planCode;
            } else if (this.subscriptionResult.status == 0 || this.subscriptionResult.status == 2) {
                this.parsedCurrentPlan = new VttPlan();
                this.readPlanFromDbRecord(this.parsedCurrentPlan);
                this.subscriptionResult.currentPlan = this.parsedCurrentPlan;
            }
            // Status 8 carries an active plan from CurrentPlan; without one, the stored active
            // plan is read back.
            if (this.subscriptionResult.status == 8) {
                if (this.parsedActivePlan != null) {
                    this.savePlanFromPrefs(this.parsedActivePlan);
                    this.subscriptionResult.activePlan = this.parsedActivePlan;
                    this.currentPlanCode = this.parsedActivePlan.planCode;
                } else {
                    this.parsedActivePlan = new VttPlan();
                    this.readPlanFromDb(this.parsedActivePlan);
                    this.subscriptionResult.activePlan = this.parsedActivePlan;
                }
            }
            // Stored before the inputs below, because startPostActivation reads the status back
            // from key 13921.
            this.stateStore.putInt(13921, 0, this.subscriptionResult.status);
            this.stateStore.putInt(13922, 0, (int) this.subscriptionResult.expiration);
            this.stateStore.putInt(13928, 0, (int) this.subscriptionResult.timestamp);
            if (!this.isInPreActivation()) {
                this.runPreferenceMachine(3);
                // Status maps to input as follows: 0 gives 20, 1 gives 18, 2 gives 21, 3, 6 and 7
                // give 19, 5 gives 24, 8 gives 22 and 9 gives 23. Statuses 4 and -1 give no input.
                switch (this.subscriptionResult.status) {
                    default: {
                        DebugLog.logError(49, "Invalid subscription status %", this.subscriptionResult.status);
                        break;
                    }
                    case 9: {
                        this.onInput23();
                        break;
                    }
                    case 8: {
                        this.onInput22();
                        break;
                    }
                    case 5: {
                        this.onInput24();
                        break;
                    }
                    case 4:
                    case -1: {
                        break;
                    }
                    case 3:
                    case 6:
                    case 7: {
                        this.onInput19();
                        break;
                    }
                    case 2: {
                        this.onActivationConfirmed();
                        break;
                    }
                    case 1: {
                        this.onInput18();
                        break;
                    }
                    case 0: {
                        this.onSubscriptionAck();
                        break;
                    }
                }
                this.applySubscriptionState(this.subscriptionResult);
            } else {
                // In pre-activation the state is advanced further below instead, and the client is
                // told to continue.
                this.restClient.continuePreActivation();
            }
        }
        // While mdnChanged is set, the preferences from any reply whose opType is not 12 are
        // dropped, and a reply of type 12 clears the flag. Dropping them also makes the
        // pre-activation step below act as if the reply had no preferences.
        if (mdnChanged && (opType == 0 || opType != 12)) {
            DebugLog.logDebug(49, "Not syncing client with Server preferences as a preference reset due to MDN change is still pending");
            this.preferences = null;
        } else {
            mdnChanged = false;
        }
        // Runs only for preferences from this reply that were not dropped above. The UI is
        // refreshed whether or not the merge below runs.
        if (this.preferences != null) {
            if (this.preferences.responseCode == "" && this.preferences.errorCode == "") {
                // Local edits still pending, in delayedPrefs or posted and not yet answered
                // (preferencesChanged), win over the server's archiveMode, smsForward and archive
                // address. Otherwise the server values are stored. An archive address that
                // ContactValidator rejects is stored as an empty string.
                final boolean localEdits = this.delayedPrefs != null || this.preferencesChanged;
                if (!inPreActivation && localEdits) {
                    this.preferences.archiveMode = this.stateStore.getInt(13888, 0, 0);
                    this.preferences.smsForward = (this.stateStore.getInt(13927, 0, 0) == 1);
                } else {
                    this.stateStore.putInt(13888, 0, this.preferences.archiveMode);
                    this.stateStore.putInt(13927, 0, this.preferences.smsForward ? 1 : 0);
                }
                if (!inPreActivation && localEdits) {
                    this.preferences.archiveEmail = this.getPhoneNumber();
                } else {
                    if (!ContactValidator.isValidEmail(this.preferences.archiveEmail)) {
                        this.preferences.archiveEmail = "";
                    }
                    this.setPhoneNumber(this.preferences.archiveEmail);
                }
                // fromName and language ignore the pre-activation check: any local edit keeps the
                // stored value, and an empty server value also keeps it.
                if (!localEdits && this.preferences.fromName != null && this.preferences.fromName.length() != 0) {
                    this.setEmail(this.preferences.fromName);
                } else {
                    this.preferences.fromName = this.getEmail();
                }
                if (!localEdits && this.preferences.language != null && this.preferences.language.length() != 0) {
                    this.setLanguage(this.preferences.language);
                } else {
                    this.preferences.language = this.getLanguage();
                }
                // Stores RetrialStatus, or asks for one more fetch when it is 99.
                this.saveRetrialPref(true);
            }
            this.refreshPreferences();
        }
        // Uses the state as it is now, after any input above. Example: a reply with plans but no
        // preferences gives 27.
        if (this.isInPreActivation()) {
            if (this.preferences == null && this.parsedPlans == null) {
                this.processEvent(26);
            } else if (this.preferences != null && this.parsedPlans != null) {
                this.processEvent(29);
            } else if (this.preferences != null) {
                this.processEvent(28);
            } else {
                this.processEvent(27);
            }
        }
    }

    /**
     * Fills subscriptionResult from storage, creating it and its two plans when missing, so it is
     * never null afterwards. Status, expiry and timestamp read -1 when absent. The current plan
     * comes from saveCurrentPlan's keys and the active plan from savePlanFromPrefs' keys.
     */
    protected void loadSubscriptionFromDb() {
        if (this.subscriptionResult == null) {
            (this.subscriptionResult = new VttSubscription()).currentPlan = null;
            this.subscriptionResult.activePlan = null;
        }
        this.subscriptionResult.status = this.stateStore.getInt(13921, 0, -1);
        this.subscriptionResult.expiration = this.stateStore.getInt(13922, 0, -1);
        this.subscriptionResult.timestamp = this.stateStore.getInt(13928, 0, -1);
        if (this.subscriptionResult.currentPlan == null) {
            this.subscriptionResult.currentPlan = new VttPlan();
        }
        if (this.subscriptionResult.activePlan == null) {
            this.subscriptionResult.activePlan = new VttPlan();
        }
        this.readPlanFromDbRecord(this.subscriptionResult.currentPlan);
        this.readPlanFromDb(this.subscriptionResult.activePlan);
    }

    public void onInput18() {
        this.processEvent(18);
    }

    /**
     * Removes the first plan with this code only when its type is 0, then rewrites the plan
     * records; returns whether a plan was removed.
     */
    protected boolean removePlanByCode(final int planCode) {
        for (int i = 0; i < this.plans.size(); ++i) {
            final VttPlan vttPlan = this.plans.elementAt(i);
            if (vttPlan.planCode == planCode && vttPlan.planType == 0) {
                this.plans.remove(i);
                this.writePlansToDb();
                return true;
            }
        }
        return false;
    }

    public void onInput19() {
        this.processEvent(19);
    }

    public void requestDeactivate() {
        this.processEvent(4);
    }

    /**
     * Runs before each parse. subscriptionResult and preferences are cleared too, so afterwards a
     * non-null value shows that the reply carried that element. onXmlReceived relies on this to
     * know which parts to apply.
     */
    protected void clearRuntimeState() {
        this.parsedPlans = null;
        this.parsedItems = null;
        this.parsedVms = null;
        this.parseState = 0;
        this.subscriptionResult = null;
        this.preferences = null;
        this.parsedCurrentPlan = null;
        this.parsedActivePlan = null;
        this.parsedKey = null;
        this.parsedApiInfos = null;
    }

    /**
     * Receives key sequences from KeySequence slot 8 and hands them to handleCommandValue, whose
     * result says whether the command was handled.
     */
    protected class CommandListener implements CommandHandler
    {
        protected VttService vttService;

        @Override
        public boolean matches(final String command) {
            return this.vttService.handleCommandValue(command);
        }

        public final void register(final VttService a1) {
            this.vttService = a1;
            KeySequence.getInstance().setHandler(this, 8);
        }
    }

    /**
     * parseServerXml makes a new XmlParser for every reply, and with it a new ServerXmlHandler
     * with depth 0 and an empty buffer.
     */
    protected class XmlParser
    {
        DefaultHandler handler;

        XmlParser() {
            this.handler = new ServerXmlHandler();
        }

        void parse(final byte[] array, final int length) {
            final SAXParserFactory instance = SAXParserFactory.newInstance();
            // The handler matches element local names, which only a namespace-aware parser reports.
            instance.setNamespaceAware(true);
            try {
                final XMLReader xmlReader = instance.newSAXParser().getXMLReader();
                // external entities in the server response are not resolved
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                xmlReader.setContentHandler(this.handler);
                // An empty reply is logged and not parsed; the service fields stay as
                // clearRuntimeState left them.
                if (length == 0) {
                    DebugLog.logError(49, "Server xml length is 0");
                    return;
                }
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
                xmlReader.parse(new InputSource(byteStream));
            } catch (Exception ex) {
                DebugLog.logWarn(49, "SAX parser exception");
                DebugLog.logWarn(49, "expection message: %s", ex.getMessage());
            }
        }
    }

    /**
     * Serializes one plan for the record store: write decodes bytes into plan, and read encodes
     * plan into bytes. Both must list the same fields in the same order, and records written with
     * another layout fail to decode. Every string must be non-null, since
     * DataOutputStream.writeUTF throws NullPointerException on null. Each string is also limited
     * to 65535 encoded bytes.
     */
    protected class PlanStore extends ByteStream
    {
        VttPlan plan;

        public PlanStore() {
            this.plan = new VttPlan();
        }

        @Override
        public void write(final byte[] array) throws IOException {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteStream);
            this.plan.planName = dataInputStream.readUTF();
            this.plan.planCode = dataInputStream.readInt();
            this.plan.planType = dataInputStream.readInt();
            this.plan.transcriptionMode = dataInputStream.readUTF();
            this.plan.duration = dataInputStream.readUTF();
            this.plan.price = dataInputStream.readUTF();
            this.plan.planLabel = dataInputStream.readUTF();
            this.plan.planDetail = dataInputStream.readUTF();
            this.plan.planNameEs = dataInputStream.readUTF();
            this.plan.setSocCode(dataInputStream.readUTF());
            this.plan.setPurchaseException(dataInputStream.readUTF());
            this.plan.setStartDate(dataInputStream.readUTF());
        }

        @Override
        public byte[] read() throws IOException {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            dataOutputStream.writeUTF(this.plan.planName);
            dataOutputStream.writeInt(this.plan.planCode);
            dataOutputStream.writeInt(this.plan.planType);
            dataOutputStream.writeUTF(this.plan.transcriptionMode);
            dataOutputStream.writeUTF(this.plan.duration);
            dataOutputStream.writeUTF(this.plan.price);
            dataOutputStream.writeUTF(this.plan.planLabel);
            dataOutputStream.writeUTF(this.plan.planDetail);
            dataOutputStream.writeUTF(this.plan.planNameEs);
            dataOutputStream.writeUTF(this.plan.getSocCode());
            dataOutputStream.writeUTF(this.plan.getPurchaseException());
            dataOutputStream.writeUTF(this.plan.getStartDate());
            dataOutputStream.flush();
            return byteStream.toByteArray();
        }
    }

    /**
     * Same scheme for an API schedule entry: name, frequency, then the executeNow flag.
     */
    protected class ApiInfoStore extends ByteStream
    {
        ApiFrequency apiFrequency;

        public ApiInfoStore() {
            this.apiFrequency = new ApiFrequency();
        }

        @Override
        public void write(final byte[] array) throws IOException {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteStream);
            this.apiFrequency.apiName = dataInputStream.readUTF();
            this.apiFrequency.frequency = dataInputStream.readUTF();
            this.apiFrequency.executeNow = dataInputStream.readBoolean();
        }

        @Override
        public byte[] read() throws IOException {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            dataOutputStream.writeUTF(this.apiFrequency.apiName);
            dataOutputStream.writeUTF(this.apiFrequency.frequency);
            dataOutputStream.writeBoolean(this.apiFrequency.executeNow);
            dataOutputStream.flush();
            return byteStream.toByteArray();
        }

        @Override
        public String toString() {
            return "SMFAPIItem{apiName = " + this.apiFrequency.apiName + ", apiFrequency = " + this.apiFrequency.frequency + ", executeNow = " + this.apiFrequency.executeNow + '}';
        }
    }

    /**
     * Same scheme for a supported-language entry: code, label, then description.
     */
    protected class ItemStore extends ByteStream
    {
        PlanEntry planEntry;

        public ItemStore() {
            this.planEntry = new PlanEntry();
        }

        @Override
        public void write(final byte[] array) throws IOException {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteStream);
            this.planEntry.code = dataInputStream.readUTF();
            this.planEntry.label = dataInputStream.readUTF();
            this.planEntry.description = dataInputStream.readUTF();
        }

        @Override
        public byte[] read() throws IOException {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            dataOutputStream.writeUTF(this.planEntry.code);
            dataOutputStream.writeUTF(this.planEntry.label);
            dataOutputStream.writeUTF(this.planEntry.description);
            dataOutputStream.flush();
            return byteStream.toByteArray();
        }
    }

    /**
     * SAX handler for server replies. depth counts open elements: it grows at each start tag and
     * shrinks only after endElement has handled the tag, so handlers compare against the closing
     * element's own depth. The text buffer is replaced at every start tag, so at a leaf's end tag
     * it holds exactly that leaf's text. parseState selects which element group is being read.
     */
    protected class ServerXmlHandler extends DefaultHandler
    {
        /**
         * Objects under construction for the current list entry. Each is created at its entry's
         * start tag and added to its list at the end tag.
         */
        VttPlan currentPlan;
        SocPlanMapper socPlanMapper;
        ServiceEntry serviceEntry;
        PlanEntry planEntry;
        StringBuffer textBuffer;
        int depth;
        ApiFrequency apiFrequency;

        public ServerXmlHandler() {
            this.currentPlan = null;
            this.socPlanMapper = null;
            this.serviceEntry = null;
            this.planEntry = null;
            this.textBuffer = new StringBuffer();
            this.depth = 0;
            this.apiFrequency = null;
        }

        /**
         * Unknown and null names give -1, which matches no case.
         */
        protected int lookupTag(final String key) {
            if (key == null) {
                return -1;
            }
            final Integer tag = VttService.this.configKeyMap.get(key);
            if (tag == null) {
                return -1;
            }
            return tag;
        }

        /**
         * elementDepth is the depth of the Keys element and parentState is the state to return to
         * when Keys closes. Its direct children at depth elementDepth + 1 fill parsedKey: secret
         * goes into name and id into value.
         */
        protected void handleSecretOrId(final int tag, final int elementDepth, final int parentState) {
            if (tag == 51 && this.depth == elementDepth) {
                VttService.this.parseState = parentState;
            }
            else if (this.depth == elementDepth + 1) {
                if (tag == 52) {
                    DebugLog.logDebug(49, "SMF: kTokenSMFAPISecret element is parsed Taking care of processing inner elements now");
                    VttService.this.parsedKey.name = this.textBuffer.toString();
                }
                else if (tag == 53) {
                    DebugLog.logDebug(49, "SMF: kTokenSMFAPIId element is parsed Taking care of processing inner elements now");
                    VttService.this.parsedKey.value = this.textBuffer.toString();
                }
            }
        }

        /**
         * The depths here are fixed instead of taken from elementDepth: APIS closes at 2, each API
         * at 3 and its fields at 4. Closing APIS returns to state parentState.
         */
        protected void handleApiEnd(final int tag, final int elementDepth, final int parentState) {
            if (tag == 54 && this.depth == 2) {
                VttService.this.parseState = parentState;
            }
            else if (tag == 55 && this.depth == 3) {
                VttService.this.parsedApiInfos.add(this.apiFrequency);
            }
            else if (this.depth == 4) {
                switch (tag) {
                    case 56: {
                        DebugLog.logDebug(49, "SMF: kTokenSMFAPIName element is parsed");
                        this.apiFrequency.apiName = this.textBuffer.toString();
                        break;
                    }
                    case 57: {
                        DebugLog.logDebug(49, "SMF: kTokenSMFAPIFrequency element is parsed");
                        this.apiFrequency.frequency = this.textBuffer.toString();
                        break;
                    }
                    case 58: {
                        DebugLog.logDebug(49, "SMF: kTokenSMFAPIExecuteNow element is parsed");
                        // Only the text "true", in any letter case, sets executeNow; anything else
                        // sets it to false.
                        this.apiFrequency.executeNow = (this.textBuffer.toString().compareToIgnoreCase("true") == 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            final String text = new String(ch, start, length);
            if (VttService.this.verbose) {
                DebugLog.logInfo(49, "chars: " + text);
            }
            this.textBuffer.append(text);
        }

        /**
         * elementDepth is the depth of the Subscription element (1 at the root, 2 inside
         * SubscriptionDetails) and parentState is the parent state to return to.
         */
        protected void handleSubscriptionEnd(final int tag, final int elementDepth, final int parentState) {
            if (tag == 10 && this.depth == elementDepth) {
                VttService.this.parseState = parentState;
            }
            else if (this.depth == elementDepth + 1) {
                if (tag == 11) {
                    // Expiration and CancellationCompleteDate must be whole numbers, or
                    // Long.parseLong throws NumberFormatException, which ends the whole parse in
                    // XmlParser's catch. Status falls back to -1 instead.
                    VttService.this.subscriptionResult.expiration = Long.parseLong(this.textBuffer.toString());
                }
                else if (tag == 12) {
                    VttService.this.subscriptionResult.status = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                }
                else if (tag == 60) {
                    VttService.this.subscriptionResult.timestamp = Long.parseLong(this.textBuffer.toString());
                }
            }
        }

        /**
         * Fills parsedActivePlan from the children of CurrentPlan. elementDepth is the CurrentPlan
         * depth (2 at the root, 3 nested) and parentState is the state to return to. Only name,
         * code, type, Spanish name, SOC code, purchase exception and start date are read here.
         */
        protected void handlePlanEnd(final int tag, final int elementDepth, final int parentState) {
            if (tag == 37 && this.depth == elementDepth) {
                VttService.this.parseState = parentState;
            }
            else {
                if (this.depth != elementDepth + 1) {
                    return;
                }
                if (tag == 2) {
                    VttService.this.parsedActivePlan.planName = this.textBuffer.toString();
                }
                else if (tag == 3) {
                    VttService.this.parsedActivePlan.planCode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                }
                else if (tag == 7) {
                    VttService.this.parsedActivePlan.planType = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                }
                else if (tag == 33) {
                    VttService.this.parsedActivePlan.planNameEs = this.textBuffer.toString();
                    DebugLog.logInfo(49, "SPANISH2: PlanNameEs: " + this.textBuffer.toString());
                }
                else if (tag == 46) {
                    VttService.this.parsedActivePlan.setSocCode(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Active Plan's SocCode =  " + this.textBuffer.toString());
                }
                else if (tag == 48) {
                    VttService.this.parsedActivePlan.setPurchaseException(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Active Plan's purchaseException =  " + this.textBuffer.toString());
                }
                else if (tag == 49) {
                    VttService.this.parsedActivePlan.setStartDate(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Active Plan's startDate =  " + this.textBuffer.toString());
                }
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            final int lookupTag = this.lookupTag(localName);
            switch (VttService.this.parseState) {
                case 11: {
                    if (lookupTag == 18 && this.depth == 1) {
                        VttService.this.parsedVms.add(this.serviceEntry);
                        break;
                    }
                    if (this.depth != 2) {
                        break;
                    }
                    switch (lookupTag) {
                        case 19: {
                            this.serviceEntry.code = this.textBuffer.toString();
                            break;
                        }
                        case 20: {
                            this.serviceEntry.label = this.textBuffer.toString();
                            break;
                        }
                        case 21: {
                            this.serviceEntry.description = this.textBuffer.toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Preferences at the document root: its end at depth 1 returns to the root state,
                // and its fields sit at depth 2 and follow the same rules as handlePreferencesEnd.
                case 10: {
                    if (lookupTag == 13 && this.depth == 1) {
                        VttService.this.parseState = 0;
                        break;
                    }
                    if (this.depth != 2) {
                        break;
                    }
                    if (lookupTag == 31) {
                        VttService.this.preferences.language = this.textBuffer.toString();
                        break;
                    }
                    if (lookupTag == 45) {
                        VttService.this.preferences.setFlag(StringUtil.parseIntOr(this.textBuffer.toString(), 1) == 1);
                        break;
                    }
                    if (lookupTag == 59) {
                        VttService.this.preferences.smsForward = (StringUtil.parseIntOr(this.textBuffer.toString(), 0) == 1);
                        break;
                    }
                    switch (lookupTag) {
                        case 14: {
                            VttService.this.preferences.archiveMode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                            break;
                        }
                        case 15: {
                            VttService.this.preferences.archiveEmail = this.textBuffer.toString();
                            break;
                        }
                        case 16: {
                            VttService.this.preferences.fromName = this.textBuffer.toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Plans at the document root: Plan entries close at depth 2 and their fields at
                // depth 3. The Description element fills planLabel, Description-es fills
                // planDetail, and PlanName-es fills planNameEs.
                case 9: {
                    if (lookupTag == 0 && this.depth == 1) {
                        VttService.this.parseState = 0;
                        break;
                    }
                    if (lookupTag == 1 && this.depth == 2) {
                        VttService.this.parsedPlans.add(this.currentPlan);
                        break;
                    }
                    if (this.depth != 3) {
                        break;
                    }

                    if (lookupTag != 32) {
                        if (lookupTag != 33) {
                            if (lookupTag != 46) {
                                if (lookupTag != 48) {
                                    if (lookupTag != 49) {
                                        switch (lookupTag) {
                                            case 2: {
                                                this.currentPlan.planName = this.textBuffer.toString();
                                                break;
                                            }
                                            case 3: {
                                                this.currentPlan.planCode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                                                break;
                                            }
                                            case 4: {
                                                this.currentPlan.transcriptionMode = this.textBuffer.toString();
                                                break;
                                            }
                                            case 5: {
                                                this.currentPlan.duration = this.textBuffer.toString();
                                                break;
                                            }
                                            case 6: {
                                                this.currentPlan.price = this.textBuffer.toString();
                                                break;
                                            }
                                            case 7: {
                                                this.currentPlan.planType = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                                                break;
                                            }
                                            case 8: {
                                                this.currentPlan.planLabel = this.textBuffer.toString();
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        this.currentPlan.setStartDate(this.textBuffer.toString());
                                        DebugLog.logDebug(49, "SMF : OnePlan's StartDate =  " + this.textBuffer.toString());
                                    }
                                }
                                else {
                                    this.currentPlan.setPurchaseException(this.textBuffer.toString());
                                    DebugLog.logDebug(49, "SMF : OnePlan's purchaseException =  " + this.textBuffer.toString());
                                }
                            }
                            else {
                                this.currentPlan.setSocCode(this.textBuffer.toString());
                                DebugLog.logDebug(49, "SMF : OnePlan's SocCode =  " + this.textBuffer.toString());
                            }
                        }
                        else {
                            this.currentPlan.planNameEs = this.textBuffer.toString();
                        }
                    }
                    else {
                        this.currentPlan.planDetail = this.textBuffer.toString();
                    }
                    break;
                }
                // States 8, 7 and 6 are inside a Subscription at the root: Preferences and Plan
                // close at depth 2, and Subscription itself at depth 1.
                case 8: {
                    this.handlePreferencesEnd(lookupTag, 2, 6);
                    break;
                }
                case 7: {
                    this.handleCurrentPlanStart(lookupTag, 2, 6);
                    break;
                }
                case 6: {
                    this.handleSubscriptionEnd(lookupTag, 1, 0);
                    break;
                }
                // States 5, 4 and 2 are the same elements one level deeper, under
                // SubscriptionDetails.
                case 5: {
                    this.handlePreferencesEnd(lookupTag, 3, 2);
                    break;
                }
                case 4: {
                    this.handleCurrentPlanStart(lookupTag, 3, 2);
                    break;
                }
                case 17: {
                    if (lookupTag == 47 && this.depth == 2) {
                        VttService.this.parseState = 0;
                        break;
                    }
                    if (lookupTag == 1 && this.depth == 3 || this.depth != 4) {
                        break;
                    }
                    if (lookupTag == 3) {
                        this.socPlanMapper.planCode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                        DebugLog.logDebug(49, "SocToVttPlanMapper: OneSocToVttPlanMapper PlanCode =  " + this.textBuffer.toString());
                        break;
                    }
                    if (lookupTag == 46) {
                        this.socPlanMapper.socCode = this.textBuffer.toString();
                        DebugLog.logDebug(49, "SocToVttPlanMapper: OneSocToVttPlanMapper SocCode =  " + this.textBuffer.toString());
                        break;
                    }
                    break;
                }
                // Plans under SubscriptionDetails: each element sits one level deeper than at the
                // root, and closing Plans returns to state 1.
                case 3: {
                    if (lookupTag == 0 && this.depth == 2) {
                        VttService.this.parseState = 1;
                        break;
                    }
                    if (lookupTag == 1 && this.depth == 3) {
                        VttService.this.parsedPlans.add(this.currentPlan);
                        break;
                    }
                    if (this.depth != 4) {
                        break;
                    }

                    if (lookupTag != 32) {
                        if (lookupTag != 33) {
                            if (lookupTag != 46) {
                                if (lookupTag != 48) {
                                    if (lookupTag != 49) {
                                        switch (lookupTag) {
                                            case 2: {
                                                this.currentPlan.planName = this.textBuffer.toString();
                                                break;
                                            }
                                            case 3: {
                                                this.currentPlan.planCode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                                                break;
                                            }
                                            case 4: {
                                                this.currentPlan.transcriptionMode = this.textBuffer.toString();
                                                break;
                                            }
                                            case 5: {
                                                this.currentPlan.duration = this.textBuffer.toString();
                                                break;
                                            }
                                            case 6: {
                                                this.currentPlan.price = this.textBuffer.toString();
                                                break;
                                            }
                                            case 7: {
                                                this.currentPlan.planType = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                                                break;
                                            }
                                            case 8: {
                                                this.currentPlan.planLabel = this.textBuffer.toString();
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        this.currentPlan.setStartDate(this.textBuffer.toString());
                                        DebugLog.logDebug(49, "SMF : OnePlan's StartDate =  " + this.textBuffer.toString());
                                    }
                                }
                                else {
                                    this.currentPlan.setPurchaseException(this.textBuffer.toString());
                                    DebugLog.logDebug(49, "SMF : OnePlan's purchaseException =  " + this.textBuffer.toString());
                                }
                            }
                            else {
                                this.currentPlan.setSocCode(this.textBuffer.toString());
                                DebugLog.logDebug(49, "SMF : OnePlan's SocCode =  " + this.textBuffer.toString());
                            }
                        }
                        else {
                            this.currentPlan.planNameEs = this.textBuffer.toString();
                        }
                    }
                    else {
                        this.currentPlan.planDetail = this.textBuffer.toString();
                    }
                    break;
                }
                // SupportedLanguages under SubscriptionDetails: each Language entry closes at
                // depth 3 and is added to parsedItems, and Code, Label and Label-es fill code,
                // label and description.
                case 13: {
                    if (lookupTag == 29 && this.depth == 2) {
                        VttService.this.parseState = 1;
                        break;
                    }
                    if (lookupTag == 30 && this.depth == 3) {
                        VttService.this.parsedItems.add(this.planEntry);
                        break;
                    }
                    if (this.depth != 4) {
                        break;
                    }
                    switch (lookupTag) {
                        case 34: {
                            this.planEntry.code = this.textBuffer.toString();
                            break;
                        }
                        case 35: {
                            this.planEntry.label = this.textBuffer.toString();
                            break;
                        }
                        case 36: {
                            this.planEntry.description = this.textBuffer.toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    this.handleSubscriptionEnd(lookupTag, 2, 1);
                    break;
                }
                // SMFInfo children: APIS and Keys both return to state 18 when they close.
                case 20: {
                    this.handleApiEnd(lookupTag, 2, 18);
                    break;
                }
                case 19: {
                    this.handleSecretOrId(lookupTag, 2, 18);
                    break;
                }
                // CurrentPlan nested under SubscriptionDetails (state 15) or under a root
                // Subscription (state 14).
                case 15: {
                    this.handlePlanEnd(lookupTag, 3, 2);
                    break;
                }
                case 14: {
                    this.handlePlanEnd(lookupTag, 2, 6);
                    break;
                }
                default: {
                    break;
                }
            }
            // Decremented last, after the handlers above have compared against it.
            --this.depth;
        }

        /**
         * Handles end tags inside a Subscription's Plan element and fills parsedCurrentPlan.
         * Closing Plan at depth elementDepth returns to state parentState, and its fields are read
         * at depth elementDepth + 1.
         */
        protected void handleCurrentPlanStart(final int tag, final int elementDepth, final int parentState) {
            if (tag == 1 && this.depth == elementDepth) {
                VttService.this.parseState = parentState;
            }
            else if (this.depth == elementDepth + 1) {
                // As in plan lists, Description-es fills planDetail, and Description (tag 8) fills
                // planLabel.
                if (tag == 32) {
                    VttService.this.parsedCurrentPlan.planDetail = this.textBuffer.toString();
                    DebugLog.logInfo(49, "SPANISH1: DescriptionEs: " + this.textBuffer.toString());
                }
                else if (tag == 33) {
                    VttService.this.parsedCurrentPlan.planNameEs = this.textBuffer.toString();
                    DebugLog.logInfo(49, "SPANISH1: PlanNameEs: " + this.textBuffer.toString());
                }
                else if (tag == 46) {
                    VttService.this.parsedCurrentPlan.setSocCode(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Plan's SocCode =  " + this.textBuffer.toString());
                }
                else if (tag == 48) {
                    VttService.this.parsedCurrentPlan.setPurchaseException(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Plan's purchaseException =  " + this.textBuffer.toString());
                }
                else if (tag == 49) {
                    VttService.this.parsedCurrentPlan.setStartDate(this.textBuffer.toString());
                    DebugLog.logDebug(49, "SMF : Current Plan's startDate =  " + this.textBuffer.toString());
                }
                else {
                    switch (tag) {
                        case 2: {
                            VttService.this.parsedCurrentPlan.planName = this.textBuffer.toString();
                            break;
                        }
                        case 3: {
                            VttService.this.parsedCurrentPlan.planCode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                            break;
                        }
                        case 4: {
                            VttService.this.parsedCurrentPlan.transcriptionMode = this.textBuffer.toString();
                            break;
                        }
                        case 5: {
                            VttService.this.parsedCurrentPlan.duration = this.textBuffer.toString();
                            break;
                        }
                        case 6: {
                            VttService.this.parsedCurrentPlan.price = this.textBuffer.toString();
                            break;
                        }
                        case 7: {
                            VttService.this.parsedCurrentPlan.planType = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                            break;
                        }
                        case 8: {
                            VttService.this.parsedCurrentPlan.planLabel = this.textBuffer.toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * elementDepth is the Preferences depth and parentState the state to return to, and the
         * children at elementDepth + 1 fill preferences. A RetrialStatus without numeric text
         * counts as 1 (true). SmsForward is true only for exactly 1. An ArchiveMode that does not
         * parse becomes -1.
         */
        protected void handlePreferencesEnd(final int tag, final int elementDepth, final int parentState) {
            if (tag == 13 && this.depth == elementDepth) {
                VttService.this.parseState = parentState;
            }
            else if (this.depth == elementDepth + 1) {
                if (tag == 31) {
                    VttService.this.preferences.language = this.textBuffer.toString();
                }
                else if (tag == 45) {
                    VttService.this.preferences.setFlag(StringUtil.parseIntOr(this.textBuffer.toString(), 1) == 1);
                }
                else if (tag == 59) {
                    VttService.this.preferences.smsForward = (StringUtil.parseIntOr(this.textBuffer.toString(), 0) == 1);
                }
                else {
                    switch (tag) {
                        case 14: {
                            VttService.this.preferences.archiveMode = StringUtil.parseIntOr(this.textBuffer.toString(), -1);
                            break;
                        }
                        case 15: {
                            VttService.this.preferences.archiveEmail = this.textBuffer.toString();
                            break;
                        }
                        case 16: {
                            VttService.this.preferences.fromName = this.textBuffer.toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            if (VttService.this.verbose) {
                DebugLog.logInfo(49, "Start Tag: " + localName);
            }
            ++this.depth;
            // A fresh buffer for each start tag keeps the text of earlier siblings out of this
            // element's value.
            this.textBuffer = null;
            this.textBuffer = new StringBuffer();
            final int lookupTag = this.lookupTag(localName);
            switch (VttService.this.parseState) {
                // The root element can be Plans, Preferences, VmsList, SMFInfo,
                // SubscriptionDetails or Subscription. Any other root leaves the handler in state
                // 0, and the reply yields nothing.
                case 0: {
                    if (this.depth == 1) {
                        if (lookupTag == 0) {
                            VttService.this.parseState = 9;
                            VttService.this.parsedPlans = new Vector<VttPlan>();
                            break;
                        }
                        if (lookupTag == 13) {
                            VttService.this.parseState = 10;
                            VttService.this.preferences = new FeatureSetting();
                            break;
                        }
                        if (lookupTag == 17) {
                            VttService.this.parseState = 11;
                            VttService.this.parsedVms = new Vector<ServiceEntry>();
                            break;
                        }
                        if (lookupTag == 50) {
                            DebugLog.logDebug(49, "SMF: kTokenSMFAPIInfo element is parsed");
                            VttService.this.parseState = 18;
                            break;
                        }
                        if (lookupTag == 9) {
                            VttService.this.parseState = 1;
                            break;
                        }
                        if (lookupTag == 10) {
                            VttService.this.parseState = 6;
                            VttService.this.subscriptionResult = new VttSubscription();
                            break;
                        }
                    }
                    break;
                }
                // Children of SubscriptionDetails at depth 2.
                case 1: {
                    if (this.depth == 2) {
                        if (lookupTag == 0) {
                            VttService.this.parseState = 3;
                            VttService.this.parsedPlans = new Vector<VttPlan>();
                            break;
                        }
                        if (lookupTag == 10) {
                            VttService.this.parseState = 2;
                            VttService.this.subscriptionResult = new VttSubscription();
                            break;
                        }
                        if (lookupTag == 29) {
                            VttService.this.parseState = 13;
                            VttService.this.parsedItems = new Vector<PlanEntry>();
                            break;
                        }
                        if (lookupTag == 47) {
                            VttService.this.parseState = 17;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.depth == 3) {
                        if (lookupTag == 1) {
                            VttService.this.parseState = 4;
                            VttService.this.parsedCurrentPlan = new VttPlan();
                            break;
                        }
                        if (lookupTag == 13) {
                            VttService.this.parseState = 5;
                            VttService.this.preferences = new FeatureSetting();
                            break;
                        }
                        // An Error element carries its details as attributes: Description,
                        // OpenUrl, OpenUrlType, ResponseCode, ErrorCode and RetryTime. A numeric
                        // attribute that does not parse becomes -1, so a bad RetryTime schedules
                        // no retry.
                        if (lookupTag == 25) {
                            for (int i = 0; i < attributes.getLength(); ++i) {
                                switch (this.lookupTag(attributes.getLocalName(i))) {
                                    case 8: {
                                        VttService.this.subscriptionResult.statusMessage = attributes.getValue(i);
                                        break;
                                    }
                                    case 43: {
                                        VttService.this.subscriptionResult.openUrl = attributes.getValue(i);
                                        break;
                                    }
                                    case 44: {
                                        VttService.this.subscriptionResult.openUrlType = StringUtil.parseIntOr(attributes.getValue(i), -1);
                                        break;
                                    }
                                    case 26: {
                                        VttService.this.subscriptionResult.responseCode = attributes.getValue(i);
                                        break;
                                    }
                                    case 27: {
                                        VttService.this.subscriptionResult.errorCode = attributes.getValue(i);
                                        break;
                                    }
                                    case 28: {
                                        VttService.this.subscriptionResult.retryActionTime = StringUtil.parseIntOr(attributes.getValue(i), -1);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            if (VttService.this.verbose) {
                                DebugLog.logInfo(49, "AltPmtFlow: ResponseCode: " + ((VttService.this.subscriptionResult.responseCode == null) ? "" : VttService.this.subscriptionResult.responseCode));
                                DebugLog.logInfo(49, "AltPmtFlow: ErrorCode: " + ((VttService.this.subscriptionResult.errorCode == null) ? "" : VttService.this.subscriptionResult.errorCode));
                                DebugLog.logInfo(49, "AltPmtFlow: ErrorDescription: " + ((VttService.this.subscriptionResult.statusMessage == null) ? "" : VttService.this.subscriptionResult.statusMessage));
                                DebugLog.logInfo(49, "AltPmtFlow: RetryActionTime: " + VttService.this.subscriptionResult.retryActionTime);
                                DebugLog.logInfo(49, "AltPmtFlow: VttAltOpenUrl: " + VttService.this.subscriptionResult.openUrl);
                                DebugLog.logInfo(49, "AltPmtFlow: VttAltOpenUrlType: " + VttService.this.subscriptionResult.openUrlType);
                            }
                            break;
                        }
                        if (lookupTag == 37) {
                            VttService.this.parseState = 15;
                            VttService.this.parsedActivePlan = new VttPlan();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.depth == 3 && lookupTag == 1) {
                        this.currentPlan = new VttPlan();
                        break;
                    }
                    break;
                }
                // Children of a root Subscription at depth 2. Its Error element has no OpenUrl
                // attributes.
                case 6: {
                    if (this.depth == 2) {
                        if (lookupTag == 1) {
                            VttService.this.parseState = 7;
                            VttService.this.parsedCurrentPlan = new VttPlan();
                            break;
                        }
                        if (lookupTag == 13) {
                            VttService.this.parseState = 8;
                            VttService.this.preferences = new FeatureSetting();
                            break;
                        }
                        if (lookupTag == 25) {
                            for (int i = 0; i < attributes.getLength(); ++i) {
                                switch (this.lookupTag(attributes.getLocalName(i))) {
                                    case 8: {
                                        VttService.this.subscriptionResult.statusMessage = attributes.getValue(i);
                                        break;
                                    }
                                    case 26: {
                                        VttService.this.subscriptionResult.responseCode = attributes.getValue(i);
                                        break;
                                    }
                                    case 27: {
                                        VttService.this.subscriptionResult.errorCode = attributes.getValue(i);
                                        break;
                                    }
                                    case 28: {
                                        VttService.this.subscriptionResult.retryActionTime = StringUtil.parseIntOr(attributes.getValue(i), -1);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            if (VttService.this.verbose) {
                                DebugLog.logInfo(49, "ResponseCode: " + ((VttService.this.subscriptionResult.responseCode == null) ? "" : VttService.this.subscriptionResult.responseCode));
                                DebugLog.logInfo(49, "ErrorCode: " + ((VttService.this.subscriptionResult.errorCode == null) ? "" : VttService.this.subscriptionResult.errorCode));
                                DebugLog.logInfo(49, "ErrorDescription: " + ((VttService.this.subscriptionResult.statusMessage == null) ? "" : VttService.this.subscriptionResult.statusMessage));
                                DebugLog.logInfo(49, "RetryActionTime: " + VttService.this.subscriptionResult.retryActionTime);
                            }
                            break;
                        }
                        if (lookupTag == 37) {
                            VttService.this.parseState = 14;
                            VttService.this.parsedActivePlan = new VttPlan();
                            break;
                        }
                    }
                    break;
                }
                // Each API inside APIS gets a fresh ApiFrequency, which replaces the one made when
                // APIS opened.
                case 20: {
                    if (this.depth == 3 && lookupTag == 55) {
                        this.apiFrequency = new ApiFrequency();
                        break;
                    }
                    break;
                }
                case 13: {
                    if (this.depth == 3 && lookupTag == 30) {
                        this.planEntry = new PlanEntry();
                        break;
                    }
                    break;
                }
                case 14: {
                    if (this.depth == 2 && lookupTag == 1) {
                        this.currentPlan = new VttPlan();
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.depth == 3 && lookupTag == 1) {
                        this.socPlanMapper = new SocPlanMapper();
                        DebugLog.logInfo(49, "SocToVttPlanMapper: SocToVttPlanMapper element found in XML");
                        break;
                    }
                    break;
                }
                // Children of SMFInfo at depth 2: Keys fills a new parsedKey, and APIS starts a
                // new parsedApiInfos list.
                case 18: {
                    if (lookupTag == 51) {
                        if (this.depth == 2) {
                            DebugLog.logDebug(49, "SMF: kTokenSMFAPIKeys element is parsed");
                            VttService.this.parseState = 19;
                            VttService.this.parsedKey = new NameValue();
                        }
                        break;
                    }
                    if (lookupTag == 54 && this.depth == 2) {
                        VttService.this.parseState = 20;
                        DebugLog.logDebug(49, "SMF: kTokenSMFAPIs element is parsed");
                        VttService.this.parsedApiInfos = new Vector<ApiFrequency>();
                        this.apiFrequency = new ApiFrequency();
                        break;
                    }
                    break;
                }
                case 9: {
                    if (this.depth == 2 && lookupTag == 1) {
                        this.currentPlan = new VttPlan();
                        break;
                    }
                    break;
                }
                // An Error inside root Preferences puts ErrorCode, ResponseCode and Description
                // into preferences, where onXmlReceived checks them before merging.
                case 10: {
                    if (this.depth == 2 && lookupTag == 25) {
                        for (int i = 0; i < attributes.getLength(); ++i) {
                            switch (this.lookupTag(attributes.getLocalName(i))) {
                                case 27: {
                                    VttService.this.preferences.errorCode = attributes.getValue(i);
                                    break;
                                }
                                case 26: {
                                    VttService.this.preferences.responseCode = attributes.getValue(i);
                                    break;
                                }
                                case 8: {
                                    VttService.this.preferences.errorDescription = attributes.getValue(i);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.depth == 2 && lookupTag == 18) {
                        this.serviceEntry = new ServiceEntry();
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
