/*
 * Tests the measurement export service against a local stub sync server that holds one account,
 * "ola" with password "haslo". Each test writes a package file, stores the login and password in a
 * freshly made AppProperties singleton, and then runs the service. It captures the
 * MeasurementExportResult that the service broadcasts and compares it with what the stub recorded
 * as uploaded for that user. The singleton is swapped in setUp and put back in tearDown, so tests
 * that run before or after this class keep their own instance.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.properties.AppProperties;
import stubs.servers.ProjectSyncServer;

/**
 * Uploading the measurements to the project sync server: the service logs in with the user's
 * measurement-server credentials and sends the package in that session.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportMeasurementServiceTest {

    /** The properties instance of the tests before this one, put back after it. */
    private AppProperties previousAppProperties;

    /**
     * Gives each test its own folder for package files, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProjectSyncServer server;
    private Context context;
    /**
     * Set by the broadcast receiver; holds the last export result received, or null if none
     * arrived.
     */
    private MeasurementExportResult result;

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test and stopped in tearDown, so the users and uploads
        // recorded by one test never reach the next.
        server = new ProjectSyncServer(ProjectSyncServer.DEFAULT_PORT).start();
        server.users.put("ola", "haslo");
        context = RuntimeEnvironment.getApplication();
        // The static field is cleared by reflection so that initInstance builds a new instance for
        // this test. The old one is read first, because once the field is nulled it can no longer
        // be restored.
        Field instance = AppProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        previousAppProperties = AppProperties.getInstance();
        instance.set(null, null);
        AppProperties.initInstance(context, "mLas-android");
        // The receiver must be registered before any export, or the result broadcast would be
        // missed and result would stay null.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result = (MeasurementExportResult) intent.getSerializableExtra(ExportMeasurementService.RESULT_STATE_KEY);
            }
        }, new IntentFilter(ExportMeasurementService.BROADCAST_EXPORT_KEY));
    }

    @After
    public void tearDown() throws Exception {
        restoreAppProperties();
        server.stop();
    }

    /**
     * Calls onHandleIntent directly on the test thread instead of starting the service. It then
     * idles the main looper, because LocalBroadcastManager delivers its broadcasts through that
     * looper. Without the idle, result would still be null at the assertions.
     */
    private void export(File file) {
        Intent intent = new Intent(context, ExportMeasurementService.class).putExtra(ExportMeasurementService.FILE_PATH_TAG, file.getAbsolutePath());
        ExportMeasurementService service = Robolectric.buildService(ExportMeasurementService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadsThePackageInTheLoggedInSession() throws Exception {
        File zip = tmp.newFile("pomiary.zip");
        // The content can be any bytes; the server side is compared with the file byte for byte.
        Files.write(zip.toPath(), new byte[]{'P', 'K', 5, 6, 1, 2, 3});
        AppProperties.getInstance().setMeasurementServerLoginCredentials("ola");
        AppProperties.getInstance().setMeasurementServerPassCredentials("haslo");
        export(zip);
        assertEquals(MeasurementExportResult.SUCCESS, result);
        // The first package recorded under "ola" must match the file exactly.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), server.uploads.get("ola").get(0));
    }

    @Test
    public void aRefusedLoginUploadsNothing() throws Exception {
        // The file is left empty; the login is refused before it would matter.
        File zip = tmp.newFile("pomiary.zip");
        AppProperties.getInstance().setMeasurementServerLoginCredentials("ola");
        AppProperties.getInstance().setMeasurementServerPassCredentials("zle");
        export(zip);
        assertEquals(MeasurementExportResult.FAILED, result);
        // No upload list exists for the user at all, not even an empty one.
        assertNull(server.uploads.get("ola"));
    }

    /**
     * Puts back the instance saved in setUp, which may be null if no earlier test created one.
     */
    private void restoreAppProperties() throws Exception {
        java.lang.reflect.Field instance = AppProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, previousAppProperties);
    }
}
