/*
 * Keeps WMS server records in the database through the DAOs of MetaDatabaseHelper, and builds
 * GetCapabilities URLs from what the user typed. An instance loads one WmsServer by id and changes
 * it in memory; updateWmsServer then writes it, and deleteWmsServer removes it with its dependent
 * rows, children before parents. Static saveWms inserts a newly read server with its layers, CRSes
 * and bounding boxes. Static insertWmsLayersAndUpdateServer merges a fresh capabilities result
 * into a stored server by diffing layers. Both static save paths catch SQLException and only log
 * it, and they write the server id back into the DTO only on success.
 */
package pl.com.norveno.android.wms;

import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayerBoundingBox;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

public class WMSServerEditor {
	public static final String Version_1_3_0 = "1.3.0";
	public static final String Version_1_1_1 = "1.1.1";

	/**
	 * Query parameters for the first (1.3.0) and second (1.1.1) GetCapabilities attempts; being
	 * HashMaps, they are appended in hash iteration order, not in the order they were put.
	 */
	private static Map<String, String> GET_CAPABILITIES_FIRST_QUERY_PARAMS = new HashMap<String, String>();
	private static Map<String, String> GET_CAPABILITIES_SECOUND_QUERY_PARAMS;

	/**
	 * Each pattern must match the whole string: an optional scheme, a label of word characters or
	 * hyphens, a dot, then anything, so "example.org/wms" passes but "localhost" does not.
	 */
	private static final String SIMPLE_HTTP_URL_PATTERN = "(http://)?[\\w-]+\\..+";
	private static final String SIMPLE_HTTPS_URL_PATTERN = "(https://)?[\\w-]+\\..+";
	private static final String HTTP_PREFIX = "http";
	private static String TAG = WMSServerEditor.class.toString();

	static {
		GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("REQUEST", "GetCapabilities");
		GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("SERVICE", "WMS");
		GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("VERSION", Version_1_3_0);
		GET_CAPABILITIES_FIRST_QUERY_PARAMS.put("STYLES", "");

		GET_CAPABILITIES_SECOUND_QUERY_PARAMS = new HashMap<String, String>();
		GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("REQUEST", "GetCapabilities");
		GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("SERVICE", "WMS");
		GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("VERSION", Version_1_1_1);
		GET_CAPABILITIES_SECOUND_QUERY_PARAMS.put("STYLES", "");
	}

	private MetaDatabaseHelper helper;
	private WmsServer wmsServer;

	/**
	 * The row is loaded once here and every instance method works on that entity; queryForId gives
	 * null when no row has this id.
	 */
	public WMSServerEditor(MetaDatabaseHelper helper, int wmsServerId) throws SQLException {
		this.helper = helper;
		loadWmsServer(wmsServerId);
	}

	private void loadWmsServer(int id) throws SQLException {
		wmsServer = helper.getDaoFor(WmsServer.class).queryForId(id);
	}

