/*
 * Lets code read a road's geometry string, then store a kilometrage value and the coordinate where
 * it lies back on the same object.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import com.vividsolutions.jts.geom.Coordinate;

public interface RoadKilometrage {
    String getGeometry();

    void setKilometraz(float kilometraz);

    void setWspolrzedneKilometrazu(Coordinate wspolrzedneKilometrazu);
}
