/*
 * Holds a snapshot of rtklib's solution and satellite state in fixed-size arrays and converts it
 * into app-level types when read. Angles are stored in radians and converted to degrees by the
 * getters, and satellite slots with a PRN of zero or below count as empty. The rover and base
 * satellite lists are built the same way, except that base PRNs from 33 to 64 are shifted up by 32
 * first. The solution status is stored as an int and mapped to SolutionStatus, and out-of-range
 * values are reported as NONE.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.data.Satellite;

public class RtkState {
    /**
     * Sizes of the stream-state array and the per-satellite arrays; each satellite array has 148
     * slots indexed in parallel.
     */
    final int _maxStreams = 8;
    final int _maxSatelites = 148;

    private double _timestamp = 0;
    private double _PDOP = 0;
    /**
     * Index 0 is latitude and 1 is longitude, both in radians, and 2 is the height, as read by
     * GetPosition and GetHeight.
     */
    private double[] _position = {0, 0, 0};
    /**
     * Index 0 is west-east, 1 north-south and 2 up-down, matching the three deviation getters.
     */
    private double[] _deviation = {0, 0, 0};
    private int[] _streamStates = new int[_maxStreams];
    private double[] _roverSatelitesAzimuths = new double[_maxSatelites];
    private double[] _baseSatelitesAzimuths = new double[_maxSatelites];
    private double[] _roverSatelitesElevations = new double[_maxSatelites];
    private double[] _baseSatelitesElevations = new double[_maxSatelites];
    private int[] _roverSatelitesPRN = new int[_maxSatelites];
    private int[] _baseSatelitesPRN = new int[_maxSatelites];
    private int[] _roverSatelitesSNR = new int[_maxSatelites];
    private int[] _baseSatelitesSNR = new int[_maxSatelites];
    private int[] _roverSatelitesVAL = new int[_maxSatelites];
    private int[] _baseSatelitesVAL = new int[_maxSatelites];
    private int _solutionStatus = 0;
    private float ageOfDifferential = 0.0f;
    private int baseBytesRead;


    private int _roverSatelitesCount;
    private int _baseSatelitesCount;
    private String _streamMessage;
    private int _validSatelites;

    // satelites ------- BEGIN
    public ArrayList<Satellite> GetBaseSatelites() {

        ArrayList<Satellite> rval = new ArrayList<Satellite>();

        for (int index = 0; index < _maxSatelites; index++) {
            int prn = _baseSatelitesPRN[index];
            if (prn > 0) {
                // Base PRNs from 33 to 64 become 65 to 96, so 40 becomes 72, and the shifted value
                // is used both for the constellation lookup and in the Satellite.
                if (prn > 32 && prn <= 64) {
                    prn += 32;
                }

                Satellite.Constellation constellation = constellationFromPrn(prn);
                // The boolean passed is true when the slot's VAL entry is positive.
                Satellite sat = new Satellite(
                        (float) Math.toDegrees(_baseSatelitesAzimuths[index]),
                        (float) Math.toDegrees(_baseSatelitesElevations[index]),
                        prn,
                        (float) _baseSatelitesSNR[index],
                        _baseSatelitesVAL[index] > 0,
                        constellation);
                rval.add(sat);
            }
        }

        return rval;
    }

    public ArrayList<Satellite> GetRoverSatelites() {

        ArrayList<Satellite> rval = new ArrayList<Satellite>();

        for (int index = 0; index < _maxSatelites; index++) {
            int prn = _roverSatelitesPRN[index];
            if (prn > 0) {
                Satellite.Constellation constellation = constellationFromPrn(prn);
                // Rover PRNs are passed unchanged, unlike those in the base list.
                Satellite sat = new Satellite(
                        (float) Math.toDegrees(_roverSatelitesAzimuths[index]),
                        (float) Math.toDegrees(_roverSatelitesElevations[index]),
                        _roverSatelitesPRN[index],
                        (float) _roverSatelitesSNR[index],
                        _roverSatelitesVAL[index] > 0,
                        constellation);
                rval.add(sat);
            }
        }
        return rval;
    }

    /**
     * GLONASS is checked before BeiDou, and every PRN that matches neither is labelled GPS.
     */
    private static Satellite.Constellation constellationFromPrn(int prn) {
        if (ConstellationHelper.isSatelliteGlonass(prn)) {
            return Satellite.Constellation.GLONASS;
        } else if (ConstellationHelper.isSatelliteBeidou(prn)) {
            return Satellite.Constellation.BEIDOU;
        } else {
            return Satellite.Constellation.GPS;
        }
    }
    // satelites ------- END

    public double GetRoverSatelitesCount() {
        // The counts are stored as int but returned as double.
        return _roverSatelitesCount;
    }

    public double GetBaseSatelitesCount() {
        return _baseSatelitesCount;
    }

    public double GetNSDeviation() {
        return _deviation[1];
    }

    public double GetWEDeviation() {
        return _deviation[0];
    }

    public double GetUDDeviation() {
        return _deviation[2];
    }

    public double[] getDeviations() {
        // Returns the internal array itself, so a caller's changes alter this state.
        return _deviation;
    }

    public void SetSreamsMessage(String str) {
        this._streamMessage = str;
    }

    public int GetValidSatelites() {
        return this._validSatelites;
    }

    public long GetTimeStamp() {
        // The cast truncates toward zero, so 12.9 becomes 12.
        return (long) _timestamp;
    }

    public double GetPDOP() {
        return _PDOP;
    }

    public double GetHeight() {
        return _position[2];
    }

    public Position GetPosition() {
        double lat = Math.toDegrees(_position[0]);
        double lon = Math.toDegrees(_position[1]);
        return new Position(lat, lon);
    }

    public float getAgeOfDifferential() {
        return ageOfDifferential;
    }

    public int getBaseBytesRead() {
        return baseBytesRead;
    }

    public SolutionStatus GetStatus() {
        // Index 0, negative values and values past the last constant all give NONE; 1, for
        // example, gives SolutionStatus.values()[1].
        if (_solutionStatus > 0 && _solutionStatus < SolutionStatus.values().length)
            return SolutionStatus.values()[_solutionStatus];

        return SolutionStatus.NONE;
    }

    public String GetStatusText() {
        SolutionStatus status = GetStatus();
        // Constants not listed here map to UNKNOWN, and DR is shown as DEAD REC.
        switch (status) {
            case NONE:
                return "NONE";
            case FIX:
                return "FIX";
            case DGPS:
                return "DGPS";
            case SBAS:
                return "SBAS";
            case FLOAT:
                return "FLOAT";
            case SINGLE:
                return "SINGLE";
            case DR:
                return "DEAD REC";
            case PPP:
                return "PPP";
            default:
                return "UNKNOWN";
        }
    }

}
