/*
 * Shows the vertices of a free-shape extent as square markers on a single temporary point layer of
 * the map view, without drawing any polygon. The constructor builds a normal style and a larger,
 * fainter selection style, and registers the layer with the map view's temporal layer collection.
 * updatePoints writes the given vertices into layer rows by index, and setSelectedPoint highlights
 * one row. recycle detaches and recycles the layer only once, because of the isRecycled guard.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.PointSymbolizer;

public class FreeshapeExtentPickerViewDelegate implements Recyclable {
    private boolean isRecycled = false;

    private final GeometryFactory geometryFactory = new GeometryFactory();

    private final TemporalMapLayerCollection temporalLayers;
    private final MemoryMapLayer<Point, Object> extentPointsLayer;

    /**
     * The highlighted marker uses opacity 96, lower than extentPointOpacity.
     */
    private static final int selectedPointOpacity = 96;
    private static final float extentPointSizeDip = 12;

    private static final String extentPointColor = "#4040FF";
    private static final int extentPointOpacity = 192;

    public FreeshapeExtentPickerViewDelegate(MapViewBase mapView) {
        temporalLayers = mapView.getTemporalLayers();

        Resources resources = mapView.getContext().getResources();
        float extentPointSize = convertDipToPixSize(resources.getDisplayMetrics(), extentPointSizeDip);

        PointSymbolizer pointSymbolizer = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        pointSymbolizer.setPointStyle(PointSymbolizer.Marks.SQUARE);
        pointSymbolizer.setPointSize(extentPointSize, null);
        pointSymbolizer.setPointColor(extentPointColor);
        pointSymbolizer.setPointOpacity(extentPointOpacity);

        extentPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, pointSymbolizer);

        PointSymbolizer selectedPointSymbolizer = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
        selectedPointSymbolizer.setPointStyle(PointSymbolizer.Marks.SQUARE);
        // The selected marker is 1.25 times the normal size, e.g. 18 px becomes 22.5 px.
        selectedPointSymbolizer.setPointSize(extentPointSize * 1.25f, null);
        selectedPointSymbolizer.setPointColor(extentPointColor);
        selectedPointSymbolizer.setPointOpacity(selectedPointOpacity);

        extentPointsLayer.addSelectionStyle(selectedPointSymbolizer);
    }

    /**
     * Selects only the row matching currentNodeIndex; an out-of-range index such as -1 deselects
     * every marker.
     */
    public void setSelectedPoint(int currentNodeIndex) {
        for (int i=0; i<extentPointsLayer.getRowsCount(); i++) {
            extentPointsLayer.setRowSelected(i, i == currentNodeIndex);
        }
    }

    /**
     * Every coordinate in the array gets a marker, including a repeated closing coordinate if the
     * caller passes one. Rows that already exist are overwritten by index, and new ones are
     * appended.
     */
    public void updatePoints(Coordinate[] vertices) {
        int geometryCount = extentPointsLayer.getRowsCount();
        int i=0;
        for (Coordinate vertex : vertices) {
            Point p = this.geometryFactory.createPoint(vertex);
            if (i >= geometryCount) {
                extentPointsLayer.addGeometry(p);
            } else {
                // Reused rows are deselected so that a highlight from the previous vertex set does
                // not stay on a different vertex.
                extentPointsLayer.setRowSelected(i, false);
                extentPointsLayer.setGeometry(i, p);
            }
            i += 1;
        }
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    @Override
    public void recycle() {
        // The guard makes repeated recycle calls do nothing after the first.
        if (!isRecycled) {
            temporalLayers.removeLayer(extentPointsLayer);
            extentPointsLayer.recycle();
            isRecycled = true;
        }
    }

    private float convertDipToPixSize(DisplayMetrics displayMetrics, float valueDip) {
        // Dip times display density, e.g. 12 dip at density 1.5 gives 18 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDip, displayMetrics);
    }
}
