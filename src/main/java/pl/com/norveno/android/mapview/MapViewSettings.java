/*
 * Keeps a map view's state for one map reference system: the center in map coordinates, the scale
 * index and the pixels-per-map-unit resolution derived from it. It converts between screen pixels,
 * map units, meters and tile or meta-tile indices. Changing the center or scale recomputes the
 * tile size, center tile and tile counts, then the visible extent and projection matrix, and then
 * notifies registered listeners. Extent-to-tile helpers use the inner MapTileExtent classes to
 * bound index ranges. The geometry variants keep only tiles whose square JTS polygon intersects a
 * given geometry, and tile rows run up from the bottom or down from the top depending on the
 * reference system.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.LKSMap;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.OSMMap;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.WGSMap;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.commons.MapPerspective;

/**
 * The extent inherited from MapPerspective is always derived from the center and scale here, so
 * each setter reassigns currentExtent itself and setMapExtent is blocked.
 */
public class MapViewSettings extends MapPerspective {
	static final String TAG = "MapViewSettings";
	static final boolean DEBUG = false;

	/**
	 * Offset in meters taken on each side of the center by
	 * getScaleIndexOffsetForOneKilometerExtent, so the square it builds is twice this value across
	 * before conversion to map units.
	 */
	private static final double HALF_OF_ONE_KILOMETER = 250.0;

	/**
	 * Horizontal screen density given by the caller; the derived constructors carry it over
	 * unchanged.
	 */
	public final float xdpi;

	public final DisplayMetrics metrics;
	/**
	 * tileSize is 256 pixels in every constructor; metaTileSize is the number of tiles per
	 * meta-tile side (4 or 2) chosen from the device memory class at construction.
	 */
	public final int tileSize, metaTileSize;
	/**
	 * Plain lists with no duplicate check: a listener registered twice is called twice per event,
	 * and removal drops one occurrence.
	 */
	private final ArrayList<OnRealCenterChangeListener> onRealCenterChangeListeners = new ArrayList<MapViewSettings.OnRealCenterChangeListener>();
	private final ArrayList<OnScaleChangeListener> onScaleChangeListeners = new ArrayList<MapViewSettings.OnScaleChangeListener>();

	/**
	 * (-1, -1) marks a view that has no center yet; see isInitialized.
	 */
	private MapPoint realCenter;
	private int scaleIndex;
	/**
	 * Screen pixels per map unit, the reciprocal of getScaleResolution(scaleIndex); a resolution
	 * of 2 map units per pixel gives 0.5. Only the scale setters compute it; otherwise it is
	 * copied or left at 0.
	 */
	private double mapResolution;
	/**
	 * Map units covered by one 256-pixel tile at the current scale; recountTiles sets it before
	 * anything that divides by it.
	 */
	private double tileActualSize;
	private TileUrl centerTile;

	/**
	 * Number of current-size tiles needed to span the full extent of the reference system, rounded
	 * up.
	 */
	private int xTiles, yTiles;
	/**
	 * Null when the system's SRS is PL1992, in which case meter offsets are already map offsets;
	 * otherwise it converts vectors from PL1992 into the system's SRS.
	 */
	private final SRSTransformation meterToRealTransform;
	private final MapReferenceSystem mapSystem;
	/**
	 * Shared by all instances and keyed by SRID; getMapReferenceSystem(int) reads it and rejects
	 * unknown SRIDs.
	 */
	private static final SparseArray<MapReferenceSystem> MAP_REFERENCE_SYSTEMS = new SparseArray<>();

