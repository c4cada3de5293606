package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.downloaders.OnlineLayerMaxZoomLevelResolver;
import pl.com.jaldetra.pdfprint.downloaders.OnlineTileSizeResolver;
import pl.com.jaldetra.pdfprint.downloaders.OnlineTilesDownloader;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.jaldetra.pdfprint.tools.BitmapProcessing;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * Pozyskuje kafelki z bazy danych aplikacji AndroidMapLib (lub pobiera z internetu) i umieszcza na canvasie.
 */
public class OnlineDrawer extends CommonDrawer {

	/**
	 * Progress counters span all layers. counter starts at 1 and is never reset, so a second call
	 * on the same instance continues counting from the previous total.
	 */
	private int counter = 1;
	private int allTiles = 0;

	/**
	 * Konstruktor.
	 * @param metaDatabaseHelper uchwyt do bazy danych aplikacji AndroidMapLib
	 */
	public OnlineDrawer(MetaDatabaseHelper metaDatabaseHelper) {
		super(metaDatabaseHelper, PdfPrintAction.ACTION.DRAWING_ONLINE);

	}

	/**
	 * Metoda wykorzystująca pozyskane kafelki na tyle, żeby podjąć decyzję czy rysować obraz 
	 * czy kawałki mapy i następnie umieścić na canvasie 
	 * 
	 * @param printRequestParams parametry wydruku potrzebne do operacji na rastrach (wyodrębnienie intezesującego fragmentu,itp)
	 * @param activePrintItem element wydruku (ramka)
	 * @param printCanvas canvas wydruku, na który umieszczamy pozyskane elementy mapy
	 * @param mapLayerId id warstwy KTO
	 * @param data dane warstwy KTO
	 * @param layerType typ warstwy KTO
	 * @param tileListForLayer lista kafelków należących do warstwy KTO, które zostaną narysowane
	 */
	private void drawOnlineTiles(PrintRequestParams printRequestParams,
			Item_ activePrintItem, Canvas printCanvas, Integer mapLayerId,
			LayerData data, String layerType, List<TileUrl> tileListForLayer, MapViewSettings mapViewSettings, double ratio,
			double scaleRatio) {
		OnlineTileSizeResolver tileSizeResolver = new OnlineTileSizeResolver();
		data.accept(tileSizeResolver);
		int tileSize = tileSizeResolver.getTileSize();
		int crs = tileSizeResolver.getCrs();

		Paint mPaint = new Paint();
		for (int i = 0; i < tileListForLayer.size(); i++) {
			// Progress is reported before each tile, including tiles that turn out to be missing
			// from the cache.
			publishProgress(counter, allTiles);
			counter++;
			Bitmap bitmap = getBitmapFromCache(activePrintItem, mapLayerId, layerType, tileListForLayer.get(i), tileSize, crs);

			if (bitmap != null) {
				// WMS layers are cached as one image the size of the frame and drawn at the frame
				// origin without scaling or cropping.
				if (drawSingleImage(layerType)) {
					drawSingleImage(printCanvas, activePrintItem, mPaint, bitmap);
				} else {
					drawTile(printRequestParams.printExtent, activePrintItem, printCanvas, tileListForLayer.get(i), mapViewSettings, ratio, scaleRatio, tileSize, mPaint, bitmap);
				}
			}
		}
	}

	private void drawSingleImage(Canvas printCanvas,
			Item_ activePrintItem, Paint mPaint, Bitmap bitmap) {
		printCanvas.drawBitmap(bitmap, activePrintItem.getFrame().getPositionx().intValue(), activePrintItem.getFrame().getPositiony().intValue(), mPaint);
	}

