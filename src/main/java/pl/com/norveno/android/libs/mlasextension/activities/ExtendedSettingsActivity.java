/*
 * Customizes the inherited settings screen by choosing which rows appear in the map and
 * measurement sections, and by routing row clicks and toggles by item id. Clicks on ids 17, 18 and
 * 19 open GPS quality, notification configuration and the rangefinder helper, and a toggle on id
 * 21 stores the persistent-attributes flag. Every other id falls through to the superclass
 * handlers. Both listeners are created on first request and cached in inherited fields, so the
 * same instance is reused on later calls.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import pl.com.norveno.android.libs.activity.TrackLogActivity;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.NotificationConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.RangefinderDialogHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class ExtendedSettingsActivity extends SettingsActivity {

	
	@Override
	protected void attachBaseContext(final Context base) {
	    // The context returned by LocaleManager becomes the base, so the getString calls that
	    // build the rows below resolve against it.
	    super.attachBaseContext(LocaleManager.updateResources(base));
	}
	
	@Override
	protected void prepareMapOptions() {
		// item ids and item types are those used by SettingsActivity
		sAdapter.addItem(new SettingsAdapterItem(
				0,
				1,
				R.drawable.settings_offline_mode,
				getString(R.string.offline_mode),
				getString(R.string.offline_mode_description), mapComponent
						.isOfflineMode()));
		sAdapter.addItem(new SettingsAdapterItem(
				6,
				0,
				R.drawable.settings_magnifier,
				getString(R.string.mapviewmagnifiersettings_title),
				getString(R.string.mapviewmagnifiersettings_description), null));
		sAdapter.addItem(new SettingsAdapterItem(
				7,
				0,
				R.drawable.settings_color_filter,
				getString(R.string.settings_color_filter),
				prepareColorFilterDescription(), null));

		// This cache row uses the type value 4, while the rows above use 0 or 1.
		sAdapter.addItem(new SettingsAdapterItem(
				9,
				4,
				R.drawable.settings_cache,
				getString(R.string.clear_cache_dialog_title),
				prepareClearCacheDescription(), null));
	}

    @Override
    protected void prepareMeasurementSection() {
        SettingsAdapterItem localizationSection = new SettingsAdapterItem(
                1,
                0,
                R.drawable.settings_localization,
                getString(R.string.gps_localization_title),
                getString(R.string.gps_localization_description), null);

        SettingsAdapterItem measurementSection = SettingsMeasurementItemFactory
                .getInstance().create(this);
        // the measurements separator is shown only when a measurement item exists
        if (measurementSection != null) {
            // Add separator
            sAdapter.addItem(new SettingsAdapterItem(
                    -1, 3, null, getString(R.string.settings_items_separator_measurements), null, null));
        }
        sAdapter.addItem(localizationSection);
        // This runs whether or not the factory returned an item.
        sAdapter.addItem(measurementSection);
    }

	@Override
	protected CompoundButton.OnCheckedChangeListener getSettingsOnCheckChangeListener() {
		// The listener is built lazily and kept, so repeated calls return one shared instance.
		if (settingsCheckChangeListener == null) {
			settingsCheckChangeListener = new TMapItemOnCheckedChangeListener();
		}
		return settingsCheckChangeListener;
	}

	@Override
	protected AdapterView.OnItemClickListener getSettingsClickListener() {
		if (settingsClickListener == null) {
			settingsClickListener = new ExtendedSettingsItemClicked();
		}

		return settingsClickListener;
	}

	private class TMapItemOnCheckedChangeListener extends
			ItemOnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// the persistent attributes option is handled here. Rest is
			// done by super class.
			Integer id = (Integer) buttonView.getTag();
			// The button's tag is read as the item id. Only id 21 is handled here, and any other
			// id goes to the inherited handler.
			if (id.equals(21)) {
				// The value comes from the button's current checked state, which for this callback
				// matches isChecked.
				AppProperties.getInstance().setPersistentAttributes(
						buttonView.isChecked());
			} else {
				super.onCheckedChanged(buttonView, isChecked);
			}
		}

	}
	
	/**
	 * These launch methods are protected, so a subclass can override them to change the screen
	 * that each click opens.
	 */
	protected void showTrackLogConfig() {
		startActivity(new Intent(this, TrackLogActivity.class));
	}

	protected void showGpsQualityConfig() {
		startActivity(new Intent(this, GPSQualityActivity.class));
	}

    protected void showNotificationsConfig() {
        startActivity(new Intent(this, NotificationConfigActivity.class));
    }

	protected void showRangefinderDialog() {
		RangefinderDialogHelper.showRangefinderDialogOrBluetoothConfig(this);
	}

	protected class ExtendedSettingsItemClicked extends SettingsClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
			// The switch uses the id of the adapter item at the clicked position, not the row id
			// argument, so ids match those given when the items were added.
			switch (sAdapter.get(position).getId()) {
			case 17:
				showGpsQualityConfig();
				break;

            case 18:
                showNotificationsConfig();
                    break;

            case 19:
                showRangefinderDialog();
                break;

            default:
				super.onItemClick(parent, view, position, id);
				break;
			}
		}
	}
}
