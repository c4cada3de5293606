/*
 * Reads raw bytes from a bulk IN endpoint on its own thread and hands each chunk to a handler as a
 * String until cancel is called. The running flag is atomic, so the loop sees a cancel made from
 * another thread, and onReadFinished runs once after the loop exits.
 */
package pl.com.norveno.android.libs.usb.ublox;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.atomic.AtomicBoolean;

public class UbloxUsbDataReader extends Thread{

    // Logcat tag
    private static final String TAG = "UbloxUsbDataReader";

    private UsbDeviceConnection _usbConnection;
    private UsbEndpoint _inEndpoint;
    private final AtomicBoolean running;

    private UbloxUsbDataReaderHandler handler;

    public interface UbloxUsbDataReaderHandler{

        // This Handler is called only if data is successufuly read
        public void onDataRead(String data);

        // This Handler is called always when reading UBlox Usb data ends
        public void onReadFinished();
    }

    public UbloxUsbDataReader(UsbDeviceConnection usbConnection, UsbEndpoint inEndpoint, UbloxUsbDataReaderHandler handler){
        _usbConnection = usbConnection;
        _inEndpoint = inEndpoint;
        this.handler = handler;

        // The flag starts false and only run sets it true, so isReading reports false until the
        // thread is actually running.
        running = new AtomicBoolean(false);
    }

    public void cancel(){
        running.set(false);
    }

    public boolean isReading(){

        return running.get();
    }

    @Override
    public void run() {

        running.set(true);

        byte[] buffer = new byte[4096];

        int bytesRead = 0;

        // reading from buffer will work until is true...
        while(running.get()){
            try{
                // Blocks for up to 4096 ms. A timeout or failure gives a negative count, which is
                // skipped so the loop can check running again.
                bytesRead = _usbConnection.bulkTransfer(_inEndpoint, buffer, buffer.length, 4096);
                if(bytesRead > 0){
                    // only the bytes actually read...
                    String data = new String(buffer, 0, bytesRead);

                    handler.onDataRead(data);
                }
            }
            catch (Exception ex){
                // Exceptions, including those thrown by the handler, are printed and the loop goes
                // on.
                ex.printStackTrace();
            }
        }

        // stoping reading...
        running.set(false);

        // calling final handler
        handler.onReadFinished();
    }
}
