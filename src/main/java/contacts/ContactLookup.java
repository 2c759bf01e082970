/*
 * Resolves a phone number or email address to a device contact through the Android contacts
 * provider and writes the result into a caller-supplied ContactInfo. getInstance creates the
 * single instance on first use and runs loadProjection. loadProjection reads a model name from
 * ConfigManager, matches it against DEVICE_MODELS, and uses the matching type id to pick a
 * projection from PROJECTION_MAPS and a label from LABEL_MAPS, storing both in static fields.
 * lookupContact queries the provider with the fixed PHONE_PROJECTION or EMAIL_PROJECTION, reads
 * only the first row, and converts the row's type column into flag bits with phoneFlags or
 * emailFlags.
 */
package contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.PhoneNumberNormalizer;

import app.config4.ConfigManager;
import app.logging.DebugLog;
import app.log2.VvmLog;

public class ContactLookup
{
	/**
	 * Set only by getInstance, which creates it lazily on the first call.
	 */
	private static ContactLookup instance = null;
	protected static final String[] BASE_PROJECTION = new String[] {"_id", "name", "notes", "starred", "send_to_voicemail", "custom_ringtone", "_sync_account"};
	protected static final String[] EXTRA_GROUP_PROJECTION = {"_id", "name", "notes", "starred", "send_to_voicemail", "custom_ringtone", "_sync_account", "extra_group"};
	protected static final String[] SYNC_SERVER_PROJECTION = {"_id", "name", "notes", "starred", "send_to_voicemail", "custom_ringtone", "_sync_account", "sync_server_id"};
    /**
     * Columns for the phone lookup query; lookupContact reads _id, type, label and display_name
     * from the result by column name.
     */
    protected static final String[] PHONE_PROJECTION = new String[] {"_id", "display_name", "type", "label", "lookup" };
    /**
     * Columns for the email lookup query; lookupContact reads contact_id, data2 (type),
     * is_primary, data3 (label) and display_name by name.
     */
    protected static final String[] EMAIL_PROJECTION = new String[] {"contact_id", "data2", "is_primary", "data3", "display_name" };
    private ContactLookup()
    {
    }

    /*
     * Device models with their own contact projection and label.
     */

    protected static int findModelId(String modelName)
    {
    	// Returns -1 for a null name or a name matching no entry, and projectionFor and labelFor
    	// have no entry for -1.
    	if (modelName == null)
    		return -1;

    	for (int i = 0; i < DEVICE_MODELS.length; i++)
    	{
    		// Matching is exact and case-sensitive, so "hero200" does not match "HERO200".
    		if (DEVICE_MODELS[i].name.compareTo(modelName) == 0)
    			return DEVICE_MODELS[i].id;
    	}
    	return -1;
    }
    
    protected static class DeviceModel
    {
        public String name;
        public int id;
                
        DeviceModel(String modName, int modId)
        {
            name = modName;
            id = modId;
        }
    }

    /**
     * Model names paired with the type ids that key PROJECTION_MAPS and LABEL_MAPS; each id here
     * has an entry in both tables.
     */
    protected static DeviceModel DEVICE_MODELS[] =
    {
            new DeviceModel("sdk", 1),
            new DeviceModel("HERO200", 2),
            new DeviceModel("SPH-M900", 3)
    };

    /**
     * These three statics are filled by loadProjection the first time getInstance runs and keep
     * their values after that.
     */
    protected static int projectionType = -1;
    protected static String[] projection = null;
    protected static String typeLabel = null;
    
    protected static class ProjectionEntry
    {
        public int typeId;
        public String[] projection;
        
        ProjectionEntry(int type, String[] proj)
        {
            typeId = type;
            projection = proj;
        }
    }

    protected static ProjectionEntry PROJECTION_MAPS[] =
    {
            new ProjectionEntry(1, BASE_PROJECTION ),
            new ProjectionEntry(2, EXTRA_GROUP_PROJECTION ),
            new ProjectionEntry(3, SYNC_SERVER_PROJECTION )
    };

    /**
     * Linear search of PROJECTION_MAPS; returns null for an id with no entry, such as the -1 that
     * findModelId gives for an unknown model.
     */
    protected static String[] projectionFor(int typeId)
    {
        for(int n = 0; n < PROJECTION_MAPS.length; ++ n)
        {
            if ( PROJECTION_MAPS[n].typeId == typeId )
                return PROJECTION_MAPS[n].projection;
        }
        return null;
    }
    
    protected static class LabelEntry
    {
        public int typeId;
        public String label;
        
        LabelEntry(int type, String lab)
        {
            typeId = type;
            label = lab;
        }
    }

