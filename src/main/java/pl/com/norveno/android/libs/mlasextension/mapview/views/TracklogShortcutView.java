/*
 * Toolbar button that toggles TrackLogService and leads the user through location permissions
 * before starting it. A click stops the service if ServiceUtils reports it running. Otherwise
 * askForPermissionsIfNeeded checks the permissions, and the service starts only when nothing was
 * missing and GPS is on. After any explanation dialog or permission request, the user has to click
 * again, because this view never starts the service itself once permissions are granted.
 * Permission requests cast the context to Activity, so the button must be hosted by an Activity.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.services.TrackLogService;

public class TracklogShortcutView extends AppCompatImageButton implements View.OnClickListener, View.OnLongClickListener{

	public TracklogShortcutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
		updateState();
	}

	/**
	 * The button is selected only when it is visible and the service runs. The hint depends only
	 * on the running state.
	 */
	public void updateState() {
		// logic
		setSelected(amIVisible() && isTracklogWorking());

		// view visibility
		updateVisibility();

		// view behaviour
		updateHint();
	}

	private void updateHint() {
		setContentDescription(getContext().getString(isTracklogWorking() ? R.string.tracklog_is_working_hint : R.string.tracklog_is_not_working_hiny));
	}

	private void updateVisibility() {
		setVisibility(amIVisible() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (isTracklogWorking()) {
			stopTracklog();
		} else {
			// askForPermissionsIfNeeded returns true when something was missing, so the service
			// starts only if every required permission was already granted.
			if(!askForPermissionsIfNeeded()) {
				startTracklog();
			}
		}
	}

	/**
	 * This request code goes to requestPermissions, and the hosting Activity's result callback
	 * receives it back.
	 */
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51424;
	/** 
	 * Returns array of strings with location permissions required for the current API version.
	 * @return array of strings with required permissions.
	 */
	public String[] prepareRequiredPermissions() {
		// From API 29, background location is a separate permission, so both are listed; older
		// versions need only fine location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};

		} else { // Version < Q
			return new String[]{ACCESS_FINE_LOCATION};
		}
	}
	/**
	 * Requests only the permissions not yet granted and returns true when none were missing.
	 * Example: on API 29 with fine granted and background denied, only ACCESS_BACKGROUND_LOCATION
	 * is requested and false is returned. The result reflects the state before the request, not
	 * the user's answer, which arrives later at the Activity.
	 */
	private boolean requirePermissions() {
		String[] permissions = prepareRequiredPermissions();
		List<String> permissionsToRequest = new ArrayList<String>();

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsToRequest.add(permission);
			}
		}
		if (!permissionsToRequest.isEmpty()) {
			ActivityCompat.requestPermissions((Activity) getContext(), permissionsToRequest.toArray(new String[0]), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
		return permissionsToRequest.isEmpty();

	}

	/**
	 * Returns true when a permission was missing and a dialog or request was shown, and false when
	 * everything needed is granted. From API 29, fine location is checked before background, so
	 * each click shows at most one explanation dialog.
	 */
	private boolean askForPermissionsIfNeeded() {
		boolean havePermissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// With fine location missing, a dialog explains the request and then asks for the
			// missing permissions; from API 30 fine location is asked for alone.
			if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
				havePermissions = false;
				String backgroundPermissionOptionLabel;
				// On API 30 and later, PackageManager supplies the system label of the background
				// option, which is inserted into the explanation. On API 29, a fixed text is
				// shown, and OK requests every missing permission at once, background included.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					backgroundPermissionOptionLabel = getContext().getPackageManager().getBackgroundPermissionOptionLabel().toString();
					new AlertDialog.Builder(getContext())
					.setMessage(Html.fromHtml(getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details, backgroundPermissionOptionLabel), Html.FROM_HTML_MODE_LEGACY))
					.setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Background access is then handled on a later click, by the branch
							// below that sends the user to the app settings.
							ActivityCompat.requestPermissions((Activity) getContext(), new String[]{ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
						}
					})
					.show();

				} else {
					String untranslatedLabel = getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details_pre11);
					new AlertDialog.Builder(getContext())
					.setMessage(Html.fromHtml(untranslatedLabel, Html.FROM_HTML_MODE_LEGACY))
					.setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							requirePermissions();
						}
					})
					.show();

				}


			} else {
				// Fine location is granted but background is not. Here background is not requested
				// at runtime; both dialogs offer to open this app's system settings instead.
				if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
					havePermissions = false;
					String backgroundPermissionOptionLabel;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						backgroundPermissionOptionLabel = getContext().getPackageManager().getBackgroundPermissionOptionLabel().toString();

						new AlertDialog.Builder(getContext())
						.setMessage(Html.fromHtml(getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details_fallback, backgroundPermissionOptionLabel), Html.FROM_HTML_MODE_LEGACY))
						.setPositiveButton(R.string.tracklog_location_permission_open_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								openAppSystemSettings();
							}
						})
						.show();
					} else { //version < 11 && version >= 10
						new AlertDialog.Builder(getContext())
						.setMessage(Html.fromHtml(getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details_fallback_pre11), Html.FROM_HTML_MODE_LEGACY))
						.setPositiveButton(R.string.tracklog_location_permission_open_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								openAppSystemSettings();
							}
						})
						.show();
					}

				} else { //foreground and background location are granted
					havePermissions = true;
				}
			}
		} else { //version < 10
			havePermissions = requirePermissions();
		}

		return !havePermissions;
	}

	private void openAppSystemSettings() {
		// The app details screen is chosen by a package: URI built from the context's package
		// name.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
		getContext().startActivity(intent);
	}

	private void startTracklog() {
		LocationManager locationManager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );	
		// With GPS off, nothing starts. The dialog offers the location settings, and the user must
		// click again afterwards.
		if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			buildAlertMessageNoGps();
		} else {
			getContext().startService(new Intent(getContext(), TrackLogService.class));
		}
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(pl.com.norveno.android.libs.tracklog.R.string.gps_is_disable);
		builder.setMessage(pl.com.norveno.android.libs.tracklog.R.string.gps_turn_on)
		.setCancelable(false)
		.setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(pl.com.norveno.android.libs.tracklog.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void stopTracklog() {
		Intent intentAction = new Intent(getContext(), TrackLogService.SwitchOffTrackLogBroadcastReceiver.class);
		intentAction.setAction("switchOffTrackLogBroadcast");

		// Same broadcast-based stop as the fire button; a request code of 0 also applies, and the
		// intent is immutable where the platform supports it.
		final PendingIntent broadcastIntent = PendingIntent.getBroadcast(getContext(), 0, intentAction, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		try {
			broadcastIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent means the stop broadcast was not sent, so the user gets a
			// long toast and the service keeps running.
			Toast.makeText(getContext(), getContext().getString(R.string.tracklog_switch_off_old_version), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
	}

	private boolean isTracklogWorking() {
		return ServiceUtils.isServiceRunning(getContext(), TrackLogService.class);
	}

	private boolean amIVisible() {
		return TrackLogSettingPersister.isTracklogShortcutEnabled(getContext());
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so onClick does not also fire.
		Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
