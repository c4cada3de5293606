/*
 * Result of a failed check: a message resource id and, when known, a coordinate near the problem,
 * which may be null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

public class ValidationError {
    public final Integer errorMessageResource;
    public final Coordinate nearErrorCoordinate;
    
    public ValidationError(Integer errorMessageResource, Coordinate errorCoordinate){
        this.errorMessageResource=errorMessageResource;
        this.nearErrorCoordinate=errorCoordinate;
    }
}
