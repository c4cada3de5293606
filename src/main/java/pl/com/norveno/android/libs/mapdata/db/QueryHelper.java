/*
 * Static query and maintenance helpers for the map metadata database, built on ORMLite DAOs that
 * every method obtains from the passed MetaDatabaseHelper. Map layers are read by joining MapLayer
 * rows to their Layer rows, and the type-specific data of a Layer is loaded lazily by
 * getLayerData, which most methods call before casting getData() to LayerVector, LayerWms and so
 * on. Order keys for maps, map layers, attributes and dictionary entries are derived as the
 * current MAX(order_key) plus one, and some methods shift existing keys up to free a slot. WMS
 * servers and WMS map layers are filtered against a list of synced forest base names matched on
 * the server's rdlp and nadl values. The only state outside the database is the AppProperties
 * singleton, read for the selected map id and its CRS.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.ForestData;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayerBoundingBox;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Holds no mutable fields; each method works only on the helper and arguments it receives, so
 * calls can be made in any order except where a method documents that it writes rows others read.
 */
public class QueryHelper {

    private static final int MAX_MAP_ORDER_KEY = 9000;

    /**
     * Returns the map layers of one map in ascending order_key, each joined to its Layer, after
     * dropping WMS layers whose server belongs to a forest that is not in forestBaseNames.
     */
    public static List<MapLayer> getAllMapLayersWithLayers(MetaDatabaseHelper helper, List<String> forestBaseNames, int mapId) throws SQLException {
        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        mapLayerQb.setWhere(mapLayerQb.where().eq("map_id", mapId));
        // The join keeps only map layers whose Layer row exists. The boolean true asks ORMLite for
        // ascending order, so the layer with order_key 1 comes first.
        List<MapLayer> layers =  mapLayerQb.join(layerQb).orderBy("order_key",true).query();
        // Filters the same list in place, so the returned list is the one just queried, possibly
        // shorter.
        removeNotMatchedWmsMapLayers(helper, forestBaseNames, layers);
        return layers;
    }

    /**
     * For each WMS map layer, loads its LayerWms data and reads the server's rdlp and nadl,
     * turning empty strings into null. A layer is dropped only when rdlp is set and
     * mapLayerToRemove finds no matching forest; layers of other types and WMS layers with no rdlp
     * stay.
     */
    private static void removeNotMatchedWmsMapLayers(MetaDatabaseHelper helper, List<String> forestBaseNames, List<MapLayer> mapLayers) throws SQLException {
        // Removals are gathered here and applied after the loop, because removing from mapLayers
        // inside the for-each would throw ConcurrentModificationException.
        List<MapLayer> layersToDelete = new ArrayList<>();
        for(MapLayer ml : mapLayers) {
            if(!ml.getLayer().getType().equalsIgnoreCase("WMS")) {
                continue;
            }
            // Fills ml.getLayer().getData() so the casts to LayerWms below work; for a WMS layer
            // this loads the LayerWms row by its layer_data_id.
            getLayerData(helper, ml.getLayer());
            String rdlp = null;
            if (!StringUtils.isNullOrEmpty(((LayerWms)ml.getLayer().getData()).getWmsServer().getRdlp())) {
                rdlp = ((LayerWms)ml.getLayer().getData()).getWmsServer().getRdlp();
            }
            String nadl = null;
            if (!StringUtils.isNullOrEmpty(((LayerWms)ml.getLayer().getData()).getWmsServer().getNadl())) {
                nadl = ((LayerWms)ml.getLayer().getData()).getWmsServer().getNadl();
            }
            // An rdlp of null means the server is not tied to any forest, so the layer is kept
            // whatever nadl holds.
            if(rdlp != null && mapLayerToRemove(rdlp, nadl, forestBaseNames)) {
                layersToDelete.add(ml);
            }
        }
        mapLayers.removeAll(layersToDelete);
    }

    /**
     * True when no forest base name matches. Each name is split on "-", its first part compared
     * with rdlp ignoring case, and, when nadl is given, its second part compared with nadl.
     * Example: names ["A-X"], rdlp "a", nadl null gives a match and returns false; the same name
     * with nadl "Y" finds no match and returns true. An empty list always returns true.
     */
    private static boolean mapLayerToRemove(String rdlp, String nadl, List<String> forestBaseNames) {
        boolean foundInSyncedForests = false;
        for(String forestBaseName : forestBaseNames ) {
            // Stops scanning once a match has been found, since the result can no longer change.
            if(foundInSyncedForests) break;
            String[] forestData = forestBaseName.split("-");
            if(forestData[0].equalsIgnoreCase(rdlp)) {
                if(nadl == null) {
                    foundInSyncedForests = true;
                }else if(forestData[1].equalsIgnoreCase(nadl)) {
                    foundInSyncedForests = true;
                }
            }
        }
        return !foundInSyncedForests;
    }

    /**
     * Walks from a vector data table name to its LayerVector row, then to the VECTOR Layer
     * pointing at that row, then to the first MapLayer using the layer. Each step assumes a row is
     * found: queryForFirst returns null when none matches, and the following getId call would then
     * throw NullPointerException.
     */
    public static MapLayer getMapLayerForMeasurementLayer(MetaDatabaseHelper helper, String tableName) throws SQLException {

        Dao<LayerVector,Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
        LayerVector layerVector = layerVectorDao.queryBuilder().where().eq("data_table_name", tableName).queryForFirst();
        int layerVectorId = layerVector.getId();

        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        // The type filter is needed because layer_data_id alone points into a different data table
        // for each layer type, so the same id can belong to several layers.
        Layer layer = layerDao.queryBuilder().where().eq("layer_data_id", layerVectorId).and().eq("type", Layer.LayerType.VECTOR).queryForFirst();
        int layerId = layer.getId();

        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        MapLayer mapLayer = mapLayerDao.queryBuilder().where().eq("layer_id", layerId).queryForFirst();
        return  mapLayer;
    }

