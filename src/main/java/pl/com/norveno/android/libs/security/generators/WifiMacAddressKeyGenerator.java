/*
 * Derives a device key from the Wi-Fi adapter's MAC address by removing its colons and reading the
 * remaining hex digits as bytes with HexStringByteConverter. When preference storage is enabled,
 * the first MAC address read is saved in private SharedPreferences, and later calls return the
 * saved value without querying WifiManager.
 */
package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

public class WifiMacAddressKeyGenerator implements DeviceKeyGenerator {

    private static final String TAG = "WifiMacAddressKeyGenerator";
    private static final String MAC_ADDRESS_KEY = "MAC_ADDRESS_KEY";
    private static final String SHARED_PREFS_NAME = "WifiMacAddressKeyGenerator" + ".SHARED_PREFS_NAME"; 

    /**
     * true means to put/get the device key to/from {@code android.content.SharedPreferences}. 
     */
    private final boolean storeKeyInPreferences;
    
    public WifiMacAddressKeyGenerator(boolean storeKeyInPreferences) {
        this.storeKeyInPreferences = storeKeyInPreferences;
    }
    
    /**
     * 
     * @param context
     * @return {@code null} when there is not WiFi Adapter or MAC address could not be read. 
     */
    @Override
    public byte[] generateDeviceKey(Context context)
    {
        String device_key = null;
        
        SharedPreferences sp = null;
        
        if (storeKeyInPreferences)
        {
            sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            
            // A missing entry gives the empty default, which falls through to a fresh read from
            // WifiManager.
            device_key = sp.getString(MAC_ADDRESS_KEY, "");
            
            if (device_key != null && device_key.length() > 0)
                return HexStringByteConverter.toBytes(device_key);
        }
        
        //Prymitywne "Getting Mac Address with WifiManager"
        device_key = getMacAddressKeyWithWifiManager(context);
        
        if (device_key != null)
        {
            // sp is non-null only when storage is enabled, so a fresh MAC address is saved only in
            // that mode.
            if (sp != null)
            {
                SharedPreferences.Editor edt = sp.edit();
                edt.putString(MAC_ADDRESS_KEY, device_key);
                // commit writes synchronously, so a later call sees the stored hex string even if
                // it comes right after this one.
                edt.commit();
            }            
                        
            return HexStringByteConverter.toBytes(device_key);
        }

        // Nothing is stored on failure, so the next call tries WifiManager again.
        return null;
    }
    

    private String getMacAddressKeyWithWifiManager(Context context)
    {
        WifiManager mng = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service gives null here, which generateDeviceKey passes on as a null
        // key.
        if (mng == null){
            Log.w(TAG, "getSystemService(Context.WIFI_SERVICE) returns null");
            return null;
        }
        
        String mac = mng.getConnectionInfo().getMacAddress();

        if (mac == null || mac.length() == 0)
            return null;

        // For example, "00:11:22:aa:bb:cc" becomes "001122aabbcc", which toBytes turns into six
        // bytes.
        mac = mac.replace(":", "");

        Log.d(TAG, "getMacAddressKeyWithWifiManager(...): " + mac);

        return mac;
    }
}
