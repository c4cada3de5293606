package pl.com.norveno.android.libs.mlas.dialogs.utils;

/**
 * Enum of file types that user can import.
 */
public enum FileType {
    /**
     * The constant names match file extensions written in upper case.
     */
    ZIP,
    SHP,
    RAR,
    TMAP,
    DXF,
    TIF,
    GPKG,
}
