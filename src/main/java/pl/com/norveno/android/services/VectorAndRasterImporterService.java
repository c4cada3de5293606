/*
 * Imports raster images, ESRI shapefiles and DXF drawings into the app's local spatial databases,
 * then records each new layer in the ORMLite meta-database and attaches it to a map.
 * onHandleIntent reads the layer type from the intent and sends the work to one import path. Each
 * path checks its extras, loads the data, writes the metadata rows, and broadcasts the result on
 * LocalBroadcastManager, either as IMPORT_FINISHED or as a specific name-conflict action. All
 * paths share one meta-database helper: getHelper opens it lazily, and cleanup releases it after
 * every intent and again in onDestroy. Vector imports run inside a meta-database transaction, so a
 * thrown SQLException rolls back their metadata rows.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import dorvoza.CompressionException;
import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.InvalidShapeExceptionMultigeometry;
import dorvoza.RasterDatabase;
import dorvoza.TileImageType;
import dorvoza.TypeException;
import dorvoza.VectorDatabase;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.exceptions.InvalidMonitoringDataFileException;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implements ImporterDelegate, so the importers this service creates can reach its context, its
 * database helper and its broadcast callbacks.
 */
public class VectorAndRasterImporterService extends IntentService implements ImporterDelegate {

    private static final String TAG = VectorAndRasterImporterService.class.getSimpleName();

    /**
     * IMPORT_PROGRESS, IMPORT_FINISHED and the three conflict constants below are broadcast
     * actions. The *_KEY constants are extra names, used both in the work intents and in the
     * result broadcasts.
     */
    public static final String IMPORT_PROGRESS = "importProgressTag";
    public static final String IMPORT_PROGRESS_KEY = "importProgress";
    public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
    public static final String IMPORT_ERROR_MESSAGE_KEY = "importErrorMessage";
    public static final String ENCODING_KEY = "encoding";
    public static final String IMPORT_FINISHED = "importFinished";
    /**
     * The value under this key selects the import path in onHandleIntent. It must be one of the
     * LAYER_TYPE_* constants.
     */
    public static final String IMPORT_LAYER_TYPE_KEY = "importLayerType";
    public static final String EPSG_KEY = "epsg";
    public static final String TABLE_NAME_KEY = "tableName";
    public static final String LAYER_NAME_KEY = "layerName";
    public static final String FILENAME_KEY = "fileName";
    public static final String STYLE_ID_KEY = "styleId";
    public static final String LAYER_TYPE_VECTOR = "vector";
    public static final String LAYER_TYPE_GROUP_OF_VECTOR = "vectorGroup";
    public static final String LAYER_TYPE_RASTER = "raster";
    public static final String LAYER_TYPE_GROUP_OF_RASTERS = "rasterGroup";
    public static final String LAYER_TYPE_DXF = "dxfVector";
    public static final String LAYER_EDITABLE_KEY = "layerEditable";
    public static final String IS_SURVEY_READ_ONLY = "isSurveyReadOnly";
    /**
     * Private, unlike the other keys, but still read from incoming intents. A sender can only set
     * it by using the same literal string.
     */
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
    public static final String IGNORE_EXISTING_LAYERS = "ignoreExistingLayers";
    public static final String IMPORT_MAP_LAYER = "mapLayerImport";
    public static final String LAYER_ALTERABLE_KEY = "layerAlterable";
    public static final String ADD_TO_MAP_NAME_KEY = "addToMapNameKey";

    /**
     * Name conflicts get their own actions instead of IMPORT_FINISHED. Receivers must register for
     * these separately.
     */
    public static final String TABLE_EXISTS = "tableAlreadyExists";
    public static final String TABLE_NAME_EXISTS = "tableWithThisNameAlreadyExists";
    public static final String TOO_MANY_RASTERS_IN_DIRECTORY = "tooManyRastersInDirectory";
    /**
     * Largest number of .tif files one directory import accepts. A directory with 21 files is
     * rejected before anything is loaded.
     */
    public static final int RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT = 20;
    /**
     * Optional side files share the shapefile's base name, so "roads.shp" is paired with
     * "roads.xml" for structure and "roads.sld" for style.
     */
    private static final String STRUCTURE_EXTENTION = ".xml";
    private static final String SLD_EXTENTION = ".sld";
    /**
     * Held only while an intent is handled. It is null whenever no helper reference is open.
     */
    private MetaDatabaseHelper metaDatabaseHelper;
    /**
     * Used with String.matches, which must match the whole string, so it is true for any name
     * whose first character is a digit, for example "2021_plots".
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    /**
     * IntentService uses the name given to super for its worker thread, and handles queued intents
     * one at a time on that thread.
     */
    public VectorAndRasterImporterService() {
        super(VectorAndRasterImporterService.class.getSimpleName());
    }

