package folders;

import android.content.Context;

import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.FolderManager;

import java.util.ArrayList;

/**
 * A user folder (id 100 and up, with its name), and the lookups between folder ids and the names
 * the move and delete dialogs show. Standard ids: 3 inbox, 2 sent, 5 saved, 6 deleted, 7 blocked.
 */
public class FolderIdProvider {

    public int id;
    public String name;

    public FolderIdProvider(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The ids of the user folders. */
    public static ArrayList<Integer> getFolderIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            ids.add(folder.id);
        }
        return ids;
    }

    public static String getFolderName(Context context, int folderId) {
        switch (folderId) {
            case 3:
                return context.getString(R.string.id_directory_name_inbox);
            case 2:
                return context.getString(R.string.id_directory_name_sent);
            case 5:
                return context.getString(R.string.id_directory_name_saved);
            case 6:
                return context.getString(R.string.id_directory_name_deleted);
            case 7:
                return context.getString(R.string.id_directory_name_blocked);
            default:
                for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
                    if (folder.id == folderId) {
                        return folder.name;
                    }
                }
                return "";
        }
    }

    /** The folders a message can be moved to from folderId: inbox, saved, deleted, then user folders. */
    public static String[] getFolderNames(Context context, int folderId) {
        ArrayList<String> names = new ArrayList<>();
        for (int standard : new int[]{3, 5, 6}) {
            if (standard != folderId) {
                names.add(getFolderName(context, standard));
            }
        }
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            if (folder.id != folderId) {
                names.add(folder.name);
            }
        }
        return names.toArray(new String[0]);
    }

    /** The id of the folder shown under name, or -1. */
    public static int getFolderIdByName(Context context, String name) {
        for (int standard : new int[]{3, 2, 5, 6, 7}) {
            if (getFolderName(context, standard).equals(name)) {
                return standard;
            }
        }
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            if (folder.name.equals(name)) {
                return folder.id;
            }
        }
        return -1;
    }
}
