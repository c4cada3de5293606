/*
 * Contract for one check on survey coordinates in an operation mode; the implementations shown
 * return null when the check passes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public interface GeometryValidator {
    public ValidationError validate(OperationMode operationMode, List<Coordinate> coordinates, int destinationSrid,
            int currentSrid);
}
