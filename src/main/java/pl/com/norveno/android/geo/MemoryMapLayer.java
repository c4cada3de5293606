/*
 * Keeps geometry rows in memory and draws, searches and reprojects them as one map layer. Each row
 * holds a geometry, an optional tag and a selection flag. Changes to the row list run under
 * rowsLock, then either grow the cached layer extent or mark it stale, and then pass the affected
 * extent and a change type to the single change listener. Drawing uses two lists of style helpers:
 * one for unselected rows, filled by the constructor and addStyle, and one for selected rows,
 * filled by addSelectionStyle. getRow, getRows, getRowsCount and containsElement read the list
 * without the lock, so callers that need a consistent view can synchronize on getRowsLock.
 */
package pl.com.norveno.android.geo;

import android.graphics.Canvas;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLDrawGeometryOnCanvas;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

public class MemoryMapLayer<G extends Geometry, T> implements TemporalMapLayer,
		Recyclable {
	private static final String TAG = "MemoryMapLayer";

	/**
	 * Decides which geometry types a style is registered for, and which cast transformGeometry
	 * applies to every row.
	 */
	protected final GeometryType geometryType;

	/**
	 * Each helper here is drawn over every unselected row in the view.
	 */
	protected final ArrayList<AMLDrawGeometryOnCanvas> drawGeometries;
	private final ArrayList<MemoryMapLayerRow<G, T>> rows;
	/**
	 * Guards rows, layerExtent and layerExtentNeedsCalculation; getRowsLock exposes it so outside
	 * code that iterates getRows can hold the same monitor.
	 */
	private final Object rowsLock;
	/**
	 * Each helper here is drawn only over rows whose selected flag is set.
	 */
	protected final ArrayList<AMLDrawGeometryOnCanvas> selectedDrawGeometries;

	/**
	 * Cached union of the row extents, or null when the layer is empty or the cache was reset;
	 * getExtent hands out copies of it.
	 */
	private MapExtent layerExtent = null;
	/**
	 * When true, layerExtent is stale and getExtent rebuilds it from all rows, so adds skip
	 * growing it in the meantime.
	 */
	private boolean layerExtentNeedsCalculation = false;
	private OnChangeListener onChangeListener = null;
	private boolean recycled = false;
	private boolean visible = true;
	/**
	 * When set, transformGeometry leaves every row in its current reference system.
	 */
	private boolean doNotTransform = false;

	public MemoryMapLayer(GeometryType geometryType, BaseSymbolizer drawStyle) {
		this.geometryType = geometryType;

		this.rows = new ArrayList<MemoryMapLayerRow<G, T>>();

		this.rowsLock = new Object();

		this.drawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();

		this.selectedDrawGeometries = new ArrayList<AMLDrawGeometryOnCanvas>();

		// With a null style no helper is created, and draw returns at once until a style is added.
		if (drawStyle != null) {
			this.addDrawGeometryStyle(drawStyle);
		}
	}

	public GeometryType getGeometryType() {
		return geometryType;
	}

	public void setDoNotTransform(boolean doNotTransform) {
		this.doNotTransform = doNotTransform;
	}

	public int addGeometry(G geometry) {
		if (geometry == null)
			throw new IllegalArgumentException(
					"Geometry cannot be a null reference.");

		// The row's tag is null, so drawLayerRows draws it without text.
		return addLayerRow(new MemoryMapLayerRow<G, T>(geometry));
	}

	public int addGeometry(G geometry, String text) {
		if (geometry == null)
			throw new IllegalArgumentException(
					"Geometry cannot be a null reference.");

		// The tag is the given text, which drawLayerRows passes to the helper as a label.
		return addLayerRow(new MemoryMapLayerRowWithText(geometry, text));
	}

	public void addGeometryAtIndex(int index, G geometry) {
		if (geometry == null)
			throw new IllegalArgumentException(
					"Geometry cannot be a null reference.");

		addLayerRowAtIndex(index, new MemoryMapLayerRow<G, T>(geometry));
	}

	/**
	 * A null element throws IllegalArgumentException from the row constructor, but only after the
	 * earlier elements were added and announced.
	 */
	public void addAllGeometries(Collection<G> geometries) {
		for (G g : geometries)
			addLayerRow(new MemoryMapLayerRow<G, T>(g));
	}

	public int addLayerRow(MemoryMapLayerRow<G, T> row) {
		if (row == null)
			throw new IllegalArgumentException("Row cannot be a null reference.");

		// Computed before taking the lock because it depends only on the new row.
		MapExtent mapExtent = JtsGeometryHelper.getMapExtent(row.geometry);

		int addedIndex;
		synchronized (this.rowsLock) {
			this.rows.add(row);
			// A stale cache is left alone, since the next getExtent rebuild covers this row too.
			if (!this.layerExtentNeedsCalculation) {
				this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent,
						mapExtent);
			}

			// Read inside the lock so a concurrent add cannot shift the index before it is
			// returned.
			addedIndex = this.rows.size() - 1;
		}

		// The listener runs after rowsLock is released.
		raiseOnChangeEvent(new OnChangeArgument(mapExtent, ChangeType.ADDED));
		return addedIndex;
	}

	public void addLayerRowAtIndex(int index, MemoryMapLayerRow<G, T> row) {
		if (row == null)
			throw new IllegalArgumentException("Row cannot be a null reference.");

		MapExtent mapExtent = JtsGeometryHelper.getMapExtent(row.geometry);
		synchronized (this.rowsLock) {
			// Throws IndexOutOfBoundsException unless 0 <= index <= size; later rows move up by
			// one, so indices callers kept for them become off by one.
			this.rows.add(index, row);
			if (!this.layerExtentNeedsCalculation) {
				this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent,
						mapExtent);
			}
		}

		raiseOnChangeEvent(new OnChangeArgument(mapExtent, ChangeType.ADDED));
	}

	/**
	 * True exactly when 0 <= index < size; read without rowsLock.
	 */
	public boolean containsElement(int index) {
		if (this.rows.isEmpty())
			return false;

		if (index >= 0 && index < this.rows.size())
			return true;
		else
			return false;
	}

	/**
	 * Rebuilds the extent by starting from the first row's extent and growing it by each later
	 * row, stores it as the cache, clears the stale flag and returns a copy.
	 */
	private MapExtent calculateLayerExtent() {
		MapExtent mbr;
		synchronized (this.rowsLock) {
			if (this.rows.size() == 0) {
				this.layerExtent = null;
				this.layerExtentNeedsCalculation = false;
				return null;
			}

			mbr = JtsGeometryHelper.getMapExtent(this.rows.get(0).geometry);
			for (int i = 1; i < this.rows.size(); i++) {
				final MapExtent rowExtent = JtsGeometryHelper
						.getMapExtent(this.rows.get(i).geometry);
				mbr.incrementBy(rowExtent);
			}

			this.layerExtent = mbr;
			this.layerExtentNeedsCalculation = false;

			// A copy, so callers that change the returned extent do not change the cache.
			mbr = new MapExtent(this.layerExtent);
		}

		return mbr;
	}

	public void clear() {
		MapExtent mapExtent = null;
		synchronized (this.rowsLock) {
			if (this.rows.size() > 0) {
				// getExtent may enter rowsLock again, which Java monitors allow; the extent is
				// captured before clearing so the REMOVED event covers the area the rows occupied.
				mapExtent = getExtent();
				this.rows.clear();

				this.layerExtent = null;
				this.layerExtentNeedsCalculation = false;
			}
		}

		// Clearing an already empty layer raises no event.
		if (mapExtent != null)
			raiseOnChangeEvent(new OnChangeArgument(mapExtent,
					ChangeType.REMOVED));
	}

	@Override
	public void draw(Canvas canvas, MapViewSettings viewSettings) {
		if (drawGeometries.size() == 0 && selectedDrawGeometries.size() == 0)
			return;

		// One test against the whole-layer extent lets a layer outside the view skip the per-row
		// search.
		if (!MapExtent.intersects(viewSettings.getMapExtent(), getExtent()))
			return;

		// Only rows whose geometry intersects the view rectangle are passed, with no filter.
		drawLayerRows(
				canvas,
				viewSettings,
				searchWithinExtent(viewSettings.getMapExtent(),
						null));
	}

	protected void drawCroppedGeometry(Canvas canvas,
			MapViewSettings viewSettings,
			AMLDrawGeometryOnCanvas amlDrawGeometry, Geometry geometry,
			GeometryCropContext croppingContext) {
		// The geometry is cut to the view extent first; a null result draws nothing, and a
		// TopologyException from cutting is logged so only this geometry is skipped.
		try {
			Geometry croppedGeometry = croppingContext
					.getCroppedGeometry(geometry);
			if (croppedGeometry != null) {
				amlDrawGeometry.draw(canvas, viewSettings, croppedGeometry);
			}
		} catch (TopologyException e) {
			Log.e(TAG, "Cannot draw cropped geometry: " + e.getMessage());
		}
	}

	protected void drawCroppedGeometryWithText(Canvas canvas,
			MapViewSettings viewSettings,
			AMLDrawGeometryOnCanvas amlDrawGeometry, Geometry geometry,
			GeometryCropContext croppingContext, String text) {
		try {
			Geometry croppedGeometry = croppingContext
					.getCroppedGeometry(geometry);
			amlDrawGeometry.draw(canvas, viewSettings, croppedGeometry, text);
		} catch (TopologyException e) {
			Log.e(TAG, "Cannot draw cropped geometry: " + e.getMessage());
		}
	}

	protected void drawLayerRows(Canvas canvas, MapViewSettings viewSettings,
			Collection<MemoryMapLayerRow<G, T>> rowsToDraw) {
		// One crop context per draw call is shared by every style and row.
		MapExtent crsMapExtent = viewSettings.getMapExtent();
		GeometryCropContext croppingContext = new GeometryCropContext(
				crsMapExtent, true, viewSettings.getMapReferenceSystem());
		// Unselected rows are painted with every normal style first, and selected rows with the
		// selection styles afterwards, so on the canvas selected rows lie over the others.
		for (AMLDrawGeometryOnCanvas it : drawGeometries) {
			for (MemoryMapLayerRow<G, T> row : rowsToDraw) {
				// Thread.interrupted also clears the interrupt flag, and break leaves only the row
				// loop, so the next style's loop still runs.
				if (Thread.interrupted()) {
					break;
				}
				if (row.geometry != null && !row.selected) {
					// Rows with a null tag are drawn plain and String tags are drawn as labels;
					// rows with a tag of any other type are not drawn.
					if (row.tag == null) {
						drawCroppedGeometry(canvas, viewSettings, it,
								row.geometry, croppingContext);
					} else if (row.tag instanceof String) {
						String text = (String) row.tag;
						drawCroppedGeometryWithText(canvas, viewSettings, it,
								row.geometry, croppingContext, text);
					}
				}
			}
		}

		if (this.selectedDrawGeometries.size() > 0) {
			for (AMLDrawGeometryOnCanvas it : selectedDrawGeometries) {
				for (MemoryMapLayerRow<G, T> row : rowsToDraw) {
					if (Thread.interrupted()) {
						break;
					}
					if (row.geometry != null && row.selected) {
						if (row.tag == null) {
							drawCroppedGeometry(canvas, viewSettings, it,
									row.geometry, croppingContext);
						} else if (row.tag instanceof String) {
							String text = (String) row.tag;
							drawCroppedGeometryWithText(canvas, viewSettings,
									it, row.geometry, croppingContext, text);
						}
					}
				}
			}
		}
	}

	/**
	 * Same search with every row accepted.
	 */
	public Integer findNearestGeometryIndexInRange(double x, double y,
			double maxRange) {
		return findNearestGeometryIndexInRange(x, y, maxRange, null);
	}

	public Integer findNearestGeometryIndexInRange(double x, double y,
			double maxRange, RowFilter<G, T> rowFilter) {
		// JTS distance from a geometry to this point is 0 when the point lies on or inside the
		// geometry.
		Point pointToSearch = JtsGeometryHelper.createPoint(x, y);

		synchronized (this.rowsLock) {
			Double minDistance = null;
			Integer foundIndex = null;
			for (int g = 0; g < this.rows.size(); g++) {
				MemoryMapLayerRow<G, T> candidateRow = this.rows.get(g);
				if (rowFilter != null) {
					if (!rowFilter.accept(candidateRow))
						continue;
				}

				double distanceToPoint = this.rows.get(g).geometry
						.distance(pointToSearch);

				// Strict < keeps the earliest row among equal distances, and distance 0 returns at
				// once since nothing can be closer; with maxRange 5 and rows at distances 7, 3, 3
				// the result is 1. It is null when no row is in range or the layer is empty.
				if (distanceToPoint <= maxRange
						&& (minDistance == null || distanceToPoint < minDistance)) {
					foundIndex = g;
					if (distanceToPoint == 0)
						return foundIndex;

					minDistance = distanceToPoint;
				}
			}

			return foundIndex;
		}
	}

	@Override
	public MapExtent getExtent() {
		// A stale cache is rebuilt here; otherwise a copy or null is returned.
		if (this.layerExtentNeedsCalculation) {
			return calculateLayerExtent();
		} else {
			return this.layerExtent != null ? new MapExtent(this.layerExtent)
					: null;
		}
	}

	/**
	 * Reads without rowsLock; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public G getGeometry(int index) {
		return this.rows.get(index).geometry;
	}

	public G getLastGeometry() {
		MemoryMapLayerRow<G, T> row = getLastRow();
		return row == null ? null : row.geometry;
	}

	public MemoryMapLayerRow<G, T> getLastRow() {
		synchronized (this.rowsLock) {
			int i = this.rows.size();
			return i == 0 ? null : this.rows.get(i - 1);
		}
	}

	public MemoryMapLayerRow<G, T> getRow(int index) {
		return this.rows.get(index);
	}

	/**
	 * Returns the live list, not a copy; iterating it while another thread changes the layer needs
	 * the monitor from getRowsLock.
	 */
	public Collection<MemoryMapLayerRow<G, T>> getRows() {
		return this.rows;
	}

	public int getRowsCount() {
		return this.rows.size();
	}

	public Object getRowsLock() {
		return this.rowsLock;
	}

	@Override
	public boolean isRecycled() {
		return this.recycled;
	}

	public boolean isRowSelected(int index) {
		return this.rows.get(index).isSelected();
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * The listener is called on the caller's thread, and from transformGeometry while rowsLock is
	 * still held.
	 */
	private void raiseOnChangeEvent(OnChangeArgument changeArgument) {
		if (this.onChangeListener != null) {
			this.onChangeListener.onChange(this, changeArgument);
		}
	}

	@Override
	public void recycle() {
		// The flag is set before clearing; no method of this class checks it, and clear raises
		// REMOVED when rows existed.
		this.recycled = true;
		clear();
	}

	public void remove(int index) {
		Geometry g;
		synchronized (this.rowsLock) {
			// Throws IndexOutOfBoundsException for a bad index; the extent bookkeeping and the
			// event happen after the lock is released.
			g = this.rows.remove(index).geometry;
		}
		shoudInvalidateMap(g);
	}

	public void remove(Geometry geometry) {
		// the list holds rows, so look up the row carrying this geometry
		for (int i = 0; i < this.rows.size(); i++) {
			if (this.rows.get(i).geometry.equals(geometry)) {
				remove(i);
				return;
			}
		}
	}

	/**
	 * The cache is marked stale when it is already stale or null, or when MapExtent.touches
	 * reports contact between the removed extent and the cache; then REMOVED is raised with the
	 * removed geometry's extent.
	 */
	private void shoudInvalidateMap(Geometry geometry) {
		MapExtent mapExtent = JtsGeometryHelper.getMapExtent(geometry);
		if (this.layerExtentNeedsCalculation || this.layerExtent == null) {
			this.layerExtentNeedsCalculation = true;
		} else if (MapExtent.touches(this.layerExtent, mapExtent))
			this.layerExtentNeedsCalculation = true;

		raiseOnChangeEvent(new OnChangeArgument(mapExtent, ChangeType.REMOVED));
	}

	public Collection<MemoryMapLayerRow<G, T>> searchWithinExtent(
			MapExtent mapExtent, RowFilter<G, T> rowFilter) {
		// The extent becomes a rectangle polygon so the search can use geometry intersection.
		Geometry searchPolygon = JtsGeometryHelper
				.createPolygonFromExtent(mapExtent);

		return searchByIntersection(searchPolygon, rowFilter);
	}

	public Collection<MemoryMapLayerRow<G, T>> searchByIntersection(
			Geometry intersectWith, RowFilter<G, T> rowFilter) {
		if (intersectWith == null)
			throw new IllegalArgumentException(
					"Search geometry cannot be a null reference.");

		// A new list is returned; the row objects in it are shared with the layer.
		ArrayList<MemoryMapLayerRow<G, T>> intersectingRows = new ArrayList<MemoryMapLayerRow<G, T>>();
		synchronized (this.rowsLock) {
			for (MemoryMapLayerRow<G, T> row : this.rows) {
				// The filter runs before the intersection test, so rejected rows never reach it.
				if (rowFilter != null) {
					if (!rowFilter.accept(row))
						continue;
				}
				if (!row.geometry.intersects(intersectWith))
					continue;

				intersectingRows.add(row);
			}

			return intersectingRows;
		}
	}

	public MemoryMapLayerRow<G, T> setGeometry(int index, G geometry) {
		// getRow and setRow each read the list separately, with no lock held across both.
		final MemoryMapLayerRow<G, T> oldRow = getRow(index);
		// A null geometry throws IllegalArgumentException here, before the layer changes; the old
		// tag carries over and setRow copies the selected flag.
		final MemoryMapLayerRow<G, T> newRow = new MemoryMapLayerRow<G, T>(
				geometry, oldRow.tag);
		setRow(index, newRow);
		return newRow;
	}

	@Override
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public void setRow(int index, MemoryMapLayerRow<G, T> row) {
		if (row == null)
			throw new IllegalArgumentException(
					"Map layer row cannot be a null reference.");

		synchronized (this.rowsLock) {
			// The new row takes the selection state of the row it replaces, overwriting whatever
			// flag it came with.
			row.setSelected(this.rows.get(index).isSelected());
			this.rows.set(index, row);

			// Always stale, since the replaced geometry may have set the layer's bounds.
			this.layerExtentNeedsCalculation = true;
		}

		// The UPDATED event carries the new geometry's extent only.
		raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper
				.getMapExtent(row.geometry), ChangeType.UPDATED));
	}

	public void setRowSelected(int index, boolean value) {
		MemoryMapLayerRow<G, T> row = this.rows.get(index);
		// An event is raised only when the flag actually changes; the lookup and update run
		// without rowsLock.
		if (row.isSelected() != value) {
			row.setSelected(value);

			raiseOnChangeEvent(new OnChangeArgument(JtsGeometryHelper
					.getMapExtent(row.geometry), ChangeType.SELECTION_CHANGED));
		}
	}

	public void addSelectionStyle(BaseSymbolizer selectedStyle) {
		this.addDrawGeometrySelectionStyle(selectedStyle);
	}

	public void addStyle(BaseSymbolizer drawStyle) {
		this.addDrawGeometryStyle(drawStyle);
	}

	@Override
	public void setVisible(boolean visible) {
		// Setting the same visibility raises no event.
		if (this.visible == visible)
			return;

		this.visible = visible;
		raiseOnChangeEvent(new OnChangeArgument(getExtent(),
				ChangeType.VISIBLE_CHANGED));
	}

	@Override
	public void transformGeometry(SRSTransformation srsTransformation) {
		// The whole reprojection, including the final event, runs under rowsLock.
		synchronized (this.rowsLock) {
			if (this.rows.size() == 0 || this.doNotTransform)
				return;
			// The cache starts from null and each setRowGeometry call grows it, so when the loop
			// finishes it holds the union of the new extents; if a transform throws, the stale
			// flag stays true and getExtent rebuilds.
			this.layerExtent = null;
			this.layerExtentNeedsCalculation = true;
			switch (this.geometryType) {
			case POLYGON:
				transformPolygonGeometry(srsTransformation);
				break;
			case MULTIPOLYGON:
				transformMultiPolygonGeometry(srsTransformation);
				break;
			case LINESTRING:
				transformLineStringGeometry(srsTransformation);
				break;
			case MULTILINESTRING:
				transformMultiLineStringGeometry(srsTransformation);
				break;
			case POINT:
				transformPointGeometry(srsTransformation);
				break;
			case TEXT:
				transformTextGeometry(srsTransformation);
				break;
			// MULTIPOINT has no case here, so a MULTIPOINT layer with rows throws
			// IllegalStateException after the cache was reset.
			default:
				throw new IllegalStateException("Unsupported geometryType: "
						+ geometryType);
			}
			this.layerExtentNeedsCalculation = false;

			raiseOnChangeEvent(new OnChangeArgument(this.layerExtent,
					ChangeType.UPDATED));
		}
	}

	private void transformTextGeometry(SRSTransformation srsTransformation) {
		this.layerExtent = null;

		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			// TEXT rows must hold Points; any other geometry throws ClassCastException.
			Geometry transformed = srsTransformation
					.getTransformation().transform((Point) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	/**
	 * Passes an arbitrary event to the listener without changing the layer.
	 */
	public void triggerOnChangeEvent(OnChangeArgument args) {
		raiseOnChangeEvent(args);
	}

	private void transformLineStringGeometry(SRSTransformation srsTransformation) {
		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			Geometry transformed = srsTransformation
					.getTransformation().transform((LineString) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	private void transformMultiLineStringGeometry(
			SRSTransformation srsTransformation) {
		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			Geometry transformed = srsTransformation
					.getTransformation().transform(
							(MultiLineString) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	private void transformMultiPolygonGeometry(
			SRSTransformation srsTransformation) {
		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			Geometry transformed = srsTransformation
					.getTransformation().transform((MultiPolygon) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	private void transformPointGeometry(SRSTransformation srsTransformation) {
		this.layerExtent = null;

		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			Geometry transformed = srsTransformation.getTransformation()
					.transform((Point) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	private void transformPolygonGeometry(SRSTransformation srsTransformation) {
		for (int i = 0; i < this.rows.size(); i++) {
			MemoryMapLayerRow<G, T> row = this.rows.get(i);
			Geometry transformed = srsTransformation
					.getTransformation().transform((Polygon) row.geometry);

			transformed.setSRID(srsTransformation.getDstSRID());
			setRowGeometry(i, row, (G) transformed);
		}
	}

	private void setRowGeometry(int index, MemoryMapLayerRow<G, T> row, G geom) {
		// Only called with rowsLock held; the copy constructor keeps the tag and selected flag,
		// and the replacement is a plain row even when the old one was a text row.
		this.rows.set(index, new MemoryMapLayerRow<G, T>(row, geom));
		MapExtent mbr = JtsGeometryHelper.getMapExtent(geom);

		this.layerExtent = MapExtent.incrementOrReturn(this.layerExtent, mbr);
	}

	private void addDrawGeometryStyle(BaseSymbolizer style) {
		AMLDrawGeometryOnCanvas amlDrawGeom = new AMLDrawGeometryOnCanvas();

		// The style is registered for both the single and multi form of the layer's family, so
		// rows of either form are drawn; TEXT registers only itself.
		switch (this.geometryType) {
		case POLYGON:
		case MULTIPOLYGON:
			amlDrawGeom.registerDrawStyle(GeometryType.POLYGON, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTIPOLYGON, style);
			break;
		case LINESTRING:
		case MULTILINESTRING:
			amlDrawGeom.registerDrawStyle(GeometryType.LINESTRING, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTILINESTRING, style);
			break;
		case POINT:
		case MULTIPOINT:
			amlDrawGeom.registerDrawStyle(GeometryType.POINT, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTIPOINT, style);
			break;
		case TEXT:
			amlDrawGeom.registerDrawStyle(GeometryType.TEXT, style);
			break;
		}

		this.drawGeometries.add(amlDrawGeom);
	}

	private void addDrawGeometrySelectionStyle(BaseSymbolizer style) {
		AMLDrawGeometryOnCanvas amlDrawGeom = new AMLDrawGeometryOnCanvas();

		// This switch has no TEXT case, so on a TEXT layer the selection helper is added with no
		// style registered.
		switch (this.geometryType) {
		case POLYGON:
		case MULTIPOLYGON:
			amlDrawGeom.registerDrawStyle(GeometryType.POLYGON, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTIPOLYGON, style);
			break;
		case LINESTRING:
		case MULTILINESTRING:
			amlDrawGeom.registerDrawStyle(GeometryType.LINESTRING, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTILINESTRING, style);
			break;
		case POINT:
		case MULTIPOINT:
			amlDrawGeom.registerDrawStyle(GeometryType.POINT, style);
			amlDrawGeom.registerDrawStyle(GeometryType.MULTIPOINT, style);
			break;
		}

		this.selectedDrawGeometries.add(amlDrawGeom);
	}

	/**
	 * Returning false drops a row from searchWithinExtent, searchByIntersection and the
	 * nearest-geometry search.
	 */
	public static interface RowFilter<G extends Geometry, T> {
		boolean accept(MemoryMapLayerRow<G, T> row);
	}
}
