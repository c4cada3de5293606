package pl.com.jaldetra.pdfprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.nextService;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.PrintMapToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import stubs.servers.FirePositionsServerStandIn;
import stubs.servers.TileServer;

/**
 * PDF print from the main screen: the toolbar's print item starts the extent picker on the map, its accept button
 * opens the print screen, whose service writes the PDF of the picked extent; the PDF is read back. The fire
 * positions component of the main screen draws the users' positions that the fire sync receives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// own sandbox (fresh statics) for the app's start, as in MainScreenMapToolsTest
@Config(shadows = {MountedExternalStorage.class, PdfPageImageWriter.class}, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.jaldetra.pdfprint.model")
public class MainScreenPdfPrintTest {

    private TileServer server;

    @Before
    public void startTileServer() throws Exception {
        server = new TileServer(0).start();
    }

    @After
    public void stopTileServer() {
        server.stop();
    }

    @Test
    public void printToolWritesAnA4PdfOfThePickedExtent() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the map loader (a background task) sets the map's CRS, then the map view's extent that the picker starts from
        MLasLiteMainActivity activity = startMainScreen();
        MapView mapView = activity.getMapView();
        addWmsLayer(activity, "http://127.0.0.1:" + server.getPort() + "/wms");

        new PrintMapToolbarItem().startMapTool(MapComponent.getInstance());
        ShadowLooper.idleMainLooper();
        View accept = mapView.findViewWithTag(R.drawable.ic_accept_light);
        assertNotNull("the extent picker's accept button is not on the map toolbar", accept);
        Shadows.shadowOf(activity).getNextStartedActivity(); // the licence screen, opened on top at the start
        accept.performClick();
        ShadowLooper.idleMainLooper();

        Intent print = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfPrintActivity.class.getName(), print.getComponent().getClassName());
        assertTrue(print.getStringExtra("geometryWkt").startsWith("POLYGON"));

        ActivityController<PdfPrintActivity> printScreen = Robolectric.buildActivity(PdfPrintActivity.class, print).setup();
        Robolectric.buildService(PdfPrintService.class, nextService(PdfPrintService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 600 && !printScreen.get().isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(printScreen.get()).getResultCode());
        File pdf = new File(Shadows.shadowOf(printScreen.get()).getResultIntent().getStringExtra(PdfPrintService.PDF_PATH));

        // read back: one A4 page (595 x 842 pt) whose map frame is filled with the WMS map the stand-in drew
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/MediaBox [0 0 595 842]"));
        Matcher image = Pattern.compile("/Width (\\d+) /Height (\\d+).*?stream\n", Pattern.DOTALL).matcher(text);
        assertTrue(image.find());
        int w = Integer.parseInt(image.group(1)), h = Integer.parseInt(image.group(2));
        byte[] rgb = new byte[w * h * 3];
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, image.end(), bytes.length - image.end());
        assertEquals(rgb.length, inflater.inflate(rgb));
        int drawn = 0, frame = 0;
        for (int y = 40; y < 800; y++) {
            for (int x = 40; x < 555; x++, frame++) {
                int i = (y * w + x) * 3;
                if ((rgb[i] & rgb[i + 1] & rgb[i + 2] & 0xff) != 0xff) drawn++;
            }
        }
        assertTrue("map frame mostly empty: " + drawn + " of " + frame, drawn > frame / 2);
        assertTrue(server.requests.get("GetMap").get() > 0);

        // the print is offered in a notification that opens the PDF
        android.app.Notification offered = Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(NotificationChannels.PDF_PRINT.getChannelID());
        Intent view = Shadows.shadowOf(offered.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith(pdf.getName()));

        // the app starts once per sandbox: the fire positions job runs on the same main screen
        fireSyncDrawsTheOtherUsersPositionOnTheMap(activity);
    }

    /** The main screen's fire positions component draws the other users' positions that the fire sync receives. */
    private static void fireSyncDrawsTheOtherUsersPositionOnTheMap(MLasLiteMainActivity activity) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FirePositionsServerStandIn fireServer = new FirePositionsServerStandIn(18091)
                .addUser("ranger", "pine").addUser("forester", "oak").start();
        try {
            // the other user's phone has sent its position
            String token = new ObjectMapper().readTree(post("api/login", null, "{\"username\":\"forester\",\"password\":\"oak\"}")).get("token").asText();
            post("api/position", token, "{\"latitude\":52.2297,\"longitude\":21.0122}");

            // logged in as the settings screen leaves it; the sync service starts as FireConfigActivity starts it
            FireSettingsPersister.setLogin(app, "ranger");
            FireSettingsPersister.setPass(app, "pine");
            FireSettingsPersister.setInterval(app, 200L);
            ServiceController<FireSyncService> sync = Robolectric
                    .buildService(FireSyncService.class, new Intent(app, FireSyncService.class)).create().startCommand(0, 1);
            Field field = MLasLiteMainActivity.class.getDeclaredField("firePositionsMapComponent");
            field.setAccessible(true);
            Object component = field.get(activity);
            Field labelsField = FirePositionsMapComponent.class.getDeclaredField("usersLayerLabels");
            labelsField.setAccessible(true);
            MemoryMapLayer<?, ?> labels = null;
            for (int i = 0; i < 200 && (labels == null || labels.getRowsCount() == 0); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                labels = (MemoryMapLayer<?, ?>) labelsField.get(component);
            }
            assertNotNull("no user layer on the map", labels);
            assertTrue(activity.getMapView().getTemporalLayers().indexOf(labels) >= 0);
            assertEquals(1, labels.getRowsCount());
            assertEquals("forester", labels.getRow(0).tag);
            // the service's end ("fireSyncStateFinishAction", taken by the main screen) takes the users off the map
            sync.destroy();
            ShadowLooper.idleMainLooper();
            assertNull(labelsField.get(component));
        } finally {
            fireServer.stop();
        }
    }

    private static String post(String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18091/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A WMS layer of the stand-in on the current map, stored as AddWMSLayerTask stores it. */
    private static void addWmsLayer(Context context, String url) throws Exception {
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        WmsServer wmsServer = new WmsServer();
        wmsServer.setName("stand-in");
        wmsServer.setUrl(url);
        wmsServer.setOnlineResource(url);
        wmsServer.setVersion("1.3.0");
        wmsServer.setCrsToQuery("CRS");
        wmsServer.setImageFormat("image/png");
        helper.getDaoFor(WmsServer.class).create(wmsServer);
        LayerWms layerWms = new LayerWms();
        layerWms.setWmsServer(wmsServer);
        layerWms.setLayerList("forest");
        layerWms.setStyleList("");
        layerWms.setCrs(AppProperties.getInstance().getSelectedMapCrs());
        helper.getDaoFor(LayerWms.class).create(layerWms);
        Layer layer = layerWms.createCorespondingLayer(helper, "forest");
        MapLayer mapLayer = new MapLayer();
        mapLayer.setMap(QueryHelper.getCurrentMap(helper));
        mapLayer.setLayer(layer);
        mapLayer.setName(layer.getName());
        mapLayer.setOrderKey(1);
        helper.getDaoFor(MapLayer.class).create(mapLayer);
        OpenHelperManager.releaseHelper();
    }
}
