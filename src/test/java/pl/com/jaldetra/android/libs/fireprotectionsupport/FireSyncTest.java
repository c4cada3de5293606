package pl.com.jaldetra.android.libs.fireprotectionsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.activities.FireConfigActivity;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import stubs.servers.FirePositionsServerStandIn;

/** Fire positions: login from the settings screen, then the service sends and fetches positions. */
@RunWith(RobolectricTestRunner.class)
public class FireSyncTest {
    private FirePositionsServerStandIn server;
    private Application app;
    /**
     * Filled only by the receiver registered in setUp. JUnit makes a new test instance per test,
     * so each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A second initializeApp under the default name would throw, so it runs only when no app
        // exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        // The tests depend on these credentials: pine logs in, while oak is refused.
        server = new FirePositionsServerStandIn(18091).addUser("ranger", "pine").start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntentFilter filter = new IntentFilter(FireSyncService.FIRE_SYNC_STATE_UPDATE_ACTION);
        filter.addAction(FireSyncService.USERS_POSITIONS_RECEIVED_ACTION);
        // Local broadcasts are delivered through the main looper, which is why await idles it
        // before checking the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 rounds with 25 ms sleeps, about 5 s, idling the main looper each round. It
     * returns the earliest received intent with that action, so a later broadcast of the same
     * action is never seen, and it returns null on timeout.
     */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(25);
        }
        return null;
    }

    /** Fills the settings screen's form and taps login; returns the service start it asks for. */
    private Intent loginFromSettings(String user, String pass) {
        // GPS is enabled before the settings screen is built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FireConfigActivity activity = Robolectric.buildActivity(FireConfigActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fire_sync_login)).setText(user);
        ((EditText) activity.findViewById(R.id.fire_sync_pass)).setText(pass);
        activity.findViewById(R.id.firelog_login).performClick();
        // The click only records the start request; the caller must run the service from this
        // intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(FireSyncService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    @Test
    public void loginFromSettingsStoresTheServersToken() throws Exception {
        Intent start = loginFromSettings("ranger", "pine");
        // Flags 0 and start id 1.
        ServiceController<FireSyncService> service = Robolectric.buildService(FireSyncService.class, start).create().startCommand(0, 1);
        // in the foreground with a notification of a channel the app has made
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));

        Intent state = await(FireSyncService.FIRE_SYNC_STATE_UPDATE_ACTION);
        assertNotNull(state);
        assertEquals("LOGIN_SUCCEED", state.getStringExtra(FireSyncService.STATE_KEY));
        // A successful login leaves the server's token in the persisted settings; the rejected
        // case below checks that it stays empty.
        assertFalse(FireSettingsPersister.getToken(app).isEmpty());
    }

    @Test
    public void rejectedPasswordEndsWithLoginFailedAndNoToken() throws Exception {
        Intent start = loginFromSettings("ranger", "oak");
        Robolectric.buildService(FireSyncService.class, start).create().startCommand(0, 1);

        Intent state = await(FireSyncService.FIRE_SYNC_STATE_UPDATE_ACTION);
        assertNotNull(state);
        assertEquals("LOGIN_FAILED", state.getStringExtra(FireSyncService.STATE_KEY));
        assertTrue(FireSettingsPersister.getToken(app).isEmpty());
    }

    @Test
    public void syncSendsTheFixAndReceivesUsersPositions() throws Exception {
        FireSettingsPersister.setLogin(app, "ranger");
        FireSettingsPersister.setPass(app, "pine");
        FireSettingsPersister.setInterval(app, 200L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<FireSyncService> controller = Robolectric
                .buildService(FireSyncService.class, new Intent(app, FireSyncService.class))
                .create().startCommand(0, 1);
        // Waits at most 40 rounds of 25 ms for the login to store a token, then goes on even if
        // none arrived.
        for (int i = 0; i < 40 && FireSettingsPersister.getToken(app).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // started again while it syncs (the map's shortcut, a push message), and restarted by the system as sticky
        controller.startCommand(0, 2);
        ServiceController<FireSyncService> restarted = Robolectric.buildService(FireSyncService.class).create();
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setBearing(90f);
        fix.setSpeed(1.5f);
        // The fix is handed straight to the service's location callback rather than through the
        // shadow location manager.
        controller.get().onLocationChanged(fix);

        Intent users = await(FireSyncService.USERS_POSITIONS_RECEIVED_ACTION);
        // Each retry runs a full await of up to 200 polls, so this waits up to about 41 × 5 s.
        for (int i = 0; i < 40 && users == null; i++) {
            users = await(FireSyncService.USERS_POSITIONS_RECEIVED_ACTION);
        }
        assertNotNull(users);
        Parcelable[] list = users.getParcelableArrayExtra(FireSyncService.USERS_POSITIONS_KEY);
        // The server knows only ranger, so the single returned entry is this user.
        UserListItem ranger = (UserListItem) list[0];
        assertEquals("ranger", ranger.getUser_name());
        assertEquals(52.2297, ranger.getLatitude(), 1e-9);
        assertEquals(21.0122, ranger.getLongitude(), 1e-9);
        assertEquals(90.0, server.getPositions().get("ranger").get("azimuth").asDouble(), 1e-6);
        controller.destroy();
    }
}
