/*
 * Bounds of a resolution choice, in pixels when inPx is true, with default, step and source size
 * fields that callers set after construction.
 */
package pl.com.jaldetra.dronedata.datamodels;

public class ResolutionRange {

    public boolean inPx;
    public float minResolution;
    public float maxResolution;
    public float defaultValue;
    public float stepSize;
    public float sourceWidth;
    public float sourceHeight;

    public static int MIN_IMAGE_WIDTH = 512;

    public ResolutionRange(boolean inPx, float minResolution, float maxResolution) {
        this.inPx = inPx;
        this.minResolution = minResolution;
        this.maxResolution = maxResolution;
    }

}
