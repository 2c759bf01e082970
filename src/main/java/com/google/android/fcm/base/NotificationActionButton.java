/*
 * Describes a notification button as a label plus an action string, and turns a supported action
 * into an Intent or PendingIntent that opens the inbox or preferences screen. buildIntent maps the
 * four action strings to a target activity. getIntent and getPendingIntent wrap it, add this
 * button to the extras under "button", and return null for any other action. isValid checks both
 * the label and the action.
 */
package com.google.android.fcm.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePreferencesForm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data structure - the button that will be shown under notification text. User can use this button
 * to do some action. For example - to move notification to inbox like action. Or to change preference state.
 * <p/>
 * Data contains String text of the button and string action to internal category.
 * [Internal category(action)as string, text presented on button]
 */
public class NotificationActionButton implements Parcelable {

    public static final Creator<NotificationActionButton> CREATOR = new Creator<NotificationActionButton>() {
        @Override
        public NotificationActionButton createFromParcel(Parcel in) {
            return new NotificationActionButton(in);
        }

        @Override
        public NotificationActionButton[] newArray(int size) {
            return new NotificationActionButton[size];
        }
    };

    @Expose
    @SerializedName("text")
    public String text;

    @Expose
    @SerializedName("action")
    public String action;

    public NotificationActionButton(String text, String action) {
        this.text = text;
        this.action = action;
    }

    /**
     * Action must be non-null, because a switch on a null String throws NullPointerException;
     * unknown actions fall through and yield null. The intent action copies the button action, so
     * the three inbox cases still differ in the delivered Intent.
     */
    private Intent buildIntent(Context context) {
        Intent i = null;

        switch (action) {
            case "INBOX_TRIAL_ENDED":
            case "INBOX":
            case "INBOX_PREMIUM_SUBSCRIPTION":
                i = new Intent(context, CM_VnoteInbox.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.setAction(action);
                break;

            case "PREFERENCE_PREMIUM_SUBSCRIPTION_DIALOG":
                i = new Intent(context, CM_VnotePreferencesForm.class);
                i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                i.setAction(action);
                break;
        }

        return i;
    }

    /**
     * Must list the same strings as buildIntent; an action accepted here but missing there would
     * pass isValid yet produce a null intent.
     */
    public boolean isSupportedAction() {
        return "INBOX".equals(action) ||
                "INBOX_PREMIUM_SUBSCRIPTION".equals(action) ||
                "INBOX_TRIAL_ENDED".equals(action) ||
                "PREFERENCE_PREMIUM_SUBSCRIPTION_DIALOG".equals(action);
    }

    public Intent getIntent(Context context, Bundle extras) {
        Intent i = buildIntent(context);
        // A caller-supplied Bundle is modified in place and gains the "button" entry; when no
        // intent is built, the Bundle is left untouched.
        extras = extras == null ? new Bundle() : extras;
        if (i != null) {
            extras.putParcelable("button", this);
            i.putExtras(extras);
            return i;
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PendingIntent getPendingIntent(Context context, Bundle extras) {
        Intent i = buildIntent(context);
        extras = extras == null ? new Bundle() : extras;
        if (i != null) {
            extras.putParcelable("button", this);
            i.putExtras(extras);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call for the same activity and
            // action reuses the existing PendingIntent and replaces its extras, since extras are
            // ignored when matching. Newer Android releases require an explicit mutability flag
            // such as FLAG_MUTABLE.
            return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        return null;
    }

    public boolean isValid() {
        return hasText() && hasValidAction();
    }

    public boolean hasValidAction() {
        return action != null && !action.isEmpty() && isSupportedAction();
    }

    public boolean hasText() {
        return text != null && !text.isEmpty();
    }

    @Override
    public String toString() {
        return "NotificationActionButton{" +
                "text='" + text + '\'' +
                ", action=" + action +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(action);
    }

    protected NotificationActionButton(Parcel in) {
        text = in.readString();
        action = in.readString();
    }
}
