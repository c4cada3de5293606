/*
 * Draws raster tiles from the visible GeoPackage layers of the selected map onto a print canvas,
 * inside one print frame. putGeoPackageTilesOnCanvas works out map units per print pixel and snaps
 * that to a scale level of the reference system. For each layer whose database file exists, it
 * checks the style rules that fit the print scale and computes the range of tile columns and rows
 * that cover the print extent. It then loads each tile and resizes, crops and places it with the
 * symbolizer's opacity. One GeoPackageDatabase instance is reused: it is opened per layer and
 * closed in the finally block of each symbolizer pass.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.jaldetra.pdfprint.tools.BitmapProcessing;
import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.sld.RasterSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;
import pl.com.norveno.android.tileproviders.MapLayerStyleHolder;

/**
 * Drawer for GeoPackage raster layers; it relies on metaDatabaseHelper, which CommonDrawer holds.
 */
public class GeoPackageDrawer extends CommonDrawer {

	public GeoPackageDrawer(MetaDatabaseHelper metaDatabaseHelper) {
		super(metaDatabaseHelper, PdfPrintAction.ACTION.DRAWING_ONLINE);
	}

	/**
	 * Draws every matching tile directly onto footprint, offset by the frame position; it returns
	 * nothing.
	 */
	public void putGeoPackageTilesOnCanvas(Item_ item, Canvas footprint, PrintRequestParams data, MapViewSettings mapViewSettings) {

		List<MapLayer> gpkgMapLayers = getMapLayers();
		Paint paint = new Paint();
		GeoPackageDatabase gpkg = new GeoPackageDatabase();
		MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
		// Map units per print pixel across the frame's inner width, e.g. extent width 2000 over
		// frame width 1010 minus border 10 gives 2.0.
		double ratio = data.printExtent.getWidth() / (double) (item.getFrame().getWidth().intValue() - item.getFrame().getBorderpx().intValue());
		int actualScaleIndex = findScale(ratio, mapReferenceSystem);
		// With zoomOffset 1 this is actualScaleIndex itself, capped at the maximum scale index.
		int scaledZoomLevel = determineScaledZoomLevel(actualScaleIndex, 1, mapReferenceSystem);
		// Enlargement applied on top of each tile's own factor, e.g. level resolution 2.5 over
		// ratio 2.0 gives 1.25.
		double scaleRatio = mapReferenceSystem.getScaleResolution(scaledZoomLevel) / ratio;
		// setTo copies the view metrics, so the fixed density and xdpi below affect only styling
		// and the scale for this print, not mapViewSettings.metrics.
		DisplayMetrics modifiedDisplayMetrics = new DisplayMetrics();
		modifiedDisplayMetrics.setTo(mapViewSettings.metrics);
		modifiedDisplayMetrics.density = 2;
		modifiedDisplayMetrics.xdpi = 270f;
		MapLayerStyleHolder mapLayerStyleHolder = new MapLayerStyleHolder(metaDatabaseHelper.getContext(), metaDatabaseHelper, gpkgMapLayers, modifiedDisplayMetrics);

		// This scale is used only to test which style rules apply.
		int scale = (int) AMLTileRenderer.countScale(item.getFrame().getWidth(), modifiedDisplayMetrics.xdpi, data.printExtent, mapReferenceSystem);
		for (MapLayer gpkgLayer : gpkgMapLayers) {
			// getMapLayers has already dropped layers whose file is missing, so this path exists
			// when the list was built.
			gpkg.openDb(((LayerRasterGeoPackage) gpkgLayer.getLayer().getData()).getDb().getDbFile().getAbsolutePath());
			List<Rule> rules = mapLayerStyleHolder.getStyleRulesForLayer(gpkgLayer.getId());
			// A layer with no style rules draws nothing.
			if (rules == null || rules.isEmpty()) {
				continue;
			}
			for (Rule rule : rules) {
				if (!rule.checkIfScaleFits(scale)) {
					continue;
				}
				for (RasterSymbolizer symbolizer : rule.getRasterSymbolizers()) {
					String dataTableName = ((LayerRasterGeoPackage) gpkgLayer.getLayer().getData()).getDataTableName();
					try {
						// Skips all tile work when the table's extent does not touch the print
						// extent.
						if(MapExtent.intersects(data.printExtent, gpkg.getLayerExtent(dataTableName))){
							TileUrl[] gpkgTileUrls = transformTileUrl(gpkg, dataTableName, scaledZoomLevel, mapViewSettings, data, item);
							for (TileUrl tileUrl : gpkgTileUrls) {
								// The tile's own zoom is passed, because the matrix chosen in
								// transformTileUrl can differ from scaledZoomLevel.
								RasterResizeFactor factor = calcResizeFactor(gpkg, dataTableName, tileUrl.getZoom(), actualScaleIndex, mapViewSettings);

								float resizeFactorX = (float) (factor.x * scaleRatio);
								float resizeFactorY = (float) (factor.y * scaleRatio);

								Bitmap bitmap = loadedFromDatabase(gpkg, dataTableName, tileUrl);
								if (bitmap == null)
									continue;
								MapExtent tileMapExtent = calcTileMapExtent(gpkg, dataTableName, tileUrl, resizeFactorX, resizeFactorY);
								// ceil rounds sizes up, e.g. 256 px times 1.1 gives 282, not 281;
								// filter false scales without smoothing.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * resizeFactorX), (int) Math.ceil(bitmap.getHeight() * resizeFactorY), false);
								// cropTileImage returns null when nothing of the tile is left
								// inside the print extent.
								scaledBitmap = BitmapProcessing.cropTileImage(ratio, scaledBitmap, tileMapExtent, data.printExtent);
								if (scaledBitmap == null)
									continue;
								// x offset from the frame's left edge, e.g. tile minX 1100, print
								// minX 1000, ratio 2 gives 50 px; y is measured down from maxY
								// because canvas rows grow downward.
								float sizeX = (float) (item.getFrame().getPositionx().intValue() + (tileMapExtent.getMinX() - data.printExtent.getMinX()) / ratio);
								float sizeY = (float) (item.getFrame().getPositiony().intValue() + (data.printExtent.getMaxY() - tileMapExtent.getMaxY()) / ratio);

								paint.setAlpha(symbolizer.getOpacity());
								footprint.drawBitmap(scaledBitmap, sizeX, sizeY, paint);
							}
						}
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					} finally {
						gpkg.closeDb();
					}
				}
			}
		}

	}

