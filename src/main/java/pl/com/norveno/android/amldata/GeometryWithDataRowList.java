/*
 * Extends ArrayList with an ordered list of column names and a map from each lower-cased name to
 * its position. The list operations delegate to ArrayList. The column methods keep the two column
 * structures in step and change them while holding the list's own monitor.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * List of {@link GeometryWithDataRow} rows that also keeps the column names,
 * with a case-insensitive lookup of column indices.
 */
public class GeometryWithDataRowList extends ArrayList<GeometryWithDataRow> {

    private static final long serialVersionUID = 8612298159914447312L;
    
    /**
     * Column names in insertion order, in their original case.
     */
    private ArrayList<String> columnNames;
    /**
     * Lower-cased column name to its position in columnNames.
     */
    private HashMap<String, Integer> columnNameLcToIndex;
    
    public GeometryWithDataRowList() {
        super();
        initialize();
    }
    
    public GeometryWithDataRowList(final Collection<String> columnNames) {
        // Calls the no-argument constructor first, so both column structures exist before
        // setColumnNames fills them.
        this();
        setColumnNames(columnNames);
    }

    private void initialize() {
        this.columnNames = new ArrayList<String>();
        this.columnNameLcToIndex = new HashMap<String, Integer>();
    }
    
    public boolean add(final Geometry geometry, final Collection<String> columnValues) {
        // not supported, nothing is added
        return false;
    }

    public boolean add(final Geometry geometry, final String[] columnValues) {
        // not supported, nothing is added
        return false;
    }
    
    @Override    
    public boolean add(final GeometryWithDataRow feature) {
        if (super.add(feature)) {
            return true;
        }
        return false;
    }
    

    @Override
    public void add(final int index, final GeometryWithDataRow feature) {
        super.add(index, feature);
    }


    @Override
    public boolean addAll(final Collection<? extends GeometryWithDataRow> datum) {
        if (super.addAll(datum)) {
            setRowListToRowsCollection(datum, this);
            return true;
        }
        return false;
    }


    @Override
    public boolean addAll(final int index, 
            final Collection<? extends GeometryWithDataRow> datum) {
        if (super.addAll(index, datum)) {
            setRowListToRowsCollection(datum, this);
            return true;
        }
        return false;
    }
    
    @Override
    public void clear() {
        setRowListToRowsCollection(this, null);
        super.clear();
    }
    
    @Override
    public GeometryWithDataRow remove(int location) {
        final GeometryWithDataRow result = super.remove(location);
        
        return result;
    }


    @Override
    public boolean remove(final Object object) {
        if (super.remove(object)) {
            final boolean isRow = (object instanceof GeometryWithDataRow);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(final Collection<?> datum) {
        if (super.removeAll(datum)) {
            setRowListToAnyCollection(datum, null);
            return true;
        }
        return false;
    }

    @Override
    public GeometryWithDataRow set(int location, final GeometryWithDataRow row) {
        final GeometryWithDataRow previousObject = super.set(location, row);
        return previousObject;
    }


    
    /**
     * Appends the name and maps its lower-cased form to the new last index. A name repeated in
     * another case appears twice in columnNames, but the map keeps only the later index: adding
     * "Name" then "NAME" makes getColumnIndex("name") return 1.
     */
    public void addColumnName(final String columnName) {
        synchronized (this) {
            this.columnNames.add(columnName);
            final int index = this.columnNames.size() - 1;
            // Locale.ENGLISH keeps the lower-casing independent of the device locale, so
            // getColumnIndex, which lower-cases the same way, matches the stored keys.
            this.columnNameLcToIndex.put(columnName.toLowerCase(Locale.ENGLISH), index);
        }
    }

    /**
     * Clears both structures before re-adding, so positions restart at zero; the lock taken again
     * inside addColumnName is the same monitor and is re-entrant.
     */
    public void setColumnNames(final Collection<String> columnNames) {
        synchronized (this) {
            this.columnNames.clear();
            this.columnNameLcToIndex.clear();
            for (final String columnName : columnNames) {
                addColumnName(columnName);
            }
        }
    }
    
    public int getColumnsCount() {
        return this.columnNames.size();
    }
    
    public String getColumnName(final int index) {
        return this.columnNames.get(index);
    }
    
    /**
     * Returns null for a name that was never added; a null name throws when it is lower-cased.
     */
    public Integer getColumnIndex(final String columnName) {
        return this.columnNameLcToIndex.get(columnName.toLowerCase(Locale.ENGLISH));
    }

    private static void setRowListToRowsCollection(
            final Collection<? extends GeometryWithDataRow> datum, 
            final GeometryWithDataRowList dataList) {
        for (final GeometryWithDataRow row: datum) {
        }
    }
    
    private static void setRowListToAnyCollection(
            final Collection<?> datum, 
            final GeometryWithDataRowList dataList) {
        for (final Object object: datum) {
            final boolean isRow = (object instanceof GeometryWithDataRow);
        }
    }
}
