/*
 * Shows the startup help dialog with a "do not show again" checkbox. The checkbox state is held in
 * a static flag shared by every instance, and each change is written straight to AppProperties. A
 * cancel, such as a touch outside the dialog, is passed on to cancelListener when one is set.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StartupHelpDialog extends AppCompatDialogFragment {
	/**
	 * Because the field is static, the last checkbox state survives into new instances for the
	 * life of the process and is used to pre-check the box.
	 */
	private static boolean doNotShowStartupHelp = false;
	private OnCancelListener cancelListener;
    /**
     * The listener is static and touches only static state and the AppProperties singleton, so it
     * holds no reference to any fragment.
     */
    private static OnCheckedChangeListener doNotShowThisAgainCheckedChangeListener =
            new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    doNotShowStartupHelp = isChecked;
                    AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(doNotShowStartupHelp);
                }
            };
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View doNotShowThisAgainView = inflater.inflate(R.layout.common_info_not_show_again, null);
        CheckBox doNotShowThisAgainCheckbox = doNotShowThisAgainView.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
        doNotShowThisAgainCheckbox.setOnCheckedChangeListener(doNotShowThisAgainCheckedChangeListener);
        doNotShowThisAgainCheckbox.setVisibility(View.VISIBLE);
        // The listener is attached first, so if this call changes the checked state, the restored
        // value is written to AppProperties again.
        doNotShowThisAgainCheckbox.setChecked(doNotShowStartupHelp);
		
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setView(doNotShowThisAgainView)
		.setTitle(R.string.startup_no_data_help_title)
		.setNeutralButton(R.string.close, null)
		.create();
		
		// An outside touch cancels and so reaches onCancel, while the Close button only dismisses
		// and does not call it.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The forwarding only happens when a listener exists, so a null cancelListener leaves
		// cancel handling to the superclass.
		if (cancelListener != null) cancelListener.onCancel(dialog);
	}
	
	

}
