package pl.com.norveno.android.libs.mlas.measuremanagement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.Charsets;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

/**
 * Contains utility methods used to export measurement layer data from formats
 * used in MLAS to external file formats.
 */
public class MeasureMngExportHelper {

	private static final String STRUCTURE_EXTENTION = ".xml"; //$NON-NLS-1$
	private static final String SLD_EXTENTION = ".sld"; //$NON-NLS-1$

	/**
	 * Creates the structure (XML) and style (SLD) files for a measurement
	 * layer.
	 * 
	 * @param helper
	 *            to get database table for given layer
	 * @param layerDataTableName
	 *            data table name of the layer
	 * @param rotateGeometry
	 *            passed on to the serializer
	 * @param directory
	 *            where created structure file should be saved
	 * @return always true
	 * @throws IOException
	 * @throws NoSuchAlgorithmException 
	 */
	public boolean createStructureFile(MetaDatabaseHelper helper,
			String layerDataTableName, boolean rotateGeometry, File directory)
			throws IOException, NoSuchAlgorithmException {
		LayerVectorSerializer serializer = new LayerVectorSerializer();
		try {
			MapLayer layer = QueryHelper
					.getMapLayerForMeasurementLayer(helper, layerDataTableName);
				File structureFile = new File(directory, layerDataTableName
						+ STRUCTURE_EXTENTION);
				File styleFile = new File(directory, layerDataTableName
						+ SLD_EXTENTION);
				// Deleting and then re-creating the file empties any earlier export.
				// FileOutputStream would also truncate the file, so the style file is handled the
				// same way.
				if (structureFile.exists()) {
					structureFile.delete();
				}
				if (!structureFile.exists()) {
					structureFile.createNewFile();
				}
				if (styleFile.exists()) {
					styleFile.delete();
				}
				if (!styleFile.exists()) {
					styleFile.createNewFile();
				}
				String xmlString;

				// If serialization throws, the freshly created empty files stay in the directory.
				xmlString = serializer.serialize(helper, layerDataTableName,
						rotateGeometry);	
				writeToFile(structureFile, xmlString);
				// A NullPointerException follows when no map layer or style exists for this table
				// name.
				writeToFile(styleFile, layer.getStyle().getSldXml());

		} catch (SQLException e) {
			throw new IOException(e);
		}
		return true;
	}

	private void writeToFile(File file, String text) throws IOException {
		// Both files are written as UTF-8, the same encoding that was hashed, so the checksum
		// matches the bytes on disk.
		InputStream in = new ByteArrayInputStream(text.getBytes(Charsets.UTF_8));
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

	}

	/**
	 * Checks if a list contains a {@link File} with given name
	 * 
	 * @param fileList
	 * @param name
	 *            of a {@link File}
	 * @return true if list contains file with given name, false otherwise
	 */
	public boolean alreadyContains(List<File> fileList, String name) {
		for (File file : fileList) {
			// File names are compared without regard to case, so "Layer.XML" matches "layer.xml".
			if (file.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a list contains a structure file for a given layer
	 * 
	 * @param fileList
	 * @param layerName
	 *            used by structure file
	 * @return true if list contains structure file, false otherwise
	 */
	public boolean containsStructureFile(List<File> fileList, String layerName) {
		for (File file : fileList) {
			if (file.getName().equalsIgnoreCase(layerName + ".xml")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a {@link AttributeMaxLength} array for the non-geometry
	 * attributes of a given layer, using each attribute's declared length for
	 * text types and the type's default length otherwise.
	 * 
	 * @param helper
	 * @param layerDataTableName
	 * @param charset
	 * @throws SQLException
	 */
	public AttributeMaxLength[] getAttributeMaxLengths(
			MetaDatabaseHelper helper, String layerDataTableName, String charset)
			throws SQLException {

		List<LayerVectorAttribute> attributeList = QueryHelper.getAttributesForVectorLayer(helper, layerDataTableName);

		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>();
		// Geometry attributes are skipped, so the result indexes match the non-geometry attributes
		// in query order, not the full attribute list.
		for (LayerVectorAttribute attribute : attributeList) {
			if (!LayerVectorAttributeType.isGeometryAttribute(attribute
					.getTypeEnum())) {
				attributes.add(attribute);
			}
		}

		int numberOfAttributes = attributes.size();
		AttributeMaxLength[] result = new AttributeMaxLength[numberOfAttributes];

		for (int i = 0; i < numberOfAttributes; ++i) {
			LayerVectorAttribute attribute = attributes.get(i);
			int maxLength;

			// get attribute length
			char type = LayerVectorAttributeType.getDbfType(attribute
					.getTypeEnum());

			if (attribute.getTypeEnum().equals(LayerVectorAttributeType.STRING)
					|| attribute.getTypeEnum().equals(
							LayerVectorAttributeType.DICTIONARY)) {
				maxLength = attribute.getLength();
				// Doubling allows for characters that take more than one byte in UTF-8, and the
				// field is capped at 254. For example, a length of 100 gives 200 and a length of
				// 150 gives 254.
				if ("UTF-8".equalsIgnoreCase(charset) ) { //$NON-NLS-1$
					// Double the length for multi-byte UTF-8 characters,
					// capped at 254
					maxLength = Math.min(maxLength * 2, 254);
				}
			} else {
				// Non-text types ignore their declared length and use the type's default, whatever
				// the charset.
				maxLength = LayerVectorAttributeValue
						.getAttributeDefaultLength(attribute.getTypeEnum());
			}

			result[i] = new AttributeMaxLength(attribute.getColumnName(),
					maxLength, type);
		}

		return result;
	}

}
