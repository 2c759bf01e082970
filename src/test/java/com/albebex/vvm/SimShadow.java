package com.albebex.vvm;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A device with a SIM: Android answers "" where Robolectric's default answers null. */
@Implements(TelephonyManager.class)
public class SimShadow extends ShadowTelephonyManager {
    @Implementation
    @Override
    protected String getSimOperatorName() {
        String name = super.getSimOperatorName();
        return name != null ? name : "";
    }
}
