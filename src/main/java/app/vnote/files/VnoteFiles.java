/*
 * Resolves vnote-related file names to files on disk and opens them for size queries, reading or
 * writing. Names containing "adoptout" anywhere resolve into the "adoptoutxml" folder under the
 * app's external Pictures directory, and all other names resolve under the vnote storage
 * directory; the InDir variants use an explicit directory and fall back to these rules when it is
 * null. Output goes either to the vnote storage directory or to the app's private files through
 * Context.
 */
package app.vnote.files;

import android.content.Context;
import android.os.Environment;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.integration.app.CM_App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class VnoteFiles {
    public static long getFileSize(String szFileName) {
        long nFileSize = 0;
        if (szFileName.contains("adoptout")) {
            File file = new File(VnoteHelper.getExternalDir(CM_App.getInstance().getApplicationContext(), Environment.DIRECTORY_PICTURES)
                    + "/adoptoutxml/" + szFileName);
            // File.length returns 0 for a missing file, so an absent file cannot be told apart
            // from an empty one.
            nFileSize = file.length();
        } else {
            File file = new File(VnoteHelper.getVnoteStorageDir() + "/" + szFileName);
            nFileSize = file.length();
        }
        return nFileSize;
    }

    public static long getFileSizeInDir(String dir, String szFileName) {
        // A null directory falls back to the name-based rules above; otherwise the directory is
        // joined to the name with "/" exactly as given.
        if (dir == null) {
            return getFileSize(szFileName);
        } else {
            File file = new File(dir + "/" + szFileName);
            return file.length();
        }
    }

    public static FileInputStream openFileInput(String fileName) throws FileNotFoundException {
        FileInputStream  fis       = null;
        // Uses the same "adoptout" routing as getFileSize; a missing file raises
        // FileNotFoundException to the caller.
        if (fileName.contains("adoptout")) {
            File file = new File(VnoteHelper.getExternalDir(CM_App.getInstance().getApplicationContext(), Environment.DIRECTORY_PICTURES)
                    + "/adoptoutxml/" + fileName);
            fis       = new FileInputStream(file);
        } else {
            fis       = new FileInputStream(new File(VnoteHelper.getVnoteStorageDir(), fileName));
        }

        return fis;
    }

    public static FileInputStream openFileInputInDir(String dir, String fileName) throws FileNotFoundException {
        FileInputStream fis = null;
        if (dir == null) {
          fis = openFileInput(fileName);
        } else {
          fis = new FileInputStream(dir + "/" + fileName);
        }

        return fis;
    }

    public static FileOutputStream openVnoteFileOutput(String fileName) throws FileNotFoundException {
        // Always writes under the vnote storage directory, whatever the name contains.
        return new FileOutputStream(new File(VnoteHelper.getVnoteStorageDir(), fileName));
    }

    public static FileOutputStream openAppFileOutput(String fileName) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file with the same name in the app's private files
        // directory.
        return CM_App.getInstance().getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
    }
}
