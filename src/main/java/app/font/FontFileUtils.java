/*
 * Loads font data. Raw resources or streams are copied into uniquely named temp files in the app
 * cache. Content URIs from a font provider are memory-mapped into read-only ByteBuffers and
 * collected per URI. Failures come back as false or null rather than as exceptions.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.core.provider.FontsContractCompat;

public class FontFileUtils {
    /**
     * Ignores null and swallows a close failure, so it can run in finally blocks without masking
     * the original result.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean copyResourceToFile(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resId);
            // The resource stream is closed in finally whether the copy succeeds or fails.
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
        }

        // Disk writes are allowed on this thread only for the duration of the copy.
        public static boolean copyStreamToFile (File file, InputStream inputStream){
            StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
            FileOutputStream fileOutputStream = null;
            try {
                // With append set to false, an existing file is truncated and overwritten.
                fileOutputStream = new FileOutputStream(file, false);
                byte[] buffer = new byte[1024];
                while (true) {
                    // Copies in 1024-byte chunks until read returns -1, which is the only success
                    // path. An IOException returns false and may leave a partly written file. The
                    // input stream is left open for the caller.
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        return true;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
                return false;
            } finally {
                closeQuietly(fileOutputStream);
                StrictMode.setThreadPolicy(allowThreadDiskWrites);
            }
        }

        public static File createTempFontFile (Context context){
            File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
            // Names combine the process and thread IDs with a counter, for example
            // ".font1234-5678-0", so concurrent threads pick different names. createNewFile
            // returns false when a name is taken, and the loop then tries the next one, giving up
            // with null after 100 attempts. The caller owns the file and must delete it.
            String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";


            for (int i = 0; i < 100; i++) {
                File file = new File(cacheDir, prefix + i);
                try {
                    if (file.createNewFile()) {
                        return file;
                    }
                } catch (IOException unused) {
                }
            }
            return null;
        }

        public static ByteBuffer mapUriToBuffer (Context context, CancellationSignal cancellationSignal, Uri uri){
            ContentResolver contentResolver = context.getContentResolver();
            try (ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
                if (openFileDescriptor == null) {
                    return null;
                }
                try (FileInputStream fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor())) {
                    FileChannel channel = fileInputStream.getChannel();
                    long size = channel.size();
                    // Maps the whole file read-only, and the mapping stays valid after the
                    // descriptor and stream close. Null is returned for a null descriptor or any
                    // IOException.
                    return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
                }
            } catch (IOException unused) {
                return null;
            }
        }

        public static Map<Uri, ByteBuffer> getFontBuffers (
        Context context, FontsContractCompat.FontInfo[] fonts, CancellationSignal cancellationSignal){
            HashMap hashMap = new HashMap();
            for (FontsContractCompat.FontInfo font : fonts) {
                // Only fonts with result code 0, the success code, are mapped. A URI seen twice is
                // mapped once, and a failed mapping is stored as null and not retried for later
                // duplicates.
                if (font.getResultCode() == 0) {
                    Uri uri = font.getUri();
                    if (!hashMap.containsKey(uri)) {
                        hashMap.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
                    }
                }
            }
            return Collections.unmodifiableMap(hashMap);
        }
    }
