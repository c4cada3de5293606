/*
 * Robolectric steps that drive the main map screen and its sub-screens: they start activities,
 * click toolbar and settings items, send touch and key events, and search view trees for text.
 * Nearly every step ends by idling the main looper, so that work posted by a click runs before the
 * next step reads the UI. Background work is awaited by polling: sleep, idle the looper, check
 * again, up to a round limit. addVectorZip wires the picker, copy, add-vector screen and importer
 * service together by hand, passing each result back to the layer screen. roadNetwork must run
 * before road, which inserts into its table.
 */
package pl.com.norveno.android.apps.mlaslite8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Steps that the main-screen tests (MainScreen*Test, each in a sandbox of its own) share. Static methods with no
 * state: each sandbox loads this class anew, so they get what they work on as arguments.
 */
public final class MainScreenSteps {

    /**
     * Only static steps; never instantiated.
     */
    private MainScreenSteps() {
    }

    /** Starts the main screen as the app starts it (the licence screen opens on top) and waits for its map. */
    public static MLasLiteMainActivity startMainScreen() throws InterruptedException {
        // setup() runs the activity up to resumed and visible, but the map loads on a background
        // task, so the view may not be ready yet.
        MLasLiteMainActivity main = Robolectric.buildActivity(MLasLiteMainActivity.class).setup().get();
        waitForMap(main.getMapView());
        return main;
    }

    /** The map loader (a background task) loads the selected map: waits until the map view has it to draw. */
    public static void waitForMap(MapView mapView) throws InterruptedException {
        // 1200 rounds of a 50 ms sleep is about a minute; poll never fails by itself, so the
        // assertion below turns a timeout into a test failure.
        poll(1200, mapView::isInitialized);
        assertTrue("the map did not load", mapView.isInitialized());
        // Runs anything the loaded map posted to the main thread before the caller looks at the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run until the condition is met (ten seconds at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms is the ten seconds; no assertion follows, so a caller that needs the
        // condition must check it afterwards.
        poll(200, condition);
    }

    private static void poll(int rounds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once
        // without idling the looper.
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Background threads post their results to the main looper; idling runs those results
            // so the condition can change.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens a section of the main screen's toolbar by its button and clicks the item of the given class in its grid. */
    public static void toolbarItem(Activity main, int sectionButton, Class<?> item) {
        // The section button fills the shared toolbar grid; idling lets its adapter be set before
        // it is read.
        main.findViewById(sectionButton).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = main.findViewById(R.id.toolbar_grid_view);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by class, not position, and the first instance wins.
            if (item.isInstance(adapter.getItem(i))) {
                // A fresh row view is built with a null convertView to stand as the clicked view.
                grid.performItemClick(adapter.getView(i, null, grid), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(item.getSimpleName() + " not in the toolbar");
    }

    /** The position of the settings list's item of the given id. */
    public static int settingsPosition(ListView list, int id) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Every adapter item must be a SettingsAdapterItem, or the cast throws
            // ClassCastException.
            if (((SettingsAdapterItem) list.getAdapter().getItem(p)).getId() == id) return p;
        }
        throw new AssertionError("no settings item " + id);
    }

    /** Clicks the settings list's item of the given id. */
    public static void settingsItem(ListView list, int id) {
        int p = settingsPosition(list, id);
        // The settings id is passed as the row id, so the click listener gets the settings id
        // rather than the adapter's getItemId.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, id);
        ShadowLooper.idleMainLooper();
    }

    /** The next activity the given one started that is of the given class (the licence screen opens on top first). */
    public static Intent next(Activity from, Class<?> of) {
        Intent started;
        do {
            // getNextStartedActivity removes each intent from the shadow's queue, so the skipped
            // ones (other classes, or no component) are gone for later calls; the loop stops at
            // null when the queue is empty.
            started = shadowOf(from).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null || !of.getName().equals(started.getComponent().getClassName())));
        assertNotNull(of.getSimpleName() + " not started", started);
        return started;
    }

