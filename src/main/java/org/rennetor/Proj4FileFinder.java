/*
 * Holds one process-wide init-file directory in a volatile static field, so a directory registered
 * on one thread is seen by lookups on others. findFilePath joins a name to that directory and
 * falls back to the bare name when no directory is registered or the file is absent.
 */
package org.rennetor;

import java.io.File;

/**
 * Finds the proj.4 init files (such as "epsg") in the directory registered for them.
 */
public final class Proj4FileFinder {

    private static volatile String root;

    private Proj4FileFinder() {
    }

    public static void registerFileFinder(String directory) {
        root = directory;
    }

    /**
     * @return the path of the file in the registered directory, or the name itself when it is not
     *         there
     */
    public static String findFilePath(String name) {
        // Read once into a local so the null check and the lookup use the same value even if
        // another thread registers a new directory.
        String dir = root;
        if (dir != null) {
            File file = new File(dir, name);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return name;
    }
}
