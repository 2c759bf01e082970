package com.dallenia.smgdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.activities.SettingsBackupRestoreActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.albebex.vvm.AppStartTest;
import com.lanrerex.integration.app.BlueStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.resources.ViewIds;
import app.voicemail.drive.DriveBackup;
import drive.DriveStandIn;

/**
 * Drive backup (job X1) on the blue side's backup screen: the backup info shows what the Drive stand-in
 * holds for this number; the OMTP store's voicemails back up there and restore into an emptied store.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class DriveBackupInfoTest {

    private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("owner@gmail.com", "com.google");
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15557654321");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-1");
        PreferenceStore.setSmgdriveSelectedGoogleAccount(account.name);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void theBackupScreenShowsTheBackupOnDrive() throws Exception {
        // an earlier backup of this number: three voicemails of 4 MiB (0.01 GB), made at a known time
        Drive client = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer seed")).setRootUrl(drive.getRootUrl()).build();
        String folder = null;
        for (String name : new String[] {"voicemail-backup", DriveBackup.getMdn(), "voicemails"})
            folder = client.files().create(new File().setName(name).setMimeType("application/vnd.google-apps.folder")
                    .setParents(folder == null ? null : List.of(folder))
                    .setAppProperties(name.equals("voicemails") ? Map.of("backupLastTimeMS", "1700000000000") : null))
                    .execute().getId();
        for (int i = 0; i < 3; i++)
            client.files().create(new File().setName("vm" + i + ".amr").setParents(List.of(folder)),
                    new ByteArrayContent("audio/amr", new byte[4 << 20])).execute();

        Activity screen = Robolectric.buildActivity(SettingsBackupRestoreActivity.class,
                new Intent(app, SettingsBackupRestoreActivity.class)).setup().get();
        TextView summary = screen.findViewById(ViewIds.backupItem).findViewById(ViewIds.settingsItemSummary);
        for (int i = 0; i < 500 && !summary.getText().toString().contains("\n"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(app.getString(com.albebex.vvm.R.string.backup_summary_prefix)
                + app.getString(com.albebex.vvm.R.string.backup_count_and_time_format, "3",
                        DateTimeFormats.formatDateTime(1_700_000_000_000L, 1, 0, 0))
                + "\n" + app.getString(com.albebex.vvm.R.string.storage_usage_format, "0.01", "15"), summary.getText().toString());
        // The screen's title and its rows' titles read above the backup's summary.
        String shown = AppStartTest.texts(screen.getWindow().getDecorView());
        for (int title : new int[] {com.albebex.vvm.R.string.bluesettings_backup_restore,
                com.albebex.vvm.R.string.backup_switch_title, com.albebex.vvm.R.string.backup_item_title})
            assertTrue(shown, shown.contains(app.getString(title)));
    }

    @Test
    public void theStoredVoicemailBacksUpIntoTheNumbersFolderAndRestoresIntoTheEmptiedStore() throws Exception {
        // the carrier's remote config turns backup on, and so did the user
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("vvm_ads_config",
                "{\"enabled\":true,\"dish_flavor_settings\":[{\"name\":\"default\",\"backup_restore_enabled\":true}]}"));
        PreferenceStore.setEnableBackupRestore(true);
        // a voicemail as the OMTP sync stores it
        byte[] amr = "#!AMR\n\u0004voice of the caller".getBytes(StandardCharsets.ISO_8859_1);
        SMVoicemailProvider inbox = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
        Uri uri = inbox.insert(VoicemailImpl.createEmptyBuilder().setSourceId("7").setNumber("0698765432")
                .setTimestamp(1_700_000_000_000L).setDuration(12).setIsRead(false).build());
        inbox.writePayloads(inbox.getVoicemail(uri), List.of(new VoicemailPayloadImpl(1_700_000_000_000L,
                "audio/amr", amr, "7", "1")));

        // the screen fetches the backup info for the chosen account, then makes the first backup
        Intent intent = new Intent(app, SettingsBackupRestoreActivity.class);
        DriveBackupTest.openBackupScreen(SettingsBackupRestoreActivity.class, intent);
        JsonObject audio = drive.getFiles().stream()
                .filter(f -> f.get("mimeType").getAsString().startsWith("audio/")).findFirst().orElseThrow();
        assertArrayEquals(amr, drive.getContent(audio.get("id").getAsString()));
        List<String> path = new ArrayList<>();
        for (JsonObject f = audio; f.getAsJsonArray("parents").size() > 0; path.add(0, f.get("name").getAsString())) {
            String parent = f.getAsJsonArray("parents").get(0).getAsString();
            f = drive.getFiles().stream().filter(g -> g.get("id").getAsString().equals(parent)).findFirst().orElseThrow();
        }
        assertEquals(List.of("voicemail-backup", DriveBackup.getMdn(), "voicemails"), path);

        // the store is emptied; signed out and in again, the screen restores before it backs up
        inbox.delete(uri);
        assertEquals(0, inbox.getAllVoicemails().size());
        SMGDriveController.invalidateGoogleAccount(account.name);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, "token-2");
        DriveBackupTest.openBackupScreen(SettingsBackupRestoreActivity.class, intent);
        SMVoicemailProvider saved = SMVoicemailProvider.getProvider(FolderAuthority.SAVED);
        Voicemail restored = saved.getAllVoicemails().get(0);
        assertEquals("0698765432", restored.getNumber());
        assertEquals(1_700_000_000_000L, restored.getTimestampMillis());
        assertArrayEquals(amr, saved.getAttachmentBytes(saved.getAttachments(restored.getUri()).get(0).getUri()));
    }
}
