package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;
import java.util.TreeMap;

public class GeometryWithDataRow {

    /**
     * Represents vector data layer name that is data origin for the data fields present in
     * {@link #data}.
     */
    public final String layerName;

    /**
     * Represents unique identifier of a geometry at save time that is stored in LocalDB.
     */
    public final long objectId;

    /**
     * Geometry in map's spatial reference system.
     */
    public final Geometry geometry;
    /**
     * Map of column names to values of data that has been associated with the geometry.
     * Column names are compared case-insensitively.
     */
    public final Map<String, String> data;

    /**
     * Creates instance of a single geometry and associated data fields.
     * @param geometry geometry in target spatial reference system
     * @param localDbObjectId unique identifier of a geometry at save time that is stored in LocalDB
     * @param layerName name of the data layer
     */
    GeometryWithDataRow(final Geometry geometry, final long localDbObjectId, final String layerName) {
        this.layerName = layerName;
        this.objectId = localDbObjectId;
        this.geometry = geometry;
        // The case-insensitive TreeMap makes "Name" and "NAME" the same key; a later put with
        // either spelling overwrites the value.
        data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Creates instance of a single geometry and associated data fields.
     * @param geometry geometry in target spatial reference system
     * @param dataFields array containing names of columns
     * @param dataValues array containing values of a selected row returned from query executed for
     *                  a given layer name
     * @param localDbObjectId unique identifier of a geometry at save time that is stored in LocalDB
     */
    GeometryWithDataRow(final Geometry geometry, final long localDbObjectId, final String layerName,
                        final String[] dataFields, final String[] dataValues) {
        this(geometry, localDbObjectId, layerName);
        // Both arrays are paired by position and must have equal length. On duplicate names
        // (ignoring case), the later value wins.
        if (dataFields.length != dataValues.length) {
            throw new IllegalArgumentException("Invalid data names/values pair lengths");
        }
        for (int fieldIdx = 0; fieldIdx < dataFields.length; ++fieldIdx) {
            data.put(dataFields[fieldIdx], dataValues[fieldIdx]);
        }
    }

    public void addColumn(final String name, final String value) {
        this.data.put(name, value);
    }

    /**
     * A column that exists but holds null is reported as missing, just like an absent column.
     */
    public String getColumnValueOrThrow(final String name) {
        final String value = data.get(name);
        if (value == null) {
            throw new IllegalArgumentException(String.format("Column \"%s\" does not exist.", name));
        }
        return value;
    }

    public String getColumnValue(final String name) {
        return data.get(name);
    }
}
