package com.dallenia.smgdrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.vvm_ui.activities.SettingsBackupRestoreActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.lanrerex.integration.app.BlueStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.resources.ViewIds;
import app.voicemail.drive.DriveBackup;
import drive.DriveStandIn;

/** Backup info (job X1) on the blue side's backup screen: what the Drive stand-in holds for this number. */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class DriveBackupInfoTest {

    @Test
    public void theBackupScreenShowsTheBackupOnDrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        DriveStandIn drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15557654321");
        Account account = new Account("owner@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "token-1");
        PreferenceStore.setSmgdriveSelectedGoogleAccount(account.name);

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
        drive.stop();
    }
}
