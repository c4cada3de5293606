/*
 * Writes a sketch's stored document bytes to a PDF file under the cache directory and returns that
 * file, or null. Each call first empties and recreates the sketches_pdf subdirectory, so only the
 * last extracted PDF is kept there.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.adapters;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.forestinfo.sketches.db.SketchDb;

public class SketchesPdfExtractor {

    /**
     * Spaces are stripped from the name, so the address "A 12 b" becomes A12b.pdf.
     */
    private static File prepareDestinationDir(File cacheDir, String sketchAddressForest) {
        File sketchesPdfDir = new File(cacheDir, "sketches_pdf");
        if (sketchesPdfDir.exists()) {
            FileHelper.deleteDirectoryWithContent(sketchesPdfDir);
        }
        sketchesPdfDir.mkdirs();
        return new File(sketchesPdfDir, sketchAddressForest.replace(" ", "") + ".pdf");
    }

    /**
     * Returns the written file, or null when the document is empty or writing fails. The PDF is
     * named after the first value returned for the sketch's address, or after its id when it has
     * none.
     */
    public static File extractPdf(SketchDb sketchDb, File cacheDir, Long forestSketchId) {
        List<String> addresses = sketchDb.getSketcheAddressForest(forestSketchId);
        // With no address, sketch 42 would be written as 42.pdf.
        String sketchAddressForest = addresses.isEmpty() ? String.valueOf(forestSketchId) : addresses.get(0);
        File sketchPdf = prepareDestinationDir(cacheDir, sketchAddressForest);
        FileOutputStream fos = null;
        if (!sketchPdf.exists()){
            try {
                try {
                    byte[] data = sketchDb.dumpSketchDocToFile(forestSketchId);
                    // A null or zero-length document yields null and creates no file.
                    if (data != null && data.length != 0) {
                        fos = new FileOutputStream(sketchPdf);
                        fos.write(data);
                    } else {
                        sketchPdf = null;
                    }
                } finally {
                    // The stream is closed even when write throws. Any exception, including one
                    // from close, is printed and makes the result null.
                    if (fos != null) {
                        fos.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                sketchPdf = null;
            }
        }
        return sketchPdf;
    }

}
