/*
 * Holds the NTRIP user, password and mountpoint service inputs inflated from view_ntrip_settings,
 * with a ServiceSelectorView child that receives the connection parameters. Values come either
 * from GpsProperties or from a saved bundle via restoreInstanceState, and saveConfig writes them
 * back. The chosen service is kept in selectedService and serialised to a string for both storage
 * paths. When the selector asks for the service list, a ServiceListDialog is shown on the hosting
 * activity's support fragment manager.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class NTRIPSettingsView extends LinearLayout implements ServiceSelectorView.ServiceSelectorViewDelegate{
    /**
     * These keys share a bundle with the host fragment's own keys, so they must not clash with
     * them.
     */
    private static final String DIALOG_TAG = "dialog";
    private static final String USER_TAG = "user";
    private static final String PASSWORD_TAG = "password";
    private static final String SERVICE_TAG = "service";

    private EditText userInput;
    private EditText passwordInput;
    private ServiceSelectorView serviceSelector;

    private NTripService selectedService;

    /**
     * Both constructors inflate the layout into this view and then bind the children.
     */
    public NTRIPSettingsView(Context context) {
        super(context);
        inflate(context, R.layout.view_ntrip_settings, this);
        prepareViews();
    }

    public NTRIPSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_ntrip_settings, this);
        prepareViews();
    }

    private void prepareViews() {
        userInput = findViewById(R.id.input_username);
        passwordInput = findViewById(R.id.input_password);
        serviceSelector = findViewById(R.id.service_selector);
        // The selector calls back into showServiceList through this delegate.
        serviceSelector.setDelegate(this);
    }

    public void saveConfig() {
        GpsProperties.getInstance().putPreference("rtkUser", userInput.getText().toString().trim());
        GpsProperties.getInstance().putPreference("rtkPassword", passwordInput.getText().toString().trim());
        // When no service is chosen, an empty string is persisted.
        if(selectedService != null) {
            GpsProperties.getInstance().putPreference("rtkMountpoint", selectedService.serialize());
        } else {
            GpsProperties.getInstance().putPreference("rtkMountpoint", "");
        }
    }

    public void saveInstanceState(Bundle bundle) {
        bundle.putString(USER_TAG, userInput.getText().toString());
        bundle.putString(PASSWORD_TAG, passwordInput.getText().toString());
        // With no service, the key is left out of the bundle.
        if(selectedService != null) {
            bundle.putString(SERVICE_TAG, selectedService.serialize());
        }
    }

    public void restoreInstanceState(Bundle bundle) {
        String user = null;
        String password = null;

        // A null bundle means a fresh start, so values come from stored preferences.
        if (bundle == null) {
            user = GpsProperties.getInstance().getPreference("rtkUser");
            password = GpsProperties.getInstance().getPreference("rtkPassword");
            selectedService = NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
        } else {
            user = bundle.getString(USER_TAG);
            password = bundle.getString(PASSWORD_TAG);
            selectedService = NTripService.deserialize(bundle.getString(SERVICE_TAG));
        }

        if (user != null) userInput.setText(user);
        if (password != null) passwordInput.setText(password);
        if (selectedService != null) {
            serviceSelector.serviceSelected(selectedService);
        }
    }

    /**
     * User and password are read at call time, so they reach the selector only with each call;
     * restore them before calling this.
     */
    public void updateConnectionParams(String url, int port) {
        serviceSelector.setParams(
                url,
                port,
                userInput.getText().toString(),
                passwordInput.getText().toString()
        );
    }

    public List<NTripService> getServicesList() {
        return serviceSelector.getServices();
    }

    public NTripService getSelectedService() {
        return selectedService;
    }

    /**
     * Null resets the selector rather than selecting anything; the field is updated either way.
     */
    public void serviceSelected(NTripService service) {
        if(service != null) {
            serviceSelector.serviceSelected(service);
        } else {
            serviceSelector.reset();
        }

        selectedService = service;
    }

    @Override
    public void showServiceList() {
        ServiceListDialog dialog = new ServiceListDialog();
        // Assumes the view's context is an AppCompatActivity; the cast fails otherwise.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
    }
}
