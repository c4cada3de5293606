/*
 * Unpacks a sample orthophoto zip bundled in the app assets into a folder under the app path.
 * prepare does the work only when that folder does not exist yet, so later calls return at once.
 * getWmsExamplesPath gives the same folder to any code that reads the unpacked data.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExampleOrtoImagesHelper {

    private static final String WMS_LAYER_EXAMPLE = "wms_layer_example";
    private static final String WMS_LAYER_EXAMPLE_FILE_NAME = "ORTO.zip";

    public static void prepare(AssetManager assetManager) {
        File wmsExamplesPath = getWmsExamplesPath();
        if (!wmsExamplesPath.exists()) {
            try {
                // The folder is created before unzipping so the target directory exists. An
                // IOException from the asset or the unzip is printed and not rethrown.
                getWmsExamplesPath().mkdirs();
                InputStream is = assetManager.open(WMS_LAYER_EXAMPLE + "/" + WMS_LAYER_EXAMPLE_FILE_NAME);
                DecompressHelper.unzip(is, getWmsExamplesPath().getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Path to unpacked data
     */
    public static File getWmsExamplesPath() {
        return new File(AppProperties.getInstance().getAppPath(), WMS_LAYER_EXAMPLE);
    }
}
