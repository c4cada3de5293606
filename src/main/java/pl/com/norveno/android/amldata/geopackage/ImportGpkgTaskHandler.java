/*
 * Callbacks a CopyGpkgTask drives (start, progress, completion), plus the ContentResolver that
 * reads its source.
 */
package pl.com.norveno.android.amldata.geopackage;

import android.content.ContentResolver;

import java.io.File;

public interface ImportGpkgTaskHandler {

    void onPreImport();

    ContentResolver getContentResolver();

    void onImportUpdate(Integer... values);

    void onPostImport(File savedFile);
}
