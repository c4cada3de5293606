/*
 * Unpacks a zip archive, such as a .tmap package from MapProjectExporter, into a destination
 * directory, recreating each entry's relative path beneath it. Entries are handled in archive
 * order through one shared buffer. An entry whose path resolves outside the destination stops
 * extraction with a SecurityException, which is not caught here. I/O failures are only logged, so
 * the caller gets no signal of them.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapProjectImporter {

    private static final String TAG = "MapProjectImporter";

    /*------------------------------- METHODS ---------------------------------*/
    /**
     * Extracts zipfile and sets directoryname as extracted file's destination.
     */
    public static void extract(File file, String projectName, File destDir) {

        final byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        try {
            try {
                zis = new ZipInputStream(new FileInputStream(file));
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    String zipName = zipEntry.getName();
                    File newFile = new File(destDir, zipName);
                    // The canonical form resolves '..' segments. An entry '../prj' extracted into
                    // /data/p becomes /data/prj and fails both checks below, while 'media/a.jpg'
                    // becomes /data/p/media/a.jpg and passes.
                    final String canonicalPath = newFile.getCanonicalPath();
                    final String absolutePath = destDir.getAbsolutePath();
                    if (!canonicalPath.equals(absolutePath)
                            && !canonicalPath.startsWith(absolutePath + File.separator)) {
                        // reject entries that resolve outside the destination directory
                        throw new SecurityException("Traversal Zip Path " +
                                "   canonical: " + canonicalPath +
                                "   absolute: " + absolutePath
                        );
                    }
                    Log.i(TAG, "Unzipping: " + newFile.getAbsolutePath());
                    // Parent directories are made for every entry, because archives written by
                    // MapProjectExporter contain only file entries such as media/x.jpg, with no
                    // separate directory entries.
                    new File(newFile.getParent()).mkdirs();
                    if (zipEntry.isDirectory()) {
                        newFile.mkdirs();
                        zipEntry = zis.getNextEntry();
                        continue;
                    }

                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    // Reading stops at the end of the current entry, after which the stream is
                    // moved on to the next entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zipEntry = zis.getNextEntry();
                }
                zis.closeEntry();
            } finally {
                if (zis != null)
                    zis.close();
            }
        } catch (IOException e) {
            // projectName is used only in this message.
            Log.e(TAG, "Error while extracting project " + projectName + ": " + e.getMessage());
        }
    }
}
