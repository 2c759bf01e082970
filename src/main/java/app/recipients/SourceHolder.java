/*
 * Wraps one ContactLookup.ContactInfo, which may be null. getCount returns its flags field, or 0
 * when no source is held.
 */
package app.recipients;

import contacts.ContactLookup;

/**
 * holds a contact source
 *
 */
public class SourceHolder
{
    private final ContactLookup.ContactInfo source;

    public SourceHolder(final ContactLookup.ContactInfo source)
    {
        this.source = source;
    }

    public int getCount()
    {
        if (this.source != null) {
            return this.source.flags;
        }
        return 0;
    }

    public ContactLookup.ContactInfo getSource()
    {
        return this.source;
    }
}
