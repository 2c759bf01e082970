/*
 * Binds CM_VnoteRecipient items into list rows that show a name, an address and an optional
 * contact photo. getView reuses a recycled row or builds one, either a CheckBoxItemView or a view
 * inflated from layoutId, then fills the views it finds by ID. Contact addresses are reformatted
 * by VnoteHelper.formatAddress, while other addresses are shown as stored. Any exception while
 * binding returns a fresh, unfilled row of the same kind instead of propagating.
 */
package app.recipients;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerex.app.vnotes.CM_VnoteRecipient;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.albebex.vvm.R;

import java.util.Vector;

import app.logging.DebugLog;
import app.ui.choice.CheckBoxItemView;
import app.http.ContactValidator;

/* custom adapter to display recipient contact information in the recipient list items. */
public class RecipientAdapter extends ArrayAdapter<CM_VnoteRecipient>
{
    private Context context;
    private int layoutId;
    private LayoutInflater inflater;
    private boolean showDetails;
    /**
     * When true, new rows are CheckBoxItemView instances built from layoutId instead of inflated
     * layouts.
     */
    private boolean useCustomView;

    public RecipientAdapter(Context context, Vector<CM_VnoteRecipient> recipients, int layoutId, boolean showDetails, boolean useCustomView)
    {
        // ArrayAdapter keeps the passed Vector itself as its data, so the owner's later changes
        // appear after notifyDataSetChanged.
        super(context, layoutId, 0, recipients);
        this.context = context;
        this.layoutId = layoutId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showDetails = showDetails;
        this.useCustomView = useCustomView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        /* wrap this whole thing in an exception handler to capture possible exceptions when listing
           contacts */
        try {
			CM_VnoteRecipient recipient = getItem(position);
            // Its return value is unused; any exception it throws goes to the catch below.
            recipient.getContact();

            String address = recipient.getAddress();
            String displayName = recipient.getDisplayName();
            View view = convertView;
            // Only a null convertView makes a new row. A recycled row must hold name and address
            // views, or findViewById returns null and the catch gives a blank row.
            if (view == null) {
				if(useCustomView){
					view = new CheckBoxItemView(context, layoutId);
				}
				else{
					view = inflater.inflate(layoutId, parent, false);
				}
            }
            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(displayName);

            TextView addr = (TextView)view.findViewById(R.id.address);
            String text = null;
            // Valid emails and all other addresses go through unchanged; only contact addresses
            // are reformatted.
            if (ContactValidator.isContactAddress(address)) {
                text = VnoteHelper.formatAddress(address);
            } else if (ContactValidator.isValidEmail(address)) {
                text = address;
            } else {
                text = address;
            }
            addr.setText(text);

            ImageView photo = (ImageView)view.findViewById(R.id.photo);
            // The layout may lack a photo view, and then the photo step is skipped.
            if (photo != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // Pictures default to on when the preference is unset; turning them off hides the
                // view with GONE so it takes no space.
                if (pref.getBoolean("preference_show_contact_pictures", true)) {
                    Bitmap bitmap = VnoteHelper.getContactPhotoBitmap(context, recipient.getContactUri(), R.drawable.user_avatar,false);
                    if (bitmap != null) {
                        photo.setImageBitmap(bitmap);
                    } else {
                        photo.setImageResource(R.drawable.user_avatar);
                    }
                    photo.setVisibility(View.VISIBLE);
                } else {
                    photo.setVisibility(View.GONE);
                }
            }
            return view;
        } catch (Exception e) {
            DebugLog.logInfo(6, "Failed to display recipient, Reason[" + e + "]");
            if (useCustomView) {
                return new CheckBoxItemView(context, layoutId);
            }
            return inflater.inflate(layoutId, parent, false);
        }
    }
}
