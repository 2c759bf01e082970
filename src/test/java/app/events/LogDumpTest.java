package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.TextView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.app.customui.CM_RecipientTo;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.ComposeSendTest;
import com.lanrerex.app.vnotes.ThemeSettingTest;
import com.lanrerex.integration.app.Mm1Start;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log2.VvmLog;
import app.logging.DebugLog;
import mm1server.Mm1StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logs: DebugLog and VvmLog lines reach the app's log files, and the hidden key sequence
 * "#*83867#" (typed as a recipient) zips the app data and uploads it to the storage stand-in; "#*33842343#" shows
 * the device identifiers, whose Copy puts them on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)

public class LogDumpTest {

    @Test
    @Config(qualifiers = "night")
    public void logsAreWrittenAndTheKeySequenceUploadsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DebugLog.logError(1, "mm1 marker %d", 41);
        VvmLog.error("blue marker %d", 42);

        // Typed where the app reads it: the recipients of the record form, opened from the inbox's Compose item.
        Mm1StandIn mm1 = new Mm1StandIn();
        CM_VnoteInbox inbox = Mm1Start.provisioned("+15550100123", mm1).get();
        mm1.stop();
        TextView recipients = ((CM_RecipientTo) ComposeSendTest.compose(inbox).findViewById(R.id.recipientField)).getEditor();
        AppStartTest.type(recipients, "#*83867#");
        assertEquals("", recipients.getText().toString()); // taken as a command
        File logs = new File(app.getNoBackupFilesDir(),
                "firebase-storage/storage-bucket.example/" + app.getPackageName() + "/logs");
        File[] uploaded = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            uploaded = logs.listFiles((dir, name) -> name.startsWith("vvmdump_") && name.endsWith(".zip"));
            if (uploaded != null && uploaded.length > 0) {
                break;
            }
        }
        assertTrue(uploaded != null && uploaded.length == 1);

        String logText = "";
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploaded[0]))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".log")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    logText += out.toString(StandardCharsets.UTF_8.name());
                }
            }
        }
        assertTrue(logText.contains("mm1 marker 41"));
        assertTrue(logText.contains("blue marker 42"));

        // The identifiers dialog: its title, the report, then the Copy and Close buttons, which read on the dark
        // phone's dialog; Copy fills the clipboard.
        AppStartTest.type(recipients, "#*33842343#");
        Dialog identifiers = ShadowDialog.getLatestDialog();
        AppStartTest.writePng(identifiers.getWindow().getDecorView(), new File("target/device-identifiers.png"));
        ThemeSettingTest.assertReads(identifiers.findViewById(R.id.copy_button));
        ThemeSettingTest.assertReads(identifiers.findViewById(R.id.neutral_button));
        String shown = AppStartTest.texts(identifiers.getWindow().getDecorView());
        String title = app.getString(R.string.device_identifiers_dlg_title);
        assertTrue(shown, shown.startsWith(title + "\n") && shown.endsWith(
                "\n" + app.getString(R.string.dialog_button_copy) + "\n" + app.getString(R.string.dialog_button_close)));
        AppStartTest.tap(identifiers.findViewById(R.id.copy_button));
        String report = ((TextView) identifiers.findViewById(R.id.text)).getText().toString();
        assertEquals(title + "\n\n" + report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
