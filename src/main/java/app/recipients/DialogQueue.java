/*
 * Keeps a priority-ordered queue of activity-managed dialog IDs so that only one is shown at a
 * time through Activity.showDialog. A request is shown at once only when it is the sole entry and
 * the queue is not suspended; otherwise it waits. The shown entry stays at the head until
 * onDismiss finds it by the Dialog that attachDialog stored, removes it and shows the new head.
 * visibleDialogId and the suspended flag are shared by all these paths.
 */
package app.recipients;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrerex.app.vnotes.VnoteHelper;

import java.util.Vector;

import app.logging.DebugLog;

/**
 * use this class to manage the dialogs displayed on an activity. 
 * It handles:
 *	removing dialog
 *	maintain a dialog queue so that only 1 dialog is displayed even when
 *    there are several dialogs requesting it. 
 *	Prioritized dialog queue, so higher priority dialogs are placed closer to the front of the queue.
 */
public class DialogQueue implements DialogInterface.OnDismissListener
{
    /**
     * One request holds the ID handed to Activity.showDialog, its priority and its Bundle. Its
     * Dialog stays null until attachDialog stores it, unless the request passed one.
     */
    private class DialogEntry
    {
        private DialogInterface dialog;
        private int dialogId;
        private int priority;
        private Bundle args;
        
        public DialogEntry(DialogInterface dialog, int dialogId, int priority, Bundle args)
        {
            this.dialog = dialog;
            this.dialogId = dialogId;
            this.priority = priority;
            this.args = args;
        }

        public Bundle getArgs()
        {
            return args;
        }

        public int getDialogId()
        {
            return dialogId;
        }

        public DialogInterface getDialog()
        {
            return dialog;
        }

        public int getPriority()
        {
            return priority;
        }

        public void setDialog(DialogInterface dialog)
        {
            this.dialog = dialog;
        }
    }
    
    /**
     * Sorted by descending priority and first-in-first-out within a priority; index 0 is the entry
     * shown or next to show.
     */
    private Vector<DialogEntry> queue;
    private Activity activity;
    /**
     * While true, dismissals do not advance the queue and new requests are only queued.
     */
    private boolean suspended = false;
    /**
     * -1 means no dialog from this queue is recorded as showing.
     */
    private int visibleDialogId = -1;

    public DialogQueue(Activity activity)
    {
        this.activity = activity;
        queue = new Vector<DialogEntry>();
    }

    private void enqueue(DialogInterface dialog, int dialogId, int priority, Bundle args)
    {
        if (indexOfDialog(dialogId) != -1) {
            // already enqueued?
            return;
        }
        // The scan stops at the first entry of strictly lower priority, so the new entry lands
        // after all entries of equal or higher priority. For priorities [5, 0, 0], a priority 3
        // entry stops at i = 1, and a priority 0 entry runs to i = 3, the end.
        int i = 0;
        // higher priority dialog are placed closer to the front of the queue
        while (i < queue.size() && priority <= queue.get(i).getPriority()) {
            i++;
        }
        DebugLog.logDebug(6, "add to queue dialog ID: " + dialogId);
        queue.insertElementAt(new DialogEntry(dialog, dialogId, priority, args), i);
    }

    /**
     * Linear scan. IDs are unique in the queue because enqueue and showOrQueueDialog skip
     * duplicates.
     */
    private int indexOfDialog(int dialogId)
    {
        for (int i = 0; i < queue.size(); i++) {
            if (dialogId == queue.get(i).getDialogId()) {
                return i;
            }
        }
        return -1;
    }

