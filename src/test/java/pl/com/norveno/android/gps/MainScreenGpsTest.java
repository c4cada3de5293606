package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.next;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.settingsItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteSettingsActivity;
import pl.com.norveno.android.libs.activity.TrackLogActivity;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.libs.mlas.activities.GpsSettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The GPS screens from the main screen: the map's GPS button switches location on and brings the GPS info button,
 * which opens the GPS status screen; the menu's settings lead to the localization screen (geoid choices, the RTK
 * source), GPS quality, the rangefinder dialog and the track log screen.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own for the app's start (see MainScreenMapToolsTest)
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.norveno.android.libs.gps.nmea")
public class MainScreenGpsTest {

    @Test
    public void gpsScreensOpenFromTheMapAndTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the host creates the GPS service that the location provider binds
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.onBind(new Intent()));
        MLasLiteMainActivity main = startMainScreen();

        main.findViewById(R.id.map_view_gpsButton).performClick();
        for (int i = 0; i < 1200 && main.findViewById(R.id.gps_info_btn) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MapComponent.getInstance().getGpsComponent().isLocalizationEnabled());
        main.findViewById(R.id.gps_info_btn).performClick();
        Activity status = open(main, GpsSatelliteStatusActivity.class);
        assertEquals(2, ((androidx.appcompat.app.AppCompatActivity) status).getSupportActionBar().getTabCount());

        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        MLasLiteSettingsActivity settings = (MLasLiteSettingsActivity) open(main, MLasLiteSettingsActivity.class);
        ListView list = settings.findViewById(R.id.settings_list);
        settingsItem(list, 1);
        // the localization screen offers no geoid and the two bundled grids
        Activity gpsSettings = open(settings, GpsSettingsActivity.class);
        ListAdapter geoids = ((AutoCompleteTextView) gpsSettings.findViewById(R.id.geoid)).getAdapter();
        assertEquals(3, geoids.getCount());
        assertEquals(settings.getResources().getStringArray(R.array.geoids)[1], geoids.getItem(1));
        // the RTK source is offered (choosing it loads the RTK engine's native stand-in, which one class loader of
        // the test JVM holds already: RtkGpsReaderTest runs that part)
        assertNotNull(gpsSettings.findViewById(pl.com.norveno.android.libs.rtk.R.string.rtk_component_name));
        settingsItem(list, 17);
        assertEquals(String.valueOf(GpsQualityProperties.DEFAULT_GPS_INTERVAL),
                ((TextView) open(settings, GPSQualityActivity.class).findViewById(R.id.input_gps_interval)).getText().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        settingsItem(list, 19);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RangefinderDialog);
        settingsItem(list, 20);
        assertTrue(open(settings, TrackLogActivity.class).findViewById(R.id.export_data).isEnabled());
    }

    /** The next screen the activity started of the given class (the licence screen may come first), started. */
    private static Activity open(Activity from, Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }
}
