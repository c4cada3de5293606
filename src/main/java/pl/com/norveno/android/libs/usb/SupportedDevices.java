/*
 * Lists known GNSS receivers, each with an rtkId format code, USB vendor and product IDs, baud
 * rate, parities for raw and NMEA data, a Physicaloid flag and start commands. FindDevice maps a
 * VID/PID pair to an entry and falls back to None when nothing matches.
 */
package pl.com.norveno.android.libs.usb;

public enum SupportedDevices {

	/**
	 * Entries given a single byte[] go through the second constructor and end up with one empty
	 * start command. UbloxZedF9p02b passes an empty byte[][] and so has no start commands.
	 */
	UbloxLea6T(RtkDeviceIds.UBLOX_STRFMT, 0x1546, 0x01A6, 9600, 0, 0, false, new byte[] { }),
	UbloxZedF9p02b(RtkDeviceIds.UBLOX_STRFMT, 0x1546, 0x01A9, 9600, 0, 0, false, new byte[][] {	}),
	/**
	 * A VID/PID of -1 marks entries with no USB identity. FindDevice(-1, -1) matches EosArrow
	 * first, because values() follows declaration order.
	 */
	EosArrow(RtkDeviceIds.HEMISPHERE_STRFMT, -1, -1, 9600, 0, 0, false, new byte[] { }),
	Welvavex(RtkDeviceIds.WELVAVEX_STRFMT, -1, -1, 9600, 0, 0, false, new byte[] { }),
	/**
	 * The argument order is parityRawData, then parityNMEA, so Denga10 uses parity 1 for raw data
	 * and 0 for NMEA.
	 */
	Denga10(RtkDeviceIds.NVS_STRFMT, 0x0403, 0x6015, 115200, 1, 0, true, new byte[] {  }),
	SkyTrac(RtkDeviceIds.SKYTRAQ_STRFMT, 0x067B, 0x2303, 9600, 0, 0, false, new byte[] { }),
	None(RtkDeviceIds.NONE_STRFMT, -1, -1, -1, 0, 0, false, new byte[] { });
		
	private final int rtkId;
	private final int _vid;
	private final int _pid;
	private final int _baudrate;
	private final int _parityNMEA;
	private final int _parityRawData;
	private final byte[][] _startCmds;
	private final boolean _usePhysicaloid;
	
	private SupportedDevices(int rtkId, int vid, int pid, int baudrate, int parityRawData, int parityNMEA, boolean usePhysicaloid, byte[][] startCmds) {
		this.rtkId = rtkId;
		_vid = vid;
		_pid = pid;
		_baudrate = baudrate;
		_parityNMEA = parityNMEA;
		_parityRawData = parityRawData;
		_startCmds = startCmds;
		_usePhysicaloid = usePhysicaloid;
	}
	
	private SupportedDevices(int rtkId, int vid, int pid, int baudrate, int parityRawData, int parityNMEA, boolean usePhysicaloid, byte[] startCmd) {
		this.rtkId = rtkId;
		_vid = vid;
		_pid = pid;
		_baudrate = baudrate;
		_parityNMEA = parityNMEA;
		_parityRawData = parityRawData;
		_startCmds = new byte[][] { startCmd };
		_usePhysicaloid = usePhysicaloid;
	}
	
	public int getRtkId() {
		return rtkId;
	}
	
	public int VID() {
		return _vid;
	}
	
	public int PID() {
		return _pid;
	}
	
	/**
	 * Passing true selects the raw-data parity, and false selects the NMEA parity.
	 */
	public int Parity(boolean rawData){
		if(rawData)
			return _parityRawData;
		else
			return _parityNMEA;
	}
	
	public int BaudRate(){
		return _baudrate;
	}
	
	public boolean UsePhysicaloid() {
		return _usePhysicaloid;
	}
	
	public static SupportedDevices FindDevice(int vid, int pid) {
		for (int i = 0, n = values().length; i < n; i++){
			SupportedDevices device = values()[i];
			if (device.PID() == pid && device.VID() == vid){
				return device;
			}
		}
		return None;
	}

	public byte[][] GetStartCmds() {
		return _startCmds;
	}
}
