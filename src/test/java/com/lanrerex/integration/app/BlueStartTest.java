package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.service.SMOmtpServiceHelper;
import com.dallenia.utils.ResetManager;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.lanrerex.app.vnotes.VnoteManager;

import java.time.Duration;
import java.util.List;

import killbill.KillBillStandIn;

import org.junit.Test;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start's choice of side: a process started with an OMTP SIM in (an MCCMNC of the default blue
 * list) starts the blue side (BlueAppInitializer) and leaves the MM1 side unstarted.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class BlueStartTest {

    @Test
    public void omtpSimStartsTheBlueSide() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(CM_App.shouldLaunchOmtpComboApp(app));
        assertSame(app, AppApplication.getApplication());
        assertNull(VnoteManager.getInstance());
    }

    /**
     * A SIM change on the blue side: the welcome screen's start registers the SIM receiver; Android's
     * SIM_STATE_CHANGED (LOADED) with a new SIM in (another number) resets the blue side, which sets
     * ResetManager's restart alarm before the process exits; when it fires, the reset goes on to the
     * provisioning check.
     */
    @Test
    public void newSimLoadedResetsTheBlueSideAndSchedulesItsRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KillBillStandIn billing = new KillBillStandIn();
        // The SIM in at the start: Android's sticky broadcast, which the receiver gets as it registers.
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");
        app.sendStickyBroadcast(loaded);
        WelcomeFlowTest.openWelcomeAndGrant(app, "BA01", billing, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15557654321");
        app.sendStickyBroadcast(loaded);
        assertTrue(StartReceiversTest.runUntilExit());
        PendingIntent restart = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        StartReceiversTest.assertRestartAlarm(ResetManager.class);

        // The alarm fires: the reset fetches the carrier's remote config again and goes on to check the mailbox's
        // provisioning status.
        restart.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> check = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(SMOmtpServiceHelper.ACTION_CHECK_PROVISIONING_STATUS).get();
        assertEquals(WorkInfo.State.ENQUEUED, check.get(check.size() - 1).getState());
        billing.stop();
    }

    public static class BlueSimRunner extends ProcessPerTestRunner {
        public BlueSimRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            return new Class<?>[] {BlueSim.class, OrderedBroadcasts.class};
        }
    }

    /** A SIM of the default blue list, in before the process starts. */
    @Implements(TelephonyManager.class)
    public static class BlueSim extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected String getSimOperator() {
            return "310410";
        }
    }
}
