/*
 * Connects to one configured USB GNSS receiver, starts a UsbReader thread on it and exposes that
 * reader's latest bearing, speed, PDOP, satellites, time, altitude, position and fix quality.
 * Start finds the device by vendor and product ID and then takes one of two paths, chosen by the
 * SupportedDevices entry. One path is a Physicaloid UART link that also receives start commands;
 * the other is a raw connection with a claimed interface and bulk endpoints. Stop tears down
 * whatever Start opened, and Start calls it first, so calling Start again restarts the reader
 * instead of adding a second one. Until a reader exists, the getters return neutral defaults.
 */
package pl.com.norveno.android.libs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.physicaloid.lib.Physicaloid;
import com.physicaloid.lib.usb.driver.uart.UartConfig;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.rtk.Position;

public class UsbReceiver {

    private UsbManager _usbManager = null;
    private UsbDeviceConnection _usbConnection = null;
    /**
     * Start creates this and Stop never clears it, so after Stop the getters keep answering from
     * the stopped reader's last values.
     */
    private UsbReader _reader;
    /**
     * Only the raw path sets this. Write needs both this and _usbConnection, so Write does nothing
     * while the Physicaloid path is in use.
     */
    private UsbEndpoint _outEndpoint = null;
    private Physicaloid _physicaloid = null;
    /**
     * Assigned only in the constructor and always true here; it is passed to every UsbReader that
     * Start creates.
     */
    private boolean _writeToSocket;
    private SupportedDevices _connectedDevice;
    private Context _context;
    private boolean _debugToFile;

