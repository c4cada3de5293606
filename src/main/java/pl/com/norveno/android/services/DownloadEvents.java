/*
 * Shared string keys for local broadcasts between the offline-map download workers and their
 * listeners: action names identify the event, and extra names key the values put on the intent.
 */
package pl.com.norveno.android.services;

public class DownloadEvents {

    public static final String PROGRESS_ACTION_SCALE = "map:offlineMapProgressScale";
    public static final String PROGRESS_ACTION_TILE = "map:offlineMapProgressTile";
    public static final String PROGRESS_ACTION_TILE_COUNTING = "map:offlineMapProgressCounting";
    public static final String PROGRESS_ACTION_TILE_GPKG = "map:offlineMapProgressTileGpkg";
    public static final String OFFLINE_MAP_CREATED_ACTION = "map:offlineMapCreated";

    /**
     * The tile workers put both counts as long extras under these two keys, so receivers must read
     * them as long.
     */
    public static final String PROGRESS_CURRENT_TILE_PARAM = "currentTile";
    public static final String PROGRESS_TOTAL_TILES_PARAM = "totalTiles";
    public static final String MAP_EXTENT_PARAM = "mapExtent";
    public static final String GEOMETRY_SRID_PARAM = "geometrySrid";
    public static final String EXTENT_GEOMETRY_WKT_PARAM = "geometryWkt";
}
