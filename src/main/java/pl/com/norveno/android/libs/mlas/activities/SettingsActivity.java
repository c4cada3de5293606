package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.mapview.views.MapViewMagnifierSettingsDialog;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * The settings list: the map options, the measurement section and the data options, each item dispatched by
 * its id. Item view types: 0 plain, 1 with a switch, 3 separator, 4 cache sizes. The result (resultIntent)
 * tells the map screen what changed (BundleResultsTypes).
 */
public class SettingsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

    public enum BundleResultsTypes {
        DATA_IMPORTED, MEASUREMENT_SETTINGS, MAP_SETTINGS
    }

    public static final int DATA_IMPORT_REQUEST = 31339;
    public static final int ITEM_OFFLINE_MODE = 0;
    public static final int ITEM_LOCALIZATION = 1;
    public static final int ITEM_DATA = 2;
    public static final int ITEM_MAGNIFIER = 6;
    public static final int ITEM_COLOR_FILTER = 7;
    public static final int ITEM_CLEAR_CACHE = 9;
    public static final int ITEM_MEASUREMENT = 10;
    public static final int ITEM_LOGIN_CREDENTIALS = 13;
    public static final int ITEM_NOTES = 14;
    public static final int ITEM_UPDATE = 15;

    protected final SettingsAdapter sAdapter = new SettingsAdapter();
    protected final Intent resultIntent = new Intent();
    protected MapComponent mapComponent;
    protected AdapterView.OnItemClickListener settingsClickListener;
    protected CompoundButton.OnCheckedChangeListener settingsCheckChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_mlas);
        mapComponent = MapComponent.getInstance();

        prepareMapOptions();
        prepareMeasurementSection();
        prepareDataOptions();

        ListView list = findViewById(R.id.settings_list);
        list.setAdapter(sAdapter);
        list.setOnItemClickListener(getSettingsClickListener());
        setResult(Activity.RESULT_OK, resultIntent);

        // A project downloaded from a link goes straight to the data import.
        final String downloadedProject = getIntent().getStringExtra("DownloadedProjectUri");
        if (savedInstanceState == null && downloadedProject != null) {
            showDataManagement(downloadedProject, getIntent().getBooleanExtra("DownloadedProjectIsUpdate", false));
        }
    }

    protected void prepareMapOptions() {
    }

    protected void prepareMeasurementSection() {
    }

    protected void prepareDataOptions() {
        sAdapter.addItem(SettingsDataItemFactory.getInstance().create(this));
        sAdapter.addItem(SettingsNotesItemFactory.getInstance().create(this));
        sAdapter.addItem(SettingsLoginCredentialsItemFactory.getInstance().create(this));
        if (SettingsUpdateItemFactory.getInstance() != null) {
            sAdapter.addItem(SettingsUpdateItemFactory.getInstance().create(this));
        }
    }

    protected String prepareColorFilterDescription() {
        final MapViewColorFilter filter = MapViewColorFilter.valueOf(AppProperties.getInstance().getColorFilter());
        return filter.name();
    }

    protected String prepareClearCacheDescription() {
        long size = 0;
        for (Long cacheSize : getCacheSizes().values()) {
            size += cacheSize;
        }
        return Formatter.formatFileSize(this, size);
    }

    protected String prepareHelpDescription() {
        return "";
    }

    private HashMap<CacheDbExtensions, Long> getCacheSizes() {
        final String cachePath = AppProperties.getInstance().getCachePath();
        HashMap<CacheDbExtensions, Long> sizes = new HashMap<>();
        for (CacheDbExtensions cache : CacheDbExtensions.values()) {
            sizes.put(cache, new File(cachePath + cache.dbExtension).length());
        }
        return sizes;
    }

    /**
     * Called by the clear cache dialog when a cache was removed: the cache item shows the new size.
     */
    public void removeCacheItem(CacheDbExtensions cacheExtension) {
        for (SettingsAdapterItem item : sAdapter.items) {
            if (item.getId() == ITEM_CLEAR_CACHE) {
                item.setDescription(prepareClearCacheDescription());
            }
        }
        sAdapter.notifyDataSetChanged();
    }

    protected AdapterView.OnItemClickListener getSettingsClickListener() {
        if (settingsClickListener == null) {
            settingsClickListener = new SettingsClickListener();
        }
        return settingsClickListener;
    }

    protected CompoundButton.OnCheckedChangeListener getSettingsOnCheckChangeListener() {
        if (settingsCheckChangeListener == null) {
            settingsCheckChangeListener = new ItemOnCheckedChangeListener();
        }
        return settingsCheckChangeListener;
    }

    protected void showLocalization() {
        startActivity(new Intent(this, GpsSettingsActivity.class));
    }

    protected void showDataManagement(String projectUri, boolean isUpdate) {
        CommandFactoryContainer.getInstance().getFactory(ShowDataManagementDialogCommandFactory.class)
                .createCommand(this, projectUri, isUpdate).executeCommand();
    }

    protected void showMagnifierSettings() {
        new MapViewMagnifierSettingsDialog(this).showDialog();
    }

    protected void showColorFilterSettings() {
        final MapViewColorFilter[] filters = MapViewColorFilter.values();
        final String[] names = new String[filters.length];
        int checked = 0;
        for (int i = 0; i < filters.length; i++) {
            names[i] = filters[i].name();
            if (filters[i].filterId == AppProperties.getInstance().getColorFilter()) {
                checked = i;
            }
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.settings_color_filter)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    AppProperties.getInstance().setColorFilter(filters[which].filterId);
                    resultIntent.putExtra(BundleResultsTypes.MAP_SETTINGS.toString(), true);
                    for (SettingsAdapterItem item : sAdapter.items) {
                        if (item.getId() == ITEM_COLOR_FILTER) {
                            item.setDescription(prepareColorFilterDescription());
                        }
                    }
                    sAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                })
                .show();
    }

    protected void showClearCache() {
        ClearCacheDialog dialog = new ClearCacheDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ClearCacheDialog.KeyCacheSizeItems, getCacheSizes());
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), ClearCacheDialog.TAG);
    }

    protected void showMeasurementProperties() {
        resultIntent.putExtra(BundleResultsTypes.MEASUREMENT_SETTINGS.toString(), true);
        new MeasurementToolSettingsDialog(this).showDialog();
    }

    protected void showNotesSettings() {
        CommandFactoryContainer.getInstance().getFactory(StartNotesSettingsCommandFactory.class)
                .createCommand(this).executeCommand();
    }

    protected void showLoginCredentials() {
        CommandFactoryContainer.getInstance().getFactory(ShowLoginCredentialsDialogCommandFactory.class)
                .createCommand(getSupportFragmentManager()).executeCommand();
    }

    protected void showUpdate() {
        CommandFactoryContainer.getInstance().getFactory(StartUpdateActivityCommandFactory.class)
                .createCommand(this).executeCommand();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DATA_IMPORT_REQUEST && resultCode == Activity.RESULT_OK) {
            resultIntent.putExtra(BundleResultsTypes.DATA_IMPORTED.toString(), true);
            setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    protected class SettingsClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (sAdapter.get(position).getId()) {
                case ITEM_LOCALIZATION:
                    showLocalization();
                    break;
                case ITEM_DATA:
                    showDataManagement(null, false);
                    break;
                case ITEM_MAGNIFIER:
                    showMagnifierSettings();
                    break;
                case ITEM_COLOR_FILTER:
                    showColorFilterSettings();
                    break;
                case ITEM_CLEAR_CACHE:
                    showClearCache();
                    break;
                case ITEM_MEASUREMENT:
                    showMeasurementProperties();
                    break;
                case ITEM_LOGIN_CREDENTIALS:
                    showLoginCredentials();
                    break;
                case ITEM_NOTES:
                    showNotesSettings();
                    break;
                case ITEM_UPDATE:
                    showUpdate();
                    break;
                default:
                    break;
            }
        }
    }

    protected class ItemOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer id = (Integer) buttonView.getTag();
            if (id.equals(ITEM_OFFLINE_MODE)) {
                mapComponent.setOfflineMode(isChecked);
                resultIntent.putExtra(BundleResultsTypes.MAP_SETTINGS.toString(), true);
            }
            for (SettingsAdapterItem item : sAdapter.items) {
                if (item.getId() == id) {
                    item.setChecked(isChecked);
                }
            }
        }
    }

    /**
     * The rows of the settings list; a null item (a factory that gives none) is left out.
     */
    protected class SettingsAdapter extends BaseAdapter {
        private final List<SettingsAdapterItem> items = new ArrayList<>();

        public void addItem(SettingsAdapterItem item) {
            if (item != null) {
                items.add(item);
                notifyDataSetChanged();
            }
        }

        public SettingsAdapterItem get(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).getItemViewType() != 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SettingsAdapterItem item = items.get(position);
            final LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
            if (item.getItemViewType() == 3) {
                TextView separator = (TextView) inflater.inflate(R.layout.settings_mlas_separator, parent, false);
                separator.setText(item.getTitle());
                return separator;
            }
            View row = inflater.inflate(R.layout.settings_mlas_item, parent, false);
            ImageView icon = row.findViewById(R.id.settings_item_icon);
            if (item.getIconRes() != null) {
                icon.setImageResource(item.getIconRes());
            }
            ((TextView) row.findViewById(R.id.settings_item_title)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.settings_item_description)).setText(item.getDescription());
            SwitchCompat itemSwitch = row.findViewById(R.id.settings_item_switch);
            if (item.getItemViewType() == 1 && item.getChecked() != null) {
                itemSwitch.setTag(item.getId());
                itemSwitch.setChecked(item.isChecked());
                itemSwitch.setOnCheckedChangeListener(getSettingsOnCheckChangeListener());
            } else {
                itemSwitch.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
