/*
 * Converts the default display's rotation constant into radians, using a WindowManager taken
 * either from a Context's window service or passed in directly.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class WindowManagerHelper {

    private final WindowManager winManager;

    public WindowManagerHelper(Context context) {
        // Delegates to the other constructor with the system WindowManager, so both constructors
        // end up with the same field.
        this((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    public WindowManagerHelper(WindowManager winManager) {
        this.winManager = winManager;

    }

    public double getDisplayRotationInRad() {
        return getRotationInRad(winManager.getDefaultDisplay().getRotation());
    }

    private static double getRotationInRad(int displayRotation) {

        switch (displayRotation) {
            case Surface.ROTATION_0: return 0;                    //  0°
            case Surface.ROTATION_90: return Math.PI / 2.0D;      // 90°
            case Surface.ROTATION_180: return Math.PI;            // 180°
            case Surface.ROTATION_270: return Math.PI * 3.0D / 2; // 270°
            // Any value other than the four Surface rotation constants is rejected with an
            // exception that includes the value. ROTATION_90, by contrast, returns about 1.5708.
            default: throw new IllegalArgumentException(
                    String.format(
                            "Unexpected value of displayRotation: %d.",
                            displayRotation
                    )
            );
        }
    }
}
