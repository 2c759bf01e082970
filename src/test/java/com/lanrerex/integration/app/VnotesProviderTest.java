package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.albebex.vvm.R;
import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.vnotes.CM_VnoteHomeScreenWidget;
import com.lanrerex.app.vnotes.CM_VnoteInbox;

import app.permission.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** M12: the provider behind com.dallenia.provider, and the widget's unread count that follows it. */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = HomeScreenHost.class)
public class VnotesProviderTest {

    private static final String MESSAGE_COUNT_CHANGED = "com.albebex.vvm.intent.action.MESSAGE_COUNT_CHANGED";

    /** The widget as the home screen shows it now. */
    private static View shown(AppWidgetManager widgets, int widgetId) {
        ShadowLooper.idleMainLooper();
        return shadowOf(widgets).getViewFor(widgetId);
    }

    @Test
    public void notesGoInAndOutThroughTheResolverAndTheWidgetCountsThem() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(CM_VnoteHomeScreenWidget.class,
                R.layout.vnotes_homescreen_widget);

        ContentValues note = new ContentValues();
        note.put("dir_id", 3);
        note.put("status", 0);
        note.put("is_deleted", 0);
        note.put("sender_name", "Alice");
        note.put("sender_mdn", "5551234567");
        Uri inserted = resolver.insert(ProviderUris.vnotes, note);
        assertNotNull(inserted);
        long id = ContentUris.parseId(inserted);
        assertTrue(id > 0);
        // The provider tells the widget that the count changed; the widget redraws itself with it.
        assertEquals(MESSAGE_COUNT_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        View widget = shown(widgets, widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.counter_container).getVisibility());
        assertEquals("1", ((TextView) widget.findViewById(R.id.counter_text)).getText().toString());
        // It reads on the home screen, and a tap anywhere on it opens the inbox.
        assertEquals(app.getString(R.string.app_name) + "\n1", AppStartTest.texts(widget));
        assertEquals(widget.getHeight(), widget.findViewById(R.id.app_widget).getHeight());
        widget.findViewById(R.id.app_widget).performClick();
        assertEquals(CM_VnoteInbox.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Uri row = ContentUris.withAppendedId(ProviderUris.vnotes, id);
        try (Cursor c = resolver.query(row, new String[] {"sender_name", "status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Alice", c.getString(0));
        }

        ContentValues read = new ContentValues();
        read.put("status", 2);
        assertEquals(1, resolver.update(row, read, null, null));
        widget = shown(widgets, widgetId);
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.counter_container).getVisibility());

        assertEquals(1, resolver.delete(ProviderUris.vnotes, "_id=" + id, null));
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
