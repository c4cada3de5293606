/*
 * Robolectric tests that register four location sources with GpsComponentFactory and bind a
 * GPSService built in the test, so GpsLocalizationProvider can read them as the app does. Each
 * test picks a source by its name resource, sets what it needs through GpsProperties preferences,
 * and feeds it data through the shadow LocationManager or a written NMEA log. It then idles the
 * main looper until a packet arrives. The AppProperties, GpsComponentFactory and GpsProperties
 * singletons carry over between tests, and the geoid tests clear GeoidsHelper's loaded data before
 * they end.
 */
package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import pl.com.norveno.android.gps.GpsLocalizationProvider;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.NmeaParserTest;
import pl.com.norveno.android.libs.properties.AppProperties;

/** Location sources registered as the app registers them, read through GPSService. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceReadersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // initInstance runs only when no instance exists yet, so a surviving AppProperties
        // singleton is reused instead of being initialised a second time.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // The factory is initialised again for every test and then filled with both internal
        // readers (one per flag value), the Bluetooth reader and the mock reader.
        GpsComponentFactory.initInstance(app);
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(true));
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(false));
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderBluetooth());
        GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderMock());
        // The shadow maps a bindService for the GPSService component to this service's binder, so
        // the provider binds without the system starting a service.
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GPSService.class), service.onBind(new Intent()));
    }

    /**
     * Resolves the reader by its name resource and starts it. It then polls up to 500 times, 10 ms
     * apart (about 5 s), idling the main looper so posted callbacks run. It returns even if
     * reading never started, and callers assert the status themselves.
     */
    private GpsLocalizationProvider startProvider(int sourceNameResId) throws InterruptedException {
        GpsLocalizationProvider provider = new GpsLocalizationProvider(app,
                GpsComponentFactory.getInstance().getGpsComponentByResId(sourceNameResId));
        provider.startReading();
        for (int i = 0; i < 500 && !provider.inReadingStatus(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return provider;
    }

    @Test
    public void internalGpsIsTheDefaultSourceAndReportsTheDevicesFix() throws Exception {
        assertEquals(R.string.internalGPSapi, GpsComponentFactory.getInstance().getDefaultGpsComponent().getNameResId());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the internal source has a provider to read from.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsLocalizationProvider provider = startProvider(R.string.internalGPSapi);
        assertTrue(provider.inReadingStatus());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0614);
        fix.setLongitude(19.9366);
        fix.setAltitude(220);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the simulated fix's listener callback, which is queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        GpsPacketData packet = provider.getLastGpsPacket();
        assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
        assertEquals(50.0614, packet.latitude, 1e-9);
        assertEquals(19.9366, packet.longitude, 1e-9);
        // The fix's 4 m accuracy is read back in metres.
        assertEquals(4.0, packet.accuracy.getValueInMeters(), 1e-6);
        provider.stopReading();
    }

    @Test
    public void mockSourceReplaysTheRecordedNmeaFile() throws Exception {
        File log = new File(app.getFilesDir(), "track.nmea");
        try (FileWriter w = new FileWriter(log)) {
            // Each log line is a timestamp, two spaces and an NMEA sentence. This GSA sentence
            // carries PDOP 1.8, HDOP 1.0 and VDOP 1.5.
            w.write("2026-05-01 10:00:00.000  " + NmeaParserTest.nmea("$GPGSA,A,3,04,05,,09,12,,,,,,,,1.8,1.0,1.5") + "\n");
            // the clock stepped back before this entry: it is replayed without a delay
            w.write("2026-05-01 09:59:59.950  " + NmeaParserTest.nmea("$GPGGA,100000,5013.500,N,01956.100,E,1,08,0.9,210.0,M,40.0,M,,") + "\n");
            // 5013.500 N is 50 + 13.5/60 = 50.225 and 01956.100 E is 19 + 56.1/60 = 19.935, the
            // values asserted below.
            w.write("2026-05-01 10:00:00.100  " + NmeaParserTest.nmea("$GPGGA,100000,5013.500,N,01956.100,E,1,08,0.9,210.0,M,40.0,M,,") + "\n");
            w.write("2026-05-01 10:00:00.150  " + NmeaParserTest.nmea("$GPGGA,100001,5013.600,N,01956.200,E,1,08,0.9,210.5,M,40.0,M,,") + "\n");
        }
        GpsReader mock = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.mockGPS);
        // The mock counts as configured only once the mockNmeaLogPath preference holds a path.
        assertFalse(mock.isConfigured());
        GpsProperties.getInstance().putPreference("mockNmeaLogPath", log.getAbsolutePath());
        assertTrue(mock.isConfigured());

        GpsLocalizationProvider provider = startProvider(R.string.mockGPS);
        GpsPacketData packet = null;
        // Polls for up to about 10 s and stops at the first FIX packet with a non-zero latitude.
        // That is a fix from the 50.225 N sentences, not the later 5013.600 one.
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Until the provider reports reading, no packet is read.
            if (!provider.inReadingStatus()) continue;
            packet = provider.getLastGpsPacket();
            if (packet.latitude != 0 && packet.state.stateType == GpsComponentStateType.FIX) break;
        }
        assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
        assertEquals(50.225, packet.latitude, 1e-6);
        assertEquals(19.935, packet.longitude, 1e-6);
        // With the mock source, accuracy is reported as PDOP, and 1.8 is the GSA sentence's PDOP
        // field.
        assertEquals(1.8, packet.accuracy.getValueInPdop(), 1e-9);
        provider.stopReading();
    }

    @Test
    public void internalNmeaSourceMovesHeightsToTheChosenGeoidGrid() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The second entry of the geoids array is stored as the geoidType preference, and the
        // loaded type is asserted against it below.
        String evrf = app.getResources().getStringArray(R.array.geoids)[1];
        GpsProperties.getInstance().putPreference("geoidType", evrf);
        GpsLocalizationProvider provider = startProvider(R.string.internalGPSnmea);
        // Waits up to about 10 s for GeoidsHelper to report loaded geoid data before any sentence
        // is sent.
        for (int i = 0; i < 1000 && GeoidsHelper.getAllGeoids() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(evrf, GeoidsHelper.getCurrentLoadedGeoidType());
        double node = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                app.getAssets().open("gugik-geoid2011-PL-EVRF2007-NH.txt")))) {
            for (String line; (line = r.readLine()) != null; ) {
                // The prefix "50.22 19.93 " is 12 characters long, so substring(12) is the grid
                // height at that node.
                if (line.startsWith("50.22 19.93 ")) node = Double.parseDouble(line.substring(12));
            }
        }
        // 50.2255 N 19.9355 E, 210 m above the receiver's geoid lying 40 m above the ellipsoid
        shadowOf(lm).simulateNmeaMessage(NmeaParserTest.nmea("$GPGGA,100000,5013.530,N,01956.130,E,1,08,0.9,210.0,M,40.0,M,,"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        GpsPacketData packet = provider.getLastGpsPacket();
        // The fix lies 0.0055 degrees from the node on each axis, so the 0.05 tolerance allows the
        // interpolated value to differ slightly from the node height.
        assertEquals(node, packet.ondulation, 0.05);
        // The ellipsoidal height is 210 + 40 = 250 m, and the altitude is that height minus the
        // grid's ondulation.
        assertEquals(250.0 - packet.ondulation, packet.altitude, 1e-4);
        // 51 N lies north of the grid: the height stays the receiver's, marked as outside the grid
        shadowOf(lm).simulateNmeaMessage(NmeaParserTest.nmea("$GPGGA,100001,5100.000,N,01956.130,E,1,08,0.9,210.0,M,40.0,M,,"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        packet = provider.getLastGpsPacket();
        assertEquals(51.0, packet.latitude, 1e-9);
        assertEquals(210.0, packet.altitude, 1e-9);
        assertEquals(-999.99, packet.ondulation, 0);
        provider.stopReading();
        // Clears the loaded geoid data so a later test starts with no grid.
        GeoidsHelper.cleanAllGeoidsData(app);
    }

    @Test
    public void internalNmeaSourceReadsAUserTextGeoidGrid() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The user grid is written to the geoids folder of the current project under the projects
        // path.
        File dir = new File(new File(AppProperties.getInstance().getProjectsPath(),
                AppProperties.getInstance().getCurrentProjectName()), "geoids");
        dir.mkdirs();
        // 49..50 N, 14.1..15.1 E in tenths of a degree; heights 30 + 2 (lat - 49) + 0.5 (lng - 14.1)
        try (FileWriter w = new FileWriter(new File(dir, "user.gsf"))) {
            // The body has 121 entries in rows of 11 (index i/11 is the row, i%11 the column) at
            // 0.1 degree steps, so each row adds 0.2 and each column adds 0.05.
            w.write("49.0\n14.1\n50.0\n15.1\n10\n10\n");
            for (int i = 0; i < 120; i++) w.write((30 + 0.2 * (i / 11) + 0.05 * (i % 11)) + "\n");
            w.write("\n"); // the last (north-east) height is blank
        }
        // The preference holds the grid file's name rather than an entry of the geoids array.
        GpsProperties.getInstance().putPreference("geoidType", "user.gsf");
        GpsLocalizationProvider provider = startProvider(R.string.internalGPSnmea);
        for (int i = 0; i < 1000 && GeoidsHelper.getAllGeoids() == null; i++) {
            Thread.sleep(10);
        }
        // 49.25 N 14.35 E: a cell of the third row, whose longitude floor 14.3 is computed as
        // 14.299999999999999
        shadowOf(lm).simulateNmeaMessage(NmeaParserTest.nmea("$GPGGA,100000,4915.000,N,01421.000,E,1,08,0.9,210.0,M,40.0,M,,"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        GpsPacketData packet = provider.getLastGpsPacket();
        // The heights vary linearly, so interpolation gives 30 + 2 × 0.25 + 0.5 × 0.25 = 30.625,
        // and the altitude is 250 − 30.625 = 219.375.
        assertEquals(30.625, packet.ondulation, 1e-6);
        assertEquals(219.375, packet.altitude, 1e-6);
        provider.stopReading();
        GeoidsHelper.cleanAllGeoidsData(app);
    }

    @Test
    public void bluetoothSourceNeedsAPickedReceiverAndEndsWhenItCannotConnect() throws Exception {
        GpsReader bluetooth = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.bluetoothGPS);
        assertFalse(bluetooth.isConfigured());
        assertEquals(GpsReader.ConfigType.CONFIG_DIALOG, bluetooth.getConfigType());
        // Storing a receiver address under this preference key is what makes isConfigured true.
        GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", "00:11:22:33:44:55");
        assertTrue(bluetooth.isConfigured());

        // The reader is started directly, without a provider or the service.
        bluetooth.startReading(); // Bluetooth is off on this device
        // Polls for at most about 1 s while the status stays READING. The reader is expected to
        // end as INTERRUPTED because it cannot connect.
        for (int i = 0; i < 100 && bluetooth.isReading() == GpsReaderAdapter.GpsReadingStatus.READING; i++) {
            Thread.sleep(10);
        }
        assertEquals(GpsReaderAdapter.GpsReadingStatus.INTERRUPTED, bluetooth.isReading());
    }
}
