/*
 * Checks whether survey layer definitions on disk match the layers already stored in the meta
 * database, and returns the names of those that do not. For each input file it parses the sibling
 * XML into a fresh LayerVector, its attributes, dictionary entries and monitoring templates. It
 * then loads the stored layer with the same data table name and compares the two level by level:
 * layer fields, attributes, dictionaries, then monitorings with their own attributes and
 * dictionaries. A layer that passes is finally checked against its optional _monit JSON data file.
 * All comparisons ignore list order and treat foreign collections separately from plain fields.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.list.ListComparator;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDictMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.MonitoringTemplateStructure;
import pl.com.norveno.android.services.LayerVectorParser;

public class MonitoringStructureValidator {

    /**
     * Used as the log tag; Class.toString gives the fully qualified name prefixed with "class ".
     */
    public static String TAG = MonitoringStructureValidator.class.toString();
    private static final String XML_EXTENSION = ".xml";
    private static final String JSON_EXTENSION = ".json";
    /**
     * For an input whose name without extension is roads, the files looked up beside it are
     * roads.xml and roads_monit.json.
     */
    private static final String MONIT_APPENDIX = "_monit";

    /**
     * Returns base names of incompatible layers; an empty list means nothing was found
     * incompatible. Inputs skipped for a missing XML or a parse error are not reported.
     */
    public List<String> validateMonitoringStructure(MetaDatabaseHelper dba, File[] xmls) {
        List<String> notCompatibleLayers = new ArrayList<>();

        for (File xml : xmls) {
            // The XML path is rebuilt from the base name in the same directory, so entries in xmls
            // need not be the XML files themselves.
            String simpleNameXml = FileHelper.getFileWithoutExtension(xml.getName()) + XML_EXTENSION;
            File xmlFile = new File(xml.getParentFile(), simpleNameXml);
            String simpleNameJson = FileHelper.getFileWithoutExtension(xml.getName()) + MONIT_APPENDIX + JSON_EXTENSION;
            File jsonFile = new File(xml.getParentFile(), simpleNameJson);
            // A missing XML skips the entry silently rather than marking it incompatible.
            if (!xmlFile.exists()) {
                continue;
            }
            List<MonitoringTemplateStructure> monitoringStructures = new ArrayList<>();
            LayerVector layerVector = new LayerVector();
            List<LayerVectorAttribute> attributes = new ArrayList<>();
            HashMap<String, ArrayList<LayerVectorAttributeDict>> layerAttributesDict;

            try {
                // The parser fills layerVector, attributes and monitoringStructures in place and
                // returns the dictionary map.
                layerAttributesDict = LayerVectorParser.parserLayersVectorsParameters(xmlFile,
                        layerVector, attributes, monitoringStructures,
                        FileHelper.getFileWithoutExtension(xml).getName(), false);
            } catch (XmlPullParserException | IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Parse failures skip the layer without adding it to the result.
                continue;
            }

            // The layer's geometry type is its Geometry attribute's type, as the import sets it.
            for (LayerVectorAttribute attribute : attributes) {
                if (LayerVectorAttribute.GEOMETRY_ATTRIBUTE.equalsIgnoreCase(attribute.getColumnName())) {
                    layerVector.setType(attribute.getType());
                }
            }
            if (layerAttributesDict == null) {
                // An empty map keeps the later size comparison in isAttributeDictEquals from
                // failing on null.
                layerAttributesDict = new HashMap<>();
            }

            LayerVector actualLayer;
            try {
                // ORMLite's queryForFirst yields null when no stored layer has this data table
                // name; the later data check turns that into incompatible.
                actualLayer = dba
                        .getDaoFor(LayerVector.class)
                        .queryBuilder()
                        .where()
                        .eq("data_table_name", layerVector.getDataTableName())
                        .queryForFirst();

                if (!compareVectorLayers(layerVector, attributes, layerAttributesDict, monitoringStructures, actualLayer)) {
                    notCompatibleLayers.add(FileHelper.getFileWithoutExtension(xml).getName());
                    continue;
                }

            } catch (SQLException e) {
                e.printStackTrace();
                // A database error counts as incompatible, unlike a parse error.
                notCompatibleLayers.add(FileHelper.getFileWithoutExtension(xml).getName());
                continue;
            }

            // The data file is checked only after the structure has matched.
            if (!validateStructureWithDataJson(actualLayer, jsonFile)) {
                notCompatibleLayers.add(FileHelper.getFileWithoutExtension(xml).getName());
            }
        }
        return notCompatibleLayers;
    }

    /**
     * Decides whether the JSON observations fit the stored monitoring table: false without a
     * stored layer, true when there is no data file to check.
     */
    private boolean validateStructureWithDataJson(LayerVector actualLayer, File jsonFile) {
        if (actualLayer == null) {
            return false;
        }

        if (jsonFile == null || !jsonFile.exists()) {
            return true;
        }


        // Data validation assumes exactly one monitoring per layer. Any other count means the
        // file cannot be compatible.
        if (actualLayer.getMonitorings().size() != 1) {
            // Dropping this check would let the single iterator().next() below pick an arbitrary
            // monitoring or fail on none.
            return false;
        }

        LayerVectorMonit monit = actualLayer.getMonitorings().iterator().next();
        // A null result means the file could not be read for this table and is treated as
        // incompatible.
        List<MonitoringObservation> observations = MonitoringDataParser.readObservations(monit.getMonitTableName(),
                monit.getAttributes(), jsonFile);
        if(observations == null) {
            return false;
        }

        // Every observation must carry a key for every monitoring column; extra keys are allowed,
        // and an empty observation list passes.
        for (MonitoringObservation observation : observations) {
            for (LayerVectorAttributeMonit attribute : monit.getAttributes()) {
                if(!observation.getAllAttributes().containsKey(attribute.getColumnName())) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean compareVectorLayers(LayerVector layerVector, List<LayerVectorAttribute> attributes,
                                        HashMap<String, ArrayList<LayerVectorAttributeDict>> layerAttributesDict,
                                        List<MonitoringTemplateStructure> monitoringStructures,
                                        LayerVector actualLayer) {
        // Checks run from coarse to fine and stop at the first difference, so only that one is
        // logged.
        if (!layerVector.equalsWithoutForeignCollections(actualLayer)) {
            Log.e(TAG, "LayerVector is differs");
            return false;
        }
        if (!isAttributesEquals(attributes, actualLayer)) {
            Log.e(TAG, "LayerAttributes differs");
            return false;
        }
        if (!isAttributeDictEquals(layerAttributesDict, actualLayer)) {
            Log.e(TAG, "LayerAttributesDict differs");
            return false;
        }
        if (!isMonitoringEquals(monitoringStructures, actualLayer)) {
            Log.e(TAG, "LayerVectorMonitoring differs");
            return false;
        }

        return true;
    }

    private boolean isMonitoringEquals(List<MonitoringTemplateStructure> monitoringStructures, LayerVector actualLayer) {
        // Differing counts fail at once, which also covers a stored layer with monitorings that
        // the XML lacks.
        if (monitoringStructures.size() != actualLayer.getMonitorings().size()) {
            return false;
        }

        if(monitoringStructures.size() == 0) {
            // A layer without monitoring on both sides matches here.
            return true;
        }

        for (final MonitoringTemplateStructure monitoringStructure : monitoringStructures) {
            LayerVectorMonit actualMonit = null;
            for (final LayerVectorMonit monit : actualLayer.getMonitorings()) {
                // A stored monitoring is paired with a template by its plain fields; the first
                // such match is used.
                if (monitoringStructure.getLayerVectorMonit().equalsWithoutForeignCollections(monit)) {
                    actualMonit = monit;
                    break;
                }
            }

            if (actualMonit == null) {
                return false;
            }
            if (!isMonitAttributesEquals(monitoringStructure.getAttributes(), actualMonit.getAttributes())) {
                Log.e(TAG, "LayerAttributes differs");
                return false;
            }
            if (!isMonitAttributeDictEquals(monitoringStructure.getDictionaries(), actualMonit.getAttributes())) {
                Log.e(TAG, "LayerAttributesDict differs");
                return false;
            }

            return true;
        }

        return true;
    }

    private boolean isMonitAttributeDictEquals(HashMap<String, List<LayerVectorAttributeDictMonit>> templateDictionaries, ForeignCollection<LayerVectorAttributeMonit> actualAttributes) {

        // Counts the stored dictionary-type attributes, which must equal the number of template
        // dictionary lists.
        int dictOccurrences = 0;
        for (LayerVectorAttributeMonit attribute : actualAttributes) {
            boolean isDic = false;
            try {
                isDic = LayerVectorAttributeType.DICTIONARY.equals(LayerVectorAttributeType.valueOf(attribute.getType()));
            } catch (IllegalArgumentException ex) {
                // getType is a string; valueOf throws IllegalArgumentException for a name with no
                // enum constant, and such an attribute is treated as a mismatch.
                return false;
            }

            if (isDic) {
                dictOccurrences++;
            }
        }


        if (dictOccurrences != templateDictionaries.size()) {
            return false;
        }

        for (LayerVectorAttributeMonit attribute : actualAttributes) {
            // Second pass compares entries only for dictionary-type attributes.
            if (!LayerVectorAttributeType.DICTIONARY.equals(LayerVectorAttributeType.valueOf(attribute.getType()))) {
                continue;
            }

            // Monitoring templates key dictionaries by bare column name, unlike layer
            // dictionaries, which use table#column.
            List<LayerVectorAttributeDictMonit> attrDicts = templateDictionaries.get(attribute.getColumnName());
            if (ListComparator.areEqualIgnoringOrder(attrDicts, attribute.getDictionary(), new Comparator<LayerVectorAttributeDictMonit>() {
                @Override
                public int compare(LayerVectorAttributeDictMonit o1, LayerVectorAttributeDictMonit o2) {
                    if (o1.equalsWithoutForeignCollections(o2)) {
                        return 0;
                    }
                    // Entries that are not field-equal are ordered by value, so two entries
                    // sharing a value compare as 0.
                    return o1.getValue().compareTo(o2.getValue());
                }

            })) {
                continue;
            }

            return false;
        }

        return true;
    }

    private boolean isAttributeDictEquals(HashMap<String, ArrayList<LayerVectorAttributeDict>> layerAttributes, LayerVector actualLayer) {
        int dictOccurrences = 0;
        for (LayerVectorAttribute attribute : actualLayer.getAttributes()) {
            // A STRING attribute with a non-empty dictionary is also counted, but only when the
            // layer has no monitorings.
            if (LayerVectorAttributeType.DICTIONARY.equals(attribute.getTypeEnum())
                    || (actualLayer.getMonitorings().isEmpty()
                    && LayerVectorAttributeType.STRING.equals(attribute.getTypeEnum()) && !attribute.getDictionary().isEmpty())
                    ) {
                dictOccurrences++;
            }
        }

        // With table roads holding dictionary columns surface and owner, the parsed map must hold
        // exactly two keys.
        if (dictOccurrences != layerAttributes.size()) {
            return false;
        }

        for (LayerVectorAttribute attribute : actualLayer.getAttributes()) {
            // Counted STRING attributes are not compared entry by entry; only DICTIONARY ones are.
            if (!LayerVectorAttributeType.DICTIONARY.equals(attribute.getTypeEnum())) {
                continue;
            }

            // Keys join table and column with a hash, for example roads#surface.
            List<LayerVectorAttributeDict> attrDicts = layerAttributes.get(actualLayer.getDataTableName() + "#" + attribute.getColumnName());
            if (attrDicts == null) {
                // A stored dictionary column absent from the XML fails the comparison.
                return false;
            }
            if (ListComparator.areEqualIgnoringOrder(attribute.getDictionary(), attrDicts, new Comparator<LayerVectorAttributeDict>() {
                @Override
                public int compare(LayerVectorAttributeDict o1, LayerVectorAttributeDict o2) {
                    if (o1.equalsWithoutForeignCollections(o2)) {
                        return 0;
                    }
                    return o1.getValue().compareTo(o2.getValue());
                }

            })) {
                continue;
            }

            return false;
        }

        return true;
    }

    private boolean isAttributesEquals(List<LayerVectorAttribute> layerAttributes, LayerVector actualLayer) {
        // Compares the parsed attributes with the stored ones as unordered collections, matching
        // on plain fields.
        return ListComparator.areEqualIgnoringOrder(layerAttributes, actualLayer.getAttributes(), new Comparator<LayerVectorAttribute>() {
            @Override
            public int compare(LayerVectorAttribute o1, LayerVectorAttribute o2) {
                // Attributes that differ in non-collection fields but share a column name never
                // compare as 0 here.
                if (o1.equalsWithoutForeignCollections(o2)) {
                    return 0;
                }
                // Non-equal attributes are ordered by column name first.
                int c = o1.getColumnName().compareTo(o2.getColumnName());
                if (c != 0) {
                    return c;
                }
                // Identity hash breaks the tie between distinct attributes that share a column
                // name.
                return System.identityHashCode(o1) < System.identityHashCode(o2) ? -1 : 1;
            }
        });
    }

    /**
     * Same unordered attribute comparison as isAttributesEquals, applied to a template's
     * monitoring attributes and the stored monitoring's collection.
     */
    private boolean isMonitAttributesEquals(List<LayerVectorAttributeMonit> originalAttributes,
                                            ForeignCollection<LayerVectorAttributeMonit> actualAttributes) {
        return ListComparator.areEqualIgnoringOrder(originalAttributes, actualAttributes, new Comparator<LayerVectorAttributeMonit>() {
            @Override
            public int compare(LayerVectorAttributeMonit o1, LayerVectorAttributeMonit o2) {
                if (o1.equalsWithoutForeignCollections(o2)) {
                    return 0;
                }
                // Orders by column name, then identity hash, so distinct attributes get a non-zero
                // result.
                int c = o1.getColumnName().compareTo(o2.getColumnName());
                if (c != 0) {
                    return c;
                }
                return System.identityHashCode(o1) < System.identityHashCode(o2) ? -1 : 1;
            }
        });
    }
}
