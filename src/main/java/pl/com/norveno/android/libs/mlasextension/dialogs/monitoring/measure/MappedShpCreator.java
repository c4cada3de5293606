/*
 * Copies chosen columns of a spatial table into a fresh table in a temporary database file,
 * renaming each column by its position in the mapping, and dumps that table to a shapefile.
 * dumpToShp validates the mapping and stores it in the fields that the private helpers read. It
 * then attaches the source database, builds the table with makeTempTable, fills it with copyData,
 * detaches, and writes the files with createShp. The dump is named after the table plus _t, and
 * renameShp then removes that suffix from the output files.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.AttributeMaxLength;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class MappedShpCreator {

	private AMLDatabase dataDb;
	/**
	 * Parallel lists paired by index: source column i is copied into destination column i.
	 * dumpToShp sets them and appends the geometry column to both, so the geometry column is their
	 * last entry.
	 */
	private List<String> srcColumns;
	private List<String> dstColumns;
	private String geometryColumn;
	
	private static final String TAG = "MappedShpCreator";
	private static final boolean DEBUG = false;
	
	public MappedShpCreator(AMLDatabase dataDb) {
		this.dataDb = dataDb;
	}
	
	public void dumpToShp(MetaDatabaseHelper metaDb, String tableName, List<String> srcColumns, List<String> dstColumns, String geometryColumn, String encoding, File saveDir) throws SQLException, dorvoza.Exception {
		if(!dataDb.table_exists(tableName)) {
			throw new IllegalArgumentException("Table " + tableName + " does not exist");
		}
		
		if(srcColumns == null || dstColumns == null || srcColumns.size() == 0 || dstColumns.size() == 0) {
			throw new IllegalArgumentException("Mapping columns can not be empty");
		}
		
		if(srcColumns.size() != dstColumns.size()) {
			throw new IllegalArgumentException("Source columns and destination columns can not have different size");
		}
		
		// The fields hold the caller's own lists, which are extended in place. They must therefore
		// be mutable, and the caller gets them back with the geometry column added.
		this.geometryColumn = geometryColumn;
		this.srcColumns = srcColumns;
		this.dstColumns = dstColumns;
		
		// the geometry column is copied along with the mapped columns
		srcColumns.add(geometryColumn);
		dstColumns.add(geometryColumn);
		
		// Every source name, the geometry column included, must be a column of the table, or
		// nothing is created.
		List<String> columnsNames = dataDb.getColumnNames(tableName);
		for (String srcCol : srcColumns) {
			if(!columnsNames.contains(srcCol)) {
				throw new IllegalStateException("Table " + tableName + " does not contain " + srcCol + " column");
			}
		}
		
		// The temporary database sits next to the data file with a -temp suffix, and any leftover
		// copy is removed first.
		File tmpDbFile = new File(dataDb.getDbPath() + "-temp");
		if(tmpDbFile.exists()) {
			tmpDbFile.delete();
		}
		
		VectorDatabase newDb = new VectorDatabase();
		try {
			newDb.openOrCreate(tmpDbFile.getAbsolutePath(), 2);
		} catch (dorvoza.Exception e) {
			// If the temporary database can't be opened, the method returns quietly with no output
			// instead of throwing.
			e.printStackTrace();
			return;
		}
		
		// Attaching the data database exposes the source table as other.<table> to the INSERT ...
		// SELECT in copyData, so it must come before that call.
		newDb.attach_other_db(dataDb.getDbPath());
		
		makeTempTable(tableName, newDb);
		copyData(tableName, newDb);
		
		newDb.detach_other_db();
		
		// The dump writes <table>_t files into saveDir, and renameShp throws unless the .shp one
		// exists.
		createShp(metaDb, tableName, encoding, saveDir, newDb);
		renameShp(new File(saveDir, tableName+"_t.shp"), tableName);

		newDb.close();
		tmpDbFile.delete();
	}

	
	/**
	 * Builds one INSERT ... SELECT that pairs columns by position. For example, dst [label, geom]
	 * and src [name, geom] on table plots give INSERT INTO plots_t(label,geom) SELECT name,geom
	 * FROM other.plots, and a single step copies all rows.
	 */
	private void copyData(final String tableName, VectorDatabase newDb) throws dorvoza.Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append("_t(");
		for(int i = 0; i < dstColumns.size(); ++i) {
			if(i != 0)
				sb.append(',');
			
			sb.append(dstColumns.get(i));
		}
		sb.append(") SELECT ");
		for(int i = 0; i < srcColumns.size(); ++i) {
			if(i != 0)
				sb.append(',');
			
			sb.append(srcColumns.get(i));
		}
		sb.append(" FROM other.");
		sb.append(tableName);
		
		dorvoza.Stmt st = newDb.prepare(sb.toString());
		st.step();
		st.close();
	}
	
	/**
	 * Creates <table>_t with the destination names and the source columns' declared types,
	 * skipping the geometry column. AddGeometryColumn registers that column afterwards with the
	 * source layer's SRID and geometry type. A type equal, ignoring case, to
	 * LayerVectorAttributeType.DATE's string form is declared TEXT. For example, dst [label,
	 * obs_date, geom], where obs_date has the date type, gives CREATE TABLE plots_t (label
	 * TEXT,obs_date TEXT);
	 */
	private void makeTempTable(final String tableName, VectorDatabase newDb) throws SQLException, dorvoza.Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append("_t (");
		// The types list is indexed like srcColumns, which has the same length and order as
		// dstColumns.
		List<String> types = getColumnTypes(tableName);
		for(int i = 0; i < dstColumns.size(); ++i) {
			if(dstColumns.get(i).equals(geometryColumn)) {
				continue; // geometry column is added by AddGeometryColumn below
			}
			
			if(i != 0)
				sb.append(',');
			
			sb.append(dstColumns.get(i));
			sb.append(' ');
			
			if(types.get(i).equalsIgnoreCase(LayerVectorAttributeType.DATE.toString())){
				sb.append("TEXT");
			} else {
				sb.append(types.get(i));
			}
		}
		
		sb.append(");");
		
		dorvoza.Stmt st = newDb.prepare(sb.toString());
		st.step();
		st.close();
		
		sb = new StringBuilder();
		sb.append("SELECT AddGeometryColumn('");
        sb.append(tableName);
        sb.append("_t','");
        sb.append(geometryColumn);
        sb.append("',");
        sb.append(getLayerSrid(tableName));
        sb.append(",'");
        sb.append(dataDb.get_geometry_type(tableName));
		sb.append("',2,0);");
		
		st = newDb.prepare(sb.toString());
		st.step();
		st.close();
	}
	
	/**
	 * Looks the table up in geometry_columns with LIKE and returns the first row's srid. A table
	 * with no row there throws IllegalStateException.
	 */
	private int getLayerSrid(String tableName) throws dorvoza.Exception {
		dorvoza.Stmt st = dataDb.prepare("SELECT srid FROM geometry_columns WHERE f_table_name LIKE '" + tableName + "'");
		if(st.step()) {
			return st.column_int(0);
		} else {
			throw new IllegalStateException(tableName + " is not geometry layer");
		}
	}
	
	private List<String> getColumnTypes(final String tableName) throws dorvoza.Exception {
		
		List<String> types = new ArrayList<>();
		
		String checkQuery = "PRAGMA table_info(" + tableName + ");";
		dorvoza.Stmt st = dataDb.prepare(checkQuery);
		Map<String, String> colTypes = new HashMap<>();
		while(st.step()) {
			colTypes.put(st.column_string(1), st.column_string(2));
		}
		
		for (String srcCol : srcColumns) {
			types.add(colTypes.get(srcCol));
		}
		
		return types;
	}
	
	/**
	 * Dumps the temporary table through its Geometry column to saveDir/<table>_t, with field
	 * widths taken from the layer's metadata. Returns true when dumpShp returns a positive count.
	 */
	private boolean createShp(final MetaDatabaseHelper metaDb, final String tableName, String encoding, File saveDir, VectorDatabase newDb) throws SQLException {
		File saveFile = new File(saveDir, tableName+"_t");
		return (newDb.dumpShp(tableName+"_t", "Geometry", saveFile.getPath(), encoding, "NULL", getAttributeMaxLengths(metaDb, tableName)) > 0) ? true : false;
	}	
	
	/**
	 * Gives one width limit per non-geometry attribute in metadata order. Multimedia attributes
	 * get 254 with their DBF type, date attributes get 12 as character type 'C', and all others
	 * keep their stored length and DBF type.
	 */
	private AttributeMaxLength[] getAttributeMaxLengths(MetaDatabaseHelper db, String layerName) throws SQLException {
		List<LayerVectorAttribute> attributesList = QueryHelper.getAttributesForVectorLayer(db, layerName);
		List<LayerVectorAttribute> adjustedAttributesList = new ArrayList<LayerVectorAttribute>();
		for(LayerVectorAttribute attribute : attributesList) {
			if(! LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum()))
				adjustedAttributesList.add(attribute);
		}
		
		int attributesCount = adjustedAttributesList.size();
		AttributeMaxLength[] attributesMaxLength = new AttributeMaxLength[attributesCount];
		for(int i = 0; i < attributesCount; i++) {
			
			LayerVectorAttribute attribute = adjustedAttributesList.get(i);
			char dbfType = LayerVectorAttributeType.getDbfType(attribute.getTypeEnum());

			if (attribute.getTypeEnum().isMultimedia) {
				attributesMaxLength[i] = new AttributeMaxLength(attribute.getColumnName(),
						254, dbfType);
			} else {
				if (attribute.getTypeEnum().equals(LayerVectorAttributeType.DATE)) {
					attributesMaxLength[i] = new AttributeMaxLength(attribute.getColumnName(),
							12, 'C');
				} else {
					attributesMaxLength[i] = new AttributeMaxLength(attribute.getColumnName(),
							attribute.getLength(), dbfType);
				}
			}
		}
		
		return attributesMaxLength;
	}
	
	/**
	 * Renames each file in the dump's folder whose name without extension equals the dump's,
	 * putting newName in place of that base name. For example, plots_t.shp and plots_t.dbf become
	 * plots.shp and plots.dbf. The renameTo results are not checked.
	 */
	private void renameShp(final File dumpShpFile, final String newName) {
		if(!dumpShpFile.exists()) {
			throw new IllegalStateException("File " + dumpShpFile.getAbsolutePath() + " does not exist");
		}
		
		final File[] dumpFiles = dumpShpFile.getParentFile().listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				File withoutExt = FileHelper.getFileWithoutExtension(dumpShpFile);
				File pathnameExt = FileHelper.getFileWithoutExtension(pathname);
				return withoutExt.getName().equals(pathnameExt.getName());
			}
		});
		
		for (File f : dumpFiles) {
			String oldName = FileHelper.getFileWithoutExtension(f).getName();
			f.renameTo(new File(f.getParent(), f.getName().replace(oldName, newName)));
		}
	}
	
	@SuppressWarnings("unused")
	private void dropTempTable(final String tableName) throws dorvoza.Exception {
		dataDb.closeDb();
		dataDb.openDb(2);
		
		String sql = "DROP TABLE IF EXISTS " + tableName;
		dorvoza.Stmt st = dataDb.prepare(sql);
		st.step();
		st.close();
	}
}
