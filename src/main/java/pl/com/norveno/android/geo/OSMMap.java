/*
 * Describes a fixed tiled map grid whose level resolutions start at a constant and halve at each
 * level, from 0 to the zoom limit given to the constructor. The constructor computes every
 * resolution once. getScaleResolution and getLinearScaleResolutions then read from that table.
 * Both extents are static constants, so they are the same for all instances whatever SRS is
 * passed. The SRS is only stored and reported back.
 */
package pl.com.norveno.android.geo;

import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public final class OSMMap implements MapReferenceSystem {
    
    private static final MapExtent FULL_EXTENT;
    private static final MapExtent MAP_EXTENT;
    /**
     * Resolution at level 0; level n uses this value divided by 2 to the power n.
     */
    private static final double zeroScale = 156543.0339;
    /**
     * Constant answer of getMinScaleDrawing, independent of maxZoomLevel.
     */
    private static final int MIN_SCALE_DRAWING = 5;
    
    private final double[] scaleResolutions;
    private final SpatialReferenceSystem srs;
    /**
     * Highest valid scale index and also the last index of scaleResolutions, so the two must stay
     * in step.
     */
    private int maxZoomLevel;
    
    static {
        // The full extent is a square centred on the origin with this half-width on each axis.
        double maxExtent = 20037508.34;
        FULL_EXTENT = new ImmutableMapExtent(-maxExtent, -maxExtent, maxExtent, maxExtent);
    }
    
    static {
        // Fixed bounds returned by getMapExtent, unrelated to the constructor arguments.
        double minX = 1563079;
        double minY = 6274193;
        double maxX = 2680894;
        double maxY = 7377332;
        MAP_EXTENT = new ImmutableMapExtent(minX, minY, maxX, maxY);
    }

    public OSMMap(SpatialReferenceSystem srs, int maxZoomLevel) {
        this.srs = srs;
        this.maxZoomLevel = maxZoomLevel;
        this.scaleResolutions = initResolutions(maxZoomLevel);
    }
    
    private double[] initResolutions(int maxLevel) {
        // Holds maxLevel + 1 entries, so index maxLevel is valid; a negative level makes this
        // throw.
        double[] result = new double[maxLevel + 1];
        for (int i = 0; i <= maxLevel; i++) {
            // For example, level 2 gives 156543.0339 / 4 = 39135.758475.
            result[i] = zeroScale / Math.pow(2, i);
        }
        return result;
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
    public double getScaleResolution(int index) {
        // Rejects indexes outside 0..maxZoomLevel with a message instead of letting the array
        // throw.
        if (index < 0 || index > maxZoomLevel) {
            throw new IndexOutOfBoundsException(String.format("Scale index must be between 0 and %d.", maxZoomLevel));
        }
        return scaleResolutions[index];
    }

    @Override
    public double[] getLinearScaleResolutions(int firstScaleIndex) {
        // The upper bound of copyOfRange is exclusive, so maxZoomLevel + 1 keeps the last level:
        // with maxZoomLevel 3 and firstScaleIndex 1 this returns levels 1, 2 and 3.
        return Arrays.copyOfRange(scaleResolutions, firstScaleIndex, maxZoomLevel + 1);
    }

    @Override
    public int getSRID() {
        return srs.getSRID();
    }

    @Override
    public SpatialReferenceSystem getSRS() {
        return srs;
    }

    @Override
    public int getMinScaleDrawing() {
        return MIN_SCALE_DRAWING;
    }

    @Override
    public boolean getVerticalTilesAlignment() {
        // Always false for this grid.
        return false;
    }
}
