/*
 * Upgrades the spatial data database to version 19 in code rather than from a script file.
 * advancedConverter runs two statements in order: first it prefixes every id_ob in szkic_pnsw,
 * then it deletes g_sketch_species_sparea rows that point at no szkic_pnsw row. Any library error
 * ends in a RuntimeException.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

public class MLasEighteenToNineteenDataDbConverter extends DataDbConverter {

    @Override
    public void advancedConverter(Database spatialite) {
        try {
            // Both steps run in one transaction, so a failure leaves the ids unprefixed and the
            // upgrade, retried on the next open, prefixes them once.
            spatialite.exec("BEGIN", null);
            try {
                updateIdObSzkicPnsw(spatialite);
                deleteBrokenGSketchSpeciesSparea(spatialite);
                spatialite.exec("COMMIT", null);
            } catch (dorvoza.Exception e) {
                spatialite.exec("ROLLBACK", null);
                throw e;
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            // advancedConverter declares no checked exceptions, so the library exception is
            // wrapped to reach the caller.
            throw new RuntimeException(e);
        }
    }

    private void deleteBrokenGSketchSpeciesSparea(Database spatialite) throws dorvoza.Exception {
        Stmt stmt = null;
        try {
            // This runs after the id update, so the NOT IN subquery compares against the prefixed
            // ids.
            stmt = spatialite.prepare("DELETE FROM g_sketch_species_sparea "
                    + "WHERE sketch_special_area_id NOT IN "
                    + "(SELECT id_ob FROM szkic_pnsw)");
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    private void updateIdObSzkicPnsw(Database spatialite) throws dorvoza.Exception{
        Stmt stmt = null;
        try {
            // substr takes the first four characters of id_szkic, and the multiplication turns
            // them into a number. For example, id_szkic '1234AB' with id_ob 56 gives 56 +
            // 1234*1000000000 = 1234000000056. A single step runs the whole UPDATE.
            stmt = spatialite.prepare("UPDATE szkic_pnsw SET id_ob = id_ob + substr(id_szkic,1,4)*1000000000");
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 19;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets) throws IOException {
        // No script stream is supplied, because all of the work is done in advancedConverter.
        return null;
    }

}
