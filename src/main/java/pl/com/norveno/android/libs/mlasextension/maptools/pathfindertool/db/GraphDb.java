/*
 * Reads road segments from the g_siec table into GSiec objects. getAllGSiec runs a fixed query
 * over every row and reads columns by position. getNearestRoad has AMLDatabase build a query
 * around a map extent and its center, reads only the first row, and finds columns by name. Both
 * decode the geometry from WKB with a JTS reader, tag it with SRID 2180, and close the statement
 * in a finally block. Parse and database errors are printed and swallowed rather than thrown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.db;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.model.GSiec;

public class GraphDb {

	/**
	 * Passed to the query builder in getNearestRoad.
	 */
	static final boolean DEBUG = false;

	@SuppressWarnings("unused")
	private static final String TAG = "GraphDb";

	private final AMLDatabase database;

	public GraphDb(AMLDatabase database) {
		this.database = database;
	}

	/**
	 * Returns one GSiec per row. After a parse or database error it returns the rows read so far,
	 * because the exception is caught and the list is still returned.
	 */
	public List<GSiec> getAllGSiec() {
		List<GSiec> gSiecList = new ArrayList<GSiec>();
		Stmt stmt = null;

		try {

			WKBReader reader = new WKBReader(new GeometryFactory(new PackedCoordinateSequenceFactory()));

			// The selected column order must match the positional reads below. Index 0 is the WKB
			// geometry, and indexes 1 to 14 follow the GSiec constructor's argument order.
			stmt = database.prepare("SELECT AsBinary(Geometry) AS BGeom, id_ob, dl, wlasnosc,"
					+ " rodz_dr, wezel_we, wezel_wy, stan, ogr_nosn, ogr_brakp, ogr_pnnach, ogr_wys, ogr_szer, ogr_nach, szer_j"
					+ " FROM g_siec");

			while (stmt.step()) {
				byte[] bytesOfWKB = stmt.column_bytes(0);
				// A row without geometry ends the method with null instead of a list. The finally
				// block still closes the statement.
				if (bytesOfWKB == null) {
					return null;
				}

				Geometry geom = reader.read(new AMLDatabase.ByteArrayInStream(bytesOfWKB));
				// Every geometry is tagged with SRID 2180, whatever srid is used elsewhere.
				geom.setSRID(2180);

				GSiec gSiec = new GSiec(geom, stmt.column_string(1), stmt.column_int(2), stmt.column_string(3),
						stmt.column_string(4), stmt.column_int(5), stmt.column_int(6), stmt.column_string(7),
						stmt.column_double(8), stmt.column_string(9), stmt.column_string(10), stmt.column_double(11),
						stmt.column_double(12), stmt.column_double(13), stmt.column_double(14));

				gSiecList.add(gSiec);
			}
		} catch (ParseException | IOException e) {
			e.printStackTrace();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}

		return gSiecList;
	}

	/**
	 * Returns the first row of the generated query as a GSiec. It returns null when no row
	 * matches, when the geometry is null, or when an error occurs before the object is built.
	 */
	public GSiec getNearestRoad(int srid, MapExtent mapExtent) {

		String minX = getStringValueOf(mapExtent.getMinX(), true);
		String minY = getStringValueOf(mapExtent.getMinY(), true);
		String maxX = getStringValueOf(mapExtent.getMaxX(), false);
		String maxY = getStringValueOf(mapExtent.getMaxY(), false);

		// isMapEpsg is false only when srid is 2180, and true for any other value.
		String useIndex = String.valueOf(srid);
		String epsg = String.valueOf(2180);
		boolean isMapEpsg = !(useIndex.equals(epsg));

		// Columns are later looked up by name, so the order of this list does not affect the reads
		// below.
		List<String> selectFields = new ArrayList<String>();
		selectFields.add(GSiec.WEZEL_WE);
		selectFields.add(GSiec.WEZEL_WY);
		selectFields.add(GSiec.DL);
		selectFields.add(GSiec.WLASNOSC);
		selectFields.add(GSiec.RODZ_DR);
		selectFields.add(GSiec.GEOMETRY);
		selectFields.add(GSiec.ID_OB);
		selectFields.add(GSiec.STAN);
		selectFields.add(GSiec.OGR_NOSN);
		selectFields.add(GSiec.OGR_BRAKP);
		selectFields.add(GSiec.OGR_PNNACH);
		selectFields.add(GSiec.OGR_WYS);
		selectFields.add(GSiec.OGR_SZER);
		selectFields.add(GSiec.OGR_NACH);
		selectFields.add(GSiec.SZER_J);

		StringBuilder queryStr = database.getQueryForGeometryWithAttributes(GSiec.TABLE_NAME, selectFields,
				new StringBuilder(), mapExtent.getCenter(), minX, minY, maxX, maxY,
				useIndex, epsg, isMapEpsg, DEBUG);

		GSiec roadModel = null;
		Stmt stmt = null;

		try {
			WKBReader reader = new WKBReader(new GeometryFactory(new PackedCoordinateSequenceFactory()));

			stmt = database.prepare(queryStr.toString());
			// Only the first row is read, and any further rows are ignored.
			if (stmt.step()) {
				// The geometry column is found under the alias BGeom, which the generated query
				// must supply.
				byte[] bytesOfWKB = stmt.column_bytes(database.findColumnIdxByNameInStmt(stmt, "BGeom"));
				if (bytesOfWKB == null) {
					return null;
				}

				Geometry geom = reader.read(new AMLDatabase.ByteArrayInStream(bytesOfWKB));
				geom.setSRID(2180);

				roadModel = new GSiec(geom,
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.ID_OB)),
						stmt.column_int(database.findColumnIdxByNameInStmt(stmt, GSiec.DL)),
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.WLASNOSC)),
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.RODZ_DR)),
						stmt.column_int(database.findColumnIdxByNameInStmt(stmt, GSiec.WEZEL_WE)),
						stmt.column_int(database.findColumnIdxByNameInStmt(stmt, GSiec.WEZEL_WY)),
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.STAN)),
						stmt.column_double(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_NOSN)),
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_BRAKP)),
						stmt.column_string(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_PNNACH)),
						stmt.column_double(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_WYS)),
						stmt.column_double(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_SZER)),
						stmt.column_double(database.findColumnIdxByNameInStmt(stmt, GSiec.OGR_NACH)),
						stmt.column_double(database.findColumnIdxByNameInStmt(stmt, GSiec.SZER_J)));
			}
		} catch (ParseException | IOException e) {
			e.printStackTrace();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}

		return roadModel;
	}

	/**
	 * Values above 200 are rounded outward, so the extent can only grow. For example, minX
	 * 512345.7 becomes "512345.0" and maxX 512400.2 becomes "512401.0". Values of 200 or less,
	 * such as 19.5, pass through unrounded.
	 */
	private String getStringValueOf(double value, boolean isMin) {
		if (value > 200) {
			if (isMin) {
				value = Math.floor(value);
			} else {
				value = Math.ceil(value);
			}
		}
		return String.valueOf(value);
	}
}
