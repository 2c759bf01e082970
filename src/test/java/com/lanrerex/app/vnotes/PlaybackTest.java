package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.SeekBar;

import com.albebex.vvm.R;
import com.lanrerex.app.activities.SM_OOBE_MainActivity;

import app.config4.ConfigManager;
import app.permission.ProviderUris;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback (job M5): a note stored through the app's provider, with its amr file where the app keeps its notes,
 * plays in the playback screen through VnotePlayer; the speaker button makes the speaker the communication device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playbackFormPlaysTheNoteAndSwitchesToSpeaker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SM_OOBE_MainActivity.setShowOobe(app, 1);
        ConfigManager.getInstance().isValid(12812, 0, 0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS");

        long id = insertNote(app, "VN-5551230001.amr");
        File amr = new File(VnoteHelper.getVnoteStorageDir(), "VN-5551230001.amr");
        try (FileOutputStream out = new FileOutputStream(amr)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
        }
        // The player opens the file by descriptor; the shadow knows it as "vnote-amr", 5 s long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "vnote-amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("vnote-amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));

        Intent intent = new Intent(app, CM_VnotePlaybackForm.class).putExtra("vnoteid", (int) id).putExtra("vnotedir", 3);
        ActivityController<CM_VnotePlaybackForm> controller = Robolectric.buildActivity(CM_VnotePlaybackForm.class, intent).create();
        assertFalse(controller.get().isFinishing());
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        CM_VnotePlaybackForm form = controller.get();
        SeekBar seekBar = form.findViewById(R.id.seekBar);

        assertTrue(form.findViewById(R.id.playBtn).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(form.findViewById(R.id.pauseBtn).isShown());
        assertTrue("position moves", seekBar.getProgress() > 0);

        // The phone's earpiece and speaker: the speaker button makes the speaker the communication device.
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> outputs = Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        shadowOf(audio).setOutputDevices(outputs);
        shadowOf(audio).setAvailableCommunicationDevices(outputs);
        assertTrue(form.findViewById(R.id.speakerOffBtn).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());

        assertTrue(form.findViewById(R.id.pauseBtn).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(form.findViewById(R.id.playBtn).isShown());
    }

    private static long insertNote(Application app, String fileName) {
        ContentValues values = new ContentValues();
        values.put("dir_id", 3);
        values.put("sender_mdn", "5551230001");
        values.put("sender_name", "Caller");
        values.put("status", 0);
        values.put("recv_timestamp", System.currentTimeMillis() / 1000L);
        values.put("sent_timestamp", System.currentTimeMillis() / 1000L);
        Uri note = app.getContentResolver().insert(ProviderUris.vnotes, values);
        ContentValues mime = new ContentValues();
        mime.put("record_id", ContentUris.parseId(note));
        mime.put("file_type", 18); // audio/amr
        mime.put("file_order", 0);
        mime.put("filename_only", fileName);
        mime.put("file_size", 6);
        mime.put("duration", 5);
        mime.put("mime_guid", "guid-1");
        app.getContentResolver().insert(ProviderUris.vnotesMime, mime);
        return ContentUris.parseId(note);
    }
}
