package blocking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

import com.dallenia.smcallsservices.settings.SMBlockedNumbersActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import app.callservices.CallServicesPrefs;
import nuisance.NuisanceResult;

/**
 * The app's store of blocked and nuisance numbers; CM_App calls init once at start. The numbers
 * the user blocked are kept newest first in the call-services preferences file, and a lookup
 * answers from them: a blocked number counts as one spam report, any other number is unknown.
 */
public final class BlockedNumbersStore {

    /**
     * Where caller information comes from; stored by ordinal in CallServicesPrefs.
     */
    public enum CallInfoService {
        LOCAL_ONLY;

        public static CallInfoService fromValue(int value) {
            CallInfoService[] services = values();
            return value >= 0 && value < services.length ? services[value] : LOCAL_ONLY;
        }
    }

    public interface Callback {
        /**
         * result is null when nothing is known about the number.
         */
        void onResult(String number, NuisanceResult result);
    }

    private static final String PREFS_NAME = "smcallservices_prefs.xml";
    private static final String KEY_BLOCKED_NUMBERS = "blocked_numbers";

    private static Context appContext;

    private BlockedNumbersStore() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ArrayList<String> getBlockedNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getPrefs().getString(KEY_BLOCKED_NUMBERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                numbers.add(array.getString(i));
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return numbers;
    }

    private static void saveBlockedNumbers(ArrayList<String> numbers) {
        getPrefs().edit().putString(KEY_BLOCKED_NUMBERS, new JSONArray(numbers).toString()).commit();
    }

    /**
     * Returns 1 when the number was added, -1 when it is no phone number, 0 when it is already
     * blocked.
     */
    public static synchronized int addBlockedNumber(String number) {
        if (number == null || !PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number))) {
            return -1;
        }
        if (isBlocked(number)) {
            return 0;
        }
        ArrayList<String> numbers = getBlockedNumbers();
        numbers.add(0, number);
        saveBlockedNumbers(numbers);
        return 1;
    }

    public static synchronized void removeBlockedNumber(String number) {
        ArrayList<String> numbers = getBlockedNumbers();
        if (numbers.remove(number)) {
            saveBlockedNumbers(numbers);
        }
    }

    private static boolean isBlocked(String number) {
        for (String blocked : getBlockedNumbers()) {
            if (PhoneNumberUtils.compare(blocked, number)) {
                return true;
            }
        }
        return false;
    }

    public static void lookup(String number, Callback callback) {
        NuisanceResult result = number != null && isBlocked(number) ? new NuisanceResult(null, 1, null) : null;
        callback.onResult(number, result);
    }

    /**
     * The nuisance check of a received vnote's sender.
     */
    public static void checkSender(String address, Callback callback) {
        lookup(address, callback);
    }

    public static boolean isNuisanceResult(Context context, NuisanceResult result) {
        return CallServicesPrefs.isServicesEnabled() && result != null && result.getSpamReportCount() > 0;
    }

    public static void openCallServices(Activity activity) {
        activity.startActivity(new Intent(activity, SMBlockedNumbersActivity.class));
    }
}
