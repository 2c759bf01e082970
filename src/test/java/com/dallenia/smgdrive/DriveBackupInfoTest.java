package com.dallenia.smgdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.omtp.OmtpSyncTest;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.activities.BlueSettingsTest;
import com.dallenia.vvm_ui.activities.InboxRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.SettingsBackupRestoreActivity;
import com.dallenia.vvm_ui.activities.SettingsMainActivity;
import com.dallenia.vvm_ui.activities.WelcomeFlowTest;
import com.google.gson.JsonObject;
import com.albebex.vvm.AppStartTest;
import com.icegreen.greenmail.util.GreenMail;
import com.lanrerex.integration.app.BlueStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;
import app.voicemail.drive.DriveBackup;
import drive.DriveStandIn;
import killbill.KillBillStandIn;

/**
 * Drive backup on the blue side, after its start: Settings, Backup and restore, the switch turned on and
 * the phone's Google account picked: the voicemail that the OMTP sync brought backs up into the number's folder
 * on the Drive stand-in, and the screen tells the backup; deleted in the inbox, it comes back into Saved from the
 * backup once the account has signed in again.
 */
@RunWith(BlueStartTest.BlueSimRunner.class)
public class DriveBackupInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSyncedVoicemailBacksUpFromSettingsAndRestoresIntoSavedOnceDeleted() throws Exception {
        DriveStandIn drive = new DriveStandIn();
        Files.write(VvmOverrideProperties.getPropertiesFile().toPath(),
                ("drive_root_url=" + drive.getRootUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        Account account = new Account("owner@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, DriveBackupTest.TOKEN_TYPE, "token-1");
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@gmail.com", "com.google")); // no Drive access
        GreenMail server = OmtpSyncTest.mailbox();
        OmtpSyncTest.deliverVoicemail(server, "0698765432");
        KillBillStandIn billing = new KillBillStandIn();
        // The carrier's remote config turns backup on.
        InboxRecyclerViewActivity inbox = WelcomeFlowTest.openInbox(app, server.getImap().getPort(), billing, "\"backup_restore_enabled\":true,");
        assertEquals(List.of("0698765432"), OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 1));

        // The screen fetches the backup info for the picked account, then makes the first backup.
        Activity settings = BlueSettingsTest.clickOpens(inbox, ViewIds.drawerButton, SettingsMainActivity.class);
        Activity screen = BlueSettingsTest.clickOpens(settings, ViewIds.backupRestoreItem, SettingsBackupRestoreActivity.class);
        DriveBackupTest.switchOnAndPick(screen, account.name);
        JsonObject audio = drive.getFiles().stream()
                .filter(f -> f.get("mimeType").getAsString().startsWith("audio/")).findFirst().orElseThrow();
        assertArrayEquals(OmtpSyncTest.AMR, drive.getContent(audio.get("id").getAsString()));
        List<String> path = new ArrayList<>();
        for (JsonObject f = audio; f.getAsJsonArray("parents").size() > 0; path.add(0, f.get("name").getAsString())) {
            String parent = f.getAsJsonArray("parents").get(0).getAsString();
            f = drive.getFiles().stream().filter(g -> g.get("id").getAsString().equals(parent)).findFirst().orElseThrow();
        }
        assertEquals(List.of("voicemail-backup", DriveBackup.getMdn(), "voicemails"), path);
        TextView summary = screen.findViewById(ViewIds.backupItem).findViewById(ViewIds.settingsItemSummary);
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("(1 voicemails)"));
        // The screen's title and its rows' titles read above the backup's summary.
        String shown = AppStartTest.texts(screen.getWindow().getDecorView());
        for (int title : new int[] {com.albebex.vvm.R.string.bluesettings_backup_restore,
                com.albebex.vvm.R.string.backup_switch_title, com.albebex.vvm.R.string.backup_item_title})
            assertTrue(shown, shown.contains(app.getString(title)));

        // Signed out: the phone's other account picked on the screen (its sign-in fails). Deleted from the inbox's
        // selection bar; on the screen again, this account picked: signed in again, the screen restores before it
        // backs up.
        DriveBackupTest.pick(screen, "other@gmail.com");
        OmtpSyncTest.selectAndPick(inbox, "0698765432", R.id.blueui_menu_delete);
        assertEquals(List.of(), OmtpSyncTest.numbersOnceStored(FolderAuthority.INBOX, 0));
        AccountManager.get(app).setAuthToken(account, DriveBackupTest.TOKEN_TYPE, "token-2"); // Google's new token, once asked
        screen = BlueSettingsTest.clickOpens(settings, ViewIds.backupRestoreItem, SettingsBackupRestoreActivity.class);
        DriveBackupTest.pick(screen, account.name);
        SMVoicemailProvider saved = SMVoicemailProvider.getProvider(FolderAuthority.SAVED);
        Voicemail restored = saved.getAllVoicemails().get(0);
        assertEquals("0698765432", restored.getNumber());
        assertArrayEquals(OmtpSyncTest.AMR, saved.getAttachmentBytes(saved.getAttachments(restored.getUri()).get(0).getUri()));
        billing.stop();
        server.stop();
        drive.stop();
    }
}
