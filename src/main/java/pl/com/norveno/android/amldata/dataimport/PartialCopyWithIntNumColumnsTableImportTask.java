/*
 * Copies rows of one table from the attached SILP_DB database into the same-named table of the
 * main database. It fills an SQL template from raw resources with values taken from the current
 * XML element and executes it. importData reads the table name and the int_num columns, keeps the
 * columns both tables share, and builds the select and insert lists. It then picks the template by
 * whether arodes_field is set, replaces the placeholders and runs the statement. The parser must
 * sit on the element's start tag and is left on its end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class PartialCopyWithIntNumColumnsTableImportTask extends
		CopyWithIntNumColumnsTableImportTask {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	protected PartialCopyWithIntNumColumnsTableImportTask(
			AMLDatabaseImportContext importContext, long silpDbSize) {
		super(importContext, silpDbSize);
	}

	@Override
	public void importData(Database schilp8xDatabase,
			XmlPullParser xpp)
			throws IOException, XmlPullParserException, dorvoza.Exception {
		final String tableName = xpp.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);

		List<String> intNumBaseLcColumns = getIntNumBaseLcColumns(xpp);
		List<String> commonColumns = new ArrayList<>(prepareCommonColumns(
				(AMLDatabase)schilp8xDatabase, "SILP_DB", tableName));

		String selectColumnsString = prepareColumnList(schilp8xDatabase,
				tableName, intNumBaseLcColumns, commonColumns);
		String insertColumnsString = prepareColumnsString(commonColumns, null);
		String commonField = getCommonField(xpp);
		String arodesField = getArodesField(xpp);
		String basedOn = getBasedOnTable(xpp);

		// When no select list is produced nothing is copied, but the parser is still advanced
		// below, so the XML walk stays in step.
		if (selectColumnsString != null) {

			String copyStatement = !StringUtils.isNullOrEmpty(arodesField) ? importContext
					.getTextFromRawResources(R.raw.aml_import_silp_partial_copy_with_column_list)
					: importContext
							.getTextFromRawResources(R.raw.aml_import_silp_partial_copy_with_column_list_no_arod);
			// A missing common_field attribute gives null here, and String.replace with a null
			// replacement throws NullPointerException, so the attribute is needed whenever a copy
			// runs.
			copyStatement = copyStatement.replace("${dbAlias}", "SILP_DB")
					.replace("${tableName}", tableName)
					.replace("${selectColumnsString}", selectColumnsString)
					.replace("${insertColumnsString}", insertColumnsString)
					.replace("${commonField}", commonField);

			// When arodes_field is null or empty the no_arod template is used, so only the other
			// template carries this placeholder.
			if (!StringUtils.isNullOrEmpty(arodesField)) {
				copyStatement = copyStatement.replace("${arodesField}",
						arodesField);
			}

			// based_on needs the same care as common_field: a null value makes this replace throw.
			copyStatement = copyStatement.replace("${basedOn}", basedOn);

			Log.w("import", copyStatement);
			schilp8xDatabase.exec(copyStatement, null);
		}

		// The element must have no content, because the very next parser event has to be its end
		// tag or require throws.
		xpp.next();
		xpp.require(XmlPullParser.END_TAG, null,
				SilpImportXmlElement.partial_copy_with_int_num_columns_tag);
	}

	private String getBasedOnTable(XmlPullParser xpp) {
		return xpp.getAttributeValue(null, SilpImportXmlElement.based_on_attribute);
	}

	private String getCommonField(XmlPullParser xpp) {
		return xpp.getAttributeValue(null, SilpImportXmlElement.common_field_attribute);
	}

	private String getArodesField(XmlPullParser xpp) {
		return xpp.getAttributeValue(null, SilpImportXmlElement.arodes_field_attribute);
	}

}
