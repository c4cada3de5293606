/*
 * Edits the corrections server host and port together with an embedded NTRIP settings view, and
 * persists them through GpsProperties. On creation the fields are filled from stored preferences
 * (with resource defaults) or from the saved bundle. The same bundle is handed to the NTRIP view,
 * and the host/port pair is pushed into it. A text watcher pushes host/port again on every edit
 * and clears the chosen service. Service list and selection calls are forwarded to the NTRIP view,
 * and refresh() shows that view only when the stored connection option is 0.
 */
package pl.com.norveno.android.libs.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

/**
 * A fragment for base station address/port configuration
 */
public class BaseStationConfigFragment extends ConfigFragment implements ServiceListDialog.ServiceListDelegate, RtkConfigActivity.RefreshableConfigFragment {
    /**
     * Bundle keys for the unsaved host and port text, so edits survive view recreation.
     */
    private static final String HOST_TAG = "host";
    private static final String PORT_TAG = "port";

    private EditText hostInput;
    private EditText portInput;
    /**
     * Kept in a field so the same watcher instance can be detached in onDestroyView.
     */
    private TextWatcher inputWatcher;

    private NTRIPSettingsView ntripSettingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_station_config, container, false);

        hostInput = v.findViewById(R.id.input_host);
        portInput = v.findViewById(R.id.input_port);
        ntripSettingsView = v.findViewById(R.id.ntrip_settings);

        String url = null;
        String port = null;

        if (savedInstanceState == null) {
            url = GpsProperties.getInstance().getPreference("rtkAddress", getString(R.string.default_corrections_service_url));
            port = GpsProperties.getInstance().getPreference("rtkPort", getString(R.string.default_corrections_service_port));
        } else {
            url = savedInstanceState.getString(HOST_TAG);
            port = savedInstanceState.getString(PORT_TAG);
        }

        // Restores user, password and service before updateConnectionParams below, because that
        // call reads the user and password fields.
        ntripSettingsView.restoreInstanceState(savedInstanceState);

        if (url != null) hostInput.setText(url);
        if (port != null) portInput.setText(port);
        // An empty or missing port becomes 0; any other text goes to Integer.valueOf, so "2101"
        // gives 2101.
        int portInt = TextUtils.isEmpty(port) ? 0 : Integer.valueOf(port);
        ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), portInt);

        refresh();

        // The watcher is attached only after the initial setText calls, so filling the fields here
        // neither triggers it nor clears the restored service.
        inputWatcher = new HostAndPortWatcher();
        hostInput.addTextChangedListener(inputWatcher);
        portInput.addTextChangedListener(inputWatcher);

        return v;
    }

    @Override
    public void onDestroyView() {
        // With setRetainInstance the fragment outlives its views, so the watcher is removed from
        // each old view before a new one is inflated.
        hostInput.removeTextChangedListener(inputWatcher);
        portInput.removeTextChangedListener(inputWatcher);

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(HOST_TAG, hostInput.getText().toString());
        outState.putString(PORT_TAG, portInput.getText().toString());
        ntripSettingsView.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    void saveConfig() {
        // Values are trimmed only when persisted; the saved instance state keeps the raw text.
        GpsProperties.getInstance().putPreference("rtkAddress", hostInput.getText().toString().trim());
        GpsProperties.getInstance().putPreference("rtkPort", portInput.getText().toString().trim());

        ntripSettingsView.saveConfig();
    }

    @Override
    public List<NTripService> getServicesList() {
        return ntripSettingsView.getServicesList();
    }

    @Override
    public NTripService getSelectedService() {
        return ntripSettingsView.getSelectedService();
    }

    @Override
    public void serviceSelected(NTripService service) {
        ntripSettingsView.serviceSelected(service);
    }

    @Override
    public void refresh() {
        int correctionsService = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection");
        // Stored value 0 corresponds to correction option position 1 in GpsConfigFragment, since
        // the value is the position minus one; any other value hides the NTRIP settings.
        ntripSettingsView.setVisibility(correctionsService == 0 ? View.VISIBLE : View.GONE);
    }

    private class HostAndPortWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String portString = portInput.getText().toString();
            int port = TextUtils.isEmpty(portString) ? 0 : Integer.valueOf(portString);

            ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), port);
            // Any host or port edit drops the chosen service and resets the selector, so a
            // mountpoint picked for the previous server is not kept.
            ntripSettingsView.serviceSelected(null);
        }
    }
}
