package adapter;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the list adapters: holds the attached RecyclerView, the row listeners that subclasses
 * register on the views they create, and the cursor the list was loaded from.
 */
public abstract class VnoteBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected RecyclerView recyclerView;
    protected View.OnClickListener clickListener;
    protected View.OnLongClickListener longClickListener;
    protected View.OnTouchListener touchListener;
    protected Cursor cursor;

    public VnoteBaseAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** The cursor moved to the row at position, or null when there is no such row. */
    public Cursor getCursorAt(int position) {
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    /** Takes the new cursor, closes the one it replaces and rebinds the list. */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null && !old.isClosed()) {
            old.close();
        }
        refreshAll();
    }

    /** Rebinds every row; posted when the list is in a layout or scroll pass. */
    public void refreshAll() {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(this::notifyDataSetChanged);
        } else {
            notifyDataSetChanged();
        }
    }

    public void refreshItem(int position) {
        if (position < 0) {
            return;
        }
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> notifyItemChanged(position));
        } else {
            notifyItemChanged(position);
        }
    }

    public void removeItem(int position) {
        if (position < 0) {
            return;
        }
        notifyItemRemoved(position);
    }
}
