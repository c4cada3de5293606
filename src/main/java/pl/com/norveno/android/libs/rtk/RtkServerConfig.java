/*
 * Immutable bundle of rtklib server settings: base-station connection type, positioning mode,
 * device id, RTCM version, a send-position flag, withRover and systems. It also holds the three
 * connection-type codes that RtkP300GpsComponent compares with the rtkNTRIPConnection preference.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkServerConfig {

    /**
     * isConfigured treats NONE as needing no settings, NTRIP as needing credentials and a
     * mountpoint, and any other value as needing address and port.
     */
    public static final int BASE_STATION_CONNECTION_NONE = -1;
    public static final int BASE_STATION_CONNECTION_NTRIP = 0;
    public static final int BASE_STATION_CONNECTION_DIRECT_IP = 1;

    private final int baseStationConnectionType;
    private final int positioningMode;
    private final int rtkDeviceId;
    private final int rtcmVersion;
    private final boolean sendPosition;
    private final int withRover;
    private final int systems;

    public RtkServerConfig(int baseStationConnectionType, int positioningMode, int rtkDeviceId, int rtcmVersion, boolean sendPosition, int withRover, int systems) {
        this.baseStationConnectionType = baseStationConnectionType;
        this.positioningMode = positioningMode;
        this.rtkDeviceId = rtkDeviceId;
        this.rtcmVersion = rtcmVersion;
        this.sendPosition = sendPosition;
        this.withRover = withRover;
        this.systems = systems;
    }

    /**
     * The shorter form fixes rtcmVersion to 3 and sendPosition to false.
     */
    public RtkServerConfig(int baseStationConnectionType, int positioningMode, int rtkDeviceId, int withRover, int systems) {
        this(baseStationConnectionType, positioningMode, rtkDeviceId, 3, false, withRover, systems);
    }

}
