/*
 * Uses JTS topology validation to report a self-crossing outline together with the crossing point,
 * kept apart from any other invalid-geometry case.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class SelfIntersectValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode operationMode, List<Coordinate> coordinates, int destinationSrid,
            int currentSrid) {
        Geometry geometry = SurveyGeometryHelper.prepareGeometry(operationMode, coordinates, false, destinationSrid);
        // IsValidOp reports only one error, so a geometry with several problems gets the message
        // for whichever one JTS finds first.
        IsValidOp isValidOp = new IsValidOp(geometry);
        if (!isValidOp.isValid()) {
            TopologyValidationError error = isValidOp.getValidationError();
            // Both kinds count: a plain self-intersection and one inside a single ring, as when a
            // polygon outline folds over itself.
            if (error.getErrorType() == TopologyValidationError.SELF_INTERSECTION
                    || error.getErrorType() == TopologyValidationError.RING_SELF_INTERSECTION) {
                return new ValidationError(R.string.measurement_invalid_geometry_self_intersect,
                        error.getCoordinate());
            }
            // Other topology errors, such as too few distinct points, get a generic message with
            // no location.
            return new ValidationError(R.string.measurement_invalid_geometry_other, null);
        }
        return null;
    }

}
