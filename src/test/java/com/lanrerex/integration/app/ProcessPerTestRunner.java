package com.lanrerex.integration.app;

import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Starts each test as Android starts a process: fresh static state (a sandbox of its own) and the
 * manifest's content providers created before Application.onCreate.
 */
public class ProcessPerTestRunner extends RobolectricTestRunner {

    public ProcessPerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {DeviceTelephonyManager.class};
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Android answers "" for a SIM operator name that is not set; Robolectric answers null. */
    @Implements(TelephonyManager.class)
    public static class DeviceTelephonyManager extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected String getSimOperatorName() {
            String name = super.getSimOperatorName();
            return name == null ? "" : name;
        }
    }
}
