/*
 * Fixed map reference system on PL1992, with the full extent and the map extent both built from
 * the corners 100000, 100000, 900000 and 850000. Resolutions come from a 19-entry table, but only
 * indices from 0 up to the maxZoomLevel given at construction are accepted. getScaleResolution
 * reads single table entries, while getLinearScaleResolutions starts at one entry and halves from
 * there. Tiles are reported as not vertically aligned.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public final class AMLMap implements MapReferenceSystem {

	/**
	 * Same values as MAP_EXTENT but a separate instance, and public so other code can read it
	 * directly.
	 */
	public static final MapExtent FULL_EXTENT = new ImmutableMapExtent(100000.00, 100000.00, 900000.00, 850000.00);
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(100000.00, 100000.00, 900000.00, 850000.00);
	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.PL1992;
	/**
	 * Entries mostly halve per index, but some steps divide by 2.5 (66.145965625 to 26.45838625),
	 * so the table is not a strict power-of-two ladder.
	 */
	private final double[] scaleResolutions =  {2116.6709,
			1058.33545,
			529.167725,
			264.5838625,
			132.29193125,
			66.145965625,
			26.45838625,
			13.229193125,
			6.6145965625,
			2.645838625,
			1.3229193125,
			0.529167725,
			0.2645838625,
			0.13229193125,
			0.066145965625,
			0.0330729828125,
			0.01653649140625,
			0.008268245703125,
			0.004134122851563};
	private static final int MIN_SCALE_DRAWING = -1;
	private int maxZoomLevel;

	/**
	 * Stored without a check against the table length; it is the upper bound for every scale index
	 * this object accepts.
	 */
	public AMLMap(int maxZoomLevel) {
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
		return this.maxZoomLevel;
	}

	@Override
	public double getScaleResolution(int scaleIndex) {
		if (0 <= scaleIndex && scaleIndex <= getMaxScaleIndex())
			return scaleResolutions[scaleIndex];
		else
			throw new IllegalArgumentException(String.format(
					"Scale index must be between 0 and %d.", getMaxScaleIndex()));
	}

	@Override
	public double[] getLinearScaleResolutions(int minScaleIndex) {
		double[] localScaleResolutions = initResolutions(minScaleIndex);
		if (0 <= minScaleIndex && minScaleIndex <= maxZoomLevel) {
			return localScaleResolutions;
		} else {
			throw new IndexOutOfBoundsException(String.format(
					"Scale index must be between 0 and %d.", this.maxZoomLevel));
		}
	}

	/**
	 * Builds the resolutions for the zoom levels from a given scale index up
	 * to the maximum zoom level, halving the resolution at each level.
	 * 
	 * @param minScaleIndex
	 *            Given scale index from which the resolutions are generated.
	 *            Must be between 0 and {@link #getMaxScaleIndex()}.
	 * @return The resolutions starting with
	 *         {@link #getScaleResolution(int)} for the given index.
	 */
	private double[] initResolutions(int minScaleIndex) {
		double[] localScaleResolutions = new double[(maxZoomLevel - minScaleIndex) + 1];
		for (int index = 0; index <= maxZoomLevel - minScaleIndex; index++) {
			// Each value is the start entry divided by 2^index. With minScaleIndex 5 and
			// maxZoomLevel 7 this gives 66.145965625, 33.0729828125 and 16.53649140625, which
			// differ from table entries 6 and 7.
			localScaleResolutions[index] = getScaleResolution(minScaleIndex)
					/ Math.pow(2, index);
		}
		return localScaleResolutions;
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