	static {
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.PL1992.getSRID(), new AMLMap(18));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.OpenStreetMap.getSRID(), new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24));
		// The Google SRID gets its own OSMMap instance, built with the OpenStreetMap SRS and the
		// same arguments as the line above.
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.Google.getSRID(), new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.WGS84.getSRID(), new WGSMap(24));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.LKS94.getSRID(), new LKSMap(18));
	}

	/**
	 * Builds a placeholder with an empty extent, center (-1, -1), scale 0, and neither a reference
	 * system nor a meter transformation. Tiles are not counted, so isInitialized reports false.
	 * The canvas checks come after super because Java requires the super call first.
	 */
	public MapViewSettings(float xdpi, DisplayMetrics metrics, int canvasWidth, int canvasHeight) {
		super(new MapExtent(), canvasWidth, canvasHeight);

		if (canvasWidth <= 0)
			throw new IllegalArgumentException("Canvas cannot have non-positive width.");

		if (canvasHeight <= 0)
			throw new IllegalArgumentException("Canvas cannot have non-positive height.");

		mapSystem = null;
		this.xdpi = xdpi;
		this.metrics = metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		this.realCenter = new MapPoint(-1, -1);
		this.scaleIndex = 0;
		this.mapResolution = 0;
		this.meterToRealTransform = null;
	}

	/**
	 * Copies the reference system, center, scale and resolution of another instance onto a new
	 * canvas size and display. It then recomputes the transformation, tiles and extent for that
	 * canvas. Listener lists are new and empty, so the scale event raised by recountTiles reaches
	 * nobody.
	 */
	public MapViewSettings(MapViewSettings mapPerspective, float xdpi, DisplayMetrics metrics, int canvasWidth, int canvasHeight) {
		super(mapPerspective.getMapExtent(), canvasWidth, canvasHeight);

		this.mapSystem = mapPerspective.mapSystem;
		this.xdpi = xdpi;
		this.metrics = metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		// A new MapPoint is built from the source center, so later center changes on either
		// instance do not move the other's stored object.
		this.realCenter = new MapPoint(mapPerspective.realCenter);
		this.scaleIndex = mapPerspective.scaleIndex;
		this.mapResolution = mapPerspective.mapResolution;
		this.meterToRealTransform = mapSystem.getSRS() != SpatialReferenceSystem.PL1992 ? new SRSTransformation(SpatialReferenceSystem.PL1992, mapSystem.getSRS()) : null;
		recountTiles();
		currentExtent = calculateMapExtent();
	}

	/**
	 * Switches to another reference system while keeping the canvas, density and metrics. The
	 * center is reset to (-1, -1) and the scale to 0, so the view reports uninitialized until a
	 * center is set, and mapResolution stays 0 until a scale setter runs.
	 */
	public MapViewSettings(MapViewSettings mapPerspective, MapReferenceSystem mapReferenceSystem) {
		super(mapPerspective.getMapExtent(), mapPerspective.canvasWidth, mapPerspective.canvasHeight);

		this.mapSystem = mapReferenceSystem;
		this.xdpi = mapPerspective.xdpi;
		this.metrics = mapPerspective.metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		this.realCenter = new MapPoint(-1, -1);
		this.scaleIndex = 0;
		this.mapResolution = 0;
		this.meterToRealTransform = mapReferenceSystem.getSRS() != SpatialReferenceSystem.PL1992 ? new SRSTransformation(SpatialReferenceSystem.PL1992, mapReferenceSystem.getSRS())
				: null;
		recountTiles();
		currentExtent = calculateMapExtent();
	}

	// Devices with more memory use larger meta tiles
	public static int getMetaTileSize() {
		// A memory class above 100 gives 4 tiles per meta-tile side, otherwise 2.
		if (DeviceMemoryClass.getInstance().getMemoryClass() > 100) {
			return 4;
		} else {
			return 2;
		}
	}

	public boolean isInitialized() {
		// Either coordinate equal to -1 counts as uninitialized, so a real center lying exactly on
		// x = -1 or y = -1 is reported the same way.
		return realCenter.x != -1 && realCenter.y != -1;
	}

	public MapReferenceSystem getMapReferenceSystem() {
		return mapSystem;
	}

	public MapExtent getMapExtentOfCanvas() {
		// Half the canvas size in map units. For example, a width of 800 px at 2 map units per
		// pixel gives 1600 / 2 = 800, so a center x of 1000 yields 200..1800. It uses the same
		// arithmetic as calculateMapExtent but leaves the projection matrix untouched.
		double x = mapOffsetFromScreenOffset(canvasWidth) / 2;
		double y = mapOffsetFromScreenOffset(canvasHeight) / 2;
		return new MapExtent(realCenter.x - x, realCenter.y - y, realCenter.x + x, realCenter.y + y);
	}

	public MapPoint getMapCenter() {
		return realCenter;
	}

	public PointF getOffsetFromScreenCenter(float screenX, float screenY) {
		// Vector from the given point to the screen center; it is positive when the point is left
		// of or above the center.
		return new PointF(canvasWidth / 2.0f - screenX, canvasHeight / 2.0f - screenY);
	}

	public int getScaleIndex() {
		return scaleIndex;
	}

	public PointF getScreenCenter() {
		return new PointF(canvasWidth / 2.0f, canvasHeight / 2.0f);
	}

	public MapPoint mapCoordsFromScreenCoords(float screenX, float screenY) {
		PointF screenCenter = getScreenCenter();
		// Screen y grows downward while map y grows upward, hence the subtraction for y. With an
		// 800x600 canvas, 2 map units per pixel and a tap at (500, 200): rx = 100 and ry = -100,
		// so the result is (centerX + 200, centerY + 200).
		float rx = screenX - screenCenter.x;
		float ry = screenY - screenCenter.y;
		return new MapPoint(realCenter.x + mapOffsetFromScreenOffset(rx), realCenter.y - mapOffsetFromScreenOffset(ry));
	}

	public MapPoint mapCoordsFromScreenCoords(PointF point) {
		return mapCoordsFromScreenCoords(point.x, point.y);
	}

	public double mapOffsetFromMeterOffset(double meters) {
		if (meterToRealTransform == null) {
			return meters;
		}
		// Only the x component of the transformed horizontal vector is used, so the result is the
		// length along the map's x axis.
		MapPoint point = new MapPoint(meters, 0);
		return meterToRealTransform.transformVector(point).x;
	}

	public double mapOffsetFromScreenOffset(float screenLength) {
		// Reads the resolution table at the current index rather than mapResolution, so it works
		// before a scale setter has run.
		return screenLength * mapSystem.getScaleResolution(scaleIndex);
	}

	/**
	 * Finds the map coordinate of the screen's left and top edges, then scales offsets by
	 * mapResolution. With an 800x600 canvas, 2 map units per pixel (mapResolution 0.5) and center
	 * (1000, 1000): minX = 200 and maxY = 1600, so the point (600, 1200) lands at (200, 200).
	 * Integer halving drops the odd pixel of odd canvas sizes.
	 */
	public PointF screenCoordsFromMapCoords(double mapX, double mapY) {
		int scaleIndex = this.scaleIndex;
		double minX = realCenter.x - (canvasWidth / 2) * mapSystem.getScaleResolution(scaleIndex);
		double maxY = realCenter.y + (canvasHeight / 2) * mapSystem.getScaleResolution(scaleIndex);

		double screenX = (mapX - minX) * mapResolution;
		double screenY = (maxY - mapY) * mapResolution;
		return new PointF((float) screenX, (float) screenY);
	}

	/**
	 * widthTile is the number of tiles per meta-tile side, so the parent is treated as tileSize *
	 * widthTile pixels wide.
	 */
	public Rect getScreenOffsetOfChildMetaTile(TileUrl child, TileUrl tileUrlWithChildren, int widthTile) {
		return getScreenOffsetWithTileSize(child, tileUrlWithChildren, tileSize * widthTile);
	}

	// Part of the parent tile covered by the child tile, in pixels of the parent
	private Rect getScreenOffsetWithTileSize(TileUrl child, TileUrl tileUrlWithChildren, int tileSize) {
		// diff is 2 raised to the zoom difference, the number of child tiles per parent side. For
		// child (13, 6) at zoom 5 in a zoom-3 parent: diff = 4, subX = 1 and subY = 2, so a 256 px
		// parent gives the rectangle (64, 128, 128, 192). A child zoom below the parent's makes
		// diff 0, and the modulo then throws ArithmeticException.
		int diff = (int) Math.pow(2, child.getZoom() - tileUrlWithChildren.getZoom());

		int tileX = child.getTileX();
		int tileY = child.getTileY();

		int subX = tileX % diff;
		int subY = tileY % diff;

		float f = diff;
		float sx = (tileSize * subX) / f;
		float sy = (tileSize * subY) / f;
		float ex = (tileSize * (subX + 1)) / f;
		float ey = (tileSize * (subY + 1)) / f;

		return new Rect((int) sx, (int) sy, (int) ex, (int) ey);
	}

	public Rect getScreenOffsetOfChildTile(TileUrl child, TileUrl tileUrlWithChildren) {
		return getScreenOffsetWithTileSize(child, tileUrlWithChildren, tileSize);
	}

	/**
	 * Returns the pixel position of the tile's top-left corner for the given center rather than
	 * realCenter. Both branches measure from the screen's top edge to the tile's upper map edge.
	 * In bottom-up rows that edge is (tileY + 1) tiles above minY; in top-down rows it is tileY
	 * tiles below maxY.
	 */
	public Point screenCoordsOfTile(int tileX, int tileY, double mapCenterX, double mapCenterY) {
		double scaleResolution = mapSystem.getScaleResolution(scaleIndex);
		double mapStartX = mapCenterX - this.mapSystem.getFullExtent().getMinX() - (canvasWidth / 2) * scaleResolution;
		double startX = (tileX * tileActualSize - mapStartX) * mapResolution;
		double endY;
		if (this.mapSystem.getVerticalTilesAlignment()) {
			double mapStartY = mapCenterY - this.mapSystem.getFullExtent().getMinY() + (canvasHeight / 2) * scaleResolution;
			// This branch divides by the scale resolution, whereas the top-down branch multiplies
			// by mapResolution; the two agree once mapResolution is the reciprocal set by a scale
			// setter.
			endY = (mapStartY - ((tileY + 1) * tileActualSize)) / scaleResolution;
		} else {
			double mapEndY = this.mapSystem.getFullExtent().getMaxY() - mapCenterY - (canvasHeight / 2) * scaleResolution;
			endY = (tileY * tileActualSize - mapEndY) * mapResolution;
		}
		Point point = new Point();
		point.x = (int) Math.round(startX);
		point.y = (int) Math.round(endY);
		return point;
	}

	public double screenOffsetFromMapOffset(double mapOffset) {
		// mapResolution is pixels per map unit, so a 100-unit offset at 0.5 gives 50 px; the
		// result is 0 until a scale setter has run.
		return mapOffset * mapResolution;
	}

	public double screenOffsetFromMeterOffset(double mapLength) {
		return screenOffsetFromMapOffset(mapOffsetFromMeterOffset(mapLength));
	}

	/**
	 * Returns false and leaves all state unchanged when the center is unchanged or outside the
	 * system's full extent; the bounds are inclusive.
	 */
	public boolean setMapCenter(double x, double y) {
		if (realCenter.x == x && realCenter.y == y)
			return false;

		// centers outside the full extent of the map system are ignored
		if (x > mapSystem.getFullExtent().getMaxX() || x < mapSystem.getFullExtent().getMinX() || y < mapSystem.getFullExtent().getMinY() || y > mapSystem.getFullExtent().getMaxY())
			return false;

		realCenter = new MapPoint(x, y);
		// recountTiles runs before the center event so listeners see the new center tile. It also
		// raises the scale event with the unchanged index, so scale listeners fire on every pan.
		recountTiles();
		currentExtent = calculateMapExtent();
		raiseOnRealCenterChange(realCenter);
		return true;
	}

	/**
	 * Unlike setMapCenter this applies no full-extent bound, and unlike setScaleIndex no range
	 * check, so the caller must pass an index the resolution table accepts. It returns true and
	 * raises the center event even when only the scale changed.
	 */
	public boolean setMapCenterAndScaleIndex(double x, double y, int scaleIndex) {
		if (realCenter.x == x && realCenter.y == y && this.scaleIndex == scaleIndex)
			return false;

		realCenter = new MapPoint(x, y);
		this.scaleIndex = scaleIndex;
		// mapResolution has to be updated before recountTiles and calculateMapExtent so that
		// everything derived from it uses the new scale.
		mapResolution = 1 / mapSystem.getScaleResolution(scaleIndex);
		recountTiles();
		currentExtent = calculateMapExtent();
		raiseOnRealCenterChange(realCenter);
		return true;
	}

	public void setScaleIndex(int scaleIndex) {
		// The equality test comes before the range check, so passing the current index returns
		// silently even if it were out of range.
		if (this.scaleIndex == scaleIndex)
			return;
		if (scaleIndex < 0 || scaleIndex > mapSystem.getMaxScaleIndex()) {
			throw new IllegalArgumentException(String.format("New scale index (%d) is out of range", scaleIndex));
		}
		this.scaleIndex = scaleIndex;
		mapResolution = 1 / mapSystem.getScaleResolution(scaleIndex);
		// The extent is computed before recountTiles here; the order does not matter for the
		// extent because calculateMapExtent does not read tile fields. No center event is raised.
		currentExtent = calculateMapExtent();
		recountTiles();
	}

	public TileUrl getCenterTile() {
		return centerTile;
	}

	public static double calculateResolutionFromMetaTileWidth(double metaTileWidth) {
		// Divides a meta-tile's width by the tiles per side: 1024 with 4 tiles per side gives 256.
		return metaTileWidth / getMetaTileSize();

	}

	public MapExtent calculateExtentOfTile(TileUrl tileUrl) {
		MapExtent extent = new MapExtent();
		// Tile side in map units is 256 pixels times the resolution at the tile's zoom. At 2 units
		// per pixel, with minX 0 and maxY 10000 in top-down rows, tile (3, 1) spans x 1536..2048
		// and y 8976..9488.
		double tileMapSize = tileSize * mapSystem.getScaleResolution(tileUrl.getZoom());
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(mapSystem.getFullExtent().getMinY() + tileUrl.getTileY() * tileMapSize);
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - ((tileUrl.getTileY() + 1) * tileMapSize));
		}
		extent.setMinX(tileUrl.getTileX() * tileMapSize + mapSystem.getFullExtent().getMinX());
		extent.setMaxX(extent.getMinX() + tileMapSize);
		extent.setMaxY(extent.getMinY() + tileMapSize);
		return extent;
	}

	/**
	 * Rounds 1.5 canvas widths up to whole 256-pixel tiles; 800 px gives ceil(4.69) = 5.
	 */
	private int tilesInScreenWidth(int canvasWidth) {
		// tileActualSize*xTiles = 1.5*canvasWidth
		return (int) Math.ceil((1.5 * canvasWidth) / tileSize);
	}

	private int tilesInScreenHeight(int canvasHeight) {
		// tileActualSize*yTiles = 1.5*canvasHeight
		return (int) Math.ceil((1.5 * canvasHeight) / tileSize);
	}

	public int getYTilesCount() {
		// Full-extent height in pixels at mapResolution, divided by 256 and truncated rather than
		// rounded up; it is 0 while mapResolution is 0.
		int tilesCount = (int) ((mapSystem.getFullExtent().getMaxY() - mapSystem.getFullExtent().getMinY()) * mapResolution / tileSize);
		return tilesCount;
	}

	/**
	 * x and y locate a tile inside a meta-tile with y counted from the top. For bottom-up rows y
	 * is flipped to metaTileSize - (y + 1). For meta (2, 3) with 4 tiles per side, x = 1 and y = 0
	 * give (9, 15) bottom-up and (9, 12) top-down. The zoom is kept.
	 */
	public TileUrl calculateTileUrlFromMetaTile(TileUrl tileUrl, int x, int y, int metaTileSize) {
		TileUrl t = null;
		if (mapSystem.getVerticalTilesAlignment()) {
			t = new TileUrl(tileUrl.getZoom(), tileUrl.getTileX() * metaTileSize + x, tileUrl.getTileY() * metaTileSize + (metaTileSize - (y + 1)));
		} else {
			t = new TileUrl(tileUrl.getZoom(), tileUrl.getTileX() * metaTileSize + x, tileUrl.getTileY() * metaTileSize + y);
		}
		return t;
	}

	/**
	 * Returns null when asked for a finer zoom. Otherwise it divides each index by 2 to the zoom
	 * difference: (13, 6) at zoom 5 becomes (3, 1) at zoom 3.
	 */
	public TileUrl calculateParentTileUrlFromTile(TileUrl tileUrl, int toZoom) {
		if (toZoom > tileUrl.getZoom())
			return null;

		TileUrl t = null;
		int k = (int) Math.pow(2, tileUrl.getZoom() - toZoom);
		t = new TileUrl(toZoom, tileUrl.getTileX() / k, tileUrl.getTileY() / k);
		return t;
	}

	public TileUrl calculateTileUrlFromMetaTile(TileUrl tileUrl, int x, int y) {
		return calculateTileUrlFromMetaTile(tileUrl, x, y, this.metaTileSize);
	}

	public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl) {
		return calculateTileUrlOfMetaTile(tileUrl, this.metaTileSize);
	}

	public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl, int metaTileSize) {
		// Integer division per axis, so meta-tile n covers tiles n*size up to n*size + size - 1
		// for non-negative indices.
		return new TileUrl(tileUrl.getZoom(), metaTileOfTileX(tileUrl.getTileX(), metaTileSize), metaTileOfTileY(tileUrl.getTileY(), metaTileSize));
	}

	public long calculateMetaTileCountForExtentAndScale(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		// The cast widens the first factor, so the product is computed in long. Right and top are
		// exclusive bounds here, giving a count of (right - left) * (top - bottom).
		return (long) (tileExtent.getRightX() - tileExtent.getLeftX()) * (tileExtent.getTopY() - tileExtent.getBottomY());
	}

	/**
	 * Visits the inclusive index ranges given by metaTileSize. For each cell it builds the extent
	 * of a 2-tile-per-side meta-tile and moves it into toSrid when the SRIDs differ. It counts the
	 * cells whose square intersects or crosses the geometry and logs elapsed milliseconds at each
	 * step.
	 */
	public long calculateMetaTileCountForExtentAndScale(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize) {

		// Start time for the elapsed-time values in the debug logs below.
		long ms = new Date().getTime();
		Log.d(TAG, "MapTileExtent :" + (new Date().getTime() - ms));
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		long count = 0;
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				TileUrl tileUrl = new TileUrl(scaleIndex, tileX, tileY);
				Log.d(TAG, "TileUrl :" + (new Date().getTime() - ms));
				MapExtent singleTileExtent = calculateExtentOfMetaTile(tileUrl, 2);
				Log.d(TAG, "singleTileExtent :" + (new Date().getTime() - ms));

				if (toSrid != fromSrid) {
					singleTileExtent = new SRSTransformation(fromSrid, toSrid).transform(singleTileExtent);
					Log.d(TAG, "transform :" + (new Date().getTime() - ms));
				}

				// Five corners in ring order (min-min, min-max, max-max, max-min) with the first
				// repeated, because a JTS polygon shell must be a closed ring.
				Coordinate[] tileCorners = { new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent
						.getMaxY()), new Coordinate(singleTileExtent.getMaxX(), singleTileExtent.getMaxY()), new Coordinate(singleTileExtent.getMaxX(),
						singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()) };
				Log.d(TAG, "cords :" + (new Date().getTime() - ms));
				Polygon mapExtentPolygon = new GeometryFactory().createPolygon(tileCorners);
				// The polygon is tagged with the target SRID so it matches the geometry's system
				// after any transformation above.
				mapExtentPolygon.setSRID(toSrid);
				Log.d(TAG, "srid :" + (new Date().getTime() - ms));

				if (geometry.intersects(mapExtentPolygon) || geometry.crosses(mapExtentPolygon)) {
					count++;
					Log.d(TAG, "intersects :" + (new Date().getTime() - ms));
				}
			}
		}
		Log.d(TAG, "count :" + count);
		return count;
	}

	public int calculateTileCountForExtentAndScale(MapExtent mapExtent, int scaleIndex) {
		// tileSize is passed as the cell multiplier, so each cell is one 256-pixel tile at the
		// given scale.
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, tileSize);
		return (tileExtent.getRightX() - tileExtent.getLeftX()) * (tileExtent.getTopY() - tileExtent.getBottomY());
	}

	public int calculateTileCountForExtentAndScale(Geometry geometry, MapExtent mapExtent, int scaleIndex) {
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, tileSize);
		return (tileExtent.getRightX() - tileExtent.getLeftX()) * (tileExtent.getTopY() - tileExtent.getBottomY());
	}

	public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		return calculateTileUrlsForExtentAndScale(mapExtent, scaleIndex, metaTileSize);
	}

	/**
	 * Passing tileSize makes each cell one 256-pixel tile at the given scale.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent mapExtent, int scaleIndex) {
		return calculateTileUrlsForExtentAndScale(mapExtent, scaleIndex, tileSize);
	}

	/**
	 * Emits a TileUrl for every index from left to right and bottom to top inclusive, with rows in
	 * the system's own direction. The width * height value only sets the list's initial capacity;
	 * the list grows past it.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(width * height);
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				tileUrlList.add(new TileUrl(scaleIndex, tileX, tileY));
			}
		}
		return tileUrlList;
	}

	public List<TileUrl> calculateTileUrlsForExtentAndScaleAndVerify(MapExtent mapExtent, int scaleIndex, int verifyMetaTileSize) {
		return calculateTileUrlsForExtentAndScaleAndVerify(mapExtent, scaleIndex, tileSize, verifyMetaTileSize);
	}

	/**
	 * Enumerates cells like the method above but keeps a cell only when the extent of its
	 * verifyMetaTileSize meta-tile intersects mapExtent.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScaleAndVerify(MapExtent mapExtent, int scaleIndex, int metaTileSize, int verifyMetaTileSize) {
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(width * height);
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				TileUrl tileUrl = new TileUrl(scaleIndex, tileX, tileY);
				MapExtent tileEx = calculateExtentOfMetaTile(tileUrl, verifyMetaTileSize);
				if (MapExtent.intersects(mapExtent, tileEx))
					tileUrlList.add(new TileUrl(scaleIndex, tileX, tileY));
			}
		}
		return tileUrlList;
	}

	/**
	 * Passing isLinear as true makes both the index range and each tile's extent come from the
	 * linear resolution table offset by baseIndex.
	 */
	public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize,
			boolean isLinear, int baseIndex) {
		return calculateTileUrlsForExtentAndScale(geometry, toSrid, fromSrid, mapExtent, scaleIndex, metaTileSize, isLinear, baseIndex);
	}

	/**
	 * Builds the extents of the two corner cells (left, bottom) and (right, top) as
	 * 2-tile-per-side meta-tiles and merges them with MapExtent.union.
	 */
	public MapExtent calculateTilesOutlineExtent(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		TileUrl tl = new TileUrl(scaleIndex, tileExtent.getLeftX(), tileExtent.getBottomY());
		TileUrl tr = new TileUrl(scaleIndex, tileExtent.getRightX(), tileExtent.getTopY());

		MapExtent mapex = new MapExtent();
		mapex = mapex.union(calculateExtentOfMetaTile(tl, 2), calculateExtentOfMetaTile(tr, 2));
		return mapex;
	}

	private List<TileUrl> calculateTileUrlsForExtentAndScale(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		// Plain-resolution shortcut: isLinear is false and baseIndex is set to -1 for the shared
		// implementation.
		return calculateTileUrlsForExtentAndScale(geometry, toSrid, fromSrid, mapExtent, scaleIndex, metaTileSize, false, -1);
	}

	public List<TileUrl> calculateTileUrlsForExtentAtClosestScale(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize,
			boolean isLinear, int baseIndex) {
		// The linear table is indexed from baseIndex, so scaleIndex must be at least baseIndex and
		// within the table.
		double gpkgScaleRes = mapSystem.getScaleResolution(scaleIndex);
		double scaleRes = mapSystem.getLinearScaleResolutions(baseIndex)[scaleIndex - baseIndex];

		// when the resolutions differ, switch to the scale index closest to the linear resolution
		double dif = gpkgScaleRes - scaleRes;
		// Treats resolutions within 0.001 as equal. For example, with requested resolution 1.0,
		// linear 0.6 and a table of 2, 1, 0.5, the search starts at difference 0.4 and picks index
		// 2 (difference 0.1).
		if (Math.abs(dif) >= 0.001f) {

			double diff = Math.abs(dif);
			// This search runs through getMaxScaleIndex(), so any scale index can be
			// chosen, and the tiles that follow are labelled with the substituted index.
			for (int i = 0; i <= mapSystem.getMaxScaleIndex(); i++) {
				if (Math.abs(mapSystem.getScaleResolution(i) - scaleRes) < diff) {
					diff = Math.abs(mapSystem.getScaleResolution(i) - scaleRes);
					scaleIndex = i;
				}
			}

		}
		// The index range uses metaTileSize, while each tile's extent below uses 2 tiles per side
		// at the possibly substituted index.
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);

		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(width * height);
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				TileUrl tileUrl = new TileUrl(scaleIndex, tileX, tileY);
				MapExtent singleTileExtent = calculateExtentOfMetaTile(tileUrl, 2);

				if (toSrid != fromSrid) {
					singleTileExtent = new SRSTransformation(fromSrid, toSrid).transform(singleTileExtent);
				}

				Coordinate[] tileCorners = { new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent
						.getMaxY()), new Coordinate(singleTileExtent.getMaxX(), singleTileExtent.getMaxY()), new Coordinate(singleTileExtent.getMaxX(),
						singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()) };

				Polygon mapExtentPolygon = new GeometryFactory().createPolygon(tileCorners);
				mapExtentPolygon.setSRID(toSrid);

				if (geometry.intersects(mapExtentPolygon) || geometry.crosses(mapExtentPolygon)) {
					tileUrlList.add(new TileUrl(scaleIndex, tileX, tileY));
				}
			}
		}

		return tileUrlList;
	}

	/**
	 * Both the index range and each tile's extent come from the linear resolution, but the
	 * resulting TileUrls keep the requested scaleIndex as their zoom.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAtLinearResolution(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize,
			boolean isLinear, int baseIndex) {
		double gpkgScaleRes = mapSystem.getScaleResolution(scaleIndex);
		double scaleRes = mapSystem.getLinearScaleResolutions(baseIndex)[scaleIndex - baseIndex];

		MapTileExtent tileExtent = new MapTileResolutionExtent(mapExtent, scaleIndex, metaTileSize, scaleRes);

		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(width * height);
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				TileUrl tileUrl = new TileUrl(scaleIndex, tileX, tileY);
				MapExtent singleTileExtent = calculateExtentOfMetaTileAtResolution(tileUrl, 2, scaleRes);

				if (toSrid != fromSrid) {
					singleTileExtent = new SRSTransformation(fromSrid, toSrid).transform(singleTileExtent);
				}

				Coordinate[] tileCorners = { new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent
						.getMaxY()), new Coordinate(singleTileExtent.getMaxX(), singleTileExtent.getMaxY()), new Coordinate(singleTileExtent.getMaxX(),
						singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()) };

				Polygon mapExtentPolygon = new GeometryFactory().createPolygon(tileCorners);
				mapExtentPolygon.setSRID(toSrid);

				if (geometry.intersects(mapExtentPolygon) || geometry.crosses(mapExtentPolygon)) {
					tileUrlList.add(new TileUrl(scaleIndex, tileX, tileY));
				}
			}
		}

		return tileUrlList;
	}

	/**
	 * The isLinear flag switches both the range class and the per-tile extent method together, so
	 * the cell grid and the polygons come from the same resolution table.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScale(Geometry geometry, int toSrid, int fromSrid, MapExtent mapExtent, int scaleIndex, int metaTileSize,
			boolean isLinear, int baseIndex) {
		MapTileExtent tileExtent;
		if (isLinear) {
			tileExtent = new MapTileLinearExtent(mapExtent, scaleIndex, metaTileSize, baseIndex);
		} else {
			tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		}

		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(width * height);
		for (int tileX = tileExtent.getLeftX(); tileX <= tileExtent.getRightX(); tileX++) {
			for (int tileY = tileExtent.getBottomY(); tileY <= tileExtent.getTopY(); tileY++) {
				TileUrl tileUrl = new TileUrl(scaleIndex, tileX, tileY);
				MapExtent singleTileExtent;
				if (isLinear) {
					singleTileExtent = calculateExtentOfMetaTileForGeopackage(tileUrl, 2, baseIndex);
				} else {
					singleTileExtent = calculateExtentOfMetaTile(tileUrl, 2);
				}

				if (toSrid != fromSrid) {
					singleTileExtent = new SRSTransformation(fromSrid, toSrid).transform(singleTileExtent);
				}

				Coordinate[] tileCorners = { new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent
						.getMaxY()), new Coordinate(singleTileExtent.getMaxX(), singleTileExtent.getMaxY()), new Coordinate(singleTileExtent.getMaxX(),
						singleTileExtent.getMinY()), new Coordinate(singleTileExtent.getMinX(), singleTileExtent.getMinY()) };

				Polygon mapExtentPolygon = new GeometryFactory().createPolygon(tileCorners);
				mapExtentPolygon.setSRID(toSrid);

				if (geometry.intersects(mapExtentPolygon) || geometry.crosses(mapExtentPolygon)) {
					tileUrlList.add(new TileUrl(scaleIndex, tileX, tileY));
				}
			}
		}
		return tileUrlList;
	}

	public List<TileUrl> calculateMetaTileUrlsForExtentAndScaleForPreview(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		return calculateTileUrlsForExtentAndScaleForPreview(mapExtent, scaleIndex, metaTileSize);
	}

	public List<TileUrl> calculateTileUrlsForExtentAndScaleForPreview(MapExtent mapExtent, int scaleIndex) {
		return calculateTileUrlsForExtentAndScaleForPreview(mapExtent, scaleIndex, tileSize);
	}

	// Four tiles around the middle of the extent
	private List<TileUrl> calculateTileUrlsForExtentAndScaleForPreview(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
		// Picks the middle cell (left + width/2, bottom + height/2), its right neighbour, and the
		// two cells one row index lower. With left 10, right 14, bottom 20 and top 23 this gives
		// (12, 21), (13, 21), (12, 20) and (13, 20). When height is below 2 the lower row is
		// bottom - 1.
		MapTileExtent tileExtent = new MapTileExtent(mapExtent, scaleIndex, metaTileSize);
		int width = tileExtent.getRightX() - tileExtent.getLeftX();
		int height = tileExtent.getTopY() - tileExtent.getBottomY();

		List<TileUrl> tileUrlList = new ArrayList<TileUrl>(2);
		int wp = width / 2;
		int wh = height / 2;
		tileUrlList.add(new TileUrl(scaleIndex, tileExtent.getLeftX() + wp, tileExtent.getBottomY() + wh));
		tileUrlList.add(new TileUrl(scaleIndex, tileExtent.getLeftX() + wp + 1, tileExtent.getBottomY() + wh));
		tileUrlList.add(new TileUrl(scaleIndex, tileExtent.getLeftX() + wp, tileExtent.getBottomY() + wh - 1));
		tileUrlList.add(new TileUrl(scaleIndex, tileExtent.getLeftX() + wp + 1, tileExtent.getBottomY() + wh - 1));

		return tileUrlList;
	}

	public MapExtent calculateExtentOfMetaTile(TileUrl tileUrl) {
		// Uses this instance's memory-based tiles per side.
		return calculateExtentOfMetaTile(tileUrl, this.metaTileSize);
	}

	public MapExtent calculateExtentOfMetaTile(TileUrl tileUrl, int metaTileSize) {
		MapExtent extent = new MapExtent();
		int tileX = tileUrl.getTileX();
		int tileY = tileUrl.getTileY();
		// Meta-tile side in map units equals 256 times the tiles per side times the resolution at
		// the tile's zoom. At resolution 1 with 4 tiles per side this is 1024, so in bottom-up
		// rows from origin (0, 0) tile (2, 3) spans x 2048..3072 and y 3072..4096.
		double tileMapSize = tileSize * metaTileSize * mapSystem.getScaleResolution(tileUrl.getZoom());
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(tileY * tileMapSize + mapSystem.getFullExtent().getMinY());
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (tileY + 1) * tileMapSize);
		}
		extent.setMinX(tileX * tileMapSize + mapSystem.getFullExtent().getMinX());
		extent.setMaxX(extent.getMinX() + tileMapSize);
		extent.setMaxY(extent.getMinY() + tileMapSize);
		return extent;
	}

	public MapExtent calculateExtentOfMetaTileForGeopackage(TileUrl tileUrl, int metaTileSize, int baseIndex) {
		MapExtent extent = new MapExtent();
		int tileX = tileUrl.getTileX();
		int tileY = tileUrl.getTileY();
		// Same layout as calculateExtentOfMetaTile, but the resolution comes from the linear table
		// at zoom - baseIndex, so the zoom must be at least baseIndex.
		double tileMapSize = tileSize * metaTileSize * mapSystem.getLinearScaleResolutions(baseIndex)[tileUrl.getZoom() - baseIndex];
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(tileY * tileMapSize + mapSystem.getFullExtent().getMinY());
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (tileY + 1) * tileMapSize);
		}
		extent.setMinX(tileX * tileMapSize + mapSystem.getFullExtent().getMinX());
		extent.setMaxX(extent.getMinX() + tileMapSize);
		extent.setMaxY(extent.getMinY() + tileMapSize);
		return extent;
	}

	public MapExtent calculateExtentOfMetaTileAtResolution(TileUrl tileUrl, int metaTileSize, double mapScaleRes) {
		MapExtent extent = new MapExtent();
		int tileX = tileUrl.getTileX();
		int tileY = tileUrl.getTileY();
		// The caller supplies the resolution directly, so the tile's zoom is not consulted.
		double tileMapSize = tileSize * metaTileSize * mapScaleRes;
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(tileY * tileMapSize + mapSystem.getFullExtent().getMinY());
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (tileY + 1) * tileMapSize);
		}
		extent.setMinX(tileX * tileMapSize + mapSystem.getFullExtent().getMinX());
		extent.setMaxX(extent.getMinX() + tileMapSize);
		extent.setMaxY(extent.getMinY() + tileMapSize);
		return extent;
	}

	/**
	 * Same arithmetic as calculateExtentOfMetaTileAtResolution.
	 */
	public MapExtent calculateGeopackageExtentOfMetaTile(TileUrl tileUrl, int metaTileSize, double mapScaleRes) {
		MapExtent extent = new MapExtent();
		int tileX = tileUrl.getTileX();
		int tileY = tileUrl.getTileY();
		double tileMapSize = tileSize * metaTileSize * mapScaleRes;
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(tileY * tileMapSize + mapSystem.getFullExtent().getMinY());
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (tileY + 1) * tileMapSize);
		}
		extent.setMinX(tileX * tileMapSize + mapSystem.getFullExtent().getMinX());
		extent.setMaxX(extent.getMinX() + tileMapSize);
		extent.setMaxY(extent.getMinY() + tileMapSize);
		return extent;
	}

	/**
	 * Computes the canvas extent around realCenter and, as a side effect, refreshes the inherited
	 * projection matrix; the callers assign the result to currentExtent.
	 */
	private MapExtent calculateMapExtent() {
		double x = mapOffsetFromScreenOffset(canvasWidth) / 2;
		double y = mapOffsetFromScreenOffset(canvasHeight) / 2;

		MapExtent mapExtent = new MapExtent(realCenter.x - x, realCenter.y - y, realCenter.x + x, realCenter.y + y);
		updateProjectionMatrix(mapExtent);
		return mapExtent;
	}

	public int metaTileOfTileX(int tileX, int metaTileSize) {
		// Integer division truncates toward zero, which equals floor for the non-negative indices
		// used here: tile 9 with 4 tiles per side is meta-tile 2.
		return (tileX / metaTileSize);
	}

	public int metaTileOfTileY(int tileY, int metaTileSize) {
		return (tileY / metaTileSize);
	}

	public int getWitdhTilesNumber() {
		// Rounds up so a partial last column counts: a width of 10000 with 512-unit tiles gives
		// ceil(19.53) = 20.
		return (int) Math.ceil(mapSystem.getFullExtent().getWidth() / tileActualSize);
	}

	public int getHeightTilesNumber() {
		return (int) Math.ceil(mapSystem.getFullExtent().getHeight() / tileActualSize);
	}

	/**
	 * Expects resolutions to shrink as the index grows. It stops at the first level finer than
	 * scaleValue and returns the nearer of that level and the one before. For levels 4, 2, 1, 0.5
	 * and a value of 1.4, the loop stops at index 2; the distance 0.6 to level 1 against 0.4 to
	 * level 2 gives 2. Values coarser than level 0 give 0, and values finer than every level give
	 * the maximum index.
	 */
	public int getScaleIndexForScaleValue(double scaleValue) {

		int i = 0;
		for (; i <= mapSystem.getMaxScaleIndex(); i++) {
			if (scaleValue == mapSystem.getScaleResolution(i)) {
				return i;
			}
			if (scaleValue > mapSystem.getScaleResolution(i)) {
				break;
			}
		}
		if (i <= 0) {
			return 0;
		}

		i--;
		double scaleLower = mapSystem.getScaleResolution(i);
		if (i < mapSystem.getMaxScaleIndex()) {
			double scaleUpper = scaleLower - scaleValue;

			if (scaleValue - mapSystem.getScaleResolution(i + 1) < scaleUpper) {
				return Math.max(0, i + 1);
			} else {
				return Math.max(0, i);
			}
		} else {
			return i; // max scale index
		}
	}

	/**
	 * For each axis it finds the finest level whose resolution still fits the extent on the
	 * canvas: the first level that is too fine, minus one. With an 800x600 canvas, a 1600x900
	 * extent and levels 4, 2, 1, height needs 1.5 and width needs 2, and both resolve to index 1.
	 * An extent larger than level 0 allows clamps to 0.
	 */
	public int getScaleIndexForExtent(MapExtent mapExtent) {
		if (mapExtent == null)
			throw new IllegalArgumentException("Extent cannot be a null value.");

		double mapWidth = mapExtent.getWidth();
		double scaleResolution = mapExtent.getHeight() / canvasHeight;

		int i = 0;
		for (; i <= mapSystem.getMaxScaleIndex(); i++) {
			if (scaleResolution > mapSystem.getScaleResolution(i)) {
				break;
			}
		}
		i--;
		scaleResolution = mapWidth / canvasWidth;
		int j = 0;
		for (; j <= mapSystem.getMaxScaleIndex(); j++) {
			if (scaleResolution > mapSystem.getScaleResolution(j)) {
				break;
			}
		}

		j--;

		// the smaller index, so that both width and height fit
		if (i >= j) {
			return Math.max(0, j);
		}

		return Math.max(0, i);
	}

	public int getXTiles() {
		return xTiles;
	}

	public int getYTiles() {
		return yTiles;
	}

	public static MapReferenceSystem getMapReferenceSystem(int mapCrsId) {
		// Returns the shared instance from the static table, so all callers asking for one SRID
		// get the same object.
		MapReferenceSystem mapReferenceSystem = MAP_REFERENCE_SYSTEMS.get(mapCrsId);
		if (mapReferenceSystem == null)
			throw new IllegalArgumentException(String.format("Unsupported Map CRS: %d.", mapCrsId));

		return mapReferenceSystem;

	}

	private void recountTiles() {
		// tileActualSize must be set first because calculateCenterTile and both tile counts divide
		// by it. The scale event fires at the end even when only the center changed.
		tileActualSize = tileSize * mapSystem.getScaleResolution(scaleIndex);

		this.centerTile = calculateCenterTile();

		this.xTiles = getWitdhTilesNumber();
		this.yTiles = getHeightTilesNumber();

		raiseOnScaleChange(scaleIndex);
	}

	private TileUrl calculateCenterTile() {
		// Offsets from the extent's origin in whole tiles, truncated: a center x of 1300 with
		// origin 0 and 512-unit tiles is column 2. For top-down rows y is measured down from maxY.
		double x = (realCenter.x - mapSystem.getFullExtent().getMinX()) / tileActualSize;
		double y = 0;
		if (mapSystem.getVerticalTilesAlignment()) {
			y = (realCenter.y - mapSystem.getFullExtent().getMinY()) / tileActualSize;
		} else {
			y = (mapSystem.getFullExtent().getMaxY() - realCenter.y) / tileActualSize;
		}
		return new TileUrl(scaleIndex, (int) x, (int) y);
	}

	public int getScaleIndexOffsetForOneKilometerExtent() {
		// The same map offset serves both axes, since mapOffsetFromMeterOffset converts only a
		// horizontal vector.
		final double halfMeterOffset = mapOffsetFromMeterOffset(HALF_OF_ONE_KILOMETER);

		double x1 = realCenter.x - halfMeterOffset;
		double y1 = realCenter.y - halfMeterOffset;
		double x2 = realCenter.x + halfMeterOffset;
		double y2 = realCenter.y + halfMeterOffset;

		// The difference from the current index is negative when fitting the square needs a
		// coarser index; fitting index 3 from index 5 gives -2.
		return getScaleIndexForExtent(new MapExtent(x1, y1, x2, y2)) - scaleIndex;
	}

	public interface OnScaleChangeListener {
		/**
		 * Called with the index after the tile size, center tile and tile counts have been
		 * recomputed.
		 */
		public void onScaleChange(int scaleIndex);
	}

	public void addOnScaleChangeListener(OnScaleChangeListener listener) {
		onScaleChangeListeners.add(listener);
	}

	private void raiseOnScaleChange(int scaleIndex) {
		// A listener must not add or remove listeners from inside this callback, because the
		// for-each iterator over the ArrayList would throw ConcurrentModificationException.
		for (OnScaleChangeListener listener : onScaleChangeListeners) {
			listener.onScaleChange(scaleIndex);
		}
	}

	public boolean removeOnScaleChangeListener(OnScaleChangeListener listener) {
		return onScaleChangeListeners.remove(listener);
	}

	@Override
	public void setMapExtent(MapExtent mapExtent) {
		throw new IllegalStateException("Cannot set map extent for instances of MapViewSettings");
	}

	public interface OnRealCenterChangeListener {
		/**
		 * Receives the stored realCenter object itself; the setters replace that object on each
		 * change rather than mutating it.
		 */
		public void onRealCenterChange(MapPoint realCenter);
	}

	public void addOnRealCenterChangeListener(OnRealCenterChangeListener listener) {
		onRealCenterChangeListeners.add(listener);
	}

	private void raiseOnRealCenterChange(MapPoint realCenter) {
		// The same rule against adding or removing listeners during iteration applies here.
		for (OnRealCenterChangeListener listener : onRealCenterChangeListeners) {
			listener.onRealCenterChange(realCenter);
		}
	}

	public boolean removeOnRealCenterChangeListener(OnRealCenterChangeListener listener) {
		return onRealCenterChangeListeners.remove(listener);
	}

	public MapReferenceSystem getMapSystem() {
		return mapSystem;
	}

	public static boolean isOdd(int val) {
		// A bit test, so negatives work too: -3 & 1 is 1, so -3 counts as odd.
		return (val & 0x01) != 0;
	}

	/**
	 * Converts a map extent into tile index bounds. The cell side in map units is the resolution
	 * times the third constructor argument, and callers pass either tileSize or a meta-tile count.
	 * Left and bottom hold the cell containing the extent's min edge; right and top hold the cell
	 * containing the max edge plus one. At resolution 2 with argument 256, an x range of
	 * 1000..2100 from origin 0 gives left 1 and right 5. Lower bounds are clamped at 0, and there
	 * is no upper clamp.
	 */
	private class MapTileExtent {
		private int leftTileX;
		private int rightTileX;
		private int bottomTileY;
		private int topTileY;

		/**
		 * Used implicitly by the subclasses, which compute their own bounds.
		 */
		public MapTileExtent() {
		}

		public MapTileExtent(MapExtent mapExtent, int scaleIndex, int metaTileSize) {
			// index is cells per map unit; for example, resolution 2 with argument 256 gives
			// 1/512.
			double index = 1 / (mapSystem.getScaleResolution(scaleIndex) * metaTileSize);

			leftTileX = (int) Math.floor((mapExtent.getMinX() - mapSystem.getFullExtent().getMinX()) * index);
			rightTileX = (int) Math.floor((mapExtent.getMaxX() - mapSystem.getFullExtent().getMinX()) * index) + 1;
			if (mapSystem.getVerticalTilesAlignment()) {
				bottomTileY = (int) Math.floor((mapExtent.getMinY() - mapSystem.getFullExtent().getMinY()) * index);
				topTileY = (int) Math.floor((mapExtent.getMaxY() - mapSystem.getFullExtent().getMinY()) * index) + 1;
			} else {
				bottomTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMaxY()) * index);
				topTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMinY()) * index) + 1;
			}
			if (leftTileX < 0) {
				leftTileX = 0;
			}
			if (bottomTileY < 0) {
				bottomTileY = 0;
			} else if (topTileY < 0) {
				topTileY = 0;
			}
		}

		public int getLeftX() {
			return leftTileX;
		}

		public int getRightX() {
			return rightTileX;
		}

		public int getTopY() {
			return topTileY;
		}

		public int getBottomY() {
			return bottomTileY;
		}
	}

	/**
	 * Same bounds arithmetic as its parent but with an explicit resolution. The fields shadow the
	 * parent's, so the getters must be overridden for callers holding a MapTileExtent reference.
	 */
	private class MapTileResolutionExtent extends MapTileExtent {
		private int leftTileX;
		private int rightTileX;
		private int bottomTileY;
		private int topTileY;

		public MapTileResolutionExtent(MapExtent mapExtent, int scaleIndex, int metaTileSize, double scaleRes) {
			double index = 1 / (scaleRes * metaTileSize);

			leftTileX = (int) Math.floor((mapExtent.getMinX() - mapSystem.getFullExtent().getMinX()) * index);
			rightTileX = (int) Math.floor((mapExtent.getMaxX() - mapSystem.getFullExtent().getMinX()) * index) + 1;
			if (mapSystem.getVerticalTilesAlignment()) {
				bottomTileY = (int) Math.floor((mapExtent.getMinY() - mapSystem.getFullExtent().getMinY()) * index);
				topTileY = (int) Math.floor((mapExtent.getMaxY() - mapSystem.getFullExtent().getMinY()) * index) + 1;
			} else {
				bottomTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMaxY()) * index);
				topTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMinY()) * index) + 1;
			}
			if (leftTileX < 0) {
				leftTileX = 0;
			}
			if (bottomTileY < 0) {
				bottomTileY = 0;
			} else if (topTileY < 0) {
				topTileY = 0;
			}
		}

		/**
		 * Without these overrides the inherited getters would return the parent's fields, which
		 * stay 0 after the no-argument constructor.
		 */
		@Override
		public int getLeftX() {
			return leftTileX;
		}

		@Override
		public int getRightX() {
			return rightTileX;
		}

		@Override
		public int getTopY() {
			return topTileY;
		}

		@Override
		public int getBottomY() {
			return bottomTileY;
		}
	}

	/**
	 * These fields shadow the parent's fields, the same as in MapTileResolutionExtent. The resolution
	 * comes from the linear table at position scaleIndex - baseIndex, so scaleIndex must be >=
	 * baseIndex.
	 */
	private class MapTileLinearExtent extends MapTileExtent {
		private int leftTileX;
		private int rightTileX;
		private int bottomTileY;
		private int topTileY;

		public MapTileLinearExtent(MapExtent mapExtent, int scaleIndex, int metaTileSize, int baseIndex) {
			// Reads the linear table at scaleIndex - baseIndex; otherwise the arithmetic is the
			// same as MapTileExtent's.
			double index = 1 / (mapSystem.getLinearScaleResolutions(baseIndex)[scaleIndex - baseIndex] * metaTileSize);

			leftTileX = (int) Math.floor((mapExtent.getMinX() - mapSystem.getFullExtent().getMinX()) * index);
			rightTileX = (int) Math.floor((mapExtent.getMaxX() - mapSystem.getFullExtent().getMinX()) * index) + 1;
			if (mapSystem.getVerticalTilesAlignment()) {
				bottomTileY = (int) Math.floor((mapExtent.getMinY() - mapSystem.getFullExtent().getMinY()) * index);
				topTileY = (int) Math.floor((mapExtent.getMaxY() - mapSystem.getFullExtent().getMinY()) * index) + 1;
			} else {
				bottomTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMaxY()) * index);
				topTileY = (int) Math.floor((mapSystem.getFullExtent().getMaxY() - mapExtent.getMinY()) * index) + 1;
			}
			if (leftTileX < 0) {
				leftTileX = 0;
			}
			if (bottomTileY < 0) {
				bottomTileY = 0;
			} else if (topTileY < 0) {
				topTileY = 0;
			}
		}

		/**
		 * These overrides are needed for the same reason as in MapTileResolutionExtent; the
		 * parent's fields are never assigned here.
		 */
		@Override
		public int getLeftX() {
			return leftTileX;
		}

		@Override
		public int getRightX() {
			return rightTileX;
		}

		@Override
		public int getTopY() {
			return topTileY;
		}

		@Override
		public int getBottomY() {
			return bottomTileY;
		}
	}

}
