/*
 * Builds this app's settings list on top of the shared extended settings screen: a measurement
 * section, an extra fire-configuration entry under the data options, and a click listener that
 * routes item ids 17 to 20 and 23 to their screens while leaving every other id to the parent
 * listener. It also delivers a file picked for the notes settings dialog. That happens either
 * straight from the activity result or, when file access must first be granted, from the
 * permission callback using the persisted file URI.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import pl.com.jaldetra.android.libs.fireprotectionsupport.activities.FireConfigActivity;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.apps.mlaslite8.dialog.MLasLiteMeasurementToolSettingsDialog;
import pl.com.norveno.android.apps.mlaslite8.dialog.NotesSettingsDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class MLasLiteSettingsActivity extends ExtendedSettingsActivity{

	private static final String DROPBOX_PICKED_FILE = "dropbox_picked_file";
	
	@Override
	protected void prepareMeasurementSection() {
		// The first constructor argument is the id the click listener switches on; ids 21 and 1
		// match no case there, so clicks on these two items go to the parent listener. This item's
		// last argument is filled from the stored persistent-attributes flag at build time.
		SettingsAdapterItem persistentAttributes = new SettingsAdapterItem(21, 1, R.drawable.persistent_attributes, getString(R.string.settings_item_persistent_attributes),getString(R.string.settings_item_desc_persistent_attributes), persistentAttributesSet() );
		SettingsAdapterItem localization = new SettingsAdapterItem(1, 0, R.drawable.settings_localization, getString(R.string.gps_localization_title),getString(R.string.gps_localization_description), null);
		SettingsAdapterItem survewGPSQuality = new SettingsAdapterItem(17, 0, R.drawable.ic_gps_quality, getString(R.string.settings_item_survey_gps_quality),getString(R.string.settings_item_desc_survey_gps_quality), null);
		SettingsAdapterItem notifications = new SettingsAdapterItem(18, 0, R.drawable.ic_notifications, getString(R.string.settings_item_notifications),getString(R.string.settings_item_desc_notifications), null);
		SettingsAdapterItem rangefinder = new SettingsAdapterItem(19, 0, R.drawable.ic_rangefinder, getString(R.string.layerMeasurementTool_settings_rangefinder),getString(R.string.settings_item_desc_rangefinder), null);
		SettingsAdapterItem TrackLog = new SettingsAdapterItem(20, 0, R.drawable.ic_tracklog, getString(R.string.layerMeasurementTool_settings_tracklog),getString(R.string.settings_item_desc_tracklog), null);


		// This header item has id -1, which matches no case in the click switch, so a click on it
		// falls to the parent listener.
		sAdapter.addItem(new SettingsAdapterItem(-1, 3, null, getString(R.string.settings_items_separator_measurements), null, null));
		sAdapter.addItem(persistentAttributes);
		sAdapter.addItem(localization);
		sAdapter.addItem(rangefinder);
		sAdapter.addItem(survewGPSQuality);
		sAdapter.addItem(notifications);
		sAdapter.addItem(TrackLog);

		// The survey item is added for any feature state other than DISABLED, so a state that only
		// restricts surveys still shows it.
		if (!AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED))
		{
			SettingsAdapterItem measurementSurveyItem = SettingsMeasurementItemFactory.getInstance().create(this);
			sAdapter.addItem(measurementSurveyItem);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9946 is also the request code passed to the file-access helper, so a permission request
		// started below comes back to onRequestPermissionsResult under the same code.
		if (9946 == requestCode
				&& resultCode == Activity.RESULT_OK)
		{
			if (data != null && data.getData() != null)
			{
				// When the helper returns false, the file is not delivered here; after the grant,
				// onRequestPermissionsResult delivers the persisted URI instead.
				if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), 9946))
				{
					setPickedFileOnNotesSettingsDialog(data.getData());
				}
			}
		}
	}

	private boolean persistentAttributesSet() {
		AppProperties props = AppProperties.getInstance();

		return props.getPersistentAttributes();
	}

	@Override
	protected void showMeasurementProperties() {
		MLasLiteMeasurementToolSettingsDialog prop = new MLasLiteMeasurementToolSettingsDialog(this);
		// The flag is put on the result intent before the dialog opens, so it is set even if the
		// user closes the dialog without changes.
		resultIntent.putExtra(BundleResultsTypes.MEASUREMENT_SETTINGS.toString(), true);
		prop.showDialog();
	}

	@Override
	protected void prepareDataOptions() {
		super.prepareDataOptions();
		// The anonymous subclass overrides getIconRes so the icon is worked out each time it is
		// asked for, following the current fire-login token rather than the value at build time.
		sAdapter.addItem(new SettingsAdapterItem(23, 0, R.drawable.settings_smoke_detection, getString(R.string.settings_fire_config_title), getString(R.string.settings_fire_config_desc), null) {
			@Override
			public Integer getIconRes() {
				return getSmokeDetectionIconRes();
			}
		});
	}

	private Integer getSmokeDetectionIconRes() {
		// An empty stored token selects the plain icon; any non-empty token selects the logged-in
		// variant.
		return FireSettingsPersister.getToken(this).isEmpty() ? R.drawable.settings_smoke_detection : R.drawable.settings_smoke_detection_loggedin;
	}

	@Override
	protected AdapterView.OnItemClickListener getSettingsClickListener() {
		// Created on first use and cached in the inherited field, so later calls return the same
		// listener.
		if (settingsClickListener == null)
			settingsClickListener = new TMapSettingsItemClicked();
		return settingsClickListener;
	}

	protected class TMapSettingsItemClicked extends SettingsClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Looks up the item by list position and dispatches on its id, not on the position, so
			// reordering the list does not break the mapping.
			switch(sAdapter.get(position).getId()){
				case 17:
					showGpsQualityConfig();
					break;
				case 18:
					showNotificationsConfig();
					break;
				case 19:
					showRangefinderDialog();
					break;
				case 20:
					showTrackLogConfig();
					break;
				case 23:
					showFireConfig();
					break;
				default:
					super.onItemClick(parent, view, position, id);
			}
		}
	}

	private void showFireConfig() {
		startActivity(new Intent(this, FireConfigActivity.class));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (9946 == requestCode)
		{
			// A single non-granted entry shows the toast and returns without delivering anything;
			// an empty results array passes the loop and still delivers.
			for(int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			setPickedFileOnNotesSettingsDialog(getPersistedFileUri());
			// Cleared only after delivery, so the same URI is not handed to the dialog again on a
			// later grant.
			clearPersistedFileUri();
		}
	}

	private void setPickedFileOnNotesSettingsDialog(Uri file) {
		// Expects the notes settings dialog to be attached under the tag "dialogFragment" when a
		// file arrives.
		NotesSettingsDialogFragment dialog = (NotesSettingsDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogFragment");
		dialog.onFilePicked(file);
	}

	@Override
	protected String prepareHelpDescription() {
		return "";
	}
}
