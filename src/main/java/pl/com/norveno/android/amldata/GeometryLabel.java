/*
 * Immutable label holding its text, the coordinate it is anchored to and a rotation angle.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;

public class GeometryLabel {
    private final String text;
    private final Coordinate anchor;
    private final float rotation;

    public GeometryLabel(final String text, final Coordinate anchor, float rotation) {
        this.text = text;
        this.anchor = anchor;
        this.rotation = rotation;
    }

    /**
     * Uses a rotation of zero.
     */
    public GeometryLabel(final String text, final Coordinate anchor) {
        this (text, anchor, 0f);
    }

    public String getText() {
        return text;
    }

    public Coordinate getAnchor() {
        return anchor;
    }

    public float getRotation() {
        return rotation;
    }
}
