package swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.R;

/**
 * Swipe handling for one direction of a vnote list: draws the action icon on the uncovered
 * background while a row is swiped and tells the listener which row was swiped away. A swipe to
 * the left (ItemTouchHelper.LEFT) is a delete, a swipe to the right an archive.
 */
public class SwipeActionButton extends ItemTouchHelper.SimpleCallback {

    public interface SwipeActionListener {
        void onSwipeDelete(int position);

        void onSwipeArchive(int position);

        default void onSwipeStarted() {
        }

        default void onSwipeEnded() {
        }
    }

    private final Drawable icon;
    private final Paint background = new Paint();
    private SwipeActionListener listener;
    private boolean swipeEnabled = true;
    private boolean active = true;

    public SwipeActionButton(Context context, int dragDirs, int swipeDirs, int iconRes) {
        super(dragDirs, swipeDirs);
        icon = ContextCompat.getDrawable(context, iconRes);
        background.setColor(ContextCompat.getColor(context, R.color.swipe_background));
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Turned off while another swipe is in progress. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled && active;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only the plain rows (view type 0) can be swiped; playing, undo and loading rows cannot.
        return viewHolder.getItemViewType() == 0 ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (listener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (direction == ItemTouchHelper.LEFT) {
            listener.onSwipeDelete(position);
        } else if (direction == ItemTouchHelper.RIGHT) {
            listener.onSwipeArchive(position);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && listener != null) {
            listener.onSwipeStarted();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (listener != null) {
            listener.onSwipeEnded();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View item = viewHolder.itemView;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            int top = item.getTop();
            int bottom = item.getBottom();
            int left = dX > 0 ? item.getLeft() : (int) (item.getRight() + dX);
            int right = dX > 0 ? (int) (item.getLeft() + dX) : item.getRight();
            c.drawRect(left, top, right, bottom, background);
            if (icon != null) {
                int size = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (bottom - top) / 2;
                int margin = (bottom - top - size) / 2;
                int iconLeft = dX > 0 ? item.getLeft() + margin : item.getRight() - margin - size;
                icon.setBounds(iconLeft, top + margin, iconLeft + size, top + margin + size);
                icon.draw(c);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
