/*
 * Lets the user draw a free polygon extent on the map by dragging its vertices, or by pulling the
 * midpoint handle of an edge to split that edge into a new vertex. The vertices live in the
 * inherited movablePointsCoords array. extensionPointsCoords holds one midpoint for each pair of
 * neighbouring vertices; it is rebuilt or refreshed whenever the vertices change and then passed
 * to the view delegate for drawing. onTouch lets the base tool grab vertices first and only then
 * checks the midpoints. On recycle the polygon is saved as WKT with the map CRS, and the restore
 * button reloads it, reprojecting it when the saved CRS differs from the map's.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Arrays;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.FreeshapeExtentPickerViewDelegate;

public class FreeshapeExtentPickerTool extends ExtentPickerTool {

	/**
	 * Midpoint handles: index i sits halfway between vertices i and i+1, so after
	 * updateExtensionPoints the length is movablePointsCoords.length - 1.
	 */
	private Coordinate[] extensionPointsCoords;

	/**
	 * Index into extensionPointsCoords of the handle grabbed on ACTION_DOWN, or -1 when no handle
	 * is held.
	 */
	private int currentlyTouchedExtensionPointIdx = -1;

	private FreeshapeExtentPickerViewDelegate viewDelegate;

	private ImageButton restoreExtentButton;

	public FreeshapeExtentPickerTool(MapPoint initialPoint, boolean isFixedRectangles) {
		super(initialPoint, isFixedRectangles);
		// Free-shape editing is refused in fixed-rectangle mode: passing true throws
		// IllegalArgumentException.
		if (isFixedRectangles) {
			throw new IllegalArgumentException("Cannot instantiate freeshape extent picker fixed as rectangle");
		}
	}

	public FreeshapeExtentPickerTool(Bundle bundle) {
		super(bundle);
	}

	public FreeshapeExtentPickerTool(MapPoint initialPoint) {
		this(initialPoint, false);
	}

	public FreeshapeExtentPickerTool(boolean isFixedRectangles) {
		// Passes false to the base constructor whatever the argument is, and rejects true below.
		super(false);
		if (isFixedRectangles) {
			throw new IllegalArgumentException("Cannot instantiate freeshape extent picker fixed as rectangle");
		}
	}

	public FreeshapeExtentPickerTool() {
		this(false);
	}

	@Override
	protected void initLayer() {
		// Any earlier delegate is recycled before it is replaced. The new delegate must exist
		// before updateExtensionPoints runs, because that method passes the midpoints to it.
		super.initLayer();
		if (viewDelegate != null) {
			viewDelegate.recycle();
		}
		viewDelegate = new FreeshapeExtentPickerViewDelegate(getMapView());
		updateExtensionPoints();
		updateRestoreButtonStatus();
	}

	private void updateRestoreButtonStatus() {
		// Relies on restoreExtentButton having been created by addAdditionalButtons; this method
		// can only disable the button, never re-enable it.
		if(!hasSavedExtent()) {
			restoreExtentButton.setEnabled(false);
		}
	}

	private void updateExtensionPoints() {
		// Example: the ring (0,0),(4,0),(4,2),(0,0) has 4 coordinates and gives 3 midpoints:
		// (2,0), (4,1) and (2,1).
		int extensionPointsCount = movablePointsCoords.length - 1;

		extensionPointsCoords = new Coordinate[extensionPointsCount];

		for (int i = 1; i < movablePointsCoords.length; i++) {

			double tempX, tempY;

			tempX = (movablePointsCoords[i - 1].x + movablePointsCoords[i].x) * 0.5d;
			tempY = (movablePointsCoords[i - 1].y + movablePointsCoords[i].y) * 0.5d;

			extensionPointsCoords[i - 1] = new Coordinate(tempX, tempY);
		}

		viewDelegate.updatePoints(extensionPointsCoords);
	}

	/**
	 * Updates the existing midpoint Coordinates in place instead of allocating new ones. It
	 * therefore needs extensionPointsCoords already sized by updateExtensionPoints, which holds
	 * while a drag leaves the vertex count unchanged.
	 */
	private void redrawExtensionPoints() {
		double tempX, tempY;
		for (int i = 1; i < movablePointsCoords.length; i++) {

			tempX = (movablePointsCoords[i - 1].x + movablePointsCoords[i].x) * 0.5d;
			tempY = (movablePointsCoords[i - 1].y + movablePointsCoords[i].y) * 0.5d;

			extensionPointsCoords[i - 1].x = tempX;
			extensionPointsCoords[i - 1].y = tempY;
		}
		viewDelegate.updatePoints(extensionPointsCoords);
	}

	@Override
	protected void addAdditionalButtons() {
        restoreExtentButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(), null,
                R.drawable.ic_restore, true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        restoreExtent();
                    }
                },
                null);
	}

	/**
	 * Inserts the midpoint of edge index as a new vertex between vertices index and index+1.
	 * Example with 5 vertices and index 1: new[0..1]=old[0..1], new[2]=midpoint 1,
	 * new[3..5]=old[2..4]. The new vertex becomes the touched vertex, so later move events drag it
	 * through the base tool, and the handle selection is cleared.
	 */
	private void addMovablePointAtIndex(int index) {

		Coordinate[] movablePointsWithAddedPoint = new Coordinate[movablePointsCoords.length + 1];

		System.arraycopy(movablePointsCoords, 0, movablePointsWithAddedPoint, 0, index + 1);
		movablePointsWithAddedPoint[index + 1] = extensionPointsCoords[index];
		System.arraycopy(movablePointsCoords, index + 1, movablePointsWithAddedPoint, index + 2, movablePointsCoords.length - (index + 1));

		movablePointsCoords = movablePointsWithAddedPoint;
		currentlyTouchedPointIndex = index+1;
		currentlyTouchedExtensionPointIdx = -1;
		updateExtensionPoints();
		updateExtentGeometry();
	}

	private void saveExtent() {
		// Stores the vertex ring as polygon WKT together with the map CRS at save time, so that
		// restore can tell whether reprojection is needed.
		String wkt = new GeometryFactory().createPolygon(movablePointsCoords).toText();
		AppProperties.getInstance().setDownloadPreviewWkt(wkt);
		AppProperties.getInstance().setDownloadPreviewEpsg(AppProperties.getInstance().getSelectedMapCrs());
	}

	private void restoreExtent() {
		try {
			// Three outcomes: a matching CRS restores directly, a transformable CRS is reprojected
			// first, and anything else (or unparsable WKT) shows the mismatch toast.
			if(hasSavedExtent()) {
				if(isSavedExtentMatchesCurrentEpsg()) {
					Geometry geometry = new WKTReader().read(AppProperties.getInstance().getDownloadPreviewWkt());
					restoreGeometry(geometry);
				} else {
					if(canWktBeTransformedToMapEpsg( AppProperties.getInstance().getDownloadPreviewWkt(),AppProperties.getInstance().getDownloadPreviewEpsg())) {
						restoreGeometry(transformGeometry(AppProperties.getInstance().getDownloadPreviewWkt(), AppProperties.getInstance().getDownloadPreviewEpsg()));
					} else {
						Toast.makeText(getMapView().getContext(), R.string.saved_extent_mismatch_map_epsg, Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(getMapView().getContext(), R.string.saved_extent_mismatch_map_epsg, Toast.LENGTH_LONG).show();
		}
	}

	private void restoreGeometry(Geometry geometry) {
		// The midpoints are rebuilt for the new vertex count before redrawing. A failed zoom only
		// prints the stack trace and leaves the restored shape in place.
		movablePointsCoords = Arrays.copyOf(geometry.getCoordinates(), geometry.getCoordinates().length);
		updateExtensionPoints();
		redrawExtensionPoints();
		updateExtentGeometry();
		getMapView().invalidateView();
		try {
			getMapComponent().zoomToExtent((JtsGeometryHelper.getMapExtent(geometry)));
		} catch (InvalidExtentException e) {
			e.printStackTrace();
		}
	}

	private boolean hasSavedExtent() {
		// A saved extent needs both non-empty WKT and an EPSG code other than -1.
		return!StringUtils.isNullOrEmpty(AppProperties.getInstance().getDownloadPreviewWkt())
				&& AppProperties.getInstance().getDownloadPreviewEpsg() != -1;
	}

	private boolean isSavedExtentMatchesCurrentEpsg() {
		Integer selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();
		return AppProperties.getInstance().getDownloadPreviewEpsg().equals(selectedMapCrs);
	}

	private boolean canWktBeTransformedToMapEpsg(String wkt, int srid) throws ParseException {
		int epsgMapCode = AppProperties.getInstance().getSelectedMapCrs();
		Geometry geometry = new WKTReader().read(wkt);
		geometry.setSRID(srid);
		// Returns true only when the saved geometry fits the map's reference system and, after
		// reprojection, its extent lies inside the full extent of the map SRS.
		if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(geometry, epsgMapCode)) {
			geometry = transformGeometry(wkt,srid);
			return MapExtent.contains(SpatialReferenceSystem.findBySRID(AppProperties.getInstance().getSelectedMapCrs())
					.getFullExtent(), JtsGeometryHelper.getMapExtent(geometry));
		}
		return false;
	}

	private Geometry transformGeometry(String wkt, int srid) throws ParseException {
		Geometry geometry = new WKTReader().read(wkt);
		SRSTransformation srsTransformation = new SRSTransformation(srid, AppProperties.getInstance().getSelectedMapCrs());
		// The cast requires the saved WKT to be a polygon, which is what saveExtent writes.
		return srsTransformation.getTransformation().transform((Polygon) geometry);
	}

	@Override
	protected void recycleTool() {
		// Saving runs before super.recycleTool, so the vertices are still in place when they are
		// written.
		saveExtent();
		super.recycleTool();
		if (viewDelegate != null) {
			viewDelegate.recycle();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();

		// handling one finger touch down
		if (1 == event.getPointerCount() && MotionEvent.ACTION_DOWN == event.getAction()) {
			currentlyTouchedExtensionPointIdx = -1;
			// The base tool gets the touch first, so grabbing a vertex takes priority over a
			// nearby midpoint handle.
			if(super.onTouch(view, event)) {
				return true;
			}
			// we check if the event location is near any extension point
			PointF screenPoint = new PointF(event.getX(), event.getY());

			currentlyTouchedExtensionPointIdx = -1;
			for (int i = 0; i < extensionPointsCoords.length; i++) {

				// Distance is measured in screen coordinates against touchingPointThreshold, and
				// the first handle within range is selected.
				float distance = distance(mapViewSettings.screenCoordsFromMapCoords(extensionPointsCoords[i].x, extensionPointsCoords[i].y), screenPoint);
				if (distance < touchingPointThreshold) {
					// we select the extension point
					currentlyTouchedExtensionPointIdx = i;
					viewDelegate.setSelectedPoint(i);
					// consume touch event
					return true;
				}
			}
		} else {
			// The first move after grabbing a handle turns it into a real vertex. Because that
			// clears the handle index and sets the touched vertex, the following moves take the
			// next branch.
			if (currentlyTouchedExtensionPointIdx != -1 && MotionEvent.ACTION_MOVE == event.getAction()) {

				// extension point translated to non extension point, we add a non extension point to array and recalculate extension
				// points
				addMovablePointAtIndex(currentlyTouchedExtensionPointIdx);

				// consume touch event
				return true;
			} else if (currentlyTouchedPointIndex != -1 && MotionEvent.ACTION_MOVE == event.getAction()) {
				// this is movable point
				if (super.onTouch(view, event)) {
					// if super moved point, we redraw extension points
					redrawExtensionPoints();
					return true;
				} else {
					// if point is not in grab area we do nothing
					return false;
				}
			}
		}
		// Other events, such as multi-touch, or a move while nothing is held, fall through to the
		// base tool.
		return super.onTouch(view, event);
	}

}
