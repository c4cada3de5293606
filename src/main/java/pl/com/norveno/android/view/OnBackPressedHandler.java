/*
 * Decides what the Back key does for an activity according to an OnBackPressedMode: pass it on,
 * ask before closing, or swallow it. handleOnBackPressed returns whether the press was consumed;
 * in confirm mode, a dialog finishes the activity only when its positive button is pressed.
 */
package pl.com.norveno.android.view;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import pl.com.norveno.android.libs.mlas.R;

public class OnBackPressedHandler {

	private OnBackPressedMode mode;
	
	public OnBackPressedHandler(OnBackPressedMode mode) {
		this.mode = mode;
	}
	
	/**
	 * DISABLE_BACKBUTTON and a null mode both fall through to true, so the press is consumed with
	 * no action.
	 */
	public boolean handleOnBackPressed(Activity activity) {
		if (this.mode == OnBackPressedMode.STANDARD) {
			// standard: leave parent to handle onBackPressed
			return false;
		} else if (this.mode == OnBackPressedMode.CONFIRM_TO_CLOSE) {
			showConfirmToFinishDialog(activity);
		}
		// prevent parent from handling onBackPressed
		return true;
	}

	public OnBackPressedMode getMode() {
		return mode;
	}

	public void setMode(OnBackPressedMode mode) {
		this.mode = mode;
	}

	/**
	 * Returns at once; the activity is finished later from the dialog callback, and the negative
	 * button only dismisses the dialog.
	 */
	private void showConfirmToFinishDialog(Activity activity) {
		new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_title_name)
				.setMessage(R.string.confirm_close_application_message)
				.setPositiveButton(R.string.yes, new DialogOnClickListener(activity))
				.setNegativeButton(R.string.cancel, null).setCancelable(true).create()
				.show();
	}

	private class DialogOnClickListener implements DialogInterface.OnClickListener {

		private final Activity activity;

		public DialogOnClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				this.activity.finish();
			}
		}
	}

}
