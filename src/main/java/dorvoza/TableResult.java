/*
 * A Callback that stores the column names, column types and rows it is given, keeping at most
 * maxrows rows when maxrows is positive. Once the limit is reached, newrow sets atmaxrows and
 * returns true without storing the row.
 */
package dorvoza;

import java.util.Vector;

/**
 * Collects the rows of {@link Database#exec(String, Callback)} as strings.
 */
public class TableResult implements Callback {

    /**
     * Starts as an empty array so it is never null before columns is called; types stays null
     * until types is called.
     */
    public String[] column = new String[0];
    public String[] types;
    public Vector<String[]> rows = new Vector<String[]>();
    public int maxrows;
    public boolean atmaxrows;

    public TableResult() {
        this(0);
    }

    /**
     * @param maxrows the most rows kept, 0 for all
     */
    public TableResult(int maxrows) {
        this.maxrows = maxrows;
    }

    @Override
    public void columns(String[] coldata) {
        column = coldata;
    }

    @Override
    public void types(String[] types) {
        this.types = types;
    }

    @Override
    public boolean newrow(String[] rowdata) {
        // With maxrows 2, the first two rows are stored and return false, and the third returns
        // true and sets atmaxrows.
        if (maxrows > 0 && rows.size() >= maxrows) {
            atmaxrows = true;
            return true;
        }
        rows.addElement(rowdata);
        return false;
    }
}
