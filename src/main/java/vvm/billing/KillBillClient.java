package vvm.billing;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.notify.VttSubscriptionManager;
import app.freetrial.FreeTrialInfo;
import app.remoteconfig.RemoteConfigHelper;
import billing.KillBillSubscriberClient;
import billing.BillingCredentials;
import tracking.EventTracker;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.killbill.ALUProvisioningInfo;
import com.dallenia.common.killbill.ClientInfo;
import com.dallenia.common.killbill.DOPSubscriptionInfo;
import com.dallenia.common.killbill.KBSubscriberInfo;
import com.dallenia.common.killbill.DeviceInfo;
import com.dallenia.common.killbill.SIMInfo;
import com.dallenia.common.killbill.V2TProductInfo;
import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.killbill.VVMSubscription.SubscriptionState;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.utils.PreferenceStore;

import java.util.List;
import java.util.UUID;

import org.asynchttpclient.Response;
import org.killbill.billing.ErrorCode;
import org.killbill.billing.ObjectType;
import org.killbill.billing.catalog.api.Currency;
import org.killbill.billing.client.BillingException;
import org.killbill.billing.client.KillBillClientException;
import org.killbill.billing.client.KillBillHttpClient;
import org.killbill.billing.client.RequestOptions;
import org.killbill.billing.client.api.gen.AccountApi;
import org.killbill.billing.client.api.gen.CatalogApi;
import org.killbill.billing.client.api.gen.SubscriptionApi;
import org.killbill.billing.client.model.Bundles;
import org.killbill.billing.client.model.Catalogs;
import org.killbill.billing.client.model.CustomFields;
import org.killbill.billing.client.model.gen.Bundle;
import org.killbill.billing.client.model.gen.Catalog;
import org.killbill.billing.client.model.gen.CustomField;
import org.killbill.billing.client.model.gen.Phase;
import org.killbill.billing.client.model.gen.Plan;
import org.killbill.billing.client.model.gen.Price;
import org.killbill.billing.client.model.gen.Product;
import org.killbill.billing.client.model.gen.Subscription;
import org.killbill.billing.entitlement.api.Entitlement;
import org.killbill.billing.util.api.AuditLevel;

/**
 * Holds no per-instance state beyond a constant string, so the instances created with new
 * KillBillClient() inside this class behave alike. Coordination between calls happens through the
 * static LOCK and through values persisted in PreferenceStore.
 */
public class KillBillClient {

    // Objects and methods coded to interface with KillBill API

    private static final Object LOCK = new Object();
    /**
     * The text is 32 characters long. That is the same count parseDopBillingErrorCode skips with
     * substring(32) before reading the numeric code from a plugin-aborted message.
     */
    private final String logPrefix = "Entitlement plugin aborted call:";

    /**
     * Only debuggable builds pay for capturing a stack trace. Index 0 is this constructor and
     * index 1 is the method that called it, whose name is logged.
     */
    public KillBillClient() {
        VvmLog.debug("SMKillBillClient() %s",
                AppInfoUtils.isDebuggable() ? "called from: " + new Exception().getStackTrace()[1].getMethodName() : "");
    }

    /**
     * Applies the MDN override from VvmOverrideProperties before formatting, so a configured
     * override replaces the SIM number. The result appears only in debug log text in
     * subscribeToPlan and unsubscribeFromPlan.
     */
    private String getBillingMdn() {
        // Number in E.164 format
        String numberToE164 = PhoneNumberNormalizer.getInstance().formatNumberToE164(VvmOverrideProperties.getOverrideSimMdn(PhoneNumberNormalizer.getMdn()));
        return numberToE164;
    }

    /**
     * This is the identifier sent when the account is created. It is also the value
     * ensureAccountExistsAsync checks for emptiness before doing any billing work.
     */
    private String getBillingMsisdn() {
        // Number in E.164 format, minus the leading '+'
        String numberToE164 = PhoneNumberNormalizer.getInstance().formatNumberToE164(VvmOverrideProperties.getOverrideSimMdn(PhoneNumberNormalizer.getMdn()));
        if (!TextUtils.isEmpty(numberToE164)) {
            // Drops the first character, the '+'; for example, +15551234567 becomes 15551234567.
            return numberToE164.substring(1);
        }
        // An empty or null formatted number yields an empty string, never null, and
        // ensureAccountExistsAsync treats that as a reason to stop.
        return "";
    }

    /**
     * Index 2 skips this method (0) and the create*Api method that called it (1), so the log names
     * the code that asked for the API object.
     */
    private String getCallerInfo() {
        if (AppInfoUtils.isDebuggable()) {
            return "called from: " + new Exception().getStackTrace()[2].getMethodName() + " on thread " + Thread.currentThread().getName();
        } else {
            return "";
        }
    }

    /**
     * Each API factory here builds its own HTTP client. Credentials are therefore re-read and
     * re-validated from remote config on every call, and a config change takes effect on the next
     * request.
     */
    private CatalogApi createCatalogApi() throws KillBillClientException {
        VvmLog.debug("createCatalogApi %s", getCallerInfo());

        KillBillHttpClient kbClient = createKillBillHttpClient();
        return new CatalogApi(kbClient);
    }

    private AccountApi createAccountApi() throws KillBillClientException {
        VvmLog.debug("createAccountApi %s", getCallerInfo());

        KillBillHttpClient kbClient = createKillBillHttpClient();
        return new AccountApi(kbClient);
    }

    private SubscriptionApi createSubscriptionApi() throws KillBillClientException {
        VvmLog.debug("createSubscriptionApi %s", getCallerInfo());

        KillBillHttpClient kbClient = createKillBillHttpClient();
        return new SubscriptionApi(kbClient);
    }

    /**
     * Wraps the same kind of HTTP client in KillBillSubscriberClient, whose createAccount is
     * called only from createKbAccount.
     */
    private KillBillSubscriberClient createDishPluginApi() throws KillBillClientException {
        VvmLog.debug("createDishPluginApi %s", getCallerInfo());

        KillBillHttpClient kbClient = createKillBillHttpClient();
        return new KillBillSubscriberClient(kbClient);
    }

    /**
     * Validation runs first, so a missing or blank credential throws KillBillClientException
     * before any connection object exists.
     */
    private KillBillHttpClient createKillBillHttpClient() throws KillBillClientException {

        BillingCredentials billingCredential = validateBillingCredentials();

        // Now create our HTTPClient to the KillBill server END POINT
        KillBillHttpClient kbHttpClient = new KillBillHttpClient(billingCredential.baseUrl,
                billingCredential.username,
                billingCredential.password,
                billingCredential.apiKey,
                billingCredential.apiSecret,
                null,
                null,
                30000,
                150000,
                150000);

        return kbHttpClient;
    }

    /**
     * Checks run in a fixed order and the first failure wins, so a config lacking both username
     * and api_key reports only the username. The messages name the missing field but carry no
     * credential value.
     */
    private BillingCredentials validateBillingCredentials() throws KillBillClientException {
        BillingCredentials billingCredentials = RemoteConfigHelper.getBillingCredentials();

        if (billingCredentials == null) {
            throw new KillBillClientException(new Exception("BillingCredentials are null"));
        }

        if (TextUtils.isEmpty(billingCredentials.baseUrl)) {
            throw new KillBillClientException(new Exception("base_url is empty"));
        }

        if (TextUtils.isEmpty(billingCredentials.username)) {
            throw new KillBillClientException(new Exception("username is empty"));
        }

        if (TextUtils.isEmpty(billingCredentials.password)) {
            throw new KillBillClientException(new Exception("password is empty"));
        }

        if (TextUtils.isEmpty(billingCredentials.apiKey)) {
            throw new KillBillClientException(new Exception("api_key is empty"));
        }

        if (TextUtils.isEmpty(billingCredentials.apiSecret)) {
            throw new KillBillClientException(new Exception("api_secret is empty"));
        }

        return billingCredentials;
    }

    /**
     * Every request carries the app package name as the created-by audit value and the app version
     * in the X-Client-Version header. A new options object is built for each call.
     */
    private RequestOptions createRequestOptions() {
        RequestOptions requestOptions = RequestOptions.builder()
                .withCreatedBy(AppInfoUtils.getAppPackageName())
                .withHeader("X-Client-Version", AppInfoUtils.getVersionName())
                .build();

        VvmLog.debug("Created default request options %s", requestOptions);

        return requestOptions;
    }

