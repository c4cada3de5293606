package pl.com.norveno.android.libs.mlasextension.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.next;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import dorvoza.Database;
import dorvoza.RasterDatabase;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.PointShapefile;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectImporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlas.activities.VectorGroupImportProgressActivity;
import pl.com.norveno.android.libs.mlas.activities.WebgisConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SatmonitorSyncActivity;
import pl.com.norveno.android.libs.mlasextension.activities.WebgisSyncActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.SatmonitorSyncFilterFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.WebgisSyncFilterFragment;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.OfflineMapCreatorService;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.settings.WebgisPersister;
import stubs.servers.ProjectSyncServer;
import stubs.servers.SatmonitorServer;
import stubs.servers.TileServer;
import stubs.servers.WebgisServer;

/**
 * The sync and import jobs from the app's start: the app starts as in AppStartTest (the licence screen on top), and
 * each job goes on from the main screen's own buttons and menus to the stand-in servers, or, where the screen that
 * starts it is not in the app, by the intent that screen would send.
 */
@RunWith(RobolectricTestRunner.class)
// the app's start sets write-once singletons, so this class gets a sandbox of its own (see MainScreenMapToolsTest)
@Config(shadows = {MountedExternalStorage.class, DeviceDownloadService.class}, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.mlasextension.sync")
public class MainScreenSyncImportTest {

    private ProjectSyncServer projectServer;
    private WebgisServer webgisServer;
    private SatmonitorServer satmonitorServer;
    private TileServer tileServer;
    private ActivityController<MLasLiteMainActivity> controller;

    @After
    public void tearDown() {
        // the user leaves the main screen, which stops what it started (the GPS readers among them)
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (projectServer != null) {
            projectServer.stop();
        }
        if (webgisServer != null) {
            webgisServer.stop();
        }
        if (satmonitorServer != null) {
            satmonitorServer.stop();
        }
        if (tileServer != null) {
            tileServer.stop();
        }
    }

    /**
     * The app starts once in this sandbox (its start registers write-once singletons), so the jobs run one after
     * the other on the started app.
     */
    @Test
    public void syncAndImportJobsRunFromTheMainScreen() throws Exception {
        // the app runs in its default process, named as its package as the package manager names it (WorkManager
        // runs work only there)
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        controller = Robolectric.buildActivity(MLasLiteMainActivity.class).setup();
        projectSyncButtonDownloadsTheServersNewerProject(controller);
        projectShareUploadsTheExportedProject(controller.get());
        projectUpdateReplacesTheSharedCopy(controller.get());
        rasterImportAddsTheGeoTiffToTheMap(controller.get());
        offlineMapOfTheWmsLayerGoesIntoAGeoPackage(controller.get());
        vectorGroupImportMakesALayerOfEachShapefile(controller.get());
        monitoringDefinitionIsImportedExportedAndRemoved(controller.get());
        String guid = webgisSyncFromTheDrawerSendsTheLayerAndItsPhotos(controller.get());
        satmonitorSyncMakesTheLayerOnTheServerAndSendsItsPhotos(controller.get(), guid);
        satmonitorSyncDownloadsAPhotoAddedThere(controller.get(), guid);
        satmonitorSyncReportsALayerWithTwoMonitoringsAsNotMatching(controller.get());
        projectSyncMergesTheServersCopyAfterItsConflictList(controller, guid);
        measurementExportOfTheSyncedProjectGoesToTheServer(controller.get());
        monitoringDefinitionsAreDownloadedExtractedAndImported(controller.get());
        monitoringImportAgainExportsRemovesAndImportsTheDefinitions(controller.get());
        monitoringExportThenImportBringsTheSameRowsBack(controller.get());
    }

    /**
     * The open project is a copy synced from the server, which now holds a newer package: the map shows its
     * project-sync button, and the button downloads the package (after logging in) and makes a project of it.
     */
    private void projectSyncButtonDownloadsTheServersNewerProject(ActivityController<MLasLiteMainActivity> controller) throws Exception {
        MLasLiteMainActivity activity = controller.get();
        AppProperties.getInstance().setMeasurementServerLoginCredentials("forester");
        AppProperties.getInstance().setMeasurementServerPassCredentials("secret");
        String current = AppProperties.getInstance().getCurrentProjectName();
        MapProjectManager.setProjectSyncCopy(current, "/sync/project");
        Files.write(new File(new File(AppProperties.getInstance().getProjectsPath(), current), "timestamp").toPath(),
                String.valueOf(System.currentTimeMillis() / 1000 - 3600).getBytes());

        // the server's package: the app's own export of a project (with the media folder the project keeps photos in)
        new File(AppProperties.getInstance().getBaseFilePath(), "media").mkdirs();
        AtomicReference<File> exported = new AtomicReference<>();
        MapProjectExporter.export("project1", new MapProjectExporter.OnMapProjectExportedHandler() {
            @Override
            public void onMapProjectExported(String projectName, File archive) {
                exported.set(archive);
            }

            @Override
            public void onExportError() {
            }
        });
        waitFor(() -> exported.get() != null);
        projectServer = new ProjectSyncServer(ProjectSyncServer.DEFAULT_PORT).start();
        projectServer.users.put("forester", "secret");
        projectServer.projects.put("forester", Files.readAllBytes(exported.get().toPath()));
        projectServer.projectTimes.put("forester", System.currentTimeMillis() / 1000);

        controller.pause().resume();
        View syncButton = activity.findViewById(R.id.map_view_syncProjectButton);
        waitFor(() -> syncButton.getVisibility() == View.VISIBLE);
        syncButton.performClick();

        Intent syncIntent = next(activity, DatabaseSyncActivity.class);
        DatabaseSyncActivity syncActivity = Robolectric.buildActivity(DatabaseSyncActivity.class, syncIntent).setup().get();
        // while it downloads, the screen shows its progress and no buttons
        assertEquals(View.VISIBLE, syncActivity.findViewById(R.id.sync_progress).getVisibility());
        assertEquals(View.GONE, syncActivity.findViewById(R.id.ok).getVisibility());
        assertEquals(View.GONE, syncActivity.findViewById(R.id.cancel).getVisibility());
        // the download's completion starts the merge service
        AtomicReference<Intent> serviceIntent = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i = shadowOf(syncActivity).getNextStartedService(); i != null && serviceIntent.get() == null;
                 i = shadowOf(syncActivity).getNextStartedService()) {
                if (DatabaseSyncService.class.getName().equals(i.getComponent().getClassName())) {
                    serviceIntent.set(i);
                }
            }
            return serviceIntent.get() != null;
        });
        Robolectric.buildIntentService(DatabaseSyncService.class, serviceIntent.get()).create().handleIntent();
        ShadowLooper.idleMainLooper();

        TextView status = syncActivity.findViewById(R.id.sync_status_msg);
        assertEquals(syncActivity.getString(R.string.sync_succeeded), status.getText().toString());
        File project = new File(AppProperties.getInstance().getProjectsPath(), "project1");
        assertTrue(new File(project, "meta_db.sqlite").isFile());
        assertTrue(MapProjectManager.isProjectSyncCopy("project1"));
    }

    /**
     * Sharing the open project (the share service by its intent; the screen that starts it is not in the app): the
     * app exports the project and uploads the package to the share address, which answers the shared copy's address.
     */
    private void projectShareUploadsTheExportedProject(MLasLiteMainActivity activity) throws Exception {
        AtomicReference<String> shared = new AtomicReference<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shared.set(intent.getStringExtra(DatabaseShareService.PROJECT_URL_PARTIAL_PARAM));
            }
        }, new IntentFilter(DatabaseShareService.STATUS_SHARED));
        Robolectric.buildIntentService(DatabaseShareService.class, new Intent(activity, DatabaseShareService.class)
                .putExtra(DatabaseShareService.PROJECT_NAME_PARAM, AppProperties.getInstance().getCurrentProjectName()))
                .create().handleIntent();
        waitFor(() -> shared.get() != null);
        assertEquals("/shared/1", shared.get());
        assertEquals(1, projectServer.shares.size());
        boolean holdsMetaDb = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(projectServer.shares.get(0)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                holdsMetaDb |= entry.getName().endsWith("meta_db.sqlite");
            }
        }
        assertTrue(holdsMetaDb);
    }

    /**
     * Sharing the project again once it is marked shared (as the share screen marks it with the answered address):
     * the service uploads the new package to the update address of that copy, which the server replaces.
     */
    private void projectUpdateReplacesTheSharedCopy(MLasLiteMainActivity activity) throws Exception {
        MapProjectManager.setCurrentProjectShared("/shared/1");
        AtomicReference<String> updated = new AtomicReference<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.set(intent.getStringExtra(DatabaseShareService.PROJECT_URL_PARTIAL_PARAM));
            }
        }, new IntentFilter(DatabaseShareService.STATUS_SHARED));
        Robolectric.buildIntentService(DatabaseShareService.class, new Intent(activity, DatabaseShareService.class)
                .putExtra(DatabaseShareService.PROJECT_NAME_PARAM, AppProperties.getInstance().getCurrentProjectName()))
                .create().handleIntent();
        waitFor(() -> updated.get() != null);
        // the answer is the same copy's address, and no second copy was made
        assertEquals("/shared/1", updated.get());
        assertEquals(1, projectServer.shares.size());
    }

    /**
     * A GeoTIFF (with its world file) imported by the importer service as the raster screens start it: the raster
     * goes into the project's raster database and the current map gets a layer of it.
     */
    private void rasterImportAddsTheGeoTiffToTheMap(MLasLiteMainActivity activity) throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        File tif = new File(activity.getCacheDir(), "ortho.tif");
        ImageIO.write(image, "tiff", tif);
        Files.write(new File(activity.getCacheDir(), "ortho.tfw").toPath(),
                Arrays.asList("2.0", "0.0", "0.0", "-2.0", "500001", "300199"));
        AtomicReference<Boolean> finished = new AtomicReference<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.set(intent.getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
            }
        }, new IntentFilter(VectorAndRasterImporterService.IMPORT_FINISHED));

        Intent intent = new Intent(activity, VectorAndRasterImporterService.class)
                .putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_RASTER)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, tif.getAbsolutePath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, "ortho")
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, "Ortho 2026")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180);
        Robolectric.buildIntentService(VectorAndRasterImporterService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertEquals(Boolean.TRUE, finished.get());
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            List<MapLayer> layers = helper.getDaoFor(MapLayer.class).queryForEq("name", "Ortho 2026");
            assertEquals(1, layers.size());
            assertEquals(QueryHelper.getCurrentMap(helper).getId(), layers.get(0).getMap().getId());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        RasterDatabase rasters = new RasterDatabase();
        rasters.open(AppProperties.getInstance().getRasterDbPath(0), 1);
        try {
            assertEquals(500400, rasters.getRasterExtent("ortho").getMaxX(), 1e-6);
        } finally {
            rasters.close();
        }
    }

    /**
     * WebGIS sync from the main screen: the user logs in on the WebGIS settings screen, makes a point layer
     * with a photo attribute in the layer editor and measures a point with a photo; the sync dialog lists the layer
     * to sync, the sync screen sends its surveys and merges the server's copy back, and the multimedia worker that it
     * then enqueues uploads the photo and downloads the one added to the survey in WebGIS.
     */
    private String webgisSyncFromTheDrawerSendsTheLayerAndItsPhotos(MLasLiteMainActivity activity) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        webgisServer = new WebgisServer(WebgisServer.DEFAULT_PORT).start();
        webgisServer.users.put("anna", "sekret");

        WebgisConfigActivity config = Robolectric.buildActivity(WebgisConfigActivity.class).setup().get();
        ((TextView) config.findViewById(R.id.webgis_url)).setText("http://127.0.0.1:" + WebgisServer.DEFAULT_PORT);
        ((TextView) config.findViewById(R.id.webgis_username)).setText("anna");
        ((TextView) config.findViewById(R.id.webgis_password)).setText("sekret");
        config.findViewById(R.id.webgis_login).performClick();
        waitFor(() -> WebgisPersister.isUserLoggedIn(activity));

        // the drawer's add button opens the layer editor
        activity.findViewById(R.id.measuresAdd).performClick();
        LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class,
                next(activity, LayerEditorActivity.class)).setup().get();
        ((TextView) editor.findViewById(R.id.layer_editor_layer_name)).setText("Zdjecia");
        // the layer type picked from its drop-down list: the list puts the item's text in the field and tells the editor
        AutoCompleteTextView type = editor.findViewById(R.id.layer_editor_layer_type);
        type.setText(type.getAdapter().getItem(0).toString(), false);
        editor.onItemClick(new ListView(editor), null, 0, 0);
        editor.onAttributeChange(new AttributeEditorDialog.AttributeData("Zdjecie", "zdjecie",
                new AttributeEditorDialog.LayerVectorAttributeTypeData(LayerVectorAttributeType.PHOTO, "photo"), 0, null, false),
                null, false);
        editor.findViewById(R.id.save).performClick();
        waitFor(editor::isFinishing);

        // a measured point (as the survey's save stores it) with a photo in the multimedia storage
        String guid = UUID.randomUUID().toString();
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500100, 300100));
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("zdjecia", guid, new ArrayList<>(), point, false));
        File photoDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey("zdjecia", "zdjecie", guid);
        photoDir.mkdirs();
        byte[] photo = "a photo of the stand".getBytes("UTF-8");
        Files.write(new File(photoDir, "IMG_1.jpg").toPath(), photo);

        // a WebGIS user has added a photo to the same survey
        byte[] serverPhoto = "a photo taken in WebGIS".getBytes("UTF-8");
        webgisServer.addAttachment("zdjecia", "zdjecie", guid, "IMG_2.jpg", serverPhoto);

        // the WebGIS row of the drawer's sync menu opens the layer list on the main screen (this edition's features,
        // with monitoring surveys on, give the drawer the monitoring sync menu instead, which has no WebGIS row)
        new WebgisSyncFilterFragment().show(activity.getSupportFragmentManager(), WebgisSyncFilterFragment.TAG);
        ShadowLooper.idleMainLooper();
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(WebgisSyncFilterFragment.TAG);
        RecyclerView toSync = filter.getDialog().findViewById(R.id.layers_to_sync);
        waitFor(() -> toSync.getAdapter() != null && toSync.getAdapter().getItemCount() == 1);
        // the list's confirm button, labelled for what it does
        Button confirm = ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sync", confirm.getText().toString());
        confirm.performClick();
        ShadowLooper.idleMainLooper();

        WebgisSyncActivity sync = Robolectric.buildActivity(WebgisSyncActivity.class,
                next(activity, WebgisSyncActivity.class)).setup().get();
        waitFor(() -> webgisServer.layers.containsKey("zdjecia") && !webgisServer.layers.get("zdjecia").files.isEmpty());
        // the server's copy of the layer comes back and is merged; the screen closes with the sync's result
        waitFor(sync::isFinishing);
        assertEquals("SUCCESS", shadowOf(sync).getResultIntent().getStringExtra("sync_result"));

        // after the sync the screen enqueues the multimedia worker, which runs on WorkManager's own threads
        File downloaded = new File(photoDir, "IMG_2.jpg");
        waitFor(() -> webgisServer.attachments.size() == 2 && downloaded.isFile());
        assertArrayEquals(serverPhoto, Files.readAllBytes(downloaded.toPath()));
        WebgisServer.Attachment sent = webgisServer.attachments.get(1);
        assertEquals("zdjecia", sent.tableName);
        assertEquals(guid, sent.objectId);
        assertArrayEquals(photo, sent.data);
        return guid;
    }

    /**
     * Sat-monitoring sync of the same layer (the user's sat-monitoring login stored as its login screen, which the
     * app does not hold, stores it): the layer list offers the layer to be made on the server, the user ticks it,
     * and the sync screen sends its surveys and then has its multimedia worker upload the survey's photos.
     */
    private void satmonitorSyncMakesTheLayerOnTheServerAndSendsItsPhotos(MLasLiteMainActivity activity, String guid) throws Exception {
        satmonitorServer = new SatmonitorServer(SatmonitorServer.DEFAULT_PORT).start();
        satmonitorServer.users.put("anna", "sekret");
        SatMonitorPersister.setUsernameAndPassword(activity, "anna", "sekret");

        // the sat-monitoring row of the drawer's sync menu (see the WebGIS job)
        new SatmonitorSyncFilterFragment().show(activity.getSupportFragmentManager(), SatmonitorSyncFilterFragment.TAG);
        ShadowLooper.idleMainLooper();
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SatmonitorSyncFilterFragment.TAG);
        RecyclerView toCreate = filter.getDialog().findViewById(R.id.layers_to_create_in_satmonitor);
        waitFor(() -> toCreate.getAdapter() != null && toCreate.getAdapter().getItemCount() == 1);
        toCreate.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        toCreate.layout(0, 0, 800, 800);
        toCreate.getChildAt(0).findViewById(R.id.layer_name).performClick();
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(SatmonitorSyncActivity.class, next(activity, SatmonitorSyncActivity.class)).setup();
        waitFor(() -> satmonitorServer.layers.containsKey("zdjecia") && !satmonitorServer.layers.get("zdjecia").files.isEmpty());
        // both photos of the survey (the one taken here and the one from WebGIS)
        waitFor(() -> satmonitorServer.attachments.size() == 2);
        for (WebgisServer.Attachment sent : satmonitorServer.attachments) {
            assertEquals(guid, sent.objectId);
            assertEquals(sent.filename.equals("IMG_1.jpg") ? "a photo of the stand" : "a photo taken in WebGIS",
                    new String(sent.data, "UTF-8"));
        }
    }

    /**
     * The next sat-monitoring sync, once a photo was added to the survey there and a point measured here: the layer
     * list offers the layer to sync, and the sync screen's multimedia worker downloads the photo into the survey's
     * folder. Of the layer's monitoring (stored as the layer's structure import stores it) only the observations made
     * since the last sync are sent.
     */
    private void satmonitorSyncDownloadsAPhotoAddedThere(MLasLiteMainActivity activity, String guid) throws Exception {
        byte[] photo = "a photo taken in sat-monitoring".getBytes("UTF-8");
        satmonitorServer.addAttachment("zdjecia", "zdjecie", guid, "IMG_4.jpg", photo);
        // a point measured here since (the layer list counts what changed after the second of the last sync)
        Thread.sleep(1100);
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500400, 300400));
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("zdjecia", UUID.randomUUID().toString(), new ArrayList<>(), point, false));
        // the layer's monitoring: an observation of the survey made before the last sync, and one made since
        AMLDatabase.getInstance().exec("CREATE TABLE zdjecia_obs (guid TEXT, parent_guid TEXT, add_date TEXT, mod_date TEXT)", null);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        AMLDatabase.getInstance().exec("INSERT INTO zdjecia_obs VALUES ('old', %Q, '2020-01-01 10:00:00.000', NULL),"
                + " ('new', %Q, %Q, NULL)", null, new String[]{guid, guid, now});
        addMonitoringToTheLayer(activity, "Obserwacje", "zdjecia_obs");
        syncTheLayerFromTheSatmonitorLayerList(activity);
        File downloaded = new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey("zdjecia", "zdjecie", guid), "IMG_4.jpg");
        waitFor(() -> downloaded.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(downloaded.toPath()));
        // only the observation made since the last sync was sent
        String observations = new String(satmonitorServer.layers.get("zdjecia").files.get("zdjecia_monit.json"), "UTF-8");
        assertTrue(observations, observations.contains("\"new\"") && !observations.contains("\"old\""));
    }

    /**
     * The next sat-monitoring sync once the layer has a second monitoring: its downloaded definition (with both
     * monitorings) and data file are reported as not matching the project, and the sync still finishes.
     */
    private void satmonitorSyncReportsALayerWithTwoMonitoringsAsNotMatching(MLasLiteMainActivity activity) throws Exception {
        Thread.sleep(1100);
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500500, 300500));
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("zdjecia", UUID.randomUUID().toString(), new ArrayList<>(), point, false));
        AMLDatabase.getInstance().exec("CREATE TABLE zdjecia_obs2 (guid TEXT, parent_guid TEXT, add_date TEXT, mod_date TEXT)", null);
        LayerVectorMonit monitoring = addMonitoringToTheLayer(activity, "Pomiary", "zdjecia_obs2");
        SatmonitorSyncActivity sync = syncTheLayerFromTheSatmonitorLayerList(activity);
        waitFor(sync::isFinishing);
        assertEquals("SUCCESS", shadowOf(sync).getResultIntent().getStringExtra("sync_result"));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("SatmonitorSynchronizator").stream().anyMatch(
                log -> log.msg.equals("IMPORT_TASK : false : The structure of the layer zdjecia does not match the project")));
        MetaDatabaseHelper meta = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            meta.getDaoFor(LayerVectorMonit.class).delete(monitoring);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A monitoring of the survey layer, stored as the layer's structure import stores it.
     */
    private static LayerVectorMonit addMonitoringToTheLayer(MLasLiteMainActivity activity, String name, String table) throws Exception {
        MetaDatabaseHelper meta = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        LayerVectorMonit monitoring = new LayerVectorMonit();
        try {
            monitoring.setLayerVector(meta.getDaoFor(LayerVector.class).queryForEq("data_table_name", "zdjecia").get(0));
            monitoring.setName(name);
            monitoring.setMonitTableName(table);
            monitoring.setLocalColumn("guid");
            monitoring.setReferenceId("parent_guid");
            monitoring.setCharacterEncoding("UTF-8");
            monitoring.setDataFormat("JSON");
            meta.getDaoFor(LayerVectorMonit.class).create(monitoring);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return monitoring;
    }

    /**
     * The sat-monitoring layer list offers the survey layer to sync; its confirm button starts the sync screen.
     */
    private SatmonitorSyncActivity syncTheLayerFromTheSatmonitorLayerList(MLasLiteMainActivity activity) throws Exception {
        new SatmonitorSyncFilterFragment().show(activity.getSupportFragmentManager(), SatmonitorSyncFilterFragment.TAG);
        ShadowLooper.idleMainLooper();
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SatmonitorSyncFilterFragment.TAG);
        RecyclerView toSync = filter.getDialog().findViewById(R.id.layers_to_sync);
        waitFor(() -> toSync.getAdapter() != null && toSync.getAdapter().getItemCount() == 1);
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(SatmonitorSyncActivity.class, next(activity, SatmonitorSyncActivity.class)).setup().get();
    }

    /**
     * The offline map service as the offline map screen starts it (that screen's host, the layer list, is not in the
     * app): the map's WMS layer (stored as the WMS screen stores it) is downloaded for a square at the map's scale
     * into a GeoPackage, which becomes a layer of the map.
     */
    private void offlineMapOfTheWmsLayerGoesIntoAGeoPackage(MLasLiteMainActivity activity) throws Exception {
        tileServer = new TileServer(0).start();
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            WmsServer server = new WmsServer();
            server.setName("Tiles");
            server.setUrl("http://127.0.0.1:" + tileServer.getPort() + "/wms");
            server.setVersion("1.3.0");
            server.setCrsToQuery("CRS");
            server.setImageFormat("image/png");
            server.setOnlineResource("http://127.0.0.1:" + tileServer.getPort() + "/wms");
            helper.getDaoFor(WmsServer.class).create(server);
            LayerWms wms = new LayerWms();
            wms.setWmsServer(server);
            wms.setLayerList("forest");
            wms.setCrs(2180);
            helper.getDaoFor(LayerWms.class).create(wms);
            MapLayer mapLayer = new MapLayer();
            mapLayer.setMap(QueryHelper.getCurrentMap(helper));
            mapLayer.setLayer(wms.createCorespondingLayer(helper, "Forest WMS"));
            mapLayer.setName("Forest WMS");
            mapLayer.setVisible(true);
            mapLayer.setOrderKey(1);
            helper.getDaoFor(MapLayer.class).create(mapLayer);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        int scale = MapComponent.getInstance().getMapViewSettings().getScaleIndex();
        Intent intent = new Intent(activity, OfflineMapCreatorService.class)
                .setAction(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION)
                .putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, scale)
                .putExtra("mapExtent", new MapExtent(500000, 300000, 500500, 300500))
                .putExtra(OfflineMapCreatorService.END_SCALE_PARAM, scale)
                .putExtra(OfflineMapCreatorService.GEOMETRY_PARAM,
                        "POLYGON ((500000 300000, 500500 300000, 500500 300500, 500000 300500, 500000 300000))")
                .putExtra(OfflineMapCreatorService.GEOMETRY_EPSG_PARAM, 2180)
                .putExtra(OfflineMapCreatorService.GEOPACKAGE_PARAM, true);
        Robolectric.buildIntentService(OfflineMapCreatorService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertTrue(tileServer.requests.get("GetMap").get() > 0);
        helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            List<LayerRasterGeoPackage> layers = helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll();
            assertEquals(1, layers.size());
            helper.getDaoFor(GeoPackage.class).refresh(layers.get(0).getDb());
            File gpkg = new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()),
                    layers.get(0).getDb().getDbName());
            assertTrue(gpkg.isFile());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A group of shapefiles imported by the group import screen (by its own intent; the layer list that opens it is
     * not in the app): its service imports each file as a layer of the map in one transaction.
     */
    private void vectorGroupImportMakesALayerOfEachShapefile(MLasLiteMainActivity activity) throws Exception {
        File dir = new File(activity.getCacheDir(), "group");
        dir.mkdirs();
        PointShapefile.write(dir, "studnie", "NAZWA", new double[][]{{500010, 300010}, {500020, 300020}}, new String[]{"a", "b"});
        PointShapefile.write(dir, "ambony", "NAZWA", new double[][]{{500030, 300030}}, new String[]{"c"});
        Intent intent = new Intent(activity, VectorGroupImportProgressActivity.class)
                .putExtra("fileAndNamePairs", new VectorFileAndNamePair[]{
                        new VectorFileAndNamePair(new File(dir, "studnie.shp").getAbsolutePath(), "Studnie"),
                        new VectorFileAndNamePair(new File(dir, "ambony.shp").getAbsolutePath(), "Ambony")})
                .putExtra("epsg", 2180)
                .putExtra("encoding", "UTF-8")
                .putExtra("ignoreXmlDefinition", true);
        VectorGroupImportProgressActivity screen = Robolectric.buildActivity(VectorGroupImportProgressActivity.class, intent).setup().get();
        Intent serviceIntent = null;
        for (Intent i = shadowOf(screen).getNextStartedService(); i != null && serviceIntent == null; i = shadowOf(screen).getNextStartedService()) {
            if (VectorGroupImporterService.class.getName().equals(i.getComponent().getClassName())) {
                serviceIntent = i;
            }
        }
        Robolectric.buildIntentService(VectorGroupImporterService.class, serviceIntent).create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.tcloud_import_successful),
                ((TextView) screen.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(2, AMLDatabase.getInstance().getNumberOfGeometries(VectorDatabase.getNormalizedTableName("Studnie")));
        assertEquals(1, AMLDatabase.getInstance().getNumberOfGeometries(VectorDatabase.getNormalizedTableName("Ambony")));
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            assertEquals(1, helper.getDaoFor(LayerVector.class).queryForEq("data_table_name",
                    VectorDatabase.getNormalizedTableName("Ambony")).size());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A monitoring definition imported by the import screen's task makes its layer; the export screen uploads the
     * layer's measurements; removal, as the import screen starts it before a new import, drops each layer that measures.def (beside the vector database) names, with
     * its meta rows, and the file.
     */
    private void monitoringDefinitionIsImportedExportedAndRemoved(MLasLiteMainActivity activity) throws Exception {
        File def = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParentFile(), "measures.def");
        java.nio.file.Files.write(def.toPath(), ("<layers><layer file=\"kontrole.shp\" group=\"g\" name=\"kontrole\" type=\"POINT\""
                + " visible_name=\"Kontrole\"><attributes><attribute name=\"nazwa\" type=\"STRING\" length=\"50\""
                + " visible_name=\"Nazwa\" /></attributes></layer></layers>").getBytes("UTF-8"));
        java.util.List<pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefLayer> layers =
                new pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefParser().parseFile(def);
        pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity screen =
                Robolectric.buildActivity(pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity.class).create().get();
        android.os.AsyncTask<?, ?, ?> task = new pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportTask(screen)
                .execute(layers.get(0));
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(AMLDatabase.getInstance().table_exists("kontrole"));

        // the drawer's monitoring export: the screen packs the changed layer and uploads it to the monitoring server
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500200, 300200));
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("kontrole", UUID.randomUUID().toString(), new ArrayList<>(), point, false));
        pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister.setServerAddressString(activity, "http://127.0.0.1");
        pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister.setServerPort(activity, ProjectSyncServer.DEFAULT_PORT);
        pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister.setServerLoginString(activity, "forester");
        pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister.setServerPassString(activity, "secret");
        android.app.Activity export = Robolectric.buildActivity(pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class,
                new Intent(activity, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class)).setup().get();
        waitFor(() -> projectServer.measureLayers.containsKey("kontrole"));
        waitFor(() -> shadowOf(export).peekNextStartedService() != null);
        assertEquals(pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService.class.getName(),
                shadowOf(export).getNextStartedService().getComponent().getClassName());

        Intent intent = new Intent(activity, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService.class)
                .putExtra("removeServiceMonitoringOnlyKey", false);
        Robolectric.buildIntentService(pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService.class, intent)
                .create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertFalse(AMLDatabase.getInstance().table_exists("kontrole"));
        assertFalse(def.exists());
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            assertEquals(0, helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", "kontrole").size());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * The map's project-sync button again, now that the project it downloads exists here: first with a wrong
     * password (the sync screen says the login was refused), then with the right one. The server's copy of the open
     * project (the app's export, changed there) has the survey's row changed later than here, and lacks a layer made
     * here since: the sync screen lists that layer as the conflict (it will go), and on the user's OK the service
     * merges the copy into the open project (the newer row wins, a row measured here stays, the layer is gone, the
     * imported layers are replaced by the server's).
     */
    private void projectSyncMergesTheServersCopyAfterItsConflictList(ActivityController<MLasLiteMainActivity> controller,
                                                                     String guid) throws Exception {
        MLasLiteMainActivity activity = controller.get();
        AtomicReference<File> exported = new AtomicReference<>();
        MapProjectExporter.export("server", new MapProjectExporter.OnMapProjectExportedHandler() {
            @Override
            public void onMapProjectExported(String projectName, File archive) {
                exported.set(archive);
            }

            @Override
            public void onExportError() {
            }
        });
        waitFor(() -> exported.get() != null);
        File copy = new File(activity.getCacheDir(), "server-copy");
        MapProjectImporter.extract(exported.get(), "server", copy);
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3600_000));
        execute(new File(copy, "vectors.sqlite"), "UPDATE zdjecia SET zdjecie = ?, mod_date = ? WHERE guid = ?", "IMG_3.jpg", later, guid);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (File file : Files.walk(copy.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                zip.putNextEntry(new ZipEntry(copy.toPath().relativize(file.toPath()).toString()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        projectServer.projects.put("forester", bytes.toByteArray());
        projectServer.projectTimes.put("forester", System.currentTimeMillis() / 1000 + 60);
        // a survey measured here after the server's copy was made, and a layer made here since
        makeLayerInTheEditor(activity, "Pomiary");
        String measuredHere = UUID.randomUUID().toString();
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500300, 300300));
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("zdjecia", measuredHere, new ArrayList<>(), point, false));

        AppProperties.getInstance().setMeasurementServerPassCredentials("wrong");
        DatabaseSyncActivity refused = pressProjectSyncButton(controller);
        TextView refusedStatus = refused.findViewById(R.id.sync_status_msg);
        waitFor(() -> refused.getString(R.string.invalid_credentials).equals(refusedStatus.getText().toString()));

        AppProperties.getInstance().setMeasurementServerPassCredentials("secret");
        DatabaseSyncActivity sync = pressProjectSyncButton(controller);
        Robolectric.buildIntentService(DatabaseSyncService.class, startedSyncService(sync)).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("pomiary", ((TextView) sync.findViewById(R.id.conflicting_layers)).getText().toString());
        // the list has its heading, and the user answers with the OK or Cancel button
        TextView head = sync.findViewById(R.id.conflicting_layers_head);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals("Syncing replaces these layers and the data measured in them on this device:", head.getText().toString());
        assertEquals(sync.getString(R.string.ok), ((TextView) sync.findViewById(R.id.ok)).getText().toString());
        assertEquals(sync.getString(R.string.cancel), ((TextView) sync.findViewById(R.id.cancel)).getText().toString());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.cancel).getVisibility());
        sync.findViewById(R.id.ok).performClick();
        Robolectric.buildIntentService(DatabaseSyncService.class, startedSyncService(sync)).create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertEquals(sync.getString(R.string.sync_succeeded), ((TextView) sync.findViewById(R.id.sync_status_msg)).getText().toString());
        Database vectors = new Database();
        vectors.open(AppProperties.getInstance().getVectorDbPath(), 1);
        try {
            Stmt row = vectors.prepare("SELECT zdjecie FROM zdjecia WHERE guid = ?");
            row.bind(1, guid);
            assertTrue(row.step());
            assertEquals("IMG_3.jpg", row.column_string(0));
            row.close();
            Stmt count = vectors.prepare("SELECT count(*) FROM zdjecia WHERE guid = ?");
            count.bind(1, measuredHere);
            assertTrue(count.step());
            assertEquals(1, count.column_int(0));
            count.close();
        } finally {
            vectors.close();
        }
        assertFalse(AMLDatabase.getInstance().table_exists("pomiary"));
        assertEquals(2, AMLDatabase.getInstance().getNumberOfGeometries(VectorDatabase.getNormalizedTableName("Studnie")));
    }

    /** The drawer's add button opens the layer editor, which makes a point layer of the given name. */
    private static void makeLayerInTheEditor(MLasLiteMainActivity activity, String name) throws Exception {
        activity.findViewById(R.id.measuresAdd).performClick();
        LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class,
                next(activity, LayerEditorActivity.class)).setup().get();
        ((TextView) editor.findViewById(R.id.layer_editor_layer_name)).setText(name);
        AutoCompleteTextView type = editor.findViewById(R.id.layer_editor_layer_type);
        type.setText(type.getAdapter().getItem(0).toString(), false);
        editor.onItemClick(new ListView(editor), null, 0, 0);
        editor.findViewById(R.id.save).performClick();
        waitFor(editor::isFinishing);
    }

    /**
     * The drawer's measurement export in the synced project: the layer picked in the export dialog is zipped and the
     * export screen uploads the zip to the measurement server (logging in first), then closes.
     */
    private void measurementExportOfTheSyncedProjectGoesToTheServer(MLasLiteMainActivity activity) throws Exception {
        activity.findViewById(R.id.measuresSync).performClick();
        ShadowLooper.idleMainLooper();
        // this edition's menu (monitoring surveys on): export, then "save on the device"
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog export = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog.TAG)).getDialog();
        ListView layers = export.findViewById(R.id.measurement_export_dialog_layersList);
        waitFor(() -> layers.getAdapter() != null && layers.getAdapter().getCount() > 0);
        for (int i = 0; i < layers.getAdapter().getCount(); i++) {
            android.widget.CheckBox layer = layers.getAdapter().getView(i, null, layers).findViewById(R.id.measurement_export_row_layer_name);
            if ("Zdjecia".contentEquals(layer.getText()) != layer.isChecked()) {
                layer.performClick();
            }
        }
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && started.get() == null; i = shadowOf(activity).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith(".ExportMeasurementActivity")) {
                    started.set(i);
                }
            }
            return started.get() != null;
        });
        android.app.Activity screen = Robolectric.buildActivity(
                pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity.class, started.get()).setup().get();
        Intent upload = shadowOf(screen).getNextStartedService();
        Robolectric.buildIntentService(pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementService.class, upload)
                .create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.server_synchronization_sync_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(projectServer.uploads.get("forester").get(0)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("zdjecia.shp", "zdjecia.dbf")));
        assertFalse(entries.toString(), entries.contains("studnie.shp"));
    }

    /**
     * The drawer's monitoring import (the monitoring login stored before): the import screen logs in, downloads the
     * definitions and the zipped shapefile of their layer, extracts it, imports the shapefile as the layer and builds
     * the layer from its definition (the survey's id and date columns of the server's format become the layer's).
     */
    private void monitoringDefinitionsAreDownloadedExtractedAndImported(MLasLiteMainActivity activity) throws Exception {
        projectServer.measureDefinitions = "<layers><layer file=\"obserwacje.shp\" group=\"g\" name=\"obserwacje\" type=\"POINT\""
                + " visible_name=\"Obserwacje\"><attributes><attribute name=\"nazwa\" type=\"STRING\" length=\"50\""
                + " visible_name=\"Nazwa\" /><attribute name=\"guid_\" type=\"STRING\" length=\"40\""
                + " visible_name=\"Id\" /><attribute name=\"datobs\" type=\"STRING\" length=\"20\" visible_name=\"Data\" /></attributes></layer></layers>";
        // the server's shapefile of the layer: its surveys with their ids and observation dates
        File dir = new File(activity.getCacheDir(), "monitoring");
        dir.mkdirs();
        PointShapefile.write(dir, "obserwacje", "nazwa", new double[][]{{500050, 300050}, {500060, 300060}, {500070, 300070}},
                new String[]{"a", "b", "c"});
        String[][] rows = new String[3][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[]{"abc".substring(i, i + 1), UUID.randomUUID().toString(), "2026-06-0" + (i + 1) + " 10:00:00"};
        }
        Files.write(new File(dir, "obserwacje.dbf").toPath(), dbf(new String[]{"nazwa", "guid_", "datobs"}, 40, rows));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        projectServer.measureLayers.put("obserwacje", bytes.toByteArray());

        activity.findViewById(R.id.measuresSync).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        android.app.Activity screen = Robolectric.buildActivity(
                pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity.class,
                next(activity, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity.class)).setup().get();
        runStartedService(screen, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportService.class);
        runStartedService(screen, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefExtractService.class);
        runStartedService(screen, VectorAndRasterImporterService.class);
        waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.measure_def_import_succeed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(3, AMLDatabase.getInstance().getNumberOfGeometries("obserwacje"));
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            assertEquals(1, helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", "obserwacje").size());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        Database vectors = new Database();
        vectors.open(AppProperties.getInstance().getVectorDbPath(), 1);
        try {
            Stmt survey = vectors.prepare("SELECT add_date FROM obserwacje WHERE guid = ?");
            survey.bind(1, rows[1][1]);
            assertTrue(survey.step());
            assertEquals(rows[1][2], survey.column_string(0));
            survey.close();
        } finally {
            vectors.close();
        }
        assertTrue(new File(new File(AppProperties.getInstance().getVectorDbPath()).getParentFile(), "measures.def").isFile());
    }

    /**
     * The drawer's monitoring import again, now that definitions are imported: the import screen has the export
     * screen send the layer's changes first (there are none), removes the imported definitions with their layer, and
     * imports them anew from the server.
     */
    private void monitoringImportAgainExportsRemovesAndImportsTheDefinitions(MLasLiteMainActivity activity) throws Exception {
        byte[] served = projectServer.measureLayers.get("obserwacje");
        monitoringImportFromTheDrawer(activity);
        assertEquals(3, AMLDatabase.getInstance().getNumberOfGeometries("obserwacje"));
        // nothing was measured on the layer, so the export sent nothing
        assertArrayEquals(served, projectServer.measureLayers.get("obserwacje"));
    }

    /**
     * A survey measured here on the monitoring layer, then the drawer's monitoring export: the export screen uploads
     * the layer's shapefile (its own columns, the survey's id and date under the server's names) and removes the
     * monitoring data. The drawer's import then brings the same rows back from the server.
     */
    private void monitoringExportThenImportBringsTheSameRowsBack(MLasLiteMainActivity activity) throws Exception {
        pauseFinishedScreens();
        Point point = new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500080, 300080));
        String guid = UUID.randomUUID().toString();
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("obserwacje", guid, new ArrayList<>(), point, false));
        Stmt name = AMLDatabase.getInstance().prepare("UPDATE obserwacje SET nazwa = 'd' WHERE guid = ?");
        name.bind(1, guid);
        name.step();
        name.close();
        List<String> surveys = surveys("obserwacje");
        assertEquals(4, surveys.size());

        activity.findViewById(R.id.measuresSync).performClick();
        ShadowLooper.idleMainLooper();
        // the menu's export, then "send to the server"
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        android.app.Activity export = Robolectric.buildActivity(
                pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class,
                next(activity, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class)).setup().get();
        runStartedService(export, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService.class);
        waitFor(export::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(export).getResultCode());

        monitoringImportFromTheDrawer(activity);
        assertEquals(surveys, surveys("obserwacje"));
    }

    /** The layer's rows: id, date, name and point, in the order of their ids. */
    private static List<String> surveys(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        Database vectors = new Database();
        vectors.open(AppProperties.getInstance().getVectorDbPath(), 1);
        try {
            Stmt stmt = vectors.prepare("SELECT guid, add_date, nazwa, AsText(Geometry) FROM " + table + " ORDER BY guid");
            while (stmt.step()) {
                rows.add(stmt.column_string(0) + " " + stmt.column_string(1) + " " + stmt.column_string(2) + " " + stmt.column_string(3));
            }
            stmt.close();
        } finally {
            vectors.close();
        }
        return rows;
    }

    /**
     * The drawer's monitoring import: the import screen has the export screen send the layers' changes first, removes
     * the imported definitions with their layers, and imports them anew from the server.
     */
    private void monitoringImportFromTheDrawer(MLasLiteMainActivity activity) throws Exception {
        pauseFinishedScreens();
        activity.findViewById(R.id.measuresSync).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        android.app.Activity screen = Robolectric.buildActivity(
                pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity.class,
                next(activity, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity.class)).setup().get();
        Intent exportIntent = next(screen, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class);
        android.app.Activity export = Robolectric.buildActivity(
                pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity.class, exportIntent).setup().get();
        waitFor(export::isFinishing);
        shadowOf(screen).receiveResult(exportIntent, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
        runStartedService(screen, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService.class);
        runStartedService(screen, pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefExtractService.class);
        runStartedService(screen, VectorAndRasterImporterService.class);
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.measure_def_import_succeed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A dBASE table of character fields, each of the given width. */
    private static byte[] dbf(String[] fields, int width, String[][] rows) {
        java.nio.ByteBuffer dbf = java.nio.ByteBuffer.allocate(32 + 32 * fields.length + 1 + rows.length * (1 + width * fields.length) + 1)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).put((byte) 126).put((byte) 1).put((byte) 1).putInt(rows.length)
                .putShort((short) (32 + 32 * fields.length + 1)).putShort((short) (1 + width * fields.length)).put(new byte[20]);
        for (String field : fields) {
            dbf.put(Arrays.copyOf(field.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 11)).put((byte) 'C').put(new byte[4])
                    .put((byte) width).put((byte) 0).put(new byte[14]);
        }
        dbf.put((byte) 0x0D);
        for (String[] row : rows) {
            dbf.put((byte) ' ');
            for (String value : row) {
                dbf.put(String.format("%-" + width + "s", value).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
        }
        return dbf.put((byte) 0x1A).array();
    }

    /** The system pauses, stops and destroys the screens that have finished (their broadcast receivers go with them). */
    private static void pauseFinishedScreens() {
        for (android.app.Activity screen : new ArrayList<>(androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED))) {
            if (screen.isFinishing()) {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
    }

    /** Runs the next service of the given class that the screen starts, as the system would. */
    private static void runStartedService(android.app.Activity activity, Class<? extends android.app.IntentService> type) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i = shadowOf(activity).getNextStartedService(); i != null && started.get() == null; i = shadowOf(activity).getNextStartedService()) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    started.set(i);
                }
            }
            return started.get() != null;
        });
        Robolectric.buildIntentService(type, started.get()).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /** The map's project-sync button, shown again on the main screen's resume, opens the sync screen. */
    private static DatabaseSyncActivity pressProjectSyncButton(ActivityController<MLasLiteMainActivity> controller) throws Exception {
        controller.pause().resume();
        View syncButton = controller.get().findViewById(R.id.map_view_syncProjectButton);
        waitFor(() -> syncButton.getVisibility() == View.VISIBLE);
        syncButton.performClick();
        return Robolectric.buildActivity(DatabaseSyncActivity.class, next(controller.get(), DatabaseSyncActivity.class)).setup().get();
    }

    private static Intent startedSyncService(DatabaseSyncActivity activity) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            Intent intent = shadowOf(activity).getNextStartedService();
            if (intent != null && DatabaseSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        return started.get();
    }

    /** One statement with its values on an SQLite file (the server's side of a project copy). */
    private static void execute(File file, String sql, String... values) throws Exception {
        Database db = new Database();
        db.open(file.getAbsolutePath(), 2);
        try {
            Stmt stmt = db.prepare(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.bind(i + 1, values[i]);
            }
            stmt.step();
            stmt.close();
        } finally {
            db.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
