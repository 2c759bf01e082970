/*
 * Renders TextHolder items (primary, secondary, tertiary strings) into CheckBoxItemView rows. Each
 * row shows a photo, a type label and an address. The photo is the matching contact's avatar or a
 * letter avatar, and the label is tertiary falling back to primary. The address is formatted when
 * it is a global number and hidden when empty. A null item falls back to the "unknown sender" and
 * "other" strings.
 */
package com.lanrerex.app.vnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.http.ContactValidator;
import app.ui.choice.CheckBoxItemView;
import drawables.LetterAvatarDrawable;
import contacts.ContactLookup;
import com.albebex.vvm.R;

import java.util.Vector;

public class VoicemailListAdapter extends ArrayAdapter<TextHolder>
{
    private int layoutResId;

    public VoicemailListAdapter(Context context, int layoutResId, Vector<TextHolder> rs) {
        super(context, layoutResId, rs);
        this.layoutResId = layoutResId;
    }

    
    @Override
    public View getView (int position, View convertView, ViewGroup parent){
        
        TextHolder th = getItem(position);
        // With a null item, address and primary both fall back to the unknown-sender string and
        // tertiary to the "other" string, so none of the three is null in that case.
        String address = th != null ? th.secondary : getContext().getResources().getString(R.string.unknown_sender);
        String primary = th != null ? th.primary : getContext().getResources().getString(R.string.unknown_sender);
        final String tertiary = th != null ? th.tertiary : getContext().getResources().getString(R.string.attribute_other);

        if (convertView == null)
            convertView = new CheckBoxItemView(this.getContext(), this.layoutResId);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.photo);

        // The photo is set only when the item has a matching contact; otherwise the row shows no
        // photo, as a new row does.
        imageView.setImageDrawable(null);
        if (th != null) {
            int[] iType = {0};

            ContactLookup.ContactInfo info = VnoteHelper.resolveContact(th.secondary, iType);
            if (info != null) {
                Bitmap pictureBitmap = VnoteHelper.getContactAvatar(getContext(), info, false, R.drawable.user_avatar, VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value);
                if (pictureBitmap != null) {
                    imageView.setImageBitmap(pictureBitmap);
                } else {
                    // Without a bitmap avatar, the row shows a drawable built from the first
                    // character of the contact's display name.
                    String letter = info.displayName.substring(0, 1);
                    imageView.setImageDrawable(new LetterAvatarDrawable(getContext(), letter));

                }
            }
        }

        TextView type = (TextView)convertView.findViewById(R.id.contactType);
        // tertiary can be null only for a non-null item whose tertiary field is null; the label
        // then falls back to primary.
        if (tertiary != null) {
            type.setText(tertiary);
        } else {
            type.setText(primary);
        }

        TextView contactName = (TextView)convertView.findViewById(R.id.address);
        String shownAddress = address;
        // Only addresses recognised as global numbers are reformatted; any other address is shown
        // as given.
        if (ContactValidator.isGlobalNumber(address))
            shownAddress = VnoteHelper.formatAddress(address);
        contactName.setText(shownAddress);
        // An empty address hides the field; both paths return the same row view.
        if (shownAddress.length() > 0)
        {
            contactName.setVisibility(View.VISIBLE);
            return convertView;
        }
        contactName.setVisibility(View.GONE);        
        
        return convertView;
    }
    
    
}
