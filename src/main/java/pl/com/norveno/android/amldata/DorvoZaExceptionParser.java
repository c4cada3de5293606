package pl.com.norveno.android.amldata;

import java.util.StringTokenizer;

/**
 * Maps dorvoza error messages to DorvoZaError values by matching known message text.
 */
public final class DorvoZaExceptionParser {

    private static final String PART_SEPARATOR = ";";
    private static final String PRIMARY_KEY_MUST_BE_UNIQUE_MESSAGE = "PRIMARY KEY must be unique";
    /**
     * "database" and " is locked" are matched as separate parts, so text between them does not
     * stop the match.
     */
    private static final String DATABASE_IS_LOCKED_PARTS = "database" + PART_SEPARATOR + " is locked";
    private static final String NO_SUCH_TABLE_PREFIX = "no such table:";
    private static final String DATABASE_DISK_IMAGE_IS_MALFORMED_MESSAGE = "database disk image is malformed";
    public static DorvoZaError parse(dorvoza.Exception exception) {

        // The message is compared exactly. A message with extra text falls through to the later
        // checks.
        if(PRIMARY_KEY_MUST_BE_UNIQUE_MESSAGE.equals(exception.getMessage())) {
            return DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE;
        }

        // Throws NullPointerException if the exception has no message.
        if(exception.getMessage().startsWith(NO_SUCH_TABLE_PREFIX)) {
            return DorvoZaError.NO_SUCH_TABLE;
        }

        if(constainsAllParts(exception.getMessage(), DATABASE_IS_LOCKED_PARTS)) {
            return DorvoZaError.DATABASE_IS_LOCKED;
        }

        if(DATABASE_DISK_IMAGE_IS_MALFORMED_MESSAGE.equals(exception.getMessage())) {
            return DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED;
        }

        return DorvoZaError.UNSPECIFIED;
    }

    /**
     * It is safe to call this method repeatedly (its does not change message string)
     * @param message text to search in
     * @param parts parts separated by PART_SEPARATOR
     * @return true if message contains every part
     */
    static boolean constainsAllParts(String message, String parts) {
        // Each token between separators must appear in the message, in any order. An empty parts
        // string matches any message.
        StringTokenizer tokenizer = new StringTokenizer(parts, PART_SEPARATOR);
        while(tokenizer.hasMoreTokens()) {
            String part = tokenizer.nextToken();
            if(!message.contains(part)) {
                return false;
            }
        }
        return true;
    }
}
