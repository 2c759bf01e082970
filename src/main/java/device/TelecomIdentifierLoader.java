/*
 * Gathers the device's MDN, a prefixed SIM-based identifier and an NAI into the shared
 * DeviceIdentifiers instance, then reports the outcome as a VoicemailService UI event and through
 * the registered callback. start runs the whole load synchronously on the calling thread, so
 * setListener must be called first for a callback to receive the result. A failure while reading
 * sends event 164 with error code 2000 and calls onError. Otherwise event 165 is sent, followed by
 * onSuccess for a valid MDN, or by event 164 and onCancel for an invalid one.
 */
package device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.http.ContactValidator;
import app.logging.DebugLog;
import app.smf.SubscriberPrefs;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.billing.SM_SMFErrorWrapper;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.utils.ProvisioningStepTracker;
import mms.VoicemailService;

public class TelecomIdentifierLoader {

    private TelecomIdentifierCallback listener;

    /**
     * When a listener is set, each start call reaches exactly one of these three methods.
     */
    public interface TelecomIdentifierCallback {
        void onSuccess(DeviceIdentifiers deviceIdentifiers);
        void onError(SM_SMFErrorWrapper.ErrorList errorList);
        void onCancel();
    }

    /**
     * This MDN check decides between onSuccess and onCancel; a failing check is not reported as an
     * error.
     */
    private boolean isValidMdn(DeviceIdentifiers deviceIdentifiers) {
        return (ContactValidator.isContactAddress(deviceIdentifiers.getMdn()));
    }

    private void loadIdentifiers() {
        DebugLog.logDebug(3, "SMF: creating device parameters");

        boolean sendAnalytics = true;
        SM_SMFErrorWrapper.ErrorList errorList = null;
        Context context = VnoteManager.getAppContext();

        // -------------------------------------------- load identifiers
        DeviceIdentifiers deviceIdentifiers = DeviceIdentifiers.getInstance();
        ProvisioningStepTracker.getInstance().reportMissingPermissions();
        ProvisioningStepTracker.getInstance().checkSupportedCarrier();

        try {
            String mdn = CM_App.getDeviceMdn();
            deviceIdentifiers.setMdn(mdn);
            String meidEsnMsi;
            String instanceId;
            // With phone-state access the identifier comes from the current SIM ICCID; without it,
            // from the app's instance id. Both pass through getOverrideSimIccid.
            if (CM_App.canReadPhoneState(context)) {
                DebugLog.logDebug(3, "SMF: Able to read device identifiers, using ICCIC for MEID, ESN and MSI");
                meidEsnMsi = getInstanceId(context);
            }
            else {
                DebugLog.logDebug(3, "SMF: Not able to read device identifiers, using InstanceID for MEID, ESN and MSI");
                instanceId = VnoteManager.getOrCreateInstanceId();
                meidEsnMsi = VvmOverrideProperties.getOverrideSimIccid(instanceId);
            }

            // A non-empty id gets "P_" when the app is preloaded and "B_" otherwise. The cut to 32
            // characters comes after this, so the prefix is kept and a 40-character raw id keeps
            // only its first 30 characters.
            if ( ! TextUtils.isEmpty(meidEsnMsi) ) {
                if ( VnoteManager.isThisAppPreloaded() ) {
                    meidEsnMsi = "P_" + meidEsnMsi;
                }
                else {
                    meidEsnMsi = "B_" + meidEsnMsi;
                }
            }
            if (!TextUtils.isEmpty(meidEsnMsi) && meidEsnMsi.length() > 32)
            {
                meidEsnMsi = meidEsnMsi.substring(0, 32);
            }
            // One value serves as MEID, ESN and MSID.
            deviceIdentifiers.setMeid(meidEsnMsi);
            deviceIdentifiers.setEsn(meidEsnMsi);
            deviceIdentifiers.setMsid(meidEsnMsi);


            String customerId = SubscriberPrefs.getCustomerId(context);
            // With no customer id the NAI is left untouched, so the shared instance keeps whatever
            // NAI it held before, which is null if it was never set.
            if (!TextUtils.isEmpty(customerId)) {
                deviceIdentifiers.setNai(CM_App.buildVvmAddress(context, customerId));
            } else {
                DebugLog.logWarn(3, "SMF: nai prefix empty");
            }

            DebugLog.logDebug(3, "SMF: Raw value: MDN = " + deviceIdentifiers.getMdn());
            DebugLog.logDebug(3, "SMF: Raw value: MEID = " + deviceIdentifiers.getMeid());
            DebugLog.logDebug(3, "SMF: Raw value: ESN = " + deviceIdentifiers.getEsn());
            DebugLog.logDebug(3, "SMF: Raw value: MSID = " + deviceIdentifiers.getMsid());
            DebugLog.logDebug(3, "SMF: Raw value: NAI = " + deviceIdentifiers.getNai());
            DebugLog.logDebug(3, "SMF: Raw value: IMEI = " + getImei(context));
        } catch (Exception ex) {
            DebugLog.logError(3, "SMF GET_TELECOM_IDENTIFIERS error: " + ex.getMessage());
            // Any exception above becomes error 2000, carrying the exception message.
            errorList = new SM_SMFErrorWrapper.ErrorList(
                    new SM_SMFErrorWrapper.SmfError(2000,
                            "Exception getting " + ex.getMessage()));
            VoicemailService.getInstance().sendUiEventWithData(164,
                            0, 0,
                    new SM_SMFErrorWrapper(SM_SMFErrorWrapper.SmfMethod.GET_TELECOM_IDENTIFIERS, errorList),
                            sendAnalytics);
            if (listener != null) {
                listener.onError(errorList);
            }
            // The finally block still runs after this return, and the non-null errorList makes it
            // skip the success handling.
            return;
        } finally {
            // An error that was already reported above skips the result handling
            if (errorList == null) {
                // Event 165 is sent even when no listener is set.
                VoicemailService.getInstance().sendUiEventWithData(165,
                        0, 0, SM_SMFErrorWrapper.SmfMethod.GET_TELECOM_IDENTIFIERS, sendAnalytics);
                // Report the loaded identifiers to the listener
                if (listener != null) {
                    if (deviceIdentifiers != null) {
                        if (isValidMdn(deviceIdentifiers)) {
                            listener.onSuccess(deviceIdentifiers);
                        } else {
                            // An invalid MDN is reported as event 164 with no error list, then as
                            // a cancel.
                            VoicemailService.getInstance().sendUiEventWithData(164,
                                            0, 0,
                                    new SM_SMFErrorWrapper(SM_SMFErrorWrapper.SmfMethod.GET_TELECOM_IDENTIFIERS, null),
                                            sendAnalytics);
                            listener.onCancel();
                        }
                    } else {
                        listener.onError(errorList);
                    }
                }
            }
        }
    }


    /**
     * Reads the current ICCID and passes it through getOverrideSimIccid.
     */
    public static String getInstanceId(Context context) {
        return VvmOverrideProperties.getOverrideSimIccid(PhoneNumberNormalizer.getCurrentIccid());
    }


    public static String getImei(Context context) {
        // Any exception, such as a SecurityException without phone permission or a null
        // TelephonyManager, is logged and turned into an empty string.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            /* get current imei. */
            return tm.getImei();
        } catch (Exception ex) {
            DebugLog.logWarn(3, "SIM: getCurrentIMEI error: " + ex.getMessage());
            return "";
        }
    }


    public void start() {
        loadIdentifiers();
    }


    public void setListener(TelecomIdentifierCallback listener) {
        this.listener = listener;
    }
}
