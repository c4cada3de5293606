/*
 * Loads a DXF file into the vector database under a table prefix made from the chosen name plus
 * "_dxf_", then registers each table it produced as a layer of the current map in the metabase.
 * importDxf runs the work under two transactions at once: a SQLite savepoint on the vector
 * database connection and an ORMLite transaction on the metabase connection. An exception from
 * doImport makes ORMLite roll back the metabase and the catch in importWithinTransaction roll back
 * the savepoint. For each table, createMetabaseEntries writes the LayerVector, its Layer, its
 * attribute rows, a Style and a MapLayer. Label tables get a label attribute and a stored default
 * text style, and other tables get a style built from their DXF layer names.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Class responsible for adding a DXF file to preexisting metabase structure.
 * */
public class DxfImporter {

    private static final String TAG = DxfImporter.class.getSimpleName();
    /**
     * Put between the chosen name and a geometry suffix, so a chosen name of "site" yields tables
     * such as "site_dxf_point_layer_2d".
     */
    public static final String DXF_TABLE_PREFIX_ADDON = "_dxf_"; // prefix is user-selected, this will be added as suffix
    /**
     * Column in every imported table that holds the DXF layer name. It is registered as a visible
     * attribute, and its distinct values drive the multi-rule style.
     */
    private static final String DXF_LAYER_NAME_ATTRIBUTE = "layer";
    /**
     * Column of the label table that holds the label text.
     */
    private static final String DXF_LABEL_CONTENT_ATTRIBUTE = "label";

    private static final String DXF_POINT_TABLE_SUFFIX ="point_layer_2d";
    private static final String DXF_LINE_TABLE_SUFFIX = "line_layer_2d";
    private static final String DXF_POLYGON_TABLE_SUFFIX = "polyg_layer_2d";
    public static final String DXF_LABEL_TABLE_SUFFIX = "text_layer_2d";
    private static final String DXF_POINT_MULTIPLE_TABLES_SUFFIX = "_point_2d";
    private static final String DXF_LINE_MULTIPLE_TABLES_SUFFIX = "_line_2d";
    private static final String DXF_POLYGON_MULTIPLE_TABLES_SUFFIX = "_polyg_2d";

