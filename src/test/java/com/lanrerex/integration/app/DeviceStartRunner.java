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
 * Starts the app as a device does: the manifest's providers are created before Application.onCreate.
 * Tests add @Config(shadows = DeviceTelephony.class): a device's SIM operator name is "", never null.
 */
public class DeviceStartRunner extends RobolectricTestRunner {

    @Implements(TelephonyManager.class)
    public static class DeviceTelephony extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected String getSimOperatorName() {
            String name = super.getSimOperatorName();
            return name == null ? "" : name;
        }
    }

    public DeviceStartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Each test class gets its own sandbox, so the app's static state starts fresh, as a new process. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(getTestClass().getName() + "$process")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
