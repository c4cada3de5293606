package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.rennetor.Proj4FileFinder;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * The app's start registers the epsg file of its assets for proj4 (MLasApplication), and the map
 * transforms points between EPSG codes through SRSTransformation.
 */
@RunWith(RobolectricTestRunner.class)
public class SRSTransformationTest {

    @Test
    public void startRegistersAssetEpsgFileAndPointsTransformBetweenCodes() {
        Context ctx = RuntimeEnvironment.getApplication();
        SRSTransformation.registerFileFinderIfNeeded(ctx);
        assertTrue(new File(Proj4FileFinder.findFilePath("epsg")).isFile());
        assertFalse(SRSTransformation.registerFileFinderIfNeeded(ctx));

        MapPoint wgs = new SRSTransformation(2180, 4326).transform(new MapPoint(637253.161104, 461197.242918));
        assertEquals(21.0, wgs.x, 1e-7);
        assertEquals(52.0, wgs.y, 1e-7);
        MapPoint mercator = new SRSTransformation(4326, 900913).transform(new MapPoint(21.0, 52.0));
        assertEquals(2337709.31, mercator.x, 0.01);
    }
}
