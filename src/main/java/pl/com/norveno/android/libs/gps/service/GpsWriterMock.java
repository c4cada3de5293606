/*
 * Feeds parsed GPS packets to Android as mock locations for the standard GPS provider. The
 * constructor replaces any provider left under that name with a fresh test provider.
 * updateLocation then pushes one Location per packet that has a fix and non-zero coordinates,
 * carrying accuracy, speed, bearing and time plus an extras Bundle of satellite, DGPS and RMS
 * values. recycle removes the provider again. isMockLocationAllowed is a separate static check of
 * whether the app may set mock locations, which the test-provider calls need on Android.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GpsWriterMock {

    /**
     * The real GPS provider name is used, so apps listening to GPS receive these locations while
     * the test provider is registered.
     */
    private static final String PROVIDER_NAME = LocationManager.GPS_PROVIDER;

    /**
     * Some extras are stored as strings (RMS values, PDOP, DGPS age, MSL height) and others as
     * int, double or long, so readers must use the matching Bundle getter.
     */
    private static final String SATELLITES_KEY = "satellites";
    private static final String D3RMS_KEY = "3drms";
    private static final String PDOP_KEY = "pdop";
    private static final String VRMS_KEY = "vrms";
    private static final String HRMS_KEY = "hrms";
    private static final String DIFF_STATUS_KEY = "diffStatus";
    private static final String DIFF_AGE_KEY = "diffAge";
    private static final String MSL_HEIGHT_KEY = "mslHeight";
    private static final String UTC_KEY = "utcTime";
    private static final String ONDULATION_KEY = "ondulation";

    private final LocationManager locationManager;

    public GpsWriterMock(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        initMockProvider();
    }

    public void updateLocation(GpsPacketData packetData) {
        if (isEligibleForMock(packetData)) {
            // Enable and status are reapplied for each accepted packet, before the location itself
            // is set.
            locationManager.setTestProviderEnabled(PROVIDER_NAME, true);
            locationManager.setTestProviderStatus(PROVIDER_NAME, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            locationManager.setTestProviderLocation(PROVIDER_NAME, prepareLocation(packetData));
        }
    }

    public void recycle() {
        try {
            removeProvider();
        } catch (IllegalArgumentException e) {
            Log.w(PROVIDER_NAME, "Trying to remove non-existing mock provider: " + PROVIDER_NAME);
            e.printStackTrace();
        }
    }

    private void removeProvider() {
        // Only a provider LocationManager currently knows has its test location cleared and is
        // removed.
        if (locationManager.getProvider(PROVIDER_NAME) != null) {
            locationManager.clearTestProviderLocation(PROVIDER_NAME);
            locationManager.removeTestProvider(PROVIDER_NAME);
        }
    }

    private void initMockProvider() {
        // Clears a provider left under this name before it is added again.
        recycle();
        // The seven false flags say the provider needs no network, satellite or cell hardware, has
        // no monetary cost and reports no altitude, speed or bearing support.
        locationManager.addTestProvider(PROVIDER_NAME,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE);
    }

    private Location prepareLocation(GpsPacketData packetData) {
        Location newLocation = new Location(PROVIDER_NAME);

        newLocation.setLatitude(packetData.latitude);
        newLocation.setLongitude(packetData.longitude);
        // Bearing and speed are optional in the packet; when null the Location is left without
        // them.
        if (packetData.bearing != null) {
            newLocation.setBearing(packetData.bearing);
        }
        newLocation.setAltitude(packetData.altitude);
        newLocation.setTime(packetData.locationTime);
        // setTestProviderLocation accepts only complete Locations, which need time, elapsed
        // realtime and accuracy; the current boot clock is used here, not the packet time.
        setElapsedRealtimeNanos(newLocation);
        if (packetData.speed != null) {
            newLocation.setSpeed(packetData.speed);
        }

        prepareBaseAccuracyValues(packetData, newLocation);
        Bundle locationData = prepareExtraDataForLocation(packetData);
        newLocation.setExtras(locationData);

        return newLocation;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setElapsedRealtimeNanos(Location newLocation) {
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    }

    private void prepareBaseAccuracyValues(GpsPacketData packetData, Location newLocation) {
        if(packetData.accuracy != null) {
            // RMS accuracy supplies its horizontal RMS as the Location accuracy; other accuracy
            // types give their value in meters.
            if (packetData.accuracy instanceof RMSAccuracy) {
                newLocation.setAccuracy((float) ((RMSAccuracy) packetData.accuracy).getHRMS());
            } else {
                newLocation.setAccuracy((float) packetData.accuracy.getValueInMeters());
            }
        }
    }

    private Bundle prepareExtraDataForLocation(GpsPacketData packetData) {
        Bundle locationData = new Bundle();
        locationData.putInt(SATELLITES_KEY, countSatsUsedForFix(packetData));
        prepareDgpsValues(packetData, locationData);

        prepareAccuracyValues(packetData, locationData);

        // Altitude goes into the Location and also, as text, under the MSL height key.
        locationData.putString(MSL_HEIGHT_KEY, String.valueOf(packetData.altitude));
        locationData.putDouble(ONDULATION_KEY, packetData.ondulation);
        locationData.putLong(UTC_KEY, packetData.locationTime);
        return locationData;
    }

    private void prepareDgpsValues(GpsPacketData packetData, Bundle locationData) {
        locationData.putString(DIFF_AGE_KEY, String.valueOf(packetData.dgpsAge));
        // The DIFF_STATUS value is the NMEA fix-quality code looked up by the packet state's
        // exactState.
        locationData.putInt(DIFF_STATUS_KEY, NmeaFixQuality.valueOf(packetData.state.exactState).getQuality());
    }

    /**
     * Counts only satellites flagged as used in the fix; a null list gives 0.
     */
    private int countSatsUsedForFix(GpsPacketData packetData) {
        int result = 0;
        if(packetData.deviceSats != null) {
            for (Satellite satellite : packetData.deviceSats) {
                if (satellite.inFix) {
                    ++result;
                }
            }
        }
        return result;
    }

    private void prepareAccuracyValues(GpsPacketData packetData, Bundle locationData) {
        // RMS values are added only for RMSAccuracy and PDOP for any non-null accuracy, so a
        // packet without accuracy gets neither.
        if (packetData.accuracy instanceof RMSAccuracy) {
            RMSAccuracy rmsAccuracy = (RMSAccuracy) packetData.accuracy;
            locationData.putString(D3RMS_KEY, String.valueOf(rmsAccuracy.get3DRMS()));
            locationData.putString(VRMS_KEY, String.valueOf(rmsAccuracy.getVRMS()));
            locationData.putString(HRMS_KEY, String.valueOf(rmsAccuracy.getHRMS()));
        }
        if (packetData.accuracy != null) {
            locationData.putString(PDOP_KEY, String.valueOf(packetData.accuracy.getValueInPdop()));
        }
    }

    private boolean isEligibleForMock(GpsPacketData packetData) {
        if (!GpsComponentStateType.FIX.equals(packetData.state.stateType)) {
            return false;
        }
        // A fix at exactly latitude 0 and longitude 0 is treated as empty and not pushed.
        return !(packetData.latitude == 0 && packetData.longitude == 0);
    }

    private final static String OPSTR_MOCK_LOCATION = "android:mock_location";

    @SuppressLint("NewApi")
    public static boolean isMockLocationAllowed(Context ctx) {
        // if marshmallow
        try {
            // From Android M the permission is an app op checked for this app's uid and package;
            // before that it is the global setting, where "0" means off. Any exception, such as a
            // null setting string, gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                String pkg = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).packageName;
                int result = opsManager.checkOp(OPSTR_MOCK_LOCATION, android.os.Process.myUid(), pkg);
                if (result == AppOpsManager.MODE_ALLOWED) {
                    return true;
                }
            } else {

                String mockLocation = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                if (!mockLocation.equals("0")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("GpsWriterMock", "Mock location is disabled");
        }

        return false;
    }
}
