package com.dallenia.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import app.log2.VvmLog;
import app.permissions.PermissionUtils;
import com.dallenia.common.app.AppApplication;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.font.FontFileUtils;

public class ContactUtils {

    /**
     * Work-stealing pool, so several lookups may run at the same time and finish in any order.
     */
    private static ExecutorService contactExecutor = Executors.newWorkStealingPool();

    public interface ContactChangeListener {
        void onContactChanged();
    }

    /**
     * Forwards every change to the listener on the thread of the given handler. The listener must
     * not be null.
     */
    public static class ContactObserver extends ContentObserver {

        ContactChangeListener listener;

        public ContactObserver(Handler handler, ContactChangeListener listener) {
            super(handler);
            this.listener = listener;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            listener.onContactChanged();
        }
    }

    public interface ContactLookupCallback {
        void onContactInfo(ContactInfo info);
    }

    /**
     * This is a container class holding the information that is useful for the contact info
     * lookup functions
     */
    public static class ContactInfo {

        private final Bitmap photo;
        private final String displayName;

        public String getDisplayName() {
            return displayName;
        }

        public Bitmap getPhoto() {
            return photo;
        }

        @Override
        public String toString() {
            // %b prints true whenever a photo bitmap is present.
            return String.format("Display name: '%s' Has contact photo: %b", getDisplayName(), getPhoto());
        }

        private ContactInfo(Bitmap photo, String displayName) {
            this.photo = photo;
            this.displayName = displayName;
        }
    }

    /**
     * Returns null when contacts permission is missing or the query throws. Otherwise the caller
     * owns the cursor and must close it.
     */
    private static Cursor queryContactCursor(String number, String[] names) {

        Cursor cursor = null;
        //check for permissions to not fail in the cursor
        if (PermissionUtils.hasContactsPermission(AppApplication.getAppContext())) {

            // Run query
            try {
                // The number is URI-encoded so characters such as '+' or '#' stay in the filter
                // segment.
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));

                cursor = AppApplication.getAppContext().getContentResolver().query(uri, names, null, null, null);
            } catch (Exception ex) {
                VvmLog.error("getContactCursor: query failed for '%s': %s", number, ex.getMessage());
            }

        } else {
            VvmLog.warn("Cannot read contact info, READ_CONTACTS not granted");
        }
        return cursor;
    }

    /**
     * Query the contact database for contact info about a telephone number
     *
     * @param number the telephone number to attempt a contact lookup for
     * @return a ContactInfo object containing the display name and photo, or null fields if not found
     */
    public static ContactInfo getContactInfo(String number) {

        // The E.164 form is tried first. The raw number is tried only if the formatted form
        // differs and found nothing.
        String formattedNumber = PhoneNumberNormalizer.getInstance().formatNumberToE164(number);

        VvmLog.debug("getContactInfo: looking up contact for '%s'", formattedNumber);

        ContactInfo contactInfo = lookupContactInfo(formattedNumber);
        if (contactInfo == null && !number.equals(formattedNumber)) {
            //retry the other number format it was not matched
            VvmLog.debug("getContactInfo: retrying with original number");
            contactInfo = lookupContactInfo(number);
        }
        // Never returns null. An unknown number gives an info object with a null name and a null
        // photo.
        return contactInfo != null ? contactInfo : new ContactInfo(null, null);
    }

    /**
     * The lookup runs on the contact pool and the callback always runs on the main thread.
     */
    public static void getContactInfoAsync(final String number, final ContactLookupCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());

        contactExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final ContactInfo info = getContactInfo(number);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onContactInfo(info);
                    }
                });
            }
        });
    }

    /**
     * This is a simple routine that attempts to load an image for the contact photo if available.
     *
     * @param contactId The contactId whose contact image should be looked up, or -1 to skip the
     *                  lookup.
     * @return Returns the found contact image or null if not found
     */
    private static Bitmap loadContactPhoto(long contactId) {
        // A contactId of -1, missing permission or no stored photo all give null.
        Bitmap bitmap = null;
        if (contactId != -1) {
            if (PermissionUtils.hasContactsPermission(AppApplication.getAppContext())) {
                VvmLog.debug("loadContactPhoto: searching for contact photo for contactId %d",
                        contactId);

                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream input = ContactsContract.Contacts
                        .openContactPhotoInputStream(AppApplication.getAppContext().getContentResolver(), uri);
                if (input == null) {
                    VvmLog.debug("loadContactPhoto: contact photo for contactId %d not found", contactId);
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(input);
                // The stream is closed after decoding, and only on the path where a stream was
                // opened.
                FontFileUtils.closeQuietly(input);
            } else {
                VvmLog.error("loadContactPhoto: Cannot load contact photo, READ_CONTACTS not granted");
            }
        }

        VvmLog.debug("loadContactPhoto: contact photo for contactId %d %sfound", contactId,
                (bitmap == null ? "not " : ""));

        return bitmap;
    }

    /**
     * Only the first matching row is used. Returns null when there is no row, a column is missing
     * or reading fails, and the cursor is always closed.
     */
    private static ContactInfo lookupContactInfo(String number) {

        String photo = null;
        Cursor cursor = queryContactCursor(number, new String[] {
                ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME
        });

        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {

                long contactId;

                final int columnContactId = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                final int columnDrawable = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

                if (columnContactId >= 0 && columnDrawable >= 0) {
                    contactId = cursor.getLong(columnContactId);
                    // 'photo' holds the display name read from the DISPLAY_NAME column.
                    photo = cursor.getString(columnDrawable);
                    VvmLog.debug("getContactInfo: found contactId %d displayName %s", contactId, photo);
                    return new ContactInfo(loadContactPhoto(contactId), photo);
                }
            }
        } catch (Exception e) {
            VvmLog.error("getContactInfo: error %s", e.getMessage());
        } finally {
            FontFileUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Register a ContentObserver to be notified when contacts are changed.
     *
     * @param contactObserver The contact observer.
     */
    public static void registerContactObserver(ContactObserver contactObserver) {
        // notifyForDescendants is false, so only notifications for the contacts URI itself reach
        // the observer.
        AppApplication.getAppContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false,
                contactObserver);
    }

    /**
     * Show or compose a contact with the specified number
     *
     * @param activity    The host activity with which the data will be exchanged
     * @param number      The number to be copied to the contact list.
     * @param requestCode The request code returned by startActivityForResult()
     */
    public static void showOrCreateContact(Activity activity, String number, int requestCode) {
        try {
            Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
            // fromParts encodes the number as the tel scheme-specific part.
            intent.setData(Uri.fromParts("tel", number, null));
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            VvmLog.error("showOrCreateContact: ActivityNotFoundException for %s", number);
        }
    }

    /**
     * Unregister a ContentObserver to be notified when contacts are changed.
     *
     * @param contactObserver The contact observer.
     */
    public static void unregisterContactObserver(ContactObserver contactObserver) {
        // A null observer is ignored, so this may be called whether or not one was registered.
        if (contactObserver != null) {
            AppApplication.getAppContext().getContentResolver()
                    .unregisterContentObserver(contactObserver);
        }
    }
}
