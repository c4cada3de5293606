/*
 * Reads EPSG definitions from an asset file, "epsg" by default, as pairs of lines: a name line
 * starting with "# ", then an info line of the form <code>text<>. getEPSGDefinitionsFromAssets
 * always consumes two lines per entry and passes them to parseEPSGLines. That method returns null
 * for a malformed pair, so the pair is skipped. A failure to open or read the file returns null.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EPSGFileReader {

	private static final String TAG = EPSGFileReader.class.getSimpleName();
	private static final String FILE_NAME = "epsg";
	private static final String NAME_LINE_PREFIX = "# ";
	/**
	 * For example, "<123>abc<>" gives code "123" and projStr "abc". The code must be all digits,
	 * and the text between may be empty.
	 */
	private static final String EPSG_CODE_REGEX = "^<(\\d+)>(.*)<>$";

	private final String fileName;
	private Pattern epsgPattern = Pattern.compile(EPSG_CODE_REGEX);

	public EPSGFileReader(String fileName) {
		this.fileName = fileName;
	}

	public EPSGFileReader() {
		this(FILE_NAME);
	}

	public List<EPSGDefinition> getEPSGDefinitionsFromAssets(Context context) {
		try {
			InputStream is = context.getAssets().open(fileName);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			List<EPSGDefinition> epsgDefinitions = new ArrayList<EPSGDefinition>();
			String nameLine;
			// Pairing is by position: one extra or missing line shifts every later pair, so those
			// pairs fail to parse. An unpaired final line is ignored.
			while ((nameLine = reader.readLine()) != null) {
				String infoLine = reader.readLine();
				if (infoLine == null) {
					break;
				}
				EPSGDefinition epsgDefinition = parseEPSGLines(nameLine, infoLine);
				if (epsgDefinition != null) {
					epsgDefinitions.add(epsgDefinition);
				}
			}
			reader.close();
			return epsgDefinitions;

		} catch (IOException e) {
			Log.e(TAG, "Cannot open epsg file: " + e.getMessage());
			return null;
		}
	}

	private EPSGDefinition parseEPSGLines(String nameLine, String infoLine) {
		if (!nameLine.startsWith(NAME_LINE_PREFIX)) {
			Log.w(TAG, "Invalid EPSG name line format, skipping");
			return null;
		}
		String name = nameLine.substring(NAME_LINE_PREFIX.length());
		Matcher matcher = epsgPattern.matcher(infoLine);
		if (matcher.matches()) {
			String code = matcher.group(1);
			String projStr = matcher.group(2);
			return new EPSGDefinition(code, name, projStr);
		}
		Log.w(TAG, "Invalid EPSG info line format, skipping");
		return null;
	}
}
