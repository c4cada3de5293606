/*
 * The dialog fragment builds an AppCompat AlertDialog in onCreateDialog, using an indeterminate
 * ProgressBar created in code as its only content.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Shown while the first map is loaded: a spinner and the loading message.
 */
public class InitMapDialog extends AppCompatDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressBar progressBar = new ProgressBar(getActivity());
		// No progress value exists, so the bar just animates.
		progressBar.setIndeterminate(true);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.loading)
				.setView(progressBar)
				.create();
	}
}
