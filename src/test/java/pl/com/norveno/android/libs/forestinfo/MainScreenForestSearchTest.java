package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.nextService;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.shownTexts;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.tap;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.toolbarItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dorvoza.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProForestInfoSearchToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProForestInfoToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Forest search from the main screen: the app starts as in AppStartTest, the forest data (as an import leaves it in
 * the app's data database) holds a compartment and its two subareas; the toolbar's forest search item opens the search
 * type picker, the subarea search screen's search runs the search service, the map screen selects the found subareas
 * and lists them in the result table, and its export writes them into an Excel sheet offered for sharing. Then, from the
 * forest toolbar section: forest info of a tapped stand with each section and tab, the address search, the sketches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// own sandbox (fresh statics) for the app's start, as in MainScreenMapToolsTest
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.forestinfo.utils")
public class MainScreenForestSearchTest {

    @Test
    public void foundSubareasAreListedOnTheMapScreen() throws Exception {
        MLasLiteMainActivity main = startMainScreen();
        fillForestData(AMLDatabase.getDbPathDefault());

        toolbarItem(main, R.id.toolbar_open_close_forest_tools, MLasProForestInfoSearchToolbarItem.class);
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no search type picker", types);
        // the first type is the subarea search
        clickItem(types.getListView(), 0);

        Intent searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ForestInfoSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ForestInfoSearchActivity> searchScreen =
                Robolectric.buildActivity(ForestInfoSearchActivity.class, searchIntent).setup();
        ForestInfoSearchActivity search = searchScreen.get();
        ShadowLooper.idleMainLooper();
        List<String> searchTabs = texts(search.getWindow().getDecorView());
        assertTrue(searchTabs.toString(), searchTabs.containsAll(Arrays.asList("Subarea", "Site", "Storeys", "Species", "Measures", "Nature protection")));

        // the Lite edition searches by the form (its predefined filters are for the full edition): an empty form
        // finds every subarea, not the compartment's own row
        assertTrue(shadowOf(search).clickMenuItem(R.id.forestinfo_search_btn));
        ShadowLooper.idleMainLooper();

        // the search ends while the screen is paused but still shown (a window over it): its result still reaches it
        searchScreen.pause();
        Robolectric.buildIntentService(ForestInfoSearchService.class, nextService(ForestInfoSearchService.class)).create().handleIntent();
        ShadowLooper.idleMainLooper();

        // the search screen hands the selection back to the map screen
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        long selectionId = result.getLongExtra(ForestInfoSearchActivity.SELECTION_ID_KEY, 0);
        assertEquals(Arrays.asList(11L, 12L), selectedSubareas(selectionId));

        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, result);
        waitFor(() -> texts(resultTable(main)).indexOf("01-23-4-05-12    -b   -00") >= 0);
        List<String> shown = texts(resultTable(main));
        assertTrue(shown.toString(), shown.contains("01-23-4-05-12    -a   -00"));
        assertTrue(shown.toString(), shown.contains("01-23-4-05-12    -b   -00"));
        assertTrue(shown.toString(), !shown.contains("01-23-4-05-12    -    -00"));
        assertEquals(Long.valueOf(selectionId), main.getSubareaSearchResultHandler().getLastSearchSelectionId());
        // and on the map: the map's selection holds the two subareas
        assertEquals(Integer.valueOf(2), RecordSelectionServiceFactory.getInstance().getService().getSelection().itemsCount);
        assertTrue(!MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty());

        // the result table's export: an Excel sheet of the found subareas, offered for sharing
        Fragment table = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals("ResultTableFragment")) table = f;
        }
        ((android.app.AlertDialog) ((DialogFragment) table).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment") != null);
        Fragment share = main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull(share);
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(new java.io.File(share.getArguments().getString("fileUriKey"))).getSheet(0);
        List<String> cells = new ArrayList<String>();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (jxl.Cell c : sheet.getRow(r)) cells.add(c.getContents());
        }
        assertTrue(cells.toString(), cells.contains("01-23-4-05-12    -a   -00") && cells.contains("01-23-4-05-12    -b   -00"));
        assertTrue(cells.toString(), cells.contains("Subareas found: 2 of 3"));
        // the sheet's head: the selection's description and the column titles, in words
        assertTrue(cells.toString(), cells.contains("Search: subareas found by stand data") && cells.contains("Forest address"));
        // a found subarea without an area (sub_area NULL): the export still writes the sheet, its area left out of the sum
        AMLDatabase.getInstance().exec("UPDATE f_subarea SET sub_area = NULL WHERE arodes_int_num = 12", null);
        ((android.app.AlertDialog) ((DialogFragment) table).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment") != share);
        Fragment shareNoArea = main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertTrue("no sheet written", shareNoArea != share);
        sheet = jxl.Workbook.getWorkbook(new java.io.File(shareNoArea.getArguments().getString("fileUriKey"))).getSheet(0);
        cells.clear();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (jxl.Cell c : sheet.getRow(r)) cells.add(c.getContents());
        }
        assertTrue(cells.toString(), cells.contains("01-23-4-05-12    -b   -00") && cells.contains("Area: 4.25 ha"));
        AMLDatabase.getInstance().exec("UPDATE f_subarea SET sub_area = 1.5 WHERE arodes_int_num = 12", null);

        forestInfoOfATappedSubarea(main);
        addressSearchFromTheForestToolbar(main);
        sketchesFromTheForestToolbar(main);
    }

    /**
     * The forest toolbar's address search: the forest range, its compartment and the compartment's subarea (one each)
     * make up subarea 11's address, which the dialog shows; its search selects subarea 11's polygon on the map, and the
     * toolbar then offers to remove that selection.
     */
    private static void addressSearchFromTheForestToolbar(MLasLiteMainActivity main) throws Exception {
        AMLDatabase db = AMLDatabase.getInstance();
        // the forest data import replaces the template's empty forest layer tables with the package's
        db.drop_geometry_table("les_pol", "Geometry");
        db.drop_geometry_table("oddz_pol", "Geometry");
        db.exec("CREATE TABLE les_pol (id_adres INTEGER, adr_les TEXT, nzw_les TEXT)", null);
        db.exec("CREATE TABLE oddz_pol (id_adres INTEGER, adr_les TEXT)", null);
        db.exec("INSERT INTO les_pol VALUES (7, '01-23-4-05', 'Range')", null);
        db.exec("INSERT INTO oddz_pol VALUES (10, '01-23-4-05-12    -    -00')", null);
        db.exec("INSERT INTO f_forest_range (f_range_adress, forest_range_name) VALUES ('01-23-4-05', 'Range')", null);

        toolbarItem(main, R.id.toolbar_open_close_forest_tools, pl.com.norveno.android.libs.mlasextension.toolbar.MLasProAddressForestSearchToolbarItem.class);
        pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog search = (pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog)
                main.getMapView().getFragmentManager().findFragmentByTag(pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog.TAG);
        assertNotNull("no address search shown", search);
        TextView address = search.getDialog().findViewById(R.id.adress_forest_search_adressForestValue);
        waitFor(() -> "01-23-4-05-12    -a   -00".equals(address.getText().toString()));
        assertEquals("01-23-4-05-12    -a   -00", address.getText().toString());
        ((androidx.appcompat.app.AlertDialog) search.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        pl.com.norveno.android.geo.SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
        // the forest search's selection (of both subareas) stands until the address search's replaces it
        waitFor(() -> !selection.isSelectionEmpty() && "address_forest_search_form_dialog".equals(selection.getSelectionInfo().searchType));
        assertEquals("wydz_pol", selection.getSelectionInfo().referencedTable);
        assertEquals(Integer.valueOf(1), selection.getSelectionInfo().itemsCount);
        toolbarItem(main, R.id.toolbar_open_close_forest_tools, pl.com.norveno.android.libs.mlas.toolbar.RemoveSelectionToolbarItem.class);
        assertTrue(selection.isSelectionEmpty());
    }

    /**
     * The forest toolbar's sketches item: the list shows both sketches, its filter (cutting sketches) leaves one, which
     * "show on map" hands to the map screen: the sketch tool zooms to the sketch's polygon; its PDF button offers the
     * sketch's document, its details button opens the sketch details.
     */
    private static void sketchesFromTheForestToolbar(MLasLiteMainActivity main) throws Exception {
        pl.com.norveno.android.mapview.MapView mapView = main.getMapView();
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        int crs = AppProperties.getInstance().getSelectedMapCrs();
        float w = mapView.getWidth(), h = mapView.getHeight();
        MapPoint c = settings.mapCoordsFromScreenCoords(w * 0.5f, h * 0.5f);
        AMLDatabase db = AMLDatabase.getInstance();
        db.drop_geometry_table("szkic_pol", "Geometry");
        db.exec("CREATE TABLE szkic_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, id_szkic INTEGER)", null);
        Stmt stmt = db.prepare("SELECT AddGeometryColumn('szkic_pol', 'Geometry', ?, 'MULTIPOLYGON', 'XY')");
        stmt.bind(1, crs);
        stmt.step();
        stmt.close();
        stmt = db.prepare("INSERT INTO szkic_pol (id_szkic, Geometry) VALUES (21, CastToMultiPolygon(BuildMbr(?, ?, ?, ?, ?)))");
        stmt.bind(1, c.x + 5000);
        stmt.bind(2, c.y + 5000);
        stmt.bind(3, c.x + 5200);
        stmt.bind(4, c.y + 5200);
        stmt.bind(5, crs);
        stmt.step();
        stmt.close();

        toolbarItem(main, R.id.toolbar_open_close_forest_tools, pl.com.norveno.android.libs.mlasextension.toolbar.MLasProSketchesToolbarItem.class);
        Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<pl.com.norveno.android.libs.mlasextension.mapview.delegates.MLasLiteSketchesActivity> listController =
                Robolectric.buildActivity(pl.com.norveno.android.libs.mlasextension.mapview.delegates.MLasLiteSketchesActivity.class, listIntent).setup();
        pl.com.norveno.android.libs.forestinfo.sketches.SketchesActivity list = listController.get();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView rows = recycler(list.getWindow().getDecorView());
        assertEquals(2, rows.getAdapter().getItemCount());

        // the filter screen: sketch type "cutting"
        assertTrue(shadowOf(list).clickMenuItem(1));
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        pl.com.norveno.android.libs.forestinfo.sketches.SketchesFilterActivity filter =
                Robolectric.buildActivity(pl.com.norveno.android.libs.forestinfo.sketches.SketchesFilterActivity.class, filterIntent).setup().get();
        filter.findViewById(R.id.tvSketchType).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        filter.findViewById(R.id.bSaveFiltrGeneral).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ShadowLooper.idleMainLooper();
        rows = recycler(list.getWindow().getDecorView());
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertTrue(texts(rows).toString(), texts(rows).contains("01-23-4-05-12    -a   -00".substring(8)));

        // long press: its document, offered for viewing on the list screen
        rows.getChildAt(0).performLongClick();
        android.widget.PopupMenu docMenu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(docMenu).getOnMenuItemClickListener().onMenuItemClick(docMenu.getMenu().findItem(R.id.menuItemShowSketchDoc));
        ShadowLooper.idleMainLooper();
        Fragment listShare = list.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull("no PDF offered on the list", listShare);
        assertTrue(listShare.getArguments().getString("fileUriKey").endsWith(".pdf"));

        // long press: show on map
        rows.getChildAt(0).performLongClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemShowSketch));
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(() -> settings.mapCoordsFromScreenCoords(w * 0.5f, h * 0.5f).x >= c.x + 4000);
        MapPoint shown = settings.mapCoordsFromScreenCoords(w * 0.5f, h * 0.5f);
        assertEquals(c.x + 5100, shown.x, 50);
        assertEquals(c.y + 5100, shown.y, 50);

        // the tool's PDF button: the sketch's document offered for viewing
        mapView.findViewWithTag(pl.com.norveno.android.libs.mlasextension.R.drawable.file_icon_pdf).performClick();
        ShadowLooper.idleMainLooper();
        Fragment share = null;
        for (int i = 0; i < 100 && (share = main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment")) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no PDF offered", share);
        assertEquals("application/pdf", share.getArguments().getString("fileMimePicker"));
        assertEquals("%PDF-1.4", new String(java.nio.file.Files.readAllBytes(new java.io.File(share.getArguments().getString("fileUriKey")).toPath()), "ISO-8859-1").substring(0, 8));

        // the details button: the sketch details screen for sketch 21, a cutting sketch
        mapView.findViewWithTag(pl.com.norveno.android.libs.mlasextension.R.drawable.note_info).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(pl.com.norveno.android.libs.forestinfo.sketches.SketchDetailsActivity.class.getName(), details.getComponent().getClassName());
        pl.com.norveno.android.libs.forestinfo.sketches.SketchDetailsActivity detailsScreen =
                Robolectric.buildActivity(pl.com.norveno.android.libs.forestinfo.sketches.SketchDetailsActivity.class, details).setup().get();
        waitFor(() -> texts(detailsScreen.getWindow().getDecorView()).contains("GP"));
        assertTrue(texts(detailsScreen.getWindow().getDecorView()).toString(), texts(detailsScreen.getWindow().getDecorView()).contains("GP"));
    }

    private static androidx.recyclerview.widget.RecyclerView recycler(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * The forest info tool from the toolbar, a tap inside subarea 11's polygon of the forest layer wydz_pol (the
     * template's main map holds it): the forest info screen opens for subarea 11, its sections and tabs named in words;
     * its add-note item opens the note editor, which keeps a note with a status picked from its list.
     */
    private static void forestInfoOfATappedSubarea(MLasLiteMainActivity main) throws Exception {
        pl.com.norveno.android.mapview.MapView mapView = main.getMapView();
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        int crs = AppProperties.getInstance().getSelectedMapCrs();
        float w = mapView.getWidth(), h = mapView.getHeight();
        MapPoint a = settings.mapCoordsFromScreenCoords(w * 0.3f, h * 0.3f), b = settings.mapCoordsFromScreenCoords(w * 0.7f, h * 0.7f);
        AMLDatabase db = AMLDatabase.getInstance();
        // the forest data import drops the template's empty wydz_pol and brings the shapefile's table
        db.drop_geometry_table("wydz_pol", "Geometry");
        db.exec("CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, id_adres INTEGER, adr_les TEXT)", null);
        Stmt stmt = db.prepare("SELECT AddGeometryColumn('wydz_pol', 'Geometry', ?, 'MULTIPOLYGON', 'XY')");
        stmt.bind(1, crs);
        stmt.step();
        stmt.close();
        db.exec("SELECT CreateSpatialIndex('wydz_pol', 'Geometry')", null);
        stmt = db.prepare("INSERT INTO wydz_pol (id_adres, adr_les, Geometry) VALUES (11, '01-23-4-05-12    -a   -00', CastToMultiPolygon(BuildMbr(?, ?, ?, ?, ?)))");
        stmt.bind(1, Math.min(a.x, b.x));
        stmt.bind(2, Math.min(a.y, b.y));
        stmt.bind(3, Math.max(a.x, b.x));
        stmt.bind(4, Math.max(a.y, b.y));
        stmt.bind(5, crs);
        stmt.step();
        stmt.close();

        toolbarItem(main, R.id.toolbar_open_close_forest_tools, MLasProForestInfoToolbarItem.class);
        tap(mapView, w * 0.5f, h * 0.5f);
        Intent info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            info = shadowOf(main).getNextStartedActivity();
            while (info != null && !ForestInfoActivity.class.getName().equals(info.getComponent() == null ? null : info.getComponent().getClassName())) {
                info = shadowOf(main).getNextStartedActivity();
            }
        }
        assertNotNull("the forest info screen did not open", info);
        assertEquals(11, info.getIntExtra(ForestInfoActivity.KEY_AROD_ID, 0));
        assertEquals(AMLDatabase.getDbPathDefault(), info.getStringExtra("key_db_path"));
        // the forest info screen shows subarea 11's address and data: its area 4.25 (subarea 12 has 1.5)
        ForestInfoActivity screen = Robolectric.buildActivity(ForestInfoActivity.class, info).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("05-12-a"));
        assertTrue(shown.toString(), shown.contains("4.25") && !shown.contains("1.5"));
        assertEquals("Stand description", screen.getSupportActionBar().getTitle().toString());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Subarea", "Storeys", "Measures", "Excluded areas",
                "Peculiarities", "Protection categories", "Sets", "Protected sites")));

        // each inventory tab shows the stand's row of its table (its columns head the table)
        android.widget.TabHost tabs = screen.findViewById(android.R.id.tabhost);
        String[] tabColumns = {"sub_area", "storey_cd", "cue_cd", "pnsw_area", "forest_pec_cd", "prot_category_cd", "set_name", "prot_site_cd"};
        for (int i = 0; i < tabColumns.length; i++) {
            tabs.setCurrentTab(i);
            ShadowLooper.idleMainLooper();
            shown = texts(screen.getWindow().getDecorView());
            assertTrue(i + " " + shown, shown.contains(tabColumns[i]));
        }
        // the inventory's add-note item: the note editor for the stand offers the notes database's statuses in words,
        // and the note is kept with the one picked
        shadowOf(screen).clickMenuItem(R.id.forestinfo_menu_add_note);
        pl.com.jalrovia.activities.TaksacjaNoteActivity editor = Robolectric.buildActivity(pl.com.jalrovia.activities.TaksacjaNoteActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Add note", editor.getTitle().toString());
        assertTrue(texts(editor.getWindow().getDecorView()).contains("Note"));
        // the note's text field hinted, and its Save and Cancel buttons in words
        List<String> editorTexts = shownTexts(editor.getWindow().getDecorView());
        assertTrue(editorTexts.toString(), editorTexts.containsAll(Arrays.asList("Save", "Cancel")));
        assertEquals("Content", ((TextView) editor.findViewById(pl.com.jalrovia.R.id.etNoteContent)).getHint().toString());
        editor.findViewById(pl.com.jalrovia.R.id.tvNoteStatus).performClick();
        ListView statuses = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        List<String> statusTexts = new ArrayList<String>();
        for (int i = 0; i < statuses.getAdapter().getCount(); i++) statusTexts.add(String.valueOf(statuses.getAdapter().getItem(i)));
        assertEquals(Arrays.asList("Positive", "Negative", "To be explained", "To be checked"), statusTexts);
        statuses.performItemClick(null, 3, 3);
        ((TextView) editor.findViewById(pl.com.jalrovia.R.id.etNoteContent)).setText("edge to clear");
        editor.findViewById(pl.com.jalrovia.R.id.bNoteSave).performClick();
        waitFor(editor::isFinishing);
        pl.com.jalrovia.NotesDatabase notes = new pl.com.jalrovia.NotesDatabase(main);
        notes.open();
        pl.com.jalrovia.NoteItem note = notes.getAllNotes(0).get(0);
        notes.close();
        assertEquals("01-23-4-05-12    -a   -00 edge to clear To be checked", note.getNoteAddress() + " " + note.getNoteText() + " " + note.getNoteStatus());

        // the drawer's sections in words, and the other sections: parcel, plan system, wood stock, sketches
        ListView drawer = screen.findViewById(R.id.left_drawer);
        List<String> sections = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) sections.addAll(texts(drawer.getAdapter().getView(i, null, drawer)));
        assertEquals(Arrays.asList("Stand description", "Parcels", "Plan", "Wood stock", "Sketches", "Notes"), sections);
        String[] sectionTexts = {"parcel_nr", "measure_cd", "stock_qty", "21  Z"};
        for (int i = 0; i < sectionTexts.length; i++) {
            drawer.performItemClick(null, i + 1, i + 1);
            ShadowLooper.idleMainLooper();
            shown = texts(screen.getWindow().getDecorView());
            assertTrue(i + " " + shown, shown.contains(sectionTexts[i]));
        }
        // the stand's sketch list has no single sketch of the host to read nature conservation data for
        assertNull(screen.findViewById(R.id.forestinfo_nature_conservation_typ_siedliska_przyrodniczego));
    }

    /**
     * The forest data, written by the test into the forest tables of the data database template: subareas 11 and 12 of one compartment and one compartment row; only subarea 11 has a planned
     * measure, inventory rows and a cutting sketch with its document.
     */
    private static void fillForestData(String path) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // the stand's inventory: storeys, cues, excluded areas, peculiarities, protection categories, sets, protected sites
        db.execSQL("INSERT INTO f_arod_storey (arodes_int_num, storey_cd, mixture_cd, density_cd, silv_quality_cd) VALUES (11, 'DRZEW', 'GR', 'UM', 'B')");
        db.execSQL("INSERT INTO f_arod_cue (arodes_int_num, cue_cd) VALUES (11, 'CP')");
        db.execSQL("INSERT INTO f_arod_pnsw (arodes_int_num, pnsw_cd, pnsw_area) VALUES (11, 'LUKA', 0.12)");
        db.execSQL("INSERT INTO f_arod_stand_pec (arodes_int_num, forest_pec_cd, pec_rank_order) VALUES (11, 'SZK-PRZ', 1)");
        db.execSQL("INSERT INTO f_arod_category (arodes_int_num, prot_category_cd, prot_rank_order) VALUES (11, 'OCHR-W', 1)");
        db.execSQL("INSERT INTO f_set (adress_forest, set_name, set_type_fl) VALUES ('01-23-4-05-12    -a   -00', 'Natura 2000', 'N')");
        db.execSQL("INSERT INTO f_arod_prot_site (site_int_num, arodes_int_num, prot_site_cd, prot_site_state) VALUES (1, 11, 'POMNIK', 'A')");
        db.execSQL("INSERT INTO f_parcel (parcel_int_num, parcel_nr) VALUES (5, '123/4')");
        db.execSQL("INSERT INTO f_parcel_land_use (parcel_int_num, shape_nr, area_use_cd, land_use_area) VALUES (5, 1, 'Ls', 4.2)");
        db.execSQL("INSERT INTO f_arod_land_use (arodes_int_num, parcel_int_num, shape_nr) VALUES (11, 5, 1)");
        db.execSQL("INSERT INTO c_wood_head (stock_nr, plan_pos) VALUES ('S1', '2024/1')");
        db.execSQL("INSERT INTO c_wood_pos (stock_nr, species_cd, stock_qty) VALUES ('S1', 'SO', 12.5)");
        db.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key, feature_id, filter_fl) VALUES (10, '01-23-4-05-12    -    -00', 'ODDZIAL', '1', 1, 'N')");
        db.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key, feature_id, filter_fl) VALUES (11, '01-23-4-05-12    -a   -00', 'WYDZIEL', '2', 2, 'N')");
        db.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key, feature_id, filter_fl) VALUES (12, '01-23-4-05-12    -b   -00', 'WYDZIEL', '3', 3, 'N')");
        db.execSQL("INSERT INTO f_subarea (arodes_int_num, area_type_cd, sub_area, site_type_cd) VALUES (11, 'D-STAN', 4.25, 'LMsw')");
        db.execSQL("INSERT INTO f_subarea (arodes_int_num, area_type_cd, sub_area, site_type_cd) VALUES (12, 'D-STAN', 1.5, 'BMsw')");
        db.execSQL("INSERT INTO f_object_measures (plan_obj_num, plan_pos, plan_year, plan_type_cd, measure_cd, object_ref) VALUES (1, '2024/1', 2024, 'U', 'TW', 11)");
        // a cutting sketch of subarea 11 with its document and a renewal sketch of subarea 12
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        while (pdf.length() < 200) pdf.append("% sketch document\n");
        db.execSQL("INSERT INTO g_forest_sketch (forest_sketch_id, sketch_type_cd, arodes_int_num, validate_status, insert_date, plan_year, user_id, sketch_comment, document_pdf)"
                + " VALUES (21, 'Z', 11, 'A', '2024.05.06', '2024', 'jan', 'stand edge', ?)", new Object[]{pdf.toString().getBytes()});
        db.execSQL("INSERT INTO g_forest_sketch (forest_sketch_id, sketch_type_cd, arodes_int_num, validate_status, insert_date, plan_year, user_id, sketch_comment)"
                + " VALUES (22, 'O', 12, 'C', '2024.06.07', '2024', 'ewa', '')");
        db.execSQL("INSERT INTO g_sketch_adr (forest_sketch_id, arodes_int_num) VALUES (21, 11), (22, 12)");
        db.execSQL("INSERT INTO g_cut_sketch (forest_sketch_id, site_type_cd, measure_cd, cutting_type, large_timber_perc, standdensity_index, cut_area, redc_area, clump_area) VALUES (21, 'LMsw', 'GP', 'I', '30', '0.8', 1.25, 0.5, 0.1)");
        db.execSQL("INSERT INTO g_repl_sketch (forest_sketch_id, measure_cd, cut_year, soil_prep_method_cd, arod_goal_u, lmp_type_cd, arod_goal_d) VALUES (22, 'ODN', '2023', 'PP', 'SO', 'L', 'SO')");
        db.close();
    }

    private static List<Long> selectedSubareas(long selectionId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AMLDatabase.getDbPathDefault(), null, SQLiteDatabase.OPEN_READONLY);
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery("SELECT referenced_id FROM mlas_selection_integer_item WHERE selection_id = ?", new String[]{String.valueOf(selectionId)});
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        db.close();
        return ids;
    }

    private static View resultTable(MLasLiteMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && f.getClass().getSimpleName().equals("ResultTableFragment")) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    private static void clickItem(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
