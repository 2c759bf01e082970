package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.lanrerex.integration.app.Mm1Start;

import mm1server.Mm1StandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback: a voicemail that the carrier's MM1 server delivers after a new user's first start. Tapped in
 * the inbox, it opens the playback screen with its caller and date, plays through VnotePlayer, and the
 * route icon follows the route chosen with a Bluetooth headset connected; the row's own play button plays it inline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    @Test
    public void noteOpensAndPlaysFromTheInboxAndRoutesFollowTheIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> started = Mm1Start.provisioned("+15550100123", mm1);
        // The media player opens files by descriptor (the arriving note's length, its playback); the shadow knows them
        // as "vnote-amr", 5 s long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "vnote-amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("vnote-amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A voicemail from (650) 253-0000 comes from the carrier's MM1 server.
        Mm1Start.receive(mm1, "+15550100123", "+16502530000");
        mm1.stop();
        // The phone's earpiece and speaker, and a Bluetooth headset that is connected.
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        shadowOf(audio).setOutputDevices(Arrays.asList(earpiece, speaker, sco, a2dp));
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker, sco));

        // Back in the inbox, it lists the note above the welcome note; the row's own play button plays it in the list.
        started.pause().stop().restart().resume();
        CM_VnoteInbox inbox = started.get();
        assertEquals(2, NoteRows.listCount(inbox, 2));
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        NoteRows.holder(list).itemView.findViewById(R.id.play).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, inbox.getPlayerState());
        View playing = NoteRows.holder(list).itemView;
        assertTrue(playing.findViewById(R.id.buttonPause).isShown());
        // With the headset connected the row's route icon offers the routes by name; the speaker is chosen.
        shown(playing, R.id.buttonSpeakerOff, R.id.buttonSpeakerOn, R.id.buttonBluetooth).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        String offered = AppStartTest.texts(sheet.getWindow().getDecorView());
        assertTrue(offered, offered.contains("Bluetooth") && offered.contains("Speaker"));
        sheet.findViewById(R.id.layout_speaker).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        playing.findViewById(R.id.listItemContainer).performClick(); // stops and folds the row

        // A tap on the row opens the playback screen: its caller (no contact: the number) and the date the server sent it.
        NoteRows.holder(list).itemView.performClick();
        Intent opened = shadowOf(inbox).getNextStartedActivityForResult().intent;
        ActivityController<CM_VnotePlaybackForm> controller = Robolectric.buildActivity(CM_VnotePlaybackForm.class, opened).create();
        assertFalse(controller.get().isFinishing());
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        CM_VnotePlaybackForm form = controller.get();
        String details = AppStartTest.texts(form.getWindow().getDecorView());
        String sent = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date());
        assertTrue(details, details.contains("(650) 253-0000") && details.contains(sent));
        AppStartTest.writePng(form.getWindow().getDecorView(), new File("target/playback.png"));

        // The route icon shows the route chosen in the list (the speaker), not the connected headset.
        int[] icons = {R.id.speakerOffBtn, R.id.speakerOnBtn, R.id.buttonBluetooth};
        List<Integer> devices = Arrays.asList(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertEquals(R.id.speakerOnBtn, shown(form.getWindow().getDecorView(), icons).getId());

        SeekBar seekBar = form.findViewById(R.id.seekBar);
        assertTrue(form.findViewById(R.id.playBtn).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(form.findViewById(R.id.pauseBtn).isShown());
        assertTrue("position moves", seekBar.getProgress() > 0);

        // The route icon cycles earpiece, speaker, headset; after each tap it shows the route taken.
        Set<Integer> taken = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            shown(form.getWindow().getDecorView(), icons).performClick();
            ShadowLooper.idleMainLooper();
            int route = devices.indexOf(audio.getCommunicationDevice().getType());
            taken.add(route);
            assertEquals(icons[route], shown(form.getWindow().getDecorView(), icons).getId());
        }
        assertEquals(3, taken.size());

        assertTrue(form.findViewById(R.id.pauseBtn).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(form.findViewById(R.id.playBtn).isShown());
    }

    /** The one of the views with these ids that shows. */
    private static View shown(View root, int... ids) {
        for (int id : ids) {
            if (root.findViewById(id).isShown()) return root.findViewById(id);
        }
        throw new AssertionError("none shows");
    }
}
