/*
 * Operations a survey tool can call on whatever implements this interface: refreshing the map
 * buttons and the map, restoring the previous tool, haptic notification, choosing the magnifier's
 * preview source, and editing the surveyed geometry. Geometry edits cover rotating, moving and
 * expanding it, reading its extent, and changing or adding points. Rotating, moving and reading
 * the extent may throw InvalidExtentException.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public interface SurveyComm {
    void reloadMapButtons();
    void restorePreviousSurveyTool();
    void hapticNotify(HapticFeedback.NotificationEvents notificationEvent);
    void invalidateMap();
    void setPreviewSourceOfMagnifier(final MapViewMagnifier.PreviewSource previewSource);
    void rotateGeometry(double degree) throws InvalidExtentException;
    Polygon moveGeometry(final double meter, final double dir) throws InvalidExtentException;
    Polygon expandGeometry(final GeometryShape shape, final double meters, final Polygon geometryExtent);
    Polygon getGeometryExtent() throws InvalidExtentException;
    void modPoint(final Integer pointIndex, final SurveyCoordinateWithMeta coord);
    void addNewPoint(final SurveyCoordinateWithMeta coord);
}
