package com.dallenia.smgdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.data.AbstractVoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import backup.BackupRequest;
import drive.DriveStandIn;
import mms.VnotesDbUtils;

/** Drive backup and restore (job X1): the backup worker against the Drive stand-in. */
@RunWith(ProcessPerTestRunner.class)

public class DriveBackupTest {

    private static final String ACCOUNT = "owner@gmail.com";
    private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private static final byte[] AMR = "#!AMR\n\u0004voice of the caller".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account(ACCOUNT, "com.google");
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the start's queued work, remote config defaults included
        drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        // the carrier's remote config turns backup on; the user chose the account on the backup screen
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        PreferenceStore.setEnableBackupRestore(true);
        PreferenceStore.setSmgdriveSelectedGoogleAccount(ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15557654321");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // static state outlives a test under Robolectric: start signed out, with no backup made yet
        SMGDriveController.invalidateGoogleAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void withoutATokenTheBackupFailsSignInAndIsRetried() throws Exception {
        // the account is on the phone, but AccountManager has no Drive token for it
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertTrue(drive.getFiles().isEmpty());
    }

    @Test
    public void voicemailBacksUpToDriveAndRestoresIntoAnEmptyStore() throws Exception {
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-1");
        BackupRequest store = AppApplication.getSession();
        long sent = 1_700_000_000_000L;
        store.insertBackupVoicemail(VoicemailImpl.createEmptyBuilder().setNumber("+15551230000")
                        .setTimestamp(sent).setSourceId("guid-1").setDuration(4).build(),
                List.of(new VoicemailPayloadImpl(sent, "audio/amr", AMR, "guid-1", "1")));
        AbstractVoicemailAttachment held = audio(store);

        // first run: restore (nothing yet), then the backup
        assertEquals(ListenableWorker.Result.success(), runWorker());
        JsonObject uploaded = drive.getFiles().stream()
                .filter(f -> f.get("mimeType").getAsString().startsWith("audio/")).findFirst().orElse(null);
        assertNotNull(uploaded);
        assertEquals(held.getMd5Checksum(), uploaded.get("md5Checksum").getAsString());

        // the store is emptied; the account is signed out and in again, so the next run restores first
        VnotesDbUtils.getDb(0).deleteRows("vnotes", "");
        VnotesDbUtils.getDb(1).deleteRows("vnotes", "");
        assertTrue(store.getBackupVoicemails().isEmpty());
        SMGDriveController.invalidateGoogleAccount(ACCOUNT);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-2");

        assertEquals(ListenableWorker.Result.success(), runWorker());
        AbstractVoicemailAttachment restored = audio(store);
        assertEquals(held.getMd5Checksum(), restored.getMd5Checksum());
        assertEquals("guid-1", restored.getVoicemail().getSourceId());
        assertEquals(sent, restored.getVoicemail().getTimestampMillis());
    }

    private static AbstractVoicemailAttachment audio(BackupRequest store) {
        for (VoicemailAttachment a : store.getBackupVoicemails())
            if (a.getMimeType().startsWith("audio/"))
                return (AbstractVoicemailAttachment) a;
        throw new AssertionError("no voicemail with audio in the store");
    }

    /** Runs the backup worker as WorkManager does, on a background thread, while the main looper turns. */
    private ListenableWorker.Result runWorker() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        SMGDriveBackupWorker worker = new SMGDriveBackupWorker(app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, executor,
                null, null, null, null));
        Future<ListenableWorker.Result> result = executor.submit((Callable<ListenableWorker.Result>) worker::doWork);
        long end = System.currentTimeMillis() + 60_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        executor.shutdown();
        return result.get(1, TimeUnit.SECONDS);
    }
}
