/*
 * Holds a line vertex with planar x and y and a measure m, which is read from the fourth value of
 * a ZM WKT point while Z is dropped.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;

public class MCoordinate {
    public final Double x;
    public final Double y;
    public final Double m;


    public MCoordinate(Double x, Double y, Double m) {
        this.x = x;
        this.y = y;
        this.m = m;
    }

    /**
     * Drops m so the vertex can be used in JTS distance and segment calculations.
     */
    public Coordinate toXYCoordinate() {
        return new Coordinate(x, y);
    }
}
