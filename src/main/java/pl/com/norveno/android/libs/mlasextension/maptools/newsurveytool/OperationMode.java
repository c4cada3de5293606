/*
 * Point-count bounds for each survey mode: a line needs at least two points and a polygon three,
 * neither with an upper limit, and a point needs exactly one.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

public enum OperationMode {

    MEASURE_LINE(2,Integer.MAX_VALUE),
    MEASURE_POLYGON(3,Integer.MAX_VALUE),
    MEASURE_POINT(1,1);

    public final int minPoints;
    public final int maxPoints;

    private OperationMode(int minPoints,int maxPoints){
        this.minPoints = minPoints;
        this.maxPoints = maxPoints;
    }
}
