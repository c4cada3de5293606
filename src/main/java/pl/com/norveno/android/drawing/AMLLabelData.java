/*
 * Holds one map label: its text, anchor coordinate, rotation in degrees, rule index and label
 * type, which drawText reads to place, rotate and fit the text.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

public class AMLLabelData {

    private static final float FULL_ARCH = 360;

    /**
     * With LABEL_TYPE_LINE, drawText anchors the label at its top centre and drops it rather than
     * shifting it onto the canvas.
     */
    public static final int LABEL_TYPE_LINE = 1;
    public static final int LABEL_TYPE_REGULAR = 2;
    public final String text;
    public Coordinate coordinate;
    public final float rotation;
    public final int ruleIndex;
    public final int labelType;

    public AMLLabelData(String text, Coordinate coordinate, float rotation, int ruleIndex, int labelType) {
        this.text = text;
        this.coordinate = coordinate;
        // A rotation of -30 becomes 330, and 730 becomes 10 after two subtractions; 360 stays 360.
        if (rotation < 0) {
            rotation += FULL_ARCH;
        } else while (rotation > FULL_ARCH) {
            rotation -= FULL_ARCH;
        }
        this.rotation = rotation;
        this.ruleIndex = ruleIndex;
        this.labelType = labelType;
    }
}
