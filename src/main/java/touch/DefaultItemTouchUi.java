/*
 * Moves a dragged or swiped RecyclerView item by setting its translation to the given offsets, and
 * draws nothing on the canvas.
 */
package touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

class DefaultItemTouchUi implements ItemTouchUIUtil {

    DefaultItemTouchUi() {
        super();
    }

    @Override
    public void clearView(View view) {
        // Both offsets go back to zero when the interaction ends, so a view reused by the
        // RecyclerView does not keep its old offset.
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    @Override
    public void onSelected(View view) {
        // Nothing to change when an item gets selected.
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX,
                  float dY, int actionState, boolean isCurrentlyActive) {
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX,
                  float dY, int actionState, boolean isCurrentlyActive) {
        // Nothing is drawn over the item.
    }
}
