package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.permission.ProviderUris;

import org.robolectric.shadows.ShadowLooper;

/** The tests' notes: stored through the app's own provider, as a received note is, and counted in a screen's list. */
public final class NoteRows {

    private NoteRows() {
    }

    public static Uri insert(Context context, int dirId, String sender, String summary) {
        ContentValues values = new ContentValues();
        values.put("dir_id", dirId);
        values.put("sender_mdn", sender);
        values.put("sender_name", "Caller " + sender);
        values.put("status", 0);
        values.put("recv_timestamp", System.currentTimeMillis() / 1000L);
        values.put("sent_timestamp", System.currentTimeMillis() / 1000L);
        values.put("txt_summary", summary);
        Uri note = context.getContentResolver().insert(ProviderUris.vnotes, values);
        // Its voice part: the lists show a note through its mime rows.
        ContentValues mime = new ContentValues();
        mime.put("record_id", ContentUris.parseId(note));
        mime.put("file_type", 0);
        mime.put("file_order", 0);
        mime.put("filename_only", "VN-" + sender + ".amr");
        mime.put("file_size", 1200);
        mime.put("duration", 5);
        mime.put("mime_guid", "guid-" + sender);
        context.getContentResolver().insert(ProviderUris.vnotesMime, mime);
        return note;
    }

    /** The lists load their cursors off the main thread; polls until the expected count or a timeout. */
    public static int listCount(Activity activity, int expected) {
        RecyclerView list = null;
        for (int i = 0; i < 50 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() != expected); i++) {
            ShadowLooper.idleMainLooper();
            list = activity.findViewById(com.albebex.vvm.R.id.recycler_view);
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        assertNotNull(list);
        assertNotNull(list.getAdapter());
        return list.getAdapter().getItemCount();
    }

    /** The first row's holder as drawn, once its note is loaded off the main thread (view type 4 is loading). */
    public static RecyclerView.ViewHolder holder(RecyclerView list) {
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < 30 && (row == null || row.getItemViewType() == 4); i++) {
            if (i > 0) try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 560, 800);
            row = list.findViewHolderForAdapterPosition(0);
        }
        return row;
    }
}
