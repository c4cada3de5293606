/*
 * Builds an SQL WHERE fragment that selects records whose MOD_DATE or ADD_DATE falls within an
 * optional date range given as strings. Each bound is converted from the 'T'-separated input
 * format to the space-separated one before it is embedded, and getFilter emits a comparison for
 * each bound that is set.
 */
package pl.com.norveno.android.amldata;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ExportFilterParameters {

	private String dateFrom;
	private String dateTo;
	/**
	 * Both formatters are created in the no-argument constructor, which the other constructors
	 * chain to, so prepareDateString always has them.
	 */
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat dateFormatterWebgis;

	public ExportFilterParameters() {
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		dateFormatterWebgis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	}

	public ExportFilterParameters(String dateFrom) {
		this();
		this.dateFrom = dateFrom;
	}

	public ExportFilterParameters(String dateFrom, String dateTo) {
		this();
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	public String getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
	}

	public String getDateTo() {
		return dateTo;
	}

	public void setDateTo(String dateTo) {
		this.dateTo = dateTo;
	}

	public String getFilter() {

		StringBuilder filter = new StringBuilder();
		// With only dateFrom set to x, the result is 1=1 AND ((MOD_DATE IS NOT NULL AND MOD_DATE
		// != '' AND MOD_DATE >= 'x') OR (ADD_DATE >= 'x' )); so the non-null check guards only the
		// MOD_DATE branch.
		filter.append(" 1=1 ");
		filter.append(" AND ((MOD_DATE IS NOT NULL AND MOD_DATE != '' AND ");
		if (!StringUtils.isNullOrEmpty(dateFrom)) {
			filter.append("MOD_DATE >= '");
			filter.append(prepareDateString(dateFrom));
			filter.append("'");
		}

		if (!StringUtils.isNullOrEmpty(dateFrom) && !StringUtils.isNullOrEmpty(dateTo)) {
			filter.append(" AND ");
		}

		if (!StringUtils.isNullOrEmpty(dateTo)) {
			filter.append("MOD_DATE <= '");
			filter.append(prepareDateString(dateTo));
			filter.append("'");
		}

		filter.append(") OR (");
		if (!StringUtils.isNullOrEmpty(dateFrom)) {
			filter.append("ADD_DATE >= '");
			filter.append(prepareDateString(dateFrom));
			filter.append("'");
		}

		if (!StringUtils.isNullOrEmpty(dateFrom) && !StringUtils.isNullOrEmpty(dateTo)) {
			filter.append(" AND ");
		}

		if (!StringUtils.isNullOrEmpty(dateTo)) {
			filter.append("ADD_DATE <= '");
			filter.append(prepareDateString(dateTo));
			filter.append("'");
		}

		filter.append(" ));");
		return filter.toString();
	}

	private String prepareDateString(String date) {

		try {
			// An input that parses, with a 'T' between date and time, comes back with a space in
			// its place and the same millisecond precision; any other input falls to the catch.
			Date d = dateFormatterWebgis.parse(date);
			return dateFormatter.format(d);
		} catch (Exception e) {
			e.printStackTrace();
			// unparsed input goes into an SQL literal, so quotes are escaped
			return date.replace("'", "''");
		}
	}

	public boolean isNotEmpty() {
		return !StringUtils.isNullOrEmpty(dateFrom) || !StringUtils.isNullOrEmpty(dateTo);
	}

	@Override
	public String toString() {
		return String.valueOf(new Date().getTime());
	}

}
