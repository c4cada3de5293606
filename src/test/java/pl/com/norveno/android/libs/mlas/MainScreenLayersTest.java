package pl.com.norveno.android.libs.mlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.addVectorZip;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.installDocumentsApp;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.settingsItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.tap;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import stubs.servers.ForestrySoapServer;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapDownloadActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.services.OfflineMapCreatorService;
import pl.com.norveno.android.libs.mlas.activities.SavedAttributesFilterManager;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDialog;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.geopackage.AddGpkgActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerDetailsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeMapLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.WMSServerSettingActivity;
import pl.com.norveno.android.amldata.dataimport.PointShapefile;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldSerializer;
import pl.com.norveno.android.sld.Stroke;
import stubs.servers.TileServer;

/**
 * The layer screens from the main screen: the app starts as in AppStartTest and shows the changes of its version; the
 * options menu's map layers item opens the layer configuration, whose online tab adds a WMS server (its settings
 * screen) and one of the layers that the server's capabilities list (the tile server stand-in); the layer shows in the
 * online list, its options open the style screen, which saves the opacity into the layer's SLD; the raster tab adds
 * a GeoPackage and the vector tab a zipped shapefile, both picked with the device's document picker, and the vector
 * layer's attribute table lists its records and filters them (a value list picked for a column, then a sign and a
 * value; the filter is saved for the layer); the online tab's download makes a GeoPackage of the WMS layer; the
 * GeoPackage layer's details name its file; the vector layer is renamed, removed from the map, added again and removed
 * from the database; the style screens of a point, a line and a polygon layer draw their previews, keep their rules
 * when a classification names a column the layer lacks, save a colour picked in the colour dialog into the layer's
 * SLD (the map draws the features in it) and list a classification's classes, each with its own editor; the maps
 * item lists the project's maps and its add button makes a new map the selected one;
 * settings, data, project properties describe the project's forest data, and its forest-management system import
 * downloads the package of a forestry picked on the import screen and hands it on to the data import. The GeoPackage's
 * screen keeps the name typed in its row across a turn of the device, and refuses the same GeoPackage added again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// own sandbox (fresh statics) for the app's start, as in MainScreenMapToolsTest
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.mlas.style")
public class MainScreenLayersTest {

    @Test
    public void layerScreensRunFromTheMainMenu() throws Exception {
        // The server is given port 0, and the WMS address typed below uses getPort(), so no fixed
        // port is needed; the outer finally stops it even when an assertion fails.
        TileServer server = new TileServer(0).start();
        try {
            MLasLiteMainActivity main = startMainScreen();

            // the changes of this version show once
            DialogFragment changes = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ChangelogDialog");
            // The message is the fragment manager's fragment list, so a failure shows which
            // fragments were there instead of the changelog dialog.
            assertNotNull(main.getSupportFragmentManager().getFragments().toString(), changes);
            // texts flattens every TextView string of the list's rows in row order, so the first
            // entry is the version heading and the list holds exactly two strings.
            List<String> changeTexts = texts(changes.getDialog().findViewById(R.id.changelog_list));
            assertEquals("1.0", changeTexts.get(0));
            assertEquals(2, changeTexts.size());
            ((androidx.appcompat.app.AlertDialog) changes.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's handler runs on the main looper, and the stored version is only updated
            // once the looper is idled.
            ShadowLooper.idleMainLooper();
            // The stored last-changelog version is what the app compares against when it decides
            // whether to show the dialog again.
            assertEquals("1.0", AppProperties.getInstance().getLastChangelogVersion());

            // main screen menu: map layers
            assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_layers));
            // The shadow records each startActivityForResult call, and this pops the oldest one;
            // its intent keeps the request code that receiveResult needs later.
            ShadowActivity.IntentForResult layersRequest = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MapLayerConfigActivity.class.getName(), layersRequest.intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, so the screen's views
            // exist before the test reads them.
            ActivityController<MapLayerConfigActivity> layersScreen = Robolectric.buildActivity(MapLayerConfigActivity.class, layersRequest.intent).setup();
            final MapLayerConfigActivity layers = layersScreen.get();
            // Work posted to the main looper during setup, such as list loading, only runs once
            // the looper is idled.
            ShadowLooper.idleMainLooper();

            // online tab: add, then a new server in the server list
            layers.findViewById(R.id.onlineAdd).performClick();
            ShadowActivity.IntentForResult addRequest = shadowOf(layers).getNextStartedActivityForResult();
            assertEquals(AddWMSActivity.class.getName(), addRequest.intent.getComponent().getClassName());
            layersScreen.pause().stop();
            final AddWMSActivity addWms = Robolectric.buildActivity(AddWMSActivity.class, addRequest.intent).setup().get();
            ShadowLooper.idleMainLooper();
            addWms.findViewById(R.id.add_wms_btn).performClick();
            ShadowActivity.IntentForResult serverRequest = shadowOf(addWms).getNextStartedActivityForResult();
            ActivityController<WMSServerSettingActivity> settings = Robolectric.buildActivity(WMSServerSettingActivity.class, serverRequest.intent).setup();
            // The form is the first child of the first child of the content view; its children are
            // used by index (0 name, 1 address, 6 the save button), so a change to the layout's
            // order breaks these casts.
            ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) settings.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText("Test WMS");
            ((EditText) form.getChildAt(1)).setText("http://127.0.0.1:" + server.getPort() + "/wms");
            // Saving finishes the settings screen at once, which the next assertion checks before
            // its result is read.
            form.getChildAt(6).performClick();
            assertTrue(settings.get().isFinishing());
            // The result code and intent the settings screen set are forwarded with the original
            // request intent, so the picker's onActivityResult sees the request code it used.
            shadowOf(addWms).receiveResult(serverRequest.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
            ShadowLooper.idleMainLooper();

            final ListView servers = (ListView) addWms.findViewById(android.R.id.list);
            assertTrue(texts(servers).toString(), texts(servers).contains("Test WMS"));

            // the server's layers, as its capabilities list them; the first is added
            servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
            ShadowLooper.idleMainLooper();
            final ListView wmsLayers = (ListView) addWms.findViewById(android.R.id.list);
            // The capabilities arrive from the HTTP server off the main thread, so the test polls
            // until the adapter holds the two layers the server lists.
            waitFor(() -> wmsLayers.getAdapter() != null && wmsLayers.getAdapter().getCount() == 2);
            assertTrue(texts(wmsLayers).toString(), texts(wmsLayers).contains("Forest"));
            View forestRow = wmsLayers.getAdapter().getView(0, null, wmsLayers);
            // Row 0 is clicked to select the first listed layer, the one named Forest.
            wmsLayers.performItemClick(forestRow, 0, 0);
            addWms.findViewById(R.id.ok).performClick();
            // Adding may run asynchronously, so the test waits for the picker to finish itself
            // before reading its result code.
            waitFor(() -> addWms.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(addWms).getResultCode());

            // back in the layer configuration, the online list holds the new layer
            shadowOf(layers).receiveResult(addRequest.intent, Activity.RESULT_OK, null);
            layersScreen.restart().start().resume();
            final ListView online = (ListView) layers.findViewById(R.id.onlineList);
            // The online list fills in after resume, so the test waits for at least one row before
            // checking for the new layer.
            waitFor(() -> online.getAdapter() != null && online.getAdapter().getCount() > 0);
            assertTrue(texts(online).toString(), texts(online).contains("Forest"));

            // its options: the style (opacity) screen; 40 % transparency saved into the layer's style
            online.getAdapter().getView(0, null, online).findViewById(R.id.layers_row_options_button).performClick();
            ShadowLooper.idleMainLooper();
            // The layer options dialog is shown under the tag "dialog"; its style button starts
            // the style screen for a result.
            Fragment options = layers.getSupportFragmentManager().findFragmentByTag("dialog");
            assertNotNull(layers.getSupportFragmentManager().getFragments().toString(), options);
            ((DialogFragment) options).getDialog().findViewById(R.id.edit_style_btn).performClick();
            ShadowActivity.IntentForResult styleRequest = shadowOf(layers).getNextStartedActivityForResult();
            assertEquals(LayerStyleActivity.class.getName(), styleRequest.intent.getComponent().getClassName());
            LayerStyleActivity style = Robolectric.buildActivity(LayerStyleActivity.class, styleRequest.intent).setup().get();
            ((SeekBar) style.findViewById(R.id.layer_style_wms_opacity)).setProgress(40);
            // The style screen's menu item with id 1 saves the style and finishes the screen, as
            // the next assertion checks.
            assertTrue(shadowOf(style).clickMenuItem(1));
            assertTrue(style.isFinishing());
            // A separate helper reads what the style screen wrote; the finally block closes it
            // even if the lookup fails.
            MetaDatabaseHelper helper = new MetaDatabaseHelper(style);
            try {
                // The layer id comes from the extra the layer list put on the request; -1 is only
                // the default when the extra is missing.
                MapLayer layer = helper.getDaoFor(MapLayer.class).queryForId(styleRequest.intent.getIntExtra("mapLayerId", -1));
                // refresh reloads the layer's style row from the database, so the SLD read next is
                // the saved one and not a cached copy.
                helper.getDaoFor(Style.class).refresh(layer.getStyle());
                assertTrue(layer.getStyle().getSldXml(), layer.getStyle().getSldXml().contains("0.6"));
            } finally {
                helper.close();
            }

            // online tab's menu: the online layer downloaded for offline use, the map screen's area at its scale, into a
            // GeoPackage that becomes a layer of the map
            ((android.widget.TabHost) layers.findViewById(android.R.id.tabhost)).setCurrentTabByTag("onlineTab");
            // The options menu depends on the current tab, so it is rebuilt after the tab switch;
            // the download item only appears for the online tab.
            layers.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            assertNotNull(shadowOf(layers).getOptionsMenu().findItem(R.id.download_online));
            assertTrue(shadowOf(layers).clickMenuItem(R.id.download_online));
            // The menu click may start more than one activity, and the loop discards any others
            // until it reaches the preview screen.
            Intent previewIntent = shadowOf(layers).getNextStartedActivity();
            while (!OfflineMapPreviewActivity.class.getName().equals(previewIntent.getComponent().getClassName())) {
                previewIntent = shadowOf(layers).getNextStartedActivity();
            }
            Activity preview = Robolectric.buildActivity(OfflineMapPreviewActivity.class, previewIntent).setup().get();
            // The preview screen starts the download screen while it is being set up, without a
            // click.
            Intent downloadIntent = shadowOf(preview).getNextStartedActivity();
            assertEquals(OfflineMapDownloadActivity.class.getName(), downloadIntent.getComponent().getClassName());
            final OfflineMapDownloadActivity offlineScreen = Robolectric.buildActivity(OfflineMapDownloadActivity.class, downloadIntent).setup().get();
            // The size message only becomes visible once the download size has been worked out,
            // which happens after setup.
            waitFor(() -> offlineScreen.findViewById(R.id.download_size_msg).getVisibility() == View.VISIBLE);
            offlineScreen.findViewById(R.id.wms_download_as_geopackage).performClick();
            ((SeekBar) offlineScreen.findViewById(R.id.offline_map_tiles_preview_max_scale)).setProgress(0);
            offlineScreen.findViewById(R.id.create_cache).performClick();
            // Services are recorded on the application shadow; the loop skips any other started
            // service until it finds the offline map creator.
            Intent creator = shadowOf(offlineScreen.getApplication()).getNextStartedService();
            while (!OfflineMapCreatorService.class.getName().equals(creator.getComponent().getClassName())) {
                creator = shadowOf(offlineScreen.getApplication()).getNextStartedService();
            }
            // create() runs only onCreate; onHandleIntent runs later, at handleIntent, on the test
            // thread.
            IntentServiceController<OfflineMapCreatorService> creatorService = Robolectric.buildIntentService(OfflineMapCreatorService.class, creator).create();
            // the service comes to the foreground with a notification of a channel the app has made
            String channel = shadowOf(creatorService.get()).getLastForegroundNotification().getChannelId();
            // The notification manager only returns a channel that was registered with it, so a
            // foreground notification on an unregistered channel fails here.
            assertNotNull(((NotificationManager) offlineScreen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
            // handleIntent runs the whole download synchronously and destroy ends the service;
            // idling the looper then delivers its result to the screen.
            creatorService.handleIntent().destroy();
            ShadowLooper.idleMainLooper();
            assertEquals(offlineScreen.getString(R.string.create_offline_result_ok), ((TextView) offlineScreen.findViewById(R.id.create_offline_result)).getText().toString());
            // The server counts requests by operation, and at least one GetMap shows that the
            // tiles were fetched over HTTP and not from a cache.
            assertTrue(server.requests.get("GetMap").get() > 0);
            helper = new MetaDatabaseHelper(offlineScreen);
            try {
                // The download leaves exactly one raster GeoPackage layer row; a second row would
                // mean a duplicate layer.
                List<LayerRasterGeoPackage> offline = helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll();
                assertEquals(1, offline.size());
                // The layer's GeoPackage reference is refreshed so that getDbName reads the stored
                // file name.
                helper.getDaoFor(GeoPackage.class).refresh(offline.get(0).getDb());
                // The GeoPackage file is expected in the current project's directory under the
                // projects path, named after the stored database name.
                assertTrue(new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()),
                        offline.get(0).getDb().getDbName()).isFile());
            } finally {
                helper.close();
            }
            offlineScreen.finish();

            // raster tab: add from file, a GeoPackage with tiles in the map's coordinate system
            File gpkg = geoPackage(new File(layers.getCacheDir(), "orto.gpkg"), layers);
            installDocumentsApp(layers);
            layers.findViewById(R.id.rastersAdd).performClick();
            // The raster add button shows a popup menu; its item listener is called directly with
            // the add-from-file item, because the shadow does not click popup items.
            PopupMenu rasterMenu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(rasterMenu).getOnMenuItemClickListener().onMenuItemClick(rasterMenu.getMenu().findItem(R.id.raster_menu_add_from_file));
            ShadowActivity.IntentForResult pick = shadowOf(layers).getNextStartedActivityForResult();
            layersScreen.pause().stop();
            shadowOf(layers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpkg)));
            // The picked file makes the layer list start the GeoPackage screen for a result, and
            // that request is popped here.
            ShadowActivity.IntentForResult gpkgRequest = shadowOf(layers).getNextStartedActivityForResult();
            ActivityController<AddGpkgActivity> gpkgScreen = Robolectric.buildActivity(AddGpkgActivity.class, gpkgRequest.intent).setup();
            // The import button only becomes visible once the GeoPackage has been read, so the
            // test waits before touching the row.
            waitFor(() -> gpkgScreen.get().findViewById(R.id.import_raster).getVisibility() == View.VISIBLE);
            // Each raster table of the GeoPackage gets a row in raster_layer_layout; the file has
            // one tile table, so child 0 is its row and that row's child 0 is the name field.
            ViewGroup gpkgRow = (ViewGroup) ((ViewGroup) gpkgScreen.get().findViewById(R.id.raster_layer_layout)).getChildAt(0);
            ((EditText) gpkgRow.getChildAt(0)).setText("Ortho");
            // the device turned once the copy is done: the screen shows its form again, with the name typed in its row
            final AddGpkgActivity addGpkg = gpkgScreen.recreate().get();
            waitFor(() -> addGpkg.findViewById(R.id.import_raster).getVisibility() == View.VISIBLE);
            gpkgRow = (ViewGroup) ((ViewGroup) addGpkg.findViewById(R.id.raster_layer_layout)).getChildAt(0);
            // Android restores a view's saved state by its id, so the row must be given the same
            // id (1) again for the typed name to come back.
            assertEquals(1, gpkgRow.getId());
            assertEquals("Ortho", ((EditText) gpkgRow.getChildAt(0)).getText().toString());
            // the layer takes the name typed in its row
            ((EditText) gpkgRow.getChildAt(0)).setText("Orthophoto");
            addGpkg.findViewById(R.id.import_raster).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(addGpkg.isFinishing());
            // The result code and intent of the GeoPackage screen are forwarded to the layer list
            // as they were set.
            shadowOf(layers).receiveResult(gpkgRequest.intent, shadowOf(addGpkg).getResultCode(), shadowOf(addGpkg).getResultIntent());
            layersScreen.restart().start().resume();
            final ListView rasters = (ListView) layers.findViewById(R.id.rastersList);
            waitFor(() -> rasters.getAdapter() != null && rasters.getAdapter().getCount() > 0);
            assertTrue(texts(rasters).toString(), texts(rasters).contains("Orthophoto"));
            // the same GeoPackage added again: the screen refuses it as already added
            layers.findViewById(R.id.rastersAdd).performClick();
            // The popup is fetched again because each click on the add button builds a new popup
            // menu.
            rasterMenu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(rasterMenu).getOnMenuItemClickListener().onMenuItemClick(rasterMenu.getMenu().findItem(R.id.raster_menu_add_from_file));
            pick = shadowOf(layers).getNextStartedActivityForResult();
            layersScreen.pause().stop();
            shadowOf(layers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpkg)));
            gpkgRequest = shadowOf(layers).getNextStartedActivityForResult();
            final AddGpkgActivity addAgain = Robolectric.buildActivity(AddGpkgActivity.class, gpkgRequest.intent).setup().get();
            // The screen sees the file is already a layer and finishes without showing its form,
            // so the test waits for isFinishing.
            waitFor(addAgain::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(addAgain).getResultCode());
            // The failure message's string id travels in the result intent under FAILURE_MSG_ID; 0
            // is only the default when the extra is missing.
            assertEquals(R.string.add_raster_gpkg_already_added, shadowOf(addAgain).getResultIntent().getIntExtra(AddGpkgActivity.FAILURE_MSG_ID, 0));
            // The cancelled result is forwarded as well, so that the layer list handles the
            // refusal as it would on a device.
            shadowOf(layers).receiveResult(gpkgRequest.intent, shadowOf(addAgain).getResultCode(), shadowOf(addAgain).getResultIntent());
            layersScreen.restart().start().resume();
            ShadowLooper.idleMainLooper();

            // vector tab: add from file, a zipped shapefile of wells picked with the document picker, copied into the
            // app, unpacked and imported; its attribute table lists the wells
            File wells = zippedShapefile(layers.getCacheDir());
            // the device has 1 GB free where the app keeps its data
            ShadowStatFs.registerStats(AppProperties.getInstance().getBaseFilePath(), 262144, 262144, 262144);
            // The storage permissions are granted before the import, so the import finds them
            // already granted.
            shadowOf(layers.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addVectorZip(layersScreen, wells);
            // The vector list is read after addVectorZip returns; the new layer's row shows the
            // shapefile's base name.
            final ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
            assertTrue(texts(vectors).toString(), texts(vectors).contains("wells"));
            vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.layers_row_attributes_button).performClick();
            ShadowActivity.IntentForResult tableRequest = shadowOf(layers).getNextStartedActivityForResult();
            // The attribute table's class is read from the started intent, so the test only
            // depends on the class the layer list chose.
            Activity table = Robolectric.buildActivity(Class.forName(tableRequest.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    tableRequest.intent).setup().get();
            ShadowLooper.idleMainLooper();
            // Texts of the whole window, which include the table's cells, are collected to check
            // the two wells.
            List<String> rows = texts(table.getWindow().getDecorView());
            assertTrue(rows.toString(), rows.contains("W-1") && rows.contains("W-2"));

            // its filter: the names' list picker of the filter screen, W-2 ticked; the table keeps W-2 and saves the filter
            assertTrue(shadowOf(table).clickMenuItem(R.id.attribute_table_filter));
            ShadowActivity.IntentForResult filterRequest = shadowOf(table).getNextStartedActivityForResult();
            AttributesFilter filterScreen = Robolectric.buildActivity(AttributesFilter.class, filterRequest.intent).setup().get();
            ViewGroup filterRows = (ViewGroup) filterScreen.findViewById(R.id.attributes_filter_rows);
            // Each column has a row in attributes_filter_rows, and the NAME column's row is found
            // by its label text.
            View nameRow = filterRows.getChildAt(positionOf(filterRows, "NAME"));
            nameRow.findViewById(R.id.attributes_filter_list).performClick();
            ShadowLooper.idleMainLooper();
            // The list button shows the column's values in an AttributeDialog; dialogOf takes the
            // one that is showing.
            Dialog names = dialogOf(filterScreen, AttributeDialog.class);
            // listIn finds the first ListView in the dialog's view tree, which here is the value
            // list.
            ListView nameList = listIn(names.getWindow().getDecorView());
            // The list holds one row for each distinct value of the column: W-1 and W-2.
            assertEquals(texts(nameList).toString(), 2, nameList.getAdapter().getCount());
            View w2 = nameList.getAdapter().getView(positionOf(nameList, "W-2"), null, nameList);
            // Clicking the W-2 row ticks it; the positive button then writes the ticked values
            // into the row's value field.
            w2.performClick();
            ((androidx.appcompat.app.AlertDialog) names).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("W-2", ((EditText) nameRow.findViewById(R.id.attributes_filter_value)).getText().toString());
            filterScreen.findViewById(R.id.attributes_filter_ok).performClick();
            assertTrue(filterScreen.isFinishing());
            // The filter screen's result is forwarded to the table, which applies the filter and
            // stores it.
            shadowOf(table).receiveResult(filterRequest.intent, shadowOf(filterScreen).getResultCode(), shadowOf(filterScreen).getResultIntent());
            ShadowLooper.idleMainLooper();
            rows = texts(table.getWindow().getDecorView());
            assertTrue(rows.toString(), rows.contains("W-2") && !rows.contains("W-1"));
            String wellsTable = tableRequest.intent.getStringExtra("attr_table_name");
            // The filter is stored in its own shared preferences under the layer's data table
            // name, read from the table's request intent.
            assertTrue(table.getSharedPreferences(SavedAttributesFilterManager.PREFERENCES_NAME, Context.MODE_PRIVATE).contains(wellsTable));

            // opened again, the table shows the saved filter, which its filter screen shows; a sign and a typed value
            // typed in its place (NAME LIKE %1) keep W-1 only
            table.finish();
            // The table is built again from the same intent, so it can only show W-2 if it loads
            // the saved filter.
            table = Robolectric.buildActivity(Class.forName(tableRequest.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    tableRequest.intent).setup().get();
            ShadowLooper.idleMainLooper();
            rows = texts(table.getWindow().getDecorView());
            assertTrue(rows.toString(), rows.contains("W-2") && !rows.contains("W-1"));
            assertTrue(shadowOf(table).clickMenuItem(R.id.attribute_table_filter));
            filterRequest = shadowOf(table).getNextStartedActivityForResult();
            filterScreen = Robolectric.buildActivity(AttributesFilter.class, filterRequest.intent).setup().get();
            filterRows = (ViewGroup) filterScreen.findViewById(R.id.attributes_filter_rows);
            nameRow = filterRows.getChildAt(positionOf(filterRows, "NAME"));
            EditText nameValue = (EditText) nameRow.findViewById(R.id.attributes_filter_value);
            // The filter screen is filled from the saved filter, so its value field starts at W-2.
            assertEquals("W-2", nameValue.getText().toString());
            nameValue.setText("%1");
            android.widget.Spinner sign = (android.widget.Spinner) nameRow.findViewById(R.id.attributes_filter_sign);
            // The sign is found by position in the signs string array; if LIKE were missing,
            // indexOf would give -1.
            sign.setSelection(java.util.Arrays.asList(filterScreen.getResources().getStringArray(R.array.attributes_filter_signs)).indexOf("LIKE"));
            filterScreen.findViewById(R.id.attributes_filter_ok).performClick();
            shadowOf(table).receiveResult(filterRequest.intent, shadowOf(filterScreen).getResultCode(), shadowOf(filterScreen).getResultIntent());
            ShadowLooper.idleMainLooper();
            rows = texts(table.getWindow().getDecorView());
            // With NAME LIKE %1, W-1 ends in 1 and matches while W-2 does not, so only W-1 stays.
            assertTrue(rows.toString(), rows.contains("W-1") && !rows.contains("W-2"));

            // its style screen's classification on the names (no numbers) tells so and keeps the style
            LayerStyleActivity wellsStyle = styleScreen(layers, vectors, "wells");
            View wellsStyler = ((ViewGroup) wellsStyle.findViewById(android.R.id.content)).getChildAt(0);
            classify(wellsStyle, "NAME");
            // The NAME column holds text only, so the classification fails with this toast and
            // does not replace the styler.
            assertEquals(wellsStyle.getString(R.string.style_unique_values_layer_unable_to_create), ShadowToast.getTextOfLatestToast());
            assertTrue(!wellsStyle.isFinishing() && ((ViewGroup) wellsStyle.findViewById(android.R.id.content)).getChildAt(0) == wellsStyler);
            wellsStyle.finish();

            // the GeoPackage layer's details: its file
            layerOptions(layers, rasters, "Orthophoto").findViewById(R.id.edit_details_btn).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult detailsRequest = shadowOf(layers).getNextStartedActivityForResult();
            final Activity details = Robolectric.buildActivity(LayerDetailsActivity.class, detailsRequest.intent).setup().get();
            // The file name is filled in after setup, so the test polls until the text is not
            // empty.
            waitFor(() -> ((TextView) details.findViewById(R.id.file_name)).getText().length() > 0);
            // startsWith allows the stored name to carry more after orto than the picked file's
            // name.
            assertTrue(((TextView) details.findViewById(R.id.file_name)).getText().toString().startsWith("orto"));
            // a vector layer's details: the screen says its type is not supported and closes
            helper = new MetaDatabaseHelper(layers);
            int wellsId;
            try {
                // The wells layer's id is read from the meta database by its name; get(0) fails
                // the test if no such layer exists.
                wellsId = helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.NAME, "wells").get(0).getId();
            } finally {
                helper.close();
            }
            Activity vectorDetails = Robolectric.buildActivity(LayerDetailsActivity.class,
                    new Intent(layers, LayerDetailsActivity.class).putExtra(LayerDetailsActivity.MAP_LAYER_ID, wellsId)).setup().get();
            // The details screen finishes during setup for a vector layer, with a cancelled result
            // and a toast that names the type.
            assertTrue(vectorDetails.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(vectorDetails).getResultCode());
            assertEquals(layers.getString(R.string.edit_layer_details_type_not_supported, "VECTOR"), ShadowToast.getTextOfLatestToast());

            // the vector layer renamed, then removed from the map
            layerOptions(layers, vectors, "wells").findViewById(R.id.edit_name_btn).performClick();
            ShadowLooper.idleMainLooper();
            // The rename dialog is found by its fragment class among the fragments that are
            // showing.
            Dialog rename = dialogOf(layers, ChangeMapLayerNameDialog.class);
            ((EditText) rename.findViewById(R.id.layer_name)).setText("Wells 2024");
            ((androidx.appcompat.app.AlertDialog) rename).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            final ListView renamed = (ListView) layers.findViewById(R.id.vectorsList);
            // The list refreshes after the rename, so the test polls before it asserts.
            waitFor(() -> texts(renamed).contains("Wells 2024"));
            assertTrue(texts(renamed).toString(), texts(renamed).contains("Wells 2024"));
            layerOptions(layers, renamed, "Wells 2024").findViewById(R.id.delete_layer_btn).performClick();
            ShadowLooper.idleMainLooper();
            // removed from the map only (the layer and its data stay in the project)
            Dialog delete = dialogOf(layers, DeleteMapLayersDialog.class);
            ((android.widget.RadioButton) delete.findViewById(R.id.radio_from_db)).setChecked(false);
            ((android.widget.RadioButton) delete.findViewById(R.id.radio_from_map)).setChecked(true);
            ((androidx.appcompat.app.AlertDialog) delete).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The list is looked up afresh on each poll, so a rebuilt list or a replaced adapter
            // is still read.
            waitFor(() -> { ListView list = (ListView) layers.findViewById(R.id.vectorsList); return list.getAdapter() != null && !texts(list).contains("Wells 2024"); });
            assertTrue(texts(layers.findViewById(R.id.vectorsList)).toString(), !texts(layers.findViewById(R.id.vectorsList)).contains("Wells 2024"));

            // the project's layer added to the map again (add existing), then removed from the database: its data table,
            // its layer and its saved filter are gone
            layers.findViewById(R.id.vectorsAddExisting).performClick();
            ShadowLooper.idleMainLooper();
            final Dialog existing = dialogOf(layers, AddExistingLayerToMapDialog.class);
            // The dialog fills its list of the project's layers after it is shown, so the test
            // waits for the adapter.
            waitFor(() -> ((ListView) existing.findViewById(R.id.existing_layers_list)).getAdapter() != null);
            ListView existingList = (ListView) existing.findViewById(R.id.existing_layers_list);
            // The row is found by the layer's stored name, wells, which is the name it was created
            // with.
            int wellsRow = positionOf(existingList, "wells");
            existingList.performItemClick(existingList.getAdapter().getView(wellsRow, null, existingList), wellsRow, 0);
            existing.findViewById(R.id.ok).performClick();
            // Once the layer is back on the map, the list shows it again under that name.
            waitFor(() -> texts(layers.findViewById(R.id.vectorsList)).contains("wells"));
            layerOptions(layers, (ListView) layers.findViewById(R.id.vectorsList), "wells").findViewById(R.id.delete_layer_btn).performClick();
            ShadowLooper.idleMainLooper();
            Dialog deleteFromDb = dialogOf(layers, DeleteMapLayersDialog.class);
            ((android.widget.RadioButton) deleteFromDb.findViewById(R.id.radio_from_map)).setChecked(false);
            ((android.widget.RadioButton) deleteFromDb.findViewById(R.id.radio_from_db)).setChecked(true);
            ((androidx.appcompat.app.AlertDialog) deleteFromDb).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !texts(layers.findViewById(R.id.vectorsList)).contains("wells"));
            assertTrue(texts(layers.findViewById(R.id.vectorsList)).toString(), !texts(layers.findViewById(R.id.vectorsList)).contains("wells"));
            assertTrue(!pl.com.norveno.android.amldata.AMLDatabase.getInstance().table_exists(wellsTable));
            assertTrue(!layers.getSharedPreferences(SavedAttributesFilterManager.PREFERENCES_NAME, Context.MODE_PRIVATE).contains(wellsTable));
            helper = new MetaDatabaseHelper(layers);
            try {
                // No vector layer data row may still point to the removed data table.
                assertTrue(helper.getDaoFor(pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.class)
                        .queryForEq("data_table_name", wellsTable).isEmpty());
            } finally {
                helper.close();
            }

            // the main screen loads the map again with the changed layers
            layers.finish();
            // The layer list reports RESULT_OK once it finishes, and the main screen reloads the
            // map when it receives that result.
            assertEquals(Activity.RESULT_OK, shadowOf(layers).getResultCode());
            shadowOf(main).receiveResult(layersRequest.intent, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            // a load asked for while one runs is ignored: the style screens begin once this one has ended
            waitFor(() -> !main.getMapView().isReloading());
            // styleScreens opens the layer list again, adds three styled layers, checks their
            // style screens and checks that the map draws them.
            styleScreens(main);

            // main screen menu: maps, the picker lists the project's maps
            assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_maps));
            ShadowLooper.idleMainLooper();
            // The map picker is shown under the tag MapPickerFragment, and its list shows each map
            // by name.
            DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MapPickerFragment");
            assertNotNull(picker);
            assertTrue(texts(picker.getDialog().findViewById(R.id.listView1)).toString(),
                    texts(picker.getDialog().findViewById(R.id.listView1)).contains("main"));

            // its add button: a new map, named and in the coordinate system offered, becomes the selected map
            ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult newMapRequest = shadowOf(main).getNextStartedActivityForResult();
            // the licence screen opened again on the map screen's start comes first
            while (!MapLayerConfigActivity.class.getName().equals(newMapRequest.intent.getComponent().getClassName())) {
                newMapRequest = shadowOf(main).getNextStartedActivityForResult();
            }
            assertEquals(MapLayerConfigActivity.class.getName(), newMapRequest.intent.getComponent().getClassName());
            final MapLayerConfigActivity newMap = Robolectric.buildActivity(MapLayerConfigActivity.class, newMapRequest.intent).setup().get();
            // The coordinate field is filled after setup, so the test waits for it before typing
            // the name.
            waitFor(() -> ((TextView) newMap.findViewById(R.id.coordinate)).getText().length() > 0);
            ((EditText) newMap.findViewById(R.id.map_name)).setText("Survey map");
            newMap.findViewById(R.id.next).performClick();
            ShadowLooper.idleMainLooper();
            // After next, the screen shows the layer tabs, so the online list exists.
            assertNotNull(newMap.findViewById(R.id.onlineList));
            MetaDatabaseHelper maps = new MetaDatabaseHelper(newMap);
            try {
                Map created = maps.getDaoFor(Map.class).queryForEq("name", "Survey map").get(0);
                // The new map becomes the selected map, so its id equals the selected map id.
                assertEquals(created.getId().intValue(), AppProperties.getInstance().getSelectedMapId());
                // The new map keeps the coordinate system the screen offered, 2180.
                assertEquals(2180, created.getCrs().intValue());
            } finally {
                maps.close();
            }
            newMap.finish();
            assertEquals(Activity.RESULT_OK, shadowOf(newMap).getResultCode());
            shadowOf(main).receiveResult(newMapRequest.intent, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();

            // settings, data: the project's properties describe the forest data of the project (as an import leaves it)
            fillForestData();
            assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_settings));
            Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            // The settings class is found by its name suffix, so the loop does not depend on which
            // settings activity the app uses.
            while (!settingsIntent.getComponent().getClassName().endsWith("SettingsActivity")) {
                settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            }
            AppCompatActivity settingsScreen = (AppCompatActivity) Robolectric.buildActivity(
                    Class.forName(settingsIntent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), settingsIntent).setup().get();
            settingsItem((ListView) settingsScreen.findViewById(R.id.settings_list), SettingsActivity.ITEM_DATA);
            // The data item shows a dialog fragment under DataDialog.TAG, whose list holds the
            // data options.
            DialogFragment data = (DialogFragment) settingsScreen.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG);
            ListView dataOptions = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
            // The properties row is found by its displayed title string, so the match follows the
            // string resources.
            int properties = positionOf(dataOptions, settingsScreen.getString(R.string.project_properties));
            dataOptions.performItemClick(dataOptions.getAdapter().getView(properties, null, dataOptions), properties, 0);
            Intent propertiesIntent = shadowOf(settingsScreen).getNextStartedActivity();
            assertEquals(ProjectPropertiesActivity.class.getName(), propertiesIntent.getComponent().getClassName());
            final ProjectPropertiesActivity propertiesScreen = Robolectric.buildActivity(ProjectPropertiesActivity.class, propertiesIntent).setup().get();
            // The forestry field is filled after loading, so the test waits for it to become
            // non-empty.
            waitFor(() -> ((TextView) propertiesScreen.findViewById(R.id.forestry)).getText().length() > 0);
            // The expected texts end in a newline, so the screen puts a line break after each
            // value.
            assertEquals("Leśnictwo Borki\n", ((TextView) propertiesScreen.findViewById(R.id.forestry)).getText().toString());
            assertEquals("01-23-4\n", ((TextView) propertiesScreen.findViewById(R.id.address)).getText().toString());

            // settings, data: import from the forest-management system (its stand-in); the connection dialog opens the
            // import screen, which lists the system's forestries; one is picked and the package of its data is downloaded
            // and handed on to the data import
            String silpDb = new SilpConfiguration("", 0, "", "05", 3).getDbName();
            // The server reads users, forestries and files from the directory forestrySystem
            // writes, and listens on port 0 so that getPort() gives the port typed below.
            ForestrySoapServer silp = new ForestrySoapServer(forestrySystem(new File(settingsScreen.getCacheDir(), "soap"), silpDb), 0).start();
            try {
                // The download service is created directly and its binder registered, so the app's
                // bindService call connects to this instance.
                SilpDownloadService downloads = Robolectric.buildService(SilpDownloadService.class).create().get();
                shadowOf(settingsScreen.getApplication()).setComponentNameAndServiceForBindService(
                        new android.content.ComponentName(settingsScreen, SilpDownloadService.class), downloads.onBind(null));
                settingsItem((ListView) settingsScreen.findViewById(R.id.settings_list), SettingsActivity.ITEM_DATA);
                data = (DialogFragment) settingsScreen.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG);
                dataOptions = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
                // The import row is found by the connection dialog's title string, which the data
                // list shows.
                int silpRow = positionOf(dataOptions, settingsScreen.getString(R.string.silp_config_dialog_title));
                dataOptions.performItemClick(dataOptions.getAdapter().getView(silpRow, null, dataOptions), silpRow, 0);
                ShadowLooper.idleMainLooper();
                // The connection dialog is shown under SilpConnectionDialog.TAG.
                Dialog connection = ((DialogFragment) settingsScreen.getSupportFragmentManager().findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
                // the system's address (the stand-in's own port, not the default one other tests use)
                assertEquals(settingsScreen.getString(R.string.silp_default_url), ((EditText) connection.findViewById(R.id.silp_config_address)).getText().toString());
                ((EditText) connection.findViewById(R.id.silp_config_port)).setText(String.valueOf(silp.getPort()));
                ((EditText) connection.findViewById(R.id.silp_config_login)).setText("jan");
                ((EditText) connection.findViewById(R.id.silp_config_pass)).setText("tajne");
                ((EditText) connection.findViewById(R.id.silp_config_base_nr_rdlp)).setText("05");
                ((EditText) connection.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("03");
                ((androidx.appcompat.app.AlertDialog) connection).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                Intent silpIntent = shadowOf(settingsScreen).getNextStartedActivity();
                // The loop skips other started activities until it reaches the import screen.
                while (!SilpImportActivity.class.getName().equals(silpIntent.getComponent().getClassName())) {
                    silpIntent = shadowOf(settingsScreen).getNextStartedActivity();
                }
                final SilpImportActivity silpImport = Robolectric.buildActivity(SilpImportActivity.class, silpIntent).setup().get();
                final ListView forestries = (ListView) silpImport.findViewById(R.id.silp_area_tab_list);
                // The forestry list is fetched from the server in the background; the data has two
                // forestries, so the test waits for two rows.
                waitFor(() -> forestries.getAdapter() != null && forestries.getAdapter().getCount() == 2);
                assertTrue(texts(forestries).toString(), texts(forestries).contains("01-02-03,Nadl. Dobra"));
                // The forestry is picked by ticking the checkbox in its row; the row is found by
                // the exact text of the line in forestries.txt.
                forestries.getAdapter().getView(positionOf(forestries, "01-02-03,Nadl. Dobra"), null, forestries)
                        .findViewById(R.id.silp_import_item_checkBox).performClick();
                // A RoboMenu is filled through the screen's own menu callbacks, so the generate
                // item's enabled state can be read after the pick.
                android.view.Menu silpMenu = new org.robolectric.fakes.RoboMenu(silpImport);
                silpImport.onCreateOptionsMenu(silpMenu);
                silpImport.onPrepareOptionsMenu(silpMenu);
                assertTrue(silpMenu.findItem(R.id.silp_menu_silp_generate).isEnabled());
                assertTrue(shadowOf(silpImport).clickMenuItem(R.id.silp_menu_silp_generate));
                // The generate item starts the download and finishes the screen at once.
                assertTrue(silpImport.isFinishing());
                // The downloaded package's path is stored in AppProperties when the download ends,
                // so the test polls for it.
                waitFor(() -> !android.text.TextUtils.isEmpty(AppProperties.getInstance().getSilpLastImportedProject()));
                java.util.zip.ZipFile pack = new java.util.zip.ZipFile(AppProperties.getInstance().getSilpLastImportedProject());
                try {
                    // The package is a zip that must contain the forest database file, SILP.db.
                    assertNotNull(pack.getEntry("SILP.db"));
                } finally {
                    pack.close();
                }
                // the map screen hands the package on to the settings' data import
                ShadowLooper.idleMainLooper();
                // The loop skips started activities until one carries the downloaded project
                // extra.
                Intent withPackage = shadowOf(main).getNextStartedActivity();
                while (withPackage.getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI) == null) {
                    withPackage = shadowOf(main).getNextStartedActivity();
                }
                // The extra holds the same path that was stored in AppProperties.
                assertEquals(AppProperties.getInstance().getSilpLastImportedProject(), withPackage.getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI));
                AppCompatActivity importSettings = (AppCompatActivity) Robolectric.buildActivity(
                        Class.forName(withPackage.getComponent().getClassName()).asSubclass(AppCompatActivity.class), withPackage).setup().get();
                ShadowLooper.idleMainLooper();
                Intent importData = shadowOf(importSettings).getNextStartedActivity();
                // The settings screen built with the package starts the data import; the loop
                // skips any other activity it started first.
                while (!importData.getComponent().getClassName().endsWith("ImportDataActivity")) {
                    importData = shadowOf(importSettings).getNextStartedActivity();
                }
                // The import's selected file must end with the package's file name; String.valueOf
                // keeps a missing extra as the text null instead of throwing.
                assertTrue(String.valueOf(importData.getExtras().get("selectedFile")),
                        String.valueOf(importData.getExtras().get("selectedFile")).endsWith(new File(withPackage.getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI)).getName()));
            } finally {
                // The forestry server is stopped in its own finally, inside the tile server's.
                silp.stop();
            }
        } finally {
            // The tile server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The style screens of a point, a line and a polygon layer (shapefiles with a blue style of their own, added on the
     * vector tab): each screen draws its preview in the layer's colour; a classification on a column the layer lacks
     * leaves the screen as it was; the colour dialog's red is saved into the layer's SLD. A classification on the
     * layer's CLASS column lists its classes, whose rows draw their previews, and a row's editor (the single-symbol
     * screen) draws its own. Back on the main screen, the map draws each feature red.
     */
    private static void styleScreens(MLasLiteMainActivity main) throws Exception {
        // The map view's size sets where the features are placed and where the final checks look
        // for red.
        MapView mapView = main.getMapView();
        int w = mapView.getWidth(), h = mapView.getHeight();
        // The map settings turn screen positions into map coordinates, so each feature lands at a
        // known screen spot.
        MapViewSettings map = MapComponent.getInstance().getMapViewSettings();
        assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_layers));
        ShadowActivity.IntentForResult layersRequest = shadowOf(main).getNextStartedActivityForResult();
        // The menu click may record other requests first, and the loop skips them until the layer
        // configuration.
        while (!MapLayerConfigActivity.class.getName().equals(layersRequest.intent.getComponent().getClassName())) {
            layersRequest = shadowOf(main).getNextStartedActivityForResult();
        }
        ActivityController<MapLayerConfigActivity> layersScreen = Robolectric.buildActivity(MapLayerConfigActivity.class, layersRequest.intent).setup();
        MapLayerConfigActivity layers = layersScreen.get();
        // two features a layer, of class 1 at the left and 5 at the right, in a row of the map each: points, lines, squares
        String[] names = {"springs", "ditches", "plots"};
        int[] previews = {R.id.point_symbol_preview, R.id.style_line_preview, R.id.style_polygon_preview};
        int[] colourFrames = {R.id.style_label_color, R.id.style_line_color, R.id.style_fill_color};
        // Each kind has its own screen row at a fraction of the height; for h = 800 the rows are
        // at y = 400, 496 and 640.
        float[] rows = {h * 0.5f, h * 0.62f, h * 0.8f};
        // Each layer gets one rule with a blue symbolizer, so its previews start blue and red can
        // be told apart later.
        Rule[] styles = {new Rule(), new Rule(), new Rule()};
        PointSymbolizer square = new PointSymbolizer(names[0], 0, Float.MAX_VALUE);
        square.setPointStyle(PointSymbolizer.Marks.SQUARE);
        square.setPointColor(Color.BLUE);
        square.setPointSize(16, null);
        styles[0].addPointSymbolizer(square);
        LineSymbolizer line = new LineSymbolizer(names[1], 0, Float.MAX_VALUE);
        line.setStroke(new Stroke());
        line.setStrokeColor(Color.BLUE);
        line.setStrokeWidth(6);
        styles[1].addLineSymbolizer(line);
        PolygonSymbolizer polygon = new PolygonSymbolizer(names[2], 0, Float.MAX_VALUE);
        polygon.setFill(new Fill());
        polygon.getFill().setFillColor(Color.BLUE);
        styles[2].addPolygonSymbolizer(polygon);
        // Each layer gets two features, with CLASS values 1 and 5.
        for (int kind = 0; kind < 3; kind++) {
            double[][][] shapes = new double[2][][];
            for (int f = 0; f < 2; f++) {
                // Feature 0 sits at 30 % and feature 1 at 70 % of the width; for w = 480 that
                // gives x = 144 and 336.
                float x = w * (0.3f + 0.4f * f), y = rows[kind];
                // A point is one coordinate; a line runs 30 px left and right of the spot; a
                // polygon is a 40 px square closed by repeating its first corner, five coordinates
                // in all.
                shapes[f] = kind == 0 ? new double[][]{mapPoint(map, x, y)} : kind == 1
                        ? new double[][]{mapPoint(map, x - 30, y), mapPoint(map, x + 30, y)}
                        : new double[][]{mapPoint(map, x - 20, y + 20), mapPoint(map, x - 20, y - 20), mapPoint(map, x + 20, y - 20),
                        mapPoint(map, x + 20, y + 20), mapPoint(map, x - 20, y + 20)};
            }
            File dir = new File(layers.getCacheDir(), names[kind]);
            dir.mkdirs();
            // The shapefile gets a CLASS column holding 1 for the first feature and 5 for the
            // second.
            PointShapefile.write(dir, names[kind], "CLASS", new int[]{1, 3, 5}[kind], shapes, new String[]{"1", "5"});
            // The SLD file shares the shapefile's base name, so it goes into the same zip beside
            // the shapefile.
            java.nio.file.Files.write(new File(dir, names[kind] + ".sld").toPath(),
                    new SldSerializer(160).serialize(names[kind], java.util.Arrays.asList(styles[kind])).getBytes("UTF-8"));
            // The directory is zipped beside itself and added through the vector tab as the wells
            // zip was.
            addVectorZip(layersScreen, zip(dir));
        }
        final ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
        // All three layers are in the vector list, each under its shapefile's base name.
        assertTrue(texts(vectors).toString(), texts(vectors).containsAll(java.util.Arrays.asList(names)));

        for (int kind = 0; kind < 3; kind++) {
            LayerStyleActivity style = styleScreen(layers, vectors, names[kind]);
            // A layer with a single rule opens on the single-symbol styler, whose title is
            // style_simple.
            assertEquals(style.getString(R.string.style_simple), style.getTitle().toString());
            // the whole screen draws, its preview in the layer's blue
            View preview = style.findViewById(previews[kind]);
            // Counting exact blue pixels, over 100 in both the window and the preview, shows that
            // the whole screen draws and the preview uses the layer's colour.
            assertTrue(names[kind], pixels(style.getWindow().getDecorView(), Color.BLUE) > 100 && pixels(preview, Color.BLUE) > 100);
            // The layers have no HEIGHT column, so the classification fails and the same preview
            // view must still be in place.
            classify(style, "HEIGHT");
            assertEquals(style.getString(R.string.style_unique_values_layer_unable_to_create), ShadowToast.getTextOfLatestToast());
            assertTrue(!style.isFinishing() && style.findViewById(previews[kind]) == preview);

            // the colour dialog: the hue at its top, saturation and value full: red
            style.findViewById(colourFrames[kind]).performClick();
            ShadowLooper.idleMainLooper();
            android.app.AlertDialog colours = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            // A tap at x = 1, y = 0 picks the hue at the top of the hue bar, which the asserts
            // below show to be red.
            tap(colours.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 1, 0);
            View satVal = colours.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
            // The right edge at the top of the saturation and value square gives full saturation
            // and value, so the colour is pure red.
            tap(satVal, satVal.getWidth(), 0);
            colours.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The preview must be redrawn in red with no blue left.
            assertTrue(names[kind], pixels(preview, Color.RED) > 100 && pixels(preview, Color.BLUE) == 0);
            // Menu item 1 saves the style and finishes the screen, as it did for the WMS layer.
            assertTrue(shadowOf(style).clickMenuItem(1));
            assertTrue(style.isFinishing());
            MetaDatabaseHelper helper = new MetaDatabaseHelper(style);
            try {
                MapLayer layer = helper.getDaoFor(MapLayer.class).queryForId(style.getIntent().getIntExtra("mapLayerId", -1));
                helper.getDaoFor(Style.class).refresh(layer.getStyle());
                String sld = layer.getStyle().getSldXml();
                // The saved SLD holds the red as #FF0000, and no trace of the blue #0000FF is
                // left.
                assertTrue(sld, sld.contains("#FF0000") && !sld.contains("#0000FF"));
            } finally {
                helper.close();
            }

            // The style screen is opened again so that it loads the saved style before the
            // classification.
            style = styleScreen(layers, vectors, names[kind]);
            classify(style, "CLASS");
            // A classification on CLASS, whose values are numbers, switches the screen to the
            // classification view and its title.
            assertEquals(style.getString(R.string.style_classification), style.getTitle().toString());
            ListView classes = style.findViewById(android.R.id.list);
            // Asking for two classes gives three rows in the class list.
            assertEquals(3, classes.getAdapter().getCount());
            View row = classes.getAdapter().getView(1, null, classes);
            // A row built by the adapter has no size; it is measured at the map's width with a
            // free height and laid out so that it can be drawn.
            row.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            View rowPreview = ((ViewGroup) row).getChildAt(0);
            // opaquePixels counts fully opaque pixels, so the check holds whatever colour the
            // class's symbol has.
            assertTrue(names[kind], opaquePixels(style.getWindow().getDecorView()) > 0 && opaquePixels(rowPreview) > 100);
            rowPreview.performClick();
            // Clicking the row's preview starts the single-symbol editor for that class, and its
            // class is read from the intent.
            ShadowActivity.IntentForResult edit = shadowOf(style).getNextStartedActivityForResult();
            Activity editor = Robolectric.buildActivity(Class.forName(edit.intent.getComponent().getClassName()).asSubclass(Activity.class), edit.intent).setup().get();
            assertTrue(edit.intent.getComponent().getClassName(), opaquePixels(editor.getWindow().getDecorView()) > 0
                    && opaquePixels(editor.findViewById(previews[kind])) > 100);
            editor.finish();
            style.finish();
        }
        layers.finish();
        // The RESULT_OK makes the main screen reload the map with the three restyled layers.
        shadowOf(main).receiveResult(layersRequest.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // the map's tiles come from a background renderer: wait until each row's are drawn
        waitFor(() -> !mapView.isReloading());
        waitFor(() -> java.util.stream.IntStream.range(0, rows.length)
                .allMatch(i -> redPixels(mapView, w * 0.3f, rows[i]) > 20 && redPixels(mapView, w * 0.7f, rows[i]) > 20));
        for (float row : rows) {
            // The message gives the red counts at both spots, so a failure shows which feature of
            // which row is missing.
            assertTrue("nothing red at " + row + ": " + redPixels(mapView, w * 0.3f, row) + ", " + redPixels(mapView, w * 0.7f, row),
                    redPixels(mapView, w * 0.3f, row) > 20 && redPixels(mapView, w * 0.7f, row) > 20);
        }
    }

    private static double[] mapPoint(MapViewSettings map, float x, float y) {
        // The map settings turn a screen position into map coordinates, which the shapefile stores
        // as x and y.
        MapPoint p = map.mapCoordsFromScreenCoords(x, y);
        return new double[]{p.x, p.y};
    }

    /** The style screen of the named layer of a layer list (its options' style button). */
    private static LayerStyleActivity styleScreen(MapLayerConfigActivity layers, ListView list, String name) {
        // The options button is in the named row, found by its exact text.
        list.getAdapter().getView(positionOf(list, name), null, list).findViewById(R.id.layers_row_options_button).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) layers.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.edit_style_btn).performClick();
        ShadowActivity.IntentForResult styleRequest = shadowOf(layers).getNextStartedActivityForResult();
        return Robolectric.buildActivity(LayerStyleActivity.class, styleRequest.intent).setup().get();
    }

    /** The style screen's classification (its menu) on the given column, into two classes. */
    private static void classify(LayerStyleActivity style, String column) {
        // Menu item 2 of the style screen opens the classification form as a fragment tagged
        // style_classification.
        assertTrue(shadowOf(style).clickMenuItem(2));
        ShadowLooper.idleMainLooper();
        View form = style.getSupportFragmentManager().findFragmentByTag("style_classification").getView();
        ((TextView) form.findViewById(R.id.style_classification_column)).setText(column);
        ((TextView) form.findViewById(R.id.style_classification_column_number)).setText("2");
        form.findViewById(R.id.ok).performClick();
        // Idling the looper lets the classification's result, a toast or a new view, appear before
        // the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /** The view draws; the number of its pixels of the given colour. */
    private static int pixels(View view, int colour) {
        // The view must already have been laid out; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact ARGB matches count, so blended edge pixels of another shade do not.
                n += bitmap.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    /** The view draws; the number of its opaque pixels. */
    private static int opaquePixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only pixels with alpha 255 count, so transparent and partly transparent pixels
                // do not.
                n += Color.alpha(bitmap.getPixel(x, y)) == 255 ? 1 : 0;
            }
        }
        return n;
    }

    /** The map view draws; the number of red pixels within 10 pixels of (x, y). */
    private static int redPixels(MapView mapView, float x, float y) {
        // The whole map view is drawn, and only the 21 by 21 square around (x, y) is counted, at
        // most 441 pixels.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        int n = 0;
        for (int i = (int) x - 10; i <= x + 10; i++) {
            for (int j = (int) y - 10; j <= y + 10; j++) {
                // Only pixels exactly equal to opaque red count toward the total.
                n += bitmap.getPixel(i, j) == Color.RED ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The forest-management system's data (stand-in's directory): the login jan, two forestries of the database
     * and its forest data (a subarea layer's shapefile and the forest database).
     */
    private static File forestrySystem(File dir, String db) throws Exception {
        // The database's files sit in a subdirectory named after the database, and users.txt in
        // the directory itself.
        File data = new File(dir, db);
        data.mkdirs();
        java.nio.file.Files.write(new File(dir, "users.txt").toPath(), "jan:tajne\n".getBytes("UTF-8"));
        // Each line holds a forestry's address and name separated by a comma, and the import
        // screen shows each line as one row.
        java.nio.file.Files.write(new File(data, "forestries.txt").toPath(), "01-02-03,Nadl. Dobra\n01-02-04,Nadl. Wysoka\n".getBytes("UTF-8"));
        for (String ext : new String[]{".shp", ".shx", ".dbf"}) {
            // Each shapefile part's content is just its own file name, enough for the files to
            // exist and be packed.
            java.nio.file.Files.write(new File(data, "wydz_pol" + ext).toPath(), ("wydz_pol" + ext).getBytes("UTF-8"));
        }
        // The 64 KiB forest database comes from a Random seeded with 1, so its bytes are the same
        // on every run.
        byte[] forestDb = new byte[64 * 1024];
        new java.util.Random(1).nextBytes(forestDb);
        java.nio.file.Files.write(new File(data, "SILP.db").toPath(), forestDb);
        return dir;
    }

    /**
     * The options dialog of the named layer of a layer list (its row's options button).
     */
    private static Dialog layerOptions(MapLayerConfigActivity layers, ListView list, String name) {
        // The row is found by its exact text, and its options button shows the layer options
        // dialog.
        list.getAdapter().getView(positionOf(list, name), null, list).findViewById(R.id.layers_row_options_button).performClick();
        ShadowLooper.idleMainLooper();
        // dialogOf returns the showing options dialog, or fails the test if none is shown.
        return dialogOf(layers, LayerOptionsDialogFragment.class);
    }

    private static Dialog dialogOf(AppCompatActivity activity, Class<? extends DialogFragment> type) {
        // The first fragment of the given class whose dialog exists and is showing is taken, so a
        // dismissed dialog of the same class is passed over.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        // The failure lists the fragments that are there, to show which dialog was shown instead.
        throw new AssertionError("no " + type.getSimpleName() + " in " + activity.getSupportFragmentManager().getFragments());
    }

    /**
     * wells.zip: a point shapefile of two wells (EPSG:2180) with their names.
     */
    private static File zippedShapefile(File dir) throws Exception {
        // The shapefile's files go into a wells directory, and the zip is named after that
        // directory.
        File shp = new File(dir, "wells");
        shp.mkdirs();
        // The two points are given in the map's coordinate system, with W-1 and W-2 in the NAME
        // column.
        PointShapefile.write(shp, "wells", "NAME", new double[][]{{500100, 300100}, {500300, 300200}}, new String[]{"W-1", "W-2"});
        return zip(shp);
    }

    /** A zip of the directory's files, beside it. */
    private static File zip(File dir) throws Exception {
        // The zip is written beside the directory, named after it with .zip added.
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
        // The entries are flat, named by file name only, so the zip holds no directories.
        for (File f : dir.listFiles()) {
            out.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
            out.write(java.nio.file.Files.readAllBytes(f.toPath()));
            out.closeEntry();
        }
        out.close();
        return zip;
    }


    /**
     * A GeoPackage with one tile pyramid in EPSG:2180, made with the app's own GeoPackage scripts.
     */
    private static File geoPackage(File file, Context ctx) throws Exception {
        // The old file is deleted first so that each run starts from an empty database.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (int script : new int[]{R.raw.gpkg_create_empty_structure, R.raw.gpkg_insert_spatial_ref_sys}) {
            // Each script is split on semicolons and runs one statement at a time, skipping the
            // blank pieces left around them.
            for (String statement : new RawResourcesTextReader(ctx.getResources(), "UTF-8").readText(script).split(";")) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        }
        RawResourcesTextReader r = new RawResourcesTextReader(ctx.getResources(), "UTF-8");
        // The pyramid script is a template whose ${tableName} is replaced by the tile table's
        // name.
        db.execSQL(r.readText(R.raw.gpkg_create_pyramid_structure).replace("${tableName}", "orto_tiles"));
        // The tile matrix set covers 500000 to 501024 in x and 300000 to 301024 in y in coordinate
        // system 2180, a 1024-unit square.
        db.execSQL(r.readText(R.raw.gpkg_insert_tile_matrix_set), new Object[]{"orto_tiles", 2180, 500000.0, 300000.0, 501024.0, 301024.0});
        // Zoom 0 is 4 by 4 tiles of 256 pixels at 1.0 unit a pixel: 4 × 256 × 1.0 = 1024 units,
        // matching the set's extent.
        db.execSQL(r.readText(R.raw.gpkg_insert_tile_matrix), new Object[]{"orto_tiles", 0, 4, 4, 256, 256, 1.0, 1.0});
        // The contents row registers the table as tiles, with the same extent and coordinate
        // system as the matrix set.
        db.execSQL(r.readText(R.raw.gpkg_insert_contents), new Object[]{"orto_tiles", "tiles", "orto_tiles", "", 500000.0, 300000.0, 501024.0, 301024.0, 2180});
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A single PNG tile of a new bitmap, whose pixels are all transparent, is stored at zoom
        // 0, column 0, row 0.
        db.execSQL("INSERT INTO orto_tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (0, 0, 0, ?)", new Object[]{png.toByteArray()});
        db.close();
        return file;
    }

    /**
     * A forest range with one stand and a plan for it, as the forest data import leaves them in the data database.
     */
    private static void fillForestData() {
        // The rows are written straight into the data database at its default path, opened
        // read-write.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                pl.com.norveno.android.amldata.AMLDatabase.getDbPathDefault(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO f_forest_range (forest_range_name, f_range_adress) VALUES ('Leśnictwo Borki', '01-23-4')");
        // The stand's address starts with the range's address, 01-23-4, and the properties screen
        // shows that address.
        db.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd) VALUES (1, '01-23-4-05-12    -a   -00', 'WYDZIEL')");
        // The plan entry points to the stand through object_ref 1, the stand's internal number.
        db.execSQL("INSERT INTO f_object_measures (plan_pos, plan_year, object_ref) VALUES ('P1', 2024, 1)");
        db.close();
    }

    private static int positionOf(ListView list, String text) {
        // Each row view is built from the adapter, so rows that have not been scrolled into view
        // are searched too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contains compares whole strings, so the text must equal one TextView's text exactly
            // and not just a part of it.
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        // The failure lists every row's texts to show what the list held.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static int positionOf(ViewGroup rows, String text) {
        // Only the direct children are searched, each by the texts of its own subtree.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(rows));
    }

    private static ListView listIn(View v) {
        // The search is depth first and returns the first ListView it meets, the view itself
        // included.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        // null means the tree holds no ListView.
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // The texts come in depth-first order of the tree.
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A ListView is expanded through its adapter rather than its children, so every row
        // counts, not just those on screen.
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each row is built anew with getView(i, null, list), so the texts come from fresh
                // row views and not from the ones on screen.
                collect(list.getAdapter().getView(i, null, list), out);
            }
        } else if (v instanceof TextView) {
            // EditText and Button extend TextView, so the texts typed into fields and the button
            // labels are collected too.
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            // Other ViewGroups are searched child by child, and any other view adds nothing.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
