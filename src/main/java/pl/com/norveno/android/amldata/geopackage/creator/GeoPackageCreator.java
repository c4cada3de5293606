/*
 * Builds or extends a tiles GeoPackage, an SQLite database, one tile at a time. The constructor
 * validates the open mode and opens the file through the inherited database layer, creating
 * missing parent directories first; createEmptyGeoPackage then writes the schema and spatial
 * reference rows. Each putTile call ensures that the layer's contents entry, tile matrix set,
 * zoom-level tile matrix and pyramid table exist, and rejects a reused layer name whose extent or
 * reference system differs. It then re-indexes the tile relative to the layer extent and stores
 * its bytes. Database errors are rethrown as GpkgCreatorException carrying the original message.
 */
package pl.com.norveno.android.amldata.geopackage.creator;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageCreatorDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorCantCreateFileException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorFileNotExistException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorInvalidModeException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorLayerNameAlreadyExistException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class GeoPackageCreator extends GeoPackageCreatorDatabase
{

	/**
	 * Opened by openIt and checked again by isDbPresent before every tile insert.
	 */
	private File geoPackageFile;
	/**
	 * Passed to insertContents as the kind recorded for every new layer.
	 */
	private GeoPackageType type;

	/**
	 * Supplies the SQL text from raw resources to every schema and insert call, so it must exist
	 * before openIt.
	 */
	private RawResourcesTextReader rawResTextReader;

	public GeoPackageCreator(final Context context, final File gpkgFile,
			final GeoPackageType type, final int mode) throws GpkgCreatorException
	{
		this.geoPackageFile = gpkgFile;
		this.type = type;

		// Checked before any file or directory work, so an invalid mode never touches the disk.
		validateMode(mode);

		rawResTextReader = new RawResourcesTextReader(context.getResources(), "UTF-8");

		openIt(mode);
	}

	private void validateMode(final int mode) throws GpkgCreatorInvalidModeException
	{
		// only the SQLite open flags 2 and 6 are accepted
		if (mode != 2 && mode != 6)
		{
			throw new GpkgCreatorInvalidModeException();
		}
	}

	private void openIt(int mode) throws GpkgCreatorException
	{

		// mkdirs returns false on failure, which becomes an exception naming the parent path
		// instead of a later open error.
		if (!geoPackageFile.getParentFile().exists())
		{
			if (!geoPackageFile.getParentFile().mkdirs())
			{
				throw new GpkgCreatorCantCreateFileException(geoPackageFile.getParent());
			}
		}
		try
		{
			open(geoPackageFile.getAbsolutePath(), mode);
		} catch (dorvoza.Exception e)
		{
			e.printStackTrace();
			throw new GpkgCreatorException(e.getMessage());
		}
	}

	public void createEmptyGeoPackage() throws GpkgCreatorException
	{
		try
		{
			// The schema must exist before the spatial reference rows can be inserted into it.
			createEmptyStructure(rawResTextReader);
			insertSRS(rawResTextReader);
		} catch (dorvoza.Exception e)
		{
			e.printStackTrace();
			throw new GpkgCreatorException(e.getMessage());
		}
	}

	public void putTile(final String layerName, final TileUrl tileUrl,
			final int tileSize, final byte[] bytes, final MapExtent webMercatorExtent, final int zoom, final int minZoom, final int srsId)
			throws GpkgCreatorException, GpkgContentInvalidException
	{
		// Throws instead of returning a result, so a missing or non-regular file stops the call
		// before any database access.
		isDbPresent(geoPackageFile);
		final String normalizeLayerName = StringUtils.normalizeStringForDb(layerName);

		MapExtent calculateExtentOfTile = calculateExtentOfTile(tileUrl,
				tileSize, srsId, minZoom);

		try
		{
			// The layer metadata is loaded from the database once, and later calls reuse the
			// loaded state.
			if (!isAllContentLoaded())
			{
				loadAllContent();
			}
			// Metadata rows are ensured in order, contents then matrix set then matrix then
			// pyramid table, so each entry exists before the entries that describe the same layer.
			if (!hasLayerInContent(normalizeLayerName, webMercatorExtent, srsId))
			{
				insertContents(rawResTextReader, normalizeLayerName, type,
						webMercatorExtent, srsId);
			}

			if (!hasTileMatrixSet(normalizeLayerName, webMercatorExtent, srsId))
			{
				insertTileMatrixSet(rawResTextReader, normalizeLayerName,
						webMercatorExtent, srsId);
			}

			GpkgTileMatrix calculateTileMatrix = calculateTileMatrix(
					normalizeLayerName, webMercatorExtent, zoom, minZoom,
					calculateExtentOfTile, tileSize, srsId);

			if (!hasTileMatrix(normalizeLayerName, calculateTileMatrix))
			{
				insertTileMatrix(rawResTextReader, calculateTileMatrix);
			}

			if (!hasPyramidStructure(normalizeLayerName))
			{
				createPyramidStructure(rawResTextReader, normalizeLayerName);
			}

			// The tile's world-grid indices become indices relative to the layer extent's top-left
			// corner, under the layer's own zoom level.
			TileUrl realTileUrl = convertTileUrl(calculateTileMatrix.zoomLevel, tileUrl, calculateExtentOfTile, webMercatorExtent, srsId, tileSize, minZoom);

			// Tiles beyond the computed matrix are dropped silently, although the metadata
			// inserted above stays.
			if (calculateTileMatrix.matrixHeight < realTileUrl.getTileY()) {
				return;
			}

			if (calculateTileMatrix.matrixWidth < realTileUrl.getTileX()) {
				return;
			}

			insertTile(rawResTextReader, normalizeLayerName, realTileUrl, bytes);

			Log.d("geopackageCreator", "tile added successfully " + tileUrl.toString());
		} catch (dorvoza.Exception | ParseException e)
		{
			e.printStackTrace();
			throw new GpkgCreatorException(e.getMessage());
		}
	}

	/**
	 * Rounding absorbs floating error. For example, a tile whose minX lies 2560 units right of the
	 * layer minX, with tileSize 256 and resolution 10, gets tileX = round(2560 / 2560) = 1; Y is
	 * measured downward from the layer's maxY.
	 */
	private TileUrl convertTileUrl(final int zoomLevel, final TileUrl webMercatorTileUrl, final MapExtent calculateExtentOfTile, final MapExtent webMercatorExtent, final int srsId, final int tileSize, final int minZoom) {
		final double[] serverResolutions = MapViewSettings.getMapReferenceSystem(srsId).getLinearScaleResolutions(minZoom);
		final int tileX = (int) Math.round((calculateExtentOfTile.getMinX() - webMercatorExtent.getMinX()) / (tileSize * serverResolutions[webMercatorTileUrl.getZoom() - minZoom]));
		final int tileY = (int) Math.round((webMercatorExtent.getMaxY() - calculateExtentOfTile.getMaxY()) / (tileSize * serverResolutions[webMercatorTileUrl.getZoom() - minZoom]));
		return new TileUrl(zoomLevel, tileX, tileY);
	}

	private static MapExtent calculateExtentOfTile(final pl.com.norveno.android.libs.mapdata.tiles.TileUrl tileUrl,
                                                   final int tileSize, final int srsId, final int minZoom)
	{
		final MapExtent mapExtent = new MapExtent();
		final MapReferenceSystem mapReferenceSystem = MapViewSettings.getMapReferenceSystem(srsId);
		// Ground size of one tile side: tileSize times the resolution for the zoom offset, for
		// example 256 × 10 = 2560 units.
		final double resolution = tileSize * mapReferenceSystem.getLinearScaleResolutions(minZoom)[tileUrl.getZoom() - minZoom];

		// With vertical alignment, rows count up from the full extent's bottom; otherwise they
		// count down from its top, so row y spans maxY - (y+1)·2560 to maxY - y·2560.
		if (mapReferenceSystem.getVerticalTilesAlignment()) {
			mapExtent.setMinY(mapReferenceSystem.getFullExtent().getMinY() + tileUrl.getTileY() * resolution);
		} else {
			mapExtent.setMinY(mapReferenceSystem.getFullExtent().getMaxY() - (tileUrl.getTileY() + 1) * resolution);
		}

		mapExtent.setMinX(mapReferenceSystem.getFullExtent().getMinX() + tileUrl.getTileX() * resolution);
		mapExtent.setMaxX(mapExtent.getMinX() + resolution);
		mapExtent.setMaxY(mapExtent.getMinY() + resolution);
		return mapExtent;
	}

	private boolean hasPyramidStructure(final String layerName)
	{
		// Exact, case-sensitive name match against the tables listed by the database layer.
		for (String tableName : getPyramidTables())
		{
			if (tableName.equals(layerName))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasTileMatrix(final String layerName,
			final GpkgTileMatrix calculateTileMatrix)
	{
		List<GpkgTileMatrix> dbTileMatrix = getTileMatrices(layerName);
		if (dbTileMatrix == null || dbTileMatrix.size() == 0)
		{
			return false;
		} else
		{
			for (GpkgTileMatrix gpkgTileMatrix : dbTileMatrix)
			{
				// Equal means same zoom and tile size, with pixel sizes equal within the
				// equalScales tolerance.
				if (gpkgTileMatrix.zoomLevel.equals(calculateTileMatrix.zoomLevel) &&
						gpkgTileMatrix.tileWidth.equals(calculateTileMatrix.tileWidth) &&
						gpkgTileMatrix.tileHeight.equals(calculateTileMatrix.tileHeight) &&
						equalScales(gpkgTileMatrix.pixelXSize, calculateTileMatrix.pixelXSize) &&
						equalScales(gpkgTileMatrix.pixelYSize, calculateTileMatrix.pixelYSize))
				{
					return true;
				}
			}
			return false;
		}

	}

	private boolean hasTileMatrixSet(final String layerName,
			final MapExtent webMercatorExtent, final int srsId) throws GpkgCreatorLayerNameAlreadyExistException
	{
		final GpkgTileMatrixSet tileMatrixSets = getTileMatrixSets(layerName);
		if (tileMatrixSets == null)
		{
			return false;
		} else
		{
			// A set already stored under this name with a different extent or srs id is a name
			// conflict, not a reusable match.
			if (!tileMatrixSets.getMatrixSetExtent().equals(webMercatorExtent) ||
					getSpatialRefSys(tileMatrixSets.srsId.intValue()).srsId != srsId)
			{
				throw new GpkgCreatorLayerNameAlreadyExistException(layerName);
			} else
			{
				return true;
			}
		}
	}

	private boolean hasLayerInContent(final String normalizeLayerName,
			final MapExtent extent, final int organizationCoordsysId)
			throws GpkgCreatorLayerNameAlreadyExistException
	{
		final GpkgContents content = getContents(normalizeLayerName);
		if (content == null)
		{
			return false;
		} else
		{
			// This check compares the organization coordsys id of the stored reference system,
			// while the matrix-set check compares srs ids.
			if (!content.getLayerExtent().equals(extent) ||
					getSpatialRefSys(content.srsId.intValue()).organizationCoordsysId != organizationCoordsysId)
			{
				throw new GpkgCreatorLayerNameAlreadyExistException(
						normalizeLayerName);
			} else
			{
				return true;
			}
		}
	}

	private void isDbPresent(final File geoPackageFile)
			throws GpkgCreatorFileNotExistException
	{
		if (!geoPackageFile.exists() || !geoPackageFile.isFile())
		{
			throw new GpkgCreatorFileNotExistException();
		}
	}

	private GpkgTileMatrix calculateTileMatrix(final String normalizeLayerName,
			final MapExtent world, final int zoom, final int minZoom,
			final MapExtent calculateExtentOfTile, final int tileSize, final int srsId)
			throws GpkgContentInvalidException
	{

		final double[] serverResolutions = MapViewSettings.getMapReferenceSystem(srsId).getLinearScaleResolutions(minZoom);
		// Zoom levels are stored relative to minZoom, so minZoom becomes level 0 and also indexes
		// the resolution array.
		int realZoom = zoom - minZoom;
		double pixelsize = serverResolutions[realZoom];
		// Each dimension is the tile count needed to cover the extent plus one. For example, a
		// width of 10000 with pixel size 10 and tile size 256 gives ceil(3.906) + 1 = 5.
		return new GpkgTileMatrix(normalizeLayerName, realZoom,
				calcMatrixHeight(world, pixelsize, tileSize) + 1,
				calcMatrixWidth(world, pixelsize, tileSize) + 1,
				pixelsize, pixelsize, tileSize, tileSize);
	}

	private int calcMatrixWidth(final MapExtent world, final Double width,
			final int tileSize)
	{
		return (int) Math.ceil(world.getWidth() / (width * tileSize));
	}

	private int calcMatrixHeight(final MapExtent world, final Double pixelSize,
			final int tileSize)
	{
		return (int) Math.ceil(world.getHeight() / (pixelSize * tileSize));
	}

	private boolean equalScales(double scale1, double scale2) {
		// Absolute tolerance of 1e-8, so resolutions that differ only by floating-point noise
		// count as the same zoom level.
		return Math.abs(scale1 - scale2) <= 1.0E-8D;
	}
}
