package pl.com.norveno.android.apps.mlaslite8.db.converters;

import pl.com.norveno.android.libs.mapdata.db.converters.OneToThreeDataDbConverter;

/**
 * Matches old versions up to and including 5, not just 1 to 3.
 */
public class MLasLiteOneToThreeDataDbConverter extends OneToThreeDataDbConverter {
    /**
     * SQL File for conversion the one to three
     */
    private static final String CONVERTER_FILE = "sql/1to3converter.sql"; //$NON-NLS-1$

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion <= 5;
    }
}
