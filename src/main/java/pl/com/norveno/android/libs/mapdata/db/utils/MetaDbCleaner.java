/*
 * Opens the meta database file at the given path, runs a series of table clears and deletes as one
 * batch through the Layer DAO, then vacuums and closes the database. Private map ids are collected
 * first and then drive both the map deletion and the map-layer deletion, so those steps depend on
 * that order.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;

/**
 * Cleans a copied project meta database:
 * - clears raster, vector, vector attribute, attribute dictionary and style tables
 * - removes maps which are not private, together with their map layers and map layers without a map
 * - removes layers of {@code Layer.LayerType.RASTER, Layer.LayerType.VECTOR} types
 * and finally vacuums the database.
 */
public class MetaDbCleaner {

	public static void prepareEmptyProjectDb(String metaDbFile) throws Exception {

		final DatabaseOpenHelper srcMetaDbHelper = new DatabaseOpenHelper(metaDbFile, 16);

		Dao<Layer, Integer> dao = srcMetaDbHelper.getDao(Layer.class);
		// callBatchTasks runs the callable's statements grouped as a single ORMLite batch task,
		// and any exception from the callable propagates out of prepareEmptyProjectDb before
		// VACUUM runs.
		dao.callBatchTasks(new Callable<Boolean>() {
							   @Override
							   public Boolean call() throws Exception {

								   // These data tables are emptied wholesale, whichever layer or
								   // map their rows belong to.
								   TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerRaster.class);
								   TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVector.class);
								   TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVectorAttribute.class);
								   TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVectorAttributeDict.class);

								   TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), Style.class);

								   // The ids of private maps form the keep-list; each later map
								   // and map-layer deletion is expressed as "not in" this list.
								   List<Map> maps = srcMetaDbHelper.getDao(Map.class).queryForEq("private", true);
								   List<Object> mapsIds = new ArrayList<>(maps.size());

								   for (Map map : maps) {
									   mapsIds.add(map.getId());
								   }

								   DeleteBuilder<Map, ?> deleteMapsBuilder = srcMetaDbHelper.getDao(Map.class).deleteBuilder();
								   deleteMapsBuilder.where().notIn("id", mapsIds);
								   deleteMapsBuilder.delete();

								   DeleteBuilder<MapLayer, ?> deleteMapLayersBuilder = srcMetaDbHelper.getDao(MapLayer.class).deleteBuilder();
								   // Map layers pointing to any non-private map are removed. In
								   // SQL, NOT IN never matches a NULL map_id, so rows with no map
								   // need the separate isNull delete that follows.
								   deleteMapLayersBuilder.where().notIn("map_id", mapsIds);
								   deleteMapLayersBuilder.delete();

								   DeleteBuilder<MapLayer, ?> deleteMapLayersowithoutMapBuilder = srcMetaDbHelper.getDao(MapLayer.class).deleteBuilder();
								   deleteMapLayersowithoutMapBuilder.where().isNull("map_id");
								   deleteMapLayersowithoutMapBuilder.delete();

								   // The type column is compared against the toString values of
								   // the two enum constants, and the matching layers are removed
								   // in a single delete call.
								   List<Layer> layers = dao.queryBuilder()
										   .where()
										   .in("type", Layer.LayerType.RASTER.toString(), Layer.LayerType.VECTOR.toString())
										   .query();

								   dao.delete(layers);
								   return null;
							   }
						   }
		);
		// VACUUM runs only after the batch has finished and rebuilds the file to reclaim space
		// freed by the deletions; SQLite rejects VACUUM inside an open transaction.
		srcMetaDbHelper.getSQLiteDatabase().execSQL("VACUUM");
		srcMetaDbHelper.close();
	}
}
