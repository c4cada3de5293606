package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.os.Build;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

public class BuildSerialKeyGenerator implements DeviceKeyGenerator {

    private static final String UNKNOWN_SERIAL = "unknown";

    /**
     * 
     * @param context
     * @return {@code null} if build serial is unknown or empty string.<br>
     *          Otherwise return device key.
     */
    @Override
    public byte[] generateDeviceKey(Context context)
    {
        // Build.SERIAL is read on every call and is never cached.
        String serial = Build.SERIAL;

        if (serial == null
                || serial.length() == 0
                || serial.equals(UNKNOWN_SERIAL))
            return null;
        
        // The serial is parsed as hex, so a serial with a character outside 0-9, a-f or A-F makes
        // toBytes throw IllegalArgumentException.
        return HexStringByteConverter.toBytes(serial);
    }

}
