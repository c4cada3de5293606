/*
 * Builds an XML description of one vector measurement layer from the meta database and returns it
 * as a string ending in a SHA-256 checksum. serialize opens the document and the layer_list root.
 * serializeLayer looks up the layer, its Layer record and its attributes, then hands attributes,
 * monitorings and dictionaries to nested helpers. Each helper writes a start tag, its attributes,
 * any child elements and the end tag. Every helper writes to the one XmlSerializer passed down, so
 * the order of calls is the element order in the output, and each attribute must be written before
 * that element's first child.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.util.Xml;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlSerializer;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDictMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Serialize {@link LayerVector} to String
 */
 class LayerVectorSerializer {

	/**
	 * Charset of the serialized document
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Sld file extension
	 */
	private static final String SLD_EXTENTION = ".sld";

	/**
	 * Serialize given {@link LayerVector}
	 * 
	 * @param helper
	 *            to get database table for given layer
	 * @param layerDataTableName
	 *            {@link LayerVector#getDataTableName()}
	 * @param rotateGeometry
	 *            not used by the serialization
	 * @return XML with {@link LayerVector} data and a SHA-256 check sum
	 * @throws IllegalArgumentException
	 *             see {@link XmlSerializer#setOutput(java.io.Writer)},
	 *             {@link XmlSerializer#setFeature(String, boolean)},
	 *             {@link XmlSerializer#startTag(String, String)}
	 * @throws IllegalStateException
	 *             see {@link XmlSerializer#attribute(String, String, String)},
	 *             {@link XmlSerializer#endTag(String, String)}
	 * @throws IOException
	 *             see {@link XmlSerializer#setOutput(java.io.Writer)},
	 *             {@link XmlSerializer#setFeature(String, boolean)},
	 *             {@link XmlSerializer#startTag(String, String)}
	 * @throws SQLException 
	 * @throws NoSuchAlgorithmException 
	 */
	public String serialize(MetaDatabaseHelper helper,
			String layerDataTableName, boolean rotateGeometry) throws IllegalArgumentException,
			IllegalStateException, IOException, SQLException, NoSuchAlgorithmException {

		// The serializer writes into an in-memory StringWriter, so the checksum can later hash
		// exactly the text produced so far and the same writer supplies the returned string.
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument(DEFAULT_CHARSET, false);
		// Turns on indented output, so line breaks and indentation are part of the text that the
		// checksum covers.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag(null, "layer_list"); //$NON-NLS-1$
		
			serializeLayer(serializer, helper, layerDataTableName);
		
		// Throws NoSuchAlgorithmException if the platform offers no SHA-256 provider; the caller
		// of serialize receives it unchanged.
		MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		// Flushing pushes buffered output into the writer before it is read, so the hash covers
		// the XML declaration, the opening layer_list tag and the whole layer element, but not the
		// validation element or the closing root tag.
		serializer.flush();
		byte[] messageDigest=digest.digest(writer.toString().getBytes(Charsets.UTF_8));
 
		// Convert byte array into zero-padded hex representation
		StringBuffer checksum = new StringBuffer();
        // Adding 256 to each unsigned byte gives three hex digits starting with 1, and
        // substring(1) drops that 1. For example, 0x0a becomes 266, then "10a", then "0a"; byte -1
        // becomes 511, then "1ff", then "ff". The 32 digest bytes give 64 characters.
        for (int i = 0; i < messageDigest.length; i++) {
            checksum.append(Integer.toString((messageDigest[i] & 0xff) + 256, 16).substring(1));
        }
		// Because validation is written after the hash, a reader must strip this element and the
		// closing root tag before recomputing the checksum over the rest.
		serializer.startTag(null, "validation"); //$NON-NLS-1$
		serializer.attribute(null, "check_sum", checksum.toString()); //$NON-NLS-1$
		serializer.endTag(null, "validation"); //$NON-NLS-1$
		serializer.endTag(null, "layer_list"); //$NON-NLS-1$
		serializer.endDocument();
		return writer.toString();
	}

	/**
	 * All possible elements and attributes of serialization
	 */
	private void serializeLayer(XmlSerializer serializer,
			MetaDatabaseHelper helper, String layerDataTableName) throws IOException, SQLException {
		// queryForFirst yields the first row whose data_table_name matches, or null when none
		// does; the calls on layer below need a matching row to exist.
		LayerVector layer = helper.getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", layerDataTableName).queryForFirst(); //$NON-NLS-1$

		Layer layerData = QueryHelper.getLayerForLayerData(helper, layer);
		List<LayerVectorAttribute> attributes = QueryHelper.getAttributesForVectorLayer(helper, layerDataTableName);

		serializer.startTag(null, "layer"); //$NON-NLS-1$
		// layer_name carries the table name passed in, while name carries the display name from
		// the Layer record found for this LayerVector.
		serializer.attribute(null, "layer_name", layerDataTableName); //$NON-NLS-1$
		
		serializer.attribute(null, "name", layerData.getName()); //$NON-NLS-1$
		
		serializer.attribute(null, "crs", String.valueOf(layer.getCrs())); //$NON-NLS-1$
		serializer.attribute(null, "delete_data_after_sync", String.valueOf(layer //$NON-NLS-1$
				.isDeleteDataAfterSync()));
		// The character encoding comes from the application's measurement charset setting, not
		// from DEFAULT_CHARSET, which only sets the XML declaration.
		serializer.attribute(null, "character_encoding", AppProperties.getInstance().getMeasurementCharset()); //$NON-NLS-1$
		serializer.attribute(null, "survey_write_mode", layer.getSurveyWriteMode().toString()); //$NON-NLS-1$
		// The style file name matches the SLD file that MeasureMngExportHelper.createStructureFile
		// writes next to the structure file.
		serializer.attribute(null, "style", layerDataTableName + SLD_EXTENTION); //$NON-NLS-1$
		// All attribute elements must come after all attributes of the layer element, because
		// XmlSerializer rejects attribute calls once child content has started.
		for (LayerVectorAttribute attribute : attributes) {
			serializeAttribute(serializer, attribute);
		}
		
			// The monitoring_list element is left out entirely when the layer has no monitorings,
			// rather than written empty.
			if (layer.getMonitorings() != null && !layer.getMonitorings().isEmpty()) {
			serializeMonitorings(serializer, layer.getMonitorings());
			}
		serializer.endTag(null, "layer"); //$NON-NLS-1$
	}

	/**
	 * All possible element and attributes of {@link LayerVectorMonit}
	 */
	private void serializeMonitorings(XmlSerializer serializer,
		ForeignCollection<LayerVectorMonit> monitorings) throws IOException {
		serializer.startTag(null, "monitoring_list"); //$NON-NLS-1$
		for (LayerVectorMonit layerVectorMonit : monitorings) {
			serializeMonitoring(serializer, layerVectorMonit);
		}
		serializer.endTag(null, "monitoring_list"); //$NON-NLS-1$
	}

	/**
	 * All possible element and attributes of {@link LayerVectorMonit}
	 */
	private void serializeMonitoring(XmlSerializer serializer,
		LayerVectorMonit monitoring) throws IOException {
		serializer.startTag(null, "monitoring"); //$NON-NLS-1$
		serializer.attribute(null, "character_encoding", monitoring  //$NON-NLS-1$
			.getCharacterEncoding());
		serializer.attribute(null, "data_format", monitoring.getDataFormat()); //$NON-NLS-1$
		serializer.attribute(null, "delete_data_after_sync", String.valueOf(monitoring //$NON-NLS-1$
				.isDeleteDataAfterSync()));
		serializer.attribute(null, "local_column", monitoring.getLocalColumn()); //$NON-NLS-1$
		serializer.attribute(null, "name", monitoring.getName()); //$NON-NLS-1$
		serializer.attribute(null, "reference_id", monitoring.getReferenceId()); //$NON-NLS-1$
		serializer.attribute(null, "monit_table_name", monitoring.getMonitTableName()); //$NON-NLS-1$
		// Monitoring attributes are written as attribute_m elements, which keeps them apart from
		// the layer's own attribute elements.
		for (LayerVectorAttributeMonit monitAttr : monitoring.getAttributes()) {
			serializeAttributeMonit(serializer, monitAttr);
		}
		serializer.endTag(null, "monitoring"); //$NON-NLS-1$
	}
	
	/**
	 * All possible element and attributes of {@link LayerVectorAttributeMonit}
	 */
	private void serializeAttributeMonit(XmlSerializer serializer,
		LayerVectorAttributeMonit attribute) throws IOException {
		serializer.startTag(null, "attribute_m"); //$NON-NLS-1$
		serializer.attribute(null, "column_name", attribute.getColumnName()); //$NON-NLS-1$
		serializer.attribute(null, "lenght", String.valueOf(attribute.getLength())); //$NON-NLS-1$
		serializer.attribute(null, "name", attribute.getName()); //$NON-NLS-1$
		serializer.attribute(null, "order_key", String.valueOf(attribute.getOrderKey())); //$NON-NLS-1$
		serializer.attribute(null, "requirement", String.valueOf(attribute.isRequired())); //$NON-NLS-1$
		serializer.attribute(null, "type", attribute.getType()); //$NON-NLS-1$
		// The type string is mapped back to an enum with getByDefaultName; only a DICTIONARY
		// result writes a dictionary element, and calling equals on the constant gives false
		// rather than failing when no type matches.
		if (LayerVectorAttributeType.DICTIONARY.equals(LayerVectorAttributeType.getByDefaultName(attribute.getType()))) {
			serializeDictionaryMonit(serializer, attribute.getDictionary());
		}
		serializer.endTag(null, "attribute_m"); //$NON-NLS-1$
	}

	/**
	 * All possible element and attributes of{@link LayerVectorAttribute}
	 */
	private void serializeAttribute(XmlSerializer serializer,
			LayerVectorAttribute attribute) throws IOException {
		serializer.startTag(null, "attribute"); //$NON-NLS-1$
		serializer.attribute(null, "name", attribute.getName()); //$NON-NLS-1$
		serializer.attribute(null, "column_name", attribute.getColumnName()); //$NON-NLS-1$
		serializer.attribute(null, "type", attribute.getType()); //$NON-NLS-1$
		serializer.attribute(null, "requirement", String.valueOf(attribute.isRequired())); //$NON-NLS-1$
		serializer.attribute(null, "lenght", String.valueOf(attribute.getLength())); //$NON-NLS-1$
		serializer.attribute(null, "order_key", String.valueOf(attribute.getOrderKey())); //$NON-NLS-1$
		// searchable is written only when true, so its absence means the attribute is not
		// searchable.
		if(attribute.isSearchable()){
			serializer.attribute(null, "searchable", String.valueOf(attribute.isSearchable())); //$NON-NLS-1$
		}
	// A DICTIONARY attribute always gets a dictionary element, even when it has no items.
	if (LayerVectorAttributeType.getByDefaultName(attribute.getType()) == LayerVectorAttributeType.DICTIONARY) {
			serializeDictionary(serializer, attribute.getDictionary());
	}else if(LayerVectorAttributeType.getByDefaultName(attribute.getType()) == LayerVectorAttributeType.STRING){
		// A STRING attribute gets a dictionary element only when it has a non-null, non-empty
		// dictionary. Other types never get one.
		if(attribute.getDictionary()!=null && !attribute.getDictionary().isEmpty()){
			serializeDictionary(serializer, attribute.getDictionary());
		}
	}
		serializer.endTag(null, "attribute"); //$NON-NLS-1$
	}

	/**
	 * Serializes each value of {@link LayerVectorAttributeDict}
	 */
	private void serializeDictionary(XmlSerializer serializer,
			ForeignCollection<LayerVectorAttributeDict> dictionary) throws IOException {
		serializer.startTag(null, "dictionary");  //$NON-NLS-1$
		String orderKeyString;
		String value;
		// Items are written in the iteration order of the foreign collection; the order_key value
		// travels with each item so a reader can reorder them.
		for (LayerVectorAttributeDict dictValue : dictionary) {
			orderKeyString = String.valueOf(dictValue.getOrderKey());
			value = dictValue.getValue();
			serializeDictValue(serializer, orderKeyString, value);
		}
		serializer.endTag(null, "dictionary");  //$NON-NLS-1$
	}
	
	/**
	 * Serializes each value of {@link LayerVectorAttributeDictMonit}
	 */
	private void serializeDictionaryMonit(XmlSerializer serializer,
		ForeignCollection<LayerVectorAttributeDictMonit> dictionary) throws IOException {
		serializer.startTag(null, "dictionary"); //$NON-NLS-1$
		String orderKeyString;
		String value;
		// Mirrors serializeDictionary for monitoring dictionaries, so both kinds produce the same
		// dictionary and dictionary_item layout.
		for (LayerVectorAttributeDictMonit dictValue : dictionary) {
			orderKeyString = String.valueOf(dictValue.getOrderKey());
			value = dictValue.getValue();
			serializeDictValue(serializer, orderKeyString, value);
		}
		serializer.endTag(null, "dictionary"); //$NON-NLS-1$
	}

	/**
	 * All possible element and attributes of {@link LayerVectorAttributeDict}
	 */
	private void serializeDictValue(XmlSerializer serializer,
			String orderKey, String value) throws IOException {
		// The order key arrives already converted to a string, which lets both dictionary kinds
		// share this writer.
		serializer.startTag(null, "dictionary_item"); //$NON-NLS-1$
		serializer.attribute(null, "order_key", orderKey);  //$NON-NLS-1$
		serializer.attribute(null, "value", value); //$NON-NLS-1$
		serializer.endTag(null, "dictionary_item"); //$NON-NLS-1$
	}
	
}
