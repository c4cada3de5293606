/*
 * Rejects a geometry that does not fit the project's reference system, reporting an
 * out-of-map-extent message without a coordinate.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class ReferenceSystemValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode operationMode, List<Coordinate> coordinates, int destinationSrid,
            int currentSrid) {
        // Built as a single, not multi, geometry tagged with the destination SRID; a mode other
        // than point, line or polygon makes this throw IllegalArgumentException.
        Geometry geometry = SurveyGeometryHelper.prepareGeometry(operationMode, coordinates, false, destinationSrid);
        if (ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(geometry)) {
            return null;
        }
        return new ValidationError(R.string.layermeasurementtool_geometry_out_of_map_extent, null);

    }

}
