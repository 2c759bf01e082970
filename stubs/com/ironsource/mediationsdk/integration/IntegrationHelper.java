// Stand-in for the ironSource SDK's integration checker: there are no adapters to check.
package com.ironsource.mediationsdk.integration;

import android.content.Context;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Context context) {
        Log.i("IntegrationHelper", "No ad network adapters in this build");
    }
}
