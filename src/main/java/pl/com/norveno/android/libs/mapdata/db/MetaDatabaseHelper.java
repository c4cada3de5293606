/*
 * Manages the SQLite meta database through OrmLite in three ways. It can copy the bundled
 * meta_db.sqlite asset into place. It can build the schema from the model classes and seed it from
 * that asset. It can upgrade an existing file by running every matching converter. For create and
 * upgrade, the asset is first copied to a sibling file with a _temp suffix so seeding and
 * converters can read it, and that file is deleted afterwards. Static helpers decide from the
 * configured path whether the database exists, and getDaoFor is the shared entry point the other
 * db helpers use to reach tables.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.db.utils.MetaDbCleaner;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The version given to the superclass decides whether an open calls onCreate or onUpgrade, and
 * R.raw.ormlite_config supplies the table configuration to OrmLite.
 */
public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this value makes the next open call onUpgrade with the stored and the new version,
	 * and that pair selects which converters run.
	 */
	public static final int DATABASE_VERSION = 23;

    private final Context context;
    
	private static final String TAG = MetaDatabaseHelper.class.getSimpleName();

	public MetaDatabaseHelper(Context context) {
		// Uses the AppProperties meta db path, the same path that isInitialized checks and that
		// the temp file name is built from.
		this(context, AppProperties.getInstance().getMetaDbPath());
	}

	protected MetaDatabaseHelper(Context context, String databaseName) {
		// The null argument is the cursor factory, so SQLite's default one is used.
		super(context, databaseName, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}
	
	/**
	 * Only checks that a file exists at the meta db path, so an empty or damaged file still counts
	 * as initialized.
	 */
	public static boolean isInitialized() {
        return new File(AppProperties.getInstance().getMetaDbPath()).exists();
    }
	
	public static void createFromAssets(Context context) {
		// Runs only while no file exists yet; once it does, nothing is copied and the listener is
		// not called again.
		if (!isInitialized()) {
			Log.i(TAG, "Copying meta db from assets");
			try {
				DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
				// Notifies the listener registered in MetaDbUtils, if any, and only after the copy
				// succeeded.
				MetaDbUtils.onMetaDbCreatedFromAssets(context);
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
				// The IOException is logged but not chained, so only its message survives.
				throw new IllegalStateException ("Database not initialized properly, cannot continue");
			}
		}
	}

	/**
	 * Copies without checking isInitialized. It then hands the file at the meta db path to
	 * MetaDbCleaner.prepareEmptyProjectDb, and unlike createFromAssets it does not notify the
	 * listener.
	 */
	public static void createFromAssetsAsNewProject(Context context) {
		Log.i(TAG, "Copying meta db from assets");
		try {
			DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
			throw new IllegalStateException ("Database not initialized properly, cannot continue");
		}
		// Any exception from the cleaner, not only an IOException, becomes an
		// IllegalStateException.
		try {
			MetaDbCleaner.prepareEmptyProjectDb(AppProperties.getInstance().getMetaDbPath());
		} catch (Exception ioe) {
			Log.e(TAG, ioe.getMessage());
			throw new IllegalStateException ("Database not initialized properly, cannot continue");
		}
	}

    @Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		// When the current config is InitConfigType.TYPE_MLAS, this method creates no tables and
		// seeds nothing.
		if (!InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(
				context))) {
			Log.i(TAG, "Generating meta db from definitions");
			try {
                // createTableIfNotExists turns each call into a no-op for a table that already
                // exists, so running the sequence again is harmless.
                TableUtils.createTableIfNotExists(connectionSource, Map.class);
                TableUtils.createTableIfNotExists(connectionSource, Layer.class);
                TableUtils.createTableIfNotExists(connectionSource, MapLayer.class);
                TableUtils.createTableIfNotExists(connectionSource, Style.class);
                TableUtils.createTableIfNotExists(connectionSource, DefaultStyle.class);
                TableUtils.createTableIfNotExists(connectionSource, GeoPackage.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerRasterGeoPackage.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerRaster.class);
                TableUtils.createTableIfNotExists(connectionSource, LayerTms.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVector.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttributeDict.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttribute.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerWms.class);
				TableUtils.createTableIfNotExists(connectionSource, LayerWmts.class);
				TableUtils.createTableIfNotExists(connectionSource, WmsServer.class);
				TableUtils.createTableIfNotExists(connectionSource, WmsServerLayer.class);
				TableUtils.createTableIfNotExists(connectionSource, WmsServerCrs.class);
				TableUtils.createTableIfNotExists(connectionSource, StyleResource.class);

				// Seeding reads from a temp file copy of the asset rather than from the asset
				// stream.
				File metaTempDb = null;
                try {
                    metaTempDb = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
                    DatabaseSeeder.seedMetaDatabase(connectionSource, database, context.getAssets(), metaTempDb);
				} catch (IOException e) {
					Log.e(TAG, "Error converting database to new version: " + e.getMessage());
				} finally {
				    // Deletes the temp copy whether seeding succeeded or failed.
				    if(metaTempDb != null) {
				        metaTempDb.delete();
                    }
                }

			} catch (java.sql.SQLException e) {
				Log.e(TAG, e.getMessage());
				// Failing to create any table aborts onCreate with an unchecked exception.
				throw new IllegalStateException ("Database not initialized properly, cannot continue");
			}
        }
	}
	
    @Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        File metaTempDb = null;
	    try {
            // A failure to copy the temp file or in any converter is logged and rethrown, so the
            // new version is not recorded and the upgrade runs again on the next open.
            metaTempDb = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
            // Every converter whose matches accepts the old and new version runs, in the order
            // DbConverterPoolHelper returns them. One upgrade across several versions can
            // therefore apply several converters in turn.
            for(MetaDbConverter converter : DbConverterPoolHelper.getMetaDbConverters()) {
                if(converter.matches(oldVersion, newVersion)) {
                    // Converters receive this helper, the raw database and the temp asset copy, so
                    // they can reach DAOs through getDaoFor, run SQL and read the bundled data.
                    converter.convert(this, database, metaTempDb, context);
                }
            }
		} catch (IOException | SQLException e) {
			Log.e(MetaDatabaseHelper.class.getSimpleName(), "Error converting database to new version: " + e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("Database not initialized properly, cannot continue", e);
		} finally {
            // The temp copy is removed even when a converter failed.
            if(metaTempDb != null) {
                metaTempDb.delete();
            }
        }
	}

    /**
     * Writes the whole asset to the meta db path plus "_temp" and returns that file for the caller
     * to delete. FileOutputStream truncates, so an earlier temp file is replaced.
     */
    protected File copyMetaDatabaseFromAssetsToTemp(AssetManager assetManager, String metaDbAssetName) throws IOException {
        File metaDatabaseFile = new File(AppProperties.getInstance().getMetaDbPath() + "_temp");
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = assetManager.open(metaDbAssetName);
            fileOutputStream = new FileOutputStream(metaDatabaseFile);
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return metaDatabaseFile;
    }

    /**
     * Synchronized so that concurrent callers go through OrmLite's getDao one at a time. The id
     * type is fixed to Integer for every model passed in.
     */
    public synchronized <T> Dao<T, Integer> getDaoFor(Class<T> clazz) throws SQLException {
        return getDao(clazz);
    }

    public static int[] getAllDbIndexes(MetaDatabaseHelper metaDatabaseHelper) throws SQLException  {
        // Selects only distinct db_index values, so each returned LayerRaster carries just its
        // index. For example, rasters at indexes 1, 1 and 2 yield the two values 1 and 2.
        List<LayerRaster> layerRasters = metaDatabaseHelper.getDaoFor(LayerRaster.class).queryBuilder().distinct().selectColumns("db_index").query();
        if(layerRasters == null || layerRasters.size() == 0) {
            // An empty table gives an empty array, never null.
            return new int[0];
        } else {
            try {
                int size = layerRasters.size();
                int[] result = new int[size];
                for (int i = 0; i < size; i++) {
                   result[i] = layerRasters.get(i).getDbIndex();
                }
                return result;
            } catch (NumberFormatException e) {
                Log.d(MetaDatabaseHelper.class.getSimpleName(), e.getMessage());
                return new int[0];
            }
        }
    }

    public Context getContext() {
        return context;
    }
}
