/*
 * Stores and queries map goto objects, kept in one SpatiaLite table per MLasGotoObjectType, plus a
 * selection row in mlas_goto_config that names the chosen object by id and type. Cross-table
 * methods build a single SQL text by looping over MLasGotoObjectType.values() and joining the
 * per-table parts with + or UNION ALL, so a new enum value with a tableName is picked up by all of
 * them. Geometry is written as 2D WKB and turned into WGS84 inside SQL, then read back through
 * AsBinary and readObjectFromStatement, which relies on a fixed seven-column order. Most methods
 * hold AMLDatabase.acquireLock while they work and close each prepared statement in a finally
 * block. Database errors are rethrown as IllegalStateException, except in the two count methods,
 * which log and return 0.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Has no instance state of its own: every value lives in the database, so the singleton only gives
 * callers one shared entry point.
 */
public class MLasGotoObjectsService
{
	private final static String TAG = "MLasGotoObjectsService";
	private final static boolean DEBUG = false;

	/**
	 * Table holding the selected-object columns; getSelectedObjectId reads its first row and
	 * setSelectedObjectId updates every row in it.
	 */
	private static final String SELECTION_TABLE_NAME = "mlas_goto_config";
	private static final String KEY_ID = "PK_UID";
	private final static String KEY_DESCRIPTION = "description";
	private final static String KEY_TIMESTAMP = "create_timestamp";
	private final static String KEY_VISIBLE = "visible";
	private static final String KEY_OBJECT_NUMBER = "object_number";
	private static final String KEY_SELECTED_ID = "selected_goto_object_id";
	private static final String KEY_SELECTED_TYPE = "type";
	/**
	 * Used both to write and to parse create_timestamp. The fixed-width, zero-padded fields make
	 * text order match time order, which the ORDER BY in getAllObjects depends on. Locale.ENGLISH
	 * keeps the digits ASCII on any device locale.
	 */
	private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	private static MLasGotoObjectsService instance = null;

	private MLasGotoObjectsService() { }

	/**
	 * Lazily creates the single instance; synchronized so that two threads calling it at once
	 * cannot build two instances.
	 */
	public synchronized static MLasGotoObjectsService getInstance() {
		if (instance == null) {
			instance = new MLasGotoObjectsService();
		}

		return instance;
	}

