/*
 * Shows the GPS component's state as the button image: a disabled icon when GPS is off or the
 * state is unknown, an animated searching drawable while searching, and a static enabled or
 * disabled icon otherwise. The running animation is kept in a field so that the next non-searching
 * state can stop it before the image is swapped.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;

public class GpsButtonView extends AppCompatImageButton {
    /**
     * Set only while the searching drawable is shown, and null otherwise, which tells
     * stopGpsImageAnimation there is nothing to stop.
     */
    private AnimationDrawable gpsImageAnimation;

    public GpsButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Updates displayed GPS state
     */
    public void updateState(GpsComponentStateType fixType, boolean gpsComponentEnabled) {
        // Null fixType is handled here, before the switch, because switching on a null enum throws
        // a NullPointerException.
        if (!gpsComponentEnabled || fixType == null) {
            setImageResource(R.drawable.locating_disabled);
        } else {
            switch (fixType) {
                case SEARCHING:
                    startGpsImageAnimation();
                    break;
                case FIX:
                    stopGpsImageAnimation(R.drawable.locating_enabled);
                    break;
                case NOT_SEARCHING:
                    stopGpsImageAnimation(R.drawable.locating_disabled);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value of fixType: " + fixType.toString());
            }
        }
    }

    private void startGpsImageAnimation() {
        setImageResource(R.drawable.gps_searching);
        // getDrawable returns the drawable just set, and the cast requires the searching resource
        // to be an animation list; start is needed because an AnimationDrawable does not run on
        // its own.
        gpsImageAnimation = (AnimationDrawable) getDrawable();
        gpsImageAnimation.start();
    }

    private void stopGpsImageAnimation(int gpsSettingsImage) {
        // A repeated FIX or NOT_SEARCHING update finds the field already null and only resets the
        // image.
        if (gpsImageAnimation != null) {
            if (gpsImageAnimation.isRunning()) {
                gpsImageAnimation.stop();
            }
            gpsImageAnimation = null;
        }
        setImageResource(gpsSettingsImage);
    }
}
