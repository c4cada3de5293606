/*
 * Tests the update screen's "check now" flow under Robolectric. A local update-file server lists
 * APK files written into a temporary folder. A click on the check button only queues
 * AppUpdateService, so the test runs that service by hand and then drains the main looper. The
 * result is read from the screen's fragments, the AppProperties flag or the latest toast. Each
 * test writes its packages before starting the server, and tearDown stops the server on the fixed
 * default port.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;
import stubs.servers.UpdateFileServer;

/**
 * The update screen's "check now": AppUpdateService reads the update file from the stand-in server and the
 * screen offers the newer package, reports the app up to date, or reports the failed connection; a result that comes
 * while the screen is in the background shows when the user comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpdateFileServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Initialise only when no instance exists yet, so a second setUp in the same process does
        // not initialise the singleton again.
        if (AppProperties.getInstance() == null) {
            // as MLasApplication.initAppProperties does at the start
            AppProperties.initInstance(app, "mLas-android");
        }
        server = new UpdateFileServer(UpdateFileServer.DEFAULT_PORT, folder.getRoot());
    }

    @After
    public void tearDown() {
        // Frees the default port so the next test's server can bind it.
        server.stop();
    }

    /** Runs the check of the screen's button and returns the screen once the result is in. */
    private UpdateActivity checkNow() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        activity.findViewById(R.id.update_layout_check_now).performClick();
        // The click only records the started service intent; checking its component confirms it
        // targets AppUpdateService before it is run.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on the test thread, so the check is
        // complete when this returns.
        Robolectric.buildIntentService(AppUpdateService.class, service).handleIntent();
        // Draining the main looper delivers whatever the service posted back to the screen, such
        // as the dialog or the toast, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void addPackage(int versionCode) throws Exception {
        String appCode = app.getString(R.string.applicenseclient_app_code);
        // The file name is the app code, a dash and the version code, so versions 3 and 7 give
        // "...-3.apk" and "...-7.apk". The three bytes are never checked.
        Files.write(new File(folder.getRoot(), appCode + "-" + versionCode + ".apk").toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void newerPackageOnTheServerIsOffered() throws Exception {
        // With versions 3 and 7 on the server, the test expects 7 to be offered, and its URL to
        // end in "-7.apk".
        addPackage(3);
        addPackage(7);
        server.start();

        UpdateActivity activity = checkNow();

        ApplicationUpdateAvailableDialog dialog = (ApplicationUpdateAvailableDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
        assertNotNull(dialog);
        ApkVersion offered = dialog.requireArguments().getParcelable(ApkVersion.TAG);
        assertEquals(7, offered.getVersionCode());
        assertTrue(offered.getUrl().endsWith("-7.apk"));
        assertTrue(AppProperties.getInstance().getNewVersionAvailable());
    }

    @Test
    public void installedVersionIsUpToDateOrTheCheckFails() throws Exception {
        // the installed package has version code 1
        addPackage(1);
        server.start();
        UpdateActivity activity = checkNow();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG));
        assertFalse(AppProperties.getInstance().getNewVersionAvailable());

        // With the server stopped, the second check cannot connect, and the test expects the error
        // description as the latest toast.
        server.stop();
        checkNow();
        assertEquals(app.getString(R.string.update_check_error_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultOfACheckLeftRunningShowsOnReturn() throws Exception {
        addPackage(7);
        server.start();
        checkWhileAway(UpdateActivity.class);
        // The same flow is checked on both the app's and the library's update screen.
        checkWhileAway(pl.com.norveno.android.libs.mlas.activities.UpdateActivity.class);
    }

    /** Starts the check, leaves the screen until the result is in, then comes back to it. */
    private void checkWhileAway(Class<? extends AppCompatActivity> screenClass) {
        ActivityController<? extends AppCompatActivity> screen = Robolectric.buildActivity(screenClass).setup();
        screen.get().findViewById(R.id.update_layout_check_now).performClick();
        // The screen is paused and stopped before the service runs, so the result arrives while
        // the screen is in the background.
        screen.pause().stop();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AppUpdateService.class, service).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Bringing the screen back must clear the progress dialog and show the offer held while it
        // was stopped.
        screen.restart().start().resume();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag(UpdateProgressDialog.TAG));
        assertNotNull(fragments.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG));
    }
}
