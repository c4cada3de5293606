/*
 * Shows a dialog that asks for a filter name and, on save, passes any non-empty name to the host
 * activity. The activity must implement OnFilterSaveListener, or the cast throws a
 * ClassCastException when the dialog is built. Without an activity the default dialog is returned
 * instead. Cancel only closes the dialog.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.com.norveno.android.libs.forestinfo.R;

public class SaveFilterFragment extends DialogFragment {

    public static final String TAG = "SaveFilterFragment";

    /**
     * Implemented by the host activity; it receives the entered filter name.
     */
    public interface OnFilterSaveListener {
        void onFilterSave(String title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            // Read when the dialog is built, so the button callback uses the activity that was
            // current at that moment.
            final OnFilterSaveListener onFilterSaveListener = (OnFilterSaveListener) getActivity();

            final View filterNameLayout = LayoutInflater.from(getActivity())
                    .inflate(R.layout.forestinfo_search_filter_name, null, false);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.forestinfo_search_save_filter)
                    .setView(filterNameLayout)
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText editText = filterNameLayout.findViewById(R.id.filter_name_edit_text);
                            String filterName = editText.getText().toString();
                            // An empty name is ignored and the dialog simply closes without
                            // saving.
                            if (!filterName.isEmpty()) {
                                onFilterSaveListener.onFilterSave(filterName);
                            }
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .create();
        }
    }
}
