package folders;

import android.content.Context;

import com.albebex.vvm.R;
import com.lanrerex.app.vnotes.FolderManager;

import java.util.ArrayList;

/**
 * A custom folder as stored in the folder table (folder_id, folder_name), with the name and id
 * lookups over the standard folders (3 inbox, 5 saved, 2 sent, 6 deleted, 7 blocked) and the
 * custom ones.
 */
public class FolderIdProvider {

    private static final int[] STANDARD_IDS = { 3, 5, 2, 6, 7 };
    private static final int[] STANDARD_NAMES = { R.string.id_directory_name_inbox, R.string.id_directory_name_saved,
            R.string.id_directory_name_sent, R.string.id_directory_name_deleted, R.string.id_directory_name_blocked };

    public int id;
    public String name;

    public FolderIdProvider(int id, String name) {
        this.id = id;
        this.name = name;
    }

    // ids of the custom folders, in database order
    public static ArrayList<Integer> getFolderIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            ids.add(folder.id);
        }
        return ids;
    }

    // standard name for ids 3, 5, 2, 6 and 7, else the custom folder's name, else ""
    public static String getFolderName(Context context, int folderId) {
        for (int i = 0; i < STANDARD_IDS.length; i++) {
            if (STANDARD_IDS[i] == folderId) {
                return context.getString(STANDARD_NAMES[i]);
            }
        }
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            if (folder.id == folderId) {
                return folder.name;
            }
        }
        return "";
    }

    // names of the folders a vnote can be moved to: every folder except the current one
    public static String[] getFolderNames(Context context, int currentFolderId) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < STANDARD_IDS.length; i++) {
            if (STANDARD_IDS[i] != currentFolderId) {
                names.add(context.getString(STANDARD_NAMES[i]));
            }
        }
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            if (folder.id != currentFolderId) {
                names.add(folder.name);
            }
        }
        return names.toArray(new String[0]);
    }

    // id of the folder with the given name, or -1 when there is none
    public static int getFolderIdByName(Context context, String folderName) {
        for (int i = 0; i < STANDARD_IDS.length; i++) {
            if (context.getString(STANDARD_NAMES[i]).equals(folderName)) {
                return STANDARD_IDS[i];
            }
        }
        for (FolderIdProvider folder : FolderManager.getInstance().getFolders()) {
            if (folder.name != null && folder.name.equals(folderName)) {
                return folder.id;
            }
        }
        return -1;
    }
}
