/*
 * Draws an editable extent polygon and its vertex markers on two temporary in-memory map layers,
 * and answers area, validity, containment and WKT questions about that polygon. The constructor
 * builds normal and selection styles and registers a polygon layer and a point layer with the map
 * view's temporal layer collection. setGeometry then replaces the stored polygon and writes it and
 * its vertices into the layer rows in place, reusing existing rows by index. The selection methods
 * only toggle each row's selected state, so the layer draws that row with its selection style. The
 * query methods return 0, false or null until setGeometry has been called, and recycle detaches
 * and recycles both layers.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTWriter;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class ExtentPickerViewDelegate implements Recyclable {
    private final GeometryFactory geometryFactory = new GeometryFactory();

    private final TemporalMapLayerCollection temporalLayers;
    private final MemoryMapLayer<Point, Object> extentPointsLayer;
    private final MemoryMapLayer<Polygon, Object> extentGeometryLayer;

    /**
     * Opacity of the highlighted vertex marker, lower than the 192 used for ordinary markers, so
     * the selected vertex looks fainter as well as larger.
     */
    private static final int selectedPointOpacity = 96;
    private static final float extentPointSizeDip = 12;

    /**
     * Fill opacity used while the polygon row is selected, against 128 for the normal fill.
     */
    private static final int selectedGeometryFillOpacity = 50;
    private static final String extentPointColor = "#FF4040";
    private static final String extentGeometryFillColor = "#80FFFF40";
    private static final float extentStrokeWidthDip = 3;

    /**
     * Null until the first setGeometry call; every query method checks for null before using it.
     */
    private Polygon polygon;

    public ExtentPickerViewDelegate(MapViewBase mapView) {
        temporalLayers = mapView.getTemporalLayers();

        PolygonSymbolizer extentSymbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill extentFill = new Fill();
        extentFill.setFillColor(extentGeometryFillColor);
        extentFill.setFillOpacity(128);
        extentSymbolizer.setFill(extentFill);

        Resources resources = mapView.getContext().getResources();
        float extentPointSize = convertDipToPixSize(resources.getDisplayMetrics(), extentPointSizeDip);
        
        Stroke extentStroke = new Stroke();
        // Each dash and gap length is converted from dip to pixels so the pattern keeps its look
        // across screen densities, e.g. {8, 2} becomes {16, 4} at density 2.0.
        extentStroke.setStrokeDashArray(convertDipToPixSize(resources.getDisplayMetrics(), 
                new float[] {8, 2} ));
        extentStroke.setStrokeColor(extentPointColor);
        extentStroke.setStrokeWidth(convertDipToPixSize(resources.getDisplayMetrics(), extentStrokeWidthDip));
        extentStroke.setStrokeOpacity(192);
        
        extentSymbolizer.setStroke(extentStroke);

        PointSymbolizer pointSymbolizer = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        pointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        pointSymbolizer.setPointSize(extentPointSize, null);
        pointSymbolizer.setPointColor(extentPointColor);
        pointSymbolizer.setPointOpacity(192);

        extentGeometryLayer = temporalLayers.addMemoryLayer(GeometryType.POLYGON, extentSymbolizer);
        extentPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, pointSymbolizer);

        PointSymbolizer selectedPointSymbolizer = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        selectedPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        // The selected marker is a quarter larger: 12 dip is 24 px at density 2.0, so the selected
        // marker is 30 px.
        selectedPointSymbolizer.setPointSize(extentPointSize * 1.25f, null);
        selectedPointSymbolizer.setPointColor(extentPointColor);
        selectedPointSymbolizer.setPointOpacity(selectedPointOpacity);

        extentPointsLayer.addSelectionStyle(selectedPointSymbolizer);

        PolygonSymbolizer selectedPolygonSymbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill selectedPolygonFill = new Fill();
        selectedPolygonFill.setFillColor(extentGeometryFillColor);
        selectedPolygonFill.setFillOpacity(selectedGeometryFillOpacity);
        selectedPolygonSymbolizer.setFill(selectedPolygonFill);
        // The selected style shares the same Stroke object as the normal style, so any change to
        // extentStroke affects both.
        selectedPolygonSymbolizer.setStroke(extentStroke);

        extentGeometryLayer.addSelectionStyle(selectedPolygonSymbolizer);
    }

    /**
     * The polygon's coordinates are measured in the CRS currently selected in AppProperties, the
     * same CRS that getExtentGeometryWKT treats as the source. With no polygon set, the area is 0.
     */
    public double getExtentGeometryArea() {
        if (this.polygon != null) {
            return MeasureHelper.measurePolygonArea(
                    polygon,
                    AppProperties.getInstance().getSelectedMapCrs());
        } else {
            return 0d;
        }
    }

    public boolean isExtentGeometryValid() {
        if (this.polygon == null)
            return false;
        // JTS validity fails for shapes such as a self-intersecting ring.
        return this.polygon.isValid();
    }
    
    public boolean pointInGeometry(MapPoint point) {
        if (this.polygon == null)
            return false;
        // The point must use the same CRS as the stored polygon. JTS contains returns false for a
        // point lying exactly on the boundary.
        return this.polygon.contains(
                geometryFactory.createPoint(new Coordinate(point.x, point.y)));
    }

    /**
     * Writes the polygon as WKT in the requested EPSG code. It reprojects from the selected map
     * CRS only when the two codes differ, and otherwise writes the stored polygon as it is.
     * Returns null before any geometry is set.
     */
    public String getExtentGeometryWKT(int epsg) {
        if (this.polygon != null) {
            WKTWriter wktWriter = new WKTWriter();
            Polygon geometry = this.polygon;
            int mapEPSG = AppProperties.getInstance().getSelectedMapCrs();
            if (mapEPSG != epsg) {
                SRSTransformation transformation = new SRSTransformation(mapEPSG, epsg);
                // The cast relies on the transformation returning a Polygon for a Polygon input.
                geometry = (Polygon)transformation.getTransformation().transform(this.polygon);
            }
            return wktWriter.write(geometry);
        }
        return null;
    }

    public void setGeometry(Coordinate[] vertices) {
        // JTS requires the ring to be closed, meaning the first coordinate equals the last, and
        // rejects an open ring with an IllegalArgumentException.
        LinearRing vertexLinearRing = this.geometryFactory.createLinearRing(vertices);
        polygon = new Polygon(vertexLinearRing, null, this.geometryFactory);

        // Only row 0 of the polygon layer is used, so a new geometry replaces the shown one
        // instead of adding a second polygon.
        if (extentGeometryLayer.getRowsCount() > 0) {
            extentGeometryLayer.setGeometry(0, polygon);
        } else {
            extentGeometryLayer.addGeometry(polygon);
        }

        int geometryCount = extentPointsLayer.getRowsCount();
        // the ring's closing point repeats the first one, so it gets no marker
        for (int i=0; i < polygon.getNumPoints()-1; i++) {
            Point p = this.geometryFactory.createPoint(vertices[i]);
            if (i >= geometryCount) {
                extentPointsLayer.addGeometry(p);
            } else {
                extentPointsLayer.setGeometry(i, p);
            }
        }
    }

    /**
     * Switches the polygon row to its selection style, which uses the lighter fill. It does
     * nothing before the first setGeometry, because the layer has no row yet.
     */
    public void setMovingGeometry(boolean flag) {
        if (extentGeometryLayer.getRowsCount()>0) {
            extentGeometryLayer.setRowSelected(0, flag);
        }
    }

    /**
     * Selects only the row whose index equals currentNodeIndex and deselects all others. An index
     * outside the rows, such as -1, leaves every marker deselected.
     */
    public void setSelectedPoint(int currentNodeIndex) {
        for (int i=0; i<extentPointsLayer.getRowsCount(); i++) {
            extentPointsLayer.setRowSelected(i, i == currentNodeIndex);
        }
    }

    /**
     * Affects vertex markers only, so the polygon row keeps whatever setMovingGeometry last set.
     */
    public void clearSelection() {
        for (int i=0; i<extentPointsLayer.getRowsCount(); i++) {
            extentPointsLayer.setRowSelected(i, false);
        }
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    private boolean recycled = false;

    @Override
    public void recycle() {
        recycled = true;
        // Both layers are taken out of the collection before each is recycled.
        temporalLayers.removeLayer(extentGeometryLayer);
        temporalLayers.removeLayer(extentPointsLayer);

        extentGeometryLayer.recycle();
        extentPointsLayer.recycle();
    }

    private float convertDipToPixSize(DisplayMetrics displayMetrics, float valueDip) {
        // For dip units this multiplies by the display density, e.g. 3 dip at density 1.5 gives
        // 4.5 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDip, displayMetrics);
    }

    /**
     * Converts each entry in order into a new array of the same length, leaving the input array
     * unchanged.
     */
    private float[] convertDipToPixSize(DisplayMetrics displayMetrics, float[] valuesDip) {
        float[] arraPix = new float[valuesDip.length];

        int i=0;
        for (float dipValue : valuesDip) {
            arraPix[i++] = convertDipToPixSize(displayMetrics, dipValue);
        }
        return arraPix;
    }
}
