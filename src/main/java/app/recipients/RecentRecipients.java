package app.recipients;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrerex.app.vnotes.CM_VnoteRecipient;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.albebex.vvm.R;

import java.util.Vector;

import app.logging.DebugLog;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;

/**
 * Keeps up to MAX_RECENTS recent recipients, most recent first, stored in the default
 * SharedPreferences under keys "preference_recent_list0" to "preference_recent_list7".
 */
public class RecentRecipients
{
    private static final int MAX_RECENTS = 8;
    private Context context;
    private Vector<CM_VnoteRecipient> recipients;
    private RecipientAdapter adapter;

    public RecentRecipients(Context context)
    {
        // Capacity is one above the maximum so inserting at the front before trimming does not
        // grow the Vector.
        recipients = new Vector<CM_VnoteRecipient>(MAX_RECENTS + 1);

        this.context = context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty slots are skipped, and addresses that cannot be built into a recipient are logged
        // and dropped, so later entries move up and the list can be shorter than MAX_RECENTS.
        for (int i = 0; i < MAX_RECENTS; i++) {
            String address = settings.getString("preference_recent_list" + i, null);
            if (address != null) {
                CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(address);
                if (recipient != null) {
                    recipients.add(recipient);
                } else {
                    DebugLog.logError(6, "could not create CM_VnoteRecipient from address:" + address);

                }
            }
        }
		// The adapter is backed by this same Vector, so list changes appear once
		// notifyDataSetChanged runs.
		adapter = new RecipientAdapter(context, recipients, R.layout.vnotes_recent_list_item, false, false);
    }

    /* add the recipient to top of list. If its already in the list, just move it to the top. */
    public void addRecipient(String address, boolean save)
    {
        // Contact addresses are normalized before matching, so differently formatted forms of one
        // number compare against the stored address as one key.
        String key = address;
        if (ContactValidator.isContactAddress(address)) {
            key = PhoneNumberHelper.getInstance().normalizeNumber(address);
        }
        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.get(i).getAddress().compareTo(key) == 0) {
                moveToFront(i, save);
                return;
            }
        }

        /* the recipient is not in the recipients list yet, create one */
        CM_VnoteRecipient recipient = VnoteHelper.buildRecipient(address);
        if (recipient == null) {
            DebugLog.logError(6, "could not create CM_VnoteRecipient from address:" + address);
            return;
        }
        recipients.insertElementAt(recipient, 0);
        // After an insert the list holds at most MAX_RECENTS entries. For example, inserting
        // into 8 entries makes 9, and the last (oldest) entry is removed.
        if (recipients.size() > MAX_RECENTS) {
            recipients.remove(recipients.size() - 1);
        }

        if (save) {
            saveRecents();
        }
    }

    /* store the list of recipients into SharedPreferences */
    public void saveRecents()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Only positions up to the current size are written. Null entries leave their key as it
        // was.
        for (int i = 0; i < recipients.size(); i++) {
            CM_VnoteRecipient recent = recipients.get(i);
            if (recent != null) {
                editor.putString("preference_recent_list" + i, recent.getAddress());
            }
        }
        // commit writes synchronously, so the adapter refresh below runs after the values are
        // stored.
        editor.commit();
        adapter.notifyDataSetChanged();
    }

    /* gets the size of the recipients list */
    public int getCount()
    {
        return recipients.size();
    }

    /* moves the recipient at the specified position to the top of the list */
    public void moveToFront(int position, boolean save)
    {
        // position must be within 0 to size - 1, or Vector.remove throws.
        CM_VnoteRecipient recipient = recipients.remove(position);
        recipients.insertElementAt(recipient, 0);
        if (save) {
            saveRecents();
        }
    }

    /**
     * Rebuilds each recipient from its stored address. Entries that fail to rebuild keep their old
     * object. Nothing is saved and the adapter is not notified here.
     */
    public void refreshRecipients()
    {
        for (int i = 0; i < recipients.size(); i++) {
            CM_VnoteRecipient recipient = recipients.get(i);
            if (recipient != null) {
                String address = recipient.getAddress();
                if (address != null) {
                    recipient = VnoteHelper.buildRecipient(address);
                    if (recipient != null) {
                        recipients.set(i, recipient);
                    } else {
                        DebugLog.logError(6, "could not update CM_VnoteRecipient from address:" + address);
                    }
                }
            }
        }
    }
}
