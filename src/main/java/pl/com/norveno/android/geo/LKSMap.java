/*
 * A fixed map reference system for the LKS94 spatial reference system. It holds two constant
 * extents and a table of 19 pixel resolutions, coarsest first. The maximum zoom level passed to
 * the constructor bounds both single lookups in getScaleResolution and the slice that
 * getLinearScaleResolutions returns. The SRID and SRS come straight from
 * SpatialReferenceSystem.LKS94.
 */
package pl.com.norveno.android.geo;

import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class LKSMap implements MapReferenceSystem {

    /**
     * Wider extent returned by getFullExtent; each value of MAP_EXTENT lies inside the matching
     * range here.
     */
    private static final MapExtent FULL_EXTENT = new ImmutableMapExtent(
            -5122000.0d, -10000100.0d, 5122000d, 10000100.0d);

    private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(
            280000.0d, 5900000.0d, 700000.0d, 6300000.0d);

    private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.LKS94;
    /**
     * Indexed by scale index 0 to 18, with resolution falling as the index rises; neighbours
     * differ by a factor of 2, 1.5 or 2.5, e.g. 1587.503... / 2 = 793.751... for index 1.
     */
    private final double[] scaleResolutions = new double[]{
            1587.5031750063501d,
            793.7515875031751d,
            529.1677250021168d,
            264.5838625010584d,
            132.2919312505292d,
            52.91677250021167d,
            26.458386250105836d,
            13.229193125052918d,
            6.614596562526459d,
            2.6458386250105836d,
            1.3229193125052918d,
            0.5291677250021167d,
            0.26458386250105836d,
            0.13229193125052918d,
            0.06614596562526459d,
            0.033072982812632296d,
            0.016536491406316148d,
            0.008268245703158074d,
            0.004134122851579037d
    };

    private static final int MIN_SCALE_DRAWING = -1;

    private int maxZoomLevel;

    /**
     * Not checked against the table length, so only values from 0 to 18 keep every index up to
     * getMaxScaleIndex() inside the table.
     */
    public LKSMap(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    @Override
    public MapExtent getFullExtent() {
        return FULL_EXTENT;

    }

    @Override
    public MapExtent getMapExtent() {
        return MAP_EXTENT;
    }

    @Override
    public int getMaxScaleIndex() {
        return maxZoomLevel;
    }

    @Override
    public double getScaleResolution(int scaleIndex) {
        // The upper bound is inclusive; with maxZoomLevel 10, index 10 is accepted and index 11
        // throws.
        if(scaleIndex < 0 || scaleIndex > getMaxScaleIndex()) {
            throw new IllegalArgumentException(String.format("Scale index must be between 0 and %d.", getMaxScaleIndex()));
        }
        return scaleResolutions[scaleIndex];
    }

    @Override
    public double[] getLinearScaleResolutions(int minScaleIndex) {
        // The end index is exclusive here, so maxZoomLevel + 1 keeps the entry at maxZoomLevel,
        // as getScaleResolution does; e.g. min 2, max 5 gives indices 2, 3, 4 and 5.
        return Arrays.copyOfRange(scaleResolutions, minScaleIndex, maxZoomLevel + 1);
    }

    @Override
    public int getSRID() {
        return SRS.getSRID();
    }

    @Override
    public SpatialReferenceSystem getSRS() {
        return SRS;
    }

    @Override
    public int getMinScaleDrawing() {
        return MIN_SCALE_DRAWING;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
        return false;
    }
}
