/*
 * Registers an imported vector table in the metadata database and loads monitoring observations
 * for it. createVectorMetabaseEntries builds a LayerVector and its attribute list in one of two
 * ways: from a parsed structure file, or by inspecting the table itself. It then persists the
 * vector, its Layer, attributes, dictionaries and monitoring templates, checks that every
 * attribute column can be selected, picks a style and finally stores a MapLayer.
 * importMonitoringData works on a LayerVector already stored for the table, creating one
 * observations table per monitoring and filling it from a JSON file beside the structure file.
 */
package pl.com.norveno.android.services;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidMonitoringDataFileException;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringDataParser;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringObservation;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.MonitoringTemplateStructure;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Holds only constants and static methods; each call works on the databases and files passed in
 * plus the AppProperties and AMLDatabase singletons.
 */
public class ImporterServiceHelper {
	private static final String TAG = ImporterServiceHelper.class.getSimpleName();

	/**
	 * Name of the folder looked for beside the structure file, and of the folder under the base
	 * file path that receives its copy.
	 */
	private static final String MEDIA_DIR = "media";

	/**
	 * Delegates with an order key of 1, which ends up in createCorespondingLayer, not in the
	 * MapLayer.
	 */
	public static void createVectorMetabaseEntries(VectorDatabase vectorDatabase, String tableName, String name, boolean localImport,
 Boolean surveyWriteMode,
			int crsId, MetaDatabaseHelper metaDatabaseHelper, File layerStructureFile, File layerStyleFile, boolean skipStructureFile,
			Map map, boolean visibility) throws dorvoza.Exception, SQLException {
		createVectorMetabaseEntries(vectorDatabase, tableName, name, localImport, surveyWriteMode, crsId, metaDatabaseHelper, layerStructureFile, layerStyleFile, skipStructureFile, 1, map, visibility);
	}