	/**
	 * Returns the visible GP_RASTER layers of the map selected in AppProperties. A layer whose
	 * GeoPackage file is gone is set invisible and saved to the database, so it is left out on
	 * later calls too. An SQLException is rethrown as an IllegalStateException.
	 */
	private List<MapLayer> getMapLayers() {
		List<MapLayer> mapLayers = Collections.synchronizedList(new ArrayList<MapLayer>());
		try {
			List<MapLayer> dbLayerList = QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, AppProperties.getInstance().getSelectedMapId(),
					Layer.LayerType.GP_RASTER);
			for (MapLayer layer : dbLayerList) {
				QueryHelper.getLayerData(metaDatabaseHelper, layer.getLayer());
				if (!((LayerRasterGeoPackage) layer.getLayer().getData()).getDb().getDbFile().exists()) {
					layer.setVisible(false);
					metaDatabaseHelper.getDaoFor(MapLayer.class).update(layer);
				} else {
					mapLayers.add(layer);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
		}
		return mapLayers;
	}

	/**
	 * Finds the matrix for the tile's zoom and measures the tile's bounds from the matrix set
	 * origin (minX, maxY), e.g. minX 0, column 2, pixel size 0.5, 256 px tiles gives x from 256 to
	 * 384. The resize factors do not enter the result.
	 */
	public MapExtent calcTileMapExtent(GeoPackageDatabase gpkg, String dataTableName, TileUrl tileUrl, float resizeFactorX, float resizeFactorY) {
		for (GpkgTileMatrix tileMatrix : gpkg.getTileMatrices(dataTableName)) {
			if (!tileMatrix.zoomLevel.equals(tileUrl.getZoom()))
				continue;
			double xMin;
			// For column 0 the general formula gives the same minX.
			if (tileUrl.getTileX() == 0) {
				xMin = gpkg.getTileMatrixSets(dataTableName).minX;
			} else {
				xMin = gpkg.getTileMatrixSets(dataTableName).minX + tileUrl.getTileX() * tileMatrix.pixelXSize * tileMatrix.tileHeight;
			}

			double xMax = gpkg.getTileMatrixSets(dataTableName).minX + (tileUrl.getTileX() + 1) * tileMatrix.pixelXSize * tileMatrix.tileHeight;
			double yMin = gpkg.getTileMatrixSets(dataTableName).maxY - (tileUrl.getTileY() + 1) * tileMatrix.pixelYSize * tileMatrix.tileWidth;
			double yMax = gpkg.getTileMatrixSets(dataTableName).maxY - tileUrl.getTileY() * tileMatrix.pixelYSize * tileMatrix.tileWidth;
			return new MapExtent(xMin, yMin, xMax, yMax);
		}
		// Reached when the table has no matrix at the tile's zoom level.
		throw new IllegalStateException();
	}

	/**
	 * Linear search for the scale index whose resolution is closest to ratio; ties keep the lower
	 * index, and if no level is within 1000000 the result stays 0.
	 */
	private int findScale(double ratio, MapReferenceSystem mapReferenceSystem) {
		double delta = 1000000;
		int zoomLevel = 0;
		for (int scaleLevelId = 0; scaleLevelId < mapReferenceSystem.getMaxScaleIndex(); scaleLevelId++) {
			if (Math.abs(mapReferenceSystem.getScaleResolution(scaleLevelId) - ratio) < delta) {
				delta = Math.abs(mapReferenceSystem.getScaleResolution(scaleLevelId) - ratio);
				zoomLevel = scaleLevelId;
			}
		}
		return zoomLevel;
	}

	private int determineScaledZoomLevel(int actualScaleIndex, int zoomOffset, MapReferenceSystem mapReferenceSystem) {
		int zoomLevel = Math.min(mapReferenceSystem.getMaxScaleIndex(), actualScaleIndex + zoomOffset - 1);
		return zoomLevel;
	}

	/**
	 * Resolves the tile table name through the contents entry of dataTableName before reading the
	 * tile.
	 */
	private Bitmap loadedFromDatabase(GeoPackageDatabase gpkg, String tableName, TileUrl tileUrl) throws dorvoza.Exception {
		return gpkg.getTile(gpkg.getContents(tableName).tableName, tileUrl);
	}

	private TileUrl[] transformTileUrl(GeoPackageDatabase gpkg, String dataTableName, int scaledZoomLevel, MapViewSettings mapViewSettings, PrintRequestParams data,
			Item_ item) {
		// Columns and rows are computed in the grid of the matrix nearest to the scaled
		// resolution.
		GpkgTileMatrix tileMatrix = getGpkgTileMatrix(gpkg, dataTableName, scaledZoomLevel, mapViewSettings);
		MapExtent printExtent = data.printExtent;
		// Tile column and row range covering the print extent, measured from the tile matrix set bounds.
		// The casts truncate toward zero, so the range can be off by one when the extent lies
		// before the origin.
		int xMin = (int) ((printExtent.getMinX() - gpkg.getTileMatrixSets(dataTableName).minX) / (tileMatrix.tileWidth * tileMatrix.pixelXSize));
		int xMax = (int) ((printExtent.getMaxX() - gpkg.getTileMatrixSets(dataTableName).minX) / (tileMatrix.tileWidth * tileMatrix.pixelXSize));
		// Rows count downward from maxY, so the extent's minY yields the largest row index.
		int yMax = (int) ((gpkg.getTileMatrixSets(dataTableName).maxY - printExtent.getMinY()) / (tileMatrix.tileWidth * tileMatrix.pixelYSize));
		int yMin = (int) ((gpkg.getTileMatrixSets(dataTableName).maxY - printExtent.getMaxY()) / (tileMatrix.tileWidth * tileMatrix.pixelYSize));

		List<TileUrl> urls = new ArrayList<>();
		// Both ranges are inclusive, e.g. columns 3 to 5 and rows 1 to 2 give six tiles.
		for (int x = xMin; x <= xMax; ++x) {
			for (int y = yMin; y <= yMax; ++y) {
				urls.add(new TileUrl(tileMatrix.zoomLevel, x, y));
			}
		}
		return urls.toArray(new TileUrl[0]);
	}

	// Wybiera macierz kafelków o rozdzielczości najbliższej rozdzielczości skali; w razie braku zwraca pierwszą
	private GpkgTileMatrix getGpkgTileMatrix(GeoPackageDatabase gpkg, String dataTableName, int scaledZoomLevel, MapViewSettings mapViewSettings) {
		MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
		double scaleResolution = mapReferenceSystem.getScaleResolution(scaledZoomLevel);
		// Seeds the nearest-resolution search with the first matrix. If none is closer, matching
		// stays at the first matrix's zoom level.
		double delta = Math.abs(scaleResolution - gpkg.getTileMatrices(dataTableName).iterator().next().pixelXSize);
		int matching = gpkg.getTileMatrices(dataTableName).iterator().next().zoomLevel;
		for (GpkgTileMatrix matrix : gpkg.getTileMatrices(dataTableName)) {
			if (delta > Math.abs(scaleResolution - matrix.pixelXSize)) {
				matching = matrix.zoomLevel;
				delta = Math.abs(scaleResolution - matrix.pixelXSize);
			}
		}
		// Second pass turns the chosen zoom level back into its matrix object.
		GpkgTileMatrix matrix = null;
		for (GpkgTileMatrix mat : gpkg.getTileMatrices(dataTableName)) {
			if (mat.zoomLevel == matching) {
				matrix = mat;
				break;
			}
		}
		if (matrix == null) {
			matrix = gpkg.getTileMatrices(dataTableName).get(0);
		}
		return matrix;
	}

	/**
	 * Ratio of the matrix pixel size at zoomLevel to the resolution at actualScaleIndex, e.g.
	 * pixel size 1.0 over resolution 2.0 gives 0.5. If no matrix matches, both factors are 0.
	 */
	private RasterResizeFactor calcResizeFactor(GeoPackageDatabase gpkg, String dataTableName, int zoomLevel, int actualScaleIndex, MapViewSettings mapViewSettings) {
		double scaleResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(actualScaleIndex);
		double tileWidth = 0;
		double tileHeight = 0;
		for (GpkgTileMatrix matrix : gpkg.getTileMatrices(dataTableName)) {
			if (matrix.zoomLevel.equals(zoomLevel)) {
				tileWidth = matrix.pixelXSize;
				tileHeight = matrix.pixelYSize;
				break;
			}
		}
		// Multiplying by 100 and dividing by 100 cancel out, leaving a plain quotient.
		return new RasterResizeFactor(tileWidth * 100 / scaleResolution / 100, tileHeight * 100 / scaleResolution / 100);
	}

	/**
	 * Maps a percentage to the 0 to 255 alpha range, e.g. 50 gives 127 after truncation.
	 */
	protected static int convertAlphaValue(int alpha) {
		return (int) ((alpha / 100f) * 255);
	}

	/**
	 * Per-axis scale multipliers for a tile bitmap.
	 */
	private class RasterResizeFactor {
		public final double x;
		public final double y;

		public RasterResizeFactor(double x, double y) {
			this.x = x;
			this.y = y;
		}

	}

}
