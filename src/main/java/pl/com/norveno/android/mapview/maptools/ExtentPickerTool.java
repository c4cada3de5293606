/*
 * Lets the user drag the corners of a four-cornered polygon over the map to pick an area, then
 * broadcasts that area as WKT with the WGS84 SRID. executeTool turns 40 dp into a pixel touch
 * threshold and creates the view delegate. initLayer then builds the corners from the current map
 * extent scaled by 0.5, moved to centerPoint when one is set, unless corners were restored from a
 * bundle. onTouch selects a corner on a single-pointer down, drags it on move and releases it on
 * up. Every change runs through updateExtentGeometry, which closes the ring and hands it to the
 * delegate, and a change of map CRS rebuilds the corners from the new extent.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.ExtentPickerViewDelegate;

public class ExtentPickerTool extends CustomMapToolBase implements View.OnTouchListener {

    private static final String GEOMETRY_PARAM = "geometry";
    public static final String CENTER_POINT_PARAM = "centerPoint";
    private static final String FIXED_SHAPE_PARAM = "fixedShape";
    private static final String PREVIOUS_MAP_CRS = "previousMapCrs";

    public static final String EXTENT_GEOMETRY_WKT_PARAM = "geometryWkt";
    public static final String GEOMETRY_SRID_PARAM = "geometrySrid";
    public static final String ACTION_FINISH_PREVIEW = "extentPicker:finishPreview";

    protected MapPoint centerPoint;
    /**
     * Pixel radius around each corner's screen position that counts as touching it; it stays 0
     * until executeTool computes it.
     */
    protected float touchingPointThreshold;
    /**
     * Index of the corner being dragged. Move and up events are ignored while this is
     * INVALID_POINT_IDX.
     */
    protected int currentlyTouchedPointIndex = INVALID_POINT_IDX;

    protected static final float TOUCHING_THRESHOLD_DP = 40;
    protected static final int INVALID_POINT_IDX = -1;
    protected static final int POLYGON_POINTS = 4;

    /**
     * Closed ring in map coordinates: POLYGON_POINTS corners followed by a closing entry that
     * refers to the same Coordinate object as index 0, so editing corner 0 also moves the closing
     * point.
     */
    protected Coordinate[] movablePointsCoords;
    protected ExtentPickerViewDelegate viewDelegate;
    protected boolean fixedRectangleShape;

    /**
     * CRS the corners were built in; onMapChange compares against it to decide whether they must
     * be rebuilt.
     */
    private int mapCrs;

    public ExtentPickerTool(boolean fixedRectangleShape) {
        this.fixedRectangleShape = fixedRectangleShape;
        this.mapCrs = AppProperties.getInstance().getSelectedMapCrs();
    }

    public ExtentPickerTool() {
        this(false);
    }

    public ExtentPickerTool(Bundle onSaveInstanceState) {
        super(onSaveInstanceState);
        // a restored bundle may hold the array as Parcelable[], so elements are cast one by one
        final Parcelable[] geometry = onSaveInstanceState.getParcelableArray(GEOMETRY_PARAM);
        if (geometry != null) {
            movablePointsCoords = new Coordinate[geometry.length];
            for (int i = 0; i < geometry.length; i++) {
                // Restored entries are fresh copies, including the closing one;
                // updateExtentGeometry later makes the last entry refer to index 0 again.
                movablePointsCoords[i] = new Coordinate(((MapPoint) geometry[i]).x, ((MapPoint) geometry[i]).y);
            }
        }
        if (onSaveInstanceState.containsKey(CENTER_POINT_PARAM)) {
            centerPoint = onSaveInstanceState.getParcelable(CENTER_POINT_PARAM);
        }
        fixedRectangleShape = onSaveInstanceState.getBoolean(FIXED_SHAPE_PARAM, false);
        // A bundle without this key yields 0, so the first onMapChange afterwards sees a different
        // CRS and refits the extent.
        mapCrs = onSaveInstanceState.getInt(PREVIOUS_MAP_CRS);
    }

    public ExtentPickerTool(MapPoint centerPoint, boolean fixedShape) {
        this(fixedShape);
        this.centerPoint = centerPoint;
    }


    public ExtentPickerTool(MapPoint centerPoint) {
        this(centerPoint, false);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // All entries are saved, including the closing one, so a restore gets back an array of the
        // same length.
        final MapPoint[] geometry = new MapPoint[movablePointsCoords.length];
        for (int i = 0; i < geometry.length; i++) {
            geometry[i] = new MapPoint(movablePointsCoords[i].x, movablePointsCoords[i].y);
        }
        out.putParcelableArray(GEOMETRY_PARAM, geometry);
        out.putBoolean(FIXED_SHAPE_PARAM, fixedRectangleShape);
        if (centerPoint != null) {
            out.putParcelable(CENTER_POINT_PARAM, centerPoint);
        }
        out.putInt(PREVIOUS_MAP_CRS, mapCrs);
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // Removes buttons this tool added earlier, so calling this again does not stack
        // duplicates. Then come accept, fit-to-screen, subclass buttons, and finally the base
        // class's stop button and scale-bar setting.
        clearToolbar();
        addImageButtonToMapToolbar(((MapViewBaseWithToolbar) getMapView()),
                null, R.drawable.ic_accept_light, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        extentSelected();
                    }
                }, null);

        addImageButtonToMapToolbar(((MapViewBaseWithToolbar) getMapView()),
                null, R.drawable.ic_fit_to_screen, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fitToScreen();
                    }
                }, null);

        addAdditionalButtons();
        return super.addMapToolbarItems(mapView);
    }

    /**
     * Hook for subclasses; buttons added here appear after accept and fit-to-screen and before
     * stop.
     */
    protected void addAdditionalButtons() {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void finishTool() {
        super.finishTool();
        // Runs after the base cleanup, which restores the magnifier and removes the toolbar items,
        // so listeners can end their preview.
        getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_FINISH_PREVIEW));
    }

    @Override
    protected void executeTool() {
        super.executeTool();
        // At a display density of 2.0, the 40 dp threshold becomes 80 px.
        touchingPointThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TOUCHING_THRESHOLD_DP, getMapView().getContext().getResources().getDisplayMetrics());
        viewDelegate = new ExtentPickerViewDelegate(getMapView());
        initLayer();
    }

    protected void initLayer() {
        // Null only when nothing was restored or when fitToScreen has discarded the corners;
        // otherwise the existing corners are kept and only redrawn.
        if (movablePointsCoords == null) {
            final MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
            final MapExtent mapExtent = mapViewSettings.getMapExtent().multiplyBy(0.5d);
            final MapExtent movableExtent = centerPoint != null ? mapExtent.moveTo(centerPoint) : mapExtent;
            movableCoordsFromExtent(movableExtent);
        }
        updateExtentGeometry();
    }

    protected void updateExtentGeometry() {
        // Keeps the ring closed after any corner edit or rebuild before the delegate draws it.
        movablePointsCoords[movablePointsCoords.length - 1] = movablePointsCoords[0];
        viewDelegate.setGeometry(movablePointsCoords);
    }

    protected void movableCoordsFromExtent(MapExtent extent) {
        // The closing slot, index 4, stays null until updateExtentGeometry fills it. The corner
        // order makes each neighbouring pair share either x or y, which the fixed-shape drag
        // depends on.
        movablePointsCoords = new Coordinate[POLYGON_POINTS + 1];
        movablePointsCoords[0] = new Coordinate(extent.getMinX(), extent.getMinY());
        movablePointsCoords[1] = new Coordinate(extent.getMaxX(), extent.getMinY());
        movablePointsCoords[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
        movablePointsCoords[3] = new Coordinate(extent.getMinX(), extent.getMaxY());
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        if (viewDelegate != null) {
            viewDelegate.recycle();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();

        // Only a single-finger down can select a corner. The loop skips the closing entry, and the
        // first corner within the threshold wins. Returning false leaves the event unconsumed when
        // no corner is near.
        if (1 == motionEvent.getPointerCount() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            PointF touchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            currentlyTouchedPointIndex = -1;
            for (int i = 0; i < movablePointsCoords.length - 1; i++) {
                if (this.distance(
                        mapViewSettings.screenCoordsFromMapCoords(
                                movablePointsCoords[i].x, movablePointsCoords[i].y),
                        touchPoint) < touchingPointThreshold) {
                    currentlyTouchedPointIndex = i;
                    viewDelegate.setSelectedPoint(i);
                    return true;
                }
            }
            return false;
        }

        if (currentlyTouchedPointIndex != INVALID_POINT_IDX
                && MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
            moveSelectedPointTo(mapViewSettings.mapCoordsFromScreenCoords(
                    motionEvent.getX(), motionEvent.getY()));
            return true;
        }

        // Releasing clears both the index and the delegate's highlight, so later moves are ignored
        // until a corner is touched again.
        if (currentlyTouchedPointIndex != INVALID_POINT_IDX
                && MotionEvent.ACTION_UP == motionEvent.getAction()) {
            currentlyTouchedPointIndex = INVALID_POINT_IDX;
            viewDelegate.clearSelection();
            return true;
        }

        return false;
    }

    /**
     * Euclidean distance in screen pixels between the touch and a corner's projected position.
     */
    protected static float distance(PointF first, PointF second) {
        return (float) Math.sqrt((second.x - first.x) * (second.x - first.x)
                + (second.y - first.y) * (second.y - first.y));
    }


    protected void fitToScreen() {
        // Discarding the corners makes initLayer rebuild them from the current map extent. The old
        // delegate is recycled before a new one replaces it.
        movablePointsCoords = null;
        if (viewDelegate != null) {
            viewDelegate.recycle();
        }
        viewDelegate = new ExtentPickerViewDelegate(getMapView());
        initLayer();
        invalidateMapView();
    }

    protected void extentSelected() {
        // Invalid geometry only shows a toast; the tool stays active so the user can adjust the
        // corners.
        if (viewDelegate.isExtentGeometryValid()) {
            final String extentGeometryWKT = viewDelegate.getExtentGeometryWKT(SpatialReferenceSystem.WGS84.srid);

            Intent broadcast = new Intent("mapView:extentPicked");
            broadcast.putExtra(EXTENT_GEOMETRY_WKT_PARAM, extentGeometryWKT);
            broadcast.putExtra(GEOMETRY_SRID_PARAM, SpatialReferenceSystem.WGS84.srid);
            getMapComponent().getLocalBroadcastManager().sendBroadcast(broadcast);
        } else {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    private static final double MAX_EXTENT_AREA = 20000000000d;

    protected void moveSelectedPointTo(MapPoint mapPoint) {

        if (fixedRectangleShape) {
            // oppositeCornerIdx is the last real corner, 3, and neighbours wrap around it.
            // Dragging corner 2 (maxX, maxY): its neighbours are 1 and 3, and corner 1 shares its
            // x, so corner 1 takes the new x and corner 3 takes the new y, which keeps the shape
            // axis-aligned.
            int oppositeCornerIdx = movablePointsCoords.length - 2;
            int adjacentCornerIdxInit = currentlyTouchedPointIndex == 0 ? oppositeCornerIdx : currentlyTouchedPointIndex - 1;
            int adjacentCornerIdxNext = currentlyTouchedPointIndex == oppositeCornerIdx ? 0 : currentlyTouchedPointIndex + 1;
            int adjacentCornerIdxX = movablePointsCoords[currentlyTouchedPointIndex].x == movablePointsCoords[adjacentCornerIdxInit].x
                    ? adjacentCornerIdxInit : adjacentCornerIdxNext;
            int adjacentCornerIdxY = adjacentCornerIdxX == adjacentCornerIdxInit ? adjacentCornerIdxNext : adjacentCornerIdxInit;

            movablePointsCoords[adjacentCornerIdxX].x = mapPoint.x;
            movablePointsCoords[adjacentCornerIdxY].y = mapPoint.y;
        }

        movablePointsCoords[currentlyTouchedPointIndex].x = mapPoint.x;
        movablePointsCoords[currentlyTouchedPointIndex].y = mapPoint.y;
        updateExtentGeometry();
        getMapView().invalidateView();
    }

    @Override
    protected void onMapChange(int mapCrs) {
        // Only a real CRS change resets the corners, since their coordinates belong to the old
        // CRS; otherwise they are kept.
        if (mapCrs != this.mapCrs) {
            this.mapCrs = mapCrs;
            fitToScreen();
        }
        super.onMapChange(mapCrs);
    }
}
