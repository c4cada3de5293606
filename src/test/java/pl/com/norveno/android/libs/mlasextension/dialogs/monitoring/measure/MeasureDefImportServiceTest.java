/*
 * Tests the measurement definition import service's login against a local stub sync server. The
 * server address, port and login are stored once per test through
 * MonitoringLoginCredentialsPersister, and each login call sets the password before running the
 * service with the login flag. The session cookie from the service's broadcast is captured and
 * then passed to MeasureDefDownloadTask to fetch the definitions XML and one layer's zip. The
 * tests check that a refused login yields an empty cookie, that the session gives access to
 * downloads, and that a password containing URL characters still logs in.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister;
import stubs.servers.ProjectSyncServer;

/**
 * Logging in to the monitoring server before the definitions are downloaded, with the address and
 * credentials of the monitoring login settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureDefImportServiceTest {

    private ProjectSyncServer server;
    private Context context;
    /**
     * The cookie from the most recent login broadcast; login() may run several times in one test.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        server = new ProjectSyncServer(ProjectSyncServer.DEFAULT_PORT).start();
        // The only account on the server; the tests log in as it with the right password or a
        // wrong one.
        server.users.put("lesniczy", "haslo");
        context = RuntimeEnvironment.getApplication();
        // The address has no port, because the port is stored separately and must match the stub's
        // port.
        MonitoringLoginCredentialsPersister.setServerAddressString(context, "http://127.0.0.1");
        MonitoringLoginCredentialsPersister.setServerPort(context, ProjectSyncServer.DEFAULT_PORT);
        MonitoringLoginCredentialsPersister.setServerLoginString(context, "lesniczy");
        // The receiver is registered before any login so that it captures the cookie broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                cookie = intent.getStringExtra(MeasureDefImportService.SERVICE_LOGIN_RESULT_COOKIE_KEY);
            }
        }, new IntentFilter(MeasureDefImportService.MEASURE_IMPORT_SERVICE_BROADCAST_KEY));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The password is stored before the service runs, because the service reads it from the
     * persisted settings and not from the intent. Idling the main looper delivers the local
     * broadcast, so cookie is set when login() returns.
     */
    private void login(String password) {
        MonitoringLoginCredentialsPersister.setServerPassString(context, password);
        Intent intent = new Intent(context, MeasureDefImportService.class).putExtra(MeasureDefImportService.SERVICE_LOGIN_KEY, true);
        MeasureDefImportService service = Robolectric.buildService(MeasureDefImportService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void definitionsAndALayersShapefilesDownloadInTheLoggedInSession() throws Exception {
        // Declares one layer named "punkty"; the layer download is expected to look up the zip
        // stored under that name below.
        server.measureDefinitions = "<layers><layer file=\"punkty.shp\" group=\"g\" name=\"punkty\" type=\"POINT\" visible_name=\"Punkty\" /></layers>";
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // Builds a one-entry zip in memory, closed before toByteArray so the archive is complete.
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(zip)) {
            zos.putNextEntry(new java.util.zip.ZipEntry("punkty.shp"));
            zos.write(new byte[]{1, 2, 3});
            zos.closeEntry();
        }
        server.measureLayers.put("punkty", zip.toByteArray());
        login("haslo");

        // Called with no layers, the task returns the downloaded definitions file, which must
        // match the server's XML text exactly when read as UTF-8.
        java.io.File definitions = new MeasureDefDownloadTask(context, null, cookie).doInBackground();
        assertEquals(server.measureDefinitions, new String(java.nio.file.Files.readAllBytes(definitions.toPath()), "UTF-8"));
        // Called with a layer, the task returns that layer's zip, which must match the stored
        // bytes exactly.
        java.io.File layerZip = new MeasureDefDownloadTask(context, null, cookie)
                .doInBackground(new MeasureDefLayer("punkty.shp", "g", "punkty", "POINT", "Punkty"));
        assertTrue(java.util.Arrays.equals(zip.toByteArray(), java.nio.file.Files.readAllBytes(layerZip.toPath())));
        // without the session the server gives nothing
        assertEquals(null, new MeasureDefDownloadTask(context, null, "JSESSIONID=none").doInBackground());
    }

    @Test
    public void loginHandsOnTheSessionCookieAndARefusedLoginNone() {
        // A wrong password gives an empty string rather than null, so the cookie extra is still
        // sent on refusal.
        login("zle");
        assertEquals("", cookie);
        // The same settings with the right password must then log in; the earlier refusal leaves
        // nothing behind that blocks it.
        login("haslo");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
    }

    @Test
    public void aPasswordWithUrlCharactersLogsIn() {
        // The password holds characters that have meaning in URLs and form data. It must reach the
        // server unchanged for the login to match.
        server.users.put("lesniczy", "ha&s=lo+1#%");
        login("ha&s=lo+1#%");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
    }
}
