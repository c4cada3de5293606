/*
 * Robolectric tests that open the licence screen, and its EULA and consent screens, by plain
 * intents. Each test checks what the screen shows, which requests reach the licence server object
 * started for that test, and what the registration module holds afterwards. setUp installs a
 * default uncaught-exception handler that collects throwables, creates the default FirebaseApp
 * only if none exists, then registers the module and starts the server; tearDown restores the
 * handler and stops the server. Registration runs off the main thread, so tests poll with
 * waitForRegistration, idling the main looper until the progress view hides.
 */
package pl.com.norveno.android.libs.applicenseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.applicenseclient.activities.ConsentActivity;
import pl.com.norveno.android.libs.applicenseclient.activities.EulaActivity;
import pl.com.norveno.android.libs.applicenseclient.dialogs.EulaUpdateDialog;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import stubs.servers.LicenceServerStandIn;

/**
 * The licence screen as the gate opens it (a plain intent, as StartAppLicenseActivityCommand sends).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLicenseActivityTest {

    private Application app;
    private AppLicenseRegistrationModule module;
    private LicenceServerStandIn server;
    /**
     * Filled from any thread by the handler installed in setUp; copy-on-write, so background
     * threads can add while the test thread reads it.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can put back the process-wide default handler, which otherwise outlives
     * this test.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before Firebase starts, so exceptions thrown on Firebase's threads or the
        // registration pool thread are recorded rather than passed to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // the host creates the default FirebaseApp from the app's resources before the app starts
        if (FirebaseApp.getApps(app).isEmpty()) {
            // initializeApp fails if a default app already exists, hence the isEmpty check above.
            FirebaseApp.initializeApp(app);
        }
        module = LicenceTestSupport.registerModule(app);
        // The server records each request it receives in server.requests, which the tests count
        // and inspect.
        server = LicenceTestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // Runs after the handler is restored, so an exception from stop still leaves the default
        // handler as it was.
        server.stop();
    }

    private AppLicenseActivity open() {
        // setup() drives the activity through create, start and resume. The intent carries no
        // extras, matching how the gate opens the screen.
        ActivityController<AppLicenseActivity> c =
                Robolectric.buildActivity(AppLicenseActivity.class, new Intent(app, AppLicenseActivity.class)).setup();
        return c.get();
    }

    private String latestDialogMessage() {
        // The cast assumes an androidx AlertDialog; assertNotNull fails the test when no dialog
        // has been shown yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the registration task on its pool thread and runs its result on the main thread. */
    private void waitForRegistration(AppLicenseActivity activity) throws InterruptedException {
        // This view stays visible while a registration task runs; once it is hidden, the result
        // has reached the main thread.
        View progress = activity.findViewById(R.id.applicenseclient_applicense_register_license_progress);
        // A 10 second deadline: on timeout the loop just ends, and the assertions that follow
        // report the failure.
        long end = System.currentTimeMillis() + 10000;
        // A do-while, so the looper is idled at least once even if progress is already hidden and
        // a result is still queued.
        do {
            Thread.sleep(50);
            // The main looper does not run posted messages on its own here, so the result the pool
            // thread posted runs only on idle().
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
    }

    @Test
    public void freshInstallShowsNoKeyAndDemoRegistrationShowsTheRefusal() throws Exception {
        AppLicenseActivity activity = open();
        TextView status = activity.findViewById(R.id.applicenseclient_applicense_status_info);
        assertEquals(app.getString(R.string.applicenseclient_registrationstatus_no_license_key), status.getText().toString());
        // Pins the resource value that the later steps of these tests assume.
        assertEquals("false", app.getString(R.string.applicenseclient_eula_only));

        // without the EULA tick the demo is not registered
        activity.findViewById(R.id.applicenseclient_applicense_register_demo_license_button).performClick();
        // No request at all: the missing tick stops the demo before any server call.
        assertTrue(server.requests.isEmpty());

        ((CheckBox) activity.findViewById(R.id.applicenseclient_applicense_show_eula_check_box)).setChecked(true);
        activity.findViewById(R.id.applicenseclient_applicense_register_demo_license_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The demo click only opens a confirmation; the positive button is what starts
        // registration.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRegistration(activity);

        // Exactly one request, so the confirmed click sent the registration once.
        assertEquals(1, server.requests.size());
        assertEquals(app.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_license_key), latestDialogMessage());
        // A refused demo leaves the status at NO_LICENSE_KEY.
        assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, module.getRegistrationStatus());
    }

    @Test
    public void enteredKeyIsCheckedThenRegisteredAndRefused() throws Exception {
        AppLicenseActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.applicenseclient_applicense_show_eula_check_box)).setChecked(true);
        // the click ends by switching Crashlytics collection on (the default FirebaseApp, as the host starts it)
        activity.findViewById(R.id.applicenseclient_applicense_register_license_button).performClick();
        Button register = activity.findViewById(R.id.applicenseclient_applicense_register);
        // With the EULA ticked, the license button reveals the register button used below.
        assertEquals(View.VISIBLE, register.getVisibility());

        activity.findViewById(R.id.applicenseclient_applicense_license_key_change).performClick();
        EditText key = activity.findViewById(R.id.applicenseclient_applicense_license_key);
        key.setText("12-34");
        register.performClick();
        // "12-34" is rejected on the device: the not-valid dialog appears and, as checked next,
        // nothing is sent.
        assertEquals(app.getString(R.string.applicenseclient_error_message_license_key_is_not_valid), latestDialogMessage());
        assertTrue(server.requests.isEmpty());

        // 32 hex digits pass the local check and are sent regrouped 8-4-4-4-12, so
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef.
        key.setText("0123456789abcdef0123456789abcdef");
        register.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRegistration(activity);

        assertEquals(1, server.requests.size());
        String request = server.requests.get(0);
        // A recorded request is the path, a space, then the JSON body.
        assertTrue(request.startsWith("/AppLicenseService/AppLicenseRegister "));
        assertTrue(request.contains("\"licenseKey\":\"01234567-89ab-cdef-0123-456789abcdef\""));
        // The machine key travels as exactly 64 lowercase hex characters.
        assertTrue(request.matches(".*\"machineKey\":\"[0-9a-f]{64}\".*"));
        assertEquals(app.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_license_key), latestDialogMessage());
        TextView status = activity.findViewById(R.id.applicenseclient_applicense_status_info);
        // Unlike the refused demo, a refused entered key moves the status to "app was not
        // registered".
        assertEquals(app.getString(R.string.applicenseclient_registrationstatus_app_was_not_registered), status.getText().toString());
        // nothing failed on another thread either (Crashlytics works on Firebase's background threads)
        assertEquals("[]", uncaught.toString());
    }

    @Test
    public void machineKeyUnlockIsRefused() throws Exception {
        // A key is stored first so the unlock has one to send.
        module.setAppLicenseKey("0123456789abcdef0123456789abcdef");
        AppLicenseActivity activity = open();
        activity.findViewById(R.id.applicenseclient_applicense_license_machine_key_unlock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRegistration(activity);
        // Unlocking uses its own endpoint, not the register one.
        assertTrue(server.requests.get(0).startsWith("/AppLicenseService/AppLicenseUnlock "));
        assertEquals(1, server.requests.size());
        assertEquals(app.getString(R.string.applicenseclient_appregisterlicenseresult_unknown_error), latestDialogMessage());
        // The getter returns an Integer, so the expected value is boxed for the object comparison;
        // after the refusal it reads -1.
        assertEquals(Integer.valueOf(-1), module.getMachineKeyUnlockTimes());
    }

    @Test
    public void eulaOpensFromTheScreenAndAChangedEulaAsksForAcceptance() throws Exception {
        AppLicenseActivity activity = open();
        activity.findViewById(R.id.applicenseclient_applicense_show_eula_button).performClick();
        // Robolectric records the started intent instead of launching, so the test builds
        // EulaActivity from it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
        String text = ((TextView) eula.findViewById(R.id.applicenseclient_eula_content)).getText().toString();
        // The text is passed as the message so a failure shows what was actually loaded.
        assertTrue(text, text.startsWith("End user licence agreement"));

        // a key with an answer from the server, accepted under an older EULA version
        module.setAppLicenseKey("0123456789abcdef0123456789abcdef");
        // Values are written straight into the module's storage, without any server call.
        LicenceTestSupport.store(module, "APP_LICENSE_EXPIRATION_DATE", "2098-12-31");
        LicenceTestSupport.store(module, "APP_LICENSE_UNLOCKING_KEY", "00ff");
        LicenceTestSupport.store(module, "EULA_VERSION_CODE", "0");
        assertEquals(AppRegistrationStatus.EULA_NOT_ACCEPTED, module.refreshAppRegistrationStatus());
        // A new screen is opened because the first was built before the status changed.
        activity = open();
        // Idling lets the posted fragment transaction add the update dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EulaUpdateDialog.TAG));
        Button forward = activity.findViewById(R.id.applicenseclient_applicense_register);
        assertEquals(app.getString(R.string.applicenseclient_applicense_forward), forward.getText().toString());
        // In this state the register button becomes a forward button, disabled until acceptance.
        assertTrue(!forward.isEnabled());

        CheckBox accept = activity.findViewById(R.id.applicenseclient_applicense_show_eula_check_box);
        accept.setChecked(true);
        // Ticking the acceptance box alone enables it.
        assertTrue(forward.isEnabled());
        forward.performClick();
        // accepted, but the unlocking key does not match: the gate stays closed
        assertTrue(module.wasCurrentEulaAccepted());
        // Accepting the EULA leaves the stored unlocking key as it was, so the refresh stops at
        // the next failing check.
        assertEquals(AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID, module.refreshAppRegistrationStatus());
    }

    @Test
    public void consentScreenSendsTheChoiceAndKeepsItPendingWhenNotDelivered() throws Exception {
        // Opened on its own, not from the licence screen.
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class,
                new Intent(app, ConsentActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView warning = activity.findViewById(R.id.text);
        // The negative answer keeps the screen open and shows a warning in place.
        assertEquals(app.getString(R.string.applicenseclient_allow_license_key_in_crash_report_warning), warning.getText().toString());

        activity.findViewById(R.id.positive_button).performClick();
        // The positive answer finishes the screen at once; sending happens afterwards, off the
        // main thread.
        assertTrue(activity.isFinishing());
        long end = System.currentTimeMillis() + 10000;
        while (server.requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        Thread.sleep(200);
        // the choice reached the licence server, which refused it
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("/AppLicenseService/AppLicenseCrashlyticsConsentChange "));
        assertTrue(server.requests.get(0).contains("\"consentValue\":true"));
        // The choice is kept locally even though the server refused it, and the pending flag stays
        // set.
        assertTrue(pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(app));
        assertTrue(pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings.isConsentRegistrationPending(app));
    }
}
