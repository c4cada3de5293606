/*
 * Removes layers from maps, or whole maps, in the metadata database through ORMLite DAOs. When
 * deleteSources is true, it also removes the layer's own data. For raster layers that means the
 * data table and possibly its database file. For GeoPackage layers it may mean the package file.
 * For vector layers it means the geometry, meta and monitoring tables plus attribute rows. For WMS
 * layers it means the tile cache. When deleteSources is false, each remove method deletes only the
 * single MapLayer link row (the vector method also removes its style and clears the map's cache).
 * Source removal first loads the layer's type-specific record with QueryHelper.getLayerData, then
 * casts getData() to the matching class.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import dorvoza.RasterDatabase;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mlas.activities.SavedAttributesFilterManager;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerRemover {
	
	private static final String TAG = LayerRemover.class.getSimpleName();
	
	public void removeRasterLayer(MetaDatabaseHelper metaDatabaseHelper, MapLayer layer, boolean deleteSources) throws SQLException {
		if(deleteSources) {
			Layer metaLayer = layer.getLayer();
			QueryHelper.getLayerData(metaDatabaseHelper, metaLayer);
			LayerRaster rastLayer = (LayerRaster) metaLayer.getData();
			String dbName = AppProperties.getInstance().getRasterDbPath(
						rastLayer.getDbIndex());
			RasterDatabase rasterDb = new RasterDatabase();
			try {
				// The inner finally closes the raster database even when drop_table fails. The
				// outer catch turns dorvoza.Exception into SQLException, so callers handle one
				// exception type.
				try {
					// open read-write
					rasterDb.open(dbName, dorvoza.Constants.SQLITE_OPEN_READWRITE);
					String tableName = ((LayerRaster)rastLayer).getDataTableName();
					rasterDb.drop_table(tableName);
				} finally {
					rasterDb.close();
				}
				
				// This deletes every MapLayer that points to this layer, on every map, not only
				// the link that was passed in. Then the Layer and LayerRaster rows are deleted.
				DeleteBuilder<MapLayer,Integer> mapLayerDeleteBuilder = metaDatabaseHelper.getDaoFor(MapLayer.class).deleteBuilder();
				mapLayerDeleteBuilder.where().eq("layer_id", metaLayer.getId());
				mapLayerDeleteBuilder.delete();
				metaDatabaseHelper.getDaoFor(Layer.class).delete(metaLayer);
				Dao<LayerRaster,Integer> rasterDao = metaDatabaseHelper.getDaoFor(LayerRaster.class);
				rasterDao.delete(rastLayer);
				int dbIndex = rastLayer.getDbIndex();
				// The count is taken after this layer's LayerRaster row is gone, so zero means no
				// remaining layer uses the same database index. For example, if two layers share
				// index 3, removing the first leaves a count of 1 and keeps the file. Removing the
				// second gives 0 and deletes both the file and its journal.
				boolean layersInDbEmpty = RasterQueryHelper.getLayersInDb(metaDatabaseHelper, dbIndex) == 0;
				if(layersInDbEmpty)
				{
					File journalFile = new File(RasterDatabase.getJournalFilePath(dbName));
					journalFile.delete();
					File rastFile = new File(dbName);
					rastFile.delete();
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Cannot remove raster layer due to error: "+e.getMessage());
				throw new SQLException(e);
			}
		}
		else {
			// Without deleteSources, only this map's link row is removed. The layer, its data
			// table and its files stay for other maps.
			metaDatabaseHelper.getDaoFor(MapLayer.class).delete(layer);
		}
	}

	public void removeGeoPackageRasterLayer(MetaDatabaseHelper metaDatabaseHelper, MapLayer layer, boolean deleteSources) throws SQLException {
		if(deleteSources){
			Layer metaLayer = layer.getLayer();
			QueryHelper.getLayerData(metaDatabaseHelper, metaLayer);
			LayerRasterGeoPackage rastLayer = (LayerRasterGeoPackage) metaLayer.getData();
				// This follows the same order as the raster case: all map links, then the Layer
				// row, then the GeoPackage layer record.
				DeleteBuilder<MapLayer, Integer> mapLayerDeleteBuilder = metaDatabaseHelper.getDaoFor(MapLayer.class).deleteBuilder();
				mapLayerDeleteBuilder.where().eq("layer_id", metaLayer.getId());
				mapLayerDeleteBuilder.delete();
				metaDatabaseHelper.getDaoFor(Layer.class).delete(metaLayer);
				Dao<LayerRasterGeoPackage, Integer> rasterDao = metaDatabaseHelper.getDaoFor(LayerRasterGeoPackage.class);
				rasterDao.delete(rastLayer);
			// The GeoPackage row is found by database name, loading only its id. The count that
			// follows tells whether any other GeoPackage layer still refers to it.
			GeoPackage geopackage = metaDatabaseHelper.getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where().eq(
					"db_name", rastLayer.getDb().getDbName()).queryForFirst();
			long dbCount = metaDatabaseHelper.getDaoFor(LayerRasterGeoPackage.class).queryBuilder().where().eq(
				"db_id", geopackage.getId()).countOf();
		if (dbCount == 0) {
			// Once no layer uses the package, its metadata row is always deleted. The file and its
			// "-journal" companion are deleted only when the package counts as local.
			boolean geopackageLocal = isGpkgLocal(rastLayer.getDb().getDbName());
			if(geopackageLocal){
				rastLayer.getDb().getDbFile().delete();		
					if(new File(rastLayer.getDb().getDbFile() + "-journal").exists()) {
						new File(rastLayer.getDb().getDbFile() + "-journal").delete();
					}
				}
				metaDatabaseHelper.getDaoFor(GeoPackage.class).delete(geopackage);
			}
		} else {
			metaDatabaseHelper.getDaoFor(MapLayer.class).delete(layer);
		}
	}
	
	/**
	 * A name without the platform path separator counts as local. On Android, "roads.gpkg" is
	 * local and "sdcard/roads.gpkg" is not.
	 */
	public boolean isGpkgLocal(String dbName){
		return !dbName.contains(File.separator);
	}
	
	
	public void removeVectorLayer(MetaDatabaseHelper metaDatabaseHelper, MapLayer layer, boolean deleteSources) throws SQLException {
		removeVectorLayer(metaDatabaseHelper, AppProperties.getInstance().getVectorDbPath(), layer, deleteSources);
	}
	
	/**
	 * vectorDb chooses which vector database file holds the layer's tables. The one-argument
	 * overload passes the application's default vector database path.
	 */
	public void removeVectorLayer(MetaDatabaseHelper metaDatabaseHelper, String vectorDb, MapLayer layer, boolean deleteSources) throws SQLException {
		if(deleteSources) {
			Layer metaLayer = layer.getLayer();
			QueryHelper.getLayerData(metaDatabaseHelper, metaLayer);
			LayerVector vectLayer = (LayerVector) metaLayer.getData();
				try {
					// For the default database, the shared AMLDatabase instance is used and left
					// open. Any other path is opened read-write here and closed in the finally
					// block.
					if(AppProperties.getInstance().getVectorDbPath().equals(vectorDb)) {
						VectorDatabase aml = AMLDatabase.getInstance();
						// The geometry table is dropped together with its "Geometry" column. The
						// companion "_meta" table is dropped only if it exists, and the monitoring
						// tables go last.
						aml.drop_geometry_table(vectLayer.getDataTableName(), "Geometry");
						if(aml.table_exists(vectLayer.getDataTableName()+"_meta")) {
							aml.drop_table(vectLayer.getDataTableName()+"_meta");
						}
						removeMonitoringTables(metaDatabaseHelper, aml, vectLayer);
					}
					else {
						VectorDatabase vectorDatabase = new VectorDatabase();
						try {
							// open read-write
							vectorDatabase.open(vectorDb, dorvoza.Constants.SQLITE_OPEN_READWRITE);
							vectorDatabase.drop_geometry_table(vectLayer.getDataTableName(), "Geometry");
							if(vectorDatabase.table_exists(vectLayer.getDataTableName()+"_meta")) {
								vectorDatabase.drop_table(vectLayer.getDataTableName()+"_meta");
							}
							removeMonitoringTables(metaDatabaseHelper, vectorDatabase, vectLayer);
						} finally {
							vectorDatabase.close();
						}
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Cannot remove vector layer due to error: "+e.getMessage());
					throw new SQLException(e);
				}
				
				Dao<MapLayer,Integer> mapLayerDao = metaDatabaseHelper.getDaoFor(MapLayer.class);
				Dao<Style,Integer> styleDao = metaDatabaseHelper.getDaoFor(Style.class);
				// For each map that showed this layer, the map's vector cache is cleared and the
				// link's style is deleted before the link row itself.
				List<MapLayer> mapLayers = mapLayerDao.queryBuilder().where().eq("layer_id", metaLayer.getId()).query();
				for(MapLayer currMapLayer : mapLayers){
					if(currMapLayer.getMap()!=null){
						VectorDatabaseCache vectorDatabaseCache = VectorDatabaseCache.getInstance();
						vectorDatabaseCache.clearCacheForMap(currMapLayer.getMap().getId());
					}
					if(currMapLayer.getStyle() != null) {
						styleDao.delete(currMapLayer.getStyle());
					}
					mapLayerDao.delete(currMapLayer);
				}
				Dao<LayerVectorAttribute,Integer> vectorAttributeDao = metaDatabaseHelper.getDaoFor(LayerVectorAttribute.class);
				Dao<LayerVectorAttributeDict,Integer> vectorAttributeDictDao = metaDatabaseHelper.getDaoFor(LayerVectorAttributeDict.class);
				DeleteBuilder<LayerVectorAttributeDict,Integer> vectorAttrbuteDictDeleteBuilder = vectorAttributeDictDao.deleteBuilder();
				// Dictionary rows for each attribute are deleted before the attribute row. reset()
				// clears the previous where clause, so each delete matches only the current
				// attribute id.
				for(LayerVectorAttribute vectLayerAttribute : vectLayer.getAttributes()) {
					vectorAttrbuteDictDeleteBuilder.reset();
					vectorAttrbuteDictDeleteBuilder.where().eq("layer_vector_attribute_id", vectLayerAttribute.getId());
					vectorAttrbuteDictDeleteBuilder.delete();
					vectorAttributeDao.delete(vectLayerAttribute);
				}
				Dao<Layer,Integer> layerDao = metaDatabaseHelper.getDaoFor(Layer.class);
				layerDao.delete(metaLayer);
				
				Dao<LayerVector,Integer> vectorDao = metaDatabaseHelper.getDaoFor(LayerVector.class);
				vectorDao.delete(vectLayer);
				// Saved attribute filters are keyed by the data table name, so they are removed
				// using the same name that was dropped above.
				SavedAttributesFilterManager.remove(vectLayer.getDataTableName(), metaDatabaseHelper.getContext());
			}
		else {
			if(layer.getStyle() != null) {
				Dao<Style,Integer> styleDao = metaDatabaseHelper.getDaoFor(Style.class);
				styleDao.delete(layer.getStyle());
			}
			VectorDatabaseCache vectorDatabaseCache = VectorDatabaseCache.getInstance();
			// The cache is cleared for the map this link belongs to, so that map no longer holds
			// cached data for the removed layer.
			vectorDatabaseCache.clearCacheForMap(layer.getMap().getId());
			metaDatabaseHelper.getDaoFor(MapLayer.class).delete(layer);
		}
	}

	/**
	 * Called with whichever vector database connection the caller is using. drop_table_if_exist
	 * lets a monitoring whose table was never created still have its metadata row deleted.
	 */
	private void removeMonitoringTables(MetaDatabaseHelper metaDatabaseHelper,
			VectorDatabase vectorDatabase, LayerVector vectLayer) throws dorvoza.Exception, SQLException {
		if(vectLayer.getMonitorings()!=null&&!vectLayer.getMonitorings().isEmpty()) {
			Dao<LayerVectorMonit,Integer> monitDao = metaDatabaseHelper.getDaoFor(LayerVectorMonit.class);
			for(LayerVectorMonit monit : vectLayer.getMonitorings()) {
				vectorDatabase.drop_table_if_exist(monit.getMonitTableName());
				for(LayerVectorAttributeMonit monitAttr : monit.getAttributes()) {
					if(monitAttr.getDictionary()!=null&&!monitAttr.getDictionary().isEmpty()) {
						monitAttr.getDictionary().clear();
					}
				}
				monit.getAttributes().clear();
				monitDao.delete(monit);
			}
		}
	}
	/**
	 * Private maps are rejected before anything is deleted. Otherwise the styles are deleted
	 * first, then all link rows in one batch call, then the map row, and finally the vector cache
	 * for that map id.
	 */
	public void removeMap(MetaDatabaseHelper metaDatabaseHelper, Map map) throws SQLException {
		if(map.isPrivate())
			throw new IllegalArgumentException("Cannot remove a private map!");
		List<MapLayer> mapLayers = metaDatabaseHelper.getDaoFor(MapLayer.class).queryBuilder().where().eq("map_id", map.getId()).query();
		Dao<Style, Integer> styleDao = metaDatabaseHelper.getDaoFor(Style.class);
		Dao<MapLayer, Integer> mapLayerDao = metaDatabaseHelper.getDaoFor(MapLayer.class);
		for(MapLayer currMapLayer : mapLayers) {
			if(currMapLayer.getStyle()!=null) {
				styleDao.delete(currMapLayer.getStyle());
			}
		}
		mapLayerDao.delete(mapLayers);
		metaDatabaseHelper.getDaoFor(Map.class).delete(map);
		CacheManager.clearVectorCacheForMap(map.getId());
	}
	public void removeWMSLayer(MetaDatabaseHelper metaDatabaseHelper, MapLayer layer, boolean deleteSources) throws SQLException {
		if(deleteSources) {
			Layer metaLayer = layer.getLayer();
			// If the layer also appears on a private map, as judged by PrivateMapHelper, only this
			// link is removed even when deleteSources is set. The WMS definition and its cache are
			// kept.
			if(PrivateMapHelper.isLayerOnPrivateMap(metaDatabaseHelper, metaLayer)) {
				metaDatabaseHelper.getDaoFor(MapLayer.class).delete(layer);
			}
			else {
				QueryHelper.getLayerData(metaDatabaseHelper, metaLayer);
				LayerWms wmsLayer = (LayerWms) metaLayer.getData();
				DeleteBuilder<MapLayer,Integer> mapLayerDeleteBuilder = metaDatabaseHelper.getDaoFor(MapLayer.class).deleteBuilder();
				mapLayerDeleteBuilder.where().eq("layer_id", metaLayer.getId());
				mapLayerDeleteBuilder.delete();
				metaDatabaseHelper.getDaoFor(Layer.class).delete(metaLayer);
				Dao<LayerWms,Integer> wmsDao = metaDatabaseHelper.getDaoFor(LayerWms.class);
				wmsDao.delete(wmsLayer);
				// The WMS cache is keyed by the WMS record's id together with its CRS, so both
				// values come from the record loaded before deletion.
				WMSDatabaseCache.getInstance().clearCacheForLayer(wmsLayer.getId(), wmsLayer.getCrs());
			}
		}
		else {
			metaDatabaseHelper.getDaoFor(MapLayer.class).delete(layer);
		}
	}
}
