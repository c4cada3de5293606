/*
 * Builds a vector database from survey shapefiles. Each shapefile is imported into its own table,
 * and its columns are compared with the general survey attribute set. Missing survey columns are
 * then added, blank required values are filled with defaults, and the column list is read back.
 * prepareDbForNewSurveys handles one shapefile and on success leaves every general column present.
 * prepareDbForSurveySync handles a batch: it skips unsupported or incomplete shapefile sets, drops
 * tables matching no known survey layout, and overrides column lengths and types from matching
 * measurement layers in the metadata database. Both open the database at the constructor's file
 * and close it before returning.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.CREATE_DATE;
import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.HASH;
import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.MOD_DATE;
import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.SURVEY_METHOD;
import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.USER;
import static pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType.UUID;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyHashHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

public class SurveyDbCreator {

	private File dbLocation;
	private static final String SHP_FILE_EXT = ".shp";
	/**
	 * Matched against the raw file name in normalizeString; any name starting with one or more
	 * digits, such as 12roads, gets a v prefix.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	/**
	 * Progress listener stored by prepareDbForSurveySync and read by updateProgress; it stays set
	 * after that call returns, and a null value means no progress is reported.
	 */
	private SurveyImporter.SurveyImporterFeedback feedback;

	public SurveyDbCreator(File dbFile) {
		this.dbLocation = dbFile;
	}

	/**
	 * Imports one shapefile into tableName and returns its attribute list once the table has been
	 * completed. InvalidShapeException and EncodingException are printed and rethrown; other
	 * database errors are printed and give null, as does a database failure while closing.
	 */
	public List<LayerVectorAttribute> prepareDbForNewSurveys(File shp, String tableName, int shapeType, int idx,
			String charset) throws InvalidShapeException, EncodingException {
		VectorDatabase database = new VectorDatabase();
		List<LayerVectorAttribute> result = null;
		try {
			database.openOrCreate(dbLocation.getAbsolutePath(), 2);
			database.importShapefile(shp, tableName, shapeType, charset, true, false);
			List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, database, false);
			// Three layouts are told apart: all general columns present, only hash and survey
			// method missing, or anything else. The first two keep the table's own columns, and
			// the third adds whichever general columns are absent.
			if (isStructureFull(attributes)){
				checkValuesAndFillIfNecessary(database, tableName, UUID, CREATE_DATE, USER, SURVEY_METHOD);
			} else if (isStructureSurveyWithoutHashAndMethod(attributes)) {
				// The new columns must exist before checkValuesAndFillIfNecessary, whose UPDATE
				// writes into survey_method, and before fillWithHash runs on the table.
				database.add_column_to_table(
						tableName, SURVEY_METHOD.defaultName,
						LayerVectorAttributeValue.getAttributeDbType(SURVEY_METHOD));
				database.add_column_to_table(
						tableName, HASH.defaultName,
						LayerVectorAttributeValue.getAttributeDbType(HASH));
				checkValuesAndFillIfNecessary(database, tableName, UUID, CREATE_DATE, USER, SURVEY_METHOD);
				SurveyHashHelper.fillWithHash(database, tableName);
			} else {
				// Columns added here carry no UNIQUE constraint, and MOD_DATE is filled only on
				// this path of the single-file import.
				addGenericMeasurementAttributes(database, tableName,attributes);
				checkValuesAndFillIfNecessary(database, tableName, UUID, CREATE_DATE, USER, MOD_DATE, SURVEY_METHOD);
			}
			// Read again so the returned list includes the columns added above.
			result = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, database, false);

		} catch (InvalidShapeException | EncodingException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException | dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				database.close();
			} catch (InvalidShapeException | EncodingException e) {
				e.printStackTrace();
				throw e;
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * Imports every supported shapefile in shps into a table named after its normalized file name
	 * and returns a map from table name to its final attribute list. Tables that match no known
	 * layout are dropped and left out of the map. InvalidShapeException and EncodingException
	 * propagate, while SQL or database errors, including ones raised by close, make the method
	 * return null.
	 */
	public Map<String, List<LayerVectorAttribute>> prepareDbForSurveySync(MetaDatabaseHelper dbHelper, File[] shps,
			int shapeType, String charset, SurveySyncHelper surveySync, SurveyImporter.SurveyImporterFeedback feedback) throws EncodingException, InvalidShapeException {
		this.feedback = feedback;
		Map<String, List<LayerVectorAttribute>> tables = new HashMap<String, List<LayerVectorAttribute>>();

		VectorDatabase database = new VectorDatabase();
		try {
			database.openOrCreate(dbLocation.getAbsolutePath(), 2);

			try {
				for (File shp : shps) {
					// The table name is the file name minus extension, passed through
					// normalizeString; this same name is checked by isShpSupported and used as the
					// key in the returned map.
					String tablename = normalizeString(FileHelper.getFileWithoutExtension(shp).getName());
					if (!isShpSupported(surveySync, shp, tablename)) {
						// pomijamy shp
						continue;
					}
					updateProgress(tablename);

					database.importShapefile(shp, tablename, shapeType, charset, true, false);
					List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes(tablename, database, false);
					// The branches are tested in this order. Each non-full branch adds exactly the
					// general columns its predicate found missing, so every general column exists
					// before the fill. MOD_DATE is filled in every branch.
					if (isStructureFull(attributes)){
						checkValuesAndFillIfNecessary(database, tablename, UUID, CREATE_DATE, MOD_DATE, USER, SURVEY_METHOD);
					} else if (isStructureSurveyWithoutHashAndMethod(attributes)) {
						database.add_column_to_table(
								tablename, SURVEY_METHOD.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(SURVEY_METHOD));
						database.add_column_to_table(
								tablename, HASH.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(HASH));
						checkValuesAndFillIfNecessary(database, tablename, UUID, CREATE_DATE, MOD_DATE, USER,
								SURVEY_METHOD);
						SurveyHashHelper.fillWithHash(database, tablename);
					} else if (isStructureSurveyWithoutHashUserAndMethod(attributes)) {
						database.add_column_to_table(
								tablename, SURVEY_METHOD.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(SURVEY_METHOD));
						database.add_column_to_table(
								tablename, HASH.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(HASH));
						database.add_column_to_table(
								tablename, USER.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(USER));
						checkValuesAndFillIfNecessary(database, tablename, UUID, CREATE_DATE, MOD_DATE, USER, SURVEY_METHOD);
						SurveyHashHelper.fillWithHash(database, tablename);
					} else if (isStructureSurveyWithoutUser(attributes)) {
						database.add_column_to_table(
								tablename, USER.defaultName,
								LayerVectorAttributeValue.getAttributeDbType(USER));
						checkValuesAndFillIfNecessary(database, tablename, UUID, CREATE_DATE, MOD_DATE, USER);
						SurveyHashHelper.fillWithHash(database, tablename);
					} else {
						// Any other layout is not treated as a survey table: it is dropped from
						// the database and never added to the result map.
						database.drop_geometry_table(tablename, "Geometry");
						continue;
					}


					// updateLengths then overwrites length and type on these objects in place
					// before they are stored in the map.
					final List<LayerVectorAttribute> tableAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tablename, database, false);
					updateLengths(tablename, dbHelper, tableAttributes);

					tables.put(tablename, tableAttributes);
				}
			} finally {
				database.close();
			}

			return tables;

		} catch (InvalidShapeException | EncodingException e) {
			throw e;
		} catch (SQLException | dorvoza.Exception e) {
			e.printStackTrace();
			tables = null;
		}

		return tables;
	}

	/**
	 * For each measurement layer whose data table name equals tablename ignoring case, copies
	 * length and type from each of its attributes onto the table attribute with the same column
	 * name, also compared ignoring case. Table attributes with no match keep the values read from
	 * the database.
	 */
	private void updateLengths(String tablename, MetaDatabaseHelper dbHelper, List<LayerVectorAttribute> tableAttributes) throws SQLException {
		final List<Layer> measurementLayers = QueryHelper.getMeasurementLayersWithData(dbHelper);
		for (Layer layer : measurementLayers) {
			if (((LayerVector) layer.getData()).getDataTableName().equalsIgnoreCase(tablename)) {
				Collection<LayerVectorAttribute> attributes = ((LayerVector) layer.getData()).getAttributes();
				for (LayerVectorAttribute attribute : attributes) {
					for (LayerVectorAttribute tableAttribute : tableAttributes) {
						if (tableAttribute.getColumnName().equalsIgnoreCase(attribute.getColumnName())) {
							tableAttribute.setLength(attribute.getLength());
							tableAttribute.setType(attribute.getType());
						}
					}
				}
			}
		}
	}

	private void updateProgress(String layerName) {
		if (feedback != null) {
			feedback.onImportProgress(layerName);
		}
	}

	/**
	 * Accepts a shapefile only when SurveySyncHelper supports its table name and the sibling .shx
	 * and .dbf files exist. Sibling names are made by replacing .shp in the file name, so
	 * roads.shp needs roads.shx and roads.dbf beside it.
	 */
	private boolean isShpSupported(SurveySyncHelper surveySync, File shp, String tablename) {
		if (!surveySync.isLayerSupported(tablename)) {
			//shp niedopuszczony
			return false;
		}
		File shx = new File(shp.getParentFile(), shp.getName().replace(SHP_FILE_EXT,
				".shx"));
		if (!shx.exists()){
			//brak towarzysyzacego shx
			return false;
		}
		File dbf = new File(shp.getParentFile(), shp.getName().replace(SHP_FILE_EXT,
				".dbf"));
		if (!dbf.exists()){
			//brak towarzysyzacego dbf
			return false;
		}
		//mamy wszystkie wymagane pliki
		return true;
	}

	/**
	 * Runs one UPDATE per listed type, in the order given, replacing values that are null or empty
	 * after trimming. UUID gets a generated guid, CREATE_DATE and USER get values from
	 * LayerVectorAttributeValue.getAttributeValue, MOD_DATE gets an empty string and SURVEY_METHOD
	 * gets UNKNOWN. Other types, such as HASH, match no case and are ignored.
	 */
	private void checkValuesAndFillIfNecessary(VectorDatabase database, String tableName, LayerVectorAttributeType... columnsInCheck) throws dorvoza.Exception
	{
		for (LayerVectorAttributeType attribute : columnsInCheck)
		{

			switch (attribute) {
				case UUID:
					updateUUIDIfNullOrEmpty(database, tableName);
					break;
				case CREATE_DATE:
					updateIfNullOrEmpty(database, tableName, CREATE_DATE,
							LayerVectorAttributeValue.getAttributeValue(CREATE_DATE, null));
					break;
				case USER:
					updateIfNullOrEmpty(database, tableName, USER,
							LayerVectorAttributeValue.getAttributeValue(USER, null));
					break;
				case MOD_DATE:
					updateIfNullOrEmpty(database, tableName, MOD_DATE,
							"");
					break;
				case SURVEY_METHOD:
					updateIfNullOrEmpty(database, tableName, SURVEY_METHOD, "UNKNOWN");
					break;

			}
		}
	}

	/**
	 * Fills the column literally named guid, in every row where it is null or empty after
	 * trimming, with a random lowercase UUID built in the SQL. The groups have 8, 4, 4, 4 and 12
	 * hex digits: randomblob(4) gives 8; the third group is a literal 4 plus the last 3 of 4 hex
	 * digits; the fourth starts with A, B, 8 or 9, picked by abs(random()) % 4, before the whole
	 * string is lowercased.
	 */
	private void updateUUIDIfNullOrEmpty(VectorDatabase database, String tableName) throws dorvoza.Exception {

		String updateSql = "UPDATE " + tableName
				+ " set guid = "
				+ "lower(" +
				"hex(randomblob(4)) || '-' || hex(randomblob(2))" +
				" || '-' || '4' || substr(hex(randomblob(2)), 2) || '-' " +
				"|| substr('AB89', 1 + (abs(random()) % 4) , 1)  || " +
				"substr(hex(randomblob(2)), 2) " +
				"|| '-' || hex(randomblob(6))" +
				")"+
				" WHERE (Length(trim(guid)) == 0 OR guid IS NULL)";

		Stmt stmt = null;
		try
		{

			// A single step runs the UPDATE, and the statement is closed in finally whenever
			// prepare succeeded, even if step throws.
			stmt = database.prepare(updateSql);
			stmt.step();
			stmt.reset();

		} finally {
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}

	private void updateIfNullOrEmpty(VectorDatabase database, String tableName, LayerVectorAttributeType attribute, String value)
			throws dorvoza.Exception {
		// apostrofy w wartosci musza byc podwojone w literale SQL
		String escapedValue = value == null ? null : value.replace("'", "''");
		// Table and column names are inserted unquoted and the value is wrapped in single quotes,
		// so a value such as it's becomes the literal 'it''s'.
		String updateSql = "UPDATE " + tableName + " set " + attribute.defaultName + " = '"+escapedValue+"' WHERE Length(trim(" + attribute.defaultName + ")) == 0 OR " + attribute.defaultName
				+ " IS NULL";
		Stmt stmt = null;
		try
		{
			stmt = database.prepare(updateSql);
			stmt.step();
			stmt.reset();

		} finally {
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}

	/**
	 * Adds each general attribute type that no existing column maps to, using the type definition
	 * without UNIQUE, and reports whether any column was added. Matching is by type enum, not by
	 * column name.
	 */
	private boolean addGenericMeasurementAttributes(VectorDatabase database, String tableName,
			List<LayerVectorAttribute> attributes) throws dorvoza.Exception, SQLException
	{
		List<LayerVectorAttributeType> generalAttributes = LayerVectorAttributeType.getGeneralAttributes();
		List<LayerVectorAttributeType> createdColumns = new ArrayList<LayerVectorAttributeType>();
		for (LayerVectorAttributeType generalAttribute : generalAttributes)
		{
			boolean attributeExists = false;
			for (LayerVectorAttribute attribute : attributes)
			{
				if (generalAttribute.equals(attribute.getTypeEnum()))
				{
					attributeExists = true;
					break;
				}
			}
			if (!attributeExists)
			{
				createdColumns.add(generalAttribute);

				database.add_column_to_table(tableName, generalAttribute.defaultName,
						getSimpleAttributeDbType(generalAttribute));
			}
		}

		return !createdColumns.isEmpty();
	}

	/**
	 * Removes every occurrence of UNIQUE from the column type definition given by
	 * LayerVectorAttributeValue, so the added column carries no uniqueness constraint.
	 */
	private static String getSimpleAttributeDbType(LayerVectorAttributeType attributeTypeEnum)
	{
		return LayerVectorAttributeValue.getAttributeDbType(attributeTypeEnum).replace("UNIQUE", "");
	}

	/**
	 * All four structure checks start from the general attribute list, remove the type of each
	 * existing column and inspect what is left, which is the set of general columns the table
	 * lacks. For example, a table missing only HASH and SURVEY_METHOD leaves a list of size 2 and
	 * passes this check but none of the others.
	 */
	private boolean isStructureSurveyWithoutHashAndMethod(List<LayerVectorAttribute> attributes) {
		List<LayerVectorAttributeType> possibleAttributesLeft = LayerVectorAttributeType.getGeneralAttributes();
		for (LayerVectorAttribute layerVectorAttribute : attributes) {
			possibleAttributesLeft.remove(layerVectorAttribute.getTypeEnum());
		}
		//po usunięciu wszystkich mozliwych kolumn z generalnej listy powinny nam sie zostac tylko hash i survey_method
		return possibleAttributesLeft.size() == 2 && possibleAttributesLeft.contains(HASH) && possibleAttributesLeft.contains(SURVEY_METHOD);
	}

	private boolean isStructureSurveyWithoutHashUserAndMethod(List<LayerVectorAttribute> attributes) {
		List<LayerVectorAttributeType> possibleAttributesLeft = LayerVectorAttributeType.getGeneralAttributes();
		for (LayerVectorAttribute layerVectorAttribute : attributes) {
			possibleAttributesLeft.remove(layerVectorAttribute.getTypeEnum());
		}
		//po usunięciu wszystkich mozliwych kolumn z generalnej listy powinny nam sie zostac tylko hash, survey_method i user
		return possibleAttributesLeft.size() == 3 && possibleAttributesLeft.contains(HASH) && possibleAttributesLeft
				.contains(SURVEY_METHOD) && possibleAttributesLeft.contains(USER);
	}

	private boolean isStructureSurveyWithoutUser(List<LayerVectorAttribute> attributes) {
		List<LayerVectorAttributeType> possibleAttributesLeft = LayerVectorAttributeType.getGeneralAttributes();
		for (LayerVectorAttribute layerVectorAttribute : attributes) {
			possibleAttributesLeft.remove(layerVectorAttribute.getTypeEnum());
		}
		//po usunięciu wszystkich mozliwych kolumn z generalnej listy powinien nam sie zostac tylko user
		return possibleAttributesLeft.size() == 1 && possibleAttributesLeft.contains(USER);
	}

	/**
	 * True when no general attribute is left, so every general type is covered by some column;
	 * extra non-general columns do not affect the result.
	 */
	private boolean isStructureFull(List<LayerVectorAttribute> attributes) {
		List<LayerVectorAttributeType> possibleAttributesLeft = LayerVectorAttributeType.getGeneralAttributes();
		for (LayerVectorAttribute layerVectorAttribute : attributes) {
			possibleAttributesLeft.remove(layerVectorAttribute.getTypeEnum());
		}
		//po usunięciu wszystkich mozliwych kolumn z generalnej listy nie powinno sie znalezc sie zadna kolumna
		return possibleAttributesLeft.size() == 0;
	}

	/**
	 * The digit check runs on the original name rather than the normalized one, and the v prefix
	 * keeps the table name from starting with a digit.
	 */
	private static String normalizeString(String tableName)
	{
		String result = StringUtils.removeDiacriticalMarks(tableName);
		result = StringUtils.normalizeWhitespaceAndCapitalization(result);
		if(tableName.matches(STARTS_WITH_DIGIT_PATTERN)){
			result = "v"+result;
		}
		return result;
	}
}
