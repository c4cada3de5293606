/*
 * Adds and removes a GPS info button inside the given container, placing it just before the GPS
 * button, and sends its clicks to the activity when that activity implements GpsInfoDelegate. The
 * gpsInfoButton field records whether the button is currently added. Show and hide are
 * synchronized on the instance, and each does nothing when the button is already in the requested
 * state.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsInfoDelegate;

/**
 * Klasa odpowiadająca za zarządzanie przyciskiem GPS info
 */
public class MapActionButtons {
    private final LayoutInflater inflater;
    private final Activity activity;
    private View gpsInfoButton;
    private final ViewGroup buttonsContainer;
    /**
     * One shared listener that checks the clicked view's id; clicks from any other view, or from
     * an activity lacking GpsInfoDelegate, are ignored.
     */
    private View.OnClickListener actionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.gps_info_btn) {
                if (activity instanceof GpsInfoDelegate) {
                    ((GpsInfoDelegate) activity).showGpsInfo();
                }
            }
        }
    };

    public MapActionButtons(Activity activity, ViewGroup buttonsContainer) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.buttonsContainer = buttonsContainer;
    }

    public synchronized void showGpsInfoButton() {
        if (gpsInfoButton == null) {
            // dodajemy przed przyciskiem GPS
            View gpsButtonView = buttonsContainer.findViewById(R.id.map_view_gpsButton);
            // With no GPS button in the container nothing is inflated and the field stays null, so
            // a later call tries again.
            if (gpsButtonView != null) {
                // attachToRoot is false so the container's layout params are applied, while the
                // view is inserted at a chosen index below.
                gpsInfoButton = inflater.inflate(R.layout.view_gps_info_button, buttonsContainer, false);
                int i = buttonsContainer.indexOfChild(gpsButtonView);
                // Inserting at the GPS button's index pushes it one place right, e.g. GPS at index
                // 2 leaves the info button at 2 and GPS at 3.
                buttonsContainer.addView(gpsInfoButton, i);
                gpsInfoButton.setOnClickListener(actionButtonListener);
            }
        }
    }

    public synchronized void hideGpsInfoButton() {
        if (gpsInfoButton != null) {
            // The listener is cleared before removal, and the field is nulled afterwards so the
            // next show inflates a fresh view.
            gpsInfoButton.setOnClickListener(null);
            buttonsContainer.removeView(gpsInfoButton);
            gpsInfoButton = null;
        }
    }
}