	private void drawTile(MapExtent printExtent, Item_ activePrintItem,
			Canvas printCanvas, TileUrl tileUrl, MapViewSettings mapViewSettings, double ratio,
			double scaleRatio, int tileSize, Paint mPaint, Bitmap bitmap) {
		// Extent of a meta-tile made of tileSize/256 standard tiles. Example: a 512 px tile spans
		// 2×2 tiles.
		MapExtent tileMapExtent = mapViewSettings.calculateExtentOfMetaTile(tileUrl, tileSize/256); // rozmiar kafelka w jednostkach 256 px
		// Both sides are scaled by the same factor, so tiles are treated as square.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(tileSize*scaleRatio), (int)(tileSize*scaleRatio), false);						
		bitmap = BitmapProcessing.cropTileImage(ratio, bitmap, tileMapExtent, printExtent);

		if (bitmap == null)
			return;
		float sizeX = (float) (activePrintItem.getFrame().getPositionx().intValue() + (tileMapExtent.getMinX() - printExtent.getMinX()) / ratio);
		float sizeY = (float) (activePrintItem.getFrame().getPositiony().intValue() + (printExtent.getMaxY() - tileMapExtent.getMaxY()) / ratio);
		printCanvas.drawBitmap(bitmap, sizeX, sizeY, mPaint);
	}

	private boolean drawSingleImage(String tileType) {
		return Layer.LayerType.WMS.toString().equals(tileType);
	}

