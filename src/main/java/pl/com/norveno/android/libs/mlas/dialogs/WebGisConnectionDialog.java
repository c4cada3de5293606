/*
 * Shows a form for a WebGIS server address, port, login and password, prefilled from
 * WebgisPersister, and on a valid connect click starts WebgisImportActivity with the form's
 * values. onCreateDialog wires the fields, builds the AlertDialog and loads the stored values. The
 * connect click runs getWebgisConfigFromForm, which adds a scheme through prepareAddress, checks
 * the address with validateForm and parses the port, and then runs isPassCorrect. Each failed step
 * opens its own error dialog and leaves this one open. onCreateDialog sets the four EditText
 * fields and the other methods read them, so those methods work only after it has run.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.WebGisConfiguration;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.WebgisImportActivity;
import pl.com.norveno.android.settings.WebgisPersister;

public class WebGisConnectionDialog extends AppCompatDialogFragment {
    /**
     * Fragment tag that ShowWebGisConfigurationDialogCommand adds this dialog under, so
     * findFragmentByTag can find it.
     */
    public static final String TAG = "WebGisConnectionDialog";
    private static final boolean DEBUG = false;
    /**
     * Both prefixes are matched with contains, not startsWith, so a scheme anywhere in the address
     * counts.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private EditText addressEdit;
    private EditText portEdit;
    private EditText loginEdit;
    private EditText passEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.webgis_config_dialog, null);

        addressEdit = view.findViewById(R.id.webgis_config_address);
        // When the address field loses focus while empty, the default URL is put back, so tabbing
        // away can't leave it blank.
        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && addressEdit.getText().toString().isEmpty()) {
                    addressEdit.setText(R.string.webgis_default_url);
                }
            }
        });


        // Same restore rule for the port, using the default port text.
        portEdit = view.findViewById(R.id.webgis_config_port);
        portEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && portEdit.getText().toString().isEmpty()) {
                    portEdit.setText(R.string.webgis_default_port);
                }
            }
        });

        loginEdit = view.findViewById(R.id.webgis_config_login);
        passEdit = view.findViewById(R.id.webgis_config_pass);

        // The buttons get null listeners here because a listener set through the builder would
        // close the dialog on every click, before the form could be checked.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.webgis_config_dialog_webgis_title)
                .setView(view)
                .setPositiveButton(R.string.connect, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The positive button can only be fetched once the dialog is shown, so its real click
        // handler is attached in onShow; that handler dismisses the dialog itself, and only on
        // valid input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // May return null when the address or port is invalid; the invalid-form
                        // message is shown by then, so the click only goes on with a configuration
                        // and a password.
                        WebGisConfiguration webgisConfig = getWebgisConfigFromForm();
                        // Because of short-circuiting, a null configuration skips isPassCorrect,
                        // so at most one error dialog opens per click.
                        if (webgisConfig != null && isPassCorrect()) {
                            webgisConfig.setPass(passEdit.getText().toString());
                            dialog.dismiss();
                            // The configuration is sent as an intent extra under the literal key
                            // webgisConfig, so the receiving activity must read that same key.
                            Intent intent = new Intent(getActivity(), WebgisImportActivity.class);
                            intent.putExtra("webgisConfig", webgisConfig);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        // Stored values fill the form before the dialog is returned, so they are in place when it
        // first shows.
        WebGisConfiguration webgisConfig = getWebgisConfigFromPersister();
        loadWebgisSavedConfigToForm(webgisConfig);
        // A tap outside the dialog no longer discards typed input; the cancel button still closes
        // it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Shows a warning dialog and returns false when the password field is empty; the password is
     * not checked against any server here.
     */
    private boolean isPassCorrect() {
        if (StringUtils.isNullOrEmpty(passEdit.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.silp_config_dialog_pass_warning_message)
                    .setNeutralButton(R.string.ok, null);
            builder.show();

            return false;
        }

        return true;
    }

    /**
     * Builds a configuration from the four stored values, using the stored address without its
     * port.
     */
    private WebGisConfiguration getWebgisConfigFromPersister() {
        return new WebGisConfiguration(
                WebgisPersister.getServiceUrlWithoutPort(getContext()),
                WebgisPersister.getServicePort(getContext()),
                WebgisPersister.getUsername(getContext()),
                WebgisPersister.getPassword(getContext()));
    }

    @Nullable
    private WebGisConfiguration getWebgisConfigFromForm() {
        // Runs before validation and rewrites the address field in place, so the user sees the
        // added scheme even if the click later fails.
        prepareAddress();

        if (validateForm()) {
            int port;
            try {
                // Example: port text 80a throws NumberFormatException, the invalid-form message
                // opens and null is returned; an empty port gives 0.
                port = getPortFromForm();
            } catch (NumberFormatException e) {
                showInvalidFormMessage();
                return null;
            }

            return new WebGisConfiguration(
                    addressEdit.getText().toString(),
                    port,
                    loginEdit.getText().toString(),
                    passEdit.getText().toString());
        } else {
            showInvalidFormMessage();

            return null;
        }
    }

    private void prepareAddress() {
        String address = addressEdit.getText().toString();
        String port = portEdit.getText().toString();

        if (!address.contains(HTTPS_PREFIX) && !address.contains(HTTP_PREFIX)) {
            if (StringUtils.isNullOrEmpty(port) || port.equals("8080")) {
                addressEdit.setText(HTTPS_PREFIX + address);
            } else {
                addressEdit.setText(HTTP_PREFIX + address);
            }
        }
    }

    /**
     * Returns 0 for an empty port field. Otherwise it parses the text, throwing
     * NumberFormatException for non-digits or for a value beyond int range such as 9999999999.
     */
    private int getPortFromForm() {
        int port;
        if (StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
            port = 0;
        } else {
            port = Integer.valueOf(portEdit.getText().toString());
        }

        return port;
    }

    /**
     * Copies a configuration into the form. For null it falls back to the default URL and port and
     * leaves login and password untouched.
     */
    private void loadWebgisSavedConfigToForm(WebGisConfiguration webgisConfig) {
        if (webgisConfig == null) {
            addressEdit.setText(R.string.webgis_default_url);
            portEdit.setText(R.string.webgis_default_port);
        } else {
            addressEdit.setText(webgisConfig.getAddress());
            // A stored port of -1 is shown as an empty field; the ternary gives either a String or
            // a boxed Integer, and String.valueOf turns both into text.
            portEdit.setText(String.valueOf(webgisConfig.getPort() == -1 ? "" : webgisConfig.getPort()));
            loginEdit.setText(webgisConfig.getLogin());
            passEdit.setText(webgisConfig.getPass());

            // When the loaded address already holds a scheme, focus moves to the password field,
            // so typing starts there.
            if (validateForm()) {
                passEdit.requestFocus();
            }
        }
    }

    /**
     * Shows the generic invalid-form warning on top of this dialog without closing it.
     */
    private void showInvalidFormMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(getText(R.string.silp_config_dialog_invalid_form_message))
                .setTitle(R.string.dialog_title_error)
                .setNeutralButton(R.string.ok, null);
        builder.create();
        builder.show();
    }

    private boolean validateForm() {
        String addressString = addressEdit.getText().toString();
        return !StringUtils.isNullOrEmpty(addressString) && (addressString.contains(HTTP_PREFIX)
                || addressString.contains(HTTPS_PREFIX));
    }
}