    /**
     * Matches on the suffix only, so any table ending in "_dxf_text_layer_2d" counts, whatever its
     * prefix.
     */
    public static boolean isLayerDxfTextLayer(LayerVector l){
        String tableName = l.getDataTableName();
        return tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_LABEL_TABLE_SUFFIX);
    }

    /**
     * The label suffix is not tested here, so a label table gives false and the two checks never
     * both hold.
     */
    public static boolean isLayerDxf(LayerVector l){
        String tableName = l.getDataTableName();
        return tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_POINT_TABLE_SUFFIX)
                || tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_LINE_TABLE_SUFFIX)
                || tableName.endsWith(DXF_TABLE_PREFIX_ADDON + DXF_POLYGON_TABLE_SUFFIX);
    }

    /**
     * Checks if any table of the currently imported DXF already exists
     *
     * @param mapsName name of imported DXF
     */
    public boolean tableExists(String mapsName)
    {
        // The same four names doImport would create from this prefix.
        final String tables[] = {
                getPointTableName(mapsName),
                getLineTableName(mapsName),
                getPolygonTableName(mapsName),
                getTextTableName(mapsName)
        };

        VectorDatabase db = new VectorDatabase();
        boolean result = false;

        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 1);
                for (String table: tables){
                    // Stops at the first table found, because one existing table is enough to
                    // report a clash.
                    if (db.table_exists(table)){
                        result =  true;
                        break;
                    }
                }
            } finally {
                // Runs even when table_exists throws, so the connection is closed before the outer
                // catch logs the error.
                db.close();
            }
        } catch (dorvoza.Exception | SQLException e) {
            // Every error is logged and returned as false, so a database that cannot be opened
            // reads as having no clash.
            Log.e(TAG, e.getMessage());
            result = false;
        }
        return result;
    }

    private static String getPointTableName(String tableNamePreAug)
    {
        return tableNamePreAug + DXF_TABLE_PREFIX_ADDON + DXF_POINT_TABLE_SUFFIX;
    }
    private static String getLineTableName(String tableNamePreAug)
    {
        return tableNamePreAug + DXF_TABLE_PREFIX_ADDON + DXF_LINE_TABLE_SUFFIX;
    }
    private static String getPolygonTableName(String tableNamePreAug)
    {
        return tableNamePreAug + DXF_TABLE_PREFIX_ADDON + DXF_POLYGON_TABLE_SUFFIX;
    }
    private static String getTextTableName(String tableNamePreAug)
    {
        return tableNamePreAug + DXF_TABLE_PREFIX_ADDON + DXF_LABEL_TABLE_SUFFIX;
    }

    /**
     * @return Style for a point layer containing only text attributes, or null if no default style is found
     */
    public static Style getDxfTextLayerStyle(Context context, MetaDatabaseHelper helper) throws SQLException {
        // The style name comes from app resources, so the DefaultStyle row must be stored under
        // exactly this string.
        String name = context.getString(R.string.dxf_label_style_name);

        // queryForFirst returns null when no row matches, which leads to the null return below.
        DefaultStyle defaultStyle = (DefaultStyle) helper.getDaoFor(DefaultStyle.class).queryBuilder().where().eq("name", name).queryForFirst();

        if (defaultStyle != null) {
            // Copies the default into a new Style row on each call, so each text layer gets its
            // own Style record instead of sharing the DefaultStyle row.
            Style s = new Style();
            s.setName(defaultStyle.getName());
            s.setSldXml(defaultStyle.getSldXml());
            helper.getDaoFor(Style.class).create(s);
            return s;
        }

        return null;
    }

    /**
     * Opens and closes its own vector database connection. It wraps a dorvoza.Exception in a
     * SQLException so callers handle a single exception type.
     */
    public static Style getRandomLayerStyle(Context context, MetaDatabaseHelper helper, LayerVector layerVector, String layerName) throws SQLException
    {
        VectorDatabase db = new VectorDatabase();
        try {
            db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
            try {
                return getRandomLayerStyle(context, helper, db, layerVector, layerName);
            } finally {
                db.close();
            }
        } catch (dorvoza.Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Uses a connection that is already open. During import this is the connection that holds the
     * savepoint, so the tables just imported can be read.
     */
    private static Style getRandomLayerStyle(Context context, MetaDatabaseHelper helper, VectorDatabase db, LayerVector layerVector, String layerName) throws SQLException
    {
        Style result;
        String table = layerVector.getDataTableName();
        LayerVector.LayerVectorType type = LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType());
        try {
            try {
                String attribute = DXF_LAYER_NAME_ATTRIBUTE;
                // Builds one rule for each distinct value of the "layer" column of the layer's
                // table.
                result = SldHelper.createMultiRuleStyleForLayer(context, layerName, attribute, db.getAllStringAttributeValues(table, attribute), type, helper);
            } catch (dorvoza.Exception e){
                Log.w(TAG, "Unable to retrieve layer name attributes, assigning single style to layer " + layerName);
                result = SldHelper.createSimpleStyleForLayer(type, helper);
            }
        } catch (IOException e){
            Log.e(TAG, "Unable to generate style: " + e.getMessage());
            throw new SQLException(e);
        }
        return result;
    }

    /**
     * Runs the whole import on the calling thread and reports success or failure through
     * onImportFinished.
     */
    public void importDxf(ImporterDelegate delegate, String mapsName, String chosenTableName, File selectedFile, int currentEpsg) {
        if (importWithinTransaction(delegate, mapsName, chosenTableName, selectedFile, currentEpsg)) {
            delegate.onImportFinished(true);
        } else {
            delegate.onImportFinished(false);
        }
    }

    private boolean importWithinTransaction(final ImporterDelegate delegate,
                                            final String mapsName,
                                            final String chosenTableName,
                                            final File selectedFile,
                                            final int currentEpsg) {
        boolean result = false;
        VectorDatabase db = new VectorDatabase();
        final String savepoint = "dxf_import";
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
                db.exec("PRAGMA cache_size = 500", null);
                // Opened before the metabase transaction starts, so the tables that doImport
                // writes to the vector database can be undone together with the metabase rows.
                db.exec("SAVEPOINT " + savepoint, null);
                // Captured by the anonymous Callable below.
                final VectorDatabase finalVectorDb = db;
                // callInTransaction commits the metabase when call returns and rolls it back if
                // call throws.
                result = TransactionManager.callInTransaction(delegate.getHelper().getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws SQLException {
                        return doImport(delegate, finalVectorDb, mapsName, chosenTableName, selectedFile, currentEpsg);
                    }
                });
                // The savepoint is released only after the metabase transaction has committed, so
                // neither database keeps its changes without the other.
                if (result){
                    db.exec("RELEASE SAVEPOINT " + savepoint, null);
                } else {
                    db.exec("ROLLBACK TO SAVEPOINT " + savepoint, null);
                }
            } catch (SQLException e){
                Log.e(TAG, "Error processing transaction while importing DXF: " + e.getMessage());
                e.printStackTrace();
                // This rollback can itself throw dorvoza.Exception, which the outer catch handles.
                db.exec("ROLLBACK TO SAVEPOINT " + savepoint, null);
                result = false;
            } finally {
                // Closes the connection on every path, including when the rollback fails.
                db.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error in vector database while importing DXF: " + e.getMessage());
            result = false;
        }
        return result;
    }

    private void createEntriesFor(String tablePrefix, String mapsName,
                                  String tableSuffix, LayerVector.LayerVectorType type, boolean isTextLayer,
                                  int currentEpsg, ImporterDelegate delegate, VectorDatabase db) throws dorvoza.Exception, SQLException {
        List<String> tables = db.get_tables_matching(tablePrefix + '%' + tableSuffix);

        String textLayerSuffix = "";
        if (isTextLayer){
            textLayerSuffix = " " + delegate.getContext().getString(R.string.dxf_label_layer_suffix);
        }

        for (String specificTable: tables){
            int lastIndex = specificTable.length() - tableSuffix.length();
            String pretypeLayerName = specificTable.substring(0, lastIndex).substring(tablePrefix.length());
            createMetabaseEntries(delegate, db, specificTable, pretypeLayerName + textLayerSuffix, currentEpsg, isTextLayer, type);
        }
    }

    /**
     * A DXF file with no entities of a kind produces no table for it, so that kind is skipped with
     * a warning and gets no layer.
     */
    private void createEntryFor(String tableName, String layerName, LayerVector.LayerVectorType type, boolean isTextType,
                                int currentEpsg, ImporterDelegate delegate, VectorDatabase db) throws dorvoza.Exception, SQLException {
        if (db.table_exists(tableName)) {
            createMetabaseEntries(delegate, db, tableName, layerName, currentEpsg, isTextType, type);
        } else {
            String warn = "DXF table " + tableName + " does not exist, skipping type " + type.toString();
            Log.w(TAG, warn);
        }
    }

    private boolean doImport(ImporterDelegate delegate, VectorDatabase db, String mapsName,
                             String chosenTableName, File selectedFile, int currentEpsg) throws SQLException {

        // For example, a chosen name of "site" gives the prefix "site_dxf_", to which each
        // geometry suffix is added.
        final String augmentedTableName = chosenTableName + DXF_TABLE_PREFIX_ADDON;
        boolean success = db.importDxf(selectedFile, augmentedTableName, currentEpsg);
        // Throwing here, instead of returning false, lets callInTransaction and the catch in
        // importWithinTransaction roll back both databases.
        if (!success) {
          throw new SQLException("Cannot load DXF data to vector database");
        }
        try {
            String label_table = augmentedTableName + DXF_LABEL_TABLE_SUFFIX;
            // Only some files contain text, so the rotation update runs only when the label table
            // was created.
            if (db.table_exists(label_table)) {
                // negate the rotation angle of imported labels
                String sql = "UPDATE " + label_table + " SET rotation = -rotation WHERE rotation != 0";
                // Rows with zero rotation are left alone, since negating them would not change
                // them.
                db.exec(sql, null);
            }

            // Layers are registered in the order text, point, line, polygon. Each name is the map
            // name plus a space and a localized suffix, such as "site" with the points suffix.
            createEntryFor(augmentedTableName + DXF_LABEL_TABLE_SUFFIX, mapsName + ' ' + delegate.getContext().getString(R.string.text_layer_suffix),
                    LayerVector.LayerVectorType.POINT, true, currentEpsg, delegate, db);
            createEntryFor(augmentedTableName + DXF_POINT_TABLE_SUFFIX, mapsName + ' ' + delegate.getContext().getString(R.string.points_layer_suffix),
                    LayerVector.LayerVectorType.POINT, false, currentEpsg, delegate, db);
            createEntryFor(augmentedTableName + DXF_LINE_TABLE_SUFFIX, mapsName + ' ' + delegate.getContext().getString(R.string.lines_layer_suffix),
                    LayerVector.LayerVectorType.LINE, false, currentEpsg, delegate, db);
            createEntryFor(augmentedTableName + DXF_POLYGON_TABLE_SUFFIX, mapsName + ' ' + delegate.getContext().getString(R.string.polygons_layer_suffix),
                    LayerVector.LayerVectorType.POLYGON, false, currentEpsg, delegate, db);
        } catch (dorvoza.Exception e){
            throw new SQLException(e);
        }

        // Returns true whenever nothing threw, even when every createEntryFor call skipped its
        // table.
        return true;
    }

    private void createLabelContentAttribute(LayerVector layerVector, ImporterDelegate delegate) throws SQLException
    {
        LayerVectorAttribute labelContentAttribute = new LayerVectorAttribute();
        labelContentAttribute.setLayerVector(layerVector);
        labelContentAttribute.setVisible(true);
        labelContentAttribute.setType(LayerVectorAttributeType.STRING.toString());
        // Same length as the layer name attribute set in createMetabaseEntries.
        labelContentAttribute.setLength(254);
        // Called after the geometry and layer name attributes are saved, so the label attribute
        // comes after them in the order.
        labelContentAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(delegate.getHelper(), layerVector.getId()));
        labelContentAttribute.setColumnName(DXF_LABEL_CONTENT_ATTRIBUTE);
        labelContentAttribute.setName(delegate.getContext().getString(R.string.label_label));
        delegate.getHelper().getDaoFor(LayerVectorAttribute.class).create(labelContentAttribute);
    }

    /**
     * The mapsName parameter here receives the layer name built by the caller, which is used for
     * the Layer, the style rules and the MapLayer.
     */
    private void createMetabaseEntries(ImporterDelegate delegate, VectorDatabase db, String dxfTable,
                                       String mapsName, int currentEpsg, boolean createLabelAttributes,
                                       LayerVector.LayerVectorType type) throws SQLException {

        MetaDatabaseHelper helper = delegate.getHelper();

        //create entry in layer_vector table
        LayerVector layerVector = new LayerVector();
        layerVector.setCrs(currentEpsg);
        layerVector.setDataTableName(dxfTable);
        layerVector.setEditable(false);
        layerVector.setType(type.toString());
        // Both statistics are read from the table just imported, through the connection that holds
        // the savepoint.
        layerVector.setAvgGeometryPoints(db.getAvgGeomPointNum(dxfTable));
        layerVector.setAvgGeometrySize(db.getAvgGeomSize(dxfTable));
        // Saving assigns the id, which the later getId calls and the Layer and attribute rows
        // depend on.
        helper.getDaoFor(LayerVector.class).create(layerVector);

        //create entry in layer table
        Layer layer = layerVector.createCorespondingLayer(helper, mapsName);

        //create entry in layer_vector_attribute
        LayerVectorAttributeType attributeType = LayerVectorAttributeType.geometryAttributeFromVectorType(type);
        LayerVectorAttribute attribute = new LayerVectorAttribute();
        attribute.setLayerVector(layerVector);
        // The geometry column is registered as a hidden attribute, while the layer name and label
        // columns are visible.
        attribute.setVisible(false);
        attribute.setType(attributeType.toString());
        // Each order key is computed after the attributes before it have been saved, which gives
        // the order geometry, then layer name, then label.
        attribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(helper, layerVector.getId()));
        attribute.setName(attributeType.defaultName);
        attribute.setColumnName(attributeType.defaultName);

        helper.getDaoFor(LayerVectorAttribute.class).create(attribute);

        LayerVectorAttribute layerNameAttribute = new LayerVectorAttribute();
        layerNameAttribute.setLayerVector(layerVector);
        layerNameAttribute.setVisible(true);
        layerNameAttribute.setType(LayerVectorAttributeType.STRING.toString());
        layerNameAttribute.setLength(254);
        layerNameAttribute.setOrderKey(QueryHelper.getNextAttributeOrderKey(helper, layerVector.getId()));
        layerNameAttribute.setColumnName(DXF_LAYER_NAME_ATTRIBUTE);

        layerNameAttribute.setName(delegate.getContext().getString(R.string.label_layer));

        helper.getDaoFor(LayerVectorAttribute.class).create(layerNameAttribute);

        Style textLayerStyle = null;

        if (createLabelAttributes) {
            //create entry for label "content" attribute
            createLabelContentAttribute(layerVector, delegate);
            // Stays null when no default text style exists, which sends the label layer to the
            // generated style below.
            textLayerStyle = getDxfTextLayerStyle(delegate.getContext(), delegate.getHelper());
        }

        Style mapStyle = null;
        if (textLayerStyle == null) {
            // Used for every non-label table and for label tables that lack a default style. It
            // builds rules from the layer's own "layer" values.
            mapStyle = getRandomLayerStyle(delegate.getContext(), delegate.getHelper(), db, layerVector, mapsName);
        } else {
            mapStyle = textLayerStyle;
        }

        //create entry in map_layer table
        Map currentMap = QueryHelper.getCurrentMap(helper);
        MapLayer mapLayer = new MapLayer();
        mapLayer.setLayer(layer);
        mapLayer.setName(mapsName);
        mapLayer.setStyle(mapStyle);
        mapLayer.setMap(currentMap);

        // The MapLayer is saved only after this call, so prepareFirstOrderKey sees only the map's
        // existing vector layers, not the new one.
        QueryHelper.prepareFirstOrderKey(helper, currentMap.getId(), Layer.LayerType.VECTOR.toString());
        mapLayer.setOrderKey(1);
        // Saved after order key 1 is set, which places each imported layer at order key 1 in the
        // current map.
        helper.getDaoFor(MapLayer.class).create(mapLayer);
    }
}
