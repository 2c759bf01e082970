package selection;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

/**
 * An action mode over a list's selection: closing the mode clears the marks.
 */
public abstract class SelectionActionModeCallback implements ActionMode.Callback {

    protected final SelectionHandler selectionHandler;

    public SelectionActionModeCallback(SelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHandler.clear();
    }
}
