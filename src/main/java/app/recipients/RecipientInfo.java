/*
 * Mutable record of a recipient's address, display name and an integer count starting at 0. The
 * constructor stores a null display name as an empty string, though setDisplayName stores whatever
 * it gets.
 */
package app.recipients;

/* stores the address, display name and a counter of a recipient */ 
public class RecipientInfo
{
    String address;
    String displayName;
    int count;

    public RecipientInfo(String address, String displayName)
    {
        this.address = address;
        this.displayName = displayName;
        // no count
        count = 0;
        if (displayName == null) {
            this.displayName = "";
        }
    }

    /**
     * No lower bound is checked, so the count can go below 0.
     */
    public void decrementCount()
    {
        --count;
    }

    public String getAddress()
    {
        return address;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getCount()
    {
        return count;
    }

    public void incrementCount()
    {
        ++count;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
