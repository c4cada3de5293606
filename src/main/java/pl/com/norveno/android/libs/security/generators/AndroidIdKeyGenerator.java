/*
 * Reads the Android ID string from the secure settings and turns it into its UTF-8 bytes as the
 * device key.
 */
package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.provider.Settings;

import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Uses the device's Settings.Secure.ANDROID_ID as the device key.
 */
public class AndroidIdKeyGenerator implements DeviceKeyGenerator {

    /**
     * @return {@code null} if the Android ID is not available.
     */
    @Override
    public byte[] generateDeviceKey(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // An empty ID is treated the same as a missing one, so callers never get a zero-length
        // key.
        if (androidId == null || androidId.length() == 0)
            return null;

        return StringByteConverter.toBytes(androidId);
    }
}