    private boolean removeFromQueue(int dialogId)
    {
        for (int i = 0; i < queue.size(); i++) {
            if (dialogId == queue.get(i).getDialogId()) {
                DebugLog.logDebug(6, "removeFromQueue: remove from queue dialog ID: " + dialogId);
                queue.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the head without removing it. If the activity is finishing or destroyed or refuses the
     * dialog, the head stays queued and visibleDialogId keeps its old value.
     */
    private void showNextDialog()
    {
        if (queue.size() == 0) {
            // nothing left to show
            return;
        }
        DialogEntry next = queue.get(0);
        DebugLog.logDebug(6, "showNextDialog: " + next.getDialogId());
        if (activity.isFinishing() || activity.isDestroyed() || !activity.showDialog(next.getDialogId(), next.getArgs())) {
            DebugLog.logError(6, "showNextDialog: cannot display dialog " + next.getDialogId() + " while activity is finishing for " + activity + " current visible dialog" + visibleDialogId);
        } else {
            DebugLog.logDebug(6, "showNextDialog: showing dialog " + next.getDialogId() + " for " + activity + " current visible dialog " + visibleDialogId);
            visibleDialogId = next.getDialogId();
        }
    }

    /**
     * suspends showing of queued dialogs.
     */
    public void suspend()
    {
        suspended = true;
    }

    /**
     * resumes showing of queued dialogs and shows the next one.
     */
    public void resume()
    {
        suspended = false;
        showNextDialog();
    }

    public int getShowingDialogId()
    {
        return visibleDialogId;
    }

    public boolean isDialogVisible()
    {
        return visibleDialogId != -1;
    }

    /**
     * A null dialog is ignored. If no entry has this ID, the dismiss listener is still set but
     * nothing is stored.
     */
    public void attachDialog(int dialogId, Dialog dialog)
    {
        if (dialog != null) {
            // attach onDismiss
            dialog.setOnDismissListener(this);
            // attach DialogInterface
            for (int i = 0; i < queue.size(); i++) {
                if (dialogId == queue.get(i).getDialogId()) {
                    // onDismiss finds the entry to drop by comparing against this reference.
                    queue.get(i).setDialog(dialog);
                    return;
                }
            }
        }
    }
    
    /**
     * Activity.removeDialog discards the activity's managed instance, so a later showDialog with
     * this ID creates the dialog again.
     */
    public void removeDialog(int dialogId)
    {
		removeFromQueue(dialogId);
		DebugLog.logDebug(6, "removeDialog: removing dialog " + dialogId + " from  activity " + activity + " current visible dialog " + visibleDialogId);
        activity.removeDialog(dialogId);
    }

    public void showDialog(int id)
    {
        showDialogPriority(id, 0);
    }

    public void showDialogPriority(int id, int priority)
    {
        showOrQueueDialog(null, id, priority, new Bundle());
    }

    public void showDialogWithArgs(int id, int priority, Bundle args)
    {
        showOrQueueDialog(null, id, priority, args);
    }

    public void showOrQueueDialog(DialogInterface dialog, int id, int priority, Bundle args)
    {
        DebugLog.logDebug(6, "showDialog: " + id + " with args " + VnoteHelper.bundleToString(args) + " on " + activity);
        // A repeated ID returns here without queueing or showing again, so its new priority and
        // args are ignored.
        if (indexOfDialog(id) != -1) {
            // already enqueued?
            DebugLog.logDebug(6, "showDialog: duplicate dialog ID: " + id + " on " + activity);
            return;
        }
        enqueue(dialog, id, priority, args);
        // if the queue now contains only our new dialog and we're not suspended, show
        if (queue.size() == 1 && !suspended) {
            DebugLog.logDebug(6, "showDialog: " + id + " on activity " + activity);
            try {
                // A failure here drops the entry through removeDialog, unlike showNextDialog,
                // which leaves a failed head queued.
                if (activity.isDestroyed() || activity.isFinishing() || !activity.showDialog(id, args)) {
                    DebugLog.logError(6, "showDialog: error displaying dialog: " + id + " isFinishing " + activity.isFinishing());
                    removeDialog(id);
                } else {
                    DebugLog.logDebug(6, "showDialog: showing dialog " + id + " for " + activity + " current visible dialog " + visibleDialogId);
                    visibleDialogId = id;
                }
            } catch (Exception e) {
                // After an exception the entry is dropped so it cannot block the queue.
                DebugLog.logError(6, "showDialog: exception showing dialogID %d on activity %s: %s", id, activity, e);
                removeDialog(id);
            }
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        DebugLog.logDebug(6, "onDismiss dialog: " + dialog + " for " + activity + " current visible " + visibleDialogId);
        // Cleared on any dismissal this queue listens to, even when no entry matches.
        visibleDialogId = -1;
        for (DialogEntry de : queue) {
            DebugLog.logDebug(6, "onDismiss queue dialog ID: " + de.getDialogId());
            if (de.getDialog() == dialog) {
                DebugLog.logDebug(6, "onDismiss removing from queue dialog ID: " + de.getDialogId());
                queue.remove(de);
                // Leaving the for-each right after the removal avoids the
                // ConcurrentModificationException that the Vector's iterator would throw on its
                // next step.
                break;
            }
        }
        // Advancing waits while the activity finishes or the queue is suspended; resume shows the
        // head later.
        if (!activity.isFinishing() && !suspended) {
            showNextDialog();
        }
    }
}
