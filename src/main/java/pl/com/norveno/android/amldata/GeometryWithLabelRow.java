package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Immutable pairing of a geometry with a rule index and a label, exposed as public final fields.
 */
public class GeometryWithLabelRow {
    public final Geometry geometry;
    public final int ruleIndex;
    public final GeometryLabel label;

    public GeometryWithLabelRow(final Geometry geometry, int ruleIndex, final GeometryLabel label) {
        this.geometry = geometry;
        this.ruleIndex = ruleIndex;
        this.label = label;
    }
}
