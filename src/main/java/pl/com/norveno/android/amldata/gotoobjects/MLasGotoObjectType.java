/*
 * Lists the three goto geometry kinds, each tied to the name of its storage table. It also maps a
 * layer geometry type string onto one of these kinds.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public enum MLasGotoObjectType {
    POINT("mlas_goto_point"),
    MULTILINESTRING("mlas_goto_line"),
    MULTIPOLYGON("mlas_goto_polygon");

    public final String tableName;

    MLasGotoObjectType(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Converts through LayerVector's general layer type. LINE maps to MULTILINESTRING and POLYGON
     * maps to MULTIPOLYGON; any other value returned falls back to POINT.
     */
    public static MLasGotoObjectType fromLayerVectorType(String geometryType){
        LayerVector.LayerVectorType generalLayerType = LayerVector.LayerVectorType.fromGeneralLayerType(geometryType);
        switch (generalLayerType){
            case LINE: return MULTILINESTRING;
            case POLYGON: return MULTIPOLYGON;
            default: return POINT;
        }
    }
}