	/**
	 * localImport picks the project EPSG over crsId and starts the layer editable; non-local
	 * imports get geometry statistics and are always read-only. Attributes come from the table
	 * itself when skipStructureFile is set or the structure file is null or absent.
	 */
	public static void createVectorMetabaseEntries(VectorDatabase vectorDatabase, String tableName, String name, boolean localImport,
			Boolean surveyWriteMode, int crsId, MetaDatabaseHelper metaDatabaseHelper, File layerStructureFile, File layerStyleFile, boolean skipStructureFile, int order_key,
			Map map, boolean visibility) throws dorvoza.Exception, SQLException {
		List<LayerVectorAttribute> attributes = null;
		List<MonitoringTemplateStructure> monitoringTemplates = null;
		LayerVector layerVector = new LayerVector();
		Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = metaDatabaseHelper.getDaoFor(LayerVectorAttribute.class);
		// Looked up below by table name, '#' and column name, e.g. "roads#type" for column type of
		// table roads; stays null on the table-inspection path, which skips dictionary rows.
		HashMap<String, ArrayList<LayerVectorAttributeDict>> dictionaries = null;
		if (!skipStructureFile && layerStructureFile != null && layerStructureFile.exists()) {
			// a failure here stops the import before any metabase rows are created
			try {
				attributes = new ArrayList<LayerVectorAttribute>();
				monitoringTemplates = new ArrayList<MonitoringTemplateStructure>();
				// layerVector, attributes and monitoringTemplates are passed in to be filled,
				// while dictionaries come back as the return value.
				dictionaries = LayerVectorParser.parserLayersVectorsParameters(layerStructureFile, layerVector, attributes,
						monitoringTemplates, tableName, surveyWriteMode);
				// A media folder beside the structure file is copied into the base file path,
				// creating the target first when absent; the mkdir result is not checked.
				File tmpMediaDir = new File(layerStructureFile.getParent(), MEDIA_DIR);
				if (tmpMediaDir.exists()) {
					File mediaDir = new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR);
					if (!mediaDir.exists()) {
						mediaDir.mkdir();
					}
					FileHelper.copyDirectoryWithContent(tmpMediaDir, new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR));
				}
				// Makes the stored data table name the caller's tableName whenever the parsed one
				// differs, ignoring case.
				if (!layerVector.getDataTableName().equalsIgnoreCase(tableName)) {
					layerVector.setDataTableName(tableName);
				} else {
					Log.e(TAG, "table name different then in structure file");
				}
			} catch (XmlPullParserException | IOException | NoSuchAlgorithmException e) {
				throw new SQLException("Cannot read structure file " + layerStructureFile, e);
			}
		} else {
			// Without a structure file the layer is described from the table: local imports use
			// the project EPSG code, others the given crsId.
			layerVector.setCrs(localImport ? AppProperties.getInstance().getProjectEpsg() : crsId);
			layerVector.setDataTableName(tableName);
			layerVector.setEditable(localImport);

			// true maps to EXPORT_ONLY and false to READ_WRITE; null leaves the LayerVector's own
			// value untouched.
			if (surveyWriteMode != null && !skipStructureFile) {
				layerVector.setSurveyWriteMode(
						surveyWriteMode ? LayerVector.SurveyWriteMode.EXPORT_ONLY : LayerVector.SurveyWriteMode.READ_WRITE);
			}
			LayerAttributeExtractor extractor = new LayerAttributeExtractor();
			attributes = extractor.getVectorLayerAttributes(tableName, vectorDatabase, !localImport);
		}
		// Runs on both paths, so it overrides any editable flag the structure file set.
		if (!localImport) {
			layerVector.setAvgGeometryPoints(vectorDatabase.getAvgGeomPointNum(tableName));
			layerVector.setAvgGeometrySize(vectorDatabase.getAvgGeomSize(tableName));
			layerVector.setEditable(false);
		}
		// set layer type
		layerVector.setType(getLayerGeometryType(tableName, attributes));

		// create Layer
		metaDatabaseHelper.getDaoFor(LayerVector.class).create(layerVector);

		// Runs after the LayerVector row is created, so the Layer links to a stored vector;
		// order_key goes here.
		Layer layer = layerVector.createCorespondingLayer(metaDatabaseHelper, tableName, name, order_key);

		for (LayerVectorAttribute attr : attributes) {
			// Hides general attributes unless their type is a point type.
			if (LayerVectorAttributeType.isGeneralAttribute(attr) && !LayerVectorAttributeType.isPointAttribute(attr.getTypeEnum())) {
				attr.setVisible(false);
			}

			// A length of zero or less is replaced by the default length for the attribute's type.
			if (attr.getLength() <= 0) {
				attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attr.getTypeEnum()));
			}
			// Each attribute is linked and saved before its dictionary collection is assigned,
			// since ORMLite needs the saved parent; each add on the ForeignCollection then writes
			// a dictionary row.
			attr.setLayerVector(layerVector);
			layerVectorAttributeDao.create(attr);
			if (dictionaries != null && dictionaries.get(tableName + "#" + attr.getColumnName()) != null) {
				layerVectorAttributeDao.assignEmptyForeignCollection(attr, LayerTags.ATTRIBUTE_DICTIONARY);
				ForeignCollection<LayerVectorAttributeDict> tmpDict = attr.getDictionary();
				for (LayerVectorAttributeDict layerVectorAttributeDict : dictionaries.get(tableName + "#" + attr.getColumnName())) {
					tmpDict.add(layerVectorAttributeDict);
				}
			}
		}
		// Create monitoring list
		if (layerVector.isEditable()) {
			// Templates are stored only for editable layers, and the list is null unless a
			// structure file supplied it.
			if (monitoringTemplates != null && !monitoringTemplates.isEmpty()) {
				Dao<LayerVectorMonit, Integer> layerVectorMonitDao = metaDatabaseHelper.getDaoFor(LayerVectorMonit.class);
				Dao<LayerVectorAttributeMonit, Integer> layerVectorAttributeMonitDao = metaDatabaseHelper
						.getDaoFor(LayerVectorAttributeMonit.class);
				// For each template the LayerVectorMonit row is created before its attribute
				// collection is assigned, and addAll writes the attributes. DICTIONARY-typed
				// attributes with a non-null, non-empty list under their column name in the
				// template's dictionaries then get those entries.
				for (MonitoringTemplateStructure monitoringTemplateStructure : monitoringTemplates) {
					monitoringTemplateStructure.getLayerVectorMonit().setLayerVector(layerVector);
					layerVectorMonitDao.create(monitoringTemplateStructure.getLayerVectorMonit());
					layerVectorMonitDao.assignEmptyForeignCollection(monitoringTemplateStructure.getLayerVectorMonit(),
							"attributes");
					ForeignCollection<LayerVectorAttributeMonit> tmpMonitoringAttributes = monitoringTemplateStructure
							.getLayerVectorMonit().getAttributes();
					tmpMonitoringAttributes.addAll(monitoringTemplateStructure.getAttributes());
					for (LayerVectorAttributeMonit layerVectorAttributeMonit : tmpMonitoringAttributes) {
						if (LayerVectorAttributeType.DICTIONARY.toString().equals(layerVectorAttributeMonit.getType())) {
							if (monitoringTemplateStructure.getDictionaries()
									.containsKey(layerVectorAttributeMonit.getColumnName())) {
								if (monitoringTemplateStructure.getDictionaries().get(layerVectorAttributeMonit.getColumnName()) != null
										&& !monitoringTemplateStructure.getDictionaries()
												.get(layerVectorAttributeMonit.getColumnName()).isEmpty()) {
									layerVectorAttributeMonitDao.assignEmptyForeignCollection(layerVectorAttributeMonit,
											LayerTags.ATTRIBUTE_DICTIONARY);
									layerVectorAttributeMonit.getDictionary().addAll(
											monitoringTemplateStructure.getDictionaries().get(layerVectorAttributeMonit.getColumnName()));
								}
							}
						}
					}
				}
			}
		}

		// Reads one row naming every attribute column. If any listed column is missing from the
		// table, dorvoza throws here, after the metabase rows above have already been created.
		vectorDatabase.exec(selectForValidationColumnNames(attributes, tableName), null);

		// create style
		Style style = SldHelper.createStyleFromSldFile(metaDatabaseHelper, layerStyleFile);
		// With no style from the SLD file a simple style for the geometry type is generated; if
		// that fails the error is only logged and the MapLayer is saved with a null style.
		if (style == null) {
			try {
				style = SldHelper.createSimpleStyleForLayer(
						LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()), metaDatabaseHelper);
			} catch (SQLException e) {
				Log.e(TAG, "Cannot generate style due to error: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Cannot serialize generated style due to error: " + e.getMessage());
			}
		}

		// create map layer
		Map currentMap;
		// A null map means the current map stored in the metadata database.
		if (map == null) {
			currentMap = QueryHelper.getCurrentMap(metaDatabaseHelper); // TODO user should decide to
																		// which map layer will be attached
		} else {
			currentMap = map;
		}
		MapLayer mapLayer = new MapLayer();
		// Local imports set no map and prepare measurement order keys; others attach to
		// currentMap, preparing order keys for its id and the layer's type. Both cases set order
		// key 1.
		if (localImport) {
			QueryHelper.prepareFirstOrderKeyForMeasurements(metaDatabaseHelper);
			mapLayer.setOrderKey(1);
		} else {
			mapLayer.setMap(currentMap);
			QueryHelper.prepareFirstOrderKey(metaDatabaseHelper, currentMap.getId(), layer.getType());
			mapLayer.setOrderKey(1);
		}
		mapLayer.setName(name);
		mapLayer.setStyle(style);
		mapLayer.setLayer(layer);
		mapLayer.setVisible(visibility);

		metaDatabaseHelper.getDaoFor(MapLayer.class).create(mapLayer);

	}

	/*
	 * Importing monitoring data in JSON format.
	 * Remember to load appropriate monitoring definition before
	 */
	public static void importMonitoringData(
			String tableName, MetaDatabaseHelper metaHelper, File layerStructureFile,
			List<String> dataFileNames)
			throws SQLException, dorvoza.Exception, InvalidMonitoringDataFileException {
		// Takes the first LayerVector whose data_table_name equals tableName; the monitorings must
		// already be stored, as by createVectorMetabaseEntries.
		Dao<LayerVector, Integer> layerVectorDao = metaHelper.getDaoFor(LayerVector.class);
		LayerVector layer = layerVectorDao.queryBuilder().where().eq("data_table_name", tableName).queryForFirst();
		// Each monitoring gets an observations table and its name appended to the caller's
		// dataFileNames even without a JSON file, leaving the table empty. The file is the monit
		// table name plus ".json" beside the structure file, e.g. visits.json. A null parse result
		// throws after earlier monitorings were already loaded.
		if (layer.getMonitorings() != null && !layer.getMonitorings().isEmpty()) {
			for (LayerVectorMonit monit : layer.getMonitorings()) {
				AMLDatabase.getInstance().createObservationsTable(monit);
				dataFileNames.add(monit.getMonitTableName());
				File measurementFile = new File(layerStructureFile.getParent(), monit.getMonitTableName() + ".json");
				if (measurementFile.exists()) {
					List<MonitoringObservation> observations = MonitoringDataParser.readObservations(monit.getMonitTableName(), monit.getAttributes(), measurementFile);
					if (observations != null) {
						for (MonitoringObservation observation : observations) {
							AMLDatabase.getInstance().insertObservation(monit.getMonitTableName(), observation.getAllAttributes());
						}

					} else {
						throw new InvalidMonitoringDataFileException(monit.getMonitTableName());
					}

				}
			}
		}
	}

	/**
	 * Gets geometry column type from attributes list. If there is no Geometry column throws
	 * {@link IllegalArgumentException}.
	 *
	 * @param table
	 *            Table name
	 */
	private static String getLayerGeometryType(String table, List<LayerVectorAttribute> attributes) {
		// Matching is case-sensitive and the first attribute named exactly Geometry wins; the
		// exception stops createVectorMetabaseEntries before the LayerVector row is created.
		for (LayerVectorAttribute attribute : attributes) {
			if ("Geometry".equals(attribute.getColumnName())) {
				return attribute.getType();
			}
		}
		throw new IllegalArgumentException("Layer " + table + " needs to have Geometry column");
	}

	/**
	 * Lists every attribute column with commas only between names, e.g. id and Geometry of table
	 * roads give SELECT `id`,`Geometry` FROM `roads` LIMIT 1;
	 */
	private static String selectForValidationColumnNames(List<LayerVectorAttribute> attributes, String name) {
		StringBuilder select = new StringBuilder("SELECT ");
		for (int i = 0; i < attributes.size(); i++) {
			select.append(quoteIdentifier(attributes.get(i).getColumnName()));
			if (i < attributes.size() - 1) {
				select.append(',');
			}
		}

		select.append(" FROM " + quoteIdentifier(name) + " LIMIT 1;");

		return select.toString();
	}

	/**
	 * Wraps in backticks and doubles any inner backtick, so a`b becomes `a``b`, keeping the name
	 * from ending the identifier early.
	 */
	private static String quoteIdentifier(String identifier) {
		return "`" + identifier.replace("`", "``") + "`";
	}

}
