/*
 * Stores GPS track points in a SpatiaLite database and moves them to and from ESRI shapefiles. The
 * constructor creates the database file once from SQL lines in a raw resource. Most other methods
 * open the path they are given and close it in a finally block, so each call works on its own
 * connection. getDatabaseVersion and setDatabaseVersion open nothing and need a database that is
 * already open, as in the constructor. Points are written with addPoint and exported with
 * createTrackLogShapeFile. tracklogValidation loads a shapefile as a temporary virtual table and
 * tests each row's hash.
 */
package pl.com.norveno.android.libs.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorvoza.AttributeMaxLength;
import dorvoza.Database;
import dorvoza.Stmt;
import dorvoza.TableResult;

import pl.com.norveno.android.libs.TrackLogItem;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.tracklog.R;
import pl.com.norveno.android.libs.utils.TrackLogSecurity;

public class TrackLogDatabase extends Database {
    private static final int CURRENT_DATABASE_VERSION = 1;
    private static final String TAG = TrackLogDatabase.class.getSimpleName();
    private static final String ENCODING = "UTF-8";
    private static final String TRACKLOG_TABLE_NAME = "tracklog";
    private static final String TRACKLOG_VALIDATION_TABLE_NAME = "validation";
    private static final int WGS84 = 4326;
    private static final java.lang.String TRACKLOG_FILE_NAME = "trac_WGS84";
    private static final int OPEN_MODE_READWRITE = 2;
    private static final String TRACKLOG_ID_COLUMN = "track_id";
    private static final String TRACKLOG_TIMESTAMP_COLUMN = "timestamp";
    private static final String TRACKLOG_HASH_COLUMN = "hash";
    private static final String GPS_STATUS_COLUMN = "gps_status";
    private static final String GPS_SATS_COLUMN = "gps_sats";
    private static final String GPS_PDOP_COLUMN = "gps_pdop";
    private static final String GPS_HRMS_COLUMN = "gps_hrms";
    private static final String GPS_VRMS_COLUMN = "gps_vrms";
    private static final String GPS_ALT_COLUMN = "gps_alt";
    private static final String GPS_AGE_COLUMN = "gps_age";
    private static final String GPS_SPEED_COLUMN = "gps_speed";
    private static final String GPS_BEARING_COLUMN = "gps_bear";
    private static final String TRACKLOG_GEOMETRY_COLUMN = "Geometry";

    /**
     * The path comes from the persisted track log setting, the same path tracklogValidation opens.
     */
    public static String getDbPathDefault(Context context) {
        return TrackLogSettingPersister.getTrackLogDbPath(context);
    }

    public TrackLogDatabase(Context context) throws dorvoza.Exception {
        final File dbFile = new File(getDbPathDefault(context));
        // Runs only when the configured file is missing: open with the create flag, call
        // spatialite_create, run each line the reader returns as one statement, stamp user_version
        // 1, then close. An existing file is left as it is, with no version check.
        if (!dbFile.exists()) {
            Log.e(TAG, "Creating tracklog db");
            final String dbPathActual = dbFile.getAbsolutePath();
            open(dbPathActual, OPEN_MODE_READWRITE | dorvoza.Constants.SQLITE_OPEN_CREATE);
            spatialite_create();
            final SQLRawResourcesTextReader sqlRawResourcesReader = new SQLRawResourcesTextReader(context.getResources(), ENCODING);
            List<String> queries = sqlRawResourcesReader.readLines(R.raw.create_tracklog_db);
            for (String query: queries) {
                exec(query, null);
            }
            setDatabaseVersion(CURRENT_DATABASE_VERSION);
            close();
        }
    }

