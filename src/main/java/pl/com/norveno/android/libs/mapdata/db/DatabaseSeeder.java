/*
 * Prepares and migrates the app's SQLite databases from bundled assets by copying or unzipping
 * prebuilt files to paths taken from AppProperties, running SQL scripts statement by statement,
 * and applying version converters. Both executeSqlFromStream overloads split scripts by the same
 * line rule; one runs on a Database and the other on an ORMLite connection source. Seeding the
 * meta database also imports default styles from a second database file, which needs an open
 * transaction on the passed SQLiteDatabase.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;

import dorvoza.Database;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatabaseSeeder {

	private static final String TAG = "DatabaseSeeder";

	/**
	 * A line starting with either marker is skipped whole. The check is on the raw line, so an
	 * indented comment or a comment after code is sent to SQLite as part of a statement.
	 */
	private static final String SQL_COMMENT = "--";
	private static final String REGULAR_COMMENT = "/*";
	private static final String[] DB_FOREST_NUM_FILES = {};

	/**
	 * Asset paths that seedMetaDatabase runs in this order.
	 */
	private static final String META_DB_SEED_FILES[] = { "sql/tms_insert.sql", "sql/style_resources_insert.sql" };

	public static void seedMetaDatabase(ConnectionSource databaseConnection, SQLiteDatabase database, AssetManager assetManager, File sourceDB) throws SQLException {
		InputStream insertFileInputStream;
		// A missing or unreadable seed asset is logged and skipped, and seeding goes on with the
		// remaining files.
		for (String fileName : META_DB_SEED_FILES) {
			try {
				insertFileInputStream = assetManager.open(fileName);
				executeSqlFromStream(databaseConnection, insertFileInputStream);
			} catch (IOException e) {
				Log.e(TAG, "Cannot open seed file " + fileName + ", skipping");
			}
		}
		copyDefaultStyles(database, sourceDB);
	}

	private static void copyDefaultStyles(SQLiteDatabase database, File sourceDb) throws SQLException {
		// SQLite refuses ATTACH inside a transaction, so the caller's transaction is committed
		// first and a new one is begun at the end, leaving the caller inside a transaction as
		// before. Calling this without an open transaction throws.
		database.setTransactionSuccessful();
		database.endTransaction();
		database.execSQL("ATTACH DATABASE ? AS new_meta", new Object[] { sourceDb.getAbsolutePath() });
		// Copies every default_style row from the attached file into this database's table of the
		// same columns.
		database.execSQL("INSERT INTO default_style(id,description,required_attribute,layer_name,sld_xml,name) "
				+ "SELECT id,description,required_attribute,layer_name,sld_xml,name " + "FROM new_meta.default_style");
		database.execSQL("DETACH DATABASE new_meta");
		database.beginTransaction();
	}

	public static void executeOnMetaDatabase(ConnectionSource databaseConnection, InputStream file) throws SQLException {
		executeSqlFromStream(databaseConnection, file);
	}

	public static void seedDatabase(Database db, AssetManager am, Context context) throws SQLException {
	}

	/**
	 * Overwrites the meta database file at the configured path with the named asset.
	 */
	public static void copyMetaDatabaseFromAssets(AssetManager am, String filename) throws IOException {
		File metaDbFile = new File(AppProperties.getInstance().getMetaDbPath());
		copyFileFromAssets(am, metaDbFile, filename);
	}

	public static void copyVectorDatabaseFromAssets(AssetManager am, String filename) throws IOException {
		File vectorDbFile = new File(AppProperties.getInstance().getVectorDbPath());
		copyFileFromAssets(am, vectorDbFile, filename);
	}

	public static void copyCompressedVectorDatabaseFromAssets(AssetManager am, String filename) throws IOException {
		InputStream is = am.open(filename);
		String basePath = AppProperties.getInstance().getBaseFilePath();
		// The archive is unpacked under the base file path, so the paths of its entries decide
		// where the vector database lands.
		DecompressHelper.unzip(is, basePath);
	}

	/**
	 * Overwrites target if it already exists, and both streams are closed even when the copy
	 * throws.
	 */
	public static void copyFileFromAssets(AssetManager am, File target, String filename) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = am.open(filename);
			os = new FileOutputStream(target);
			IOUtils.copy(is, os);
			os.flush();
		} finally {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
		}
	}

	/**
	 * Runs every converter whose matches() accepts this version pair, in pool order: first its SQL
	 * script if it has one, then its advancedConverter step. An SQLException is thrown when the
	 * script stream cannot be opened or closed.
	 */
	public static void upgadeDatabase(Database db, AssetManager am, int oldVersion, int currentVersion) throws SQLException {
		for (DataDbConverter converter : DbConverterPoolHelper.getDataDbConverters()) {
			if (converter.matches(oldVersion, currentVersion)) {
				InputStream is = null;
				try {
					is = converter.getConverterFileStream(am);
					// A converter without a script returns null here and runs only its
					// advancedConverter step.
					if (is != null) {
						executeSqlFromStream(db, is);
					}
					converter.advancedConverter(db);
				} catch (IOException e) {
					Log.e(TAG, "Cannot open converter script: " + e.getMessage());
					throw new SQLException("Error converting database");
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						Log.e(TAG,
								"Error converting database from version " + oldVersion + " to version " + currentVersion
										+ ": " + e.getMessage());
						throw new SQLException("Error converting database");
					}
				}
			}
		}
	}

	/**
	 * Each statement is the lines read since the last line ending in ';', joined with newlines.
	 * For example, 'INSERT INTO t' followed by 'VALUES (1);' runs once as 'INSERT INTO t\nVALUES
	 * (1);\n'. Text after the last semicolon never runs, and a line with spaces after its ';' does
	 * not end a statement.
	 */
	public static void executeSqlFromStream(Database db, InputStream insertFileInputStream) throws SQLException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(insertFileInputStream));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();
			try {
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(SQL_COMMENT) || line.startsWith(REGULAR_COMMENT))
						continue;
					stringBuilder.append(line).append('\n');
					if (line.endsWith(";")) {
						db.exec(stringBuilder.toString(), null);
						stringBuilder.setLength(0);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Read errors are only logged, so statements already run stay applied and the caller
			// sees no exception.
			Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Cannot execute statement on database: " + e.getMessage());
			// Any failure from db.exec becomes a checked SQLException that stops the script at
			// that statement; earlier statements are not undone here.
			throw new SQLException("Cannot execute statement on database: " + e.getMessage(), e);
		}
	}

	/**
	 * Uses the same line splitting as the Database overload; errors from executeStatement
	 * propagate as SQLException. Only IOExceptions are swallowed.
	 */
	private static void executeSqlFromStream(ConnectionSource connectionSource, InputStream insertFileInputStream) throws SQLException {
		// A single read-write connection runs every statement of the script.
		DatabaseConnection databaseConnection = connectionSource.getReadWriteConnection(null);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(insertFileInputStream));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();
			try {
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(SQL_COMMENT) || line.startsWith(REGULAR_COMMENT))
						continue;
					stringBuilder.append(line).append('\n');
					if (line.endsWith(";")) {
						databaseConnection.executeStatement(stringBuilder.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
						stringBuilder.setLength(0);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
		}
	}
}