    /** The next service started of the given class (the services of the app's start come first). */
    public static Intent nextService(Class<?> of) {
        Intent started;
        do {
            // As in next, skipped service intents are consumed and cannot be fetched again.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !of.getName().equals(started.getComponent().getClassName()));
        assertNotNull(of.getSimpleName() + " not started", started);
        return started;
    }

    /** A tap (down, up) at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        // Down and up share the down time t, with the up 50 ms later, so the view sees one
        // gesture; x and y are relative to the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The device's back key pressed on the screen (down, up). */
    public static void back(Activity screen) {
        View window = screen.getWindow().getDecorView();
        // An activity handles back on the up event after tracking the down, so both are sent
        // through the window.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the drawer slide as the screen's frames draw it. */
    public static void slide(View drawer) {
        View screen = drawer.getRootView();
        // A bitmap the size of the root view to draw into; createBitmap throws
        // IllegalArgumentException if the view has zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            // Forty 20 ms steps advance the looper clock by 800 ms; drawing after each step lets
            // work done while drawing move the drawer on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
    }

    /** The first view in the tree that shows the text. */
    public static View withText(View v, String text) {
        // contentEquals compares the characters, so styled text matches too, but only the whole
        // text; the search is depth-first, parent before its children, and hidden views are
        // included.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts that the tree shows (labels, values, buttons), in order; views that are hidden are left out. */
    public static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<String>();
        collectShown(v, out);
        return out;
    }

    private static void collectShown(View v, List<String> out) {
        // A view that is INVISIBLE or GONE skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Buttons and other TextView subclasses are collected too; an empty text adds "".
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectShown(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Installs the device's documents app, which answers the system file picker's intent. */
    public static void installDocumentsApp(Context context) throws IntentFilter.MalformedMimeTypeException {
        ComponentName documents = new ComponentName("com.example.documents", "com.example.documents.Main");
        // A made-up component known only to Robolectric's package manager, so resolving
        // ACTION_OPEN_DOCUMENT finds an activity; IfNotPresent keeps repeated calls from adding it
        // twice.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(documents);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(documents, filter);
    }

    /**
     * The layer screen's vector tab, add from file: the zip picked with the device's document picker, copied into the app, unpacked
     * and imported; back on the layer screen, which lists the new layer (named as the zip).
     */
    public static void addVectorZip(ActivityController<MapLayerConfigActivity> layersScreen, File zip) throws Exception {
        MapLayerConfigActivity layers = layersScreen.get();
        layers.findViewById(R.id.vectorsAdd).performClick();
        // The add button shows a popup menu; its listener is called directly with the
        // add-from-file item.
        PopupMenu vectorMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(vectorMenu).getOnMenuItemClickListener().onMenuItemClick(vectorMenu.getMenu().findItem(R.id.vector_menu_add_from_file));
        // The picker request is kept so that its result can be sent back with the same intent.
        ShadowActivity.IntentForResult pickZip = shadowOf(layers).getNextStartedActivityForResult();
        // The layer screen is paused and stopped as if the picker covered it, and it is brought
        // back only after every result has arrived.
        layersScreen.pause().stop();
        // The picker's answer is a file URI of the zip.
        shadowOf(layers).receiveResult(pickZip.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ShadowActivity.IntentForResult download = shadowOf(layers).getNextStartedActivityForResult();
        // The copy activity is built from the very intent the layer screen started; its own result
        // code and data are passed back unchanged.
        final DownloadFileFromUriActivity copy = Robolectric.buildActivity(DownloadFileFromUriActivity.class, download.intent).setup().get();
        waitFor(() -> copy.isFinishing());
        shadowOf(layers).receiveResult(download.intent, shadowOf(copy).getResultCode(), shadowOf(copy).getResultIntent());
        ShadowActivity.IntentForResult vectorRequest = shadowOf(layers).getNextStartedActivityForResult();
        final AddVectorFromFileActivity addVector = Robolectric.buildActivity(AddVectorFromFileActivity.class, vectorRequest.intent).setup().get();
        // The add-vector form appears only once the copied file has been read, so the import
        // button is clicked only after that.
        waitFor(() -> addVector.findViewById(R.id.vector_file_input_form).getVisibility() == View.VISIBLE);
        addVector.findViewById(R.id.import_vector).performClick();
        ShadowLooper.idleMainLooper();
        Intent importIntent = shadowOf(addVector.getApplication()).getNextStartedService();
        // Services started earlier, such as at app start, are skipped and consumed until the
        // importer's intent comes.
        while (!VectorAndRasterImporterService.class.getName().equals(importIntent.getComponent().getClassName())) {
            importIntent = shadowOf(addVector.getApplication()).getNextStartedService();
        }
        // The intent service runs synchronously on the test thread: create, handle the one intent,
        // destroy.
        Robolectric.buildIntentService(VectorAndRasterImporterService.class, importIntent).create().handleIntent().destroy();
        waitFor(() -> addVector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addVector).getResultCode());
        shadowOf(layers).receiveResult(vectorRequest.intent, Activity.RESULT_OK, shadowOf(addVector).getResultIntent());
        // Restart, start and resume bring the layer screen back so its list reloads with the new
        // layer.
        layersScreen.restart().start().resume();
        ListView vectors = layers.findViewById(R.id.vectorsList);
        // "roads.zip" gives "roads"; replace removes every ".zip" in the name, not only a trailing
        // one.
        String name = zip.getName().replace(".zip", "");
        waitFor(() -> listed(vectors, name));
    }

    private static boolean listed(ListView list, String text) {
        // While the list has no adapter this returns false, so the poll keeps waiting; each row is
        // built fresh and searched for the exact text.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (withText(list.getAdapter().getView(i, null, list), text) != null) return true;
        }
        return false;
    }

    /** The path finder's road network: an empty g_siec table with its geometry column and spatial index. */
    public static void roadNetwork(AMLDatabase db) throws Exception {
        // dl is left for road to fill from the geometry length.
        db.exec("CREATE TABLE g_siec (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, id_ob TEXT, dl INTEGER,"
                + " wlasnosc TEXT, rodz_dr TEXT, wezel_we INTEGER, wezel_wy INTEGER, stan TEXT, ogr_nosn DOUBLE,"
                + " ogr_brakp TEXT, ogr_pnnach TEXT, ogr_wys DOUBLE, ogr_szer DOUBLE, ogr_nach DOUBLE, szer_j DOUBLE)", null);
        // The geometry column uses SRID 2180, the same as GeomFromText in road; the table must
        // exist first, and the spatial index needs the column.
        db.exec("SELECT AddGeometryColumn('g_siec', 'Geometry', 2180, 'LINESTRING', 'XY')", null);
        db.exec("SELECT CreateSpatialIndex('g_siec', 'Geometry')", null);
    }

    /** A road from node to node, between two points of the screen (fractions of its size), with a vertex every tenth. */
    public static void road(AMLDatabase db, MapView mapView, int from, int to, float x0, float y0, float x1, float y1) throws Exception {
        // Screen-to-map conversion uses the shared map settings, so the road lands where those
        // screen fractions lie at the current map position; the map view must already be laid out.
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        StringBuilder wkt = new StringBuilder("LINESTRING(");
        // Eleven points for i from 0 to 10; with x0 = 0.1, x1 = 0.5 and a width of 1000, screen x
        // runs 100, 140, …, 500.
        for (int i = 0; i <= 10; i++) {
            MapPoint p = settings.mapCoordsFromScreenCoords(mapView.getWidth() * (x0 + (x1 - x0) * i / 10),
                    mapView.getHeight() * (y0 + (y1 - y0) * i / 10));
            // A comma goes before every pair but the first.
            wkt.append(i == 0 ? "" : ", ").append(p.x).append(' ').append(p.y);
        }
        Stmt stmt = db.prepare("INSERT INTO g_siec (id_ob, dl, wlasnosc, rodz_dr, wezel_we, wezel_wy, stan, ogr_nosn,"
                + " ogr_brakp, ogr_pnnach, ogr_wys, ogr_szer, ogr_nach, szer_j, Geometry) VALUES (?, 0, 'DROGI L',"
                + " 'L GLOWNA', ?, ?, 'DOBRY', 0, 'N', 'N', 0, 0, 0, 0, GeomFromText(?, 2180))");
        // id_ob is "from-to": nodes 3 and 7 give "3-7", and they are also bound as wezel_we and
        // wezel_wy; bind indices start at 1.
        stmt.bind(1, from + "-" + to);
        stmt.bind(2, from);
        stmt.bind(3, to);
        stmt.bind(4, wkt.append(')').toString());
        stmt.step();
        stmt.close();
        // Recomputes dl for every row, not just the new one; CAST AS INTEGER truncates, so a
        // length of 152.9 becomes 152.
        db.exec("UPDATE g_siec SET dl = CAST(GLength(Geometry) AS INTEGER)", null);
    }
}
