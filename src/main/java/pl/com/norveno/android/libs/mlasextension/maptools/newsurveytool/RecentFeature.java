/*
 * Describes one feature by its layer, pk_uid, layer type and time; every value is fixed at
 * construction except TAG.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Date;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class RecentFeature {
    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Public and mutable, so it can be set directly as well as through setTAG; the constructor
     * leaves it null.
     */
    public String TAG;
    public final String layerName;
    public final String layerDescription;
    public final long pk_uid;
    public final LayerVector.LayerVectorType layerType;
    public final Date featureTime;

    public RecentFeature(String layerName, String layerDescription, long pk_uid, LayerVector.LayerVectorType layerType, Date featureTime) {
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.pk_uid = pk_uid;
        this.layerType = layerType;
        this.featureTime = featureTime;
    }
}
