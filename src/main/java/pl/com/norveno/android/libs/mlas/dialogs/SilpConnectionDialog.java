/*
 * Collects a SILP server address, port, login, password and two database numbers, prefilled from
 * AppProperties. On Connect, getSilpConfigFromForm normalises and validates the form,
 * putSilpConfigToPrefs stores the settings, and isPassCorrect checks the password. Only then is
 * SilpImportActivity started with the configuration as the "silpConfig" extra. A string resource
 * read into allowRdlpAsText switches between a two-digit numeric RDLP with a required inspectorate
 * and a free-text RDLP whose inspectorate may be empty.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpConnectionDialog extends AppCompatDialogFragment {

	public static final String TAG = SilpConnectionDialog.class.getSimpleName(); //NON-NLS
	private static final boolean DEBUG = false;

	private EditText addressEdit;
	private EditText portEdit;
	private EditText loginEdit;
	private EditText passEdit;
	private EditText nrRdlpEdit;
	private EditText nrInspectorate;
	private boolean allowRdlpAsText;
	private static final String HTTPS_PREFIX = "https://";
	private static final String HTTP_PREFIX = "http://";

	/** {@inheritDoc} */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Boolean.valueOf yields true only for "true", ignoring case; any other resource text
		// selects numeric mode.
		allowRdlpAsText = Boolean.valueOf(getString(R.string.allow_rdlp_as_text));
	    View v = inflater.inflate(R.layout.silp_config_dialog, null);
	    addressEdit = v.findViewById(R.id.silp_config_address);

		// Leaving the address empty on focus loss refills the default URL, and the port listener
		// below does the same for the port.
		addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus && addressEdit.getText().toString().isEmpty()) {
					addressEdit.setText(R.string.silp_default_url);
				}
			}
		});

		portEdit = v.findViewById(R.id.silp_config_port);
	    portEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if(!isFocused && portEdit.getText().toString().isEmpty())
					portEdit.setText(R.string.silp_default_port);
			}
		});

	    loginEdit = v.findViewById(R.id.silp_config_login);
	    passEdit = v.findViewById(R.id.silp_config_pass);
	    nrRdlpEdit = v.findViewById(R.id.silp_config_base_nr_rdlp);

		// In numeric mode, RDLP is limited to two characters and uses a number keyboard.
		if(!allowRdlpAsText) {
			nrRdlpEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
			nrRdlpEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

	    nrInspectorate = v.findViewById(R.id.silp_config_base_nr_inspectorate);

		// The positive button gets a null listener here. Its real handler is attached in onShow so
		// that a failed check leaves the dialog open instead of the automatic dismiss.
		builder.setTitle(R.string.silp_config_dialog_silp_title)
			.setView(v)
			.setPositiveButton(R.string.connect, null)
			.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInt) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						SilpConfiguration sc = getSilpConfigFromForm();
						// Settings are saved before the password check, so they persist even when
						// the password is empty. The password is set on sc only after saving, so
						// this code passes it only through the intent.
						if (putSilpConfigToPrefs(sc) && isPassCorrect()) {
							sc.setPass(passEdit.getText().toString());
							dialog.dismiss();
							Intent i = new Intent(getActivity(), SilpImportActivity.class);
							i.putExtra("silpConfig", sc);
							startActivity(i);
						}
					}
				});
			}
		});

		// The form is filled after create(). If the loaded values already validate, focus moves to
		// the password.
		SilpConfiguration sc = getSilpConfigFromPrefs();
		loadSilpConfigToForm(sc);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private boolean isPassCorrect() {
		if(StringUtils.isNullOrEmpty(passEdit.getText().toString())){
			new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.silp_config_dialog_pass_warning_message)
					.setNeutralButton(R.string.ok, null)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * Returns null after showing the error message if validation fails or the port is not a
	 * number. prepareAddress runs first so that validateForm sees a scheme prefix.
	 */
	private SilpConfiguration getSilpConfigFromForm() {
		prepareAddress();
		if (validateForm()) {
			int port;
			try {
				port = getPortFromForm();
			} catch (NumberFormatException e) {
				showInvalidFormMessage();
				return null;
			}
			// In text mode, an empty inspectorate is passed as null.
			if (StringUtils.isNullOrEmpty(nrInspectorate.getText().toString()) && allowRdlpAsText)
				return new SilpConfiguration(addressEdit.getText().toString(),
						port,
						loginEdit.getText().toString(),
						nrRdlpEdit.getText().toString(),
						null);
			else
				return new SilpConfiguration(addressEdit.getText().toString(),
						port,
						loginEdit.getText().toString(),
						nrRdlpEdit.getText().toString(),
						Integer.valueOf(nrInspectorate.getText().toString()));
		} else {
			showInvalidFormMessage();
			return null;
		}
	}

	private void prepareAddress() {

		String inputAddr = addressEdit.getText().toString();
		String portToSet = portEdit.getText().toString();

		if (!( inputAddr.contains(HTTPS_PREFIX) || inputAddr.contains(HTTP_PREFIX))) {

			if(!StringUtils.isNullOrEmpty(portToSet)
					&& !portToSet.equals("443")) {
				inputAddr = HTTP_PREFIX + inputAddr;
			} else {
				inputAddr = HTTPS_PREFIX + inputAddr;
			}
			addressEdit.setText(inputAddr);
		}
	}

	private int getPortFromForm() {
		if (StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
			if (addressEdit.getText().toString().contains(HTTPS_PREFIX))
				return 443;
			else
				return 80;
		} else {
			return Integer.valueOf(portEdit.getText().toString());
		}

	}

	/**
	 * A null configuration loads only the default URL and port. A stored port or inspectorate of
	 * -1 is shown empty.
	 */
	private void loadSilpConfigToForm(SilpConfiguration silpConfiguration) {

		if(silpConfiguration == null) {
			addressEdit.setText(R.string.silp_default_url);
			portEdit.setText(R.string.silp_default_port);
			return;
		}

		addressEdit.setText(silpConfiguration.getAddress());
		portEdit.setText(String.valueOf(
				silpConfiguration.getPort() == -1 ? "" : silpConfiguration.getPort()));
		loginEdit.setText(silpConfiguration.getLogin());

		if(allowRdlpAsText)
			nrRdlpEdit.setText(silpConfiguration.getDbNrRdlp());
		else {
			String dbNrRdlpText;
			if (silpConfiguration.getDbNrRdlp().trim().isEmpty()) {
				dbNrRdlpText = "";
			} else {
				// In numeric mode, the RDLP is zero-padded, so "5" is shown as "05". The
				// inspectorate is padded the same way, so 7 is shown as "07".
				dbNrRdlpText = String.format("%02d", Integer.valueOf(silpConfiguration.getDbNrRdlp()));
			}
			nrRdlpEdit.setText(dbNrRdlpText);
		}

		String inspToSet = String.valueOf(silpConfiguration.getDbNrInspectorate() != -1
				? String.format("%02d", silpConfiguration.getDbNrInspectorate())
				: "");

		nrInspectorate.setText(inspToSet);
		if(validateForm())
			passEdit.requestFocus();
	}

	private void showInvalidFormMessage() {
		AlertDialog.Builder messageDialog = new AlertDialog.Builder(getActivity());
		messageDialog
			.setIcon(R.drawable.ic_action_warning)
			.setMessage(getText(R.string.silp_config_dialog_invalid_form_message))
			.setTitle(R.string.dialog_title_error)
			.setNeutralButton(R.string.ok, null);

		messageDialog.create();
		messageDialog.show();
	}

	/**
	 * The form is valid only when the address contains an http or https prefix and RDLP is
	 * non-empty. The inspectorate must also be non-empty unless text mode allows it empty.
	 */
	private boolean validateForm() {
		String address = addressEdit.getText().toString();
		if (!StringUtils.isNullOrEmpty(address)
					&& (address.contains(HTTP_PREFIX) || address.contains(HTTPS_PREFIX))) {
			if (StringUtils.isNullOrEmpty(nrRdlpEdit.getText().toString())) {
				return false;
			}
			if(StringUtils.isNullOrEmpty(nrInspectorate.getText().toString()) && allowRdlpAsText) {
				return true;
			}
			return !StringUtils.isNullOrEmpty(nrInspectorate.getText().toString());
		}
		return false;
	}

	/**
	 * Returns null when no address is saved, so the form gets defaults. Without a saved database
	 * name, it builds an RDLP/inspectorate configuration; otherwise it uses the database name.
	 */
	private SilpConfiguration getSilpConfigFromPrefs() {
		AppProperties prop = AppProperties.getInstance();

		if (StringUtils.isNullOrEmpty(prop.getSilpAddress())) {
			return null;
		} if (StringUtils.isNullOrEmpty(prop.getSilpDbName())) {
			return new SilpConfiguration(prop.getSilpAddress(), prop.getSilpPort(), prop.getSilpLogin(),
				prop.getSilpRdlp(), Integer.valueOf(prop.getSilpInspectorate()));
		} else {
			return new SilpConfiguration(prop.getSilpAddress(), prop.getSilpPort(), prop.getSilpLogin(), prop.getSilpDbName());
		}

	}

	/**
	 * Null writes nothing and returns false, which blocks Connect. A null inspectorate is stored
	 * as -1, which the form later shows as empty.
	 */
	private boolean putSilpConfigToPrefs(SilpConfiguration config) {
		if (config == null) {
			return false;
		} else {
			AppProperties  prop = AppProperties.getInstance();
			prop.setSilpAddress(config.getAddress());
			prop.setSilpPort(config.getPort());
			prop.setSilpLogin(config.getLogin());
			prop.setSilpRdlp(config.getDbNrRdlp());
			prop.setSilpInspectorate(config.getDbNrInspectorate() != null ? config.getDbNrInspectorate() : -1);
			return true;
		}
	}
}
