/*
 * Imports one shapefile vector layer into a spatial database and records it in the ORMLite meta
 * database, reporting bad encodings, bad shapes and missing styles through a listener.
 * importVector is the only entry point. It reads the sibling .def file with
 * TCloudOSMLayerDefReader, then either appends rows to an existing table through a temporary
 * table, or imports a fresh table and creates or updates the LayerVector, map layer and style
 * entries. Styles come from SLD files named in the map layer definition. They are stored once per
 * layer name as DefaultStyle rows and copied into a Style for the current map.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.Stmt;
import dorvoza.TableResult;
import dorvoza.VectorDatabase;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMStyleDef;

public class SingleOSMLayerImporter {
    private static final String TAG = SingleOSMLayerImporter.class.getSimpleName();

    /**
     * Receives the errors that importVector catches; after any of these callbacks importVector
     * returns false.
     */
    public interface OSMLayerImportListener {
        void onInvalidShapeError();
        void onEncodingError();
        void onStyleNotFound();
    }

    private static final  String LAYER_DEF_EXTENSION = ".def";

    /**
     * Returns true when the layer was imported or appended, and also when its shapefile or .def
     * file is missing so the layer is skipped. Returns false when the shapefile import itself
     * reports failure, or after a listener callback. SQL errors from the meta database are
     * rethrown wrapped in IOException, so a caller sees them as I/O failures.
     */
    public boolean importVector(VectorDatabase database,
                                File osmLayerFile, File styleBaseDir,
                                TCloudOSMMapLayerDef mapLayerDef, MetaDatabaseHelper metaDatabaseHelper,
                                OSMLayerImportListener importListener,
                                boolean overwriteIfExists)
            throws IOException, dorvoza.Exception {

        // The definition shares the layer file's base name with a .def extension, in the same
        // directory: roads.shp becomes roads.def.
        String layerDefFileName = FilenameUtils.removeExtension(osmLayerFile.getName())
                + LAYER_DEF_EXTENSION;
        File layerDefFile = new File(osmLayerFile.getParentFile(), layerDefFileName);

        try {
            //File and def check
            boolean missingEssentialFile =
                    !layerDefFile.exists() || !osmLayerFile.exists();

            // Stays null unless the table already existed, both files are present and a matching
            // entry is found; a non-null entry is then refreshed instead of a new one being
            // created.
            LayerVector layerVector = null;

            //Remove old data files & entries
            if (database.table_exists(mapLayerDef.getName())) {
                // With overwrite set, the old table is dropped here, so the second table_exists
                // check below fails and the layer takes the full import path; without it the table
                // stays and new rows are appended to it.
                if(overwriteIfExists) { database.drop_geometry_table(mapLayerDef.getName(), "Geometry"); }
                // If the table existed but a file is missing, the layer's metabase entries and
                // default styles are cleared, and the method then returns true without importing
                // anything.
                if(!missingEssentialFile) layerVector = findMatchingEntry(metaDatabaseHelper, mapLayerDef.getName());
                else clearMetabaseLayerEntries(metaDatabaseHelper, mapLayerDef.getName(), mapLayerDef.getTitle());
            }

            //Don't import layers with missing files
            if (missingEssentialFile) return true;

            //Main import
            TCloudOSMLayerDef tLayerDef = new TCloudOSMLayerDefReader().readFile(layerDefFile);

            // Append path, reached only when the table existed and was not dropped above; it
            // leaves the metabase untouched.
            if(database.table_exists(mapLayerDef.getName())) {
                //make temp table
                String tmpTableName = "tmp_"+tLayerDef.getName();
                String fieldNames = "";


                Stmt stmt = database.prepare("PRAGMA table_info("+quoteIdentifier(tLayerDef.getName())+");");

                while (stmt.step())
                {
                    // PK_UID is left out so the copied rows do not carry the temporary table's key
                    // values into the target table.
                    if(!stmt.column_string(1).equals("PK_UID")) {
                        if(fieldNames.isEmpty()) fieldNames = quoteIdentifier(stmt.column_string(1));
                        else fieldNames+= ","+quoteIdentifier(stmt.column_string(1));
                    }
                }

                // The temporary table is loaded without the spatial index, since it is dropped
                // right after the copy; it must contain each column named in fieldNames for the
                // SELECT to find them.
                database.importShapefile(osmLayerFile,
                        tmpTableName,
                        tLayerDef.getSrs(),
                        tLayerDef.getEncoding(),
                        false,
                        false);
                // Example: columns PK_UID, name and Geometry in table roads give INSERT INTO
                // "roads" ("name","Geometry") SELECT "name","Geometry" FROM "tmp_roads";
                String insertSql = "INSERT INTO " + quoteIdentifier(tLayerDef.getName()) + " ("+ fieldNames+") SELECT " +fieldNames+" FROM "+ quoteIdentifier(tmpTableName)+";";
                Log.e(TAG, insertSql);
                database.exec(insertSql,null);
                // Existing LayerVector, map layer and style entries are kept as they are on this
                // path.
                database.drop_geometry_table(tmpTableName, "Geometry");
                return true;
            }

            // Full import path: the new table takes the name read from the .def file.
            if(database.importShapefile(osmLayerFile,
                    tLayerDef.getName(),
                    tLayerDef.getSrs(),
                    tLayerDef.getEncoding(),
                    false,
                    // with its spatial index: the map's tiles find a layer's features through it
                    true)
                    ) {
                // createMetabaseEntry builds a new entry from the definition; an entry found
                // earlier is refreshed in place instead.
                if (layerVector == null) {
                    layerVector = tLayerDef.createMetabaseEntry(metaDatabaseHelper);
                } else {
                    tLayerDef.updateExistingMetabaseEntry(metaDatabaseHelper, layerVector);
                }

                // On false the table stays imported, but updateMetabaseEntry is skipped and the
                // listener is told the style was not found.
                boolean mapAndStyleCreated = createMapAndStyleEntries(
                        metaDatabaseHelper, styleBaseDir,
                        tLayerDef, mapLayerDef, layerVector
                );

                if(!mapAndStyleCreated) {
                    importListener.onStyleNotFound();
                    return false;
                }

                updateMetabaseEntry(database, metaDatabaseHelper, tLayerDef, layerVector);
                return true;
            }

        }
        catch (EncodingException e) { importListener.onEncodingError(); }
        catch (InvalidShapeException e) { importListener.onInvalidShapeError(); }
        catch (SQLException e) { throw new IOException(e); }

        // Reached after an encoding or shape callback, or when importShapefile returns false.
        return false;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b",
     * letting names with spaces or quotes appear in the SQL text.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String getFieldNames(TableResult osmLayerTableResult) {
        String fieldNames = "";
        for (String field: osmLayerTableResult.column){
            if(fieldNames.isEmpty()) fieldNames = field;
            else fieldNames+= ","+field;
        }
        return fieldNames;
    }

    private void createMapLayerIfNeeded(MetaDatabaseHelper metaDatabaseHelper, LayerVector layerVector)
        throws SQLException {
    }

    /**
     * Stores geometry statistics and attribution on the LayerVector, renames the Layer and its
     * MapLayer rows when the title changed, then checks that each attribute column exists in the
     * imported table. The check runs after the updates, so a missing column throws SQLException
     * with those updates already saved; importVector turns it into an IOException.
     */
    private void updateMetabaseEntry(VectorDatabase osmDatabase,
                                     MetaDatabaseHelper metaDatabaseHelper,
                                     TCloudOSMLayerDef tLayerDef,
                                     LayerVector layerVector)
            throws SQLException, dorvoza.Exception {

        //Update default layer vector
        layerVector.setAvgGeometryPoints(osmDatabase.getAvgGeomPointNum(tLayerDef.getName()));
        layerVector.setAvgGeometrySize(osmDatabase.getAvgGeomSize(tLayerDef.getName()));
        layerVector.setAttribution(tLayerDef.getAttribution());

        metaDatabaseHelper.getDaoFor(LayerVector.class).update(layerVector);

        Layer layer = QueryHelper.getLayerForLayerData(metaDatabaseHelper, layerVector);
        // Only a changed title triggers the renames; MapLayer rows are updated in bulk by
        // layer_id, in every map that uses this layer.
        if(!layer.getName().equals(tLayerDef.getTitle())){
            layer.setName(tLayerDef.getTitle());
            metaDatabaseHelper.getDaoFor(Layer.class).update(layer);


            UpdateBuilder update = metaDatabaseHelper.getDaoFor(MapLayer.class).updateBuilder();
            update.where().eq("layer_id", layer.getId());
            update.updateColumnValue("name", tLayerDef.getTitle());
            update.update();
        }



        //Check if all attributes specified in def are present in table
        for (LayerVectorAttribute attribute: layerVector.getAttributes()) {
            if(! osmDatabase.column_exists_in_table(tLayerDef.getName(), attribute.getColumnName()))
                throw new SQLException("Column in layer def not present in shapefile: " + attribute.getColumnName());

        }
    }

    /**
     * Returns the first LayerVector whose data_table_name equals the given table name, or null
     * when there is none, as queryForFirst gives null on an empty result.
     */
    private LayerVector findMatchingEntry(MetaDatabaseHelper metaDatabaseHelper, String layerName)
            throws SQLException {

        return (LayerVector) metaDatabaseHelper.getDaoFor(LayerVector.class).queryBuilder()
                .where().eq("data_table_name", layerName)
                .queryForFirst();

    }

    /**
     * Returns true when the current map already has a MapLayer for this Layer, or after creating
     * one with a new Style; returns false only when no default style could be obtained.
     */
    private boolean createMapAndStyleEntries(MetaDatabaseHelper metaDatabaseHelper,
                                 File styleBaseDir,
                                 TCloudOSMLayerDef tLayerDef,
                                 TCloudOSMMapLayerDef tMapLayerDef,
                                 LayerVector layerVector)
            throws SQLException {

        // The title names both the new map layer and the DefaultStyle rows looked up and stored
        // for this layer.
        String layerName = tLayerDef.getTitle();

        //Check if map layer was already created
        Dao<MapLayer, ?> mapLayerDao = metaDatabaseHelper.getDaoFor(MapLayer.class);
        Map currentMap = QueryHelper.getCurrentMap(metaDatabaseHelper);
        Layer layer = QueryHelper.getLayerForLayerData(metaDatabaseHelper, layerVector);

        // Matches on both map id and layer id, so a MapLayer of this layer in another map does not
        // count.
        MapLayer prevMapLayer = mapLayerDao.queryBuilder().where()
                .eq("map_id", currentMap.getId())
                .and()
                .eq("layer_id", layer.getId())
                .queryForFirst();

        //If so, return and don't create it again
        if(prevMapLayer != null) return true;

        //Create styles entries (convert them to app styles)
        DefaultStyle defaultStyle = createAndGetLayerStyle(metaDatabaseHelper, styleBaseDir, tMapLayerDef, layerName);
        if(defaultStyle == null) return false;

        // The map layer gets its own Style row copied from the DefaultStyle's name and SLD XML;
        // the DefaultStyle row itself is not changed.
        Style style = new Style();
        style.setName(defaultStyle.getName());
        style.setSldXml(defaultStyle.getSldXml());


        //Save and create style before map layer setting style object
        metaDatabaseHelper.getDaoFor(Style.class).create(style);

        //Create map layer object
        MapLayer mapLayer = new MapLayer();
        mapLayer.setMap(currentMap);
        mapLayer.setOrderKey(QueryHelper.getNextOrderKey(metaDatabaseHelper,
                currentMap.getId(),
                Layer.LayerType.VECTOR.toString()));

        mapLayer.setName(layerName);
        mapLayer.setStyle(style);
        mapLayer.setLayer(layer);

        mapLayerDao.create(mapLayer);

        return true;
    }

    /**
     * Calls loadOSMStyle for each style in the list and returns the first non-null result; an
     * empty list gives null. Because loadOSMStyle returns any stored DefaultStyle with the same
     * layer name, once one style is stored the later calls return that same row without reading
     * their own files.
     */
    private DefaultStyle createAndGetLayerStyle(MetaDatabaseHelper metaDatabaseHelper,
                                           File styleBaseDir,
                                           TCloudOSMMapLayerDef tMapLayerDef,
                                           String layerName)
            throws SQLException {
        DefaultStyle defaultStyle = null;
        for (TCloudOSMStyleDef tStyle: tMapLayerDef.getStyleList()){
            DefaultStyle newlyImportedStyle
                    = loadOSMStyle(styleBaseDir, tStyle,layerName, metaDatabaseHelper);
            if(defaultStyle == null) defaultStyle = newlyImportedStyle;
        }

        return defaultStyle;
    }

    /**
     * Removes the table's LayerVector, the entries QueryHelper.clearEntriesRelatedTo clears for
     * it, and every DefaultStyle with the layer title. Any SQLException is only logged, so
     * importVector carries on and still returns true for the skipped layer.
     */
    private void clearMetabaseLayerEntries(MetaDatabaseHelper metaDatabaseHelper,
                                           String tableName, String layerName) {
        try {
            LayerVector layerVector = findMatchingEntry(metaDatabaseHelper, tableName);
            QueryHelper.clearEntriesRelatedTo(metaDatabaseHelper, layerVector);
            metaDatabaseHelper.getDaoFor(LayerVector.class).delete(layerVector);

            DeleteBuilder deleteBuilder = metaDatabaseHelper.getDaoFor(DefaultStyle.class).deleteBuilder();
            deleteBuilder.where().eq("layer_name", layerName);
            deleteBuilder.delete();

        } catch (SQLException e) {
            Log.w(TAG,"Unable to clear meta database entries related to " + tableName + ": " + e.getMessage());
        }
    }

    /**
     * Returns the first stored DefaultStyle for the layer name if one exists. Otherwise it reads
     * the SLD file, stores its text as a new DefaultStyle named after the style title and returns
     * it. A missing file, a read error or a failed insert is logged and gives null, which
     * createMapAndStyleEntries reports as a missing style.
     */
    private DefaultStyle loadOSMStyle(File sldDir, TCloudOSMStyleDef tStyle,
                                  String layerName, MetaDatabaseHelper metaDatabaseHelper)
            throws SQLException {

        List<DefaultStyle> findings = metaDatabaseHelper.getDaoFor(DefaultStyle.class).queryForEq(
                "layer_name", layerName);

        if(findings != null && !findings.isEmpty()) {
            return findings.get(0);
        }

        String styleName = tStyle.getName();

        // The SLD path is resolved against the style base directory passed to importVector.
        File styleFile = new File(sldDir, tStyle.getFile());
        StringBuilder styleContent = new StringBuilder();

        try {
            FileInputStream fis = new FileInputStream(styleFile);
            BufferedReader reader = null;
            try {
                // No charset is given, so the file is decoded with the platform default charset.
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while((line = reader.readLine()) != null) {
                    // readLine drops line breaks and none are added back, so the lines <a> and <b>
                    // are stored as <a><b>.
                    styleContent.append(line);
                }

                DefaultStyle style = new DefaultStyle();
                style.setName(styleName);
                style.setDescription(styleName);
                style.setLayerName(layerName);
                style.setSldXml(styleContent.toString());

                Dao<DefaultStyle, ?> dao = metaDatabaseHelper.getDaoFor(DefaultStyle.class);
                dao.create(style);
                return style;
            } finally {
                fis.close();
                if(reader != null) reader.close();
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of the general IOException, of which it is a subclass; Java rejects the
            // reverse order as unreachable.
            Log.e(TAG, "No such style file: " + styleFile.getName());
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Error reading OSM style: " + e.getMessage());
            return null;
        } catch (SQLException e) {
            Log.e(TAG, "Error creating OSM style: " + e.getMessage());
            return null;
        }
    }
}
