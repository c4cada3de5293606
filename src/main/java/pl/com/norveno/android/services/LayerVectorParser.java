/*
 * Reads a layer definition XML file with a pull parser and fills objects the caller supplies. The
 * LayerVector gets its table name, CRS, survey write mode and sync flag, and the attribute list
 * gets one entry per attribute element. The monitoring list gets one structure per monitoring
 * element, and dictionaries come back in a returned map. Each read method requires its start tag,
 * loops over child start tags and then requires its own end tag, which leaves the parser on that
 * closing tag. CRS, names and validity live in static fields shared by all callers, so the getters
 * report the latest parse. A validation element after the layer holds a checksum that is compared
 * with a SHA-256 of the file text.
 */
package pl.com.norveno.android.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDictMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.MonitoringTemplateStructure;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerVectorParser {
    /**
     * A null namespace makes every require call match tags by name alone, which fits the namespace
     * processing switched off on each parser.
     */
    private static final String nameSpace = null;
    /**
     * Holds the CRS number read from the last layer's crs attribute. It is -1 until one is read
     * and is reset at the start of each parse.
     */
    private static int crs = -1;
    /**
     * Set from shouldCheckSum at the start of a full parse, then replaced by the file's
     * survey_write_mode once the layer element is read.
     */
    private static LayerVector.SurveyWriteMode surveyWriteMode = LayerVector.SurveyWriteMode.READ_WRITE;
    /**
     * Data table name chosen for the last parsed layer; empty until a layer is read.
     */
    private static String lName = "";
    /**
     * Holds the layer's name attribute from the last parse, kept even when a layer_name attribute
     * supplies the table name.
     */
    private static String visibleName = "";
    /**
     * Becomes true once any attribute element is read inside the layer; only then does the
     * checksum step run.
     */
    private static boolean isTaxusXMLFile;
    /**
     * Checksum result of the last full parse; false when no attribute element was found.
     */
    private static boolean isFileValid;

    /**
     * Parses the whole file in one pass and returns dictionaries keyed "layerName#columnName". It
     * returns null, not an empty map, when no attribute had a non-empty dictionary. shouldCheckSum
     * only picks the starting write mode: true gives EXPORT_ONLY, and false or null gives
     * READ_WRITE; a layer element in the file overrides it. Call this before isTaxusXMLFile or
     * isFileValid, because they read the flags it sets.
     */
    public static HashMap<String, ArrayList<LayerVectorAttributeDict>> parserLayersVectorsParameters(File file, LayerVector layerVector, List<LayerVectorAttribute> lVA, List<MonitoringTemplateStructure> monitoringList, String preSetLName, Boolean shouldCheckSum) throws XmlPullParserException, IOException, NoSuchAlgorithmException {
	    // Reset first so that a file without attribute elements is not judged by an earlier file's
	    // flag.
	    isTaxusXMLFile = false;
	    HashMap<String, ArrayList<LayerVectorAttributeDict>> hashmap = new HashMap<String, ArrayList<LayerVectorAttributeDict>>();
        InputStream is = new FileInputStream(file);
        XmlPullParser parser = XmlPullParserFactory.newInstance()
                .newPullParser();
        parser.setFeature(
                XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work out the encoding from the XML declaration or the
        // content.
        parser.setInput(is, null);
        parser.nextTag();                                                                               // rozpoczecie parsowania :-)
        crs = -1;
        surveyWriteMode = shouldCheckSum != null ? (shouldCheckSum ? LayerVector.SurveyWriteMode.EXPORT_ONLY : LayerVector.SurveyWriteMode.READ_WRITE) : LayerVector.SurveyWriteMode.READ_WRITE;
        lName = "";
        visibleName = "";
        // Skips events until the first element named layer in any letter case. Only that first
        // layer is read; if there is none, the loop runs to END_DOCUMENT and the checksum step is
        // skipped.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if(name != null && name.equalsIgnoreCase("layer") ) {
                readLayer(parser, layerVector, lVA, monitoringList, hashmap, preSetLName);
                break;
            }
            event = parser.next();
        }
        
        // The parser now sits on the layer's closing tag. The sibling elements that follow are
        // scanned up to the next end tag, which picks up check_sum from a validation element.
        if (isTaxusXMLFile) {
            // Stays null when no validation element follows, and verifyChecksum then returns
            // false.
            String checkSumNr = null;
            while(parser.next() != XmlPullParser.END_TAG){
                if(parser.getEventType() != XmlPullParser.START_TAG){
                    continue;
                }
                String name = parser.getName();
                if(name.equalsIgnoreCase("validation")){
                    checkSumNr = readCheckSum(parser);
                }
                parser.next();
            }
            // Drains the remaining events so the whole document is consumed before the stream is
            // closed.
            while(parser.next() != XmlPullParser.END_DOCUMENT)
            {
                
            }
            is.close(); 
            
            // The hash is taken over text re-read from disk, not over parsed events, so it depends
            // on the exact lines up to the closing layer tag.
            isFileValid = verifyChecksum(readFile(file.getAbsolutePath()), checkSumNr);
        } else {
            isFileValid = false;
        }
        return hashmap.size() == 0 ? null : hashmap;
    }

    /**
     * Reads only the opening layer tag's attributes, skips all children, and returns its CRS
     * number; for example crs="EPSG:1234" gives 1234. It returns -1 when no layer element exists.
     * It also overwrites the shared lName, visibleName and survey write mode, so their getters
     * afterwards describe this file. The finally block closes the stream even when parsing throws.
     */
    public static Integer readEpsg(File file) throws IOException, XmlPullParserException {
        InputStream is = new FileInputStream(file);
		try {
	        XmlPullParser parser;
			parser = XmlPullParserFactory.newInstance()
					.newPullParser();
	        parser.setFeature(
	                XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(is, null);
	        parser.nextTag();                                                                               // rozpoczecie parsowania :-)
	        crs = -1;
	        surveyWriteMode = LayerVector.SurveyWriteMode.READ_WRITE;
	        lName = "";
	        visibleName = "";
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if(name != null && name.equalsIgnoreCase("layer") ) {
                    parser.require(XmlPullParser.START_TAG, nameSpace, "layer"); 
			        // Unlike readLayer, no preset name applies here: layer_name is taken as it is
			        // and falls back to name when missing.
			        lName = parser.getAttributeValue(null,  "layer_name");
			        visibleName = parser.getAttributeValue(null,  "name");
			        if(lName == null){
			            lName = parser.getAttributeValue(null,  "name");
			        }
			        String epsgStr = parser.getAttributeValue(null,  "crs");
			        // The crs attribute must exist and be numeric once the EPSG: prefix is
			        // stripped. Otherwise a NullPointerException or NumberFormatException
			        // propagates.
			        crs = Integer.valueOf(epsgStr.replace("EPSG:", ""));
			        String value = parser.getAttributeValue(null, "survey_write_mode");
			        // A PRODUCED value is mapped to READ_WRITE before it is turned into the enum.
			        if ("PRODUCED".equalsIgnoreCase(value)) {
						value = LayerVector.SurveyWriteMode.READ_WRITE.toString();
					}
			        surveyWriteMode = LayerVector.SurveyWriteMode.nullableValueOf(value);
                    break;
                }
                event = parser.next();
            }
			return crs;
		} finally {
			is.close();
		}
    }
    
    /**
     * Returns the layer element's character_encoding attribute, or null when that attribute or the
     * layer element is missing. Unlike readEpsg, it leaves the shared static fields untouched.
     */
    public static String readEncoding(File file) throws IOException, XmlPullParserException {
        InputStream is = new FileInputStream(file);
        try {
            XmlPullParser parser;
            parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            String result = null;
            parser.setInput(is, null);
            parser.nextTag();                                                                               // rozpoczecie parsowania :-)
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if(name != null && name.equalsIgnoreCase("layer") ) {
                    parser.require(XmlPullParser.START_TAG, nameSpace, "layer"); 
                    result = parser.getAttributeValue(null,  "character_encoding");
                    break;
                }
                event = parser.next();
            }
            return result;
        } finally {
            is.close();
        }
    }

	/**
	 * Rebuilds the text that the checksum covers. Every line is followed by CRLF whatever its
	 * original line ending, and the line holding the closing layer tag ends the text with no
	 * separator. For the lines "<root>", "<layer>", "</layer>", "<validation/>" the result is
	 * "<root>\r\n<layer>\r\n</layer>".
	 */
	private static String readFile(String path)
			throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		try {
			// Reads up to and including the closing layer tag; the checksum covers only that part
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				// The whole line is appended before this check, so any text after the closing tag
				// on the same line stays in the hashed text.
				if (!line.contains("</layer>")) {
					stringBuilder.append("\r\n");
				} else {
					break;
				}
			}

			return stringBuilder.toString();
		} finally {
			reader.close();
		}
	}

    /**
     * Fills layerVector from the layer element's attributes, then walks its direct children. Each
     * attribute element adds to lVA and possibly to the dictionary map, and each monitoring_list
     * adds to monitoringList. Any other child element ends the loop at its own end tag, and the
     * final require then throws.
     */
    private static void readLayer(XmlPullParser parser, LayerVector layerVector, List<LayerVectorAttribute> lVA, List<MonitoringTemplateStructure> monitoringList, HashMap<String, ArrayList<LayerVectorAttributeDict>> hashmap, String preSetLName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "layer");
        String layerNameText = parser.getAttributeValue(null,  "layer_name");
        String layerNameName = parser.getAttributeValue(null,  "name");
        // layer_name wins over name; when it is missing, the name attribute serves as both the
        // table name and the visible name.
        if(layerNameText == null){
            layerNameText = layerNameName;
        }

        String layerName;
        // A preset name replaces the file's name only when the two differ ignoring case. For
        // example, file "Roads" with preset "roads" keeps "Roads", and preset "Roads_2" gives
        // "Roads_2". A null file name with a non-null preset throws here.
        if((preSetLName == null) || (layerNameText.equalsIgnoreCase(preSetLName))){
        	layerName = layerNameText;
        } else {
        	layerName = preSetLName;
        }
        layerVector.setDataTableName(layerName);
        String epsgStr = parser.getAttributeValue(null,  "crs");
        // The static crs keeps the file's own value, which getCrs reports.
        crs = Integer.valueOf(epsgStr.replace("EPSG:", ""));
        String value = parser.getAttributeValue(null, "survey_write_mode");
        if ("PRODUCED".equalsIgnoreCase(value)) {
			value = LayerVector.SurveyWriteMode.READ_WRITE.toString();
		}
        surveyWriteMode = LayerVector.SurveyWriteMode.nullableValueOf(value);
        layerVector.setSurveyWriteMode(surveyWriteMode);
        lName = layerVector.getDataTableName();
        visibleName = layerNameName;
        // Both branches yield the current project's CRS, so the layer always gets the project CRS.
        // The file's value survives only in the static crs field.
        layerVector.setCrs(crs == AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()) ? crs : AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()));
        layerVector.setEditable(true);
        String deleteDataAfterSyncStr = parser.getAttributeValue(null, "delete_data_after_sync");
        // Applied only when the attribute is present and non-empty; otherwise the layer keeps its
        // existing value. parseBoolean treats anything but "true" in any case as false.
        if (!StringUtils.isNullOrEmpty(deleteDataAfterSyncStr)) {
            layerVector.setDeleteDataAfterSync(Boolean.parseBoolean(deleteDataAfterSyncStr));
        }
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("attribute")){
                readAttribute(parser, lVA, hashmap, layerName);
                // Finding any attribute element marks the file for the checksum step.
                isTaxusXMLFile = true;
            } else if(name.equalsIgnoreCase("monitoring_list")){
                readMonitoringList(parser, monitoringList);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "layer");
    }
    
    /**
     * Returns the check_sum attribute, or null if it is absent. It then skips content up to the
     * first end tag, which must be the validation closing tag.
     */
    private static String readCheckSum(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "validation");
        String check_sum = parser.getAttributeValue(null,  "check_sum");
        while(parser.next() != XmlPullParser.END_TAG) {
            parser.getEventType();
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "validation");
        return check_sum;
    }

	/**
	 * Hashes the UTF-8 bytes of the text with SHA-256 and compares the lowercase hex string with
	 * the expected value. The comparison is case-sensitive, so an uppercase checksum fails, and a
	 * null checksum gives false.
	 */
	public static boolean verifyChecksum(String file, String checksum)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("SHA-256"); // SHA-256 hash
		byte[] thedigest = md.digest(file.getBytes(Charsets.UTF_8));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < thedigest.length; ++i) {
			// The mask turns a signed byte into 0 to 255. Adding 0x100 then forces three hex
			// digits, so dropping the first keeps a leading zero: byte 0x0a gives 10+256=266, hex
			// "10a", then "0a".
			sb.append(Integer.toString((thedigest[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		String final_line = sb.toString();
		return final_line.equals(checksum) ? true : false;
	}

    /**
     * Builds one LayerVectorAttribute from the element's attributes and collects its dictionary
     * items. The attribute is appended to lVA even when it has no dictionary.
     */
    private static void readAttribute(XmlPullParser parser, List<LayerVectorAttribute> lVA, HashMap<String, ArrayList<LayerVectorAttributeDict>> hashmap, String layerName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "attribute");
        LayerVectorAttribute layerVectorAttribute = new LayerVectorAttribute();
        String ccolumn_name = parser.getAttributeValue(null, "column_name");
        layerVectorAttribute.setName(parser.getAttributeValue(null,  "name"));
        layerVectorAttribute.setColumnName(ccolumn_name);
        layerVectorAttribute.setType(parser.getAttributeValue(null,  "type"));
        // True only for the text "true" in any case; a missing requirement means false.
        layerVectorAttribute.setRequired(Boolean.parseBoolean(parser.getAttributeValue(null,  "requirement")));
        // The attribute spelled lenght is read as it stands. It and order_key must be present
        // integers, or a NumberFormatException propagates. The length is capped at the type's
        // default.
        layerVectorAttribute.setLength(setProperLengthByType(layerVectorAttribute.getTypeEnum(), Integer.parseInt(parser.getAttributeValue(null, "lenght"))));
        layerVectorAttribute.setOrderKey(Integer.parseInt(parser.getAttributeValue(null,  "order_key")));

        String searchable = parser.getAttributeValue(null, "searchable");
        if (!StringUtils.isNullOrEmpty(searchable)) {
            layerVectorAttribute.setSearchable(Boolean.parseBoolean(searchable));
        }

        ArrayList<LayerVectorAttributeDict> lVAD = new ArrayList<LayerVectorAttributeDict>();
        // Items from several dictionary children all go into the same list.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("dictionary")) {
	            readAttributeDictionary(parser, lVAD);
	        }
        }
        // Empty dictionaries are not stored, which is how the public parse can return null. For
        // example, layer "Roads" and column "surface" give the key "Roads#surface".
        if(!lVAD.isEmpty()){
            hashmap.put(layerName + "#" + ccolumn_name, lVAD);
        }
        lVA.add(layerVectorAttribute);
        parser.require(XmlPullParser.END_TAG, nameSpace, "attribute");
    }

    /**
     * Collects the monitoring children in document order into the caller's list.
     */
    private static void readMonitoringList(XmlPullParser parser, List<MonitoringTemplateStructure> monitoringList) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "monitoring_list");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("monitoring")){
                monitoringList.add(readMonitoring(parser));
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "monitoring_list");
    }

    /**
     * Fills the monitoring header from its attributes before reading children, because
     * readMonitoringAttribute needs its local_column and reference_id to decide visibility.
     */
    private static MonitoringTemplateStructure readMonitoring(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "monitoring");

        LayerVectorMonit layerVectorMonit = new LayerVectorMonit();
        layerVectorMonit.setCharacterEncoding(parser.getAttributeValue(null, "character_encoding"));
        layerVectorMonit.setDataFormat(parser.getAttributeValue(null, "data_format"));
        layerVectorMonit.setDataFormat(parser.getAttributeValue(null, "data_format"));
        layerVectorMonit.setLocalColumn(parser.getAttributeValue(null, "local_column"));
        layerVectorMonit.setName(parser.getAttributeValue(null, "name"));
        layerVectorMonit.setReferenceId(parser.getAttributeValue(null, "reference_id"));
        layerVectorMonit.setMonitTableName(parser.getAttributeValue(null, "monit_table_name"));

        String deleteDataAfterSyncStr = parser.getAttributeValue(null, "delete_data_after_sync");
        if (!StringUtils.isNullOrEmpty(deleteDataAfterSyncStr)) {
            layerVectorMonit.setDeleteDataAfterSync(Boolean.parseBoolean(deleteDataAfterSyncStr));
        }

        MonitoringTemplateStructure monitoringTemplateStructure = new MonitoringTemplateStructure();
        monitoringTemplateStructure.setLayerVectorMonit(layerVectorMonit);
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("attribute_m")){
                readMonitoringAttribute(parser, monitoringTemplateStructure);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "monitoring");
        return monitoringTemplateStructure;
    }

    /**
     * Adds the attribute to the structure before its dictionary is read. The dictionary items are
     * stored under the attribute's column name.
     */
    private static void readMonitoringAttribute(XmlPullParser parser, MonitoringTemplateStructure monitoringTemplateStructure) throws XmlPullParserException, IOException  {
        parser.require(XmlPullParser.START_TAG, nameSpace, "attribute_m");
        LayerVectorAttributeMonit layerVectorAttributeMonit = new LayerVectorAttributeMonit();
        layerVectorAttributeMonit.setColumnName(parser.getAttributeValue(null, "column_name"));
        layerVectorAttributeMonit.setType(parser.getAttributeValue(null, "type"));
        layerVectorAttributeMonit.setRequired(Boolean.parseBoolean(parser.getAttributeValue(null, "requirement")));
        layerVectorAttributeMonit.setLength(setProperLengthByType(layerVectorAttributeMonit.getTypeEnum(), Integer.parseInt(parser.getAttributeValue(null, "lenght"))));
        layerVectorAttributeMonit.setOrderKey(Integer.parseInt(parser.getAttributeValue(null, "order_key")));
        layerVectorAttributeMonit.setName(parser.getAttributeValue(null, "name"));
        // Relies on the header that readMonitoring set before the children were parsed.
        layerVectorAttributeMonit.setVisible(isMonitAttributeVisible(monitoringTemplateStructure.getLayerVectorMonit(), layerVectorAttributeMonit));
        monitoringTemplateStructure.getAttributes().add(layerVectorAttributeMonit);

        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("dictionary")){
                ArrayList<LayerVectorAttributeDictMonit> dictList = new ArrayList<>(readAttributeDictionaryMonit(parser));
                monitoringTemplateStructure.getDictionaries().put(layerVectorAttributeMonit.getColumnName(), dictList);
            }
        }

        parser.require(XmlPullParser.END_TAG, nameSpace, "attribute_m");
    }

    /**
     * Caps a declared length at the type's default. For example, a default of 50 with a declared
     * 80 gives 50, and a declared 20 stays 20.
     */
    private static int setProperLengthByType(LayerVectorAttributeType layerVectorAttribute, int lenght) {
        int defaultLength = LayerVectorAttributeValue.getAttributeDefaultLength(layerVectorAttribute);
        return Math.min(defaultLength, lenght);
    }

    /**
     * Hidden when the column matches the monitoring's local_column or reference_id ignoring case,
     * or when LayerVectorAttributeType reports it as a general attribute; every other column is
     * visible. A null column name throws.
     */
    private static boolean isMonitAttributeVisible(LayerVectorMonit layerVectorMonit, LayerVectorAttributeMonit layerVectorAttributeMonit) {
        return !(layerVectorAttributeMonit.getColumnName().equalsIgnoreCase(layerVectorMonit.getLocalColumn()) ||
                layerVectorAttributeMonit.getColumnName().equalsIgnoreCase(layerVectorMonit.getReferenceId()) ||
                LayerVectorAttributeType.isGeneralAttributeByColumnName(layerVectorAttributeMonit.getColumnName()));
    }

    /**
     * Follows the same item rules as readAttributeDictionaryItem, but returns a new list instead
     * of filling one passed in.
     */
    private static List<LayerVectorAttributeDictMonit> readAttributeDictionaryMonit(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "dictionary");
        List<LayerVectorAttributeDictMonit> resultList = new ArrayList<>();
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("dictionary_item")){
                parser.require(XmlPullParser.START_TAG, nameSpace, "dictionary_item" );
                // Items without order_key are skipped but still consumed up to their end tag.
                if(parser.getAttributeValue(null, "order_key") != null){
                    LayerVectorAttributeDictMonit mLayerVectorAttributeDict = new LayerVectorAttributeDictMonit();
                    mLayerVectorAttributeDict.setOrderKey(Integer.parseInt(parser.getAttributeValue(null, "order_key")));
                    mLayerVectorAttributeDict.setValue(parser.getAttributeValue(null, "value"));
                    resultList.add(mLayerVectorAttributeDict);
                }
                // Stops at the first end tag, which is the item's own only when the item has no
                // child elements.
                while(parser.next() != XmlPullParser.END_TAG){  }
                    parser.require(XmlPullParser.END_TAG, nameSpace, "dictionary_item");
                }
            }
       parser.require(XmlPullParser.END_TAG, nameSpace, "dictionary");
       return resultList;
    }

    /**
     * Appends every dictionary_item child to lVAD in document order.
     */
    private static void readAttributeDictionary(XmlPullParser parser, ArrayList<LayerVectorAttributeDict> lVAD) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "dictionary");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("dictionary_item")) {
				readAttributeDictionaryItem(parser, lVAD);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "dictionary");
    }

    /**
     * Adds an item only when order_key is present, and order_key must then be an integer. value
     * may be null when absent.
     */
    private static void readAttributeDictionaryItem(XmlPullParser parser, ArrayList<LayerVectorAttributeDict> lVAD) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace,
				"dictionary_item");
		if (parser.getAttributeValue(null, "order_key") != null) {
			LayerVectorAttributeDict mLayerVectorAttributeDict = new LayerVectorAttributeDict();
			mLayerVectorAttributeDict.setOrderKey(Integer.parseInt(parser
					.getAttributeValue(null, "order_key")));
			mLayerVectorAttributeDict.setValue(parser.getAttributeValue(null,
					"value"));
			lVAD.add(mLayerVectorAttributeDict);
		}
		while (parser.next() != XmlPullParser.END_TAG) {
		}
		parser.require(XmlPullParser.END_TAG, nameSpace,
				"dictionary_item");
    }

    public static boolean isTaxusXMLFile() {
		return isTaxusXMLFile;
	}
    
    /**
     * When the layer import validation feature is not ENABLED, every file counts as valid.
     * Otherwise the result of the last full parse decides.
     */
    public static boolean isFileValid() {
		return !isValidationEnabled() || isFileValid;
	}
    
    private static boolean isValidationEnabled() {
        return AppFeatures.getInstance().stateOfLayerImportValidation().equals(AppFeatureState.ENABLED);
    }

	/**
	 * Table name from the last parse or the last readEpsg call.
	 */
	public static String getlName() {
		return lName;
	}

	public static String getVisibleName() {
		return visibleName;
	}

	public static LayerVector.SurveyWriteMode getSurveyWriteMode() {
		return surveyWriteMode;
	}

	/**
	 * This is the file's CRS from the last parse, not the project CRS given to the LayerVector; it
	 * is -1 if none was read.
	 */
	public static int getCrs() {
		return crs;
	}
}
