package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.permission.ProviderUris;

import com.lanrerex.integration.app.ProcessPerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** M11: the batch-delete alarm empties Deleted (6) and Blocked (7) of notes older than 30 days. */
@RunWith(ProcessPerTestRunner.class)
public class AutoEmptyTest {

    private static final long DAY_SECONDS = 24 * 60 * 60;

    private static void insert(ContentResolver resolver, int dirId, long ageDays) {
        ContentValues note = new ContentValues();
        note.put("dir_id", dirId);
        note.put("sender_name", "Bob");
        note.put("out_timestamp", System.currentTimeMillis() / 1000 - ageDays * DAY_SECONDS);
        assertNotNull(resolver.insert(ProviderUris.vnotes, note));
    }

    private static int count(ContentResolver resolver, int dirId) {
        try (Cursor c = resolver.query(ProviderUris.vnotes, null, "dir_id=" + dirId, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void theAlarmDeletesOldNotesOfDeletedAndBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        insert(resolver, 6, 40);
        insert(resolver, 6, 1);
        insert(resolver, 7, 45);

        // A note added to Blocked sets the timer for the oldest note plus 30 days.
        VnoteManager.getInstance().scheduleAlarmBatch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        long expected = (System.currentTimeMillis() / 1000 - 45 * DAY_SECONDS + 30 * DAY_SECONDS) * 1000;
        assertEquals(expected, alarm.getTriggerAtMs(), 2000);

        alarm.operation.send();
        for (int i = 0; i < 100 && count(resolver, 7) > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(0, count(resolver, 7));
        assertEquals(1, count(resolver, 6));
    }
}
