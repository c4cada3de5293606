/*
 * Switches the app's location source when a TX1 receiver is plugged in or removed over USB. On
 * attach it checks every device UsbManager reports. For each TX1 found, it sets the
 * "rtkGpsConnection" preference to USB if needed, installs the RtkGpsReader source and shows a
 * short toast. On detach it looks only at the device in the intent, and falls back to
 * GpsReaderInternal with a long toast only when the current source is an RtkGpsReader. Sources
 * change through the map's GPS component if a MapComponent exists, otherwise through the stored
 * GPS source setting.
 */
package pl.com.norveno.android.apps.mlaslite8.tx1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.util.HashMap;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderInternal;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.rtk.RtkConstants;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.libs.usb.SupportedDevices;
import pl.com.norveno.android.mapview.MapComponent;

public class OnTX1ConnectedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // The whole device list is scanned rather than the intent's device extra, so a TX1
            // that is already connected matches again whenever any other USB device is attached.
            for (UsbDevice device : deviceList.values()) {
                if (isTx1(device)) {
                    if (!isUsbGpsSelected()) {
                        selectUsbGps();
                    }
                    setLocationSource(new RtkGpsReader());
                    Toast.makeText(context, R.string.tx1_conected, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
           UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
           if (isTx1(usbDevice)) {
               // When there is no MapComponent or GPS component, getLocationSource returns null,
               // instanceof is false and the source is left as it is.
               if (getLocationSource() instanceof RtkGpsReader) {
                   setLocationSource(new GpsReaderInternal(true));
                   Toast.makeText(context, R.string.tx1_disconnected, Toast.LENGTH_LONG).show();
               }
           }
        }
    }

    private static void selectUsbGps() {
        GpsProperties.getInstance().putPreference(
                "rtkGpsConnection",
                RtkConstants.GpsConnection.USB.toString());
    }

    private void setLocationSource(GpsReader gpsReader) {
        GpsMapComponent gpsComponent = getGpsMapComponent();
        if (gpsComponent == null) {
            // Without a map component, the choice is persisted as the reader's name resource id,
            // and it is written only when it differs from the stored one.
            if (AppProperties.getInstance().getGpsSource() != gpsReader.getNameResId()) {
                AppProperties.getInstance().setGpsSource(gpsReader.getNameResId());
            }
            return;
        }

        // Only the reader's name resource id is used here; the component installed is the one
        // GpsComponentFactory returns for that id, not the passed instance.
        gpsComponent.setLocalizationSource(GpsComponentFactory.getInstance().getGpsComponentByResId(gpsReader.getNameResId()));
    }

    private GpsReader getLocationSource() {
        GpsReader gps = null;
        GpsMapComponent gpsComponent = getGpsMapComponent();
        if (gpsComponent != null) {
            gps = gpsComponent.getGpsComponent();
        }
        return gps;
    }

    private boolean isUsbGpsSelected() {
        String gpsPrefName = "rtkGpsConnection";
        String gpsConnectionUsb = RtkConstants.GpsConnection.USB.toString();
        String gpsConnectionPrefVal = GpsProperties.getInstance().getPreference(gpsPrefName);
        return gpsConnectionUsb.equals(gpsConnectionPrefVal);
    }

    private boolean isTx1(UsbDevice usbDevice) {
        return SupportedDevices.UbloxZedF9p02b.VID() == usbDevice.getVendorId()
                && SupportedDevices.UbloxZedF9p02b.PID() == usbDevice.getProductId();
    }


    public GpsMapComponent getGpsMapComponent() {
        MapComponent mapComponent = MapComponent.getInstance();

        if (mapComponent != null) {
            return mapComponent.getGpsComponent();
        }

        return null;
    }
}
