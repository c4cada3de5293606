/*
 * Reads a GeoPackage file through the SQLite wrapper it extends, caches its raster metadata and
 * serves tile images. openDb opens the file read-only and runs loadAllContent. That method fills
 * in-memory maps of raster contents, tile matrix sets, tile matrices per table and spatial
 * reference systems keyed by id, plus a list of the raster tables that exist. The public getters
 * read only these caches, so they work only after openDb has returned without throwing. getTile
 * queries the open database on each call, and closeDb closes the connection without touching the
 * caches.
 */
package pl.com.norveno.android.amldata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgSpatialRefSys;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.commons.list.UpdatableMapOfLists;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Class responsible for connection to {@link Database}, which is responsible
 * for opening database from disc and getting all needed tile data.
 */
public class GeoPackageDatabase extends Database {

    /**
     * Log tag, taken from the simple class name.
     */
    private final String TAG = GeoPackageDatabase.class.getSimpleName();

    /**
     * Set to true only after every load step in loadAllContent has succeeded; a failure part-way
     * leaves it false while the maps loaded before the failure stay assigned.
     */
    private boolean allContentLoaded = false;

    /**
     * Raster rows of gpkg_contents keyed by table name; null until loadAllContent runs.
     */
    Map<String, GpkgContents> contents;
    /**
     * Tile matrices of each raster table, grouped under the table name.
     */
    Map<String, List<GpkgTileMatrix>> tileMatrices;
    Map<String, GpkgTileMatrixSet> tileMatrixSets;
    /**
     * Names of raster content tables that are present in sqlite_master.
     */
    List<String> pyramidTables;
    /**
     * Spatial reference systems keyed by srs_id.
     */
    private Map<Integer, GpkgSpatialRefSys> spatialRefSys;

    /**
     * Any open or load failure is logged and rethrown as an IllegalStateException that keeps the
     * original exception as its cause, so callers only have to handle one unchecked type.
     */
    public void openDb(String dbPath) {
        try {
            open(dbPath, dorvoza.Constants.SQLITE_OPEN_READONLY);
            loadAllContent();
        } catch (dorvoza.Exception | GpkgContentInvalidException | ParseException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
        }
    }

    /**
     * Contents must be loaded first, because loadPyramidTables builds its query from
     * getAllContents, which reads the contents map.
     */
    protected void loadAllContent() throws dorvoza.Exception, GpkgContentInvalidException, ParseException {
        contents = loadPackageContent();
        tileMatrices = loadTileMatrix();
        tileMatrixSets = loadTileMatrixSet();
        spatialRefSys = loadSpatialRefSys();
        pyramidTables = loadPyramidTables();
        allContentLoaded = true;
    }

    protected boolean isAllContentLoaded() {
        return allContentLoaded;
    }

    /**
     * Uses the bounds from gpkg_contents when the table has a raster contents row, and otherwise
     * falls back to the bounds of its tile matrix set.
     */
    public MapExtent getLayerExtent(String layerName) {
        MapExtent result;
        GpkgContents gpkgContents = getContents(layerName);
        if (gpkgContents == null) {
            GpkgTileMatrixSet gpkgTileMatrixSet = getTileMatrixSets(layerName);
            result = new MapExtent(gpkgTileMatrixSet.minX, gpkgTileMatrixSet.minY,
                    gpkgTileMatrixSet.maxX, gpkgTileMatrixSet.maxY);
        } else {
            result = new MapExtent(gpkgContents.minX, gpkgContents.minY,
                    gpkgContents.maxX, gpkgContents.maxY);
        }

        return result;
    }

    public GpkgSpatialRefSys getSpatialRefSys(int srsId) {
        // Returns null for an id that is not in gpkg_spatial_ref_sys.
        return spatialRefSys.get(srsId);
    }

    public GpkgContents getContents(String tableName) {
        return this.contents.get(tableName);
    }

    public List<GpkgContents> getAllContents() {
        // Returns a copy, so changes to the list do not reach the cache; its order follows the
        // hash map and is not defined.
        return new ArrayList<>(this.contents.values());
    }

    public List<GpkgTileMatrix> getTileMatrices(String tableName) {
        // Null for a table that has no raster tile matrices.
        return this.tileMatrices.get(tableName);
    }

    public GpkgTileMatrixSet getTileMatrixSets(String tableName) {
        return this.tileMatrixSets.get(tableName);
    }

