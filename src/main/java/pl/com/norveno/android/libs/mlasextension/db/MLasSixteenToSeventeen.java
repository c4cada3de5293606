/*
 * Upgrades the meta database to version 17. It commits the open transaction, runs the
 * metabase_sixteen_to_seventeen script, then removes the map named "Offline" and the map named
 * "temporary_map_TO_REMOVE" together with their layers, layer styles and vector cache. It then
 * begins a new transaction for the caller.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mlasextension.R;

public class MLasSixteenToSeventeen extends MetaDbConverter{

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 17;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase metaDb,
			File oldDbFile, Context context) throws SQLException {
		
		try{
			
			metaDb.setTransactionSuccessful();
			metaDb.endTransaction();
			
			SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
			
			List<String> readLines = reader.readLines(R.raw.metabase_sixteen_to_seventeen);
			for (String line : readLines){
				metaDb.execSQL(line.replace("\n", " "));
			}

			//usuwamy pierwsza wersje mapy offline i tymczasowa
			try {

				// Each pass deletes the current map, then looks up the next one by the second
				// name. "Offline" is therefore looked up once, and the loop ends when no map named
				// "temporary_map_TO_REMOVE" is found.
				Map mapOffline = QueryHelper.getMapByName(helper, "Offline");
				while (mapOffline != null) {
					List<MapLayer> layers = helper.getDaoFor(MapLayer.class).queryBuilder().where().eq("map_id", mapOffline.getId()).query();
					Dao daoStyle = helper.getDaoFor(Style.class);
					Dao daoMapLayer = helper.getDaoFor(MapLayer.class);
					// Styles are deleted first, while the layer objects still hold references to
					// them.
					for (MapLayer layer : layers) {
						Style style = layer.getStyle();
						if (style != null) {
							daoStyle.delete(style);
						}
					}
					daoMapLayer.delete(layers);
					Dao daoMap = helper.getDaoFor(Map.class);
					daoMap.delete(mapOffline);
					// The id is read from the already loaded object, so it is still available
					// after the row is deleted.
					CacheManager.clearVectorCacheForMap(mapOffline.getId());
					mapOffline = QueryHelper.getMapByName(helper, "temporary_map_TO_REMOVE");
				}

			}catch (SQLException e){
				e.printStackTrace();
			}
			
			metaDb.beginTransaction();
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

}
