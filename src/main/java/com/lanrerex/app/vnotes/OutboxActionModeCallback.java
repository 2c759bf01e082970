package com.lanrerex.app.vnotes;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.vvm.R;

/**
 * Action mode callback that shows the checked item count for the outbox list in the action bar.
 */
class OutboxActionModeCallback extends CM_VnoteLazyLoadForm.ActionModeCallback
{
    /**
     * This callback writes the outbox's actionMode and checkAllTitle fields.
     */
    final CM_VnoteOutbox outbox;
    final ListView listView;

    /**
     * Constructor
     *
     * @param activity The outbox activity
     * @param list The list view in outbox
     */
    OutboxActionModeCallback(CM_VnoteOutbox activity, final ListView list)
    {
        // The base callback is an inner class of CM_VnoteLazyLoadForm, so it must be bound to this
        // activity.
        activity.super();
    
        outbox = activity;
        listView = list;
    }

    /**
     * Defines the behavior when a menu item is clicked
     *
     * @param actionMode The active actionmode
     * @param menuItem The selected menu item
     * @return True if the delete item was clicked, false otherwise
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
        case R.id.menu_delete_cab_outbox:
            // Delete asks for confirmation through dialog 8. Any other item ends the action mode
            // and returns false.
            outbox.showDialog(8);
            return true;
        default:
            actionMode.finish();
        }
        return false;
    }

    /**
     * Set up the actionmode context with the 'Check all' view.
     *
     * @param actionMode The active actionmode
     * @param menu The menu to inflate
     * @return True
     **/
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
    {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.outbox_context_menu, menu);
        // Stored so handleOtherMessage can end the mode after a delete.
        outbox.actionMode = actionMode;
        actionMode.setCustomView(View.inflate(outbox.getApplicationContext(), 
                VnoteManager.getInstance().resolveThemeAttr(outbox, 10,
                R.layout.check_all_layout), null));
        outbox.checkAllTitle = (TextView) actionMode.getCustomView().findViewById(R.id.titleCheckAll);

        // When nothing is checked yet, the title keeps the layout's own text.
        if(listView.getCheckedItemCount() > 0)
        {
            outbox.checkAllTitle.setText(new StringBuffer().append(listView.getCheckedItemCount()));
        }

        return true;
    }

    /**
     * Cleanup when action bar is destroyed.
     *
     * @param mode The active actionmode
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        super.onDestroyActionMode(mode);
        // Cleared so a finished mode is not finished again.
        outbox.actionMode = null;
    }

    /**
     * Called when the checked state of an item changes and refreshes the checkAllTitle.
     *
     * @param mode The active actionmode
     * @param position The postion of the item changes state
     * @param id The id of the item changes state
     * @param checked Checked and Unchecked state
     */
    @Override
    public void onItemCheckedStateChanged(android.view.ActionMode mode, int position,
            long id, boolean checked)
    {
        if(outbox.checkAllTitle != null)
            outbox.checkAllTitle.setText(new StringBuffer().append(listView.getCheckedItemCount()));

        if(outbox.adapter2 != null)
        {
            // Redraws the rows so they show their new checked state.
            outbox.adapter2.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
    {
        super.onPrepareActionMode(mode, menu);
        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
