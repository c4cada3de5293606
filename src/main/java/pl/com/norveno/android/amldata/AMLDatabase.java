/*
 * Wraps the spatial vector database behind a process-wide singleton and turns map, survey, export
 * and sketch requests into SQL that uses SpatiaLite functions, run through the inherited prepare
 * and exec. Read methods build a query string, step a Stmt, decode WKB or WKT with JTS and close
 * the statement in a finally block. Rendering methods instead hand the prepared Stmt to a geometry
 * iterator that consumes it later. Extent, snapping and identification queries narrow rows through
 * the SpatialIndex table with a BuildMbr search frame, transforming the frame and the geometries
 * whenever the layer CRS differs from the requested one. Saving a survey is a fixed sequence:
 * insert a stub row by guid, update it with attributes and geometry, then recompute its hash from
 * the stored row.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import dorvoza.AttributeMaxLength;
import dorvoza.Stmt;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.data.GeneralFilter;
import pl.com.norveno.android.libs.commons.data.GeneralSort;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMeta;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * Uses the inherited prepare, exec, isOpened, closeDb, dumpShp, findColumnIdxByNameInStmt and
 * addObservations members. Every Stmt obtained from prepare is closed by the method that prepared
 * it, except where the Stmt is passed to a returned iterator.
 */
public class AMLDatabase extends MonitoringDatabase {
	static final String TAG = "AMLDatabase";
	
	/** Lock for synchronize tasks on database. */
	private static final Lock DB_LOCK = new ReentrantLock();

	/** Global database instance */
	private static AMLDatabase mInstance = null;

	static final boolean DEBUG = false;
	/**
	 * Returned by getLayerCrs when geometry_columns has no row for the table or the lookup fails;
	 * check for it before passing the SRID to Transform.
	 */
	public static final int INVALID_CRS = -1;

	/**
	 * The private constructors are reached only through initInstance, which uses schema version 2,
	 * and through openDb, which passes its own version.
	 */
	private AMLDatabase(Context f, String path) {
		this(f, path, 2);
	}

	private AMLDatabase(Context f, String path, int version) {
		super(f, path, version);

	}

	public static AMLDatabase getInstance() {
		return mInstance;
	}

	/**
	 * Holding DB_LOCK makes the swap wait for any caller that took the lock through acquireLock.
	 * The previous instance is closed before the new one is opened on the path from AppProperties,
	 * so a reference obtained earlier from getInstance then points to a closed database.
	 */
	public static synchronized void initInstance(Context f) {
		DB_LOCK.lock();
		try {
			if (mInstance != null) {
				mInstance.closeDb();
			}
			mInstance = new AMLDatabase(f, getDbPathDefault());
		} finally {
			DB_LOCK.unlock();
		}
	}

	public static String getDbPathDefault() {
		return AppProperties.getInstance().getVectorDbPath();
	}

	/**
	 * Pair every call with releaseLock in a finally block. The lock is reentrant, so nested
	 * acquireLock calls on one thread each need their own releaseLock.
	 */
	public static void acquireLock() {
		DB_LOCK.lock();
	}

	public static void releaseLock() {
		DB_LOCK.unlock();
	}

	/**
	 * Tries the layer extents in a fixed order, each read as SRID 2180 and converted to reqCrs:
	 * les_pol, then nadl_pol, then the idx_dz_Geometry index, then dzew_pol. The index fallback
	 * also replaces an extent that is a single point. The dzew_pol fallback replaces only a null
	 * result.
	 */
	public MapExtent getForestDataExtent(int reqCrs) {
		MapExtent extent = getLayerExtent("les_pol", 2180,
				reqCrs);
		
		if (extent == null) {
			extent = getLayerExtent("nadl_pol", 2180,
				reqCrs);
		}
		
		// Double.compare is exact. An extent such as (500000, 300000, 500000, 300000), from a
		// table holding one point, counts as degenerate, while a width of 0.001 does not.
		if (extent == null || (Double.compare(extent.getMaxX(), extent.getMinX()) == 0 
				&& Double.compare(extent.getMaxY(), extent.getMinY()) == 0)) {
			//nieprawidłowy extent
			extent = getULLayerGeometryExtent(reqCrs);
		}
		
		if (extent == null) {
			extent = getLayerExtent("dzew_pol", 2180,
					reqCrs);
		}
		
		return extent;
	}

	/**
	 * Extent of oddz_pol, read as SRID 2180 and converted to reqCrs.
	 */
	public MapExtent getOddzPolDataExtent(int reqCrs) {
		return getLayerExtent("oddz_pol", 2180, reqCrs);
	}
	
