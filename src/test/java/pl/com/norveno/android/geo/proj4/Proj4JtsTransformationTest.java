package pl.com.norveno.android.geo.proj4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.junit.Test;
import org.rennetor.Proj4FileFinder;

import java.io.File;

/**
 * Coordinate transformation between EPSG codes as SRSTransformation sets it up: "+init=epsg:N"
 * definitions read from the epsg file the app ships in its assets.
 */
public class Proj4JtsTransformationTest {

    private static Proj4JtsTransformation fromInit(int src, int dst) {
        Proj4FileFinder.registerFileFinder(new File("src/main/assets").getAbsolutePath());
        return new Proj4JtsTransformation("+init=epsg:" + src, "+init=epsg:" + dst, new PrecisionModel(PrecisionModel.FLOATING), dst);
    }

    @Test
    public void transformsPolishGridToWgs84AndBack() {
        Proj4JtsTransformation toWgs = fromInit(2180, 4326);
        Coordinate wgs = toWgs.transform(new Coordinate(637253.161104, 461197.242918));
        assertEquals(21.0, wgs.x, 1e-7);
        assertEquals(52.0, wgs.y, 1e-7);

        Polygon square = new GeometryFactory().createPolygon(new GeometryFactory().createLinearRing(new Coordinate[]{
                new Coordinate(21, 52), new Coordinate(21.01, 52), new Coordinate(21.01, 52.01), new Coordinate(21, 52.01), new Coordinate(21, 52)}), null);
        Polygon inGrid = fromInit(4326, 2180).transform(square);
        assertEquals(2180, inGrid.getSRID());
        assertEquals(637253.161, inGrid.getCoordinates()[0].x, 1e-3);
        // about 686 m x 1112 m
        assertEquals(763500, inGrid.getArea(), 1500);
    }

    @Test
    public void unknownCodeIsRejectedAsDefinitionError() {
        try {
            fromInit(2180, 999999);
            fail("accepted a code the epsg file does not hold");
        } catch (IllegalArgumentException expected) {
            // SRSTransformation falls back to the database's definitions on this exception
        }
    }

    @Test
    public void failedPointStopsTheWholeTransformation() {
        Proj4JtsTransformation toMercator = new Proj4JtsTransformation("+proj=longlat +datum=WGS84 +no_defs",
                "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext +no_defs");
        try {
            toMercator.transform(new Coordinate[]{new Coordinate(21, 52), new Coordinate(21, 91)});
            fail("transformed a latitude out of range");
        } catch (IllegalStateException expected) {
            assertEquals(true, expected.getMessage().startsWith("PJException"));
        }
    }
}
