package app.selection;

import android.util.SparseArray;

/**
 * The voicemails marked in a list for a multiple action, keyed by their position with the
 * voicemail id as value. A selection is active while at least one item is marked.
 */
public class VoicemailSelection {
    private final SparseArray<Long> selected = new SparseArray<>();

    public int getSelectedCount() {
        return selected.size();
    }

    public boolean isSelectionActive() {
        return selected.size() > 0;
    }

    public boolean isSelected(int position) {
        return selected.indexOfKey(position) >= 0;
    }

    public void selectItem(int position, long id, boolean isSelected) {
        if (isSelected) {
            selected.put(position, id);
        } else {
            selected.remove(position);
        }
    }

    public void clear() {
        selected.clear();
    }

    /**
     * Marks or unmarks the holder's row and rebinds it.
     */
    public void setSelected(SelectableViewHolder holder, boolean isSelected) {
        int position = holder.getBindingAdapterPosition();
        if (position < 0) {
            return;
        }
        selectItem(position, holder.getItemId(), isSelected);
        holder.refresh();
    }

    /**
     * While a selection is active a click toggles the clicked row and is consumed (true);
     * otherwise the click is left to the caller (false).
     */
    public boolean handleSelectionClick(SelectableViewHolder holder) {
        if (!isSelectionActive()) {
            return false;
        }
        setSelected(holder, !isSelected(holder.getBindingAdapterPosition()));
        return true;
    }
}
