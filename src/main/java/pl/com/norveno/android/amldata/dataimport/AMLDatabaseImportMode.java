/*
 * Lists four import modes as plain constants with no fields or behaviour of their own.
 */
package pl.com.norveno.android.amldata.dataimport;

public enum AMLDatabaseImportMode {
    EMPTY_MODE,
    UPDATE_MODE,
    UPDATE_WOOD_MODE,
    UPDATE_WOOD_MODE_FORCED
}
