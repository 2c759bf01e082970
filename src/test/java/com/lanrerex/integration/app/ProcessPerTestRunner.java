package com.lanrerex.integration.app;

import android.content.Intent;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts each test as Android starts a process: with static state of its own (a sandbox per test),
 * for tests whose path ends the process or leaves it exiting. TestCM_App does the rest of the start.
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
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] withOrdered = java.util.Arrays.copyOf(shadows, shadows.length + 1);
        withOrdered[shadows.length] = OrderedBroadcasts.class;
        return withOrdered;
    }

    /**
     * Android makes a new manifest receiver for each broadcast; Robolectric keeps one and sets an ordered
     * broadcast's result on it when the broadcast is sent, so two sent from the OMTP engine's thread before the
     * main looper runs finish one result twice ("Broadcast already finished"). No receiver here aborts an ordered
     * broadcast or reads its result, so it goes as a plain one, each receiver in turn on the main looper.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class OrderedBroadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            sendBroadcast(intent, receiverPermission);
        }
    }
}
