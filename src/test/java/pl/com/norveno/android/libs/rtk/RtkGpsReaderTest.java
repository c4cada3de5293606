package pl.com.norveno.android.libs.rtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import pl.com.norveno.android.libs.BaseRtkLoop;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.NmeaParserTest;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter.GpsReadingStatus;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.properties.AppProperties;
import stubs.servers.NtripCasterStandIn;

/**
 * The RTK source with the device's own receiver (P300 connection): NMEA from the location manager,
 * corrections configured from the caster, positions through the RTK engine.
 */
@RunWith(RobolectricTestRunner.class)
public class RtkGpsReaderTest {
    /**
     * A fresh caster is made for each test, created with port 0; setUp reads its port back through
     * getPort for the rtkPort preference.
     */
    private NtripCasterStandIn caster;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppProperties is a singleton that can outlive one test in the same JVM, so it is
        // initialised only while absent.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        GpsComponentFactory.initInstance(app);
        caster = new NtripCasterStandIn(0, "rover", "secret").addMount("KRAK", 50.06, 19.94).start();
        GpsProperties p = GpsProperties.getInstance();
        p.putPreference(RtkConstants.rtkGpsConnection, RtkConstants.GpsConnection.P300.toString());
        p.putPreference(RtkConstants.rtkNTRIPConnection, RtkServerConfig.BASE_STATION_CONNECTION_NTRIP);
        p.putPreference(RtkConstants.rtkAddress, "127.0.0.1");
        p.putPreference(RtkConstants.rtkPort, String.valueOf(caster.getPort()));
        p.putPreference(RtkConstants.rtkUser, "rover");
        p.putPreference(RtkConstants.rtkPassword, "secret");
        // The serialized mount names the caster's KRAK mount with the same 50.06, 19.94
        // coordinates the FIX assertions expect.
        p.putPreference(RtkConstants.rtkMountpoint,
                new NTripService("KRAK", "KRAK", NTripService.Protocol.RTCM30, "GPS+GLO", 50.06, 19.94, true).serialize());
    }

    @After
    public void tearDown() throws Exception {
        caster.stop();
    }

    @Test
    public void deviceReceiverFixGoesThroughTheRtkEngine() throws Exception {
        RtkGpsReader reader = new RtkGpsReader();
        GpsComponentFactory.getInstance().registerGpsComponent(reader);
        assertTrue(reader.isAdvancedGps());
        assertTrue(reader.isConfigured());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        reader.startReading();
        // the component starts reading, then the engine, on its own thread; until the engine runs the state is
        // STATE_NONE
        long deadline = System.currentTimeMillis() + 120_000;
        // The first loop waits for reading to begin; the second then waits while the state is
        // still STATE_NONE. If the deadline passes first, the assertion below fails instead of the
        // test hanging.
        while (reader.isReading() != GpsReadingStatus.READING && reader.getState() == GpsComponentState.STATE_NONE
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        while (reader.isReading() == GpsReadingStatus.READING && reader.getState() == GpsComponentState.STATE_NONE
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(GpsReadingStatus.READING, reader.isReading());

        // the receiver sends its GGA every moment; the engine's loop thread takes the solution from the engine in
        // its own time
        GpsPacketData packet;
        // Each pass feeds one GGA and idles the main looper so the shadow delivers it to
        // listeners. Because && short-circuits, sleep() adds its 200 ms pause only when no FIX has
        // arrived and time remains.
        do {
            shadowOf(lm).simulateNmeaMessage(NmeaParserTest.nmea(
                    "$GNGGA,120000,5003.600,N,01956.400,E,1,12,0.8,230.0,M,39.0,M,,"), System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idle();
            packet = reader.getLastGpsPacketData();
        } while ((packet == null || packet.state == null || packet.state.stateType != GpsComponentStateType.FIX)
                && System.currentTimeMillis() < deadline && sleep());
        // The GGA's 5003.600 N is 50 + 3.6/60 = 50.06, and 01956.400 E is 19 + 56.4/60 = 19.94, so
        // a FIX must carry those degrees within 1e-6.
        assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
        assertEquals(50.06, packet.latitude, 1e-6);
        assertEquals(19.94, packet.longitude, 1e-6);
        reader.stopReading();
        // stopping frees the receiver's UDP port (once its reading thread has left the receive), so the source
        // can be started again
        for (int i = 0; ; i++) {
            try {
                new java.net.DatagramSocket(46434).close();
                break;
            } catch (java.net.BindException e) {
                if (i == 100) {
                    throw e;
                }
                sleep();
            }
        }
    }

    @Test
    public void lt800StopEndsItsCorrectionsLoop() throws Exception {
        // Build.DEVICE reports LT800 for this test.
        ShadowBuild.setDevice("LT800");
        RtkGpsReader reader = new RtkGpsReader();
        GpsComponentFactory.getInstance().registerGpsComponent(reader);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        reader.startReading();
        long deadline = System.currentTimeMillis() + 120_000;
        // Unlike the first test, one loop waits until the reader is READING and its state has also
        // left STATE_NONE.
        while ((reader.isReading() != GpsReadingStatus.READING || reader.getState() == GpsComponentState.STATE_NONE)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(GpsReadingStatus.READING, reader.isReading());
        reader.stopReading();
        // stopping ends the LT800's corrections loop, which frees the corrections port, so the source can be started
        // again (once the loop's threads have let go of it)
        for (int i = 0; ; i++) {
            try {
                // The socket is bound to loopback with a backlog of 1 and closed at once; binding
                // only proves the corrections port is free.
                new java.net.ServerSocket(BaseRtkLoop.CORRECTIONS_PORT, 1, java.net.InetAddress.getLoopbackAddress()).close();
                break;
            } catch (java.net.BindException e) {
                if (i == 100) {
                    throw e;
                }
                sleep();
            }
        }
    }

    /**
     * It always returns true, so it can sit at the end of an && loop condition and pause only when
     * the earlier terms hold.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(200);
        return true;
    }
}
