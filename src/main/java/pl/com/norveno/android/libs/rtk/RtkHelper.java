/*
 * Static helpers that connect saved preferences, rtklib state and the app's GPS data types. They
 * pick the receiver connection type, turn an rtklib state into a component state, merge base
 * satellites into packet data and build the satellite system bitmask.
 */
package pl.com.norveno.android.libs.rtk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

public class RtkHelper {
    public static RtkConstants.GpsConnection getCurrentGpsType(){
        String lastTypeName = GpsProperties.getInstance().getPreference(RtkConstants.rtkGpsConnection);
        // An empty preference or NONE falls back to BLUETOOTH; any text that is not a
        // GpsConnection name makes valueOf throw IllegalArgumentException.
        if(TextUtils.isEmpty(lastTypeName) || RtkConstants.GpsConnection.valueOf(lastTypeName).equals(RtkConstants.GpsConnection.NONE)){
            return RtkConstants.GpsConnection.BLUETOOTH;
        }else{
            return RtkConstants.GpsConnection.valueOf(lastTypeName);
        }
    }
    public static GpsPacketData appendRtkDataToState(GpsPacketData gpsState, RtkState rtkState) {
        // Only a null rtklib state gives null here, and in that case the packet data passes
        // through unchanged.
        if(componentStateFromRtkState(rtkState) == null){
            return gpsState;
        }

        ArrayList<Satellite> baseSatelites = rtkState.GetBaseSatelites();
        if(baseSatelites != null && gpsState.deviceSats != null) {
            // Each base satellite whose prn also appears among the device satellites is marked
            // inFix and takes the device's azimuth and elevation; the objects in rtklib's list are
            // changed in place.
            for (Satellite baseSat : baseSatelites) {
                for (Satellite satelite : gpsState.deviceSats) {
                    if(satelite.prn != null && satelite.prn.equals(baseSat.prn)) {
                        baseSat.inFix = true;
                        baseSat.azimuth = satelite.azimuth;
                        baseSat.elevation = satelite.elevation;
                        break;
                    }
                }
            }
        }

        // Keeps every device field, adds the base satellites and byte count, and uses the larger
        // of rtklib's and the device's differential age.
        return new GpsAdvancedPacketData(
                gpsState.state,
                gpsState.longitude,
                gpsState.latitude,
                gpsState.altitude,
                gpsState.ondulation,
                gpsState.accuracy,
                gpsState.speed,
                gpsState.bearing,
                gpsState.deviceSats,
                gpsState.locationTime,
                baseSatelites,
                rtkState.getAgeOfDifferential() > gpsState.dgpsAge
                        ? rtkState.getAgeOfDifferential() :
                        gpsState.dgpsAge,
                rtkState.getBaseBytesRead()
        );

    }

    public static GpsComponentState componentStateFromRtkState(RtkState state) {
        if(state == null){
            return null;
        }

        GpsComponentStateType stateType = GpsComponentStateType.FIX;
        double x = state.GetPosition().x;
        double y = state.GetPosition().y;

        // A coordinate of 0 or -90 on either axis, or status NONE, counts as no solution and gives
        // SEARCHING; any other case is FIX, e.g. x 52.1 and y 21.0 with a status other than NONE.
        if(x == 0 ||
                y == 0 ||
                x == -90 ||
                y == -90 ||
                state.GetStatus() == SolutionStatus.NONE) {
            stateType = GpsComponentStateType.SEARCHING;
        }

        return new GpsComponentState(stateType, state.GetStatusText());
    }

    /**
     * Sets one bit for each selected system name, e.g. {GPS, GLONASS} gives 0x1 | 0x4 = 5; QZS and
     * BeiDou are matched by literal text because they are not in GNSS, and an empty selection
     * gives 0xFF.
     */
    public static int getRtkSatelliteSystems(Collection<String> satSystems) {
        int result = 0;

        if(satSystems.contains(GNSS.GPS.toString())) {
            result |= 0x1;
        }

        if(satSystems.contains(GNSS.SBAS.toString())) {
            result |= 0x2;
        }

        if(satSystems.contains(GNSS.GLONASS.toString())) {
            result |= 0x4;
        }

        if(satSystems.contains(GNSS.GALILEO.toString())) {
            result |= 0x8;
        }

        if(satSystems.contains("QZS")) {
            result |= 0x10;
        }

        if(satSystems.contains("BeiDou")) {
            result |= 0x20;
        }

        // no system selected: use all
        if(result == 0) {
            result = 0xFF;
        }

        return result;
    }

}
