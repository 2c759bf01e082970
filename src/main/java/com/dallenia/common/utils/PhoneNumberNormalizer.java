/*
 * Reads SIM, subscription and line-number data from Android's telephony services, normalises phone
 * numbers with libphonenumber, and starts calls or SMS through intents. The static helpers fetch a
 * TelephonyManager or SubscriptionManager from the application context on each call, several of
 * them preferring the default voice subscription and falling back to the device-wide manager.
 * Number parsing, matching and formatting go through one lazily created instance, which caches the
 * device country ISO and uses it as the default region. Permission checks guard most reads, which
 * then give an empty string or null instead of throwing. The logging and report methods combine
 * many of these readers into long debug dumps.
 */
package com.dallenia.common.utils;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;
import android.text.TextUtils;
import android.widget.Toast;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import app.permissions.PermissionUtils;
import app.remoteconfig.RemoteConfigHelper;
import configdata.SimInfo;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.dallenia.common.app.AppApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import networks.SupportedNetwork;

/*
 * SIM and telephony helpers. The singleton instance is in charge of
 * parsing MDN:s and formatting them into a desired format.
 */
public class PhoneNumberNormalizer {
    /**
     * Fixed list that isSupportedSim compares with the SIM MCC/MNC by exact, case-sensitive string
     * equality.
     */
    public static final String[] supportedMccMncs = {"310410", "311180"};
    /**
     * Created on first use by the synchronized getInstance and kept for the life of the process.
     */
    private static PhoneNumberNormalizer instance;
    /**
     * Cache filled by getDeviceCountryIso; while it is null, empty or "ZZ", each call reads the
     * telephony service again.
     */
    private String deviceCountryIso = null;
    private PhoneNumberUtil mNbLib = PhoneNumberUtil.getInstance();
    /**
     * Static, so every registration made through registerCallback shares one thread and callbacks
     * are delivered one at a time.
     */
    private static final Executor callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Builds a single log line for one subscription id. The slot index needs API 29 or later, and
     * the per-subscription fields appear only for a valid id that yields its own TelephonyManager.
     * Voicemail number and GID1 are added only with READ_PHONE_STATE, and the IMSI only with
     * carrier or privileged access. Every branch closes its own quote, so a failed read still
     * leaves a complete line.
     */
    private static String describeSubscription(TelephonyManager tm, int subId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SubscriptionId ").append(subId);
        // SubscriptionManager.getSlotIndex is a static method that exists only from API 29.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sb.append(", SlotIndex ").append(SubscriptionManager.getSlotIndex(subId));
        }
        // Negative ids, such as the -1 used when no default is set, skip straight to the "not
        // valid" text.
        if (isValidSubscriptionId(subId)) {
            TelephonyManager stm = tm.createForSubscriptionId(subId);
            if (stm != null) {
                sb.append(", Network Country Iso '").append(stm.getNetworkCountryIso()).append("'");
                if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    sb.append(", Voicemail number '").append(stm.getVoiceMailNumber()).append("'");
                }
                sb.append(", SIM Country Iso '").append(stm.getSimCountryIso()).append("'");
                sb.append(", SIM Operator name '").append(stm.getSimOperatorName()).append("'");
                sb.append(", Network Operator name '").append(stm.getNetworkOperatorName()).append("'");
                sb.append(", Network operator '").append(stm.getNetworkOperator()).append("'");
                sb.append(", SIM operator '").append(stm.getSimOperator()).append("'");
                sb.append(", Subscriber ID (IMSI) '");
                // Reading the IMSI needs privileged access; without it a placeholder text takes
                // its place inside the quotes.
                if (PermissionUtils.isCarrierOrPrivileged()) {
                    try {
                        sb.append(stm.getSubscriberId()).append("'");
                    } catch (Exception ex) {
                        VvmLog.error("getSimInfoFromSubID exception calling getSubscriberId: " + ex);
                        ex.printStackTrace();
                        sb.append("getSubscriberId exception: " + ex).append("'");
                    }
                } else {
                    sb.append("Cannot Read Device Identifiers'");
                }
                if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    sb.append(", GID1 '").append(stm.getGroupIdLevel1()).append("'");
                }
            } else {
                sb.append(" TelephonyManager null for subId ").append(subId).append("'");
            }
        } else {
            sb.append(" subid ").append(subId).append("not valid'");
        }
        return sb.toString();
    }
    /**
     * Tries the SIM serial only with carrier or privileged access. Both the denied path and any
     * exception from the platform call return an empty string.
     */
    public static String getSimSerialNumber() {
        if (PermissionUtils.isCarrierOrPrivileged()) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSimSerialNumber();
            } catch (Exception e) {
                VvmLog.error("SIM: getSimSerialNumber error: " + e.getMessage());
                return "";
            }
        }
        VvmLog.debug("SIM: getSimSerialNumber cannot read device identifiers: ");
        return "";
    }
    /**
     * Same pattern as getSimSerialNumber, but a missing privilege is logged at error level rather
     * than debug. A denied read or any exception returns an empty string.
     */
    public static String getSubscriberId() {
        if (PermissionUtils.isCarrierOrPrivileged()) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSubscriberId();
            } catch (Exception e) {
                VvmLog.error("SIM: getSubscriberId error: " + e.getMessage());
                return "";
            }
        }
        VvmLog.error("SIM: getSubscriberId cannot read device identifiers: ");
        return "";
    }
    /**
     * Appends ICCID, MDN and the platform's own text for one subscription, ending with a newline.
     * A null entry adds nothing. On API 33 and later the number comes from
     * SubscriptionManager.getPhoneNumber, because SubscriptionInfo.getNumber is deprecated there.
     */
    private static void appendSubscriptionInfo(StringBuilder sb, SubscriptionManager sm, SubscriptionInfo sInfo) {
        if (sInfo != null) {
            sb.append("ICCID '").append(sInfo.getIccId()).append("' ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sb.append("MDN '").append(sm.getPhoneNumber(sInfo.getSubscriptionId())).append("' ");
            } else {
                sb.append("MDN '").append(sInfo.getNumber()).append("' ");
            }
            sb.append(sInfo.toString()).append("\n");
        }
    }
    /**
     * Describes every UICC card in one quoted block. On API 33 and later each card's ports are
     * listed with their ICCIDs; on API 29 to 32 the card ICCID is read directly. Before API 29 the
     * list is never fetched, so the text reads "0 cards '". Any exception ends the list with its
     * message, and the closing quote is always appended.
     */
    private static String describeUiccCards(TelephonyManager tm) {
        StringBuilder sb = new StringBuilder();
        sb.append(", UiccCardsInfo ");
        try {
            List<UiccCardInfo> uiciccCards = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uiciccCards = tm.getUiccCardsInfo();
            }
            // A list that was never fetched counts as zero cards; the loop below then does
            // nothing.
            int cardCount = uiciccCards == null ? 0 : uiciccCards.size();
            sb.append(String.format("%d cards '", cardCount));

            if (uiciccCards != null) {
                for (UiccCardInfo uiccCard : uiciccCards) {
                    if (uiccCard != null) {
                        sb.append(uiccCard).append(", ");
                        // UiccCardInfo.getPorts exists only from API 33, hence the separate branch
                        // for older releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Collection<UiccPortInfo> ports = uiccCard.getPorts();
                            if (ports != null) {
                                sb.append(String.format("%d ports '", ports.size()));
                                for (UiccPortInfo port : ports) {
                                    if (port != null) {
                                        String iccid = port.getIccId();
                                        sb.append(iccid).append(": ").append(port).append(", ");
                                    }
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                sb.append("ICCID ").append(uiccCard.getIccId()).append(", ");
                            } catch (UnsupportedOperationException e) {
                                sb.append("ICCID ").append(e.getMessage()).append(", ");
                            }
                        }
                    }
                    sb.append(uiccCard.toString()).append("; ");
                }
            }
        } catch (Exception ex) {
            sb.append("Exception: ").append(ex.getMessage());
        }
        sb.append("'");
        return sb.toString();
    }
    /**
     * Returns "" without READ_PHONE_STATE. Otherwise it asks the default voice subscription's
     * manager, and falls back to the device-wide manager when that id is invalid or no
     * per-subscription manager can be created. callVoicemail treats an empty result as a signal to
     * use the MDN instead.
     */
    public static String getVoicemailNumber() {
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                VvmLog.warn("Called getVoiceMailNumber without READ_PHONE_STATE permission");
                return "";
            }
            int subId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            if (isValidSubscriptionId(subId)) {
                TelephonyManager stm = tm.createForSubscriptionId(subId);
                if (stm != null) {
                    return stm.getVoiceMailNumber();
                }
            }
            return tm.getVoiceMailNumber();
        }
        return "";
    }
    /**
     * Compares the current E.164-formatted MDN with the one last stored, and stores the current
     * one whenever it is non-empty. Because of that write, a change is reported only once: stored
     * "+15551234567" and current "+15559876543" give true, and an immediate second call gives
     * false. If either side is empty the result is false, so the first run only records the
     * number.
     */
    public static boolean hasMdnChanged() {
        String currentMdn = getFormattedMdn();
        // Read before the write below, so the comparison uses the previous value and not the one
        // just saved.
        String lastMdn = PreferenceStore.getLastMdn();

        if (!TextUtils.isEmpty(currentMdn)) {
            PreferenceStore.setLastMdn(currentMdn);
        }

        if (TextUtils.isEmpty(currentMdn) || TextUtils.isEmpty(lastMdn)) {
            VvmLog.debug("SIM: MDN has not changed. current MDN=" + currentMdn + " previous MDN=empty");
            return false;
        } else if (!currentMdn.equals(lastMdn)) {
            VvmLog.debug("SIM: MDN has changed. previous MDN=" + lastMdn + " current MDN=" + currentMdn);
            return true;
        } else {
            VvmLog.debug("SIM: MDN has not changed. previous MDN=" + lastMdn + " current MDN=" + currentMdn);
            return false;
        }
    }
    /**
     * Accepts the SIM only when one override entry matches both the MCC/MNC and GID1, ignoring
     * case. Without READ_PHONE_STATE GID1 is null, and equalsIgnoreCase(null) is false, so nothing
     * matches. Any exception, such as a missing override list, is logged and counted as
     * unsupported.
     */
    public static boolean isAdditionalSupportedSim() {
        try {
            SupportedNetwork[] additionalSupportedSIM = VvmOverrideProperties.getAdditionalSupportedNetworks();
            String MccMnc = getSimMccMnc();
            String GID1 = getGroupIdLevel1();
            for (SupportedNetwork sim : additionalSupportedSIM) {
                if (sim.getMccMnc().equalsIgnoreCase(MccMnc) && sim.getGid1().equalsIgnoreCase(GID1)) {
                    return true;
                }
            }
        } catch (Exception e) {
            VvmLog.error("additionalSupportedSIM error: " + e.getMessage());
        }
        return false;
    }
    /**
     * Checks the given MCC/MNC against the remote-config SIM info. The primary and partner lists
     * must both be present, or the answer is false; the blue list is added only when present.
     * Matching here is exact and case-sensitive, unlike the blue-list check below.
     */
    public static boolean isAnySupportedDishMccMnc(String MccMnc) {
        SimInfo dishSimInfo = RemoteConfigHelper.getDishSupportedSimInfo();
        if ((dishSimInfo == null) || (dishSimInfo.primaryMccMncs == null) || (dishSimInfo.partnerMccMncs == null)) {
            VvmLog.error("isAnySupportedDishMCCMNC: DishSupportedSimInfo is null returning false");
            return false;
        }


        // The lists are merged on every call; a value listed twice does no harm, because the first
        // match returns.
        final ArrayList<String> anySupportedMccMnc = new ArrayList<>();
        anySupportedMccMnc.addAll(dishSimInfo.primaryMccMncs);
        anySupportedMccMnc.addAll(dishSimInfo.partnerMccMncs);
        if (dishSimInfo.blueMccMncs != null) {
            anySupportedMccMnc.addAll(dishSimInfo.blueMccMncs);
        }

        for (String validMccMnc : anySupportedMccMnc) {
            if (validMccMnc.equals(MccMnc)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses only the blue MCC/MNC list and the SIM operator of the default voice subscription,
     * compared ignoring case. A missing config or list gives false.
     */
    public static boolean isBlueDishMccMnc() {
        SimInfo dishSimInfo = RemoteConfigHelper.getDishSupportedSimInfo();
        if ((dishSimInfo == null) || (dishSimInfo.blueMccMncs == null)) {
            VvmLog.error("isBlueDishMCCMNC: DishSupportedSimInfo is null returning false");
            return false;
        }
        String MccMnc = getSimMccMnc();
        for (String validMccMnc : dishSimInfo.blueMccMncs) {
            if (validMccMnc.equalsIgnoreCase(MccMnc)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Any exception from the platform call, for example a missing permission, is logged and
     * reported as roaming disabled.
     */
    public static boolean isDataRoamingEnabled() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.isDataRoamingEnabled();
        } catch (Exception e) {
            VvmLog.error("isDataRoamingEnabled error: " + e.getMessage());
        }
        return false;
    }
    /**
     * Matches the device-wide GID1, already upper-cased, against the configured blue GID1 list,
     * ignoring case. A null GID1 from a missing permission never matches.
     */
    public static boolean isDishBlueGid1() {
        SimInfo dishSimInfo = RemoteConfigHelper.getDishSupportedSimInfo();
        if ((dishSimInfo == null) || (dishSimInfo.blueGid1s == null)) {
            VvmLog.error("isDishBlueGID1: DishSupportedSimInfo is null returning false");
            return false;
        }

        String GID1 = getGroupIdLevel1();
        for (String gid1value : dishSimInfo.blueGid1s) {
            if (gid1value.equalsIgnoreCase(GID1)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Both checks must pass; a SIM with a blue MCC/MNC but an unlisted GID1 is not blue.
     */
    public static boolean isDishBlue() {
        return isBlueDishMccMnc() && isDishBlueGid1();
    }
    /**
     * True only for "+1" followed by exactly ten more characters. For example, "+15551234567" (12
     * characters) passes, while "15551234567" and "+1 555 123 4567" do not.
     */
    private static boolean isPlusOneNumber(String mdn) {
        if (TextUtils.isEmpty(mdn)) {
            return false;
        }
        return mdn.length() == 12 && mdn.startsWith("+1");
    }
    /**
     * Uses the SIM operator of the default voice subscription reached through the given context. A
     * null or empty MCC/MNC never equals a listed entry.
     */
    public static boolean isSupportedSim(Context context) {
        boolean rc = false;

        String simMccMnc = getSimMccMncFor(context);

        for (String validMccMnc : supportedMccMncs) {
            if (validMccMnc.equals(simMccMnc)) {
                rc = true;
                break;
            }
        }

        return rc;
    }
    /**
     * As with data roaming, any exception from the platform is logged and reported as not roaming.
     */
    public static boolean isNetworkRoaming() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.isNetworkRoaming();
        } catch (Exception e) {
            VvmLog.error("isNetworkRoaming error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Accepts either a blue SIM or an entry from the override networks; the override path needs no
     * remote config.
     */
    public static boolean isDishSupported() {
        return isDishBlue() || isAdditionalSupportedSim();
    }
    /**
     * Accepts 0 up to Integer.MAX_VALUE - 1, so negative ids, including -1 for no default
     * subscription, fall back to the device-wide manager.
     */
    private static boolean isValidSubscriptionId(int subscriptionId) {
        return subscriptionId >= 0 && subscriptionId <= (Integer.MAX_VALUE-1);
    }
    /**
     * Any non-idle state, ringing or off-hook, counts as in a call; a null manager counts as idle.
     */
    public static boolean isInCall() {
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
    /**
     * The active list is always logged, the complete active list from API 30, and the list of all
     * subscriptions from API 34. A failure in any call stops the rest and is logged as a warning.
     */
    private static void logAllSubscriptionInfo() {
        try {
            SubscriptionManager sm = (SubscriptionManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            logSubscriptionList(sm.getActiveSubscriptionInfoList(), "getActiveSubscriptionInfoList");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                logSubscriptionList(sm.getAllSubscriptionInfoList(), "getAllSubscriptionInfoList");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                logSubscriptionList(sm.getCompleteActiveSubscriptionInfoList(), "getCompleteActiveSubscriptionInfoList");
            }
        } catch (Exception e) {
            VvmLog.warn("SIM Info: logAllSubscriptionInfo error: " + e.getMessage());
        }
    }
    /**
     * Logs the list under the given name even when it is null or a failure occurs, so the dump
     * always has a header line, possibly with an empty body.
     */
    private static void logSubscriptionList(List<SubscriptionInfo> list, String name) {
        StringBuilder sb = new StringBuilder();

        try {
            SubscriptionManager sm = (SubscriptionManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (list != null) {
                for (SubscriptionInfo sInfo : list) {
                    appendSubscriptionInfo(sb, sm, sInfo);
                }
            } else {
                VvmLog.error("SIM Info: logAllSubscriptionInfo: SubscriptionInfo list is null");
            }
        } catch (Exception e) {
            VvmLog.error("SIM Info: logAllSubscriptionInfo error: " + e.getMessage());
        }
        VvmLog.debug("SIM Info: %s: %s", name, sb.toString());
    }
    /**
     * A null SubscriptionInfo, when the default voice id has no active subscription, is skipped by
     * appendSubscriptionInfo and logs an empty body.
     */
    private static void logDefaultVoiceSubscriptionInfo() {
        try {
            StringBuilder sb = new StringBuilder();
            SubscriptionManager sm = (SubscriptionManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo sInfo = sm.getActiveSubscriptionInfo(SubscriptionManager.getDefaultVoiceSubscriptionId());
            appendSubscriptionInfo(sb, sm, sInfo);
            VvmLog.debug("SIM Info: DefaultVoiceSubscriptionInfo: %s", sb.toString());
        } catch (Exception e){
            VvmLog.warn("SIM Info: logDefaultVoiceSubscriptionInfo error: " + e);
        }
    }
    /**
     * Needs the application context and returns at once without it. It first logs one summary
     * line, then a subscription line and full UICC dump for each of the default data, SMS, voice
     * and overall subscriptions, then the subscription lists and the default voice entry. The UICC
     * part is the same for all four ids, because it reads device-wide cards.
     */
    public static void logSimInfo() {
        if (AppApplication.getAppContext() == null) {
            VvmLog.error("SIM Info: logSIMInfo cannot log when AppApplication.GetAppContext() == null");
            return;
        }
        // First log basic sim info
        VvmLog.debug("SIM Info: MDN '%s' SIM operator '%s', GID1 '%s', Network Operator '%s', SIM state '%s', SIM ICCID '%s', SIM SN '%s', Voicemail number '%s'",
                getMdn(), getSimMccMnc(), getGroupIdLevel1(), getNetworkOperator(), getSimStateName(getSimState()), PhoneNumberNormalizer.getCurrentIccid(),
                PhoneNumberNormalizer.getSimSerialNumber(), getVoicemailNumber());
        // One builder is reused; setLength(0) after each log keeps every debug line limited to a
        // single subscription.
        StringBuilder sb = new StringBuilder();
        // Now get more detailed low level sim info for each default subscription
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int subId;
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
            sb.append("SIM Info: DefaultDataSubscriptionId: ");
            sb.append(describeSubscription(tm, subId));
            sb.append(describeUiccCards(tm));
            VvmLog.debug(sb.toString());
            sb.setLength(0);

            subId = SubscriptionManager.getDefaultSmsSubscriptionId();
            sb.append("SIM Info: DefaultSmsSubscriptionId: ");
            sb.append(describeSubscription(tm, subId));
            sb.append(describeUiccCards(tm));
            VvmLog.debug(sb.toString());
            sb.setLength(0);

            subId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            sb.append("SIM Info: DefaultVoiceSubscriptionId: ");
            sb.append(describeSubscription(tm, subId));
            sb.append(describeUiccCards(tm));
            VvmLog.debug(sb.toString());
            sb.setLength(0);

            subId = SubscriptionManager.getDefaultSubscriptionId();
            sb.append("SIM Info: DefaultSubscriptionId: ");
            sb.append(describeSubscription(tm, subId));
            sb.append(describeUiccCards(tm));
            VvmLog.debug(sb.toString());
            sb.setLength(0);

        } else {
            sb.append("SIM Info: TelephonyManager is null");
            VvmLog.debug(sb.toString());
            sb.setLength(0);
        }
        logAllSubscriptionInfo();
        logDefaultVoiceSubscriptionInfo();
    }
    /**
     * Plain concatenation, so a null part becomes the text "null"; for example ("123456", null)
     * gives "123456|null".
     */
    public static String joinWithPipe(String s1, String s2) {
        return s1 + "|" + s2;
    }
    /**
     * Use the same callback object with unregisterCallback. Below API 31 neither method touches
     * the manager.
     */
    public static boolean registerCallback(TelephonyCallback callback) {
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // registerTelephonyCallback exists only from API 31. All registrations share one
            // single-thread executor, so callbacks arrive off the main thread. A false return
            // tells the caller nothing was registered.
            tm.registerTelephonyCallback(callbackExecutor, callback);
            return true;
        }
        return false;
    }
    /**
     * Opens the default messaging app on an "sms:" URI built from the raw number. NEW_TASK is set
     * on the intent. When no activity handles the intent, the user sees errormsg and the failure
     * is logged and sent to analytics.
     */
    public static void sendSms(Activity activity, String mdn, String errormsg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mdn));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return;
        } else {
            Toast.makeText(activity, errormsg, Toast.LENGTH_SHORT).show();
            VvmLog.error("No package found to VIEW %s", intent.getData());
            FirebaseEvents.logActivityNotResolved(intent.getData());
        }
    }
    /**
     * ACTION_CALL dials without asking the user, so CALL_PHONE must already be granted; this
     * method does not check it. NEW_TASK lets a non-Activity context start the call. An unresolved
     * intent is handled as in sendSms.
     */
    public static void placeCall(Context context, String mdn, String errormsg) {

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mdn));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, errormsg, Toast.LENGTH_SHORT).show();
            VvmLog.error("No package found to CALL %s", intent.getData());
            FirebaseEvents.logActivityNotResolved(intent.getData());
        }
    }
    /**
     * Uses the device country as the default region. A number that is not possible there returns
     * null without parsing, and a parse exception is logged and also gives null. For example, with
     * region "US" the input "5551234567" parses with country code 1.
     */
    private PhoneNumber parsePhoneNumber(String rawPhone) {
        try {
            if (mNbLib.isPossibleNumber(rawPhone, getDeviceCountryIso())) {
                return mNbLib.parse(rawPhone, getDeviceCountryIso());
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            VvmLog.error("Exception in parseMDN(%s) %s",
                    rawPhone, e.getMessage());
        }
        return null;
    }
    /**
     * Gives up while a call is active or without CALL_PHONE. It uses the voicemail number when
     * present, otherwise the E.164 MDN. dialVoicemail then repeats the in-call and permission
     * checks before dialing.
     */
    public static void callVoicemail(Activity activity) {
        if (isInCall()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            VvmLog.error("Cannot call Voicemail without CALL_PHONE permission");
            return;
        }
        String vmNumber = getVoicemailNumber();
        if (TextUtils.isEmpty(vmNumber)) {
            vmNumber = getFormattedMdn();
        }

        if (!TextUtils.isEmpty(vmNumber)) {
            VvmLog.debug("Calling Voicemail: " + vmNumber);
            PhoneNumberNormalizer.dialVoicemail(vmNumber, activity);
        } else {
            VvmLog.error("Cannot call Voicemail, number is empty");
        }
    }
    /**
     * Returns true only on API 31 and later, where the platform call is made.
     */
    public static boolean unregisterCallback(TelephonyCallback callback) {
        TelephonyManager tm = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            tm.unregisterTelephonyCallback(callback);
            return true;
        }
        return false;
    }
    /**
     * A null number returns androidDefault. A "+1" number of 12 characters is first cut to its
     * national digits, so "+15551234567" becomes "5551234567" and is then formatted for the
     * locale's country. PhoneNumberUtils.formatNumber returns null when it cannot format, and
     * isEmpty turns that into androidDefault.
     */
    public static String formatNumberForDisplay(String number, String androidDefault) {
        if (number == null) {
            VvmLog.error("formatNumberForDisplay: Cannot format a null number");
            return androidDefault;
        }
        String formattedNumber = "";
        if (isPlusOneNumber(number)) {
            String numberNorm = getInstance().toNationalNumberString(number);
            formattedNumber = PhoneNumberUtils.formatNumber(numberNorm, Locale.getDefault().getCountry());
        } else {
            String numberNorm = number;
            formattedNumber = PhoneNumberUtils.formatNumber(numberNorm, Locale.getDefault().getCountry());
        }
        if (TextUtils.isEmpty(formattedNumber)) {
            return androidDefault;
        }
        return formattedNumber;
    }
    /**
     * Returns silently for a null activity, an active call or a null number. The intent is started
     * from the given Activity, so no task flag is set here.
     */
    public static void dialVoicemail(String mdn, Activity activity) {
        if (activity == null ||
                PhoneNumberNormalizer.isInCall() ||
                mdn == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            VvmLog.error("Cannot start Voicemail activity without CALL_PHONE permission");
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mdn));
        activity.startActivity(callIntent);
    }
    /**
     * The arrow cases have no fall-through; an unlisted value keeps its number in the text, for
     * example 42 gives "UNKNOWN STATE 42".
     */
    public static String getSimStateName(int state) {
        String stateName = String.format("UNKNOWN STATE %d", state);
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT -> stateName = "SIM_STATE_ABSENT";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED -> stateName = "SIM_STATE_PIN_REQUIRED";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED -> stateName = "SIM_STATE_PUK_REQUIRED";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED -> stateName = "SIM_STATE_NETWORK_LOCKED";
            case TelephonyManager.SIM_STATE_READY -> stateName = "SIM_STATE_READY";
            case TelephonyManager.SIM_STATE_NOT_READY -> stateName = "SIM_STATE_NOT_READY";
            case TelephonyManager.SIM_STATE_PERM_DISABLED -> stateName = "SIM_STATE_PERM_DISABLED";
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR -> stateName = "SIM_STATE_CARD_IO_ERROR";
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED -> stateName = "SIM_STATE_CARD_RESTRICTED";
            case TelephonyManager.SIM_STATE_UNKNOWN -> stateName = "SIM_STATE_UNKNOWN";
        }
        return stateName;
    }
    /** Message counts go into the analytics user properties: no setting turns that off. */
    public static boolean isMessageCountReportingEnabled() {
        return true;
    }

    /**
     * Without an application context it returns the four-letter text "null", not a null reference,
     * so log lines still print it.
     */
    public static String getSimOperatorName() {
        if (AppApplication.getAppContext() != null) {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimOperatorName();
        }
        return "null";
    }
    /**
     * Any exception, for example a missing permission for the IMEI, gives an empty string.
     */
    public static String getImei() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getImei();
        } catch (Exception e) {
            VvmLog.debug("SIM: getCurrentMEID error: " + e.getMessage());
            return "";
        }
    }
    /**
     * Same pattern as getImei: any exception from the MEID read gives an empty string.
     */
    public static String getMeid() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getMeid();
        } catch (Exception e) {
            VvmLog.debug("SIM: getCurrentMEID error: " + e.getMessage());
            return "";
        }
    }
    /**
     * Joins MCC/MNC and GID1 with a pipe. A missing permission makes GID1 null, so the key ends in
     * "|null", unlike getMccMncGid1Key's marker text.
     */
    public static String getMccMncAndGid() {
        return PhoneNumberNormalizer.joinWithPipe(getSimMccMnc(), getGroupIdLevel1());
    }
    /**
     * Reads the ICCID of the default voice subscription. The result always passes through the
     * override properties, which get an empty string when there is no active subscription or the
     * read fails.
     */
    public static String getCurrentIccid() {
        try {
            SubscriptionManager sm = (SubscriptionManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo sInfo = sm.getActiveSubscriptionInfo(SubscriptionManager.getDefaultVoiceSubscriptionId());

            if (sInfo != null) {
                return VvmOverrideProperties.getOverrideSimIccid(sInfo.getIccId());
            }
        } catch (Exception e) {
            VvmLog.warn("SIM: getCurrentICCID error: " + e);
        }
        return VvmOverrideProperties.getOverrideSimIccid("");
    }
    /**
     * Returns null when the default voice id has no active subscription or any call fails. getMdn
     * uses it as its second source.
     */
    private static String getDefaultVoiceMdn() {
        try {
            SubscriptionManager sm = (SubscriptionManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo sInfo  = sm.getActiveSubscriptionInfo(SubscriptionManager.getDefaultVoiceSubscriptionId());
            if (sInfo == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return sm.getPhoneNumber(sInfo.getSubscriptionId());
            } else {
                return sInfo.getNumber();
            }
        } catch (Exception e) {
            VvmLog.warn("SIM: getDefaultVoiceMDN exception: " + e);
            return null;
        }
    }
    /**
     * Builds a plain-text report, with blank lines between groups. Data roaming is shown only on
     * API 29 and later with READ_PHONE_STATE, and network roaming with READ_PHONE_STATE alone.
     * Every row calls its helper again, so the report shows the values at the moment it is built.
     */
    public static String getDeviceInfoReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
        int sdkVersion = Build.VERSION.SDK_INT;
        sb.append("Android SDK: ").append(sdkVersion).append("\n");
        sb.append("\n");
        sb.append("Has READ_PHONE_STATE: ").append(PermissionUtils.hasPhoneStatePermission(AppApplication.getAppContext())).append("\n");
        sb.append("Has READ_PRIVILEGED_PHONE_STATE: ").append(PermissionUtils.hasPrivilegedPhoneStatePermission()).append("\n");
        sb.append("Has Carrier Privileges: ").append(PermissionUtils.hasCarrierPrivileges()).append("\n");
        sb.append("Can block numbers: ").append(BlockedNumberContract.canCurrentUserBlockNumbers(AppApplication.getAppContext())).append("\n");
        sb.append("\n");
        if (sdkVersion >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            sb.append("Data Roaming Enabled: ").append(isDataRoamingEnabled()).append("\n");
        }
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            sb.append("Roaming: ").append(isNetworkRoaming()).append("\n");
            sb.append("\n");
        }
        sb.append("MDN: ").append(PhoneNumberNormalizer.getMdn()).append("\n");
        sb.append("SIM MCCMNC: ").append(PhoneNumberNormalizer.getSimMccMnc()).append("\n");
        sb.append("Network MCCMNC: ").append(getNetworkMccMnc()).append("\n");
        sb.append("GID1: ").append(getGroupIdLevel1()).append("\n");
        sb.append("\n");
        sb.append("SIM Operator Name: ").append(getSimOperatorName()).append("\n");
        sb.append("Default Voice ICCID: ").append(getCurrentIccid()).append("\n");
        sb.append("SIM SN: ").append(PhoneNumberNormalizer.getSimSerialNumber()).append("\n");
        sb.append("MEID: ").append(getMeid()).append("\n");
        sb.append("IMEI: ").append(getImei()).append("\n");
        sb.append("IMSI: ").append(PhoneNumberNormalizer.getSubscriberId()).append("\n");
        sb.append("\n");
        sb.append("Firebase Installation ID: ").append(AppInfoUtils.getInstallationId()).append("\n");
        return sb.toString();
    }
    /**
     * If parsing fails, the raw MDN comes back unchanged; a missing permission gives "" from
     * getMdn, and "" passes through as "".
     */
    public static String getFormattedMdn() {
        PhoneNumberNormalizer normalizer = PhoneNumberNormalizer.getInstance();
        return normalizer.formatNumberToE164(getMdn());
    }
    /**
     * Returns null without READ_PHONE_STATE. Unlike getSimMccMnc, it asks the device-wide manager,
     * not the default voice subscription's. Letters are upper-cased, so "ab12" becomes "AB12",
     * matching the case-insensitive comparisons above.
     */
    public static String getGroupIdLevel1() {
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
           return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String gid1 = telephonyManager.getGroupIdLevel1();

        if (!TextUtils.isEmpty(gid1)) {
            gid1 = gid1.toUpperCase();
        }
        return gid1;
    }
    /**
     * Synchronized so that threads calling it together for the first time still share one
     * instance.
     */
    public static synchronized PhoneNumberNormalizer getInstance() {
        if (instance == null) {
            instance = new PhoneNumberNormalizer();
        }

        return instance;
    }
    public static String getSimMccMnc() {
        return getSimMccMncFor(AppApplication.getAppContext());
    }
    /**
     * Asks the default voice subscription's manager for the SIM operator, falling back to the
     * device-wide manager when the id is invalid or no per-subscription manager is returned.
     * Upper-casing changes only letters and leaves digits as they are.
     */
    public static String getSimMccMncFor(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int subId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        if (isValidSubscriptionId(subId)) {
            tm = tm.createForSubscriptionId(subId);
            if (tm == null) {
                VvmLog.error("getMCCMNC: failed to create TelephonyManager from voice sub id " + subId + " using default TelephonyManager");
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
        } else {
            VvmLog.warn("getMCCMNC: voice sub id " + subId + " is not valid using default TelephonyManager");
        }
        String mccmnc = tm.getSimOperator();
        if (!TextUtils.isEmpty(mccmnc)) {
            mccmnc = mccmnc.toUpperCase();
        }
        return mccmnc;
    }
    /**
     * Uses a marker text for GID1 when READ_PHONE_STATE is missing, so the key shows why GID1 is
     * absent. With permission, a null GID1 still prints as "null".
     */
    public static String getMccMncGid1Key() {
        String GID1 = "";
        if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            GID1 = "PERMISSON_NOT_GRANTED";
        } else {
            GID1 = getGroupIdLevel1();
        }
        return String.format("%s|%s", PhoneNumberNormalizer.getSimMccMnc(), GID1);
    }
    public static String getMdn() {
        if(AppApplication.getAppContext().getApplicationContext().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        } else {
            if (ContextCompat.checkSelfPermission(AppApplication.getAppContext(), READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String mdn = telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(mdn)) {
            VvmLog.warn("SIM: getMDN getLine1Number returned an empty string");
            // Each successful use of the subscription fallback is reported to analytics.
            mdn = getDefaultVoiceMdn();
            if (!TextUtils.isEmpty(mdn)) {
                FirebaseEvents.logMdnFromSubscriptionInfo();
            } else {
                VvmLog.warn("SIM: getMDN getDefaultVoiceMDN returned an empty string");
            }
        }
        return VvmOverrideProperties.getOverrideSimMdn(mdn);
    }
    public static String getNetworkMccMnc() {
        return getNetworkMccMncFor(AppApplication.getAppContext());
    }
    /**
     * Same subscription choice and fallback as getSimMccMncFor, but reads the registered network's
     * operator, which differs from the SIM's when roaming.
     */
    public static String getNetworkMccMncFor(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int subId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        if (isValidSubscriptionId(subId)) {
            tm = tm.createForSubscriptionId(subId);
            if (tm == null) {
                VvmLog.error("getMCCMNC: failed to create TelephonyManager from voice sub id " + subId + " using default TelephonyManager");
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
        } else {
            VvmLog.warn("getMCCMNC: voice sub id " + subId + " is not valid using default TelephonyManager");
        }
        String mccmnc = tm.getNetworkOperator();
        if (!TextUtils.isEmpty(mccmnc)) {
            mccmnc = mccmnc.toUpperCase();
        }
        return mccmnc;
    }
    /**
     * Device-wide and not upper-cased, unlike getNetworkMccMnc; without a context it returns the
     * text "null".
     */
    public static String getNetworkOperator() {
        if (AppApplication.getAppContext() != null) {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkOperator();
        }
        return "null";
    }
    public static int getSimState() {
        return getSimStateFor(AppApplication.getAppContext());
    }
    /**
     * The raw platform constant, which getSimStateName turns into text for logs.
     */
    public static int getSimStateFor(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState();
    }
    /**
     * EXACT, NSN and SHORT_NSN matches count as the same number; NO_MATCH and NOT_A_NUMBER do not.
     * For example, "+15551234567" and "5551234567" give NSN_MATCH, because the second number has
     * no country code.
     */
    public boolean isSamePhoneNumber(String number1, String number2) {
        boolean isSamePhoneNumber = false;
        MatchType matchType = mNbLib.isNumberMatch(number1, number2);
        if (matchType == MatchType.EXACT_MATCH ||
                matchType == MatchType.NSN_MATCH ||
                matchType == MatchType.SHORT_NSN_MATCH) {
            isSamePhoneNumber = true;
        }
        return isSamePhoneNumber;
    }
    /** A number of a plausible length for the device region; empty and null are not. */
    public boolean isPossibleNumber(String number) {
        return !TextUtils.isEmpty(number) && matchesDeviceCountry(number);
    }

    /** A number that parses to a real number plan of its region. */
    public boolean isValidNumber(String number) {
        // Empty input never reaches the parser, and parsePhoneNumber gives null for numbers that
        // are not possible in the region, so only possible numbers are checked for validity.
        PhoneNumber pn = TextUtils.isEmpty(number) ? null : parsePhoneNumber(number);
        return pn != null && mNbLib.isValidNumber(pn);
    }

    /** A number that can be played back and called: a possible phone number. */
    public boolean isNumberAllowed(String number) {
        // Delegates fully, so a change to isPossibleNumber changes which numbers are allowed.
        return isPossibleNumber(number);
    }

    /**
     * The device country is only the default region; a number starting with "+" is judged by its
     * own country code.
     */
    public boolean matchesDeviceCountry(String mdn) {
        return mNbLib.isPossibleNumber(mdn, getDeviceCountryIso());
    }
    /**
     * Parses with the device country as default region and formats as E.164, so "(555) 123-4567"
     * with region "US" gives "+15551234567". Empty input, a failed parse or an exception returns
     * the input unchanged, null included. The error is logged even for empty input, since every
     * path except success reaches the fallback.
     */
    public String formatNumberToE164(String number) {
        String formattedNumber;
        try {
            if (!TextUtils.isEmpty(number)) {
                PhoneNumber pn = parsePhoneNumber(number);
                if (pn != null) {
                    return mNbLib.format(
                            pn,
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                } else {
                    VvmLog.debug("Exception in formatNumberToE164: unable to parse PhoneNumber from '%s'", number);
                }
            }
        } catch (Exception ex) {
            VvmLog.error("Exception in formatNumberToE164: number '%s' %s",
                    number, ex.getMessage());
            ex.printStackTrace();
        }
        // If the number could not be formatted then fall back to the original number
        formattedNumber = number;
        VvmLog.error("formatNumberToE164: Cannot format '%s'", number);
        return formattedNumber;
    }
    /**
     * Reads the SIM country first and the network country when that is empty, upper-cases the
     * result and caches it on this instance. For example, SIM "us" becomes "US". An empty or "ZZ"
     * value is read again on the next call, so a SIM that becomes readable later replaces it.
     */
    public String getDeviceCountryIso() {
        if (TextUtils.isEmpty(deviceCountryIso) || deviceCountryIso.equals("ZZ")) {
            TelephonyManager telephonyManager = (TelephonyManager) AppApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String iso = "ZZ";
            if (telephonyManager != null) {
                iso = telephonyManager.getSimCountryIso();
            }
            if (iso.isEmpty()) {
                iso = telephonyManager.getNetworkCountryIso();
            }
            deviceCountryIso = iso.toUpperCase();
            VvmLog.debug("getDeviceCountryIso: " + deviceCountryIso);
        }
        return deviceCountryIso;
    }
    /**
     * Returns the national digits as text, so "+15551234567" gives "5551234567". A number that
     * cannot be parsed is returned unchanged.
     */
    public String toNationalNumberString(String sourceNumber) {
        String formattedNumber = sourceNumber;
        PhoneNumber phoneNumber = parsePhoneNumber(sourceNumber);
        if (phoneNumber != null) {
            long nationalNumber = phoneNumber.getNationalNumber();
            formattedNumber = Long.toString(nationalNumber);
        }
        return formattedNumber;
    }
}
