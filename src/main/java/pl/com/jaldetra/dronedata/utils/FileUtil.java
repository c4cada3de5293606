/*
 * Copies an input stream into a new file at the given path and returns that file, or null if
 * creating, reading or writing fails.
 */
package pl.com.jaldetra.dronedata.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static final String TAG = FileUtil.class.getSimpleName();

    public static File createFromInputStream(final InputStream is, String path) {
        boolean success = false;
        final File file = new File(path);

        try (final OutputStream os = new FileOutputStream(file)) {
            final byte[] buffer = new byte[1024];
            int size;

            // Copies in 1 KB chunks; the loop ends when read returns -1 or 0.
            while ((size = is.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }

            success = true;
            // The input stream is closed here only after a full copy; try-with-resources closes
            // the output stream in every case.
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not create the file");
            e.printStackTrace();
        }

        return !success ? null : file;
    }
}
