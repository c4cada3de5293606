/*
 * Runs the SQL texts of one statements list one at a time through a JDBC PreparedStatement,
 * keeping the position of the compiled text in index. compile prepares the text at index on the
 * connection of db, and prepare closes the current statement and moves on. Binds go to that
 * statement. step executes it on its first call and then walks the result set, and the column
 * accessors read the current row. Column numbers are 0-based here and become 1-based for JDBC.
 * Every SQLException is passed through db.error before it is thrown. compile must have run before
 * any bind, step or reset, or check throws.
 */
package dorvoza;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * A prepared statement of {@link Database}. When the SQL text holds several statements, the first
 * is compiled by {@link Database#prepare(String)} and each {@link #prepare()} compiles the next.
 */
public class Stmt {

    private final Database db;
    /**
     * The SQL texts in order; index starts at 0 and points at the one currently compiled.
     */
    private final List<String> statements;
    private int index;
    /**
     * Null before compile, after close, and after prepare finds no text left; check treats null as
     * closed.
     */
    private PreparedStatement statement;
    /**
     * Result set of the current run: null before the first step, after reset, or when the run gave
     * no result set.
     */
    private ResultSet rs;
    /**
     * True from the step that executes the statement until a step returns false or reset clears
     * it; while true, step only advances rs.
     */
    private boolean executed;

    Stmt(Database db, List<String> statements) {
        this.db = db;
        this.statements = statements;
    }

    void compile() throws Exception {
        try {
            statement = db.connection().prepareStatement(statements.get(index));
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * Compiles the next statement of the SQL text.
     *
     * @return false when no statement is left
     */
    public boolean prepare() throws Exception {
        // The current statement is closed even when no text is left, so after a false return every
        // bind or step throws "statement is closed". With two texts, the first prepare moves index
        // to 1 and returns true, and the second returns false.
        closeStatement();
        if (index + 1 >= statements.size()) {
            return false;
        }
        index++;
        compile();
        return true;
    }

    /**
     * @return true when a row is ready to be read; false after the last row, and then the statement is reset
     */
    public boolean step() throws Exception {
        check();
        try {
            if (!executed) {
                executed = true;
                // execute returns false when the statement gives an update count instead of rows,
                // so step returns false at once and executed goes back to false; each step of such
                // a statement runs it again.
                if (!statement.execute()) {
                    executed = false;
                    return false;
                }
                rs = statement.getResultSet();
            }
            if (rs != null && rs.next()) {
                return true;
            }
            // as SQLite does, a step after the last row resets the statement: the next step runs it again
            executed = false;
            return false;
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * Closing the result set and clearing executed makes the next step execute again; bound
     * parameters stay, as only clear_bindings removes them.
     */
    public void reset() throws Exception {
        check();
        closeResult();
    }

    public void clear_bindings() throws Exception {
        check();
        try {
            statement.clearParameters();
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * Calling it twice is harmless, because after the first call both rs and statement are null
     * and closeStatement skips them.
     */
    public void close() throws Exception {
        closeStatement();
    }

    /**
     * pos goes to JDBC unchanged, so parameters are 1-based while column accessors take 0-based
     * numbers.
     */
    public void bind(int pos, int value) throws Exception {
        check();
        try {
            statement.setInt(pos, value);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public void bind(int pos, long value) throws Exception {
        check();
        try {
            statement.setLong(pos, value);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public void bind(int pos, double value) throws Exception {
        check();
        try {
            statement.setDouble(pos, value);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public void bind(int pos, byte[] value) throws Exception {
        check();
        try {
            if (value == null) {
                // A null array binds SQL NULL typed as BLOB rather than calling setBytes.
                statement.setNull(pos, Types.BLOB);
            } else {
                statement.setBytes(pos, value);
            }
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public void bind(int pos, String value) throws Exception {
        check();
        try {
            if (value == null) {
                // A null string binds SQL NULL typed as VARCHAR.
                statement.setNull(pos, Types.VARCHAR);
            } else {
                statement.setString(pos, value);
            }
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * Binds NULL.
     */
    public void bind(int pos) throws Exception {
        check();
        try {
            statement.setNull(pos, Types.NULL);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * The column accessors skip check and rely on row, which throws "no row available" while rs is
     * null.
     */
    public int column_int(int col) throws Exception {
        try {
            return row().getInt(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public long column_long(int col) throws Exception {
        try {
            return row().getLong(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public double column_double(int col) throws Exception {
        try {
            return row().getDouble(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public byte[] column_bytes(int col) throws Exception {
        try {
            return row().getBytes(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public String column_string(int col) throws Exception {
        try {
            return row().getString(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * @return the value as Long, Double, String or byte[], null for NULL
     */
    public Object column(int col) throws Exception {
        try {
            Object value = row().getObject(col + 1);
            // Integer results are widened to Long, so integer columns always come back as Long
            // whatever size the driver reports.
            return value instanceof Integer ? Long.valueOf((Integer) value) : value;
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * @return 1 integer, 2 float, 3 text, 4 blob, 5 null (the SQLite type codes)
     */
    public int column_type(int col) throws Exception {
        try {
            // The type comes from the Java class of the value. Integer and Long give 1, any other
            // Number gives 2 (a Double 2.5 gives 2), byte[] gives 4, and anything else, such as a
            // String, gives 3.
            Object value = row().getObject(col + 1);
            if (value == null) {
                return 5;
            } else if (value instanceof Integer || value instanceof Long) {
                return 1;
            } else if (value instanceof Number) {
                return 2;
            } else if (value instanceof byte[]) {
                return 4;
            }
            return 3;
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public int column_count() throws Exception {
        try {
            // Before the first step, rs is null and the statement's own metadata is used; a null
            // metadata object counts as 0 columns.
            ResultSetMetaData meta = rs != null ? rs.getMetaData() : statement.getMetaData();
            return meta == null ? 0 : meta.getColumnCount();
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    public String column_name(int col) throws Exception {
        try {
            ResultSetMetaData meta = rs != null ? rs.getMetaData() : statement.getMetaData();
            return meta.getColumnLabel(col + 1);
        } catch (SQLException e) {
            throw db.error(e);
        }
    }

    /**
     * Gives the open result set to the column accessors, failing with a plain Exception rather
     * than through db.error when there is none.
     */
    private ResultSet row() throws Exception {
        if (rs == null) {
            throw new Exception("no row available");
        }
        return rs;
    }

    private void check() throws Exception {
        if (statement == null) {
            throw new Exception("statement is closed");
        }
    }

    private void closeResult() {
        if (rs != null) {
            // Failures to close the result set are dropped so that rs and executed are always
            // cleared.
            try {
                rs.close();
            } catch (SQLException ignored) {
            }
        }
        rs = null;
        executed = false;
    }

    private void closeStatement() throws Exception {
        closeResult();
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                throw db.error(e);
            } finally {
                // statement is cleared in finally, so a failing close still leaves this Stmt
                // closed while the error is thrown through db.error.
                statement = null;
            }
        }
    }
}
