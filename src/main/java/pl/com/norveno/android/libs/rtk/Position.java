/*
 * Immutable value pair: both coordinates are final and fixed by the constructor.
 */
package pl.com.norveno.android.libs.rtk;

/**
 * A pair of coordinates in degrees as the RTK and USB readers report it.
 */
public class Position {
    public final double x;
    public final double y;

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
