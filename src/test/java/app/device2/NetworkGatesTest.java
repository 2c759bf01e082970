package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnoteUpdateForm;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.app.worker.SMFWorker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config4.ConfigManager;
import app.net.UpgradeManager;
import app.smf.SubscriberPrefs;
import app.telephony.StatusListener;
import dopserver.DopStandIn;
import app.events.EventManager;
import netstate.NetworkMonitor;
import netstate.NetworkStatus;
import upgradeserver.UpgradeStandIn;
import mm1server.Mm1StandIn;

/**
 * Network and device gates (X5) and the self-update version check (M13), against the DOP and
 * upgrade-server stand-ins that the app's own settings point at.
 */
@RunWith(ProcessPerTestRunner.class)
public class NetworkGatesTest {

    /** The app's context: the process's first Application, which its singletons keep. */
    private Context context;
    private static DopStandIn dopServer;
    private static UpgradeStandIn upgrades;

    @BeforeClass
    public static void startServers() throws Exception {
        dopServer = new DopStandIn();
        upgrades = new UpgradeStandIn();
    }

    @AfterClass
    public static void stopServers() {
        dopServer.stop();
        upgrades.stop();
    }

    @Before
    public void pointTheAppAtTheServers() throws Exception {
        RuntimeEnvironment.getApplication();
        context = VnoteManager.getAppContext();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        File properties = VvmOverrideProperties.getPropertiesFile();
        properties.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(properties)) {
            out.write("dop_base_url = " + dopServer.baseUrl() + "\n");
        }
        ConfigManager.getInstance().putString(1284, 0, upgrades.baseUrl());
    }

    /** Runs the worker as WorkManager does: built with its input data, then doWork. */
    private static ListenableWorker.Result run(Context context, Class<? extends Worker> worker, Data input) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return worker.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params).doWork();
    }

    /** The device's MDN arrives: the SMF device-properties event, run by the app's event pump. */
    private void deviceParamsRead(String mdn) throws Exception {
        ConfigManager.getInstance().putString(0, 0, mdn);
        EventManager.getInstance().postEvent(81, null, 0, 0);
        run(context, AppWorker.class, new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.APP_DO_PROCESS").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A carrier setting taking every SIM, then a cellular network change: device validation re-evaluates. */
    private void simAccepted() throws Exception {
        ConfigManager.getInstance().putInt(1048, 0, 1, false);
        EventManager.getInstance().postEvent(82, null, 0, 0);
        run(context, AppWorker.class, new Data.Builder().putString("Action", "com.lanrerex.app.vnotes.APP_DO_PROCESS").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Airplane mode switched in the phone's settings, as Android announces it to the app. */
    private void airplaneMode(boolean on) throws Exception {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        QueuedWork.run((Application) context, "com.lanrerex");
    }

    @Test
    public void dopCheckActivatesTheDeviceOfAnActiveSubscriber() throws Exception {
        ConfigManager.getInstance().putString(0, 0, "5551230001");
        dopServer.setSubscriber("5551230001", SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE.getValue(), "8901260000000000001");
        assertTrue(DopProvisioner.needsActivation(context));

        ListenableWorker.Result result = run(context, SMFWorker.class, new Data.Builder()
                .putString("Action", "com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API").build());

        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE, SubscriberPrefs.getSubscriberStatus(context));
        assertEquals("S5551230001", SubscriberPrefs.getDopSubscriberId(context));
        assertFalse(DopProvisioner.needsActivation(context));
    }

    /** Puts a version file announcing the next major build on the upgrade server; returns its label. */
    private static String newerBuildServed() {
        int[] running = com.lanrerex.integration.app.CM_App.getBuildVersion();
        StringBuilder newer = new StringBuilder().append(running[0] + 1);
        for (int i = 1; i < running.length; i++) {
            newer.append('.').append(running[i]);
        }
        String url = UpgradeManager.buildVersionXmlUrl();
        assertTrue(url, url.startsWith(upgrades.baseUrl()));
        upgrades.put(url.substring(upgrades.baseUrl().length()), ("<Upgrade><VersionLabel>" + newer
                + "</VersionLabel><VersionText>Faster inbox</VersionText></Upgrade>").getBytes(StandardCharsets.UTF_8));
        return newer.toString();
    }

    @Test
    public void versionCheckReadsTheServedVersionFileAndFindsTheNewerBuild() throws Exception {
        String newer = newerBuildServed();
        shadowOf(Looper.getMainLooper()).idle();
        deviceParamsRead("2015550103");
        simAccepted();
        CountDownLatch answered = new CountDownLatch(1);
        UpgradeManager.UpgradeInfo[] info = new UpgradeManager.UpgradeInfo[1];
        int[] status = {-1};
        UpgradeManager.getInstance().checkForUpgrade((i, s) -> {
            info[0] = i;
            status[0] = s;
            answered.countDown();
        }, false, false, true);
        for (int n = 0; n < 100 && answered.getCount() > 0; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            answered.await(50, TimeUnit.MILLISECONDS);
        }

        assertEquals(0, status[0]);
        assertNotNull(info[0]);
        assertEquals(newer, info[0].versionLabel);
        assertTrue(info[0].isNewer);
        assertEquals("Faster inbox", UpgradeManager.getCachedDescription());
    }

    /**
     * The inbox's own upgrade check finds the newer build; over the inbox the user taps Update on
     * the update screen: the package that version.json names is fetched into the app's files and,
     * signed as the installed app, handed to the package installer; one signed by another key is
     * refused and deleted.
     */
    @Test
    public void theNewerBuildIsDownloadedAndHandedToTheInstallerUnlessItsSignatureDiffers() throws Exception {
        newerBuildServed();
        String json = UpgradeManager.buildVersionJsonUrl();
        upgrades.put(json.substring(upgrades.baseUrl().length()), ("{\"response\":{\"entries\":[{\"url\":\""
                + upgrades.baseUrl() + "builds/next.apk\"}]}}").getBytes(StandardCharsets.UTF_8));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        shadowOf(Looper.getMainLooper()).idle();
        deviceParamsRead("2015550104");
        simAccepted();
        Application app = (Application) context;
        SM_OOBE_MainActivity.setShowOobe(app, 1); // onboarded and provisioned, as InboxTest opens the inbox
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_SMS",
                "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        Robolectric.buildActivity(CM_VnoteInbox.class).setup();
        for (int n = 0; n < 100 && !UpgradeManager.getInstance().isUpgradeAvailable(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(UpgradeManager.getInstance().isUpgradeAvailable());

        Intent install = tapUpdateForPackageSignedBy("0a0b0c");
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK 0a0b0c", new String(Files.readAllBytes(new File(UpgradeManager.getApkFilePath()).toPath()), StandardCharsets.UTF_8));

        assertNull(tapUpdateForPackageSignedBy("0d0e0f"));
        assertFalse(new File(UpgradeManager.getApkFilePath()).exists());
    }

    /** Serves a package signed by the given key and taps Update; returns the installer intent, if one was started. */
    private Intent tapUpdateForPackageSignedBy(String signer) throws Exception {
        upgrades.put("builds/next.apk", ("APK " + signer).getBytes(StandardCharsets.UTF_8));
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[] {new Signature(signer)};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(UpgradeManager.getApkFilePath(), archive);
        Robolectric.buildActivity(CM_VnoteUpdateForm.class).setup().get().findViewById(R.id.update_button).performClick();
        for (int n = 0; n < 100 && UpgradeManager.getInstance().isApkPending(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf((Application) context).getNextStartedActivity()) != null; ) {
            if ("application/vnd.android.package-archive".equals(started.getType())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void networkRequestsWaitForTheMdnAndTheSimAndStopInAirplaneMode() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        StatusListener client = new StatusListener() {
            @Override public void onStatus(int status) { codes.add(status); }
            @Override public void onError(int status) { codes.add(status); }
        };
        NetworkStatus held = new NetworkStatus();
        held.start(client, 3);
        assertEquals(List.of(8), codes);

        // A new user's first start: the identifiers are read and the SIM validated; the request goes on.
        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.activationSent("+12015550102", mm1);
        mm1.stop();
        assertTrue(held.isConnected());

        airplaneMode(true);
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        airplaneMode(false);
        assertTrue(held.isConnected());
        held.stop();
    }
}
