/*
 * While an item is actively dragged, raises its elevation above all other children and saves the
 * old value in a view tag; clearView restores that value and removes the tag before the base class
 * resets translation.
 */
package touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albebex.vvm.R;

import androidx.core.view.ViewCompat;

/**
 * Same as {@link DefaultItemTouchUi} but also changes item elevation.
 */
class ElevationItemTouchUi extends DefaultItemTouchUi {

    /**
     * Returns the highest elevation among the current children other than the item, or 0 when
     * there are none; for siblings at 0, 2 and 4 it returns 4, and the item is set to 5.
     */
    private float getMaxElevation(RecyclerView recyclerView, View itemView) {
        float max = 0;
        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            final float elevation = ViewCompat.getElevation(child);
            if (elevation > max) {
                max = elevation;
            }
        }
        return max;
    }

    @Override
    public void clearView(View view) {
        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag != null && tag instanceof Float) {
            ViewCompat.setElevation(view, (Float) tag);
        }
        // Removing the tag lets the next drag compute a fresh elevation.
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        super.clearView(view);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX,
                  float dY, int actionState, boolean isCurrentlyActive) {
        if (isCurrentlyActive) {
            Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
            // The tag marks the item as already raised, so elevation is computed only on the first
            // active frame; the float is boxed, which matches the Float check in clearView.
            if (originalElevation == null) {
                originalElevation = ViewCompat.getElevation(view);
                final float newElevation = getMaxElevation(recyclerView, view) + 1;
                ViewCompat.setElevation(view, newElevation);
                view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }
}
