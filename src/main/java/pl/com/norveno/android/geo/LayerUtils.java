/*
 * Works out bounding extents for map layers, forest data, a data subset, the whole map and a
 * record selection, always in the CRS currently selected in AppProperties. For a layer, the method
 * branches on its type string: vector extents come from the database and are converted to the
 * selected CRS, while raster extents are parsed from stored text. WMS extents are looked up per
 * SRID in a fixed order of preference and transformed when needed. The other methods hand the
 * selected CRS to AMLDatabase and return its result unchanged.
 */
package pl.com.norveno.android.geo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerUtils {

    public LayerUtils() {
    }
    /**
     * Returns null when no branch matches the layer type, or when a WMS layer has no stored
     * extents.
     */
    public static MapExtent getLayerExtent(MetaDatabaseHelper mDbHelper, MapLayer mapLayer) throws SQLException {
        MapExtent extent = null;
        if( Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())){
            // Each branch calls getLayerData before reading getData() and casting it to the data
            // class for that layer type.
            QueryHelper.getLayerData(mDbHelper, mapLayer.getLayer());
            int targetCrs = AppProperties.getInstance().getSelectedMapCrs();
            LayerVector lv = (LayerVector) mapLayer.getLayer().getData();
            // The extent is requested for the layer's data table, converted from the layer's own
            // CRS to the selected map CRS.
            extent =  AMLDatabase.getInstance().getLayerExtentWithMinExtent(lv.getDataTableName(), lv.getCrs(), targetCrs);
        }
        else if( Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())){
            QueryHelper.getLayerData(mDbHelper, mapLayer.getLayer());
            LayerRaster lr = (LayerRaster) mapLayer.getLayer().getData();
            // The stored extent text is parsed as it is, with no CRS conversion.
            extent =  MapExtent.fromString(lr.getDataExtent());
        } else if( Layer.LayerType.GP_RASTER.toString().equals(mapLayer.getLayer().getType())) {
            QueryHelper.getLayerData(mDbHelper, mapLayer.getLayer());
            LayerRasterGeoPackage LRGP = (LayerRasterGeoPackage) mapLayer.getLayer().getData();
            extent =  MapExtent.fromString(LRGP.getDataExtent());
        }  else if( Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())){
            QueryHelper.getLayerData(mDbHelper, mapLayer.getLayer());
            // A map keyed by SRID; only its keys are used here, and a second query per branch
            // fetches the extent for the chosen SRID.
            HashMap<Integer, ?> extents = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData());
            if(extents.size() > 0) {
                //is data set extent in selected crs
                if(extents.containsKey(AppProperties.getInstance().getSelectedMapCrs())) {
                    extent = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData(), AppProperties.getInstance().getSelectedMapCrs());
                }
                //is data set extent in  wgs84 crs
                else if(extents.containsKey(SpatialReferenceSystem.WGS84.getSRID())) {
                    MapExtent wgs84Extent = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData(), SpatialReferenceSystem.WGS84.getSRID());
                    extent = (new SRSTransformation(SpatialReferenceSystem.WGS84.getSRID(), AppProperties.getInstance().getSelectedMapCrs())).transform(wgs84Extent);
                }
                //is data set extent in  pl-1992 crs
                else if(extents.containsKey(SpatialReferenceSystem.PL1992.getSRID())) {
                    MapExtent pl1992Extent = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData(), SpatialReferenceSystem.PL1992.getSRID());
                    extent = (new SRSTransformation(SpatialReferenceSystem.PL1992.getSRID(), AppProperties.getInstance().getSelectedMapCrs())).transform(pl1992Extent);
                }
                //is data set extent in  osm crs
                else if(extents.containsKey(SpatialReferenceSystem.OpenStreetMap.getSRID())) {
                    MapExtent osmExtent = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData(), SpatialReferenceSystem.OpenStreetMap.getSRID());
                    extent = (new SRSTransformation(SpatialReferenceSystem.OpenStreetMap.getSRID(), AppProperties.getInstance().getSelectedMapCrs())).transform(osmExtent);
                }
                //is there any other projection
                else  {
                    // HashMap iteration order is unspecified, so when several other SRIDs exist,
                    // which one is used is not fixed.
                    Map.Entry<Integer, ?> entry =  extents.entrySet().iterator().next();
                    int key = entry.getKey();
                    MapExtent givenExtent = QueryHelper.getWMSLayerExtend(mDbHelper, (LayerWms) mapLayer.getLayer().getData(), key);
                    extent = (new SRSTransformation(key, AppProperties.getInstance().getSelectedMapCrs())).transform(givenExtent);
                }
            }
            //no available extent
            else {
                extent = null;
            }
        }
        return extent;
    }
    /**
     * Asks AMLDatabase for the forest data extent in the selected map CRS.
     */
    public static MapExtent getForestDataExtent() {
    	return AMLDatabase.getInstance().getForestDataExtent(AppProperties.getInstance().getSelectedMapCrs());
    }
    /**
     * Same as getForestDataExtent, but for the getOddzPolDataExtent data.
     */
    public static MapExtent getOddzPolDataExtent() {
    	return AMLDatabase.getInstance().getOddzPolDataExtent(AppProperties.getInstance().getSelectedMapCrs());
    }
    /**
     * Full map extent, built through the meta database helper, in the selected map CRS.
     */
    public static MapExtent getMapDataExtent(MetaDatabaseHelper mDbHelper) throws SQLException {
    	return AMLDatabase.getInstance().getFullExtent(mDbHelper, AppProperties.getInstance().getSelectedMapCrs());
    }


    /**
     * Bounds the selected record, found by table, column and id in its own CRS, and returned in
     * the selected map CRS.
     */
    public static MapExtent getSelectionExtent(RecordSelectionInfo recordSelectionInfo) {
        int targetCrs = AppProperties.getInstance().getSelectedMapCrs();
        return AMLDatabase.getInstance().getSelectionExtent(recordSelectionInfo.referencedTable, recordSelectionInfo.referencedColumn, recordSelectionInfo.referencedCrs, recordSelectionInfo.selectionId, targetCrs);
    }


}
