/*
 * Collects SILP connection settings (address, port, login, password and SILP number), prefilled
 * from AppProperties. Pressing Connect normalises the address, validates the form, parses the port
 * and saves the settings. It then checks that a password was given, and only after that hands the
 * number and password to the host activity, which must implement NotesToSilp, and closes. Each
 * failed step shows an alert and leaves the dialog open.
 */
package pl.com.jalrovia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.properties.AppProperties;

public class NotesSilpConnectionDialog extends AppCompatDialogFragment {
    private static final boolean DEBUG = false;
    public static final String TAG = "NotesSilpConnectionDialog";

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    private EditText addressEdit;
    private EditText portEdit;
    private EditText loginEdit;
    private EditText passEdit;
    private EditText silpNrEdit;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.notes_silp_config_dialog, null);

        // The positive button gets a null listener here and a real one in onShow. A builder
        // listener would always dismiss the dialog, even on invalid input.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notes_to_silp_config_dialog_login_title)
                .setView(dialogView)
                .setPositiveButton(R.string.connect, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        addressEdit = dialogView.findViewById(R.id.silp_config_address);
        portEdit = dialogView.findViewById(R.id.silp_config_port);
        loginEdit = dialogView.findViewById(R.id.silp_config_login);
        passEdit = dialogView.findViewById(R.id.silp_config_pass);
        silpNrEdit = dialogView.findViewById(R.id.silp_config_silp_nr);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SilpConfiguration silpConfiguration = getSilpConfigFromForm();

                        // A null config from an invalid form stops at the first check. A valid one
                        // is saved before the password check, so an empty password still keeps the
                        // new address, port and login.
                        if (putSilpConfigToPrefs(silpConfiguration)
                                && isPassCorrect()) {
                            silpConfiguration.setPass(passEdit.getText().toString());
                            ((NotesToSilp) getActivity())
                                    .connectionFormFilledIn(silpNrEdit.getText()
                                            .toString(), passEdit.getText().toString());
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        
        loadSilpConfigToForm(getSilpConfigFromPrefs());

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }



    /**
     * Shows an alert and returns false when the password field is empty.
     */
    private boolean isPassCorrect() {
        if(StringUtils.isNullOrEmpty(passEdit.getText().toString())){

            AlertDialog alertDialog = new AlertDialog.Builder(
                    getActivity()).setTitle(R.string.notes_to_silp_config_dialog_login_title)
                    .setMessage(R.string.notes_to_silp_config_dialog_no_pass)
                    .setNeutralButton(R.string.ok, null).show();
            return false;
        }

        return true;
    }
    
    /**
     * The address is prefixed first so that validation and the default port both see a scheme.
     * Returns null after the error alert for an invalid field or an unparsable port.
     */
    private SilpConfiguration getSilpConfigFromForm() {
        prepareAddress();
        if (!validateForm()) {
            showInvalidFormMessage();
            return null;
        }

        int port;
        try {
            port = getPortFromForm();
        } catch (NumberFormatException e) {
            showInvalidFormMessage();
            return null;
        }

        return  new SilpConfiguration(addressEdit.getText().toString(),
                port, loginEdit.getText().toString(), null, null);
    }

    private void prepareAddress() {
        String address = addressEdit.getText().toString();
        String portStr = portEdit.getText().toString();
        // The scheme check uses contains, not a prefix match. Without a scheme, an empty port or
        // 443 gets https and any other port gets http; for example, port 8080 gives the http
        // prefix.
        if (!address.contains(HTTPS_PREFIX) && !address.contains(HTTP_PREFIX)) {
            if (StringUtils.isNullOrEmpty(portStr) || portStr.equals("443")) {
                addressEdit.setText(HTTPS_PREFIX + address);
            } else {
                addressEdit.setText(HTTP_PREFIX + address);
            }
        }
    }

    private int getPortFromForm() {
        // An empty port falls back to 443 for https addresses and 80 otherwise. A non-numeric port
        // throws NumberFormatException, which the caller turns into the error alert.
        if (StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
            if (addressEdit.getText().toString().contains(HTTPS_PREFIX)) {
                return 443;
            } else{
                return  80;
            }
        } else  {
           return Integer.valueOf(portEdit.getText().toString());
        }
    }

    private void loadSilpConfigToForm(SilpConfiguration loadedSilpConfiguration) {
        if (loadedSilpConfiguration == null) {
            return;
        }
        addressEdit.setText(loadedSilpConfiguration.getAddress());
        // A stored port of -1 is shown as an empty field, which later means the scheme's default
        // port.
        portEdit.setText(String.valueOf(loadedSilpConfiguration.getPort() == -1
                ? "" : loadedSilpConfiguration.getPort()));
        loginEdit.setText(loadedSilpConfiguration.getLogin());

        // Focus moves to the password only if the form already validates, and that also needs the
        // SILP number field, which this method does not fill.
        if (validateForm()) {
            passEdit.requestFocus();
        }

    }

    private void showInvalidFormMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getText(R.string.notes_to_silp_config_dialog_error_on_form))
                .setTitle(R.string.notes_to_silp_config_dialog_login_title)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requires a non-empty address containing either scheme and a non-empty SILP number; the port
     * and password are checked elsewhere.
     */
    private boolean validateForm() {
        boolean addressOK = false;
        String address = addressEdit.getText().toString();
        if (!StringUtils.isNullOrEmpty(address) && (address.contains("http://")
                || address.contains("https://"))){
            addressOK = true;
        }

        if (!addressOK) {
            return false;
        }

        return !StringUtils.isNullOrEmpty(silpNrEdit.getText().toString());
    }

    private SilpConfiguration getSilpConfigFromPrefs (){
        AppProperties properties = AppProperties.getInstance();
        String address = properties.getSilpAddress();
        // With no saved address, null is returned and the form is not prefilled.
        if (StringUtils.isNullOrEmpty(address)) {
            return null;
        }
        // Without a database name, the config is built from the rdlp and inspectorate values;
        // otherwise the database-name form is used.
        if (StringUtils.isNullOrEmpty(properties.getSilpDbName())) {
            return new SilpConfiguration(properties.getSilpAddress(),
                    properties.getSilpPort(), properties.getSilpLogin(),
                    properties.getSilpRdlp(), Integer.valueOf(properties.getSilpInspectorate()));
        }

        return new SilpConfiguration(properties.getSilpAddress(),
                properties.getSilpPort(), properties.getSilpLogin(),
                properties.getSilpDbName());
    }

    /**
     * Returns false only for a null config, meaning the form was invalid. Otherwise it writes
     * address, port, login, rdlp and inspectorate (-1 when absent). The password and database name
     * are not written.
     */
    private boolean putSilpConfigToPrefs (SilpConfiguration silpConfiguration) {
        if (silpConfiguration == null) {
            return false;
        }
        AppProperties properties = AppProperties.getInstance();
        properties.setSilpAddress(silpConfiguration.getAddress());
        properties.setSilpPort(silpConfiguration.getPort());
        properties.setSilpLogin(silpConfiguration.getLogin());
        properties.setSilpRdlp(silpConfiguration.getDbNrRdlp());
        properties.setSilpInspectorate(silpConfiguration.getDbNrInspectorate() == null ? -1 : silpConfiguration.getDbNrInspectorate().intValue());

        return true;
    }


    /**
     * Implemented by the host activity; it receives the SILP number and the password as typed.
     */
    public interface NotesToSilp {
        void connectionFormFilledIn(String silpNr, String pass);
    }

}
