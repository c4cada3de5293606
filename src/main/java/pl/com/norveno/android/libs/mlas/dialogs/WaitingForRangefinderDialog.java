/*
 * Progress dialog fragment whose message can change while it is shown and survives recreation.
 * setProgressInfo stores the text and, if the dialog exists, updates it at once. onCreateDialog
 * uses the stored text, else the saved one, else a default. Cancelling, by the button or the back
 * key, goes through onCancel to the map component's rangefinder component.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Shown while the rangefinder connection is being made; cancelling it tells the rangefinder
 * component to stop waiting.
 */
public class WaitingForRangefinderDialog extends AppCompatDialogFragment {

    public static final String TAG = WaitingForRangefinderDialog.class.getSimpleName();

    private static final String PROGRESS_INFO_KEY = "progress_info";

    /**
     * The one that waits for the rangefinder: told when the user gives up waiting.
     */
    public interface CancelRangefinderDialog {
        void cancelWaiting();
    }

    private String progressInfo;

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
        // Before the dialog is created the text is only stored; onCreateDialog picks it up.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(progressInfo);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A value set after recreation but before the dialog is built takes precedence over the
        // saved one.
        if (savedInstanceState != null && progressInfo == null) {
            progressInfo = savedInstanceState.getString(PROGRESS_INFO_KEY);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(progressInfo != null ? progressInfo : getString(R.string.rangefinder_waiting_for_connection));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // cancel rather than dismiss, so that onCancel runs and the rangefinder stops
                // waiting.
                dialogInterface.cancel();
            }
        });
        // Touches outside are ignored; the back key still cancels, since the dialog stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        CancelRangefinderDialog waiting = MapComponent.getInstance().getRangefinderComponent();
        // With no rangefinder component there is nothing waiting to be told.
        if (waiting != null) {
            waiting.cancelWaiting();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROGRESS_INFO_KEY, progressInfo);
    }
}
