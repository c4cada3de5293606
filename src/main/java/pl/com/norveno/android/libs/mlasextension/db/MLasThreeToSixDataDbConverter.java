/*
 * Upgrades the spatial data database to version 6 by giving the odnowienia table a fixed schema.
 * If a table named odnowienia already exists, it is renamed to the first free name odnowienia1,
 * odnowienia2 and so on, and its geometry registration and spatial index are rebuilt under that
 * name. A new empty odnowienia table is then created with a MULTIPOLYGON geometry column and a
 * spatial index.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

public class MLasThreeToSixDataDbConverter extends DataDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 6;
	}

	@Override
	public void advancedConverter(Database spatialite) {
		String tableName = "odnowienia";
		// szukamy sparametryzowanej nazwy tabeli
		boolean searching = true;
		String name = tableName;
		int suffix = 0;
		// Example: with odnowienia and odnowienia1 present, the loop checks odnowienia (count 1),
		// then odnowienia1 (count 1), then odnowienia2 (count 0), and sets tableName to
		// odnowienia2.
		while (searching) {
			Stmt prepare;
			try {
				prepare = spatialite.prepare("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + name + "';");
				try {
					if (prepare.step()) {
						int column_int = prepare.column_int(0);
						if (column_int > 0) {
							// The candidate suffix grows until a free table name is found.
							name = tableName + (++suffix);
						} else {
							tableName = name;
							searching = false;
						}
					}
				} finally {
					prepare.close();
				}
			} catch (dorvoza.Exception e) {
				Log.e(this.getClass().getSimpleName(), e.toString());
				e.printStackTrace();
				// If the lookup fails, the method returns before any table is created.
				return;
			}
		}

		try {
			// tableName differs from odnowienia only when the old table existed and must be moved
			// aside.
			if (!"odnowienia".equalsIgnoreCase(tableName)) {
				// pobieramy infor na temat znaczenia kolumny geometry w
				// tabeli geometry_columns
				int srid = 0;
				int coordDimension = 0;
				// If geometry_columns has no row for the table, srid and coordDimension stay 0.
				Stmt stmt = spatialite.prepare("SELECT srid, coord_dimension FROM geometry_columns WHERE f_table_name LIKE '" + "odnowienia" + "';");
				try {
					if (stmt.step()) {
						// pobrano wartosci
						srid = stmt.column_int(0);
						coordDimension = stmt.column_int(1);
					}
				} finally {
					stmt.close();
				}
				// The geometry type is read before DiscardGeometryColumn removes the registration
				// that holds it.
				String geometryType = ((VectorDatabase) spatialite).get_geometry_type("odnowienia");
				// Usuwamy kolumne geometry
				spatialite.exec("SELECT DiscardGeometryColumn('" + "odnowienia" + "', 'Geometry');", null);
				// Usuwamy spatialny indeks
				spatialite.exec("DROP TABLE idx_" + "odnowienia" + "_Geometry;", null);
				// zmieniamy nazwe tabeli
				spatialite.exec("ALTER TABLE " + "odnowienia" + " RENAME TO " + tableName + ";", null);

				// Przywracamy ostatecznie poprawna kolumne geometry
				spatialite.exec("SELECT RecoverGeometryColumn('" + tableName + "', 'Geometry'," + srid + ",'" + geometryType + "'," + coordDimension + ");", null);

				// Tworzymy spatialny indeks
				spatialite.exec("SELECT CreateSpatialIndex('" + tableName + "', 'Geometry');", null);
			}
			
			//tworzony kolejne tabele
			spatialite.exec("CREATE TABLE odnowienia("
					+ " PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "kod_ob TEXT,"
					+ "uwagi TEXT,"
					+ "guid TEXT UNIQUE,"
					+ "photos TEXT,"
					+ "movies TEXT,"
					+ "records TEXT,"
					+ "add_date TEXT,"
					+ "mod_date TEXT," 
					+ "user_name TEXT"
					 + ");", null);
			
			// Tworzymy kolumny z obiektem
			spatialite.exec("SELECT AddGeometryColumn('odnowienia', 'Geometry', 2180, 'MULTIPOLYGON', 2, 0);", null);

			// Tworzymy spatialny indeks
			spatialite.exec("SELECT CreateSpatialIndex('odnowienia', 'Geometry');", null);
			
		} catch (dorvoza.Exception e1) {
			// Errors are logged but not rethrown, so steps that already ran are kept.
			Log.e(this.getClass().getSimpleName(), e1.toString());
			e1.printStackTrace();
		}
	}

	@Override
	public InputStream getConverterFileStream(AssetManager assets) throws IOException {
		return null;
	}

}
