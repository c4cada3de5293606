/*
 * Lets the user pick which registered GPS reader feeds the map, set the antenna height and geoid,
 * switch the info panels and the mock-location option, and configure the chosen reader. onCreate
 * fills the views from GpsProperties and AppProperties and builds one radio button per registered
 * reader. It then calls updateUi, which enables or hides the geoid controls, the configure button
 * and the mock checkbox to suit the active reader. Choosing a reader switches the map's source at
 * once and opens its setup when it still needs one. onDismissConfigDialog falls back to the
 * default reader when setup was left unfinished. Antenna height and a geoid chosen from the list
 * are written only by onClickSave, while importing a geoid file or deleting the stored one updates
 * the geoidType preference at once.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMockDisabledErrorDialog;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsInitDialog;
import pl.com.norveno.android.libs.gps.service.GeoidsHelper;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsWriterMock;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsSettingsActivity extends TransferFileCapableActivity implements GpsComponentConfigDialogFeedback {

    /**
     * Request code passed to the file picker and matched again in onActivityResult to recognise
     * the geoid file result.
     */
    private static final Integer PICK_FILE_REQUEST_CODE = 7117;
    /**
     * Fragment tag used to find and replace an already shown reader configuration dialog, so at
     * most one instance is added per transaction.
     */
    private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";
    private GpsMapComponent gpsMapComponent;
    /**
     * One button per registered reader, in the factory's order; each button's view id is that
     * reader's name string resource id.
     */
    private RadioButton[] radioButtons;
    private EditText antennaHeight;
    private DropDownInstantAutoComplete geoidsDropDown;
    private ImageView geoidFilePicker;
    private ArrayAdapter<String> geoidsAdapter;
    private Button configureButton;
    private CheckBox gpsMock;
    /**
     * Geoid chosen in this screen; held here and written to the geoidType preference only on save,
     * unless a file import or delete writes it earlier.
     */
    private String selectedGeoidFilename;



    /**
     * gpsMapComponent stays null until onCreate, which is why updateUi returns early on null.
     */
    public GpsSettingsActivity() {
        this.gpsMapComponent = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gps_settings);
        setTitle(R.string.gps_localization_title);

        // Must be fetched before setRadioGroup and updateUi, which both read the active reader
        // from it.
        gpsMapComponent = MapComponent.getInstance().getGpsComponent();
        this.geoidFilePicker = this.findViewById(R.id.geoid_file_picker);
        this.configureButton = this.findViewById(R.id.configure);
        this.antennaHeight = this.findViewById(R.id.antenna_height);
        this.antennaHeight.setText(GpsProperties.getInstance().getPreference(
                "rtkGpsHeight"));

        // Order matters: the geoid views and gpsMock must exist before updateUi and
        // updateMockState touch them.
        setGeoidsDropDownList();
        setGpsMock();
        setGpsInfoPanel();
        // Applies the stored main panel state directly, because the panel's checked-change
        // listener is attached after its initial setChecked and so does not fire on startup.
        setGpsSpeedInfoPanel(AppProperties.getInstance().getGpsInfoPanelVisibility());
        setRadioGroup();
        updateUi();
        updateMockState();
    }

    /**
     *  Ustawia stan (wartość początkową) CheckBox'a do testowania pozycji GPS, podpina obsługę Listener'a
     *  Listener powiadamia mapę że użytkownik chce włączyć testowanie pozycji GPS
     */
    private void setGpsMock(){
        gpsMock = findViewById(R.id.gps_mock_location);
        // The stored state is applied before the listener is attached, so opening the screen
        // neither re-saves it nor sends the broadcast.
        gpsMock.setChecked(AppProperties.getInstance().getMockGps());

        gpsMock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckedChangeGpsMock(buttonView,isChecked);
            }
        });
    }

    /**
     * When mock locations are not allowed, the box is forced back off and an explanatory dialog is
     * shown instead of saving; setChecked(false) itself fires this listener again with isChecked
     * false.
     */
    private void onCheckedChangeGpsMock(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.gps_mock_location){
            if(GpsWriterMock.isMockLocationAllowed(this)){
                AppProperties.getInstance().setMockGps(isChecked);
                // Local broadcast on this action tells the map side to re-read the mock GPS
                // setting just saved.
                Intent intent = new Intent("mapView:updateMockGpsState");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                gpsMock.setChecked(false);
                showMockOptionDisabled();
            }
        }
    }

    /**
     * Removes any dialog already registered under the same tag, then adds a new one;
     * commitAllowingStateLoss avoids the exception a plain commit throws after the activity state
     * is saved.
     */
    private void showMockOptionDisabled() {

            GpsMockDisabledErrorDialog dialogFragment = new GpsMockDisabledErrorDialog();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment previous = fm.findFragmentByTag(GpsMockDisabledErrorDialog.TAG);
            if (previous != null) {
                ft.remove(previous);
            }
            ft.add(dialogFragment, GpsMockDisabledErrorDialog.TAG);
            ft.commitAllowingStateLoss();
    }

    /**
     * The panel checkbox is only wired up and shown when the factory reports the info panel as
     * available; otherwise it keeps its layout state.
     */
    private void setGpsInfoPanel() {
        if(GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
            final CheckBox gpsInfoPanel = findViewById(R.id.gps_info_panel);
            // Clicks persist the visibility, while the checked-change listener below only updates
            // the dependent speed checkbox.
            gpsInfoPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox gpsInfo = (CheckBox)v;
                    AppProperties.getInstance().setGpsInfoPanelVisibility(gpsInfo.isChecked());
                }
            });

            gpsInfoPanel.setChecked(AppProperties.getInstance().getGpsInfoPanelVisibility());

            gpsInfoPanel.setVisibility(View.VISIBLE);

            gpsInfoPanel
                    .setOnCheckedChangeListener((buttonView, isChecked) ->
                            setGpsSpeedInfoPanel(isChecked));
        }
    }

    /**
     * The speed panel depends on the main info panel: with the main panel off it is disabled and
     * unchecked, and with it on it shows the stored speed setting. The speed preference is written
     * only from its click listener, and setChecked does not fire click listeners, so turning the
     * main panel off leaves the stored speed value intact and it returns when the main panel is
     * turned back on.
     */
    private void setGpsSpeedInfoPanel(boolean isChecked) {

        if(GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
            final CheckBox gpsSpeedInfoPanel = findViewById(R.id.gps_speed_info_panel);

            if (!isChecked) {
                gpsSpeedInfoPanel.setOnClickListener(null);
                gpsSpeedInfoPanel.setEnabled(false);
                gpsSpeedInfoPanel.setChecked(false);
            } else {
                gpsSpeedInfoPanel.setEnabled(true);
                gpsSpeedInfoPanel.setChecked(AppProperties.getInstance().getGpsSpeedInfoPanelVisibility());
                gpsSpeedInfoPanel.setOnClickListener(v -> AppProperties.getInstance().setGpsSpeedInfoPanelVisibility(((CheckBox)v).isChecked()));
                gpsSpeedInfoPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the reader radio group in code, one button per registered reader.
     */
    private void setRadioGroup() {
        final RadioGroup gpsGroup = new RadioGroup(this);
        gpsGroup.setOrientation(RadioGroup.VERTICAL);
        ArrayList<GpsReader> gpsComponents = GpsComponentFactory.getInstance().getRegisteredGpsComponents();
        final LinearLayout linearLayout = this.findViewById(R.id.gps_settings_linearLayout);

        this.radioButtons = new RadioButton[gpsComponents.size()];

        for (int rb = 0; rb < radioButtons.length; rb++) {
            this.radioButtons[rb] = new RadioButton(this);
            // Using the name resource id as the view id lets onCheckedChangedRadioGroup map the
            // checked id straight back to a reader through getGpsComponentByResId.
            this.radioButtons[rb].setId(gpsComponents.get(rb).getNameResId());
            this.radioButtons[rb].setText(gpsComponents.get(rb).getNameResId());

            gpsGroup.addView(radioButtons[rb]);
        }

        // The current reader is checked before the group listener is attached, so the initial
        // selection does not trigger the config dialog.
        this.checkGpsSource(gpsMapComponent.getGpsComponent());
        linearLayout.addView(gpsGroup);
        gpsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int	checkedId) {
                onCheckedChangedRadioGroup(checkedId);
            }
        });
    }

    /**
     * Opens setup right away only for readers that have a configuration and are not yet
     * configured.
     */
    private void onCheckedChangedRadioGroup(int checkedId) {
        gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getGpsComponentByResId(checkedId));
        updateUi();
        if (gpsMapComponent.hasConfig() && !gpsMapComponent.isConfigured()) {
            this.showGpsConfig();
        }
    }

    /**
     * The stored geoidType is shown if set; an empty preference falls back to the first geoid
     * type, and get(0) throws if GeoidsHelper returns an empty list.
     */
    private void setGeoidsDropDownList(){
        this.geoidsAdapter = new CustomAdapter(this, R.layout.spinner_item_with_delete_button,
                GeoidsHelper.getAllGeoidsType(this));
        this.geoidsDropDown = this.findViewById(R.id.geoid);
        this.geoidsDropDown.setAdapter(geoidsAdapter);

        String geoidType = GpsProperties.getInstance().getPreference("geoidType");
        if(!"".equals(geoidType)){
            this.selectedGeoidFilename = geoidType;
            this.geoidsDropDown.setText(geoidType);
        } else {
            this.selectedGeoidFilename = GeoidsHelper.getAllGeoidsType(this).get(0);
            this.geoidsDropDown.setText(GeoidsHelper.getAllGeoidsType(this).get(0));
        }

        this.geoidsDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedGeoidFilename(position);
            }
        });
    }

    /**
     * The position from the drop-down is used as an index into a freshly fetched list, so that
     * list must be in the same order as the one the adapter was built from.
     */
    private void setSelectedGeoidFilename(int position) {
        this.selectedGeoidFilename = GeoidsHelper.getAllGeoidsType(this).get(position);
    }

    /**
     * If no button matches the reader, none is checked, but the reader is still made the map's
     * source and the UI refreshed.
     */
    private void checkGpsSource(GpsReader src) {
        for (RadioButton radioButton : this.radioButtons) {
            if (src.getNameResId() == radioButton.getId()) {
                radioButton.setChecked(true);
                break;
            }
        }
        this.gpsMapComponent.setLocalizationSource(src);
        this.updateUi();
    }

    @Override
    public void onDismissConfigDialog() {
        // A reader left unconfigured after its dialog closes is replaced by the default reader,
        // except the two internal readers, which are accepted as they are.
        if (!this.gpsMapComponent.isConfigured() && this.gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi && this.gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea) {
            Toast.makeText(this, R.string.gps_not_configured, Toast.LENGTH_LONG).show();
            this.gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
            // Checking the default button after the group listener is attached also fires
            // onCheckedChangedRadioGroup for it.
            this.checkGpsSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
        }

        // The init dialog is shown only when GpsInitDialog reports it applies; updateUi then
        // refreshes controls for whichever reader is now active.
        if (GpsInitDialog.isApplicable()) {
            GpsInitDialog gpsInitDialog = new GpsInitDialog();
            gpsInitDialog.show(getSupportFragmentManager(), GpsInitDialog.TAG);
        }
        updateUi();
    }

    private void updateUi() {
        if (this.gpsMapComponent == null) {
            return;
        }
        // With the internal API reader, geoid selection is forced to the first type and geoid data
        // is cleared; this changes only the pending selection, not the stored preference.
        if(this.gpsMapComponent.getGpsComponent().getNameResId() == R.string.internalGPSapi){
            this.selectedGeoidFilename = GeoidsHelper.getAllGeoidsType(this).get(0);
            GeoidsHelper.cleanAllGeoidsData(this);
            this.geoidsDropDown.setText(this.selectedGeoidFilename);
        }
        this.geoidsDropDown.setEnabled(this.gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi);
        this.geoidFilePicker.setEnabled(this.gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi);
        // Configure is available only for readers that expose a configuration.
        this.configureButton.setEnabled(this.gpsMapComponent.hasConfig());

        updateMockState();
    }

    private void updateMockState(){
        // The mock checkbox is hidden for both internal readers and whenever the mock broadcast
        // feature is disabled.
        if(this.gpsMapComponent.getGpsComponent().getNameResId() == R.string.internalGPSapi
           || this.gpsMapComponent.getGpsComponent().getNameResId() == R.string.internalGPSnmea
           || AppFeatures.getInstance().stateOfMockBroadcast().equals(AppFeatureState.DISABLED)){

            gpsMock.setVisibility(View.GONE);
        } else {
            gpsMock.setVisibility(View.VISIBLE);
        }
    }

    private void showGpsConfig() {
        Bundle configurationBundle = null;

        // The last known position, if any, is passed as latitude/longitude arguments so the
        // configuration screen can start from it; without a packet, no arguments are passed.
        GpsPacketData lastPacket = this.gpsMapComponent.getLastGpsPacket();
        if (lastPacket != null) {
            configurationBundle = new Bundle(2);
            configurationBundle.putDouble("latitude", lastPacket.latitude);
            configurationBundle.putDouble("longitude", lastPacket.longitude);
        }
        // The reader's config type decides between a dialog fragment and a separate activity; any
        // other type shows nothing.
        if (GpsReader.ConfigType.CONFIG_DIALOG.equals(this.gpsMapComponent.getConfigType())) {
            final AppCompatDialogFragment configDialog = this.gpsMapComponent.getConfigDialog(this);
            if(configurationBundle != null) {
                configDialog.setArguments(configurationBundle);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replaces an existing configuration dialog with the same tag so repeated clicks do
            // not stack dialogs.
            Fragment previous = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
            if (previous != null) {
                ft.remove(previous);
            }
            ft.add(configDialog, GPS_CONFIG_DIALOG_TAG);
            ft.commitAllowingStateLoss();

        } else if (GpsReader.ConfigType.CONFIG_ACTIVITY.equals(this.gpsMapComponent.getConfigType())) {
            Intent intent = this.gpsMapComponent.getConfigActivityIntent();

            if(configurationBundle != null){
                intent.putExtras(configurationBundle);
            }

            this.startActivity(intent);
        }
    }

    /**
     * Persists the antenna height as the raw entered text and the pending geoid, loads that geoid,
     * then closes the screen.
     */
    public void onClickSave(View view) {
        GpsProperties.getInstance().putPreference("rtkGpsHeight",
                this.antennaHeight.getText().toString());
        GpsProperties.getInstance().putPreference("geoidType", this.selectedGeoidFilename);
        GeoidsHelper.loadGeoidsFrom(this.selectedGeoidFilename, this);
        this.finish();
    }

    public void onClickConfigure(View view) {
        this.showGpsConfig();
    }

    public void onClickGeoidFilePicker(View view) {
        FilePickerHelper.selectFileToAutoDownload(this, FilePickerTypes.ALL, PICK_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the geoid picker's successful result that carries the downloaded file under
        // this extra key.
        if(requestCode == PICK_FILE_REQUEST_CODE.intValue() && resultCode == RESULT_OK && data != null
                && data.hasExtra("downloaded_file_result_key")) {
            File geoidFile = (File) data.getSerializableExtra("downloaded_file_result_key");

            // The second argument tells GeoidsHelper whether the picked file sits in the app
            // cache.
            GeoidsHelper.copyGeoidFile(geoidFile, FileHelper.isThisFileInCache(this, geoidFile));

            // The adapter is rebuilt so the newly copied geoid appears in the list.
            this.geoidsAdapter = new CustomAdapter(this, R.layout.spinner_item_with_delete_button, GeoidsHelper.getAllGeoidsType(this));
            this.geoidsDropDown.setAdapter(geoidsAdapter);
            this.geoidsDropDown.setText(geoidFile.getName());
            this.selectedGeoidFilename = geoidFile.getName();

            // Unlike a selection from the list, an imported geoid is stored immediately, before
            // save.
            GpsProperties.getInstance().putPreference("geoidType", geoidFile.getName());
        }
    }

    /**
     * Super is not called, so Back only shows the unsaved-data warning and the screen closes only
     * if the user confirms.
     */
    @Override
    public void onBackPressed() {
        showAlert(getString(R.string.dialog_title_warning), getString(R.string.not_saved_data_warning));
    }

    private void showAlert(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(GpsSettingsActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The positive button is labelled "no" and has no listener, so it just dismisses; the
        // negative "yes" button finishes without saving.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.no), (DialogInterface.OnClickListener)null);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();

    }

    /**
     * Drop-down adapter whose rows carry a delete button for imported geoid files.
     */
    private class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int resource, List<String> itemList) {
            // Only the layout resource goes to the superclass; items are added afterwards with
            // addAll.
            super(context, resource);
            this.addAll(itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String item = getItem(position);

            if (convertView == null) {
                // getContext() is cast to Activity to get its inflater, so this adapter must be
                // created with an Activity context.
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.spinner_item_with_delete_button, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.text);
                viewHolder.imageView = convertView.findViewById(R.id.deleteButton);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.textView.setText(item);
            // Built-in geoids cannot be deleted; recycled views need the button reset first
            viewHolder.imageView.setVisibility(View.VISIBLE);
            // Items whose names appear in the built-in geoids array keep their delete button
            // hidden.
            String[] geoidsArray = getResources().getStringArray(R.array.geoids);
            for (String geoid : geoidsArray) {
                if (geoid.equals(item)) {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
            }

            // Deleting rebuilds the adapter from the remaining files and, if the deleted geoid was
            // the stored preference or the pending selection, switches that to the first remaining
            // type.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeoidsHelper.deleteGeoidFile(item);
                    geoidsAdapter = new CustomAdapter(getContext(), R.layout.spinner_item_with_delete_button, GeoidsHelper.getAllGeoidsType(getContext()));
                    geoidsDropDown.setAdapter(geoidsAdapter);
                    geoidsAdapter.notifyDataSetChanged();
                    // The stored preference and the pending selection are checked separately,
                    // since either can differ from the other before save.
                    if(GpsProperties.getInstance().getPreference("geoidType").equals(item)) {
                        GpsProperties.getInstance().putPreference("geoidType", GeoidsHelper.getAllGeoidsType(getContext()).get(0));
                        geoidsDropDown.setText(GeoidsHelper.getAllGeoidsType(getContext()).get(0));
                    }
                    if(item.equals(selectedGeoidFilename)) {
                        selectedGeoidFilename = GeoidsHelper.getAllGeoidsType(getContext()).get(0);
                        geoidsDropDown.setText(selectedGeoidFilename);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the row's text and delete views in the row tag so recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            TextView textView;
            ImageView imageView;
        }

    }

}
