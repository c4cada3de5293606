/*
 * Imports map geometry and SILP data into the vector database within one transaction, reporting
 * progress messages and a final result through the feedback callback. startImport drives the flow:
 * it resets cached state, opens the database, attaches SILP.db from the import directory when
 * present, then runs either the wood update branch or the full import (optional clearing,
 * shapefile geometry, then SILP copy). SILP copying reads XML raw resources whose root carries
 * children_count and whose child tags each choose a SilpTableImportTask. An INT_NUM base read from
 * the attached database is handed to the tasks that need it. The class also acts as the
 * AMLDatabaseImportContext given to those tasks and to ShpFileImportTask, exposing resources,
 * progress publishing and cached style definitions.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.DorvoZaError;
import pl.com.norveno.android.amldata.DorvoZaExceptionParser;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.amldata.silp.SilpUpdateHelper;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implements the import context so the table import tasks and the shapefile task can reach
 * resources and progress reporting through this object.
 */
public class AMLDatabaseImportTask implements AMLDatabaseImportContext {

	private static final String TAG = AMLDatabaseImportTask.class.getSimpleName();
	private static final String CHARSET_NAME_DEFAULT = "UTF-8";

	/**
	 * Alias under which SILP.db is attached, and the text substituted for ${dbAlias} in the raw
	 * SQL resources.
	 */
	public static final String SILP_DB_ALIAS = "SILP_DB";
	/**
	 * Looked up directly inside the import directory; whether this file exists decides whether any
	 * SILP step runs.
	 */
	public static final String SILP_DB_FILE_NAME = "SILP.db";
	
	private final List<AMLDatabaseWoodUpdateItem> updateOptions;
	private final AMLDatabaseImportFeedback importFeedback;
	private final Resources resources;
	/**
	 * Reads raw resources as UTF-8 text; the same instance serves the SQL scripts and the style
	 * list.
	 */
	private final RawResourcesTextReader rawResTextReader;
	private final AMLDatabaseImportMode importMode;
	private final MetaDatabaseHelper dbHelper;
	/**
	 * Filled lazily by getPredefinedStyleDefinitions and reused afterwards.
	 */
	private List<PredefinedMapLayerStyleDefinition> predefinedMapLayerStyleDefinitions;
	
	private static final boolean DEBUG = false;

	public AMLDatabaseImportTask(Context context, AMLDatabaseImportFeedback importFeedback, 
			AMLDatabaseImportMode importMode,
			List<AMLDatabaseWoodUpdateItem> updateOptions,
			MetaDatabaseHelper dbHelper) {
		super();
		this.updateOptions = updateOptions;
		this.importFeedback = importFeedback;
		this.resources = context.getResources();
		this.rawResTextReader = new CachedRawResourcesTextReader(context.getResources(), CHARSET_NAME_DEFAULT);
		this.importMode = importMode;
		this.dbHelper = dbHelper;
	}

	private boolean deleteCacheDbFiles() {
	    return VectorDatabaseCache.deleteDbFile();
	}

	private void updateProgress(String message) {
		importFeedback.onImportProgress(message);
	}

