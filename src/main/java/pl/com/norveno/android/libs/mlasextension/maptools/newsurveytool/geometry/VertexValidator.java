/*
 * Checks only the number of vertices against the operation mode's inclusive minimum and maximum.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class VertexValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode operationMode, List<Coordinate> coordinates, int destinationSrid,
            int currentSrid) {
        int pointsCount = coordinates.size();
        // Bounds are inclusive: with a range of 3 to 5 points, 2 or 6 fail and 3 to 5 pass. No
        // coordinate is attached to the error.
        if (operationMode.minPoints > pointsCount || operationMode.maxPoints < pointsCount) {
            return new ValidationError(R.string.gps_measurment_incorrect_survey, null);
        }
        return null;
    }

}
