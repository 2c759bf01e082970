package com.lanrerex.app.vnotes;

import android.net.Uri;

/**
 * One recipient of a vnote as VnoteHelper.buildRecipient makes it: the name shown (the contact's
 * name, or the normalized address), the address itself and its type (1 phone number, 2 email,
 * 0 invalid), plus the matched contact if any.
 */
public class CM_VnoteRecipient {
    private final String name;
    private final String address;
    private final int type;
    private final Uri contactUri;
    private final boolean contact;
    private final int contactId;

    public CM_VnoteRecipient(String name, String address, int type, int instanceId, Uri contactUri, boolean contact, int contactId) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.contactUri = contactUri;
        this.contact = contact;
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    /**
     * The contact's name, or null when no contact matched the address.
     */
    public String getDisplayName() {
        return contact ? name : null;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getAddressType() {
        return type;
    }

    /**
     * The id of the matched contact, 0 without one.
     */
    public int getContact() {
        return contactId;
    }

    public Uri getContactUri() {
        return contactUri;
    }
}
