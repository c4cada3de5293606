/*
 * Serves fonts and images stored as StyleResource rows in the meta database. Fonts are written out
 * as files in the app directory under the font's name, so later calls find the file and skip the
 * query. Images are decoded to a Bitmap on every call. Missing resources and SQL or I/O errors are
 * logged and reported as null.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StyleResourcesReader {

    private static final String TAG = StyleResourcesReader.class.getSimpleName();

    public static File getFontFile(MetaDatabaseHelper metaDb, String fontName) {
        // The font name is used directly as the file name under the app path.
        File fontFile = new File(AppProperties.getInstance().getAppPath(), fontName);
        // An existing file is returned as it is, without comparing it to the stored data.
        if(fontFile.exists()) {
            return fontFile;
        } else {
            try {
                // Matches both the name and the FONT type, so an image with the same name is never
                // returned. queryForFirst takes the first row if several match.
                StyleResource styleResource = metaDb.getDaoFor(StyleResource.class).queryBuilder().where().eq("name", fontName)
                        .and().eq("type", StyleResource.StyleResourceType.FONT.toString()).queryForFirst();
                if(styleResource != null) {
                    byte[] fontData = styleResource.getData();

                    // close runs in finally, so the stream is released even when write fails; that
                    // IOException is caught below and null is returned.
                    FileOutputStream output = new FileOutputStream(fontFile);
                    try {
                        output.write(fontData);
                    } finally {
                        output.close();
                    }
                    return fontFile;
                } else {
                    Log.e(TAG, "No such font in database: " + fontName);
                }
            } catch (SQLException sqle) {
                Log.e(TAG, "Error while loading font from database: " + sqle.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error while creating temporary font file: " + e.getMessage());
            }
        }
        return null;
    }

    public static Bitmap getGraphicResource(MetaDatabaseHelper metaDb, String imageName) {
        try {
            // Same lookup as for fonts but restricted to the IMAGE type. Nothing is cached, so
            // each call queries and decodes again.
            StyleResource styleResource = metaDb.getDaoFor(StyleResource.class).queryBuilder().where().eq("name", imageName)
                    .and().eq("type", StyleResource.StyleResourceType.IMAGE.toString()).queryForFirst();
            if(styleResource != null) {
                return styleResource.getDataAsBitmap();
            } else {
                Log.e(TAG, "No such graphic resource in database: " + imageName);
            }
        } catch (SQLException sqle) {
            Log.e(TAG, "Error while loading graphic resource from database: " + imageName);
        }
        return null;
    }
}
