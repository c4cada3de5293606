/*
 * Builds an OK/Cancel alert around the rename layout, with both buttons sent to this fragment's
 * own onClick(DialogInterface, int), which subclasses implement and tell apart by the which
 * argument. createContentView inflates the layout and stores its text field in layerNameEdit, so
 * that field is valid only after it has run.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Base dialog for renaming a layer; subclasses supply the button handling through
 * DialogInterface.OnClickListener and may reuse createContentView for the layout.
 */
public abstract class ChangeLayerNameDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Used by subclasses in their log and exception messages.
     */
    protected static final String TAG = "ChangeLayerNameDialog";
	/**
	 * Shared with subclasses; null until createContentView runs.
	 */
	protected EditText layerNameEdit;

    @NonNull
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = createContentView();

        // Both buttons pass this fragment as the listener, so onClick gets BUTTON_POSITIVE or
        // BUTTON_NEGATIVE in which.
        return new AlertDialog.Builder(getActivity())
            .setView(v)
            .setTitle(R.string.edit_layer_name_title)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .create();
    }

	protected View createContentView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_layer_name, null);
        layerNameEdit = v.findViewById(R.id.layer_name);
		return v;
	}

}
