/*
 * Static helpers for checking storage: a write probe for a folder, recursive folder size,
 * detection of project folders that hold both meta_db.sqlite and vectors.sqlite, free-space
 * queries against the configured base path with two thresholds, and formatting of byte counts.
 * Free space flows from getFreeSpace through StatFs into isThereSufficientFreeSpace,
 * isThereMinimalAmountOfFreeSpace and getFreeSpaceHumanReadable, the last via bytesToHumanReadable
 * and toFloat. No state is shared between calls; paths come from AppProperties or from the caller.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StorageHelper {

    /**
     * Free-space thresholds in bytes, each compared with a strict greater-than.
     */
    public static final long MIN_SPACE = 102000400l;
    public static final long RECOMMENDED_SPACE = 1000049600l;
    private static final String TAG = StorageHelper.class.getSimpleName();


    /**
     * Probes writability by creating a file with a random UUID name in the folder, or in its
     * parent when given a file, then writing four characters and checking that the file has
     * nonzero length. Returns true only when that file was found non-empty, even if an IOException
     * came after the write, and in each such case the probe file is deleted.
     */
    public static boolean canIWriteHere(File path) {
        File file;
        if (path.isFile()) {
            file = new File(path.getParentFile(), UUID.randomUUID().toString());
        } else {
            file = new File(path, UUID.randomUUID().toString());
        }
        FileWriter f = null;
        boolean result = false;
        try {
            f = new FileWriter(file);
            f.write("test");
            f.close();
            if (file.exists() && file.isFile() && file.length() > 0) {
                result = true;
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (file.exists() && file.isFile() && file.length() > 0) {
                result = true;
                file.delete();
            }
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Leftover test file is removed also when an unexpected error occurred
            if (file.exists() && file.isFile() && file.length() > 0) {
                file.delete();
            }
        }
        return result;
    }

    public static String getDirSizeWithContentHumanReadable(File dir) {
        return bytesToHumanReadable(getDirSizeWithContent(dir));
    }

    /**
     * Recursively sums file lengths; a missing path gives 0 and a plain file gives its own length.
     */
    public static long getDirSizeWithContent(File dir) {
        long size = 0;
        if (dir.exists()) {
            if (dir.isFile()) {
                return dir.length();
            }
            File[] files = dir.listFiles();
            // listFiles returns null for an unreadable directory, which counts as zero here.
            if (files == null) {
                return size;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getDirSizeWithContent(file);
                } else {
                    size += file.length();
                }
            }
            return size;
        }
        return size;
    }

    private static String getCurrentDataPath() {
        return AppProperties.getInstance().getBaseFilePath();
    }

    public static File[] getAvailableStorages(Context ctx) {
        return ContextCompat.getExternalFilesDirs(ctx, null);
    }


    /**
     * True only when both configured database paths are non-empty and both files exist.
     */
    public static boolean areThereProjectFiles() {
        String metadb = AppProperties.getInstance().getMetaDbPath();
        String vectordb = AppProperties.getInstance().getVectorDbPath();
        if (!StringUtils.isNullOrEmpty(metadb) && !StringUtils.isNullOrEmpty(vectordb)) {
            File metaDb = new File(metadb);
            File vectorDb = new File(vectordb);
            if (metaDb.exists() && vectorDb.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the absolute path of the projects folder when any direct subfolder holds both
     * meta_db.sqlite and vectors.sqlite. Otherwise it returns null, including for a null storage
     * and for a projects folder that is missing or cannot be listed.
     */
    public static String areThereProjectFiles(File storage) {
        if (storage == null) {
            return null;
        }
        File projectDir;
        // When the path already runs through a projects folder, it is cut after the first segment
        // named exactly projects. A path that only contains the text, such as one with myprojects,
        // has no such segment and is kept whole. Otherwise projects is appended to the storage
        // path.
        if (storage.getAbsolutePath().contains("projects")) {
            StringBuilder sb = new StringBuilder();
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(File.separatorChar);
            splitter.setString(storage.getAbsolutePath());
            Iterator<String> stringIterator = splitter.iterator();
            while (stringIterator.hasNext()) {
                sb.append(File.separator);
                String currentPath = stringIterator.next();
                sb.append(currentPath);
                if (currentPath.equals("projects"))
                    break;
            }
            projectDir = new File(sb.toString());
        } else {
            projectDir = new File(storage, "projects");
        }
        if (!projectDir.exists()) {
            return null;
        }
        File[] projects = projectDir.listFiles();
        if (projects == null) {
            return null;
        }

        for (File file : projects) {
            if (file.isDirectory()) {
                File metaDb = new File(file, "meta_db.sqlite");
                File vectorDb = new File(file, "vectors.sqlite");

                if (metaDb.exists() && vectorDb.exists()) {
                    return projectDir.getAbsolutePath();
                }
            }
        }

        return null;
    }

    public static String getFreeSpaceHumanReadable() {
        return bytesToHumanReadable(getFreeSpace());
    }

    public static boolean isThereSufficientFreeSpace(long freeSpace) {
        return freeSpace > RECOMMENDED_SPACE;
    }

    public static boolean isThereSufficientFreeSpace() {
        return isThereSufficientFreeSpace(getFreeSpace());
    }

    public static boolean isThereMinimalAmountOfFreeSpace() {
        return getFreeSpace() > MIN_SPACE;
    }

    /**
     * Compares by string prefix: the configured meta database path against the root directory that
     * ContextFileHelper returns.
     */
    public static boolean isProjectInDefaultLocation(Context context) {
        String metapath = AppProperties.getInstance().getMetaDbPath();
        if (StringUtils.isNullOrEmpty(metapath)) {
            return false;
        }
        String rootpath = ContextFileHelper.getRootDir(context, true).getAbsolutePath();
        return metapath.startsWith(rootpath);
    }

    public static long getFreeSpace() {
        String path = getCurrentDataPath();
        return getFreeSpace(path);
    }

    /**
     * The block count is cast to long before multiplying, so large volumes do not overflow int
     * arithmetic; any failure, such as a missing path, counts as no free space.
     */
    public static long getFreeSpace(String path) {
        try {
            StatFs statfs = new StatFs(path);
            return (long) statfs.getAvailableBlocks() * statfs.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cant calculate free space. I assume there is none");
            return 0l;
        }
    }

    public static String bytesToHumanReadable(long bytes) {
        return bytesToHumanReadable(bytes, 2);
    }

    /**
     * Units step at 1000 for KB, 1024000 for MB and 1048576000 for GB. For example, 1500 bytes
     * gives 1.5, shown as 1.50 KB, and 2048000 bytes gives 2.00 MB. A negative precision returns
     * -1.
     */
    public static String bytesToHumanReadable(long bytes, int precision) {
        if (precision < 0) {
            return "-1";
        }
        if (bytes < 1000) {
            return toFloat(bytes, precision) + " byte";
        } else if (bytes >= 1000 && bytes < 1024000) {
            double kb = (double) bytes / 1000;
            return toFloat(kb, precision) + " KB";
        } else if (bytes >= 1024000 && bytes < 1048576000) {
            double mb = (double) bytes / 1024000;
            return toFloat(mb, precision) + " MB";
        } else if (bytes >= 1048576000) {
            double gb = (double) bytes / 1048576000;
            return toFloat(gb, precision) + " GB";
        } else {
            return "-1";
        }
    }

    /**
     * Builds a DecimalFormat pattern with one integer digit and exactly precision fractional
     * zeros, so precision 2 yields 0.00 and precision 0 yields 0; the default locale decides the
     * decimal separator.
     */
    private static String toFloat(double value, int precision) {
        StringBuilder precisionBuilder = new StringBuilder();
        precisionBuilder.append("0");
        if (precision > 0) {
            precisionBuilder.append(".");
            for (int i = 0; i < precision; i++) {
                precisionBuilder.append("0");
            }
        }
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append(precisionBuilder.toString());
        DecimalFormat decimalFormat = new DecimalFormat(patternBuilder.toString());
        return decimalFormat.format(value);
    }

    /**
     * Reports true only for the mounted state; read-only media and every other state give false.
     */
    public static boolean checkForStorageAvailability() {

        boolean readable = false;
        boolean writable = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            readable = writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
        } else {
            readable = writable = false;
        }

        return (readable && writable);
    }
}
