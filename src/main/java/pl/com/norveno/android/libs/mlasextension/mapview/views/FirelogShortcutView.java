/*
 * Toolbar button that toggles FireSyncService. A click stops the service if ServiceUtils reports
 * it running; otherwise it starts the service once the GPS provider is on. A long click toasts the
 * current hint. updateState recomputes the selected look, visibility and description. The
 * constructor calls it once, and it must be called again after the service or the setting changes,
 * because nothing here refreshes the view.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class FirelogShortcutView extends ImageButton implements View.OnClickListener, View.OnLongClickListener {

	public FirelogShortcutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
		updateState();
	}

	/**
	 * The button is selected only when the shortcut is enabled and the service runs, so a hidden
	 * button never shows as selected. The hint follows the running state alone.
	 */
	public void updateState() {
		// logic
		setSelected(amIVisible() && isFirelogWorking());

		// view visibility
		updateVisibility();

		// view behaviour
		updateHint();
	}

	private void updateHint() {
		// The description is also the long-click toast text.
		setContentDescription(getContext().getString(isFirelogWorking() ? R.string.firelog_is_working_hint : R.string.firelog_is_not_working_hiny));
	}

	private void updateVisibility() {
		setVisibility(amIVisible() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The running state is queried afresh, so the action matches the service's state at click
		// time even if updateState has not run since.
		if (isFirelogWorking()) {
			stopFirelog();
		} else {
			startFirelog();
		}
	}

	private void startFirelog() {
		LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
	    // With GPS off, nothing starts and the user must click again after enabling it. Otherwise
	    // the service starts, and the notification whose id is
	    // R.string.fire_notification_new_fire_with_address is cancelled.
	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
	    	buildAlertMessageNoGps();
	    } else {
	    	// startForegroundService exists only from API 26, so older versions use plain
	    	// startService.
	    	if (android.os.Build.VERSION.SDK_INT < 26 ) {
				getContext().startService(new Intent(getContext(), FireSyncService.class));
	    	} else {
				getContext().startForegroundService(new Intent(getContext(), FireSyncService.class));
	    	}
			((NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.fire_notification_new_fire_with_address);
	    }
	}
	
	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.gps_is_disable);
		// The dialog is not cancelable, so it closes only through Yes, which opens the location
		// source settings, or No.
		builder.setMessage(R.string.gps_turn_on)
		     .setCancelable(false)
		     .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		         public void onClick(final DialogInterface dialog, final int id) {
		        	 getContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		         }
		     })
		     .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		         public void onClick(final DialogInterface dialog, final int id) {
		              dialog.cancel();
		         }
		     });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void stopFirelog() {
		Intent intentAction = new Intent(getContext(), FireSyncService.SwitchOffFireTrackingBroadcastReceiver.class);
		intentAction.setAction("switchOffFireTrackBroadcast");

		// Stopping goes through a broadcast to the service's receiver, not stopService. The intent
		// is marked immutable, since API 31 and later require a mutability flag.
		final PendingIntent broadcastIntent = PendingIntent.getBroadcast(getContext(), 0, intentAction, PendingIntent.FLAG_IMMUTABLE);
		try {
			broadcastIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// If the PendingIntent was cancelled, the broadcast was not sent, so the user gets a
			// long toast and the service keeps running.
			Toast.makeText(getContext(), getContext().getString(R.string.firelog_switch_off_old_version), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
	}

	private boolean isFirelogWorking() {
		return ServiceUtils.isServiceRunning(getContext(), FireSyncService.class);
	}

	private boolean amIVisible() {
		return FireSettingsPersister.isFireShortcutEnabled(getContext());
	}


	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so onClick does not also fire.
		Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
		return true;
	}

}
