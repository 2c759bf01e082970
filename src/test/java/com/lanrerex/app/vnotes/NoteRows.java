package com.lanrerex.app.vnotes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.AppStartTest;
import com.dallenia.omtp.OmtpSyncTest;

import app.permission.ProviderUris;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The tests' notes: stored through the app's own provider, as a received note is, and counted in a screen's list;
 * a list's rows as drawn, and the options menu as Android builds it in a screen's toolbar.
 */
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
        // Saved (5) lives in the external store.
        Uri note = context.getContentResolver().insert(dirId == 5 ? ProviderUris.vnotesExternal : ProviderUris.vnotes, values);
        // Its voice part: the lists show a note through its mime rows.
        ContentValues mime = new ContentValues();
        mime.put("record_id", ContentUris.parseId(note));
        mime.put("file_type", 0);
        mime.put("file_order", 0);
        mime.put("filename_only", "VN-" + sender + ".amr");
        mime.put("file_size", 1200);
        mime.put("duration", 5);
        mime.put("mime_guid", "guid-" + sender);
        context.getContentResolver().insert(dirId == 5 ? ProviderUris.vnotesMimeExternal : ProviderUris.vnotesMime, mime);
        return note;
    }

    /** The note's send time (out_timestamp, seconds), which orders the lists by date; returns the note's id. */
    public static long stamp(Context context, Uri note, long outTimestamp) {
        ContentValues values = new ContentValues();
        values.put("out_timestamp", outTimestamp);
        context.getContentResolver().update(note, values, null, null);
        return ContentUris.parseId(note);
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
            drawn(list, 0);
            row = list.findViewHolderForAdapterPosition(0);
        }
        return row;
    }

    /** A list's row as drawn, once it is bound to its item (rows still loading take no clicks). */
    public static View row(RecyclerView list, int index) {
        View child = null;
        for (int i = 0; i < 30 && (child == null || !child.hasOnClickListeners()); i++) {
            if (i > 0) try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            child = drawn(list, index);
        }
        return child;
    }

    /** A tap on a list's row once it is bound, where its screen lays it out. */
    public static void tapRow(RecyclerView list, int index) {
        View row = row(list, index);
        list.requestLayout(); // row() laid the list out alone: the screen lays it out again for the tap
        AppStartTest.tap(row);
    }

    private static View drawn(RecyclerView list, int index) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 560, list.getMeasuredHeight());
        return list.getChildAt(index);
    }

    /** The visible texts of a list's row once they hold the expected text (a row binds its note off the main thread). */
    public static String rowTexts(RecyclerView list, int index, String expected) {
        String texts = "";
        for (int i = 0; i < 30 && !texts.contains(expected); i++) {
            if (i > 0) try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            View row = drawn(list, index);
            texts = row == null ? "" : AppStartTest.texts(row);
        }
        return texts;
    }

    /**
     * Taps an item of the screen's options menu as Android built it in the toolbar (the screen's own
     * onCreateOptionsMenu and onPrepareOptionsMenu), once the item is in the menu, where the toolbar shows it: its
     * button, or else its row in the list that the overflow button opens; an item of a submenu (Sort's) is tapped in
     * the list that a tap on its parent opens.
     */
    public static void tapMenuItem(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(com.albebex.vvm.R.id.toolbar);
        Menu menu = null;
        for (int i = 0; i < 30 && (menu == null || menu.findItem(itemId) == null); i++) {
            if (i > 0) try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            ShadowLooper.idleMainLooper();
            menu = toolbar.getMenu();
        }
        assertNotNull(activity.getResources().getResourceEntryName(itemId), menu.findItem(itemId));
        AppStartTest.draw(activity.getWindow().getDecorView());
        View item = null;
        for (int i = 0; i < menu.size() && item == null; i++) {
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(itemId) != null) {
                AppStartTest.tap(shown(activity, toolbar, menu.getItem(i).getItemId()));
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                item = listed(activity, itemId);
            }
        }
        item = item != null ? item : shown(activity, toolbar, itemId);
        assertNotNull(activity.getResources().getResourceEntryName(itemId), item);
        AppStartTest.tap(item);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list's click follows its pressed state
    }

    /**
     * Taps an item of the selection bar (the action mode a long press on a row starts) as the window shows it: its
     * button in the bar, or else the bar's overflow button, then the item's row in the list that opens. A title in
     * the bar reads on it.
     */
    public static View tapSelectionBarItem(Activity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        View bar = OmtpSyncTest.find(activity.getWindow().getDecorView(),
                view -> view instanceof ActionBarContextView && view.isShown());
        assertNotNull("no selection bar", bar);
        View button = shown(activity, bar, itemId);
        if (button != null && button.getRootView() == bar.getRootView()) {
            ThemeSettingTest.assertReads((TextView) button); // its title, on the bar
        }
        assertNotNull(activity.getResources().getResourceEntryName(itemId), button);
        AppStartTest.tap(button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list's click follows its pressed state
        return button;
    }

    /** An item as a bar shows it: its button, or else (after a tap on the bar's overflow button) its row in the list. */
    private static View shown(Activity activity, View bar, int itemId) {
        View button = OmtpSyncTest.find(bar, view -> view.getId() == itemId && view.isShown());
        if (button == null) {
            AppStartTest.tap(OmtpSyncTest.find(bar, view -> view.getLayoutParams() instanceof ActionMenuView.LayoutParams
                    && ((ActionMenuView.LayoutParams) view.getLayoutParams()).isOverflowButton));
            button = listed(activity, itemId);
        }
        return button;
    }

    /** The item's row in the menu's list that opened last, in its own window, or null. */
    private static View listed(Activity activity, int itemId) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = (ListView) OmtpSyncTest.find(windows.get(windows.size() - 1),
                view -> view instanceof ListView && view.isShown());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger held on a list's row once it is bound, past the long-press time, and lifted. */
    public static void longPressRow(RecyclerView list, int index) {
        View row = row(list, index);
        list.requestLayout(); // row() laid the list out alone: the screen lays it out again for the press
        View root = row.getRootView();
        AppStartTest.draw(root);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(2L * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Once the drawer has settled (it slides, frame by frame), a tap on the toolbar's navigation button, the drawer's
     * icon, unless it is open; it slides in.
     */
    public static void openDrawer(Activity activity) {
        DrawerLayout drawer = activity.findViewById(com.albebex.vvm.R.id.drawerLayout);
        slide(drawer);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            Toolbar toolbar = activity.findViewById(com.albebex.vvm.R.id.toolbar);
            View button = null;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    button = toolbar.getChildAt(i);
                }
            }
            AppStartTest.tap(button);
            slide(drawer);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** A tap on the screen beside the open drawer, where its shade lies; the drawer slides out. */
    public static void closeDrawer(Activity activity) {
        DrawerLayout drawer = activity.findViewById(com.albebex.vvm.R.id.drawerLayout);
        float x = drawer.getWidth() - 10;
        AppStartTest.drag(drawer, x, drawer.getHeight() / 2f, x, drawer.getHeight() / 2f);
        slide(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    private static void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 30; frame++) {
            AppStartTest.draw(drawer.getRootView());
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** A finger drags the list's first row across it (ItemTouchHelper.LEFT or RIGHT), once the row is drawn. */
    public static void swipe(RecyclerView list, int direction) {
        AppStartTest.swipe(list, holder(list).itemView, direction == ItemTouchHelper.RIGHT);
    }
}
