/*
 * Runs the app's forest data features end to end under Robolectric in one test, against a local
 * forestry server that serves files written into a temporary folder. The scenarios share one main
 * activity and run in a fixed order, because each leaves state the next one reads: the app's
 * stored properties, the connection settings, the data database and the meta database. Screens are
 * never launched by the framework here. Each helper takes the next started intent from a shadow,
 * builds that activity or service by hand and feeds its result back to the caller. waitFor idles
 * the main looper until asynchronous work settles. Results are then checked by SQL, on the
 * AMLDatabase singleton for imported data and on the main activity's MetaDatabaseHelper for layers
 * and styles.
 */
package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.installDocumentsApp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.amldata.dataimport.PointShapefile;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.amldata.webgis.WebGisDownloadService;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MainScreenSteps;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.activities.WebgisImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.libs.mlas.dialogs.WebGisConnectionDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowWebGisConfigurationDialogCommand;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProAddressForestSearchToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.SldSerializer;
import stubs.servers.ForestrySoapServer;

/**
 * The forest data jobs from the app's start (the licence screen opens on top, as in AppStartTest): the settings'
 * data dialog leads to the forest-management system's connection dialog, its import screen and download service,
 * and the downloaded package goes through the main screen on to the data import, which fills the data database; the
 * same for an update of the held forestry (wood-stock update) and for WebGIS; the main menu's layer screens import a
 * DXF drawing and a shapefile with its XML structure and style.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app's start sets write-once singletons, so this class gets a sandbox of its own (see MainScreenMapToolsTest)
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.amldata")
public class MainScreenForestDataTest {

    /** The forest tables of the package's forest database, with the columns that the forest data screens and the import read. */
    private static final String[] FOREST_TABLES = {
            "f_forest_range (forest_range_name TEXT, f_range_adress TEXT)",
            "f_arodes (arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT)",
            "f_object_measures (plan_pos TEXT, plan_year INTEGER, object_ref INTEGER)",
            "fc_object_measures (plan_pos TEXT, plan_year INTEGER, upd_dat TEXT, object_ref INTEGER)",
            "c_wood_head (stock_nr TEXT, plan_pos TEXT, orig_document_dat TEXT, wood_dat TEXT)",
            "c_wood_pos (stock_nr TEXT, stock_qty REAL)",
            "c_ord_head (ord_nr TEXT, ord_dat TEXT)", "c_ord_pos (ord_nr TEXT)",
            "c_quitt_head (quitt_nr TEXT, quitt_dat TEXT)", "c_quitt_pos (quitt_nr TEXT)",
            "rn_zlc_odb (nr_zlc TEXT, ins_dat TEXT)",
            "rn_zlc_poz_odb (nr_zlc TEXT, arodes_int_num INTEGER)",
            "rn_zest_odb (nr_zst TEXT, nr_zlc TEXT, ins_dat TEXT)",
            "g_forest_sketch (forest_sketch_id INTEGER, plan_year INTEGER, insert_date TEXT, arodes_int_num INTEGER)"};

    /**
     * JUnit makes a fresh folder for the test and removes it afterwards. The server's "soap" data,
     * the shape database, the zips and the shapefile folders all live here, so each newFolder name
     * can be used only once in a run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned at the start of the test and stopped in its finally block. The steps read its port
     * and type it into both connection dialogs.
     */
    private ForestrySoapServer server;

    /** The forest database that the stand-in puts into the forest-management packages. */
    private File forestDb;

    /**
     * A single test runs every step in sequence, since later steps depend on earlier ones. The
     * update step needs the forestry and connection the first step left behind, and the survey
     * step builds its zip beside the package path the WebGIS step stored.
     */
    @Test
    public void forestDataJobsRunFromTheMainScreen() throws Exception {
        // on a port of its own, typed into the connection dialogs (other tests use the default one)
        server = new ForestrySoapServer(serverData(), 0).start();
        try {
            MLasLiteMainActivity main = MainScreenSteps.startMainScreen();
            forestManagementPackageIsDownloadedAndImported(main);
            // Relies on the first step: the project already holds this forestry, and the
            // connection dialog still holds the login and port.
            forestManagementUpdateRenewsTheWoodStock(main);
            webgisPackageIsDownloadedAndImported(main);
            // Uses the WebGIS package path stored by the previous step as the place for its zip.
            surveysOfALayerTheProjectLacksAreReported(main);
            dxfDrawingBecomesLayersOfTheMap(main);
            shapefileWithStructureAndStyleImportsAsDescribed(main);
        } finally {
            // Stopping in finally releases the server even when an assertion fails partway
            // through.
            server.stop();
        }
    }

    /**
     * Settings, data, forest-management system: the connection dialog (its address preset to this machine)
     * opens the import screen, which lists the system's forestries; the chosen one is downloaded by the download
     * service, and its package reaches the data import through the main screen: the package's points and the
     * forest database's subareas are in the data database, and the main screen shows what it brought.
     */
    private void forestManagementPackageIsDownloadedAndImported(MLasLiteMainActivity main) throws Exception {
        // The shapes are dumped beside forestDb before anything is downloaded, so the package the
        // server hands out carries them. They are computed from the current map view, which puts
        // the stand under the view's centre.
        writeStandAndRange(main.getMapView());
        AppCompatActivity settings = openSettings(main);
        // openSettings has already opened the data dialog; this selects its row whose title equals
        // the connection dialog's title string, which shows SilpConnectionDialog as a fragment.
        clickRow(settings, settings.getString(R.string.silp_config_dialog_title));
        DialogFragment connection = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(SilpConnectionDialog.TAG);
        AlertDialog form = (AlertDialog) connection.getDialog();
        // The address field starts at the app's default URL resource and is left as it is. The
        // base numbers 1 and 5 typed below match the database that serverData writes as n0105prod.
        assertEquals(settings.getString(R.string.silp_default_url), ((EditText) form.findViewById(R.id.silp_config_address)).getText().toString());
        ((EditText) form.findViewById(R.id.silp_config_port)).setText(String.valueOf(server.getPort()));
        ((EditText) form.findViewById(R.id.silp_config_login)).setText("jan");
        ((EditText) form.findViewById(R.id.silp_config_pass)).setText("tajne");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_rdlp)).setText("1");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("5");
        // Confirming the form starts the import screen. The framework does not launch it, so its
        // intent is taken from the settings screen's shadow and its target class is checked.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent importIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SilpImportActivity.class.getName(), importIntent.getComponent().getClassName());

        // the download service that the import screen starts and binds
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        // Robolectric binds no real services, so the binder that this instance returns for the
        // import intent is registered under the service's component name. The import screen's
        // bindService call then receives this very service.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, SilpDownloadService.class), service.onBind(importIntent));
        // setup() drives the screen to resumed. Its forestry list fills asynchronously from the
        // server, which is why the count is polled rather than read once.
        SilpImportActivity importScreen = Robolectric.buildActivity(SilpImportActivity.class, importIntent).setup().get();
        ListView forestries = (ListView) importScreen.findViewById(R.id.silp_area_tab_list);
        // Two rows, one for each line of n0105prod's forestries.txt.
        waitFor(() -> forestries.getAdapter().getCount() == 2);
        // getView with a null convertView builds a new row for position 0. Its checkbox text is
        // the first file line, code and name joined by a comma.
        CheckBox dobra = (CheckBox) forestries.getAdapter().getView(0, null, forestries).findViewById(R.id.silp_import_item_checkBox);
        assertEquals("01-05-01,Nadl. Dobra", dobra.getText().toString());
        dobra.performClick();
        // clickMenuItem returns true only when the screen handled the item. Generating starts the
        // download through the bound service, and the download's end reaches the main screen.
        assertTrue(shadowOf(importScreen).clickMenuItem(R.id.silp_menu_silp_generate));

        // importHandedOn drives the whole hand-over and import, then returns the package URI the
        // main screen passed on. That URI must equal the project path the app stored as the last
        // one imported.
        String downloaded = importHandedOn(main);
        assertEquals(AppProperties.getInstance().getSilpLastImportedProject(), downloaded);
        // P1 and P2 are the points of the package's gr_pkt shapefile from serverData. f_arodes
        // holds the single subarea row of the forest database.
        assertEquals("[P1, P2]", column("SELECT nr FROM gr_pkt ORDER BY nr").toString());
        assertEquals("[01-05-01-1-01-1a]", column("SELECT adress_forest FROM f_arodes").toString());
        importedForestDataIsShown(main);
    }

    /**
     * What the import brought, on the main screen: its stand is drawn on the map in the subareas' style (green over
     * the map's middle, where the stand lies); the data dialog's project properties list the district's forest
     * ranges; the forest toolbar's address search offers them.
     */
    private void importedForestDataIsShown(MLasLiteMainActivity main) throws Exception {
        MapView mapView = main.getMapView();
        // This is the shared steps' waitFor, not this class's. The assertion after it carries the
        // message if the stand is never drawn greener than the range by more than 5.
        MainScreenSteps.waitFor(() -> standTint(mapView) > 5);
        assertTrue("the imported stand is not drawn", standTint(mapView) > 5);

        AppCompatActivity settings = openSettings(main);
        // The project properties row starts ProjectPropertiesActivity for a result, and
        // MainScreenSteps.next supplies that started intent.
        clickRow(settings, settings.getString(R.string.project_properties));
        ProjectPropertiesActivity properties = Robolectric.buildActivity(ProjectPropertiesActivity.class,
                MainScreenSteps.next(settings, ProjectPropertiesActivity.class)).setup().get();
        TextView ranges = properties.findViewById(R.id.forestry);
        // The fields fill asynchronously, so the first one is polled until it has text.
        MainScreenSteps.waitFor(() -> ranges.getText().length() > 0);
        // Names and addresses come from the two f_forest_range rows inserted by serverData, each
        // ending in a newline.
        assertEquals("Lipy\nDebina\n", ranges.getText().toString());
        assertEquals("01-05-1-01\n01-05-1-02\n", ((TextView) properties.findViewById(R.id.address)).getText().toString());
        // Both screens are finished so the next step works from the main screen alone.
        properties.finish();
        settings.finish();

        // Opens the forest tools and the address search item, whose dialog is then looked up by
        // its TAG.
        MainScreenSteps.toolbarItem(main, R.id.toolbar_open_close_forest_tools, MLasProAddressForestSearchToolbarItem.class);
        AdressForestSearchDialog search = (AdressForestSearchDialog) main.getSupportFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
        Spinner rangeList = search.getDialog().findViewById(R.id.adress_forest_search_forestRangeValue);
        // Three entries are expected: a leading one plus the two ranges. The loop below starts at
        // 1 to skip the leading entry.
        MainScreenSteps.waitFor(() -> rangeList.getAdapter().getCount() == 3);
        List<String> offered = new ArrayList<>();
        for (int i = 1; i < rangeList.getAdapter().getCount(); i++) {
            offered.add(((TextView) rangeList.getAdapter().getView(i, null, rangeList).findViewById(android.R.id.text1)).getText().toString());
        }
        // Each offered range is its address and name joined by a tab.
        assertEquals("[01-05-1-01\tLipy, 01-05-1-02\tDebina]", offered.toString());
        search.dismiss();
        // Idling after dismiss lets the fragment's removal finish before the DXF step opens other
        // screens.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The map view draws; how much greener the stand's pixel (below the view's cross) is than the pixel below the
     * stand (in the range): the subareas' fill over the ranges'.
     */
    private static int standTint(MapView mapView) {
        // The whole view is drawn into an off-screen ARGB bitmap. With native graphics mode the
        // canvas actually rasterises, so pixel colours can be read back.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        // Both samples sit on the vertical centre line. At 60% of the height the pixel is inside
        // the stand, which spans 30% to 70%. At 80% it is outside the stand but inside the range,
        // which spans -10% to 110% (see writeStandAndRange).
        return tint(bitmap.getPixel(mapView.getWidth() / 2, mapView.getHeight() * 6 / 10))
                - tint(bitmap.getPixel(mapView.getWidth() / 2, mapView.getHeight() * 8 / 10));
    }

    /**
     * Green minus the stronger of red and blue, so greys and white give 0. For example, R=40,
     * G=160, B=60 gives 160 - 60 = 100.
     */
    private static int tint(int colour) {
        return Color.green(colour) - Math.max(Color.red(colour), Color.blue(colour));
    }

    /**
     * The package's subareas and forest ranges (wydz_pol.shp and les_pol.shp of the stand-in's database), in the map's
     * EPSG:2180: one stand in the middle of what the map view shows, in range 01-05-1-01 around it.
     */
    private void writeStandAndRange(MapView mapView) throws Exception {
        MapViewSettings view = MapComponent.getInstance().getMapViewSettings();
        // The screen points at 30% and 70% of each side become map coordinates. Min and max are
        // taken next so the rectangle comes out right whichever way each axis runs.
        MapPoint a = view.mapCoordsFromScreenCoords(mapView.getWidth() * 0.3f, mapView.getHeight() * 0.3f);
        MapPoint b = view.mapCoordsFromScreenCoords(mapView.getWidth() * 0.7f, mapView.getHeight() * 0.7f);
        double minX = Math.min(a.x, b.x), minY = Math.min(a.y, b.y), maxX = Math.max(a.x, b.x), maxY = Math.max(a.y, b.y);
        dorvoza.Database shapes = new dorvoza.Database();
        // A scratch database in the temporary folder. The statements below use AddGeometryColumn,
        // BuildMbr and CastToMultiPolygon, the SpatiaLite geometry functions.
        shapes.openOrCreate(new File(tmp.getRoot(), "shapes.sqlite").getPath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
        shapes.exec("CREATE TABLE wydz_pol (adr_les TEXT)", null);
        shapes.exec("SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);
        shapes.exec("CREATE TABLE les_pol (adr_les TEXT, nzw_les TEXT)", null);
        shapes.exec("SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);
        // BuildMbr makes the stand's axis-aligned rectangle in SRID 2180. The cast to MULTIPOLYGON
        // matches the type declared for the geometry column.
        Stmt stmt = shapes.prepare("INSERT INTO wydz_pol VALUES (?, CastToMultiPolygon(BuildMbr(?, ?, ?, ?, 2180)))");
        stmt.bind(1, "01-05-1-01-1    -a   -00");
        stmt.bind(2, minX);
        stmt.bind(3, minY);
        stmt.bind(4, maxX);
        stmt.bind(5, maxY);
        stmt.step();
        stmt.close();
        stmt = shapes.prepare("INSERT INTO les_pol VALUES (?, ?, CastToMultiPolygon(BuildMbr(?, ?, ?, ?, 2180)))");
        stmt.bind(1, "01-05-1-01");
        stmt.bind(2, "Lipy");
        // Each side of the range is pushed out by the stand's own width or height. A stand x
        // 100..200 gives a range x 0..300, so the stand lies wholly inside it, centred.
        stmt.bind(3, 2 * minX - maxX);
        stmt.bind(4, 2 * minY - maxY);
        stmt.bind(5, 2 * maxX - minX);
        stmt.bind(6, 2 * maxY - minY);
        stmt.step();
        stmt.close();
        for (String layer : new String[]{"wydz_pol", "les_pol"}) {
            // Each layer is written as a shapefile in CP1250, named after its table, in the
            // database folder the server serves. The assertion expects 1 back for each single-row
            // layer.
            assertEquals(1, shapes.dumpShp(layer, "Geometry", new File(forestDb.getParentFile(), layer).getPath(), "CP1250", "MULTIPOLYGON", null));
        }
        // The shapefiles are already on disk, so only the scratch database is closed.
        shapes.close();
    }

    /**
     * The forest-management update of the held forestry: on the import screen the project's forestry enables the
     * update, whose data tab picks the kinds of data the project holds; the package goes on to the data import in
     * its update mode: the wood-stock check finds the package's wood years (2024-2025), and the project's wood of
     * those years is replaced by the package's (the held position is not doubled, the new one is added; the plans,
     * which the package has none of, stay).
     */
    private void forestManagementUpdateRenewsTheWoodStock(MLasLiteMainActivity main) throws Exception {
        // The served forest database is changed before the update download so the new package
        // differs from the first. Its plans are removed, and a second wood head S2, dated 2025, is
        // added with quantity 7.
        SQLiteDatabase silp = SQLiteDatabase.openDatabase(forestDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        silp.execSQL("DELETE FROM f_object_measures");
        silp.execSQL("INSERT INTO c_wood_head VALUES ('S2', 'P1', '2025-04-01', '2025-05-01')");
        silp.execSQL("INSERT INTO c_wood_pos VALUES ('S2', 7)");
        silp.close();

        AppCompatActivity settings = openSettings(main);
        clickRow(settings, settings.getString(R.string.silp_config_dialog_title));
        // the dialog keeps the connection but the password
        AlertDialog form = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
        // The login and port persist from the first step; only the password is typed again.
        assertEquals("jan", ((EditText) form.findViewById(R.id.silp_config_login)).getText().toString());
        assertEquals(String.valueOf(server.getPort()), ((EditText) form.findViewById(R.id.silp_config_port)).getText().toString());
        ((EditText) form.findViewById(R.id.silp_config_pass)).setText("tajne");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent importIntent = shadowOf(settings).getNextStartedActivity();

        // A new service instance is created and registered again for this import screen's binding.
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, SilpDownloadService.class), service.onBind(importIntent));
        SilpImportActivity importScreen = Robolectric.buildActivity(SilpImportActivity.class, importIntent).setup().get();
        ListView forestries = (ListView) importScreen.findViewById(R.id.silp_area_tab_list);
        // Same two forestries as before; the first row is ticked again so the update applies to
        // the forestry already held.
        waitFor(() -> forestries.getAdapter().getCount() == 2);
        forestries.getAdapter().getView(0, null, forestries).findViewById(R.id.silp_import_item_checkBox).performClick();
        CheckBox update = (CheckBox) importScreen.findViewById(R.id.silp_data_tab_update);
        // The update checkbox must be enabled; the project holds this forestry from the first
        // step.
        assertTrue(update.isEnabled());
        update.performClick();
        SilpDataTab dataTab = null;
        // The loop keeps the last SilpDataTab among the screen's fragments. It is copied into the
        // final variable data so the lambda below can capture it.
        for (androidx.fragment.app.Fragment f : importScreen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SilpDataTab) {
                dataTab = (SilpDataTab) f;
            }
        }
        SilpDataTab data = dataTab;
        // The tab ticks the wood-stock option on its own, asynchronously, from the kinds of data
        // the project holds. The test waits for that instead of ticking it.
        waitFor(() -> data.getSelectedOptions().contains(SilpImportOptions.MAGAZYN));
        assertTrue(shadowOf(importScreen).clickMenuItem(R.id.silp_menu_silp_generate));

        // The returned URI is not needed here; the flag below marks the last import as an update.
        importHandedOn(main);
        assertTrue(AppProperties.getInstance().getSilpLastImportedProjectIsUpdate());
        // The package now holds S1 (2024, 10) and S2 (2025, 7). After the project's 2024-2025 wood
        // is replaced, each number appears exactly once.
        assertEquals("[S1:10.0, S2:7.0]", column("SELECT stock_nr || ':' || stock_qty FROM c_wood_pos ORDER BY 1").toString());
        assertEquals("[S1, S2]", column("SELECT stock_nr FROM c_wood_head ORDER BY 1").toString());
        // P1 is still there even though the package's f_object_measures table was emptied, so the
        // update leaves plans alone.
        assertEquals("[P1]", column("SELECT plan_pos FROM f_object_measures").toString());
    }

    /**
     * WebGIS: its connection dialog (the data dialog's WebGIS row, which this edition hides, runs this command on
     * the settings screen) opens the WebGIS import screen, which lists the forestries of the login's object; the
     * chosen one is downloaded by the WebGIS download service and imported as the forest-management package was.
     */
    private void webgisPackageIsDownloadedAndImported(MLasLiteMainActivity main) throws Exception {
        AppCompatActivity settings = openSettings(main);
        // The command shows WebGisConnectionDialog on the settings screen's fragment manager.
        // Idling then commits that transaction so findFragmentByTag can find it.
        new ShowWebGisConfigurationDialogCommand(settings.getSupportFragmentManager()).executeCommand();
        ShadowLooper.idleMainLooper();
        AlertDialog form = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(WebGisConnectionDialog.TAG)).getDialog();
        ((EditText) form.findViewById(R.id.webgis_config_address)).setText(settings.getString(R.string.webgis_default_url));
        ((EditText) form.findViewById(R.id.webgis_config_port)).setText(String.valueOf(server.getPort()));
        ((EditText) form.findViewById(R.id.webgis_config_login)).setText("obiekt7");
        ((EditText) form.findViewById(R.id.webgis_config_pass)).setText("haslo");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent importIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebgisImportActivity.class.getName(), importIntent.getComponent().getClassName());

        WebGisDownloadService service = Robolectric.buildService(WebGisDownloadService.class).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, WebGisDownloadService.class), service.onBind(importIntent));
        // Both storage permissions are granted on the application's shadow before the import
        // screen is set up.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WebgisImportActivity importScreen = Robolectric.buildActivity(WebgisImportActivity.class, importIntent).setup().get();
        ListView forestries = (ListView) importScreen.findViewById(R.id.silp_area_tab_list);
        // One row, from obiekt7's forestries.txt.
        waitFor(() -> forestries.getAdapter().getCount() == 1);
        forestries.getAdapter().getView(0, null, forestries).findViewById(R.id.silp_import_item_checkBox).performClick();
        assertTrue(shadowOf(importScreen).clickMenuItem(R.id.silp_menu_silp_generate));

        String downloaded = importHandedOn(main);
        assertEquals(AppProperties.getInstance().getWebgisLastImportedProject(), downloaded);
        // After this import, gr_pkt holds only W1, the point of obiekt7's shapefile. P1 and P2
        // from the earlier package are no longer there.
        assertEquals("[W1]", column("SELECT nr FROM gr_pkt ORDER BY nr").toString());
    }

    /**
     * A downloaded package whose survey folder ("pomiary") holds a layer the project has no survey layer for: its
     * forest data is imported, and the survey import's failure is shown with its message.
     */
    private void surveysOfALayerTheProjectLacksAreReported(MLasLiteMainActivity main) throws Exception {
        // The zip is rebuilt from the server's obiekt7 folder and placed beside the last WebGIS
        // package.
        File object = new File(tmp.getRoot(), "soap/obiekt7");
        File zip = new File(new File(AppProperties.getInstance().getWebgisLastImportedProject()).getParentFile(), "obiekt7_pomiary.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (File f : object.listFiles()) {
                // Text files are left out of the zip; in this folder that is forestries.txt.
                if (!f.getName().endsWith(".txt")) {
                    out.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                    out.write(Files.readAllBytes(f.toPath()));
                }
            }
            File surveys = tmp.newFolder("pomiary");
            // A point layer named "nieznana" is written into a separate folder, and the loop below
            // zips it under the "pomiary/" prefix.
            PointShapefile.write(surveys, "nieznana", "nr", new double[][]{{500100, 300100}}, new String[]{"N1"});
            for (File f : surveys.listFiles()) {
                out.putNextEntry(new java.util.zip.ZipEntry("pomiary/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        // This sends the download service's broadcast with the zip's path, with no download run.
        // The main screen then hands this package on as it does after a download.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(SilpDownloadService.BROADCAST_MSG).putExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI, zip.getPath()));
        importHandedOn(main);
        // The forest data still imports: W1 remains the only point.
        assertEquals("[W1]", column("SELECT nr FROM gr_pkt ORDER BY nr").toString());
        // The survey part fails, and its message is shown as a toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.measurement_export_settings_no_measurement_layers)));
    }

    /**
     * A DXF drawing (zipped) added on the layer screens from the main menu: the importer service makes a table and
     * a layer of the map for its points, lines and texts.
     */
    private void dxfDrawingBecomesLayersOfTheMap(MLasLiteMainActivity main) throws Exception {
        File dir = tmp.newFolder("plan");
        // DXF text is code/value pairs, one per line. 0 starts an entity, 8 names its layer, 10/20
        // give the first point and 11/21 a line's end. 40 is the text height, 1 the text string
        // and 50 its rotation.
        Files.write(new File(dir, "plan.dxf").toPath(), String.join("\n", "0", "SECTION", "2", "ENTITIES",
                "0", "POINT", "8", "trees", "10", "500000.0", "20", "300000.0",
                "0", "LINE", "8", "roads", "10", "500000.0", "20", "300000.0", "11", "500100.0", "21", "300050.0",
                "0", "TEXT", "8", "names", "10", "500050.0", "20", "300025.0", "40", "2.5", "1", "Oak", "50", "30.0",
                "0", "ENDSEC", "0", "EOF", "").getBytes(StandardCharsets.US_ASCII));
        // The table names are listed before the import, so removing them afterwards leaves exactly
        // the tables the import created.
        List<String> before = vectorTables(main);
        addVectorFile(main, zip(dir, new File(tmp.getRoot(), "plan.zip")));

        List<String> added = vectorTables(main);
        added.removeAll(before);
        // Three tables, one each for the drawing's points, lines and texts.
        assertEquals(3, added.size());
        for (String table : added) {
            if (table.contains("point")) {
                // X() reads the point's x coordinate from the geometry. The concatenation also
                // checks that the DXF layer name was kept in the layer column.
                assertEquals("[trees 500000.0]", column("SELECT layer || ' ' || X(geometry) FROM " + table).toString());
                // The map layer is named after the zip's base name plus the kind of entity.
                assertEquals("plan points", layerName(main, table));
            } else if (table.contains("text")) {
                assertEquals("[Oak]", column("SELECT label FROM " + table).toString());
                assertEquals("plan texts", layerName(main, table));
            } else {
                assertTrue(table, table.contains("line"));
            }
        }
    }

    /**
     * A zipped shapefile with its XML structure (encoding, EPSG, the attribute's name, checksum) and its style: the
     * layer screen imports it at once, the layer's attribute is named and its style is the file's.
     */
    private void shapefileWithStructureAndStyleImportsAsDescribed(MLasLiteMainActivity main) throws Exception {
        File dir = tmp.newFolder("ambony");
        // Two points with NAZWA values A-1 and A-2, the column the XML below describes.
        PointShapefile.write(dir, "ambony", "NAZWA", new double[][]{{500200, 300200}, {500210, 300210}}, new String[]{"A-1", "A-2"});
        // Only this text, up to and including the closing layer tag with its CRLF line ends, is
        // hashed. The validation element and the root's closing tag are appended after the sum is
        // computed.
        String layer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<layers>\r\n"
                + "<layer layer_name=\"ambony\" name=\"Ambony\" crs=\"EPSG:2180\" character_encoding=\"UTF-8\">\r\n"
                + "<attribute column_name=\"NAZWA\" name=\"Nazwa ambony\" type=\"STRING\" requirement=\"false\" lenght=\"20\" order_key=\"1\"/>\r\n"
                + "<attribute column_name=\"Geometry\" name=\"Geometry\" type=\"POINT\" requirement=\"true\" lenght=\"0\" order_key=\"2\"/>\r\n"
                + "</layer>";
        StringBuilder sum = new StringBuilder();
        // SHA-256 over the UTF-8 bytes, written as two lower-case hex digits per byte: 64
        // characters in all.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(layer.getBytes(StandardCharsets.UTF_8))) {
            sum.append(String.format("%02x", b));
        }
        Files.write(new File(dir, "ambony.xml").toPath(),
                (layer + "\r\n<validation check_sum=\"" + sum + "\"/>\r\n</layers>\r\n").getBytes(StandardCharsets.UTF_8));
        // The fully qualified name is needed because org.junit.Rule is imported.
        pl.com.norveno.android.sld.Rule rule = new pl.com.norveno.android.sld.Rule();
        rule.setTitle("ambony");
        PointSymbolizer mark = new PointSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        mark.setPointStyle(PointSymbolizer.Marks.TRIANGLE);
        // An opaque colour whose RGB bytes are 12, 34 and 56, which the stored style must hold as
        // #123456.
        mark.setPointColor(0xFF123456);
        rule.addPointSymbolizer(mark);
        Files.write(new File(dir, "ambony.sld").toPath(),
                new SldSerializer(160).serialize("ambony", java.util.Collections.singletonList(rule)).getBytes(StandardCharsets.UTF_8));
        // This package has its XML structure, so the import goes on without the form.
        addVectorFile(main, zip(dir, new File(tmp.getRoot(), "ambony.zip")));

        // The data table takes its name from the shapefile's layer, ambony.
        assertEquals("[A-1, A-2]", column("SELECT NAZWA FROM ambony ORDER BY 1").toString());
        MetaDatabaseHelper helper = (MetaDatabaseHelper) main.getHelper();
        // The attribute's display name in the meta database must come from the XML's name
        // attribute, not from the column name.
        android.database.Cursor attribute = helper.getReadableDatabase().rawQuery("SELECT a.name FROM layer_vector_attribute a"
                + " JOIN layer_vector v ON a.layer_vector_id = v.id WHERE v.data_table_name = 'ambony' AND a.column_name = 'NAZWA'", null);
        assertTrue(attribute.moveToFirst());
        assertEquals("Nazwa ambony", attribute.getString(0));
        attribute.close();
        // Joins the map layer to its style through the layer and its vector data for table ambony.
        android.database.Cursor style = helper.getReadableDatabase().rawQuery("SELECT s.sld_xml FROM map_layer m JOIN layer l ON m.layer_id = l.id"
                + " JOIN layer_vector v ON l.layer_data_id = v.id JOIN style s ON m.style_id = s.id WHERE v.data_table_name = 'ambony'", null);
        assertTrue(style.moveToFirst());
        // Compared in lower case, so the check holds whichever hex case the stored SLD uses.
        assertTrue(style.getString(0), style.getString(0).toLowerCase().contains("#123456"));
        style.close();
    }

    /**
     * Main menu, map layers, vector tab, add from file: the document picker gives the file, the app copies it and
     * its import screen imports it (after its form, where it shows one); back to the main screen.
     */
    private static void addVectorFile(MLasLiteMainActivity main, File file) throws Exception {
        // The layers item starts MapLayerConfigActivity for a result. The request is kept so that
        // result can be delivered to the main screen at the end.
        assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_layers));
        ShadowActivity.IntentForResult layersRequest = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<MapLayerConfigActivity> layersScreen = Robolectric.buildActivity(MapLayerConfigActivity.class, layersRequest.intent).setup();
        MapLayerConfigActivity layers = layersScreen.get();
        ShadowLooper.idleMainLooper();
        // File-system figures are registered for the app's base path, so the copy step finds
        // storage statistics for it.
        ShadowStatFs.registerStats(AppProperties.getInstance().getBaseFilePath(), 262144, 262144, 262144);
        shadowOf(layers.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installDocumentsApp(layers);
        layers.findViewById(R.id.vectorsAdd).performClick();
        // The popup's listener is called directly with the add-from-file item, since no real menu
        // is shown.
        PopupMenu vectorMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(vectorMenu).getOnMenuItemClickListener().onMenuItemClick(vectorMenu.getMenu().findItem(R.id.vector_menu_add_from_file));
        ShadowActivity.IntentForResult pick = shadowOf(layers).getNextStartedActivityForResult();
        // The layer screen is paused and stopped while the picker is in front, and it is restarted
        // once the import's result is back.
        layersScreen.pause().stop();
        // The picker's result carries a file URI pointing at the zip.
        shadowOf(layers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Next, the layer screen starts DownloadFileFromUriActivity to copy that file. Its result
        // code and intent are forwarded back to the layer screen as they are.
        ShadowActivity.IntentForResult download = shadowOf(layers).getNextStartedActivityForResult();
        DownloadFileFromUriActivity copy = Robolectric.buildActivity(DownloadFileFromUriActivity.class, download.intent).setup().get();
        waitFor(copy::isFinishing);
        shadowOf(layers).receiveResult(download.intent, shadowOf(copy).getResultCode(), shadowOf(copy).getResultIntent());
        ShadowActivity.IntentForResult vectorRequest = shadowOf(layers).getNextStartedActivityForResult();
        // the services started so far are not the import's
        while (shadowOf(layers.getApplication()).getNextStartedService() != null) {
            ShadowLooper.idleMainLooper();
        }
        // The latest dialog is kept so a dialog shown by the import screen can be told apart from
        // older ones.
        android.app.Dialog previous = ShadowDialog.getLatestDialog();
        AddVectorFromFileActivity addVector = Robolectric.buildActivity(AddVectorFromFileActivity.class, vectorRequest.intent).setup().get();
        // a package whose files all have their structure goes on at once (after the screen's question about the
        // coordinate transformation, answered yes, where its system is not the project's), others show the form first
        waitFor(() -> ShadowDialog.getLatestDialog() != previous
                || addVector.findViewById(R.id.vector_file_input_form).getVisibility() == View.VISIBLE
                || shadowOf(addVector.getApplication()).peekNextStartedService() != null);
        // If a dialog appeared, it is answered with its positive button; if the form is shown, its
        // import button is pressed. Otherwise the import service has already been started.
        if (ShadowDialog.getLatestDialog() != previous) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } else if (addVector.findViewById(R.id.vector_file_input_form).getVisibility() == View.VISIBLE) {
            addVector.findViewById(R.id.import_vector).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Other services may be queued ahead of it, so started intents are taken until the
        // importer's comes up.
        Intent importIntent = shadowOf(addVector.getApplication()).getNextStartedService();
        while (!VectorAndRasterImporterService.class.getName().equals(importIntent.getComponent().getClassName())) {
            importIntent = shadowOf(addVector.getApplication()).getNextStartedService();
        }
        // A one-element array lets the anonymous receiver store a value that this method reads
        // afterwards.
        String[] finished = new String[1];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Records success and error message as one string. "true null" therefore means
                // success with no message.
                finished[0] = intent.getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false) + " " + intent.getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY);
            }
        }, new IntentFilter(VectorAndRasterImporterService.IMPORT_FINISHED));
        // The IntentService runs synchronously on the test thread: create, handle this intent,
        // destroy.
        Robolectric.buildIntentService(VectorAndRasterImporterService.class, importIntent).create().handleIntent().destroy();
        // Idling delivers the local broadcast the service sent to the receiver above.
        ShadowLooper.idleMainLooper();
        assertEquals("true null", finished[0]);
        waitFor(addVector::isFinishing);
        // The import screen must finish with RESULT_OK. Its result intent is handed to the layer
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(addVector).getResultCode());
        shadowOf(layers).receiveResult(vectorRequest.intent, Activity.RESULT_OK, shadowOf(addVector).getResultIntent());
        // The layer screen is brought back to resumed, matching the pause and stop done before the
        // picker.
        layersScreen.restart().start().resume();
        ShadowLooper.idleMainLooper();
        layers.finish();
        // Returning to the main screen with RESULT_OK makes it reload the map. The method then
        // waits until isReloading reports false.
        shadowOf(main).receiveResult(layersRequest.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        waitFor(() -> !main.getMapView().isReloading());
    }

    /** The name of the map layer that shows the table, as the layer list shows it. */
    private static String layerName(MLasLiteMainActivity main, String table) {
        // Looks up the layer whose vector data uses this table, passing the table name as a bound
        // argument.
        android.database.Cursor c = ((MetaDatabaseHelper) main.getHelper()).getReadableDatabase().rawQuery("SELECT l.name FROM layer l"
                + " JOIN layer_vector v ON l.layer_data_id = v.id WHERE v.data_table_name = ?", new String[]{table});
        // Null when no layer row matches. Only the first row is read when there are several.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    /**
     * Lists the data table name of every vector layer in the meta database. Callers diff two such
     * lists to find the tables an import added.
     */
    private static List<String> vectorTables(MLasLiteMainActivity main) {
        List<String> tables = new ArrayList<>();
        android.database.Cursor c = ((MetaDatabaseHelper) main.getHelper()).getReadableDatabase()
                .rawQuery("SELECT data_table_name FROM layer_vector", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        return tables;
    }

    /**
     * Writes each entry of dir at the top level of the zip under its own name. The zip file is
     * returned so callers can pass the result straight on.
     */
    private static File zip(File dir, File zip) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (File f : dir.listFiles()) {
                out.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * The download's end hands the package to the main screen, which opens the settings' data import with it; the
     * import screen's service imports it. Returns the package.
     */
    private static String importHandedOn(MLasLiteMainActivity main) throws Exception {
        // The queue is only peeked here, so the intent stays queued until the extra that marks a
        // package hand-over appears. It is then taken on the next line.
        waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(main).peekNextStartedActivityForResult().intent;
            return next != null && next.hasExtra("DownloadedProjectUri");
        });
        Intent withPackage = shadowOf(main).getNextStartedActivityForResult().intent;
        // The settings activity is built from the class named in the intent, not a fixed class.
        AppCompatActivity settingsWithPackage = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(withPackage.getComponent().getClassName()).asSubclass(AppCompatActivity.class), withPackage).setup().get();
        ShadowLooper.idleMainLooper();
        // Setting up the settings screen with the package starts the data import for a result. The
        // class of that import is checked.
        Intent dataImport = shadowOf(settingsWithPackage).getNextStartedActivityForResult().intent;
        assertEquals(ExtendedImportDataActivity.class.getName(), dataImport.getComponent().getClassName());
        ExtendedImportDataActivity importData = Robolectric.buildActivity(ExtendedImportDataActivity.class, dataImport).setup().get();
        // Other services may start first; intents are taken until ImportVectorDataService's comes
        // up.
        Intent serviceIntent = shadowOf(importData).getNextStartedService();
        while (!ImportVectorDataService.class.getName().equals(serviceIntent.getComponent().getClassName())) {
            serviceIntent = shadowOf(importData).getNextStartedService();
        }
        // handleIntent runs the import on the test thread, and the following idle delivers what it
        // posted.
        Robolectric.buildIntentService(ImportVectorDataService.class, serviceIntent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        // (a package's surveys are imported by a task of its own)
        waitFor(importData::isFinishing);
        // The data import must end with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(importData).getResultCode());
        // back to the settings and on to the main screen
        shadowOf(settingsWithPackage).receiveResult(dataImport, Activity.RESULT_OK, shadowOf(importData).getResultIntent());
        settingsWithPackage.finish();
        shadowOf(main).receiveResult(withPackage, shadowOf(settingsWithPackage).getResultCode(), shadowOf(settingsWithPackage).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The package URI is read from the same extra the wait above looked for.
        return withPackage.getStringExtra("DownloadedProjectUri");
    }

    /**
     * The stand-in's data: the login, and database n0105prod (RDLP 1, inspectorate 5) with its forestries, the
     * survey points' shapefile and the forest database.
     */
    private File serverData() throws Exception {
        // The survey step later reads tmp/soap/obiekt7, so this folder name must stay.
        File data = tmp.newFolder("soap");
        File db = new File(data, "n0105prod");
        db.mkdirs();
        // One forestry per line as code,name. Both the list rows and the expected checkbox text
        // come from these lines.
        Files.write(new File(db, "forestries.txt").toPath(), "01-05-01,Nadl. Dobra\n01-05-02,Nadl. Wysoka\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(db, "n0105prod.mlas").toPath(), "n0105prod".getBytes(StandardCharsets.UTF_8));
        // Two points, P1 and P2, in a gr_pkt point shapefile in the database folder.
        PointShapefile.write(db, "gr_pkt", "nr", new double[][]{{500000, 300000}, {500010, 300020}}, new String[]{"P1", "P2"});
        forestDb = new File(db, "SILP.db");
        SQLiteDatabase silp = SQLiteDatabase.openOrCreateDatabase(forestDb, null);
        for (String table : FOREST_TABLES) {
            silp.execSQL("CREATE TABLE " + table);
        }
        // Two forest ranges: Lipy at 01-05-1-01, which writeStandAndRange draws, and Debina at
        // 01-05-1-02.
        silp.execSQL("INSERT INTO f_forest_range VALUES (?, ?), (?, ?)", new Object[]{"Lipy", "01-05-1-01", "Debina", "01-05-1-02"});
        silp.execSQL("INSERT INTO f_arodes VALUES (1, '01-05-01-1-01-1a', 'WYDZIEL')");
        silp.execSQL("INSERT INTO f_object_measures VALUES ('P1', 2024, 1)");
        silp.execSQL("INSERT INTO c_wood_head VALUES ('S1', 'P1', '2024-02-01', '2024-03-01')");
        silp.execSQL("INSERT INTO c_wood_pos VALUES ('S1', 10)");
        // the scanned forest map the database also holds
        byte[] scan = new byte[20000];
        new Random(1).nextBytes(scan);
        silp.execSQL("CREATE TABLE f_scan (image BLOB)");
        silp.execSQL("INSERT INTO f_scan VALUES (?)", new Object[]{scan});
        silp.close();
        // WebGIS: the object of login obiekt7
        File object = new File(data, "obiekt7");
        object.mkdirs();
        // Login and password pairs, one per line and separated by a colon, for the two connection
        // dialogs.
        Files.write(new File(data, "users.txt").toPath(), "jan:tajne\nobiekt7:haslo\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(object, "forestries.txt").toPath(), "01-05-03,Nadl. Borki\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(object, "obiekt7.mlas").toPath(), "obiekt7".getBytes(StandardCharsets.UTF_8));
        PointShapefile.write(object, "gr_pkt", "nr", new double[][]{{500100, 300100}}, new String[]{"W1"});
        // The WebGIS object gets a copy of the forest database as it is now. The later shapefiles
        // and update rows go only into the n0105prod folder.
        Files.copy(new File(db, "SILP.db").toPath(), new File(object, "SILP.db").toPath());
        return data;
    }

    /**
     * Opens settings from the main menu and opens its data dialog, returning the settings screen.
     */
    private static AppCompatActivity openSettings(MLasLiteMainActivity main) throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_settings));
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Started activities whose class name does not end in SettingsActivity are skipped.
        while (!settingsIntent.getComponent().getClassName().endsWith("SettingsActivity")) {
            settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        AppCompatActivity settings = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(settingsIntent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), settingsIntent).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // The adapter item with the data id is clicked, and idling shows the DataDialog. No break
        // follows, so every item with that id is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == SettingsActivity.ITEM_DATA) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, SettingsActivity.ITEM_DATA);
                ShadowLooper.idleMainLooper();
            }
        }
        return settings;
    }

    /**
     * Clicks the data dialog's row of that title.
     */
    private static void clickRow(AppCompatActivity settings, String title) {
        // Looks up the DataDialog fragment by its TAG.
        DialogFragment data = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG);
        ListView rows = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A new row view is built for each position, and its title text is compared with the
            // wanted title.
            TextView rowTitle = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.data_dialog_list_row_title);
            if (title.equals(rowTitle.getText().toString())) {
                // The first row whose title matches is clicked, and idling lets the action it
                // starts run. Once clicked, the method returns.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row with that title: the test fails here.
        throw new AssertionError("no row " + title);
    }

    /**
     * Returns the first column of every row as text, from the AMLDatabase singleton. The statement
     * is closed in finally even when stepping throws.
     */
    private static List<String> column(String sql) throws Exception {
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

    /**
     * Checks up to 1200 times with a 50 ms sleep and a main-looper idle between checks, so about
     * 60 seconds in all. The final assertion fails the test if the condition is still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
