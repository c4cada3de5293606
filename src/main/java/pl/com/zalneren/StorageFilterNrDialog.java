/*
 * Dialog for entering the three parts of a sub-stock number, which reports them to whichever
 * fragment of the hosting StorageFilterActivity implements StorageFilterNrDialogFeedback. onAttach
 * finds that listener first. onCreateDialog then builds the form, prefills it from the arguments
 * and, for three specific sort codes, swaps two field hints. Pressing OK hands the three field
 * texts to the listener; cancel only closes the dialog.
 */
package pl.com.zalneren;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import pl.com.jalrovia.R;

public class StorageFilterNrDialog extends AppCompatDialogFragment {
    /**
     * Argument keys: the three prefill values, and the sort code that selects alternative hints.
     */
    public static final String FIRST = "First";
    public static final String SECOND = "Second";
    public static final String THIRD = "Third";
    public static final String SORT = "sort";

    private TextInputEditText storageFilterFirstText;
    private TextInputEditText storageFilterSecondText;
    private TextInputEditText storageFilterThirdText;

    private StorageFilterNrDialogFeedback feedback;

    /**
     * Implemented by the fragment that should receive the entered parts. Values arrive as the
     * fields' text, so an untouched field gives an empty string rather than null.
     */
    public interface StorageFilterNrDialogFeedback {
        public void onNrSet(String first, String second, String third);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is cast to StorageFilterActivity, so attaching to any other activity throws
        // ClassCastException.
        List<Fragment> fragments = ((StorageFilterActivity) context).getSupportFragmentManager()
                .getFragments();

        // Every attached fragment is checked, and the last matching one wins when several
        // implement the interface.
        for (Fragment fragment : fragments) {
            if (fragment instanceof StorageFilterNrDialogFeedback) {
                this.feedback = (StorageFilterNrDialogFeedback) fragment;
            }
        }

        // Failing at attach time means the OK handler can assume that a listener exists.
        if (feedback == null) {
            throw new IllegalStateException();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.storage_filr_nr_dialog, null);
        storageFilterFirstText = ((TextInputEditText) view
                .findViewById(R.id.storage_filter_first_text));
        storageFilterSecondText = ((TextInputEditText) view
                .findViewById(R.id.storage_filter_second_text));
        storageFilterThirdText = ((TextInputEditText) view
                .findViewById(R.id.storage_filter_third_text));

        // Arguments are optional; without them the fields start empty and the default hints stay.
        String sort = null;
        if (this.getArguments() != null) {
            sort = this.getArguments().getString(SORT, null);

            if (this.getArguments().containsKey(FIRST)) {
                storageFilterFirstText.setText(this.getArguments().getString(FIRST));
            }
            if (this.getArguments().containsKey(SECOND)) {
                storageFilterSecondText.setText(this.getArguments().getString(SECOND));
            }
            if (this.getArguments().containsKey(THIRD)) {
                storageFilterThirdText.setText(this.getArguments().getString(THIRD));
            }
        }

        // Only these three sort codes switch the first and third field hints; any other code, or
        // none, keeps the layout's hints.
        if ("WBKG".equals(sort) || "WCKG".equals(sort)
                || "WDKG".equals(sort)) {
            ((TextInputLayout) view.findViewById(R.id.storage_filter_first))
                    .setHint(getString(R.string.tvStorageFilter_nr_klg));
            ((TextInputLayout) view.findViewById(R.id.storage_filter_third))
                    .setHint(getString(R.string.tvStorageFilter_nr_klj));
        }

        return new AlertDialog.Builder(this.getActivity()).setTitle(R.string.tvStorageFilterNumber)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reads the fields at click time, so the listener receives whatever the
                        // user typed, including empty strings.
                        feedback.onNrSet(
                                storageFilterFirstText.getText().toString(),
                                storageFilterSecondText.getText().toString(),
                                storageFilterThirdText.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Nothing to do here: the dialog closes by itself and the listener is not
                    // called.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
    }
}
