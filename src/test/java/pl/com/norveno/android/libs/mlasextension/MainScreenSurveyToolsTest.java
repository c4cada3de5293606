package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.road;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.roadNetwork;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.back;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.installDocumentsApp;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.nextService;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.slide;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.tap;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.toolbarItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitForMap;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.withText;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Context;
import android.database.Cursor;
import android.app.DatePickerDialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListPopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.ListOfSurveyCoordinatesWithMeta;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteSettingsActivity;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.libs.mlasextension.activities.ExtAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MonitAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SearchCriteriaActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinder;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool;
import pl.com.norveno.android.libs.mlasextension.toolbar.ObjectIdentificationToolbarItem;
import pl.com.norveno.android.libs.mlasextension.services.MeasurementDataAutoBackupService;
import pl.com.norveno.android.libs.mlasextension.toolbar.PathFinderToolbarItem;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProMeasurementToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapView;

/**
 * The survey and measurement tools of the main screen, each started as the app starts it: the app starts as in
 * AppStartTest (the licence screen opens on top), then the drawer, toolbar items and map taps lead to each job.
 * The app starts once per sandbox, so the jobs run one after another in one test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a sandbox of its own (fresh statics) for the app's one start, as in MainScreenMapToolsTest
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.mlasextension.datum")
public class MainScreenSurveyToolsTest {

    private MLasLiteMainActivity main;
    private MapView mapView;
    /** Where the survey's point is tapped on the map view. */
    private float surveyX, surveyY;
    /** The surveyed point in the map's CRS. */
    private MapPoint surveyed;

    private ActivityController<MLasLiteMainActivity> mainController;

    @Test
    public void surveyToolsRunFromTheMainScreen() throws Exception {
        // the host creates the GPS service that the location provider binds (as in MainScreenGpsTest)
        GPSService gpsService = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GPSService.class), gpsService.onBind(new Intent()));
        mainController = Robolectric.buildActivity(MLasLiteMainActivity.class).setup();
        main = mainController.get();
        mapView = main.getMapView();
        surveyX = mapView.getWidth() * 0.4f;
        surveyY = mapView.getHeight() * 0.6f;
        // the start (MLasLiteMainActivity.onCreate) asks for the daily backup of the measurements
        Intent backup = shadowOf(main).getNextStartedService();
        assertEquals(MeasurementDataAutoBackupService.class.getName(), backup.getComponent().getClassName());
        waitForMap(mapView);
        // the user zooms to a square kilometre of the project's CRS (EPSG 2180), where the test's layers lie
        MapComponent.getInstance().setMapExtent(new MapExtent(500000, 300000, 501000, 301000), -1.0);
        ShadowLooper.idleMainLooper();
        layerEditorShowsTheGroupAndPicksAnEpsgCode();
        newMeasurementLayerFromTheDrawer("Drzewa", 0);
        pointSurveyFromTheToolbar();
        identifyTheSurveyedObject();
        monitoringRowOpensTheObjectItShows();
        searchCriterionIsSavedAcrossATurn();
        pathFinderFromTheToolbar();
        measurementBackup(backup);
        measurementExportFromTheDrawer();
        measurementListInTheDrawer();
        polygonSurvey();
        persistentAttributesInTheSettings();
        gpsOn();
        averagedGpsPoint();
        gpsLineWithTheAttributeForm();
        unfinishedSurveyRestoredAfterARestart();
        measurementLayerFromAZipInTheDrawer();
    }

    /** The zip of the surveyed layer that the export wrote (the layer is removed since). */
    private File exportedZip;

    /**
     * The drawer's "add from file", then "new layer from file": the device's documents app hands the exported zip,
     * the app copies it and its vector import makes the measurement layer again: the drawer lists it and its table
     * holds the surveyed tree.
     */
    private void measurementLayerFromAZipInTheDrawer() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installDocumentsApp(main);
        // (the drawer adds layers while no survey runs)
        stopSurvey();
        assertNull(mapView.getMapToolExecutor().getExecutingCustomTool());
        main.findViewById(R.id.measuresAddFromFile).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick;
        do {
            pick = shadowOf(main).getNextStartedActivityForResult();
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.intent.getAction()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exportedZip)));
        ShadowActivity.IntentForResult copy = nextStarted(DownloadFileFromUriActivity.class);
        DownloadFileFromUriActivity copying = Robolectric.buildActivity(DownloadFileFromUriActivity.class, copy.intent).setup().get();
        waitFor(copying::isFinishing);
        shadowOf(main).receiveResult(copy.intent, shadowOf(copying).getResultCode(), shadowOf(copying).getResultIntent());
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult form = nextStarted(AddVectorFromFileActivity.class);
        AddVectorFromFileActivity add = Robolectric.buildActivity(AddVectorFromFileActivity.class, form.intent).setup().get();
        waitFor(() -> add.findViewById(R.id.vector_file_input_form).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.import_vector).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(VectorAndRasterImporterService.class, nextService(VectorAndRasterImporterService.class))
                .create().handleIntent().destroy();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(form.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the drawer reads its list as it opens
        shadowOf(main).clickMenuItem(android.R.id.home);
        View list = main.findViewById(R.id.measuresList);
        slide(list);
        assertNotNull("the drawer does not list the imported layer", withText(list, "Drzewa"));
        Stmt row = AMLDatabase.getInstance().prepare("SELECT gatunek FROM drzewa");
        assertTrue(row.step());
        assertEquals("sosna", row.column_string(0));
        row.close();
    }

    /** The main menu's settings screen: the persistent attributes switch (item 21) is turned on. */
    private void persistentAttributesInTheSettings() {
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        Intent intent = nextStarted(MLasLiteSettingsActivity.class).intent;
        MLasLiteSettingsActivity settings = Robolectric.buildActivity(MLasLiteSettingsActivity.class, intent).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == 21) list.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
        find(list, CompoundButton.class, 21).performClick();
        assertTrue(AppProperties.getInstance().getPersistentAttributes());
        settings.finish();
    }

    /** The device's GPS is on and has a fix; the map's GPS button switches location on. */
    private void gpsOn() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.map_view_gpsButton).performClick();
        for (int i = 0; i < 1200 && !MapComponent.getInstance().getGpsComponent().isLocalizationEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MapComponent.getInstance().getGpsComponent().isLocalizationEnabled());
    }

    /** The device's receiver reports a fix (WGS84), as the location service hands it to the app's listeners. */
    private void fix(double lon, double lat) {
        // a second after the last one (the app asks for fixes at most once a second)
        shadowMainLooper().idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Waits (the GPS component polls every two seconds) until the survey holds the given number of points. */
    private void waitForSurveyPoints(int points) throws Exception {
        for (int i = 0; i < 400 && surveyPoints() < points; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(points, surveyPoints());
    }

    private int surveyPoints() {
        return ReflectionHelpers.<ListOfSurveyCoordinatesWithMeta>getField(
                mapView.getMapToolExecutor().getExecutingCustomTool(), "measuredCoordinates").size();
    }

    /** A fix in the project's CRS (EPSG 2180). */
    private static Coordinate in2180(double lon, double lat) {
        return new SRSTransformation(4326, 2180).getTransformation().transform(new Coordinate(lon, lat));
    }

    /** The toolbar's measurement item, then the layer of the given name in the layer selector. */
    private void surveyOn(String layer) {
        toolbar(MLasProMeasurementToolbarItem.class);
        ListView layers = ((AlertDialog) dialog(main, "measurementDialog")).getListView();
        for (int i = 0; i < layers.getCount(); i++) {
            if (texts(layers.getAdapter().getView(i, null, layers)).contains(layer)) {
                layers.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + layer + " in the layer selector");
    }

    /**
     * A point layer; the survey's source button switches to GPS and its point button to the averaged point: three
     * fixes are collected, a second tap on the button asks whether to insert their average, yes: the saved point is
     * the average of the fixes.
     */
    private void averagedGpsPoint() throws Exception {
        stopSurvey();
        newMeasurementLayerFromTheDrawer("Slupy", 0);
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        surveyOn("Slupy");
        // the source button (now the manual one) offers GPS first
        find(main.getWindow().getDecorView(), MultiImageButton.class, R.drawable.layer_measurement_manual_method_ext).performLongClick();
        ShadowLooper.idleMainLooper();
        find(dialog(main, MultibuttonDialogFragment.TAG).getWindow().getDecorView(), ImageButton.class, 0).performClick();
        ShadowLooper.idleMainLooper();
        MultiImageButton gps = find(main.getWindow().getDecorView(), MultiImageButton.class, R.drawable.layer_measurement_gps_single_point_ext);
        gps.performLongClick();
        ShadowLooper.idleMainLooper();
        find(dialog(main, MultibuttonDialogFragment.TAG).getWindow().getDecorView(), ImageButton.class, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.layer_measurement_gps_averaged_point_ext, gps.getTag());

        double[][] fixes = {{19.0001, 52.0002}, {19.0003, 52.0000}, {19.0005, 52.0004}};
        fix(fixes[0][0], fixes[0][1]);
        gps.performClick();
        Object averaging = ReflectionHelpers.getField(ReflectionHelpers.getField(
                mapView.getMapToolExecutor().getExecutingCustomTool(), "surveySource"), "surveyGpsComponent");
        for (int n = 1; n <= fixes.length; n++) {
            for (int i = 0; i < 400 && averagedPoints(averaging) < n; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(n, averagedPoints(averaging));
            if (n < fixes.length) fix(fixes[n][0], fixes[n][1]);
        }
        gps.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(main, "AverageGpsPointsDialog")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, surveyPoints());
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult form = nextStarted(SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
        find(save.findViewById(R.id.attributes_list_view), EditText.class, null).setText("slup");
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        ShadowLooper.idleMainLooper();

        Coordinate average = in2180((fixes[0][0] + fixes[1][0] + fixes[2][0]) / 3, (fixes[0][1] + fixes[1][1] + fixes[2][1]) / 3);
        Stmt row = AMLDatabase.getInstance().prepare("SELECT X(Geometry), Y(Geometry), COUNT(*) FROM slupy");
        assertTrue(row.step());
        assertEquals(1, row.column_int(2));
        assertEquals(average.x, row.column_double(0), 0.01);
        assertEquals(average.y, row.column_double(1), 0.01);
        row.close();
    }

    private static int averagedPoints(Object surveyGpsComponent) {
        Object points = ReflectionHelpers.getField(surveyGpsComponent, "averagedPoints");
        return points == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(points, "getNumberOfPoints");
    }

    /**
     * A line layer with a dictionary attribute, a date and a required number; the GPS source's single point button
     * takes two fixes. The form refuses to save without the required number; with the dictionary's value picked,
     * a date set in the date dialog and the number filled, the line and its values are saved.
     */
    private void gpsLineWithTheAttributeForm() throws Exception {
        stopSurvey();
        newMeasurementLayerFromTheDrawer("Drogi", 1, false, true);
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        surveyOn("Drogi");
        gpsLine(19.001, 52.001, 19.002, 52.0015);

        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult form = nextStarted(SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
        View attributes = save.findViewById(R.id.attributes_list_view);
        List<EditText> fields = all(attributes, EditText.class);
        fields.get(0).setText("brzoza");
        TextView numberError = ((View) fields.get(2).getParent()).findViewById(R.id.survey_attribute_required_error);
        assertEquals(View.INVISIBLE, numberError.getVisibility());
        // the required number is empty: the form stays open and shows its error
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(!save.isFinishing());
        assertEquals(View.VISIBLE, numberError.getVisibility());
        assertEquals("This field is required", numberError.getText().toString());
        // the dictionary's second value, picked from its list
        pick(fields.get(1), 1);
        assertEquals("utwardzona", fields.get(1).getText().toString());
        // a tap on the date opens the date dialog
        DatePicker date = find(attributes, DatePicker.class, null);
        long t = SystemClock.uptimeMillis();
        date.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dateDialog.updateDate(2026, 4, 17);
        dateDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2026-05-17", date.getText().toString());
        fields.get(2).setText("7");
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertLine(1, "brzoza|utwardzona|2026-05-17|7", in2180(19.001, 52.001), in2180(19.002, 52.0015));
    }

    /** Two fixes, each taken by the GPS source's single point button. */
    private void gpsLine(double lon0, double lat0, double lon1, double lat1) throws Exception {
        MultiImageButton gps = find(main.getWindow().getDecorView(), MultiImageButton.class, R.drawable.layer_measurement_gps_single_point_ext);
        fix(lon0, lat0);
        gps.performClick();
        waitForSurveyPoints(1);
        fix(lon1, lat1);
        gps.performClick();
        waitForSurveyPoints(2);
    }

    /** The n-th row of drogi holds the values (bar-joined) and the line between the two points. */
    private void assertLine(int n, String values, Coordinate from, Coordinate to) throws Exception {
        Stmt row = AMLDatabase.getInstance().prepare("SELECT gatunek || '|' || rodzaj || '|' || data || '|' || numer,"
                + " X(StartPoint(Geometry)), Y(StartPoint(Geometry)), X(EndPoint(Geometry)), Y(EndPoint(Geometry)),"
                + " NumPoints(Geometry), (SELECT COUNT(*) FROM drogi) FROM drogi ORDER BY PK_UID LIMIT 1 OFFSET ?");
        row.bind(1, n - 1);
        assertTrue(row.step());
        assertEquals(n, row.column_int(6));
        assertEquals(values, row.column_string(0));
        assertEquals(2, row.column_int(5));
        assertEquals(from.x, row.column_double(1), 0.01);
        assertEquals(from.y, row.column_double(2), 0.01);
        assertEquals(to.x, row.column_double(3), 0.01);
        assertEquals(to.y, row.column_double(4), 0.01);
        row.close();
    }

    /**
     * A second line is left unfinished and the app's process ends (the system kills it: the survey's backup file
     * stays, onDestroy's clean-up never runs). The main screen starts again; the toolbar's measurement item offers
     * to restore the survey; restored, its form comes with the last survey's values (persistent attributes), and
     * the saved line is the one measured before the restart.
     */
    private void unfinishedSurveyRestoredAfterARestart() throws Exception {
        gpsLine(19.003, 52.002, 19.004, 52.0025);
        byte[] backup = Files.readAllBytes(SurveyToolXmlFileBackup.getBackupFile().toPath());
        mainController.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
        Files.write(SurveyToolXmlFileBackup.getBackupFile().toPath(), backup);

        mainController = Robolectric.buildActivity(MLasLiteMainActivity.class).setup();
        main = mainController.get();
        mapView = main.getMapView();
        waitForMap(mapView);
        MapComponent.getInstance().setMapExtent(new MapExtent(500000, 300000, 501000, 301000), -1.0);
        ShadowLooper.idleMainLooper();
        toolbar(MLasProMeasurementToolbarItem.class);
        // the layer selector's place holds the question
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("measurementDialog") instanceof UnfinishedMeasurementDialog);
        ((AlertDialog) dialog(main, "measurementDialog")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);
        assertEquals(2, surveyPoints());

        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult form = nextStarted(SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertLine(2, "brzoza|utwardzona|2026-05-17|7", in2180(19.003, 52.002), in2180(19.004, 52.0025));
    }

    /** The running survey is stopped by the back key (the drawer adds layers only then). */
    private void stopSurvey() {
        back(main);
    }

    /** All views of the given class in the tree, in order. */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    /**
     * A polygon layer (the layer editor's third type), then a survey of three taps on it: the attribute form shows
     * the area, and the saved polygon has the tapped triangle's area.
     */
    private void polygonSurvey() throws Exception {
        newMeasurementLayerFromTheDrawer("Uprawy", 2, true);
        // the drawer, open since the list step, is closed by the home button
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        toolbar(MLasProMeasurementToolbarItem.class);
        ListView layers = ((AlertDialog) dialog(main, "measurementDialog")).getListView();
        assertEquals(1, layers.getCount());
        layers.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        float w = mapView.getWidth(), h = mapView.getHeight();
        float[][] corners = {{w * 0.3f, h * 0.3f}, {w * 0.7f, h * 0.3f}, {w * 0.5f, h * 0.6f}};
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        MapPoint a = settings.mapCoordsFromScreenCoords(corners[0][0], corners[0][1]);
        MapPoint b = settings.mapCoordsFromScreenCoords(corners[1][0], corners[1][1]);
        MapPoint c = settings.mapCoordsFromScreenCoords(corners[2][0], corners[2][1]);
        double area = Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
        for (float[] corner : corners) {
            tap(mapView, corner[0], corner[1]);
        }
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult form = nextStarted(SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
        File photo = photoFromTheCamera(save);
        // the form shows the area in ares
        Matcher ares = Pattern.compile("Area: ([\\d.,]+) ?a$").matcher(((TextView) save.findViewById(R.id.survey_area)).getText());
        assertTrue(((TextView) save.findViewById(R.id.survey_area)).getText().toString(), ares.find());
        assertEquals(area / 100, Double.parseDouble(ares.group(1).replace(',', '.')), 0.015);
        find(save.findViewById(R.id.attributes_list_view), EditText.class, null).setText("buk");
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        ShadowLooper.idleMainLooper();

        Stmt row = AMLDatabase.getInstance().prepare("SELECT gatunek, Area(Geometry), NumPoints(ExteriorRing(Geometry)) FROM uprawy");
        assertTrue(row.step());
        assertEquals("buk", row.column_string(0));
        assertEquals(area, row.column_double(1), area * 1e-6);
        assertEquals(4, row.column_int(2));
        row.close();
        // the survey's record counts the photo kept in the multimedia store under the survey's directory
        String uuid = ReflectionHelpers.getField(save, "uuid");
        assertEquals(Arrays.asList(photo), MultimediaStorage.getInstance().loadFilesFromStorageForSurvey("uprawy", "zdjecie", uuid));
        row = AMLDatabase.getInstance().prepare("SELECT zdjecie FROM uprawy WHERE guid = ?");
        row.bind(1, uuid);
        assertTrue(row.step());
        assertEquals("1", row.column_string(0));
        row.close();
    }

    /**
     * The form's add button of the photo attribute, then "take a picture": the camera app (as the system would run
     * it) writes the image to the uri the form handed it and answers OK. Returns the photo's file.
     */
    private File photoFromTheCamera(SaveSurveyActivity save) throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a camera app is installed
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(save.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(save.getPackageManager()).addIntentFilterForActivity(camera, capture);
        save.findViewById(R.id.survey_multimedia_add).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(save, AddMultimediaDialog.TAG)).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult taken = shadowOf(save).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taken.intent.getAction());
        Uri output = taken.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = save.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(save).receiveResult(taken.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey("uprawy", "zdjecie",
                ReflectionHelpers.<String>getField(save, "uuid")), output.getLastPathSegment());
    }

    /**
     * The drawer (the action bar's home button) lists the new layer; its menu's zoom brings the surveyed point into
     * view, its attributes button opens the attribute table with the survey's row, and its removal drops it.
     */
    private void measurementListInTheDrawer() throws Exception {
        // the view is elsewhere
        mapView.getMapComponent().setMapExtent(new MapExtent(600000, 400000, 601000, 401000), -1.0);
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        View list = main.findViewById(R.id.measuresList);
        assertNotNull("the drawer does not list the new layer", withText(list, "Drzewa"));
        View row = (View) withText(list, "Drzewa").getParent();
        row.findViewById(R.id.layers_row_options_button).performClick();
        ShadowLooper.idleMainLooper();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.layer_menu_zoom));
        ShadowLooper.idleMainLooper();
        MapExtent shown = mapView.getMapComponent().getMapViewSettings().getMapExtent();
        assertTrue(shown.toString(), shown.getMinX() <= surveyed.x && surveyed.x <= shown.getMaxX()
                && shown.getMinY() <= surveyed.y && surveyed.y <= shown.getMaxY());
        row.findViewById(R.id.layers_row_attributes_button).performClick();
        Intent tableIntent = nextStarted(ExtAttributeTableActivity.class).intent;
        ExtAttributeTableActivity attributes = Robolectric.buildActivity(ExtAttributeTableActivity.class, tableIntent).setup().get();
        waitForAsyncTasks();
        String table = texts(attributes.getWindow().getDecorView());
        assertTrue(table, table.contains("|Gatunek|") && table.contains("|sosna|"));
        attributes.finish();

        // the layer's menu removes it (the survey tool is stopped first, by the back key): the drawer's list and the
        // data database no longer hold it
        back(main);
        row.findViewById(R.id.layers_row_options_button).performClick();
        ShadowLooper.idleMainLooper();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.layer_menu_delete));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(main, "deleteMeasurementFragment")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> withText(list, "Drzewa") == null);
        assertNull(withText(list, "Drzewa"));
        Stmt tables = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM sqlite_master WHERE name = ?");
        tables.bind(1, "drzewa");
        assertTrue(tables.step());
        assertEquals(0, tables.column_int(0));
        tables.close();
    }

    /**
     * The drawer's measurement menu, its export row, the surveyed layer ticked in the export dialog: the export
     * zips the layer and offers the zip to share.
     */
    private void measurementExportFromTheDrawer() throws Exception {
        // the user has let the app write to the storage (the export dialog asks for it)
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.measuresSync).performClick();
        ShadowLooper.idleMainLooper();
        // the menu of this edition (monitoring surveys on): export, then "save on the device"
        ((AlertDialog) dialog(main, "dialogFragment")).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        waitForAsyncTasks();
        Dialog export = dialog(main, MeasurementExportDialog.TAG);
        CompoundButton layer = (CompoundButton) withText(export.getWindow().getDecorView(), "Drzewa");
        if (!layer.isChecked()) {
            layer.performClick();
        }
        ((AlertDialog) export).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForAsyncTasks();
        Fragment share = main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull("no zip offered to share", share);
        File zip = new File(share.requireArguments().getString("fileUriKey"));
        // named by the export's file-name prefix and the time of the export
        assertTrue(zip.getName(), zip.getName().matches("measurements_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.zip"));
        exportedZip = zip;
        List<String> entries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("drzewa.shp", "drzewa.dbf", "drzewa.shx", "drzewa.xml", "drzewa.sld")));
    }

    /** The backup service, as the start asked for it, now that a layer holds a survey: a dated zip of the layer. */
    private void measurementBackup(Intent backup) throws Exception {
        // the device's storage has room (the backup wants 20 MB free)
        ShadowStatFs.registerStats(AppProperties.getInstance().getBaseFilePath(), 1000000, 500000, 500000);
        long before = AppProperties.getInstance().getLastTimeStampOfMeasurementDataAutoBackup();
        Robolectric.buildService(MeasurementDataAutoBackupService.class, backup).create().startCommand(0, 1);
        File dir = new File(Environment.getExternalStorageDirectory(), "mLas Pro/surveys backups");
        // the service notes the time of the backup when it is done
        waitFor(() -> AppProperties.getInstance().getLastTimeStampOfMeasurementDataAutoBackup() != before);
        File[] zips = dir.listFiles((d, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName(), zips[0].getName().matches("measurements_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // the layer as a shapefile with its structure and style
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("drzewa.shp", "drzewa.dbf", "drzewa.shx", "drzewa.xml", "drzewa.sld")));
    }

    /**
     * The forest road network g_siec as the forest data brings it, laid out on the screen: nodes 1 (10% of the width,
     * 30% of the height), 2 (50%, 30%), 3 (90%, 30%) on a straight line and a detour through node 4 (50%, 90%). The
     * toolbar's path finder item, then its start and end buttons each followed by a tap beside a road: the route runs
     * straight along the roads, and the info panel shows its length.
     */
    private void pathFinderFromTheToolbar() throws Exception {
        AMLDatabase db = AMLDatabase.getInstance();
        roadNetwork(db);
        road(db, mapView, 1, 2, 0.1f, 0.3f, 0.5f, 0.3f);
        road(db, mapView, 2, 3, 0.5f, 0.3f, 0.9f, 0.3f);
        road(db, mapView, 1, 4, 0.1f, 0.3f, 0.5f, 0.9f);
        road(db, mapView, 4, 3, 0.5f, 0.9f, 0.9f, 0.3f);

        toolbar(PathFinderToolbarItem.class);
        PathFinderTool tool = (PathFinderTool) mapView.getMapToolExecutor().getExecutingCustomTool();
        float y = mapView.getHeight() * 0.3f + 3;
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.ic_pathfinder_start_point).performClick();
        tap(mapView, mapView.getWidth() * 0.25f, y);
        waitForAsyncTasks();
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.ic_pathfinder_finish_point).performClick();
        tap(mapView, mapView.getWidth() * 0.75f, y);
        waitForAsyncTasks();

        PathFinder pathFinder = ReflectionHelpers.getField(tool, "pathFinder");
        assertTrue(pathFinder.isPathFound());
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        double straight = settings.mapCoordsFromScreenCoords(mapView.getWidth() * 0.75f, y).x
                - settings.mapCoordsFromScreenCoords(mapView.getWidth() * 0.25f, y).x;
        assertEquals(straight, pathFinder.getDistance(), straight * 0.01);
        for (Coordinate c : pathFinder.getPath().getCoordinates()) {
            assertEquals(settings.mapCoordsFromScreenCoords(0, mapView.getHeight() * 0.3f).y, c.y, straight * 0.001);
        }
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains(main.getString(R.string.info_panel_distance, "")));
    }

    /** Lets the tools' background tasks finish and their results reach the main thread. */
    private static void waitForAsyncTasks() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowMainLooper().idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The toolbar's identification item, then a tap on the surveyed point: the info dialog lists it with its value;
     * its share dialog exports it as KML.
     */
    private void identifyTheSurveyedObject() throws Exception {
        toolbar(ObjectIdentificationToolbarItem.class);
        assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof ObjectIdentificationTool);
        tap(mapView, surveyX, surveyY);
        for (int i = 0; i < 100 && main.getSupportFragmentManager().findFragmentByTag("dialog") == null; i++) {
            Thread.sleep(50);
            shadowMainLooper().idleFor(Duration.ofMillis(200));
        }
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(info instanceof IdentifiedObjectsInfoDialog);
        List<IdentifiedGeometryObject> found = info.requireArguments().getParcelableArrayList("searchResultKey");
        assertEquals(1, found.size());
        assertEquals("drzewa", found.get(0).getLayerName());
        assertEquals("sosna", found.get(0).getAttributes().get(0).attributeValue);
        String shown = texts(info.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("|Drzewa|Gatunek|sosna|"));

        // the object's share button, then the KML export: the file offered to share holds the point
        info.getDialog().findViewById(R.id.identification_group_share).performClick();
        ShadowLooper.idleMainLooper();
        View share = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        share.findViewById(R.id.export_kml).performClick();
        ShadowLooper.idleMainLooper();
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull("no KML file offered to share", picker);
        String kml = new String(Files.readAllBytes(Paths.get(picker.requireArguments().getString("fileUriKey"))), StandardCharsets.UTF_8);
        Matcher lonLat = Pattern.compile("<coordinates>\\s*([-\\d.]+),([-\\d.]+)").matcher(kml);
        assertTrue(kml, lonLat.find());
        Coordinate wgs84 = new SRSTransformation(2180, 4326).getTransformation().transform(new Coordinate(surveyed.x, surveyed.y));
        assertEquals(wgs84.x, Double.parseDouble(lonLat.group(1)), 1e-7);
        assertEquals(wgs84.y, Double.parseDouble(lonLat.group(2)), 1e-7);
        ((DialogFragment) picker).dismiss();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A second tree at the surveyed point, and a monitoring of the layer: a tap there lists both trees, each with its
     * monitoring row; the user opens the other tree (the first one closes), and its monitoring row opens the
     * monitoring table of that tree.
     */
    private void monitoringRowOpensTheObjectItShows() throws Exception {
        MetaDatabaseHelper meta = (MetaDatabaseHelper) main.getHelper();
        AMLDatabase db = AMLDatabase.getInstance();
        db.exec("CREATE TABLE drzewa_obs (drzewo INTEGER)", null);
        db.exec("INSERT INTO drzewa (gatunek, guid, Geometry) SELECT 'dab', 'drugie-drzewo', Geometry FROM drzewa", null);
        LayerVectorMonit monitoring = new LayerVectorMonit();
        monitoring.setLayerVector(meta.getDaoFor(LayerVector.class).queryForEq("data_table_name", "drzewa").get(0));
        monitoring.setName("Obserwacje");
        monitoring.setMonitTableName("drzewa_obs");
        monitoring.setLocalColumn("drzewo");
        monitoring.setReferenceId("PK_UID");
        meta.getDaoFor(LayerVectorMonit.class).create(monitoring);

        assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof ObjectIdentificationTool);
        tap(mapView, surveyX, surveyY);
        for (int i = 0; i < 100 && !(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof IdentifiedObjectsInfoDialog); i++) {
            Thread.sleep(50);
            shadowMainLooper().idleFor(Duration.ofMillis(200));
        }
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ExpandableListView list = info.getDialog().findViewById(R.id.identification_ExpandableList);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        int other = list.isGroupExpanded(0) ? 1 : 0;
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(other)), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(list.isGroupExpanded(1 - other));
        // (the only monitoring row shown is the open tree's)
        View button = null;
        for (int i = 0; button == null && i < list.getChildCount(); i++) {
            button = list.getChildAt(i).findViewById(R.id.identification_monit_button);
        }
        button.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MonitAttributeTableActivity.class.getName(), opened.getComponent().getClassName());
        String guid = ((IdentifiedObjectsInfoDialog.GroupItem) list.getExpandableListAdapter().getGroup(other)).getUuidIfSurvey();
        assertNotNull(guid);
        assertEquals(guid, opened.getStringExtra("survey_guid"));
        ShadowLooper.idleMainLooper();

        meta.getDaoFor(LayerVectorMonit.class).delete(monitoring);
        db.exec("DELETE FROM drzewa WHERE guid = 'drugie-drzewo'", null);
        db.exec("DROP TABLE drzewa_obs", null);
    }

    /**
     * The search criteria screen (by its own intent): its add dialog proposes a layer's attribute, and accept makes
     * it searchable, also when the screen turns before the save has run.
     */
    private void searchCriterionIsSavedAcrossATurn() throws Exception {
        ActivityController<SearchCriteriaActivity> screen = Robolectric.buildActivity(SearchCriteriaActivity.class).setup();
        screen.get().findViewById(R.id.search_criteria_add).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment add = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("addSearchCriteria");
        waitFor(() -> ReflectionHelpers.getField(add, "selectedAttributeId") != null);
        int attribute = ReflectionHelpers.<Integer>getField(add, "selectedAttributeId");
        // the save is held until the screen has turned
        List<Runnable> save = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(save::add);
        add.getDialog().findViewById(R.id.accept).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.recreate();
        for (Runnable r : save) r.run();
        ShadowLooper.idleMainLooper();
        Cursor searchable = ((MetaDatabaseHelper) main.getHelper()).getReadableDatabase().rawQuery(
                "SELECT searchable FROM layer_vector_attribute WHERE id = ?", new String[]{String.valueOf(attribute)});
        assertTrue(searchable.moveToFirst());
        assertEquals(1, searchable.getInt(0));
        searchable.close();
        screen.pause().stop().destroy();
    }

    /**
     * The toolbar's measurement item opens the layer selector; on the new layer the survey tool switches to manual
     * input, a tap on the map gives the point, the apply button opens the attribute form, and its save stores the
     * object in the measurement table.
     */
    private void pointSurveyFromTheToolbar() throws Exception {
        toolbar(MLasProMeasurementToolbarItem.class);
        ListView layers = ((AlertDialog) dialog(main, "measurementDialog")).getListView();
        assertEquals(1, layers.getCount());
        layers.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);

        // the source button's long press offers the other sources; the third is the manual one
        find(main.getWindow().getDecorView(), MultiImageButton.class, null).performLongClick();
        ShadowLooper.idleMainLooper();
        // (the offer as the system rebuilds it when the screen turns, from its saved state alone, closes itself)
        FragmentManager fragments = main.getSupportFragmentManager();
        MultibuttonDialogFragment rebuilt = new MultibuttonDialogFragment();
        rebuilt.setInitialSavedState(fragments.saveFragmentInstanceState(fragments.findFragmentByTag(MultibuttonDialogFragment.TAG)));
        fragments.beginTransaction().add(rebuilt, "rebuilt").commitNow();
        ShadowLooper.idleMainLooper();
        assertFalse(rebuilt.isAdded());
        find(dialog(main, MultibuttonDialogFragment.TAG).getWindow().getDecorView(), ImageButton.class, 2).performClick();
        ShadowLooper.idleMainLooper();
        // the manual source starts adding points from taps (its point-from-screen button is on)
        assertTrue(find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_from_screen_single_point).isSelected());
        MapPoint tapped = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(surveyX, surveyY);
        surveyed = tapped;
        tap(mapView, surveyX, surveyY);
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult form = nextStarted(SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
        find(save.findViewById(R.id.attributes_list_view), EditText.class, null).setText("sosna");
        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the map view's CRS is the layer's (EPSG 2180): the point is stored where it was tapped
        Stmt row = AMLDatabase.getInstance().prepare("SELECT gatunek, X(Geometry), Y(Geometry), COUNT(*) FROM drzewa");
        assertTrue(row.step());
        assertEquals(1, row.column_int(3));
        assertEquals("sosna", row.column_string(0));
        assertEquals(tapped.x, row.column_double(1), 0.01);
        assertEquals(tapped.y, row.column_double(2), 0.01);
        row.close();
    }

    /** The next screen the main screen started for a result; the licence screen, opened on each start, is passed by. */
    private ShadowActivity.IntentForResult nextStarted(Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null
                && started.intent.getComponent().getClassName().equals(AppLicenseActivity.class.getName())) {
        }
        assertNotNull("no " + screen.getSimpleName() + " started", started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The texts a view tree shows, each after a bar. */
    private static String texts(View v) {
        if (v instanceof TextView) return "|" + ((TextView) v).getText();
        String r = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r += texts(((ViewGroup) v).getChildAt(i));
        return r;
    }

    /** Opens the toolbar's map section and taps the item of the given class. */
    private void toolbar(Class<?> itemClass) {
        toolbarItem(main, pl.com.norveno.android.libs.mlas.R.id.toolbar_open_close_map_tools, itemClass);
    }

    /** The first view of the given class (and tag, if one is given) in the tree. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, Object tag) {
        if (type.isInstance(v) && (tag == null || tag.equals(v.getTag()))) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The drawer's "+" opens the layer editor: it shows the layer's group field; its EPSG button's picker lists the
     * codes of the app's EPSG file, and the code picked from the filtered list is the layer's. The editor is left
     * by its cancel button.
     */
    private void layerEditorShowsTheGroupAndPicksAnEpsgCode() throws Exception {
        main.findViewById(R.id.measuresAdd).performClick();
        LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class,
                nextStarted(LayerEditorActivity.class).intent).setup().get();
        assertTrue(editor.findViewById(R.id.layer_editor_layer_group).isShown());
        editor.findViewById(R.id.layer_editor_layer_epsg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = dialog(editor, "MapEPSGPickerDialog");
        ListView codes = picker.findViewById(R.id.epsg_list);
        waitFor(() -> codes.getAdapter() != null && codes.getAdapter().getCount() > 1000);
        assertTrue("no EPSG codes listed", codes.getAdapter() != null && codes.getAdapter().getCount() > 1000);
        ((EditText) picker.findViewById(R.id.epsg_input)).setText("2177");
        ShadowLooper.idleMainLooper();
        assertEquals("|2177|ETRS89 / Poland CS2000 zone 6", texts(codes.getAdapter().getView(0, null, codes)));
        codes.performItemClick(codes.getAdapter().getView(0, null, codes), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("EPSG:2177", ((TextView) editor.findViewById(R.id.layer_editor_layer_epsg)).getText().toString());
        editor.findViewById(R.id.cancel).performClick();
        assertTrue(editor.isFinishing());
    }

    /** The drawer's "+" opens the layer editor; a point layer with one text attribute is saved. */
    private void newMeasurementLayerFromTheDrawer(String name, int geometryType) throws Exception {
        newMeasurementLayerFromTheDrawer(name, geometryType, false);
    }

    private void newMeasurementLayerFromTheDrawer(String name, int geometryType, boolean photo) throws Exception {
        newMeasurementLayerFromTheDrawer(name, geometryType, photo, false);
    }

    /** One more attribute of the given type (its length, if any); required, if asked; with dictionary values, if given. */
    private void attribute(LayerEditorActivity editor, String name, LayerVectorAttributeType type, String length,
            boolean required, String... dictionary) {
        editor.findViewById(R.id.layer_attribute_add_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog attributeDialog = dialog(editor, "AttributeEditorDialog");
        ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_name)).setText(name);
        ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_alias)).setText(name.toLowerCase());
        AutoCompleteTextView types = attributeDialog.findViewById(R.id.layer_editor_attribute_type);
        int i = 0;
        while (!type.equals(((LayerVectorAttributeTypeData) types.getAdapter().getItem(i)).layerVectorAttributeType)) i++;
        pick(types, i);
        if (length != null) {
            ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_length)).setText(length);
        }
        if (required) {
            ((CompoundButton) attributeDialog.findViewById(R.id.required)).setChecked(true);
        }
        if (dictionary.length > 0) {
            attributeDialog.findViewById(R.id.layer_editor_attribute_values).performClick();
            ShadowLooper.idleMainLooper();
            Dialog values = dialog(editor, "AttributeDictionaryDialog");
            for (String value : dictionary) {
                ((EditText) values.findViewById(R.id.attribute_dict_entry_add_value)).setText(value);
                values.findViewById(R.id.attribute_dict_entry_add_button).performClick();
            }
            values.findViewById(R.id.save).performClick();
            ShadowLooper.idleMainLooper();
        }
        ((AlertDialog) attributeDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * As above; with a photo attribute "Zdjecie" too, if asked; with the form's attributes, if asked: a dictionary
     * "Rodzaj" (gruntowa, utwardzona), a date "Data" and a required integer "Numer".
     */
    private void newMeasurementLayerFromTheDrawer(String name, int geometryType, boolean photo, boolean form) throws Exception {
        main.findViewById(R.id.measuresAdd).performClick();
        Intent intent = nextStarted(LayerEditorActivity.class).intent;
        ActivityController<LayerEditorActivity> controller = Robolectric.buildActivity(LayerEditorActivity.class, intent).setup();
        LayerEditorActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText(name);
        pick(editor.findViewById(R.id.layer_editor_layer_type), geometryType);

        editor.findViewById(R.id.layer_attribute_add_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog attributeDialog = dialog(editor, "AttributeEditorDialog");
        ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_name)).setText("Gatunek");
        ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_alias)).setText("gatunek");
        pick(attributeDialog.findViewById(R.id.layer_editor_attribute_type), 0);
        ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_length)).setText("20");
        ((AlertDialog) attributeDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        if (photo) {
            editor.findViewById(R.id.layer_attribute_add_button).performClick();
            ShadowLooper.idleMainLooper();
            attributeDialog = dialog(editor, "AttributeEditorDialog");
            ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_name)).setText("Zdjecie");
            ((EditText) attributeDialog.findViewById(R.id.layer_editor_attribute_alias)).setText("zdjecie");
            AutoCompleteTextView types = attributeDialog.findViewById(R.id.layer_editor_attribute_type);
            int i = 0;
            while (!LayerVectorAttributeType.PHOTO.equals(((LayerVectorAttributeTypeData) types.getAdapter().getItem(i)).layerVectorAttributeType)) i++;
            pick(types, i);
            ((AlertDialog) attributeDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        if (form) {
            attribute(editor, "Rodzaj", LayerVectorAttributeType.DICTIONARY, "20", false, "gruntowa", "utwardzona");
            attribute(editor, "Data", LayerVectorAttributeType.DATE, null, false);
            attribute(editor, "Numer", LayerVectorAttributeType.INTEGER, null, true);
        }

        editor.findViewById(R.id.save).performClick();
        waitFor(() -> editor.isFinishing());
        assertTrue("the layer editor did not finish", editor.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void pick(View autoComplete, int position) {
        AutoCompleteTextView view = (AutoCompleteTextView) autoComplete;
        view.showDropDown();
        ShadowLooper.idleMainLooper();
        // a tap on the row of the drop-down list
        ((ListPopupWindow) ReflectionHelpers.getField(view, "mPopup")).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no " + tag, fragment);
        return ((DialogFragment) fragment).getDialog();
    }
}