	/**
	 * Changes only the in-memory entity; nothing is stored until updateWmsServer runs.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void setServerCredentials(String login, String password) {
		wmsServer.setUser(login);
		wmsServer.setPassword(password);
	}

	public void setServerSettings(boolean isAxisReverted, boolean isUseOnlineResources, String name) {
		wmsServer.setAxisRevert(isAxisReverted);
		wmsServer.setUseOnlineResource(isUseOnlineResources);
		wmsServer.setName(name);
	}

	@SuppressWarnings("UnusedDeclaration")
	public void updateWmsServer() throws SQLException {
		helper.getDaoFor(WmsServer.class).update(wmsServer);
	}

	/**
	 * For each WMS layer configuration, its tile cache is cleared and its WMS-typed Layer row is
	 * found by layer_data_id; map_layer links to that Layer are deleted before the Layer itself
	 * and before the configuration. Then the server's CRS and server-layer rows are deleted, and
	 * the server row last.
	 */
	public void deleteWmsServer(List<LayerWms> layersToRemove) throws SQLException {

		if (!layersToRemove.isEmpty()) {
			for (LayerWms layerWms : layersToRemove) {
				WMSDatabaseCache.getInstance().clearCacheForLayer(layerWms.getId(), layerWms.getCrs());
				Layer wmsLayer = helper.getDaoFor(Layer.class)
					.queryBuilder()
					.where().eq("layer_data_id", layerWms.getId())
					.and().eq("type", "WMS").queryForFirst();
				DeleteBuilder<MapLayer, Integer> deleteBuilder = helper.getDaoFor(MapLayer.class).deleteBuilder();
				deleteBuilder.where().eq("layer_id", wmsLayer.getId());
				deleteBuilder.delete();
				helper.getDaoFor(Layer.class).delete(wmsLayer);
				helper.getDaoFor(LayerWms.class).delete(layerWms);
			}
		}

		DeleteBuilder<WmsServerCrs, Integer> deleteBuilder = helper.getDaoFor(WmsServerCrs.class).deleteBuilder();
		deleteBuilder.where().eq("wms_server_id", wmsServer.getId());
		deleteBuilder.delete();

		DeleteBuilder<WmsServerLayer, Integer> serverLayerDeleteBuilder = helper.getDaoFor(WmsServerLayer.class).deleteBuilder();
		serverLayerDeleteBuilder.where().eq("wms_server_id", wmsServer.getId());
		serverLayerDeleteBuilder.delete();
		helper.getDaoFor(WmsServer.class).delete(wmsServer);
	}

