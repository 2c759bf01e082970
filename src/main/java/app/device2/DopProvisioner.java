/*
 * Checks the subscriber with a remote service and records the result in preferences, config,
 * analytics, provisioning steps and UI events. refreshDopStatus is the public entry point and runs
 * validateSubscriber. validateSubscriber limits requests to one per 30 seconds, needs a non-empty
 * MDN, and then builds a simulated SubscriberInfo from config or asks DopClient for one. The
 * finally block reports either the error list or the result. On success, checkIccid decides
 * whether the SIM matches the subscriber, and that decides whether the device is marked active.
 * needsActivation is a separate static check built on SubscriberPrefs and a config override.
 */
package app.device2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import device.TelecomIdentifierLoader;

import app.config4.ConfigManager;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.dish.SubscriberInfo.CarrierStatus;
import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import app.smf.SubscriberPrefs;
import app.remoteconfig.RemoteConfigHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import com.lanrerex.billing.SM_SMFErrorWrapper.ErrorList;
import com.lanrerex.billing.SM_SMFErrorWrapper.SmfError;
import com.lanrerex.billing.SM_SMFErrorWrapper.SmfMethod;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.utils.ProvisioningStepTracker;
import com.dallenia.utils.ProvisioningStepTracker.ProvisioningStep;
import dop.DopClient;
import dop.DopException;
import metrics.VvmAnalytics;
import mms.VoicemailService;

public class DopProvisioner {

	private Context context;
	private static DopProvisioner instance;

	private DopProvisioner(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The instance is created on the first call; later calls ignore ctx, so the first Context
	 * passed is the one used for all SIM and identifier lookups.
	 */
	public static DopProvisioner getInstance(Context ctx) {
		if (instance == null) {
			instance = new DopProvisioner(ctx);
		}
		return instance;
	}

	/**
	 * Returns true only when the override is off and SubscriberPrefs does not report the device as
	 * both active and subscribed.
	 */
	public static boolean needsActivation(Context ctx) {
		return !isActivationOverridden() && !SubscriberPrefs.isDeviceActiveAndSubscribed(ctx);
	}

	private static boolean isActivationOverridden() {
		// The override holds only when config int 16384 is exactly 1; the default of 0 means the
		// stored activation status is used.
		if (ConfigManager.getInstance().getInt(16384, 0, 0) == 1) {
			DebugLog.logDebug(64, "SMF: Will ignore SMF Activation status as Config value is set to override.");
			return true;
		}
		return false;
	}

	private void validateSubscriber() {
		long currentTime = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext());
		// With a last request stored at 100000 ms, a call at 125000 returns early because 125000 <
		// 130000, while a call at 130000 proceeds; a stored value of 0 lets the first call
		// through.
		if (currentTime < prefs.getLong("last_validate_subscriber_request_time", 0) + 30000L) {
			DebugLog.logDebug(64, "DOP: Last validateSubscriber request made < %dms", 30000L);
			return;
		}
		// This check runs before the timestamp is saved, so an empty MDN does not start the
		// 30-second window.
		if (TextUtils.isEmpty(DopClient.getMdn())) {
			DebugLog.logDebug(64, "DOP: Cannot make validateSubscriber request MDN is empty");
			ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.VALIDATE_SUBSCRIBER, false, "Cannot make validateSubscriber request MDN is empty");
			return;
		}
		// The timestamp is committed before the request is made, so a request that fails still
		// counts toward the throttle.
		prefs.edit().putLong("last_validate_subscriber_request_time", currentTime).commit();

