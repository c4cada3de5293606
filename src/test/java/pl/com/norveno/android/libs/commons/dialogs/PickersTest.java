/*
 * Robolectric tests for the shared pickers and the progress dialog, each shown inside a fresh
 * minimal host activity as a screen would show it. Each test shows a dialog or view through the
 * host's fragment manager and drains the main looper so pending transactions and posted work
 * finish. It then clicks on views and checks what comes back: a listener's argument, the host's
 * recorded EPSG picks, or a field's text. idleUntil covers results that arrive later than one
 * looper pass, such as the EPSG list.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.util.FilePickerLocationPersister;
import pl.com.norveno.android.libs.commons.views.NumberPicker;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mlas.dialogs.MapEPSGPickerDialog;

/**
 * The shared pickers and the progress dialog, shown by a screen as the app's screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Host activity: it supplies an empty root layout that tests can add views to. As the EPSG
     * test's assertions show, the EPSG dialogs report to it, and it keeps every picked code in
     * order, so a test can assert the exact sequence of picks.
     */
    public static class Host extends AppCompatActivity implements BaseEPSGPickerDialog.OnEPSGPickedHandler {
        final List<Integer> picked = new ArrayList<>();
        LinearLayout root;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is already in place when the activity and its
            // dialogs inflate their views.
            setTheme(R.style.CommonsAppCompatTheme);
            super.onCreate(savedInstanceState);
            root = new LinearLayout(this);
            setContentView(root);
        }

        @Override
        public void onEPSGPicked(int epsgCode) {
            picked.add(epsgCode);
        }
    }

    /**
     * Fragment tag under which the progress dialog is looked up; the progress test relies on
     * showOrUpdate adding its fragment under this tag.
     */
    private static final String TAG = "progressInfoDialog";

    private Host host;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so show() on its fragment
        // manager works at once.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Checks the condition, then sleeps 20 ms and drains the main looper between checks, so
     * results posted from other threads get delivered. It gives up after about 10 s, and the final
     * assert then fails the test. For example, a condition met on the third pass returns after
     * roughly 60 ms.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void epsgPickerListsTheAssetFileAndPutsTheLastPickFirst() throws Exception {
        MapEPSGPickerDialog dialog = new MapEPSGPickerDialog();
        dialog.show(host.getSupportFragmentManager(), "epsg");
        // Runs the pending show transaction so that getView() returns the dialog's view.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getView().findViewById(R.id.epsg_list);
        // Right after showing, the list's adapter may be missing or still empty, so the test waits
        // for at least one row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getCount() > 30);

        // Searches by code instead of a fixed position, because the asset file's order decides
        // where 32634 sits.
        int utm34 = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("32634".equals(((BaseEPSGPickerDialog.EPSGWithLastPicked) list.getAdapter().getItem(i)).getEpsg().getCode())) utm34 = i;
        }
        list.performItemClick(null, utm34, utm34);
        assertEquals(List.of(32634), host.picked);

        // A new dialog under a different tag reads back the pick made in the first one: 32634 must
        // now be at row 0 and flagged as the last pick.
        MapEPSGPickerDialog again = new MapEPSGPickerDialog();
        again.show(host.getSupportFragmentManager(), "epsg2");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list2 = again.getView().findViewById(R.id.epsg_list);
        idleUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() > 0);
        BaseEPSGPickerDialog.EPSGWithLastPicked first = (BaseEPSGPickerDialog.EPSGWithLastPicked) list2.getAdapter().getItem(0);
        assertEquals("32634", first.getEpsg().getCode());
        assertTrue(first.isLastPicked());
    }

    @Test
    public void filePickerBrowsesFoldersAndReportsAMatchingFile() throws Exception {
        // Builds a maps folder holding one subfolder, two zip files named in different letter
        // cases, and a txt file. It stores that folder as the last location so the picker opens
        // there.
        File dir = new File(host.getFilesDir(), "maps");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "b.zip").toPath(), new byte[]{1});
        Files.write(new File(dir, "A.ZIP").toPath(), new byte[]{1});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});
        FilePickerLocationPersister.setLastLocation(host, dir.getAbsolutePath());

        FilePickerDialog picker = new FilePickerDialog();
        List<FilePickerDialog.FileType> types = new ArrayList<>();
        types.add(new FilePickerDialog.FileType(".zip", 0xff00ff00));
        // Only the .zip type is searched for. The listing has 3 rows: the folder, shown with a
        // trailing slash, then A.ZIP and b.zip, while notes.txt is left out, so the upper-case
        // extension still matches.
        picker.setSearchFileTypes(types);
        final File[] result = new File[1];
        picker.setOnFilePickedListener(f -> result[0] = f);
        picker.show(host.getSupportFragmentManager(), FilePickerDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = picker.getDialog().findViewById(R.id.file_picker_directory_file_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("sub/", list.getAdapter().getItem(0));
        assertEquals("A.ZIP", list.getAdapter().getItem(1));
        assertEquals("b.zip", list.getAdapter().getItem(2));

        // Clicking the folder row enters it, and the path label then shows the subfolder. Dir-up
        // returns to maps, where b.zip is again at row 2; clicking that file row reports the file
        // through the listener.
        list.performItemClick(null, 0, 0);
        assertEquals(new File(dir, "sub").getAbsolutePath(),
                ((TextView) picker.getDialog().findViewById(R.id.file_picker_current_path)).getText().toString());
        picker.getDialog().findViewById(R.id.file_picker_dir_up).performClick();
        list.performItemClick(null, 2, 2);
        assertEquals(new File(dir, "b.zip"), result[0]);
    }

    @Test
    public void datePickerStartsAtTheFieldsDateAndWritesThePickedDay() {
        TextView field = new TextView(host);
        // The field's yyyy-MM-dd text sets the starting date. The picker's month reads 2 because
        // DatePicker months are zero-based, so March is 2. Likewise updateDate(2025, 0, 9) is
        // January 9, written back as 2025-01-09.
        field.setText("2024-03-05");
        host.root.addView(field);
        DatePickerFragment fragment = new DatePickerFragment(field);
        fragment.show(host.getSupportFragmentManager(), "date");
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        assertEquals(2024, dialog.getDatePicker().getYear());
        assertEquals(2, dialog.getDatePicker().getMonth());
        assertEquals(5, dialog.getDatePicker().getDayOfMonth());

        dialog.updateDate(2025, 0, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-01-09", field.getText().toString());
    }

    @Test
    public void dateFilterPickerOpenDuringATurnClosesItself() {
        // the export and sync filters' picker: its callback belongs to the screen, so a copy made again closes
        org.robolectric.android.controller.ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        new pl.com.norveno.android.libs.mlasextension.dialogs.DatePickerFragment(
                new pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog(), null, new java.util.Date())
                .show(screen.get().getSupportFragmentManager(), "date");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity with its fragments, as a configuration
        // change does; afterwards no fragment tagged date may remain.
        Host turned = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("date"));
    }

    @Test
    public void timeFieldShowsTheDeviceClockFormatAndGivesTheTimeIn24Hours() {
        // Sets the device's 12/24-hour setting. With "12", 14:30 is shown as 2:30PM, yet
        // getTimeIn24 still returns 14:30, and typed input "2:30 PM" is shown without the space.
        // After switching to "24", 09:05 is shown as given, keeping its leading zero.
        Settings.System.putString(host.getContentResolver(), Settings.System.TIME_12_24, "12");
        TimePickerField field = new TimePickerField(host, null);
        field.setTime("14:30");
        assertEquals("2:30PM", field.getText().toString());
        assertEquals("14:30", field.getTimeIn24());
        field.setTime("14:05");
        assertEquals("14:05", field.getTimeIn24());
        field.setTime("2:30 PM");
        assertEquals("2:30PM", field.getText().toString());

        Settings.System.putString(host.getContentResolver(), Settings.System.TIME_12_24, "24");
        field.setTime("09:05");
        assertEquals("09:05", field.getText().toString());
        assertEquals("09:05", field.getTimeIn24());
    }

    @Test
    public void numberPickerKeepsOrWrapsValuesOutsideItsRange() {
        NumberPicker picker = new NumberPicker(host, null);
        picker.setMinValue(1);
        picker.setMaxValue(3);
        // The range is 1..3, starting at 3. Without wrapping, plus at the maximum stays at 3, and
        // a typed 9 outside the range leaves the picked value at 3. With wrapping on, plus from 3
        // goes to 1 and minus from 1 goes back to 3.
        picker.setInitValue(3);
        Button plus = picker.findViewById(R.id.numberPicker_plus);
        Button minus = picker.findViewById(R.id.numberPicker_minus);
        EditText typed = picker.findViewById(R.id.numberPicker_picked_number);

        plus.performClick();
        assertEquals(3, picker.getPickedValue());
        typed.setText("9");
        assertEquals(3, picker.getPickedValue());

        picker.setWrapSelector(true);
        plus.performClick();
        assertEquals(1, picker.getPickedValue());
        minus.performClick();
        assertEquals(3, picker.getPickedValue());
    }

    @Test
    public void progressDialogIsShownUpdatedAndHidden() {
        // The message carries HTML bold tags; the text view shows only "Importing layer 1", so the
        // tags are taken as markup rather than shown.
        ProgressInfoDialogFragment.showOrUpdate(host, "Importing <b>layer 1</b>");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressInfoDialogFragment shown = (ProgressInfoDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(TAG);
        assertNotNull(shown);
        TextView text = shown.getView().findViewById(R.id.progress_info_progressInfoText);
        assertEquals("Importing layer 1", text.getText().toString());

        // Checked without draining the looper: the update goes straight into the already shown
        // dialog's text view, and the fragment count stays at 1, so no second dialog is added.
        ProgressInfoDialogFragment.showOrUpdate(host, "Importing layer 2");
        assertEquals("Importing layer 2", text.getText().toString());
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());

        // The removal is only applied after the looper is drained, hence the idle before checking
        // the tag.
        ProgressInfoDialogFragment.hideDialog(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));
    }

}