	public static WmsServerUrls prepareUrls13(String userInputUrl) {
		String baseInputUrl = userInputUrl.startsWith(HTTP_PREFIX) ? userInputUrl : "http://" + userInputUrl;

		Uri parsedBaseInputUrl = Uri.parse(baseInputUrl);
		Uri.Builder builtInputUrl = parsedBaseInputUrl.buildUpon();
		String finalInputUrl;

		// A URL that already carries a GetCapabilities request is used as typed, with the scheme
		// added when missing, as for the base URL.
		if (userInputUrl.contains("REQUEST=GetCapabilities") && userInputUrl.contains("SERVICE=WMS")
				&& userInputUrl.contains("VERSION=")) {
			finalInputUrl = baseInputUrl;
		} else {
			for (Map.Entry<String, String> entry : GET_CAPABILITIES_FIRST_QUERY_PARAMS.entrySet()) {
				builtInputUrl.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			finalInputUrl = builtInputUrl.build().toString();
		}

		return new WmsServerUrls(userInputUrl, baseInputUrl, finalInputUrl);
	}

	/**
	 * Unlike prepareUrls13, no scheme is added; the 1.1.1 parameters are appended to the input as
	 * given, after any query parameters it already carries.
	 */
	public static String prepareUrls11(String userInputUrl) {

		String baseInputUrl = userInputUrl;

		Uri parsedBaseInputUrl = Uri.parse(baseInputUrl);
		Uri.Builder builtInputUrl = parsedBaseInputUrl.buildUpon();
		for (Map.Entry<String, String> entry : GET_CAPABILITIES_SECOUND_QUERY_PARAMS.entrySet()) {
			builtInputUrl.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		String afterInputUrl = builtInputUrl.build().toString();

		return afterInputUrl;
	}

	public static boolean isUrlValid(String url) {
		return url.length() > 0
			&& (url.matches(SIMPLE_HTTP_URL_PATTERN) || url.matches(SIMPLE_HTTPS_URL_PATTERN));
	}

	/**
	 * The three stages of one URL: sAsString is the input as typed, baseInputUrl has the scheme
	 * added, and finalInputUrl is the full request.
	 */
	public static class WmsServerUrls {
		public final String sAsString;
		public final String baseInputUrl;
		public final String finalInputUrl;

		WmsServerUrls(String sAsString, String baseInputUrl, String finalInputUrl) {
			this.sAsString = sAsString;
			this.baseInputUrl = baseInputUrl;
			this.finalInputUrl = finalInputUrl;
		}
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	/**
	 * Abstract and online resource are copied from the freshly read server. The layer diff is
	 * worked out against source's stored layers before anything is written. Removed layers are
	 * then deleted and new ones created, and for servers that are not read-only the matching
	 * layers get updated. The CRS set is replaced, and only bounding boxes whose server layer has
	 * a positive id are created. An IllegalStateException from deleteRemovedLayers is not caught
	 * here.
	 */
	public static void insertWmsLayersAndUpdateServer(MetaDatabaseHelper helper, WmsServer source, WmsServerDTO dto) {
		try {
			source.setAbstractString(dto.getWmsServer().getAbstractString());
			source.setOnlineResource(dto.getWmsServer().getOnlineResource());
			WmsLayersDiff diff = processChanges(source, dto);

			helper.getDaoFor(WmsServer.class).update(source);

			deleteRemovedLayers(helper, diff.layersToRemove);

			for (WmsServerLayer layer : diff.newLayers) {
				layer.setWmsServer(source);
				helper.getDaoFor(WmsServerLayer.class).create(layer);
			}

			if (!source.isReadOnly()) {
				for (WmsServerLayer layer : diff.layersToUpdate) {
					// Matches by name and updates the stored entity rather than the DTO's layer,
					// so the stored row keeps its id.
					for (WmsServerLayer existingLayer : source.getWmsLayers()) {
						if (layer.getName().equals(existingLayer.getName())) {
							existingLayer.setTitle(layer.getTitle());
							existingLayer.setAbstractString(layer.getAbstractString());
							helper.getDaoFor(WmsServerLayer.class).update(existingLayer);
							break;
						}
					}

				}
			}

			// CRS rows are replaced wholesale: all rows for this server are deleted, then each CRS
			// in the DTO is created.
			DeleteBuilder<WmsServerCrs, Integer> wmsCrsDeleteStmt = helper.getDaoFor(WmsServerCrs.class).deleteBuilder();
			wmsCrsDeleteStmt.where().eq("wms_server_id", source.getId());
			wmsCrsDeleteStmt.delete();

			for (WmsServerCrs wmsServerCrs : dto.getWmsCrses()) {
				wmsServerCrs.setWmsServer(source);
				helper.getDaoFor(WmsServerCrs.class).create(wmsServerCrs);
			}

			for (WmsServerLayerBoundingBox wsbb : dto.getBoundingBox()) {
				if (wsbb.getWmsServerLayer().getId() > 0)
					helper.getDaoFor(WmsServerLayerBoundingBox.class).create(wsbb);
			}

			dto.setWmsServerId(source.getId());
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Cannot save WMS server: " + e.getMessage());
		}
	}

	private static void deleteRemovedLayers(MetaDatabaseHelper helper, List<WmsServerLayer> layersToRemove)
		throws SQLException {
		// For each removed server layer, the WMS configurations that use it are first trimmed or
		// deleted; only the deleted ones have their Layer and map_layer rows removed here, and
		// then the layer's bounding boxes and the layer itself go.
		for (WmsServerLayer layer : layersToRemove) {
			List<LayerWms> affectedWmsServerLayers = adjustOrRemoveLayerWms(helper, layer);
			if (affectedWmsServerLayers != null && !affectedWmsServerLayers.isEmpty()) {
				StringBuilder affectedLayersIds = new StringBuilder();
				for (LayerWms l : affectedWmsServerLayers) {
					affectedLayersIds.append(l.getId()).append(',');
				}
				// Drops the trailing comma, e.g. ids 4 and 9 give "4,9," then "4,9"; the non-empty
				// check above guarantees there is one.
				affectedLayersIds.setLength(affectedLayersIds.length() - 1);
				// The map_layer delete must run before the layer delete, because its subquery
				// finds the layer ids through the layer rows.
				String stmtUnmapLayerWMSRemoved = "DELETE FROM map_layer WHERE layer_id IN (SELECT id FROM layer WHERE "
					+ "layer_data_id IN (" + affectedLayersIds.toString() + ") AND type = 'WMS')";
				helper.getDaoFor(MapLayer.class).updateRaw(stmtUnmapLayerWMSRemoved);
				final String stmtDeleteLayerWMSRemoved = "DELETE FROM layer WHERE layer_data_id IN ("
					+ affectedLayersIds.toString() + ") AND type = 'WMS'";
				helper.getDaoFor(Layer.class).updateRaw(stmtDeleteLayerWMSRemoved);
			}

			helper.getDaoFor(WmsServerLayerBoundingBox.class).updateRaw(
				"DELETE FROM wms_server_layer_bounding_box WHERE wms_server_layers_id = ?",
				String.valueOf(layer.getId()));
			helper.getDaoFor(WmsServerLayer.class).delete(layer);
		}
	}

	/**
	 * The LIKE filter matches substrings, so removing "roads" also selects a configuration listing
	 * "roads_main"; for that one, no entry equals the name exactly and all of its entries are
	 * kept. Configurations holding only the removed layer are deleted and returned. The others are
	 * rewritten without it.
	 */
	private static List<LayerWms> adjustOrRemoveLayerWms(MetaDatabaseHelper helper, WmsServerLayer layer)
		throws SQLException {
		// affectedWmsServerLayers will contain only those layers which configuration
		// is affected by removing a layer with the given name
		List<LayerWms> affectedWmsServerLayers = helper.getDaoFor(LayerWms.class).queryBuilder().where()
			.eq("wms_server_id", layer.getWmsServer().getId()).and()
			.like("layer_list", "%" + layer.getName() + "%").query();
		// removedAffectedWMSLayersIds will contain those wms layers which
		// configuration is removed (when there is only one layer in
		// configuration)
		// Those wms layers are removed from the database here; the map
		// layers connected to them are removed by the caller
		List<LayerWms> removedAffectedWMSLayersIds = new ArrayList<LayerWms>();
		for (LayerWms layerWms : affectedWmsServerLayers) {
			// Because the LIKE filter guarantees the list contains the name, equal trimmed lengths
			// mean the list is that one layer alone.
			if (layerWms.getLayerList().trim().length() == layer.getName().trim().length()) {
				removedAffectedWMSLayersIds.add(layerWms);
			} else {
				String[] existingLayers = layerWms.getLayerList().split(",");
				// Limit -1 keeps trailing empty styles, so "s1," gives two entries and stays
				// aligned with two layers; a count mismatch throws.
				String[] existingStyles = StringUtils.isNullOrEmpty(layerWms.getStyleList()) ? null : layerWms
					.getStyleList().split("\\,", -1);
				if (existingStyles != null && existingLayers.length != existingStyles.length) {
					throw new IllegalStateException("Layers not matching styles");
				}
				List<String> existingButOneLayersList = new ArrayList<String>();
				List<String> existingButOneStyleList = new ArrayList<String>();
				// Layers "a,roads,b" with styles "s1,,s3" become "a,b" and "s1,s3" when "roads" is
				// removed; without a style list, null is kept per layer.
				for (int i = 0; i < existingLayers.length; i++) {
					if (!existingLayers[i].equals(layer.getName())) {
						existingButOneLayersList.add(existingLayers[i]);
						existingButOneStyleList.add(existingStyles == null ? null : existingStyles[i]);
					}
				}
				layerWms.setLayerList(StringUtils.mergeItemsWithChar(existingButOneLayersList, ",".charAt(0)));
				layerWms.setStyleList(StringUtils.mergeItemsWithChar(existingButOneStyleList, ",".charAt(0)));
				helper.getDaoFor(LayerWms.class).update(layerWms);
			}
		}

		if (!removedAffectedWMSLayersIds.isEmpty()) {
			for (LayerWms layerWms : removedAffectedWMSLayersIds) {
				helper.getDaoFor(LayerWms.class).delete(layerWms);
			}
		}
		return removedAffectedWMSLayersIds;
	}

	/**
	 * Relies on WmsServerLayer.equals. Stored layers with no equal in the DTO are to be removed,
	 * DTO layers with no stored equal are new, and the rest of the DTO layers are to be updated.
	 * For example, stored {A,B} and DTO {B,C} give remove [A], new [C], update [B].
	 */
	private static WmsLayersDiff processChanges(WmsServer source, WmsServerDTO dto) {
		List<WmsServerLayer> remainingLayers = new ArrayList<WmsServerLayer>(source.getWmsLayers());
		List<WmsServerLayer> newAndIdifieldLayers = new ArrayList<WmsServerLayer>();

		for (WmsServerLayer newLayer : dto.getWmsLayers()) {
			for (WmsServerLayer oldLayer : source.getWmsLayers()) {
				if (newLayer.equals(oldLayer))
					remainingLayers.remove(oldLayer);
			}
		}

		for (WmsServerLayer newLayer : dto.getWmsLayers()) {
			boolean isNewWmsLayer = true;
			for (WmsServerLayer oldLayer : source.getWmsLayers()) {
				if (newLayer.equals(oldLayer)) {
					isNewWmsLayer = false;
				}
			}
			if (isNewWmsLayer) {
				newAndIdifieldLayers.add(newLayer);
			}
		}

		List<WmsServerLayer> layersToUpdate = new ArrayList<WmsServerLayer>(dto.getWmsLayers());
		layersToUpdate.removeAll(newAndIdifieldLayers);
		return new WmsLayersDiff(newAndIdifieldLayers, remainingLayers, layersToUpdate);

	}

	/**
	 * Credentials and flags are applied first. The server row is then created before its layers
	 * and CRSes, each of which points at it. Bounding boxes are created only when their server
	 * layer has a positive id.
	 */
	public static void saveWms(MetaDatabaseHelper helper, WmsServerDTO wmsServerDTO, String version,
					boolean isAuthRequired, String user, String password, boolean isReverseOrder,
					boolean isPreferOnlineResource) {
		try {

			WmsServer wmsServer = wmsServerDTO.getWmsServer();
			setupWMS(wmsServer, version, isAuthRequired, user, password, isReverseOrder,
				isPreferOnlineResource);

			helper.getDaoFor(WmsServer.class).create(wmsServer);

			for (WmsServerLayer wmsLayer : wmsServerDTO.getWmsLayers()) {
				wmsLayer.setWmsServer(wmsServer);
				helper.getDaoFor(WmsServerLayer.class).create(wmsLayer);
			}

			for (WmsServerCrs wmsCrs : wmsServerDTO.getWmsCrses()) {
				wmsCrs.setWmsServer(wmsServer);
				helper.getDaoFor(WmsServerCrs.class).create(wmsCrs);
			}

			for (WmsServerLayerBoundingBox wsbb : wmsServerDTO.getBoundingBox()) {
				if (wsbb.getWmsServerLayer().getId() > 0)
					helper.getDaoFor(WmsServerLayerBoundingBox.class).create(wsbb);
			}

			wmsServerDTO.setWmsServerId(wmsServer.getId());

		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Cannot save WMS server: " + e.getMessage());
		}
	}

	/**
	 * Credentials are stored only when auth is requested and both user and password are non-empty;
	 * otherwise both are set to null, e.g. auth ticked with an empty password stores none.
	 */
	private static void setupWMS(WmsServer wmsServer, String version, boolean isAuthRequired, String user, String password,
					boolean isReverseOrder, boolean isPreferOnlineResource) {
		wmsServer.setVersion(version);

		if (isAutorizationRequired(isAuthRequired, user, password)) {
			wmsServer.setUser(user);
			wmsServer.setPassword(password);
		} else {
			wmsServer.setUser(null);
			wmsServer.setPassword(null);
		}
		wmsServer.setAxisRevert(isReverseOrder);
		wmsServer.setUseOnlineResource(isPreferOnlineResource);
	}

	private static boolean isAutorizationRequired(boolean isAuthRequired, String user, String password) {
		return isAuthRequired && !StringUtils.isNullOrEmpty(user) && !StringUtils.isNullOrEmpty(password);
	}

	/**
	 * Result of processChanges: newLayers and layersToUpdate hold the DTO's entities, while
	 * layersToRemove holds the stored ones.
	 */
	private static class WmsLayersDiff {
		public final List<WmsServerLayer> newLayers;
		public final List<WmsServerLayer> layersToRemove;
		public final List<WmsServerLayer> layersToUpdate;

		public WmsLayersDiff(List<WmsServerLayer> newlayers, List<WmsServerLayer> layersToRemove,
						List<WmsServerLayer> layersToUpdate) {
			this.newLayers = newlayers;
			this.layersToRemove = layersToRemove;
			this.layersToUpdate = layersToUpdate;
		}

	}
}
