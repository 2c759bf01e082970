package com.lanrerex.integration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albebex.vvm.R;
import com.albebex.vvm.AppStartTest;
import com.lanrerex.app.vnotes.CM_VnoteHomeScreenWidget;
import com.lanrerex.app.vnotes.CM_VnoteInbox;

import app.permission.ProviderUris;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** The provider behind com.dallenia.provider, and the widget's unread count that follows it. */
@RunWith(ProcessPerTestRunner.class)
@Config(shadows = HomeScreenHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VnotesProviderTest {

    private static final String MESSAGE_COUNT_CHANGED = "com.albebex.vvm.intent.action.MESSAGE_COUNT_CHANGED";

    /** The widget as the home screen shows it now. */
    private static View shown(AppWidgetManager widgets, int widgetId) {
        ShadowLooper.idleMainLooper();
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /**
     * The widget at the smallest size its provider info lets the home screen give it: the label lies whole within it
     * and the count's badge covers none of it.
     */
    private static void assertLabelReadsBesideTheCount(Application app, View widget) throws Exception {
        XmlResourceParser info = app.getResources().getXml(R.xml.vnote_widget_info);
        while (info.next() != XmlPullParser.START_TAG) {
            // to the provider's tag
        }
        TypedArray least = app.getResources().obtainAttributes(info, new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
        int width = least.getDimensionPixelSize(0, 0);
        int height = least.getDimensionPixelSize(1, 0);
        least.recycle();
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(shown));
        AppStartTest.writePng(shown, new File("target/widget.png"));
        ArrayList<View> labels = new ArrayList<>();
        widget.findViewsWithText(labels, app.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        Rect label = bounds((ViewGroup) widget, labels.get(0));
        Rect badge = bounds((ViewGroup) widget, widget.findViewById(R.id.counter_container));
        assertTrue(label.toString(), new Rect(0, 0, width, height).contains(label));
        assertFalse(label + " under " + badge, Rect.intersects(label, badge));
    }

    /** Where a view lies in the widget. */
    private static Rect bounds(ViewGroup widget, View view) {
        Rect at = new Rect(0, 0, view.getWidth(), view.getHeight());
        widget.offsetDescendantRectToMyCoords(view, at);
        return at;
    }

    @Test
    public void notesGoInAndOutThroughTheResolverAndTheWidgetCountsThem() throws Exception {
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
        assertLabelReadsBesideTheCount(app, widget);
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

    /** A device where an older install left its notes database at version 1, as the process starts. */
    public static class OldInstall extends TestCM_App {
        @Override
        public void onCreate() {
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("vnotes_db"), null);
            old.execSQL("create table vnotes ( _id integer primary key autoincrement, dir_id integer null, sender_name text null, sender_mdn text null, sender_email text null, subject text null, recipient_mdns text null, recipient_emails text null, previous_sender text null, guid text null, in_reply_to_guid text null, in_reply_to_name text null, uri text null, status integer null, out_timestamp integer null, sent_timestamp integer null, recv_timestamp integer null, read_timestamp integer null, repl_timestamp integer null, fwd_timestamp integer null, forward_to_guid text null, is_deleted integer default 0 );");
            old.execSQL("create table vnotes_mime ( record_id integer not null, file_type integer null, file_order integer null, filename_only text not null, file_size integer null, duration integer null, primary key(record_id,file_type,file_order) );");
            old.execSQL("create table changes ( _id integer primary key autoincrement, operation text not null, record_id integer null, old_dir_id integer null, old_status integer null, new_dir_id integer null, new_status integer null );");
            old.execSQL("insert into vnotes ( dir_id, sender_name, status ) values ( 3, 'Alice', 0 );");
            old.setVersion(1);
            old.close();
            super.onCreate();
        }
    }

    /** The old note is still read after the start brings the database up to date, with the columns added since. */
    @Test
    @Config(application = OldInstall.class)
    public void aVersionOneDatabaseIsUpgradedAtStart() {
        Uri row = ContentUris.withAppendedId(ProviderUris.vnotes, 1);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[] {"sender_name", "txt_summary", "importance"}, null, null, null)) {
            assertNotNull("no cursor for the upgraded columns", c);
            assertTrue(c.moveToFirst());
            assertEquals("Alice", c.getString(0));
        }
    }
}
