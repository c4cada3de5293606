/*
 * Holds a kilometrage result: the point snapped onto the nearest segment, its floored interpolated
 * M value, and that value plus the section's kmGlobal offset.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;

public class KilometrageInCoordinate {
    public final Coordinate coordinate;
    public final int kilometrage;
    public final int kilometrageSum;

    public KilometrageInCoordinate(Coordinate coordinate, int kilometrage, int kilometrageSum) {
        this.coordinate = coordinate;
        this.kilometrage = kilometrage;
        this.kilometrageSum = kilometrageSum;
    }
}
