package pl.com.norveno.android.libs.db;

/**
 * Result of tracklogValidation; DATABASE_PROBLEM is never returned there.
 */
public enum TrackLogValidtionResult {
    /**
     * Successful validation
     */
    SUCCESS,

    /**
     *  One of hashes is invalid.
     */
    INVALID,

    /**
     * The ShapeFile table could not be read with the expected columns.
     */
    INVALID_TABLE_SCHEMA,

    /**
     * General problem with database.
     */
    DATABASE_PROBLEM
}
