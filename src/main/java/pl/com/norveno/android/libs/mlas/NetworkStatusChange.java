/*
 * Broadcast receiver that relays a system network event inside the app as a local broadcast with
 * the action "networkStateChanged". Nothing is sent on the device brand and product pairs listed
 * as unsupported.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;

public class NetworkStatusChange extends BroadcastReceiver {
    public static final String ACTION_NETWORK_STATE_CHANGED = "networkStateChanged";

    /*
    * Key: device brand
    * Value: device Product
    * */
    private static HashMap<String, String> unsupportedDevices;

    public NetworkStatusChange() {
        // The static map is rebuilt on every construction, so each new receiver resets it to the
        // single listed pair.
        unsupportedDevices = new HashMap<>();
        unsupportedDevices.put("Lenovo", "LenovoTAB2A10-70L");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isDeviceUnsupported()) {
            final Intent broadIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadIntent);
        }
    }

    private boolean isDeviceUnsupported() {
        // Suppresses the broadcast only when the brand is a key and the product equals that
        // brand's value. A listed brand with another product still gets the broadcast.
        return unsupportedDevices.containsKey(DeviceInfoHelper.getDeviceBrand())
                && unsupportedDevices.get(DeviceInfoHelper.getDeviceBrand()).equals(DeviceInfoHelper.getDeviceProduct());
    }
}
