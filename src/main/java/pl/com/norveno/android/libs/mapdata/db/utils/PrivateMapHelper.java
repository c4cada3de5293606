/*
 * Static queries over a meta database helper that decide privacy from the Map table's private flag
 * and the MapLayer link table. isLayerOnPrivateMap combines both: it gathers private map ids
 * through getPrivateMaps and then counts the layer's links among them.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

public class PrivateMapHelper {

	public static List<Map> getPrivateMaps(MetaDatabaseHelper MetaDatabaseHelper) throws SQLException {
		return MetaDatabaseHelper.getDaoFor(Map.class).queryForEq("private", true);
	}

	/**
	 * Counts maps that are both private and have this id; a query failure is reported as true
	 * rather than thrown.
	 */
	public static boolean isMapPrivate(MetaDatabaseHelper MetaDatabaseHelper, int id) {
		boolean simpleQuery;
		try {
			long rows = MetaDatabaseHelper.getDaoFor(Map.class).queryBuilder()
					.where()
					.eq("private", true)
					.and()
					.eq("id", id)
					.countOf();
			simpleQuery = rows > 0;
		} catch (SQLException e) {
			simpleQuery = true;
		}
		return simpleQuery;
	}

	public static boolean isLayerOnPrivateMap(MetaDatabaseHelper MetaDatabaseHelper, Layer layer) throws SQLException {
		List<Map> privateMaps = getPrivateMaps(MetaDatabaseHelper);
		List<Object> ids = new ArrayList<>(privateMaps.size());

		for (Map map : privateMaps) {
			ids.add(map.getId());
		}

		// One link row from this layer to any private map is enough to make the result true.
		long countOf = MetaDatabaseHelper.getDaoFor(MapLayer.class).queryBuilder()
				.where()
				.eq("layer_id", layer.getId())
				.and()
				.in("map_id", ids)
				.countOf();

		return countOf > 0;
	}

	/**
	 * queryForFirst yields null when no private map has this name; with several matches only the
	 * first row is returned.
	 */
	public static Map getPrivateMapWithName(MetaDatabaseHelper MetaDatabaseHelper, String name) throws SQLException {
		return (Map) MetaDatabaseHelper.getDaoFor(Map.class).queryBuilder()
				.where()
				.eq("private", true)
				.and()
				.eq("name", name)
				.queryForFirst();
	}

}