	public void startImport(String importDirPath) {
		// importResult is moved to a new stage value before each risky step, so on failure it
		// names the stage that was running; it stays FAILED_ON_INITIALIZATION if opening or
		// attaching fails.
		AMLDatabaseImportResult importResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		// Runs before the database is opened: it resets the saved map placement and may delete the
		// vector cache file.
		prepareDatabaseBeforeImport();
		ShpFileImportTask shpFileImportTask = ShpFileImportTaskFactory.getInstance()
				.createTask();
		AMLDatabase dbForImport = null;
		boolean transactionStarted = false;
		boolean silpDbAttached = false;
		try {
			File dbForImportFile = new File(AppProperties.getInstance().getVectorDbPath());
			// Both branches return the same AMLDatabase instance; the flag only chooses the
			// progress message and later decides whether EMPTY_MODE has anything to clear.
			boolean createNewDatabase = !dbForImportFile.exists();
			if (createNewDatabase) {
				dbForImport = createNewDbToImport();
			} else {
				dbForImport = prepareExistingDbToImport();
			}
			File silpDbFile = new File(importDirPath, SILP_DB_FILE_NAME);
			// The flag is set before attaching, so if attach throws, finally still tries to
			// detach.
			silpDbAttached = silpDbFile.exists();
			if (silpDbAttached) {
				DorvoZaDatabaseHelper.attachDatabase(dbForImport, silpDbFile.getAbsolutePath(), SILP_DB_ALIAS);
			}
			// Everything from here on runs inside one transaction; transactionStarted records
			// whether a catch block or finally must still end it.
			dbForImport.beginTransaction();
			transactionStarted = true;
			
			// Wood update branch: taken only with SILP.db attached; it skips geometry import and
			// replaces just the selected update items.
			if (silpDbAttached && (importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE ||
					importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED)) {
				importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
				
				List<String> sketchesIdsBeforeImport = new ArrayList<String>();
				
				List<String> xAattributes = new ArrayList<String>();
				List<String> xCattributes = new ArrayList<String>();
				
				publishProgress(resources.getString(R.string.data_import_remove_existing_data));
				// Old data for every option is removed first; for the sketch option the remaining
				// sketch ids are captured after that removal, so they can be told apart from ids
				// the update adds.
				for (AMLDatabaseWoodUpdateItem updateOption : updateOptions) {
					SilpUpdateHelper.removeOldData(dbForImport, updateOption);
					if (updateOption.importOption == SilpImportOptions.SZKICELESNE)
					{
						sketchesIdsBeforeImport = SilpUpdateHelper.getAllSketchesIds(dbForImport);
					}
				}
				
				updateDataFromAttachedSilpDb(dbForImport, updateOptions);
				
				// After removeAll only ids new to this update remain; e.g. before [a, b] and after
				// [a, b, c] leaves [c] for updateSketches. With no sketch option selected the
				// before list stays empty, so every current sketch id is passed.
				List<String> sketchesIdsAfterImport = SilpUpdateHelper.getAllSketchesIds(dbForImport);
						
				if (sketchesIdsAfterImport.removeAll(sketchesIdsBeforeImport) || sketchesIdsBeforeImport.isEmpty()) {
					shpFileImportTask.updateSketches(dbForImport, importDirPath, this, sketchesIdsAfterImport);
				}
				
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				dbForImport.commitTransaction();
				transactionStarted = false;
				importResult = AMLDatabaseImportResult.SUCCESS;
				
				publishImportFinish(importResult);
				// Returning from inside the try still runs the finally block, which detaches the
				// SILP database after the finish has already been published.
				return;
			}
			// Plain update mode stops when the attached data has duplicates; the early return
			// skips geometry and SILP copying and reports the duplicates failure.
			if (silpDbAttached && importMode == AMLDatabaseImportMode.UPDATE_MODE) {
				if (!validateAttachedDatabaseDuplicates(dbForImport))
				{
					publishImportFinish(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK);
					return;
				}
			}
			// EMPTY_MODE on an existing database clears previously imported geometry and SILP
			// rows, plus the map layer tables recorded in app properties, before reimporting.
			if (!createNewDatabase && importMode == AMLDatabaseImportMode.EMPTY_MODE) {			
				importResult = AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA;
				removeExistingImportedData(dbForImport);
				removeExistingMapLayerTables();
			}
			importResult = AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
			shpFileImportTask.importGeometry(
					dbForImport, 
					importDirPath, 
					this, 
					dbHelper);
			if (silpDbAttached) {
				importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA;
				// Runs after geometry so the SILP rows are copied in the same transaction.
				importDataFromAttachedSilpDb(dbForImport);
			}
			publishProgress(resources.getString(R.string.shp_import_import_ending));
			dbForImport.commitTransaction();
			transactionStarted = false;
			importResult = AMLDatabaseImportResult.SUCCESS;
		} catch (dorvoza.Exception e) {
			// The rollback happens before the error is classified, so the result mapping below
			// never sees a half-applied import.
			if (transactionStarted) {
				rollbackTransaction(dbForImport);
				transactionStarted = false;
			}
			
			DorvoZaError error = DorvoZaExceptionParser.parse(e);
			Log.e(TAG, "dorvoza.Exception: " + e.toString());
			// Only errors raised while copying SILP data are mapped to specific results; other
			// dorvoza errors keep the stage value set before they were thrown.
			if (importResult == AMLDatabaseImportResult.FAILED_ON_SILP_DATA) {
				if (error == DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE) {
					importResult =  AMLDatabaseImportResult.FAILED_ON_SILP_DATA_PRIMARY_KEY;
				} else if (error == DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED) {
					importResult =  AMLDatabaseImportResult.FAILED_ON_SILP_DATA_MALFORMED_DB;
				} else {
					e.printStackTrace();
				}
			} else {
				e.printStackTrace();
			}
		} catch (IOException | RuntimeException e) {
			if (transactionStarted) {
				rollbackTransaction(dbForImport);
				transactionStarted = false;
			}
			Log.e(TAG, e.getClass().getSimpleName() + ": " + e.toString());
			e.printStackTrace();
		} finally {
			// A transaction still open here means the duplicates check returned early, so it is
			// committed; completed imports commit inside the try, and the catch blocks clear the
			// flag after rolling back so nothing is committed twice.
			if (transactionStarted) {
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				try {
					dbForImport.commitTransaction();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
			// Detach runs on every path, including the early returns. A locked-database error
			// while detaching is swallowed; any other IllegalStateException propagates, and the
			// result below is then not published.
			if (silpDbAttached) {
				try {
					DorvoZaDatabaseHelper.detachDatabase(dbForImport, SILP_DB_ALIAS);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof dorvoza.Exception && 
							DorvoZaExceptionParser.parse((dorvoza.Exception)e.getCause()) == DorvoZaError.DATABASE_IS_LOCKED) {
						//TODO Poprani kursorzy na tabelach, ktore chcemy odpiac. Ignorujemy
					} else {
						throw e;
					}
				}
			}
		}
		// The early-return paths publish their own result, so at most one finish is reported per
		// run.
		publishImportFinish(importResult);
	}

	/**
	 * Publishes the ending message before rolling back; a rollback failure is only printed, so the
	 * caller's error handling carries on.
	 */
	private void rollbackTransaction(AMLDatabase dbForImport) {
		publishProgress(resources.getString(R.string.shp_import_import_ending));
		try {
			dbForImport.rollbackTransaction();
		} catch (dorvoza.Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs two raw SQL scripts in order, first imported geometry and then imported SILP data,
	 * inside the caller's transaction.
	 */
	private void removeExistingImportedData(AMLDatabase dbForImport)
			throws dorvoza.Exception {
		publishProgress(resources.getString(R.string.data_import_remove_existing_data));
		dbForImport.exec(rawResTextReader.readText(R.raw.aml_import_remove_imported_geometry), null);
		dbForImport.exec(rawResTextReader.readText(R.raw.aml_import_remove_imported_silp_data), null);
	}
	
	/**
	 * For each recorded table name, finds its LayerVector, resolves the owning Layer and its
	 * MapLayer, and removes the vector layer through LayerRemover; names for which no Layer is
	 * resolved are skipped. The stored name set is cleared only when every lookup succeeds, so a
	 * SQLException leaves the names in place for a later run.
	 */
	private void removeExistingMapLayerTables() {
		LayerRemover layerRemover = new LayerRemover();
		try {
		    final Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
		    final Dao<LayerVector, Integer> layerVectorDao = dbHelper.getDaoFor(LayerVector.class);
		    Set<String> tableNamesToRemoveDuringDbClear = AppProperties.getInstance().getTableNamesToRemoveDuringDbClear(); 
		    for (String tableNames : tableNamesToRemoveDuringDbClear) {
				LayerVector layerVector = layerVectorDao.queryBuilder().where().eq("data_table_name", tableNames).queryForFirst();
				Layer layer = QueryHelper.getLayerForLayerData(dbHelper, layerVector);
				if (layer != null) {
					MapLayer mapLayer = mapLayerDao.queryBuilder().where().eq("layer_id", layer.getId()).queryForFirst();
					layerRemover.removeVectorLayer(dbHelper, mapLayer, true);
				}		
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		AppProperties.getInstance().setTableNamesToRemoveDuringDbClearSet(new HashSet<String>());
	}

	// Returns true when the duplicates check query on the attached SILP database finds no rows.
	private boolean validateAttachedDatabaseDuplicates(AMLDatabase dbForImport) throws IOException, dorvoza.Exception {
		// ${dbAlias} in the script is replaced with the attach alias so the query reads from the
		// attached SILP database; the statement is closed even if step throws.
		final Stmt duplicatesCheck = dbForImport.prepare(
				rawResTextReader.readText(R.raw.aml_import_silp_forest_range_duplicates_check)
						.replace("${dbAlias}", SILP_DB_ALIAS));
		boolean duplicatesFound;
		try {
			duplicatesFound = duplicatesCheck.step();
		} finally {
			duplicatesCheck.close();
		}
		return !duplicatesFound;
	}

	/**
	 * The full import uses a single plan resource; passing -1 as the table count makes the parser
	 * take the count from that resource's root.
	 */
	private void importDataFromAttachedSilpDb(Database dbForImport) throws IOException, dorvoza.Exception {
		execImportFromAttachedSilpDb(dbForImport, R.raw.aml_import_silp_plan, -1, -1);
	}
	
	private void updateDataFromAttachedSilpDb(Database dbForImport, List<AMLDatabaseWoodUpdateItem> updateItemList) throws IOException, dorvoza.Exception {
		// The total over all selected items is counted up front so progress runs across all
		// resources; the counter returned by one resource is fed into the next.
		int numberOfTables = countNumberOfTables(updateItemList);
		int importTableCounter = -1;
		
		for (AMLDatabaseWoodUpdateItem updateItem : updateItemList) {
			importTableCounter = execImportFromAttachedSilpDb(dbForImport, getResourceOfUpdate(updateItem), numberOfTables, importTableCounter);
		}
	}
	
	/**
	 * Sums the children_count of each item's resource root.
	 */
	private int countNumberOfTables(List<AMLDatabaseWoodUpdateItem> updateItemList) throws IOException {
		int counter = 0;
		for (AMLDatabaseWoodUpdateItem updateItem : updateItemList) {
			counter += getNumberOfTables(updateItem);
		}
		return counter;
	}

	/**
	 * Opens the resource only to read children_count from its root tag; items without a resource
	 * contribute 0. A missing or non-numeric attribute makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int getNumberOfTables(AMLDatabaseWoodUpdateItem updateItem) throws IOException {
		int numberOfTables = 0;
		Integer resourceOfUpdate = getResourceOfUpdate(updateItem);
		if (resourceOfUpdate == -1) {
			return 0;
		}
		XmlPullParser parser = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			InputStream inputStream = resources.openRawResource(resourceOfUpdate);
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(inputStream, null);
				parser.nextTag();
				final String attributeValue = parser.getAttributeValue(null, "children_count");
				numberOfTables = Integer.valueOf(attributeValue);
			} finally {
				inputStream.close();
			}
		} catch (XmlPullParserException e) {
			if (parser != null) {
				Log.e(TAG, "Error in line number: " + parser.getLineNumber());
			}
			throw new IllegalStateException("XmlPullParserException: " + e.getMessage(), e);
		}
		return numberOfTables;
	}

	/**
	 * Maps each update option to its XML resource; any other option yields -1, which callers treat
	 * as nothing to import.
	 */
	private Integer getResourceOfUpdate(AMLDatabaseWoodUpdateItem updateItem) {
		switch (updateItem.importOption) {
		case MAGAZYN:
			return R.raw.aml_update_silp_magazyn;
		case ZESTAWIENIA:
			return R.raw.aml_update_silp_zestawienia;
		case ZLECENIA:
			return R.raw.aml_update_silp_zlecenia;
	    case PLANY:
		    return R.raw.aml_update_silp_plany;
		case PLANYPROJ:
			return R.raw.aml_update_silp_projekty_planow;
		case SZKICELESNE:
			return R.raw.aml_update_silp_szkice_lesne;
		default:
		    return -1;
		}
	}

	/**
	 * Returns the updated table counter for progress, or 0 when there is no resource. Parser
	 * errors are logged with the line number and rethrown as IllegalStateException; the stream is
	 * closed either way.
	 */
	private int execImportFromAttachedSilpDb(Database databaseForImport, Integer importResourceId, int numberOfTables, int importTableCounter) throws IOException, dorvoza.Exception {
		if (importResourceId == -1) {
			return 0;
		}
		XmlPullParser parser = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			InputStream inputStream = resources.openRawResource(importResourceId);
			try
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(inputStream, null);
				parser.nextTag();
				return importDataFromAttachedSilpDbWithXmlParser(databaseForImport, parser, numberOfTables, importTableCounter);
			} finally {
				inputStream.close();
			}
		} catch (XmlPullParserException e) {
			if (parser != null) {
				Log.e(TAG, "Error in line number: " + parser.getLineNumber());
			}
			throw new IllegalStateException("XmlPullParserException: " + e.getMessage(), e);
		} 
	}

	private int importDataFromAttachedSilpDbWithXmlParser(Database dbForImport, XmlPullParser parser, int numberOfTables, int importTableCounter) throws XmlPullParserException, IOException, dorvoza.Exception {
		// The root tag must be silp_table_import, otherwise require throws before anything is
		// copied.
		parser.require(XmlPullParser.START_TAG, null, "silp_table_import");
		final String numberOfChildren = parser.getAttributeValue(null, "children_count");
		// -1 marks a single-resource run: the count comes from this root and the counter starts
		// over.
		if (numberOfTables == -1) {
			numberOfTables = Integer.valueOf(numberOfChildren);
			importTableCounter = -1;
		}
		
		String importInfo = resources.getString(R.string.silp_import_import_data);
		// The base is read once per resource and shared by every INT_NUM task in it; a query with
		// no row aborts the import.
		Long intNumBase = prepareIntNumBaseValue(dbForImport);
		if (intNumBase == null) {
			throw new IllegalStateException("Problem with INT_NUM base generation.");
		}
		// Each start tag reached by this loop after the root counts as one table; other events are
		// skipped.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		        continue;
		    }
		    importTableCounter++;
		    // With the counter starting at -1, the first table reports 0%; e.g. 4 tables give 0,
		    // 25, 50 and 75.
		    int progress = importTableCounter * 100 / numberOfTables;
		    publishProgress(String.format(importInfo, progress));
		    // The tag name chooses the copy strategy; each task receives the parser positioned on
		    // its tag.
		    if (StringUtils.equals(parser.getName(), "full_copy")) {
		    	SilpTableImportTask importTask = new FullCopyTableImportTask(this);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "copy_if_not_exists")) {
		    	SilpTableImportTask importTask = new CopyIfNotExistsOfSilpTableImportTask(this);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "copy_if_not_exists_with_int_num")) {
		    	SilpTableImportTask importTask = new CopyNonExistentTaskWithIntNumTask(this, intNumBase);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "full_copy_with_int_num_columns")) {
		    	SilpTableImportTask importTask = new FullCopyWithIntNumColumnsTableImportTask(this, intNumBase);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "partial_copy_with_int_num_columns")) {
		    	SilpTableImportTask importTask = new PartialCopyWithIntNumColumnsTableImportTask(this, intNumBase);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "copy_with_int_num_columns_if_not_exists")) {
		    	SilpTableImportTask importTask = new CopyWithIntNumColumnsIfNotExistsTableImportTask(this, intNumBase);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "copy_non_existent")) {
		    	SilpTableImportTask importTask = new CopyNonExistentTask(this);
		    	importTask.importData(dbForImport, parser);
		    } else if (StringUtils.equals(parser.getName(), "full_copy_geometry_wkt")) {
		    	SilpTableImportTask importTask = new FullCopyGeometryWktImportTask(this);
		    	importTask.importData(dbForImport, parser);
		    } else {
		    	// An unknown tag aborts the import, and the exception is not a dorvoza or IO
		    	// exception.
		    	throw new IllegalStateException("Unexpected tag name: " + parser.getName());
		    }
		}
		return importTableCounter;
	}

	/**
	 * Returns null when the query yields no row and throws if it yields more than one; only the
	 * first column of the single row is used.
	 */
	private Long prepareIntNumBaseValue(Database dbForImport) throws dorvoza.Exception {
		Long intBase = null;
		final Stmt prepare = dbForImport.prepare(
					getTextFromRawResources(
							R.raw.aml_import_silp_select_int_num_base).replace("${dbAlias}", SILP_DB_ALIAS));
		try {
			if (prepare.step()) {
				intBase = Long.valueOf(prepare.column_long(0));
				if (prepare.step()) {
					throw new IllegalStateException("More than one result of INT_NUM base selection.");
				}
			}
		} finally {
			prepare.close();
		}
		return intBase;
	}

	/**
	 * Returns the shared instance; only the progress message differs from createNewDbToImport.
	 */
	private AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception, IOException {
		publishProgress(resources.getString(R.string.data_import_prepare_db));
		return AMLDatabase.getInstance();
	}

	private AMLDatabase createNewDbToImport() throws dorvoza.Exception,
			IOException {
		publishProgress(resources.getString(R.string.data_import_create_structure));
		return AMLDatabase.getInstance();
	}

	/**
	 * Resets the saved map placement and, if a database file exists at the default path, deletes
	 * the vector cache database file.
	 */
	private void prepareDatabaseBeforeImport() {
		AppProperties.getInstance().setLastMapPlacement(0, 0, -1, 0);
		File tempFile = new File(AMLDatabase.getDbPathDefault());
		if (tempFile.exists()) {
			deleteCacheDbFiles();
		}
	}

	private void publishImportFinish(AMLDatabaseImportResult importResult) {
		importFeedback.onImportFinish(importResult);
	}

	@Override
	public String getResourceEntryName(int resourceId) {
		return resources.getResourceEntryName(resourceId);
	}

	@Override
	public String getStringResources(int resourceId) {
		return resources.getString(resourceId);
	}

	@Override
	public String getTextFromRawResources(int rawResId) {
		return rawResTextReader.readText(rawResId);
	}

	@Override
	public void publishProgress(String message) {
		updateProgress(message);
	}

	@Override
	public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions() {
		// Parsed once on first call; later calls return the same list.
		if (predefinedMapLayerStyleDefinitions == null) {
			List<String> lines = rawResTextReader.readLines(R.raw.layer_styles);
			predefinedMapLayerStyleDefinitions = new ArrayList<PredefinedMapLayerStyleDefinition>(lines.size());
			for (String line : lines) {
				String[] tokens = line.split(";");
				// Only lines with exactly three ;-separated fields are kept, e.g. "a;b;c". Because
				// split drops trailing empty strings, "a;b;" yields two tokens and is skipped with
				// a warning.
				if (tokens.length == 3) {
					predefinedMapLayerStyleDefinitions
						.add(new PredefinedMapLayerStyleDefinition(tokens[0], tokens[1], tokens[2]));
				} else {
					Log.w(TAG, "Invalid predefined style definition, skipping");
				}
			}
		}
		return predefinedMapLayerStyleDefinitions;
	}

}
