package folders;

/**
 * A custom folder: its id in the vnote database and the name the user gave it.
 */
public class FolderIdProvider {
    public int id;
    public String name;

    public FolderIdProvider(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
