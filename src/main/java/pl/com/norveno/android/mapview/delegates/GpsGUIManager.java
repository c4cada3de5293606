/*
 * Keeps the map's GPS controls in step with a GpsMapComponent. The constructor subscribes to the
 * component's property changes, and each change of the tracking or localization flag is saved to
 * AppProperties and re-checks whether the window keeps the screen on. Public methods toggle those
 * two flags, refresh the center-on-user button, and open the error, mock-disabled or configuration
 * dialogs through the map view's FragmentManager. The component holds the listener until recycle
 * removes it, so recycle has to be called when the map view is discarded.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMockDisabledErrorDialog;
import pl.com.norveno.android.gps.GpsNmeaErrorDialog;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;

public class GpsGUIManager implements Recyclable, GpsComponentConfigDialogFeedback {

	/**
	 * Static, so it is shared by every instance in the process: once any toggle has turned
	 * localization on, later toggles no longer force tracking on.
	 */
	private static boolean WAS_FIRST_TRACKING_ENABLED;

	private final MapView mapView;
	private final GpsMapComponent gpsComponent;
	private final ImageButton centerOnUserButton;
	private boolean isRecycled = false;
	private static final String GPS_CONFIG_DIALOG_TAG= "gpsConfig";

	public GpsGUIManager(MapView mapView, GpsMapComponent gpsComponent) {
		this.gpsComponent = gpsComponent;
		this.mapView = mapView;
		centerOnUserButton = mapView.findViewById(R.id.map_view_centerPosButton);

		// The listener field is set up before this constructor body runs, even though it is
		// declared below, so it is non-null here.
		gpsComponent.addPropertyChangeListener(gpsComponentListener);
		// Applies the component's current flags at once, since the listener only reacts to later
		// changes.
		updateKeepScreenOnGpsComponent(gpsComponent);

		updateButtons();
	}

	private final PropertyChangeListener gpsComponentListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent pe) {
			GpsMapComponent sourceGpsComponent = (GpsMapComponent) pe.getSource();
			// Only these two property names are handled and any other change is ignored; the
			// listener saves the flag and updates the screen flag but does not refresh the button
			// itself.
			if (pe.getPropertyName().equals("trackingEnabled")) {
				AppProperties.getInstance().setPositionTracking(sourceGpsComponent.isTrackingEnabled());
				updateKeepScreenOnGpsComponent(sourceGpsComponent);
			} else if (pe.getPropertyName().equals("localizationEnabled")) {
				AppProperties.getInstance().setLocalizationEnabled(sourceGpsComponent.isLocalizationEnabled());
				updateKeepScreenOnGpsComponent(sourceGpsComponent);
			}
		}
	};

	public void gpsLocalizationToggle() {
		boolean shouldLocalizationEnabled = !gpsComponent.isLocalizationEnabled();
		gpsComponent.setLocalizationEnabled(shouldLocalizationEnabled);
		// Example: on the first toggle from off, shouldLocalizationEnabled is true and the static
		// flag false, so tracking is switched on and the device vibrates; turning it off and on
		// again later leaves tracking as it was.
		if (shouldLocalizationEnabled && !WAS_FIRST_TRACKING_ENABLED) {
			WAS_FIRST_TRACKING_ENABLED = true;
			gpsComponent.setTrackingEnabled(true);
			mapView.vibrateCall();
		}
	}

	public boolean isLocationEnabled() {
		return gpsComponent.isLocalizationEnabled();
	}

	public void updateButtons() {
		// The button is hidden while localization is off; otherwise its selected state and icon
		// follow the tracking flag.
		if (gpsComponent.isLocalizationEnabled()) {
			if (gpsComponent.isTrackingEnabled()) {
				centerOnUserButton.setSelected(true);
				centerOnUserButton.setImageResource(R.drawable.gps_follow);
			} else {
				centerOnUserButton.setSelected(false);
				centerOnUserButton.setImageResource(R.drawable.gps_not_following);
			}
			centerOnUserButton.setVisibility(View.VISIBLE);
		} else {
			centerOnUserButton.setVisibility(View.GONE);
		}
	}

	public void toggleGpsLocalizationCenterOnUser() {
		gpsComponent.setTrackingEnabled(!gpsComponent.isTrackingEnabled());
	}

	private void updateKeepScreenOnGpsComponent(GpsMapComponent gpsComponent) {
		// The screen is kept on only when both flags are set, so localization on with tracking off
		// gives false.
		boolean isLocalizationEnabled = gpsComponent.isLocalizationEnabled() && gpsComponent.isTrackingEnabled();
		mapView.updateKeepScreenOnWindowFlag(isLocalizationEnabled);
	}

	public void showGpsError() {
		GpsNmeaErrorDialog dialog = new GpsNmeaErrorDialog();
		FragmentManager fragmentManager = mapView.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Any dialog already under the same tag is removed in the same transaction, so a repeated
		// call replaces it instead of stacking copies.
		Fragment prev = fragmentManager.findFragmentByTag(GpsNmeaErrorDialog.TAG);
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.add(dialog, GpsNmeaErrorDialog.TAG);
		// commitAllowingStateLoss lets this run even after the activity state is saved, at the
		// cost that the dialog may not be restored afterwards.
		transaction.commitAllowingStateLoss();
	}

	public void showGpsConfig(GpsReader.ConfigType configType) {
		// The constant-first equals means a null type, like any type other than these two, opens
		// nothing.
		if (GpsReader.ConfigType.CONFIG_DIALOG.equals(configType)) {
			showGpsConfigFragment();
		} else if (GpsReader.ConfigType.CONFIG_ACTIVITY.equals(configType)) {
			showGpsConfigActivity();
		}
	}

	public void showMockOptionDisabled() {
		GpsMockDisabledErrorDialog dialog = new GpsMockDisabledErrorDialog();
		FragmentManager fragmentManager = mapView.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(GpsMockDisabledErrorDialog.TAG);
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.add(dialog, GpsMockDisabledErrorDialog.TAG);
		transaction.commitAllowingStateLoss();
	}

	private void showGpsConfigActivity() {
		Intent configIntent = gpsComponent.getConfigActivityIntent();
		mapView.getContext().startActivity(configIntent);
	}

	private void showGpsConfigFragment(){
		// This manager is passed as the dialog's feedback object, which links the dialog to
		// onDismissConfigDialog below.
		AppCompatDialogFragment fragment=gpsComponent.getConfigDialog(this);
		FragmentManager fragmentManager = mapView.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.add(fragment, GPS_CONFIG_DIALOG_TAG);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public boolean isRecycled() {
		return isRecycled;
	}

	@Override
	public void recycle() {
		// Removing the listener stops the component from saving properties and changing the screen
		// flag through this object once it is recycled.
		gpsComponent.removePropertyChangeListener(gpsComponentListener);
		isRecycled = true;

	}

	@Override
	public void onDismissConfigDialog() {
		// Forwards the config dialog's dismissal to the component.
		gpsComponent.onGpsConfigFinished();
	}
}
