/*
 * Builds one zip archive for each measure layer listed in a measures.def file beside the vector
 * database, skipping layers with no rows created since their last sync, and reports progress and
 * the final file list over local broadcasts. doInBackground parses the definition and recreates
 * the export directory under the external cache. For each exported layer it writes a .media list
 * of multimedia references, dumps the mapped columns to files through MappedShpCreator, and writes
 * a .monit CSV from the monitoring table. It then zips these files and deletes the temporary ones,
 * keeping files that live in multimedia storage. The layers list parsed in the background is kept
 * in a field and sent with the result from onPostExecute, while published progress becomes
 * broadcasts on the main thread.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureDefExportTask extends AsyncTask<Void, MeasureDefExportProgress, List<File>> {

	/**
	 * Suffix added to a layer's table name to get its monitoring table, which the multimedia,
	 * change-detection and .monit queries read when it exists.
	 */
	public static final String MONITOR_TABLE_APPENDIX = "_m";
	
	private static final String SHP_EXPORT_DIR = "mLasProDpn/shpExport";
	private static final String MULTIMEDIA_DIR = "multimedia";
	
	private static final String ZIP_FILE_EXT = ".zip";
	private static final String MEDIA_FILE_EXT = ".media";
	private static final String MONIT_FILE_EXT = ".monit";
	
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_KEY = "MeasureExportServiceProgress";
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_VALUE_KEY = "MeasureExportServiceProgressValue";
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_TOTAL_VALUE_KEY = "MeasureExportServiceProgressTotalValue";
	public static final String MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY = "MeasureExportServiceFilesToUpload";
	public static final String MEASURE_EXPORT_SERVICE_COOKIE_KEY = "MeasureExportServiceCookie";
    public static final String MEASURE_EXPORT_SERVICE_LAYERS_DEF_KEY = "MeasureExportServiceLayersDef";
    public static final String MEASURE_EXPORT_SERVICE_BROADCAST_KEY = "MeasureExportServiceBroadcast";

	/**
	 * Leading .monit header columns, filled in each row with the constant "0" and the row's UUID
	 * value ahead of the monitoring attribute values.
	 */
	private static String[] STATIC_MONIT_HEADER_ELEMENTS = new String[] {"shp_index", "object_guid"};
	private static final char CSV_SEPARATOR = ';';
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	private Activity activity;
	private MetaDatabaseHelper metaDatabaseHelper;
	private int progress;
	/**
	 * Stays null when measures.def is missing, so the result broadcast then carries null for the
	 * layer definitions.
	 */
	private ArrayList<MeasureDefLayer> layers;
	
	public MeasureDefExportTask(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Created lazily on first use and then reused for every DAO lookup in this task.
	 */
	private MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}
	
	@Override
	protected List<File> doInBackground(Void... params) {
		
		publishProgress(new MeasureDefExportProgress(-1, R.string.measure_def_export_progress));
		progress = 0;
		
		File databaseDir = new File(AppProperties.getInstance().getVectorDbPath()).getParentFile();
		File measureDefFile = new File(databaseDir, "measures.def");
		
		// With no definition file the task ends with an empty list, which onPostExecute broadcasts
		// as an empty list rather than the null used for errors.
		if (!measureDefFile.exists()) return new ArrayList<File>();
		
		layers = new ArrayList<MeasureDefLayer>();
		MeasureDefParser parser = new MeasureDefParser();
		// If parsing fails the error is only printed and layers stays the empty list above, so no
		// layer is exported and the result is an empty list.
		try {
			layers = parser.parseFile(measureDefFile);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The directory is wiped first so that files from an earlier run are not matched by the
		// new-file filter below and do not end up in the .media files, which are opened in append
		// mode.
		final File exportPath = new File(activity.getExternalCacheDir(), SHP_EXPORT_DIR);
		if (exportPath.exists()) {
			FileHelper.deleteDirectoryWithContent(exportPath);
		}
		exportPath.mkdirs();
		
		try {
			MeasureColumnMapper mapper = new MeasureColumnMapper(activity, R.raw.measure_columns_map);
			ArrayList<File> zippedDefFiles = new ArrayList<File>();
	    	// Each layer gets five equal integer steps out of 100, for example 4 layers give
	    	// 100/4/5 = 5 and 7 layers give 100/7/5 = 2, while more than 20 layers give 0, so
	    	// progress never moves.
	    	int singleProgres = layers.isEmpty() ? 0 : 100 / layers.size() / 5; //5 progress item in each layer
	    	int layersNumber = 1;
			for (final MeasureDefLayer layer : layers) {
				// Incremented before use, so a skipped first layer with a step of 5 sets progress
				// to 2 * 5 = 10.
				layersNumber++;
				
				publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
				LayerVector layerVector = getLayerVector(layer.name);
				// changesInLayer returns true when the layer has no metadata or sync record, so
				// such layers are always exported, and false on query errors, which skips the
				// layer.
				if (!changesInLayer(layer, layerVector)) {
					progress = layersNumber * singleProgres;
					continue;
				}
				if (!AMLDatabase.getInstance().table_exists(layer.name)) {
					progress = layersNumber * singleProgres;
					continue;
				}
				
				ArrayList<File> filesToPack = new ArrayList<File>();
				ArrayList<String> fileNames = new ArrayList<String>();
				List<String> columnsList = new ArrayList<String>();
				List<String> aliasList = new ArrayList<String>();
				List<LayerVectorAttribute> mediaList = getMultimediaAttributes(layer.name);
				File mediaFile = new File(exportPath, layer.name + MEDIA_FILE_EXT);
				List<MultimediaItem> multimedia = new ArrayList<MultimediaItem>();
				
				// Each photo, movie or record attribute appends its lines to the same .media file.
				// Only referenced files that exist on disk are packed, under a multimedia/ entry
				// path, and the list is cleared so items are not added twice.
				for(LayerVectorAttribute mediaObj : mediaList) {
					multimedia.addAll(prepareMultimediaFile(layer.name, mediaObj.getColumnName(), mediaObj.getTypeEnum(), mediaFile));
					for (MultimediaItem mi : multimedia) {
						if (!mi.file.exists()) continue;
						fileNames.add(MULTIMEDIA_DIR + "/" + mi.file.getName());
						filesToPack.add(mi.file);
					}
					multimedia.clear();
				}
				
				if (mediaFile.exists()) {
					fileNames.add(mediaFile.getName());
					filesToPack.add(mediaFile);
				}
				
				progress += singleProgres;
				publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
				
				// Aliases keep the definition names and columns go through measure_columns_map, so
				// both lists hold matching entries at the same positions.
				for (MeasureDefLayerAttribute attr : layer.getAttributes()) {
					aliasList.add(attr.name);
					columnsList.add(mapper.getMappedColumn(attr.name));
				}
				
				MappedShpCreator creator = new MappedShpCreator(AMLDatabase.getInstance());
				// A snapshot taken before the dump lets the filter below pick only files the dump
				// created, leaving out earlier layers' zips and this layer's .media file.
				final List<File> existingFiles = Arrays.asList(exportPath.listFiles());
				
				creator.dumpToShp(getHelper(), layer.name, columnsList, aliasList, "Geometry", DEFAULT_ENCODING, exportPath);
				
				progress += singleProgres;
				publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
				
                File[] listFiles = exportPath.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().startsWith(layer.name) && !file.getName().endsWith(MEDIA_FILE_EXT)
                                && !existingFiles.contains(file);
                    }
                });
                filesToPack.addAll(Arrays.asList(listFiles));
                for (File file : listFiles) {
					fileNames.add(file.getName());
				}
				File monitFile = new File(exportPath, layer.name + MONIT_FILE_EXT);
				// A .monit file is packed only when the definition lists monitoring attributes and
				// the monitoring query returned at least one row.
				if (layer.getMAttributes() != null && layer.getMAttributes().size() > 0) {
					prepareMonitorFile(layer, monitFile);
					if (monitFile.exists()) {
						filesToPack.add(monitFile);
						fileNames.add(monitFile.getName());
					}
				}
				progress += singleProgres;
				publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
                File zipFile = new File(exportPath, layer.name + ZIP_FILE_EXT);
                // packFile pairs filesToPack and fileNames by index, so every add above puts a
                // file and its entry name into both lists at once.
                packFile(filesToPack, fileNames, zipFile);
				zippedDefFiles.add(zipFile);
                // After zipping, temporary exports are deleted, but referenced media files, whose
                // paths start with the multimedia directory, are kept.
                for (File f: filesToPack) {
                	if (!f.getAbsolutePath().startsWith(MultimediaStorage.getInstance().getMultimediaDir().getPath())) {
                		f.delete();
                	}
				}
				progress += singleProgres;
				publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
			}
			
			return zippedDefFiles;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
		
		
		// Reached only after an exception in the layer loop, and sent on as null.
		return null;
	}
	
	@Override
	protected void onPostExecute(List<File> result) {
		// A null result, from an error in doInBackground, is sent as null, which the export
		// screen reports as a failed export.
		sendResult(result != null ? new ArrayList<File>(result) : null);
		super.onPostExecute(result);
	}
	
	/**
	 * Collects media references for one column, first from the monitoring table with its two UUID
	 * columns if that table exists, then from the layer table. Each cell is split on ';' into file
	 * names under the multimedia directory, so a cell "a.jpg;b.jpg" on row X gives two items. All
	 * items are appended as lines to fileToWrite, and on a query error the items read so far are
	 * still written and returned.
	 */
	private List<MultimediaItem> prepareMultimediaFile(String layer, String column, LayerVectorAttributeType type, 
			File fileToWrite) {
		List<MultimediaItem> resultList = new ArrayList<MultimediaItem>();
		dorvoza.Stmt stmt = null;
		AMLDatabase db = AMLDatabase.getInstance();
		try {
			if (db.table_exists(layer + MONITOR_TABLE_APPENDIX)) {
				String sql = String.format(Locale.ENGLISH, "SELECT trim(%1$s), %2$s, %3$s FROM %4$s",
						column, MeasureAttributeType.UUID_.columnName, MeasureAttributeType.UUID2.columnName, layer + MONITOR_TABLE_APPENDIX);
				stmt = db.prepare(sql);
				while(stmt.step()) {
					for (String filename : StringUtils.splitStringByChar(stmt.column_string(0), ';')) {
						resultList.add(new MultimediaItem(stmt.column_string(1), stmt.column_string(2), 
								new File(MultimediaStorage.getInstance().getMultimediaDir(), filename)));
					}
				}
				// Closed here because stmt is reassigned to the layer-table query. The finally
				// block only closes the statement it holds at that point.
				stmt.close();
			} 
			
			String sql = String.format(Locale.ENGLISH, "SELECT trim(%1$s), %2$s FROM %3$s",
					column, LayerVectorAttributeType.UUID.defaultName, layer);
			stmt = db.prepare(sql);
			while(stmt.step()) {
				for (String filename : StringUtils.splitStringByChar(stmt.column_string(0), ';')) {
					// Layer-table rows have no monitoring UUID, and MultimediaItem turns the null
					// into an empty string.
					resultList.add(new MultimediaItem(stmt.column_string(1), null,
							new File(MultimediaStorage.getInstance().getMultimediaDir(), filename)));
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try { if (stmt != null) stmt.close(); } catch (dorvoza.Exception e) { e.printStackTrace(); }
		}
		
		if (resultList.size() > 0) {
			FileWriter pw;
			try {
				// Opened in append mode because each multimedia attribute of a layer writes to the
				// same .media file.
				pw = new FileWriter(fileToWrite, true);
				for (MultimediaItem i : resultList) {
					pw.write(i.getString());
					pw.write('\n');
				}
				pw.flush();
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return resultList;
	}

	/**
	 * Finds the layer's metadata by table name and returns its photo, movie and record attributes
	 * in ascending order_key order. It returns an empty list when no metadata row matches.
	 */
	private List<LayerVectorAttribute> getMultimediaAttributes(String layerName) throws SQLException {
		
		List<LayerVectorAttribute> queryForAll = new ArrayList<LayerVectorAttribute>();
		List<LayerVector> query = getHelper().getDaoFor(LayerVector.class).queryForEq("data_table_name", layerName);
		if (query.size() > 0) {
			final String photo = LayerVectorAttributeType.PHOTO.toString();
			final String movie = LayerVectorAttributeType.MOVIE.toString();
			final String record = LayerVectorAttributeType.RECORD.toString();
			Dao<LayerVectorAttribute, ?> daoFor = getHelper().getDaoFor(LayerVectorAttribute.class);
			QueryBuilder<LayerVectorAttribute, ?> attributesQuery = daoFor.queryBuilder();
			Where<LayerVectorAttribute, ?> attributesWhere = attributesQuery.orderBy("order_key", true).where();
			attributesWhere.in("type", photo, movie, record);
			queryForAll = attributesWhere.and().eq("layer_vector_id", query.get(0).getId()).query();
		}
		
		return queryForAll != null ? queryForAll : new ArrayList<LayerVectorAttribute>();
	}

	/**
	 * Counts rows whose creation date is on or after the stored sync time, first in the layer
	 * table and then in the monitoring table if it exists. Any count above zero means the layer
	 * has changes.
	 */
	private boolean changesInLayer(MeasureDefLayer layer, LayerVector layerVector) {
		if (layerVector == null) return true;
		
		dorvoza.Stmt stmt = null, monitorStmt = null;
		String sql;
		try {
			// Only the first sync record for this layer is used.
			LayerVectorSync sync = getHelper().getDaoFor(LayerVectorSync.class).queryBuilder().where().eq("layer_vector_id", layerVector.getId()).queryForFirst();
			if (sync == null) return true;
			
			AMLDatabase db = AMLDatabase.getInstance();
			
			sql = String.format(Locale.ENGLISH, "SELECT COUNT(%1$s) FROM %2$s WHERE %1$s>=?",
					LayerVectorAttributeType.CREATE_DATE.defaultName, layer.name);
			stmt = db.prepare(sql);
			stmt.bind(1, sync.getSyncTime());
			if (stmt.step()) {
				if (stmt.column_int(0) > 0) {
					return true;
				}
			}
			
			sql = String.format(Locale.ENGLISH, "SELECT COUNT(%1$s) FROM %2$s WHERE %1$s>=?",
					LayerVectorAttributeType.CREATE_DATE.defaultName, layer.name + MONITOR_TABLE_APPENDIX);
			if (db.table_exists(layer.name + MONITOR_TABLE_APPENDIX)) {
				monitorStmt = db.prepare(sql);
				monitorStmt.bind(1, sync.getSyncTime());
				if (monitorStmt.step()) {
					if (monitorStmt.column_int(0) > 0) {
						return true;
					}
				}
			}
			
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try { if (monitorStmt != null) monitorStmt.close(); } catch (dorvoza.Exception e) { e.printStackTrace(); }
			try { if (stmt != null) stmt.close(); } catch (dorvoza.Exception e) { e.printStackTrace(); }
		}
		
		return false;
	}
	
	private LayerVector getLayerVector(String layer) throws SQLException {
		return getHelper().getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", layer)
				.queryForFirst();
	}
	
	/**
	 * Writes each file as a zip entry named by the entry name at the same index, copying 2048
	 * bytes at a time. It returns true or throws an IOException.
	 */
	private boolean packFile(List<File> fileToZip, List<String> fileNames, File zipFile) throws IOException {
		FileOutputStream f = new FileOutputStream(zipFile);
		ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream(f));
		BufferedInputStream bufIn = null;
		int FILE_SIZE = 2048;
		try{
			for (int i = 0; i < fileToZip.size(); i++) {
				byte[] buf = new byte[FILE_SIZE];
				FileInputStream fileInputStream = new FileInputStream(fileToZip.get(i));
				bufIn = new BufferedInputStream( fileInputStream,FILE_SIZE);
				zipOutputStream.putNextEntry(new ZipEntry(fileNames.get(i)));
	        	for (int read = bufIn.read(buf, 0, FILE_SIZE); read != -1; read = bufIn.read(buf,0, FILE_SIZE)) {
	        		zipOutputStream.write(buf, 0, read);
	        	}
	        	zipOutputStream.closeEntry();
				bufIn.close();
			}
        }
        finally{
        	zipOutputStream.close();
        	f.close();
        	if(bufIn!=null) bufIn.close();
        }
        return true;
	}

	
	/**
	 * Writes a semicolon-separated .monit file whose header is shp_index, object_guid and then the
	 * monitoring attribute names. Rows come from a SELECT of those attributes mapped through
	 * monitor_columns_map on the monitoring table.
	 */
	private void prepareMonitorFile(MeasureDefLayer layer, File fileToWrite) throws dorvoza.Exception, IOException, XmlPullParserException {
		StringBuilder monitorStringBuilder = new StringBuilder();
		dorvoza.Stmt stmt = null;
		List<String> elementsList = new ArrayList<String>();
		for (String s : STATIC_MONIT_HEADER_ELEMENTS) {
			elementsList.add(s);
		}
		boolean entryFound = false;
		// uuidIndex is the position of the UUID attribute among the monitoring attributes, which
		// is also its column index in the SELECT. With attributes [A, UUID], a row gives
		// "0;u;a;u".
		int uuidIndex = -1, idx = 0;
		for (MeasureDefLayerAttribute attributes : layer.getMAttributes()) {
			elementsList.add(attributes.name);
			if (attributes.name.equals(MeasureAttributeType.UUID_.columnName)) {
				uuidIndex = idx;
			}
			idx++;
		}
		
		monitorStringBuilder.append(StringUtils.mergeItemsWithChar(elementsList, CSV_SEPARATOR));
		monitorStringBuilder.append("\n");
		
		for (String s : STATIC_MONIT_HEADER_ELEMENTS) {
			// Removing the static names leaves only the monitoring attribute names, in order, for
			// building the column list.
			elementsList.remove(s);
		}

		MeasureColumnMapper mapper = new MeasureColumnMapper(activity, R.raw.monitor_columns_map);
		StringBuilder resultString = new StringBuilder();
		resultString.append("SELECT ");
		
		for (int i = 0; i < elementsList.size(); i++) {
			if (i != 0) resultString.append(',');
			resultString.append(mapper.getMappedColumn(elementsList.get(i)));
		} 

		resultString.append(" FROM ").append(layer.name + MONITOR_TABLE_APPENDIX);
		
		try {
			stmt = AMLDatabase.getInstance().prepare(resultString.toString());
			
			elementsList = new ArrayList<String>();
			while(stmt.step()) {
				entryFound = true;
				elementsList.add("0");
				// When no monitoring attribute is the UUID column, object_guid is left empty.
				elementsList.add(uuidIndex >= 0 ? stmt.column_string(uuidIndex) : "");
				for (int i = 0; i < stmt.column_count(); i++) {
					elementsList.add(String.valueOf(stmt.column(i)));
				}
				monitorStringBuilder.append(StringUtils.mergeItemsWithChar(elementsList, CSV_SEPARATOR));
				monitorStringBuilder.append("\n");
				elementsList.clear();
			}
		} finally {
			if (stmt != null) stmt.close();
		}
		// With no rows no file is written, and the caller's exists check leaves .monit out of the
		// archive.
		if (entryFound) {
			FileWriter pw = new FileWriter(fileToWrite, false);
			pw.write(monitorStringBuilder.toString());
			pw.flush();
			pw.close();
		}
	}
	
	@Override
	protected void onProgressUpdate(MeasureDefExportProgress... values) {
		updateProgress(values[0]);
		super.onProgressUpdate(values);
	}
	
	/**
	 * Every progress broadcast uses a fixed total of 100 and resolves the message resource id to
	 * text.
	 */
	private void updateProgress(MeasureDefExportProgress progress) {
        Intent bdIntent = new Intent(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_BROADCAST_KEY);
        bdIntent.putExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_PROGRESS_TOTAL_VALUE_KEY, 100);
        bdIntent.putExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_PROGRESS_VALUE_KEY, progress.progress);
        bdIntent.putExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_PROGRESS_KEY, activity.getString(progress.msg));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(bdIntent);
	}
	
	/**
	 * Uses the same broadcast action as progress updates but carries the file list and the parsed
	 * layer definitions instead of progress extras.
	 */
	private void sendResult(ArrayList<File> result) {
		Intent bdIntent = new Intent(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_BROADCAST_KEY);
		bdIntent.putExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY, result);
		bdIntent.putParcelableArrayListExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_LAYERS_DEF_KEY, layers );
		LocalBroadcastManager.getInstance(activity).sendBroadcast(bdIntent);
	}
	
	/**
	 * One media reference: the file, the UUID of the layer row, and the monitoring row's UUID, or
	 * an empty string for layer-table rows.
	 */
	private class MultimediaItem {
		public final File file;
		public final String uuid;
		public final String uuid_m;
		
		public MultimediaItem(String uuid, String uuid_m, File file) {
			super();
			this.file = file;
			this.uuid = uuid;
			this.uuid_m = uuid_m == null ? "" : uuid_m;
		}


		private String getFileNameWithDir() {
			// The .media lines use a backslash separator, while the zip entry names built in
			// doInBackground use "/".
			return MULTIMEDIA_DIR + '\\' + file.getName();
		}
		
		public String getString() {
			// Produces a line of the form "uuid;multimedia\name;uuid_m", which is written to the
			// .media file.
			return uuid + CSV_SEPARATOR + getFileNameWithDir() + CSV_SEPARATOR + uuid_m;
		}
	}
	
}