	/**
	 * Pozyskuje kafelek z bazy danych aplikacji AndroidMapLib
	 * 
	 * @param activePrintItem element wydruku (ramka) - potrzebne rozmiary dla zaciągnięcia z bazy danych
	 * @param mapLayerId id warstwy KTO
	 * @param tileType typ kafelka
	 * @param tileUrl kafelek
	 * @param tileSize rozmiar kafelka
	 * @param crs układ współrzędnych
	 * @return zaciągnięty kafelek
	 */
	private Bitmap getBitmapFromCache(Item_ activePrintItem, Integer mapLayerId, String tileType, TileUrl tileUrl, int tileSize, int crs) {
		Bitmap bitmap;
		if (Layer.LayerType.TMS.toString().equals(tileType)) {
			// Cache lookups may fetch missing tiles. A tile type other than TMS, WMS or WMTS
			// yields null and is skipped.
			bitmap = TMSDatabaseCache.getInstance().getHolderFromDB(tileUrl, mapLayerId).getBitmapAndFree();
		} else if (Layer.LayerType.WMS.toString().equals(tileType)) {
			// A pooled bitmap the size of the frame serves as the target buffer for the WMS image.
			Bitmap tileBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(activePrintItem.getFrame().getWidth(), activePrintItem.getFrame().getHeight());
			bitmap = WMSDatabaseCache.getTileFromDB(tileUrl, mapLayerId, crs, tileBitmap, false);
		} else if (Layer.LayerType.WMTS.toString().equals(tileType)) {
			Bitmap tileBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			bitmap = WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, mapLayerId, crs, tileBitmap);
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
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
	
	/**
	 * Zero offset keeps the index unchanged. The result is capped at getMaxScaleIndex() inclusive.
	 */
	private int determineScaledZoomLevel(int actualScaleIndex, int zoomOffset, MapReferenceSystem mapReferenceSystem) {
		int zoomLevel = actualScaleIndex + zoomOffset -1;
		if(mapReferenceSystem.getMaxScaleIndex() < zoomLevel){
			zoomLevel = mapReferenceSystem.getMaxScaleIndex();
		}
		return zoomLevel;
	}

	/**
	 * Pozyskuje kafelki z bazy danych aplikacji AndroidMapLib (lub pobiera z internetu)
	 * i umieszcza je na obszarze "wyrysowanym" przez canvas wydruku.
	 * 
	 * @param activePrintItem element wydruku (ramka)
	 * @param printCanvas canvas wydruku, na który umieszczamy pozyskane elementy mapy
	 * @param printRequestParams parametry wydruku
	 * @throws SQLException 
	 * @throws InterruptedException
	 */
	public void putOnlineTilesOnCanvas(Item_ activePrintItem, Canvas printCanvas, PrintRequestParams printRequestParams, MapViewSettings mapViewSettings) throws SQLException, InterruptedException {
		MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
		// Unlike the GeoPackage path, the frame border is not subtracted here.
		double ratio = printRequestParams.printExtent.getWidth() / activePrintItem.getFrame().getWidth();
		int actualScaleIndex = findScale(ratio, mapReferenceSystem);
		int scaledZoomLevel = determineScaledZoomLevel(actualScaleIndex, 1, mapReferenceSystem);
		List<MapLayer> onlineMapLayers = loadOnlineMapLayers();
		// The level is capped by what the online layers support, and scaleRatio follows that
		// capped level, so tiles are enlarged when layers stop short of the wanted zoom.
		int maxZoomLevel = findMaxZoomLevelOfOnlineMapLayers(onlineMapLayers, scaledZoomLevel);
		double scaleRatio = mapReferenceSystem.getScaleResolution(maxZoomLevel) / ratio;
		OnlineTilesDownloader onlineTilesFetcher = new OnlineTilesDownloader(metaDatabaseHelper.getContext());
		HashMap<MapLayer, List<TileUrl>> tileUrlListPerLayer = onlineTilesFetcher.downloadOnlineTiles(activePrintItem,
				onlineMapLayers, printRequestParams.printExtent, mapViewSettings, maxZoomLevel, mapReferenceSystem);


		// The total is computed before drawing so progress reports have a denominator.
		allTiles = 0;
		for (Map.Entry<MapLayer, List<TileUrl>> layerEntry : tileUrlListPerLayer.entrySet()) {
			allTiles = allTiles + layerEntry.getValue().size();
		}
		// The HashMap gives no fixed layer order, so the sorted order from loadOnlineMapLayers
		// does not decide the drawing order.
		for (Map.Entry<MapLayer, List<TileUrl>> tileMapForSingleLayer : tileUrlListPerLayer.entrySet()) {
			MapLayer mapLayer = tileMapForSingleLayer.getKey();
			drawOnlineTiles(printRequestParams, activePrintItem, printCanvas, mapLayer.getLayer().getId(), mapLayer.getLayer().getData(),
					mapLayer.getLayer().getType(), tileMapForSingleLayer.getValue(),
					mapViewSettings, ratio, scaleRatio);
		}

	}

	private int findMaxZoomLevelOfOnlineMapLayers(List<MapLayer> onlineMapLayers, int actualScaleIndex) {
		OnlineLayerMaxZoomLevelResolver onlineLayerMaxZoomLevelResolver = new OnlineLayerMaxZoomLevelResolver(actualScaleIndex);
		for(MapLayer onlineMapLayer: onlineMapLayers) {
			onlineMapLayer.getLayer().getData().accept(onlineLayerMaxZoomLevelResolver);
		}
		return onlineLayerMaxZoomLevelResolver.getMaxZoomLevel();
	}

	/** 
	 * Pobiera z bazy danych aplikacji AndroidMapLib listę warstw KTO, które są warstwami online (TMS,WMTS,WMS) oraz widoczne 
	 * @return posortowana lista warstw (TMS i WMTS przed pozostałymi)
	 * @throws SQLException
	 */
	private List<MapLayer> loadOnlineMapLayers() throws SQLException {
		List<MapLayer> mapLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(metaDatabaseHelper);
		for (MapLayer mapLayer : mapLayers) {
			QueryHelper.getLayerData(metaDatabaseHelper, mapLayer.getLayer());
		}

		// TMS and WMTS come first. Within one type the sort is by descending orderKey. Two
		// different types that are neither TMS nor WMTS compare as equal.
		Collections.sort(mapLayers, new Comparator<MapLayer>() {
			@Override
			public int compare(MapLayer lhs, MapLayer rhs) {
				if (lhs.getLayer().getType().equals(rhs.getLayer().getType())) {
					return rhs.getOrderKey() - lhs.getOrderKey();
				} else if (lhs.getLayer().getType().equals("TMS") || lhs.getLayer().getType().equals("WMTS")) {
					return -1;
				} else if (rhs.getLayer().getType().equals("TMS") || rhs.getLayer().getType().equals("WMTS")) {
					return 1;
				}
				return 0;

			}
		});
		return mapLayers;
	}
}
