package com.dallenia.vvm_ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;
import com.dallenia.vvm_ui.R;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.albebex.vvm.AppStartTest;
import com.dallenia.vvm_ui.views.VoicemailInfoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voicemail list and playback (job O3): a voicemail stored in the inbox as the OMTP sync stores
 * it is listed by the inbox screen, and the notification's play intent opens it on the playback screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inboxListsTheStoredVoicemailAndThePlayIntentOpensItsPlaybackScreen() throws Exception {
        // The folders that the start makes (AppApplication.init); under Robolectric that start ends early.
        StorageUtils.initialize();
        SMVoicemailProvider store = SMVoicemailProvider.getProvider(FolderAuthority.INBOX);
        Uri uri = store.insert(VoicemailImpl.createEmptyBuilder()
                .setSourceId("7").setSourcePackage(app.getPackageName()).setNumber("0698765432")
                .setTimestamp(1_700_000_000_000L).setDuration(12).setIsRead(false).build());
        store.writePayloads(store.getVoicemail(uri), List.of(new VoicemailPayloadImpl(1_700_000_000_000L,
                "audio/amr", "#!AMR\n".getBytes(StandardCharsets.US_ASCII), "7", "1")));

        Intent play = new Intent(app, InboxRecyclerViewActivity.class)
                .putExtra(BaseRecyclerViewActivity.EXTRA_VOICEMAIL_URI, uri)
                .putExtra(BaseRecyclerViewActivity.EXTRA_START_PLAYING, true);
        InboxRecyclerViewActivity inbox = Robolectric.buildActivity(InboxRecyclerViewActivity.class, play)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = inbox.findViewById(R.id.blueui_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(AppStartTest.texts(list).contains("0698765432"));

        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(uri, playback.getParcelableExtra(BaseRecyclerViewActivity.EXTRA_VM_URI));
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, playback).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("0698765432", ((VoicemailInfoView) screen.findViewById(R.id.blueui_info_view)).getVM().getNumber());
    }

}
