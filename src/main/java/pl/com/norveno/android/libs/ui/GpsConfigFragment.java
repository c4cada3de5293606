/*
 * Lets the user pick a GPS receiver and a corrections option from two drop-down combos, and writes
 * each choice to GpsProperties as soon as it is clicked. The receiver list is rebuilt from the
 * stored rtkGpsConnection and gpsBluetoohtName preferences, which also decide the label shown.
 * Clicking a receiver entry either stores a connection type directly or opens a Bluetooth picker
 * dialog, whose dismissal stores the type and rebuilds the list. Both combos share one onItemClick
 * and are told apart by adapter type. Picking a corrections option stores it, asks the host
 * activity to refresh, and enables base station config for any option after the first.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsInitDialog;
import pl.com.norveno.android.libs.rtk.R;
import pl.com.norveno.android.libs.rtk.RtkConstants;

/**
 * A fragment for Gps receiver type and Base Station connection type selection.
 */
public class GpsConfigFragment extends ConfigFragment implements AdapterView.OnItemClickListener {

    private DropDownInstantAutoComplete gpsReceiver;
    private ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Protected so that subclasses supplying their own layout through getViewResource can reach
     * it.
     */
    protected DropDownInstantAutoComplete correctionsCombo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getViewResource(), container, false);

        gpsReceiver = view.findViewById(R.id.gps_receiver);
        spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
        setupGpsValuesAdapter();
        gpsReceiver.setAdapter(spinnerArrayAdapter);
        gpsReceiver.setOnItemClickListener(this);

        String[] correctionOptions = getActivity().getResources().getStringArray(R.array.correction_options);

        CorrectionOptionsAdapter correctionsAdapter = new CorrectionOptionsAdapter(getActivity(), correctionOptions);
        correctionsCombo = view.findViewById(R.id.corrections_combo);
        correctionsCombo.setAdapter(correctionsAdapter);
        correctionsCombo.setOnItemClickListener(this);
        // The stored value is the option position minus one, so the default -1 selects option 0
        // and a stored 1 selects option 2. The stored value must stay between -1 and the array
        // length minus 2 for the lookup below.
        int defaultOptionId = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", -1) + 1;
        updateUIForCorrectionOption(defaultOptionId, correctionOptions[defaultOptionId]);

        gpsReceiver.clearFocus();
        return view;
    }

    /**
     * Rebuilds the receiver list and sets the combo text from stored preferences; it runs on view
     * creation and after each Bluetooth picker dismissal.
     */
    private void setupGpsValuesAdapter() {
        spinnerArrayAdapter.clear();

        String gpsConnection = GpsProperties.getInstance().getPreference("rtkGpsConnection");
        String preferencesBluetoothConnection = GpsProperties.getInstance().getPreference("gpsBluetoohtName");

        // With nothing configured, the unconfigured placeholder becomes the first entry.
        if (StringUtils.isNullOrEmpty(gpsConnection) && StringUtils.isNullOrEmpty(preferencesBluetoothConnection)) {
            spinnerArrayAdapter.add(getString(R.string.pick_gps_unconfigured));
        }

        // A stored Bluetooth name without a connection type is treated as a Bluetooth connection.
        if (StringUtils.isNullOrEmpty(gpsConnection) && !StringUtils.isNullOrEmpty(preferencesBluetoothConnection)) {
            gpsConnection = RtkConstants.GpsConnection.BLUETOOTH.toString();
        }

        spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_new_bluetooth));
        spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_stonex));
        spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_chc));
        spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_ublox));

        addSelectedBluetoothDevice();
        if (isP300()) {
            spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_p300));
        }

        if (StringUtils.isNullOrEmpty(gpsConnection) && StringUtils.isNullOrEmpty(preferencesBluetoothConnection)) {
            setSelectedGps(null);
            return;
        } else {
            // Maps the stored type to the label shown. NONE gives the placeholder, and BLUETOOTH
            // gives the stored device name, which the checks below may replace again.
            if (RtkConstants.GpsConnection.NONE.toString().equalsIgnoreCase(gpsConnection)) {
                gpsConnection = getString(R.string.pick_gps_unconfigured);
            } else if (RtkConstants.GpsConnection.BLUETOOTH.toString().equalsIgnoreCase(gpsConnection)) {
                gpsConnection = GpsProperties.getInstance().getPreference("gpsBluetoohtName");
            }

            if (gpsConnection != null) {
                // Either the i73 type or a stored Bluetooth name of "GNSS-" plus exactly seven
                // characters selects the rtk_tab_gps_config_chc label; for example, "GNSS-1234567"
                // matches.
                if (RtkConstants.GpsConnection.i73.toString().equals(gpsConnection)
			        || (preferencesBluetoothConnection != null && preferencesBluetoothConnection.matches("^GNSS-.{7}$"))) {
                    gpsConnection = getString(R.string.rtk_tab_gps_config_chc);
                }

                // A value or stored name of "S" followed by exactly twelve characters (13 in
                // total) selects the rtk_tab_gps_config_stonex label.
                if (gpsConnection.matches("^S.{12}$")
                        || (preferencesBluetoothConnection != null && preferencesBluetoothConnection.matches("^S.{12}$"))) {
                    gpsConnection = getString(R.string.rtk_tab_gps_config_stonex);
                }

                if (RtkConstants.GpsConnection.USB.toString().equals(gpsConnection)) {
                    gpsConnection = getString(R.string.rtk_tab_gps_config_ublox);
                }
            }
            setSelectedGps(gpsConnection);
        }
    }

    /**
     * True when Build.DEVICE equals one of the listed names, ignoring case; only then is the P300
     * entry offered.
     */
    private boolean isP300() {
        return ("P300".equalsIgnoreCase(Build.DEVICE)
                || "LT700".equalsIgnoreCase(Build.DEVICE)
                || "LT800".equalsIgnoreCase(Build.DEVICE)
                || "LT600T".equalsIgnoreCase(Build.DEVICE)
                || "bengal".equalsIgnoreCase(Build.DEVICE));
    }

    /**
     * Adds the stored Bluetooth name as its own entry unless it matches one of the two name
     * patterns, since those names are shown through their fixed labels instead.
     */
    private void addSelectedBluetoothDevice() {
        String btDeviceAlias = GpsProperties.getInstance().getPreference("gpsBluetoohtName");
        if (!StringUtils.isNullOrEmpty(btDeviceAlias) && !btDeviceAlias.matches("^GNSS-.{7}$") && !btDeviceAlias.matches("^S.{12}$")) {
            spinnerArrayAdapter.add(btDeviceAlias);
        }
    }

    private void setSelectedGps(String selection) {
        // Translates the stored P300 type into its display label; a null or empty selection shows
        // the placeholder.
        if(RtkConstants.GpsConnection.P300.toString().equals(selection))
            selection = getString(R.string.rtk_tab_gps_config_p300);

        gpsReceiver.setText(StringUtils.isNullOrEmpty(selection) ? getString(R.string.pick_gps_unconfigured) : selection);
    }

    protected int getViewResource() {
        return R.layout.fragment_gps_config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Only updates the UI: position 0 disables base station config in RtkConfigActivity, and every
     * later position enables it.
     */
    protected void updateUIForCorrectionOption(int position, String optionDescription) {
        correctionsCombo.setText(optionDescription);

        if(getActivity() instanceof RtkConfigActivity) {
            ((RtkConfigActivity) getActivity()).setBaseStationConfigEnabled(position > 0);
        }
    }

    private void handleCorrectionOptionSelected(int position, String optionDescription) {
        // the stored value is the option position shifted by one
        GpsProperties.getInstance().putPreference("rtkNTRIPConnection", position - 1);
        // The preference is written before the refresh, so the activity's components read the new
        // value.
        if(getActivity() instanceof RefreshEnabledActivity) {
            ((RefreshEnabledActivity) getActivity()).refreshComponents();
        }

        updateUIForCorrectionOption(position, optionDescription);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both combos use this listener; the corrections combo is recognised by its adapter class.
        if(parent.getAdapter() instanceof CorrectionOptionsAdapter) {
            handleCorrectionOptionSelected(position, ((CorrectionOptionsAdapter) parent.getAdapter()).getItem(position));
        }
        else {
            // The new-device, rtk_tab_gps_config_stonex and rtk_tab_gps_config_chc entries open a
            // Bluetooth picker instead of storing a type right away. The chc entry filters names
            // by the GNSS pattern and stores i73. The stonex entry filters by the S pattern, and
            // the new-device entry shows all devices; both of these store BLUETOOTH.
            if (selectedBluetoothPicker(position)) {
                if(spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_chc)) == position) {
                    startBluetoothPicker("^GNSS-.{7}$", RtkConstants.GpsConnection.i73.toString());
                } else if(spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_stonex)) == position) {
                    startBluetoothPicker("^S.{12}$");
                } else {
                    unsupportedNotification();
                }
            } else {
                // getPosition returns -1 for a label not in the list, so the P300 branch cannot
                // match when that entry was not added. Entries matched by none of these, such as a
                // stored device alias, store BLUETOOTH.
                if(spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_ublox)) == position) {
                    setGpsDeviceSelected(RtkConstants.GpsConnection.USB.toString());
                } else if(position == spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_p300))) {
                    setGpsDeviceSelected(RtkConstants.GpsConnection.P300.toString());
                } else {
                    setGpsDeviceSelected(RtkConstants.GpsConnection.BLUETOOTH.toString());
                }
            }
        }
    }

    private void unsupportedNotification() {
        startBluetoothPicker(null);
    }

    private void startBluetoothPicker(String filter) {
        startBluetoothPicker(filter, RtkConstants.GpsConnection.BLUETOOTH.toString());
    }

    /**
     * A filter is passed under "nameFilterKey"; without one, no arguments are set. The type to
     * store on dismissal is captured by the callback.
     */
    private void startBluetoothPicker(String filter, final String type) {
        final GpsComponentConfigDialogBlue bluetoothDialog = new GpsComponentConfigDialogBlue();
        if(filter != null) {
            Bundle args = new Bundle();
            args.putString("nameFilterKey", filter);
            bluetoothDialog.setArguments(args);
        }
        bluetoothDialog.setGpsComponentConfigDialogFeedback(new GpsComponentConfigDialogFeedback() {

            @Override
            public void onDismissConfigDialog() {
                // An empty stored name after dismissal means no device was chosen, so the
                // connection is set to NONE.
                if ( StringUtils.isNullOrEmpty(GpsProperties.getInstance().getPreference("gpsBluetoohtName"))) {
                    setGpsDeviceNotSelected();
                    setupGpsValuesAdapter();
                } else {
                    // The type is stored before the list is rebuilt, because setupGpsValuesAdapter
                    // reads rtkGpsConnection to pick the label shown.
                    setGpsDeviceSelected(type);
                    setupGpsValuesAdapter();

                    if (GpsInitDialog.isApplicable()) {
                        new GpsInitDialog().show(getFragmentManager(), GpsInitDialog.TAG);
                    }

                    String deviceId = GpsProperties.getInstance().getPreference("gpsBluetoohtName");
                    // deviceId cannot be null here, since the empty check above failed.
                    if (!deviceId.matches("^GNSS-.{7}$") && !deviceId.matches("^S.{12}$")) { //Non supported bluetooth device - in context of chc or stonex
                        showUnsupportedDeviceSelected();
                    }
                }
            }
        });
        bluetoothDialog.show(getFragmentManager(), "btSelectorDialog");
    }

    private void showUnsupportedDeviceSelected() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.rtk_tab_gps_config_unsupported_bluetooth).setPositiveButton(R.string.ok, null).show();
    }

    private void setGpsDeviceSelected(String type) {
        // A type equal to the placeholder text, compared ignoring case, is stored as NONE.
        if(getString(R.string.pick_gps_unconfigured).equalsIgnoreCase(type))
            GpsProperties.getInstance().putPreference("rtkGpsConnection", RtkConstants.GpsConnection.NONE.toString());
        else
            GpsProperties.getInstance().putPreference("rtkGpsConnection", type);
    }

    private void setGpsDeviceNotSelected() {
        GpsProperties.getInstance().putPreference("rtkGpsConnection", RtkConstants.GpsConnection.NONE.toString());
    }

    /**
     * True for the three entries that open a Bluetooth picker; positions are looked up by label
     * because the list contents vary.
     */
    private boolean selectedBluetoothPicker(int position) {
        int indexNew = spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_new_bluetooth));
        int indexSTX = spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_stonex));
        int indexChc = spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_chc));

        return (position == indexNew || indexSTX == position || indexChc == position);
    }

    @Override
    void saveConfig() {
        // empty, all the work is done in onItemClick
    }

    /**
     * Its class is what onItemClick uses to tell the corrections combo from the receiver combo;
     * every option is enabled.
     */
    protected static class CorrectionOptionsAdapter extends ArrayAdapter<String> {
        public CorrectionOptionsAdapter(Context context, String[] correctionOptions) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);

            addAll(correctionOptions);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
