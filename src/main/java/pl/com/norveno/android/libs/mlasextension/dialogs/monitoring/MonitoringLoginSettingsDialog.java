/*
 * Edits the stored monitoring credentials in an alert dialog that opens with the values loaded
 * from MonitoringLoginCredentialsPersister. Pressing save adds a scheme to the address, checks
 * that login, password and address are filled, and either runs checkUserAndServer or shows a
 * warning that still lets the user save. checkUserAndServer saves and closes at once when nothing
 * was stored before or the login and address are unchanged. Otherwise it asks for confirmation
 * first and, on yes, also sets the user-changed flag. Saving writes the login and password, an
 * address with a scheme, and a port worked out from the form.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class MonitoringLoginSettingsDialog extends AppCompatDialogFragment {
    public static final String TAG = "ServerLoginCredentialsDialog";

    private EditText loginEdit;
    private EditText passEdit;
    private EditText addressDefEdit;
    private EditText addressPortEdit;

    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.server_login_credentials_title);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.monitoring_dialog_server_login_credentials, null);

        loginEdit = view.findViewById(R.id.server_login_credentials_login_field);
        passEdit = view.findViewById(R.id.server_login_credentials_password_field);
        addressDefEdit = view.findViewById(R.id.server_login_credentials_def_field);
        addressPortEdit = view.findViewById(R.id.server_login_credentials_def_port_field);

        loadValues();

        builder.setView(view);

        // After the dialog is shown, onShow replaces this button's click listener with one that
        // runs the same steps.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prepareAddress();
                if (validateFields()) {
                    checkUserAndServer();
                } else {
                    showWarningDialog();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Replaces the default handler so the dialog stays open until the input is handled
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Without this replacement AlertDialog would close the dialog after every press,
                // even when validation fails or a confirmation is pending.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        prepareAddress();
                        if (validateFields()) {
                            checkUserAndServer();
                        } else {
                            showWarningDialog();
                        }
                    }
                });
            }


        });

        return dialog;
    }

    private int getPortFromForm() {
        if (StringUtils.isNullOrEmpty(addressPortEdit.getText().toString())) {
            if (addressDefEdit.getText().toString().contains(HTTPS_PREFIX)) {
                return 443;
            } else {
                return 80;
            }
        } else {
            try {
                return Integer.valueOf(addressPortEdit.getText().toString());
            } catch (NumberFormatException e) {
                return addressDefEdit.getText().toString().contains(HTTPS_PREFIX) ? 443 : 80;
            }
        }
    }

    private void prepareAddress() {
        String addressEnd = addressDefEdit.getText().toString();
        String portInputValue = addressPortEdit.getText().toString();
        boolean httpJustProvided = addressEnd.contains(HTTP_PREFIX);
        boolean httpsJustProvided = addressEnd.contains(HTTPS_PREFIX);
        boolean hasProtocol = httpJustProvided || httpsJustProvided;
        if(hasProtocol){
            return;
        }
        String port = portInputValue;

        if (StringUtils.isNullOrEmpty(port) || port.equals("443")) {
            addressDefEdit.setText(HTTPS_PREFIX + addressEnd);
        } else {
            addressDefEdit.setText(HTTP_PREFIX + addressEnd);
        }
    }

    /**
     * The stored -1 for an unset port is shown as an empty field. The address field is overwritten
     * only when a non-empty address is stored, so otherwise it keeps the layout's own content.
     */
    private void loadValues() {

        Integer port = MonitoringLoginCredentialsPersister.getServerPort(getActivity());
        String portString = "";
        if (port != -1) {
            portString = String.valueOf(port);
        }
        loginEdit.setText(MonitoringLoginCredentialsPersister.getServerLoginString(getActivity()));
        passEdit.setText(MonitoringLoginCredentialsPersister.getServerPassString(getActivity()));
        addressPortEdit.setText(portString);
        String serverAddress = MonitoringLoginCredentialsPersister.getServerAddressString(getActivity());
        if (!StringUtils.isNullOrEmpty(serverAddress)) {
            addressDefEdit.setText(serverAddress);
        }
    }

    /**
     * The port field is not checked here, because getPortFromForm supplies a default for it.
     */
    private boolean validateFields() {
        return !StringUtils.isNullOrEmpty(loginEdit.getText().toString())
                && !StringUtils.isNullOrEmpty(passEdit.getText().toString())
                && !StringUtils.isNullOrEmpty(addressDefEdit.getText().toString());
    }

    /**
     * The address goes through getHostAddress and the port through getPortFromForm, so the stored
     * address always starts with a scheme and the stored port is a number.
     */
    private void saveForm() {
        MonitoringLoginCredentialsPersister.setServerLoginString(getActivity(), loginEdit.getText().toString());
        MonitoringLoginCredentialsPersister.setServerPassString(getActivity(), passEdit.getText().toString());
        MonitoringLoginCredentialsPersister.setServerAddressString(getActivity(), getHostAddress());
        MonitoringLoginCredentialsPersister.setServerPort(getActivity(), getPortFromForm());
    }

    /**
     * The saved address is compared with getHostAddress, the form it was saved in, so the scheme
     * added by prepareAddress does not count as a change. The comparison runs when either stored
     * value is non-empty.
     */
    private void checkUserAndServer() {
        String oldLogin = MonitoringLoginCredentialsPersister.getServerLoginString(getActivity());
        String oldAddress = MonitoringLoginCredentialsPersister.getServerAddressString(getActivity());
        if (!StringUtils.isNullOrEmpty(oldLogin) || !StringUtils.isNullOrEmpty(oldAddress)) {
            String checkLogin = loginEdit.getText().toString();
            String checkAddress = getHostAddress();
            if (oldLogin.equals(checkLogin) && oldAddress.equals(checkAddress)) {
                saveForm();
                dismiss();
            } else {
                showUserChangeDialog();
            }
        } else {
            saveForm();
            dismiss();
        }
    }

    /**
     * Yes saves, raises the user-changed flag and dismisses the settings fragment itself. No
     * closes only this warning, so the settings dialog stays open for edits.
     */
    private void showUserChangeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_warning)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.measure_def_import_settings_login_change)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveForm();
                        MonitoringLoginCredentialsPersister.setUserChangeState(getActivity(), true);
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.no, null)
                .show();

    }

    private String getHostAddress() {
        String address = addressDefEdit.getText().toString();
        boolean addressContainsProtocol = address.startsWith(HTTP_PREFIX) || address.startsWith(HTTPS_PREFIX);
        if (!addressContainsProtocol) {
            address = HTTP_PREFIX + address;
        }
        return address;
    }

    /**
     * Save here stores the form even though a required field is empty. It closes only this
     * warning, so the settings dialog stays open afterwards, as it also does on cancel.
     */
    private void showWarningDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_warning)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.server_login_credentials_empty_warning)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveForm();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

}
