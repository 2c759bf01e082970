/*
 * Answers device-state questions (airplane mode, roaming without data, whether a SIM is absent or
 * ready) for the given context. The constructor looks up the telephony and connectivity services
 * once and keeps them. The airplane-mode check instead queries the system settings provider afresh
 * on each call.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dallenia.common.utils.VoicemailDbUtils;

import logging.LogFactory;

public class PhoneStateChecker {

    private static final LogFactory log = LogFactory.getInstance();

    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;
    private Context context;

    public PhoneStateChecker(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Selects the settings row whose name is airplane_mode_on and whose value is 1, combining the
     * two equality clauses with AND.
     */
    private String buildAirplaneModeQuery() {
        return VoicemailDbUtils.joinWithAnd(
                VoicemailDbUtils.buildEqualsClause("name", "airplane_mode_on"),
                VoicemailDbUtils.buildEqualsClause("value", "1")
        );
    }

    public boolean isAirplaneModeOn() {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            cursor = resolver.query(
                    Settings.System.CONTENT_URI,
                    null,
                    buildAirplaneModeQuery(),
                    null,
                    null
            );

            // Any matching row means the setting is stored as 1. Zero rows, whether the value is 0
            // or the row is absent, reports the mode as off.
            return cursor.getCount() > 0;
        } finally {
            // The cursor is closed in finally so it is released even if getCount throws. The null
            // check covers a query that threw before the assignment.
            if (cursor != null) {
                VoicemailDbUtils.closeCursor(cursor);
            }
        }
    }

    public boolean isRoamingWithoutData() {
        // True only when the phone reports roaming and mobile data is disconnected at the same
        // time. Roaming with data connected returns false.
        return (telephonyManager.isNetworkRoaming() &&
                telephonyManager.getDataState() == TelephonyManager.DATA_DISCONNECTED);
    }

    public boolean isSimAbsent() {
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    public boolean isSimReady() {
        // Readiness is judged by a non-empty operator code. For example, null or "" gives false.
        String simOperator = telephonyManager.getSimOperator();
        LogFactory.getInstance().debug(String.format("Sim Ready: %s", (simOperator != null && simOperator.length() > 0)));
        return simOperator != null && simOperator.length() > 0;
    }
}
