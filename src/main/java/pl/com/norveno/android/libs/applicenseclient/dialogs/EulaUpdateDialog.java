/*
 * Shows a dialog with the app name as title and the applicenseclient_eula_agreement_upgraded_info
 * message. Its OK button has no listener, so pressing it only dismisses the dialog, as AlertDialog
 * buttons do by default.
 */
package pl.com.norveno.android.libs.applicenseclient.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.applicenseclient.R;

public class EulaUpdateDialog extends AppCompatDialogFragment {

	public static final String TAG = EulaUpdateDialog.class.getSimpleName();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.app_name)
			.setMessage(R.string.applicenseclient_eula_agreement_upgraded_info)
			.setNeutralButton(R.string.ok, null)
			.create();
	}

}
