package com.lanrerex.integration.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.dallenia.common.app.AppApplication;
import com.lanrerex.app.vnotes.VnoteManager;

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

    public static class BlueSimRunner extends ProcessPerTestRunner {
        public BlueSimRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            return new Class<?>[] {BlueSim.class};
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
