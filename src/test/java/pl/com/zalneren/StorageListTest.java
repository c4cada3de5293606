/*
 * Robolectric tests that build a small forest database and a notes database on disk, start the
 * stock list activity on them, and check four things: the listed row, the round trip through the
 * filter screen, the filter screen's tab and pager syncing, and adding a note from a row's popup
 * menu. Every test starts through startWithOneNotedPosition, which recreates the vector database,
 * deletes notatki.sqlite beside the meta database, inserts two wood positions of which only one
 * has stock left, and stores one note for that one. Results are read back through the adapter,
 * StorageList's static list and the notes database.
 */
package pl.com.zalneren;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.HashMap;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The wood stock list the forest toolbar opens ("forrest:storageList") on a forest database the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageListTest {

    /**
     * Set by startWithOneNotedPosition, so each test must call it before using app (the filter
     * test reads its option strings from it).
     */
    private Application app;

    @Test
    public void storageListShowsStockLeftWithItsNotes() {
        StorageList activity = startWithOneNotedPosition();
        ListView list = activity.getListView();
        // Only 26000001 has stock_qty above zero (12.5); 26000002 has 0, so a single row is
        // expected.
        assertEquals(1, list.getAdapter().getCount());
        // The static list holds the positions behind the adapter; the first item is expected to
        // carry arodes number 7 from c_wood_head and the one note stored in setup.
        StorageItem item = StorageList.getStorageList().get(0);
        assertEquals("26000001", item.getSubStockNr());
        assertEquals(7, item.getArodesIntNum());
        assertEquals(1, item.getNumberOfNotes());
        // Row 0 is built with no convertView, so a fresh view is inflated; the info icon is
        // expected visible because the position has a note.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("WC0", ((TextView) row.findViewById(R.id.tvAssortGroup)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivListInfo).getVisibility());
    }

    @Test
    public void stateOfControlFilterKeepsPositionsByTheirNotes() {
        StorageList activity = startWithOneNotedPosition();
        // the filter screen hands back the option text the user picked under "Control"
        for (String[] pick : new String[][]{{app.getString(R.string.StorageFiltrControlOption2), "0"},
                {app.getString(R.string.StorageFiltrControlOption1), "1"}}) {
            // Menu item id 1 is expected to start the filter screen; its intent is taken back and
            // answered with result code 2 and a map holding only the control choice.
            Shadows.shadowOf(activity).clickMenuItem(1);
            Intent filterIntent = Shadows.shadowOf(activity).getNextStartedActivity();
            HashMap<String, String> filter = new HashMap<>();
            filter.put(StorageFilterActivity.CONTROL, pick[0]);
            Shadows.shadowOf(activity).receiveResult(filterIntent, 2,
                    new Intent().putExtra(StorageFilterActivity.STORAGE_LIST_FILTER, filter));
            // Each pair gives the option and the row count expected after it: option 2 gives 0
            // rows and option 1 gives 1, since the only listed position has one note.
            assertEquals(Integer.parseInt(pick[1]), activity.getListView().getAdapter().getCount());
        }
    }

    @Test
    public void storageFilterTabsFollowTheSwipedPage() {
        StorageList activity = startWithOneNotedPosition();
        // AppFeatures is initialised before the filter screen is built from the started intent.
        pl.com.norveno.android.libs.features.AppFeatures.initInstance(app);
        Shadows.shadowOf(activity).clickMenuItem(1);
        StorageFilterActivity filter = Robolectric.buildActivity(StorageFilterActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        androidx.viewpager.widget.ViewPager pager = filter.findViewById(R.id.pager);
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        // Records every page selection, so a list longer than one entry would show the same page
        // selected more than once.
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                shown.add(position);
            }
        });
        // a swipe to the next page: the pager goes there once, and its tab is selected
        pager.setCurrentItem(1);
        // Runs the posted main-thread work, so the selection callbacks and tab update have
        // happened before the asserts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList(1), shown);
        // The action bar's selected tab is expected to follow the pager to index 1.
        assertEquals(1, filter.getSupportActionBar().getSelectedNavigationIndex());
        // a tap on another tab: the pager goes to its page once
        shown.clear();
        filter.getSupportActionBar().selectTab(filter.getSupportActionBar().getTabAt(2));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList(2), shown);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void storageNoteIsAddedFromThePositionsMenu() throws Exception {
        StorageList activity = startWithOneNotedPosition();
        pl.com.norveno.android.libs.features.AppFeatures.initInstance(app);
        ListView list = activity.getListView();
        // A long click on row 0 is expected to show a PopupMenu; its listener is then called
        // directly with the add-note item.
        list.getAdapter().getView(0, null, list).performLongClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuStorageAddNote));
        // the position has a note already: the user confirms another
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The confirmed add starts the note editor; this intent builds the editor and later
        // carries its result back to the list.
        Intent add = Shadows.shadowOf(activity).getNextStartedActivity();
        pl.com.jalrovia.activities.StorageNoteActivity editor =
                Robolectric.buildActivity(pl.com.jalrovia.activities.StorageNoteActivity.class, add).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.etNoteContent)).setText("pile taken away");
        editor.findViewById(R.id.bNoteSave).performClick();
        // Saving may finish on another thread, so this polls up to 200 times at 20 ms (about 4 s),
        // idling the main looper each time; the assert after it fails if the editor never
        // finished.
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(true, editor.isFinishing());
        // The editor's result code and intent are handed to the list by hand; afterwards the first
        // item is expected to count two notes.
        Shadows.shadowOf(activity).receiveResult(add, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        assertEquals(2, StorageList.getStorageList().get(0).getNumberOfNotes());
        NotesDatabase notes = new NotesDatabase(app);
        notes.open();
        // Counted with the same W1 and 26000001 values the setup note was stored with: the setup
        // note plus the new one.
        assertEquals(2, notes.numberOfNotes("W1", "26000001"));
        notes.close();
    }

    private StorageList startWithOneNotedPosition() {
        app = RuntimeEnvironment.getApplication();
        // AppProperties is a process-wide instance, so it is created only on the first test and
        // reused afterwards.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // The project is switched before the database paths are read below, so they come from this
        // project.
        AppProperties.getInstance().changeProject(app, "storage", 2180);
        File dbFile = new File(AppProperties.getInstance().getVectorDbPath());
        // Parent folders are created and the old file deleted, so openOrCreateDatabase starts from
        // an empty file in every test.
        dbFile.getParentFile().mkdirs();
        dbFile.delete();
        new File(new File(AppProperties.getInstance().getMetaDbPath()).getParentFile(), "notatki.sqlite").delete();
        SQLiteDatabase forest = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        forest.execSQL("CREATE TABLE f_arodes (arodes_int_num INTEGER, adress_forest TEXT)");
        forest.execSQL("CREATE TABLE f_object_measures (plan_pos TEXT, object_ref INTEGER, measure_cd TEXT, plan_type_cd TEXT)");
        forest.execSQL("CREATE TABLE c_wood_head (int_num INTEGER, stock_nr TEXT, orig_document_nr TEXT,"
                + " wood_dat TEXT, plan_pos TEXT, arodes_int_num INTEGER)");
        forest.execSQL("CREATE TABLE c_wood_pos (stock_nr TEXT, sub_stock_nr TEXT, art_nr TEXT, species_cd TEXT,"
                + " tree_length REAL, dm INTEGER, stock_qty REAL, stock_log_qty INTEGER, assort_cd TEXT,"
                + " unit_conv_factor REAL, begin_qty REAL)");
        // Rows are linked by shared values: arodes 7 in f_arodes, the measure's object_ref and the
        // head; plan position 2020000000001 in the measure and the head; stock W1 in the head and
        // both positions.
        forest.execSQL("INSERT INTO f_arodes VALUES (7, '01-01-1-01-1-a-00')");
        forest.execSQL("INSERT INTO f_object_measures VALUES ('2020000000001', 7, 'CP', 'P')");
        forest.execSQL("INSERT INTO c_wood_head VALUES (1, 'W1', 'R1', '2020-05-04', '2020000000001', 7)");
        // Of 14.0 begun, 12.5 is left, so this position stays listed.
        forest.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '26000001', 'A1', 'SO', 4.0, 30, 12.5, 0, 'WC0', 0, 14.0)");
        // sold out: no stock left, not listed
        forest.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '26000002', 'A2', 'SO', 4.0, 30, 0, 0, 'WC0', 0, 9.0)");
        forest.close();

        NotesDatabase notes = new NotesDatabase(app);
        notes.open();
        // One note for W1 and 26000001, with both quantities 12.5 as on the position, gives every
        // test its starting count of one.
        notes.addNoteToStorage("01-01-1-01-1-a-00", "pile checked", "2020-06-01", "user", "000000001", "P", "CP",
                "W1", "R1", "26000001", 12.5f, 12.5f, "A1", true, "", "2020-05-04");
        notes.close();

        // as ForestGUIManager starts it
        Intent intent = new Intent(app, StorageList.class);
        // dbPath points at the file just built, and every test uses the LITE app type.
        intent.putExtra("dbPath", AppProperties.getInstance().getVectorDbPath());
        intent.putExtra("key_app_type", "LITE");
        // setup runs create, start and resume, so the list is already filled when the activity is
        // returned.
        return Robolectric.buildActivity(StorageList.class, intent).setup().get();
    }
}