    /**
     * Returns null when the API cannot be built or the request fails; getDopSubscriptionInfo
     * treats that null the same as finding no fields.
     */
    private CustomFields getSubscriptionCustomFields2(Subscription subscription) {
        CustomFields customFields = null;

        try {
            VvmLog.debug("getSubscriptionCustomFields: getting custom fields");
            RequestOptions requestOptions = createRequestOptions();
            SubscriptionApi subscriptionApi = createSubscriptionApi();

            customFields = subscriptionApi.getSubscriptionCustomFields(subscription.getSubscriptionId(), AuditLevel.NONE, requestOptions);
            VvmLog.debug("getSubscriptionCustomFields: found custom fields " + customFields);

        } catch (KillBillClientException e) {
            logKillBillError("getSubscriptionCustomFields", e);
            e.printStackTrace();
        }

        return customFields;
    }

    /**
     * Returns the saved account id when it can be reused and otherwise creates an account on the
     * server; null means no usable account. The whole body runs under LOCK, so concurrent callers
     * wait, and the second one sees the id the first saved instead of creating a second account.
     */
    private UUID getOrCreateKbAccount() {
        synchronized (LOCK) {
            // If we already have an account, return the previous account
            String savedKillbillAccountId = PreferenceStore.getKillbillAccountId();
            if (!TextUtils.isEmpty(savedKillbillAccountId)) {
                // After an ICCID or MCCMNC change on an unsupported version, keep the saved account while
                // the last DOP response is recent, otherwise count another DOP retry.
                long iccidAndMccmncMigrationTime = PreferenceStore.getIccidAndMccmncMigrationTime();
                boolean isVersionSupported = RemoteConfigHelper.isVersionSupported();
                // This branch applies only while a migration timestamp is set and remote config
                // reports the app version as unsupported. In every other case, reuse depends only
                // on whether the billing credentials changed.
                if (iccidAndMccmncMigrationTime > 0 && !isVersionSupported) {
                    SubscriberInfo subscriberInfo = PreferenceStore.getSubscriberInfo();
                    if (subscriberInfo != null) {
                        if (!subscriberInfo.isSIMSIcciDOPIccidMismatch()) {
                            VvmLog.debug("getOrCreateKBAccount: isSIMSIcciDOPIccidMismatch false, clearing iccidAndMccmncMigrationTime and IccidMccmncChangeDOPRetryCount, returning saved accountId %s", savedKillbillAccountId);
                            PreferenceStore.clearIccidAndMccmncMigrationTime();
                            PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
                            return UUID.fromString(savedKillbillAccountId);
                        } else {
                            // Example: a DOP response received 12 seconds ago gives 12000 ms,
                            // under the 30000 ms window, so the saved id is returned without
                            // contacting the server. At 45 seconds the code falls through, counts
                            // a retry and creates the account again.
                            long msSinceLastContact = System.currentTimeMillis() - subscriberInfo.getDOPResponseTimeMs();

                            if (msSinceLastContact < 30000L) {
                                VvmLog.debug("getOrCreateKBAccount: msSinceLastDOPCall %dms, Returning saved accountId %s", msSinceLastContact, savedKillbillAccountId);
                                return UUID.fromString(savedKillbillAccountId);
                            }
                        }
                    }
                    // Reached when the subscriber info is missing, or when the mismatch persists
                    // outside the window. The counter is bumped and execution continues to
                    // createKbAccount below.
                    int retryCount = PreferenceStore.getPostIccidAndMccmncChangeDopRetryCount();

                    VvmLog.debug("getOrCreateKBAccount: iccidAndMccmncMigrationTime %s, iccidMccmncChangeDOPRetryCount %d", DateTimeFormats.formatTimestamp(iccidAndMccmncMigrationTime), retryCount + 1);
                    PreferenceStore.setPostIccidAndMccmncChangeDopRetryCount(retryCount + 1); // increment for next time.
                } else {
                    if (!billingCredentialsChanged()) {
                        VvmLog.debug("getOrCreateKBAccount: returning saved accountId " + savedKillbillAccountId);
                        return UUID.fromString(savedKillbillAccountId);
                    } else {
                        VvmLog.error("getOrCreateKBAccount: billing credentials have changed.");
                        // Clearing the id forces account creation below. The local
                        // savedKillbillAccountId keeps the old value, so the comparison after
                        // creation can still detect that the account changed.
                        PreferenceStore.clearKillbillAccountId();
                    }
                }
            }

            // This analytics event depends only on the current version check and is logged before
            // every creation attempt made while the version is supported.
            if (RemoteConfigHelper.isVersionSupported()) {
                FirebaseEvents.logDopRetryAfterIccidMismatch();
            }

            VvmLog.debug("getOrCreateKBAccount: calling createKBAccount");

            // Network call made while still holding LOCK. It returns null on any failure, which
            // leads to the final null return.
            KBSubscriberInfo kbSubscriberInfo = createKbAccount();

            if (kbSubscriberInfo != null) {
                VvmLog.debug("getOrCreateKBAccount KBSubscriberInfo returned from createAccount %s", kbSubscriberInfo);
                // Stores the credentials in use now; billingCredentialsChanged later compares
                // against them to decide whether the saved id is still valid.
                PreferenceStore.setBillingCredentials(RemoteConfigHelper.getBillingCredentials());

                // A different account invalidates the saved subscription
                UUID kbAccountId = kbSubscriberInfo.kbAccountId;
                // If the server returns a different id than the one saved before, including when
                // none was saved, the cached subscription belonged to another account and is
                // dropped. An unchanged id keeps the cached subscription.
                if (kbAccountId != null && !TextUtils.equals(savedKillbillAccountId, kbAccountId.toString())) {
                    PreferenceStore.clearVvmSubscription();
                }

                // The external key and subscriber info are saved even when the account is rejected
                // below. This lets the status check in ensureAccountExistsAsync see the latest
                // subscriber status.
                PreferenceStore.setKillbillExternalKey(kbSubscriberInfo.kbExternalKey);
                PreferenceStore.setSubscriberInfo(kbSubscriberInfo.subscriberInfo);

                // Reads back the info just stored, so the mismatch check uses the same value later
                // callers will read.
                if (!PreferenceStore.getSubscriberInfo().isSIMSIcciDOPIccidMismatch()) {
                    // No ICCID mismatch any more, so clear the migration retry state.
                    VvmLog.debug("getOrCreateKBAccount: updated SubscriberInfo isSIMSIcciDOPIccidMismatch false, clearing iccidAndMccmncMigrationTime and IccidMccmncChangeDOPRetryCount");
                    PreferenceStore.clearIccidAndMccmncMigrationTime();
                    PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
                }

                SubscriberInfo subscriberInfo = PreferenceStore.getSubscriberInfo();
                // The id is persisted only for an active subscriber with a non-null id. An
                // inactive status or a missing id leaves no saved id, so the next call tries to
                // create the account again.
                if (kbSubscriberInfo.kbAccountId != null && !subscriberInfo.isSubscriberStatusInactive()) {
                    PreferenceStore.setKillbillAccountId(kbSubscriberInfo.kbAccountId.toString());

                    FirebaseEvents.logBillingKbAccountCreated();

                    // EventTracker state is reset only here, right after a new id has been saved.
                    EventTracker.clear(); // clear on account created

                    VttSubscriptionManager.syncAccountCustomFields(null);

                    return kbSubscriberInfo.kbAccountId;
                }

                // -2 marks a server reply that did not yield a usable account. This keeps it apart
                // from createKbAccount's own -1, which it reports for an exception with no HTTP
                // response.
                FirebaseEvents.logBillingKbAccountCreateFailed(-2, subscriberInfo.getSubscriberStatus().getName());

                VvmLog.error("getOrCreateKBAccount failed to create account SubscriberStatus " + subscriberInfo.getSubscriberStatus().getName());
                return null;
            }

            VvmLog.error("getOrCreateKBAccount failed to create an kbAccount");
            return null;
        }
    }

