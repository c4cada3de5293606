package pl.com.norveno.android.libs.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.next;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.tap;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.toolbarItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.PickFileIntentPicker;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.MultibuttonDialogFragment;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.MLasLiteSketchesActivity;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProMeasurementToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProSketchesToolbarItem;
import pl.com.norveno.android.libs.forestinfo.sketches.SketchesFilterActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

/**
 * The shared jobs as the app's start reaches them: the main screen's map layers item, a raster file asked for from
 * the file apps the intent picker offers (no system document picker yet), a vector layer added from a
 * file (the system document picker, the picked document copied into the app by the transfer screen), the EPSG
 * picker of the add-vector screen, and the app's language kept for that screen (the licence screen on top is
 * expected); then the date and time pickers of a survey's attribute form, and the drawer's survey export offered in
 * the share picker and saved on the device through the system's save picker and the transfer screen, and the date
 * picker dialog of the sketch list's filter (forest toolbar).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app's start sets write-once singletons, so this test gets a sandbox of its own (see MainScreenMapToolsTest)
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.commons.epsg")
public class MainScreenSharedJobsTest {

    @Test
    public void sharedJobsRunFromTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MLasLiteMainActivity main = startMainScreen();
        // the start kept the device language as the app's language
        String language = LocaleManager.getLanguage(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName documents = new ComponentName("com.example.documents", "com.example.documents.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        // first a files app that answers "get content" (and has a launcher entry), but no system document picker
        IntentFilter getContent = new IntentFilter(Intent.ACTION_GET_CONTENT);
        getContent.addCategory(Intent.CATEGORY_DEFAULT);
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        getContent.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, getContent);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, launcher);
        Uri picked = Uri.parse("content://com.example.documents/document/roads.zip");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{'P', 'K', 3, 4}));

        // map layers, rasters tab: add from file offers the installed file apps; the one chosen is asked for a file
        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        MapLayerConfigActivity layers = Robolectric.buildActivity(MapLayerConfigActivity.class, next(main, MapLayerConfigActivity.class)).setup().get();
        layers.findViewById(R.id.rastersAdd).performClick();
        PopupMenu rasterMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(rasterMenu).getOnMenuItemClickListener().onMenuItemClick(rasterMenu.getMenu().findItem(R.id.raster_menu_add_from_file));
        idle();
        DialogFragment fileApps = (DialogFragment) layers.getSupportFragmentManager().findFragmentByTag(PickFileIntentPicker.INTENT_PICK_FILE_INTENT_PICKER);
        ListView apps = ((AlertDialog) fileApps.requireDialog()).getListView();
        assertEquals(1, apps.getCount());
        apps.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult fromApp = shadowOf(layers).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, fromApp.intent.getAction());
        assertEquals(documents, fromApp.intent.getComponent());
        fileApps.dismiss();
        idle();

        // then the system document picker is there too
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, filter);
        // map layers, vectors tab: add from file opens the system document picker
        layers.findViewById(R.id.vectorsAdd).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_file));
        ShadowActivity.IntentForResult pick = shadowOf(layers).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

        // the picked document is copied into the app, and the add-vector screen opens on the copy
        shadowOf(layers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult download = shadowOf(layers).getNextStartedActivityForResult();
        DownloadFileFromUriActivity transfer = Robolectric.buildActivity(DownloadFileFromUriActivity.class, download.intent).setup().get();
        waitFor(transfer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        File copy = (File) shadowOf(transfer).getResultIntent().getSerializableExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY);
        assertTrue(copy.isFile());
        shadowOf(layers).receiveResult(download.intent, Activity.RESULT_OK, shadowOf(transfer).getResultIntent());
        ShadowActivity.IntentForResult add = shadowOf(layers).getNextStartedActivityForResult();
        assertEquals(AddVectorFromFileActivity.class.getName(), add.intent.getComponent().getClassName());
        // the device language changes now: the app's screens keep the language the app took
        Locale.setDefault(Locale.GERMAN);
        AddVectorFromFileActivity vector = Robolectric.buildActivity(AddVectorFromFileActivity.class, add.intent).setup().get();
        assertNotEquals("de", language);
        assertEquals(language, vector.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(copy.getAbsolutePath(), ((TextView) vector.findViewById(R.id.file_name)).getText().toString());

        // the EPSG picker lists the supported systems; the one picked is the layer's
        vector.findViewById(R.id.selectEpsg).performClick();
        idle();
        DialogFragment epsg = (DialogFragment) vector.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(epsg instanceof AllSupportedEPSGPickerDialog);
        ListView list = epsg.requireDialog().findViewById(R.id.epsg_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getCount() > 0);
        String code = String.valueOf(list.getAdapter().getItemId(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        idle();
        assertEquals("EPSG: " + code,
                ((TextView) vector.findViewById(R.id.selectEpsg)).getText().toString());

        surveyFormDateAndTimePickers(main);
        exportSharedAndSavedOnTheDevice(main);
        sketchFilterDatePicker(main);
    }

    /**
     * The forest toolbar's sketches item opens the sketch list; its filter screen's "date from" field opens the date
     * picker dialog, which writes the picked day into the field.
     */
    private void sketchFilterDatePicker(MLasLiteMainActivity main) throws Exception {
        toolbarItem(main, R.id.toolbar_open_close_forest_tools, MLasProSketchesToolbarItem.class);
        ShadowActivity.IntentForResult list = nextStarted(main, MLasLiteSketchesActivity.class);
        MLasLiteSketchesActivity sketches = Robolectric.buildActivity(MLasLiteSketchesActivity.class, list.intent).setup().get();
        // the list's filter item (the only item of its menu)
        shadowOf(sketches).clickMenuItem(1);
        Intent filterIntent = shadowOf(sketches).getNextStartedActivityForResult().intent;
        SketchesFilterActivity filter = Robolectric.buildActivity(SketchesFilterActivity.class, filterIntent).setup().get();
        filter.findViewById(R.id.tvFiltrControlDateFrom).performClick();
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ((DialogFragment) filter.getSupportFragmentManager().findFragmentByTag("DatePicker")).requireDialog();
        datePicker.updateDate(2024, 4, 1);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-05-01", ((TextView) filter.findViewById(R.id.tvFiltrControlDateFrom)).getText().toString());
    }

    /**
     * A survey layer with a date and a time attribute (the drawer's "+", the layer editor), a point surveyed on it
     * (the toolbar's measurement item, manual source, a tap, apply): the form's date field opens the date picker and
     * its time field the time picker; the picked day and time are saved with the point.
     */
    private void surveyFormDateAndTimePickers(MLasLiteMainActivity main) throws Exception {
        Settings.System.putString(main.getContentResolver(), Settings.System.TIME_12_24, "24");
        MapView mapView = main.getMapView();
        MapComponent.getInstance().setMapExtent(new MapExtent(500000, 300000, 501000, 301000), -1.0);
        idle();

        main.findViewById(R.id.measuresAdd).performClick();
        Intent editorIntent = nextStarted(main, LayerEditorActivity.class).intent;
        LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText("Kontrole");
        pick(editor.findViewById(R.id.layer_editor_layer_type), 0);
        // a text attribute's length above the limit keeps save off, also once the name (and with it the alias) changes
        editor.findViewById(R.id.layer_attribute_add_button).performClick();
        idle();
        Dialog text = dialog(editor, "AttributeEditorDialog");
        pick(text.findViewById(R.id.layer_editor_attribute_type), 0);
        ((EditText) text.findViewById(R.id.layer_editor_attribute_length)).setText("300");
        ((EditText) text.findViewById(R.id.layer_editor_attribute_name)).setText("Opis");
        assertTrue("save is on for length 300", !((AlertDialog) text).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        ((AlertDialog) text).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        String[][] attributes = {{"Data", "data"}, {"Godzina", "godzina"}};
        LayerVectorAttributeType[] types = {LayerVectorAttributeType.DATE, LayerVectorAttributeType.TIME};
        for (int a = 0; a < 2; a++) {
            editor.findViewById(R.id.layer_attribute_add_button).performClick();
            idle();
            Dialog attribute = dialog(editor, "AttributeEditorDialog");
            ((EditText) attribute.findViewById(R.id.layer_editor_attribute_name)).setText(attributes[a][0]);
            ((EditText) attribute.findViewById(R.id.layer_editor_attribute_alias)).setText(attributes[a][1]);
            AutoCompleteTextView typeList = attribute.findViewById(R.id.layer_editor_attribute_type);
            int i = 0;
            while (!types[a].equals(((LayerVectorAttributeTypeData) typeList.getAdapter().getItem(i)).layerVectorAttributeType)) i++;
            pick(typeList, i);
            ((AlertDialog) attribute).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        editor.findViewById(R.id.save).performClick();
        waitFor(editor::isFinishing);
        assertTrue("the layer editor did not finish", editor.isFinishing());
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        // the toolbar's measurement item on the new layer, the manual source, a tap on the map, apply
        toolbarItem(main, R.id.toolbar_open_close_map_tools, MLasProMeasurementToolbarItem.class);
        ((AlertDialog) dialog(main, "measurementDialog")).getListView().performItemClick(null, 0, 0);
        idle();
        find(main.getWindow().getDecorView(), MultiImageButton.class, null).performLongClick();
        idle();
        find(dialog(main, MultibuttonDialogFragment.TAG).getWindow().getDecorView(), ImageButton.class, 2).performClick();
        idle();
        tap(mapView, mapView.getWidth() * 0.5f, mapView.getHeight() * 0.5f);
        find(main.getWindow().getDecorView(), ImageButton.class, R.drawable.layer_measurement_apply).performClick();
        idle();
        ShadowActivity.IntentForResult form = nextStarted(main, SaveSurveyActivity.class);
        SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();

        // the date field: the date picker dialog, a day picked
        press(save.findViewById(R.id.survey_attribute_date_value), 5, 5);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(datePicker.isShowing());
        datePicker.updateDate(2025, 0, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2025-01-09", ((TextView) save.findViewById(R.id.survey_attribute_date_value)).getText().toString());
        // the time field: the time picker dialog, a time picked
        press(save.findViewById(R.id.survey_attribute_time_value), 5, 5);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(timePicker.isShowing());
        timePicker.updateTime(14, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("14:30", ((TextView) save.findViewById(R.id.survey_attribute_time_value)).getText().toString());

        shadowOf(save).clickMenuItem(R.id.action_save_survey);
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(form.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        idle();
        Stmt row = AMLDatabase.getInstance().prepare("SELECT data, godzina FROM kontrole");
        assertTrue(row.step());
        assertEquals("2025-01-09", row.column_string(0));
        assertEquals("14:30", row.column_string(1));
        row.close();
        // the survey tool, started again for the next point, gives way to the toolbar's measure line tool
        toolbarItem(main, R.id.toolbar_open_close_map_tools, MeasureLineToolbarItem.class);
    }

    /**
     * The drawer's measurement menu exports the survey layer, the user away from the app meanwhile; back, the zip is
     * offered in the share picker, whose first row saves it on the device: the system's save picker, then the transfer
     * screen writes the zip where the user chose.
     */
    private void exportSharedAndSavedOnTheDevice(MLasLiteMainActivity main) throws Exception {
        // the documents app also answers the system's save picker
        ComponentName documents = new ComponentName("com.example.documents", "com.example.documents.Main");
        IntentFilter create = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_DEFAULT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.addDataType("*/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(documents, create);

        main.findViewById(R.id.measuresSync).performClick();
        idle();
        ((AlertDialog) dialog(main, "dialogFragment")).getListView().performItemClick(null, 1, 1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        waitForAsyncTasks();
        Dialog export = dialog(main, MeasurementExportDialog.TAG);
        CompoundButton layer = find(export.findViewById(R.id.measurement_export_dialog_layersList), CompoundButton.class, null);
        if (!layer.isChecked()) {
            layer.performClick();
        }
        // the user leaves the app right after the tap (the export waits for the database meanwhile) and is away
        // while it runs; back, the zip is offered in the share picker
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        synchronized (OpenHelperManager.class) {
            ((AlertDialog) export).getButton(Dialog.BUTTON_POSITIVE).performClick();
            screen.pause().stop();
        }
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment") != null
                && main.getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx") == null);
        screen.restart().resume();
        idle();
        ShareIntentPicker share = (ShareIntentPicker) main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull("no zip offered to share", share);
        File zip = new File(share.requireArguments().getString(ShareIntentPicker.FILE_URI_KEY));
        byte[] zipped = Files.readAllBytes(zip.toPath());
        ListView rows = find(share.requireDialog().getWindow().getDecorView(), ListView.class, null);
        assertEquals(main.getString(R.string.intent_picker_save_on_device),
                ((TextView) find(rows.getAdapter().getView(0, null, rows), TextView.class, null)).getText().toString());
        rows.performItemClick(null, 0, 0);
        idle();

        ShadowActivity.IntentForResult saveAs = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.intent.getAction());
        assertEquals(zip.getName(), saveAs.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://com.example.documents/document/kontrole.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(main).receiveResult(saveAs.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadFileToUriActivity.class.getName(), upload.getComponent().getClassName());
        UploadFileToUriActivity transfer = Robolectric.buildActivity(UploadFileToUriActivity.class, upload).setup().get();
        waitFor(transfer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        assertTrue(Arrays.equals(zipped, written.toByteArray()));
        // the saved zip's table holds the surveyed day (as a DBF date) and time
        String dbf = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals("kontrole.dbf")) dbf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        }
        assertNotNull(dbf);
        assertTrue(dbf, dbf.contains("20250109") && dbf.contains("14:30"));
    }

    private static ShadowActivity.IntentForResult nextStarted(Activity main, Class<? extends Activity> screen) {
        // the licence screen, opened on each start, is passed by
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null
                && !screen.getName().equals(started.intent.getComponent().getClassName())) {
        }
        assertNotNull("no " + screen.getSimpleName() + " started", started);
        return started;
    }

    private static void pick(View autoComplete, int position) {
        AutoCompleteTextView view = (AutoCompleteTextView) autoComplete;
        view.showDropDown();
        idle();
        // the row is scrolled into the drop-down's view, then tapped
        ListPopupWindow popup = ReflectionHelpers.getField(view, "mPopup");
        popup.setSelection(position);
        idle();
        popup.performItemClick(position);
        idle();
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no " + tag, fragment);
        return ((DialogFragment) fragment).getDialog();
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

    /** A finger down at (x, y), not lifted. */
    private static void press(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    private static void waitForAsyncTasks() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
