/*
 * Reads bytes from a GPS receiver on a background thread, either through an Android USB bulk
 * endpoint or through a Physicaloid serial link, depending on which constructor was used. Each
 * chunk read is either forwarded unchanged to a TCP socket on port 5617 or, when socket output is
 * off, appended to a text buffer that is cut into NMEA sentences and fed to an NmeaParser. The
 * same bytes can also be copied to a debug file on external storage. The public getters read the
 * parser's GGA, GSA and VTG results, so they only see new data while socket output is off, and
 * StopReadingAsync ends the loop.
 */
package pl.com.norveno.android.libs.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Environment;
import android.util.Log;

import com.physicaloid.lib.Physicaloid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;
import pl.com.norveno.android.libs.rtk.Position;

public class UsbReader extends Thread
{
	private static final String TAG = UsbReader.class.getSimpleName();
	
	private UsbDeviceConnection _usbConnection;
	private UsbEndpoint _inEndpoint;
	/**
	 * This flag is volatile so that a StopReadingAsync call from another thread is seen by the
	 * read loop. Both run methods set it true again on entry, so a stop requested before the loop
	 * starts has no effect.
	 */
	private volatile boolean _isRunning;
	private NmeaParser _nmeaParser;
	private boolean _writeToSocket;
	/**
	 * Holds received text not yet cut into sentences. It is used only by the run methods and
	 * TryParseRawData.
	 */
	private String _usbRawData;
	private boolean _debugToFile;
	private Physicaloid _physicaloid;
	
	/**
	 * In USB mode the reader takes bytes from inEndpoint over the given connection. The parser
	 * timeout comes from the R.integer.nmea_timeout resource.
	 */
	public UsbReader(Context context, UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, boolean writeToSocket, boolean debugToFile)
	{
		_usbConnection = connection;
		_inEndpoint = inEndpoint;
		_isRunning = true;
		_nmeaParser = new NmeaParser(context.getResources().getInteger(R.integer.nmea_timeout));
		_writeToSocket = writeToSocket;
		_usbRawData = "";
		_debugToFile = debugToFile;
	}
	
	public UsbReader(Context context, Physicaloid physicaloid, boolean writeToSocket, boolean debugToFile)
	{
		_isRunning = true;
		_nmeaParser = new NmeaParser(context.getResources().getInteger(R.integer.nmea_timeout));
		_usbRawData = "";
		_physicaloid = physicaloid;
		_writeToSocket = writeToSocket;
		_debugToFile = debugToFile;
	}
	
	@Override
	public void run()
	{
		// Physicaloid takes priority over the USB connection. If neither source was given, the
		// thread ends at once.
		if(_physicaloid != null)
			RunPhysicaloid();
		else if(_usbConnection != null)
			RunUsbConnection();
	}
	
