/*
 * Builds a message-only dialog saying that objects are being removed. It has no buttons and can be
 * cancelled with back, so whoever shows it must dismiss it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class RemovingObjectsProgressDialog extends AppCompatDialogFragment {

	public static final String TAG = RemovingObjectsProgressDialog.class.getSimpleName(); //NON-NLS
	
	/** {@inheritDoc} */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.data_dialog_remove_in_progress)
			.setCancelable(true)
			.create();
	}
}
