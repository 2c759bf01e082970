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


import com.dallenia.common.dish.SubscriberInfo.SubscriberStatus;
import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.CM_VnoteUpdateForm;
import com.lanrerex.app.vnotes.VnoteManager;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.config4.ConfigManager;
import app.net.UpgradeManager;
import app.smf.SubscriberPrefs;
import app.telephony.StatusListener;
import netstate.NetworkStatus;
import mm1server.Mm1StandIn;
import upgradeserver.UpgradeStandIn;

/**
 * Network and device gates and the self-update version check, against the DOP and
 * upgrade-server stand-ins that the app's own settings point at.
 */
@RunWith(ProcessPerTestRunner.class)
public class NetworkGatesTest {

    /** The app's context: the process's first Application, which its singletons keep. */
    private Context context;
    private static UpgradeStandIn upgrades;

    @BeforeClass
    public static void startServers() throws Exception {
        upgrades = new UpgradeStandIn();
    }

    @AfterClass
    public static void stopServers() {
        upgrades.stop();
    }

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        RuntimeEnvironment.getApplication();
        context = VnoteManager.getAppContext();
        ConfigManager.getInstance().putString(1284, 0, upgrades.baseUrl());
    }

    /** The first start on an MM1 SIM, to the provisioned line (the MDN read, the device gate passed). */
    private static Mm1StandIn simAccepted(String mdn) throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.provisioned(mdn, mm1);
        mm1.stop();
        return mm1;
    }

    /** The start's DOP check (queued by the identifiers' read) finds the line active. */
    @Test
    public void dopCheckActivatesTheDeviceOfAnActiveSubscriber() throws Exception {
        Mm1StandIn mm1 = new Mm1StandIn();
        Mm1Start.activationSent("+15550100123", mm1);
        mm1.stop();

        assertEquals(SubscriberStatus.SUBSCRIBER_STATUS_ACTIVE, SubscriberPrefs.getSubscriberStatus(context));
        assertEquals("S+15550100123", SubscriberPrefs.getDopSubscriberId(context));
        assertFalse(DopProvisioner.needsActivation(context));
    }

    /**
     * Puts a version file announcing the next major build on the upgrade server, and the version.json naming its
     * package, the path apk there; returns its label.
     */
    public static String newerBuildServed(UpgradeStandIn upgrades, String apk) {
        int[] running = com.lanrerex.integration.app.CM_App.getBuildVersion();
        StringBuilder newer = new StringBuilder().append(running[0] + 1);
        for (int i = 1; i < running.length; i++) {
            newer.append('.').append(running[i]);
        }
        String url = UpgradeManager.buildVersionXmlUrl();
        assertTrue(url, url.startsWith(upgrades.baseUrl()));
        upgrades.put(url.substring(upgrades.baseUrl().length()), ("<Upgrade><VersionLabel>" + newer
                + "</VersionLabel><VersionText>Faster inbox</VersionText></Upgrade>").getBytes(StandardCharsets.UTF_8));
        String json = UpgradeManager.buildVersionJsonUrl();
        upgrades.put(json.substring(upgrades.baseUrl().length()), ("{\"response\":{\"entries\":[{\"url\":\""
                + upgrades.baseUrl() + apk + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        return newer.toString();
    }

    /** The carrier's configuration SMS asking for an upgrade check, delivered and worked until the check finds the build. */
    public static void upgradeCheckPushed(Mm1StandIn carrier, String mdn) throws Exception {
        carrier.configure(mdn, 1044, "1");
        Mm1Start.deliverSms(carrier.takeSms(mdn));
        QueuedWork.run(RuntimeEnvironment.getApplication(), "com.lanrerex");
        for (long end = System.currentTimeMillis() + 30000;
                System.currentTimeMillis() < end && !UpgradeManager.getInstance().isUpgradeAvailable(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The carrier's configuration SMS asking for an upgrade check: the check reads the served version file and finds the newer build; over the inbox the
     * user taps Update on the update screen: the package that version.json names is fetched into the app's files
     * and, signed as the installed app, handed to the package installer; one signed by another key is refused
     * and deleted.
     */
    @Test
    public void theNewerBuildIsFoundDownloadedAndHandedToTheInstallerUnlessItsSignatureDiffers() throws Exception {
        newerBuildServed(upgrades, "builds/next.apk");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        upgradeCheckPushed(simAccepted("+15550100123"), "+15550100123");
        assertTrue(UpgradeManager.getInstance().isUpgradeAvailable());
        assertEquals("Faster inbox", UpgradeManager.getCachedDescription());

        Intent install = tapUpdateForPackageSignedBy("0a0b0c");
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK 0a0b0c", new String(Files.readAllBytes(new File(UpgradeManager.getApkFilePath()).toPath()), StandardCharsets.UTF_8));

        assertNull(tapUpdateForPackageSignedBy("0d0e0f"));
        assertFalse(new File(UpgradeManager.getApkFilePath()).exists());
    }

    /** The carrier's package URL names another file: the package is saved under the name that is verified and installed. */
    @Test
    public void aConfiguredPackageUrlNamesTheSavedPackage() throws Exception {
        newerBuildServed(upgrades, "builds/next.apk");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        Mm1StandIn carrier = simAccepted("+15550100123");
        ConfigManager.getInstance().putString(1290, 0, upgrades.baseUrl() + "builds/next.apk");
        upgradeCheckPushed(carrier, "+15550100123");

        assertNotNull(tapUpdateForPackageSignedBy("0a0b0c"));
        assertEquals("APK 0a0b0c", new String(Files.readAllBytes(new File(UpgradeManager.getApkFilePath()).toPath()), StandardCharsets.UTF_8));
    }

    /** Serves a package signed by the given key and taps Update; returns the installer intent, if one was started. */
    private Intent tapUpdateForPackageSignedBy(String signer) throws Exception {
        upgrades.put("builds/next.apk", ("APK " + signer).getBytes(StandardCharsets.UTF_8));
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[] {new Signature(signer)};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(UpgradeManager.getApkFilePath(), archive);
        while (shadowOf((Application) context).getNextStartedActivity() != null) {
            // the screens started before the tap
        }
        Robolectric.buildActivity(CM_VnoteUpdateForm.class).setup().get().findViewById(R.id.update_button).performClick();
        for (long end = System.currentTimeMillis() + 30000;
                System.currentTimeMillis() < end && UpgradeManager.getInstance().isApkPending(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf((Application) context).getNextStartedActivity()) != null; ) {
            if ("application/vnd.android.package-archive".equals(started.getType())) {
                return started;
            }
        }
        return null;
    }

    /** Airplane mode switched, as Android broadcasts it; the work it queues runs. */
    private void airplaneMode(boolean on) throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        QueuedWork.run((Application) context, "com.lanrerex");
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

        simAccepted("+15550100123");
        assertTrue(held.isConnected());

        airplaneMode(true);
        assertEquals(Integer.valueOf(2), codes.get(codes.size() - 1));
        airplaneMode(false);
        assertTrue(held.isConnected());
        held.stop();
    }
}