	/**
	 * Clears the selection before emptying each type table, all under one lock, so the selection
	 * row is not left pointing at ids that no longer exist. The private setSelectedObjectId
	 * overload takes the db already held here instead of locking again.
	 */
	public void deleteAllObjects()
	{
		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			setSelectedObjectId(db, null);

			for (MLasGotoObjectType t : MLasGotoObjectType.values()) {
				db.exec("DELETE FROM " + t.tableName + ";", null);
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("deleteAllObjects - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Removes one row from the table of the selection's type. A missing id simply deletes nothing.
	 */
	public void deleteObject(MLasGotoObjectSelection selection)
	{
		String tsql = "DELETE FROM " + selection.type.tableName + " WHERE PK_UID= ?; ";

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt s = db.prepare(tsql);
			try {
				s.bind(1, selection.id);
				s.step();
			} finally {
				s.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("deleteObject - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Sums per-table subqueries in one row; with two types the text is SELECT (SELECT count(*)
	 * FROM a WHERE visible = 1)+(SELECT count(*) FROM b WHERE visible = 1).
	 */
	public int getVisibleObjectsCount()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");

		for (int i = 0; i < MLasGotoObjectType.values().length; i++)
		{
			sql.append("(SELECT count(*) FROM ");
			sql.append(MLasGotoObjectType.values()[i].tableName);
			sql.append(" WHERE visible = 1)");

			// A + goes only between parts, so the last subquery is not followed by a dangling
			// operator.
			if (i < MLasGotoObjectType.values().length - 1)
				sql.append('+');
		}

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt s = db.prepare(sql.toString());
			try {
				// The compound SELECT yields one row holding the total; 0 is returned if no row
				// comes back or if a database error is logged.
				if (s.step()) {
					return s.column_int(0);
				}
			} finally {
				s.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error counting goto objects");

			return 0;
		} finally {
			AMLDatabase.releaseLock();
		}

		return 0;
	}

	/**
	 * Same as getVisibleObjectsCount but without the visible filter, so hidden objects are counted
	 * too.
	 */
	public int getAllObjectsCount()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");

		for (int i = 0; i < MLasGotoObjectType.values().length; i++)
		{
			sql.append("(SELECT count(*) FROM ");
			sql.append(MLasGotoObjectType.values()[i].tableName);
			sql.append(')');

			if (i < MLasGotoObjectType.values().length - 1)
				sql.append('+');
		}

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt s = db.prepare(sql.toString());
			try {
				if (s.step()) {
					return s.column_int(0);
				}
			} finally {
				s.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error counting goto objects");

			return 0;
		} finally {
			AMLDatabase.releaseLock();
		}

		return 0;
	}

	/**
	 * Returns null when no row has the given PK_UID. The type name is selected as a quoted literal
	 * so that column 6 carries it for readObjectFromStatement.
	 */
	public MLasGotoObject findObjectById(MLasGotoObjectSelection selection)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT PK_UID,description,create_timestamp,");
		sql.append("AsBinary(Geometry),visible,object_number,'");
		sql.append(selection.type.toString());
		sql.append("' FROM ");
		sql.append(selection.type.tableName);
		sql.append(" WHERE PK_UID=?;");

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt getGotoObjectStmt = db.prepare(sql.toString());
			try {
				getGotoObjectStmt.bind(1, selection.id);
				if(getGotoObjectStmt.step()) {
					WKBReader reader = new WKBReader();
					// Stored geometry is WGS84, since every insert transforms to it, so that SRID
					// is stamped on the parsed result.
					return readObjectFromStatement(getGotoObjectStmt, reader, SpatialReferenceSystem.WGS84.srid);
				}
			} finally {
				getGotoObjectStmt.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("selectobjectById() - DorvoZaException", e);
        } finally {
            AMLDatabase.releaseLock();
		}

		return null;
	}

	/**
	 * Builds one MAX(object_number) query per table joined with UNION ALL, giving one row per
	 * table.
	 */
	public int getMaxObjectNumber()
	{
		int max = 0;
		StringBuilder sql = new StringBuilder();

		for (int i = 0; i < MLasGotoObjectType.values().length; i++)
		{
			sql.append("SELECT MAX(object_number)  FROM ");
			sql.append(MLasGotoObjectType.values()[i].tableName);

			if (i < MLasGotoObjectType.values().length - 1)
				sql.append(" UNION ALL ");
		}

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt s = db.prepare(sql.toString());
			try {
				while (s.step()) {
					// MAX returns NULL for an empty table or one with only NULL numbers, so those
					// rows are skipped. Starting from 0, tables whose maxima are 3, NULL and 7
					// give 7, and all-empty tables give 0.
					if (s.column(0) != null) {
						int m = s.column_int(0);

						if (m >= max) max = m;
					}
				}
			} finally {
				s.close();
			}
		} catch	(dorvoza.Exception e) {
			throw new IllegalStateException("getMaxObjectNumber() - DorvoZaException", e);
		} finally {
			AMLDatabase.releaseLock();
		}

		return max;
	}

	/**
	 * Inserts a point into the POINT table and returns it with the new id. The returned object
	 * holds the caller's point and srid as given, not the transformed copy that is stored.
	 */
	public MLasGotoObject insertPoint(Point point, int srid, String description, Date createTimestamp, boolean visible, Integer objectNumber)
	{
		MLasGotoObject result = null;
		String tsql;

		// A point already in WGS84 is stored as is; any other srid is wrapped in Transform to
		// WGS84, with the target srid formatted into the text because %1$d is filled before
		// prepare.
		if (srid == SpatialReferenceSystem.WGS84.srid)
			tsql ="INSERT INTO " + MLasGotoObjectType.POINT.tableName +
					" ( Geometry, description, create_timestamp, visible, object_number)" +
					" VALUES( GeomFromWKB(?, ?), ?, ?, ?, ?); SELECT last_insert_rowid(); ";
		else
			tsql = String.format(Locale.ENGLISH, "INSERT INTO " + MLasGotoObjectType.POINT.tableName +
					" ( Geometry, description, create_timestamp, visible,object_number)" +
					" VALUES( Transform( GeomFromWKB(?, ?), %1$d)," +
					" ?, ?, ?, ?); SELECT last_insert_rowid(); ", SpatialReferenceSystem.WGS84.srid);

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt stmt = db.prepare(tsql);

			try {
				// Output dimension 2, so any Z value on the point is not written to the WKB.
				WKBWriter wkbWriter = new WKBWriter(2);
				stmt.bind(1, wkbWriter.write(point));
				stmt.bind(2, srid);
				stmt.bind(3, description);
				stmt.bind(4, DB_DATETIME_FORMAT.format(createTimestamp));
				stmt.bind(5, !visible ? 0 : 1);

				// A null objectNumber is bound with no value, leaving object_number empty;
				// getMaxObjectNumber skips such rows.
				if (objectNumber != null) {
					stmt.bind(6, objectNumber);
				} else {
					stmt.bind(6);
				}

				// The SQL text holds the INSERT and then SELECT last_insert_rowid(). Each step
				// that yields a row overwrites insertedId, so the value read after prepare wins.
				Integer insertedId = null;
				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				stmt.prepare();

				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				result = new MLasGotoObject(insertedId, description, createTimestamp, point, visible, objectNumber, MLasGotoObjectType.POINT);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("insertPoint - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}

		return result;
	}

	/**
	 * Inserts an arbitrary geometry into the table of the given type. Its own SRID is written into
	 * GeomFromWKB and WGS84 is bound as the Transform target, so the input is always converted in
	 * SQL, even when it is already WGS84.
	 */
	public MLasGotoObject insertNewGotoObject(MLasGotoObjectType gotoObjectType, Geometry geom, String description, Date createTimestamp,
											  Integer objectNumber, boolean visible)
	{
		MLasGotoObject result = null;

		StringBuilder tsql = new StringBuilder();
		tsql.append("INSERT INTO ");
		tsql.append(gotoObjectType.tableName);
		tsql.append(" (Geometry,description,create_timestamp,visible,object_number) ");
		tsql.append("VALUES (Transform( GeomFromWKB(?, ");
		tsql.append(geom.getSRID());
		tsql.append("), ?), ?, ?, ?, ?); SELECT last_insert_rowid();");

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt stmt = db.prepare(tsql.toString());
			try {
				WKBWriter wkbWriter = new WKBWriter(2);

				stmt.bind(1, wkbWriter.write(geom));
				stmt.bind(2, SpatialReferenceSystem.WGS84.srid);
				stmt.bind(3, description);
				stmt.bind(4, DB_DATETIME_FORMAT.format(createTimestamp));
				stmt.bind(5, !visible ? 0 : 1);

				if (objectNumber != null)
					stmt.bind(6, objectNumber);

				Integer insertedId = null;
				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				stmt.prepare();

				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				// The returned object carries no geometry; callers needing it must reload it, for
				// example with findObjectById.
				result = new MLasGotoObject(insertedId, description, createTimestamp, null, visible, objectNumber, gotoObjectType);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("insertobject - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}

		return result;
	}

	/**
	 * Copies the geometry of row rowId from sourceTableName into the type's table with INSERT ...
	 * SELECT. If that source row is absent, the SELECT yields nothing and no row is inserted.
	 */
	public MLasGotoObject insertNewGotoObject(MLasGotoObjectType gotoObjectType, String sourceTableName, long rowId,
											  String description, Date createTimestamp, boolean visible, Integer objectNumber)
	{
		MLasGotoObject result = null;

		// Non-POINT tables get CastToMulti around the transform, so a POINT copy reads SELECT
		// transform(Geometry,srid),... and any other type SELECT
		// CastToMulti(transform(Geometry,srid)),...
		boolean convertToMulti = (gotoObjectType != MLasGotoObjectType.POINT);

		StringBuilder tsql = new StringBuilder();
		tsql.append("INSERT INTO ");
		tsql.append(gotoObjectType.tableName);
		tsql.append(" (Geometry,description,create_timestamp,visible,object_number) ");
		tsql.append("SELECT ");

		if (convertToMulti)
			tsql.append("CastToMulti(");

		tsql.append("transform(Geometry,");
		tsql.append(SpatialReferenceSystem.WGS84.srid);
		tsql.append(')');

		if (convertToMulti)
			tsql.append(')');

		// The four placeholders follow the column list after Geometry: description, timestamp,
		// visible, object_number; the fifth is the WHERE PK_UID.
		tsql.append(",?,?,?,? FROM ");
		tsql.append(sourceTableName);
		tsql.append(" WHERE PK_UID=?; SELECT last_insert_rowid(); ");

		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		try {
			Stmt stmt = db.prepare(tsql.toString());
			try {
				stmt.bind(1, description);
				stmt.bind(2, DB_DATETIME_FORMAT.format(createTimestamp));
				stmt.bind(3, !visible ? 0 : 1);

				if (objectNumber != null)
					stmt.bind(4, objectNumber);
				else
					stmt.bind(4);

				stmt.bind(5, rowId);

				Integer insertedId = null;
				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				stmt.prepare();

				if (stmt.step()) {
					insertedId = stmt.column_int(0);
				}

				result = new MLasGotoObject(insertedId, description, createTimestamp, null, visible, objectNumber, gotoObjectType);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("insertobject - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}

		return result;
	}

	/**
	 * Same as the three-argument form with no description filter.
	 */
	public static ArrayList<MLasGotoObject> getAllObjects(int limit, boolean visibleOnly)
	{
		return getAllObjects(limit, visibleOnly, null);
	}

	/**
	 * Lists objects of all types as one UNION ALL query. A limit of -1 means no LIMIT clause, and
	 * a null or empty filter adds no LIKE condition.
	 */
	public static ArrayList<MLasGotoObject> getAllObjects(int limit, boolean visibleOnly, String filter)
	{
		StringBuilder sql = new StringBuilder();

		// quotes doubled so the filter stays inside the SQL string literal
		String escapedFilter = filter != null ? filter.replace("'", "''") : null;

		for (int i = 0; i < MLasGotoObjectType.values().length; i++)
		{
			sql.append("SELECT PK_UID,description,create_timestamp,AsBinary(Geometry),");
			sql.append("visible,object_number,'");
			sql.append(MLasGotoObjectType.values()[i].toString());
			sql.append("' FROM ");
			sql.append(MLasGotoObjectType.values()[i].tableName);

			// The filter's LIKE is joined with AND when the visible condition already opened the
			// WHERE clause, and otherwise starts the WHERE itself.
			if (visibleOnly) {
				sql.append(" WHERE visible = 1 ");

				if (filter != null && !filter.isEmpty()) {
					sql.append(" AND description LIKE '%");
					sql.append(escapedFilter);
					sql.append("%'");
				}
			} else {
				if (filter != null && !filter.isEmpty()) {
					sql.append(" WHERE description LIKE '%");
					sql.append(escapedFilter);
					sql.append("%'");
				}
			}

			if (i < MLasGotoObjectType.values().length - 1)
				sql.append(" UNION ALL ");
		}

		// ORDER BY and LIMIT come after the last UNION ALL part, so they sort and cut the combined
		// rows from all tables, oldest first.
		sql.append(" ORDER BY create_timestamp");
		if (limit != -1) {
			sql.append(" LIMIT ?;");
		}

		AMLDatabase.acquireLock();

		try {
			// A missing or closed database yields an empty list instead of an error.
			if (AMLDatabase.getInstance() != null && AMLDatabase.getInstance().isOpened())
			{
				Stmt listGotoObjectStmt = AMLDatabase.getInstance().prepare(sql.toString());
				try {
					if (limit != -1) {
						listGotoObjectStmt.bind(1, limit);
					}

					WKBReader reader = new WKBReader();
					ArrayList<MLasGotoObject> result = new ArrayList<>();
					while (listGotoObjectStmt.step()) {
						result.add(readObjectFromStatement(listGotoObjectStmt, reader, SpatialReferenceSystem.WGS84.srid));
					}

					return result;
				} finally {
					listGotoObjectStmt.close();
				}
			} else {
				return new ArrayList<>();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("getAllObjects() - DorvoZaException", e);
		} finally {
            AMLDatabase.releaseLock();
		}
	}

	/**
	 * Expects columns in the order id, description, timestamp, WKB, visible, object_number, type
	 * name, as selected by findObjectById and getAllObjects.
	 */
	private static MLasGotoObject readObjectFromStatement(Stmt listGotoObjectStmt, WKBReader reader, int defaultSRID) throws dorvoza.Exception
	{
		byte[] geomBytes = listGotoObjectStmt.column_bytes(3);
		// A NULL geometry column is rejected outright, so parsing below always gets bytes.
		if (geomBytes == null) {
			throw new IllegalStateException("readObjectFromStatement() - geometryBytes == null");
		}

		Geometry geom = null;
		try {
			if (geomBytes != null) geom = reader.read(geomBytes);
		} catch (ParseException e) {
			throw new IllegalStateException("readObjectFromStatement() - WKB ParseException:" + e.getMessage(), e);
		}

		Integer id = listGotoObjectStmt.column_int(0);
		if (geom == null) {
			Log.w(TAG, TAG + ".readObjectFromStatement() - gotoGeometry==null, where id=" + id);
		} else {
			// WKB carries no SRID, so the caller's value is set on the parsed geometry.
			geom.setSRID(defaultSRID);
		}

		String description = listGotoObjectStmt.column_string(1);
		String timestampStr = listGotoObjectStmt.column_string(2);

		Date createTimestamp = null;
		try {
			// Text not in yyyy-MM-dd HH:mm:ss.SSS form makes the whole read fail with
			// IllegalStateException.
			createTimestamp = DB_DATETIME_FORMAT.parse(timestampStr);
		} catch (java.text.ParseException e) {
			throw new IllegalStateException("readObjectFromStatement() - Date ParseException:" + e.getMessage(), e);
		}

		boolean visible = listGotoObjectStmt.column_int(4) != 0;

		Integer objectNumber = null;

		// Checked before column_int so that a NULL object_number stays null instead of becoming a
		// number.
		if (listGotoObjectStmt.column(5) != null) {
			objectNumber = listGotoObjectStmt.column_int(5);
		}

		String type = listGotoObjectStmt.column_string(6);

		// Enum.valueOf throws IllegalArgumentException if the stored type name matches no
		// MLasGotoObjectType constant.
		return new MLasGotoObject(id, description, createTimestamp, geom, visible, objectNumber, MLasGotoObjectType.valueOf(type));
	}

	/**
	 * Sets the visible flag on every row of every type table, with one UPDATE per table and no
	 * WHERE clause.
	 */
	public void updateAllObjectsVisible(boolean visible)
	{
		AMLDatabase.acquireLock();
		AMLDatabase db = AMLDatabase.getInstance();

		Stmt stmt = null;
		try {
			try {
				for (MLasGotoObjectType t : MLasGotoObjectType.values()) {
					// Closes the previous table's statement before preparing the next, so at most
					// one is open; the finally block closes the last one.
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
					stmt = db.prepare("UPDATE " + t.tableName + " SET " + KEY_VISIBLE + "= ? ");
					stmt.bind(1, visible ? 1 : 0);
					stmt.step();
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectVisible - DorvoZaException: " + e.getMessage(), e);
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	/**
	 * Changes one row's description; a null description is refused before the database is touched.
	 */
	public void updateObjectDescription(MLasGotoObjectType type, int objId, String description)
	{
		if (description == null) {
			throw new IllegalArgumentException("Description cannot be a null reference");
		}

		String tsql = "UPDATE " + type.tableName + " SET " + KEY_DESCRIPTION +
				" = ? WHERE " + KEY_ID + " = ?; ";

		AMLDatabase db = AMLDatabase.getInstance();
		try {
			Stmt stmt = db.prepare(tsql);

			try {
				stmt.bind(1, description);
				stmt.bind(2, objId);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectDescription - DorvoZaException: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the visible flag of the single row named by the selection's type and id.
	 */
	public void updateObjectVisible(MLasGotoObjectSelection selection, boolean visible)
	{
		String tsql = "UPDATE " + selection.type.tableName + " SET " + KEY_VISIBLE + "= ? WHERE " +
				KEY_ID + " = ?; ";

		AMLDatabase db = AMLDatabase.getInstance();
		try {
			Stmt s = db.prepare(tsql);

			int v = visible ? 1 : 0;

			try {
				s.bind(1, v);
				s.bind(2, selection.id);
				s.step();
			} finally {
				s.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("updateObjectVisible - DorvoZaException: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the database is missing or closed, the config table has no row, or the
	 * stored id is NULL.
	 */
	public MLasGotoObjectSelection getSelectedObjectId()
	{
		AMLDatabase.acquireLock();

		try {
			if (AMLDatabase.getInstance() != null && AMLDatabase.getInstance().isOpened()) {
				Stmt stmt = AMLDatabase.getInstance().prepare("SELECT selected_goto_object_id,type FROM "
						+ SELECTION_TABLE_NAME + ";");
				try {
					if (stmt.step()) {
						if (stmt.column(0) != null) {
							return new MLasGotoObjectSelection(stmt.column_int(0), MLasGotoObjectType.valueOf(stmt.column_string(1)));
						}
					}
				} finally {
					stmt.close();
				}
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("getSelectedObjectId() - DorvoZaException", e);
		} finally {
            AMLDatabase.releaseLock();
		}

		return null;
	}


	/**
	 * Public entry that looks up the database itself; deleteAllObjects uses the private overload
	 * with the db it already holds under the lock.
	 */
	public void setSelectedObjectId(MLasGotoObjectSelection selection)
    {
        setSelectedObjectId(AMLDatabase.getInstance(), selection);
    }

	/**
	 * Writes the id and type name into every row of the config table. A null selection binds only
	 * the id, with no value.
	 */
	private void setSelectedObjectId(AMLDatabase db, MLasGotoObjectSelection selection)
	{

		try {
			Stmt s = db.prepare("UPDATE " + SELECTION_TABLE_NAME + " SET " + KEY_SELECTED_ID +
					" = ? ," + KEY_SELECTED_TYPE + " = ?;");
			try {
				if (selection != null) {
					s.bind(1, selection.id);
					s.bind(2, selection.type.toString());
				} else {
					s.bind(1);
				}

				s.step();
			} finally {
				s.close();
			}
		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("setSelectedObject - DorvoZaException: " + e.getMessage(), e);
		}
	}
}
