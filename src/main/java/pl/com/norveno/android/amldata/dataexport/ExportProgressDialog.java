/*
 * Shows a one-line progress message in a dialog that has no title and is not closed by touching
 * outside it. ExportMeasurement updates the text through setMessage while exporting and zipping.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class ExportProgressDialog extends AppCompatDialogFragment {

    private TextView messageTextView;

    public ExportProgressDialog() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_info_dialog, container);

        // The text view exists only after the view is created, and setMessage depends on this.
        messageTextView = view.findViewById(R.id.progress_info_progressInfoText);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    public void setMessage(String msg){
        // Messages sent before the view is created, or null messages, are dropped, so the text
        // keeps its previous content.
        if(messageTextView != null && msg != null) messageTextView.setText(msg);
    }
}
