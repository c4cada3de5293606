package pl.com.norveno.android.apps.mlaslite8;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A device whose external storage is mounted, as the app expects at its start (Robolectric's default is
 * "removed", which the application reads before any test code runs).
 */
@Implements(Environment.class)
public class MountedExternalStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
