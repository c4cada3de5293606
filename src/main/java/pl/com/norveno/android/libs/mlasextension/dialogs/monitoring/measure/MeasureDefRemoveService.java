/*
 * When a measures.def file sits next to the vector database, parses it and, for each described
 * layer, collects referenced multimedia files and deletes the layer's tables or rows in the vector
 * database inside one transaction. Unless the intent asks for monitoring data only, it also
 * removes the layer's metadata records through ORMLite. The shared AMLDatabase connection is
 * closed before the vector database is opened and is reopened in the finally block. Progress
 * percentages and a final boolean result go out as local broadcasts on one action, told apart by
 * their extra key. Multimedia files are deleted only after a commit, and the definition file only
 * on full success outside monitoring-only mode.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeDictM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Removes the layers described in the measure definition file from the vector
 * database and the meta database, reporting progress through local broadcasts.
 */
public class MeasureDefRemoveService extends IntentService {

	private static final String TAG = MeasureDefRemoveService.class.getSimpleName();
	/**
	 * Separator between several file paths stored in one multimedia column value.
	 */
	private static final char CSV_SEPARATOR = ';';

	/**
	 * Action shared by progress and result broadcasts; receivers tell them apart by which extra is
	 * present.
	 */
	public static final String MEASURE_REMOVE_SERVICE_BROADCAST_KEY = "removeServiceBroadcastKey";
	public static final String MEASURE_REMOVE_SERVICE_RESULT_KEY = "removeServiceResultKey";
	public static final String MEASURE_REMOVE_SERVICE_PROGRESS_KEY = "removeServiceProgressKey";
	/**
	 * Boolean intent extra, default false; when true only rows of the _m tables are deleted, while
	 * metadata, main layer tables and the definition file are kept.
	 */
	public static final String MEASURE_REMOVE_SERVICE_MONITORING_ONLY_KEY = "removeServiceMonitoringOnlyKey";

	private MetaDatabaseHelper metaDatabaseHelper;

