package com.lanrerex.app.vnotes;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import attachments.BaseAttachment;
import base.BaseVnoteHelper;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.app.receiver.SM_ConnectivityReceiver;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.SimInfoHelper;
import com.dallenia.utils.NetworkUtils;
import contacts.ContactLookup;
import ui.dialog.AlertDialog2;
import folders.FolderIdProvider;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import app.logging.TimedEvent;
import mms.VnoteInfo;
import mms.VnoteLogFactory;
import mms.VnotesDbUtils;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import remoteconfig.RemoteConfigManager;
import app.audio2.BrandTheme;
import app.log2.VvmLog;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VnoteHelper extends BaseVnoteHelper
{
    public static final String[] BASE_COLUMNS = {
            "_id",
            "dir_id",
            "is_deleted",
            "status",
            "out_timestamp",
            "sender_name"
    };

    public static final String[] MIME_COLUMNS = {
            "duration",
            "record_id",
            "file_type",
            "filename_only",
            "file_size",
            "file_order",
            "transcribe_rate",
            "mime_guid"
    };

    public enum MessageType {
        WELCOMEVOCEMAIL_MESSAGE_TYPE(1),
        ACTIVATION_MESSAGE_TYPE(2),
        REGULARVOICEMAIL_MESSAGE_TYPE(3),
        TRIALEXPIRATION_MESSAGE_TYPE(4),
        AVATAR_GETTING_STARTED_MESSAGE_TYPE(5),
        AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE(6),
        AVATAR_VOICEMAIL_MESSAGE_TYPE(7),
        AVATAR_VIDEO_MESSAGE_TYPE(8);

        public int value;

        MessageType(int value) {
            this.value = value;
        }
    }

    public static class Attachment extends BaseAttachment {}

    private static Lock LOCK = new ReentrantLock();

    /**
     * Always returns true; the context is not read.
     */
    public static boolean canShow(Context context)
    {
        boolean show = true;

        return show;
    }

    public static String getDisplayName(VnoteInfo vnote)
    {
        String displayName = null;

        if (vnote == null) {
            return displayName;
        }

        String source = getSenderDisplayName(vnote);
        // Addresses with the "unknown@" prefix show the localized unknown-sender text instead of
        // the raw address.
        if (source != null && source.startsWith("unknown@")) {
            return VnoteManager.getInstance().getAppContext().getString(R.string.unknown_sender);
        }
        // Order of preference: contact name, then the message address, then the sender email or
        // MDN. An international number is formatted before display.
        displayName = lookupContactName(source);
        if (displayName != null) {
            return displayName;
        }

        // getAddress() is dereferenced here, so it must not return null.
        if (vnote.getAddress().length() > 0) {
            String address = vnote.getAddress();
            if (ContactValidator.isGlobalNumber(address)) {
                displayName = formatDisplayNumber(address);
            } else {
                displayName = address;
            }
        } else {
            if (source == null) {
                displayName = "";
            } else if (ContactValidator.isGlobalNumber(source)) {
                displayName = formatDisplayNumber(source);
            } else {
                displayName = source;
            }
        }

        return displayName;
    }

    public static Bitmap getContactAvatar(Context context, ContactLookup.ContactInfo contact, boolean firstRun, int defaultAvatarId, int type)
    {
        boolean showStripesAvatar = false;
        if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value) {
            showStripesAvatar = true;
        }

        boolean showGettingStartedAvatar = false;
        if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value) {
            showGettingStartedAvatar = true;
        }

        // These types never show a contact photo, even when a contact is given.
        boolean showDefaultAvatar = showStripesAvatar || showGettingStartedAvatar ||
                (type == MessageType.WELCOMEVOCEMAIL_MESSAGE_TYPE.value) ||
                (type == MessageType.TRIALEXPIRATION_MESSAGE_TYPE.value) ||
                (type == MessageType.ACTIVATION_MESSAGE_TYPE.value);

        // When isFirstRun() is false, the avatar is always a plain resource, decoded on every call
        // with no cache, scaling or circle crop. The firstRun parameter only picks a cache key
        // further down.
        if (!VnoteManager.getInstance().isFirstRun()) {
            int resId = showDefaultAvatar ? R.drawable.user_avatar : defaultAvatarId;
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }

        // A contact photo is cached under the last segment of the contact URI.
        // getContactPhotoBitmap uses the full URI string as its key, so the two entries stay
        // separate.
        if (!showDefaultAvatar && (contact != null))
        {
            Uri contactUri = getResultUri(contact);
            String path = contactUri.getLastPathSegment();
            String key = path;

            Bitmap bitmap = null;
            // Entries are SoftReferences and can be cleared under memory pressure, so a null get()
            // means reload.
            SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(key);
            if (ref != null) {
                bitmap = ref.get();
            }
            if (bitmap == null) {
                bitmap = getContactPhotoBitmap(context, contactUri, defaultAvatarId, showDefaultAvatar);
                if (bitmap != null) {
                    // Contact photos and fallback images alike are scaled to 174x174 and then
                    // cropped to a circle before caching.
                    bitmap = scaleBitmap(bitmap, 174, 174);
                    bitmap = toCircleBitmap(bitmap);
                    VnoteManager.getBitmapCache().put(key, new SoftReference<>(bitmap));
                }
            }

            return bitmap;
        }

        // One cache entry per image category. Welcome, trial-expiration and activation types share
        // "welcome" and show defaultAvatarId. Whichever bitmap is cached first is reused for that
        // key, whatever defaultAvatarId later calls pass.
        String cacheKey = "unknown";
        if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value) {
            cacheKey = "fromStripes";
        } else if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value) {
            cacheKey = "gettingStarted";
        } else if (showDefaultAvatar) {
            cacheKey = "welcome";
        } else if (firstRun) {
            cacheKey = "addNew";
        }

        Bitmap bitmap = null;
        SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(cacheKey);
        if (ref != null) {
            bitmap = ref.get();
        }
        if (bitmap == null) {
            Resources res = context.getResources();

            int imageId = defaultAvatarId;
            if (type == MessageType.AVATAR_WELCOMEVOCEMAIL_MESSAGE_TYPE.value)
            {
                imageId = R.drawable.stripes_contact_photo;
            }
            else if (type == MessageType.AVATAR_GETTING_STARTED_MESSAGE_TYPE.value)
            {
                imageId = R.drawable.getting_started_contact_photo;
            }

            bitmap = BitmapFactory.decodeResource(res, imageId);
            bitmap = scaleBitmap(bitmap, 174, 174);
            bitmap = toCircleBitmap(bitmap);
            VnoteManager.getBitmapCache().put(cacheKey, new SoftReference<>(bitmap));
        }
        return bitmap;
    }


    /**
     * Returns the zero-based row of the first row whose _id equals id, or -1 for a null or empty
     * cursor or no match. The cursor is left moved, on the match or past the last row.
     */
    public static synchronized int findCursorPosition(Context context, int id, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            for (int position = 0; true; position++) {
                int index = cursor.getColumnIndex("_id");
                if (cursor.getInt(index) == id) {
                    return position;
                } else if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        return -1;
    }

    public static boolean launchBackupRestore(Activity activity, boolean showCloudRestore)
    {
        // Without the accounts permission this always returns false. When showCloudRestore is true
        // it asks for nothing and shows nothing.
        if (!PermissionHelper.hasAccountsPermission(activity))
        {
            if (!showCloudRestore) {
                // When no rationale may be shown and contacts access is also missing, a request
                // would not prompt, so the user is sent to system settings instead.
                if (!PermissionHelper.shouldShowAccountsRationale(activity) && !PermissionHelper.hasContactsPermission(activity)) {
                    DebugLog.logError(6, "launchBackupRestoreForm: %s has not been granted showing rational dialog", Manifest.permission.GET_ACCOUNTS);
                    Dialog dialog = new AlertDialog2.AlertDialogBuilder(activity)
                            .setCancelable(true)
                            .setTitle(R.string.permission_dialog_title)
                            .setMessage(activity.getString(R.string.permission_prompt_contacts_for_backup)
                                    + "\n" + activity.getString(R.string.permission_dialog_text_system_settings_contacts))
                            .setPositiveButton(R.string.dialog_go_to_system_settings, (dialog1, which) -> {
                                dialog1.dismiss();
                                AppInfoUtils.openAppSettingsForResult(activity, -1);
                            })
                            .setNegativeButton(dialog12 ->
                                    dialog12.dismiss()).create();
                    dialog.setOnCancelListener((dialog13) ->
                            dialog13.dismiss());
                    dialog.show();
                } else {
                    DebugLog.logError(6, "launchBackupRestoreForm: %s has not been granted requesting permission", Manifest.permission.GET_ACCOUNTS);
                    PermissionHelper.requestContactsPermissions(activity);
                }
            }
            return false;
        }

        DebugLog.logDebug(6, "launching cloud backup");
        Intent backupRestore = new Intent(activity, CM_MM1SettingsBackupRestoreActivity.class);
        backupRestore.putExtra("LAUNCHED_AS_SETUP_KEY",
                showCloudRestore);

        activity.startActivity(backupRestore);
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        return true;
    }


    public static void setToastLocationPreference(Context context, boolean mMode)
    {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putBoolean("preference_toast_location", mMode);
        // commit() writes synchronously on the calling thread, unlike apply().
        prefsEditor.commit();
    }

    /**
     * The match uses the type of each list entry: type 1 entries compare as phone numbers through
     * isSameNumber, all others by exact string equality. Returns false for an empty list.
     */
    public static boolean containsRecipient(Vector<CM_VnoteRecipient> recipients, CM_VnoteRecipient r) {
        boolean contains = false;

        for (CM_VnoteRecipient rx : recipients) {
            if (rx.getType() == 1) {
                if (PhoneNumberHelper.getInstance().isSameNumber(rx.getAddress(), r.getAddress())) {
                    contains = true;
                    break;
                }
            }
            else {
                if (rx.getAddress().equals(r.getAddress())) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    public static Bitmap getContactPhotoBitmap(Context context, Uri contactUri, int defaultAvatarId, boolean showDefaultAvatar)
    {
        if (contactUri == null) return null;

        Bitmap bitmap = null;
        String path = contactUri.toString();
        SoftReference<Bitmap> ref = VnoteManager.getBitmapCache().get(path);
        if (ref != null) {
            bitmap = ref.get();
        }
        if (bitmap != null) {
            return null;
        }

        try {
            // Uses the second path segment as the contact id, e.g. ".../contacts/42" gives 42. A
            // non-numeric segment throws NumberFormatException, which the catch below turns into
            // null.
            Integer contactId = Integer.parseInt(contactUri.getPathSegments().get(1));
            Uri contactPhotodUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactPhotodUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String selection = ContactsContract.CommonDataKinds.Photo.PHOTO;
            // Reads the Photo.PHOTO blob from the contact's photo subdirectory. A null cursor
            // leaves bitmap null.
            Cursor cursor = context.getContentResolver().query(photoUri, new String[] {selection}, null, null, null);
            if (cursor != null) {
                try {
                    // No row or a null blob means the contact has no photo. The finally still
                    // closes the cursor on these early returns.
                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    int index = 0;
                    byte[] data = cursor.getBlob(index);
                    if (data == null) {
                        return null;
                    }

                    ByteArrayInputStream contactImage = new ByteArrayInputStream(data);
                    // decodeStream returns null for bytes it cannot decode, so callers must handle
                    // a null bitmap.
                    bitmap = BitmapFactory.decodeStream(contactImage);
                }
                finally {
                    cursor.close();
                }
            }
        } catch (OutOfMemoryError e) {
            return null;

        } catch (Exception e) {
            DebugLog.logError(6, "getContactPhotoBmp: Exception %s", e);
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    public static String getSenderAddress(final Cursor cursor) {
        if (cursor == null) {
            return "";
        }

        int senderIDIndex = cursor.getColumnIndex("sender_mdn");
        int senderEmailIndex = cursor.getColumnIndex("sender_email");
        String senderAddress = "";

        // The sender email wins over the MDN. A missing column (-1), a null value or an empty
        // value falls through, so this never returns null.
        if (senderEmailIndex != -1) {
            senderAddress = cursor.getString(senderEmailIndex);
            if (senderAddress!= null && senderAddress.length() > 0) {
                return senderAddress;
            }
        }

        if (senderIDIndex != -1) {
            senderAddress = cursor.getString(senderIDIndex);
            if (senderAddress!= null && senderAddress.length() > 0) {
                return senderAddress;
            }
        }

        return "";
    }

    public static void launchBlockedFolder(Activity activity)
    {
        Intent intent = new Intent(activity, CM_BlockedFolderForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Synchronized on the class, so it never overlaps findCursorPosition or another status update.
     */
    public static synchronized void updateRecordStatuses(Context context, ArrayList<Integer> ids, ArrayList<Integer> flags, int dirId) {
        Uri uri = ProviderUris.vnotesMimeJoin;
        ContentResolver resolver = context.getContentResolver();

        String exclude = VnotesDbUtils.getExcludeIntroClause();
        // This query runs before the update so getOrLoadItem can fill cache misses from it; the
        // cursor is closed only at the end of the method.
        Cursor cursor = resolver.query(uri,
                SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, "dir_id=" + dirId + " AND _id=record_id AND file_type!=2 AND is_deleted=0 AND " + exclude, null, SM_VnoteLazyLoadActivity.getSortOrder(dirId));
        DatabaseUtils.dumpCursorToString(cursor);

        ContentValues values = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            int status = flags.get(i);
            // Clear bit 0x2 and set bit 0x100000 in the stored flags, e.g. 0x3 becomes 0x100001.
            // The cache loop below repeats the same change so the cache matches the database.
            status = status & ~2;
            status |= 0x100000;

            // The bulk-update provider takes one flat ContentValues with an index suffix per
            // record, e.g. "_id--0", "status--0", "read_timestamp--0". ids and flags are read as
            // parallel lists and must be the same size.
            String statusColumn = String.format("%s--%d", "status", i);
            String idColumn = String.format("%s--%d", "_id", i);
            String readTimeColumn = String.format("%s--%d", "read_timestamp", i);

            values.put(idColumn, ids.get(i));
            values.put(statusColumn, (long) status);
            values.put(readTimeColumn, 0);
        }

        if (values.size() > 0) {
            int rowsUpdated = context.getContentResolver().update(ProviderUris.vnotesBulkUpdate, values, null, null);
            // The cache is changed only when the provider reports updated rows, so a failed update
            // leaves cached flags as they were.
            if (rowsUpdated > 0) {
                // update the caches
                for (int i = ids.size() - 1; i >= 0; i--) {
                    int status = flags.get(i);
                    int id = ids.get(i);
                    VnoteCache cache = VnoteManager.getVnoteCache(dirId);
                    CachedVnoteInfo vnote = cache.getOrLoadItem(id, cursor, context);
                    if (vnote != null) {
                        status = status & ~2;
                        status |= 0x100000;
                        vnote.setFlags(status);
                        long[] timestamps = vnote.getTimestamps();
                        // Index 3 holds the read timestamp, matching the read_timestamp column
                        // zeroed above.
                        timestamps[3] = 0; // remove read timestamp
                        vnote.setTimestamps(timestamps);
                    }
                }

                TimedEvent.post(new VnoteLogFactory.SetReadLog(0));
            }
        }

        cursor.close();
        VnoteManager.getInstance().setPreviousScreen();
    }

    public static boolean isVttExpiryNotice(String address) {

        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (address.startsWith("vtt_expiry_notice@")) {
            return true;
        }

        return false;
    }

    private static String getSizeBucket(int size)
    {
        // Upper bounds are exclusive: 25 goes to "<50", and any negative size falls into "<25".
        if (size == 0) {
            return "0";
        } else if (size < 25) {
            return "<25";
        } else if (size < 50) {
            return "<50";
        } else if (size < 100) {
            return "<100";
        } else if (size < 250) {
            return "<250";
        } else if (size < 500) {
            return "<500";
        } else if (size < 1000) {
            return "<1000";
        } else if (size < 2000) {
            return "<2000";
        } else {
            return ">=2000";
        }
    }

    public static String getSenderDisplayName(VnoteInfo vnote) {
        String displayName = "";

        if (vnote == null) {
            return displayName;
        }

        if (vnote.getSenderEmail() != null && vnote.getSenderEmail().length() > 0) {
            displayName = vnote.getSenderEmail();
        } else if (vnote.getSenderMdn() != null && vnote.getSenderMdn().length() > 0) {
            displayName = vnote.getSenderMdn();
        }

        return displayName;
    }

    public static void launchAutoForwardSettings(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteAutoForwardSettingsForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean shouldShowAds()
    {
        return isUserEligibleForAds() && RemoteConfigManager.isAdsEnabled();
    }

    public static boolean isUserEligibleForAds()
    {
        boolean enableAdFeature = false;
        SubscriptionManager2 subManager = VnoteManager.getCachedSubscription();
        int vttLifecycleState = subManager.getVttLifecycleState();
        DebugLog.logInfo(57, "IsUserEligibleForAds, current ActivationState: " + vttLifecycleState);
        // Only states 2 and 7 always consult the display-ads setting. States 6 and 10 also need
        // plan 25 and the opt-out MRC disabled. Any other state returns false.
        switch (vttLifecycleState) {
            case 2:
                enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                break;
            case 10:
            case 6:
                if (subManager.getCurrentPlanId() == 25 && CM_App.isAdOptOutMrcDisabled()) {
                    enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                }
                break;
            case 7:
                enableAdFeature = VnoteManager.isDisplayAdsEnabled(VnoteManager.getAppContext());
                break;
        }
        DebugLog.logInfo(57, "IsUserEligibleForAds, enableAdFeature: " + enableAdFeature);
        return enableAdFeature;
    }

    public static int getTotalDuration() {
        ArrayList<Integer> falseSet = FolderIdProvider.getFolderIds();

        int totalDuration = 0;
        // Sums every folder's duration into an int.
        for (int i = 0; i < falseSet.size(); i++) {
            int dirId = falseSet.get(i);
            totalDuration += getFolderDuration(VnoteManager.getAppContext(), dirId, true, false);
        }
        return totalDuration;
    }

    public static String getSenderMdn(VnoteInfo vnote)
    {
        String displayName = "";

        if (vnote == null) {
            return displayName;
        }

        if (vnote.getSenderMdn() != null && vnote.getSenderMdn().length() > 0) {
            displayName = vnote.getSenderMdn();
        }

        return displayName;
    }

    public static void launchDeletedFolder(Activity activity)
    {
        Intent intent = new Intent(activity, CM_DeletedFolderForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean shouldShowRateUs() {
        // Rate-us needs all three: app ready for use, network usable, airplane mode off.
        if (!VnoteManager.isReadyForUse()) {
            DebugLog.logDebug(6, "shouldShowRateUs: isProvisionedAndEnabled false");
            return false;
        }

        if( !NetworkUtils.canUseNetwork(CM_App.getInstance()))
        {
            DebugLog.logDebug(6, "shouldShowRateUs: hasValidSIM false");
            return false;
        }
        if( SM_ConnectivityReceiver.isAirplaneModeOn(CM_App.getInstance()))
        {
            DebugLog.logDebug(6, "shouldShowRateUs: isAirplaneModeOn true") ;
            return false;
        }

        DebugLog.logDebug(6, "shouldShowRateUs: returning true");
        return true;
    }

    public static boolean isVttId(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // Also true for expiry-notice addresses, since "vtt_expiry_notice@" starts with "vtt_".
        // Null or empty returns false.
        if (address.startsWith("vtt_")) {
            return true;
        }

        return false;
    }

    public static String getLineLabel(Context context, int lineId) {
        // lineId 0 is the primary line and shows the "mobile" label. Any other id shows the "line"
        // string followed by the number, e.g. "... 2".
        if(lineId != 0)
            return context.getString(R.string.line) + " " + lineId;
        else
            return context.getString(R.string.mobile);
    }

    public static void launchHelp(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteHelpForm.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showDeviceIdDialog(Activity activity)
    {
        if (activity == null) {
            DebugLog.logError(6, "showDeviceIDDialog: error ctx is null");
            return;
        }

        AlertDialog2.AlertDialogBuilder builder = new AlertDialog2.AlertDialogBuilder(activity);
        FrameLayout layout = new FrameLayout(activity);
        builder.setView(layout);
        AlertDialog2 dialog = builder.create();
        dialog.setCustomView(dialog.getLayoutInflater().inflate(R.layout.alert_dialog_device_identifiers, layout));

        TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText(R.string.device_identifiers_dlg_title);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(SimInfoHelper.getDeviceIdentifiers());

        TextView closeButton = (TextView) layout.findViewById(R.id.neutral_button);
        closeButton.setTextColor(BrandTheme.getAccentColor(activity));
        closeButton.setOnClickListener(view -> dialog.dismiss());

        TextView copyButton = (TextView) layout.findViewById(R.id.copy_button);
        copyButton.setTextColor(BrandTheme.getAccentColor(activity));
        copyButton.setOnClickListener(view -> {
            copyToClipboard(activity, titleView.getText() + "\n\n" + textView.getText());
            Toast.makeText(activity, R.string.device_identifiers_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        });

        // TelephonyCallback exists only from API 31. The listener keeps the identifiers current
        // while the dialog is open and is unregistered on dismiss, so it never outlives the
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // refreshes the identifiers while the dialog is open
            class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
                @Override
                public void onServiceStateChanged(ServiceState state) {
                    state.getRoaming();
                    VvmLog.debug("onServiceStateChanged: %s", state);
                    String identifiers = SimInfoHelper.getDeviceIdentifiers();
                    textView.setText(identifiers);
                }
            }
            ServiceStateCallback callback = new ServiceStateCallback();
            dialog.setOnDismissListener(dialogInterface -> SimInfoHelper.unregisterCallback(callback));
            SimInfoHelper.registerCallback(callback);
        }
        dialog.show();
    }

    public static void reloadVnote(ContentResolver resolver, int id)
    {
        String exclude = VnotesDbUtils.getExcludeIntroClause();
        // Only dir_id 3, non-deleted rows are reloaded. If the row is gone the manager is left
        // unchanged.
        Cursor cursor = resolver.query(ProviderUris.vnotesMimeJoin,
                SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, "_id=" + id + " AND dir_id=3 AND is_deleted=0 AND _id=record_id AND " + exclude, null, SM_VnoteLazyLoadActivity.getSortOrder(3));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                VnoteInfo vnote = createVnoteInfo(cursor);
                VnoteManager.getInstance().updateVnote(vnote);
            }
            cursor.close();
        }
    }

    public static boolean isDeleteOptionMapped(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("delete_option_mapped", false);
    }

    public static boolean shouldShowFoldersWillBeDeletedDialog(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_show_folders_will_be_deleted_dialog", false);
    }

    public static void launchInbox(Activity activity)
    {
        DebugLog.logDebug(6, "Launching Inbox from " + activity.getLocalClassName());
        Intent intent = new Intent(activity, CM_VnoteInbox.class);
        // CLEAR_TOP finishes any activities above an existing inbox, so Back does not return to
        // them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showAlertDialog(String message, Context context)
    {
        new AlertDialog2.AlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .create()
                .show();
    }

    /**
     * Fixed column positions 23 to 29 follow MIME_COLUMNS from record_id onward. They must change
     * together with the projection the cursor was built from. A null file name becomes "".
     */
    public static void readAttachment(Cursor cursor, Attachment attachment)
    {
        attachment.recordId = cursor.getInt(23);
        attachment.fileType = cursor.getInt(24);
        attachment.fileName = cursor.getString(25) != null ? cursor.getString(25) : "";
        attachment.fileSize = cursor.getInt(26);
        attachment.fileOrder = cursor.getInt(27);
        attachment.transcribeRate = cursor.getInt(28);
        attachment.mimeGuid = cursor.getString(29);
    }

    private static long[] getStatuses(Context context, ArrayList<Integer> ids, int dirId)
    {
        VnoteCache cache = VnoteManager.getVnoteCache(dirId);
        int size = ids.size();
        long[] statuses = new long[size];
        ArrayList<Integer> missingIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // -1 marks "no status yet"; cached and queried values overwrite it.
            statuses[i] = -1L;
        }

        // take what the cache already has, collect the rest
        int index = 0;
        for (Integer id : ids) {
            CachedVnoteInfo vnote = cache.getItem(id);
            if (vnote != null) {
                statuses[index] = vnote.getFlags();
            } else {
                missingIds.add(id);
            }
            index++;
        }

        if (missingIds.size() > 0) {
            Collections.sort(missingIds);
            // One range query from the smallest to the largest missing id. It can return rows that
            // were not asked for; the walk below skips them.
            Cursor cursor = cache.queryRange(context, missingIds.get(0), missingIds.get(missingIds.size() - 1),
                    new String[] {"_id", "status"});
            int position;
            // Skip to the first slot the cache did not fill; slots still at -1 are the ones the
            // query has to supply.
            for (position = 0; statuses[position] != -1L && position < size; position++) {}
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id;
                // Merge walk: advance the cursor past rows whose _id is below the wanted id. This
                // only lines up when both the cursor rows and the ids ascend by _id.
                for (id = cursor.getInt(0); id < ids.get(position) && !cursor.isAfterLast(); id = cursor.getInt(0)) {
                    cursor.moveToNext();
                }
                // A wanted id with no matching row keeps -1, so callers must treat -1 as "status
                // unknown".
                if (id == ids.get(position)) {
                    statuses[position] = cursor.getLong(1);
                }
                // Jump to the next slot that still needs a value; filled slots and cached ids are
                // passed over.
                while (++position < size && statuses[position] != -1L) {}
                if (position >= size) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            return statuses;
        }
        return statuses;
    }

    public static void launchOutbox(Activity activity)
    {
        Intent intent = new Intent(activity, CM_VnoteOutbox.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showMessage(Context context, int resId)
    {
        showMessage(context, context.getString(resId));
    }
}
