package com.lanrerex.integration.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of WorkManager and the radio, for tests: WorkManager runs no queued work by itself under
 * Robolectric, so the queued work runs here as WorkManager would run it; and the SMS PDU the radio hands up.
 */
public final class QueuedWork {

    /** The ids of the work already run, as WorkManager marks it finished (one process per test). */
    public static final Set<String> DONE = new HashSet<>();

    private QueuedWork() {
    }

    /**
     * Runs once each the unfinished work (chained work once the test ran its prerequisites) of the workers
     * whose class name starts with the prefix, with the work that it queues, from each stored WorkSpec; the
     * main looper is idled before and after each piece.
     */
    public static void run(Application app, String workerClassPrefix) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        Configuration config = workManager.getConfiguration();
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            boolean ran = true;
            for (int round = 0; round < 5 && ran; round++) {
                ran = false;
                // WorkManager stores and schedules a request (the test's, or one that the last round's work queued) on its
                // own serial task thread: wait for it.
                CountDownLatch enqueued = new CountDownLatch(1);
                workManager.getWorkTaskExecutor().executeOnBackgroundThread(enqueued::countDown);
                enqueued.await(10, TimeUnit.SECONDS);
                for (String id : background.submit(() -> workManager.getWorkDatabase().workSpecDao().getAllUnfinishedWork()).get()) {
                    WorkSpec spec = background.submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
                    List<String> prerequisites = background.submit(
                            () -> workManager.getWorkDatabase().dependencyDao().getPrerequisites(id)).get();
                    if (!spec.workerClassName.startsWith(workerClassPrefix) || !DONE.containsAll(prerequisites) || !DONE.add(id)) {
                        continue;
                    }
                    Worker worker = (Worker) config.getWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName,
                            new WorkerParameters(UUID.fromString(id), spec.input, Collections.emptyList(),
                                    new WorkerParameters.RuntimeExtras(), 0, config.getExecutor(), workManager.getWorkTaskExecutor(),
                                    config.getWorkerFactory(), null, null));
                    background.submit(worker::doWork).get();
                    shadowOf(Looper.getMainLooper()).idle();
                    ran = true;
                }
            }
        } finally {
            background.shutdown();
        }
    }

    /** Runs the queued work as {@link #run} does, again and again, until the condition holds. */
    public static void runUntil(Application app, String workerClassPrefix, BooleanSupplier condition) throws Exception {
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            run(app, workerClassPrefix);
            Thread.sleep(50);
        }
    }

    /** An SMS-DELIVER PDU (no SMSC, GSM 7-bit text) from a sender, as the radio hands it up. */
    public static byte[] deliverPdu(String sender, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = sender.replace("+", "");
        pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(new byte[]{0x00, 0x00, 0x62, 0x21, 0x51, 0x71, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }
}
