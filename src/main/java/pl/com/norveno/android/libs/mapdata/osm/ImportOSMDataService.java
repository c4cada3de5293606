/*
 * Background intent handler for OSM map data with three actions: download a package for a WKT
 * extent, SRID and layer list, unzip it and import it; import a package that is already unzipped
 * on disk; or empty the OSM vector tables. Each import or clear runs inside a SAVEPOINT on the
 * vector database wrapped around an ORMLite transaction on the meta database, so an exception in
 * the work rolls back both. On success the vector cache of every stored map is cleared and the
 * matching success callback runs. Failures, including listener errors from SingleOSMLayerImporter,
 * are reported through failWithErrorCode. Progress text is broadcast as "importInfo" using message
 * templates that onCreate loads.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;
import pl.com.norveno.android.libs.mapdata.osm.remote.TCloudOSMPackageDownloader;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ImportOSMDataService extends ImporterServiceBase implements SingleOSMLayerImporter.OSMLayerImportListener,
		TCloudOSMPackageDownloader.PackageDownloaderListener {
	private static final String TAG = ImportOSMDataService.class.getSimpleName();
	
	/**
	 * Intent extra keys read by onHandleIntent.
	 */
	public static final String OSM_GEOMETRY_SRID = "srid";
	public static final String OSM_GEOMETRY_EXTENT_WKT = "geometryWkt";
	public static final String OSM_DATA_DOWNLOAD_URL = "dataDownloadUrl";
	public static final String OSM_LAYERS_LIST = "layersList";
	/**
	 * Only the presence of this key matters; its value is never read.
	 */
	public static final String OSM_DO_NOT_REMOVE_OLD_DATA = "dataRemoveOld";

	public static class OSMErrorCode extends ImporterServiceBase.ErrorCode {
		public static final String STYLE_NOT_FOUND = "styleNotFound";
	}
	
	public static final String IMPORT_OSM_PACKAGE_ACTION = "importOSMPackage";
	public static final String CLEAN_OSM_LAYERS_ACTION = "cleanOsmLayersAction";
	public static final String IMPORT_OSM_UNZIPED_PACKAGE_ACTION = "importUnzipedOSMPackage";
	public static final String IMPORT_OSM_UNZIPED_PACKAGE_PATH = "importUnzipedOSMPackagePath";
		
	/**
	 * Each layer's shapefile is expected at the package root as the layer name plus this
	 * extension.
	 */
	private static final String LAYER_FILE_EXTENSION = ".shp";
	private String mapDefFileName;
	private String resourcesDefFileName;
	private String resourcesDirName;
	private String extractingMsgTemplate;
	private String downloadingMsgTemplate;
	private String importingMsgTemplate;
	/**
	 * Reset to true at the start of each import action and handed to SingleOSMLayerImporter for
	 * every layer.
	 */
	private boolean removeOld = true;
	
	/**
	 * Tables emptied by the clean action; names missing from the vector database are skipped.
	 */
	private static final String[] defaultOsmTableNames = {"osm_address_points", "osm_buildings", "osm_landusage", "osm_places", "osm_transport_areas", "osm_transport_network", "osm_transport_points", "osm_waterways"};
	private static final String OSM_DEFAULT_GROUP = "osm";

	public ImportOSMDataService() {
		super(TAG);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wrapping the context here means the getString calls in onCreate return text in the app's
		// chosen language.
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mapDefFileName = getString(R.string.tcloud_map_def_file);
		resourcesDefFileName = getString(R.string.tcloud_resources_def_file);
		resourcesDirName = getString(R.string.tcloud_resources_dir);
		extractingMsgTemplate = getString(R.string.tcloud_extracting_package);
		downloadingMsgTemplate = getString(R.string.tcloud_downloading_package);
		importingMsgTemplate = getString(R.string.tcloud_importing_layer);
	}

	@Override
	protected void unzipProgressCallback(int progress, int max) {
		// Example: progress 30 of max 120 gives 30 * 100 / 120 = 25, shown as "25%".
		final String messageStr = String.format(Locale.getDefault(), extractingMsgTemplate,
				String.valueOf((int)(progress * 100.0f / max))+"%");
		broadcastEventWithMessage("importInfo", messageStr);
	}

	@Override
	public void downloadProgressCallback(long current, long full) {
		float percent = 0f;
		// When the total size is unknown (0 or less) the message stays at 0%; otherwise 512 of
		// 2048 bytes gives 25%.
		if(full > 0) {
			percent = (current * 100.0f/full);
		}
		final String messageStr = String.format(Locale.getDefault(), downloadingMsgTemplate,
				String.valueOf((int)(percent))+"%");
		broadcastEventWithMessage("importInfo", messageStr);
	}

	@Override
	protected void onImportingLayer(String layername) {
		final String messageStr = String.format(Locale.getDefault(), importingMsgTemplate, layername);
		broadcastEventWithMessage("importInfo", messageStr);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (IMPORT_OSM_PACKAGE_ACTION.equals(intent.getAction())) {
			TCloudOSMPackageDownloader downloader = new TCloudOSMPackageDownloader();
			
			String dataUrl = intent.getStringExtra(OSM_DATA_DOWNLOAD_URL);			
			
			
			//Check if remove old data option exists. If it exists, remove old data is not necessary and value of field removeOld variable must be false.
			removeOld = true;
			if (intent.getExtras().containsKey(OSM_DO_NOT_REMOVE_OLD_DATA)) {
				removeOld = false;
			}
			
			String wkt = intent.getStringExtra(OSM_GEOMETRY_EXTENT_WKT);
			// -1 marks a missing source SRID; the value is passed to the downloader unchanged.
			int srid = intent.getIntExtra(OSM_GEOMETRY_SRID, -1);
			int dstSrid = SpatialReferenceSystem.OpenStreetMap.srid;
			String[] layers = intent.getStringArrayExtra(OSM_LAYERS_LIST);
			
			File zippedPackage = null;
			File tempDownloadedFile = null;
			try {
				// Wyślij informację o przygotowaniu paczki
				String messageStr = getString(R.string.tcloud_preparing_package);
				broadcastEventWithMessage("importInfo", messageStr);
				// Pobierz dane
				tempDownloadedFile = downloader.download(dataUrl, wkt, srid, dstSrid, layers, this);
				
				// The downloaded archive is extracted into its own working directory, which the
				// package readers then treat as the package root.
				zippedPackage = prepareExtractPlace("osmZippedPackage");
				unzipFile(getContentResolver(), Uri.fromFile(tempDownloadedFile), zippedPackage);

				// A false result here only comes from the transaction wrapper catching an error,
				// so it is reported as a general failure.
				if (!importExtractedPackageWithinTransaction(zippedPackage, removeOld)) {
					onImportFailed();
				} else {
					clearVectorCacheForAllMaps();
					onImportSuccessful();
				}
			} catch (IOException e) {				
				Log.e(TAG, "Error importing OSM: "+e.getMessage());
				onImportFailed();
			}
			
			// Both temporary locations are cleared after the success path and after an
			// IOException; either may still be null.
			clearDownloadedFile(tempDownloadedFile);
			clearZipExtractedData(zippedPackage);
			
			cleanup();
		} else if (IMPORT_OSM_UNZIPED_PACKAGE_ACTION.equals(intent.getAction())) {

			//Package data are provided already unzipped.
			File layerPackage = new File(intent.getStringExtra(IMPORT_OSM_UNZIPED_PACKAGE_PATH));
			
			
			//Keep old data if the flag is present.
			removeOld = true;
			if(intent.getExtras().containsKey(OSM_DO_NOT_REMOVE_OLD_DATA))
				removeOld = false;
			
			// The unzipped directory belongs to the caller and is not deleted here.
			if(!importExtractedPackageWithinTransaction(layerPackage, removeOld)) {
				onImportFailed();
			} else {
				clearVectorCacheForAllMaps();
				onImportWithPackageSuccessful();
			}
			
		//Remove all OSM data.	
		} else if (CLEAN_OSM_LAYERS_ACTION.equals(intent.getAction())) {
				
			// Emptying tables uses the same savepoint and transaction pairing as an import.
			if(!clearOSNWithinTransaction()) {
				onImportFailed();
			} else {
				clearVectorCacheForAllMaps();
				onImportWithPackageSuccessful();
			}
		
		} else {
			Log.w(TAG, "Unsupported action: "+intent.getAction());
		}		
	}
	
	/*
	 * Imports an extracted package within the vector database savepoint and the meta database transaction.
	 */
	private boolean importExtractedPackageWithinTransaction(final File zippedPackage,  final boolean clearExisting) {
		
		// ORMLite's callInTransaction commits when the callable returns and rolls back when it
		// throws; importExtractedPackage signals failure by throwing, which lands in the
		// SQLException catch and rolls back the vector savepoint as well.
		final VectorDatabase db = new VectorDatabase();
		try {
			try{
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
				db.exec("SAVEPOINT osm_import", null);		
				
				boolean result = TransactionManager.callInTransaction(
						getHelper().getConnectionSource(), new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						return importExtractedPackage(db, zippedPackage, clearExisting);
					}
				});		
				
				if(result) {
					db.exec("RELEASE SAVEPOINT osm_import", null);
				} else {
					db.exec("ROLLBACK TO SAVEPOINT osm_import", null);
				}
				
				return result;
			} catch (SQLException e) {
				Log.e(TAG, "Error processing transaction while importing OSM: "+e.getMessage());
				e.printStackTrace();
				db.exec("ROLLBACK TO SAVEPOINT osm_import", null);		
			} finally {
				// Closing runs on every path, after the savepoint has been released or rolled
				// back.
				db.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error in vector database while importing OSM: "+e.getMessage());			
		}
		return false;
	}	
	
	private boolean clearOSNWithinTransaction() {
		final VectorDatabase db = new VectorDatabase();
		try {
			try{
				db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);			
				db.exec("SAVEPOINT osm_clear", null);			
				
				boolean result = TransactionManager.callInTransaction(
						getHelper().getConnectionSource(), new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {								
						return clearOSM(db);								
					}
				});
				if(result) {
					db.exec("RELEASE SAVEPOINT osm_clear", null);
				} else {
					db.exec("ROLLBACK TO SAVEPOINT osm_clear", null);
				}
				return result;
			} catch (SQLException e) {
				Log.e(TAG, "Error processing transaction while OSM clear: "+e.getMessage());
				e.printStackTrace();
				db.exec("ROLLBACK TO SAVEPOINT osm_clear", null);
			} finally {
				db.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error in vector database while importing OSM: "+e.getMessage());						
		}
		return false;
	}
	
	private boolean clearOSM(VectorDatabase db) throws SQLException{
		
		try{
			for(String tableName : defaultOsmTableNames) {
				if(db.table_exists(tableName)) {					
					// Rows are deleted but the tables themselves are kept.
					db.exec("DELETE FROM "+tableName, null);
				}
			}		
			
			return true;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error handling vector database: "+e.getMessage());			
			// Wrapping as SQLException makes ORMLite roll back the meta transaction, and the
			// caller then rolls back the vector savepoint.
			throw new SQLException(e);
		}
	}
		
	private boolean importExtractedPackage(VectorDatabase db, File zippedPackage, boolean removeOld) throws SQLException {
		try {
			// The resources directory is shared: layer imports read styles from it and font files
			// are read from it after the layers.
			File rsrcDir = new File(zippedPackage, resourcesDirName);
			SingleOSMLayerImporter importer = new SingleOSMLayerImporter();
			FontResourceImporter fontImporter = new FontResourceImporter(OSM_DEFAULT_GROUP);
			File mapDefFile = new File(zippedPackage, mapDefFileName);
			File resDefFile = new File(zippedPackage, resourcesDefFileName);
			TCloudOSMMapDefReader reader = new TCloudOSMMapDefReader();
			TCloudOSMResourceDefReader resReader = new TCloudOSMResourceDefReader();
			TCloudOSMMapDef mapDef = (TCloudOSMMapDef) reader.readFile(mapDefFile);
			
			
			// Layers are imported in the order given by the map definition. The first failing
			// layer stops the loop with an SQLException, so the meta transaction and the vector
			// savepoint are both rolled back.
			for(TCloudOSMMapLayerDef layerDef : mapDef.getLayerDefs()) {
				String layername = layerDef.getName();
				onImportingLayer(layername);				
				
				if(!importer.importVector(db, new File(zippedPackage, layername+LAYER_FILE_EXTENSION), rsrcDir, layerDef, getHelper(), this, removeOld)) {
					throw new SQLException("Layer import failed: "+layername);
				}
			}

			// Fonts are imported only after every layer succeeds; resource entries of any other
			// type are ignored.
			TCloudOSMResourceListDef resDef = (TCloudOSMResourceListDef) resReader.readFile(resDefFile);
			for(TCloudOSMResourceDef resource : resDef.getResourceDefList()) {
				if(TCloudOSMResourceDef.ResourceType.FONT.equals(resource.getResourceType())) {
					// Each font is written through the same meta database helper, so its row joins
					// the open transaction and is undone if a later step throws.
					fontImporter.importFontFile(new File(rsrcDir, resource.getFile()), getHelper());
				}
			}

			return true;
			
		} catch (IOException e) {
			// IOException covers both XML definition parsing and font file errors, despite the log
			// text.
			Log.e(TAG, "Error parsing XML definitions: "+e.getMessage());
			e.printStackTrace();
			throw new SQLException(e);
			
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error handling vector database: "+e.getMessage());			
			throw new SQLException(e);
		}
	}
	
	private void clearVectorCacheForAllMaps() {
		try {
			// Cache clearing runs after the transaction has committed; a failure here is only
			// logged and the import still counts as successful.
			for(Map map : getHelper().getDaoFor(Map.class).queryForAll()) {
				CacheManager.clearVectorCacheForMap(map.getId());
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot clear vector cache for maps: "+e.getMessage());
		}		
	}
	
	@Override
	public void onStyleNotFound() {
		// Listener callbacks from SingleOSMLayerImporter are turned into error codes for the
		// client.
		failWithErrorCode(OSMErrorCode.STYLE_NOT_FOUND);		
	}

	@Override
	public void onEncodingError() {
		failWithErrorCode("encodingError");		
	}

	@Override
	public void onInvalidShapeError() {
		failWithErrorCode("invalidShapeError");
	}
	
	private void onImportFailed() {
		failWithErrorCode("generalError");
	}


}