    public List<GpkgTileMatrixSet> getAllTileMatrixSets() {
        return new ArrayList<>(this.tileMatrixSets.values());
    }

    protected List<String> getPyramidTables() {
        return this.pyramidTables;
    }

    /**
     * A failure on close is logged and rethrown as IllegalStateException with the original cause.
     */
    public void closeDb() {
        try {
            close();
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw new IllegalStateException("DorvoZa error on close: " + e.getMessage(), e);
        }

    }

    /**
     * Builds the map from every row of gpkg_spatial_ref_sys with srs_id as the key; if two rows
     * share an id, the row read later replaces the earlier one.
     */
    private Map<Integer, GpkgSpatialRefSys> loadSpatialRefSys() throws dorvoza.Exception, GpkgContentInvalidException {
        Map<Integer, GpkgSpatialRefSys> result = new HashMap<>();

        Stmt stmt = prepare("SELECT srs_name, srs_id, organization, organization_coordsys_id, "
                + "definition, description FROM gpkg_spatial_ref_sys;");

        try {
            while (stmt.step()) {
                result.put(stmt.column_int(1),
                        new GpkgSpatialRefSys(stmt.column_string(0),
                                stmt.column_int(1),
                                stmt.column_string(2),
                                stmt.column_int(3),
                                stmt.column_string(4),
                                stmt.column_string(5)));
            }
        } finally {
            // Closing in finally releases the statement even when reading a row throws.
            stmt.close();
        }

        return result;
    }

    /**
     * Method responsible for getting all contents included in package, and put
     * them in cache map, for quicker access.
     *
     * @return map with {@link GpkgContents} objects, with layer name as key
     * @throws dorvoza.Exception
     * @throws ParseException
     * @throws GpkgContentInvalidException
     */
    Map<String, GpkgContents> loadPackageContent() throws dorvoza.Exception, ParseException, GpkgContentInvalidException {
        Map<String, GpkgContents> result = new HashMap<>();

        Stmt stmt = prepare("SELECT table_name, data_type, description, identifier, "
                + "last_change, max_x, max_y, min_x, min_y, srs_id FROM "
                + "gpkg_contents WHERE data_type = ?;");
        // Only rows whose data_type equals the raster type are read, so other kinds of content
        // tables never enter the cache.
        stmt.bind(1, GeoPackageType.RASTER.type);
        try {
            // The trailing Z in the pattern is a quoted literal, so the text is parsed in the
            // formatter's default time zone; a last_change value that does not match the pattern
            // throws ParseException, which aborts the whole load in openDb.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            while (stmt.step()) {

                Date timestamp = dateFormat.parse(stmt
                        .column_string(4));
                GpkgContents content = new GpkgContents(stmt
                        .column_string(0), stmt.column_string(1), stmt
                        .column_string(2), stmt.column_string(3),
                        timestamp, stmt.column_double(5), stmt
                        .column_double(6), stmt.column_double(7),
                        stmt.column_double(8), stmt.column_int(9));
                // Keyed by table_name; a repeated name replaces the earlier entry.
                result.put(stmt.column_string(0), content);
            }
        } finally {
            stmt.close();
        }