	private void RunUsbConnection()
	{ 
		if (_usbConnection == null) {
			return;
		}

		Socket socket = null;
		OutputStream os = null;
		FileOutputStream debugFile = null;
		
		try
		{
			_isRunning = true;
			int read;
			byte[] buffer = new byte[4096];
			
			if(_writeToSocket){
				socket = new Socket();
				// This address is built from the port alone, so it is the wildcard address. If the
				// connect fails here, the outer catch handles it and the read loop never starts.
				InetSocketAddress endPoint = new InetSocketAddress(5617);
				socket.setReuseAddress(true);
				socket.connect(endPoint);
				os = socket.getOutputStream();
			}
			
			if(_debugToFile){
				File root = Environment.getExternalStorageDirectory();
				
				Calendar date = Calendar.getInstance();
				int year = date.get(Calendar.YEAR);
				int month = date.get(Calendar.MONTH);
				int day = date.get(Calendar.DAY_OF_MONTH);
				int hour = date.get(Calendar.HOUR);
				int minute = date.get(Calendar.MINUTE);
				int second = date.get(Calendar.SECOND);

				// Calendar.MONTH is zero-based, HOUR uses the 12-hour clock and %d adds no zero
				// padding, so the name is these numbers joined as they are.
				String fileName = String.format("GpsDebug_%d%d%d%d%d%d.txt", year, month, day, hour, minute, second);
				File targetFile = new File(root, fileName);
				if(!targetFile.exists())
					targetFile.createNewFile();
				// A FileOutputStream opened without append truncates, so an existing file with the
				// same name starts empty.
				debugFile = new FileOutputStream(targetFile);
			}
			
			while(_isRunning)
			{
				try
				{
					// This call blocks for up to 4096 ms. A timeout or error returns a negative
					// count, which the read > 0 check skips, so a stop request takes effect within
					// about one timeout.
					read = _usbConnection.bulkTransfer(_inEndpoint, buffer, buffer.length, 4096);
					if (read > 0)
					{
						// Socket mode bypasses the parser entirely.
						if(_writeToSocket){
							os.write(buffer, 0, read);
						}else{
							// The bytes are decoded with the platform default charset. A sentence
							// split across two reads is joined in _usbRawData before it is parsed.
							String rawDataTmp = new String(buffer, 0, read);
							_usbRawData = _usbRawData.concat(rawDataTmp);
							TryParseRawData();
						}
						if(_debugToFile)
							debugFile.write(buffer, 0, read);
					}
				} 
				catch (Exception ex)
				{
					// Errors from a single read are only printed and the loop keeps going. Only
					// StopReadingAsync ends it.
					ex.printStackTrace();
				}
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally 
		{
			try {
				if(debugFile != null)
					debugFile.close();
				
				if (os != null) {
					os.close();
				}

				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Follows the same flow as RunUsbConnection, but the bytes come from Physicaloid.read and each
	 * resource is cleaned up separately.
	 */
	private void RunPhysicaloid()
	{
		if (_physicaloid == null) {
			return;
		}

		Socket socket = null;
		OutputStream os = null;
		FileOutputStream debugFile = null;
		
		try
		{
			_isRunning = true;
			int read;
			byte[] buffer = new byte[4096];
			
			if(_writeToSocket){
				socket = new Socket();
				InetSocketAddress endPoint = new InetSocketAddress(5617);
				socket.setReuseAddress(true);
				socket.connect(endPoint);
				os = socket.getOutputStream();
			}
			
			if(_debugToFile){
				File root = Environment.getExternalStorageDirectory();
				
				Calendar date = Calendar.getInstance();
				int year = date.get(Calendar.YEAR);
				int month = date.get(Calendar.MONTH);
				int day = date.get(Calendar.DAY_OF_MONTH);
				int hour = date.get(Calendar.HOUR);
				int minute = date.get(Calendar.MINUTE);
				int second = date.get(Calendar.SECOND);

				String fileName = String.format("GpsDebug_%d%d%d%d%d%d.txt", year, month, day, hour, minute, second);
				File targetFile = new File(root, fileName);
				// Unlike the USB path, an existing file with the same name is deleted and
				// recreated before it is opened.
				if(targetFile.exists())
					targetFile.delete();
				targetFile.createNewFile();
				debugFile = new FileOutputStream(targetFile);
			}
			
			while(_isRunning)
			{
				try
				{
					read = _physicaloid.read(buffer, 4096);
					if (read > 0)
					{
						if(_writeToSocket){
							os.write(buffer, 0, read);
						}else{
							String rawDataTmp = new String(buffer, 0, read);
							_usbRawData = _usbRawData.concat(rawDataTmp);
							TryParseRawData();
						}
						if(_debugToFile)
							debugFile.write(buffer, 0, read);
					}
				} 
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally 
		{
			// Each resource is closed in its own try, so one failure does not stop the others from
			// closing. The socket is shut down in both directions before it is closed.
			if(debugFile != null)
				try {
					debugFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (socket != null) {
				try {
					socket.shutdownInput();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					socket.shutdownOutput();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only the first GSA entry is used. With no GSA data, or a fix type outside 0..3, the method
	 * reports INVALID.
	 */
	public NmeaFixTypes GetFixQuality()
	{
		GSA[] gsa = _nmeaParser.getGsa();
		if(gsa != null){
			char fixType = gsa[0].getFixType();
			if(fixType < 0 || fixType > 3)
			{
				return NmeaFixTypes.INVALID;
			}
			else
			{
				return NmeaFixTypes.valueOf(fixType);
			}
		}
		
		return NmeaFixTypes.INVALID;
	}

	public double GetBearing() 
	{
		// Both VTG getters return 0 when no VTG sentence has been parsed, and a caller cannot tell
		// this from a real zero.
		VTG vtg = _nmeaParser.getVtg();
		if(vtg == null)
			return 0;
		
		return vtg.getBearing();
	}

	public double GetSpeed() 
	{
		VTG vtg = _nmeaParser.getVtg();
		if(vtg == null)
			return 0;
		
		return vtg.getSpeedKm();
	}

	public double GetPDOP() 
	{
		GSA[] gsa = _nmeaParser.getGsa();
		if(gsa != null){
			return gsa[0].getPdop();
		}
		return 0;
	}

	public ArrayList<Satellite> GetSatelites() 
	{
		_nmeaParser.getGsv();
		_nmeaParser.getGsa();
		return new ArrayList<Satellite>();
	}

	/**
	 * Returns 0L before any GGA has been parsed. After that it returns the GGA update time as the
	 * parser stores it.
	 */
	public long GetLocationTime() 
	{
		GGA gga = _nmeaParser.getGga();
		if (gga == null){
			return 0L;
		}
		return gga.getUpdateTime();
	}

	public double GetAltitude() 
	{
		GGA gga = _nmeaParser.getGga();
		if(gga == null)
			return 0;
		
		return gga.getAlt();
	}

	public Position GetPosition() 
	{
		// With no GGA yet, this returns a 0,0 position. Otherwise both coordinates are converted
		// from NMEA degree-minute form and passed to Position with longitude first.
		GGA gga = _nmeaParser.getGga();
		if(gga == null)
			return new Position(0, 0);
		
		double lon = gga.getLon();
		double lat = gga.getLat();
		
		lon = Gps2Wgs(lon);
		lat = Gps2Wgs(lat);
		
		return new Position(lon, lat);
	}
	
	// Cuts complete sentences (up to '*' and the two checksum chars) off the buffer and parses them
	private void TryParseRawData()
	{
		// For example, take the buffer "$GPGGA,...*47\r\n$GPV" with the first '*' at index k. The
		// sentence is indices 0..k+2, ending in "47", the '\r' at k+3 is dropped and "\n$GPV"
		// stays in the buffer. A sentence is only cut once at least one character after its
		// checksum has arrived.
		while(true)
		{
			int endl = _usbRawData.indexOf("*");
			int nmea_end = endl + 3;
			
			if (endl >= 0 && nmea_end < _usbRawData.length()){
				String nmeaSentence = _usbRawData.substring(0, nmea_end);
				_usbRawData = _usbRawData.substring(nmea_end + 1);
				// Taking the last '$' drops any partial or junk text before the real start of the
				// sentence. A chunk with no '$' is thrown away and ends this pass, so later
				// sentences wait for the next read.
				int start = nmeaSentence.lastIndexOf("$");
				if(start >= 0 && start < nmeaSentence.length())
				{
					String nmea = nmeaSentence.substring(start);
					_nmeaParser.parseSentence(nmea);
				}
				else
				{
					break;
				}
			}else{
				break;
			}
		}
	}
	
	/**
	 * This only clears the flag. The thread exits after its current read returns and the finally
	 * block has closed the socket and the debug file.
	 */
	public void StopReadingAsync()
	{
		_isRunning = false;
	}
	
	// Converts NMEA (d)ddmm.mmmm format to decimal degrees
	private double Gps2Wgs(double gps)
	{
		// Integer division by 100 splits degrees from minutes. For example, 5213.5 gives 52 and
		// 13.5, and 13.5/60 = 0.225, so the result is 52.225. The cast truncates toward zero, so
		// -2130.0 gives -21 and -0.5, for a result of -21.5.
		int decimalPart = (int)(gps / 100);
		double minutePart = (gps - decimalPart*100) / 60;
		
		double wgs = decimalPart + minutePart;
		
		return wgs;
	}
}
