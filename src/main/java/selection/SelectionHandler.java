package selection;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows marked in a list while a selection action mode is open, by position.
 */
public class SelectionHandler {

    /**
     * Told when a row's mark changes so that the list can redraw it.
     */
    public interface Listener {
        void onSelectionChanged(int position);
    }

    private final List<Integer> selected = new ArrayList<>();
    private final Listener listener;

    public SelectionHandler(Listener listener) {
        this.listener = listener;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggle(int position) {
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        listener.onSelectionChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * The marked positions, highest first, so that rows can be removed in that order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected);
        positions.sort((a, b) -> b - a);
        return positions;
    }

    public void clear() {
        List<Integer> positions = new ArrayList<>(selected);
        selected.clear();
        for (int position : positions) {
            listener.onSelectionChanged(position);
        }
    }
}
