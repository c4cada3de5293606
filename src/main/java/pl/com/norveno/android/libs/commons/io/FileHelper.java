/*
 * Static file utilities: copying files, content URIs and directory trees, moving, recursive
 * deletion, zip inspection through zip4j, file-name and extension handling, cache-location checks
 * and reading a text file. The copy methods validate source and destination, create missing parent
 * directories, and pass the streams to StreamHelper.copyStream, which can report progress to a
 * listener. move and copyDirectoryWithContent build on copy, and justDeleteItProperly relies on
 * deleteDirectoryWithContent for directories. The zip and cache helpers turn an IOException into
 * null or false, while the copy methods let it propagate.
 */
package pl.com.norveno.android.libs.commons.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public final class FileHelper {

    /**
     * Same as copyWithProgress without a listener; an existing writable destination is
     * overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        copyWithProgress(src, dst, null);
    }

    /** Provide a way to copy file and get information about copy progress.
     * @param src source file
     * @param dst destination file
     * @param listener listener through which information about copy progress is
     * passed. Can be null which means that listener isn't registered for
     * progress information.
     * @throws IOException
     * @throws IllegalArgumentException when source file specified in 'src'
     * parameter doesn't exist or destination file (specified in 'dst' parameter)
     * already exists but cannot be written.
     */
    public static void copyWithProgress(File src, File dst, StreamHelper.CopyProgress listener)
            throws IOException {
        // Checked first, so a missing source fails with IllegalArgumentException before any
        // directory or output file is created.
        if (!src.exists()) {
            throw new IllegalArgumentException("Source file does not exist. (" + src.getAbsolutePath() + ")");
        }
        
        if (dst.exists() && !dst.canWrite()) {
            throw new IllegalArgumentException("Destination file cannot be "
                    + "written. (" + dst.getAbsolutePath() + ")");
        }
        
        FileInputStream in;    //File I/P Stream
        FileOutputStream out;  //File O/P Stream
        
        // A FileNotFoundException here, for example when the source is a directory or cannot be
        // read, is rethrown unchecked as IllegalStateException with the cause kept.
        try {
            in = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("copy() - FileNotFoundException: "
                    + e.getMessage(), e);
        }

        try {
            // mkdirs creates every missing ancestor. Its result is not checked, so a failure shows
            // up as a FileNotFoundException from the next line.
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            // append=false truncates an existing destination instead of adding to it.
            out = new FileOutputStream(dst, false);
            try {
                // src.length() is passed as the total so the listener gets a known size. The input
                // stream is still closed by the outer finally even if opening the output failed.
                StreamHelper.copyStream(in, out, listener, src.length());
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /** Provide a way to copy content and get information about copy progress.
     * @param cr
     * @param src source content uri
     * @param dst destination file
     * @param size total size of the source or null if not known
     * @param listener listener through which information about copy progress is
     * passed. Can be null which means that listener isn't registered for
     * progress information.
     * @throws IOException
     * @throws IllegalArgumentException when destination file (specified in 'dst'
     * parameter) already exists but cannot be written.
     */
    public static void copyWithProgress(ContentResolver cr, Uri src, File dst, Integer size, StreamHelper.CopyProgress listener)
            throws IOException {
        // Unlike the File overload there is no source existence check; openInputStream throws
        // FileNotFoundException itself when the URI cannot be opened.
        if (dst.exists() && !dst.canWrite()) {
            throw new IllegalArgumentException("Destination file cannot be "
                    + "written. (" + dst.getAbsolutePath() + ")");
        }

        BufferedInputStream in;    //File I/P Stream
        FileOutputStream out;  //File O/P Stream

        in = new BufferedInputStream(cr.openInputStream(src));
        try {
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dst, false);
            try {
                // The Integer size is widened to Long. A null size stays null, so copyStream
                // treats the total as unknown and publishes no progress.
                StreamHelper.copyStream(in, out, listener, size == null ? null : Long.valueOf(size.intValue()));
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Moves by copying and then deleting. The same-path guard stops a file from being truncated
     * onto itself and then deleted.
     */
    public static void move(File src, File dest) throws IOException {
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            return;
        }

        copy(src, dest);
        src.delete();
    }

    /**
     * Returns zip4j's verdict unless close throws, because a return in finally replaces it: a
     * ZipException with the message "No entries" gives true, and any other close failure gives
     * false.
     */
    public static boolean isValidZipFile(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            // zip4j 2 checks the archive inside isValidZipFile and throws nothing here.
            return zipFile.isValidZipFile();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (ZipException e) {
                e.printStackTrace();
                return e.getMessage().equalsIgnoreCase("No entries");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Depth-first: children are removed before their directory because File.delete fails on a
     * non-empty directory. Only the top-level delete result is returned, and a path that does not
     * exist gives false.
     */
    public static boolean deleteDirectoryWithContent(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] content = fileOrDirectory.listFiles();
            
            if (content != null) {
                for (int i = 0; i < content.length; i++) {
                    if (content[i].isDirectory()) {
                        deleteDirectoryWithContent(content[i]);
                    } else {
                        content[i].delete();
                    }
                }
            }
        }
        
        return fileOrDirectory.delete();
    }

    /**
     * A null or missing path is ignored; a path that exists but is neither a file nor a directory
     * throws IllegalStateException.
     */
    public static void justDeleteItProperly(File selectedFile) {
        if(selectedFile == null) return;
        if(selectedFile.exists()) {
            if (selectedFile.isFile()) {
                selectedFile.delete();
            } else if (selectedFile.isDirectory()) {
                deleteDirectoryWithContent(selectedFile);
            } else {
                throw new IllegalStateException("i dont know what is this: " + selectedFile.getAbsolutePath());
            }
        }
    }
    
    /**
     * Recurses through the tree, creating each destination directory before copying into it; a
     * plain-file source is just copied, overwriting dst.
     */
    public static void copyDirectoryWithContent(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists()) {
                dst.mkdir();
            }
            
            for (String file : src.list()) {
                File srcFile = new File(src, file);
                File dstFile = new File(dst, file);
                copyDirectoryWithContent(srcFile, dstFile);
            }
        } else {
            copy(src, dst);
        }
    }
    
    /**
     * Cuts at the last dot in the whole path. An index of 0 or -1 returns the input, so
     * "report.pdf" gives "report" while ".nomedia" and "notes" come back unchanged.
     */
    public static File getFileWithoutExtension(File f) {
        if (f == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        
        int extensionIndex = f.getPath().lastIndexOf(".");

        if (extensionIndex > 0) {
            return new File(f.getPath().substring(0, extensionIndex));
        } else {
            return f;
        }
    }
    
    /**
     * Same rule on a String: "a.tar.gz" gives "a.tar".
     */
    public static String getFileWithoutExtension(String f) {
        if (f == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        
        int extensionIndex = f.lastIndexOf(".");

        if (extensionIndex > 0) {
            return f.substring(0, extensionIndex);
        } else {
            return f;
        }
    }
    
    /**
     * Takes the text after the last dot: "a/b.tar.gz" gives "gz", and a trailing dot as in "b."
     * gives the empty string.
     */
    public static String getExtensionOfFile(File f) {
        if (f == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        
        int extensionIndex = f.getPath().lastIndexOf(".");
        
        if (extensionIndex == f.getPath().length() - 1)
            return "";
        
        return f.getPath().substring(extensionIndex + 1);
    }
    
    /**
     * Adds up each entry's uncompressed size from the zip's file headers without extracting
     * anything; entries of 100 and 250 bytes give 350. A read failure returns null, since zip4j's
     * ZipException is an IOException, and a failing close also returns null, overriding any sum.
     */
    public static Long getUncompressedSize(File f) {
        if (f == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }
        
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(f);
            
            long uncompressedSize = 0;

            @SuppressWarnings("unchecked")
            List<FileHeader> headers = zipFile.getFileHeaders();
            
            for (FileHeader fileHd : headers) {
                uncompressedSize += fileHd.getUncompressedSize();
            }
            
            return uncompressedSize;
        } catch (IOException e) {
            e.printStackTrace();
            
            return null;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    public static String removeIllegalCharsFromFileName(String name) {
        return replaceIllegalCharsFromFileName(name, "");
    }

    /**
     * Trims, drops one trailing dot, replaces each of the nine characters below with the
     * replacement, then trims and drops one trailing dot again. With "_" as the replacement, "
     * a:b?. " becomes "a_b_".
     */
    public static String replaceIllegalCharsFromFileName(String name, String replacement) {
        String filenameInitial = name.trim(); 
                
        if (filenameInitial.endsWith(".")) {
            filenameInitial = filenameInitial.substring(0, filenameInitial.length() - 1);
        }

        final List<Character> ILLEGAL_CHARACTERS = Arrays.asList('<', '>', ':', '"', '/', '\\', '|', '?', '*');

        StringBuilder filenameRemakeBuilder = new StringBuilder();
        for (Character ch : filenameInitial.toCharArray()) {
            if (ILLEGAL_CHARACTERS.contains(ch)) {
                filenameRemakeBuilder.append(replacement);
            } else {
                filenameRemakeBuilder.append(ch);
            }
        }

        // Compared with the whole cleaned name, ignoring case, so "con" yields "" but "con.txt"
        // passes through.
        final String[] kReservedNames = {
                "CON", "PRN", "AUX", "NUL",
                "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
                "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
        };

        String filenameRemake = filenameRemakeBuilder.toString().trim();
        if (filenameRemake.endsWith(".")) {
            filenameRemake = filenameRemake.substring(0, filenameRemake.length() - 1);
        }

        for (String badFilename : kReservedNames) {
            if (badFilename.equalsIgnoreCase(filenameRemake)) {
                return "";
            }
        }

        return filenameRemake; 
    }

    /**
     * Canonical paths resolve "." and "..", so the prefix test sees the real location. When an
     * external cache directory exists, only it is checked and the internal cache is never
     * consulted.
     */
    public static boolean isThisFileInCache(Context ctx, File toCheck) {
        try {
            // I think we should accept more than one cache directory (there may be 2 cache)
            
            if (ctx.getExternalCacheDir() != null) {
                return toCheck.getCanonicalPath().startsWith(ctx.getExternalCacheDir().getCanonicalPath());
            }

            if (ctx.getCacheDir() != null) {
                return toCheck.getCanonicalPath().startsWith(ctx.getCacheDir().getCanonicalPath());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Scanner.nextLine strips line terminators and the lines are appended with nothing between
     * them, so a file holding "a\nb" yields "ab".
     */
    public static String readContentToString(File mFile) throws FileNotFoundException {
        StringBuilder builder = new StringBuilder();
        Scanner scanner = null;

        try {
            scanner = new Scanner(mFile);
            while (scanner.hasNextLine()) {
                builder.append(scanner.nextLine());
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return builder.toString();
    }
}
