package dorvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKBWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * The spatial database as the app's database classes use it: SpatiaLite functions, statements
 * with several SQL parts, %q arguments, rows through callbacks, and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class VectorDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VectorDatabase createWithPoints() throws java.lang.Exception {
        VectorDatabase db = new VectorDatabase();
        db.openOrCreate(new File(tmp.getRoot(), "data.sqlite").getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
        db.exec("CREATE TABLE goto_point (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, visible INTEGER); "
                + "SELECT AddGeometryColumn('goto_point', 'Geometry', 4326, 'POINT', 'XY');", null);
        return db;
    }

    /** The insert of MLasGotoObjectsService: INSERT with a WKB point in 2180, then SELECT last_insert_rowid(). */
    @Test
    public void insertsTransformedPointAndReadsItsIdFromTheSecondStatement() throws java.lang.Exception {
        VectorDatabase db = createWithPoints();
        try {
            Stmt stmt = db.prepare("INSERT INTO goto_point (Geometry, description, visible) VALUES (Transform(GeomFromWKB(?, ?), 4326), ?, ?); SELECT last_insert_rowid(); ");
            stmt.bind(1, new WKBWriter(2).write(new GeometryFactory().createPoint(new Coordinate(637253.16, 461197.24))));
            stmt.bind(2, 2180);
            stmt.bind(3, "it's here");
            stmt.bind(4, 1);
            assertFalse(stmt.step());
            assertTrue(stmt.prepare());
            assertTrue(stmt.step());
            assertEquals(1, stmt.column_int(0));
            assertFalse(stmt.prepare());
            stmt.close();

            Stmt read = db.prepare("SELECT X(Geometry), Y(Geometry), description, NULL FROM goto_point");
            assertTrue(read.step());
            assertEquals(21.0, read.column_double(0), 1e-6);
            assertEquals(52.0, read.column_double(1), 1e-6);
            assertEquals("it's here", read.column_string(2));
            assertEquals(2, read.column_type(0));
            assertEquals(3, read.column_type(2));
            assertEquals(5, read.column_type(3));
            assertNull(read.column(3));
            read.close();

            assertTrue(db.table_exists("goto_point"));
            assertEquals(Arrays.asList("PK_UID", "description", "visible", "Geometry"), db.getTableColumns(null, "goto_point"));
            assertTrue(db.getProj4StringFor(2180).contains("+proj=tmerc"));
        } finally {
            db.close();
        }
    }

    /** deleteFromTable hands its values over as %q arguments; PRAGMA rows come back through TableResult. */
    @Test
    public void execPutsQuotedArgumentsAndCollectsRows() throws java.lang.Exception {
        VectorDatabase db = createWithPoints();
        try {
            db.exec("INSERT INTO goto_point (description) VALUES ('a''b'); INSERT INTO goto_point (description) VALUES ('c');", null);
            db.deleteFromTable("goto_point", "description = '%q'", new String[]{"a'b"});
            TableResult rows = new TableResult();
            db.exec("SELECT description FROM goto_point", rows);
            assertArrayEquals(new String[]{"description"}, rows.column);
            assertEquals(1, rows.rows.size());
            assertEquals("c", rows.rows.firstElement()[0]);

            db.exec("PRAGMA user_version = 7;", null);
            TableResult version = new TableResult(1);
            db.exec("PRAGMA user_version", version);
            assertEquals("7", version.rows.firstElement()[0]);
        } finally {
            db.close();
        }
    }

    /** The merge of VectorLayerSynchronizer: a newer attached row overwrites the local one, whole. */
    @Test
    public void mergesNewerAttachedRowKeepingLargeIntegers() throws java.lang.Exception {
        String table = "CREATE TABLE plots (PK_UID INTEGER PRIMARY KEY, guid TEXT UNIQUE, mod_date TEXT, taken INTEGER)";
        VectorDatabase source = new VectorDatabase();
        source.openOrCreate(new File(tmp.getRoot(), "data_db.sqlite").getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
        source.exec(table + "; INSERT INTO plots VALUES (1, 'g1', '2024-05-02 10:00:00', 1700000000000);", null);
        source.close();
        VectorDatabase db = createWithPoints();
        try {
            db.exec(table + "; INSERT INTO plots VALUES (1, 'g1', '2024-05-01 10:00:00', 5);", null);
            db.attach_other_db(new File(tmp.getRoot(), "data_db.sqlite").getAbsolutePath());
            db.merge_table_from_attached_db("plots", LayerVectorAttributeType.MOD_DATE.defaultName,
                    LayerVectorAttributeType.UUID.defaultName);
            Stmt read = db.prepare("SELECT taken, mod_date FROM plots");
            assertTrue(read.step());
            assertEquals(1700000000000L, read.column_long(0));
            assertEquals("2024-05-02 10:00:00", read.column_string(1));
            read.close();
        } finally {
            db.close();
        }
    }

    /** A trigger body and quoted semicolons stay inside their statements. */
    @Test
    public void splitsStatementsOutsideQuotesCommentsAndTriggers() {
        assertEquals(Arrays.asList(
                "CREATE TRIGGER t AFTER INSERT ON a BEGIN UPDATE a SET x = ';'; DELETE FROM b; END",
                "SELECT \"x;y\" FROM a"),
                Database.splitStatements("CREATE TRIGGER t AFTER INSERT ON a BEGIN UPDATE a SET x = ';'; DELETE FROM b; END;\n"
                        + "-- a comment; here\nSELECT \"x;y\" FROM a /* ; */;"));
    }

    @Test
    public void reportsErrorsOfOpenAndPrepare() throws java.lang.Exception {
        Database missing = new Database();
        try {
            missing.open(new File(tmp.getRoot(), "none.sqlite").getAbsolutePath(), Constants.SQLITE_OPEN_READONLY);
            fail("opened a missing file");
        } catch (dorvoza.Exception expected) {
            assertFalse(new File(tmp.getRoot(), "none.sqlite").exists());
        }
        VectorDatabase db = createWithPoints();
        try {
            db.prepare("SELECT x FROM no_table");
            fail("prepared a statement on a missing table");
        } catch (dorvoza.Exception expected) {
            assertTrue(db.error_message(), db.error_message().contains("no such table"));
            assertEquals(1, db.last_error());
        } finally {
            db.close();
        }
    }

    /** dumpShp as the track log and measurement exports call it: .shp/.shx/.dbf with one record a row. */
    @Test
    public void dumpsTableAsShapefile() throws java.lang.Exception {
        VectorDatabase db = createWithPoints();
        try {
            db.exec("INSERT INTO goto_point (Geometry, description) VALUES (MakePoint(21.5, 52.25, 4326), 'one'); "
                    + "INSERT INTO goto_point (Geometry, description) VALUES (MakePoint(22, 53, 4326), 'two');", null);
            String base = new File(tmp.getRoot(), "out").getPath();
            int rows = db.dumpShp("goto_point", "Geometry", base, "UTF-8", "NULL",
                    new AttributeMaxLength[]{new AttributeMaxLength("description", 10, 'C')});
            assertEquals(2, rows);
            ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(new File(base + ".shp").toPath()));
            assertEquals(9994, shp.getInt(0));
            assertEquals((100 + 2 * 28) / 2, shp.getInt(24));
            shp.order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, shp.getInt(32));
            assertEquals(21.5, shp.getDouble(36), 0);
            assertEquals(53.0, shp.getDouble(60), 0);
            byte[] dbf = Files.readAllBytes(new File(base + ".dbf").toPath());
            assertEquals(2, ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
            String text = new String(dbf, "UTF-8");
            assertTrue(text.contains(" one       ") && text.contains(" two       "));
            assertNotNull(Files.readAllBytes(new File(base + ".shx").toPath()));
        } finally {
            db.close();
        }
    }
}
