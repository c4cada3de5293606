/*
 * Shows a small dialog with a button holding the current measurement encoding, which is passed in
 * through the ENCODING_KEY argument. Tapping the button adds an EncodingPickerDialog through the
 * fragment manager. onEncodingPicked stores a chosen encoding in AppProperties and shows it on the
 * button.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementEncodingDialog extends AppCompatDialogFragment {

    public static final String TAG = MeasurementEncodingDialog.class.getSimpleName();

    public static final String ENCODING_KEY = "encodingKey";

    private DropDownInstantAutoComplete encodingButton;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created; without a bundle, this call fails.
        String encoding = getArguments().getString(ENCODING_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = li.inflate(R.layout.button_charset_picker, null);

        encodingButton = contentView.findViewById(R.id.epsg_select);
        encodingButton.setText(encoding);

        // When a subclass disables encoding, the button is still shown but cannot be tapped.
        if (!isEncodingEnabled()) {
            encodingButton.setEnabled(false);
        }

        builder.setView(contentView);

        builder.setNeutralButton(R.string.close, null);
        builder.setTitle(R.string.dialog_pick_encoding);
        AlertDialog dial = builder.create();

        // This looks up the same view as encodingButton, so the listener belongs to that button.
        contentView.findViewById(R.id.epsg_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EncodingPickerDialog dialog = new EncodingPickerDialog();
                getFragmentManager().beginTransaction().add(dialog, "EncodingPickerDialog").commit();
            }
        });
        return dial;
    }

    /**
     * Must run after onCreateDialog, which assigns encodingButton.
     */
    public void onEncodingPicked(String encoding) {
        AppProperties.getInstance().setMeasurementCharset(encoding);
        encodingButton.setText(encoding);
    }

    protected boolean isEncodingEnabled() {
        return true;
    }
}