    /**
     * Type 1 maps deliberately to null, so labelFor returns null both for type 1 and for an
     * unknown id.
     */
    protected static LabelEntry[] LABEL_MAPS =
    {
            new LabelEntry(1, null),
            new LabelEntry(2, "extra_group"),
            new LabelEntry(3, "sync_server_id")
    };

    protected static String labelFor(int typeId)
    {
        for(int n = 0; n < LABEL_MAPS.length; ++ n)
        {
            if ( LABEL_MAPS[n].typeId == typeId )
                return LABEL_MAPS[n].label;
        }
        return null;
    }
    
	/**
	 * Output holder for lookupContact; the caller creates it and passes it in, and lookupContact
	 * writes into it in place.
	 */
	public static class ContactInfo
    {
    	public String displayName;
    	public String label;
    	public Uri uri;
    	public long contactId;
    	public boolean found;
    	public int primary;
    	public int flags;
    	
    	public ContactInfo()
    	{
    		displayName = null;
    		label = null;
    		uri = null;
    		contactId = 0;
    		found = false;
    		primary = 0;
    		flags = 0;
    	}
    	
    	/**
    	 * Copies every field by assignment, so the uri and string references are shared with the
    	 * source object.
    	 */
    	public void copyFrom(ContactInfo inContact)
    	{
    		displayName = inContact.displayName;
    		label = inContact.label;
    		uri = inContact.uri;
    		contactId = inContact.contactId;
    		found = inContact.found;
    		primary = inContact.primary;
    		flags = inContact.flags;
    	}
    }
    
    /*
     * Maps the phone type column to contact flags.
     */
    static int phoneFlags(int type)
    {
        int flags = 0;
        // For example, type 4 gives 40 and type 5 gives 34; any type not listed here, such as 2,
        // gives 4.
        switch(type)
        {
            case 0:
                flags = 8192;
                break;
            case 1:
                flags = 2;
                break;
            case 3:
                flags = 8;
                break;
            case 4:
                flags = 40;
                break;
            case 5:
                flags = 34;
                break;
            case 6:
                flags = 16;
                break;
            case 7:
                flags = 64;
                break;
            default:
                flags = 4;
                break;
        }
        
        return(flags);
    }
    
    /*
     * Maps the email type column to contact flags.
     */
    public static int emailFlags(int type)
    {
        int flags = 0;
        // For example, type 2 gives 8 and any unlisted type gives 64; lookupContact may then OR in
        // 1 for a primary address.
        switch(type)
        {
            case 0:
                flags = 8192;
                break;
            case 1:
                flags = 2;
                break;
            case 2:
                flags = 8;
                break;
            default:
                flags = 64;
                break;
        }
        
        return(flags);
    }
	
    /**
     * Fills projectionType, projection and typeLabel; with an unknown model, projectionType is -1,
     * projection falls back to BASE_PROJECTION and typeLabel ends up null.
     */
    private void loadProjection()
    {
        ConfigManager config = ConfigManager.getInstance();
        String modelName = config.getString(12, 0);
        
        projectionType = findModelId(modelName);
        projection = projectionFor(projectionType);
        
        if (projection == null)
        {
            DebugLog.logDebug(34, "pb projection not found");
            // fallback to base projection
            projection = BASE_PROJECTION;
        }
        typeLabel = labelFor(projectionType);
    }
    
	/**
	 * The first call both creates the instance and loads the projection, so the static projection
	 * fields are only valid after getInstance has run once.
	 */
	public static ContactLookup getInstance()
	{
		if (instance == null)
		{
			instance = new ContactLookup();
			instance.loadProjection();
		}

		return (instance);
	}
	
