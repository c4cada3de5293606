/*
 * Fills an empty hash column of a survey table with a digest of each row's fields. fillWithHash
 * first reads every row whose hash is NULL or empty into memory and closes that statement. It then
 * updates the rows by guid inside one transaction, computing each value in calculateSurveyHash
 * from the row's text fields and the first coordinate of its geometry.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.util.Base64;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;

public class SurveyHashHelper {
    /**
     * Metoda służąca do obliczania hashcodów ankiet, które nie mają jeszcze hasha
     */
    public static void fillWithHash(Database databasePath, String tableName) {
        try {
            List<String[]> hashes = new ArrayList<>();

            Stmt statement = null;

            try {
                // Geometry is transformed to SRID 4326 and read as WKT so calculateSurveyHash can
                // parse it; the column order here is the order of the array fields.
                statement = databasePath.prepare("SELECT guid, add_date, mod_date, user_name, surveytype, AsWkt(Transform(Geometry, 4326)) FROM " + tableName + " WHERE hash IS NULL OR hash = ''");
                while (statement.step()) {
                    hashes.add(
                            new String[]{
                                    statement.column_string(0),
                                    statement.column_string(1),
                                    statement.column_string(2),
                                    statement.column_string(3),
                                    statement.column_string(4),
                                    statement.column_string(5)
                            }
                    );
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }

            if (!hashes.isEmpty()) {
                // Runs again on every call that finds rows to hash and is skipped if the index already
                // exists; fails if guids repeat, which drops to the outer catch before any update.
                databasePath.exec("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + tableName + "_guid ON " + tableName + " (guid);", null);

                try {
                    databasePath.exec("BEGIN", null);
                    // One prepared statement is reused; the reset after each step lets it run
                    // again with the next bound pair.
                    statement = databasePath.prepare("UPDATE " + tableName + " SET hash=? WHERE guid = ?");
                    for (String[] hashParams : hashes) {
                        statement.bind(1, calculateSurveyHash(hashParams[0], hashParams[1], hashParams[2], hashParams[3], hashParams[4], hashParams[5]));
                        statement.bind(2, hashParams[0]);
                        statement.step();

                        statement.reset();
                    }
                    databasePath.exec("COMMIT", null);
                } catch (dorvoza.Exception e) {
                    databasePath.exec("ROLLBACK", null);
                    e.printStackTrace();
                } catch (RuntimeException | NoSuchAlgorithmException | UnsupportedEncodingException | ParseException e) {
                    databasePath.exec("ROLLBACK", null);
                    throw e;
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }

        } catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException | ParseException e) {
            e.printStackTrace();
        }
    }

    private static String calculateSurveyHash(String guid, String addDate, String modDate, String userName, String surveyType, String firstPointWkt) throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException {
        Geometry firstPoint = new WKTReader().read(firstPointWkt);
        // Only the first coordinate counts: x goes into lat and y into cycle, each rounded to 4
        // decimal places via roundToDecimalPlaces.
        String lat = String.valueOf(NumberUtils.roundToDecimalPlaces(firstPoint.getCoordinates()[0].x, 4));
        String cycle = String.valueOf(NumberUtils.roundToDecimalPlaces(firstPoint.getCoordinates()[0].y, 4));
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // Fields are joined with ";", and two separators follow surveyType, leaving an empty field
        // before lat.
        String hashString = guid + ";" + addDate + ";" + modDate + ";" + userName + ";" + surveyType + ";" + ";" + lat + ";" + cycle;
        byte[] hashStringBytes = hashString.getBytes("UTF-8");
        md.update(hashStringBytes, 0, hashStringBytes.length);

        byte[] hash = md.digest();
        // The 20-byte SHA-1 digest becomes a 28-character Base64 string with no line break.
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }
}