    public UsbReceiver(Context context, SupportedDevices connectedDevice, boolean debugToFile) {
        // getting physicaloid
        _physicaloid = new Physicaloid(context);
        _writeToSocket = true;
        _connectedDevice = connectedDevice;
        _context = context;
        _debugToFile = debugToFile;
        // initializing usbManager
        try {
            // If the lookup throws, the stack trace is printed and _usbManager stays null.
            _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean Start() {
        if( _connectedDevice == null )
        {
            return false;
        }

        // stop any previous reading before starting again
        Stop();
        // Only the first device whose VID and PID match the configured entry is used.
        final UsbDevice device = GetDevice();

        if (device == null) {
            return false;
        }

        // if not connected to this device
        if (!_usbManager.hasPermission(device)) {
            // Permission is only checked here, never requested, so the caller must get it from
            // UsbManager first or Start returns false.
            return false;
        }

        // connecting this device
        boolean forceClaim = true;

        // check which one of many loggers should be used
        if (_connectedDevice.UsePhysicaloid()) {
            UartConfig uartConfig = new UartConfig(_connectedDevice.BaudRate(), 8, 0, _connectedDevice.Parity(true), true, true);
            boolean openResult = _physicaloid.open();
            // The config is applied even when open failed. The reader and the start commands
            // follow only on success, and openResult becomes Start's return value.
            _physicaloid.setConfig(uartConfig);

            if (openResult) {
                _reader = new UsbReader(_context, _physicaloid, _writeToSocket, _debugToFile);

                // SendStartCommands sleeps 200 ms before writing and runs before the reader thread
                // starts, so on this path Start blocks its caller for at least that long.
                SendStartCommands();

                _reader.start();
            }

            return openResult;
        } else {


            // openDevice gives null when the device cannot be opened, and Start then returns
            // false.
            UsbDeviceConnection connection = _usbManager.openDevice(device);

            if (connection == null)
                return false;
            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;

            // A device reporting two or more interfaces is read from index 1; a device with one
            // interface is read from index 0.
            UsbInterface usbIf = device.getInterface(device.getInterfaceCount() > 1 ? 1 : 0);

            for (int j = 0; j < usbIf.getEndpointCount(); j++) {
                UsbEndpoint endPoint = usbIf.getEndpoint(j);
                // Only bulk endpoints are counted. If the interface has several in the same
                // direction, the last one found wins.
                if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endPoint.getDirection() == UsbConstants.USB_DIR_IN)
                        inEndpoint = endPoint;
                    else
                        outEndpoint = endPoint;
                }
            }
            if (inEndpoint != null && outEndpoint != null) {
                // forceClaim true lets Android detach a kernel driver that already holds the
                // interface.
                if (connection.claimInterface(usbIf, forceClaim)) {
                    _reader = new UsbReader(_context, connection, inEndpoint, outEndpoint, _writeToSocket, _debugToFile);
                    _usbConnection = connection;
                    _outEndpoint = outEndpoint;
                    _reader.start();


                    return true;
                } else {
                    // When the claim fails, the connection opened just above is closed so the
                    // device can be opened again later.
                    connection.close();
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private void SetLineCoding() {
        if (_usbConnection == null) {
            return;
        }

        // control line state, then line coding 115200 baud, 1 stop bit, no parity, 8 data bits
        _usbConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
        byte[] lineCoding = new byte[7];
        lineCoding[0] = ((byte) 0);
        lineCoding[1] = ((byte) 194);
        lineCoding[2] = ((byte) 1);
        lineCoding[3] = ((byte) 0);
        lineCoding[4] = ((byte) 0);
        lineCoding[5] = ((byte) 0);
        lineCoding[6] = ((byte) 8);
        _usbConnection.controlTransfer(0x21, 32, 0, 0, lineCoding, 7, 100);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void SendStartCommands() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (_physicaloid != null && _connectedDevice != null) {
            for (byte[] cmd : _connectedDevice.GetStartCmds()) {
                if (cmd.length > 0)
                    _physicaloid.write(cmd, cmd.length);
            }
        }
    }

    public void Stop() {
        if (_connectedDevice == null) {
            return;
        }

        // Only the configured device type is checked. After a raw-path Start this branch is
        // skipped; on the Physicaloid path close runs even if open had failed.
        if (_connectedDevice.UsePhysicaloid()) {
            _physicaloid.close();
        }

        // The reader is told to stop, then the connection closes, and only then is the thread
        // interrupted; _reader itself stays set.
        if (_reader != null) {
            _reader.StopReadingAsync();
        }

        if (_usbConnection != null) {
            _usbConnection.close();
        }

        if (_reader != null) {
            _reader.interrupt();
        }

        // Clearing both makes Write a no-op until a raw-path Start succeeds again.
        _usbConnection = null;
        _outEndpoint = null;
    }

    public void Write(byte[] data, int length) {
        if (_usbConnection == null || _outEndpoint == null) {
            return;
        }
        // Waits up to 1000 ms. The count or error returned by bulkTransfer is discarded, so a
        // failed write goes unnoticed.
        _usbConnection.bulkTransfer(_outEndpoint, data, length, 1000);
    }

    private UsbDevice GetDevice() {
        if (_connectedDevice == null) {
            return null;
        }
        // Returns null when no devices are attached or none matches. HashMap order is unspecified,
        // so with two matching devices either one may be picked.
        HashMap<String, UsbDevice> usbDevices = _usbManager.getDeviceList();
        if (usbDevices == null || usbDevices.size() == 0)
            return null;

        for (UsbDevice device : usbDevices.values()) {
            int deviceVendorID = device.getVendorId();
            int deviceProductID = device.getProductId();
            if (deviceVendorID == _connectedDevice.VID() && deviceProductID == _connectedDevice.PID()) {
                return device;
            }
        }
        return null;
    }

    public double GetBearing() {
        // Each getter returns its default (0, an empty list, Position(0, 0) or NO_FIX) only before
        // the first Start has created a reader.
        if (_reader == null)
            return 0;
        return _reader.GetBearing();
    }

    public double GetSpped() {
        if (_reader == null)
            return 0;
        return _reader.GetSpeed();
    }

    public double GetPDOP() {
        if (_reader == null)
            return 0;
        return _reader.GetPDOP();
    }

    public ArrayList<Satellite> GetSatelites() {
        if (_reader == null)
        {
            return new ArrayList<Satellite>();
        }
        return _reader.GetSatelites();
    }

    public long GetLocationTime() {
        if (_reader == null) {
            return 0;
        }
        return _reader.GetLocationTime();
    }

    public double GetAltitude() {
        if (_reader == null) {
            return 0;
        }
        return _reader.GetAltitude();
    }

    public Position GetPosition() {
        if (_reader == null) {
            return new Position(0, 0);
        }
        return _reader.GetPosition();
    }

    public NmeaFixTypes GetFixQuality() {
        if (_reader == null) {
            return NmeaFixTypes.NO_FIX;
        }

       return _reader.GetFixQuality();
    }

    public boolean IsRunning() {
        if (_reader == null) {
            return false;
        }
        // Only the RUNNABLE state counts, so a reader that has not started yet, is waiting, or has
        // terminated reports false.
        return (_reader.getState().compareTo(Thread.State.RUNNABLE) == 0);
    }
}