	/**
	 * Fetches the meta database helper on first use and reuses it for later calls on this service
	 * instance.
	 */
	private MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	public MeasureDefRemoveService() {
		super("MeasureDefRemoveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean monitoringOnly = intent.getBooleanExtra(MEASURE_REMOVE_SERVICE_MONITORING_ONLY_KEY, false);

		Intent result = new Intent(MEASURE_REMOVE_SERVICE_BROADCAST_KEY);
		VectorDatabase database = null;
		List<File> multimediaFiles;
		// When measures.def is absent nothing is done and no result broadcast is sent.
		if (shouldRemoveOld()) {
			MeasureDefParser parser = new MeasureDefParser();
			File filesPath = new File(AppProperties.getInstance().getVectorDbPath()).getParentFile();
			File def = new File(filesPath, "measures.def");
			List<MeasureDefLayer> measureDefLayers;
			boolean deleteDefinition = true;
			try {
				measureDefLayers = parser.parseFile(def);
				multimediaFiles = new ArrayList<>();
				int progress = 5;
				sendProgress(progress);
				// The shared database connection is closed before the vector database is opened
				// read-write; the finally block reopens it whatever the outcome.
				AMLDatabase.getInstance().closeDb();
				database = new VectorDatabase();
				boolean rollbackOnError = false;
				boolean is_remove_ok = true;
				try {
					database.open(AppProperties.getInstance().getVectorDbPath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
					database.beginTransaction();
					// errors from here until the end of the removal loop roll the transaction back
					rollbackOnError = true;
					progress = 10;
					sendProgress(progress);
					// Share of the 70 points between 10 and 80 given to each step: one step per
					// layer in monitoring-only mode, two otherwise. E.g. 3 layers in full mode
					// give 70/6 = 11 per step by integer division. An empty layer list divides by
					// zero, which the outer catch reports as a failure after rolling back.
					int proc = 70 / (measureDefLayers.size() * (monitoringOnly ? 1 : 2));
					// Only the first successful metadata removal also empties the _m model tables.
					boolean clearMTables = true;
					for (MeasureDefLayer layer : measureDefLayers) {
						// Multimedia paths are read before the tables holding them are dropped or
						// emptied.
						multimediaFiles.addAll(getMultimediaFiles(database, layer, monitoringOnly));
						is_remove_ok = removeFromVectorDb(database, layer, monitoringOnly);
						progress = progress + proc;
						sendProgress(progress);
						if (is_remove_ok) {
							if (!monitoringOnly) {
								try {
									removeFromMeta(layer, clearMTables);
									clearMTables = false;
								} catch (SQLException e) {
									Log.w(TAG, "Can not remove " + layer.name + " because of " + e.getMessage());
									e.printStackTrace();
									is_remove_ok = false;
									// Stopping here leaves is_remove_ok false, so the vector
									// transaction is rolled back below.
									break;
								}
								progress = progress + proc;
								sendProgress(progress);
							}
						} else {
							break;
						}
					}
					// Progress is set to 80 whatever integer division left out of the per-step
					// shares.
					sendProgress(80);
					// From here the code rolls back or commits on its own, so the catch block must
					// not roll back a second time.
					rollbackOnError = false;
					// A failed vector or metadata step rolls back all vector changes and keeps the
					// definition file.
					if (!is_remove_ok) {
						result.putExtra(MEASURE_REMOVE_SERVICE_RESULT_KEY, false);
						deleteDefinition = false;
						database.rollbackTransaction();
					} else {
						database.commitTransaction();
						progress = 90;
						sendProgress(progress);
						proc = 0;
						// Guards the division; with no files the loop does nothing. E.g. 3 files
						// give 10/3 = 3 points each, ending at 99.
						if (multimediaFiles.size() > 0) {
							proc = 10 / multimediaFiles.size();
						}
						for (File file : multimediaFiles) {
							// Only the file name of each stored path is used; the file is looked
							// up in the multimedia directory and a failed delete is ignored.
							new File(MultimediaStorage.getInstance().getMultimediaDir(), file.getName()).delete();
							progress = progress + proc;
							sendProgress(progress);
						}
					}
				} catch (Exception e) {
					// Rollback happens only when the failure came while the transaction was open.
					if (rollbackOnError) {
						try {
							database.rollbackTransaction();
						} catch (dorvoza.Exception rollbackError) {
							rollbackError.printStackTrace();
						}
					}
					result.putExtra(MEASURE_REMOVE_SERVICE_RESULT_KEY, false);
					e.printStackTrace();
					deleteDefinition = false;
				}
			} catch (XmlPullParserException e) {
				result.putExtra(MEASURE_REMOVE_SERVICE_RESULT_KEY, false);
				e.printStackTrace();
				deleteDefinition = false;
			} catch (IOException e) {
				result.putExtra(MEASURE_REMOVE_SERVICE_RESULT_KEY, false);
				e.printStackTrace();
				deleteDefinition = false;
			} finally {
				if (database != null) {
					try {
						database.close();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
				AMLDatabase.getInstance().openDb(2);
			}
			if (deleteDefinition && !monitoringOnly) {
				def.delete();
			}
			// Success is set only when no failure branch has already put false under the result
			// key.
			if (result.getExtras() == null || !result.getExtras().containsKey(MEASURE_REMOVE_SERVICE_RESULT_KEY)) {
				result.putExtra(MEASURE_REMOVE_SERVICE_RESULT_KEY, true);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
	}

	/**
	 * Sends one progress value as its own broadcast, without a result extra.
	 */
	private void sendProgress(int progress) {
		Intent progressIntent = new Intent(MEASURE_REMOVE_SERVICE_BROADCAST_KEY);
		progressIntent.putExtra(MEASURE_REMOVE_SERVICE_PROGRESS_KEY, progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds the built-in photo, movie and record columns to the layer's own attributes, then reads
	 * every attribute whose type is flagged as multimedia. Values always come from the <name>_m
	 * table, and outside monitoring-only mode also from the main table. A read error for one
	 * attribute is printed and skipped, so a missing column yields fewer files rather than a
	 * failure.
	 */
	private List<File> getMultimediaFiles(VectorDatabase database,
	                                      MeasureDefLayer layer,
	                                      boolean monitoringOnly) {
		List<File> result = new ArrayList<>();
		List<MeasureDefLayerAttribute> attributeList = new ArrayList<>(layer.getAttributes());
		attributeList.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.PHOTO.defaultName, LayerVectorAttributeType.PHOTO.toString(), 0, ""));
		attributeList.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.MOVIE.defaultName, LayerVectorAttributeType.MOVIE.toString(), 0, ""));
		attributeList.add(new MeasureDefLayerAttribute(LayerVectorAttributeType.RECORD.defaultName, LayerVectorAttributeType.RECORD.toString(), 0, ""));
		for (MeasureDefLayerAttribute attribute : attributeList) {
			if (attribute.type.isMultimedia) {
				try {
					result.addAll(getSerializeItems(database, layer.name + "_m", attribute.name));
					if (!monitoringOnly) {
						result.addAll(getSerializeItems(database, layer.name, attribute.name));
					}
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Splits each row's trimmed column value at ';' into File objects. A missing table yields an
	 * empty list, and the statement is closed even when stepping throws.
	 */
	private List<File> getSerializeItems(VectorDatabase database, String table_name, String column_name)
			throws SQLException, dorvoza.Exception {
		Stmt query = null;
		List<File> values = new ArrayList<>();
		try {
			if (database.table_exists(table_name)) {
				query = database.prepare(String.format(Locale.ENGLISH, "SELECT trim(%1$s) FROM %2$s",
						quoteIdentifier(column_name), quoteIdentifier(table_name)));
				while (query.step()) {
					String items = query.column_string(0);
					for (String item : StringUtils.splitStringByChar(items, CSV_SEPARATOR)) {
						values.add(new File(item));
					}
				}
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return values;
	}

	/**
	 * Deletes, in one meta-database transaction, the layer's map layers with their styles, the
	 * attribute dictionaries and attributes, then the Layer and LayerVector rows. An exception in
	 * any step rolls the whole set back and reaches the caller as SQLException.
	 */
	private void removeFromMeta(final MeasureDefLayer measureDefLayer, final boolean clearMTables) throws SQLException {
		TransactionManager.callInTransaction(getHelper().getConnectionSource(),
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						Dao<LayerVector, Integer> layerVectorDao = getHelper().getDaoFor(LayerVector.class);
						Dao<Layer, Integer> layerDao = getHelper().getDaoFor(Layer.class);
						// The lookup is by data_table_name equal to the definition layer name; if
						// no row matches, the getId call below throws and the transaction rolls
						// back.
						LayerVector layerVector = layerVectorDao.queryBuilder().where().eq("data_table_name", measureDefLayer.name).queryForFirst();
						Layer layer = layerDao.queryBuilder().where().eq("type", Layer.LayerType.VECTOR).and().eq("layer_data_id", layerVector.getId()).queryForFirst();
						Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
						Dao<Style, Integer> styleDao = getHelper().getDaoFor(Style.class);
						List<MapLayer> mapLayers = mapLayerDao.queryBuilder().where().eq("layer_id", layer.getId()).query();
						for (MapLayer mapLayer : mapLayers) {
							if (mapLayer.getStyle() != null) {
								styleDao.delete(mapLayer.getStyle());
							}
							mapLayerDao.delete(mapLayer);
						}
						Dao<LayerVectorAttribute, Integer> attributeDao = getHelper().getDaoFor(LayerVectorAttribute.class);
						Dao<LayerVectorAttributeDict, Integer> attributeDictDao = getHelper().getDaoFor(LayerVectorAttributeDict.class);
						Collection<LayerVectorAttribute> attributes = layerVector.getAttributes();
						DeleteBuilder<LayerVectorAttributeDict, Integer> deleteDict = attributeDictDao.deleteBuilder();
						// Dictionary rows reference an attribute, so they are deleted before it;
						// reset drops the previous where clause so each pass matches one attribute
						// only.
						for (LayerVectorAttribute attribute : attributes) {
							deleteDict.reset();
							deleteDict.where().eq("layer_vector_attribute_id", attribute.getId());
							deleteDict.delete();
							attributeDao.delete(attribute);
						}
						// The Layer row is removed before the LayerVector it points to through
						// layer_data_id.
						layerDao.delete(layer);
						layerVectorDao.delete(layerVector);

						// The _m model tables are emptied as a whole rather than per layer, so
						// only on the first call.
						if (clearMTables) {
							TableUtils.clearTable(getHelper().getConnectionSource(), LayerVectorAttributeM.class);
							TableUtils.clearTable(getHelper().getConnectionSource(), LayerVectorAttributeDictM.class);
							TableUtils.clearTable(getHelper().getConnectionSource(), LayerVectorGroup.class);
							TableUtils.clearTable(getHelper().getConnectionSource(), LayerVectorSync.class);
						}
						return null;
					}
				});
	}

	/**
	 * Returns false instead of throwing when any vector database statement fails, and the caller
	 * then stops and rolls back.
	 */
	private boolean removeFromVectorDb(VectorDatabase database, MeasureDefLayer measureDefLayer, boolean monitoringOnly) {
		try {
			if (monitoringOnly) {
				// Layers without monitoring attributes are skipped; for the others the _m table is
				// emptied but kept.
				if (measureDefLayer.getMAttributes() != null && measureDefLayer.getMAttributes().size() > 0) {
					database.exec("DELETE FROM " + quoteIdentifier(measureDefLayer.name + "_m"), null);
				}
			} else {
				// drop_geometry_table is expected to deregister the geometry column. The _m table,
				// the _meta table of the imported surveys (the next import makes it anew) and the
				// spatial index table named idx_<name>_Geometry are dropped separately.
				database.drop_geometry_table(measureDefLayer.name, "Geometry");
				database.exec("DROP TABLE IF EXISTS " + quoteIdentifier(measureDefLayer.name + "_m"), null);
				database.exec("DROP TABLE IF EXISTS " + quoteIdentifier(measureDefLayer.name + "_meta"), null);
				database.exec("DROP TABLE IF EXISTS " + quoteIdentifier("idx_" + measureDefLayer.name + "_Geometry"), null);
			}
			return true;
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded quote, e.g. my"lay becomes "my""lay",
	 * so it can be placed into SQL as an identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Uses the same path as onHandleIntent: measures.def in the directory that holds the vector
	 * database file.
	 */
	private boolean shouldRemoveOld() {
		File filesPath = new File(AppProperties.getInstance().getVectorDbPath()).getParentFile();
		File def = new File(filesPath, "measures.def");
		return def.exists();
	}

}
