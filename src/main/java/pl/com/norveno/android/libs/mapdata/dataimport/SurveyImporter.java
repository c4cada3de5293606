/*
 * Imports shapefile layers into the main vector database by first building a temporary SQLite
 * database with SurveyDbCreator, then attaching it to the main database and copying or syncing
 * rows inside one transaction. The constructor wipes and recreates the temp directory, and cleanUp
 * deletes it again after a successful commit or when preparation fails. syncSurveyFeatures merges
 * survey layers, deletions, monitoring observations and multimedia and reports the outcome in a
 * SurveySyncResult. importNewSurveyLayer and importMapLayer create a new spatial table from the
 * temp copy; the survey variant also rejects multi-part geometries and loads a meta table from a
 * sibling CSV. All imports on one instance use the same temp file path and the same mainVectorDb.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.InvalidShapeExceptionMultigeometry;
import dorvoza.TableResult;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringObservation;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringStructureValidator;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyDbCreator;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.SurveyMetaAttributes;

public class SurveyImporter {

	private static final String TAG = SurveyImporter.class.getSimpleName();
	/**
	 * With the external cache directory these form <cache>/surveyimporter/vectors_temp.sqlite, the
	 * single temp database path every import on this instance writes to.
	 */
	private static final String TEMP_DIR_NAME = "surveyimporter";
	private static final String TEMP_DB_NAME = "vectors_temp.sqlite";
	private static final String CSV_FILE_EXT = ".csv";
	private static final String SHP_FILE_EXT = ".shp";
	/**
	 * String.matches must match the whole name, so the trailing .* lets any name whose first
	 * character is a digit match, e.g. "12plots".
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	private final SurveyImporterFeedback feedback;
	private VectorDatabase mainVectorDb;
	/**
	 * Despite its name this is the full path of the temp database file; its parent is the
	 * directory that cleanUp removes.
	 */
	private File tempDbName;

	public interface SurveyImporterFeedback {
		void onImportProgress(String info);
	}

	/**
	 * cleanUp runs before the directory is created, so temp files left by an earlier run are
	 * removed before any import starts.
	 */
	public SurveyImporter(Context context, VectorDatabase dbHelper, SurveyImporterFeedback feedback)
			throws dorvoza.Exception {
		this.mainVectorDb = dbHelper;
		this.feedback = feedback;
		tempDbName = new File(context.getExternalCacheDir(), TEMP_DIR_NAME);
		tempDbName = new File(tempDbName, TEMP_DB_NAME);
		cleanUp();
		if (!tempDbName.getParentFile().exists())
			tempDbName.getParentFile().mkdirs();
	}

	/**
	 * Removes the whole temp directory rather than only the database file.
	 */
	public void cleanUp() {
		if (tempDbName.getParentFile().exists())
			FileHelper.deleteDirectoryWithContent(tempDbName.getParentFile());

	}

	/**
	 * Returns success with no layers for null or empty input, and failure with a message naming
	 * every file when the shapefile structure does not match. Otherwise each layer is synced, its
	 * deletions applied and its monitoring observations synced inside one transaction, and
	 * multimedia is imported once at the end. Companion files are looked up in the directory of
	 * shapeFiles[0]. Layers that are not synced are reported in the result's message while success
	 * stays true.
	 */
	public SurveySyncResult syncSurveyFeatures(Context context, MetaDatabaseHelper metaDatabaseHelper,
			List<String> vectorLayers, File[] shapeFiles, int dbSRID, String encoding, File featuresDirectory)
			throws EncodingException, InvalidShapeException {

		if (shapeFiles == null || shapeFiles.length == 0)
			return new SurveySyncResult(true, null);

		SurveySyncHelper surveySyncHelper = new SurveySyncHelper(vectorLayers);

		Map<String, List<LayerVectorAttribute>> newSurveys = new SurveyDbCreator(tempDbName)
				.prepareDbForSurveySync(metaDatabaseHelper, shapeFiles, dbSRID, encoding, surveySyncHelper, feedback);

		MonitoringImporter monitoringImporter = new MonitoringImporter();
		// Keys returned here are removed from newSurveys further down, so those layers are skipped
		// and later reported as missing.
		List<String> tmpKeys = new MonitoringStructureValidator().validateMonitoringStructure(metaDatabaseHelper,
				shapeFiles);

		if (newSurveys == null) {
			StringBuilder layersNames = new StringBuilder();
			for (File file : shapeFiles) {
				layersNames.append(normalizeString(FileHelper.getFileWithoutExtension(file).getName()));
				layersNames.append(", ");
			}
			// shapeFiles is non-empty here, so the trailing ", " is always present to cut. For
			// example "A, B" has one comma, so the plural form is chosen for a count of 2.
			layersNames.setLength(layersNames.length() - 2);
			String message = String.format(
					context.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure,
							StringUtils.countOccurrences(layersNames.toString(), ",") + 1), layersNames.toString());
			cleanUp();
			return new SurveySyncResult(false, null, message);
		}

		for (String key : tmpKeys) {
			newSurveys.remove(key);
		}

		List<String> syncedLayers = new ArrayList<String>();
		List<SurveyMetaAttributes> insertedSurveys = new ArrayList<SurveyMetaAttributes>();
		List<SurveyMetaAttributes> updatedSurveys = new ArrayList<SurveyMetaAttributes>();

		List<MonitoringObservation> inseretedObservations = new ArrayList<MonitoringObservation>();
		List<MonitoringObservation> updatedObservations = new ArrayList<MonitoringObservation>();

		// a rolled-back transaction must not be committed afterwards
		boolean rolledBack = false;
		boolean syncOK;
		try {
			// The temp database is attached before the transaction starts, so the sync helpers can
			// read its tables while writing to the main database.
			mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
			mainVectorDb.beginTransaction();

			// Every layer shares one transaction, so a failure in any layer rolls back the changes
			// of all layers.
			for (String newLayerKey : newSurveys.keySet()) {
				syncOK = surveySyncHelper.sync(context, mainVectorDb, newLayerKey, newSurveys.get(newLayerKey),
						shapeFiles[0].getParentFile(), insertedSurveys, updatedSurveys);

				// A layer whose sync returns false still gets its deletions and monitoring sync;
				// it is only left out of the synced list.
				if (syncOK) {
					syncedLayers.add(newLayerKey);
				}

				surveySyncHelper.deleteSurveys(metaDatabaseHelper, mainVectorDb, newLayerKey, shapeFiles[0]
						.getParentFile());

				monitoringImporter.syncMonitoring(mainVectorDb, metaDatabaseHelper, shapeFiles[0]
						.getParentFile(), newLayerKey, inseretedObservations, updatedObservations);

				monitoringImporter.deleteObservations(metaDatabaseHelper, mainVectorDb, newLayerKey, shapeFiles[0]
						.getParentFile());

			}

			surveySyncHelper.importMultimedia(metaDatabaseHelper, mainVectorDb, newSurveys, new File(
					shapeFiles[0].getParentFile(), context.getString(R.string.multimedia_dir)), featuresDirectory,
					insertedSurveys, updatedSurveys, inseretedObservations, updatedObservations);

		} catch (dorvoza.Exception | SQLException | ParseException e) {
			e.printStackTrace();
			rolledBack = true;
			try {
				mainVectorDb.rollbackTransaction();
				mainVectorDb.detach_other_db();
				return new SurveySyncResult(false, null);
			} catch (dorvoza.Exception e1) {
				e1.printStackTrace();

			} finally {
				try {
					mainVectorDb.detach_other_db();
				} catch (dorvoza.Exception e1) {
					e1.printStackTrace();
				}
			}

			return new SurveySyncResult(false, null);
		} finally {
			if (!rolledBack) {
				try {
					mainVectorDb.commitTransaction();
					mainVectorDb.detach_other_db();
					cleanUp();

				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					return new SurveySyncResult(false, null);
				} finally {
					try {
						mainVectorDb.detach_other_db();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		String trimmedErrors = null;
		// For example, with 3 files and one key dropped by the validator, 2 != 3, so the dropped
		// file's name is put in the message.
		if (newSurveys.keySet().size() != shapeFiles.length) {
			StringBuilder layersNames = new StringBuilder();
			for (File file : shapeFiles) {
				boolean found = false;
				for (String key : newSurveys.keySet()) {
					// Keys and file names are compared case-insensitively after the same
					// normalization used to build the mismatch message.
					if (key.equalsIgnoreCase(normalizeString(FileHelper.getFileWithoutExtension(file).getName()))) {
						found = true;
					}
				}
				if (!found) {
					layersNames.append(normalizeString(FileHelper.getFileWithoutExtension(file).getName()));
					layersNames.append(", ");
				}

			}
			layersNames.setLength(layersNames.length() - 2);

			trimmedErrors = String.format(
					context.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure,
							StringUtils.countOccurrences(layersNames.toString(), ",") + 1), layersNames.toString());
		}
		return new SurveySyncResult(true, syncedLayers, insertedSurveys, updatedSurveys, inseretedObservations,
				updatedObservations, trimmedErrors);
	}

	/**
	 * The digit check is made on the raw name, not the normalized one. For example "3 plots"
	 * becomes "v" followed by the normalized text.
	 */
	private static String normalizeString(String str) {
		String normalized = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(str));
		if (str.matches(STARTS_WITH_DIGIT_PATTERN)) {
			return "v" + normalized;
		} else {
			return normalized;
		}
	}

	/**
	 * Returns false when temp preparation fails or the transaction is rolled back, and rethrows
	 * the multi-geometry exception after removing the temp files. checkMultiGeometry reads only
	 * the temp database and runs before the attach, so a rejected layer never reaches the main
	 * database.
	 */
	public boolean importNewSurveyLayer(File shapeFile, String tableName, int originalSRID, int newSRID,
			String encoding) throws EncodingException, InvalidShapeException {

		List<LayerVectorAttribute> newSurveys = new SurveyDbCreator(tempDbName).prepareDbForNewSurveys(shapeFile,
				tableName, originalSRID, newSRID, encoding);
		if (newSurveys == null) {
			cleanUp();
			return false;
		}
		// a rolled-back transaction must not be committed afterwards
		boolean rolledBack = false;
		try {
			checkMultiGeometry(tableName);
			mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
			mainVectorDb.beginTransaction();
			createGeometryTable(mainVectorDb, tableName, newSRID, newSurveys);
			String[] columns = prepareColumnsString(newSurveys, newSRID);
			mainVectorDb.copy_table_from_attached_db(tableName, columns[1], columns[0]);
			createSurveyMetaTable(mainVectorDb, tableName, shapeFile);
		} catch (InvalidShapeExceptionMultigeometry e) {
			cleanUp();
			throw e;
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			rolledBack = true;

			try {
				mainVectorDb.rollbackTransaction();
				mainVectorDb.detach_other_db();
				return false;
			} catch (dorvoza.Exception e1) {
				e1.printStackTrace();

			}

			// the rollback failed, so the copied table may still exist
			return true;
		} finally {
			if (!rolledBack) {
				try {
					mainVectorDb.commitTransaction();
					mainVectorDb.detach_other_db();
					cleanUp();

				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Follows the same steps as importNewSurveyLayer but skips the multi-geometry check and does
	 * not create a survey meta table.
	 */
	public boolean importMapLayer(File shapeFile, String tableName, int originalSRID, int newSRID, String encoding)
			throws EncodingException, InvalidShapeException {

		List<LayerVectorAttribute> newSurveys = new SurveyDbCreator(tempDbName).prepareDbForNewSurveys(shapeFile,
				tableName, originalSRID, newSRID, encoding);
		if (newSurveys == null) {
			cleanUp();
			return false;
		}
		// a rolled-back transaction must not be committed afterwards
		boolean rolledBack = false;
		try {

			mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
			mainVectorDb.beginTransaction();
			createGeometryTable(mainVectorDb, tableName, newSRID, newSurveys);
			String[] columns = prepareColumnsString(newSurveys, newSRID);
			mainVectorDb.copy_table_from_attached_db(tableName, columns[1], columns[0]);
		} catch (InvalidShapeExceptionMultigeometry e) {
			cleanUp();
			throw e;
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			rolledBack = true;

			try {
				mainVectorDb.rollbackTransaction();
				mainVectorDb.detach_other_db();
				return false;
			} catch (dorvoza.Exception e1) {
				e1.printStackTrace();

			}

			// the rollback failed, so the copied table may still exist
			return true;
		} finally {
			if (!rolledBack) {
				try {
					mainVectorDb.commitTransaction();
					mainVectorDb.detach_other_db();
					cleanUp();

				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * The CSV is found by lowercasing the shapefile name and swapping the extension. For example
	 * Plots.SHP in the same directory gives plots.csv.
	 */
	private void createSurveyMetaTable(VectorDatabase vectorDatabase, String layerTableName, File shapeFile)
			throws dorvoza.Exception {

		vectorDatabase.createSurveyMetaTable(layerTableName);

		File metaFile = new File(shapeFile.getParentFile(),
				shapeFile.getName().toLowerCase().replace(SHP_FILE_EXT, CSV_FILE_EXT));
		// A null layer list is enough here because this helper is used only to import the meta
		// file.
		SurveySyncHelper surveySyncHelper = new SurveySyncHelper(null);
		surveySyncHelper.importSurveyMeta(vectorDatabase, layerTableName, metaFile);

	}

	/**
	 * Takes the largest part count of any feature in the temp table's Geometry column. For
	 * example, a feature with 3 parts gives 3 > 1, so the layer is rejected, while all single-part
	 * features give 1. If opening the database or running the query fails, or the result is not a
	 * number, the check passes silently.
	 */
	private void checkMultiGeometry(String tableName) throws InvalidShapeExceptionMultigeometry {
		VectorDatabase geomCheckDb;
		String result;
		TableResult tableResult = new TableResult(1);
		geomCheckDb = new VectorDatabase();
		try {
			try {
				geomCheckDb.open(tempDbName.getAbsolutePath(), 0x00000002);
				geomCheckDb.exec("SELECT MAX(NumGeometries(Geometry)) FROM " + quoteIdentifier(tableName), tableResult);
			} finally {
				geomCheckDb.close();
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return;
		}

		result = ((String[]) tableResult.rows.firstElement())[0];
		try {
			if (Integer.valueOf(result) > 1)
				throw new InvalidShapeExceptionMultigeometry();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns two comma-separated lists in the same column order: select expressions in element 0
	 * and target column names in element 1. For example, POINT column geom with SRID 4326 gives
	 * Transform(CastToXY(CastToSingle("geom")),4326). Other geometry types are forced to
	 * multi-part XY instead, and plain columns are copied unchanged.
	 */
	private String[] prepareColumnsString(List<LayerVectorAttribute> columns, int SRID) {
		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder outColumnBuilder = new StringBuilder();
		for (int ii = 0; ii < columns.size(); ii++) {
			if (LayerVectorAttributeType.isGeometryAttribute(columns.get(ii).getTypeEnum())) {
				columnBuilder.append("Transform(");
				if (columns.get(ii).getTypeEnum().equals(LayerVectorAttributeType.POINT)) {
					columnBuilder.append(String.format("CastToXY(CastToSingle(%1$s))",
							quoteIdentifier(columns.get(ii).getColumnName())));
				} else {
					columnBuilder.append(String.format("CastToMulti(CastToXY(%1$s))",
							quoteIdentifier(columns.get(ii).getColumnName())));
				}
				columnBuilder.append(',');
				columnBuilder.append(SRID);
				columnBuilder.append(')');
			} else {
				columnBuilder.append(quoteIdentifier(columns.get(ii).getColumnName()));
			}
			outColumnBuilder.append(quoteIdentifier(columns.get(ii).getColumnName()));
			if (ii < columns.size() - 1) {
				columnBuilder.append(',');
				outColumnBuilder.append(',');
			}
		}
		return new String[] { columnBuilder.toString(), outColumnBuilder.toString() };
	}

	/**
	 * Builds a single multi-statement SQL string. The first geometry attribute becomes the spatial
	 * column, registered through AddGeometryColumn with dimension 2 to match the XY casts and
	 * given a spatial index. Any later geometry attribute is added as an ordinary column. At least
	 * one geometry attribute is required, otherwise geomColumnInfo stays null when the SQL is
	 * built.
	 */
	public void createGeometryTable(VectorDatabase db, String tableName, int SRID,
			List<LayerVectorAttribute> columnsInfoDigest) throws dorvoza.Exception {
		StringBuilder builder = new StringBuilder("CREATE TABLE ");
		LayerVectorAttribute geomColumnInfo = null;

		builder.append(quoteIdentifier(tableName));
		// PK_UID is added here and is not part of the copied columns, so it is filled by
		// autoincrement during the copy.
		builder.append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");

		for (LayerVectorAttribute columnInfo : columnsInfoDigest) {
			if (geomColumnInfo != null || !LayerVectorAttributeType.isGeometryAttribute(columnInfo.getTypeEnum())) {
				builder.append(',');
				builder.append(quoteLiteral(columnInfo.getColumnName()));
				builder.append(' ');
				builder.append(LayerVectorAttributeValue.getAttributeDbType(columnInfo.getTypeEnum()));
			} else {
				geomColumnInfo = columnInfo;
			}
		}
		builder.append(");");

		builder.append(" SELECT AddGeometryColumn(");
		builder.append(quoteLiteral(tableName));
		builder.append(", ");
		builder.append(quoteLiteral(geomColumnInfo.getColumnName()));
		builder.append(", ");
		builder.append(SRID);
		builder.append(", '");
		builder.append(LayerVectorAttributeValue.getAttributeDbType(geomColumnInfo.getTypeEnum()));
		builder.append("', 2, 0);");

		builder.append(" SELECT CreateSpatialIndex(");
		builder.append(quoteLiteral(tableName));
		builder.append(", ");
		builder.append(quoteLiteral(geomColumnInfo.getColumnName()));
		builder.append(");");
		db.exec(builder.toString(), null);
	}

	/**
	 * Embedded double quotes are doubled. For example my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Embedded single quotes are doubled. For example O'Brien becomes 'O''Brien'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

}
