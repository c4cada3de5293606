/*
 * Shows a dialog with two year pickers bounded by MIN_YEAR and MAX_YEAR, and reports the chosen
 * range to the YearsPicked callback. The caller sets the callback with setYearsPickedFeedback and
 * may preset values with setPreviouslyPickedYears before the dialog is created. onCreateDialog
 * builds the pickers and then, once the dialog is shown, replaces the Save button's click
 * handling. That handler checks the range with isRangeCorrect, then either reports and dismisses
 * or opens a separate error dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

import pl.com.norveno.android.libs.mlas.R;

public class SilpYearsPickerDialog extends AppCompatDialogFragment{
	/**
	 * Both pickers use these bounds as their min and max.
	 */
	private static int MAX_YEAR = 2099;
	private static int MIN_YEAR = 1970;

	/**
	 * Receives the range only after it passes isRangeCorrect, with both ends inclusive.
	 */
	public interface YearsPicked{
		public void onYearsPicked(int yearFrom, int yearTo);
	}
	private static final String TAG = "SilpYearsPickerDialog";
	/**
	 * These stay 0 unless setPreviouslyPickedYears runs before onCreateDialog, and they are
	 * applied last to both pickers.
	 */
	private int yearFrom;
	private int yearTo;
	private NumberPicker yearFromPicker;
	private NumberPicker yearToPicker;

	private YearsPicked yearsFeedback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.silp_data_tab_year_range_title);
		// A null listener here is only a placeholder, because the real handler is attached in
		// onShow so that AlertDialog's automatic dismiss on click is bypassed.
		builder.setNeutralButton(R.string.save, null);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View yearsRangeDialogView = inflater.inflate(R.layout.silp_year_picker, null);
		// The current year is the first value of both pickers, and the preset years assigned
		// further down replace it.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		yearFromPicker = yearsRangeDialogView.findViewById(R.id.silp_data_tab_import_date_from);
		yearFromPicker.setMinValue(MIN_YEAR);
		yearFromPicker.setMaxValue(MAX_YEAR);
		yearFromPicker.setValue(year);
		yearToPicker = yearsRangeDialogView.findViewById(R.id.silp_data_tab_import_date_to);
		yearToPicker.setMinValue(MIN_YEAR);
		yearToPicker.setMaxValue(MAX_YEAR);
		yearToPicker.setValue(year);
		
		builder.setView(yearsRangeDialogView);
		final AlertDialog dialog = builder.create();
		// An outside touch cannot close the dialog, so the range is submitted only with Save.
		dialog.setCanceledOnTouchOutside(false);
		
		// The button listener is replaced after show so an invalid range keeps the dialog open
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRangeCorrect(yearFromPicker.getValue(), yearToPicker.getValue())) {
							// yearsFeedback must already be set, because this call runs without a
							// null check.
							yearsFeedback.onYearsPicked(yearFromPicker.getValue(), yearToPicker.getValue());
							dialog.dismiss();
						}
						else {
							// The range dialog stays open under the error so the user can correct
							// a picker.
							showIncorrectRangeDialog();
						}

					}
				});
			}
		});
		

		// These run after the current-year defaults, so the values from setPreviouslyPickedYears
		// take effect.
		yearFromPicker.setValue(yearFrom);
		yearToPicker.setValue(yearTo);
		return dialog;
	}

	private void showIncorrectRangeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(R.string.dialog_title_error);
		builder.setMessage(R.string.silp_data_tab_year_range_incorrect);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	public void setYearsPickedFeedback(YearsPicked feedback)
	{
		yearsFeedback = feedback;
	}
	public void setPreviouslyPickedYears(int yearFrom, int yearTo)
	{
		this.yearFrom = yearFrom;
		this.yearTo = yearTo;
	}

	/**
	 * Equal years count as a valid one-year range, and a from-year one greater than the to-year
	 * returns false.
	 */
	private boolean isRangeCorrect (int from, int to) {
		return (from <= to);
	}
}
