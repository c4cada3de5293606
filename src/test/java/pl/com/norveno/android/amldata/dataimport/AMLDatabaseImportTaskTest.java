/*
 * Robolectric tests that run the forest data import engine against packages written into a
 * temporary folder. setUp points the project's vector database at a temporary file and swaps the
 * AppProperties singleton through reflection; tearDown puts the old one back. It then opens
 * AMLDatabase, registers a shapefile task factory when none is set, and writes three point
 * shapefiles. runImport starts an import and keeps the result the finish callback reports. column
 * turns a query's first column into a list whose text the asserts compare.
 */
package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The forest data package import engine on packages the tests write: shapefiles go into their
 * tables, the forest database's rows into the local tables, and an update of a forest range that is
 * already held is refused. A copy of the rows not held yet leaves out the id column its element names, and passes
 * over a table the forest database lacks when its element says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AMLDatabaseImportTaskTest {

    /** The properties instance of the tests before this one, put back after it. */
    private AppProperties previousAppProperties;

    /**
     * JUnit creates a new folder under this rule for each test and deletes it afterwards, so the
     * package and the vector database never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File packageDir;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     * Across several runImport calls within one test, it keeps growing.
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * The finish callback sets this, and runImport reads it right after startImport returns.
     * runImport therefore returns null unless onImportFinish has run by then.
     */
    private AMLDatabaseImportResult result;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the project's vector database, as opening a project sets it
        context.getSharedPreferences("mLas-android", Context.MODE_PRIVATE).edit()
                .putString("vectorDbPath", new File(tmp.getRoot(), "vector.sqlite").getAbsolutePath()).commit();
        // The static singleton field is saved and then set to null before initInstance is called.
        // restoreAppProperties later writes the saved object back, so tests outside this class see
        // the same instance as before.
        Field instance = AppProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        previousAppProperties = AppProperties.getInstance();
        instance.set(null, null);
        AppProperties.initInstance(context, "mLas-android");
        AMLDatabase.initInstance(context);
        // the Lite app's extension manager registers the extended shapefile task at its start
        if (ShpFileImportTaskFactory.getInstance() == null) {
            ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
        }
        packageDir = tmp.newFolder("package");
        // gr_pkt holds three points keyed by nr. The point A2 at x 500010 is the one whose
        // geometry the first test reads back.
        PointShapefile.write(packageDir, "gr_pkt", "nr", new double[][]{{500000, 300000}, {500010, 300020}, {500030, 300040}},
                new String[]{"A1", "A2", "A3"});
        // The value wieza is read back from ow_pkt's opis column in the first test.
        PointShapefile.write(packageDir, "ow_pkt", "opis", new double[][]{{500100, 300100}}, new String[]{"wieza"});
        // a file the import has no script for stays out
        PointShapefile.write(packageDir, "inne", "x", new double[][]{{1, 1}}, new String[]{"x"});
    }

    /**
     * result is cleared first, so a test that imports twice never sees the first run's value when
     * the second run reports nothing.
     */
    private AMLDatabaseImportResult runImport(AMLDatabaseImportMode mode) {
        result = null;
        // The feedback gathers progress messages and the result. The two trailing nulls are the
        // constructor's optional arguments, and startImport gets the package folder.
        new AMLDatabaseImportTask(context, new AMLDatabaseImportFeedback() {
            @Override
            public void onImportProgress(String message) {
                progress.add(message);
            }

            @Override
            public void onImportFinish(AMLDatabaseImportResult importResult) {
                result = importResult;
            }
        }, mode, null, null).startImport(packageDir.getAbsolutePath());
        return result;
    }

    /**
     * Each row's column 0 is read as a string. The statement is closed in finally even when step
     * throws. An empty result gives the text "[]".
     */
    private List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            while (stmt.step()) {
                values.add(stmt.column_string(0));
            }
        } finally {
            stmt.close();
        }
        return values;
    }

    @After
    public void tearDown() throws Exception {
        restoreAppProperties();
    }

    @Test
    public void shapefilesOfThePackageBecomeTables() throws Exception {
        // The shapefiles go into tables named after their files, and their attribute and geometry
        // columns are filled.
        assertEquals(AMLDatabaseImportResult.SUCCESS, runImport(AMLDatabaseImportMode.UPDATE_MODE));
        assertEquals("[A1, A2, A3]", column("SELECT nr FROM gr_pkt ORDER BY nr").toString());
        // The point was written with x 500010, and the coordinate comes back as a double, printed
        // as 500010.0.
        assertEquals("[500010.0]", column("SELECT X(Geometry) FROM gr_pkt WHERE nr = 'A2'").toString());
        assertEquals("[wieza]", column("SELECT opis FROM ow_pkt").toString());
        // In LIKE, a plain underscore matches any one character. The ESCAPE clause makes it
        // literal, so the query looks for table names ending in "_t" or named inne, and expects
        // none.
        assertEquals("[]", column("SELECT name FROM sqlite_master WHERE name LIKE '%\\_t' ESCAPE '\\' OR name = 'inne'").toString());
    }

    @Test
    public void forestDatabaseRowsAreCopiedAndAHeldRangeIsNotImportedAgain() throws Exception {
        // the project's forest table, as the vector database holds it
        AMLDatabase.getInstance().exec("CREATE TABLE f_arodes (arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT)", null);
        // SILP.db in the package folder is the forest database. Its f_arodes has an extra column
        // that the project table lacks, yet the import still succeeds.
        SQLiteDatabase silp = SQLiteDatabase.openOrCreateDatabase(new File(packageDir, "SILP.db"), null);
        silp.execSQL("CREATE TABLE f_arodes (arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT, extra TEXT)");
        silp.execSQL("INSERT INTO f_arodes VALUES (1, '01-02-03-1-01-1a', 'WYDZIEL', 'x'), (2, '01-02-03-1-01-1b', 'WYDZIEL', 'y')");
        silp.close();

        assertEquals(AMLDatabaseImportResult.SUCCESS, runImport(AMLDatabaseImportMode.UPDATE_MODE));
        // Both subareas come over with their forest addresses, ordered by the first selected
        // column.
        assertEquals("[01-02-03-1-01-1a, 01-02-03-1-01-1b]", column("SELECT adress_forest FROM f_arodes ORDER BY 1").toString());

        // The same ranges are imported a second time, and the duplicate check refuses them. The
        // count of 2 shows the first copy was kept and no row was added twice.
        assertEquals(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK, runImport(AMLDatabaseImportMode.UPDATE_MODE));
        assertEquals("[2]", column("SELECT COUNT(*) FROM f_arodes").toString());
    }

    @Test
    public void copyOfRowsNotHeldWithIntNumbersLeavesOutTheIgnoredIdColumn() throws Exception {
        AMLDatabase db = AMLDatabase.getInstance();
        // Worked case: the project holds N1 with id 1. The forest file holds N1 and N2, both with
        // id 1. N1 is matched on the distinct column note_nr and skipped. N2 is inserted without
        // the ignored id, so it gets id 2. Its arodes_int_num of 6 becomes 1006 with the offset of
        // 1000 passed to the task.
        db.exec("CREATE TABLE f_note (id INTEGER PRIMARY KEY, note_nr TEXT, arodes_int_num INTEGER)", null);
        db.exec("INSERT INTO f_note VALUES (1, 'N1', 5)", null);
        File silpFile = new File(packageDir, "SILP.db");
        SQLiteDatabase silp = SQLiteDatabase.openOrCreateDatabase(silpFile, null);
        silp.execSQL("CREATE TABLE f_note (id INTEGER, note_nr TEXT, arodes_int_num INTEGER)");
        silp.execSQL("INSERT INTO f_note VALUES (1, 'N1', 5), (1, 'N2', 6)");
        silp.close();
        // The forest file is attached to the project connection as SILP_DB by hand, because
        // importData here receives only the database and the parser.
        DorvoZaDatabaseHelper.attachDatabase(db, silpFile.getAbsolutePath(), "SILP_DB");
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<copy_if_not_exists_with_int_num table_name=\"f_note\" "
                + "int_num_columns=\"arodes_int_num\" ignore_id_column=\"id\" distinct_column=\"note_nr\" />"));
        // nextTag moves the parser onto the start tag, so importData can read that element's
        // attributes.
        parser.nextTag();

        new CopyNonExistentTaskWithIntNumTask(new AMLDatabaseImportTask(context, null, AMLDatabaseImportMode.UPDATE_MODE,
                null, null), 1000).importData(db, parser);
        assertEquals("[1 N1 5, 2 N2 1006]", column("SELECT id || ' ' || note_nr || ' ' || arodes_int_num FROM f_note ORDER BY id").toString());

        // a table the forest database lacks is passed over when its element says so
        db.exec("CREATE TABLE f_plan (id INTEGER PRIMARY KEY, plan_nr TEXT)", null);
        // The same parser is reused with new input. f_plan exists only in the project, and
        // ignore_if_table_not_exist lets the copy pass over it without inserting rows.
        parser.setInput(new StringReader("<copy_if_not_exists_with_int_num table_name=\"f_plan\" int_num_columns=\"id\" "
                + "ignore_id_column=\"id\" distinct_column=\"plan_nr\" ignore_if_table_not_exist=\"true\" />"));
        parser.nextTag();
        new CopyNonExistentTaskWithIntNumTask(new AMLDatabaseImportTask(context, null, AMLDatabaseImportMode.UPDATE_MODE,
                null, null), 1000).importData(db, parser);
        assertEquals("[0]", column("SELECT COUNT(*) FROM f_plan").toString());
    }

    @Test
    public void woodUpdateCheckTakesThePackagesYearsAndRefusesSubareasNotHeldUnlessForced() throws Exception {
        // the tables of the update options, held by the project and by the package's forest database
        String[] tables = {"f_arodes (arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT)",
                "c_wood_head (stock_nr TEXT, wood_dat TEXT)", "rn_zest_odb (ins_dat TEXT)", "rn_zlc_odb (ins_dat TEXT)",
                "f_object_measures (plan_year INTEGER)", "fc_object_measures (plan_year INTEGER)", "g_forest_sketch (plan_year INTEGER)"};
        SQLiteDatabase silp = SQLiteDatabase.openOrCreateDatabase(new File(packageDir, "SILP.db"), null);
        for (String table : tables) {
            AMLDatabase.getInstance().exec("CREATE TABLE " + table, null);
            silp.execSQL("CREATE TABLE " + table);
        }
        AMLDatabase.getInstance().exec("INSERT INTO f_arodes VALUES (1, '01-02-03-1-01-1a', 'WYDZIEL')", null);
        AMLDatabase.getInstance().exec("INSERT INTO c_wood_head VALUES ('S0', '2024-06-01')", null);
        silp.execSQL("INSERT INTO f_arodes VALUES (1, '01-02-03-1-01-1a', 'WYDZIEL'), (2, '01-02-03-1-01-1b', 'WYDZIEL')");
        silp.execSQL("INSERT INTO c_wood_head VALUES ('S1', '2023-05-01'), ('S2', '2025-01-10')");
        silp.close();

        // The project holds only subarea 1a, but the package also brings 1b. Without forcing, the
        // check returns one item that is refused for a range mismatch.
        List<AMLDatabaseWoodUpdateItem> items = AMLDatabaseWoodCheckTask.check(context.getResources(), packageDir, false);
        assertEquals(1, items.size());
        assertEquals(AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH, items.get(0).result);

        // forced: only the wood stock has data in the package, over its years
        items = AMLDatabaseWoodCheckTask.check(context.getResources(), packageDir, true);
        // With forcing on, the item is the wood stock option. Its years span the package's
        // wood_dat values, 2023 to 2025, and the project's 2024 row plays no part in them.
        assertEquals(1, items.size());
        assertEquals(AMLDatabaseImportResult.SUCCESS, items.get(0).result);
        assertEquals(pl.com.norveno.android.amldata.silp.SilpImportOptions.MAGAZYN, items.get(0).importOption);
        assertEquals(Integer.valueOf(2023), items.get(0).from);
        assertEquals(Integer.valueOf(2025), items.get(0).to);
    }

    @Test
    public void importScriptDeliveredInPartsIsReadWhole() throws Exception {
        Resources whole = context.getResources();
        // a resource stream that hands its bytes over a few at a time, as an input stream may
        Resources inParts = new Resources(whole.getAssets(), whole.getDisplayMetrics(), whole.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new FilterInputStream(whole.openRawResource(id)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read returns at most 100 bytes, so a script longer than that
                        // arrives in several short reads.
                        return super.read(b, off, Math.min(len, 100));
                    }

                    @Override
                    public int available() {
                        // available always reports 0 here, so reading must loop until end of
                        // stream rather than size a buffer from this value.
                        return 0;
                    }
                };
            }
        };
        // The context wrapper hands the task the capped resources, while everything else comes
        // from the real application context.
        AMLDatabaseImportTask task = new AMLDatabaseImportTask(new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return inParts;
            }
        }, null, AMLDatabaseImportMode.UPDATE_MODE, null, null);
        InputStream script = whole.openRawResource(R.raw.aml_import_remove_imported_geometry);
        // The expected text is read whole through the unwrapped resources and compared with what
        // the task assembles from the capped stream.
        String expected = new String(script.readAllBytes(), StandardCharsets.UTF_8);
        script.close();
        assertEquals(expected, task.getTextFromRawResources(R.raw.aml_import_remove_imported_geometry));
    }

    /**
     * The instance saved in setUp is written back, which may be null if none existed before.
     */
    private void restoreAppProperties() throws Exception {
        java.lang.reflect.Field instance = AppProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, previousAppProperties);
    }
}
