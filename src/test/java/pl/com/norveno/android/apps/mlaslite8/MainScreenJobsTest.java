package pl.com.norveno.android.apps.mlaslite8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.settingsItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.settingsPosition;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.shownTexts;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.slide;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.withText;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import pl.com.jaldetra.android.libs.fireprotectionsupport.activities.FireConfigActivity;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteAboutActivity;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteSettingsActivity;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteTemplates;
import pl.com.norveno.android.apps.mlaslite8.activities.UpdateActivity;
import pl.com.norveno.android.apps.mlaslite8.dialog.MLasLiteNotesSettingsDialogFragment;
import pl.com.norveno.android.apps.mlaslite8.notes.NotesAutoBackupService;
import pl.com.norveno.android.libs.activity.TrackLogActivity;
import pl.com.norveno.android.libs.applicenseclient.LicenceTestSupport;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.GpsSettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.NotificationConfigActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mlas.NetworkStatusChange;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.ExtMapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlas.dialogs.StartupHelpDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.libs.usb.SupportedDevices;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import stubs.servers.LicenceServerStandIn;
import stubs.servers.UpdateFileServer;

/**
 * The main screen's own jobs, from the app's start as AppStartTest starts it: the licence screen the gate opens on
 * top (a key entered there is refused by the licence server stand-in); what the start runs (the previous version's
 * data taken over, notes backup, update check against the update stand-in, the map and its startup help); the TX1
 * receiver on USB; the drawer; the options menu (maps, layers, About; no bug report in this edition); every item of
 * the settings screen, the notes templates and the notes restored from a backup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app's start sets write-once singletons, so this test gets a sandbox of its own (see MainScreenMapToolsTest)
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.apps.mlaslite8.tx1")
public class MainScreenJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Test
    public void mainScreenRunsAndOpensItsJobs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateFileServer updates = null;
        // the port is the one the update address names; another test run on this machine may hold it a while
        for (int i = 0; updates == null; i++) {
            try {
                updates = new UpdateFileServer(UpdateFileServer.DEFAULT_PORT, folder.getRoot());
            } catch (BindException busy) {
                if (i == 300) throw busy;
                Thread.sleep(200);
            }
        }
        Files.write(new File(folder.getRoot(), app.getString(R.string.applicenseclient_app_code) + "-7.apk").toPath(), new byte[]{1});
        updates.start();
        try {
            File oldDb = previousVersionData();
            MLasLiteMainActivity main = Robolectric.buildActivity(MLasLiteMainActivity.class).setup().get();
            licenceGate();
            startJobs(main);
            startupHelp(main);
            toolbar(main);
            connectivity();
            // the map's loading took over the previous version's data: the data database and the survey media
            File moved = new File(AppProperties.getInstance().getVectorDbPath());
            assertFalse(oldDb.exists());
            assertEquals(oldDbLength, moved.length());
            assertTrue(new File(AppProperties.getInstance().getBaseFilePath(), "media/pomiary/zdjecie/0b6a3f1e/IMG 1.jpg").isFile());
            assertFalse(new File(AppProperties.getInstance().getExternalStoragePath(), "media").exists());
            tx1();
            menu(main);
            settings(main);
        } finally {
            updates.stop();
        }
    }

    private long oldDbLength;

    /** What a previous version left on the external storage: its data database (data_db.sqlite) and survey media. */
    private File previousVersionData() throws Exception {
        File oldDb = new File(AppProperties.getInstance().getExternalStoragePath(), "data_db.sqlite");
        oldDb.getParentFile().mkdirs();
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("vectors.zip"))) {
            in.getNextEntry();
            Files.copy(in, oldDb.toPath());
        }
        oldDbLength = oldDb.length();
        File photo = new File(AppProperties.getInstance().getExternalStoragePath(), "media/pomiary/zdjecie/0b6a3f1e/IMG 1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        return oldDb;
    }

    /** The licence screen that the gate opens on top: a key entered is registered, and the server's refusal shown. */
    private void licenceGate() throws Exception {
        LicenceServerStandIn licences = LicenceTestSupport.startServer(app);
        try {
            AppLicenseActivity gate = start(AppLicenseActivity.class);
            ((CheckBox) gate.findViewById(R.id.applicenseclient_applicense_show_eula_check_box)).setChecked(true);
            gate.findViewById(R.id.applicenseclient_applicense_register_license_button).performClick();
            gate.findViewById(R.id.applicenseclient_applicense_license_key_change).performClick();
            ((EditText) gate.findViewById(R.id.applicenseclient_applicense_license_key)).setText("0123456789abcdef0123456789abcdef");
            gate.findViewById(R.id.applicenseclient_applicense_register).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            View progress = gate.findViewById(R.id.applicenseclient_applicense_register_license_progress);
            for (int i = 0; i < 200 && (i == 0 || progress.getVisibility() == View.VISIBLE); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(1, licences.requests.size());
            assertTrue(shows(ShadowDialog.getLatestDialog(), app.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_license_key)));
            assertTrue(AppLicenseRegistrationModule.getInstance().getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED);
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            licences.stop();
        }
    }

    /** The start backs up the project's notes into a zip and checks for an update; a newer package is offered over the map. */
    private void startJobs(MLasLiteMainActivity main) throws Exception {
        Intent backup = null, update = null, service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (name.equals(NotesAutoBackupService.class.getName())) backup = service;
            if (name.equals(AppUpdateService.class.getName())) update = service;
        }
        assertNotNull(backup);
        File notes = new File(new File(AppProperties.getInstance().getProjectsPath(), "main"), "notatki.sqlite");
        assertEquals(notes.getAbsolutePath(), backup.getStringExtra("notesFilePath"));
        Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildIntentService(NotesAutoBackupService.class, backup).handleIntent();
        assertEquals(1, NotesAutoBackupService.getBackupsDir().list((dir, name) -> name.startsWith("notatki_") && name.endsWith(".zip")).length);
        assertNotNull(update);
        Robolectric.buildIntentService(AppUpdateService.class, update).handleIntent();
        idle();
        ApplicationUpdateAvailableDialog offer = (ApplicationUpdateAvailableDialog) main.getSupportFragmentManager()
                .findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
        assertNotNull(offer);
        assertEquals(7, ((ApkVersion) offer.requireArguments().getParcelable(ApkVersion.TAG)).getVersionCode());
        offer.dismiss();
        idle();
    }

    /** The map loads (in the background) and, with no forest data in the project yet, the startup help opens. */
    private void startupHelp(MLasLiteMainActivity main) throws InterruptedException {
        Fragment help = null;
        for (int i = 0; i < 200 && help == null; i++) {
            Thread.sleep(50);
            idle();
            help = main.getSupportFragmentManager().findFragmentByTag("StartupHelpDialog");
        }
        assertTrue(help instanceof StartupHelpDialog);
        assertTrue(shows(((DialogFragment) help).requireDialog(), app.getString(R.string.startup_no_data_help_title)));
        // its checkbox says what it does, and the dialog closes by its button
        assertTrue(shows(((DialogFragment) help).requireDialog(), "Do not show this again"));
        assertTrue(shows(((DialogFragment) help).requireDialog(), app.getString(R.string.close)));
        ((DialogFragment) help).dismiss();
        idle();
    }

    /** The toolbar's section buttons lie over the map as buttons of their own and leave the map's buttons free. */
    private void toolbar(MLasLiteMainActivity main) {
        int[] mapButtons = {R.id.map_view_magnifier_magnifier_button, R.id.map_view_forest_info_searchButton,
                R.id.map_view_addMeasurementButton, R.id.map_view_zoomInButton, R.id.map_view_zoomOutButton, R.id.map_view_gpsButton};
        for (int section : new int[]{R.id.toolbar_open_close_map_tools, R.id.toolbar_open_close_forest_tools}) {
            Rect sectionButton = shownAt(main.findViewById(section));
            for (int button : mapButtons) {
                assertFalse(main.getResources().getResourceEntryName(section) + " covers " + main.getResources().getResourceEntryName(button),
                        Rect.intersects(sectionButton, shownAt(main.findViewById(button))));
            }
        }
    }

    /** Where the view is shown in its window (it must be shown). */
    private static Rect shownAt(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The system's connectivity broadcast reaches the app's receiver, which passes it on within the app. */
    private void connectivity() {
        boolean[] passedOn = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0] = true;
            }
        }, new IntentFilter(NetworkStatusChange.ACTION_NETWORK_STATE_CHANGED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(passedOn[0]);
    }

    /** A TX1 receiver plugged in on USB becomes the map's location source. */
    private void tx1() {
        UsbDevice tx1 = new UsbDevice.Builder("/dev/bus/usb/001/002", SupportedDevices.UbloxZedF9p02b.VID(),
                SupportedDevices.UbloxZedF9p02b.PID(), 0, 0, 0, "u-blox", "TX1", "1.00", new UsbConfiguration[0], "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tx1, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tx1));
        idle();
        assertEquals(app.getString(R.string.tx1_conected), ShadowToast.getTextOfLatestToast());
        assertTrue(MapComponent.getInstance().getGpsComponent().getGpsComponent() instanceof RtkGpsReader);
        // (the detach stops the RTK reader, which loads the RTK engine's native library: a JVM loads it in one test
        // sandbox only, and RtkGpsReaderTest's sandbox takes it)
    }

    /** The drawer and the options menu: maps, layers, About (version, licence screen); no bug report in this edition. */
    private void menu(MLasLiteMainActivity main) throws Exception {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.map_menu_settings).isVisible());
        assertFalse(menu.findItem(R.id.map_menu_bug_report).isVisible());

        // the home button opens the drawer with the measurement list
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_drawer) instanceof MeasurementListFragment);
        main.hideDrawer();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // maps: the map picker of this edition; map layers: the layer screen
        shadowOf(main).clickMenuItem(R.id.map_menu_maps);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG) instanceof ExtMapPickerFragment);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG)).dismiss();
        idle();
        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        assertFalse(start(MapLayerConfigActivity.class).isFinishing());

        shadowOf(main).clickMenuItem(R.id.map_menu_about);
        MLasLiteAboutActivity about = start(MLasLiteAboutActivity.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version " + version,
                ((TextView) about.findViewById(R.id.app_about_app_version)).getText().toString());
        // the licence status link and the consent switch say what they are
        assertEquals("Licence status", ((TextView) about.findViewById(R.id.app_about_app_license_registration_status)).getText().toString());
        assertEquals("Send the licence key with crash reports",
                ((TextView) about.findViewById(R.id.allow_license_key_in_crash_report_switch)).getText().toString());
        // who made the app, and the maker's logo that opens the maker's website; the attributions heading shows only
        // with attributions (this map has none)
        assertEquals("Developed by the maker of Forest Map. Tap the logo below to visit the maker's website.",
                ((TextView) about.findViewById(R.id.app_about_app_developed_by)).getText().toString());
        assertEquals("Attributions", ((TextView) about.findViewById(R.id.app_about_external_sources_header)).getText().toString());
        assertFalse(shownTexts(about.getWindow().getDecorView()).contains("Attributions"));
        about.findViewById(R.id.app_about_taxus).performClick();
        Intent website = nextStarted();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(app.getString(R.string.taxus_website), website.getDataString());
        // the crash report consent switch: the choice is kept and sent to the licence server, which refuses it, so
        // it stays pending
        CompoundButton consent = about.findViewById(R.id.allow_license_key_in_crash_report_switch);
        LicenceServerStandIn licences = LicenceTestSupport.startServer(app);
        try {
            consent.performClick();
            waitFor(() -> consent.isEnabled() && !licences.requests.isEmpty());
        } finally {
            licences.stop();
        }
        assertEquals(1, licences.requests.size());
        assertTrue(licences.requests.get(0).startsWith("/AppLicenseService/AppLicenseCrashlyticsConsentChange "));
        assertTrue(consent.isEnabled());
        assertTrue(CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(app));
        assertTrue(CrashlyticsSettings.isConsentRegistrationPending(app));
        about.findViewById(R.id.app_about_app_license_registration_status).performClick();
        assertEquals(AppLicenseActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The settings screen from the menu: each item opens its screen or dialog, the switches keep their setting. */
    private void settings(MLasLiteMainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        MLasLiteSettingsActivity settings = start(MLasLiteSettingsActivity.class);
        ListView list = settings.findViewById(R.id.settings_list);

        // switches: offline mode and persistent attributes are stored and shown again by a new settings screen
        boolean offline = AppProperties.getInstance().getOfflineMode();
        switchItem(list, 0);
        assertEquals(!offline, AppProperties.getInstance().getOfflineMode());
        boolean persistent = AppProperties.getInstance().getPersistentAttributes();
        switchItem(list, 21);
        assertEquals(!persistent, AppProperties.getInstance().getPersistentAttributes());
        ListView again = ((ListView) Robolectric.buildActivity(MLasLiteSettingsActivity.class).setup().get()
                .findViewById(R.id.settings_list));
        assertEquals(!offline, item(again, 0).isChecked());
        assertEquals(!persistent, item(again, 21).isChecked());
        switchItem(list, 0);

        // screens of their own
        assertEquals(GpsSettingsActivity.class, startedBy(list, 1).getClass());
        assertEquals(GPSQualityActivity.class, startedBy(list, 17).getClass());
        assertEquals(NotificationConfigActivity.class, startedBy(list, 18).getClass());
        assertEquals(TrackLogActivity.class, startedBy(list, 20).getClass());
        Activity updates = startedBy(list, 15);
        assertEquals(UpdateActivity.class, updates.getClass());
        // the update screen's check button and automatic check box say what they do
        assertEquals("Check now", ((TextView) updates.findViewById(R.id.update_layout_check_now)).getText().toString());
        assertEquals("Check for updates automatically", ((TextView) updates.findViewById(R.id.update_layout_check_automaticly)).getText().toString());
        assertEquals(FireConfigActivity.class, startedBy(list, 23).getClass());

        // dialogs
        assertTrue(shows(dialogOf(list, 6), app.getString(R.string.mapviewmagnifiersettings_title)));
        assertTrue(shows(dialogOf(list, 10), app.getString(R.string.layerMeasurementTool_settings_label)));
        assertTrue(shows(dialogOf(list, 19), app.getString(R.string.bluetooth_hardware)));
        // the caches: the vector tiles of the main map (its forest layers are drawn from the start), and with the WMS
        // cache written both list in the dialog
        waitFor(VectorDatabaseCache::cacheExists);
        Files.write(new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.WMS.dbExtension).toPath(), new byte[2048]);
        DialogFragment caches = fragmentOf(settings, list, 9);
        assertTrue(caches instanceof ClearCacheDialog);
        ListView cacheList = ((AlertDialog) caches.requireDialog()).getListView();
        assertEquals(2, cacheList.getAdapter().getCount());
        // the WMS cache cleared: the screen keeps its orientation until the clear has ended (a turn would rebuild the
        // dialog the clear reports to), then the cache leaves the list
        int wms = ((CacheSizeItem) cacheList.getAdapter().getItem(0)).cacheType == CacheDbExtensions.WMS ? 0 : 1;
        int orientation = settings.getRequestedOrientation();
        List<Runnable> clears = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(clears::add);
        cacheList.getAdapter().getView(wms, null, cacheList).findViewById(R.id.clear_cache_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
        clears.forEach(Runnable::run);
        waitFor(() -> cacheList.getAdapter().getCount() == 1);
        assertEquals(orientation, settings.getRequestedOrientation());
        caches.dismiss();
        assertEquals("DataDialog", fragmentOf(settings, list, 2).getTag());

        // the colour filter chosen is stored
        AlertDialog filters = (AlertDialog) dialogOf(list, 7);
        filters.getListView().performItemClick(null, 1, 1);
        assertEquals(MapViewColorFilter.values()[1].filterId, AppProperties.getInstance().getColorFilter());

        // notes: the edition's notes settings, whose templates item opens the edition's templates screen
        DialogFragment notes = fragmentOf(settings, list, 14);
        assertTrue(notes instanceof MLasLiteNotesSettingsDialogFragment);
        ((AlertDialog) notes.requireDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        MLasLiteTemplates templates = start(MLasLiteTemplates.class);
        assertFalse(templates.isFinishing());

        // the restore item: the backup zip picked comes back to the settings screen, which hands it to the open
        // dialog, and the project's notes are the backup's
        byte[] backup = "notes of the backup".getBytes(StandardCharsets.UTF_8);
        File zip = folder.newFile("notatki_2026-12-01_10.00.00.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("notatki.sqlite"));
            out.write(backup);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((AlertDialog) notes.requireDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        idle();
        assertEquals(app.getString(R.string.notes_settings_restore_done), ShadowToast.getTextOfLatestToast());
        File restored = new File(new File(AppProperties.getInstance().getProjectsPath(), "main"), "notatki.sqlite");
        assertArrayEquals(backup, Files.readAllBytes(restored.toPath()));
    }

    private static SettingsAdapterItem item(ListView list, int id) {
        return (SettingsAdapterItem) list.getAdapter().getItem(settingsPosition(list, id));
    }

    private static void switchItem(ListView list, int id) {
        View row = list.getAdapter().getView(settingsPosition(list, id), null, list);
        row.findViewById(R.id.settings_item_switch).performClick();
        idle();
    }

    private Activity startedBy(ListView list, int id) {
        settingsItem(list, id);
        Activity screen = start(null);
        assertFalse(screen.isFinishing());
        return screen;
    }

    private static Dialog dialogOf(ListView list, int id) {
        Dialog before = ShadowDialog.getLatestDialog();
        settingsItem(list, id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("item " + id + " showed no dialog", dialog != before && dialog.isShowing());
        return dialog;
    }

    private static DialogFragment fragmentOf(AppCompatActivity host, ListView list, int id) {
        host.getSupportFragmentManager().executePendingTransactions();
        int before = host.getSupportFragmentManager().getFragments().size();
        settingsItem(list, id);
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals("item " + id, before + 1, host.getSupportFragmentManager().getFragments().size());
        DialogFragment shown = (DialogFragment) host.getSupportFragmentManager().getFragments().get(before);
        assertTrue(shown.requireDialog().isShowing());
        return shown;
    }

    /** Starts the screen that was asked for last, by the intent the app sent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull(intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (expected != null) assertEquals(expected, type);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean shows(Dialog dialog, String text) {
        return withText(dialog.getWindow().getDecorView(), text) != null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
