/*
 * Imports the shapefiles of one directory into the geometry database by running SQL scripts stored
 * as raw resources. Each .shp name, lower-cased and stripped of ".shp", is matched against
 * resource entry names with the "aml_import_shp_" prefix removed. Files with no matching script
 * are skipped, and so are matched files whose .shx or .dbf is missing. importGeometry runs the
 * matched script and then, for some layers, a follow-up script chosen by which columns exist or
 * whether SILP_DB is attached. updateSketches runs only the sketch update scripts, restricted by a
 * list of ids, and instances come from the nested Factory behind DEFAULT_FACTORY.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;	
	
	protected static final String tag = ShpFileImportTask.class.getSimpleName();
	
	/**
	 * Only these resources can be matched to a shapefile; for example "oddz_pol.shp" maps to
	 * aml_import_shp_oddz_pol once the prefix is stripped from the entry name.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {R.raw.aml_import_shp_ciek_lin, R.raw.aml_import_shp_gr_pkt, 
			R.raw.aml_import_shp_kom_lin, R.raw.aml_import_shp_komp_lin, R.raw.aml_import_shp_les_pol, 
			R.raw.aml_import_shp_low_pkt, R.raw.aml_import_shp_nadl_pol, R.raw.aml_import_shp_od_pkt,
			R.raw.aml_import_shp_oddz_pol, R.raw.aml_import_shp_ol_pkt, R.raw.aml_import_shp_oprz_pkt,
			R.raw.aml_import_shp_os_p_pkt, R.raw.aml_import_shp_ow_pkt, R.raw.aml_import_shp_pnsw_pol, R.raw.aml_import_shp_ppoz_pkt,
			R.raw.aml_import_shp_syt_pkt, R.raw.aml_import_shp_syt_pol, R.raw.aml_import_shp_uzbr_lin,
			R.raw.aml_import_shp_wydz_pol,R.raw.aml_import_shp_wydz_pol_insert_full,
			R.raw.aml_import_shp_wydz_pol_insert_simple, R.raw.aml_import_shp_g_droga,
			R.raw.aml_import_shp_szkic_pol, R.raw.aml_import_shp_szkic_pnsw,
			R.raw.aml_import_shp_szkic_pkt, R.raw.aml_import_shp_szkic_lin};
	
	protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_";
	
	public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();

	protected ShpFileImportTask() {

	}

	/**
	 * shapeFilesLocation must name a readable directory: otherwise listFiles returns null and the
	 * loop throws NullPointerException.
	 */
	public void importGeometry(AMLDatabase geometryDatabase, String shapeFilesLocation, 
			AMLDatabaseImportContext importContext, MetaDatabaseHelper metaDatabaseHelper) throws dorvoza.Exception {
		final File[] shapesToImport = getAllShpFiles(shapeFilesLocation);
		final String importDataStringFormat = importContext
				.getStringResources(R.string.shp_import_import_data);
		// Starts at -1 so the first increment gives 0. Progress is fileIndex * 100 / count, taken
		// before the import, so the third of eight files reports 2 * 100 / 8 = 25 and the last
		// file never reports 100.
		int fileIndex = -1;
		String shapeToImport = null;
		try {
			for (final File shpFile : shapesToImport) {
				fileIndex++;
				shapeToImport = shpFile.getName();
				// "Oddz_Pol.SHP" becomes "oddz_pol" here; replace removes every ".shp" in the
				// name, not only the extension.
				Integer importResourceId = findImportScriptResIdByShpName(importContext
						, shapeToImport.toLowerCase(Locale.ENGLISH)
							.replace(".shp", ""));

				if (importResourceId != null) {
					
					// A missing companion only logs a warning and skips this file; the rest of the
					// directory is still imported.
					final File shxFile = new File(shpFile.getParentFile(), shapeToImport.replace(".shp", ".shx"));
					if (!shxFile.exists()) {
						Log.w(tag, "Lack of SHX file for shapefile: " + shapeToImport);
						continue;
					}
					
					final File dbfFile = new File(shpFile.getParentFile(), shapeToImport.replace(".shp", ".dbf"));
					if (!dbfFile.exists()) {
						Log.w(tag, "Lack of DBF file for shapefile: " + shapeToImport);
						continue;
					}

					importContext.publishProgress(String.format(
							importDataStringFormat, fileIndex * 100
									/ shapesToImport.length));

					String importScript = importContext
							.getTextFromRawResources(importResourceId);
					// The directory string is inserted into the script verbatim, with no quoting
					// or escaping here.
					importScript = importScript.replace("${path}", shapeFilesLocation);
					geometryDatabase.exec(importScript, null);
					
					// The int resource constant unboxes importResourceId, so this compares values.
					// The follow-up insert uses the full script only when wydz_pol_t has both
					// map_tsl and map_spec after the first script has run.
					if (importResourceId == R.raw.aml_import_shp_wydz_pol) {
						if (geometryDatabase.checkIfColumnExist("wydz_pol_t", "map_tsl")
								&& geometryDatabase.checkIfColumnExist("wydz_pol_t", "map_spec")) {
							
							importScript = importContext
									.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);
						} else {
							importScript = importContext
									.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);
						}
						importScript = importScript.replace("${path}", shapeFilesLocation);
						geometryDatabase.exec(importScript, null);
					}
					// When g_droga.shp is present in the same directory, continue skips deriving
					// roads from kom_lin. That file is then imported through its own entry, so the
					// layer is not filled twice.
					if (importResourceId == R.raw.aml_import_shp_kom_lin) {
						// import 'g_droga' if does not exist
						final File gDrogaFile = new File(shpFile.getParentFile(), "g_droga.shp");
						if (gDrogaFile.exists()) {
							continue;
						}
						importScript = importContext
								.getTextFromRawResources(R.raw.aml_import_shp_g_droga_of_kom_lin);
						importScript = importScript.replace("${path}", shapeFilesLocation);
						geometryDatabase.exec(importScript, null);
					}
					// The full script is chosen only when g_droga_t has a km_od column after the
					// main g_droga script.
					if (importResourceId == R.raw.aml_import_shp_g_droga) {
						if (geometryDatabase.checkIfColumnExist("g_droga_t", "km_od")) {
							importScript = importContext.
									getTextFromRawResources(R.raw.aml_import_shp_g_droga_full)
										.replace("${path}", shapeFilesLocation);
						} else {
							importScript = importContext.
									getTextFromRawResources(R.raw.aml_import_shp_g_droga_simple)
										.replace("${path}", shapeFilesLocation);
						}
						geometryDatabase.exec(importScript, null);
					}
					// Each of the four sketch layers runs a second script whose variant depends on
					// whether the SILP_DB alias is attached to the geometry database at this
					// moment.
					if (importResourceId == R.raw.aml_import_shp_szkic_pol) {
						if (geometryDatabase.checkIfDbAttached("SILP_DB")) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pol_with_silp_db)
									.replace("${path}", shapeFilesLocation);
						} else {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pol_without_silp_db)
									.replace("${path}", shapeFilesLocation);
						}
						geometryDatabase.exec(importScript, null);
					}
					if (importResourceId == R.raw.aml_import_shp_szkic_pnsw) {
						if (geometryDatabase.checkIfDbAttached("SILP_DB")) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pnsw_with_silp_db)
									.replace("${path}", shapeFilesLocation);
						} else {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pnsw_without_silp_db)
									.replace("${path}", shapeFilesLocation);
						}
						geometryDatabase.exec(importScript, null);
					}
					if (importResourceId == R.raw.aml_import_shp_szkic_pkt) {
						if (geometryDatabase.checkIfDbAttached("SILP_DB")) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pkt_with_silp_db)
									.replace("${path}", shapeFilesLocation);
						} else {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pkt_without_silp_db)
									.replace("${path}", shapeFilesLocation);
						}
						geometryDatabase.exec(importScript, null);
					}
					if (importResourceId == R.raw.aml_import_shp_szkic_lin) {
						if (geometryDatabase.checkIfDbAttached("SILP_DB")) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_lin_with_silp_db)
									.replace("${path}", shapeFilesLocation);
						} else {
							importScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_lin_without_silp_db)
									.replace("${path}", shapeFilesLocation);
						}
						geometryDatabase.exec(importScript, null);
					}
					
				}

			}
		} catch (dorvoza.Exception ex) {
			Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shapeToImport, ex.getMessage()));
			Log.e(tag, String.format("Last DB error(%d): %s", geometryDatabase.last_error(), geometryDatabase.error_message()));
			throw ex;
		}
	}

	/**
	 * Does nothing for a null or empty id list. Otherwise it walks the same files as
	 * importGeometry but executes only the four sketch update scripts.
	 */
	public void updateSketches(AMLDatabase geometryDatabase, String shapeFilesLocation, 
			AMLDatabaseImportContext importContext, List<String> listOfIds) throws dorvoza.Exception {
		if (listOfIds == null || listOfIds.isEmpty()) {
		} else {
			final File[] shapesToImport = getAllShpFiles(shapeFilesLocation);
			
			// Joins the ids and turns the trailing comma into a space, so ["4","7"] becomes "4,7
			// ". The ids go into the SQL verbatim.
			StringBuilder shapeFileIds = new StringBuilder();
			for (String mapLayerId : listOfIds) {
				shapeFileIds.append(mapLayerId);
				shapeFileIds.append(",");
			}
			shapeFileIds.setCharAt(shapeFileIds.length() - 1, ' ');
			
			final String importDataStringFormat = importContext.getStringResources(R.string.shp_import_import_data);
			int fileIndex = -1;
			String shapeToImport = null;
			try {
				for (final File shpFile : shapesToImport) {
					fileIndex++;
					shapeToImport = shpFile.getName();
					Integer importResourceId = findImportScriptResIdByShpName(importContext
							, shapeToImport.toLowerCase(Locale.ENGLISH)
								.replace(".shp", ""));

					if (importResourceId != null) {
						
						final File shxFile = new File(shpFile.getParentFile(), shapeToImport.replace(".shp", ".shx"));
						if (!shxFile.exists()) {
							Log.w(tag, "Lack of SHX file for shapefile: " + shapeToImport);
							continue;
						}
						
						final File dbfFile = new File(shpFile.getParentFile(), shapeToImport.replace(".shp", ".dbf"));
						if (!dbfFile.exists()) {
							Log.w(tag, "Lack of DBF file for shapefile: " + shapeToImport);
							continue;
						}

						importContext.publishProgress(String.format(
								importDataStringFormat, fileIndex * 100
										/ shapesToImport.length));

						// This generic script is only replaced by the sketch branches below; for
						// other shapefiles nothing is executed, and only progress is published.
						String importScript = importContext
								.getTextFromRawResources(importResourceId);
						importScript = importScript.replace("${path}", shapeFilesLocation);
						
						
						if (importResourceId == R.raw.aml_import_shp_szkic_pol) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_update_shp_szkic_pol_without_silp_db)
									.replace("${path}", shapeFilesLocation);
							importScript = importScript.replace("${ids}", shapeFileIds);
							geometryDatabase.exec(importScript, null);
						}
						if (importResourceId == R.raw.aml_import_shp_szkic_pnsw) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_update_shp_szkic_pnsw_without_silp_db)
									.replace("${path}", shapeFilesLocation);
							importScript = importScript.replace("${ids}", shapeFileIds);
							geometryDatabase.exec(importScript, null);
						}
						if (importResourceId == R.raw.aml_import_shp_szkic_pkt) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_update_shp_szkic_pkt_without_silp_db)
									.replace("${path}", shapeFilesLocation);
							importScript = importScript.replace("${ids}", shapeFileIds);
							geometryDatabase.exec(importScript, null);
						}
						if (importResourceId == R.raw.aml_import_shp_szkic_lin) {
							importScript = importContext.getTextFromRawResources(R.raw.aml_update_shp_szkic_lin_without_silp_db)
									.replace("${path}", shapeFilesLocation);
							importScript = importScript.replace("${ids}", shapeFileIds);
							geometryDatabase.exec(importScript, null);
						}
					}
				}
				
			} catch (dorvoza.Exception ex) {
				Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shapeToImport, ex.getMessage()));
				Log.e(tag, String.format("Last DB error(%d): %s", geometryDatabase.last_error(), geometryDatabase.error_message()));
				throw ex;
			}
		}
	}
		
	/**
	 * Lists every .shp file in any case, without checking companions. File.listFiles returns null
	 * when the path is not a directory and guarantees no order, so the import order can vary.
	 */
	private File[] getAllShpFiles(String shapeFilesLocation) {
		return new File(shapeFilesLocation).listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
			}
		});
	}

	/**
	 * Scans the array in order and returns the first id whose entry name, with the prefix removed,
	 * equals the given name, or null when none does.
	 */
	protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext viewContext, String shpNameWithoutExtension) {
		for (Integer importScriptResId : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
			if (StringUtils.equals(
					viewContext
						.getResourceEntryName(importScriptResId)
							.replace(SHP_IMPORT_RES_NAME_PREFIX, "")
					, shpNameWithoutExtension))
				return importScriptResId;
		}
		return null;
	}
	
	/**
	 * Default factory returned by DEFAULT_FACTORY; it creates plain ShpFileImportTask instances.
	 */
	private static class Factory extends ShpFileImportTaskFactory {

		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportTask();
		}
		
	}
	
}
