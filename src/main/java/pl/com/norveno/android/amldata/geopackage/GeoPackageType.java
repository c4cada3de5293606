/*
 * Lists GeoPackage layer kinds, each holding its content data-type string.
 */
package pl.com.norveno.android.amldata.geopackage;

public enum GeoPackageType {

    RASTER("tiles");

    public final String type;

    private GeoPackageType(String type){
        this.type = type;
    }
}
