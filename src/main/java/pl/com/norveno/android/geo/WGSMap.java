package pl.com.norveno.android.geo;

import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

public class WGSMap implements MapReferenceSystem
{
	/** Min. poziom zbliżenia, ponizej którego nie zrysuje się mapa. */
	private static final int MIN_SCALE_DRAWING = 5;

	/**
	 * Resolution in degrees per pixel at level 0; each level halves it, e.g. level 2 gives 1.40625
	 * / 4 = 0.3515625.
	 */
	private static final double zeroScale = 1.40625;
	private final double[] scaleResolutions;

	private static final MapExtent FULL_EXTENT = new ImmutableMapExtent(-180.0, -90.0, 180.0, 90.0);
	/**
	 * Area used as the default map extent, narrower than the full WGS84 range.
	 */
	private static final MapExtent MAP_EXTENT = new ImmutableMapExtent(14.14, 49.03, 24.16, 55.95);

	private static final SpatialReferenceSystem SRS = SpatialReferenceSystem.WGS84;

	private int maxZoomLevel;

	public WGSMap(int maxZoomLevel)
	{
		this.maxZoomLevel = maxZoomLevel;
		scaleResolutions = initResolutions(maxZoomLevel);
	}

	/**
	 * Inicjalizuje tablicę wartości rozdzielczości zależnych od poziomu mapy
	 * @param maxLevel - Liczba poziomów, dla której chcemy wyliczyć rozdzielczość
	 * @return
	 */
	private double[] initResolutions(int maxLevel)
	{
		// One entry per level from 0 to maxLevel inclusive, hence maxLevel + 1 slots.
		double[] scaleResolutions = new double[maxLevel + 1];
		for(int i=0; i<=maxLevel; i++)
		{
			scaleResolutions[i] = zeroScale / Math.pow(2, i);
		}
		return scaleResolutions;
	}
	@Override
	public MapExtent getFullExtent()
	{
		return FULL_EXTENT;
	}

	@Override
	public MapExtent getMapExtent()
	{
		return MAP_EXTENT;
	}
	@Override
	public int getMaxScaleIndex()
	{
		return maxZoomLevel;
	}

	@Override
	public double getScaleResolution(int level)
	{
		// Valid levels are 0 to maxZoomLevel inclusive, matching the array size.
		if (level < 0 || level > getMaxScaleIndex())
		{
			throw new IllegalArgumentException(
					String.format("Scale index must be between 0 and %d.", getMaxScaleIndex()));
		}
		return scaleResolutions[level];
	}

	@Override
	public double[] getLinearScaleResolutions(int level)
	{
		// The upper bound is exclusive, so maxZoomLevel + 1 keeps the maxZoomLevel entry; for
		// level 2 and max 5 it holds levels 2, 3, 4 and 5.
		return Arrays.copyOfRange(scaleResolutions, level, maxZoomLevel + 1);
	}

	@Override
	public int getSRID()
	{
		return SRS.getSRID();
	}

	@Override
	public SpatialReferenceSystem getSRS()
	{
		return SRS;
	}

	@Override
	public int getMinScaleDrawing()
	{
		return MIN_SCALE_DRAWING;
	}

	@Override
	public boolean getVerticalTilesAlignment()
	{
		return true;
	}
}
