/*
 * Wraps a proj4-based JTS transformation between two spatial reference systems, identified by
 * SRID, by proj4 string, or by a mix of both. Every constructor normalizes the SRIDs and resolves
 * any missing proj4 string with getProjString. It then builds one Proj4JtsTransformation with a
 * floating precision model. The point, coordinate, extent and vector transforms all delegate to
 * that object. The static registerFileFinderIfNeeded copies the bundled epsg asset into app
 * storage and registers its folder with Proj4FileFinder, which the "+init=epsg:" definitions rely
 * on. A static flag ensures this happens at most once per process.
 */
package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.rennetor.Proj4FileFinder;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.proj4.JtsTransformation;
import pl.com.norveno.android.geo.proj4.Proj4JtsTransformation;
import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class SRSTransformation {
    
    static final String TAG = "SRSTransformation";
    
    private final int srcSRID;
    private final int dstSRID;
    /**
     * Assigned by every constructor and not replaced afterwards.
     */
    private JtsTransformation transformation;
    /**
     * Shared by all instances; once true, registerFileFinderIfNeeded returns false without
     * touching the file system again.
     */
    private static boolean wasRegistered;
    private static final String epsgFileName = "epsg";
    
    public SRSTransformation(SpatialReferenceSystem src, SpatialReferenceSystem dst) {
        this(src.getSRID(), dst.getSRID());
    }

    /**
     * Builds the transformation from built-in or "+init=epsg" definitions first. If that
     * constructor throws IllegalArgumentException, it retries with both definitions looked up in
     * AMLDatabase by the SRIDs as passed in.
     */
    public SRSTransformation(int srcSRID, int dstSRID) {
        this.srcSRID = normalizeSRID(srcSRID);
        this.dstSRID = normalizeSRID(dstSRID);
        String srcStr = getProjString(this.srcSRID);
        String dstStr = getProjString(this.dstSRID);
        try {
            this.transformation = new Proj4JtsTransformation(srcStr, dstStr, new PrecisionModel(PrecisionModel.FLOATING), dstSRID);
        } catch (IllegalArgumentException ex) {
            // fall back to definitions stored in the local AML database
            AMLDatabase amlDb = AMLDatabase.getInstance();
            this.transformation = new Proj4JtsTransformation(
                    amlDb.getProj4StringFor(srcSRID), 
                    amlDb.getProj4StringFor(dstSRID),
                    new PrecisionModel(PrecisionModel.FLOATING),
                    dstSRID); 
        }
    }
    
    /**
     * Both definitions are supplied by the caller, so the SRIDs are only normalized and stored,
     * and the destination one is passed on to Proj4JtsTransformation.
     */
    public SRSTransformation(String srcProjString, int srcSRID, String dstProjString, int dstSRID) {
        this.srcSRID = normalizeSRID(srcSRID);
        this.dstSRID = normalizeSRID(dstSRID);
        this.transformation = new Proj4JtsTransformation(srcProjString, dstProjString, 
                new PrecisionModel(PrecisionModel.FLOATING), this.dstSRID);
    }
    
    public SRSTransformation(int srcSRID, String dstProjString, int dstSRID) {
        this.srcSRID = normalizeSRID(srcSRID);
        this.dstSRID = normalizeSRID(dstSRID);
        String srcStr = getProjString(this.srcSRID);
        this.transformation = new Proj4JtsTransformation(srcStr, dstProjString, 
                new PrecisionModel(PrecisionModel.FLOATING), this.dstSRID);
    }
    
    public SRSTransformation(String srcProjString, int srcSRID, int dstSRID) {
        this.srcSRID = normalizeSRID(srcSRID);
        this.dstSRID = normalizeSRID(dstSRID);
        String dstStr = getProjString(this.dstSRID);
        this.transformation = new Proj4JtsTransformation(srcProjString, dstStr, 
                new PrecisionModel(PrecisionModel.FLOATING), this.dstSRID);
    }
    
    /**
     * Five SRIDs carry inline transverse Mercator definitions. Any other SRID becomes an init
     * reference, for example 4326 gives "+init=epsg:4326".
     */
    private static String getProjString(int srid) {
        if (srid == 2176) {
            return "+proj=tmerc +lat_0=0 +lon_0=15 +k=0.999923 +x_0=5500000 +y_0=0 "
                    + "+ellps=GRS80 +units=m +no_defs";
        } else if (srid == 2177) {
            return "+proj=tmerc +lat_0=0 +lon_0=18 +k=0.999923 +x_0=6500000 +y_0=0 "
                    + "+ellps=GRS80 +units=m +no_defs";
        } else if (srid == 2178) {
            return "+proj=tmerc +lat_0=0 +lon_0=21 +k=0.999923 +x_0=7500000 +y_0=0 "
                    + "+ellps=GRS80 +units=m +no_defs";
        } else if (srid == 2179) {
            return "+proj=tmerc +lat_0=0 +lon_0=24 +k=0.999923 +x_0=8500000 +y_0=0 "
                    + "+ellps=GRS80 +units=m +no_defs";
        } else if (srid == 3346) {
            return "+proj=tmerc +lat_0=0 +lon_0=24 +k=0.9998 +x_0=500000 +y_0=0 "
                    + "+ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
        } else {
            // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale.
            return String.format(Locale.ENGLISH, "+init=epsg:%d", srid);
        }
    }
    
    public int getSrcSRID() {
        return this.srcSRID;
    }
    
    public int getDstSRID() {
        return this.dstSRID;
    }
    
    public JtsTransformation getTransformation() {
        return this.transformation;
    }

    /**
     * Registers file finder needed to preform transforms using proj4
     * @param context Android context
     * @return 
     * <code>true</code> if new file finder was registered,
     * <code>false</code> if previous registered file finder was recognized as valid
     */
    public static boolean registerFileFinderIfNeeded(Context context) {
        if (wasRegistered)
            return false;
        
        // The code treats an empty result or the bare file name as "not found", so any other path
        // means a finder is already in place.
        String epsgProposedPath = Proj4FileFinder.findFilePath(epsgFileName);
        if (!StringUtils.isNullOrEmpty(epsgProposedPath) && !epsgFileName.equals(epsgProposedPath)) {
            wasRegistered = true;
            return false;
        }
        // Copies the asset only when absent; the file's parent folder is what gets registered.
        File epsgFile = createLocalEpsgFileIfNeeded(context);
        String root = epsgFile.getParent();
        if (root == null) {
            throw new IllegalStateException("EPSG file folder is null");
        }
        Proj4FileFinder.registerFileFinder(root);
        // Checks again after registering. If the file is still not resolved this throws, and
        // wasRegistered stays false so a later call will try again.
        epsgProposedPath = Proj4FileFinder.findFilePath(epsgFileName);
        if (StringUtils.isNullOrEmpty(epsgProposedPath) || epsgFileName.equals(epsgProposedPath)) {
            throw new IllegalStateException("EPSG file was not found by PROJ4 file finder.");
        }
        wasRegistered = true;
        return true;
    }
    
    public MapPoint transform(MapPoint inputPoint) {
        Coordinate resultCoordinate = this.transformation.transform(fromMapPoint(inputPoint));
        return toMapPoint(resultCoordinate);
    }
    
    public Coordinate transform(Coordinate inputCoordinate) {
        Coordinate resultCoordinate = this.transformation.transform(inputCoordinate);
        return  resultCoordinate;
    }
    
    public MapExtent transform(MapExtent mapExtent) {
        MapExtent result = null;
        MapPoint upperLeft;
        MapPoint lowerRight;
        MapPoint upperLeftResult;
        MapPoint lowerRightResult;

        // Only the upper-left and lower-right corners are transformed. The result is rebuilt from
        // them, so extent (0, 0, 10, 20) sends (0, 20) and (10, 0) through the transformation.
        upperLeft = new MapPoint(mapExtent.getMinX(), mapExtent.getMaxY());
        lowerRight = new MapPoint(mapExtent.getMaxX(), mapExtent.getMinY());

        upperLeftResult = this.transform(upperLeft);
        lowerRightResult = this.transform(lowerRight);
        result = new MapExtent(upperLeftResult.x, lowerRightResult.y,
                lowerRightResult.x, upperLeftResult.y);

        return result;
    }

    
    /**
     * Transforms a vector starting at the zero point.
     */
    public MapPoint transformVector(MapPoint anotherPoint) {
        return transformVector(anotherPoint, MapPoint.ZERO_POINT);
    }

    /**
     * Transforms vector between two MapPoints.
     */
    public MapPoint transformVector(MapPoint anotherPoint, MapPoint currentPoint) {
        // Both ends are transformed and subtracted. If currentPoint maps to (100, 200) and
        // anotherPoint to (130, 250), the result is (30, 50).
        Coordinate currentPointResult = this.transformation.transform(new Coordinate(currentPoint.x, currentPoint.y));
        Coordinate anotherPointResult = this.transformation.transform(new Coordinate(anotherPoint.x, anotherPoint.y));
        return new MapPoint(
                anotherPointResult.x - currentPointResult.x,
                anotherPointResult.y - currentPointResult.y);
    }

    private static Coordinate fromMapPoint(MapPoint point){
        return new Coordinate(point.x, point.y);
    }

    private static MapPoint toMapPoint(Coordinate coordinate) {
        return new MapPoint(coordinate.x, coordinate.y);
    }

    /**
     * An existing file is reused as is. After copying, existence is checked on a new File for the
     * same path, and failure throws IllegalStateException.
     */
    private static File createLocalEpsgFileIfNeeded(Context context) {
        File epsgFile = getEpsgFilePath(context);
        if (!epsgFile.exists()) {
            try {
                AssetManagerHelper.copyAssetToFileStorage(context,
                        epsgFileName, epsgFile.getPath());
            } catch (IOException e) {
                throw new IllegalStateException(
                        "EPSG file cannot be copied from ASSETS directory.", e);
            }
            epsgFile = new File(epsgFile.getPath());
            if (!epsgFile.exists()) {
                throw new IllegalStateException("EPSG file was not created: "
                        + epsgFile.getPath());
            }
        }
        return epsgFile;
    }

    private static File getEpsgFilePath(Context context) {
        File f = ContextFileHelper.getRootDir(context, false);
        f = new File(f, epsgFileName);
        return f;
    }

    private static int normalizeSRID(int srid) {
        // 900913 is folded into 3857 so both ids yield the same definition and stored SRID; every
        // other id passes through unchanged.
        if (srid == 900913) {
            return 3857;
        } else {
            return srid;
        }
    }
}
