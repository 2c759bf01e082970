package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.permission.ProviderUris;

import com.albebex.vvm.AppStartTest;
import com.albebex.vvm.R;
import com.dallenia.omtp.OmtpSyncTest;
import com.dallenia.smcallsservices.settings.SMBlockedNumbersActivity;
import com.lanrerex.integration.app.Mm1Start;
import com.lanrerex.integration.app.ProcessPerTestRunner;
import com.lanrerex.integration.app.QueuedWork;

import java.io.File;

import mm1server.Mm1StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Notes deleted from the inbox go to Deleted (6); a voicemail from a number blocked in the settings' call services
 * goes to Blocked (7) and sets the batch-delete alarm for the oldest note of the two plus 30 days; the alarm, fired as
 * Android fires it, empties them of notes older than 30 days.
 */
@RunWith(ProcessPerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoEmptyTest {

    private static final long DAY_SECONDS = 24 * 60 * 60;
    private static final String MDN = "+15550100123";
    private static final String BLOCKED = "+16502539999";

    private static int count(Application app, int dirId) {
        // The provider takes no selection arguments: the rows are counted here.
        int count = 0;
        try (Cursor c = app.getContentResolver().query(ProviderUris.vnotes, null, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("dir_id")) == dirId) count++;
            }
        }
        return count;
    }

    @Test
    public void theAlarmDeletesOldNotesOfDeletedAndBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mm1StandIn mm1 = new Mm1StandIn();
        ActivityController<CM_VnoteInbox> opened = Mm1Start.provisioned(MDN, mm1);
        // The note sent 40 days ago is a row written here: the auto-empty goes by a note's own send time, and the
        // carrier's server sends what it delivers as sent now. Today's note arrives through the server's push.
        long now = System.currentTimeMillis() / 1000;
        NoteRows.stamp(app, NoteRows.insert(app, 3, "5551230001", "Sent 40 days ago"), now - 40 * DAY_SECONDS);
        Mm1Start.voicemailsArrive(mm1, MDN, "+15551230002");

        // Back in the inbox, both are swiped left and confirmed: they go to Deleted.
        opened.pause().stop().restart().resume();
        CM_VnoteInbox inbox = opened.get();
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        for (int deleted = 1; deleted <= 2; deleted++) {
            NoteRows.listCount(inbox, 4 - deleted); // with the welcome note, listed last
            NoteRows.swipe(list, ItemTouchHelper.LEFT);
            NoteRows.holder(list).itemView.findViewById(R.id.button_left).performClick(); // Deleted
            assertEquals(3 - deleted, NoteRows.listCount(inbox, 3 - deleted));
        }
        assertEquals(2, count(app, 6));

        // A voicemail from a number blocked in the settings arrives: it goes to Blocked, which sets the alarm for the
        // oldest note plus 30 days.
        block(inbox, BLOCKED);
        Mm1Start.voicemailsArrive(mm1, MDN, BLOCKED);
        mm1.stop();
        assertEquals(1, count(app, 7));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled;
            }
        }
        assertNotNull(alarm);
        assertEquals((now - 40 * DAY_SECONDS + 30 * DAY_SECONDS) * 1000, alarm.getTriggerAtMs(), 2000);

        // Android fires it: the note deleted 40 days after it was sent goes; today's and the blocked one stay.
        alarm.operation.send();
        for (int i = 0; i < 100 && count(app, 6) > 1; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, count(app, 6));
        assertEquals(1, count(app, 7));
    }

    /**
     * Settings, Call services, from the inbox's drawer: the number typed into the field its hint names, and Add tapped;
     * the list below shows the number.
     */
    static void block(CM_VnoteInbox inbox, String number) throws Exception {
        CM_VnoteSettingsForm settings = SettingsScreensTest.settingsFromTheDrawer(inbox);
        SMBlockedNumbersActivity blocking = (SMBlockedNumbersActivity) SettingsScreensTest.click(settings, "preference_callservices");
        TextView field = blocking.findViewById(R.id.addNumberEditView);
        assertEquals("Number to block", String.valueOf(field.getHint()));
        AppStartTest.type(field, number);
        View add = blocking.findViewById(R.id.addNumber);
        assertEquals("Add", AppStartTest.texts(add));
        AppStartTest.tap(add);
        AppStartTest.writePng(blocking.getWindow().getDecorView(), new File("target/blocked_numbers.png"));
        assertEquals(number, AppStartTest.texts(((ListView) blocking.findViewById(R.id.listview)).getChildAt(0)));
        // The toolbar's up arrow closes it: Settings, which opened it, is in front again.
        AppStartTest.tap(OmtpSyncTest.find(blocking.findViewById(R.id.toolbar), view -> view instanceof ImageButton));
        assertTrue(blocking.isFinishing());
        assertNull(shadowOf(blocking).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }
}