    /**
     * Opens the OrmLite helper on first use and reuses it for the rest of the intent. Each
     * successful acquire is later balanced by one release in cleanup.
     */
    @Override
    public MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }

        return metaDatabaseHelper;
    }

    /**
     * Setting the field to null after release keeps onDestroy from releasing a second time after
     * onHandleIntent has already called cleanup.
     */
    private void cleanup() {
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent. A missing type throws, and an unknown type
     * is only logged, so the sender gets no broadcast in that case.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String importType = intent.getStringExtra(IMPORT_LAYER_TYPE_KEY);
        if (importType == null) throw new IllegalStateException("Invalid work intent!");
        if (LAYER_TYPE_RASTER.equals(importType)) {
            importRaster(intent);
        } else if (LAYER_TYPE_GROUP_OF_RASTERS.equals(importType)) {
            importGroupOfRasters(intent);
        } else if (LAYER_TYPE_VECTOR.equals(importType)) {
            importVectorWrapper(intent);
        } else if (LAYER_TYPE_GROUP_OF_VECTOR.equals(importType)) {
            importGroupOfVectors(intent);
        } else if (LAYER_TYPE_DXF.equals(importType)) {
            importDxf(intent);
        } else {
            Log.w(TAG, "Unsupported import layer type: " + importType);
        }
        // Reached only when the import method returns normally. If it throws, for example on
        // missing extras, the helper stays held until onDestroy calls cleanup.
        cleanup();
    }

    /**
     * Imports one DXF file. The EPSG code and the layer name are required, and a missing EPSG
     * extra shows up as the default -1.
     */
    private void importDxf(Intent intent) {
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        File dxfFile = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        // The table name may be null here; it is then derived from the layer name.
        if (-1 == epsg || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import DXF");
        }

        if (tableName == null) {
            // Every character outside ASCII letters, digits and underscore becomes an underscore,
            // so "Plot A-1" turns into "Plot_A_1".
            tableName = layerName.replaceAll("[^A-Za-z0-9_]", "_");
        }
        // Applied after the replacement, so a derived name like "3_zone" becomes "v3_zone".
        tableName = normalizeTableName(tableName);

        DxfImporter dxfImporter = new DxfImporter();
        // If the table already exists, TABLE_EXISTS is broadcast with the layer name and nothing
        // is imported.
        if (dxfImporter.tableExists(tableName)) {
            onTableExists(layerName);
        } else {
            // Passes this service as the delegate, so the importer can report through its
            // callbacks and use its database helper.
            dxfImporter.importDxf(this, layerName, tableName, dxfFile, epsg);
        }
    }

    /**
     * Imports a single raster into the current raster database file and adds it as the top raster
     * layer of the current map. Table name, layer name and EPSG are all required.
     */
    private void importRaster(Intent intent) {
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        File importFile = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);
        if (-1 == epsg || tableName == null || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }
        RasterDatabase rasterDb = new RasterDatabase();
        try {
            // Raster tables are spread over numbered database files. The index chosen here is
            // stored on the layer so its table can be found later.
            int dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
            // zawsze sprawdzamy, czy obecny plik ma wystarczajaco duzo miejsca
            File currentDb = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
            // When the current file has reached the library's size limit, the import moves to the
            // next index, and openOrCreate creates that file if needed.
            if (RasterDatabase.isFileTooBig(currentDb)) {
                dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                currentDb = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
            }

            // 2 - read-write; opens the file if it exists or creates it otherwise
            rasterDb.openOrCreate(currentDb.getAbsolutePath(), 2);
            // The conflict check looks only in the file just chosen. If the table exists, the
            // existing-table action is sent and the finally block still closes the database.
            if (rasterDb.table_exists(tableName)) {
                onTableExists(layerName);
                return;
            }

            // Each load failure is mapped to its own broadcast: unsupported compression, invalid
            // format, or a plain failed import. Every return here still runs the outer finally
            // block.
            try {
                // Tiles are stored as PNG in the given EPSG. The extent read back after loading
                // comes from the table the library just built.
                rasterDb.load_file(importFile.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
            } catch (CompressionException e) {
                Log.e(TAG, e.getMessage());
                onUnsupportedCompression();
                return;
            } catch (TypeException e) {
                Log.e(TAG, e.getMessage());
                onInvalidFormat();
                return;
            } catch (dorvoza.Exception e) {
                Log.e(TAG, e.getMessage());
                onImportFinished(false);
                return;
            }

            // Metadata row for the raster data. It records the CRS, the table, the database file
            // index and the serialized extent, and it must be created before the matching Layer is
            // built from it.
            LayerRaster newRasterLayer = new LayerRaster();
            newRasterLayer.setCrs(epsg);
            newRasterLayer.setDataTableName(tableName);
            newRasterLayer.setDbIndex(dbIndex);
            newRasterLayer.setDataExtent(layerExtentToString(rasterDb.getRasterExtent(tableName)));
            getHelper().getDaoFor(LayerRaster.class).create(newRasterLayer);
            Layer newLayer = newRasterLayer.createCorespondingLayer(getHelper(), tableName);
            Map currentMap = QueryHelper.getCurrentMap(getHelper());

            MapLayer mapLayer = new MapLayer();
            mapLayer.setMap(currentMap);
            mapLayer.setName(layerName);
            // Makes room for order key 1 among the current map's raster layers. This happens
            // before the new map layer is given key 1 and inserted.
            QueryHelper.prepareFirstOrderKey(getHelper(), currentMap.getId(), Layer.LayerType.RASTER.toString());
            mapLayer.setOrderKey(1);
            // getDefaultRasterStyle inserts a new Style row, so each raster map layer gets its own
            // style copy.
            mapLayer.setStyle(getDefaultRasterStyle());
            mapLayer.setLayer(newLayer);

            getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            onImportFinished(true);
        } catch (dorvoza.Exception e) {
            // Library or SQL failures while writing metadata end as a failed import. Rows created
            // before the failure are not in a transaction here.
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            // The close is wrapped in its own try so that a close failure only logs and does not
            // replace the result already broadcast.
            try {
                rasterDb.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }
    }

    /**
     * Copies the name and SLD XML of the first DefaultStyle named "default_raster" into a new
     * persisted Style. If no such row exists, this throws IllegalStateException, which the
     * SQLException handlers in the callers do not catch.
     */
    private Style getDefaultRasterStyle() throws SQLException {
        List<DefaultStyle> styles = getHelper().getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
        if (styles == null || styles.isEmpty())
            throw new IllegalStateException("No default style for raster. MetaDatabase is probably outdated");

        Style defStyle = new Style();
        defStyle.setName(styles.get(0).getName());
        defStyle.setSldXml(styles.get(0).getSldXml());
        getHelper().getDaoFor(Style.class).create(defStyle);
        return defStyle;
    }

    /**
     * Imports every .tif file in one directory. All names are checked for conflicts first, and
     * then the files are loaded one by one.
     */
    private void importGroupOfRasters(Intent intent) {
        File importDirectory = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        if (-1 == epsg) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }

        File[] rasterFiles = importDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Lower-casing makes the match case-insensitive: "A.TIF" is accepted, while
                // ".tiff" files are not.
                return filename.toLowerCase().endsWith(".tif");
            }
        });

        // The count is checked before any database is opened. The number of files found goes out
        // with the TOO_MANY_RASTERS_IN_DIRECTORY action.
        if (rasterFiles.length > RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT) {
            Log.e(TAG, "Too many files");
            onTooManyRasters(rasterFiles.length);
            return;
        }

        RasterDatabase rasterDb = new RasterDatabase();
        try {
            // First pass: every existing raster database file is opened read-only and checked
            // against every file's table name. The first clash broadcasts TABLE_NAME_EXISTS and
            // stops the import before anything is loaded.
            for (int existingDbIndex : MetaDatabaseHelper.getAllDbIndexes(getHelper())) {
                File currentDbFile = new File(AppProperties.getInstance().getRasterDbPath(existingDbIndex));
                // 1 - read-only
                rasterDb.open(currentDbFile.getAbsolutePath(), dorvoza.Constants.SQLITE_OPEN_READONLY);
                for (File rasterFile : rasterFiles) {
                    String layerName = FileHelper.getFileWithoutExtension(rasterFile).getName();
                    String tableName = normalizeRasterTableName(layerName);
                    if (rasterDb.table_exists(tableName)) {
                        onTableNameExists(layerName);
                        rasterDb.close();
                        return;
                    }
                }
                rasterDb.close();
            }

            // Second pass: the target file is chosen again for each raster, so a large group can
            // spill into the next database file partway through.
            for (File rasterFile : rasterFiles) {
                String layerName = FileHelper.getFileWithoutExtension(rasterFile).getName();
                String tableName = normalizeRasterTableName(layerName);
                // Same file-choice and size rule as importRaster. The index chosen is stored on
                // each raster's layer.
                int dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
                // zawsze sprawdzamy, czy obecny plik ma wystarczajaco duzo miejsca
                File currentDb = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
                if (RasterDatabase.isFileTooBig(currentDb)) {
                    dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                    currentDb = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
                }

                // 2 - read-write; opens the file if it exists or creates it otherwise
                rasterDb.openOrCreate(currentDb.getAbsolutePath(), 2);

                // A load failure here ends the whole group with its specific broadcast. Rasters
                // loaded earlier in the loop keep their tables and layers.
                try {
                    rasterDb.load_file(rasterFile.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
                } catch (CompressionException e) {
                    Log.e(TAG, e.getMessage());
                    onUnsupportedCompression();
                    return;
                } catch (TypeException e) {
                    Log.e(TAG, e.getMessage());
                    onInvalidFormat();
                    return;
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, e.getMessage());
                    onImportFinished(false);
                    return;
                }

                LayerRaster newRasterLayer = new LayerRaster();
                newRasterLayer.setCrs(epsg);
                newRasterLayer.setDataTableName(tableName);
                newRasterLayer.setDbIndex(dbIndex);
                newRasterLayer.setDataExtent(layerExtentToString(rasterDb.getRasterExtent(tableName)));
                getHelper().getDaoFor(LayerRaster.class).create(newRasterLayer);
                Layer newLayer = newRasterLayer.createCorespondingLayer(getHelper(), tableName);
                Map currentMap = QueryHelper.getCurrentMap(getHelper());

                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(currentMap);
                mapLayer.setName(layerName);
                mapLayer.setStyle(getDefaultRasterStyle());
                // Every raster in turn is given order key 1 after the key is prepared, so each
                // later file in the loop is placed above the earlier ones.
                QueryHelper.prepareFirstOrderKey(getHelper(), currentMap.getId(), Layer.LayerType.RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(newLayer);

                getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            }
            // One success broadcast is sent for the whole group, after every file has its layer.
            onImportFinished(true);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            try {
                rasterDb.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }
    }

    /**
     * Converts the library's min/max extent into the MapExtent string form used for the layer's
     * data extent.
     */
    private static String layerExtentToString(RasterDatabase.LayerExtent layerExtent) {
        MapExtent mapExtent = new MapExtent(layerExtent.getMinX(),
                layerExtent.getMinY(),
                layerExtent.getMaxX(),
                layerExtent.getMaxY());
        return mapExtent.serialize();
    }

    /**
     * Imports every shapefile that ShpFileFilter accepts from one directory. All layers are
     * created inside a single meta-database transaction, so a failure in any file undoes the
     * metadata rows of the whole batch.
     */
    private void importGroupOfVectors(Intent intent) {
        File importDirectory = new File(intent.getStringExtra(FILENAME_KEY));
        String encoding = intent.getStringExtra(ENCODING_KEY);
        int epsg = intent.getIntExtra(EPSG_KEY, -1);
        boolean importToSurvey = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        boolean importAsReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);
        boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);
        boolean ignoreExistingLayers = intent.getBooleanExtra(IGNORE_EXISTING_LAYERS, false);
        boolean importMapLayer = intent.getBooleanExtra(IMPORT_MAP_LAYER, false);
        // Defaults to 1 when the sender does not set it. The value is passed unchanged to the
        // metadata entries of each layer.
        int layerAlterable = intent.getIntExtra(LAYER_ALTERABLE_KEY, 1);
        final String assignedMapName = intent.getStringExtra(ADD_TO_MAP_NAME_KEY);

        // Only the directory's existence is checked here. The encoding and EPSG extras may be
        // missing, and per-file structure XML can supply them.
        if (!importDirectory.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }

        final File[] shps = importDirectory.listFiles(new ShpFileFilter());

        // The names are derived the same way importVectors will derive them, so the reserved-name
        // check covers the tables that would really be created. For example "2021 plots.shp" gives
        // "v2021_plots".
        for (File shp : shps) {
            String layerName = FileHelper.getFileWithoutExtension(shp.getName());
            layerName = layerName.replaceAll("[^A-Za-z0-9_]", "_");
            String tableName = normalizeTableName(layerName);

            // Reserved names are allowed only for map-layer imports. Otherwise the first reserved
            // name aborts the batch before the transaction starts.
            if (tableNameReserved(tableName) && !importMapLayer) {
                onReservedTableName(layerName);
                return;
            }
        }

        try {
            // ORMLite commits when call returns and rolls back when it throws. importVectors
            // throws on any failure so that the metadata written for earlier files is undone.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException, dorvoza.Exception {
                    VectorDatabase vectorDb = new VectorDatabase();
                    Map assignedMap = null;
                    // An empty or missing map name leaves assignedMap null. A name that matches no
                    // map also gives null, because queryForFirst returns null when nothing
                    // matches.
                    if (!StringUtils.isNullOrEmpty(assignedMapName)) {
                        assignedMap = getHelper().getDaoFor(Map.class).queryBuilder()
                                .where().eq("name", assignedMapName)
                                .queryForFirst();
                    }
                    importVectors(vectorDb, shps, encoding, epsg, importToSurvey, importAsReadOnly, ignoreXmlDefinition,
                            ignoreExistingLayers, importMapLayer, layerAlterable, assignedMap);
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Returns a name that is not yet a table in the vector database, by bumping a numeric suffix.
     * If "roads" exists, it tries "roads_1"; if that exists too, it splits it into ["roads","1"]
     * and tries "roads_2".
     */
    private String adjustTableName(String tableName, VectorDatabase vectorDb) throws SQLException {
        String name = tableName;
        int attempts = 0;
        while (vectorDb.table_exists(name) && attempts < 100) {
            if (name.contains("_")) {
                String[] splitName = name.split("_");
                // The last underscore-separated part is not all digits, so a suffix is added
                // instead of incremented: "my_roads" becomes "my_roads_1".
                if (!(splitName[splitName.length - 1] != null && splitName[splitName.length - 1].matches("^\\d+$"))) {
                    name = name + "_1";
                    attempts++;
                    continue;
                }
                // The prefix is built from every part except the numeric last one, and the suffix
                // is that number plus one.
                String prefix = StringUtils.mergeItemsWithChar(Arrays.copyOf(splitName, splitName.length - 1), '_');
                String suffix = String.valueOf(Integer.valueOf(splitName[splitName.length - 1]) + 1);
                name = prefix + "_" + suffix;
            } else {
                name = name + "_1";
            }
            attempts++;
        }
        // After 100 rename attempts it gives up and builds a random name from eight characters of
        // a UUID string, with any dash turned into an underscore and the digit rule applied.
        if (attempts >= 100) {
            return normalizeTableName(UUID.randomUUID().toString().substring(5, 13).replaceAll("-", "_"));
        }
        return name;
    }

    /**
     * Imports one shapefile given by explicit table and layer names. Every extra except the
     * boolean ones and the map name is required, and the file must exist.
     */
    private void importVectorWrapper(Intent intent) {
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        File importFile = new File(intent.getStringExtra(FILENAME_KEY));
        String encoding = intent.getStringExtra(ENCODING_KEY);
        int epsg = intent.getIntExtra(EPSG_KEY, -1);
        boolean importToSurvey = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);
        boolean importAsReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);
        final String assignedMapName = intent.getStringExtra(ADD_TO_MAP_NAME_KEY);

        if (tableName == null || layerName == null || encoding == null || -1 == epsg || !importFile.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }

        final String normalizedTableName = normalizeTableName(tableName);
        // The check uses the normalized name, but the message shows the name the sender gave.
        if (tableNameReserved(normalizedTableName)) {
            onReservedTableName(tableName);
            return;
        }

        try {
            // The single-file import runs in a meta-database transaction too. A SQLException
            // thrown from importVector rolls back any metadata rows it wrote.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    VectorDatabase vectorDb = new VectorDatabase();
                    Map assignedMap = null;
                    if (!StringUtils.isNullOrEmpty(assignedMapName)) {
                        assignedMap = getHelper().getDaoFor(Map.class).queryBuilder()
                                .where().eq("name", assignedMapName)
                                .queryForFirst();
                    }
                    importVector(vectorDb, normalizedTableName, layerName, epsg, encoding, importFile,
                            importToSurvey, importAsReadOnly, ignoreXmlDefinition, assignedMap);
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Loads one shapefile into the vector database and creates its metadata. Encoding and shape
     * errors are broadcast and swallowed; other library or SQL failures drop the geometry table
     * and end as a thrown SQLException.
     */
    private void importVector(VectorDatabase vectorDb, String tableName, String layerName, int epsg,
                              String encoding, File importFile, boolean importToSurvey,
                              boolean importAsReadOnly, boolean ignoreXmlDefinition, Map assignedMap)
            throws SQLException {
        // True only while vectorDb's own transaction is open. The catch blocks use it to roll back
        // only a transaction that is still pending.
        boolean transactionStarted = false;
        try {
            try {
                vectorDb.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);

                // An existing table broadcasts TABLE_EXISTS carrying the table name. The finally
                // block still closes the database.
                if (vectorDb.table_exists(tableName)) {
                    onTableExists(tableName);
                    return;
                }

                boolean success;
                // Survey imports go through SurveyImporter, which reprojects from the file's EPSG
                // to the project EPSG. Other imports load the shapefile directly inside a
                // vector-database transaction.
                if (importToSurvey) {
                    SurveyImporter surveyImporter = new SurveyImporter(getContext(), vectorDb, null);
                    success = surveyImporter.importNewSurveyLayer(importFile,
                            tableName,
                            epsg,
                            AppProperties.getInstance().getProjectEpsg(),
                            encoding);
                } else {
                    vectorDb.beginTransaction();
                    transactionStarted = true;
                    success = vectorDb.importShapefile(importFile,
                            tableName,
                            epsg,
                            encoding,
                            // with its spatial index: the map's tiles find a layer's features through it
                            importToSurvey, true);
                    // A false result is rolled back, so a failed direct import leaves no partial
                    // table behind.
                    if (success) {
                        vectorDb.commitTransaction();
                    } else {
                        vectorDb.rollbackTransaction();
                    }
                }
                // Cleared once the transaction has been committed or rolled back, so a later
                // exception does not roll back a second time.
                transactionStarted = false;

                if (success) {
                    // The structure XML and SLD style files sit next to the shapefile and share
                    // its base name. The helper receives them even if they do not exist.
                    File structureFile = new File(importFile.getParentFile(), FilenameUtils.removeExtension(importFile.getName()) + STRUCTURE_EXTENTION);
                    File sldFile = new File(importFile.getParentFile(), FilenameUtils.removeExtension(importFile.getName()) + SLD_EXTENTION);

                    ImporterServiceHelper.createVectorMetabaseEntries(vectorDb, tableName, layerName,
                            importToSurvey, importAsReadOnly, epsg, this.getHelper(), structureFile, sldFile,
                            ignoreXmlDefinition, assignedMap, true);
                    onImportFinished(true);
                } else {
                    onImportFinished(false);
                }
            } catch (EncodingException e) {
                if (transactionStarted) vectorDb.rollbackTransaction();
                onEncodingError();
            } catch (InvalidShapeExceptionMultigeometry e) {
                if (transactionStarted) vectorDb.rollbackTransaction();
                onInvalidShapeMultigeometryError();
            } catch (InvalidShapeException e) {
                if (transactionStarted) vectorDb.rollbackTransaction();
                onInvalidShapeError();
            } catch (dorvoza.Exception | SQLException e) {
                if (transactionStarted) vectorDb.rollbackTransaction();
                vectorDb.drop_geometry_table(tableName, "Geometry");
                throw e;
            } finally {
                // Runs on every path, including the early return for an existing table and the
                // rethrow.
                vectorDb.close();
            }
        } catch (dorvoza.Exception e) {
            // Library exceptions, including a failure in close, are wrapped as SQLException so the
            // transaction in the caller sees them and rolls back.
            throw new SQLException(e);
        }
    }


    /**
     * Import wszystkich plików shp znajdujących się we wskazanym folderze
     */
    private void importVectors(VectorDatabase vectorDb, File[] shps, String encoding,
                               int epsg, boolean importToSurvey, boolean importAsReadOnly,
                               boolean ignoreXmlDefinition, boolean ignoreExistingLayers,
                               boolean importMapLayer, int layerAlterable, Map assignedMap)
            throws SQLException {

        // Track what this batch has created in the vector database, so every failure path can drop
        // exactly these tables. That includes each layer's "_meta" table and the monitoring tables
        // that importMonitoringData adds to the second list.
        List<String> tablesCreated = new ArrayList<String>();
        List<String> monitoringTablesImported = new ArrayList<String>();
        // Starts true, so an empty directory, or one where every layer is skipped, ends with a
        // success broadcast.
        boolean success = true;
        try {
            try {
                vectorDb.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);
                File file;
                String layerName;
                String initialLayerName;
                for (int i = 0, length = shps.length; i < length; i++) {
                    file = shps[i];
                    layerName = file.getName();
                    layerName = FileHelper.getFileWithoutExtension(layerName).replaceAll("[^A-Za-z0-9_]", "_");
                    initialLayerName = normalizeTableName(layerName);
                    layerName = initialLayerName;

                    // For map-layer imports the original name is kept. Otherwise the name is moved
                    // to a free variant such as "roads_1" when "roads" is already taken.
                    if (!importMapLayer) {
                        layerName = adjustTableName(layerName, vectorDb);
                    }

                    // an existing table is skipped only when existing layers are ignored
                    boolean tableExists = vectorDb.table_exists(initialLayerName);
                    // The check uses the name before adjustment. When the original table exists
                    // and existing layers are not ignored, the file is imported under its adjusted
                    // name.
                    if (!tableExists || !ignoreExistingLayers) {
                        File structureFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + STRUCTURE_EXTENTION);
                        Integer layerEpsg = epsg;
                        String layerEncoding = null;
                        Integer structureEpsg = null;
                        String visibleName = null;
                        if (structureFile.exists()) {
                            try {
                                layerEncoding = LayerVectorParser.readEncoding(structureFile);
                                structureEpsg = LayerVectorParser.readEpsg(structureFile);
                                visibleName = LayerVectorParser.getVisibleName();
                            } catch (IOException | XmlPullParserException e) {
                                // the structure file is optional, missing values fall back to the given ones
                                e.printStackTrace();
                            }
                        }
                        // Values from the structure XML take priority. The intent's encoding and
                        // EPSG are used only when the XML is missing, unreadable or silent about
                        // them, and the table name serves as the visible name.
                        if (layerEncoding == null) {
                            layerEncoding = encoding;
                        }
                        if (structureEpsg != null) {
                            layerEpsg = structureEpsg;
                        }
                        if (visibleName == null) {
                            visibleName = layerName;
                        }

                        // Shows the visible name from the XML, or the table name, in the progress
                        // broadcast sent before each file.
                        onProgressChange(getString(R.string.importing_vector_file_progress, visibleName));
                        // Survey imports create a new survey layer; map-layer imports use
                        // importMapLayer. Both reproject from the layer's EPSG to the project
                        // EPSG.
                        success = !importMapLayer ?
                                new SurveyImporter(getContext(), vectorDb, null).importNewSurveyLayer(file,
                                        layerName, layerEpsg, AppProperties.getInstance().getProjectEpsg(), layerEncoding) :
                                new SurveyImporter(getContext(), vectorDb, null).importMapLayer(file, layerName, layerEpsg,
                                        AppProperties.getInstance().getProjectEpsg(), layerEncoding);

                        if (success) tablesCreated.add(layerName);
                        if (success) {
                            File sldFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + SLD_EXTENTION);
                            ImporterServiceHelper.createVectorMetabaseEntries(vectorDb, layerName, visibleName,
                                    importToSurvey, importAsReadOnly, layerEpsg, this.getHelper(), structureFile, sldFile,
                                    ignoreXmlDefinition, layerAlterable, assignedMap, !importMapLayer);
                            ImporterServiceHelper.importMonitoringData(layerName, this.getHelper(), file, monitoringTablesImported);
                            if (importMapLayer) {
                                // Map-layer tables are registered under their original name, so a
                                // later database clear removes them.
                                AppProperties.getInstance().addTableNameToRemoveDuringDbClear(initialLayerName);
                            }
                        } else {
                            // A false result stops the loop with success still false. The finally
                            // block then drops this batch's tables, and the method throws after
                            // the try so the metadata transaction rolls back.
                            onImportFinished(false);
                            break;
                        }
                    }
                }
            } catch (EncodingException e) {
                for (String tableName : tablesCreated) {
                    vectorDb.drop_geometry_table(tableName, "Geometry");
                    vectorDb.drop_table_if_exist(tableName + "_meta");
                }
                for (String tableName : monitoringTablesImported) {
                    vectorDb.drop_table_if_exist(tableName);
                }
                onEncodingError();
                throw e;
            } catch (InvalidMonitoringDataFileException e) {
                for (String tableName : tablesCreated) {
                    vectorDb.drop_geometry_table(tableName, "Geometry");
                    vectorDb.drop_table_if_exist(tableName + "_meta");
                }
                for (String tableName : monitoringTablesImported) {
                    vectorDb.drop_table_if_exist(tableName);
                }
                onInvalidMonitoringDataFileError();
                throw e;
            } catch (InvalidShapeExceptionMultigeometry e) {
                for (String tableName : tablesCreated) {
                    vectorDb.drop_geometry_table(tableName, "Geometry");
                    vectorDb.drop_table_if_exist(tableName + "_meta");
                }
                for (String tableName : monitoringTablesImported) {
                    vectorDb.drop_table_if_exist(tableName);
                }
                onInvalidShapeMultigeometryError();
                throw e;
            } catch (InvalidShapeException e) {
                for (String tableName : tablesCreated) {
                    vectorDb.drop_geometry_table(tableName, "Geometry");
                    vectorDb.drop_table_if_exist(tableName + "_meta");
                }
                for (String tableName : monitoringTablesImported) {
                    vectorDb.drop_table_if_exist(tableName);
                }
                onInvalidShapeError();
                throw e;
            } catch (Exception e) {
                for (String tableName : tablesCreated) {
                    vectorDb.drop_geometry_table(tableName, "Geometry");
                    vectorDb.drop_table_if_exist(tableName + "_meta");
                }
                for (String tableName : monitoringTablesImported) {
                    vectorDb.drop_table_if_exist(tableName);
                }
                throw e;
            } finally {
                // On exceptions success is normally still true, so the tables are not dropped
                // again here. This block handles the break path, and it always closes the
                // database.
                if (!success) {
                    for (String tableName : tablesCreated) {
                        vectorDb.drop_geometry_table(tableName, "Geometry");
                        vectorDb.drop_table_if_exist(tableName + "_meta");
                    }
                    for (String tableName : monitoringTablesImported) {
                        vectorDb.drop_table_if_exist(tableName);
                    }
                }
                vectorDb.close();
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
        // Success is broadcast once for the batch. Otherwise the thrown exception only exists to
        // make the metadata transaction roll back.
        if (success) {
            onImportFinished(true);
        } else {
            throw new SQLException(
                    "Something went wrong - exception needed for rollback metabase. True cause of failure is somewhere above");
        }
    }

    /**
     * Prefixes "v" to names that start with a digit, so "2021_plots" becomes "v2021_plots". A name
     * that already has the prefix no longer starts with a digit, so applying this twice changes
     * nothing.
     */
    private static String normalizeTableName(String tableName) {
        if (tableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            return "v" + tableName;
        } else {
            return tableName;
        }
    }

    /**
     * Raster names get an "r" prefix instead when they start with a digit. That check happens
     * after the diacritic and whitespace normalization.
     */
    private static String normalizeRasterTableName(String name) {
        // removes diacritical marks and normalizes whitespace and capitalization
        name = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(name));
        if (name.matches(STARTS_WITH_DIGIT_PATTERN))
            name = "r" + name;
        return name;
    }

    /**
     * Reserved names come from the forest_num_layers string array. The comparison is an exact,
     * case-sensitive List.contains on the normalized name.
     */
    private boolean tableNameReserved(String tableName) {
        String[] reservedNames = getResources().getStringArray(R.array.forest_num_layers);
        tableName = normalizeTableName(tableName);
        return Arrays.asList(reservedNames).contains(tableName);
    }

    /**
     * Failure broadcasts like this one use the IMPORT_FINISHED action, with success set to false
     * and a localized message under IMPORT_ERROR_MESSAGE_KEY.
     */
    private void onUnsupportedCompression() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_unsupported_compression));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The reserved-name message is formatted with the device locale and takes the name as its
     * single argument.
     */
    private void onReservedTableName(String tableName) {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        String msg = String.format(Locale.getDefault(), getString(R.string.layer_name_reserved), tableName);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidFormat() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_invalid_format));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onEncodingError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_encoding_error));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void onInvalidMonitoringDataFileError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_invalid_monitoring_data_file));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidShapeError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidShapeMultigeometryError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error_multigeometry));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Progress messages use their own action, so receivers that only listen for IMPORT_FINISHED do
     * not see them.
     */
    private void onProgressChange(String message) {
        Intent intent = new Intent(IMPORT_PROGRESS);
        intent.putExtra(IMPORT_PROGRESS_KEY, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unlike the specific error callbacks, this broadcast carries no error message, only the
     * success flag.
     */
    @Override
    public void onImportFinished(boolean succesfull) {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, succesfull);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Callers pass either a layer name or a table name, and both travel under TABLE_NAME_KEY.
     */
    @Override
    public void onTableExists(String layerName) {
        Intent intent = new Intent(TABLE_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, layerName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTableNameExists(String tableName) {
        Intent intent = new Intent(TABLE_NAME_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, tableName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The same string serves as both the action and the extra key for the file count.
     */
    @Override
    public void onTooManyRasters(int rastersQuantity) {
        Intent intent = new Intent(TOO_MANY_RASTERS_IN_DIRECTORY);
        intent.putExtra(TOO_MANY_RASTERS_IN_DIRECTORY, rastersQuantity);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The service itself is the context, which SurveyImporter receives when constructed here.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