        return result;
    }

    Map<String, GpkgTileMatrixSet> loadTileMatrixSet() throws dorvoza.Exception, GpkgContentInvalidException {
        Map<String, GpkgTileMatrixSet> result = new HashMap<>();

        // The join with gpkg_contents limits the result to tile matrix sets of raster tables,
        // matching what loadPackageContent caches.
        Stmt stmt = prepare("SELECT gtms.table_name, gtms.max_x, gtms.max_y, "
                + "gtms.min_x, gtms.min_y, gtms.srs_id FROM gpkg_tile_matrix_set gtms "
                + "JOIN gpkg_contents as gc ON gc.table_name = gtms.table_name "
                + "WHERE data_type = ?;");
        stmt.bind(1, GeoPackageType.RASTER.type);

        try {
            while (stmt.step()) {
                GpkgTileMatrixSet matrixSet = new GpkgTileMatrixSet(stmt
                        .column_string(0), stmt.column_double(1), stmt
                        .column_double(2), stmt.column_double(3),
                        stmt.column_double(4), stmt.column_int(5));
                result.put(stmt.column_string(0), matrixSet);
            }
        } finally {
            stmt.close();
        }

        return result;
    }

    Map<String, List<GpkgTileMatrix>> loadTileMatrix() throws dorvoza.Exception, GpkgContentInvalidException {
        UpdatableMapOfLists<String, GpkgTileMatrix> result = new UpdatableMapOfLists<>();

        Stmt stmt = prepare("SELECT gtm.table_name, gtm.zoom_level, "
                + "gtm.matrix_height, gtm.matrix_width, gtm.pixel_x_size, "
                + "gtm.pixel_y_size, gtm.tile_height, gtm.tile_width "
                + "FROM gpkg_tile_matrix gtm JOIN gpkg_contents as gc "
                + "ON gc.table_name = gtm.table_name WHERE data_type = ?;");
        stmt.bind(1, GeoPackageType.RASTER.type);
        try {
            while (stmt.step()) {
                GpkgTileMatrix tileMatrix = new GpkgTileMatrix(stmt
                        .column_string(0), stmt.column_int(1), stmt
                        .column_int(2), stmt.column_int(3),
                        stmt.column_double(4), stmt.column_double(5),
                        stmt.column_int(6), stmt.column_int(7));
                // addItem groups each matrix under its table name, so a table with rows for
                // several zoom levels ends up with several entries in its list.
                result.addItem(stmt.column_string(0), tileMatrix);
            }
        } finally {
            stmt.close();
        }

        return result.getMap();
    }

    /**
     * Method responsible for getting all pyramid tables associated with
     * contents included in package.
     *
     * @return list of {@link String} objects, representing generated pyramid
     * tables included in package
     * @throws dorvoza.Exception
     */
    List<String> loadPyramidTables() throws dorvoza.Exception {
        List<String> result = new ArrayList<>();
        StringBuilder questionMarks = new StringBuilder();

        List<GpkgContents> allContents = getAllContents();
        // With no contents the method returns early; this skips a pointless query and also keeps
        // deleteCharAt below from running on an empty builder, which would throw.
        if (allContents == null || allContents.isEmpty()) {
            return result;
        }

        //Preparing required number of bindings
        for (GpkgContents c : allContents) {
            questionMarks.append("?,");
        }
        // Drops the trailing comma; for three contents rows the clause becomes "?,?,?".
        questionMarks.deleteCharAt(questionMarks.length() - 1);

        Stmt preparedStmt = null;
        try {
            // sqlite_master lists the schema's tables, so only content names that really exist as
            // tables are returned.
            preparedStmt = prepare(String.format("SELECT name FROM sqlite_master WHERE type='table' AND name IN (%s)", questionMarks.toString()));
            //binding pyramids for contents
            for (int icont = 1; icont <= allContents.size(); ++icont) {
                String tableName = allContents.get(icont - 1).tableName;
                preparedStmt.bind(icont, tableName);
            }
            while (preparedStmt.step()) {
                result.add(preparedStmt.column_string(0));
            }
        } finally {
            if (preparedStmt != null) {
                preparedStmt.close();
            }
        }

        return result;
    }

    /**
     * Looks up one tile by column, row and zoom in the given tile table and decodes its bytes into
     * a Bitmap; returns null when no row matches.
     */
    public Bitmap getTile(String tableName, TileUrl tileUrl) throws dorvoza.Exception {
        // table name cannot be bound, so single quotes are escaped
        String stmt = "SELECT tile_data FROM '" + String.valueOf(tableName).replace("'", "''")
                + "' WHERE tile_column = ? AND tile_row = ? AND zoom_level = ?";
        Stmt preparedStmt = prepare(stmt);
        // tileX binds tile_column, tileY binds tile_row and the zoom binds zoom_level, following
        // the placeholder order of the query.
        preparedStmt.bind(1, tileUrl.getTileX());
        preparedStmt.bind(2, tileUrl.getTileY());
        preparedStmt.bind(3, tileUrl.getZoom());

        try {
            Bitmap result = null;
            // Only the first matching row is read.
            if (preparedStmt.step()) {
                byte[] tileImage = preparedStmt.column_bytes(0);
                // decodeByteArray returns null when the bytes are not a decodable image, so a null
                // result can also mean a stored but unreadable tile.
                result = BitmapFactory.decodeByteArray(tileImage, 0,
                        tileImage.length);
            }

            return result;
        } finally {
            preparedStmt.close();
        }

    }

}
