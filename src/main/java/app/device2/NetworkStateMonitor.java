/*
 * Watches connectivity, airplane-mode, background-data and telephony changes and fans them out to
 * MessageHandler listeners kept in four lists, selected by flag bits. Each Android source is
 * turned into an androidx.work Data bundle with an Action string and Data1/Data2 values, then
 * enqueued as a one-time NetworkWorker request. handleMessage routes such a bundle by its Action
 * to the matching list. addListener starts a source when a new listener joins, and removeListener
 * stops it when its list becomes empty. Code reaches the shared state through getInstance, which
 * is also what creates the lists.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.logging.DebugLog;
import app.permission.PermissionHelper;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.NetworkWorker;
import com.lanrerex.integration.app.CM_App;

import app.messaging.MessageHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

public class NetworkStateMonitor implements MessageHandler {
    /**
     * Interest mask handed to TelephonyManager.listen on the pre-S path: call-state and
     * service-state changes, the two callbacks the listeners override.
     */
    final int phoneListenFlags = PhoneStateListener.LISTEN_CALL_STATE
            | PhoneStateListener.LISTEN_SERVICE_STATE;
    /**
     * One list per source, filled and drained by addListener and removeListener and read by
     * handleMessage. They are null after a bare constructor call and are created only in
     * getInstance.
     */
    Vector<MessageHandler> connectivityListeners = null;
    Vector<MessageHandler> airplaneListeners = null;
    Vector<MessageHandler> phoneListeners = null;
    Vector<MessageHandler> thirdPartyBlockListeners = null;
    /**
     * A non-null filter marks its receiver as registered. The register methods build a filter only
     * when it is null, and the unregister methods reset it to null, so the next register call
     * registers again.
     */
    IntentFilter connectivityFilter = null;
    IntentFilter airplaneFilter = null;
    IntentFilter backgroundDataFilter = null;
    /**
     * True from startPhoneListening until stopPhoneListening, whichever of the two telephony paths
     * was taken; false while the callback could not be registered for want of the permission.
     */
    boolean phoneListening = false;
    /**
     * Pre-S listener, kept so stopLegacyPhoneListen can pass the same object to listen with
     * LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;
    /**
     * Callback for S and later. It stays null when the phone permission was missing, and
     * startPhoneListening reads that as not listening.
     */
    private TelephonyStateAdapter telephonyCallback;

    public NetworkStateMonitor() {
        telephonyCallback = null;
        phoneStateListener = null;
    }

    /**
     * Maps a ConnectivityManager type to the code the connectivity receiver compares against:
     * TYPE_WIFI gives 1, TYPE_MOBILE 0, TYPE_WIMAX 2 and anything else -2. For example, a
     * TYPE_ETHERNET broadcast maps to -2 and is therefore not reported.
     */
    public static int mapNetworkType(int connType) {
        switch (connType) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 0;
            case ConnectivityManager.TYPE_WIMAX:
                return 2;
            default:
                return -2;
        }
    }

    /**
     * Shared instance. The telephony callbacks and LegacyPhoneListener call back through it rather
     * than through a captured reference, and the unregister methods take their receivers from it.
     */
    public static NetworkStateMonitor instance = null;

    /**
     * Creates the instance and its four listener lists on the first call; later calls return the
     * same object.
     */
    public static NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
            instance.connectivityListeners = new Vector<MessageHandler>();
            instance.airplaneListeners = new Vector<MessageHandler>();
            instance.phoneListeners = new Vector<MessageHandler>();
            instance.thirdPartyBlockListeners = new Vector<MessageHandler>();
        }
        return instance;
    }

    /**
     * Returns the text form of the first non-loopback address met while walking interfaces and
     * their addresses in enumeration order, so the result may be IPv4 or IPv6 depending on that
     * order. Returns null when no such address exists or when any exception is thrown during the
     * walk.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * For a CONNECTIVITY_ACTION broadcast about a mobile network, enqueues two NetworkWorker jobs:
     * first a ROAMING_STATE job with fixed values, then a CONNECTIVITY_ACTION job carrying whether
     * the mobile network is connected. Broadcasts about other network types are only logged.
     */
    private final BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        NetworkInfo networkInfo =
                                (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (networkInfo != null &&
                                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                            DebugLog.logDebug(67, "action " + "DEVICE_ROAMING_STATE_ACTION");
                            // Data1 and Data2 are fixed at 0 and false. Nothing from the broadcast
                            // beyond its mobile type goes into this job.
                            androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                                    .putString("Action", "com.lanrerex.app.vnotes.ROAMING_STATE")
                                    .putInt("Data1", 0)
                                    .putBoolean("Data2", false)
                                    .build();
                            WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                                    .setInputData(waketimerData)
                                    .build();
                            WorkManager.getInstance(context).enqueue(notificationWork);
                        }

                        // Reads the same extra again, so networkInfo is unchanged; a null extra
                        // skips both parts.
                        networkInfo =
                                (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (networkInfo != null) {
                            DebugLog.logDebug(23, "DEVICE_CONNECTIVITY_ACTION " +
                                    networkInfo.getTypeName() + " " +
                                    networkInfo.getDetailedState());
                            NetworkInfo.State state = networkInfo.getState();
                            int networkType = mapNetworkType(networkInfo.getType());
                            // only mobile connections are reported
                            if (networkType == 0) {
                                // Only CONNECTED counts as connected; CONNECTING, SUSPENDED or
                                // DISCONNECTED all report false.
                                boolean connected =
                                        (NetworkInfo.State.CONNECTED.equals(state)) ? true : false;
                                DebugLog.logDebug(67, "action " + "DEVICE_CONNECTIVITY_ACTION");
                                androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                                        .putString("Action", "com.lanrerex.app.vnotes.CONNECTIVITY_ACTION")
                                        .putBoolean("Data1", connected)
                                        .build();
                                WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                                        .setInputData(waketimerData)
                                        .build();
                                WorkManager.getInstance(context).enqueue(notificationWork);
                            }
                        }
                    }
                }
            };

    /**
     * Enqueues an AIRPLANE_MODE job whose Data2 is the broadcast's state extra. getBoolean yields
     * false when that extra is absent, and a broadcast with no extras at all enqueues nothing.
     */
    private final BroadcastReceiver airplaneReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                        BaseBundle extra = intent.getExtras();
                        if (extra != null) {
                            androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                                    .putString("Action", "com.lanrerex.app.vnotes.AIRPLANE_MODE")
                                    .putInt("Data1", -2)
                                    .putBoolean("Data2", extra.getBoolean("state"))
                                    .build();
                            WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                                    .setInputData(waketimerData)
                                    .build();
                            WorkManager.getInstance(context).enqueue(notificationWork);
                        }
                    }
                }
            };

    /**
     * The background-data value is read from ConnectivityManager at receive time rather than from
     * the intent, so the job carries the setting as it stands then. No job is enqueued if the
     * service lookup returns null.
     */
    private final BroadcastReceiver backgroundDataReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(intent.getAction())) {
                        ConnectivityManager connMgr = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connMgr != null) {
                            androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                                    .putString("Action", "com.lanrerex.app.vnotes.THIRD_PARTY_BLOCK")
                                    .putInt("Data1", -2)
                                    .putBoolean("Data2", connMgr.getBackgroundDataSetting())
                                    .build();
                            WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                                    .setInputData(waketimerData)
                                    .build();
                            WorkManager.getInstance(context).enqueue(notificationWork);
                        }
                    }
                }
            };


    /**
     * Routes a work bundle by its Action. ROAMING_STATE and CONNECTIVITY_ACTION go to the
     * connectivity list, AIRPLANE_MODE to the airplane list, THIRD_PARTY_BLOCK to the
     * background-data list, and PHONE_CALL_STATE and SERVICE_STATE to the phone list. Returns true
     * once every listener in the chosen list has been called, and false when that list is empty or
     * the action is unknown. Listener return values are ignored. The action strings match those
     * the receivers and notify methods put into their work data.
     */
    @Override
    public boolean handleMessage(String action, androidx.work.Data waketimerData) {
        DebugLog.logDebug(67, "handleMessage, action: " + action);
        if ("com.lanrerex.app.vnotes.ROAMING_STATE".equals(action) ||
                "com.lanrerex.app.vnotes.CONNECTIVITY_ACTION".equals(action)) {
            int numListeners = connectivityListeners.size();
            if (numListeners == 0) {
                return false;
            }
            // Walking a clone lets a listener call addListener or removeListener during delivery
            // without changing the list being walked; the count read just above matches the clone.
            Vector<MessageHandler> listeners = (Vector<MessageHandler>)
                    connectivityListeners.clone();

            for (int i = 0; i < numListeners; i++) {
                MessageHandler handler = listeners.elementAt(i);
                handler.handleMessage(action, waketimerData);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.AIRPLANE_MODE".equals(action)) {
            int numListeners = airplaneListeners.size();
            if (numListeners == 0) {
                return false;
            }
            Vector<MessageHandler> listeners = (Vector<MessageHandler>)
                    airplaneListeners.clone();

            for (int i = 0; i < numListeners; i++) {
                MessageHandler handler = listeners.elementAt(i);
                handler.handleMessage(action, waketimerData);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.THIRD_PARTY_BLOCK".equals(action)) {
            int numListeners = thirdPartyBlockListeners.size();
            if (numListeners == 0) {
                return false;
            }
            Vector<MessageHandler> listeners = (Vector<MessageHandler>)
                    thirdPartyBlockListeners.clone();

            for (int i = 0; i < numListeners; i++) {
                MessageHandler handler = listeners.elementAt(i);
                handler.handleMessage(action, waketimerData);
            }
            return true;
        } else if ("com.lanrerex.app.vnotes.PHONE_CALL_STATE".equals(action) ||
                "com.lanrerex.app.vnotes.SERVICE_STATE".equals(action)) {
            // Unlike the other branches, this one tolerates a null list and returns false.
            if (phoneListeners == null) {
                return false;
            }
            int numListeners = phoneListeners.size();
            if (numListeners == 0) {
                return false;
            }
            Vector<MessageHandler> listeners = (Vector<MessageHandler>)
                    phoneListeners.clone();

            for (int i = 0; i < numListeners; i++) {
                MessageHandler handler = listeners.elementAt(i);
                handler.handleMessage(action, waketimerData);
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the airplane receiver once; a further call while airplaneFilter is set does
     * nothing.
     */
    public void registerAirplaneReceiver() {
        if (airplaneFilter == null) {
            final Context context = CM_App.getInstance().getApplicationContext();
            airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            Intent stickyIntent;
            // From Android 14, a receiver registered on a context must state whether it is
            // exported; this one is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                stickyIntent = context.registerReceiver(
                        airplaneReceiver,
                        airplaneFilter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                stickyIntent = context
                        .registerReceiver(airplaneReceiver, airplaneFilter);
            }
            // registerReceiver returns the latest matching sticky broadcast if there is one.
            // Passing it straight to onReceive enqueues a job with the current value instead of
            // waiting for the next change.
            if (stickyIntent != null) {
                airplaneReceiver.onReceive(context, stickyIntent);
            }
        }
    }

    /**
     * Follows the same pattern as registerAirplaneReceiver for CONNECTIVITY_ACTION. A returned
     * sticky intent is replayed through the receiver, which can enqueue the ROAMING_STATE and
     * CONNECTIVITY_ACTION jobs at once.
     */
    public void registerConnectivityReceiver() {
        if (connectivityFilter == null) {
            final Context context = CM_App.getInstance().getApplicationContext();
            connectivityFilter = new IntentFilter(android.net.ConnectivityManager
                    .CONNECTIVITY_ACTION);
            Intent stickyIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                stickyIntent = context.registerReceiver(
                        connectivityReceiver,
                        connectivityFilter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                stickyIntent = context
                        .registerReceiver(connectivityReceiver, connectivityFilter);
            }
            if (stickyIntent != null) {
                connectivityReceiver.onReceive(context, stickyIntent);
            }
        }
    }

    /**
     * flags is a bit mask: 1 selects connectivity, 2 airplane, 4 phone state and 8 background
     * data, and several bits may be set. For example, flags 5 adds the listener to the
     * connectivity and phone lists. Listeners are compared by reference; one already in a list is
     * not added twice, and its source is not touched. A new entry starts the source, and the start
     * and register methods do nothing if that source is already running.
     */
    public void addListener(int flags, MessageHandler listener) {
        if ((flags & 1) > 0) {
            // Ends as 0 or 1, because the scan stops at the first match.
            int newCount = 0;
            for (int i = 0; i < connectivityListeners.size(); i++) {
                if (listener == connectivityListeners.elementAt(i)) {
                    newCount++;
                    break;
                }
            }
            if (newCount == 0) {
                connectivityListeners.addElement(listener);
                registerConnectivityReceiver();
            }

        }
        if ((flags & 2) > 0) {
            int newCount = 0;
            for (int i = 0; i < airplaneListeners.size(); i++) {
                if (listener == airplaneListeners.elementAt(i)) {
                    newCount++;
                    break;
                }
            }
            if (newCount == 0) {
                airplaneListeners.addElement(listener);
                registerAirplaneReceiver();
            }
        }
        if ((flags & 4) > 0) {
            int newCount = 0;
            for (int i = 0; i < phoneListeners.size(); i++) {
                if (listener == phoneListeners.elementAt(i)) {
                    newCount++;
                    break;
                }
            }
            if (newCount == 0) {
                phoneListeners.addElement(listener);
                startPhoneListening();
            }
        }
        if ((flags & 8) > 0) {
            int newCount = 0;
            for (int i = 0; i < thirdPartyBlockListeners.size(); i++) {
                if (listener == thirdPartyBlockListeners.elementAt(i)) {
                    newCount++;
                    break;
                }
            }
            if (newCount == 0) {
                thirdPartyBlockListeners.addElement(listener);
                registerBackgroundDataReceiver();
            }
        }
    }

    /**
     * Returns at once if already listening. On S and later, listening counts as started only when
     * registerPhoneCallback created the callback, so a call made without the permission leaves
     * phoneListening false and a later call tries again. Before S, the legacy path always marks
     * listening as started.
     */
    public void startPhoneListening() {
        if (phoneListening) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerPhoneCallback();
            phoneListening = telephonyCallback != null;
        } else {
            listenPhoneStateLegacy();
            phoneListening = true;
        }
    }

    /**
     * Uses the same once-only registration and sticky replay as the other receivers, here for the
     * background-data setting change.
     */
    public void registerBackgroundDataReceiver() {
        if (backgroundDataFilter == null) {
            final Context context = CM_App.getInstance().getApplicationContext();
            backgroundDataFilter = new IntentFilter(android.net.ConnectivityManager
                    .ACTION_BACKGROUND_DATA_SETTING_CHANGED);
            Intent stickyIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                stickyIntent = context.registerReceiver(
                        backgroundDataReceiver,
                        backgroundDataFilter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                stickyIntent = context
                        .registerReceiver(backgroundDataReceiver, backgroundDataFilter);
            }
            if (stickyIntent != null) {
                backgroundDataReceiver.onReceive(context, stickyIntent);
            }
        }
    }

    /**
     * Unregisters only if the receiver is marked registered and the app object exists;
     * CM_App.getInstance() itself serves as the Context here. Clearing the filter lets
     * registerAirplaneReceiver register again later.
     */
    public void unregisterAirplaneReceiver() {
        final Context context = CM_App.getInstance();
        if ((airplaneFilter != null) && (context != null)) {
            context.getApplicationContext().unregisterReceiver(instance.airplaneReceiver);
            airplaneFilter = null;
        }
    }

    /**
     * Works like unregisterAirplaneReceiver, for the connectivity receiver.
     */
    public void unregisterConnectivityReceiver() {
        final Context context = CM_App.getInstance();
        if ((connectivityFilter != null) && (context != null)) {
            context.getApplicationContext().unregisterReceiver(instance.connectivityReceiver);
            connectivityFilter = null;
        }
    }

    /**
     * Takes the same flag bits as addListener. The listener is removed by reference match from
     * each selected list, and a list's source is stopped when that removal leaves it empty. A
     * listener not in a list changes nothing there.
     */
    public void removeListener(int flags, MessageHandler listener) {
        if ((flags & 1) > 0) {
            for (int i = 0; i < connectivityListeners.size(); i++) {
                if (listener == connectivityListeners.elementAt(i)) {
                    connectivityListeners.removeElement(listener);
                    if (connectivityListeners.size() == 0) {
                        unregisterConnectivityReceiver();
                    }
                }
            }
        }
        if ((flags & 2) > 0) {
            for (int i = 0; i < airplaneListeners.size(); i++) {
                if (listener == airplaneListeners.elementAt(i)) {
                    airplaneListeners.removeElement(listener);
                    if (airplaneListeners.size() == 0) {
                        unregisterAirplaneReceiver();
                    }
                }
            }
        }
        if ((flags & 4) > 0) {
            for (int i = 0; i < phoneListeners.size(); i++) {
                if (listener == phoneListeners.elementAt(i)) {
                    phoneListeners.removeElement(listener);
                    if (phoneListeners.size() == 0) {
                        stopPhoneListening();
                    }
                }
            }
        }
        if ((flags & 8) > 0) {
            for (int i = 0; i < thirdPartyBlockListeners.size(); i++) {
                if (listener == thirdPartyBlockListeners.elementAt(i)) {
                    thirdPartyBlockListeners.removeElement(listener);
                    if (thirdPartyBlockListeners.size() == 0) {
                        unregisterBackgroundDataReceiver();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless startPhoneListening marked listening as started. Otherwise it takes the
     * same SDK path used to start, then clears the flag so a later start registers again.
     */
    public void stopPhoneListening() {
        if (!phoneListening) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterPhoneCallback();
        } else {
            stopLegacyPhoneListen();
        }
        phoneListening = false;
    }

    /**
     * Works like unregisterAirplaneReceiver, for the background-data receiver.
     */
    public void unregisterBackgroundDataReceiver() {
        final Context context = CM_App.getInstance();
        if ((backgroundDataFilter != null) && (context != null)) {
            context.getApplicationContext().unregisterReceiver(instance.backgroundDataReceiver);
            backgroundDataFilter = null;
        }
    }

    /**
     * Reports whether the system's active network is connected; with no active network it returns
     * false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                CM_App.getInstance().getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            DebugLog.logDebug(23, "CM+NR ActiveNetwork " +
                    activeNetwork.getTypeName() + " " +
                    activeNetwork.getDetailedState());
            return activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Shared by the legacy listeners and the callback for S and later. Enqueues a PHONE_CALL_STATE
     * job with Data1 set to 0 and the raw call state in Data2, then passes the same state to
     * VnoteManager when an instance exists.
     */
    protected void notifyCallState(int state) {
        DebugLog.logDebug(67, "action " + "DEVICE_PHONE_CALL_STATE_ACTION");
        androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.PHONE_CALL_STATE")
                .putInt("Data1", 0)
                .putInt("Data2", state)
                .build();
        WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                .setInputData(waketimerData)
                .build();
        Context context = CM_App.getInstance().getApplicationContext();
        WorkManager.getInstance(context).enqueue(notificationWork);

        VnoteManager vnote = VnoteManager.getInstance();
        if (vnote != null) {
            vnote.notifyProgress(state);
        }
    }

    /**
     * Enqueues a SERVICE_STATE job with Data1 set to -2 and ServiceState.getState() in Data2; a
     * null serviceState throws at the getState call.
     */
    public void notifyServiceState(ServiceState serviceState) {
        DebugLog.logDebug(67, "action " + "DEVICE_SERVICE_STATE_ACTION");
        int state = serviceState.getState();
        androidx.work.Data waketimerData = new androidx.work.Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.SERVICE_STATE")
                .putInt("Data1", -2)
                .putInt("Data2", state)
                .build();
        WorkRequest notificationWork = new OneTimeWorkRequest.Builder(NetworkWorker.class)
                .setInputData(waketimerData)
                .build();
        Context context = CM_App.getInstance().getApplicationContext();
        WorkManager.getInstance(context).enqueue(notificationWork);
    }

    /**
     * Registers a TelephonyStateAdapter whose call-state and service-state methods forward to the
     * shared instance's notify methods, running on the main executor. The runtime SDK check backs
     * up the annotation, so a call on an older release simply returns. Without the phone-state
     * permission it logs a warning and leaves telephonyCallback null.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void registerPhoneCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Context context = CM_App.getInstance().getApplicationContext();
        if (!PermissionHelper.hasPhoneStatePermission(context)) {
            DebugLog.logWarn(23,
                    "Unable to listen for phone state changes. PHONE permission not allowed");
            return;
        }

        telephonyCallback = new TelephonyStateAdapter(
                new TelephonyStateAdapter.Listener() {
                    @Override
                    public void onCallState(int state) {
                        NetworkStateMonitor.getInstance().notifyCallState(state);
                    }

                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        NetworkStateMonitor.getInstance().notifyServiceState(serviceState);
                    }
                });

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.registerTelephonyCallback(context.getMainExecutor(),
                telephonyCallback);
    }

    /**
     * Pre-S registration through TelephonyManager.listen for call and service state; it returns at
     * once on S and later.
     */
    @SuppressLint("WrongConstant")
    public void listenPhoneStateLegacy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }

        Context context = CM_App.getInstance().getApplicationContext();
        // Before Q, PhoneStateListener's no-argument constructor binds to the creating thread's
        // Looper, so construction and listen are posted to the main looper. They therefore run
        // after this method returns, and phoneStateListener is set only then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            new Handler(Looper.getMainLooper()).post(() -> {
                phoneStateListener = new LegacyPhoneListener(this);
                TelephonyManager tm =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    tm.listen(phoneStateListener, phoneListenFlags);
                }
            });
        } else {
            // From Q, an executor can be passed instead, so the listener is built directly and its
            // callbacks run on the main executor. They forward to the shared instance just as
            // LegacyPhoneListener does.
            phoneStateListener = new PhoneStateListener(context.getMainExecutor()) {
                @SuppressLint("MissingPermission")
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    NetworkStateMonitor.getInstance().notifyCallState(state);
                }
                @SuppressLint("MissingPermission")
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    NetworkStateMonitor.getInstance().notifyServiceState(serviceState);
                }
            };
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(phoneStateListener, phoneListenFlags);
            }
        }
    }

    /**
     * Unregisters the callback if one was registered and sets it to null, so a later
     * registerPhoneCallback builds a fresh one.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public void unregisterPhoneCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Context context = CM_App.getInstance().getApplicationContext();
        if (telephonyCallback != null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            telephonyCallback = null;
        }
    }

    /**
     * Passing LISTEN_NONE with the stored listener stops all of its updates; phoneStateListener
     * itself is kept.
     */
    @SuppressLint("NewApi")
    public void stopLegacyPhoneListen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) CM_App.getInstance().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }


}
