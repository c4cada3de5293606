/*
 * Implements a map tool for placing a start point, a finish point and an optional middle point by
 * touch. It then finds a route through them with PathFinder on a background task, draws the route
 * and the road segments that have limitations on two temporary memory layers, and fills an info
 * panel with lengths and limitations. The `pointers` list is shared by the touch handlers, toolbar
 * buttons, drawing code, search and share dialog, and `currentPointer` selects which entry a touch
 * moves. addMapToolbarItems must run before onTouch, drawOnMapView or showScreenPositionInfo,
 * which use the buttons without null checks. executeTool must run before any search, because it
 * creates `pathFinder` and the info panel.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.fragments.ObjectsShareDialogFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.db.GraphDb;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.infopanels.models.PathFinderModel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class PathFinderTool extends CustomMapToolBase implements View.OnTouchListener {

    public final static String CENTER_POINT_PARAM = "centerPoint";
    public final static String SINGLE_SHOW_MODE_PARAM = "singleShowMode";
    /**
     * Bundle key under which onSaveInstanceState stores `pointers` and from which the Bundle
     * constructor reads them back.
     */
    private final static String POINTERS_KEY = "pointers_key";

    /**
     * Most recently constructed tool, assigned by both constructors and handed out by
     * getCurrentInstanse.
     */
    private static PathFinderTool instanse;

    private final boolean singleShowMode = false;
    private PathFinder pathFinder;
    private PathFinderModel pathFinderPanel;
    /**
     * Points in map coordinates. Index 0 is the start and the last index is the finish; with three
     * entries, index 1 is the middle point. A default JTS Coordinate (0,0) serves as an unplaced
     * placeholder in executeTool and selectOneButton.
     */
    private List<Coordinate> pointers = new ArrayList<>();
    /**
     * Index into `pointers` that updateCross overwrites. The point buttons and
     * showScreenPositionInfo set it before a touch or GPS position is applied.
     */
    private int currentPointer = 0;
    /**
     * Route from the latest successful search; it is assigned on the background thread in
     * doInBackground.
     */
    private LineString path = null;

    /**
     * Layer holding the found route; it is replaced by a new layer on every search and removed in
     * stopCustomTool.
     */
    private MemoryMapLayer<Geometry, Object> navigationMemoryLayer = null;
    /**
     * Layer holding the roads with limitations from the latest search; it has the same lifecycle
     * as navigationMemoryLayer.
     */
    private MemoryMapLayer<Geometry, Object> limitationsMemoryLayer = null;

    /**
     * Share button. It is disabled when created and enabled only after a search reports a found
     * path.
     */
    private ImageButton gotoButton = null;
    private ImageButton sourcePointButton = null;
    private ImageButton middlePointButton = null;
    private ImageButton destinationPointButton = null;

    /**
     * Returns the tool set by the last constructor call, or null before any tool has been built.
     */
    public static PathFinderTool getCurrentInstanse() {
        return instanse;
    }

    public PathFinderTool() {
        instanse = this;
    }

    /**
     * Replaces the default empty list with the list that onSaveInstanceState stored under
     * POINTERS_KEY.
     */
    public PathFinderTool(Bundle bundle) {
        pointers = (List<Coordinate>) bundle.getSerializable(POINTERS_KEY);
        instanse = this;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The cast relies on the list being a serializable implementation such as the ArrayList
        // created in the field initializer.
        bundle.putSerializable(POINTERS_KEY, (Serializable)pointers);
    }

    /**
     * Places the finish point at the given screen position. If GPS localization is on, it also
     * sets the start from the last GPS fix and starts a search. Otherwise it selects the start
     * button so the next touch places the start. It expects `pointers` to already hold at least
     * two entries, as executeTool ensures.
     */
    public void showScreenPositionInfo(float screenX, float screenY) {
        if (isGsiecEmpty()) {
            showShortToast(getContext().getString(R.string.pathfinder_no_data));
            this.stopCustomTool();
            return;
        }

        // Targets the last entry, which is the finish: index 1 in a two-point list.
        currentPointer = pointers.size() - 1;
        updateCross(screenX, screenY);

        if (getMapComponent().getGpsComponent().isLocalizationEnabled()) {
            // The GPS fix is WGS84 longitude/latitude. It is transformed to SRID 2180, the
            // coordinates that screenCoordsFromMapCoords receives here.
            SRSTransformation transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, 2180);
            GpsPacketData gpsData = getMapComponent().getGpsComponent().getLastGpsPacket();

            // JTS Coordinate takes x first, so longitude goes in x and latitude in y.
            Coordinate gpsCoords = new Coordinate(gpsData.longitude, gpsData.latitude);
            Coordinate screenCoords = transformation.getTransformation().transform(gpsCoords);
            // The map position is turned into screen coordinates only because updateCross expects
            // screen input and converts it back to map coordinates.
            PointF point = getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(screenCoords.x, screenCoords.y);

            currentPointer = 0;
            updateCross(point.x, point.y);
            // Both ends are known at this point, so the route is searched immediately.
            this.findPathAsync();
        } else {
            currentPointer = 0;
            // With the start button selected, onTouch accepts touches and updateCross writes them
            // to index 0.
            sourcePointButton.setSelected(true);
        }
    }

    /**
     * Activates the tool only when the graph data is non-empty. It creates a new PathFinder,
     * rebuilds the graph model, makes sure start and finish slots exist, searches right away when
     * both restored points look placed, and adds the route info panel.
     */
    @Override
    protected void executeTool() {
        if (isGsiecEmpty()) {
            showShortToast(getContext().getString(R.string.pathfinder_no_data));
            this.stopCustomTool();
            return;
        }

        super.executeTool();
        this.pathFinder = new PathFinder();
        DijkstraAlgorithmHelper.rebuildGraphModel(getContext());

        // On a fresh start, two placeholder coordinates at (0,0) are seeded for start and finish.
        // A list restored from a bundle keeps its saved points.
        if (pointers.isEmpty()) {
            pointers.add(new Coordinate());
            pointers.add(new Coordinate());
        }

        // A point with either ordinate equal to zero counts as unplaced. For example, a start at
        // (0, 5) blocks this automatic search. Only indices 0 and 1 are tested.
        if (pointers.size() >= 2
                && pointers.get(0).x != 0 && pointers.get(0).y != 0
                && pointers.get(1).x != 0 && pointers.get(1).y != 0) {
            this.findPathAsync();
        }

        pathFinderPanel = new PathFinderModel(getContext().getString(R.string.route), getContext().getString(R.string.route));
        getMapView().getInfoPanelManager().addInfoPanel(pathFinderPanel);
    }

    /**
     * Queries the graph table through GraphDb on every call; true when getAllGSiec returns no
     * rows.
     */
    private boolean isGsiecEmpty() {
        return new GraphDb(AMLDatabase.getInstance()).getAllGSiec().isEmpty();
    }

    /**
     * Removes both route layers and the info panel and clears `pointers`, so the next executeTool
     * seeds new placeholders.
     */
    @Override
    protected void stopCustomTool() {
        removeNavigationMemoryLayer(navigationMemoryLayer);
        removeNavigationMemoryLayer(limitationsMemoryLayer);
        pointers.clear();
        invalidateMapView();
        // The panel may still be null when the tool stops from the empty-data branch, before
        // executeTool has created it.
        if (pathFinderPanel != null) {
            getMapView().getInfoPanelManager().removePanel(pathFinderPanel);
            pathFinderPanel = null;
        }
        super.stopCustomTool();
    }

    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint paint) {
        // Markers are drawn on every map redraw, and the magnifier source is chosen again each
        // time.
        this.drawIconsForPointers(canvas);
        chooseMagnifierMapPreviewSource();
    }

    /**
     * Draws a marker for every entry in `pointers`. With two entries they are start and finish;
     * with three, index 1 gets the middle icon.
     */
    private void drawIconsForPointers(Canvas canvas) {
        int pointQuantity = pointers.size();
        Paint symbolPaint = new Paint();

        for (int i = 0; i < pointQuantity; i++) {
            Coordinate point = pointers.get(i);
            PointF screen = getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(point.x, point.y);
            Bitmap bitmap;

            if(pointers.size() <= 2) {
                if (i == 0) {
                    bitmap = getBitmap(R.drawable.ic_pathfinder_start_point);
                } else {
                    bitmap = getBitmap(R.drawable.ic_pathfinder_finish_point);
                }
            } else {
                if (i == 0) {
                    bitmap = getBitmap(R.drawable.ic_pathfinder_start_point);
                } else if (i == 1) {
                    bitmap = getBitmap(R.drawable.ic_pathfinder_middle_point);
                } else {
                    bitmap = getBitmap(R.drawable.ic_pathfinder_finish_point);
                }
            }
            // Anchors each icon at its bottom centre. For example, a 48x64 icon at screen
            // (100,200) is drawn with left 100-24=76 and top 200-64=136.
            float left = screen.x - (bitmap.getWidth() >> 1);
            float top = screen.y - bitmap.getHeight();
            canvas.drawBitmap(bitmap, left, top, symbolPaint);
        }
    }

    /**
     * Rasterizes the drawable at its intrinsic size into a new ARGB_8888 bitmap. No result is
     * kept, so every marker on every redraw creates a new bitmap.
     */
    private Bitmap getBitmap(int resourceId) {
        Drawable drawable = getContext().getResources().getDrawable(resourceId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * While a point button is selected, the magnifier previews the touch point being placed;
     * otherwise it previews the map centre. The cast assumes the map view is a MapView.
     */
    private void chooseMagnifierMapPreviewSource() {
        MapViewBase mapView = getMapView();
        if (sourcePointButton.isSelected() || middlePointButton.isSelected() || destinationPointButton.isSelected()) {
            ((MapView)mapView).getMagnifier().setPreviewSource(
                    MapViewMagnifier.PreviewSource.TOUCH_POINT);
        } else {
            ((MapView)mapView).getMagnifier().setPreviewSource(
                    MapViewMagnifier.PreviewSource.MAP_CENTER);
        }
        showMapMagnifier();
    }

    @Override
    public boolean isNavigationToolAllowed(MapToolType nextTool) {
        if (nextTool != MapToolType.PAN) {
            return true;
        }

        if (sourcePointButton.isSelected()) {
            return false;
        } else if (destinationPointButton.isSelected()) {
            return false;
        } else if (middlePointButton.isSelected()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        clearToolbar();

        MapViewBaseWithToolbar mapViewWithToolbar = (MapViewBaseWithToolbar)mapView;

        setupSourcePointButton(mapViewWithToolbar);
        setupMiddlePointButton(mapViewWithToolbar);
        setupDestinationPointButton(mapViewWithToolbar);
        setupGoToButton(mapViewWithToolbar);
        setupSettingsButton(mapViewWithToolbar);

        return super.addMapToolbarItems(mapView);
    }

    /**
     * Toggles the start button. When the button ends up selected, touches are routed to index 0.
     */
    private void setupSourcePointButton(MapViewBaseWithToolbar mapView) {
        sourcePointButton  = addImageButtonToMapToolbar(
                mapView, null, R.drawable.ic_pathfinder_start_point, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectOneButton(v);
                        if(sourcePointButton.isSelected()) {
                            currentPointer = 0;
                        }
                    }
                }, null);
    }

    /**
     * On click, inserts a placeholder middle point when the list has only start and finish,
     * turning [S, F] into [S, (0,0), F], then toggles the button. A long click removes an existing
     * middle point and searches again.
     */
    private void setupMiddlePointButton(MapViewBaseWithToolbar mapView) {
        middlePointButton  = addImageButtonToMapToolbar(
                mapView, null, R.drawable.ic_pathfinder_middle_point, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pointers.size() < 3) {
                            pointers.add(1, new Coordinate());
                        }

                        selectOneButton(v);

                        if(middlePointButton.isSelected()) {
                            currentPointer = 1;
                        }
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Acts only when a middle point exists. Returning true consumes the long
                        // click.
                        if (pointers.size() == 3) {
                            pointers.remove(1);
                            findPathAsync();
                        }
                        return true;
                    }
                });
    }

    /**
     * Toggles the finish button. The finish index is read when the button is clicked: 2 when a
     * middle point exists, otherwise 1.
     */
    private void setupDestinationPointButton(MapViewBaseWithToolbar mapView) {
        destinationPointButton = addImageButtonToMapToolbar(
                mapView, null, R.drawable.ic_pathfinder_finish_point, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectOneButton(v);
                        if(destinationPointButton.isSelected()) {
                            currentPointer = pointers.size() - 1;
                        }
                    }
                }, null);
    }

    private void setupGoToButton(MapViewBaseWithToolbar mapView) {
        // The share button opens the dialog for the current route. It starts disabled, so
        // openShareDialog runs only after findPathAsync has enabled it for a found path.
        gotoButton = addImageButtonToMapToolbar(
                mapView, null, R.drawable.ic_action_share, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openShareDialog();
                    }
                }, null);
        gotoButton.setEnabled(false);
    }

    /**
     * Wraps PathFinder's current path in a one-element MultiLineString, tags it with SRID 2180 and
     * transforms it to WGS84 for the share dialog.
     */
    private MultiLineString transformPathPL1992ToWGS84() {
        MultiLineString multiLine = new GeometryFactory().createMultiLineString(
                new LineString[]{pathFinder.getPath()});
        multiLine.setSRID(2180);
        SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.PL1992.srid, SpatialReferenceSystem.WGS84.srid);
        return srsTransformation.getTransformation().transform(multiLine);
    }

    /**
     * Passes the transformed route together with the start, optional middle and finish
     * coordinates. The coordinates are taken from `pointers` as they are, without transformation.
     * A middle point is passed only when three points exist.
     */
    private void openShareDialog() {
        MultiLineString geometry = transformPathPL1992ToWGS84();
        Coordinate start = pointers.get(0);
        Coordinate intermediate = (pointers.size() > 2) ? pointers.get(1) : null;
        Coordinate end = pointers.get(pointers.size() -1);
        ObjectsShareDialogFragment fragment = ObjectsShareDialogFragment.newInstance(geometry, true, start, intermediate, end);

        MapViewBase mapView = getMapView();
        FragmentTransaction fragmentTransaction = mapView.getFragmentManager().beginTransaction();

        // Adds the dialog as a fragment under the tag "dialog" instead of calling show on it.
        fragmentTransaction.add(fragment, "dialog");
        fragmentTransaction.commit();
    }

    private void setupSettingsButton(MapViewBaseWithToolbar mapView) {
        addImageButtonToMapToolbar(
                mapView, null, R.drawable.ic_settings_green, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPathFinderSettings();
                    }
                }, null);
    }

    /**
     * Opens the settings dialog with an empty fragment tag.
     */
    private void openPathFinderSettings() {
        PathFinderSettingsDialog newFragment = new PathFinderSettingsDialog();
        MapViewBase mapView = getMapView();
        newFragment.show(mapView.getFragmentManager(), "");
    }

    /**
     * Makes the three point buttons behave like a radio group that can also be empty. It deselects
     * every button except the target, then toggles the target. Tapping an already selected button
     * therefore leaves none selected, and onTouch then ignores touches. A null target deselects
     * all three, as happens after each search.
     */
    private void selectOneButton(View target) {
        if (target != destinationPointButton) {
            destinationPointButton.setSelected(false);
        }

        if (target != middlePointButton) {
            middlePointButton.setSelected(false);
        }

        if (target != sourcePointButton) {
            sourcePointButton.setSelected(false);
        }

        if (target != null) {
            target.setSelected(!target.isSelected());
        }

        // A middle point that was never placed is dropped once its button is no longer selected.
        if (!middlePointButton.isSelected() && pointers.size() == 3
                && pointers.get(1).x == 0 && pointers.get(1).y == 0) {
            pointers.remove(1);
        }
    }

    /**
     * Clears any geometries in the previous layer and returns a newly added temporal memory layer.
     * The new layer draws multilinestrings with a 10-pixel stroke at opacity 220 in the given
     * color.
     */
    private <T extends Geometry> MemoryMapLayer<Geometry, Object> setupNavigationMemoryLayer(
            MemoryMapLayer<Geometry, Object> layer, String color) {

        if(layer != null) {
            layer.clear();
        }

        Stroke stroke = new Stroke();
        stroke.setStrokeColor(color);
        stroke.setStrokeWidth(10.0F);
        stroke.setStrokeOpacity(220);

        LineSymbolizer symbolizer = new LineSymbolizer(null, 0.0F, Float.MAX_VALUE);
        symbolizer.setStroke(stroke);
        GeometryType geometryType = GeometryType.MULTILINESTRING;

        symbolizer.setStroke(stroke);
        return getMapView().getTemporalLayers().addMemoryLayer(geometryType, symbolizer);
    }

    /**
     * Ignores null, so stopCustomTool works even when no search has created the layers. Otherwise
     * it detaches the layer from the temporal layers before recycling and clearing it.
     */
    private void removeNavigationMemoryLayer(MemoryMapLayer<Geometry, Object> layer) {
        if (layer == null) {
            return;
        }
        getMapView().getTemporalLayers().removeLayer(layer);
        layer.recycle();
        layer.clear();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!(sourcePointButton.isSelected()
                || destinationPointButton.isSelected()
                || middlePointButton.isSelected())) {
            return false;
        }

        int pointerQuantity = motionEvent.getPointerCount();

        if (pointerQuantity == 1) {
            switch (motionEvent.getAction()) {
                // Finger down moves the current point without a redraw; moving redraws
                // continuously; lifting the finger starts a route search.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onOnePointerDown(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    onOnePointerMove(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    onOnePointerUp();
                    break;
            }
        }

        return false;
    }

    private void onOnePointerDown(float x, float y) {
        updateCross(x, y);
    }

    private void onOnePointerMove(float x, float y) {
        updateCross(x, y);
        invalidateMapView();
    }

    private void onOnePointerUp() {
        // Each finger lift starts a new search with the current points.
        this.findPathAsync();
    }

    /**
     * Runs PathFinder off the main thread. A local broadcast shows a progress dialog and the
     * screen orientation stays locked until onPostExecute.
     */
    private void findPathAsync() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                ScreenOrientationHelper.lockScreenOrientation((Activity)getMapView().getContext());

                Intent broadcast = new Intent("mapView:showProgressDialog");
                broadcast.putExtra("message",
                        getMapComponent().getAppContext().getString(R.string.path_finding));
                getMapComponent().getLocalBroadcastManager().sendBroadcast(broadcast);

                ScreenOrientationHelper.lockScreenOrientation((Activity)getMapView().getContext());
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Two separate layers are used so the route and the roads with limitations can be
                // drawn in different colors.
                navigationMemoryLayer = setupNavigationMemoryLayer(navigationMemoryLayer, "#4285F4");
                limitationsMemoryLayer = setupNavigationMemoryLayer(limitationsMemoryLayer, "#FF0000");
                // PathFinder.run returns null on success, an empty string for a failure that needs
                // no message, and otherwise a message to show.
                String msg = pathFinder.run(pointers, getContext());
                if (msg == null) {
                    path = pathFinder.getPath();
                    navigationMemoryLayer.addGeometry(path);
                    limitationsMemoryLayer.addAllGeometries(pathFinder.getRoadsWithLimitations());
                } else if (msg.isEmpty()) {
                    msg = null;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String errorMsg) {
                // Unlocks orientation and hides the progress dialog before updating the UI.
                ScreenOrientationHelper.unlockScreenOrientation((Activity)getMapView().getContext());
                MapComponent mapComponent = getMapComponent();
                if (mapComponent != null) {
                    Intent broadcast = new Intent("mapView:hideProgressDialog");
                    mapComponent.getLocalBroadcastManager().sendBroadcast(broadcast);
                }
                ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());

                if (errorMsg != null && !errorMsg.isEmpty()) {
                    showShortToast(errorMsg);
                }

                // The panel is always cleared first, so after a failed search it shows no stale
                // values.
                updateInfoPanel();
                invalidateMapView();
                // Deselects all point buttons after every search, so the next touch pans the map
                // again.
                selectOneButton(null);

                // The share button is only ever enabled here, never disabled, so it stays usable
                // once any search has succeeded.
                if (pathFinder.isPathFound()) {
                    gotoButton.setEnabled(true);
                }

                super.onPostExecute(errorMsg);
            }
        }.execute();
    }

    /**
     * Converts the screen position to map coordinates and stores it at currentPointer. It does
     * nothing without a map component. currentPointer must be a valid index, or List.set throws.
     */
    private void updateCross(float screenX, float screenY) {
        if (getMapComponent() == null) {
            return;
        }

        MapViewSettings svs = getMapComponent().getMapViewSettings();
        pointers.set(currentPointer, JtsGeometryHelper.createCoordinate(svs.mapCoordsFromScreenCoords(screenX, screenY)));
    }

    /**
     * Fills the panel when a path was found. Lengths are given in meters or kilometers by
     * UnitsConverter, and each per-type length appears only when it is above zero. Flags and
     * minimum limits add lines to the limitations text.
     */
    private void updateInfoPanel() {
        clearInfoPanel();

        if (getMapComponent() != null && pathFinder.isPathFound()) {
            double length = pathFinder.getDistance();
            String strLength = UnitsConverter.prepareAdjustedLengthString(
                    getMapView().getContext(), length, LengthUnits.METER, LengthUnits.KILOMETER);

            String strLengthP = UnitsConverter.prepareAdjustedLengthString(
                    getMapView().getContext(), pathFinder.getDrogiP(), LengthUnits.METER, LengthUnits.KILOMETER);
            String strLengthL = UnitsConverter.prepareAdjustedLengthString(
                    getMapView().getContext(), pathFinder.getDrogiL(), LengthUnits.METER, LengthUnits.KILOMETER);
            String strLengthW = UnitsConverter.prepareAdjustedLengthString(
                    getMapView().getContext(), pathFinder.getDrogiW(), LengthUnits.METER, LengthUnits.KILOMETER);

            pathFinderPanel.setDlugosc(String.format(getContext().getString(R.string.info_panel_distance), strLength));

            if(pathFinder.getDrogiP() > 0) {
                pathFinderPanel.setDlugoscDrogiP(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_roads_p), strLengthP));
            }
            if(pathFinder.getDrogiL() > 0) {
                pathFinderPanel.setDlugoscDrogiL(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_roads_l), strLengthL));
            }
            if(pathFinder.getDrogiW() > 0) {
                pathFinderPanel.setDlugoscDrogiW(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_roads_w), strLengthW));
            }

            StringBuilder sb = new StringBuilder();
            if(pathFinder.isBrakP()) {
                sb.append(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_no_entry));
                sb.append("\n");
            }
            if(pathFinder.isPnnach()) {
                sb.append(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_overnormative_slope));
                sb.append("\n");
            }
            // Double.MAX_VALUE is the sentinel for a limit that does not appear, so each of these
            // lines is added only when the search reported a value.
            if(pathFinder.getMinOgrNosn() != Double.MAX_VALUE) {
                sb.append(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_load_capacity),pathFinder.getMinOgrNosn()));
                sb.append("\n");
            }
            if(pathFinder.getMinOgrWys() != Double.MAX_VALUE) {
                sb.append(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_max_hight),pathFinder.getMinOgrWys()));
                sb.append("\n");
            }
            if(pathFinder.getMinOgrSzer() != Double.MAX_VALUE) {
                sb.append(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_max_width),pathFinder.getMinOgrSzer()));
                sb.append("\n");
            }
            if(pathFinder.getMinOgrNach() != Double.MAX_VALUE) {
                sb.append(String.format(pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_slope),pathFinder.getMinOgrNach()));
                sb.append("\n");
            }
            // The heading is put in front only when at least one limitation line exists. For
            // example, with only isBrakP true the text is the heading, the no-entry line and a
            // newline.
            if(!sb.toString().isEmpty()) {
                sb.insert(0,pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool.this.getContext().getString(R.string.info_panel_limitations));
            }
            pathFinderPanel.setOgraniczenia(sb.toString());

            getMapView().getInfoPanelManager().updateInfoPanel(pathFinderPanel);
        }
    }

    /**
     * Blanks all five panel fields and pushes the update at once.
     */
    private void clearInfoPanel() {
        pathFinderPanel.setDlugosc("");
        pathFinderPanel.setDlugoscDrogiP("");
        pathFinderPanel.setDlugoscDrogiL("");
        pathFinderPanel.setDlugoscDrogiW("");
        pathFinderPanel.setOgraniczenia("");
        getMapView().getInfoPanelManager().updateInfoPanel(pathFinderPanel);
    }

    /**
     * Rebuilds the graph model in the background behind a progress dialog, then searches again
     * with the current points.
     */
    public void onDialogPositiveClick() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
                Intent broadcast = new Intent("mapView:showProgressDialog");
                broadcast.putExtra("message",
                        getMapComponent().getAppContext().getString(R.string.loading));
                getMapComponent().getLocalBroadcastManager().sendBroadcast(broadcast);
                ScreenOrientationHelper.lockScreenOrientation((Activity)getMapView().getContext());
            }

            @Override
            protected Void doInBackground(Void... voids) {
                DijkstraAlgorithmHelper.rebuildGraphModel(getContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ScreenOrientationHelper.unlockScreenOrientation((Activity)getMapView().getContext());
                MapComponent mapComponent = getMapComponent();
                if (mapComponent != null) {
                    Intent broadcast = new Intent("mapView:hideProgressDialog");
                    mapComponent.getLocalBroadcastManager().sendBroadcast(broadcast);
                }
                ScreenOrientationHelper.unlockScreenOrientation((Activity)getMapView().getContext());
                // The search is started only after the rebuild has finished, so it runs on the new
                // graph model.
                findPathAsync();
            }
        }.execute();
    }

    /**
     * Uses the application context from the MapComponent singleton for strings, toasts and
     * PathFinder.run. It does not use the activity context.
     */
    private Context getContext() {
        return MapComponent.getInstance().getAppContext();
    }

    private void showShortToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