	/**
	 * Aggregates the boxes stored in idx_dz_Geometry instead of scanning geometries. The resulting
	 * box is converted from SpatialReferenceSystem.PL1992 to reqCrs with SRSTransformation.
	 * Returns null when no row comes back, when the column count is not four, or when the query
	 * fails.
	 */
	private MapExtent getULLayerGeometryExtent(int reqCrs) {
		try {
			String query = "SELECT MIN(xmin), MIN(ymin), MAX(xmax), MAX(ymax) FROM idx_dz_Geometry";
			Stmt stmt = null;
			stmt = prepare(query);
			try {
				if (stmt.step()) {
					if (stmt.column_count() != 4) {
						return null;
					}
					double minX = stmt.column_double(0);
					double minY = stmt.column_double(1);
					double maxX = stmt.column_double(2);
					double maxY = stmt.column_double(3);
					
					SRSTransformation srsTrans = new SRSTransformation(SpatialReferenceSystem.PL1992, SpatialReferenceSystem.findBySRID(reqCrs));
					MapExtent ret = new MapExtent(minX, minY, maxX, maxY);
					return srsTrans.transform(ret);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns false when the database is not open, which is the same answer as for a filled
	 * database. Otherwise it counts the non-NULL Geometry values in wydz_pol. Query errors are
	 * rethrown as IllegalStateException rather than reported as an empty database.
	 */
	public boolean isDbEmpty() {
		try {
			if (!isOpened()) {
				return false;
			}
			
			String query = "SELECT COUNT(Geometry) FROM wydz_pol";
			Stmt stmt = prepare(query);
			try {
				if (stmt.step()) {
					if (stmt.column_int(0) > 0) {
						return false;
					} else {
						return true;
					}	
				} else {
					return true;
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new IllegalStateException("DorvoZa error on isDbEmpty(): " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a standalone instance that is neither stored in mInstance nor guarded by DB_LOCK; the
	 * caller owns it and closes it.
	 */
	public static AMLDatabase openDb(Context f, String fileName, int version) {
		return new AMLDatabase(f, fileName, version);
	}

	/**
	 * Extent of the whole table, with no PK_UID filter, in reqCrs.
	 */
	public MapExtent getLayerExtent(String dataTableName, int layerCrs, int reqCrs) {
		return getGeometryExtent(dataTableName, null, layerCrs, reqCrs);
	}

	/**
	 * Whole-table extent, widened in reqCrs units to at least MIN_ZOOM_EXTENT_METERS.
	 */
	public MapExtent getLayerExtentWithMinExtent(String dataTableName, int layerCrs,
			int reqCrs) {
		return getGeometryExtentWithMinExtent(dataTableName, null, layerCrs, reqCrs);
	}
	
	/**
	 * Unions the extents of the visible vector layers of the selected map with those of the
	 * measurement layers that hold data. For map layers the CRS is looked up in geometry_columns
	 * under the map layer's name. For measurement layers it comes from LayerVector.getCrs. Returns
	 * null when no layer yields an extent.
	 */
	public MapExtent getFullExtent(MetaDatabaseHelper dbH, int reqCrs) throws SQLException {
		int selectedMapId = AppProperties.getInstance().getSelectedMapId();
		
		List<MapLayer> mapLayersVector = new ArrayList<MapLayer>(
				QueryHelper.getVisibleMapLayersByType(dbH, selectedMapId, Layer.LayerType.VECTOR));

		QueryHelper.getMeasurementLayersWithData(dbH);
		
		MapExtent mapExtent = null;
		MapExtent geoExtent;
		for (MapLayer mapLayer : mapLayersVector) {
			Layer vectorLayer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbH, vectorLayer);
			LayerVector lv = (LayerVector)vectorLayer.getData();
			// The first map layer seeds the result as returned, even when its extent is all zero.
			// A null result leaves mapExtent null, so the next layer seeds it instead. Later
			// layers are merged only when their extent is non-null and not zero.
			if (mapExtent == null) {
				mapExtent = getGeometriesExtent(lv.getDataTableName(), null,
						getLayerCrs(mapLayer.getName()),
						reqCrs);
			} else {
				geoExtent = getGeometriesExtent(lv.getDataTableName(), null, 
						getLayerCrs(mapLayer.getName()),
						reqCrs);
				
				if (geoExtent != null && geoExtent.isEqualZero() == false) {
					mapExtent.incrementBy(geoExtent);
				}
			}
		}
		// A measurement layer seeds the result only with a non-null, non-zero extent, so a result
		// left null by the map layers can still be filled here.
		for (Layer layer : new ArrayList<Layer>(QueryHelper.getMeasurementLayersWithData(dbH))) {
			LayerVector lv = (LayerVector)layer.getData();
			geoExtent = getGeometriesExtent(lv.getDataTableName(), null,
					lv.getCrs(), reqCrs);
			if (geoExtent != null && geoExtent.isEqualZero() == false) {
				if (mapExtent == null) {
					mapExtent = geoExtent;
				} else {
					mapExtent.incrementBy(geoExtent);
				}
			}
		}
		
		return mapExtent;
	}
	
	/**
	 * Extent of a single feature when pkUid is set, and of the whole table when it is null.
	 */
	public MapExtent getGeometryExtent(String dataTableName, Long pkUid, int layerCrs, int reqCrs) {
		return getGeometriesExtent(dataTableName, pkUid, layerCrs, reqCrs);
	}
	
	/**
	 * The extent of one feature, widened so that zooming to a point or a small feature still
	 * covers MIN_ZOOM_EXTENT_METERS.
	 */
	public MapExtent getGeometryExtentWithMinExtent(String dataTableName, Long pkUid,
			int layerCrs, int reqCrs) {
		return getGeometriesExtentWithMinExtent(dataTableName, pkUid, layerCrs, reqCrs);
	}

	/**
	 * Przelicza odległość 80 metrów na jednostki układu wybranej mapy.
	 */
	public double nMetersInCrs() throws dorvoza.Exception {
		return nMetersInCrs(80.0, AppProperties.getInstance().getSelectedMapCrs());
	}
	
	/**
	 * Przelicza odległość podaną w metrach na jednostki układu outputSrid.
	 */
	public double nMetersInCrs(double meters, int outputSrid) throws dorvoza.Exception {
		// Measures the distance between (0, 0) and (0, meters) in SRID 3857 after both points are
		// transformed to outputSrid, so the result is the local scale near that origin. For
		// SpatialReferenceSystem.OpenStreetMap the metre value is returned without a query.
		if (outputSrid == SpatialReferenceSystem.OpenStreetMap.srid) {
			return meters;
		}
		// meters is concatenated through Double.toString, so 80.0 gives MakePoint(0, 80.0, 3857).
		Stmt stmt = prepare("SELECT Distance(Transform(MakePoint(0, 0, 3857), " + outputSrid
				+ "), Transform(MakePoint(0, " + meters + ", 3857), " + outputSrid + "))");
		try {
			if (stmt.step()) {
				return stmt.column_double(0);
			}
		} finally {
			stmt.close();
		}
		// Reached only when the query returns no row. A failure in prepare or step has already
		// propagated as dorvoza.Exception.
		throw new dorvoza.Exception("Cannot transform distance to " + outputSrid);
	}

	/**
	 * Aggregates Extent(Geometry) in a subquery and splits its box with MbrMinX through MbrMaxY.
	 * When the CRSs differ, the aggregated box is transformed rather than each geometry. Example:
	 * table roads, pkUid 5, layer 2180, request 3857 gives SELECT MbrMinX(g.geo), ... FROM (SELECT
	 * TRANSFORM(Extent(Geometry), 3857) AS geo FROM "roads" WHERE PK_UID = 5) as g. Errors are
	 * logged and return null.
	 */
	private MapExtent getGeometriesExtent(String dataTableName, Long pkUid, int layerCrs,
			int reqCrs) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo) FROM (SELECT ");
		if (layerCrs != reqCrs) {
			query.append("TRANSFORM(Extent(Geometry), ");
			query.append(reqCrs);
			query.append(") ");
		} else {
			query.append("Extent(Geometry) ");
		}
		// The double quotes make SQLite read the table name as an identifier.
		query.append("AS geo FROM \"");
		query.append(dataTableName);
		query.append("\"");
		if (pkUid != null) {
			query.append(" WHERE PK_UID = ");
			query.append(pkUid);
		}
		query.append(") as g");

		try {
			Stmt stmt = prepare(query.toString());
			try {
				if (stmt.step()) {

					if (stmt.column_count() != 4) {
						return null;
					}

					double minX = stmt.column_double(0);
					double minY = stmt.column_double(1);
					double maxX = stmt.column_double(2);
					double maxY = stmt.column_double(3);

					return new MapExtent(minX, minY, maxX, maxY);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
		}

		return null;
	}
	
	/**
	 * Smallest side, in metres, that zoom-to-feature extents are widened to; nMetersInCrs converts
	 * it into the target CRS.
	 */
	private static final double MIN_ZOOM_EXTENT_METERS = 80;

	private MapExtent getGeometriesExtentWithMinExtent(String dataTableName, Long pkUid,
			int layerCrs, int reqCrs) {
		MapExtent extent = getGeometriesExtent(dataTableName, pkUid, layerCrs, reqCrs);
		double minimalMeters;
		try {
			minimalMeters = nMetersInCrs(MIN_ZOOM_EXTENT_METERS, reqCrs);
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			// When the distance conversion fails, 0 is passed to expandToIfSmaller instead of the
			// converted minimum.
			minimalMeters = 0.;
		}
		return extent.expandToIfSmaller(minimalMeters);
	}

	/**
	 * 
	 * @param schema
	 * @param table
	 * @return Zwraca listę kolumn tabeli
	 * @throws dorvoza.Exception
	 */
	public List<Pair<String, String>> getTableColumnsWithTypes(String schema, String table)
			throws dorvoza.Exception {
		List<Pair<String, String>> columns = new ArrayList<Pair<String, String>>();
		String sql = schema != null && schema.length() > 0 ? "PRAGMA " + schema + ".table_info("
				+ table + ");" : "PRAGMA table_info(" + table + ");";
		Stmt stmt = null;
		try {
			stmt = prepare(sql);

			while (stmt.step()) {

				// The table_info columns are cid, name, type, notnull, dflt_value and pk. Rows
				// with pk 0 that are not named Geometry (in any case) are kept as (name, declared
				// type). The primary key and the geometry column are therefore left out.
				if ((stmt.column_int(5) == 0)
						&& (stmt.column_string(1).equalsIgnoreCase("Geometry") == false)) {

					columns.add(new Pair<String, String>(stmt.column_string(1),
							stmt.column_string(2)));
					continue;
				}

			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return columns;
	}

	public boolean checkIfColumnExist(final String tableName, final String columnName) {
		final String sql = String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", tableName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			
			while(stmt.step()) {
				if (columnName.equalsIgnoreCase(stmt.column_string(1))) {
					return true;
				}
			}
		} catch (dorvoza.Exception ignore) {
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception ignore) {
					return false;
				}
			}
		}
		return false;
	}

	public boolean checkIfDbAttached(final String dbName) {
		Stmt stmt = null;
		try {
			stmt = prepare("PRAGMA database_list");
			
			while(stmt.step()) {
				if (dbName.equalsIgnoreCase(stmt.column_string(findColumnIdxByNameInStmt(stmt, "name")))) {
					return true;
				}
			}
		} catch (dorvoza.Exception ignore) {
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception ignore) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Pobiera ID układu współrzędnych danej warstwy
	 * 
	 * @param tableName
	 *            nazwa tabeli danej warstwy
	 * @return EPSG
	 */
	public int getLayerCrs(String tableName) {
		// tableName is bound as a parameter. When several geometry columns share the table, the
		// first matching geometry_columns row decides the result.
		String sql = "SELECT srid FROM geometry_columns WHERE f_table_name=?";
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.bind(1, tableName);

			if (stmt.step() && stmt.column_count() > 0) {
				return stmt.column_int(0);
			}

		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving layer CRS for layer " + tableName + ": " + e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Error retrieving layer CRS for layer " + tableName + ": " + e.getMessage());
					return INVALID_CRS;
				}
			}
		}

		return INVALID_CRS;
	}

	/**
	 * whereCond is inserted after WHERE verbatim, so it must be a non-empty condition; columnName
	 * and tableName are inserted verbatim too. Values are read with column_int and boxed as Long.
	 * On an error the values collected so far are returned.
	 */
	public List<Long> getLongColumnValues(String tableName, String columnName, String whereCond) {
		String sql = "SELECT distinct " + columnName + " FROM " + tableName + " WHERE " + whereCond;
		List<Long> intList = new ArrayList<Long>();
		Stmt stmt = null;
		try {
			stmt = prepare(sql);

			while (stmt.step()) {

				if (stmt.column_count() > 0) {
					intList.add(Long.valueOf(stmt.column_int(0)));
				}
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving long column " + columnName + " from " + tableName + ": " + e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Error retrieving long column " + columnName + " from " + tableName + ": " + e.getMessage());
				}
			}
		}

		return intList;
	}

	/**
	 * Returns the layer geometries whose index boxes meet mapExtent, nearest to the extent centre
	 * first, each decoded from WKB and tagged with reqCrs. getStringValueOf rounds the extent
	 * bounds outward first. Returns null rather than an empty list when nothing matches, on parse
	 * or I/O errors, and when any row has a NULL geometry blob.
	 */
	public List<Geometry> getObjectForSnaping(int reqCrs, int layerCrs, MapExtent mapExtent, String dataTableName) {
		List<Geometry> objectList = new ArrayList<Geometry>();
		String xMin = getStringValueOf(mapExtent.getMinX(), true);
		String yMin = getStringValueOf(mapExtent.getMinY(), true);
		String xMax = getStringValueOf(mapExtent.getMaxX(), false);
		String yMax = getStringValueOf(mapExtent.getMaxY(), false);
		String layerCrsStr = String.valueOf(layerCrs);
		String reqCrsStr = String.valueOf(reqCrs);
		MapPoint mappingCord = mapExtent.getCenter();
		
		final StringBuilder query = getQueryForGeometry(dataTableName, mappingCord, xMin, yMin, xMax, yMax,
				reqCrsStr, layerCrsStr, layerCrs != reqCrs);
		// One reader is reused for every row; the packed coordinate factory keeps decoded
		// coordinates in flat arrays.
		final WKBReader reader = new WKBReader(new GeometryFactory(new PackedCoordinateSequenceFactory()));

		try {
			final Stmt stmt = prepare(query.toString());
			try {
				while (stmt.step()) {
					// Column 1 is BGeom from getQueryForGeometry. Column 0, the distance, is used
					// only for ordering.
					final byte[] byteArray = stmt.column_bytes(1);
					if (byteArray == null) {
						return null;
					}
					final InStream stream = new ByteArrayInStream(byteArray);
					final Geometry geom = (Geometry) reader.read(stream);
					geom.setSRID(reqCrs);
					objectList.add(geom);
				}

				if (objectList.size() > 0) {
					return objectList;
				} else {

					return null;
				}
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				stmt.close();
			}
			return null;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds features in mapExtent that satisfy any of the rule conditions, nearest to the extent
	 * centre first, and wraps each as a GeometryWithDataRow with its PK_UID and the requested
	 * attributes. When monitors are given, addObservations runs once per monitor over the whole
	 * result list. Returns null on no match and on parse, I/O or database errors.
	 */
	public List<GeometryWithDataRow> getObjectForIdentification(int reqCrs, int layerCrs, MapExtent mapExtent,
			List<String> attrToDisplay, String dataTableName, Collection<LayerVectorMonit> monitors,
			List<WhereCondition> wheres) {
		List<GeometryWithDataRow> objectList = new ArrayList<>();
		String xMin = getStringValueOf(mapExtent.getMinX(), true);
		String yMin = getStringValueOf(mapExtent.getMinY(), true);
		String xMax = getStringValueOf(mapExtent.getMaxX(), false);
		String yMax = getStringValueOf(mapExtent.getMaxY(), false);
		String layerCrsStr = String.valueOf(layerCrs);
		String reqCrsStr = String.valueOf(reqCrs);
		
		MapPoint mappingCord = mapExtent.getCenter();
		
		// The rule conditions are ORed and wrapped so they join the spatial filter that follows.
		// Conditions a=1 and b=2 give "(a=1 OR b=2) AND ", which getQueryForGeometryWithAttributes
		// puts before PK_UID IN (...). With no conditions wherePath stays empty.
		StringBuilder wherePath = new StringBuilder();
		if (wheres != null && !wheres.isEmpty()) {
			Iterator<WhereCondition> iterator = wheres.iterator();
			wherePath.append("(");
			while (iterator.hasNext()) {
				WhereCondition whereCondition = iterator.next();
				wherePath.append(whereCondition.whereCondition);
				if (iterator.hasNext()) {
					wherePath.append(" OR ");
				}
			}
			wherePath.append(") AND ");
		}
		//Powinien być pole ID 
		attrToDisplay.add(0, "PK_UID");
		final StringBuilder query = getQueryForGeometryWithAttributes(dataTableName, attrToDisplay, wherePath, mappingCord, xMin, 
				yMin, xMax, yMax, reqCrsStr, layerCrsStr, layerCrs != reqCrs);
		final WKBReader reader = new WKBReader(new GeometryFactory(new PackedCoordinateSequenceFactory()));
		
		try {
			final Stmt stmt = prepare(query.toString());
			try {
				while (stmt.step()) {
					final byte[] byteArray = stmt.column_bytes(1);
					if (byteArray == null) {
						return null;
					}
					final InStream stream = new ByteArrayInStream(byteArray);
					final Geometry geom = (Geometry) reader.read(stream);
					geom.setSRID(reqCrs);
					final GeometryWithDataRow row = new GeometryWithDataRow(geom, stmt.column_long(2), dataTableName);
					// Columns from index 3 on are the caller's attributes, stored under the names
					// that SQLite reports for them.
					for (int i = 3; i < stmt.column_count(); ++i) {
						row.addColumn(stmt.column_name(i), stmt.column_string(i));
					}
					objectList.add(row);
				}
				if(objectList.size() > 0) {
					if (monitors != null && !monitors.isEmpty()) {
						for (LayerVectorMonit monit : monitors) {
							Log.e(TAG, "  " + monit.getId());
							addObservations(objectList, monit);
						}
					}
					return objectList;
				} else {
					return null;
				}
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				return null;
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Thresholds for getGeometriesOfLayers. A tolerance counts when 1000 times its value exceeds
	 * the largest geometry size. Geometries are big when larger than 200 resolution units.
	 * Simplification needs more than 500 points. BIG_GEOMETRIES_SCALE_RATIO is also the rounding
	 * threshold in getStringValueOf.
	 */
	private static final double GEOM_SIZE_TO_TOLERANCE_RATIO = 1000.;
	private static final double BIG_GEOMETRIES_SCALE_RATIO = 200.;
	private static final double MANY_POINT_GEOMETRY_THRESHOLD = 500.;
	
	/**
	 * Values above 180 are written with at most two decimals, no grouping and English digits, so
	 * 512345.6789 gives 512345.68. Values up to 180, including all negative values, go through
	 * String.valueOf, so 52.123456789 stays 52.123456789.
	 */
	private static String formatDoubleValue(double value) {
		String strValue;
		if (value > 180) {
			final NumberFormat integerInstance = NumberFormat.getIntegerInstance(Locale.ENGLISH);
			integerInstance.setMaximumFractionDigits(2);
			integerInstance.setGroupingUsed(false);
			strValue = ((DecimalFormat)integerInstance).format(value);
		} else {
			strValue = String.valueOf(value);
		}
		return strValue;
	}

	/**
	 * Builds the SQL for two result columns of one rendering rule: the label text and the
	 * rotation. Column i is followed by connector i in quotes, and entries are chained with ||.
	 * Columns oddz and wydz with connector - give "oddz || '-'  || wydz, <rotation>". Several
	 * LabelContent entries are chained with || as well. Returns null when the rule has no label
	 * parameters or no label columns.
	 */
	private String prepareLabelAndRotationColumn(AMLRendererLabelParam labelParams, int ruleIndex) {
		StringBuilder labelStr = new StringBuilder();
		final AMLRendererLabelSingleParam singleParamForRule = labelParams.getLabelSingleParamForRule(ruleIndex);
		if (singleParamForRule != null) {
			for (LabelContent label : singleParamForRule.getLabelColumns()) {
				for (int i = 0; i < label.getLabelColumns().size(); i++) {
					if (labelStr.length() > 0) {
						labelStr.append(" || ");
					}
					labelStr.append(label.getLabelColumns().get(i));
					
					if (i < label.getLabelsConnectors().size()) {
						String connector = label.getLabelsConnectors().get(i);
						
						labelStr.append(" || '");
						labelStr.append(connector);
						labelStr.append("' ");
					}
				}
			}
			if (labelStr.length() > 0) {
				labelStr.append(", "); 
				labelStr.append(singleParamForRule.getRotation());
				return labelStr.toString();
			}
		}
		return null;
	}
	
	/**
	 * Builds one SELECT per rule condition, joined by UNION ALL, and hands the prepared statement
	 * to a DrawableGeometryIterator, which takes it over; it is not closed here. Each branch is
	 * tagged with its rule index so that rows can be matched to styles. The view box comes
	 * unrounded from context.getExtentGeomEnvelope. A prepare failure is logged and answered with
	 * an EmptyDrawableGeometryIterator. With null or empty wheres the query text is still empty
	 * when it reaches prepare.
	 */
	public DrawableGeometryIterator getGeometriesOfLayers(double resolution, final int layerCrs, final int reqCrs, AMLRendererLabelParam labelParams,
			final String dataTableName, double maxGeometriesSize, double maxPointCount, final List<WhereCondition> wheres, boolean isOrdered,
			boolean isSimply, LayerVector.LayerVectorType layerType, GeometryCropContext context, final String where) {
		
		StringBuilder query = new StringBuilder();
		StringBuilder geometryColumn = new StringBuilder();
		// Simplification needs both checks to pass. Resolution 2 gives tolerance 0.1. With
		// maxPointCount 800 and maxGeometriesSize 50, 800 > 500 and 0.1 × 1000 = 100 > 50, so the
		// geometry is simplified. With maxGeometriesSize 150 the second check fails and the stored
		// geometry is used.
		double simplifyTolerance = getSimplifyTolerance(resolution);
		if (!isSimply) {
			if (geometriesHaveManyPoints(maxPointCount) && isToleranceSignificant(simplifyTolerance, maxGeometriesSize)) {
				// uproszczenie geometrii
				geometryColumn.append("Buffer(SimplifyPreserveTopology(Geometry, ");
				geometryColumn.append(formatDoubleValue(simplifyTolerance));
				geometryColumn.append("), 0)");
			} else {
				geometryColumn.append("Geometry");
			}
		} else {
			if (geometriesHaveManyPoints(maxPointCount) && isToleranceSignificant(simplifyTolerance, maxGeometriesSize)) {
				geometryColumn.append("Simplify(Boundary(Geometry), " + formatDoubleValue(simplifyTolerance) + ")");
			} else {
				geometryColumn.append("Boundary(Geometry)");
			}
			
		}
		// Big geometries are clipped to the view box inside SQL. At resolution 2 the limit is 400,
		// so a maxGeometriesSize of 500 turns clipping on.
		final boolean areGeometriesBig = areGeometriesBig(maxGeometriesSize, resolution);
		final String xMin = String.valueOf(context.getExtentGeomEnvelope().getMinX());
		final String yMin = String.valueOf(context.getExtentGeomEnvelope().getMinY());
		final String xMax = String.valueOf(context.getExtentGeomEnvelope().getMaxX());
		final String yMax = String.valueOf(context.getExtentGeomEnvelope().getMaxY());
		final String reqCrsStr = String.valueOf(reqCrs);
		final String layerCrsStr = String.valueOf(layerCrs);
		if (wheres != null && !wheres.isEmpty()) {
			Iterator<WhereCondition> wheresIterator = wheres.iterator();
			StringBuilder wherePath = new StringBuilder();
			while(wheresIterator.hasNext()) {
				WhereCondition whereCondition = wheresIterator.next();
				// A condition with text becomes "cond AND " in front of the spatial filter. An
				// empty or null condition clears wherePath, so its branch keeps every feature in
				// the view. The UNION ALL separator is added only when another condition follows.
				if (whereCondition.whereCondition != null && ! whereCondition.whereCondition.isEmpty()) {
					wherePath.setLength(0);
					wherePath = wherePath.append(whereCondition.whereCondition);
					wherePath.append(" AND ");
					query.append(getQueryPartialForLayer(whereCondition.ruleIndex, geometryColumn, labelParams, dataTableName,
							wherePath, xMin, yMin, xMax, yMax, reqCrsStr, layerCrsStr, areGeometriesBig, 
							(layerCrs != reqCrs), where));
					if (wheresIterator.hasNext()) {
						query.append(" UNION ALL ");
					}
				} else {
					wherePath.setLength(0);
					query.append(getQueryPartialForLayer(whereCondition.ruleIndex, geometryColumn, labelParams, dataTableName,
							wherePath, xMin, yMin, xMax, yMax, reqCrsStr, layerCrsStr, areGeometriesBig, 
							(layerCrs != reqCrs), where));
					if (wheresIterator.hasNext()) {
						query.append(" UNION ALL ");
					}
				}
			}
		}
		try {
			Stmt stmt = prepare(query.toString());
			return new DrawableGeometryIterator(stmt, layerType, context, isOrdered);
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error executing query: " + query.toString());
		}
		return new EmptyDrawableGeometryIterator();
	}

	/**
	 * Pobiera obwiednię geometrii obiektów przypisanych do zaznaczeń selectionsIds.
	 * 
	 * @return Obwiednia geometrii
	 */
	public MapExtent getSelectionExtent(String dataTableName,
			String idColumn, int layerCrs, Long[] selectionsIds, int reqCrs) {
		// Joins the data table with mlas_selection_integer_item on idColumn and aggregates the
		// extent of every joined feature. The ids are ORed: {3, 7} gives WHERE msii.selection_id =
		// 3 OR msii.selection_id = 7. An empty array adds no WHERE and so covers every selected
		// item of the table.
		StringBuilder query = new StringBuilder();
		query.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo) FROM (SELECT ");
		if (layerCrs != reqCrs) {
			query.append("TRANSFORM(Extent(Geometry), ");
			query.append(reqCrs);
			query.append(") ");
		} else {
			query.append("Extent(Geometry) ");
		}
		query.append("AS geo FROM ");
		query.append(dataTableName);
		query.append(" INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = ");
		query.append(dataTableName);
		query.append(".");
		query.append(idColumn);
		for(int i = 0; i < selectionsIds.length; i++) {
			if (i == 0) {
				query.append(" WHERE msii.selection_id = ");
				query.append(selectionsIds[i]);
			} else {
				query.append(" OR msii.selection_id = ");
				query.append(selectionsIds[i]);
			}
		}
		query.append(") AS g");

		try {
			Stmt stmt = prepare(query.toString());
			try {
				if (stmt.step()) {

					if (stmt.column_count() != 4) {
						return null;
					}

					double minX = stmt.column_double(0);
					double minY = stmt.column_double(1);
					double maxX = stmt.column_double(2);
					double maxY = stmt.column_double(3);
					
					// A result whose four bounds sum to less than 1e-3, such as 0, 0, 0, 0, is
					// treated as no extent and returns null.
					if (minX + maxX + minY + maxY < 1e-3)
						return null;

					return new MapExtent(minX, minY, maxX, maxY);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while retrieving selection extent: " + e.getMessage());
		}

		return null;
	}
	
	/**
	 * @param mapExtent
	 * @return The list of SimpleDrawableWithLabelGeometryIterators (one iterator per goTo geometry type)
	 */
	public List<DrawableGeometryIterator> getVisibleGoToGeometries(final int reqCrs, 
			final MapExtent mapExtent, final GeometryCropContext context) {
		
		// Always returns three iterators, in the order points, lines, polygons. A database error
		// in any of them is thrown as IllegalStateException, so a partial list is never returned.
		final List<DrawableGeometryIterator> ret = new ArrayList<DrawableGeometryIterator>();
		ret.add(getVisibleGoToGeometriesByType(reqCrs, mapExtent, context, MLasGotoObjectType.POINT));
		ret.add(getVisibleGoToGeometriesByType(reqCrs, mapExtent, context, MLasGotoObjectType.MULTILINESTRING));
		ret.add(getVisibleGoToGeometriesByType(reqCrs, mapExtent, context, MLasGotoObjectType.MULTIPOLYGON));
		return ret;
	}
	/**
	 * Selects the visible GOTO objects of one type whose spatial-index box meets the view. Columns
	 * 0 to 2 hold GEOMETRY_BIN, the centroid WKB that positions the label, and description. When
	 * reqCrs differs from WGS84, the search frame is transformed into WGS84 and the geometries are
	 * transformed out of it. The returned iterator owns the statement.
	 */
	private SimpleDrawableWithLabelGeometryIterator getVisibleGoToGeometriesByType(final int reqCrs,
			final MapExtent mapExtent, final GeometryCropContext context, final MLasGotoObjectType type) {
		
		final int wgs84 = SpatialReferenceSystem.WGS84.srid;
		final StringBuilder mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(mapExtent.getMinX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMinY());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxY());
		mbrWkt.append(", ");
		mbrWkt.append(reqCrs);
		mbrWkt.append(")");
		try {
			// geometrie GOTO są przechowywane w WGS84
			final String selectPreGeo;
			if (wgs84 == reqCrs) {
				selectPreGeo = "AsBinary(" + type.tableName + ".Geometry) AS GEOMETRY_BIN, AsBinary(Centroid(" + type.tableName + ".Geometry))";
			} else {
				selectPreGeo =
					String.format(
						Locale.ENGLISH,
						"AsBinary(Transform(" + type.tableName + ".Geometry, %1$d)) AS GEOMETRY_BIN, AsBinary(Transform(Centroid(" + type.tableName + ".Geometry), %1$d))", 
						reqCrs
					);
			}
			String query =
				"SELECT "
				+ selectPreGeo
				+ ", description FROM " 
				+ type.tableName 
				+ " WHERE visible = 1 AND PK_UID IN " 
				+ "(SELECT ROWID FROM SpatialIndex WHERE f_table_name='" 
				+ type.tableName + "' AND search_frame = ";
			final String ret;
			if (wgs84 != reqCrs) {
				ret = query + "Transform(" + mbrWkt.toString() + ", " + wgs84 + "))";
			} else {
				ret = query + mbrWkt.toString() + ")";
			}
			final Stmt stmt = prepare(ret);
			// The table's geometry type chooses the drawing mode; POINT and any other value are
			// drawn as points.
			switch (type) {
			case MULTIPOLYGON:
				return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON, 
						context);
			case MULTILINESTRING:
				return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.LINE, 
						context);
			case POINT:
			default:
				return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.POINT, 
						context);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * @param mapExtent
	 * @return Iterator geometrii obiektów przypisanych do zaznaczenia selectionsId
	 */
	public SimpleDrawableGeometryIterator getGeometriesFromRecordSelection(final String dataTableName,
			final String idColumn, final int layerCrs, final long selectionsId, final int reqCrs, 
			final MapExtent mapExtent, final GeometryCropContext context) {
		
		// Selects the view's features that belong to one selection, as a single GEOMETRY_BIN
		// column that is drawn as polygons whatever the layer type. The search frame is built in
		// reqCrs and transformed to layerCrs when the two differ. The returned iterator owns the
		// statement, and database errors are thrown as IllegalStateException.
		final StringBuilder mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(mapExtent.getMinX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMinY());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxY());
		mbrWkt.append(", ");
		mbrWkt.append(reqCrs);
		mbrWkt.append(")");
		try {
			final String selectPreGeo;
			if (layerCrs == reqCrs) {
				selectPreGeo = "AsBinary(" + dataTableName + ".Geometry) AS GEOMETRY_BIN";
			} else {
				selectPreGeo =
					String.format(
						Locale.ENGLISH,
						"AsBinary(Transform(" + dataTableName + ".Geometry, %1$d)) AS GEOMETRY_BIN", 
						reqCrs
					);
			}
			String query =
				"SELECT "
				
				+ selectPreGeo
				+ " FROM " 
				+ dataTableName 
				+ " INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = " + dataTableName + "." + idColumn + 
				" WHERE msii.selection_id = " + selectionsId +
				" AND PK_UID IN " 
				+ "(SELECT ROWID FROM SpatialIndex WHERE f_table_name='" 
				+ dataTableName + "' AND search_frame = ";
			final String ret;
			if (layerCrs != reqCrs) {
				ret = query + "Transform(" + mbrWkt.toString() + ", " + layerCrs + "))";
			} else {
				ret = query + mbrWkt.toString() + ")";
			}
			final Stmt stmt = prepare(ret);
			return new SimpleDrawableGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON, 
					context);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}
		
	/**
	 * @param mapExtent
	 * @return Iterator geometrii obiektów przypisanych do zaznaczeń selectionsIds
	 */
	public SimpleDrawableGeometryIterator getGeometriesFromRecordSelection(final String dataTableName,
			final String idColumn, final int layerCrs, final Long[] selectionsIds, final int reqCrs, 
			final MapExtent mapExtent, final GeometryCropContext context) {
		
		// Works like the single-selection variant but for several selections. A second column
		// holds selection_id minus the smallest selection_id in the whole item table. With a table
		// minimum of 10, selections 12 and 15 give 2 and 5.
		final StringBuilder mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(mapExtent.getMinX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMinY());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxX());
		mbrWkt.append(", ");
		mbrWkt.append(mapExtent.getMaxY());
		mbrWkt.append(", ");
		mbrWkt.append(reqCrs);
		mbrWkt.append(")");
		try {
			final String selectPreGeo;
			if (layerCrs == reqCrs) {
				selectPreGeo = "AsBinary(" + dataTableName + ".Geometry) AS GEOMETRY_BIN";
			} else {
				selectPreGeo =
					String.format(
						Locale.ENGLISH,
						"AsBinary(Transform(" + dataTableName + ".Geometry, %1$d)) AS GEOMETRY_BIN", 
						reqCrs
					);
			}
			String selectionQa = "";
			// The ids are ORed here and wrapped in parentheses below, so the OR does not bind to
			// the spatial condition. {4, 9} gives "( msii.selection_id = 4 OR  msii.selection_id =
			// 9) AND". An empty array leaves no selection condition, so every joined feature in
			// the view is returned.
			for(int i = 0; i < selectionsIds.length; i++) {
				if (i == selectionsIds.length - 1) {
					selectionQa += " msii.selection_id = " + selectionsIds[i];
				} else {
					selectionQa += " msii.selection_id = " + selectionsIds[i] + " OR ";
				}
			}
			String query =
				"SELECT "
				+ selectPreGeo + ", msii.selection_id - (SELECT MIN(selection_id) FROM mlas_selection_integer_item)"
						
				+ " FROM " 
				+ dataTableName 
				+ " INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = " + dataTableName + "." + idColumn + 
				" WHERE ";
			if (!selectionQa.isEmpty() && selectionQa != null) {
				query += "(" + selectionQa + ")" + " AND ";
			}
			query += " PK_UID IN " 
				+ "(SELECT ROWID FROM SpatialIndex WHERE f_table_name='" 
				+ dataTableName + "' AND search_frame = ";
			final String ret;
			if (layerCrs != reqCrs) {
				ret = query + "Transform(" + mbrWkt.toString() + ", " + layerCrs + "))";
			} else {
				// Rows are grouped by GEOMETRY_BIN only when no transformation is needed. A
				// feature in several selections then appears once and carries the offset from
				// whichever of its rows SQLite keeps.
				ret = query + mbrWkt.toString() + ")"
						+ " GROUP BY GEOMETRY_BIN";
			}
			final Stmt stmt = prepare(ret);
			return new SimpleDrawableGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON, 
					context);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Creates the stub row that saveMeasuredGeometry later updates by guid. Each attribute type
	 * that cannot be edited and is not a point attribute gets its value from
	 * LayerVectorAttributeValue.getAttributeValue(type, guid). When editing is banned nothing is
	 * inserted, and the later update only touches a row that already exists. Errors surface as
	 * SQLException.
	 */
	private void insertEmptyMeasuredGeometry(String dataTableName, String guid, boolean isEditBanned) throws SQLException {
		if (isEditBanned) {
			return;
		}
		
		LayerVectorAttributeType[] values = LayerVectorAttributeType.values();
		String sqlColumns = "";
		String sqlValues = "";
		for (LayerVectorAttributeType type : values) {
			if (!type.canBeEdited && !LayerVectorAttributeType.isPointAttribute(type)) {
				// The trailing commas that this loop leaves are cut off by the substring calls
				// below.
				sqlColumns += "'" + type.defaultName + "',";
				sqlValues += "'" + LayerVectorAttributeValue.getAttributeValue(type, guid) + "',";
			}
		}
		
		String sql = String.format("INSERT INTO %1$s (%2$s) VALUES (%3$s);", dataTableName, sqlColumns.substring(0, sqlColumns.length() - 1),
				sqlValues.substring(0, sqlValues.length() - 1));
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.step();
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage(), e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves a survey in three steps: insert a stub row keyed by guid, UPDATE its attributes and
	 * geometry, then recompute its hash with updateSurveyHash from what was stored. Returns false
	 * when any step fails. Steps that already ran are not undone here.
	 */
	public boolean saveMeasuredGeometry(String dataTableName, String guid,
			List<LayerAttributeValue> attrValues, Geometry geom, boolean isEditBanned) {
		try {
			insertEmptyMeasuredGeometry(dataTableName, guid, isEditBanned);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		String sqlColumns = "";
		
		// Each "'name' = ?" appended here needs exactly one bind in the second loop, in the same
		// order. The two loops test different flags, generealAttribute here and visible there. Any
		// change to either condition must keep the placeholders and the binds equal in count and
		// order.
		for (LayerAttributeValue attr : attrValues) {
			if (!attr.getAttrType().generealAttribute && !attr.getAttrName().equals("Geometry"))
			{
				sqlColumns += "'" + attr.getAttrName() + "'";
				sqlColumns += " = ?,";
			}
			if(!attr.getAttrType().visible && !attr.getAttrName().equals("Geometry")) {
				
				if(attr.getAttrType().canBeEdited) {
					sqlColumns += "'" + attr.getAttrName() + "'";
					sqlColumns += " = ?,";
				}
			}
			
			if (LayerVectorAttributeType.SURVEY_METHOD.equals(attr.getAttrType())) {
				sqlColumns += "'" + attr.getAttrName() + "'";
				sqlColumns += " = ?,";
			}	
		}
		
		sqlColumns += "Geometry";
		
		// For attributes a and b this gives UPDATE t SET 'a' = ?,'b' = ?,Geometry=GeomFromWKB(?,?)
		// WHERE guid = ?; the last three placeholders take the WKB, the SRID and the guid.
		String sql = String.format("UPDATE %1$s SET %2$s WHERE %3$s = ?;", dataTableName, sqlColumns + "=GeomFromWKB(?,?)",
				"guid");
		Stmt stmt = null;
		try {
			try {
				stmt = prepare(sql);
				int index = 1;
				for (LayerAttributeValue attr : attrValues) {
					if(!attr.getAttrType().visible && attr.getAttrType().canBeEdited && !attr.getAttrName().equals("Geometry")) {
						// Hidden editable attributes are filled from getAttributeValue. The
						// exception is MOD_DATE, which is bound as an empty string unless editing
						// is banned.
						if (attr.getAttrType().equals(LayerVectorAttributeType.MOD_DATE) && !isEditBanned) {
							stmt.bind(index, "");
						} else {
							stmt.bind(index, LayerVectorAttributeValue.getAttributeValue(attr.getAttrType(), guid));
						}
						index++;
					} else if(attr.getAttrType().visible) {
						stmt.bind(index, attr.getAttrDbValue());
						index++;
					}
					if (LayerVectorAttributeType.SURVEY_METHOD.equals(attr.getAttrType())) {
						stmt.bind(index, attr.getAttrDbValue());
						index++;
					}
				}
				// WKBWriter(2) writes 2D coordinates only, so any Z value is dropped. The SRID is
				// bound separately because this WKB does not carry it.
				stmt.bind(index, new WKBWriter(2).write(geom));
				stmt.bind(index + 1, geom.getSRID());
				stmt.bind(index + 2, guid);
				stmt.step();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
			// Runs after the UPDATE statement is closed, so the hash is computed from the values
			// read back from the row.
			updateSurveyHash(dataTableName, guid);
			return true;
		} catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads the hash inputs back from the row and writes SurveyHashCalculator's result into the
	 * HASH column. The hash therefore reflects what the database holds, including the geometry as
	 * WKT in SRID 4326.
	 */
	private void updateSurveyHash(String tableName, String uuid) throws dorvoza.Exception, UnsupportedEncodingException, NoSuchAlgorithmException {
		Stmt stmt = null;
		try {
			final List<LayerAttributeValue> attrValues = getSurveyHashAttributes(tableName, uuid);
			
			String sql = "UPDATE " + tableName + " SET " + LayerVectorAttributeType.HASH.defaultName + " = ? WHERE guid = ?";
			
			stmt = prepare(sql);
			
			String hash = SurveyHashCalculator.calculateSurveyHash(tableName, attrValues);
			
			stmt.bind(1, hash);
			stmt.bind(2, uuid);
			
			stmt.step();
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		
	}

	/**
	 * Returns null when no row has this guid. Otherwise it returns six values in the order
	 * CREATE_DATE, MOD_DATE, USER, SURVEY_METHOD, UUID and POINT. UUID is the argument itself, and
	 * POINT carries the whole geometry as WKT transformed to SRID 4326.
	 */
	private List<LayerAttributeValue> getSurveyHashAttributes(String tableName, String uuid) throws dorvoza.Exception {
		List<LayerAttributeValue> attributes = null;
		
		Stmt stmt = null;
		try {
			String sql = "SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + "," 
					+ LayerVectorAttributeType.MOD_DATE.defaultName + "," 
					+ LayerVectorAttributeType.USER.defaultName + ","
					+ LayerVectorAttributeType.SURVEY_METHOD.defaultName
					+ ", AsWkt(Transform(Geometry, 4326))"
					+ "  FROM " + tableName + " WHERE guid = ?";
			
			stmt = prepare(sql);
			
			stmt.bind(1, uuid);
			if (stmt.step()) {
				attributes = new ArrayList<LayerAttributeValue>();					
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(0), 100, LayerVectorAttributeType.CREATE_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(1), 100, LayerVectorAttributeType.MOD_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(2), 100, LayerVectorAttributeType.USER, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(3), 100, LayerVectorAttributeType.SURVEY_METHOD, true, false, null));
				attributes.add(new LayerAttributeValue("", "", uuid, 100, LayerVectorAttributeType.UUID, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(4), 100, LayerVectorAttributeType.POINT, true, false, null));
			}
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return attributes;
	}
	/**
	 * Returns one list per table row. HASH sits between UUID and POINT, so index 5 is the stored
	 * hash and index 6 the WKT geometry. UUID is read from its column here. An empty table gives
	 * an empty outer list.
	 */
	public List<List<LayerAttributeValue>> getAllSurveyHashAttributes(String tableName) throws dorvoza.Exception {
		List<List<LayerAttributeValue>> allAttributes = new ArrayList<List<LayerAttributeValue>>();
		
		Stmt stmt = null;
		try {
			String sql = "SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + "," 
					+ LayerVectorAttributeType.MOD_DATE.defaultName + "," 
					+ LayerVectorAttributeType.USER.defaultName + ","
					+ LayerVectorAttributeType.SURVEY_METHOD.defaultName + ","
					+ LayerVectorAttributeType.UUID.defaultName + "," 
					+ LayerVectorAttributeType.HASH.defaultName 
					+ ", AsWkt(Transform(Geometry, 4326))"
					+ "  FROM " + tableName;
			
			stmt = prepare(sql);
			while (stmt.step()) {
				final List<LayerAttributeValue> attributes = new ArrayList<LayerAttributeValue>();					
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(0), 100, LayerVectorAttributeType.CREATE_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(1), 100, LayerVectorAttributeType.MOD_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(2), 100, LayerVectorAttributeType.USER, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(3), 100, LayerVectorAttributeType.SURVEY_METHOD, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(4), 100, LayerVectorAttributeType.UUID, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(5), 100, LayerVectorAttributeType.HASH, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(6), 100, LayerVectorAttributeType.POINT, true, false, null));
				
				allAttributes.add(attributes);
			}
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return allAttributes;
	}
	
	/**
	 * Lists only the rows whose HASH is NULL. Each list has the same first six entries as in
	 * getAllSurveyHashAttributes, with no geometry entry.
	 */
	public List<List<LayerAttributeValue>> getAllSurveyWithoutHashAttributes(String tableName) throws dorvoza.Exception {
		List<List<LayerAttributeValue>> allAttributes = new ArrayList<List<LayerAttributeValue>>();
		
		Stmt stmt = null;
		try {
			String sql = "SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + "," 
					+ LayerVectorAttributeType.MOD_DATE.defaultName + "," 
					+ LayerVectorAttributeType.USER.defaultName + ","
					+ LayerVectorAttributeType.SURVEY_METHOD.defaultName + ","
					+ LayerVectorAttributeType.UUID.defaultName + "," 
					+ LayerVectorAttributeType.HASH.defaultName 
					+ " FROM " + tableName + " WHERE " + LayerVectorAttributeType.HASH.defaultName + " IS NULL ";
			
			stmt = prepare(sql);
			while (stmt.step()) {
				final List<LayerAttributeValue> attributes = new ArrayList<LayerAttributeValue>();					
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(0), 100, LayerVectorAttributeType.CREATE_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(1), 100, LayerVectorAttributeType.MOD_DATE, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(2), 100, LayerVectorAttributeType.USER, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(3), 100, LayerVectorAttributeType.SURVEY_METHOD, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(4), 100, LayerVectorAttributeType.UUID, true, false, null));
				attributes.add(new LayerAttributeValue("", "", stmt.column_string(5), 100, LayerVectorAttributeType.HASH, true, false, null));
				
				allAttributes.add(attributes);
			}
			
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return allAttributes;
	}

	/**
	 * Loads one feature by PK_UID with its non-geometry attribute columns for editing. The
	 * geometry is transformed only when reqCrs differs from the layer SRID that QueryHelper
	 * reports. Returns null when the row is missing or on an error.
	 */
	public GeometryWithDataRow getGeometryForEdit(MetaDatabaseHelper dbH, long id, String dataTable,
			List<LayerVectorAttribute> attributes, int reqCrs) throws SQLException {
		String sql;
		StringBuilder attributesBuilder = new StringBuilder();
		int numberOfColumns = 0;
		for (LayerVectorAttribute attr : attributes) {
			if (LayerVectorAttributeType.DATE.equals(attr.getTypeEnum())) {
				numberOfColumns++;
				attributesBuilder.append(", ");
				// Aliasing date(col) back to col keeps column_name(i) equal to the attribute's
				// column name while the value comes back in date() form.
				attributesBuilder.append("date("+ attr.getColumnName() +") as " + attr.getColumnName());
				continue;
			}
			if (!LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())) {
				++numberOfColumns;
				attributesBuilder.append(", ");
				attributesBuilder.append(attr.getColumnName());
			}
		}

		if (reqCrs == QueryHelper.getVectorLayerSrid(dbH, dataTable)) {
			sql = String.format(Locale.ENGLISH, "SELECT AsBinary(Geometry)%3$s FROM %1$s WHERE %2$s = ?;", dataTable,
					"PK_UID", attributesBuilder.toString());
		} else {
			sql = String.format(
					Locale.ENGLISH,
					"SELECT AsBinary(Transform(Geometry, %4$d))%3$s FROM %1$s WHERE %2$s = ?;",
					dataTable,
					"PK_UID",
					attributesBuilder.toString(),
					reqCrs);
		}
		try {
			Stmt stmt = prepare(sql);
			stmt.bind(1, id);
			try {
				if (stmt.step()) {
					final byte[] byteArray = stmt.column_bytes(0);
					final Geometry geom = new WKBReader().read(byteArray);
					geom.setSRID(reqCrs);
					final GeometryWithDataRow ret = new GeometryWithDataRow(geom, id, dataTable);
					// The attribute columns start at index 1, after the geometry, and run for
					// numberOfColumns entries; three attributes are read from columns 1 to 3.
					for (int i = 1; i < 1 + numberOfColumns; ++i) {
						ret.addColumn(stmt.column_name(i), stmt.column_string(i));
					}
					return ret;
				}
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sql));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the survey row by guid. Its coordinate rows in the _meta table are removed
	 * separately by removeSurveyMeta or removeAllCoordinatesWithMeta. Errors are logged, not
	 * thrown.
	 */
	public void removeMeasuredGeometry(String dataTableName, String uuid) {
		String sql = String.format(Locale.ENGLISH, "DELETE FROM %1$s WHERE %2$s = ?;", dataTableName,
				"guid");
		try {
			Stmt stmt = prepare(sql);
			stmt.bind(1, uuid);
			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sql));
			e.printStackTrace();
		}
	}

	/**
	 * Concatenates one DELETE per table into a single script for exec: tables a and b give DELETE
	 * FROM a;DELETE FROM b;. An error is logged once for the whole script.
	 */
	public void removeTableItems(List<String> dataTableNames) {
		String sqlDelete = "";
		for (String tableName : dataTableNames) {

			String sql = String.format(Locale.ENGLISH, "DELETE FROM %1$s;", tableName);
			sqlDelete += sql;
		}

		try {
			exec(sqlDelete, null);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", sqlDelete));
			e.printStackTrace();
		}
	}

	/**
	 * Returns the most recently touched row as an AttributeTableItem with id -1, or null for an
	 * empty table. Recency uses MOD_DATE, falling back to CREATE_DATE when MOD_DATE is NULL or
	 * blank after trim, and is compared by SQLite's ordering.
	 */
	public AttributeTableItem getLastSurveyAttributes(String dataTableName,
			List<LayerVectorAttribute> attributes) throws dorvoza.Exception {
		AttributeTableItem returnedItem = null;
		List<String> columnNames = new ArrayList<String>();
		List<String> colValues = new ArrayList<String>();
		String sql;
		String listOfColumns = "PK_UID,";
		for (int i = 0; i < attributes.size(); i++) {
			// Only visible, non-multimedia attributes are read. DATE columns go through date().
			if (attributes.get(i).isVisible()
					&& !LayerVectorAttributeType.isMultimediaAttribute(attributes.get(i).getTypeEnum())) {
				columnNames.add(attributes.get(i).getColumnName());
				if (LayerVectorAttributeType.DATE.equals(attributes.get(i).getTypeEnum())) {
					listOfColumns += "date(" + attributes.get(i).getColumnName() + ")";
				} else {
					listOfColumns += attributes.get(i).getColumnName();
				}
				listOfColumns += ",";
			}
		}
		sql = String.format(
				"SELECT %1$s, (CASE WHEN length(trim(%4$s))==0 OR %4$s is null THEN %5$s ELSE %4$s END) AS time FROM %2$s ORDER BY time DESC LIMIT 1;",
				listOfColumns.substring(0, listOfColumns.length() - 1),
				dataTableName,
				dataTableName,
				LayerVectorAttributeType.MOD_DATE.defaultName,
				LayerVectorAttributeType.CREATE_DATE.defaultName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			while (stmt.step()) {
				final int numberOfAttributes = stmt.column_count();
				// Values are read from index 1, skipping PK_UID, through the last column, which is
				// the computed time column.
				for (int i = 1; i < numberOfAttributes; ++i) {
					colValues.add(stmt.column_string(i));
				}
				returnedItem = new AttributeTableItem(dataTableName, -1L, columnNames, colValues, null);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return returnedItem;
	}

	public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper dbH, String dataTableName, String tableInfix,
			int offset, String tableSuffix, boolean isMultimedia) throws SQLException, dorvoza.Exception {
		// Reads pages of 1000 rows without the survey UUID column.
		return getAttributeTableItems(dbH, dataTableName, tableInfix, offset, 1000, false, tableSuffix, isMultimedia);
	}
	
	public List<AttributeTableItem> getAttributeTableItemsWithSurveyUUID(MetaDatabaseHelper dbH,
			String dataTableName, String tableInfix, int offset, String tableSuffix, boolean isMultimedia)
		throws SQLException, dorvoza.Exception {
		// Uses the same paging of 1000 rows, with the survey UUID column included.
		return getAttributeTableItems(dbH, dataTableName, tableInfix, offset, 1000, true, tableSuffix, isMultimedia);
	}

	/**
	 * filter is appended after WHERE as written. A null or empty filter counts every row. Errors
	 * give 0.
	 */
	public int getAttributeTableItemsCount(String dataTableName, String filter) {
		String sql;
		if (!StringUtils.isNullOrEmpty(filter)) {
			sql = String.format("SELECT COUNT(*) FROM %1$s WHERE ", dataTableName) + filter;
		} else {
			sql = String.format("SELECT COUNT(*) FROM %1$s", dataTableName);
		}
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			if (stmt.step()) {
				return stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return 0;
	}
	
	/**
	 * Counts the distinct non-NULL values of key. Errors give 0.
	 */
	public int getAttributeTableUniqueItemsCountForColumn(String dataTableName, String key) {
		String sql = String.format("SELECT COUNT(DISTINCT %1$s) FROM %2$s;", key, dataTableName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			if (stmt.step()) {
				return stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return 0;
	}
	
	public int getNumberOfGeometries(String dataTableName) {
		return getNumberOfGeometries(dataTableName, null);
	}

	/**
	 * COUNT(Geometry) skips rows whose geometry is NULL, so stub rows without a geometry are not
	 * counted. The export filter is appended after WHERE as written.
	 */
	public int getNumberOfGeometries(String dataTableName, ExportFilterParameters exportFilterParameters) {
		String sql;
		if (exportFilterParameters == null) {
			sql = String.format("SELECT COUNT(%1$s) FROM %2$s;",
					"Geometry", dataTableName);
		} else {
			String filter = exportFilterParameters.getFilter();
			sql = String.format("SELECT COUNT(%1$s) FROM %2$s WHERE " + filter,
					"Geometry", dataTableName);
		}
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			if (stmt.step()) {
				return stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return 0;
	}

	/**
	 * An empty table name or guid answers false. A database error falls through to true, the same
	 * answer as for a missing row.
	 */
	public boolean checkIfGeometryIsNull(String dataTableName, String uuid) {
		if (StringUtils.isNullOrEmpty(dataTableName) || StringUtils.isNullOrEmpty(uuid)) {
			return false;
		}
		String sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s IS NOT NULL;",
				"PK_UID", dataTableName, "guid", "Geometry");
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.bind(1, uuid);

			// true, gdy rekord nie istnieje lub jego geometria jest NULL
			return !stmt.step();

		} catch (dorvoza.Exception ignored) {
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception ignored) {

				}
			}
		}
		return true;
	}

	/**
	 * The CASE skips Transform for rows that are already in reqCrs. The returned Geometry gets no
	 * SRID here, unlike in getGeometryForEdit. Returns null when the row is missing or on an
	 * error.
	 */
	public Geometry getGeometry(String dataTableName, long id, int reqCrs) {
		String sql = String.format(
				"SELECT CASE WHEN srid(Geometry) = %1$d THEN AsBinary(Geometry) ELSE AsBinary(Transform(Geometry, %1$d)) END FROM %2$s WHERE %3$s=?;",
				reqCrs, dataTableName, "PK_UID");

		try {
			Stmt stmt = prepare(sql);
			try {
				stmt.bind(1, id);
				if (stmt.step()) {
					final byte[] byteArray = stmt.column_bytes(0);
					return new WKBReader().read(byteArray);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving geometry:" + e.getMessage());
		} catch (ParseException e) {
			Log.e(TAG, "Cannot parse geometry: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Returns null when no row has this PK_UID or when the query fails.
	 */
	public String getGeometryGuid(String dataTableName, long id) {
		String sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;", "guid",
				dataTableName, "PK_UID");
		String guid = null;
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.bind(1, id);
			if (stmt.step()) {
				guid = stmt.column_string(0);
			}
		} catch (dorvoza.Exception ignored) {
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception ignored) {

				}
			}
		}
		return guid;
	}

	/**
	 * Returns null when no row has this guid or when the query fails. If several rows share the
	 * guid, the first row returned decides the result.
	 */
	public Long getGeometryPkUid(String dataTableName, String guid) {
		String sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;",
				"PK_UID", dataTableName, "guid");
		Long pkUid = null;
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.bind(1, guid);
			if (stmt.step()) {
				pkUid = stmt.column_long(0);
			}
		} catch (dorvoza.Exception ignored) {
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception ignored) {

				}
			}
		}
		return pkUid;
	}

	/**
	 * Feeds a byte array to WKBReader.read(InStream). Each read copies exactly buf.length bytes
	 * from the current position and advances it, so the reader consumes the blob from front to
	 * back. position starts at 0 and is never reset, so one instance serves one blob.
	 */
	public static class ByteArrayInStream implements InStream {

		int position;
		byte[] buffer;

		public ByteArrayInStream(byte[] buffer) {
			this.buffer = buffer;
		}

		@Override
		public void read(byte[] buf) throws IOException {
			final int size = buf.length;
			System.arraycopy(buffer, position, buf, 0, size);
			position += size;
		}
	}

	/**
	 * Returns the column names in table order, including PK_UID and Geometry. An unknown table
	 * gives an empty list; a database error gives null.
	 */
	public ArrayList<String> getColumnNames(String dataTableName) {
		ArrayList<String> columns = new ArrayList<String>();
		String sql = String.format(java.util.Locale.ENGLISH, "pragma table_info('%1$s');", dataTableName);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			while (stmt.step()) {
				columns.add(stmt.column_string(1));
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return columns;
	}

	/**
	 * Writes the shapefile set into outputDirectory, using the table name as base name. Success
	 * means dumpShp returned a positive value.
	 */
	public boolean createShapeFiles(String dataTableName, String charset, File outputDirectory,
			AttributeMaxLength[] length) {
		return dumpShp(dataTableName,
				"Geometry",
				new File(outputDirectory, dataTableName).getPath(),
				charset,
				"NULL", length) > 0;
	}
	
	/**
	 * Without a date filter this exports the table directly. Otherwise it copies the matching rows
	 * into a temporary table named <table>_tmp_<filter.toString()> and registers its Geometry
	 * column with the layer's CRS and geometry type. It then exports that table and, in finally,
	 * drops the temporary table and renames the exported files back to the original name. Any
	 * error returns false, and the cleanup still runs.
	 */
	public boolean createShapeFilesWithFilteredData(String dataTableName, String charset, File outputDirectory,
			AttributeMaxLength[] length, MetaDatabaseHelper mHelper, ExportFilterParameters exportFilterParameters) {
		
		if (exportFilterParameters == null || exportFilterParameters.getDateFrom() == null) {
			return createShapeFiles(dataTableName, charset, outputDirectory, length);
		}
		String dataTableNameTmp = dataTableName + "_tmp_" + exportFilterParameters.toString();
		try {
			List<Pair<String, String>> columns = getTableColumnsWithTypes(null, dataTableName);
			StringBuilder sqlColumns = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				Pair<String, String> column = columns.get(i);
				sqlColumns.append('"');
				sqlColumns.append(column.first);
				sqlColumns.append("\" ");
				sqlColumns.append(column.second);
				// The UUID column is declared UNIQUE in the copy. PK_UID and Geometry are not in
				// columns, so the copy gets a fresh PK_UID and receives its geometry column
				// through AddGeometryColumn.
				if (column.first.equalsIgnoreCase(LayerVectorAttributeType.UUID.defaultName)) {
					sqlColumns.append(" UNIQUE");
				}
				if (i < columns.size() - 1) {
					sqlColumns.append(',');
				}
			}
			StringBuilder exportColumns = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				exportColumns.append(columns.get(i).first);
				if (i < columns.size() - 1) {
					exportColumns.append(',');
				}
			}
			final LayerVector layerVector = (LayerVector) mHelper.getDaoFor(LayerVector.class).queryBuilder().where()
					.eq("data_table_name", dataTableName).queryForFirst();
			String geometryName = prepareTableGeometryType(layerVector.getType());
			exec(String.format(
					Locale.ENGLISH,
					"CREATE TABLE %1$s "
					+ "(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, %2$s);",
					dataTableNameTmp,
					sqlColumns.toString()),
					null);
			exec("SELECT AddGeometryColumn('" 
					+ dataTableNameTmp 
					+ "', '" 
					+ "Geometry" 
					+ "', " 
					+ layerVector.getCrs() 
					+ ", '" 
					+ geometryName
					+ "', 2, 0); "
					+ "SELECT CreateSpatialIndex('" 
					+ dataTableNameTmp 
					+ "', '" 
					+ geometryName
					+ "');", null);
			// Copies the listed columns and Geometry for the rows that match the export filter,
			// which is inserted after WHERE as written.
			exec(String.format(
					Locale.ENGLISH,
					"INSERT INTO %1$s (%2$s, Geometry) "
					+ "SELECT %2$s, Geometry "
					+ "FROM %3$s "
					+ "WHERE %4$s",
					dataTableNameTmp,
					exportColumns.toString(),
					dataTableName,
					exportFilterParameters.getFilter()),
					null);
			
			// The finally block runs after this export and before the result is returned, so the
			// files have already been renamed when the caller sees true.
			return createShapeFiles(dataTableNameTmp, charset, outputDirectory, length);
		} catch (dorvoza.Exception | SQLException e) {
			Log.e(TAG, "UNABLE TO EXPORT MEASUREMENTS");
			Log.e(TAG, e.toString());
		} finally {
			try {
				exec("SELECT DiscardGeometryColumn('" + dataTableNameTmp + "', '" 
						+ "Geometry" + "');", null);
				exec("SELECT DisableSpatialIndex('" + dataTableNameTmp + "', '"
						+ "Geometry" + "');", null);
				exec("DROP TABLE " + dataTableNameTmp, null);
				renameAllTmpFilesInDirectory(outputDirectory, dataTableName, dataTableNameTmp);
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "UNABLE TO DROP TMP TABLE");
				Log.e(TAG, e.toString());
			}
		}
		return false;
	}

	/**
	 * Renames every file whose lower-cased name contains the temporary table name to
	 * <table>.<extension>, so x_tmp_f.shp becomes x.shp.
	 */
	private void renameAllTmpFilesInDirectory(File outputDirectory, String dataTableName, String dataTableNameTmp) {
		File[] listFiles = outputDirectory.listFiles();
		for (File file: listFiles) {
			if (file.getName().toLowerCase().contains(dataTableNameTmp)) {
				file.renameTo(new File(outputDirectory, dataTableName + '.' 
						+ FileHelper.getExtensionOfFile(file)));
			}
		}
	}

	/**
	 * Maps the layer type to a geometry type name for AddGeometryColumn; lines and polygons become
	 * their MULTI forms. Any other type throws IllegalStateException.
	 */
	private String prepareTableGeometryType(String vectorDbLayerType) {
		LayerVector.LayerVectorType vectorType = LayerVector.LayerVectorType.fromGeneralLayerType(vectorDbLayerType);
		
		switch (vectorType) {
		case POINT:
			return "POINT";
		case LINE:
			return "MULTILINESTRING";
		case POLYGON:
			return "MULTIPOLYGON";
		}
		throw new IllegalStateException();
	}

	/**
	 * Creates a table with an autoincrement PK_UID and one column per attribute. It then registers
	 * the first geometry attribute as a spatial column in reqCrs with dimension 2 and adds a
	 * spatial index, all in one exec script. The list must contain a geometry attribute; any later
	 * geometry attributes become ordinary columns.
	 */
	public void createGeometryTable(String dataTableName, int reqCrs,
			List<AttributeEditorDialog.AttributeData> attributes) throws dorvoza.Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(dataTableName);
		sql.append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");
		AttributeEditorDialog.AttributeData geometryAttribute = null;
		for (AttributeEditorDialog.AttributeData attributeData: attributes) {
			if (geometryAttribute == null
					&& LayerVectorAttributeType.isGeometryAttribute(attributeData.type.layerVectorAttributeType)) {
				geometryAttribute = attributeData;
				continue;
			}
			sql.append(",'");
			// The column name is derived from the alias by removing diacritics and normalising, so
			// two aliases that normalise alike produce the same column name and the CREATE fails.
			String tableColumnName = normalizeString(StringUtils.removeDiacriticalMarks(attributeData.alias.toString()));
			sql.append(tableColumnName);
			sql.append("' ");
			sql.append(LayerVectorAttributeValue.getAttributeDbType(attributeData.type.layerVectorAttributeType));
		}

		sql.append("); SELECT AddGeometryColumn('");
		sql.append(dataTableName);
		sql.append("', '");
		sql.append(geometryAttribute.name);
		sql.append("', ");
		sql.append(reqCrs);
		sql.append(", '");
		sql.append(LayerVectorAttributeValue.getAttributeDbType(geometryAttribute.type.layerVectorAttributeType));
		sql.append("', 2, 0); SELECT CreateSpatialIndex('");
		sql.append(dataTableName);
		sql.append("', '");
		sql.append(geometryAttribute.name);
		sql.append("');");
		exec(sql.toString(), null);
	}

	/**
	 * The digit test looks at the original string, so 12abc gets the v prefix whatever the
	 * normalisation produces.
	 */
	private static String normalizeString(String str) {
		final String normalizeWhitespaceAndCapitalization = StringUtils.normalizeWhitespaceAndCapitalization(
				StringUtils.removeDiacriticalMarks(str) );
		// make sure it's a valid SQLite identifier, starting with either _ or a char
		final boolean startsWithDigit = str.matches("\\d+.*");
		return startsWithDigit ? "v" + normalizeWhitespaceAndCapitalization : normalizeWhitespaceAndCapitalization;
	}

	public StringBuilder getQueryForGeometryWithAttributes(
			String tableName, List<String> attrToDisplay, StringBuilder wherePath, 
			MapPoint mappingCord, String xMin, String yMin, String xMax, String yMax, String reqCrsStr,
			final String layerCrsStr, boolean otherCrs) {		
		return getQueryForGeometryWithAttributes(tableName, attrToDisplay, wherePath, mappingCord, xMin, yMin, xMax, yMax, reqCrsStr,
				layerCrsStr, otherCrs, /* asText */ false);
	}

	/**
	 * Builds the identification query. Column 0 is the distance from mappingCord to each geometry,
	 * column 1 is BGeom as WKB or WKT, and attrToDisplay follows verbatim. Rows are limited by
	 * wherePath, which must be empty or end in AND, and by the SpatialIndex frame, and are ordered
	 * nearest first. With otherCrs the point and the frame move into the layer CRS, so the
	 * distance is in layer units, while BGeom is transformed to reqCrs.
	 */
	public StringBuilder getQueryForGeometryWithAttributes(
			String tableName, List<String> attrToDisplay, StringBuilder wherePath, 
			MapPoint mappingCord, String xMin, String yMin, String xMax, String yMax, String reqCrsStr,
			final String layerCrsStr, boolean otherCrs, boolean asText) {		
		StringBuilder query = new StringBuilder();
		StringBuilder mbrWkt;
		if (otherCrs) {
			query.append("SELECT Distance(Geometry");
			query.append(", Transform(MakePoint(");
			query.append(formatDoubleValue(mappingCord.x));
			query.append(", ");
			query.append(formatDoubleValue(mappingCord.y));
			query.append(", ");
			query.append(reqCrsStr);
			query.append("), ");
			query.append(layerCrsStr);
			query.append(")) AS distance");
			if(asText) {
				query.append(", AsText(Transform(Geometry, ");
			} else {
				query.append(", AsBinary(Transform(Geometry, ");
			}			
			query.append(reqCrsStr);
			query.append(")) AS BGeom");
		} else {
			query.append("SELECT Distance(Geometry");
			query.append(", MakePoint(");
			query.append(formatDoubleValue(mappingCord.x));
			query.append(", ");
			query.append(formatDoubleValue(mappingCord.y));
			query.append(", ");
			query.append(reqCrsStr);
			if(asText) {
				query.append(")) AS distance, AsText(Geometry) AS BGeom");
			} else {
				query.append(")) AS distance, AsBinary(Geometry) AS BGeom");
			}
			
		}
		for (String where : attrToDisplay) {
			query.append(", ");
			query.append(where);
		}
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		query.append(wherePath);
		query.append(" PK_UID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name = '");
		query.append(tableName);
		query.append("' AND search_frame =");

		// The frame is left open so each branch can close it. Without a CRS change it becomes
		// BuildMbr(x1, y1, x2, y2) with no SRID. Otherwise reqCrs is added and the box is
		// transformed to the layer CRS.
		mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(xMin);
		mbrWkt.append(", ");
		mbrWkt.append(yMin);
		mbrWkt.append(", ");
		mbrWkt.append(xMax);
		mbrWkt.append(", ");
		mbrWkt.append(yMax);
		if (!otherCrs) {
			query.append(mbrWkt);
			query.append("))");
		} else {
			query = query.append("Transform(");
			query.append(mbrWkt);
			query.append(", ");
			query.append(reqCrsStr);
			query.append("), ");
			query.append(layerCrsStr);
			query.append("))");
		}
		// The filter uses the alias BGeom, so rows whose geometry converts to NULL are dropped.
		query.append(" AND BGeom IS NOT NULL");
		query.append(" ORDER BY distance");

		return query;
	}

	/**
	 * Builds, without running it, a query for the rows of tableName within queryDist of
	 * mappingCord whose roadColumnName equals the PK_UID of the g_droga row nearest to that row's
	 * geometry. The nearest road comes from a correlated subquery that orders every g_droga row by
	 * distance, with no spatial index. With otherCrs the distance is measured in the layer CRS
	 * units.
	 */
	public StringBuilder getAllGeometriesAtDistance(
			String tableName, List<String> attrToDisplay, double queryDist,
			final String reqCrsStr, String layerCrsStr, boolean otherCrs, boolean asText, String roadColumnName,
			Coordinate mappingCord) {

		StringBuilder query = new StringBuilder();
		if (otherCrs) {
			query.append("SELECT Distance(Geometry");
			query.append(", Transform(MakePoint(");
			query.append(formatDoubleValue(mappingCord.x));
			query.append(", ");
			query.append(formatDoubleValue(mappingCord.y));
			query.append(", ");
			query.append(reqCrsStr);
			query.append("), ");
			query.append(layerCrsStr);
			query.append(")) AS distance");
			if(asText) {
				query.append(", AsText(Transform(Geometry, ");
			} else {
				query.append(", AsBinary(Transform(Geometry, ");
			}			
			query.append(reqCrsStr);
			query.append(")) AS BGeom");
		} else {
			query.append("SELECT Distance(Geometry");
			query.append(", MakePoint(");
			query.append(formatDoubleValue(mappingCord.x));
			query.append(", ");
			query.append(formatDoubleValue(mappingCord.y));
			query.append(", ");
			query.append(reqCrsStr);
			if(asText) {
				query.append(")) AS distance, AsText(Geometry) AS BGeom");
			} else {
				query.append(")) AS distance, AsBinary(Geometry) AS BGeom");
			}
			
		}
		query.append(", (SELECT PK_UID FROM ");
		query.append(" (SELECT Distance(Geometry, ");
		query.append(tableName);
		// Inside the subquery the bare Geometry belongs to g_droga, and tableName.Geometry to the
		// outer row.
		query.append(".Geometry) AS distance, PK_UID FROM g_droga ORDER BY distance LIMIT 1)) as nearest_road ");

		for (String where : attrToDisplay) {
			query.append(", ");
			query.append(where);
		}
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE distance <= " + queryDist + " AND " + roadColumnName + " = nearest_road ");
		query.append(" ORDER BY distance");
		return query;
	}
	
	/**
	 * Has the same layout as getQueryForGeometryWithAttributes but without attributes or rule
	 * conditions. Column 0 is the distance and column 1 the WKB BGeom, nearest first, which is the
	 * layout getObjectForSnaping reads.
	 */
	private StringBuilder getQueryForGeometry(String tableName, MapPoint coord, String xMin,
			String yMin, String xMax, String yMax, String reqCrsStr, String layerCrsStr,
			boolean otherCrs) {

		StringBuilder query = new StringBuilder();
		StringBuilder mbrWkt;
		if (otherCrs) {
			query.append("SELECT Distance(Geometry");
			query.append(", Transform(MakePoint(");
			query.append(formatDoubleValue(coord.x));
			query.append(", ");
			query.append(formatDoubleValue(coord.y));
			query.append(", ");
			query.append(reqCrsStr);
			query.append("), ");
			query.append(layerCrsStr);
			query.append(")) AS distance, AsBinary(Transform(Geometry, ");
			query.append(reqCrsStr);
			query.append(")) AS BGeom");
		} else {
			query.append("SELECT Distance(Geometry");
			query.append(", MakePoint(");
			query.append(formatDoubleValue(coord.x));
			query.append(", ");
			query.append(formatDoubleValue(coord.y));
			query.append(", ");
			query.append(reqCrsStr);
			query.append(")) AS distance, AsBinary(Geometry) AS BGeom");
		}

		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		query.append(" PK_UID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name = '");
		query.append(tableName);
		query.append("' AND search_frame =");

		mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(xMin);
		mbrWkt.append(", ");
		mbrWkt.append(yMin);
		mbrWkt.append(", ");
		mbrWkt.append(xMax);
		mbrWkt.append(", ");
		mbrWkt.append(yMax);
		if (!otherCrs) {
			query.append(mbrWkt);
			query.append("))");
		} else {
			query = query.append("Transform(");
			query.append(mbrWkt);
			query.append(", ");
			query.append(reqCrsStr);
			query.append("), ");
			query.append(layerCrsStr);
			query.append("))");
		}
		query.append(" AND BGeom IS NOT NULL");
		query.append(" ORDER BY distance");

		return query;
	}
	
	/**
	 * Builds one UNION branch with five columns: the rule index, BGeom, the centroid WKB, the
	 * label text and the rotation. The last three are NULL, NULL and 0 when the rule has no label.
	 * clipRequested intersects the geometry with the view box in SQL. globalCondition and
	 * wherePath come before the spatial filter, so wherePath must be empty or end in AND.
	 */
	private StringBuilder getQueryPartialForLayer(int ruleIndex, StringBuilder geometrySimply, 
			AMLRendererLabelParam labelParams, String tableName, StringBuilder wherePath, String xMin,
			String yMin, String xMax, String yMax, String reqCrsStr, String layerCrsStr,
			boolean clipRequested, boolean otherCrs, String globalCondition) {

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(ruleIndex);
		
		final StringBuilder mbrWkt = new StringBuilder("BuildMbr(");
		mbrWkt.append(xMin);
		mbrWkt.append(", ");
		mbrWkt.append(yMin);
		mbrWkt.append(", ");
		mbrWkt.append(xMax);
		mbrWkt.append(", ");
		mbrWkt.append(yMax);
		// Closes the frame with the requested SRID. It is used only when the frame is transformed
		// to the layer CRS, as in BuildMbr(0, 0, 10, 10, 3857) followed by a Transform to
		// layerCrs.
		String mrbTail = ", " + reqCrsStr + ")";

		if (!otherCrs) {
			// 1. transformacje nie potrzebne
			if (clipRequested) {
				// Without a CRS change the clip box is built without an SRID.
				query.append(", AsBinary(Intersection(");
				query.append(mbrWkt);
				query.append("), ");
				query.append(geometrySimply);
				query.append(")) AS BGeom");
			} else {
				query.append(", AsBinary(");
				query.append(geometrySimply);
				query.append(") AS BGeom");
			}
		} else {
			// 2. transformacja potrzebna
			if (clipRequested) {
				// 2.1 clip potrzebny
				// Zapytanie w formacie:
				//AsBinary(
				//		Transform(
				//				Intersection(
				//						Transform(
				//								BuildMbr(229836.49407199, 505004.9469209999, 231428.668072, 506137.19692099995, 3857), 
				//								4326),
				//						Geometry),
				//				3857)
				//	) AS BGeom
				query.append(", AsBinary(Transform(Intersection(Transform(");
				query.append(mbrWkt);
				query.append(mrbTail);
				query.append(", ");
				query.append(layerCrsStr);
				query.append("), ");
				query.append(geometrySimply);
				query.append("), ");
				query.append(reqCrsStr);
				query.append(")) AS BGeom");
			} else {
				// 2.2 clip nie potrzebny
				query.append(", AsBinary(Transform(");
				query.append(geometrySimply);
				query.append(", ");
				query.append(reqCrsStr);
				query.append(")) AS BGeom");
			}
		}
		// kolumny etykiety: centroid, treść i obrót
		
		String labelAndRotationColumn = prepareLabelAndRotationColumn(labelParams, ruleIndex);
		// The centroid is taken from the raw Geometry, not from geometrySimply. It is transformed
		// to reqCrs together with BGeom when the CRS differs.
		if (labelAndRotationColumn != null) {
			if (!otherCrs) {
				query.append(", AsBinary(Centroid(Geometry)), ");
				query.append(labelAndRotationColumn);
			} else {
				query.append(", AsBinary(Transform(Centroid(Geometry), ");
				query.append(reqCrsStr);
				query.append(")), ");
				query.append(labelAndRotationColumn);
			}
		} else {
			query.append(", NULL, NULL, 0");
		}
		query.append(" FROM ");
		query.append(tableName);
		query.append(" WHERE ");
		if (globalCondition != null) {
			query.append(globalCondition);
			query.append(" AND ");
		};
		query.append(wherePath);
		query.append(" PK_UID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name = '");
		query.append(tableName);
		query.append("' AND search_frame =");

		
		if (!otherCrs) {
			query.append(mbrWkt);
			query.append("))");
		} else {
			query = query.append("Transform(");
			query.append(mbrWkt);
			query.append(mrbTail);
			query.append(", ");
			query.append(layerCrsStr);
			query.append("))");
		}
		query.append(" AND BGeom IS NOT NULL");

		return query;
	}

	
	/**
	 * Resolution 0.5 gives a limit of 100 units.
	 */
	private static boolean areGeometriesBig(double geometriesMaxSize, double resolutionMeters) {
		return geometriesMaxSize > resolutionMeters * BIG_GEOMETRIES_SCALE_RATIO;
	}

	private static boolean geometriesHaveManyPoints(double maxPointCount) {
		return maxPointCount > MANY_POINT_GEOMETRY_THRESHOLD;
	}
	private static boolean isToleranceSignificant(double simplifyTolerance, double geometriesMaxSize) {
		return simplifyTolerance * GEOM_SIZE_TO_TOLERANCE_RATIO > geometriesMaxSize;
	}
	
	/**
	 * Five percent of the resolution: resolution 10 gives a tolerance of 0.5 in the same units.
	 */
	public double getSimplifyTolerance(double resolutionMeters) {
		return resolutionMeters * 0.05;
	}

	/**
	 * Values above 200 are rounded outward to whole units, floor for minimums and ceil for
	 * maximums, which widens the search box slightly. 512345.7 becomes 512345.0 as a minimum and
	 * 512346.0 as a maximum. Values of 200 or less, including every negative value, keep their
	 * fractions.
	 */
	private static String getStringValueOf(double x, boolean min) {
		if (x > BIG_GEOMETRIES_SCALE_RATIO) {
			if (min) {
				x = Math.floor(x);
			} else {
				x = Math.ceil(x);
			}
		}
	
		return String.valueOf(x);
	}

	/**
	 * Deletes the _meta rows of the surveys that where selects; where must include its own WHERE
	 * keyword. The guids are read from the main table first, so run this before those rows are
	 * deleted there, for example before removeAttributeTableItems with the same where. No match
	 * with a non-empty where deletes nothing; no where and no rows deletes every _meta row.
	 */
	public void removeSurveyMetaByWhere(String dataTableName, String where)
			throws dorvoza.Exception {
		
		List<String> uuids = new ArrayList<String>();
		
		StringBuilder sql = new StringBuilder("SELECT guid FROM " + dataTableName + " " + (where == null ? "" : where));
		Stmt stmt = null;
		try {
			stmt = prepare(sql.toString());
			
			while (stmt.step()) {
				uuids.add(stmt.column_string(0));
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		stmt = null;

		sql = new StringBuilder("DELETE FROM " + dataTableName + "_meta");
		
		try {
			if (uuids.isEmpty()) {
				if (!StringUtils.isNullOrEmpty(where)) {
					return;
				}
				stmt = prepare(sql.toString());					
			} else {
				// One placeholder per guid: three guids give DELETE FROM t_meta WHERE guid in
				// (?,?,?).
				sql.append(" WHERE guid in (");
				for (String string : uuids) {
					sql.append("?,");
				}
				sql.setLength(sql.length() - 1);
				sql.append(")");

				stmt = prepare(sql.toString());

				for (int i = 0; i < uuids.size(); i++) {
					stmt.bind(i + 1, uuids.get(i));
				}
			}

			stmt.step();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * where is appended as written and must include WHERE; null or empty deletes every row. Always
	 * returns true, and failures are thrown.
	 */
	public boolean removeAttributeTableItems(final String dataTableName,
			final String where) throws SQLException, dorvoza.Exception {
		
		String sql = String.format("DELETE FROM %1$s %2$s", dataTableName,
				StringUtils.isNullOrEmpty(where) ? "" : where);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			stmt.step();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return true;
	}

	/**
	 * Returns the wydz of the newest row (highest PK_UID) with the given oddz. Returns an empty
	 * string when no row matches or the query fails.
	 */
	public String getDepartmentNumberForAlphabetilacAddressing(String tableName, String department_number) {
		String ret = "";
		String sql = "SELECT wydz FROM " + tableName + " WHERE oddz = ? ORDER BY PK_UID DESC LIMIT 1;";

		try {
			final Stmt stmt = prepare(sql);
			stmt.bind(1, department_number);
			while (stmt.step()) {
				ret = stmt.column_string(0);
			}
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	/**
	 * In SQLite, substr with start 0 returns one character fewer than the requested length, so
	 * this returns the distinct first 10 characters of adress_forest. On an error the values
	 * collected so far are returned.
	 */
	public ArrayList<String> getAviableForestries() {
		ArrayList<String> ret = new ArrayList<>();
		String sql = "SELECT DISTINCT substr(f_arodes.adress_forest,0,11) FROM f_arodes;";

		try {
			final Stmt stmt = prepare(sql);
			while (stmt.step()) {
				ret.add(stmt.column_string(0));
			}
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}
	
	/**
	 * last_insert_rowid() is per connection and covers the last insert into any table. This finds
	 * a guid only when the latest insert on this connection went into tableName; otherwise, or on
	 * an error, it returns null.
	 */
	public String getLastInsertedSurveyGUID(String tableName) {
		String ret = null;
		String sql = String.format("SELECT guid FROM %1$s WHERE ROWID = last_insert_rowid()",
				tableName);

		try {
			final Stmt stmt = prepare(sql);
			while (stmt.step()) {
				ret = stmt.column_string(0);
			}
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	/**
	 * Deletes every coordinate row of one survey from <table>_meta. Errors are only printed.
	 */
	public void removeSurveyMeta(String dataTableName, String uuid) {
		try {
			final Stmt stmt = prepare("DELETE FROM " + dataTableName + "_meta WHERE guid = ?");
			try {
				stmt.bind(1, uuid);
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * column and dataTableName are inserted verbatim. Returns the distinct non-NULL values in
	 * SQLite's ordering, or the values read so far on an error.
	 */
	public ArrayList<String> getAttributesForColumn(String column, String dataTableName) {
		ArrayList<String> ret = new ArrayList<>();

		final String sql = "SELECT  DISTINCT " + column + " FROM " + dataTableName + " WHERE " + column + " IS NOT NULL ORDER BY " + column + ";";

		try {
			final Stmt stmt = prepare(sql);
			while (stmt.step()) {
				ret.add(stmt.column_string(0));
			}
			
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	/**
	 * For columns that QueryHelper reports as DATE, the values pass through DATE(). Timestamps on
	 * the same day then collapse to one entry and sort in calendar order. Other columns behave as
	 * in getAttributesForColumn.
	 */
	public ArrayList<String> getAttributesForColumnWithDateCorrectFormat(MetaDatabaseHelper dbH, String column, String dataTableName) {
		ArrayList<String> ret = new ArrayList<>();

		try {
			final String columnType = QueryHelper.getAttributeColumnType(dbH, dataTableName, column);
			final Stmt stmt;
			
			if(columnType.equalsIgnoreCase(LayerVectorAttributeType.DATE.toString())) {
				final String sql = "SELECT  DISTINCT DATE(" + column + ") FROM " + dataTableName + " WHERE DATE(" + column + ") IS NOT NULL ORDER BY DATE(" + column + ");";
				stmt = prepare(sql);
			} else {
				final String sql = "SELECT  DISTINCT " + column + " FROM " + dataTableName + " WHERE " + column + " IS NOT NULL ORDER BY " + column + ";";
				stmt = prepare(sql);
			}
			
			while (stmt.step()) {
				ret.add(stmt.column_string(0));
			}
			
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	/**
	 * Minimum by SQLite comparison, ignoring empty strings. Returns null when no such value exists
	 * or on an error.
	 */
	public String getMinAttributeForColumn(String column, String dataTableName) {
		String ret = null;

		final String sql = "SELECT  min(" + column + ") FROM " + dataTableName + " WHERE " + column + "!=''";

		try {
			final Stmt stmt = prepare(sql);
			while (stmt.step()) {
				ret = stmt.column_string(0);
			}
			
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	/**
	 * Maximum by SQLite comparison, ignoring empty strings. Returns null when no such value exists
	 * or on an error.
	 */
	public String getMaxAttributeForColumn(String column, String dataTableName) {
		String ret = null;

		final String sql = "SELECT  max(" + column + ") FROM " + dataTableName + " WHERE " + column + "!=''";

		try {
			final Stmt stmt = prepare(sql);
			while (stmt.step()) {
				ret = stmt.column_string(0);
			}
			
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}
	
	/**
	 * Parses the maximum as an int. A null or non-integer value such as 12.5 gives 0, because
	 * Integer.parseInt throws NumberFormatException in both cases.
	 */
	public int getMaxAttributeForColumnNotNull(String column, String dataTableName) {
		int ret = 0;
		String check = getMaxAttributeForColumn(column, dataTableName);
		
		try {
			ret = Integer.parseInt(check) ;
		} catch (NumberFormatException e) {

		}

		return ret;
	}

	/**
	 * The pattern is bound as %pattern%, so a % or _ in it still acts as a LIKE wildcard. COLLATE
	 * NOCASE makes the ordering ignore case.
	 */
	public ArrayList<String> getAttributesForColumn(String column, String dataTableName, String pattern) {
		ArrayList<String> ret = new ArrayList<>();

		final String sql = "SELECT  DISTINCT " + column + " FROM " + dataTableName + " WHERE " + column + " LIKE ?"
				+ " ORDER BY " + column + " COLLATE NOCASE;";

		try {
			final Stmt stmt = prepare(sql);
			stmt.bind(1, "%" + pattern + "%");
			while (stmt.step()) {
				ret.add(stmt.column_string(0));
			}
			
			stmt.close();
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}

		return ret;
	}

	public List<AttributeTableItem> getFilteredAttributeTableItemsWithSurveyUUID( 
			MetaDatabaseHelper dbH, String dataTableName, String conditionPart,
			int offset, String filter, String tableForPhoto) 
				throws SQLException, dorvoza.Exception {
		return getFilteredAttributeTableItems(dbH, dataTableName, conditionPart, offset, filter, tableForPhoto, true);
	}
	
	public List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper dbH,
			String dataTableName, String tableInfix, int offset, String filter, String tableForPhoto)
				throws SQLException, dorvoza.Exception {
		return getFilteredAttributeTableItems(dbH, dataTableName, tableInfix, offset, filter, tableForPhoto, false);
	}
	
	/**
	 * Works in two modes. With an empty tableInfix it reads a page of up to 1000 rows at offset,
	 * with filter and tableForPhoto appended right after the table name as raw SQL. With a
	 * non-empty tableInfix it reads the row whose guid equals tableInfix. Column 0, PK_UID,
	 * becomes the item id; the visible attributes follow, plus the guid when withSurveyUuid is
	 * set.
	 */
	private List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper dbH,
			String dataTableName, String tableInfix, int offset, String filter, String tableForPhoto,
			boolean withSurveyUuid)
		throws SQLException, dorvoza.Exception {
		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(
				QueryHelper.getAttributesForVectorLayer(dbH, dataTableName));
		List<AttributeTableItem> returnedItems = new ArrayList<AttributeTableItem>();
		List<String> columnNames = new ArrayList<String>();
		List<String> colValues = new ArrayList<String>();
		List<LayerVectorAttributeType> colTypes = new ArrayList<LayerVectorAttributeType>();
		String listOfColumns = "PK_UID,";
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).isVisible()) {
				// Display names from getName label the item, while getColumnName forms the SQL.
				// Both lists grow in step, so they stay aligned with the selected columns.
				columnNames.add(attributes.get(i).getName());
				colTypes.add(attributes.get(i).getTypeEnum());
				if (LayerVectorAttributeType.DATE.equals(attributes.get(i).getTypeEnum())) {
					listOfColumns += "date(" + attributes.get(i).getColumnName() + ")";
				} else {
					listOfColumns += attributes.get(i).getColumnName();
				}
				listOfColumns += ",";
			}
		}
		if (withSurveyUuid) {
			columnNames.add(LayerVectorAttributeType.UUID.defaultName);
			colTypes.add(LayerVectorAttributeType.UUID);
			listOfColumns += LayerVectorAttributeType.UUID.defaultName;
			listOfColumns += ",";
		}
		listOfColumns = listOfColumns.substring(0, listOfColumns.length() - 1);
		String sql = StringUtils.isNullOrEmpty(tableInfix) ?
				String.format("SELECT %1$s FROM %2$s LIMIT 1000 OFFSET " + offset + ";", listOfColumns,		
				dataTableName + filter + tableForPhoto)
			:
				String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;", listOfColumns,
				dataTableName, "guid");
		
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			if (!StringUtils.isNullOrEmpty(tableInfix)) {
				stmt.bind(1, tableInfix);
			} 
			while (stmt.step()) {
				final int numberOfAttributes = stmt.column_count();
				for (int i = 1; i < numberOfAttributes; ++i) {
					colValues.add(stmt.column_string(i));
				}
				returnedItems.add(new AttributeTableItem(dataTableName, stmt.column_long(0), columnNames,
						colValues, colTypes));
				// Each item gets its own values list.
				colValues = new ArrayList<String>();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return returnedItems;
	}

	/**
	 * filter is inserted after the table name as written, so it must carry its own WHERE.
	 */
	public int getFilteredAttributeTableItemsCount(String dataTableName, String filter) {
		final String sql = String.format("SELECT COUNT(*) FROM %1$s %2$s;", dataTableName,
				filter);
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			if (stmt.step()) {
				return stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the distinct first five characters of adress_forest. On an error the values
	 * collected so far are returned.
	 */
	public List<String> getRdlps() {
		List<String> rdlps = new ArrayList<>();
		final String sql = "SELECT DISTINCT SUBSTR(adress_forest, 1, 5) FROM f_arodes;";
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			while (stmt.step()) {
				rdlps.add(stmt.column_string(0));
			}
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
		return rdlps;
	}

	/**
	 * Lists sketches with their replacement and cutting details through left joins, so either may
	 * be absent. The inner join with f_arodes leaves out sketches without a matching stand. The
	 * filter adds its join and where text and binds its values; the sort text comes last. Errors
	 * are printed and the rows read so far are returned.
	 */
	public List<ListItemSketch> getAllSketches(GeneralFilter generalFilter, GeneralSort generalSort) {
		final List<ListItemSketch> allItems = new ArrayList<ListItemSketch>();

		final String sql;
		Stmt stmt = null;

		sql = "SELECT gfs.forest_sketch_id, gfs.sketch_type_cd, fa.adress_forest, substr(fa.adress_forest, 9), gfs.validate_status, gfs.insert_date, gfs.plan_year, gfs.user_id, " +
				"  grs.measure_cd, gcs.site_type_cd, grs.cut_year, grs.soil_prep_method_cd,  grs.arod_goal_u, gcs.measure_cd, gcs.cutting_type, gcs.large_timber_perc, " +
				"gcs.standdensity_index, length(document_pdf) >= 100,  gfs.arodes_int_num  FROM g_forest_sketch gfs  left join g_repl_sketch grs on grs.forest_sketch_id = gfs.forest_sketch_id " +
				"left join g_cut_sketch gcs on gfs.forest_sketch_id = gcs.forest_sketch_id join f_arodes fa on fa.arodes_int_num = gfs.arodes_int_num";

		try {
			final String superSql = generalFilter != null
					? sql + generalFilter.getJoinString() + generalFilter.getWhereString()
					: sql;
			stmt = prepare((generalSort == null) ? superSql : superSql + generalSort.getSortString());

			if (generalFilter != null) {
				bindParams(generalFilter, stmt);
			}

			while (stmt.step()) {
				ListItemSketch is;
				// Column 17 turns length(document_pdf) >= 100 into a flag. A NULL or empty
				// insert_date becomes an empty string.
				allItems.add(is = new ListItemSketch(
						stmt.column_long(0),
						stmt.column_string(1),
						stmt.column_string(2),
						stmt.column_string(3),
						stmt.column_string(4),
						StringUtils.isNullOrEmpty(stmt.column_string(5)) ? "" : stmt.column_string(5),
						stmt.column_string(6),
						stmt.column_string(7),
						stmt.column_string(8),
						stmt.column_string(9),
						stmt.column_string(10),
						stmt.column_string(11),
						stmt.column_string(12),
						stmt.column_string(13),
						stmt.column_string(14),
						stmt.column_string(15),
						stmt.column_string(16),
						stmt.column_int(17) != 0,
						stmt.column_int(18),
						null,
						null, null, null, null, null));

			}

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
		return allItems;
	}

	/**
	 * Placeholders are numbered from 1 in getFilterList order, so the filter's join and where text
	 * must hold its ? marks in that same order. A null value is bound as SQL NULL.
	 */
	private void bindParams(GeneralFilter generalFilter, Stmt stmt) throws dorvoza.Exception {
		int i = 1;
		for (GeneralFilter.SingleFilter singleFilter : generalFilter.getFilterList()) {
			if (singleFilter.value == null) {
				stmt.bind(i);
			} else {
				stmt.bind(i, singleFilter.value);
			}
			++i;
		}
	}

	/**
	 * number, when given, caps the result with LIMIT. With null, every distinct address of a
	 * sketched stand is returned in sorted order.
	 */
	public ArrayList<String> getSketchesAddressForest(Integer number) {
		ArrayList<String> list = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			stmt = prepare("select distinct adress_forest from f_arodes fa join g_forest_sketch gfs on fa.arodes_int_num = gfs.arodes_int_num order by adress_forest" +
					(number == null ? "" : (" LIMIT " + number)));

			while (stmt.step()) {
				list.add(stmt.column_string(0));
			}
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
		return list;
	}

	public ArrayList<String> getSketchesAuthors() {
		ArrayList<String> list = new ArrayList<>();
		Stmt stmt = null;

		try {
			stmt = prepare("SELECT distinct user_id FROM g_forest_sketch ORDER BY user_id");

			while (stmt.step()) {
				list.add(stmt.column_string(0));
			}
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
		return list;
	}

	/**
	 * Merges the sketch's szkic_pol and szkic_pnsw geometries with gunion, takes their envelope as
	 * WKT and converts it to a MapExtent. The id is bound twice, once per union branch. Returns
	 * null on an error or when no row comes back.
	 */
	public MapExtent getSketchEnvelope(Integer sketchId) {
		ArrayList<String> list = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			stmt = prepare("select astext(envelope(gunion(x.Geometry))) from (                 select id_szkic, Geometry from g_forest_sketch gfs                 left join szkic_pol sl on sl.id_szkic = gfs.forest_sketch_id                 where gfs.forest_sketch_id = ?                 union all                 select id_szkic, Geometry from g_forest_sketch gfs                 left join szkic_pnsw sl on sl.id_szkic = gfs.forest_sketch_id                 where gfs.forest_sketch_id = ?         ) as x");

			stmt.bind(1, sketchId);
			stmt.bind(2, sketchId);
			while (stmt.step()) {
				return JtsGeometryHelper.getMapExtent(new WKTReader().read(stmt.column_string(0)));
			}
		} catch (dorvoza.Exception | 
				ParseException e) {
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
		return null;
	}
	
	/**
	 * Reads every szkic_pol geometry of one sketch from WKB without setting an SRID. On an error
	 * the geometries read so far are returned.
	 */
	public List<Geometry> getSketchPoly(Long id) {
		List<Geometry> geometries = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			final WKBReader reader = new WKBReader();
			stmt = prepare("select AsBinary(Geometry) from szkic_pol where id_szkic = ?");
			stmt.bind(1, id);
			while (stmt.step()) {
				final byte[] byteArray = stmt.column_bytes(0);
				geometries.add(reader.read(byteArray));
			}

		} catch (dorvoza.Exception | 
				ParseException e) {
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
		return geometries;
	}

	/**
	 * Same as getSketchPoly, for szkic_pnsw.
	 */
	public List<Geometry> getSketchPnsw(Integer id) {
		List<Geometry> geometries = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			final WKBReader reader = new WKBReader();
			stmt = prepare("select AsBinary(Geometry) from szkic_pnsw where id_szkic = ?");
			stmt.bind(1, id);
			while (stmt.step()) {
				final byte[] byteArray = stmt.column_bytes(0);
				geometries.add(reader.read(byteArray));
			}

		} catch (dorvoza.Exception | 
				ParseException e) {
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
		return geometries;
	}

	/**
	 * Same as getSketchPoly, for szkic_lin.
	 */
	public List<Geometry> getSketchLine(Integer id) {
		List<Geometry> geometries = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			final WKBReader reader = new WKBReader();
			stmt = prepare("select AsBinary(Geometry) from szkic_lin where id_szkic = ?");
			stmt.bind(1, id);
			while (stmt.step()) {
				final byte[] byteArray = stmt.column_bytes(0);
				geometries.add(reader.read(byteArray));
				
			}

		} catch (dorvoza.Exception | 
				ParseException e) {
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
		return geometries;
	}

	/**
	 * Same as getSketchPoly, for szkic_pkt.
	 */
	public List<Geometry> getSketchPoint(Integer id) {
		List<Geometry> geometries = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			final WKBReader reader = new WKBReader();
			stmt = prepare("select AsBinary(Geometry) from szkic_pkt where id_szkic = ?");
			stmt.bind(1, id);
			while (stmt.step()) {
				final byte[] byteArray = stmt.column_bytes(0);
				geometries.add(reader.read(byteArray));
				
			}

		} catch (dorvoza.Exception | 
				ParseException e) {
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
		return geometries;
	}
	
	/**
	 * Returns the stored document_pdf bytes of one sketch, or null when the sketch does not exist.
	 * Nothing is written to a file here, and errors are thrown.
	 */
	public byte[] dumpSketchDocToFile(Long id) throws dorvoza.Exception {
		Stmt stmt = null;
		
		try {
		
			stmt = prepare("select document_pdf from g_forest_sketch gfs where gfs.forest_sketch_id = ?");
			stmt.bind(1, id);
			
			if(stmt.step()) {
				return stmt.column_bytes(0);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return null;

	}

	/**
	 * Returns the earliest and latest insert_date within the fixed range in the query, with dots
	 * replaced by dashes, so YYYY.MM.DD becomes YYYY-MM-DD. A missing bound or an error gives
	 * {null, null}.
	 */
	public String[] getMinMaxDateOfSketches() {
		Stmt stmt = null;
		
		try {
			
			stmt = prepare("select min(insert_date) ,max(insert_date) from g_forest_sketch where insert_date BETWEEN date('1980-12-31') AND date('2099-12-31')");
			
			if (stmt.step()) {
				if (stmt.column_string(0) != null && stmt.column_string(1) != null) {
					return new String[] { stmt.column_string(0).replace(".", "-"), stmt.column_string(1).replace(".", "-") };
				}
			}
			
	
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
		return new String[] { null, null };

	}

	/**
	 * Returns every forest address linked to one sketch through g_sketch_adr.
	 */
	public List<String> getSketcheAddressForest(Long sketchId) {
		List<String> addresses = new ArrayList<>();
		Stmt stmt = null;
		
		try {
			stmt = prepare("select adress_forest from f_arodes fa join g_sketch_adr gfs on fa.arodes_int_num = gfs.arodes_int_num where forest_sketch_id = ?");
			stmt.bind(1, sketchId);
			while (stmt.step()) {
				addresses.add(stmt.column_string(0));
			}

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
		return addresses;
	}

	/**
	 * Performs the same deletion as removeSurveyMeta, with an outer finally that closes the
	 * statement even when binding fails.
	 */
	public void removeAllCoordinatesWithMeta(String dataTableName, String uuid) {
		Stmt stmt = null;
		try {
			
			stmt = prepare("DELETE FROM " + dataTableName + "_meta WHERE guid = ?");
			stmt.bind(1, uuid);
			stmt.step();
			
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
	}

	
	/**
	 * Inserts one vertex of a survey into <table>_meta, keyed by guid and vector_idx. Each
	 * nullable measurement is bound as SQL NULL when its boxed value is null. Errors are printed,
	 * not thrown, so the caller gets no signal that an insert failed.
	 */
	public void addCoordinateWithMeta(String dataTableName, final String uuid, int pointIdx,
			final String surveyMethod, Float altAmsl, Float altWgs84,
			double x, double y, double longitude, double latitude,
			Float gpsPdop, Float gpsHrms, Float gpsVrms, Integer gpsSatellites,
			String gpsStatus) {
		Stmt stmt = null;
		try {
			
			// The binding positions follow this column list, with fixed_sats at 13 and gps_status
			// at 14.
			stmt = prepare("INSERT INTO " + dataTableName + "_meta(guid, vector_idx, survey_method, height_amsl, height_geoid, x_project, y_project, longitude, latitude, pdop, hrms, vrms, fixed_sats, gps_status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			stmt.bind(1, uuid);
			stmt.bind(2, pointIdx);
			stmt.bind(3, surveyMethod);
			if (altAmsl == null) {
				stmt.bind(4);
			} else {
				stmt.bind(4, altAmsl);
			}
			if (altWgs84 == null) {
				stmt.bind(5);
			} else {
				stmt.bind(5, altWgs84);
			}
			stmt.bind(6, x);
			stmt.bind(7, y);
			stmt.bind(8, longitude);
			stmt.bind(9, latitude);
			if (gpsPdop == null) {
				stmt.bind(10);
			} else {
				stmt.bind(10, gpsPdop);
			}
			if (gpsHrms == null) {
				stmt.bind(11);
			} else {
				stmt.bind(11, gpsHrms);
			}
			if (gpsVrms == null) {
				stmt.bind(12);
			} else {
				stmt.bind(12, gpsVrms);
			}
			if (gpsSatellites == null) {
				stmt.bind(13);
			} else {
				stmt.bind(13, gpsSatellites);
			}
			if (gpsStatus == null) {
				stmt.bind(14);
			} else {
				stmt.bind(14, gpsStatus);
			}
			
			stmt.step();

			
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
	}
	
	/**
	 * Returns the survey's vertices ordered by vector_idx, with every field read as text. The
	 * select lists gps_status before fixed_sats, the reverse of the insert column order and in the
	 * SurveyMeta argument order, so do not align the two column lists by position.
	 */
	public List<SurveyMeta> getAllCoordinatesWithMeta(String dataTableName, String uuid) {
		List<SurveyMeta> coordList = new ArrayList<SurveyMeta>();
		Stmt stmt = null;
		
		try {
			stmt = prepare("SELECT "
					+ "guid, "
					+ "vector_idx, "
					
					+ "survey_method, "
					
					+ "height_amsl, "
					+ "height_geoid, " 
					
					+ "x_project, "
					+ "y_project, "
					+ "longitude, "
					+ "latitude, "
					
					+ "pdop, "
					
					+ "hrms, "
					+ "vrms, "
					
					+ "gps_status, "
					+ "fixed_sats "
					+ "FROM " + dataTableName + "_meta WHERE guid = ? ORDER BY vector_idx");
			
			stmt.bind(1, uuid);
			while (stmt.step()) {
				coordList.add(new SurveyMeta(
						stmt.column_string(0), /*guid*/
						stmt.column_string(1), /*vector_idx*/
						
						stmt.column_string(2), /*survey_method*/
						
						stmt.column_string(3), /*height_amsl*/
						stmt.column_string(4), /*height_geoid*/
						stmt.column_string(5), /*x_project*/
						stmt.column_string(6), /*y_project*/
						stmt.column_string(7), /*longitude*/
						stmt.column_string(8), /*latitude*/
						
						stmt.column_string(9), /*pdop*/
						stmt.column_string(10), /*hrms*/
						stmt.column_string(11), /*vrms*/
						
						stmt.column_string(12), /*gps_status*/
						stmt.column_string(13))); /*fixed_sats*/
			}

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
		return coordList;
	}
}
