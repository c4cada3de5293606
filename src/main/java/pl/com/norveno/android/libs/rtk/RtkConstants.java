/*
 * Keys under which the RTK settings are stored and read through GpsProperties, plus the list of
 * receiver connection types.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkConstants {

    public static final String rtkSaveToFile = "rtkSaveToFile";
    public static final String rtkUser = "rtkUser";
    public static final String rtkPassword = "rtkPassword";
    public static final String rtkAddress = "rtkAddress";
    public static final String rtkPort = "rtkPort";
    public static final String rtkMountpoint = "rtkMountpoint";
    public static final String rtkMeasureMode = "rtkMeasureMode";
    public static final String rtkSelectedGNSS = "rtkSelectedGNSS";
    public static final String rtkUseRover = "rtkUseRover";
    public static final String rtkSignalMaskOption = "rtkSignalMaskOption";
    public static final String rtkGpsConnection = "rtkGpsConnection";
    public static final String rtkSendPositionEvery = "rtkSendPositionEvery";
    public static final String geoidType = "geoidType";
    public static final String rtkNTRIPConnection ="rtkNTRIPConnection";

    /**
     * The constant names are stored as text under rtkGpsConnection and parsed back with valueOf,
     * so renaming one makes stored values unreadable; a stored NONE is read as BLUETOOTH.
     */
    public enum GpsConnection {
        NONE, USB, BLUETOOTH, MOCK, P300, i73
    }
}
