package pl.com.norveno.android.libs.mlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.nextService;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudImportActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldSerializer;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tcloud.TCloudServiceLayer;
import stubs.servers.TileServer;

/**
 * Cloud vector data from the main screen: main menu, map layers, the vector tab's add, from the cloud: the cloud data
 * screen lists the layers of the TCloud stand-in's data set that have features in the part of the map the main screen
 * shows (not the one that has none there); two picked are downloaded, ImportOSMDataService takes the package (each
 * layer clipped to that area) into the vector database, and the main screen draws both layers. The cloud data screen
 * left before the service answers its layer request with an error stays closed without a crash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// own sandbox (fresh statics) for the app's start, as in MainScreenMapToolsTest
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.tcloud")
public class MainScreenCloudVectorsTest {

    @Test
    public void cloudLayersPickedForTheMapAreaAreImportedAndDrawn() throws Exception {
        MLasLiteMainActivity main = startMainScreen();
        MapView mapView = main.getMapView();
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        float w = mapView.getWidth(), h = mapView.getHeight();
        int srid = settings.getMapReferenceSystem().getSRID();
        MapExtent shown = settings.getMapExtentOfCanvas();

        // the data set: two roads, one across the shown area and beyond it, one far away; a forest in the lower half;
        // wells far away
        TileServer cloud = new TileServer(new URL(main.getString(R.string.tcloud_layers_list_url)).getPort());
        cloud.setCloudPackageNames(main.getString(R.string.tcloud_map_def_file), main.getString(R.string.tcloud_resources_def_file),
                main.getString(R.string.tcloud_resources_dir));
        MapPoint far = settings.mapCoordsFromScreenCoords(5 * w, 5 * h);
        cloud.addCloudLayer("roads", "Roads", srid, style("roads", Color.RED, true), new String[]{
                wkt("LINESTRING(%s, %s)", settings.mapCoordsFromScreenCoords(-w, h * 0.45f), settings.mapCoordsFromScreenCoords(2 * w, h * 0.45f)),
                wkt("LINESTRING(%s, %s)", far, settings.mapCoordsFromScreenCoords(6 * w, 5 * h))}, new String[]{"Main road", "Far road"});
        cloud.addCloudLayer("forest", "Forest", srid, style("forest", Color.GREEN, false), new String[]{
                wkt("POLYGON((%s, %s, %s, %s, %1$s))", settings.mapCoordsFromScreenCoords(w * 0.3f, h * 0.55f),
                        settings.mapCoordsFromScreenCoords(w * 0.7f, h * 0.55f), settings.mapCoordsFromScreenCoords(w * 0.7f, h * 0.85f),
                        settings.mapCoordsFromScreenCoords(w * 0.3f, h * 0.85f))}, new String[]{"Stand 1"});
        cloud.addCloudLayer("wells", "Wells", srid, style("wells", Color.BLUE, false), new String[]{wkt("POINT(%s)", far)}, new String[]{"W-1"});
        cloud.start();
        try {
            assertTrue(shadowOf(main).clickMenuItem(R.id.map_menu_layers));
            ShadowActivity.IntentForResult layersRequest = shadowOf(main).getNextStartedActivityForResult();
            ActivityController<MapLayerConfigActivity> layersScreen = Robolectric.buildActivity(MapLayerConfigActivity.class, layersRequest.intent).setup();
            MapLayerConfigActivity layers = layersScreen.get();
            ShadowLooper.idleMainLooper();
            layers.findViewById(R.id.vectorsAdd).performClick();
            PopupMenu vectorMenu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(vectorMenu).getOnMenuItemClickListener().onMenuItemClick(vectorMenu.getMenu().findItem(R.id.vector_menu_add_from_cloud));
            ShadowActivity.IntentForResult cloudRequest = shadowOf(layers).getNextStartedActivityForResult();
            layersScreen.pause().stop();
            TCloudMapPreviewActivity preview = Robolectric.buildActivity(TCloudMapPreviewActivity.class, cloudRequest.intent).setup().get();

            // the layers with features in the shown area, both picked
            ListView list = preview.findViewById(R.id.tcloud_layers);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(2, list.getAdapter().getCount());
            String[] listed = new String[2];
            for (int i = 0; i < 2; i++) {
                listed[i] = ((TCloudServiceLayer) list.getAdapter().getItem(i)).getName();
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
            assertEquals("[Roads, Forest]", Arrays.toString(listed));
            preview.findViewById(R.id.download).performClick();

            // the import screen hands them on to the import service, which downloads the package and imports it
            ActivityController<TCloudImportActivity> importScreen = Robolectric.buildActivity(TCloudImportActivity.class,
                    shadowOf(preview).getNextStartedActivity()).setup();
            Robolectric.buildIntentService(ImportOSMDataService.class, nextService(ImportOSMDataService.class)).create().handleIntent().destroy();
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(R.string.tcloud_import_successful), ShadowToast.getTextOfLatestToast());
            assertTrue(importScreen.get().isFinishing());
            assertEquals(1, AMLDatabase.getInstance().getNumberOfGeometries("roads"));
            assertEquals(1, AMLDatabase.getInstance().getNumberOfGeometries("forest"));
            assertFalse(AMLDatabase.getInstance().table_exists("wells"));
            // the road comes clipped to the shown area
            Stmt road = AMLDatabase.getInstance().prepare("SELECT MbrMinX(Transform(Geometry, ?)), MbrMaxX(Transform(Geometry, ?)) FROM roads");
            road.bind(1, srid);
            road.bind(2, srid);
            assertTrue(road.step());
            assertEquals(shown.getMinX(), road.column_double(0), shown.getWidth() * 0.001);
            assertEquals(shown.getMaxX(), road.column_double(1), shown.getWidth() * 0.001);
            road.close();

            // back to the map: the layer screen, then the main screen, which loads the map again and draws both layers
            importScreen.pause().stop().destroy();
            preview.findViewById(R.id.back_to_map).performClick();
            shadowOf(layers).receiveResult(cloudRequest.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
            layersScreen.restart().start().resume();
            ShadowLooper.idleMainLooper();
            layers.finish();
            shadowOf(main).receiveResult(layersRequest.intent, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
            ShadowLooper.idleMainLooper();

            waitFor(() -> pixels(mapView, w * 0.2f, h * 0.45f, Color.RED) > 100 && pixels(mapView, w / 2, h * 0.7f, Color.GREEN) > 200);
            assertTrue("the road is not drawn", pixels(mapView, w * 0.2f, h * 0.45f, Color.RED) > 100);
            assertTrue("the forest is not drawn", pixels(mapView, w / 2, h * 0.7f, Color.GREEN) > 200);
            assertEquals(0, pixels(mapView, w * 0.15f, h * 0.7f, Color.GREEN) + pixels(mapView, w * 0.15f, h * 0.7f, Color.RED));

            // the cloud data screen left before the service answers its layer request with an error: the late error
            // does not crash the app
            cloud.stop();
            CountDownLatch left = new CountDownLatch(1);
            CountDownLatch answered = new CountDownLatch(1);
            HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(main.getString(R.string.tcloud_layers_list_url)).getPort()), 0);
            failing.createContext("/", ex -> {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ex.sendResponseHeaders(500, -1);
                ex.close();
                answered.countDown();
            });
            failing.start();
            try {
                Robolectric.buildActivity(TCloudMapPreviewActivity.class, cloudRequest.intent).setup().pause().stop().destroy();
                left.countDown();
                waitFor(() -> answered.getCount() == 0);
                long end = System.currentTimeMillis() + 1000;
                waitFor(() -> System.currentTimeMillis() > end);
            } finally {
                failing.stop(0);
            }
        } finally {
            cloud.stop();
        }
    }

    /** "x y" pairs of the points in a WKT template. */
    private static String wkt(String template, MapPoint... points) {
        Object[] pairs = new Object[points.length];
        for (int i = 0; i < points.length; i++) {
            pairs[i] = String.format(Locale.ROOT, "%f %f", points[i].x, points[i].y);
        }
        return String.format(Locale.ROOT, template, pairs);
    }

    /** An SLD of one rule: a line of the colour, or a polygon filled with it. */
    private static String style(String layer, int color, boolean line) throws Exception {
        Rule rule = new Rule();
        rule.setTitle(layer);
        if (line) {
            LineSymbolizer symbolizer = new LineSymbolizer(layer, rule.getMinScale(), rule.getMaxScale());
            symbolizer.setStroke(new Stroke());
            symbolizer.setStrokeColor(color);
            symbolizer.setStrokeWidth(8);
            rule.addLineSymbolizer(symbolizer);
        } else {
            PolygonSymbolizer symbolizer = new PolygonSymbolizer(layer, rule.getMinScale(), rule.getMaxScale());
            Fill fill = new Fill();
            fill.setFillColor(color);
            symbolizer.setFill(fill);
            rule.addPolygonSymbolizer(symbolizer);
        }
        return new SldSerializer(160).serialize(layer, Arrays.asList(rule));
    }

    /** The map view draws; the number of pixels of the colour within 20 pixels of (x, y). */
    private static int pixels(MapView mapView, float x, float y, int color) {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        int n = 0;
        for (int i = Math.max(0, (int) x - 20); i <= Math.min(bitmap.getWidth() - 1, x + 20); i++) {
            for (int j = Math.max(0, (int) y - 20); j <= Math.min(bitmap.getHeight() - 1, y + 20); j++) {
                n += bitmap.getPixel(i, j) == color ? 1 : 0;
            }
        }
        return n;
    }
}
