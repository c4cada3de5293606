/*
 * Strategy contract for deriving device-identifying bytes from an Android Context; each
 * implementation chooses the source.
 */
package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

/**
 * Produces bytes that identify the device; null when the source is not available.
 */
public interface DeviceKeyGenerator {

    byte[] generateDeviceKey(Context context);
}