    /**
     * Matches the stored type string against the enum's toString, so the stored values must be
     * written exactly as the enum prints them.
     */
    public static List<Layer> getLayersByType(MetaDatabaseHelper helper, LayerType type) throws SQLException {
        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);
        return layerDao.queryForEq("type", type.toString());
    }

    /**
     * Returns LayerVector data objects, not Layer rows, for VECTOR layers stored with alterable 0
     * whose data is marked not editable.
     */
    public static List<LayerVector> getMLasLayers(MetaDatabaseHelper helper) throws SQLException {
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> queryBuilder = layerDao.queryBuilder();
        List<Layer> list = queryBuilder.where()
                .eq("type", LayerType.VECTOR).and()
                .eq("alterable", 0).query();
        List<LayerVector> result = new ArrayList<LayerVector>();
        
        for (int i = 0; i < list.size(); i++) {
            // Loads the LayerVector for this layer so the cast on the next line has data to read.
            getLayerData(helper, list.get(i));

            if (!((LayerVector) list.get(i).getData()).isEditable()) {
                result.add(((LayerVector)list.get(i).getData()));
            }
        }
        return result;
    }
    
    /**
     * It returns all measurement layers (type: "LayerVector")
     */
    public static List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException {
        // Keeps VECTOR layers whose data is editable, each with its LayerVector already loaded;
        // non-editable ones are removed.
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> queryBuilder = layerDao.queryBuilder();
        List<Layer> list = queryBuilder.where()
                .eq("type", LayerType.VECTOR.toString()).query();

        // An explicit iterator is used so iterator.remove can drop entries while walking;
        // list.remove inside a for-each would throw ConcurrentModificationException.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Layer currentLayer = (Layer) iterator.next();

            // One extra query per layer: getLayerData loads the LayerVector by id when the layer
            // has no data yet.
            getLayerData(helper, currentLayer);

            if(!((LayerVector) currentLayer.getData()).isEditable()) {
                iterator.remove();
            }
        }
        return list;
    }
    
    /**
     * It returns non-alterable measurement layers (type: "LayerVector")
     */
    public static List<Layer> getNotAlterableMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException {
        // Keeps VECTOR layers whose data is editable and whose Layer is not alterable; every other
        // vector layer is removed from the queried list.
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> queryBuilder = layerDao.queryBuilder();
        List<Layer> list = queryBuilder.where()
                .eq("type", LayerType.VECTOR.toString()).query();

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Layer currentLayer = (Layer) iterator.next();

            getLayerData(helper, currentLayer);

            // Both removal branches drop a layer, so a layer survives only if isEditable() is true
            // and isAlterable() is false.
            if(!((LayerVector) currentLayer.getData()).isEditable()) {
                iterator.remove();
            } else {
                if(currentLayer.isAlterable()) {
                    iterator.remove();
                }
            }
        }
        return list;
    }

    /**
     * Returns VECTOR layers with their data loaded, keeping those whose LayerVector is editable
     * and removing the rest in place.
     */
    public static List<Layer> getUnderlayLayersWithData(MetaDatabaseHelper helper) throws SQLException {
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> queryBuilder = layerDao.queryBuilder();
        List<Layer> list = queryBuilder.where()
                .eq("type", LayerType.VECTOR.toString()).query();

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Layer currentLayer = (Layer) iterator.next();

            getLayerData(helper, currentLayer);

            if(!((LayerVector) currentLayer.getData()).isEditable()) {
                iterator.remove();
            }
        }
        return list;
    }
    /**
     * It returns all measurement layers (type: "LayerVector")
     */
    public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper) throws SQLException {
        // Passes false for both flags: all measurement map layers, visible or not, sorted by
        // order_key descending.
        return getMeasurementMapLayers(helper, false, false);
    }

    /**
     * Selects map layers with no map_id, joined to VECTOR layers, and keeps those whose
     * LayerVector is editable. With getVisibleOnly only rows with visible true are read.
     */
    public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper, boolean getVisibleOnly, boolean reversedOrder) throws SQLException {
        QueryBuilder<Layer, Integer> queryBuilderLayer = helper.getDaoFor(Layer.class).queryBuilder();
        // This condition lives on the Layer builder and takes effect only through the join below;
        // the builder is not queried on its own.
        queryBuilderLayer.where().eq("type", LayerType.VECTOR);

        QueryBuilder<MapLayer, Integer> queryBuilderMapLayer = helper.getDaoFor(MapLayer.class).queryBuilder();
        // A null map_id marks a map layer that is not attached to any map; measurement map layers
        // are stored this way.
        Where<MapLayer, Integer> where = queryBuilderMapLayer.where().isNull("map_id");
        if(getVisibleOnly) {
            where.and().eq("visible", true);
        }
        queryBuilderMapLayer = queryBuilderMapLayer.join(queryBuilderLayer);

        // reversedOrder is passed as ORMLite's ascending flag, so true sorts by order_key
        // ascending and false sorts descending.
        List<MapLayer> list = queryBuilderMapLayer.orderBy("order_key", reversedOrder).query();

        List<MapLayer> result = new ArrayList<MapLayer>();
        for (MapLayer currentMapLayer : list) {
            Layer currentLayer = currentMapLayer.getLayer();

            // Loads each layer's LayerVector so the editable check can read it; layers already
            // carrying data are not queried again.
            getLayerData(helper, currentLayer);

            if(((LayerVector) currentLayer.getData()).isEditable()) {
                result.add(currentMapLayer);
            }
        }

        return result;
    }
    
    /**
     * Builds six in-memory MapLayers, each with its own Layer and LayerVector, and returns them
     * keyed by name. Nothing here writes these objects to the database; only the DefaultStyle rows
     * are read.
     */
    public static HashMap<String, MapLayer> generateSketchMapLayers(MetaDatabaseHelper helper) throws SQLException {
        
        HashMap<String, MapLayer> mapLayers = new HashMap<>();
        
        MapLayer mapLayerLine = new MapLayer();
        MapLayer mapLayerPoint = new MapLayer();
        MapLayer mapLayerPointNsw = new MapLayer();
        MapLayer mapLayerPol = new MapLayer();
        MapLayer mapLayerZreb = new MapLayer();
        MapLayer mapLayerOsPkt = new MapLayer();

        // Fixed ids are set by hand because these objects are never created through a DAO, which
        // would otherwise assign them.
        mapLayerLine.setId(218999);
        mapLayerPoint.setId(218998);
        mapLayerPointNsw.setId(218997);
        mapLayerPol.setId(218996);
        mapLayerZreb.setId(218995);
        mapLayerOsPkt.setId(218994);

        
        Layer creatorLayerLine = new Layer();
        Layer creatorLayerPoint = new Layer();
        Layer creatorLayerPointNsw = new Layer();
        Layer creatorLayerPol = new Layer();
        Layer creatorLayerZreb = new Layer();
        Layer creatorLayerOsPkt = new Layer();

        LayerVector creatorLayerVectorLine = new LayerVector();
        LayerVector creatorLayerVectorPoint = new LayerVector();
        LayerVector creatorLayerVectorPointNsw = new LayerVector();
        LayerVector creatorLayerVectorPol = new LayerVector();
        LayerVector creatorLayerVectorZreb = new LayerVector();
        LayerVector creatorLayerVectorOsPkt = new LayerVector();
        
        
        // Every LayerVector gets the same CRS value, is not editable and has zeroed geometry
        // statistics.
        creatorLayerVectorLine.setCrs(2180);
        creatorLayerVectorPoint.setCrs(2180);
        creatorLayerVectorPointNsw.setCrs(2180);
        creatorLayerVectorPol.setCrs(2180);
        creatorLayerVectorZreb.setCrs(2180);
        creatorLayerVectorOsPkt.setCrs(2180);

        creatorLayerVectorLine.setType("LINESTRING");
        creatorLayerVectorPoint.setType("POINT");
        creatorLayerVectorPointNsw.setType("POLYGON");
        creatorLayerVectorPol.setType("POLYGON");
        creatorLayerVectorZreb.setType("POLYGON");
        creatorLayerVectorOsPkt.setType("POINT");


        creatorLayerVectorLine.setEditable(false);
        creatorLayerVectorPoint.setEditable(false);
        creatorLayerVectorPointNsw.setEditable(false);
        creatorLayerVectorPol.setEditable(false);
        creatorLayerVectorZreb.setEditable(false);
        creatorLayerVectorOsPkt.setEditable(false);

        creatorLayerVectorLine.setAvgGeometryPoints(0.0);
        creatorLayerVectorPoint.setAvgGeometryPoints(0.0);
        creatorLayerVectorPointNsw.setAvgGeometryPoints(0.0);
        creatorLayerVectorPol.setAvgGeometryPoints(0.0);
        creatorLayerVectorZreb.setAvgGeometryPoints(0.0);
        creatorLayerVectorOsPkt.setAvgGeometryPoints(0.0);

        creatorLayerVectorLine.setAvgGeometrySize(0.0);
        creatorLayerVectorPoint.setAvgGeometrySize(0.0);
        creatorLayerVectorPointNsw.setAvgGeometrySize(0.0);
        creatorLayerVectorPol.setAvgGeometrySize(0.0);
        creatorLayerVectorZreb.setAvgGeometrySize(0.0);
        creatorLayerVectorOsPkt.setAvgGeometrySize(0.0);

        creatorLayerVectorLine.setId(999);
        creatorLayerVectorPoint.setId(998);
        creatorLayerVectorPointNsw.setId(997);
        creatorLayerVectorPol.setId(996);
        creatorLayerVectorZreb.setId(995);
        creatorLayerVectorOsPkt.setId(994);

        
        // Links LayerVector to Layer and Layer to MapLayer directly, so later getLayerData calls
        // see data already set and skip any database lookup.
        creatorLayerLine.setData(creatorLayerVectorLine);
        creatorLayerPoint.setData(creatorLayerVectorPoint);
        creatorLayerPointNsw.setData(creatorLayerVectorPointNsw);
        creatorLayerPol.setData(creatorLayerVectorPol);
        creatorLayerZreb.setData(creatorLayerVectorZreb);
        creatorLayerOsPkt.setData(creatorLayerVectorOsPkt);
        
        mapLayerLine.setLayer(creatorLayerLine);
        mapLayerPoint.setLayer(creatorLayerPoint);
        mapLayerPointNsw.setLayer(creatorLayerPointNsw);
        mapLayerPol.setLayer(creatorLayerPol);
        mapLayerZreb.setLayer(creatorLayerZreb);
        mapLayerOsPkt.setLayer(creatorLayerOsPkt);
                
        
        // Looks up the default style by exact name. get(0) below needs at least one matching row;
        // with none it throws IndexOutOfBoundsException.
        QueryBuilder<DefaultStyle, Integer> queryBuilderStyleLine = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> whereLine=queryBuilderStyleLine.where();
        whereLine.eq("name", "szkic_lin");
        
        
        List<DefaultStyle> resultLine = queryBuilderStyleLine.query();
        
        List<Style> listLine=new ArrayList();
        Style sLine = new Style();
        // The Style is a new object with a fixed id that copies only name and SLD XML from the
        // default style; it is not stored.
        sLine.setId(888888);
        sLine.setName(resultLine.get(0).getName());
        sLine.setSldXml(resultLine.get(0).getSldXml());
        listLine.add(sLine);
        
        mapLayerLine.setStyle(listLine.get(0));


        
        QueryBuilder<DefaultStyle, Integer> queryBuilderStylePoint = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> wherePoint=queryBuilderStylePoint.where();
        wherePoint.eq("name", "szkic_pkt");
        
        
        List<DefaultStyle> resultPoint = queryBuilderStylePoint.query();
        
        List<Style> listPoint=new ArrayList();
        Style sPoint = new Style();
        sPoint.setId(888889);
        sPoint.setName(resultPoint.get(0).getName());
        sPoint.setSldXml(resultPoint.get(0).getSldXml());
        listPoint.add(sPoint);
        
        mapLayerPoint.setStyle(listPoint.get(0));

        
        
        QueryBuilder<DefaultStyle, Integer> queryBuilderStylePointNsw = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> wherePointNsw=queryBuilderStylePointNsw.where();
        wherePointNsw.eq("name", "szkic_pnsw");
        
        
        List<DefaultStyle> resultPointNsw = queryBuilderStylePointNsw.query();
        
        List<Style> listPointNsw=new ArrayList();
        Style sPointNsw = new Style();
        sPointNsw.setId(888887);
        sPointNsw.setName(resultPointNsw.get(0).getName());
        sPointNsw.setSldXml(resultPointNsw.get(0).getSldXml());
        listPointNsw.add(sPointNsw);
        
        mapLayerPointNsw.setStyle(listPointNsw.get(0));
        
        
        
        QueryBuilder<DefaultStyle, Integer> queryBuilderStylePol = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> wherePol=queryBuilderStylePol.where();
        wherePol.eq("name", "szkic_pol");
        
        
        List<DefaultStyle> resultPol = queryBuilderStylePol.query();
        
        List<Style> listPol=new ArrayList();
        Style sPol = new Style();
        sPol.setId(888885);
        sPol.setName(resultPol.get(0).getName());
        sPol.setSldXml(resultPol.get(0).getSldXml());
        listPol.add(sPol);
        
        mapLayerPol.setStyle(listPol.get(0));

        
        QueryBuilder<DefaultStyle, Integer> queryBuilderStyleZreb = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> whereZreb=queryBuilderStyleZreb.where();
        whereZreb.eq("name", "zreb_pol_szkic");
        
        
        List<DefaultStyle> resultZreb = queryBuilderStyleZreb.query();
        
        List<Style> listZreb=new ArrayList();
        Style sZreb = new Style();
        sZreb.setId(888884);
        sZreb.setName(resultZreb.get(0).getName());
        sZreb.setSldXml(resultZreb.get(0).getSldXml());
        listZreb.add(sZreb);
        
        mapLayerZreb.setStyle(listZreb.get(0));

        
        QueryBuilder<DefaultStyle, Integer> queryBuilderStyleOsPkt = helper.getDaoFor(DefaultStyle.class).queryBuilder();
        Where<DefaultStyle, Integer> whereOsPkt=queryBuilderStyleOsPkt.where();
        whereOsPkt.eq("name", "os_p_pkt_szkic");
        
        
        List<DefaultStyle> resultOsPkt = queryBuilderStyleOsPkt.query();
        
        List<Style> listOsPkt=new ArrayList();
        Style sOsPkt = new Style();
        sOsPkt.setId(888883);
        sOsPkt.setName(resultOsPkt.get(0).getName());
        sOsPkt.setSldXml(resultOsPkt.get(0).getSldXml());
        listOsPkt.add(sOsPkt);
        
        mapLayerOsPkt.setStyle(listOsPkt.get(0));

        

        
        mapLayerLine.setVisible(true);
        mapLayerPoint.setVisible(true);
        mapLayerPointNsw.setVisible(true);
        mapLayerPol.setVisible(true);
        mapLayerZreb.setVisible(true);
        mapLayerOsPkt.setVisible(true);

        
        // Order keys are assigned directly here rather than through getNextMeasurementOrderKey, so
        // they do not depend on what is in the database.
        mapLayerLine.setOrderKey(1);
        mapLayerPoint.setOrderKey(2);
        mapLayerPointNsw.setOrderKey(4);
        mapLayerPol.setOrderKey(3);
        mapLayerZreb.setOrderKey(3);
        mapLayerOsPkt.setOrderKey(3);
        
        
        // Map keys match the style names for the first four layers; the last two use shorter keys
        // than their style names.
        mapLayers.put("szkic_lin",mapLayerLine);
        mapLayers.put("szkic_pkt",mapLayerPoint);
                mapLayers.put("szkic_pnsw",mapLayerPointNsw);
        mapLayers.put("szkic_pol",mapLayerPol);
        mapLayers.put("zreb_pol",mapLayerZreb);
        mapLayers.put("os_p_pkt",mapLayerOsPkt);

        
        
        return mapLayers;
    }
    
    

    /**
     * Returns visible map layers of one map whose Layer has the given type, sorted by order_key
     * descending.
     */
    public static List<MapLayer> getVisibleMapLayersByType(
            MetaDatabaseHelper helper, int mapId, LayerType type) throws SQLException {

        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);

        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        // Visibility and map id are filtered on MapLayer, the type on Layer; the join combines
        // both conditions in one query.
        mapLayerQb.setWhere(mapLayerQb.where().eq("visible", true).and().eq("map_id", mapId));
        mapLayerQb = mapLayerQb.orderBy("order_key",false);
        layerQb.setWhere(layerQb.where().eq("type", type.toString()));
        return mapLayerQb.join(layerQb).query();
    }

    /**
     * Gets attribution of any visible vector layer of the map
     *
     * @param helper helper to obtain Dao from
     * @return attribution of any layer or null if no visible layers have attribution attribute
     */
    public static String getAnyVectorLayerAttribution(MetaDatabaseHelper helper, int mapId) throws SQLException {

        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<LayerVector, Integer> vectorDao = helper.getDaoFor(LayerVector.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        QueryBuilder<LayerVector, Integer> vectorQb = vectorDao.queryBuilder();

        mapLayerQb.setWhere(mapLayerQb.where().eq("visible", true).and().eq("map_id", mapId));
        mapLayerQb = mapLayerQb.orderBy("order_key", false);
        layerQb.setWhere(layerQb.where().eq("type", Layer.LayerType.VECTOR));
        // Here the Layer builder is the one queried, joined to the map layer builder, so the
        // result holds Layer rows that have a visible map layer on this map.
        layerQb = layerQb.join(mapLayerQb);

        List<Layer> vectorLayers = layerQb.query();

        // Collects the data ids of those vector layers; they are LayerVector ids because the join
        // kept only VECTOR layers.
        List<Integer> dataIds = new ArrayList<Integer>(vectorLayers.size());
        for (Layer layer : vectorLayers) {
            dataIds.add(layer.getLayerDataId());
        }

        // Chooses among the collected LayerVector rows only those with a non-null attribution.
        vectorQb.setWhere(vectorQb.where().isNotNull("attribution").and().in("id", dataIds));

        // queryForFirst takes whichever matching row the database returns first; no ordering is
        // applied to this query, so it need not be the top map layer.
        LayerVector layerVector = vectorQb.queryForFirst();
        if(null == layerVector) return null;
        return layerVector.getAttribution();
    }

    /**
     * Gets attribution of the first visible WMS, TMS or WMTS layer of the given type
     *
     * @param helper helper to obtain Dao from
     * @return attribution of the layer or null if no visible layer of the type exists
     */
    public static String getAttributionOfFirstLayerByType(MetaDatabaseHelper helper, int mapId, LayerType layerType) throws SQLException {
        // Only these three types have an attribution source handled below; any other type is
        // rejected before any query runs.
        if(layerType != LayerType.WMS && layerType != LayerType.TMS && layerType != LayerType.WMTS) {
            throw new IllegalArgumentException("Can not get the attribution for "+ layerType + " layer");
        }

        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();

        mapLayerQb.setWhere(mapLayerQb.where().eq("visible", true).and().eq("map_id", mapId));
        // Descending order_key makes queryForFirst return the map layer with the highest order_key
        // among the visible ones of this type.
        mapLayerQb = mapLayerQb.orderBy("order_key", false);
        layerQb.setWhere(layerQb.where().eq("type", layerType.toString()));
        mapLayerQb = mapLayerQb.join(layerQb);

        MapLayer mapLayer = mapLayerQb.queryForFirst();

        if (null == mapLayer) return null;

        // The data must be loaded before the casts; WMS reads the attribution from its server,
        // while WMTS and TMS hold it on the layer data.
        getLayerData(helper, mapLayer.getLayer());
        if (layerType == LayerType.WMS) {
            return ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getAttribution();
        } else if (layerType == LayerType.WMTS) {
            return ((LayerWmts) mapLayer.getLayer().getData()).getAttribution();
        } else {
            return ((LayerTms) mapLayer.getLayer().getData()).getAttribution();
        }
    }

    /**
     * Returns the data table names of the layers from getMLasLayers, in the same order; an empty
     * list gives an empty array.
     */
    public static String[] getMLasVectorLayerNames(MetaDatabaseHelper helper) throws SQLException {
        List<LayerVector> layers = getMLasLayers(helper);
        String[] result = new String[layers.size()];
        for (int i = 0; i < layers.size(); i++) {
            result[i] = layers.get(i).getDataTableName();
        }
        return result;
    }

    /**
     * Fills currentLayer.data from the data table that matches its type string, using
     * layer_data_id as the key. It does nothing when data is already set, and leaves data null for
     * a type not listed here or when queryForId finds no row.
     */
    public static void getLayerData(MetaDatabaseHelper helper, Layer currentLayer) throws SQLException {
        if (currentLayer.getData() == null) {
            if (currentLayer.getType().equals(LayerType.VECTOR.toString())) {
                Dao<LayerVector,Integer> dao = helper.getDaoFor(LayerVector.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            } else if (currentLayer.getType().equals(LayerType.RASTER.toString())) {
                Dao<LayerRaster,Integer> dao = helper.getDaoFor(LayerRaster.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            } else if (currentLayer.getType().equals(LayerType.GP_RASTER.toString())) {
                Dao<LayerRasterGeoPackage,Integer> dao = helper.getDaoFor(LayerRasterGeoPackage.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            } else if (currentLayer.getType().equals(LayerType.TMS.toString())) {
                Dao<LayerTms,Integer> dao = helper.getDaoFor(LayerTms.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            } else if (currentLayer.getType().equals(LayerType.WMS.toString())) {
                Dao<LayerWms,Integer> dao = helper.getDaoFor(LayerWms.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            } else if (currentLayer.getType().equals(LayerType.WMTS.toString())) {
                Dao<LayerWmts,Integer> dao = helper.getDaoFor(LayerWmts.class);
                currentLayer.setData((LayerData) dao.queryForId(currentLayer.getLayerDataId()));
            }
        }
    }

    /**
     * Finds the first LayerVector for the table name and returns its attributes sorted by
     * order_key ascending. Returns null, not an empty list, when no LayerVector has that table
     * name.
     */
    public static List<LayerVectorAttribute> getAttributesForVectorLayer(MetaDatabaseHelper helper, String tableName) throws SQLException {
        Dao<LayerVector,Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
        List<LayerVector> vectors = layerVectorDao.queryForEq("data_table_name", tableName);
        if (vectors.size() > 0) {
            Dao<LayerVectorAttribute, Integer> attributeDao = helper.getDaoFor(LayerVectorAttribute.class);
            QueryBuilder<LayerVectorAttribute, Integer> qb = attributeDao.queryBuilder();
            List<LayerVectorAttribute> result = qb.orderBy("order_key",true).where().eq("layer_vector_id", vectors.get(0).getId()).query();
            return result;
        }
        return null;
    }


    /**
     * Same lookup as getAttributesForVectorLayer, but through LayerVectorMonit by monit_table_name
     * and its attribute rows. Returns null when no monit row matches.
     */
    public static List<LayerVectorAttributeMonit> getAttributesForVectorMonitLayer(MetaDatabaseHelper helper, String tableName) throws SQLException {
        Dao<LayerVectorMonit,Integer> layerVectorMonitDao = helper.getDaoFor(LayerVectorMonit.class);
        List<LayerVectorMonit> monits = layerVectorMonitDao.queryForEq("monit_table_name", tableName);
        if (monits.size() > 0) {
            Dao<LayerVectorAttributeMonit, Integer> attributeMonitDao = helper.getDaoFor(LayerVectorAttributeMonit.class);
            QueryBuilder<LayerVectorAttributeMonit, Integer> qb = attributeMonitDao.queryBuilder();
            List<LayerVectorAttributeMonit> result = qb.orderBy("order_key",true).where().eq("layer_vector_monit_id", monits.get(0).getId()).query();
            return result;
        }
        return null;
    }

    /**
     * Returns the type of the attribute with the given column name on the table's first
     * LayerVector, or null if no LayerVector has that table name.
     */
    public static String getAttributeColumnType(MetaDatabaseHelper helper, String tableName, String columnName) throws SQLException {
        Dao<LayerVector,Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
        List<LayerVector> vectors = layerVectorDao.queryForEq("data_table_name", tableName);
        if (vectors.size() > 0) {
            Dao<LayerVectorAttribute, Integer> attributeDao = helper.getDaoFor(LayerVectorAttribute.class);
            QueryBuilder<LayerVectorAttribute, Integer> qb = attributeDao.queryBuilder();
            // get(0) assumes the column exists; with no matching attribute it throws
            // IndexOutOfBoundsException.
            LayerVectorAttribute lva = qb.where().eq("layer_vector_id", vectors.get(0).getId()).and().eq("column_name", columnName).query().get(0);
            return lva.getType();
        }
        return null;
    }

    /**
     * Returns the CRS of the first LayerVector for the table; when none matches queryForFirst
     * returns null and getCrs throws NullPointerException.
     */
    public static int getVectorLayerSrid(MetaDatabaseHelper helper, String tableName) throws SQLException {
        Dao<LayerVector,Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
        QueryBuilder<LayerVector, Integer> qb = layerVectorDao.queryBuilder();
        LayerVector lv = qb.where().eq("data_table_name", tableName).queryForFirst();
        return lv.getCrs();
    }

    /**
     * The selected map id comes from the AppProperties singleton; queryForId returns null if no
     * map has that id.
     */
    public static Map getCurrentMap(MetaDatabaseHelper helper) throws SQLException {
        Dao<Map,Integer> mapDao = helper.getDaoFor(Map.class);
        return mapDao.queryForId(AppProperties.getInstance().getSelectedMapId());
    }

    public static Map getMap(MetaDatabaseHelper helper, Integer mapId) throws SQLException {
        Dao<Map,Integer> mapDao = helper.getDaoFor(Map.class);
        return mapDao.queryForId(mapId);
    }

    /**
     * Names are not checked for uniqueness here; the first row the database returns for the name
     * is used.
     */
    public static Map getMapByName(MetaDatabaseHelper helper, String name) throws SQLException {
        Dao<Map,Integer> mapDao = helper.getDaoFor(Map.class);
        return mapDao.queryBuilder().where().eq("name", name).queryForFirst();
    }

    /**
     * @return Layer or null
     */
    public static Layer getLayerForLayerData(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
        // Matches on both data id and type, because each layer type keeps its data in its own
        // table and ids can repeat across tables.
        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);
        return layerDao.queryBuilder().where().eq("layer_data_id", layerData.getId())
                .and().eq("type", layerData.getLayerType().toString()).queryForFirst();
    }

    /**
     * Same lookup as getLayerForLayerData, with the type fixed to VECTOR; returns null when no
     * layer matches.
     */
    public static Layer getLayerForLayerDataId(MetaDatabaseHelper helper, int layerDataId) throws SQLException {
        Dao<Layer,Integer> layerDao = helper.getDaoFor(Layer.class);
        return layerDao.queryBuilder().where().eq("layer_data_id", layerDataId)
                .and().eq("type", LayerType.VECTOR.toString()).queryForFirst();
    }

    /**
     * Returns visible map layers of the selected map whose Layer type is neither VECTOR nor
     * RASTER, in no set order.
     */
    public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper helper) throws SQLException{
        QueryBuilder<Layer, Integer> layerQb = helper.getDaoFor(Layer.class).queryBuilder();
        layerQb.where().ne("type", LayerType.VECTOR).and().ne("type", LayerType.RASTER);

        return helper.getDaoFor(MapLayer.class)
                    .queryBuilder()
                    .join(layerQb)
                    .where()
                    .eq("visible", true).and()
                    .eq("map_id", AppProperties.getInstance().getSelectedMapId())
                    .query();
    }

    /**
     * Collects distinct, non-empty attributions over all maps; the HashSet drops duplicates, so
     * the returned list has no set order.
     */
    public static List<String> getMapsLicenceInfo(MetaDatabaseHelper helper) throws SQLException {
        List<Map> maps = helper.getDaoFor(Map.class).queryForAll();
        HashSet<String> attributions = new HashSet<>();
        for(Map map : maps) {
            if(!StringUtils.isNullOrEmpty(map.getAttribution())) {
                attributions.add(map.getAttribution());
            }
        }

        return new ArrayList<>(attributions);
    }

    /**
     * Next order key for measurement map layers, those with null map_id: MAX(order_key) + 1. With
     * no such rows MAX gives a single NULL and the method returns 1; with a maximum of 7 it
     * returns 8.
     */
    public static int getNextMeasurementOrderKey(MetaDatabaseHelper helper) throws SQLException {
        GenericRawResults<String[]> queryRaw = helper.getDaoFor(MapLayer.class)
                .queryBuilder()
                .selectRaw("MAX(order_key)")
                .where().isNull("map_id")
                .queryRaw();
        String[] firstResult = queryRaw.getFirstResult();
        if (firstResult[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(firstResult[0]) + 1;
        }
    }

    /**
     * Same MAX + 1 rule, limited to the attributes of one LayerVector; 1 when it has none.
     */
    public static int getNextAttributeOrderKey(MetaDatabaseHelper helper, int layerVectorId) throws SQLException {
        GenericRawResults<String[]> queryRaw = helper.getDaoFor(LayerVectorAttribute.class)
                .queryBuilder()
                .selectRaw("MAX(order_key)")
                .where()
                .eq("layer_vector_id", layerVectorId)
                .queryRaw();
        String[] firstResult = queryRaw.getFirstResult();
        if (firstResult[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(firstResult[0]) + 1;
        }
    }

    /**
     * Same MAX + 1 rule over all maps; 1 when the table is empty.
     */
    public static int getNextMapOrderKey(MetaDatabaseHelper helper) throws SQLException {
        GenericRawResults<String[]> queryRaw = helper.getDaoFor(Map.class)
                .queryBuilder()
                .selectRaw("MAX(order_key)")
                .queryRaw();
        String[] firstResult = queryRaw.getFirstResult();
        if (firstResult[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(firstResult[0]) + 1;
        }
    }

    /**
     * Same MAX + 1 rule over the dictionary entries of one attribute; 1 when there are none.
     */
    public static int getNextAttributeDictOrderKey(MetaDatabaseHelper helper, int attributeId) throws SQLException {
        GenericRawResults<String[]> queryRaw = helper.getDaoFor(LayerVectorAttributeDict.class)
                .queryBuilder()
                .selectRaw("MAX(order_key)")
                .where()
                .eq("layer_vector_attribute_id", attributeId)
                .queryRaw();
        String[] firstResult = queryRaw.getFirstResult();
        if (firstResult[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(firstResult[0]) + 1;
        }
    }

    /**
     * Next order key among map layers of one map, or of no map when mapId is null, whose Layer has
     * the given type string. The maximum is taken over the join, so layers of other types on the
     * same map do not affect it.
     */
    public static int getNextOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        Where<Layer, Integer> where = layerQb.where().eq("type", layerType);
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where();
        if(mapId == null) {
            mapLayerWhere = mapLayerWhere.isNull("map_id");
        }else {
            mapLayerWhere = mapLayerWhere.eq("map_id", mapId);
        }
        layerQb.setWhere(where);
        mapLayerQb.setWhere(mapLayerWhere);
        GenericRawResults<String[]> queryRaw = mapLayerQb
                .join(layerQb)
                .selectRaw("MAX(order_key)").queryRaw();

        String[] firstResult = queryRaw.getFirstResult();
        if (firstResult[0] == null) {
            return 1;
        } else {
            // Math.max keeps the result at least 1: a maximum of 4 gives 5, while a maximum of -3
            // gives 1 rather than -2.
            return Math.max(1, Integer.valueOf(firstResult[0]) + 1);
        }
    }

    /**
     * Adds one to the order key of every map layer of the given type on the given map, writing
     * each row back. Example: keys 1, 2, 3 become 2, 3, 4, leaving 1 free for a new layer.
     */
    public static void prepareFirstOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
        if(mapId == null) {
            throw new IllegalArgumentException("Map id can not be null");
        }
        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();

        Where<Layer, Integer> where = layerQb.where().eq("type", layerType);
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where().eq("map_id", mapId);
        layerQb.setWhere(where);
        mapLayerQb.setWhere(mapLayerWhere);
        List<MapLayer> mapLayerList= mapLayerQb
                .join(layerQb)
                .query();
        // One update statement per row; the loop does not run inside a transaction in this method.
        for (MapLayer current : mapLayerList) {
            current.setOrderKey(current.getOrderKey() + 1);
            mapLayerDao.update(current);
        }
    }

    /**
     * Returns an order key for a new map. If fewer maps exist than orderKey, it returns the count
     * plus one and changes nothing: 3 maps and orderKey 10 give 4. Otherwise maps at or above
     * orderKey move up by one: 12 maps keyed 1 to 12 with orderKey 10 become ..., 9, 11, 12, 13,
     * and 10 is returned.
     */
    public static int checkMapNOrderKeyAvailabilityAndShiftOtherOrderKeys(MetaDatabaseHelper helper, int orderKey) throws SQLException {
        Dao<Map,Integer> mapDao = helper.getDaoFor(Map.class);
        List<Map> mapList = mapDao.queryForAll();
        if (mapList.size() < orderKey) {
            return mapList.size() + 1;
        } else {
            // Every map is written back, including those whose key did not change.
            for (Map current : mapList) {
                if (current.getOrderKey() >= orderKey) {
                    current.setOrderKey(current.getOrderKey() + 1);
                }
                mapDao.update(current);
            }
            return orderKey;
        }
    }

    public static Map createCreatorMapIfNotExists(MetaDatabaseHelper helper) throws SQLException {

        // Uses fixed defaults for CRS, name and description, and no attribution.
        return createCreatorMapIfNotExists(helper, 2180, "Mapa ochrony przyrody", "Dane planu ochrony PN", null);
    }

    /**
     * Returns an existing map with this name unchanged, without adding layers to it. Otherwise it
     * creates the map and then one map layer for each table in the list below.
     */
    public static Map createCreatorMapIfNotExists(MetaDatabaseHelper helper, int crs, String name, String desc, String attribution) throws SQLException {

        Dao<Map,Integer> mapDao = helper.getDaoFor(Map.class);

        Map creatorMap = mapDao.queryBuilder().where().eq("name", name).queryForFirst();
        if (creatorMap != null) {
            return creatorMap;
        }
        creatorMap = new Map();
        creatorMap.setCrs(crs);
        creatorMap.setName(name);
        creatorMap.setAlterable(false);
        creatorMap.setDescription(desc);
        if(!TextUtils.isEmpty(attribution)) {
            creatorMap.setAttribution(attribution);
        }
        // Asks for order key 10, which either shifts existing maps at 10 and above up by one or,
        // with fewer than 10 maps, falls back to the map count plus one.
        int nextOrderKey = checkMapNOrderKeyAvailabilityAndShiftOtherOrderKeys(helper, 10);
        creatorMap.setOrderKey(nextOrderKey);
        // create stores the row and sets its generated id, which the map layers below need for
        // setMap and for getNextOrderKey.
        mapDao.create(creatorMap);

        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<LayerVector, Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);

        List<Pair<String, String>> layerData = Arrays.asList(
                new Pair<>("nadl_pol", "Granica Parku"),
                new Pair<>("oddz_pol", "Oddziały"),
                new Pair<>("les_pol", "Obwody ochronne"),
                new Pair<>("wydz_pol", "Wydzielenia"),
                new Pair<>("ow_pkt", "Opisy wydzieleń"),
                new Pair<>("od_pkt", "Opisy oddziałów"),
                new Pair<>("ciek_lin", "Cieki"),
                new Pair<>("kom_lin", "Komunikacja (LMN)"));

        // Each pair is a data table name and the display name for its map layer. Each table must
        // already have a LayerVector row: with none, getLayerForLayerData is passed null, and
        // layer.getName() would fail if no Layer is found.
        for (Pair<String, String> currentLayerData : layerData) {
            LayerVector layerVector = layerVectorDao.queryBuilder().where().eq("data_table_name", currentLayerData.first).queryForFirst();
            Layer layer = getLayerForLayerData(helper, layerVector);
            MapLayer mapLayer = new MapLayer();
            mapLayer.setLayer(layer);
            mapLayer.setName(currentLayerData.second);
            // Each map layer gets its own newly stored copy of a style, so deleting one map
            // layer's style does not affect other maps.
            mapLayer.setStyle(prepareLayerStyle(layer.getName(), layer.getId(), helper));
            mapLayer.setVisible(true);
            mapLayer.setMap(creatorMap);
            // Runs after the previous mapLayerDao.create, so each layer sees the one before it.
            // With all eight layers of one type, keys come out as 1 to 8 in list order.
            mapLayer.setOrderKey(getNextOrderKey(helper, creatorMap.getId(), layer.getType()));
            mapLayerDao.create(mapLayer);
        }
        return creatorMap;
    }

    /**
     * Copies a style for a layer into a new Style row and returns it. It first tries the
     * DefaultStyle whose name starts with layerName, taking the first in name order (e.g. "ab"
     * before "ab_x"); failing that, it copies the style of the most recently created map layer for
     * layerId. Returns null when neither exists.
     */
    private static Style prepareLayerStyle(String layerName, Integer layerId, MetaDatabaseHelper helper) throws SQLException {
        DefaultStyle defaultStyle = helper.getDaoFor(DefaultStyle.class)
                .queryBuilder()
                .orderBy("name", true)
                .where()
                .like("name", layerName + "%").queryForFirst();

        if (defaultStyle != null) {
            Style style = new Style();
            style.setName(defaultStyle.getName());
            style.setSldXml(defaultStyle.getSldXml());
            // The copy is created before returning, so the caller gets a Style with a database id
            // to link from the map layer.
            helper.getDaoFor(Style.class).create(style);
            return style;
        } else {
            // get style from last map
            MapLayer lastFoundLayer = helper.getDaoFor(MapLayer.class)
                    .queryBuilder()
                    .orderBy("id", false)
                    .where()
                    .eq("layer_id", layerId)
                    .queryForFirst();

            // Highest id means the most recently created map layer for this layer.
            if (lastFoundLayer != null) {
                Style lastLayerStyle = lastFoundLayer.getStyle();
                Style style = new Style();
                style.setName(lastLayerStyle.getName());
                style.setSldXml(lastLayerStyle.getSldXml());
                helper.getDaoFor(Style.class).create(style);
                return style;
            }
        }

        return null;
    }

    /**
     * Adds one to the order key of every map layer with null map_id, of any layer type, freeing
     * the lowest key in the same way as prepareFirstOrderKey.
     */
    public static void prepareFirstOrderKeyForMeasurements(MetaDatabaseHelper helper) throws SQLException {
        Dao<MapLayer,Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where().isNull("map_id");
        mapLayerQb.setWhere(mapLayerWhere);
        List<MapLayer> mapLayerList= mapLayerQb
                .query();
        for (MapLayer current : mapLayerList) {
            current.setOrderKey(current.getOrderKey() + 1);
            mapLayerDao.update(current);
        }
    }

    /**
     * Used to calculate a new name for the map. If map `Mapa` exists the new one will be `Mapa 1` etc.
     *
     * @param helper database connection
     * @param resources all available localized strings
     * @return new map name if can not be obtained throws IllegalStateException
     */
    public static String getNextDefaultMapName(MetaDatabaseHelper helper, Resources resources) {
        // Any exception, database or regex, is wrapped in IllegalStateException at the end, so
        // callers need not handle SQLException.
        try {
            List<Map> mapList = helper.getDaoFor(Map.class).queryForAll();
            String mapName = resources.getString(R.string.new_map_name_template);
            // With no maps at all the template name is returned without a number.
            if (mapList.size() == 0) {
                return mapName;
            }

            // Matches names equal to the template or the template followed by whitespace and
            // digits; "Mapa" and "Mapa 2" match, "Mapa X" does not.
            final String regex = mapName + "($|\\s[0-9]+)";
            int newIncrement = 0;
            for (Map current : mapList) {
                String currentName = current.getName();
                if (currentName.matches(regex)) {
                    // Strips the template and the separator, leaving the number text, or an empty
                    // string for the bare template.
                    currentName = currentName.replaceAll(mapName + "($|\\s)", "");
                    if (currentName.length() > 0) {
                        try {
                            // A numbered name n pushes the result to at least n + 1. Walking
                            // "Mapa", "Mapa 1", "Mapa 3" in that order gives 1, then 2, then 4, so
                            // the result is "Mapa 4".
                            int mapNumber = Integer.valueOf(currentName) + 1;
                            if (mapNumber > newIncrement) {
                                newIncrement = mapNumber;
                            }
                            continue;
                        } catch (NumberFormatException e) {
                            // not a number, counted as one more map below
                        }
                    }
                    // Reached for the bare template name, or when the digits do not parse as an
                    // int; it counts one more map.
                    newIncrement++;
                }
            }
            // Zero means no name matched, so the template is returned without a suffix.
            return mapName + (newIncrement != 0 ? " " + newIncrement : "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes everything tied to a layer's data: the styles of its map layers, the map layers, the
     * Layer row and, for vector data, its attribute dictionary entries and attributes. The
     * LayerData row itself is not deleted here. A Layer must exist for the data, or
     * syncLayer.getId() throws NullPointerException.
     */
    public static void clearEntriesRelatedTo(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
        Layer syncLayer = getLayerForLayerData(helper, layerData);
        List<MapLayer> mapLayers = helper.getDaoFor(MapLayer.class).queryForEq("layer_id", syncLayer.getId());
        for (MapLayer mapLayer : mapLayers) {
            Style mapLayerStyle = mapLayer.getStyle();
            // Styles are deleted while the map layers still reference them, one map layer at a
            // time; each map layer owns its own Style copy.
            helper.getDaoFor(Style.class).delete(mapLayerStyle);
        }
        // Map layers go before the Layer they reference, and the Layer is deleted after them.
        helper.getDaoFor(MapLayer.class).delete(mapLayers);
        helper.getDaoFor(Layer.class).delete(syncLayer);

        // Only vector data has attributes; other data types stop after the Layer is deleted.
        if (layerData instanceof LayerVector) {
            LayerVector lv = (LayerVector)layerData;
            List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class)
                    .queryForEq("layer_vector_id", lv.getId());
            if (attributes != null && !attributes.isEmpty()) {
                for (LayerVectorAttribute attribute : attributes) {
                    List<LayerVectorAttributeDict> dict = helper.getDaoFor(LayerVectorAttributeDict.class)
                            .queryForEq("layer_vector_attribute_id", attribute.getId());
                    if (dict != null && !dict.isEmpty()) {
                        // Dictionary entries are removed before their attribute, so no entry is
                        // left pointing at a deleted attribute.
                        helper.getDaoFor(LayerVectorAttributeDict.class).delete(dict);
                    }
                }
                helper.getDaoFor(LayerVectorAttribute.class).delete(attributes);
            }
        }
    }

    /**
     * Returns the CRS entry of the WMS server for the given CRS code.
     */
    public static WmsServerCrs getLayerCrsText(MetaDatabaseHelper helper, Integer wmsServerId, Integer crsCode) throws SQLException {
        // Returns the first row for the server and CRS code, or null when the server has no entry
        // for that code.
        Dao<WmsServerCrs, Integer> wmsServerCrsDao = helper.getDaoFor(WmsServerCrs.class);
        return wmsServerCrsDao.queryBuilder().where().eq("wms_server_id", wmsServerId).and().eq("crs", crsCode).queryForFirst();
    }

    /**
     * Returns the column name of the attribute with the given display name on the table's first
     * LayerVector, or null when no LayerVector has that table name. get(0) throws
     * IndexOutOfBoundsException when the attribute does not exist.
     */
    public static String getAttributeColumnName(MetaDatabaseHelper helper, String tableName, String attributeName) throws SQLException {
        Dao<LayerVector, Integer> layDao = helper.getDaoFor(LayerVector.class);
        List<LayerVector> vectors = layDao.queryForEq("data_table_name", tableName);
        if (vectors.size() > 0) {
            Dao<LayerVectorAttribute, Integer> layVectAtDao = helper.getDaoFor(LayerVectorAttribute.class);
            QueryBuilder<LayerVectorAttribute, Integer> qb = layVectAtDao.queryBuilder();
            Integer layVectId = vectors.get(0).getId();
            LayerVectorAttribute layerVector = qb.where().eq("layer_vector_id", layVectId).and().eq("name", attributeName).query().get(0);
            return layerVector.getColumnName();
        }
        return null;
    }

    /**
     * Monitoring counterpart of getAttributeColumnName, looked up through LayerVectorMonit by
     * monit_table_name; same null and IndexOutOfBoundsException behavior.
     */
    public static String getAttributeMonitColumnName(MetaDatabaseHelper helper, String tableName, String attributeName) throws SQLException {
        Dao<LayerVectorMonit, Integer> layDao = helper.getDaoFor(LayerVectorMonit.class);
        List<LayerVectorMonit> monits = layDao.queryForEq("monit_table_name", tableName);
        if (monits.size() > 0) {
            Dao<LayerVectorAttributeMonit, Integer> layVectAtDao = helper.getDaoFor(LayerVectorAttributeMonit.class);
            QueryBuilder<LayerVectorAttributeMonit, Integer> qb = layVectAtDao.queryBuilder();
            Integer layVectMonitId = monits.get(0).getId();
            LayerVectorAttributeMonit layerMonit = qb.where().eq("layer_vector_monit_id", layVectMonitId).and().eq("name", attributeName).query().get(0);
            return layerMonit.getColumnName();
        }
        return null;
    }

    public static boolean isMonitoringLayer(MetaDatabaseHelper helper, String dataTableName) throws SQLException {

        // The table name is bound through the ? parameter rather than joined into the SQL text.
        // The count is of monitoring attribute rows linked to the LayerVector with this data table
        // name.
        GenericRawResults<String[]> monitoringsCount = helper.getDaoFor(LayerVector.class).queryRaw("SELECT COUNT(*) FROM LAYER_VECTOR JOIN LAYER_VECTOR_ATTRIBUTE_M ON LAYER_VECTOR_ATTRIBUTE_M.LAYER_VECTOR_ID = LAYER_VECTOR.ID WHERE DATA_TABLE_NAME =?", dataTableName);
        // COUNT(*) always yields one row, so getFirstResult()[0] holds a number string; any count
        // above zero means the table has monitoring attributes.
        return Integer.valueOf(monitoringsCount.getFirstResult()[0]) > 0;
    }

    /**
     * Loads the GeoPackage raster data for the layer and reports whether the file path stored in
     * db_name exists on disk. A SQLException is printed and gives false.
     */
    public static boolean isGeoPackageExternal(MetaDatabaseHelper helper, Layer layer) {
        try {
            QueryHelper.getLayerData(helper, layer);
            LayerRasterGeoPackage layerGp = ((LayerRasterGeoPackage)layer.getData());
            // selectColumns limits the query to db_name; it is the only field read from the
            // returned object.
            GeoPackage gp = helper.getDaoFor(GeoPackage.class).queryBuilder().selectColumns("db_name").where().eq("id", layerGp.getDb().getId()).queryForFirst();
            return new File(gp.getDbName()).exists();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the extent covering all bounding boxes in the given CRS for the named layers of this
     * layer's WMS server, or null when none are stored.
     */
    public static MapExtent getWMSLayerExtend(MetaDatabaseHelper helper, LayerWms layerWms, int crs) throws SQLException {
        QueryBuilder<WmsServerLayer,Integer> wmsLayersQueryBuilder = helper.getDaoFor(WmsServerLayer.class).queryBuilder();
        // The layer names come from the layer's own list; only server layers with one of those
        // names on the same server are joined.
        wmsLayersQueryBuilder.where().eq("wms_server_id", layerWms.getWmsServer().getId()).and().in("name", layerWms.getLayerListAsSet());

        QueryBuilder<WmsServerLayerBoundingBox,Integer> boundingBoxQueryBuilder = helper.getDaoFor(WmsServerLayerBoundingBox.class).queryBuilder();
        boundingBoxQueryBuilder.where().eq("crs", crs);

        // The CRS filter is on the bounding boxes, the server and name filter on the joined server
        // layers; the query returns bounding boxes matching both.
        List<WmsServerLayerBoundingBox> wmsLayerBoundaryBoxList = boundingBoxQueryBuilder.join(wmsLayersQueryBuilder).query();

        if(wmsLayerBoundaryBoxList.size() > 0 ) {
            // The list is non-empty here, so the helper always finds values for all four bounds.
            return getMapExtendForWmsServerLayerBoundingBoxList(wmsLayerBoundaryBoxList, layerWms.getWmsServer().isAxisRevert());
        } else {
            return null;
        }
    }

    /**
     * Fetches bounding boxes of the layer's named server layers in every CRS and groups them by
     * CRS code, keeping query order within each group. An empty result gives an empty map.
     */
    public static HashMap<Integer, List<WmsServerLayerBoundingBox>> getWMSLayerExtend(MetaDatabaseHelper helper, LayerWms layerWms) throws SQLException {
        QueryBuilder<WmsServerLayer,Integer> wmsLayersQueryBuilder = helper.getDaoFor(WmsServerLayer.class).queryBuilder();
        wmsLayersQueryBuilder.where().eq("wms_server_id", layerWms.getWmsServer().getId()).and().in("name", layerWms.getLayerListAsSet());

        List<WmsServerLayerBoundingBox> wmsLayerBoundaryBoxList = helper.getDaoFor(WmsServerLayerBoundingBox.class).queryBuilder().join(wmsLayersQueryBuilder).query();

        HashMap<Integer, List<WmsServerLayerBoundingBox>> crsBoundingBoxMap = new HashMap<>();

        // Creates the list for a CRS on its first box and appends later boxes with the same CRS to
        // it.
        for(WmsServerLayerBoundingBox bb : wmsLayerBoundaryBoxList) {
            if(crsBoundingBoxMap.containsKey(bb.getCrs())) {
                crsBoundingBoxMap.get(bb.getCrs()).add(bb);
            } else {
                List<WmsServerLayerBoundingBox> bbl = new ArrayList<>();
                bbl.add(bb);
                crsBoundingBoxMap.put(bb.getCrs(), bbl);
            }
        }

        return crsBoundingBoxMap;
    }

    /**
     * Takes the union of all boxes: the smallest min and largest max on each axis. Boxes (0, 0,
     * 10, 5) and (-2, 1, 8, 9) give (-2, 0, 10, 9). Returns null only for an empty list.
     */
    private static MapExtent getMapExtendForWmsServerLayerBoundingBoxList(List<WmsServerLayerBoundingBox> wmsLayerBoundaryBoxList, boolean axisRevert) {
        Double minX = null;
        Double minY = null;
        Double maxX = null;
        Double maxY = null;
        
        for(WmsServerLayerBoundingBox boundingBox : wmsLayerBoundaryBoxList) {

            // Each bound is converted with Double.valueOf before comparing; the first box sets all
            // four values because they start null.
            if(minX == null || ( minX > Double.valueOf(boundingBox.getMinX())  )) {
                minX = Double.valueOf(boundingBox.getMinX());
            }
            if(minY == null || ( minY > Double.valueOf(boundingBox.getMinY())  )) {
                minY = Double.valueOf(boundingBox.getMinY());
            }
            if(maxX == null || ( maxX < Double.valueOf(boundingBox.getMaxX())  )) {
                maxX = Double.valueOf(boundingBox.getMaxX());
            }
            if(maxY == null || ( maxY < Double.valueOf(boundingBox.getMaxY())  )) {
                maxY = Double.valueOf(boundingBox.getMaxY());
            }
        }
        
        if(minX != null && minY != null && maxX != null && maxY != null) {
            // With axis reversal on and a selected map CRS other than the OpenStreetMap SRID, X
            // and Y are swapped when building the extent; otherwise they pass through in order.
            if(axisRevert && AppProperties.getInstance().getSelectedMapCrs() != SpatialReferenceSystem.OpenStreetMap.getSRID()) {
                return new MapExtent(minY, minX, maxY, maxX);
            } else {
                return new MapExtent(minX, minY, maxX, maxY);
            }

        } else {
            return null;
        }
    }

    /**
     * Returns all WMS servers except those tied to a nadl that none of the synced forests
     * qualifies for.
     */
    public static List<WmsServer> getWmsServers(MetaDatabaseHelper dbHelper, List<String> syncedForests) throws SQLException {
        List<WmsServer> servers = dbHelper.getDaoFor(WmsServer.class).queryForAll();
        removePrivateWmsServers(servers, syncedForests);
        return servers;
    }

    /**
     * Returns ids of WMS layer data in the given CRS that are either not tied to an rdlp or
     * qualify for at least one of the forest base names.
     */
    public static List<Integer> getWmsLayerIds(MetaDatabaseHelper helper, int crs, List<String> forestBaseNames) throws SQLException {
        // Only id and the server foreign key are selected, which is all the loop below reads from
        // each row.
        List<LayerWms> layerWmses = helper.getDaoFor(LayerWms.class)
                .queryBuilder()
                .selectColumns("id", "wms_server_id")
                .where()
                .eq("crs", crs)
                .query();
        List<Integer> ids = new ArrayList<>(layerWmses.size());

        for (LayerWms current : layerWmses) {
            // Layers on servers with no rdlp are always included, even with an empty forest list.
            if (StringUtils.isNullOrEmpty(current.getWmsServer().getRdlp())) {
                ids.add(current.getId());
            } else {
                // One qualifying forest is enough; break stops the scan so the id is added once.
                for (String forestsBaseName:forestBaseNames) {
                    if(serverQualifies(current.getWmsServer(), ForestData.of(forestsBaseName))) {
                        ids.add(current.getId());
                        break;
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Marks for removal each server with a non-empty nadl that no synced forest qualifies for.
     * Servers without nadl are always kept.
     */
    private static void removePrivateWmsServers(List<WmsServer> servers, List<String> syncedForests) {
        List<WmsServer> toRemove = new ArrayList<>();
        for (WmsServer server : servers) {
            if (!StringUtils.isNullOrEmpty(server.getNadl())) {
                boolean found = false;
                for(String forest : syncedForests) {
                    if (serverQualifies(server, ForestData.of(forest))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    toRemove.add(server);
                }
            }
        }
        // Removed after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        servers.removeAll(toRemove);
    }

    /**
     * Decides whether a server belongs to a forest. No rdlp qualifies for any forest; an rdlp
     * match with no nadl qualifies for the whole rdlp; an rdlp match with a nadl also needs an
     * equal nadl. Comparisons here are case-sensitive.
     */
    private static boolean serverQualifies(WmsServer server, ForestData forestData) {
        if (server.getRdlp() == null) {
            return true;
        } else if (server.getRdlp().equals(forestData.rdlp) && server.getNadl() == null) {
            return true;
        } else if(server.getRdlp().equals(forestData.rdlp)) {
            if(server.getNadl() == null) {
                throw new IllegalStateException("its not supposed to happen");
            } else {
                return server.getNadl().equals(forestData.nadl);
            }
        } else {
            return false;
        }
    }

    /**
     * Sets alterable on layers with the given name, leaving any row whose alterable is 0
     * unchanged. Example: a row with alterable 1 and argument 2 becomes 2; a row with 0 stays 0.
     */
    public static void changeLayerAlterableIfNot0(MetaDatabaseHelper helper, String layerName, int alterable) throws SQLException{
        Dao<Layer, Integer> layDao = helper.getDaoFor(Layer.class);
        // The int value is placed into the SQL text, while the layer name is bound through the ?
        // parameter.
        layDao.updateRaw("UPDATE layer set alterable = "+alterable+" where name = ? AND alterable != 0", layerName);
    }
}
