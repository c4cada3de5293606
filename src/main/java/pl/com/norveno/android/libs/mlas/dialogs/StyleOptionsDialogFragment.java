/*
 * Shows a titled menu of four style actions (edit, copy, paste and delete) and reports which one
 * was tapped to a Listener. The title comes from the fragment's arguments under
 * RulesPointsListAdapter.RULE_NAME, so those arguments must be set before creation. A tap does not
 * close the dialog, and only the Cancel button dismisses it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;

public class StyleOptionsDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    public interface Listener {
        /**
         * The value passed in is the clicked view's resource id, for example
         * R.id.style_options_copy, rather than an index.
         */
        void returnData(int choice);
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // mListener must be set before any tap, because it is called without a null check.
        mListener.returnData(view.getId());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_style_options, null, false /* attachToRoot */);
        view.findViewById(R.id.style_options_edit).setOnClickListener(this);
        view.findViewById(R.id.style_options_copy).setOnClickListener(this);
        view.findViewById(R.id.style_options_paste).setOnClickListener(this);
        view.findViewById(R.id.style_options_delete).setOnClickListener(this);
        // getArguments() must be non-null and hold the rule name, otherwise creation fails or the
        // title is empty.
        String title = getArguments().getString(RulesPointsListAdapter.RULE_NAME);
        builder.setTitle(title);
        builder.setView(view);
        builder.setNeutralButton(R.string.cancel, null);
        return builder.create();
    }
}