		boolean shouldSimulate;
		ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.VALIDATE_SUBSCRIBER, false, "Preparing to make validateSubscriber request");
		ErrorList errorList = null;
		SubscriberInfo subscriberInfo = null;
		try {
			// Whether config 21000 is present selects simulation; its int value is the
			// SubscriberStatus to simulate, and it falls back to UNKNOWN's value.
			shouldSimulate = ConfigManager.getInstance().hasValue(21000);
			DebugLog.logDebug(64, "DOP: Executing requestValidateSubscriber simulated=" + shouldSimulate);
			if (shouldSimulate) {
				SubscriberStatus simulatedSubscriberStatus = SubscriberStatus.valueOf(ConfigManager.getInstance().getInt(
						21000, 0,
						SubscriberStatus.SUBSCRIBER_STATUS_UNKNOWN.getValue()));
				// Only a simulated ACTIVE status gets a full SubscriberInfo. The same "SM_" +
				// MCC/MNC + GID1 + MDN string fills two identifier fields, and the instance id
				// comes from config 20746 or falls back to TelecomIdentifierLoader.
				if (simulatedSubscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE) {
					DebugLog.logDebug(64, "DOP: Simulating validateSubscriber SubscriberStatus of " + simulatedSubscriberStatus.getName());
					String sim_gid = "SM_" + CM_App.getMccMnc(context) + CM_App.getSimGid1(context) + CM_App.getDeviceMdn();
					String instanceId = ConfigManager.getInstance().getStringOr(20746, 0, TelecomIdentifierLoader.getInstanceId(context));
					subscriberInfo = new SubscriberInfo(CarrierStatus.CARRIER_STATUS_ACTIVE,
							simulatedSubscriberStatus, sim_gid, sim_gid,
							CM_App.getDeviceMdn(), instanceId, "Simulated-brand",
							CM_App.getMccMnc(context), CM_App.getSimGid1(context), java.time.Instant.now());
				} else {
					// Any other simulated status carries only an UNKNOWN carrier status and that
					// subscriber status.
					subscriberInfo = new SubscriberInfo(CarrierStatus.CARRIER_STATUS_UNKNOWN, simulatedSubscriberStatus);
				}
				ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.VALIDATE_SUBSCRIBER, true,
						String.format("Response simulated with SubscriberStatus %s", simulatedSubscriberStatus));
			} else {
				ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.VALIDATE_SUBSCRIBER, false, "Making validateSubscriber request");
				subscriberInfo = DopClient.requestValidateSubscriber();
			}
		} catch (DopException smfE) {
			// DopException supplies its own error list; any other exception below is wrapped as a
			// single SmfError with code 0 and the exception's message.
			errorList = smfE.getErrors();
		} catch (Exception e) {
			DebugLog.logDebug(64, "DOP: Exception while getting SubscriberInfo: " + e.getMessage());
			errorList = new ErrorList(new SmfError(0, e.getMessage()));
		} finally {
			// The outcome is reported even when the request ends with an Error, which is rethrown afterwards
			boolean mdnMigrated = PreferenceStore.getIccidAndMccmncMigrationTime() > 0;
			// A non-null errorList means failure and sends UI event 164 with the wrapped errors;
			// otherwise event 165 is sent, even when subscriberInfo turns out to be null.
			if (errorList != null) {
				ProvisioningStepTracker.getInstance().onSubscriberValidated(false, false, mdnMigrated, false, null, String.format("Error: %s", errorList));
				VoicemailService.getInstance().sendUiEventWithData(
						164, 0L, 0L,
						new SM_SMFErrorWrapper(SmfMethod.GET_DOP_STATUS, errorList), true);
			} else {
				VoicemailService.getInstance().sendUiEventWithData(165, 0L, 0L, SmfMethod.GET_DOP_STATUS, true);

				if (subscriberInfo != null) {
					DebugLog.logDebug(64, "DOP: Able to obtain SubscriberInfo object");
					VvmAnalytics.logEvent("VVM_DOP_VALIDATE_SUBSCRIBER_SUCCESS");
					SubscriberStatus subscriberStatus = subscriberInfo.getSubscriberStatus();
					String customerId = subscriberInfo.getCustomerId();
					String subscriptionId = subscriberInfo.getSubscriptionId();
					DebugLog.logDebug(64, "DOP: CarrierStatus is: '%s'", subscriberInfo.getCarrierStatus().getName());
					DebugLog.logDebug(64, "DOP: Subscriber ICCID is: '%s'", subscriberInfo.getIccid());
					DebugLog.logDebug(64, "DOP: SubscriberStatus is: '%s'", subscriberStatus);
					DebugLog.logDebug(64, "DOP: CustomerId is:'%s'", customerId);
					DebugLog.logDebug(64, "DOP: SubscriptionId is: '%s'", subscriptionId);
					boolean iccidCheck = checkIccid(subscriberInfo);
					// VvmOverrideProperties can replace the real ICCID check result.
					iccidCheck = VvmOverrideProperties.getSimulatedIccidCheckResult(iccidCheck);
					if (!iccidCheck) {
						boolean postIccidMismatchAndDopRetries = RemoteConfigHelper.isVersionSupported();
						// On a mismatch, a suffix is added to the subscription id. For example,
						// "sub123" with retry count 2 becomes "sub123_DOPRETRIES2" when
						// isVersionSupported is true, and "sub123_ICCIDMISMATCH" otherwise; the
						// result is then capped at 50 characters.
						subscriptionId = subscriptionId + (postIccidMismatchAndDopRetries ? "_DOPRETRIES" + PreferenceStore.getPostIccidAndMccmncChangeDopRetryCount() : "_ICCIDMISMATCH");
						if (subscriptionId.length() > 50) {
							DebugLog.logDebug(64, "DOP: Truncating subscriptionId to 50 chars. '%s'", subscriptionId);
							subscriptionId = subscriptionId.substring(0, 50);
						}
					}
					// SUSPENDED counts as subscribed just like ACTIVE.
					boolean subscribed = subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE || subscriberStatus == SubscriberStatus.SUBSCRIBER_STATUS_SUSPENDED;
					// The device is marked active when the ICCIDs match or a migration time has
					// been recorded, even if the ICCIDs differ.
					SubscriberPrefs.setDeviceActive(context, iccidCheck || mdnMigrated);
					// Validation is reported as passed when the ICCIDs match or isVersionSupported
					// is true, but the migration time and retry count are cleared only on an
					// actual match.
					if (iccidCheck || RemoteConfigHelper.isVersionSupported()) {
						DebugLog.logDebug(64, "DOP: iccidNotInvalid %s, inNetworkMigratedICCIDState %s, retry_attempt %d. Clearing iccid_and_mccmnc_change_time and post_iccid_and_mccmnc_change_dop_retry_count",
								iccidCheck, mdnMigrated, PreferenceStore.getPostIccidAndMccmncChangeDopRetryCount());
						if (RemoteConfigHelper.isVersionSupported()) {
							VvmAnalytics.logMaxDopRetryAfterIccidMismatch();
						}
						if (iccidCheck) {
							PreferenceStore.clearIccidAndMccmncMigrationTime();
							PreferenceStore.clearPostIccidAndMccmncChangeDopRetryCount();
						}
						ProvisioningStepTracker.getInstance().onSubscriberValidated(true, iccidCheck, mdnMigrated, subscribed, subscriberInfo, "");
					} else {
						ProvisioningStepTracker.getInstance().onSubscriberValidated(false, iccidCheck, mdnMigrated, subscribed, subscriberInfo, "");
					}
					// This stores the subscription id, which may now carry the mismatch suffix.
					SubscriberPrefs.updateSubscriber(context, subscriberStatus, customerId, subscriptionId);
					// For a subscriber that is not subscribed, the status value is saved in config
					// 12812 and config 12801 is removed.
					if (!subscribed) {
						DebugLog.logDebug(64, "DOP: Clearing provisioning state");
						ConfigManager.getInstance().putInt(12812, 0, subscriberStatus.getValue(), true);
						ConfigManager.getInstance().removeInt(12801, 0);
					}
				} else {
					DebugLog.logDebug(64, "DOP: Failed to obtain SubscriberInfo object");
					ProvisioningStepTracker.getInstance().onSubscriberValidated(false, false, mdnMigrated, false, null, "Failed to obtain SubscriberInfo object");
				}
			}
		}
	}

	/**
	 * Returns false only when the phone state can be read, neither DOP override is active, both
	 * ICCIDs are non-empty and they differ ignoring case. Every other path returns true, and each
	 * path sets its own analytics provision status.
	 */
	private boolean checkIccid(SubscriberInfo subscriber) {
		String subscriberIccid;
		DebugLog.logDebug(64, "checkICCID");
		boolean iccidCheck;
		if (CM_App.canReadPhoneState(context)) {
			boolean migrated;
			String mdn = PhoneNumberNormalizer.getMdn();
			// The check is skipped when a DOP base URL override is set, or when the MSISDN
			// override is a different number from the device MDN.
			if (!TextUtils.isEmpty(VvmOverrideProperties.getDopBaseUrl("")) ||
					!PhoneNumberHelper.getInstance().isSameNumber(VvmOverrideProperties.getDopMsisdn(mdn), mdn)) {
				DebugLog.logDebug(64, "checkICCID: DOP URL or MSISDN are overridden, not checking ICCID, assuming SIM is valid");
				VvmAnalytics.setProvisionStatus("ProvisioningOverriddenICCID");
				return true;
			}
			String simIccid = TelecomIdentifierLoader.getInstanceId(context);
			if (TextUtils.isEmpty(simIccid) || TextUtils.isEmpty(subscriber.getIccid())) {
				DebugLog.logDebug(64, "checkICCID: Unable to read device ICCID or Subscriber ICCID, assuming SIM is valid");
				VvmAnalytics.setProvisionStatus("ProvisioningErrorICCIDEmpty");
				return true;
			} else {
				subscriberIccid = subscriber.getIccid();
				iccidCheck = simIccid.equalsIgnoreCase(subscriberIccid);
				if (iccidCheck) {
					DebugLog.logDebug(64, "checkICCID: SIM is valid ICCIDs not a mismatch, SIM ICCID %s DOP ICCID %s", simIccid, subscriberIccid);
					VvmAnalytics.setProvisionStatus("ProvisioningICCIDMatch");
				} else {
					DebugLog.logError(64, "checkICCID: SIM is not valid, ICCID mismatch, SIM ICCID %s DOP ICCID %s", simIccid, subscriberIccid);
					// A recorded migration time turns the analytics value into
					// "ProvisioningICCIDMismatchMigrated".
					if (PreferenceStore.getIccidAndMccmncMigrationTime() > 0) {
						migrated = true;
					} else {
						migrated = false;
					}
					String analyticsProvisionStatusValue = "ProvisioningICCIDMismatch";
					if (migrated) {
						analyticsProvisionStatusValue = analyticsProvisionStatusValue + "Migrated";
					}
					VvmAnalytics.setProvisionStatus(analyticsProvisionStatusValue);
				}
				return iccidCheck;
			}
		}
		DebugLog.logDebug(64, "checkICCID: Unable to read device identifiers, assuming SIM is valid");
		VvmAnalytics.setProvisionStatus("ProvisioningUnableToReadICCID");
		return true;
	}


	/**
	 * All throttling and MDN checks are done inside validateSubscriber, so repeated calls within
	 * 30 seconds do nothing.
	 */
	public void refreshDopStatus() {
		validateSubscriber();
	}
}
