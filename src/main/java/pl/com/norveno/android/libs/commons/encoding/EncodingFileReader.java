/*
 * Loads the asset named "encodings" and turns each line into an EncodingDefinition.
 * getEncodingDefinitionsFromAssets reads the asset line by line and hands each line to
 * parseEncodingLine. That method tries the form with a parenthesised alternative first, then a
 * bare code, and returns null for anything else, so that line is dropped. An IOException yields
 * null instead of a list, so callers must check the result.
 */
package pl.com.norveno.android.libs.commons.encoding;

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

public class EncodingFileReader {

    private static final String TAG = EncodingFileReader.class.getSimpleName();
    private static final String FILE_NAME = "encodings";
    /**
     * Matches a code, exactly one whitespace character, then a second code in parentheses; for
     * example "AB-1 (CD)" gives groups "AB-1" and "CD". Codes may contain only word characters and
     * hyphens.
     */
    private static final String ENCODING_ALT_LINE = "^([\\w\\-]+)\\s\\(([\\w\\-]+)\\)$";
    private static final String ENCODING_SINGLE_LINE = "^([\\w\\-]+)$";

    private Pattern encodingWithAltPattern = Pattern.compile(ENCODING_ALT_LINE);
    private Pattern encodingSinglePattern = Pattern.compile(ENCODING_SINGLE_LINE);

    public EncodingFileReader() {
    }

    public List<EncodingDefinition> getEncodingDefinitionsFromAssets(Context context) {
        try {
            InputStream is = context.getAssets().open(FILE_NAME);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            List<EncodingDefinition> encodingDefinitions = new ArrayList<EncodingDefinition>();
            String line;
            while ((line = reader.readLine()) != null) {
                EncodingDefinition encodingDefinition = parseEncodingLine(line);
                if (encodingDefinition != null) {
                    encodingDefinitions.add(encodingDefinition);
                }
            }
            reader.close();
            return encodingDefinitions;

        } catch (IOException e) {
            Log.e(TAG, "Cannot open epsg file: " + e.getMessage());
            // Failure to open or read the asset gives null, not an empty list.
            return null;
        }
    }

    private EncodingDefinition parseEncodingLine(String encodingLine) {
        Matcher matcher = encodingWithAltPattern.matcher(encodingLine);
        // matches() requires the whole line to fit, so a line with any extra text falls through to
        // the single-code check.
        if (matcher.matches()) {
            String code = matcher.group(1);
            String altCode = matcher.group(2);
            return new EncodingDefinition(code, altCode);
        }
        matcher = encodingSinglePattern.matcher(encodingLine);
        if (matcher.matches()) {
            String code = matcher.group(1);
            return new EncodingDefinition(code, null);
        }
        // Blank lines, lines with surrounding spaces and lines with several spaces match neither
        // pattern and end up here.
        Log.w(TAG, "Invalid Encoding line format, skipping");
        return null;
    }
}