    /**
     * Client errors are reported with the HTTP status, or -1, taken from logKillBillError; any
     * other exception is reported with -1. Both paths return null rather than throwing, so
     * getOrCreateKbAccount only ever sees a result or null.
     */
    private KBSubscriberInfo createKbAccount() {
        try {
            String billingMsisdn = getBillingMsisdn();
            VvmLog.debug("createKBAccount: calling DishPluginApi.createAccount for " + billingMsisdn);
            RequestOptions requestOptions = createRequestOptions();
            return createDishPluginApi().createAccount(billingMsisdn, requestOptions);
        } catch (KillBillClientException e) {
            ErrorInfo error = logKillBillError("createKBAccount exception ", e);
            e.printStackTrace();
            FirebaseEvents.logBillingKbAccountCreateFailed(error.code, error.message);
            return null;
        } catch (Exception e) {
            VvmLog.error("createKBAccount Exception %s", e.getMessage());
            e.printStackTrace();
            FirebaseEvents.logBillingKbAccountCreateFailed(-1, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on any client failure, and syncAccountCustomFields reports that as an error
     * getting the fields.
     */
    private CustomFields getAccountCustomFields2(UUID accountId) {
        CustomFields customFields = null;

        try {
            VvmLog.debug("getAccountCustomFields: getting custom fields");
            RequestOptions requestOptions = createRequestOptions();
            AccountApi accountApi = createAccountApi();

            customFields = accountApi.getAccountCustomFields(accountId, AuditLevel.NONE, requestOptions);
            VvmLog.debug("getAccountCustomFields: found custom fields " + customFields);

        } catch (KillBillClientException e) {
            logKillBillError("getAccountCustomFields", e);
            e.printStackTrace();
        }

        return customFields;
    }

    /**
     * Builds one log line with status, headers and body when the server answered, or just the
     * exception message when it did not, for example after a connection failure. It reports the
     * same status, or -1, to analytics. The returned ErrorInfo lets createKbAccount reuse that
     * code and message in its own failure event.
     */
    private ErrorInfo logKillBillError(String logPrefix, KillBillClientException e) {
        // Logs a Kill Bill client exception and reports it to analytics
        StringBuilder strBuilder = new StringBuilder();

        Response response = e.getResponse();
        ErrorInfo forGAEvent = new ErrorInfo();
        if (response != null) {
            strBuilder.append("error:  " + response.getStatusCode());
            forGAEvent.code = response.getStatusCode();
            forGAEvent.message = e.getMessage();
            FirebaseEvents.logVvmKbError(logPrefix, response.getStatusCode(), e.getMessage());
            if (response.hasResponseHeaders()) {
                strBuilder.append("\nheaders: " + response.getHeaders().toString());
            }
            if (response.hasResponseBody()) {
                strBuilder.append("\nbody: " + response.getResponseBody());
            }
        } else {
            strBuilder.append("exception " + e.getMessage());
            forGAEvent.code = -1;
            forGAEvent.message = e.getMessage();
            FirebaseEvents.logVvmKbError(logPrefix, -1, e.getMessage());
        }
        VvmLog.errorAt(0, "%s %s exception: %s", logPrefix, strBuilder.toString(), e.getMessage());
        return forGAEvent;
    }

    /**
     * Plain holder filled only by logKillBillError. code is an HTTP status, or -1 when the
     * exception has no response.
     */
    private class ErrorInfo {
        int code;
        String message;
    }

    /**
     * Relies on BillingCredentials.equals between the copy saved at account creation and the
     * current remote config. Any difference makes getOrCreateKbAccount discard the saved account
     * id and create the account again.
     */
    private boolean billingCredentialsChanged() {
        return !PreferenceStore.getBillingCredentials().equals(RemoteConfigHelper.getBillingCredentials());
    }

    /**
     * Passes null for the two optional query arguments between the id and the options. Returns
     * null on client failure, which getV2tSubscription logs and treats as no subscription.
     */
    private Bundles getAccountBundles2(UUID accountId) {
        Bundles bundles = null;

        RequestOptions requestOptions = createRequestOptions();

        try {
            // Fetch the set of existing bundles associated with this account id.
            VvmLog.debug("getAccountBundles fetching bundles for accountId " + accountId);

            bundles = createAccountApi().getAccountBundles(accountId, null, null, requestOptions);

        } catch (KillBillClientException e) {
            logKillBillError("getAccountBundles", e);

            e.printStackTrace();
        }

        return bundles;
    }

    /**
     * Resolves the account first, then runs syncAccountCustomFields on the same thread. When no
     * account is available, the callback receives false, null for every info object, and a result
     * string naming the id.
     */
    public void syncFreeTrialInfo(final SyncCallback callback) {
        VvmLog.debug("syncFreeTrialInfo:");

        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    syncAccountCustomFields(accountId, callback);
                }
                else {
                    VvmLog.debug("getCustomFieldsAsync: Failed to get account in ensureAccountExistsAsync");
                    callback.onSyncComplete(false, null, null, null, null, null, "accountId is " + accountId);
                }
            }
        });
    }

    /**
     * Reads the account's custom fields once and keeps the first field of each known name,
     * remembering each field id in PreferenceStore. It then creates missing fields and rewrites
     * outdated ones. Failures reach the callback with success false instead of being thrown.
     */
    public void syncAccountCustomFields(UUID accountId, SyncCallback callback) {
        try {
            FreeTrialInfo freeTrialInfo = null;
            DeviceInfo deviceInfo = null;
            SIMInfo simInfo = null;
            ClientInfo clientInfo = null;
            ALUProvisioningInfo aluProvisioningInfo = null;

            // Uses a separate instance; since instances hold no state, this is equivalent to
            // calling the method on this one.
            CustomFields customFields = new KillBillClient().getAccountCustomFields2(accountId);

            if (customFields != null) {
                for (CustomField customField : customFields) {
                    VvmLog.debug("syncAccountCustomFields: '%s' field found", customField.getName());

                    // The null check keeps only the first field with a given name. A second field
                    // with the same name fails this test and falls to the final else, where it is
                    // logged as unknown or duplicate.
                    if (freeTrialInfo == null && "FreeTrialInfo".equals(customField.getName())) {
                        String freeTrialInfoJson = customField.getValue();
                        VvmLog.debug("FreeTrialInfo: " + freeTrialInfoJson);

                        freeTrialInfo = FreeTrialInfo.fromJson(freeTrialInfoJson);
                        // The server-assigned field id saved here is what the update methods later
                        // read back with UUID.fromString to address this field.
                        PreferenceStore.setKillbillFreeTrialCustomFieldId(customField.getCustomFieldId().toString());
                    } else if (clientInfo == null && "ClientInfo".equals(customField.getName())) {
                        String clientInfoJson = customField.getValue();
                        VvmLog.debug("ClientInfo: " + clientInfoJson);

                        clientInfo = ClientInfo.fromJson(clientInfoJson);

                        PreferenceStore.setKillbillClientInfoCustomFieldId(customField.getCustomFieldId().toString());
                    } else if (deviceInfo == null && "DeviceInfo".equals(customField.getName())) {
                        String deviceInfoJson = customField.getValue();
                        VvmLog.debug("DeviceInfo: " + deviceInfoJson);

                        deviceInfo = DeviceInfo.fromJson(deviceInfoJson);
                        PreferenceStore.setKillbillDeviceInfoCustomFieldId(customField.getCustomFieldId().toString());
                    } else if (simInfo == null && "SIMInfo".equals(customField.getName())) {
                        String simInfoJson = customField.getValue();
                        VvmLog.debug("SIMInfo: " + simInfoJson);

                        simInfo = SIMInfo.fromJson(simInfoJson);
                        PreferenceStore.setKillbillSimInfoCustomFieldId(customField.getCustomFieldId().toString());
                    } else if (aluProvisioningInfo == null && "ALUProvisioningInfo".equals(customField.getName())) {
                        String aluProvisioningInfoJson = customField.getValue();
                        VvmLog.debug("ALUProvisioningInfo: " + aluProvisioningInfoJson);

                        aluProvisioningInfo = ALUProvisioningInfo.fromJson(aluProvisioningInfoJson);
                        PreferenceStore.setKillbillAluProvisioningInfoCustomFieldId(customField.getCustomFieldId().toString());
                    } else if ("DOPAccountStatus".equals(customField.getName())) {
                        VvmLog.debug("DOPAccountStatus: " + customField.getValue());
                    } else {
                        VvmLog.error("syncAccountCustomFields: Unknown or dup custom field id %s: %s %s", customField.getCustomFieldId(), customField.getName(), customField.getValue());
                    }
                }

                // Nothing to do when every field exists and is current.
                if (freeTrialInfo != null && clientInfo != null && clientInfo.isCurrent() && deviceInfo != null && deviceInfo.isCurrent()
                        && simInfo != null && simInfo.isCurrent() && aluProvisioningInfo != null && aluProvisioningInfo.isCurrent()) {
                    callback.onSyncComplete(true, freeTrialInfo, clientInfo, deviceInfo, simInfo, aluProvisioningInfo, "");
                    return;
                }

                // Create missing fields and update outdated ones.
                if (freeTrialInfo == null) {
                    VvmLog.debug("syncAccountCustomFields: Setting empty valid FreeTrialInfo");
                    freeTrialInfo = createCustomFieldFreeTrialInfo(accountId, FreeTrialInfo.empty());
                }

                if (clientInfo == null) {
                    VvmLog.debug("syncAccountCustomFields: Setting ClientInfo");
                    // Create and update results replace the local value. Each returns null when
                    // its server call fails, which turns the final success flag false.
                    clientInfo = createCustomFieldClientInfo(accountId, ClientInfo.getCurrent());
                } else if (!clientInfo.isCurrent()) {
                    VvmLog.debug("syncAccountCustomFields: Updating ClientInfo");
                    clientInfo = updateCustomFieldClientInfo(accountId, ClientInfo.getCurrent());
                }

                if (deviceInfo == null) {
                    VvmLog.debug("syncAccountCustomFields: Setting DeviceInfo");
                    deviceInfo = createCustomFieldDeviceInfo(accountId, DeviceInfo.getCurrent());
                } else if (!deviceInfo.isCurrent()) {
                    VvmLog.debug("syncAccountCustomFields: Updating DeviceInfo");
                    deviceInfo = updateCustomFieldDeviceInfo(accountId, DeviceInfo.getCurrent());
                }

                if (simInfo == null) {
                    VvmLog.debug("syncAccountCustomFields: Setting SIMInfo");
                    simInfo = createCustomFieldSimInfo(accountId, SIMInfo.getCurrent());
                } else if (!simInfo.isCurrent()) {
                    VvmLog.debug("syncAccountCustomFields: Updating SIMInfo");
                    simInfo = updateCustomFieldSimInfo(accountId, SIMInfo.getCurrent());
                }

                if (aluProvisioningInfo == null) {
                    VvmLog.debug("syncAccountCustomFields: Setting ALUProvisioningInfo");
                    // Unlike the other fields, the ALU value comes from what PreferenceStore
                    // received earlier rather than from a getCurrent() snapshot.
                    aluProvisioningInfo = createCustomFieldAluProvisioningInfo(accountId, PreferenceStore.getReceivedAluProvisioningInfo());
                } else if (!aluProvisioningInfo.isCurrent()) {
                    VvmLog.debug("syncAccountCustomFields: Updating ALUProvisioningInfo");
                    aluProvisioningInfo = updateCustomFieldAluProvisioningInfo(accountId, PreferenceStore.getReceivedAluProvisioningInfo());
                }

                VvmLog.debug("syncAccountCustomFields: calling onComplete freeTrialInfo %s clientInfo %s deviceInfo %s SIMInfo %s remoteALUProvisioningInfo %s",
                        freeTrialInfo, clientInfo, deviceInfo, simInfo, aluProvisioningInfo);

                // Success requires all five values to be non-null after the create and update
                // attempts. Partial results are still passed, so the caller can use whichever
                // fields succeeded.
                callback.onSyncComplete(freeTrialInfo != null && clientInfo != null && deviceInfo != null && simInfo != null && aluProvisioningInfo != null, freeTrialInfo, clientInfo,
                        deviceInfo, simInfo,
                        aluProvisioningInfo, "");
            } else {
                VvmLog.error("syncAccountCustomFields: Error getting CustomFields");
                callback.onSyncComplete(false, null, null, null,
                        null,
                        null, "Error getting CustomFields");
            }
        } catch (Exception e) {
            VvmLog.error("syncAccountCustomFields: Exception: " + e.getMessage());
            e.printStackTrace();
            callback.onSyncComplete(false, null, null, null,
                    null,
                    null,
                    "Exception getting CustomFields: " + e.getMessage());
        }
    }

    /**
     * Sends only the field id and the new JSON value, so the id must already be in PreferenceStore
     * from an earlier sync or create. Returns the object that was sent on success and null on
     * failure, so the caller's value reflects what the server accepted.
     */
    private ALUProvisioningInfo updateCustomFieldAluProvisioningInfo(UUID accountId, ALUProvisioningInfo aluProvisioningInfo) {
        VvmLog.debug("updateCustomFieldALUProvisioningInfo: for accountId %s, %s", accountId, aluProvisioningInfo);

        CustomField retrievedAeluProvisioningInfoCustomFields = new CustomField();
        retrievedAeluProvisioningInfoCustomFields.setCustomFieldId(UUID.fromString(PreferenceStore.getKillbillAluProvisioningInfoCustomFieldId()));
        retrievedAeluProvisioningInfoCustomFields.setValue(aluProvisioningInfo.toJsonStr());

        CustomFields valueCustomFields = new CustomFields();
        valueCustomFields.add(retrievedAeluProvisioningInfoCustomFields);

        boolean result = new KillBillClient().updateCustomFields(accountId, valueCustomFields);

        if (result) {
            return aluProvisioningInfo;
        }

        return null;
    }

    /**
     * Same pattern as the ALU update: the stored ClientInfo field id plus the new JSON. The sent
     * object is returned only when updateCustomFields reports success.
     */
    private ClientInfo updateCustomFieldClientInfo(UUID accountId, ClientInfo clientInfo) {
        VvmLog.debug("updateCustomFieldClientInfo: for accountId %s, %s", accountId, clientInfo);

        CustomField retrievedClientInfoCustomFields = new CustomField();
        retrievedClientInfoCustomFields.setCustomFieldId(UUID.fromString(PreferenceStore.getKillbillClientInfoCustomFieldId()));
        retrievedClientInfoCustomFields.setValue(clientInfo.toJsonStr());

        CustomFields valueCustomFields = new CustomFields();
        valueCustomFields.add(retrievedClientInfoCustomFields);

        boolean result = new KillBillClient().updateCustomFields(accountId, valueCustomFields);

        if (result) {
            return clientInfo;
        }

        return null;
    }

    /**
     * Same pattern, addressed by the stored DeviceInfo field id; null when the modify call fails.
     */
    private DeviceInfo updateCustomFieldDeviceInfo(UUID accountId, DeviceInfo deviceInfo) {
        VvmLog.debug("updateCustomFieldDeviceInfo: for accountId %s, %s", accountId, deviceInfo);

        CustomField retrievedDeviceInfoCustomFields = new CustomField();
        retrievedDeviceInfoCustomFields.setCustomFieldId(UUID.fromString(PreferenceStore.getKillbillDeviceInfoCustomFieldId()));
        retrievedDeviceInfoCustomFields.setValue(deviceInfo.toJsonStr());

        CustomFields valueCustomFields = new CustomFields();
        valueCustomFields.add(retrievedDeviceInfoCustomFields);

        boolean result = new KillBillClient().updateCustomFields(accountId, valueCustomFields);

        if (result) {
            return deviceInfo;
        }

        return null;
    }

    /**
     * Same pattern, addressed by the stored SIMInfo field id; null when the modify call fails.
     */
    private SIMInfo updateCustomFieldSimInfo(UUID accountId, SIMInfo simInfo) {
        VvmLog.debug("updateCustomFieldSIMInfo: for accountId %s, %s", accountId, simInfo);

        CustomField retrievedSimInfoCustomFields = new CustomField();
        retrievedSimInfoCustomFields.setCustomFieldId(UUID.fromString(PreferenceStore.getKillbillSimInfoCustomFieldId()));
        retrievedSimInfoCustomFields.setValue(simInfo.toJsonStr());

        CustomFields valueCustomFields = new CustomFields();
        valueCustomFields.add(retrievedSimInfoCustomFields);

        boolean result = new KillBillClient().updateCustomFields(accountId, valueCustomFields);

        if (result) {
            return simInfo;
        }

        return null;
    }

    /**
     * Unlike the other updates, this returns the boolean directly and serializes with toJson
     * rather than toJsonStr.
     */
    private boolean updateCustomFieldFreeTrialInfo(UUID accountId, FreeTrialInfo freeTrialInfo) {
        VvmLog.debug("updateCustomFieldFreeTrialInfo: for accountId %s, %s", accountId, freeTrialInfo);

        CustomField retrievedFreeTrialInfoCustomFields = new CustomField();
        retrievedFreeTrialInfoCustomFields.setCustomFieldId(UUID.fromString(PreferenceStore.getKillbillFreeTrialCustomFieldId()));
        retrievedFreeTrialInfoCustomFields.setValue(freeTrialInfo.toJson());

        CustomFields valueCustomFields = new CustomFields();
        valueCustomFields.add(retrievedFreeTrialInfoCustomFields);

        return new KillBillClient().updateCustomFields(accountId, valueCustomFields);
    }

    /**
     * success stays false unless modifyAccountCustomFields returns without throwing. A client
     * failure at any step, from building the API to the request itself, therefore yields false.
     */
    public boolean updateCustomFields(UUID accountId, CustomFields customFields) {
        boolean success = false;
        try {
            VvmLog.debug("updateCustomFields: updating custom fields " + customFields);
            RequestOptions requestOptions = createRequestOptions();
            AccountApi accountApi = createAccountApi();
            accountApi.modifyAccountCustomFields(accountId, customFields, requestOptions);
            VvmLog.debug("updateCustomFields: updated custom fields " + customFields);
            success = true;

        } catch (KillBillClientException e) {
            logKillBillError("updateCustomFields", e);
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The boolean reaches the callback unchanged. A missing account and a failed update both
     * produce false, so the callback cannot tell them apart.
     */
    public void updateFreeTrialInfoAsync(final FreeTrialInfo freeTrialInfo, final BooleanCallback callback) {
        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    boolean updated = updateCustomFieldFreeTrialInfo(accountId, freeTrialInfo);
                    callback.onResult(updated);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Returns the server's list of created fields, which carries the ids the server assigned, or
     * null on a client exception. A response shorter than the request is logged but still
     * returned, so callers look for their field by name in it.
     */
    public CustomFields createCustomFields(UUID accountId, CustomFields customFields) {
        CustomFields response = null;

        try {
            // Set the custom fields (i.e., create each custom field)
            VvmLog.debug("createCustomFields: setting custom fields " + customFields);
            RequestOptions requestOptions = createRequestOptions();
            AccountApi accountApi = createAccountApi();
            response = accountApi.createAccountCustomFields(accountId, customFields, requestOptions);

            if (response.size() < customFields.size()) {
                VvmLog.error("createCustomFields: failed to create custom fields " + customFields);
                return response;
            }

            VvmLog.debug("createCustomFields: created custom fields " + response);

            return response;

        } catch (KillBillClientException e) {

            logKillBillError("createCustomFields", e);
            e.printStackTrace();

        }
        return response;
    }

    /**
     * Sends the field with a null id so the server assigns one, attached to the account as
     * ObjectType.ACCOUNT. The value returned is parsed from the server's copy, not from the
     * argument.
     */
    private ClientInfo createCustomFieldClientInfo(UUID accountId, ClientInfo clientInfo) {
        CustomFields customFields = new CustomFields();
        CustomField customField = new CustomField(null, accountId, ObjectType.ACCOUNT, "ClientInfo", clientInfo.toJsonStr(), java.util.Collections.emptyList());
        customFields.add(customField);

        VvmLog.debug("createCustomFieldClientInfo: Creating custom fields " + customFields);

        CustomFields response = new KillBillClient().createCustomFields(accountId, customFields);

        if (response == null) {
            VvmLog.error("createCustomFieldClientInfo: Failed to create custom fields");
            return null;
        }

        // Takes the first ClientInfo entry with an assigned id. Its id is stored only when the
        // JSON parses, so an unparsable entry leaves the stored id unchanged and the loop moves
        // on.
        for (CustomField customField1 : response) {
            if ("ClientInfo".equals(customField1.getName())
                    && customField1.getCustomFieldId() != null) {
                ClientInfo clientInfoFromJson = ClientInfo.fromJson(customField1.getValue());
                if (clientInfoFromJson != null) {
                    PreferenceStore.setKillbillClientInfoCustomFieldId(customField1.getCustomFieldId().toString());

                    return ClientInfo.fromJson(customField1.getValue());
                }
            }
        }

        return null;
    }

    /**
     * Same flow as the ClientInfo creation, except the id is stored without first checking that
     * the JSON parses.
     */
    private DeviceInfo createCustomFieldDeviceInfo(UUID accountId, DeviceInfo deviceInfo) {
        CustomFields customFields = new CustomFields();
        CustomField customField = new CustomField(null, accountId, ObjectType.ACCOUNT, "DeviceInfo", deviceInfo.toJsonStr(), java.util.Collections.emptyList());
        customFields.add(customField);

        VvmLog.debug("createCustomFieldDeviceInfo: Creating custom fields " + customFields);

        CustomFields response = new KillBillClient().createCustomFields(accountId, customFields);

        if (response == null) {
            VvmLog.error("createCustomFieldDeviceInfo: Failed to create custom fields");
            return null;
        }

        for (CustomField customField1 : response) {
            if ("DeviceInfo".equals(customField1.getName())
                    && customField1.getCustomFieldId() != null) {
                PreferenceStore.setKillbillDeviceInfoCustomFieldId(customField1.getCustomFieldId().toString());

                return DeviceInfo.fromJson(customField1.getValue());
            }
        }

        return null;

    }

    /**
     * Same flow for SIMInfo: null id out, then the first named entry with an assigned id has its
     * id stored and value parsed.
     */
    private SIMInfo createCustomFieldSimInfo(UUID accountId, SIMInfo simInfo) {

        CustomFields customFields = new CustomFields();
        CustomField customField = new CustomField(null, accountId, ObjectType.ACCOUNT, "SIMInfo", simInfo.toJsonStr(), java.util.Collections.emptyList());
        customFields.add(customField);

        VvmLog.debug("createCustomFieldSIMInfo: Creating custom fields " + customFields);

        CustomFields response = new KillBillClient().createCustomFields(accountId, customFields);

        if (response == null) {
            VvmLog.error("createCustomFieldSIMInfo: Failed to create custom fields");
            return null;
        }

        for (CustomField customField1 : response) {
            if ("SIMInfo".equals(customField1.getName())
                    && customField1.getCustomFieldId() != null) {
                PreferenceStore.setKillbillSimInfoCustomFieldId(customField1.getCustomFieldId().toString());

                return SIMInfo.fromJson(customField1.getValue());
            }
        }

        return null;
    }

    /**
     * Same flow for the ALU field; the stored id is what updateCustomFieldAluProvisioningInfo
     * later addresses.
     */
    private ALUProvisioningInfo createCustomFieldAluProvisioningInfo(UUID accountId, ALUProvisioningInfo aluProvisioningInfo) {
        CustomFields customFields = new CustomFields();
        CustomField customField = new CustomField(null, accountId, ObjectType.ACCOUNT, "ALUProvisioningInfo", aluProvisioningInfo.toJsonStr(), java.util.Collections.emptyList());
        customFields.add(customField);

        VvmLog.debug("createCustomFieldALUProvisioningInfo: Creating custom fields " + customFields);

        CustomFields response = new KillBillClient().createCustomFields(accountId, customFields);

        if (response == null) {
            VvmLog.error("createCustomFieldSIMInfo: Failed to create custom fields");
            return null;
        }

        for (CustomField customField1 : response) {
            if ("ALUProvisioningInfo".equals(customField1.getName())
                    && customField1.getCustomFieldId() != null) {
                PreferenceStore.setKillbillAluProvisioningInfoCustomFieldId(customField1.getCustomFieldId().toString());

                return ALUProvisioningInfo.fromJson(customField1.getValue());
            }
        }

        return null;
    }


    /**
     * Same flow for FreeTrialInfo, serialized with toJson; its stored id is the one
     * updateFreeTrialInfoAsync relies on.
     */
    private FreeTrialInfo createCustomFieldFreeTrialInfo(UUID accountId, FreeTrialInfo freeTrialInfo) {
        CustomFields customFields = new CustomFields();
        CustomField customField = new CustomField(null, accountId, ObjectType.ACCOUNT, "FreeTrialInfo", freeTrialInfo.toJson(), java.util.Collections.emptyList());
        customFields.add(customField);

        VvmLog.debug("createCustomFieldsFreeTrialInfo: Creating custom fields " + customFields);

        CustomFields response = new KillBillClient().createCustomFields(accountId, customFields);

        if (response == null) {
            VvmLog.error("createCustomFieldsFreeTrialInfo: Failed to create custom fields");
            return null;
        }

        for (CustomField customField1 : response) {
            if ("FreeTrialInfo".equals(customField1.getName())
                    && customField1.getCustomFieldId() != null) {
                PreferenceStore.setKillbillFreeTrialCustomFieldId(customField1.getCustomFieldId().toString());

                return FreeTrialInfo.fromJson(customField1.getValue());
            }
        }

        return null;

    }

    /**
     * Looks up the V2T subscription in the account's last bundle, joins it with the DOP info from
     * the subscription's custom fields, and reports the result as a VVMSubscription. The callback
     * gets false with null both when no account exists and when no matching subscription is found.
     */
    public void getKbSubscriptionAsync(final SubscriptionCallback callback) {

        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    VvmLog.debug("getKBSubscriptionAsync: fetching subscription for " + accountId);

                    Subscription subscription = getV2tSubscription(accountId);
                    if (subscription != null) {
                        VvmLog.debug("getKBSubscriptionAsync: found v2t subscription: " + subscription);

                        DOPSubscriptionInfo dopSubscriptionInfo = getDopSubscriptionInfo(subscription);

                        VVMSubscription vvmSubscription = toVvmSubscription(subscription, dopSubscriptionInfo);

                        callback.onSubscriptionResult(true, vvmSubscription);
                    } else {
                        VvmLog.debug("getKBSubscriptionAsync: getKBSubscription returned null");
                        callback.onSubscriptionResult(false, null);
                    }
                } else {
                    VvmLog.error("getKBSubscriptionAsync: ensureAccountExistsAsync failed");
                    callback.onSubscriptionResult(false, null);
                }
            }
        });
    }

    /**
     * Returns null for a null id, a failed bundle fetch, an account with no bundles, or a last
     * bundle with no V2T plan.
     */
    private Subscription getV2tSubscription(final UUID accountId) {

        if (accountId != null) {
            VvmLog.debug("getKBSubscription fetching v2t subscription for accountid " + accountId);

            Bundles bundles = getAccountBundles2(accountId);

            if (bundles != null) {
                VvmLog.debug("getKBSubscription bundles: " + bundles);

                // Client uses the last bundle in the account
                if (bundles.size() > 0) {
                    // Only the last bundle in the returned list is searched; subscriptions in
                    // earlier bundles are never examined.
                    Bundle lastBundle = bundles.get(bundles.size() - 1);

                    if (lastBundle != null) {
                        for (Subscription subscription : lastBundle.getSubscriptions()) {
                            // The comparison ignores case, so a plan named v2t also matches, and
                            // the first match in the bundle is returned.
                            if ("V2T".equalsIgnoreCase(subscription.getPlanName())) {
                                VvmLog.debug("getKBSubscription found v2t subscription: " + subscription);
                                return subscription;
                            }
                        }
                    }
                }

                VvmLog.debug("getKBSubscription VTT subscription not found in bundle");
            } else {
                VvmLog.debug("getKBSubscription getAccountBundles returned null");
            }
        } else {
            VvmLog.error("getKBSubscription accountId is null");
        }

        return null;
    }

    /**
     * Returns null when the fetch fails or the subscription has no custom fields. Extra fields are
     * only reported in the log.
     */
    private DOPSubscriptionInfo getDopSubscriptionInfo(Subscription subscription) {
        DOPSubscriptionInfo dopSubscriptionInfo = null;

        CustomFields customFields = getSubscriptionCustomFields2(subscription);

        if (customFields != null && customFields.size() > 0) {
            if (customFields.size() > 1) {
                VvmLog.error("getDOPSubscriptionInfo found %d subscription CustomFields", customFields.size());
            }

            // Only the first field is used
            CustomField customField = customFields.get(0);
            VvmLog.debug("getDOPSubscriptionInfo found customField: %s %s", customField.getName(), customField.getValue());

            dopSubscriptionInfo = DOPSubscriptionInfo.fromJson(customField.getValue());
        }

        return dopSubscriptionInfo;
    }

    /**
     * Reads the price from the server catalog, unlike toVvmSubscription, which attaches the copy
     * held in PreferenceStore.
     */
    public void getV2tProductInfoAsync(final ProductInfoCallback callback) {
        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    VvmLog.debug("getV2TProductInfoAsync fetching V2TProductInfo for " + accountId);

                    V2TProductInfo v2TProductInfo = getV2tProductInfo(accountId);
                    if (v2TProductInfo != null) {
                        VvmLog.debug("getV2TProductInfo found V2TProductInfo: " + v2TProductInfo);
                        callback.onProductInfoResult(true, v2TProductInfo);
                    } else {
                        VvmLog.debug("getV2TProductInfo returned null");
                        callback.onProductInfoResult(false, null);
                    }
                } else {
                    VvmLog.error("ensureAccountExistsAsync failed");
                    callback.onProductInfoResult(false, null);
                }
            }
        });
    }

    /**
     * Walks catalog, product, plan, phase and price in that order and returns on the first USD
     * price that has a value. A missing or null level just lets the search continue; when nothing
     * matches, the search ends in the error log and a null return.
     */
    private V2TProductInfo getV2tProductInfo(UUID accountId) {
        Catalogs catalogs = getCatalogs(accountId);
        if (catalogs != null) {
            VvmLog.debug("getV2TProductInfo catalogs: %s", catalogs);

            Catalog catalogV2t = null;
            for (Catalog catalog : catalogs) {
                if ("VVM Catalog".equals(catalog.getName())) {
                    // Pick one catalog by comparing effective dates
                    if (catalogV2t == null || catalogV2t.getEffectiveDate().isBefore(catalog.getEffectiveDate())) {
                        catalogV2t = catalog;
                    }
                }
            }

            if (catalogV2t != null) {
                List<Product> catalogProducts = catalogV2t.getProducts();
                if (catalogProducts != null) {
                    for (Product product : catalogProducts) {
                        if ("Voice2Text".equals(product.getName())) {
                            List<Plan> plans = product.getPlans();
                            if (plans != null) {
                                for (Plan plan : plans) {
                                    if ("V2T".equals(plan.getName())) {
                                        List<Phase> phases = plan.getPhases();
                                        if (phases != null) {
                                            for (Phase phase : phases) {
                                                if ("EVERGREEN".equals(phase.getType())) {
                                                    List<Price> prices = phase.getPrices();
                                                    if (prices != null) {
                                                        for (Price price : prices) {
                                                            if (Currency.USD == price.getCurrency()) {
                                                                if (price.getValue() != null) {
                                                                    // Converts the catalog's decimal price to a float
                                                                    // for V2TProductInfo.
                                                                    float v2TPriceUSD = price.getValue().floatValue();

                                                                    V2TProductInfo v2tProductInfo = new V2TProductInfo().
                                                                            setV2tPriceUSD(v2TPriceUSD).
                                                                            setProductPrettyName(product.getPrettyName()).
                                                                            setPlanPrettyName(plan.getPrettyName()).
                                                                            setCatalogEffectiveDate(catalogV2t.getEffectiveDate().toString());

                                                                    return v2tProductInfo;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        VvmLog.error("getV2TProductInfo could not find '%s' plan in '%s' catalog with '%s' product with '%s' '%s' price", "V2T",
                "VVM Catalog",
                "Voice2Text",
                "EVERGREEN",
                Currency.USD);
        return null;
    }

    /**
     * Passes null as the first argument, plus the account id; returns null on client failure,
     * which getV2tProductInfo treats as no catalog.
     */
    private Catalogs getCatalogs(UUID accountId) {
        VvmLog.debug("getCatalogs");

        Catalogs catalogs = null;

        try {
            RequestOptions requestOptions = createRequestOptions();

            CatalogApi catalogApi = createCatalogApi();
            catalogs = catalogApi.getCatalogJson(null, accountId, requestOptions);
        } catch (KillBillClientException e) {
            logKillBillError("getCatalogs", e);
            e.printStackTrace();
        }

        return catalogs;
    }

    /**
     * Reuses an existing active V2T subscription instead of creating a second one, and otherwise
     * subscribes. Failure events carry -3 when no account exists, -2 when subscribeToPlan returns
     * null, or the subscription's non-zero billing error code.
     */
    public void subscribeToPlanAsync(final String planName, final SubscribeCallback callback) {
        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    Subscription existingSubscription = getV2tSubscription(accountId);
                    // Here the plan name comparison is case-sensitive and the state must be
                    // ACTIVE. A cancelled or pending V2T subscription therefore leads to a new
                    // subscribe request.
                    if (existingSubscription != null && "V2T".equals(existingSubscription.getPlanName()) &&
                            existingSubscription.getState() == Entitlement.EntitlementState.ACTIVE) {
                        VvmLog.debug("subscribeToPlanAsync already subscribed to existingSubscription " + existingSubscription);

                        DOPSubscriptionInfo dopSubscriptionInfo = getDopSubscriptionInfo(existingSubscription);

                        VVMSubscription vvmSubscription = toVvmSubscription(existingSubscription, dopSubscriptionInfo);

                        callback.onSubscribeResult(true, vvmSubscription);

                    } else {
                        // Otherwise create a new subscription
                        VVMSubscription vvmSubscription = subscribeToPlan(planName, accountId);

                        if (vvmSubscription != null) {
                            // A non-zero billing error code marks an error object built in
                            // subscribeToPlan's catch. The object is still passed to the callback,
                            // so the caller can read its message.
                            if (vvmSubscription.getBillingErrorCode() != 0) {
                                FirebaseEvents.logBillingSubscribeFailed(planName, vvmSubscription.getBillingErrorCode());
                                VvmLog.error("subscribeToPlanAsync subscribe request failed: %s", vvmSubscription);
                                callback.onSubscribeResult(false, vvmSubscription);
                            } else {
                                FirebaseEvents.logBillingSubscribe(planName);
                                VvmLog.debug("subscribeToPlanAsync subscribe request succeeded %s", vvmSubscription);
                                callback.onSubscribeResult(true, vvmSubscription);
                            }
                        } else {
                            VvmLog.error("subscribeToPlanAsync returned null");
                            FirebaseEvents.logBillingSubscribeFailed(planName, -2);
                            callback.onSubscribeResult(false, null);
                        }
                    }
                } else {
                    VvmLog.error("ensureAccountExistsAsync failed");
                    FirebaseEvents.logBillingSubscribeFailed(planName, -3);
                    callback.onSubscribeResult(false, null);
                }
            }
        });
    }

    /**
     * Returns a mapped subscription on success. Plugin aborts and other HTTP failures produce a
     * VVMSubscription carrying an error code. The result is null when the server returned no
     * subscription, or when the exception has neither a billing error nor a response.
     */
    private VVMSubscription subscribeToPlan(String planName, UUID accountId) {
        RequestOptions requestOptions = createRequestOptions();

        try {
            VvmLog.debug("subscribeToPlan accountId %s subscribing to %s using billing mdn %s", accountId, planName, getBillingMdn());

            Subscription subscriptionJson = new Subscription();
            subscriptionJson.setAccountId(accountId);
            subscriptionJson.setPlanName(planName);

            // Both date arguments are today's date; the request body carries only the account id
            // and the plan name.
            Subscription createdSubscription = createSubscriptionApi().createSubscription(subscriptionJson, org.joda.time.LocalDate.now(), org.joda.time.LocalDate.now(), null, null, false, false, 30L, null, requestOptions);

            if (createdSubscription != null) {
                FirebaseEvents.logBillingSubscribe(planName);

                VvmLog.debug("subscribeToPlanAsync subscribed to " + createdSubscription);

                DOPSubscriptionInfo dopSubscriptionInfo = getDopSubscriptionInfo(createdSubscription);

                VVMSubscription vvmSubscription = toVvmSubscription(createdSubscription, dopSubscriptionInfo);
                return vvmSubscription;
            } else {
                VvmLog.error("subscribeToPlanAsync createSubscription returned null");
            }

        } catch (KillBillClientException e) {
            logKillBillError("subscribeToPlan", e);
            e.printStackTrace();

            BillingException billingException = e.getBillingException();
            // Only a plugin-aborted error gets a DOP code parsed from its message. For example, a
            // message ending in ' 402 - Declined' after the prefix yields 402.
            if (billingException != null && billingException.getCode().intValue() == ErrorCode.ENT_PLUGIN_API_ABORTED.getCode()) {
                VvmLog.error("subscribeToPlan: Got BillingException: %s", billingException.getMessage());

                VVMSubscription vvmSubscription = new VVMSubscription();
                vvmSubscription.setBillingErrorCode(parseDopBillingErrorCode(billingException));
                vvmSubscription.setBillingErrorMessage(billingException.getMessage());
                return vvmSubscription;
            } else {
                // Any other client error with an HTTP response reports its status code and body,
                // for example 500 with the server's error text.
                Response response = e.getResponse();
                if (response != null) {
                    VvmLog.error("subscribeToPlan: BillingException is null. setting BillingErrorCode to %d", response.getStatusCode());
                    VVMSubscription vvmSubscription = new VVMSubscription();
                    vvmSubscription.setBillingErrorCode(response.getStatusCode());
                    vvmSubscription.setBillingErrorMessage(response.getResponseBody());
                    return vvmSubscription;
                } else {
                    VvmLog.error("subscribeToPlan: BillingException is null. response is null");
                    return null;
                }
            }

        }

        return null;
    }

    /**
     * Returns -1 when the message is 32 characters or shorter, when it has no '-' after the
     * prefix, or when the text before the first '-' is not an integer.
     */
    private int parseDopBillingErrorCode(BillingException e) {
        int errorCode = -1;

        String message = e.getMessage();
        // The code follows the 32 character "Entitlement plugin aborted call:" prefix
        if (!TextUtils.isEmpty(message) && message.length() > 32) {
            String[] codeAndReturnMessage = message.substring(32).split("-"); // looks for 1st '-' character

            // Example: 'Entitlement plugin aborted call: 402 - Declined' leaves ' 402 - Declined'
            // after the prefix, which splits into ' 402 ' and ' Declined'. A message whose only
            // text after the code is a trailing '-' splits into a single element, because trailing
            // empty strings are dropped, so it is rejected here.
            if (codeAndReturnMessage.length > 1) {
                String code = codeAndReturnMessage[0];
                try {
                    // trim is needed because the spaces around the code would make parseInt throw.
                    errorCode = Integer.parseInt(code.trim());
                } catch (NumberFormatException ex) {
                    VvmLog.error("parseDOPBillingErrorCode exception parsing number from %s", message);
                    errorCode = -1;
                }
            } else {
                VvmLog.error("parseDOPBillingErrorCode error splitting on '-' from %s", message);
            }

        } else {
            VvmLog.error("parseDOPBillingErrorCode unable to parse message %s", message);
        }
        return errorCode;
    }

    /**
     * Cancels the given subscription and reports the resulting state. Failure events carry -3 when
     * no account exists, -2 for a null result, or the non-zero billing error code. Each event
     * reads the plan name from the passed subscription.
     */
    public void unsubscribeFromPlanAsync(final VVMSubscription subscription, final UnsubscribeCallback callback) {
        ensureAccountExistsAsync(new AccountCallback() {
            @Override
            public void onAccountReady(boolean success, UUID accountId) {
                if (success) {
                    VVMSubscription vvmSubscription = unsubscribeFromPlan(subscription, accountId);

                    if (vvmSubscription != null) {
                        if (vvmSubscription.getBillingErrorCode() != 0) {
                            VvmLog.error("unsubscribeFromPlanAsync unsubscribed subscription " + vvmSubscription);
                            FirebaseEvents.logBillingUnsubscribeFailed(subscription.getPlanName(), vvmSubscription.getBillingErrorCode());
                            callback.onUnsubscribeResult(false, vvmSubscription);
                        } else {
                            VvmLog.debug("unsubscribeFromPlanAsync unsubscribed subscription " + vvmSubscription);
                            FirebaseEvents.logBillingUnsubscribe(subscription.getPlanName());
                            callback.onUnsubscribeResult(true, vvmSubscription);
                        }
                    } else {
                        VvmLog.error("unsubscribeFromPlanAsync returned null");
                        FirebaseEvents.logBillingUnsubscribeFailed(subscription.getPlanName(), -2);
                        callback.onUnsubscribeResult(false, null);
                    }
                } else {
                    VvmLog.error("ensureAccountExistsAsync failed");
                    FirebaseEvents.logBillingUnsubscribeFailed(subscription.getPlanName(), -3);
                    callback.onUnsubscribeResult(false, null);

                }
            }
        });
    }

    /**
     * Returns the server's refreshed view after the cancel. When the subscription is no longer
     * found, or the server reports a state that cannot be cancelled, it returns the passed
     * subscription marked CANCELLED. The passed object is modified in those cases and in the
     * plugin-abort case, so the caller's copy changes too.
     */
    private VVMSubscription unsubscribeFromPlan(VVMSubscription subscription, UUID accountId) {
        RequestOptions requestOptions = createRequestOptions();

        try {
            UUID subscriptionId = subscription.getSubscriptionId();
            VvmLog.debug("unsubscribeFromPlan accountId %s subscriptionId %s using billing mdn %s",
                    accountId,
                    subscriptionId,
                    getBillingMdn());

            Boolean useRequestedDate = false;
            org.joda.time.LocalDate requestedCancelLocalDate = org.joda.time.LocalDate.now().plusDays(31); // cancel date 31 days ahead
            Boolean billingImmediate = true;
            Long timeoutSec = 30L; // our timeout is 30 seconds

            VvmLog.debug("unsubscribeFromPlan: accountId %s subscriptionId %s plan name %s requestedCancelDate %s", accountId, subscriptionId, subscription.getPlanName(), requestedCancelLocalDate);
            // Arguments are passed by position with the values set above; the remaining nulls
            // leave those optional arguments unset.
            createSubscriptionApi().cancelSubscriptionPlan(subscriptionId, requestedCancelLocalDate, useRequestedDate, timeoutSec, null, null, billingImmediate, null, requestOptions);

            // Re-reads the last bundle, so the returned state comes from the server after the
            // cancel instead of being assumed.
            Subscription unsubscribedSubscription = getV2tSubscription(accountId);

            if (unsubscribedSubscription != null) {
                VvmLog.debug("getV2TSubscriptionAsync found v2t subscription: " + unsubscribedSubscription);

                DOPSubscriptionInfo dopSubscriptionInfo = getDopSubscriptionInfo(unsubscribedSubscription);
                return toVvmSubscription(unsubscribedSubscription, dopSubscriptionInfo);
            } else {
                VvmLog.debug("getV2TSubscriptionAsync returned null");
                subscription.setState(SubscriptionState.CANCELLED);
                return subscription;
            }

        } catch (KillBillClientException e) {
            logKillBillError("unsubscribeFromPlan", e);
            e.printStackTrace();

            BillingException billingException = e.getBillingException();
            if (billingException != null) {
                Integer billingExceptionCode = billingException.getCode();
                if (billingExceptionCode != null) {
                    // SUB_CANCEL_BAD_STATE is treated as already cancelled. Repeating an
                    // unsubscribe then returns the subscription with state CANCELLED and its
                    // billing error code unchanged.
                    if (billingExceptionCode == ErrorCode.SUB_CANCEL_BAD_STATE.getCode()) {
                        VvmLog.error("unsubscribeFromPlan: Setting subscription state CANCELED. Got BillingException indicating already unsubscribed. %s",
                                billingException.getMessage());
                        subscription.setState(SubscriptionState.CANCELLED);
                        return subscription;
                    } else if (billingExceptionCode == ErrorCode.ENT_PLUGIN_API_ABORTED.getCode()) {
                        VvmLog.error("unsubscribeFromPlan: Got BillingException: %s", billingException.getMessage());
                        subscription.setBillingErrorCode(parseDopBillingErrorCode(billingException));
                        subscription.setBillingErrorMessage(billingException.getMessage());
                        return subscription;
                    }
                } else {
                    // A billing exception with a null code, or with a code other than the two
                    // handled above, falls through to the final null return.
                    VvmLog.error("unsubscribeFromPlan: Got BillingException with null code: %s", billingException.getMessage());
                }
            } else {
                Response response = e.getResponse();
                if (response != null) {
                    VvmLog.error("unsubscribeFromPlan: BillingException is null. setting BillingErrorCode to %d", response.getStatusCode());
                    // Unlike the subscribe path, only the status code is set here, not the
                    // response body.
                    VVMSubscription vvmSubscription = new VVMSubscription();
                    vvmSubscription.setBillingErrorCode(response.getStatusCode());
                    return vvmSubscription;
                } else {
                    VvmLog.error("unsubscribeFromPlan: BillingException is null. response is null KillBillClientException " + e);
                    return null;
                }
            }

        }

        return null;
    }

    /**
     * Maps the five known entitlement states one to one; any other state becomes BLOCKED and is
     * logged with its name and ordinal.
     */
    private VVMSubscription toVvmSubscription(Subscription subscription, DOPSubscriptionInfo dopSubscriptionInfo) {
        SubscriptionState vvmSubscriptionState;
        switch (subscription.getState()) {
            case PENDING:
                vvmSubscriptionState = SubscriptionState.PENDING;
                break;
            case ACTIVE:
                vvmSubscriptionState = SubscriptionState.ACTIVE;
                break;
            case BLOCKED:
                vvmSubscriptionState = SubscriptionState.BLOCKED;
                break;
            case CANCELLED:
                vvmSubscriptionState = SubscriptionState.CANCELLED;
                break;
            case EXPIRED:
                vvmSubscriptionState = SubscriptionState.EXPIRED;
                break;
            default:
                vvmSubscriptionState = SubscriptionState.BLOCKED;
                VvmLog.error("SubscriptionToVVMSubscription Unhandled Entitlement.EntitlementState %s %d", subscription.getState().name(), subscription.getState().ordinal());
                break;
        }

        // Price details come from the value cached in PreferenceStore, not from a fresh catalog
        // read.
        V2TProductInfo v2tProductInfo = PreferenceStore.getV2tProductInfo();
        // Fields are copied straight from the server subscription. The DOP state is an empty
        // string when no DOP info was found.
        VVMSubscription vvmSubscription = new VVMSubscription().setAccountId(subscription.getAccountId()).
                setBundleId(subscription.getBundleId()).
                setBundleExternalKey(subscription.getBundleExternalKey()).
                setSubscriptionId(subscription.getSubscriptionId()).
                setExternalKey(subscription.getExternalKey()).
                setStartDate(subscription.getStartDate() != null ? subscription.getStartDate() : null).
                setProductName(subscription.getProductName()).
                setPriceList(subscription.getPriceList()).
                setPlanName(subscription.getPlanName()).
                setState(vvmSubscriptionState).
                setDopState(dopSubscriptionInfo != null ? dopSubscriptionInfo.state : "").
                setBillingStartDate(subscription.getBillingStartDate() != null ? subscription.getBillingStartDate() : null).
                setBillingEndDate(subscription.getBillingEndDate() != null ? subscription.getBillingEndDate() : null).
                setCanceledDate(subscription.getCancelledDate() != null ? subscription.getCancelledDate() : null).
                setBillCycleDay(subscription.getBillCycleDayLocal()).
                setV2TProductInfo(v2tProductInfo);
        VvmLog.debug("SubscriptionToVVMSubscription vvmSubscription %s", vvmSubscription);

        return vvmSubscription;
    }

    /**
     * success true comes with a non-null result, and false always comes with null.
     */
    public interface ProductInfoCallback {
        void onProductInfoResult(boolean success, V2TProductInfo result);
    }

    /**
     * success true comes with a non-null subscription, and false always comes with null.
     */
    public interface SubscriptionCallback {
        void onSubscriptionResult(boolean success, VVMSubscription subscription);
    }

    /**
     * false may still carry a subscription holding a billing error code, or null when there is no
     * result at all.
     */
    public interface UnsubscribeCallback {
        void onUnsubscribeResult(boolean success, VVMSubscription vvmSubscription);
    }

    /**
     * false may still carry a subscription with a non-zero billing error code, or null when
     * nothing came back.
     */
    public interface SubscribeCallback {
        void onSubscribeResult(boolean success, VVMSubscription subscription);
    }

    /**
     * Used only by updateFreeTrialInfoAsync, where false covers both a missing account and a
     * failed update.
     */
    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * result is an empty string on the paths that processed the fields and holds error text
     * otherwise. Individual info arguments can be null even when others are set.
     */
    public interface SyncCallback {
        void onSyncComplete(boolean success, FreeTrialInfo freeTrialInfo, ClientInfo clientInfo, DeviceInfo deviceInfo,
                            SIMInfo simInfo, ALUProvisioningInfo aluProvisioningInfo, String result);
    }

    /**
     * success true is passed only with a non-null account id; every false call passes null.
     */
    public interface AccountCallback {
        void onAccountReady(boolean success, UUID accountId);
    }

    /**
     * Every public callback-based operation in this class does its work inside this callback. The
     * network calls and the caller's callback therefore run on whichever thread
     * ThreadUtils.runAsyncIfOnMainThread uses.
     */
    public void ensureAccountExistsAsync(final AccountCallback callback) {
        // Makes sure we have an account id before doing anything else
        ThreadUtils.runAsyncIfOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Keep the CPU awake while the account is being resolved
                PowerManager powerManager = (PowerManager) AppApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                // Here this is the anonymous Runnable, so each call gets its own tag.
                String wakeLockTag = AppInfoUtils.getAppPackageName() + "/" + this;
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                if (wakeLock != null) {
                    VvmLog.debug("ensureAccountExistsAsync: acquiring wakelock '%s'", wakeLockTag);
                    // The 120-second timeout releases the lock on its own. The caller's callback
                    // runs while the lock is held, so the time a callback takes counts against
                    // that limit.
                    wakeLock.acquire(120 * 1000L /*120 seconds*/);
                }

                try {
                    BillingCredentials billingCredentials = RemoteConfigHelper.getBillingCredentials();

                    // The checks run before any network work; the first one that fails sends false
                    // with a null id and skips getOrCreateKbAccount.
                    if (billingCredentials == null) {
                        VvmLog.debug("ensureAccountExistsAsync: remote billing credentials not fetched yet");
                        callback.onAccountReady(false, null);
                    } else if (!RemoteConfigHelper.isRolloutEligible()) {
                        VvmLog.warn("ensureAccountExistsAsync: remote billing not enabled");
                        callback.onAccountReady(false, null);
                    } else if (PreferenceStore.getSubscriberInfo().isSubscriberStatusInactive()) {
                        VvmLog.warn("ensureAccountExistsAsync: SubscriberStatus " + PreferenceStore.getSubscriberInfo().getSubscriberStatus());
                        callback.onAccountReady(false, null);
                    } else if (TextUtils.isEmpty(getBillingMsisdn())) {
                        VvmLog.warn("ensureAccountExistsAsync: billing msisdn is empty. MDN '%s'", PhoneNumberNormalizer.getMdn());
                        callback.onAccountReady(false, null);
                    } else {
                        UUID accountId = getOrCreateKbAccount(); // kbAccountId

                        if (accountId == null) {
                            VvmLog.error("ensureAccountExistsAsync failed to get account id");
                            callback.onAccountReady(false, null);
                        } else {
                            VvmLog.debug("ensureAccountExistsAsync accountID %s using externalID %s ",
                                    accountId,
                                    PreferenceStore.getKillbillExternalKey());

                            callback.onAccountReady(true, accountId);
                        }
                    }
                } catch (Exception e) {
                    VvmLog.error("ensureAccountExistsAsync: Exception: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // isHeld prevents calling release after the 120-second timeout has already
                    // released the lock, which would make release throw.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        VvmLog.debug("ensureAccountExistsAsync: releasing wakelock '%s'", wakeLockTag);
                        wakeLock.release();
                    }
                }
            }
        });
    }
}
