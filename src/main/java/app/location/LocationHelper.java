package app.location;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanrerex.app.vnotes.VnoteManager;

import app.http.PhoneNumberHelper;

/**
 * Where the device is, as far as the permission requests need it.
 */
public class LocationHelper {

    /**
     * True when the network the device is on is in the device's own (SIM) country, so a location
     * maps to the service's country.
     */
    public static boolean isLocationCountry() {
        TelephonyManager tm = (TelephonyManager) VnoteManager.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        String networkIso = tm.getNetworkCountryIso();
        return networkIso != null && !networkIso.isEmpty()
                && networkIso.equalsIgnoreCase(PhoneNumberHelper.getInstance().getDeviceCountryIso());
    }
}
