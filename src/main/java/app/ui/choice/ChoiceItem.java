/*
 * Holds a title, description and integer key that the choice list shows as one row.
 */
package app.ui.choice;

public class ChoiceItem
{
    private String title;
    private String description;
    private int key;

    public String getDescription()
    {
        return description;
    }

    public String getTitle()
    {
        return title;
    }

    public int getKey()
    {
        return key;
    }

    public ChoiceItem(String title, String description)
    {
        this.title = title;
        this.description = description;
        // -1 marks an item created without a key.
        this.key = -1;
    }

    public ChoiceItem(String title, String description, int key)
    {
        this.title = title;
        this.description = description;
        this.key = key;
    }
}
