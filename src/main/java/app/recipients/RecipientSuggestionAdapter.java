/*
 * Supplies contact suggestions for typed text. The filter calls runQueryOnBackgroundThread, which
 * queries the Contacts provider's phone and email filter URIs, walks the two cursors with a
 * CursorJoiner and copies phone-only and email-only rows into one MatrixCursor laid out as
 * MATRIX_COLUMNS. newView inflates recipient_list_item, and bindView fills its name, type label,
 * address and photo from that layout, showing the name once for consecutive rows of the same
 * contact. convertToString gives the text for a chosen row.
 */
package app.recipients;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.albebex.vvm.R;

import app.logging.DebugLog;

/**
 *  cursor adapter suggesting contact phone numbers and email addresses that match the typed text.
 */
public class RecipientSuggestionAdapter extends CursorAdapter implements Filterable
{
	private ContentResolver contentResolver;

    public RecipientSuggestionAdapter(Context context)
    {
        // Starts with no cursor; rows appear once the filter runs runQueryOnBackgroundThread and
        // the adapter takes the returned cursor.
        super(context, null);
        contentResolver = context.getContentResolver();
    }

    /**
     * In the merged layout, index 5 is email_address and index 2 is number. So this returns the
     * email when present and otherwise the formatted number, whatever the local names say.
     */
    @Override
    public String convertToString(Cursor cursor)
    {
        String name = cursor.getString(5);
        String address = cursor.getString(2);
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return VnoteHelper.formatAddress(address);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView name = (TextView)view.findViewById(R.id.name);
        TextView type = (TextView)view.findViewById(R.id.type);
        TextView address = (TextView)view.findViewById(R.id.address);
        ImageView photo = (ImageView)view.findViewById(R.id.photo);
        View divider = view.findViewById(R.id.divider);
        RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.contact_layout);

        // Columns are read by index in MATRIX_COLUMNS order; index 0 holds the contact ID, not a
        // data row ID.
        String dname = cursor.getString(4);
        String ptype = cursor.getString(1);
        String paddr = cursor.getString(2);
        String plabel = cursor.getString(3);
        String eaddr = cursor.getString(5);
        int contact_id = cursor.getInt(0);
        CharSequence strType = "";
        int intType = -1;

        // The number is preferred. Merged rows carry either a number or an email, never both.
        boolean hasNumber = !TextUtils.isEmpty(paddr);
        boolean hasEmail = !TextUtils.isEmpty(eaddr);

        if (hasNumber) {
			name.setText(TextUtils.isEmpty(dname) ? paddr : dname);
            address.setText(paddr);
            if (!TextUtils.isEmpty(ptype)) {
                // The type column holds the numeric type code as text; getTypeLabel turns it, or
                // the custom label, into display text.
                intType = Integer.parseInt(ptype);
                strType = Phone.getTypeLabel(context.getResources(), intType, plabel);
            }
            type.setText(strType);
        } else if (hasEmail) {
            name.setText(TextUtils.isEmpty(dname) ? eaddr : dname);
            address.setText(eaddr);
            if (!TextUtils.isEmpty(ptype)) {
                intType = Integer.parseInt(ptype);
                strType = Email.getTypeLabel(context.getResources(), intType, plabel);
            }
            type.setText(strType);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The photo comes from the contact URI built from column 0 and falls back to the default
        // avatar.
        if (pref.getBoolean("preference_show_contact_pictures", true) && (hasNumber || hasEmail)) {
            Uri res = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
            Bitmap bitmap = VnoteHelper.getContactPhotoBitmap(context, res, R.drawable.user_avatar,false);
            if (bitmap != null) {
                photo.setImageBitmap(bitmap);
            } else {
                photo.setImageResource(R.drawable.user_avatar);
            }
            photo.setVisibility(View.VISIBLE);
        } else {
            photo.setVisibility(View.GONE);
        }
        boolean headerVisible = false;
        boolean firstRow = false;

        // a row of the same contact as the previous row hides the name and divider and
        // drops its upper margin; the first row never shows a divider
        int marginSize = (int)context.getResources().getDimension(R.dimen.contact_list_margin);
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // Example with contact IDs [7, 7, 9]: row 0 has no previous row, so it shows the name
        // without a divider; row 1 matches 7 and hides both; row 2 differs and shows both.
        // moveToPrevious leaves the cursor on the earlier row, and only this comparison reads from
        // it afterwards.
        if (cursor.moveToPrevious()) {
            if (contact_id == cursor.getInt(0)) {
                headerVisible = false;
            } else {
                headerVisible = true;
            }
        } else {
            headerVisible = true;
            firstRow = true;
        }
        if (headerVisible == true) {
            name.setVisibility(View.VISIBLE);
            divider.setVisibility(firstRow ? View.GONE : View.VISIBLE);
            mParams.setMargins(0, marginSize, 0, marginSize);
        } else {
            name.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            mParams.setMargins(0, 0, 0, marginSize);
        }
        layout.setLayoutParams(mParams);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout view = (LinearLayout)inflater.inflate(R.layout.recipient_list_item, parent, false);
        return view;
    }