    /**
     * Returns the highest track_id plus one, computed by SQLite, or 0 when no row comes back or
     * the database cannot be opened or read. The return inside try still runs the finally, so the
     * statement and connection are closed first.
     */
    public int getNextTrackId(String trackLogPath) {
        Stmt stmt = null;
        try {
            try {
                open(trackLogPath, dorvoza.Constants.SQLITE_OPEN_READONLY);
                stmt = prepare("SELECT MAX(" + TRACKLOG_ID_COLUMN + ") + 1 FROM " + TRACKLOG_TABLE_NAME);
                if (stmt.step()) {
                    return stmt.column_int(0);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error retrieving tracklog id sequence");
        }
        return 0;
    }

    public Integer getDatabaseVersion() {
        TableResult databaseVersion = new TableResult(1);
        try {
            exec("PRAGMA user_version", databaseVersion);
        } catch (dorvoza.Exception e) {
           e.printStackTrace();
        }
        return Integer.valueOf(String.valueOf(((String[])databaseVersion.rows.firstElement())[0]));
    }

    /**
     * Failures are only printed, so callers cannot tell that the write did not happen.
     */
    public void setDatabaseVersion(int version) {
        try {
            exec("PRAGMA user_version = " + version + ";", null);
        } catch (dorvoza.Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Inserts one point. Bind indices follow the column order in prepareInsertQuery, so 1-12 are
     * attributes and 13-15 become the point's X, Y and Z as longitude, latitude and altitude.
     */
    public void addPoint(String dbPath, TrackLogItem item) {
        Stmt stmt = null;
        try {
            open(dbPath, OPEN_MODE_READWRITE);
            stmt = prepare(prepareInsertQuery(TRACKLOG_TABLE_NAME));
            stmt.bind(1, item.dateTime);
            stmt.bind(2, item.hash);
            stmt.bind(3, item.tracklogId);
            // Null GPS fields are skipped, leaving those parameters unbound for this insert.
            if (item.gpsStatus != null) stmt.bind(4, item.gpsStatus);
            if (item.gpsSats != null) stmt.bind(5, item.gpsSats);
            if (item.gpsPdop != null) stmt.bind(6, item.gpsPdop);
            if (item.gpsHrms != null) stmt.bind(7, item.gpsHrms);
            if (item.gpsVrms != null) stmt.bind(8, item.gpsVrms);
            if (item.gpsEllAlt != null) stmt.bind(9, item.gpsEllAlt);
            if (item.gpsAge != null) stmt.bind(10, item.gpsAge);
            if (item.speed != null) stmt.bind(11, item.speed);
            if (item.bearing != null) stmt.bind(12, item.bearing);
            stmt.bind(13, item.longitude);
            stmt.bind(14, item.latitude);
            stmt.bind(15, item.altitude);
            // One step executes the insert; errors are printed and not passed to the caller.
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    close();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the insert for tableName with twelve plain parameters, plus a 3D point that
     * SpatiaLite's MakePointZ makes from the last three, tagged with SRID 4326 (WGS84).
     */
    private String prepareInsertQuery(String tableName) {
        return "INSERT INTO '" + tableName + "' (timestamp,hash,track_id,gps_status,gps_sats,gps_pdop,gps_hrms,gps_vrms,gps_alt,gps_age,gps_speed,gps_bear,Geometry" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,MakePointZ(?,?,?," + WGS84 + "))";
    }

    /**
     * Exports the tracklog table's Geometry column to a shapefile whose base path is
     * outputFolder/trac_WGS84, with timestamp and hash as character fields of width 20 and 40.
     * Returns true only when dumpShp returns a positive value; errors give false.
     */
    public boolean createTrackLogShapeFile(String trackLogPath, File outputFolder) {
        try {
            open(trackLogPath, OPEN_MODE_READWRITE);
            final AttributeMaxLength attributeTime = new AttributeMaxLength(TRACKLOG_TIMESTAMP_COLUMN,
                    20, 'C' /*field type: Character*/);
            final AttributeMaxLength attributeHash = new AttributeMaxLength(TRACKLOG_HASH_COLUMN,
                    40, 'C' /*field type: Character*/);
            if (dumpShp(TRACKLOG_TABLE_NAME, "Geometry", new File(outputFolder, TRACKLOG_FILE_NAME).getPath(), ENCODING, "NULL",
                    new AttributeMaxLength[]{attributeTime, attributeHash}) > 0) {
                return true;
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Deletes every row but keeps the table; a failed delete is printed, while a failure in close
     * is thrown.
     */
    public void removeTrackLogData(String dbPath) throws dorvoza.Exception {
        try {
            open(dbPath, OPEN_MODE_READWRITE);
            exec("DELETE FROM " + TRACKLOG_TABLE_NAME + ";", null);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }  finally {
            close();
        }
    }

    /**
     * Returns whether the table has at least one row rather than the count itself: a count of "0"
     * gives false and "12" gives true.
     */
    public boolean getTrackLogPointsCount(String dbPath) throws dorvoza.Exception {
        TableResult trackLogCount = new TableResult(1);
        try {
            open(dbPath, dorvoza.Constants.SQLITE_OPEN_READONLY);
            exec("SELECT COUNT(*) FROM " + TRACKLOG_TABLE_NAME + ";", trackLogCount);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return Integer.valueOf(String.valueOf(((String[])trackLogCount.rows.firstElement())[0])) > 0;
    }

    /**
     * Checks a shapefile against the hashes of its points. It opens the configured database, not a
     * path from the caller, maps the file as the virtual table validation and copies every row
     * into TrackLogItems. It then drops the table before checking, so a later call can create it
     * again.
     */
    public TrackLogValidtionResult tracklogValidation(Context context, File shapefile) throws dorvoza.Exception {
        Log.d(TAG, "Importing " + shapefile.getAbsolutePath() + " into " + TRACKLOG_VALIDATION_TABLE_NAME);
        try {
            open(TrackLogSettingPersister.getTrackLogDbPath(context), OPEN_MODE_READWRITE);
            // VirtualShape takes the shapefile path without extension, the charset and SRID 4326;
            // ${path} is filled in below.
            final String virtualShape = "CREATE VIRTUAL TABLE " + TRACKLOG_VALIDATION_TABLE_NAME + " USING VirtualShape('${path}', " + ENCODING + ", 4326)";
            final String path = filePathWithoutExtension(shapefile.getAbsolutePath());
            final String validateShape = virtualShape.replace("${path}", path);
            final List<TrackLogItem> validationTrackLogItems = new ArrayList<>();
            exec(validateShape, null);
            Stmt stmt = null;
            try {
                stmt = this.prepare("SELECT " + TRACKLOG_TIMESTAMP_COLUMN + "," + TRACKLOG_HASH_COLUMN + ","
                        + "X(Geometry),Y(Geometry),Z(Geometry),"
                        + TRACKLOG_ID_COLUMN
                        + " FROM " + TRACKLOG_VALIDATION_TABLE_NAME);
                while (stmt.step()) {
                    final TrackLogItem trackLogItem = new TrackLogItem(stmt.column_string(0), stmt.column_string(1),
                            stmt.column_double(2), stmt.column_double(3), stmt.column_double(4), stmt.column_int(5));
                    validationTrackLogItems.add(trackLogItem);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                exec("DROP TABLE IF EXISTS " + TRACKLOG_VALIDATION_TABLE_NAME, null);
            }
            // The first item whose hash fails ends the check as INVALID; a shapefile with no rows
            // passes as SUCCESS.
            for (TrackLogItem i : validationTrackLogItems) {
                if (!TrackLogSecurity.isHashValid(i)) {
                    return TrackLogValidtionResult.INVALID;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return TrackLogValidtionResult.INVALID;
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.getMessage());
            return TrackLogValidtionResult.INVALID_TABLE_SCHEMA;
        } finally {
            close();
        }
        return TrackLogValidtionResult.SUCCESS;
    }

    /**
     * Strips the text after the last dot, so /sd/trac_WGS84.shp becomes /sd/trac_WGS84; a path
     * with no dot is returned unchanged.
     */
    private static final String filePathWithoutExtension(final String path) {
        final int indexOfExtensionDot = path.lastIndexOf('.');
        return (-1 != indexOfExtensionDot) ? path.substring(0, indexOfExtensionDot) : path;
    }
}
