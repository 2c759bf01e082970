/*
 * Checks whether any current network uses cellular transport, records when one was last seen, and,
 * when none is found, asks the system for a cellular internet network through a one-shot callback.
 * hasCellularNetwork and canUseCellularData run the check and may start a request.
 * requestCellularNetwork and releaseCellularNetwork share one static callback guarded by lock, so
 * at most one request is pending. Every callback event scans again and then releases the request,
 * which unregisters the callback and clears the field so a later call can request anew.
 */
package com.dallenia.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.provider.Settings;

import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CellularNetworkHelper {
    /**
     * Guards networkCallback; requestCellularNetwork and releaseCellularNetwork both hold it for
     * their whole body.
     */
    private static Object lock = new Object();
    /**
     * Set by requestCellularNetwork and cleared by releaseCellularNetwork; while it is non-null,
     * further requests only log.
     */
    private static CellularNetworkCallback networkCallback = null;

    private static class CellularNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Starts at 1, the value at which releaseCellularNetwork unregisters the callback instead
         * of decrementing the count.
         */
        private AtomicInteger refCount = new AtomicInteger(1);

        private int getRefCount() {
            return refCount.get();
        }

        private void decrementRefCount() {
            refCount.getAndDecrement();
        }

        private void onNetworkStateChecked(boolean bHasCellularNetwork) {
            // Intentionally does nothing with the result.
            return;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            final ConnectivityManager cm = (ConnectivityManager) AppApplication
                    .getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            VvmLog.debug("requestNetwork.onAvailable = " + cm.getNetworkCapabilities(network));

            // Releasing here ends the request on its first event; the state passed on comes from a
            // fresh scan of all networks, not from the network argument.
            releaseCellularNetwork();
            onNetworkStateChecked(checkForCellularNetwork());
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            final boolean hasCellularNetwork = checkForCellularNetwork();
            VvmLog.debug("requestNetwork.onBlockedStatusChanged = hasCellularNetwork %b blocked %b", hasCellularNetwork, blocked);
            releaseCellularNetwork();
            onNetworkStateChecked(hasCellularNetwork);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            final boolean hasCellularNetwork = checkForCellularNetwork();
            VvmLog.debug("requestNetwork.onCapabilitiesChanged hasCellNetwork %b networkCapabilities %s", hasCellularNetwork, networkCapabilities);
            releaseCellularNetwork();
            onNetworkStateChecked(hasCellularNetwork);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            final ConnectivityManager cm = (ConnectivityManager) AppApplication
                    .getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // These capabilities are fetched only for the log line; the result passed on still
            // comes from the full scan.
            NetworkCapabilities netCapabilities = cm.getNetworkCapabilities(network);
            final boolean hasCellularNetwork = checkForCellularNetwork();
            VvmLog.debug("requestNetwork.onLost hasCellNetwork %b networkCapabilities %s", hasCellularNetwork, netCapabilities);
            releaseCellularNetwork();
            onNetworkStateChecked(hasCellularNetwork);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // Runs when the request times out or cannot be met; the scan still runs, so the
            // last-seen time is updated if some other cellular network exists.
            final boolean hasCellularNetwork = checkForCellularNetwork();
            VvmLog.debug("requestNetwork.onUnavailable");
            releaseCellularNetwork();
            onNetworkStateChecked(hasCellularNetwork);
        }
    }

    /**
     * Scans every network the system reports and returns true if any has cellular transport,
     * whatever its other capabilities; an empty network list gives false.
     */
    private static boolean checkForCellularNetwork() {
        boolean bHasCellularNetwork = false;
        final ConnectivityManager cm = (ConnectivityManager) AppApplication
                .getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network[] networks = cm.getAllNetworks();

        for (Network network : networks) {
            final NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            final LinkProperties props = cm.getLinkProperties(network);

            VvmLog.debug("checkForCellularNetwork:capabilities=%s DNS=%s", networkCapabilities, props == null ? "null" : props.getDnsServers());

            // Remember when a cellular transport was last seen.
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    bHasCellularNetwork = true;

                    PreferenceStore.setLastCellularNetworkAvailableTime(System.currentTimeMillis());
                }
            }
        }

        VvmLog.debug("bHasCellularNetwork = " + bHasCellularNetwork);
        return bHasCellularNetwork;
    }

    /**
     * True when the stored time is under one hour old: seen 59 minutes ago gives 3,540,000 ms,
     * below 3,600,000, so true; 61 minutes ago gives false.
     */
    public static boolean isRecentCellularActivity() {
        long now = System.currentTimeMillis();
        long lastAvail = PreferenceStore.getLastCellularNetworkAvailableTime();

        return (now - lastAvail) < TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Returns the result of the scan at call time; when that is false a background request is
     * started, and its outcome does not change this return value.
     */
    public static boolean hasCellularNetwork() {
        boolean bHasNetwork = checkForCellularNetwork();
        VvmLog.debug("hasCellularNetwork = " + bHasNetwork);
        if (!bHasNetwork) {
            requestCellularNetwork();
        }
        return bHasNetwork;
    }

    public static boolean canUseCellularData() {
        // Short-circuit order matters: the override and the one-hour check come first, so the scan
        // and any network request in hasCellularNetwork run only when both are false. The SIM
        // check is evaluated last and only if one of the three passed.
        return (VvmOverrideProperties.isBypassCellCheck() || isRecentCellularActivity() || hasCellularNetwork()) && PhoneNumberNormalizer.isSupportedSim(AppApplication.getAppContext());
    }

    public static boolean isAirplaneModeOn() {
        // A missing setting reads as 0, meaning off.
        return Settings.Global.getInt(AppApplication.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isWifiConnected() {
        final ConnectivityManager cm = (ConnectivityManager) AppApplication
                .getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Answers from the first network whose type is Wi-Fi, using its connected-or-connecting
        // state.
        final Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            final NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * Issues at most one pending request: a second call while one is registered only logs, and
     * nothing is requested in airplane mode.
     */
    public static void requestCellularNetwork() {
        synchronized (lock) {
            if (networkCallback != null) {
                VvmLog.debug("cellular network request already pending");
            } else if (!isAirplaneModeOn()) {
                networkCallback = new CellularNetworkCallback();
                final NetworkRequest request =
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build();

                final ConnectivityManager cm = (ConnectivityManager) AppApplication
                        .getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                VvmLog.debug("requesting network of type: " + request.toString());
                // The timeout is 10,000 ms; if no matching network appears in that time, the
                // callback's onUnavailable runs and releases the request.
                cm.requestNetwork(request, networkCallback, (int) TimeUnit.SECONDS.toMillis(10));
            } else {
                VvmLog.debug("not requesting cellular network when airplane mode on");
            }
        }
    }

    /**
     * Unregisters the pending callback and clears the field when its count is 1, otherwise lowers
     * the count and keeps the request; with nothing pending it only logs.
     */
    public static void releaseCellularNetwork() {
        synchronized (lock) {
            if (networkCallback != null) {
                // Unregister only when the last reference is released.
                if (networkCallback.getRefCount() == 1) {
                    VvmLog.debug("releasing network request");
                    final ConnectivityManager cm = (ConnectivityManager) AppApplication
                            .getAppContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // An IllegalArgumentException from unregistering is logged, and the field is
                    // still cleared so a new request remains possible.
                    try {
                        cm.unregisterNetworkCallback(networkCallback);
                    } catch (IllegalArgumentException ex) {
                        VvmLog.error("unregisterNetworkCallback: exception " + ex);
                    }

                    networkCallback = null;
                } else {
                    networkCallback.decrementRefCount();
                    VvmLog.debug("network not released, ref count " + networkCallback.getRefCount());
                }
            } else {
                VvmLog.debug("network allready released");
            }
        }
    }
}
