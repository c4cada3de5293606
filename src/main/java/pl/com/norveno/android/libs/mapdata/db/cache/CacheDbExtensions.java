/*
 * Pairs each cache kind with the file suffix appended to the cache base path, for example base
 * plus ".tms", and with a string resource id for its display name.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.R;

/**
 * Contains extensions used by cache db files.
 */
public enum CacheDbExtensions {
    VECTOR(".vector", R.string.cache_db_extension_vector_name),
    ARS(".ars", R.string.cache_db_extension_ars_name),
    OSM(".osm", R.string.cache_db_extension_osm_name),
    TMS(".tms", R.string.cache_db_extension_tms_name),
    WMS(".wms", R.string.cache_db_extension_wms_name),
    WMTS(".wmts", R.string.cache_db_extension_wmts_name);

    public final String dbExtension;
    public final int nameResId;

    private CacheDbExtensions(String dbExtension, int nameResId) {
        this.dbExtension = dbExtension;
        this.nameResId = nameResId;
    }
}