	/**
	 * The event selects the query: 30 looks up a phone number and 8 an email address, and any
	 * other value leaves found false. Only the first matching row is used. found is always reset,
	 * but the other fields keep their old values when nothing is found.
	 */
	public void lookupContact(String contactName, int event, ContactInfo contactInfo)
	{
		contactInfo.found = false;

		// A null or empty name returns at once with found already false and no query run.
		if (contactName != null && contactName.length() != 0)
		{
            Cursor cursor = null;
            boolean moveToValue = false;
    		
			if (event == 30)
			{
			    try
			    {
			        // The number is normalized to E.164 before the lookup, while the logs still
			        // show the original input next to it.
			        String phoneThatIsPossiblyInE164 = PhoneNumberNormalizer.getInstance().formatNumberToE164(contactName);
			        String phoneThatWasInitiallyPassed = contactName;
			        
			        VvmLog.verbose("GetContactInfo: looking up contact info for %s was %s", phoneThatIsPossiblyInE164, phoneThatWasInitiallyPassed);
			        
			        // The value is URI-encoded before it is appended, so characters such as '+' in
			        // an E.164 number reach the provider intact.
			        Uri filterUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneThatIsPossiblyInE164));
	                ContentResolver resolver = CM_App.getInstance().getApplicationContext().getContentResolver();
	                cursor = resolver.query(filterUri, PHONE_PROJECTION, null, null, null);
	                
	                // An empty result closes the cursor and returns early, so found stays false
	                // and no field is written.
	                if(cursor != null && cursor.getCount() == 0)
	                {
	                	VvmLog.verbose("GetContactInfo: Count 0 looking up contact info for %s", phoneThatWasInitiallyPassed);
	                    cursor.close();
	                    return;
	                }
			    }// try
			    catch (Exception e)
			    {
					VvmLog.error("GetContactInfo: Exception looking up contact info for %s %s",contactName, e);
			    	if (cursor != null)
			        {
			            cursor.close();
			        }

			        return;
			    }

			    // A query that returns null instead of throwing ends up here; there is no cursor
			    // to close.
			    if (cursor == null)
			    {
			        VvmLog.error("GetContactInfo: cursor null looking up contact info for %s", contactName);
			        return;
			    }

			    // moveToValue records whether a row was read, and the shared code after both
			    // branches uses it to decide whether to set found.
			    moveToValue = cursor.moveToFirst();
			    VvmLog.verbose("GetContactInfo: moveToFirst returned %b", moveToValue);
	                
			    if (moveToValue)
			    {
			        // Columns are found by name, so the order of PHONE_PROJECTION does not matter.
			        int idCol = cursor.getColumnIndex("_id");
			        int typeCol = cursor.getColumnIndex("type");
			        int labelCol = cursor.getColumnIndex("label");
			        int nameCol = cursor.getColumnIndex("display_name");
			        
			        int type = cursor.getInt(typeCol);
			        String label = cursor.getString(labelCol);
			        String displayName = cursor.getString(nameCol);
			        long id = cursor.getLong(idCol);
			        
			        contactInfo.contactId = id;
			        contactInfo.flags = phoneFlags(type);
			        contactInfo.label = label;
			        contactInfo.displayName = displayName;
			    }
			}// if phone number
			else if (event == 8)
			{
			    // email address lookup
			    try
			    {
			        // The email address is encoded and appended to the email lookup URI in the
			        // same way the phone branch does for numbers.
			        Uri filterUri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(contactName));
	                ContentResolver resolver = CM_App.getInstance().getApplicationContext().getContentResolver();
			        cursor = resolver.query(filterUri, EMAIL_PROJECTION, null, null, null);

	                // An empty or null result returns before moveToFirst, and the cursor is closed
	                // whenever one exists.
	                if(cursor != null && cursor.getCount() == 0)
	                {
	                    cursor.close();
	                    return;
	                }

	                if (cursor == null)
	                {
	                    return;
	                }
			    } // try
			    catch (Exception e)
			    {
			        if (cursor != null)
			        {
			            cursor.close();
			        }
			        return;
			    }

			    moveToValue = cursor.moveToFirst();
			    if (moveToValue)
			    {
			        int idCol = cursor.getColumnIndex("contact_id");
			        int typeCol = cursor.getColumnIndex("data2");
			        int primaryCol = cursor.getColumnIndex("is_primary");
			        int labelCol = cursor.getColumnIndex("data3");
			        int nameCol = cursor.getColumnIndex("display_name");
			        
			        int primaryInt = cursor.getInt(primaryCol);
			        int type = cursor.getInt(typeCol);
			        String label = cursor.getString(labelCol);
			        String displayName = cursor.getString(nameCol);
			        long id = cursor.getInt(idCol);
			        
			        contactInfo.contactId = id;
			        contactInfo.flags = emailFlags(type);
			        // is_primary equal to 1 ORs in bit 1; for example, a primary address of type 2
			        // gives 8 | 1 = 9.
			        contactInfo.flags |=  (primaryInt == 1) ? 1 : 0;
			        contactInfo.label = label;
			        contactInfo.displayName = displayName;
			    }
			}// if email address...
		
	        // Both lookup branches reach this point only with a non-null cursor, which is closed
	        // here whether or not a row was read.
	        if(moveToValue)
	        {
	            contactInfo.found = true;
	            // The contact URI is built from the id of the first row, and primary is set to 1
	            // for every successful lookup, in either branch.
	            contactInfo.uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactInfo.contactId);
	            contactInfo.primary = 1;
	            cursor.close();
	        }
	        else
	        {
	            if (cursor != null)
	            {
	                cursor.close();
	            }
	        }
		}
	}
}
