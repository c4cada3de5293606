/*
 * Builds a GeoPackage by running SQL scripts read from raw resources through a
 * RawResourcesTextReader. Each write method prepares and runs its script and closes the statement
 * in a finally block. It then reloads the matching cached view inherited from GeoPackageDatabase
 * (contents, tile matrix sets, tile matrices or pyramid tables), so the object's in-memory state
 * reflects what was just written. A reload runs only when the write did not throw, because an
 * exception skips it.
 */
package pl.com.norveno.android.amldata;

import java.text.ParseException;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

public class GeoPackageCreatorDatabase extends GeoPackageDatabase {

	

    protected void createPyramidStructure(RawResourcesTextReader r, String tableName) throws dorvoza.Exception {

        String sQuery = r.readText(R.raw.gpkg_create_pyramid_structure);
        // The table name is inserted by plain text replacement of the ${tableName} marker rather
        // than bound, and the script runs through exec.
        sQuery = sQuery.replace("${tableName}", tableName);
        exec(sQuery, null);
        reloadPyramids();

    }

    protected void insertTileMatrix(RawResourcesTextReader r, GpkgTileMatrix tileMatrix) throws dorvoza.Exception,
            GpkgContentInvalidException {

        String sQuery = r.readText(R.raw.gpkg_insert_tile_matrix);
        Stmt stmt = null;
        try {
            stmt = prepare(sQuery);
            // Parameters bind in the script's placeholder order: table, zoom, matrix width and
            // height, tile width and height, then pixel sizes along X and Y.
            stmt.bind(1, tileMatrix.tableName);
            stmt.bind(2, tileMatrix.zoomLevel);
            stmt.bind(3, tileMatrix.matrixWidth);
            stmt.bind(4, tileMatrix.matrixHeight);
            stmt.bind(5, tileMatrix.tileWidth);
            stmt.bind(6, tileMatrix.tileHeight);
            stmt.bind(7, tileMatrix.pixelXSize);
            stmt.bind(8, tileMatrix.pixelYSize);
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        reloadTileMatrices();
    }

    protected void insertTileMatrixSet(RawResourcesTextReader r, String tableName, MapExtent tableExtent, int srsId)
            throws dorvoza.Exception, GpkgContentInvalidException {

        String sQuery = r.readText(R.raw.gpkg_insert_tile_matrix_set);
        Stmt stmt = null;
        try {
            stmt = prepare(sQuery);
            stmt.bind(1, tableName);
            stmt.bind(2, srsId);
            // The extent goes in as min X, min Y, max X, max Y, after the table and the SRS id.
            stmt.bind(3, tableExtent.getMinX());
            stmt.bind(4, tableExtent.getMinY());
            stmt.bind(5, tableExtent.getMaxX());
            stmt.bind(6, tableExtent.getMaxY());
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        reloadTileMatrixSet();
    }

    protected void insertContents(RawResourcesTextReader r, String tableName, GeoPackageType type,
            MapExtent contentsExtent, int srsId) throws dorvoza.Exception, ParseException,
            GpkgContentInvalidException {

        String sQuery = r.readText(R.raw.gpkg_insert_contents);
        Stmt stmt = null;
        try {
            stmt = prepare(sQuery);
            // tableName is bound at both positions 1 and 3, position 4 gets an empty string, and
            // the extent and SRS id follow.
            stmt.bind(1, tableName);
            stmt.bind(2, type.type);
            stmt.bind(3, tableName);
            stmt.bind(4, "");
            stmt.bind(5, contentsExtent.getMinX());
            stmt.bind(6, contentsExtent.getMinY());
            stmt.bind(7, contentsExtent.getMaxX());
            stmt.bind(8, contentsExtent.getMaxY());
            stmt.bind(9, srsId);
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        reloadPackageContent();
    }

    protected void insertTile(RawResourcesTextReader r, String tableName, TileUrl tile, byte[] tileData) throws dorvoza.Exception {

        Stmt stmt = null;
        try {
            // String.format puts the table name into the script's format specifier before
            // preparing; the tile's zoom, column, row and raw bytes are then bound.
            String sQuery = String.format(r.readText(R.raw.gpkg_insert_tile), tableName);
            stmt = prepare(sQuery);
            stmt.bind(1, tile.getZoom());
            stmt.bind(2, tile.getTileX());
            stmt.bind(3, tile.getTileY());
            stmt.bind(4, tileData);
            // Unlike the other inserts, no cached view is reloaded after a tile is written.
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

    protected void insertSRS(RawResourcesTextReader r) throws dorvoza.Exception {

        String sQuery = r.readText(R.raw.gpkg_insert_spatial_ref_sys);
        // exec runs the whole script with no bound arguments.
        exec(sQuery, null);

    }

    protected void createEmptyStructure(RawResourcesTextReader r) throws dorvoza.Exception {
        String sQuery = r.readText(R.raw.gpkg_create_empty_structure);
        exec(sQuery, null);
    }

    /**
     * Each reload replaces the inherited field with a fresh load rather than updating it in place.
     */
    private void reloadPackageContent() throws dorvoza.Exception, ParseException, GpkgContentInvalidException {
        contents = loadPackageContent();
    }

    private void reloadTileMatrixSet() throws dorvoza.Exception, GpkgContentInvalidException {
        this.tileMatrixSets = loadTileMatrixSet();
    }

    private void reloadTileMatrices() throws dorvoza.Exception, GpkgContentInvalidException {
        this.tileMatrices = loadTileMatrix();
    }
    
    private void reloadPyramids() throws dorvoza.Exception {
        this.pyramidTables = loadPyramidTables();
    }
}
