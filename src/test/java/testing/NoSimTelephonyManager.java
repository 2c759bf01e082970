package testing;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A device without a SIM, as Android reports it: an empty operator name where none is set. */
@Implements(TelephonyManager.class)
public class NoSimTelephonyManager extends ShadowTelephonyManager {

    @Implementation
    @Override
    protected String getSimOperatorName() {
        String name = super.getSimOperatorName();
        return name == null ? "" : name;
    }
}