    // projections of the phone and email filter queries
    public static final String[] PHONE_PROJECTION = new String[] {
        Phone._ID,
        Phone.CONTACT_ID,
        Phone.DATA2,
        Phone.DATA1,
        Phone.DATA3,
        Phone.DISPLAY_NAME
    };

    /**
     * Read by index in the RIGHT branch: 1 contact ID, 2 DATA4, 3 display name, 4 address (DATA1),
     * 5 type (DATA2), 6 label (DATA3).
     */
    public static final String[] EMAIL_PROJECTION = new String[] {
    	Email._ID,
    	Email.CONTACT_ID,
    	Email.DATA4,
    	Email.DISPLAY_NAME,
    	Email.DATA1,
    	Email.DATA2,
    	Email.DATA3,
    };

    /**
     * Merged layout: 0 contact ID, 1 type code, 2 phone number, 3 custom label, 4 display name, 5
     * email address. Phone rows leave 5 empty and email rows leave 2 empty.
     */
    public static final String[] MATRIX_COLUMNS = new String[] {
        "_id",
        "type",
        "number",
        "label",
        "name",
        "email_address"
    };

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        // A null constraint yields no cursor, so no suggestions are listed.
        if (constraint == null) {
            return null;
        }
        Cursor phone = null;
        Cursor data = null;
        MatrixCursor result = null;
        String key = constraint.toString();
        try {
            Uri phone_uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(key));
            // The text is URI-encoded into the filter path. Both queries sort by times contacted,
            // highest first, then by display name.
            phone = contentResolver.query(phone_uri, PHONE_PROJECTION, null, null, Phone.TIMES_CONTACTED + " DESC," + Phone.DISPLAY_NAME);

            Uri data_uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(key));
            data = contentResolver.query(data_uri, EMAIL_PROJECTION, null, null, Email.TIMES_CONTACTED + " DESC," + Email.DISPLAY_NAME);

            // use CursorJoiner to merge the phone and email cursors on _id into a single cursor
            CursorJoiner joiner = new CursorJoiner(phone, new String[] { Phone._ID }, data, new String[] { Email._ID });
            // 12 is only the initial row capacity, not a limit.
            result = new MatrixCursor(MATRIX_COLUMNS, 12);

            String id, address, alt_address, name, type, label;
            for (CursorJoiner.Result r : joiner) {
                switch (r) {
                // By projection index, this copies contact ID, type (DATA2), number (DATA1), label
                // (DATA3) and display name into columns 0 to 4, whatever the local names suggest.
                // The email column stays empty.
                case LEFT:
                    id = phone.getString(1);
                    address = phone.getString(2);
                    type = phone.getString(3);
                    name = phone.getString(4);
                    label = phone.getString(5);
                    result.addRow(new String[] { id, address, type, name, label, "" });
                    break;
                // The name column gets DATA4 when it is non-empty and differs from the email
                // address; otherwise it gets the display name. The number column stays empty.
                case RIGHT:
                    id = data.getString(1);
                    alt_address = data.getString(2);
                    type = data.getString(4);
                    name = data.getString(5);
                    label = data.getString(6);
                    address = data.getString(3);
                    if (!TextUtils.isEmpty(alt_address) && (alt_address.compareTo(type) != 0)) {
                        address = alt_address;
                    }
                    result.addRow(new String[] { id, name, "", label, address, type });
                // RIGHT falls through to this break, and BOTH rows add nothing.
                case BOTH:
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure while querying or joining, such as a null cursor from a query, closes
            // the partial result and returns null.
            DebugLog.logError(23, "exception in " + e);
            if (result != null && !result.isClosed()) {
                result.close();
                result = null;
            }
        } finally {
            // The source cursors are closed on every path; the returned result stays open for the
            // adapter.
            if (phone != null && !phone.isClosed()) {
                phone.close();
                phone = null;
            }
            if (data != null && !data.isClosed()) {
                data.close();
                data = null;
            }
        }
        return result;
    }

}
