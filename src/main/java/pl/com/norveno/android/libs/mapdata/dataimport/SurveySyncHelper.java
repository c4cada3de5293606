/*
 * Merges survey rows from a table in schema other into the table of the same name in main. It then
 * brings along per-point metadata from a CSV file, media files from an archive directory, and
 * deletions listed in a .del file. sync classifies incoming rows by guid and modification date,
 * copies the columns both sides share, rebuilds the _meta rows and crops strings that exceed their
 * attribute lengths. It fills the caller's new and updated lists, and importMultimedia later uses
 * those lists to choose which media to copy and which counters to rewrite. deleteSurveys works
 * from the .del file alone. Two static date formatters are shared by every instance.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.ObjectExtractedStringMerger;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.list.UpdatableMapOfLists;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringObservation;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMeta;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMetaCsvParser;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.DelJsonParser;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.ObservationTableUuidPair;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.SurveyTableUuidPair;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.WebgisDeletedAfterSyncPersister;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.SurveyMetaAttributes;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;

public class SurveySyncHelper {

	/**
	 * Primary format for add_date and mod_date values; parseDate tries it before
	 * ALTERNATE_DATE_PATTERN, which differs only by the literal T between date and time.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String ALTERNATE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Both formatters are static, so every caller of parseDate shares them; they use the device's
	 * default locale and time zone.
	 */
	private static SimpleDateFormat surveyDateFormat = new SimpleDateFormat(DATE_PATTERN);
	private static SimpleDateFormat alternateSurveyDateFormat = new SimpleDateFormat(ALTERNATE_DATE_PATTERN);
	/**
	 * Names of the layers this helper accepts; isLayerSupported compares against them ignoring
	 * case.
	 */
	private List<String> layerNames;
    /**
     * Suffix of the deletion list that deleteSurveys looks up as globalDataDir/<table>.del.
     */
    private static final String DELETE_FILE_EXT = ".del";
	
	public SurveySyncHelper(List<String> layerNames) {
		this.layerNames = layerNames;
	}

	/**
	 * Linear scan that ignores case: with layerNames holding Points, a query for points returns
	 * true; an empty list always gives false, and so does a null layerName, since equalsIgnoreCase
	 * returns false for null.
	 */
	public boolean isLayerSupported(String layerName) {
		for (String currLayerName : layerNames) {
			if (currLayerName.equalsIgnoreCase(layerName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The connection must see the incoming table under schema other and the target under main,
	 * both named tableName. Returns true when a copied string column held a value longer than its
	 * attribute length; the crop is then applied in this same call. newSurveys and updatedSurveys
	 * are only appended to after every step has finished, so an exception leaves them unchanged.
	 */
	public boolean sync(Context context, VectorDatabase shpDatabase, String tableName, List<LayerVectorAttribute> shpAttributes, File globalDataDir, List<SurveyMetaAttributes> newSurveys, List<SurveyMetaAttributes> updatedSurveys) throws SQLException, dorvoza.Exception, ParseException {
		boolean areFieldsExceeded = false;
		
		// 1. ściągnięcie atrybutów
		LayerAttributeExtractor extractor = new LayerAttributeExtractor();
		// Columns of tableName as found in shpDatabase; the false flag is passed to the extractor
		// as is.
		List<LayerVectorAttribute> tempTableAttributes = extractor.getVectorLayerAttributes(tableName, shpDatabase, false);
		
		// Keeps the shpAttributes definitions whose names match a table column, ignoring case and
		// in the table's column order. Their type and length drive the checks below. A table
		// column with no matching definition is never copied.
		ArrayList<LayerVectorAttribute> attributesToCopy = new ArrayList<LayerVectorAttribute>();
		for (LayerVectorAttribute tempAttribute : tempTableAttributes) {
			for (LayerVectorAttribute amlAttribute : shpAttributes) {
				if (amlAttribute.getColumnName().equalsIgnoreCase(tempAttribute.getColumnName())) {
					attributesToCopy.add(amlAttribute);
					break;
				}
			}
		}
		
		// The same query runs against both schemas: rows from other are the candidates, and rows
		// from main are what already exists.
		List<SurveyMetaAttributes> mainAttributesList = loadSurveyMetaAttributes(shpDatabase, tableName, "main");
		List<SurveyMetaAttributes> otherAttributesList = loadSurveyMetaAttributes(shpDatabase, tableName, "other");
		
		List<SurveyMetaAttributes> newSurveysLocal = new ArrayList<SurveyMetaAttributes>();
		List<SurveyMetaAttributes> updatedSurveysLocal = new ArrayList<SurveyMetaAttributes>();
		boolean currImportableSurveyAlreadyExists;
		// Classifies by guid, ignoring case; a guid absent from main is new. Outcome per pair: if
		// both mod_dates are null, main's is null, or the incoming date is equal or later, the row
		// is updated. If the incoming mod_date is null but main has one, the row is skipped. An
		// older incoming date keeps scanning other main rows with that guid, and if none qualifies
		// it lands in neither list. Example: main at 10:00, incoming 10:05, updated; incoming
		// 09:55, neither.
		for (SurveyMetaAttributes otherAttributes : otherAttributesList) {
			currImportableSurveyAlreadyExists = false;
			for (SurveyMetaAttributes mainAttributes : mainAttributesList) {
				if (mainAttributes.uuid.equalsIgnoreCase(otherAttributes.uuid)) {
					currImportableSurveyAlreadyExists = true;
					
					if(otherAttributes.modDate == null && mainAttributes.modDate == null){
						updatedSurveysLocal.add(otherAttributes);
					} else if(otherAttributes.modDate == null && mainAttributes.modDate != null){
						//no action
					} else if(otherAttributes.modDate != null && mainAttributes.modDate == null){
						updatedSurveysLocal.add(otherAttributes);
					} 
					else if (otherAttributes.modDate.after(mainAttributes.modDate) || otherAttributes.modDate.equals(mainAttributes.modDate)) {
						updatedSurveysLocal.add(otherAttributes);
					} else {
						// older than the existing record, keep checking the remaining records
						continue;
					}

					// Stops at the first main row that settled the outcome, so each incoming row
					// is added to updatedSurveysLocal at most once.
					break;
				}
			}
			if (!currImportableSurveyAlreadyExists) {
				newSurveysLocal.add(otherAttributes);
			}
		}
		
		// 7. Aktualizacja istniejących - wybierz te pola, które istnieją w obu tabelach
		updateSurveys(shpDatabase, tableName, updatedSurveysLocal, attributesToCopy);
		
		// 8 Wklej nowe rekordy
		copyNewSurveys(shpDatabase, tableName, newSurveysLocal, attributesToCopy);
		
		// Updated rows come first, then new ones; the metadata sync treats both alike.
		List<SurveyMetaAttributes> changedSurveys = new ArrayList<SurveyMetaAttributes>();
		changedSurveys.addAll(updatedSurveysLocal);
		changedSurveys.addAll(newSurveysLocal);
		// Reads globalDataDir/<tableName>.csv; if it is missing or invalid, the _meta table is
		// left as it was.
		syncSurveyMeta(shpDatabase, tableName, changedSurveys, globalDataDir);
		
		RawResourcesTextReader rawResourcesTextReader = new RawResourcesTextReader(context.getResources(), "UTF-8");
		// Runs after the rows are copied; only string attributes that are not general attributes
		// take part.
		areFieldsExceeded = areFieldsExceeded(rawResourcesTextReader, tableName, attributesToCopy, shpDatabase);
		
		// The crop runs only when the check found an overlong value and there is at least one
		// column to crop; the ${attribute_limit} and ${table} placeholders are filled by plain
		// text replacement.
		if (areFieldsExceeded) {
			String attributesLimitUpdate = prepareAttributesUpdate(attributesToCopy);
			if(!StringUtils.isNullOrEmpty(attributesLimitUpdate)) {
				String fixFieldsExceedSql = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_crop_fields)
						.replace("${attribute_limit}", attributesLimitUpdate)
						.replace("${table}", tableName);
				
				// The statement is closed even when step throws; the exception then leaves sync
				// before the caller's lists are filled.
				Stmt st = null;
				try{
					st = shpDatabase.prepare(fixFieldsExceedSql);
					st.step();
				}finally {
					if (st != null) {
						st.close();	
					}
				}
			}
		}
		
		newSurveys.addAll(newSurveysLocal);
		updatedSurveys.addAll(updatedSurveysLocal);
		return areFieldsExceeded;
	}

	/**
	 * Old _meta rows of every changed guid are deleted before the CSV rows are inserted, so
	 * repeated syncs do not stack duplicates. A changed survey with no CSV entry ends with no
	 * _meta rows at all. A missing or invalid file means nothing is deleted or inserted.
	 */
	public void syncSurveyMeta(VectorDatabase shpDatabase, String tableName, List<SurveyMetaAttributes> changedSurveys, File globalDataDir) throws dorvoza.Exception {
		File metaFile = new File(globalDataDir, tableName + ".csv");
		SurveyMetaCsvParser parser = new SurveyMetaCsvParser();
		if(metaFile.exists() && parser.isMetaFileValid(metaFile)) {
			Map<String, List<SurveyMeta>> importedMeta = parser.getData(metaFile);
			deleteOldSurveyMeta(shpDatabase, tableName, changedSurveys);
			insertNewSurveyMeta(shpDatabase, tableName, changedSurveys, importedMeta);
		}
	}
	
	/**
	 * Unlike syncSurveyMeta, this treats every guid in tableName as changed and deletes no
	 * existing _meta rows first, so running it twice on the same file inserts the CSV rows twice.
	 */
	public void importSurveyMeta(VectorDatabase shpDatabase, String tableName, File metaFile) throws dorvoza.Exception {
		SurveyMetaCsvParser parser = new SurveyMetaCsvParser();
		if(metaFile.exists() && parser.isMetaFileValid(metaFile)) {
			Map<String, List<SurveyMeta>> importedMeta = parser.getData(metaFile);
			List<SurveyMetaAttributes> changedSurveys = new ArrayList<SurveyMetaAttributes>();
			
			Stmt st = null;
			try {
				st = shpDatabase.prepare("SELECT guid FROM " + tableName);
				
				while (st.step()) {
					// insertNewSurveyMeta reads only the guid of these entries; the null fields
					// stay unused.
					changedSurveys.add(new SurveyMetaAttributes(tableName, st.column_string(0), null, null, null, null, null));
				} 
			} finally {
				if (st != null) {
					st.close();
				}
			}
			
			insertNewSurveyMeta(shpDatabase, tableName, changedSurveys, importedMeta);
		}
	}
	
	/**
	 * Tries DATE_PATTERN first. A value with a T between date and time fails it, logs a warning
	 * and is parsed with ALTERNATE_DATE_PATTERN; if both fail, the second ParseException is
	 * thrown. Because SimpleDateFormat.parse(String) need not consume the whole text, trailing
	 * characters after a valid prefix are ignored.
	 */
	public static Date parseDate(String dateString) throws ParseException {
		try{
			return surveyDateFormat.parse(dateString);
		}catch (ParseException ex) {
			Log.w("SurveySyncHelper", "Unable to parse date, trying alternate format...");
			return alternateSurveyDateFormat.parse(dateString);
		}
	}
	
	/**
	 * Surveys with no entry in importedSurveysMeta are skipped. For each of the rest, one INSERT
	 * is prepared and reused for each of its CSV rows, in list order.
	 */
	private void insertNewSurveyMeta(VectorDatabase shpDatabase,
			String shpTableName, List<SurveyMetaAttributes> changedSurveys,
			Map<String, List<SurveyMeta>> importedSurveysMeta)
			throws dorvoza.Exception {
		for (SurveyMetaAttributes surveyMetaAttributes : changedSurveys) {
			if (importedSurveysMeta.containsKey(surveyMetaAttributes.uuid)) {
				Stmt st = null;
				try {
					// This column order fixes the placeholder numbers 1 to 14 bound below; adding
					// a column means renumbering the binds to match.
					st = shpDatabase.prepare("INSERT INTO " + shpTableName + "_meta" +
						"(guid,vector_idx,survey_method,height_amsl,height_geoid,x_project,y_project,longitude,latitude,pdop,hrms,vrms,fixed_sats,gps_status) " +
						" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					for (SurveyMeta surveyMeta : importedSurveysMeta.get(surveyMetaAttributes.uuid)) {
						st.bind(1, surveyMeta.guid);
						st.bind(2, surveyMeta.vectorIdx);
						st.bind(3, surveyMeta.surveyMethod);
						// Nullable fields use the one-argument bind to leave the value NULL; guid,
						// vector_idx, survey_method and the four coordinate fields are always
						// bound directly.
						if (surveyMeta.heightAmsl == null) {
							st.bind(4);
						} else {
							st.bind(4, surveyMeta.heightAmsl);
						}
						if (surveyMeta.heightGeoid == null) {
							st.bind(5);
						} else {
							st.bind(5, surveyMeta.heightGeoid);
						}
						st.bind(6, surveyMeta.xProject);
						st.bind(7, surveyMeta.yProject);
						st.bind(8, surveyMeta.longitude);
						st.bind(9, surveyMeta.latitude);
						if (surveyMeta.pdop == null) {
							st.bind(10);
						} else {
							st.bind(10, surveyMeta.pdop);
						}
						if (surveyMeta.hrms == null) {
							st.bind(11);
						} else {
							st.bind(11, surveyMeta.hrms);
						}
						if (surveyMeta.vrms == null) {
							st.bind(12);
						} else {
							st.bind(12, surveyMeta.vrms);
						}
						if (surveyMeta.fixedSats == null) {
							st.bind(13);
						} else {
							st.bind(13, surveyMeta.fixedSats);
						}
						if (surveyMeta.gpsStatus == null) {
							st.bind(14);
						} else {
							st.bind(14, surveyMeta.gpsStatus);
						}
						// Reset after each step so the same prepared statement can be bound and
						// stepped again for the next CSV row.
						st.step();
						st.reset();
					}
				} finally {
					if (st != null) {
						st.close();
					}
				}
			}
		}
	}
	
	/**
	 * Returns early on an empty list, because trimming the last comma from an empty builder would
	 * set a negative length and throw.
	 */
	private void deleteOldSurveyMeta(VectorDatabase shpDatabase, String shpTableName, List<SurveyMetaAttributes> changedSurveys) throws dorvoza.Exception {
		if (changedSurveys.isEmpty()) {
			return;
		}
		// One placeholder per survey: three surveys give "?,?,?" once the trailing comma is cut.
		StringBuilder quotationBuilder = new StringBuilder();
		for (SurveyMetaAttributes metaAttributes : changedSurveys) {
			quotationBuilder.append("?,");
		}
		quotationBuilder.setLength(quotationBuilder.length() - 1);
		
		Stmt st = null;
		try {
			st = shpDatabase.prepare("DELETE FROM " + shpTableName + "_meta WHERE guid in (" + quotationBuilder.toString() + ")");
			
			for (int i = 0; i < changedSurveys.size(); i++) {
				// Placeholders are numbered from 1, so list index i binds to i + 1.
				st.bind(i + 1, changedSurveys.get(i).uuid);
			}
			st.step();
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Copies all new rows with a single INSERT ... SELECT from other into main, limited to the
	 * shared columns; null or empty input does nothing.
	 */
	private void copyNewSurveys(VectorDatabase shpDatabase, String shpTableName, List<SurveyMetaAttributes> newSurveys, ArrayList<LayerVectorAttribute> attributesToCopy)
			throws dorvoza.Exception {
		if(newSurveys==null || newSurveys.isEmpty()){
			return;
		}
		
		Stmt st = null;
		try{
			// A column list such as a,b,c built from attributesToCopy serves as both the target
			// list and the SELECT list, so positions line up.
			String attributesMerged = new ObjectExtractedStringMerger<LayerVectorAttribute>().mergeItemsWithChar(attributesToCopy, ',', new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {
				@Override
				public String extractValue(LayerVectorAttribute item) {
					return item.getColumnName();
				}
			});

			// Guids are inlined as SQL literals with single quotes doubled, so ab'c becomes
			// 'ab''c'; a null uuid becomes the text 'null' through String.valueOf.
			String rowsUuidsMerged = new ObjectExtractedStringMerger<SurveyMetaAttributes>().mergeItemsWithChar(newSurveys, ',', new ObjectExtractedStringMerger.ValueExtractor<SurveyMetaAttributes>() {
				@Override
				public String extractValue(SurveyMetaAttributes item) {
					return "'" + String.valueOf(item.uuid).replace("'", "''") + "'";
				}
			});

			String sqlInsert = "INSERT INTO main." + shpTableName + "(" + attributesMerged + ")" +
					" SELECT " + attributesMerged + " FROM other." + shpTableName +
					" WHERE guid in (" + rowsUuidsMerged + ");";

			st = shpDatabase.prepare(sqlInsert);
			st.step();
		}finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Prepares one REPLACE ... SELECT and steps it once per updated guid, binding only the guid.
	 * Per standard REPLACE behaviour, a copied row that collides with a unique key in main
	 * replaces that row as a whole, while any other row is inserted.
	 */
	private void updateSurveys(VectorDatabase shpDatabase, String shpTableName, List<SurveyMetaAttributes> updatedSurveys, ArrayList<LayerVectorAttribute> attributesToCopy) throws dorvoza.Exception {
		if(updatedSurveys==null || updatedSurveys.isEmpty()){
			return;
		}
		
		Stmt st = null;
		try{
			String attributesMerged = new ObjectExtractedStringMerger<LayerVectorAttribute>().mergeItemsWithChar(attributesToCopy, ',', new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {
				@Override
				public String extractValue(LayerVectorAttribute item) {
					return item.getColumnName();
				}
			});

			String sqlInsert = "REPLACE INTO main." + shpTableName + " (" + attributesMerged + ")" +
					" SELECT " + attributesMerged + " FROM other." + shpTableName + 
					" WHERE guid =?;";

			st = shpDatabase.prepare(sqlInsert);

			for (SurveyMetaAttributes surveyMetaAttributes : updatedSurveys) {
				st.bind(1, surveyMetaAttributes.uuid);
				st.step();
				st.reset();
			}
		}finally{
			if (st != null) {
				st.close();
			}
		}
	}

	
	/**
	 * sourceDatabase is the schema prefix, main or other as sync calls it. add_date is always
	 * parsed, while an empty mod_date becomes null, which steers the classification in sync. A
	 * date that neither format accepts aborts the whole load with ParseException.
	 */
	private List<SurveyMetaAttributes> loadSurveyMetaAttributes(VectorDatabase shpDatabase, String shpTableName, String sourceDatabase) throws dorvoza.Exception, ParseException {

		List<SurveyMetaAttributes> surveyMetaList = new ArrayList<SurveyMetaAttributes>();
		Stmt st = null;
		
		try {
			st = shpDatabase.prepare("SELECT guid, add_date, mod_date, user_name, surveytype, hash FROM " + sourceDatabase + "." + shpTableName + ";");
			
			while(st.step()){
		    	SurveyMetaAttributes surveyMetaAttributes = new SurveyMetaAttributes(
		    			shpTableName, 
			    		st.column_string(0), 
			    		parseDate(st.column_string(1)), 
			    		StringUtils.isNullOrEmpty(st.column_string(2)) ? null : parseDate(st.column_string(2)), 
			    		st.column_string(3), 
			    		st.column_string(4),
			    		st.column_string(5));
				
			    surveyMetaList.add(surveyMetaAttributes);
			}
		
		} finally {
			// Closing in finally keeps the statement from staying open when parseDate throws
			// partway through the rows.
			if (st != null) {
				st.close();
				st = null;
			}
		}
		return surveyMetaList;
	}
	
	/**
	 * Collects every row with its multimedia columns for each data table in attributes, and when
	 * observations changed, also the rows of each layer's first monitoring table. It then copies
	 * media into destinationMultimediaDir/<table>/, choosing the archive layout by inspection.
	 * Finally it rewrites each multimedia column of new or updated surveys with its file count. A
	 * failed copy is logged and the next row proceeds.
	 */
	public void importMultimedia(MetaDatabaseHelper metaDatabase, VectorDatabase shpDatabase, Map<String, ? extends List<? extends GenericAttribute>> attributes, File archiveMultimediaDir, File destinationMultimediaDir, List<SurveyMetaAttributes> newSurveys, List<SurveyMetaAttributes> updatedSurveys, List<MonitoringObservation> newObservations, List<MonitoringObservation> updatedObservations) throws SQLException {
		List<SurveyWithMultimediaColumns> surveysWithMultimedia = new ArrayList<SurveyWithMultimediaColumns>(loadSurveysWithMultimediaColumns(shpDatabase, attributes));
		
		if(!newObservations.isEmpty() || !updatedObservations.isEmpty()) {
			UpdatableMapOfLists<String, GenericAttribute> obsAttributes = new UpdatableMapOfLists<String, GenericAttribute>();
			// Only the first monitoring of each layer is used; its attributes are grouped under
			// its monitoring table name so they can be scanned like survey tables.
			for (String dataTableName : attributes.keySet()) {
				
				// The layer is found by data_table_name in the meta database, and queryForFirst
				// takes the first match.
				LayerVector layer = (LayerVector) metaDatabase.getDaoFor(LayerVector.class).queryBuilder().where()
						.eq("data_table_name", dataTableName).queryForFirst();
				Collection<LayerVectorMonit> monitList = layer.getMonitorings();
				if (monitList != null && !monitList.isEmpty()) {
					LayerVectorMonit monit = monitList.iterator().next();
					for (GenericAttribute att : monit.getAttributes()) {
						obsAttributes.addItem(monit.getMonitTableName(), att);
					}
				}
			}
			surveysWithMultimedia.addAll(loadSurveysWithMultimediaColumns(shpDatabase, obsAttributes.getMap()));
		}
		
		if (archiveMultimediaDir.exists() && archiveMultimediaDir.isDirectory()) {
			// The old layout is assumed when the archive directory holds regular files directly,
			// such as archive/a.jpg. The new layout keeps files only in per-table subdirectories,
			// such as archive/t/...
			boolean isOldVersionOfMultimediaDiskStructure = archiveMultimediaDir.exists() 
								&& archiveMultimediaDir.isDirectory()
								&& archiveMultimediaDir.listFiles(new FileFilter() {
									@Override
									public boolean accept(File pathname) {
										return pathname.isFile();
									}
								}).length > 0;
			
			// The old layout matches survey rows only; observation rows collected above are not
			// copied here.
			if (isOldVersionOfMultimediaDiskStructure) {
				for (SurveyWithMultimediaColumns surveyRow : surveysWithMultimedia) {
					// The copy helpers receive the per-table folder as their destination root, and
					// counters are later read from the same place.
					File certainLayerMultimediaDir = new File(destinationMultimediaDir, surveyRow.tableName);
					
					try {
						// Each row is matched by a key built from table and guid, and new takes
						// precedence over updated.
						if (newSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid))) {
							copyNewSurveysMediaInOldStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
						} else if (updatedSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid))) {
							copyUpdatedSurveysMediaInOldStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
						}
					} catch (IOException e) {
						Log.e("SurveySyncHelper", "Unable to copy multimedia for " + surveyRow.tableName + " " + surveyRow.uuid, e);
					}
				}
			} else {
				for (SurveyWithMultimediaColumns surveyRow : surveysWithMultimedia) {
					File certainLayerMultimediaDir = new File(destinationMultimediaDir, surveyRow.tableName);
					
					try {
						// The four lists are checked in turn. The first match decides whether the
						// destination folder is replaced wholesale (new survey or observation) or
						// its files are overwritten one by one (updated).
						if (newSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid))) {
							copyNewSurveysMediaInNewStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
						} else if (updatedSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid))) {
	                        copyUpdatedSurveysMediaInNewStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
	                    } else if (newObservations.contains(new MonitoringObservation(surveyRow.tableName, surveyRow.uuid))) {
							copyNewSurveysMediaInNewStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
						} else if (updatedObservations.contains(new MonitoringObservation(surveyRow.tableName, surveyRow.uuid))) {
	                        copyUpdatedSurveysMediaInNewStructure(surveyRow, archiveMultimediaDir, certainLayerMultimediaDir);
	                    }
					} catch (IOException e) {
						Log.e("SurveySyncHelper", "Unable to copy multimedia for " + surveyRow.tableName + " " + surveyRow.uuid, e);
					}
				}
			}
		}
		
		// Runs even when the archive directory is missing, so the counters then reflect whatever
		// is already in the destination.
		updateMultimediaFilesCounter(shpDatabase, surveysWithMultimedia, newSurveys, updatedSurveys, destinationMultimediaDir);
	}

    /**
     * Missing archive folders are skipped. Each archive file overwrites the destination file of
     * the same name, and destination files with no counterpart in the archive are left in place.
     */
    private void copyUpdatedSurveysMediaInNewStructure(SurveyWithMultimediaColumns surveyRow, File archiveMultimediaDir, File destinationMultimediaDir) throws IOException {
        for(SurveyWithMultimediaColumns.Multimedia multimedia : surveyRow.getMultimediaList()) {
            File mediaDirOld = new File(new File(archiveMultimediaDir, surveyRow.tableName), new File(multimedia.column, surveyRow.uuid).getAbsolutePath());
            if (!mediaDirOld.exists()) {
                continue;
            }

            File[] filesFromArchiveDir = mediaDirOld.listFiles();
            for(File file : filesFromArchiveDir) {
                File archiveFile = new File(mediaDirOld, file.getName());
                File destinationDirFile = new File(destinationMultimediaDir, multimedia.column);
                destinationDirFile = new File(destinationDirFile, surveyRow.uuid);
                destinationDirFile = new File(destinationDirFile, file.getName());

                if(destinationDirFile.exists()) {
                    FileHelper.justDeleteItProperly(destinationDirFile);
                }

                FileHelper.copy(archiveFile, destinationDirFile);
            }
        }
    }

	/**
	 * The destination folder for each column and guid is deleted before copying, so the result
	 * mirrors the archive; when listFiles returns null for the archive folder, the destination
	 * stays deleted.
	 */
	private void copyNewSurveysMediaInNewStructure(SurveyWithMultimediaColumns surveyRow, File archiveMultimediaDir, File destinationMultimediaDir) throws IOException {
		for(SurveyWithMultimediaColumns.Multimedia multimedia : surveyRow.getMultimediaList()) {
            File mediaDirOld = new File(new File(archiveMultimediaDir, surveyRow.tableName), new File(multimedia.column, surveyRow.uuid).getAbsolutePath());

            File mediaDir = new File(destinationMultimediaDir, multimedia.column);
            mediaDir = new File(mediaDir, surveyRow.uuid);
            if (mediaDir.exists()) {
                FileHelper.justDeleteItProperly(mediaDir);
            }

            File[] filesFromArchiveDir = mediaDirOld.listFiles();
            if (filesFromArchiveDir == null) {
                continue;
            }
            for(File file : filesFromArchiveDir) {
                File archiveFile = new File(mediaDirOld, file.getName());
                File destinationDirFile = new File(mediaDir, file.getName());

                FileHelper.copy(archiveFile, destinationDirFile);
            }
        }
	}

	/**
	 * Old layout: file names come from the column value and are looked up directly in the archive
	 * root. A name is skipped if its canonical path leaves the archive, or leaves the guid folder
	 * once joined to the destination, such as one containing "..". A name missing from the archive
	 * is also skipped. Existing destination files are overwritten and others are kept.
	 */
	private void copyUpdatedSurveysMediaInOldStructure(SurveyWithMultimediaColumns surveyRow, File archiveMultimediaDir, File destinationMultimediaDir) throws IOException {
		for(SurveyWithMultimediaColumns.Multimedia multimedia : surveyRow.getMultimediaList()) {
			for(String fileName : multimedia.getFiles()) {
				File archiveFile = new File(archiveMultimediaDir, fileName);
				if (!isInsideDirectory(archiveMultimediaDir, archiveFile) || !archiveFile.exists()) {
					continue;
				}
				File destinationDirFile = new File(destinationMultimediaDir, multimedia.column);
				destinationDirFile = new File(destinationDirFile, surveyRow.uuid);
				File surveyMediaDir = destinationDirFile;
				destinationDirFile = new File(destinationDirFile, fileName);
				if (!isInsideDirectory(surveyMediaDir, destinationDirFile)) {
					continue;
				}
				
				if(destinationDirFile.exists()) {
					FileHelper.justDeleteItProperly(destinationDirFile);
				}
				
				FileHelper.copy(archiveFile, destinationDirFile);
			}
		}
	}
	
	/**
	 * Works like the updated variant, except that the guid folder of every column is deleted
	 * first, even for a column with no files. The folder then holds exactly the listed files that
	 * exist in the archive.
	 */
	private void copyNewSurveysMediaInOldStructure(SurveyWithMultimediaColumns surveyRow, File archiveMultimediaDir, File destinationMultimediaDir) throws IOException {
		for(SurveyWithMultimediaColumns.Multimedia multimedia : surveyRow.getMultimediaList()) {
			File mediaDir = new File(destinationMultimediaDir, multimedia.column);
			mediaDir = new File(mediaDir, surveyRow.uuid);
			if (mediaDir.exists()) {
				FileHelper.justDeleteItProperly(mediaDir);
			}
			for(String fileName : multimedia.getFiles()) {
				File archiveFile = new File(archiveMultimediaDir, fileName);
				if (!isInsideDirectory(archiveMultimediaDir, archiveFile) || !archiveFile.exists()) {
					continue;
				}
				File destinationDirFile = new File(mediaDir, fileName);
				if (!isInsideDirectory(mediaDir, destinationDirFile)) {
					continue;
				}
				FileHelper.copy(archiveFile, destinationDirFile);
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first, and
	 * canonicalization may throw IOException. A separator is appended to the directory, so /d/b is
	 * not taken to contain /d/bc/x; the directory itself does not count as inside itself.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Tables with a null or empty attribute list, or with no multimedia-typed attribute,
	 * contribute nothing and are never queried.
	 */
	private List<SurveyWithMultimediaColumns> loadSurveysWithMultimediaColumns(VectorDatabase shpDatabase, Map<String, ? extends List<? extends GenericAttribute>> attributes) {
		List<SurveyWithMultimediaColumns> surveysWithMultimedia = new ArrayList<SurveyWithMultimediaColumns>();
		for (String dataTableName : attributes.keySet()) {
			List<? extends GenericAttribute> currAttributes = attributes.get(dataTableName);
			if (currAttributes == null || currAttributes.isEmpty()) {
				continue;
			}
			List<GenericAttribute> multimediaAttributes = new ArrayList<GenericAttribute>();
			extractMultimediaAttributes(currAttributes, multimediaAttributes);
			if (multimediaAttributes.isEmpty()) {
				continue;
			}

			List<SurveyWithMultimediaColumns> currSurveysWithMultimedia = queryImportedShpForMultimediaData(shpDatabase, dataTableName, multimediaAttributes);
			surveysWithMultimedia.addAll(currSurveysWithMultimedia);
		}
		return surveysWithMultimedia;
	}

	/**
	 * Selects every multimedia column plus guid, as in SELECT a,b,guid FROM t, and returns one
	 * entry per row. Database errors are printed and the rows read so far are returned, so a
	 * failed query looks the same as an empty table to callers.
	 */
	private List<SurveyWithMultimediaColumns> queryImportedShpForMultimediaData(
			VectorDatabase shpDatabase, String shpTableName,
			List<GenericAttribute> multimediaAttributes) {
		List<SurveyWithMultimediaColumns> surveysWithMultimedia = new ArrayList<SurveyWithMultimediaColumns>();

		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < multimediaAttributes.size(); i++) {
			filter.append(multimediaAttributes.get(i).getColumnName())
					.append(',');
		}
		filter.append("guid");
		Stmt st = null;
		try {
			st = shpDatabase.prepare(String.format("SELECT %s FROM %s",
					filter, shpTableName));

			while (st.step()) {
				List<SurveyWithMultimediaColumns.Multimedia> multimediaList = new ArrayList<SurveyWithMultimediaColumns.Multimedia>();
				String guid = null;
				for (int colIdx = 0; colIdx < st.column_count(); colIdx++) {
					String columnName = st.column_name(colIdx);

					// The guid column is found by name, ignoring case and surrounding spaces;
					// every other column becomes a Multimedia entry under its trimmed name.
					if ("guid".equalsIgnoreCase(columnName.trim())) {
						guid = st.column_string(colIdx);
					} else {
						SurveyWithMultimediaColumns.Multimedia multimedia = new SurveyWithMultimediaColumns.Multimedia(columnName.trim());
						String columnValue = st.column_string(colIdx);
						// A value such as a.jpg;b.jpg yields two file names. An empty or null
						// value leaves the entry listed with no files, so
						// updateMultimediaFilesCounter still writes 0 for it.
						if (!StringUtils.isNullOrEmpty(columnValue)) {
							String[] files = columnValue.split(";");
							multimedia.addFiles(files);
						}
						multimediaList.add(multimedia);
					}
				}

				SurveyWithMultimediaColumns surveyWithMultimediaColumns = new SurveyWithMultimediaColumns(shpTableName, guid);
				surveyWithMultimediaColumns.setMultimediaList(multimediaList);
				surveysWithMultimedia.add(surveyWithMultimediaColumns);
			}

		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
		return surveysWithMultimedia;
	}

	private void extractMultimediaAttributes(
			List<? extends GenericAttribute> sourceAttributes,
			List<GenericAttribute> multimediaAttributes) {

		for (GenericAttribute attribute : sourceAttributes) {
			// Selection rests only on the isMultimedia flag of each attribute's type.
			if (attribute.getTypeEnum().isMultimedia) {
				multimediaAttributes.add(attribute);
			}
		}
	}

	/**
	 * Updates only rows of new or updated surveys; observation rows are skipped here. For each
	 * multimedia column, it counts the regular files in the destination folder and writes the
	 * count back as text: UPDATE t SET a=?,b=? WHERE guid=? gets "2", "0" and the guid. Errors are
	 * printed per row and the loop moves on.
	 */
	private void updateMultimediaFilesCounter(VectorDatabase shpDatabase, List<SurveyWithMultimediaColumns> surveysWithMultimediaColumns, List<SurveyMetaAttributes> newSurveys, List<SurveyMetaAttributes> updatedSurveys, File destinationMultimediaDir) {
		if (surveysWithMultimediaColumns == null || surveysWithMultimediaColumns.isEmpty()) {
			return;
		}
		
		for(SurveyWithMultimediaColumns surveyRow : surveysWithMultimediaColumns) {
			if (!newSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid)) && !updatedSurveys.contains(new SurveyMetaAttributes(surveyRow.tableName, surveyRow.uuid))) {
				continue;
			}
			Stmt st = null;
			List<String> values = new ArrayList<String>();
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("UPDATE ").append(surveyRow.tableName).append(" SET "); 

			for(SurveyWithMultimediaColumns.Multimedia multimedia : surveyRow.getMultimediaList()) {
				File mediaDir = new File(destinationMultimediaDir, surveyRow.tableName);
				mediaDir = new File(mediaDir, new File(multimedia.column, surveyRow.uuid).getAbsolutePath());
				
				int filesLength = 0;
				if (mediaDir.exists()) {
					filesLength = mediaDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile();
						}
					}).length;
					
					// empty, shouldn't appear but just in case
					if (filesLength == 0) {
						FileHelper.justDeleteItProperly(mediaDir);
					}
				}
				
				queryBuilder.append(multimedia.column).append("=?,");
				values.add(String.valueOf(filesLength));
			}
			// Drops the trailing comma. With no multimedia columns it cuts the space after SET
			// instead, and the values check below then skips the row before anything is prepared.
			queryBuilder.deleteCharAt(queryBuilder.length() - 1);
			if (values.isEmpty()) {
				continue;
			} 
			queryBuilder.append(" WHERE guid=?");
			try{
				st = shpDatabase.prepare(queryBuilder.toString());
				
				for (int i = 0; i < values.size(); i++) {
					st.bind(i + 1, values.get(i));
				}
				
				// The guid takes the last placeholder, after all the counts.
				st.bind(values.size() + 1, surveyRow.uuid);
				st.step();
			} catch(dorvoza.Exception e) {
				e.printStackTrace();
			} finally {
				if(st != null) {
					try {
						st.close();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Holds one row: its table and guid, plus the file names listed in each multimedia column.
	 * Both lists are created lazily, so the getters never return null.
	 */
	private static class SurveyWithMultimediaColumns {
		private static class Multimedia {
			public final String column;
			private List<String> files;
			public List<String> getFiles() {
				if (files == null) {
					files = new ArrayList<String>();
				}
				return files;
			}
			/**
			 * Appends in order and keeps duplicates.
			 */
			public void addFiles(String[] files){
				getFiles().addAll(Arrays.asList(files));
			}
			public Multimedia(String column) {
				this.column = column;
			}
		}
		public final String tableName;
		public final String uuid;
		private List<Multimedia> multimediaList;

		public List<Multimedia> getMultimediaList() {
			if (multimediaList == null) {
				multimediaList = new ArrayList<Multimedia>();
			}
			return multimediaList;
		}
		public void setMultimediaList(List<Multimedia> multimediaList) {
			this.multimediaList = multimediaList;
		}
		public SurveyWithMultimediaColumns(String tableName, String uuid) {
			this.tableName = tableName;
			this.uuid = uuid;
		}
	}

	/**
	 * Builds the SET clause of the crop statement, such as a = substr(a, 0, 11) for a string
	 * attribute of length 10, with entries joined by ", ". Non-string and general attributes are
	 * skipped, and when none remain the result is an empty string.
	 */
	private String prepareAttributesUpdate(ArrayList<LayerVectorAttribute> attributesToCopy) {
		StringBuilder sb = new StringBuilder();
		for (LayerVectorAttribute attr : attributesToCopy) {
			// skip not String attributes and standard attributes
			if (!LayerVectorAttributeType.STRING.equals(attr.getTypeEnum()) || 
					LayerVectorAttributeType.isGeneralAttribute(attr)) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append(", ");
			}
			
			sb.append(String.format(Locale.ENGLISH, "%1$s = substr(%1$s, 0, %2$d)", attr.getColumnName(), attr.getLength() + 1));
			}
		
		// Any appended entry is longer than one character, so this check only tells empty from
		// non-empty.
		if (sb.length() > 1) {
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Returns false without touching the database when no attribute qualifies; otherwise it
	 * returns true when the filled-in check query yields at least one row.
	 */
	private boolean areFieldsExceeded(RawResourcesTextReader rawResourcesTextReader, String shpTableName, ArrayList<LayerVectorAttribute> attributesToCopy, VectorDatabase shpDatabase) throws dorvoza.Exception {
		
		String attributesLimit = prepareAttributesLimitString(attributesToCopy);
		if (StringUtils.isNullOrEmpty(attributesLimit)) {
			return false;
		}
		
		String sqlCheckExceedFields = 
						rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_exceeded_fields)
						.replace("${attribute_limit}", attributesLimit)
						.replace("${table}", shpTableName);
		
		Stmt stmt = null;
		try {
			stmt = shpDatabase.prepare(sqlCheckExceedFields);
			return stmt.step();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Builds a condition such as LENGTH(a)>10 OR LENGTH(b)>5, skipping the same attributes as
	 * prepareAttributesUpdate, so the check and the crop cover the same columns.
	 */
	private String prepareAttributesLimitString(ArrayList<LayerVectorAttribute> attributesToCopy) {
		StringBuilder sb = new StringBuilder();
		for (LayerVectorAttribute attr : attributesToCopy) {
			// skip not String attributes and standard attributes
			if (!LayerVectorAttributeType.STRING.equals(attr.getTypeEnum()) 
					|| LayerVectorAttributeType.isGeneralAttribute(attr)) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append(" OR ");
			}
			
			sb.append(String.format(Locale.ENGLISH, "LENGTH(%1$s)>%2$d", attr.getColumnName(), attr.getLength()));
			}
		
		if (sb.length() > 1) {
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Chooses the point-geometry template when dbGeometryType equals POINT's name, and the
	 * multi-geometry template otherwise, including for null.
	 */
	@SuppressWarnings("unused")
	private String getGeometryString(RawResourcesTextReader rawResourcesTextReader, String dbGeometryType) {
		String sqlGetRecord;
		if (LayerVectorAttributeType.POINT.toString().equals(dbGeometryType)) {
			sqlGetRecord = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_pointgeometry);
		} else {
			sqlGetRecord = rawResourcesTextReader.readText(R.raw.aml_import_shp_universal_measurement_multigeometry);
		}
		
		return sqlGetRecord;
	}
	
	/**
	 * Does nothing unless globalDataDir/<table>.del exists and parses. For each listed guid it
	 * removes the row's multimedia, its _meta rows and the row itself. It then removes the linked
	 * rows of every monitoring table with their multimedia, and the media recorded for already
	 * deleted surveys and observations of that guid.
	 */
	public void deleteSurveys(MetaDatabaseHelper metaDatabase, VectorDatabase shpDatabase, String shpTableName, File globalDataDir) throws SQLException, dorvoza.Exception {
        File delFile = new File(globalDataDir, shpTableName + DELETE_FILE_EXT);
        if (!delFile.exists()) {
            return;
        }
        DelJsonParser.DelObjects delObjects = DelJsonParser.parseDelFile(delFile);
        if(delObjects == null) {
            return;
        }

        WebgisDeletedAfterSyncPersister persister = new WebgisDeletedAfterSyncPersister();
        // Loads previously recorded deletions so the lookups below can find them.
        persister.restoreState();

        LayerVector layer = (LayerVector) metaDatabase.getDaoFor(LayerVector.class).queryBuilder().where()
                .eq("data_table_name", shpTableName).queryForFirst();

        for (String guid : delObjects.guids) {
            // Called while the row still exists in shpDatabase, before the deletes below.
            MultimediaRemover.removeMultimediaByObject(shpDatabase, metaDatabase, shpTableName, guid);
            // The guid is passed as the argument for the %q placeholder rather than spliced into
            // the condition text.
            shpDatabase.deleteFromTable(shpTableName + "_meta", "guid = '%q'", new String[]{guid});
            shpDatabase.deleteFromTable(shpTableName, "guid = '%q'", new String[]{guid});

            // Monitoring rows are matched where the monitoring's local column equals the guid; the
            // condition for removeMultimediaByWhere is written inline with single quotes doubled,
            // so ab'c becomes 'ab''c'.
            if (layer.getMonitorings() != null) {
                for (LayerVectorMonit monit : layer.getMonitorings()) {
                    MultimediaRemover.removeMultimediaByWhere(shpDatabase, metaDatabase, monit.getMonitTableName(), monit.getLocalColumn() + " = '" + String.valueOf(guid).replace("'", "''") + "'");
                    shpDatabase.deleteFromTable(monit.getMonitTableName(), monit.getLocalColumn() + " = '%q'", new String[]{guid});
                }
            }
            // Non-null only when the persister has recorded this table and guid as deleted.
            SurveyTableUuidPair surveyPair = persister.containsDeletedSurvey(shpTableName, guid);
            if (surveyPair != null) {
                MultimediaRemover.removeAllMultimediaBySurvey(surveyPair.getSurveyTable(), surveyPair.getSurveyUuid());
            }

            List<ObservationTableUuidPair> observationPairs = persister.containsDeletedObservationBySurvey(shpTableName, guid);
            if (observationPairs != null) {
                for (ObservationTableUuidPair pair : observationPairs) {
                    MultimediaRemover.removeAllMultimediaBySurvey(pair.getObservationTable(), pair.getObservationUuid());
                }
            }
        }
	}
}
