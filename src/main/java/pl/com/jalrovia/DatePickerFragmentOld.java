/*
 * Shows a date picker seeded from the yyyy-MM-dd text of a TextView passed to the constructor, and
 * writes the picked date back into that view in the same format. When the fragment has no view, as
 * after being built with the no-argument constructor, it dismisses itself instead of showing a
 * dialog.
 */
package pl.com.jalrovia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragmentOld extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {
	View view;
	

	
	public DatePickerFragmentOld() {

	}

	public DatePickerFragmentOld(View v) {
		view = v;
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The no-argument constructor leaves the view null, so there is nothing to read from or
		// write to.
		if(this.view == null) {
			dismiss();
			super.setShowsDialog(false);
			return null;
		}
		int year;
		int month;
		int day;
		// A detached view seeds the picker with year, month and day all set to 0.
		if(((View) view.getParent()) != null){
			TextView tvDate = ((TextView) view);
			Calendar date = Calendar.getInstance();
			// Empty text seeds the picker with today's date.
			if(tvDate.getText().toString().isEmpty()){
				date = Calendar.getInstance();
				year = date.get(Calendar.YEAR);
				month = date.get(Calendar.MONTH);
				day =  date.get(Calendar.DAY_OF_MONTH);
			} else{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String dateText =  tvDate.getText().toString();
				try {
					date.setTime( formatter.parse(dateText));
					year = date.get(Calendar.YEAR);
					month = date.get(Calendar.MONTH);
					day =  date.get(Calendar.DAY_OF_MONTH);
				} catch (ParseException e) {
					year = 0;
					month = 0;
					day = 0;
					e.printStackTrace();
				}
	
			}
		} else{
			year = 0;
			month = 0;
			day = 0;
		}
		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
    }
	 @Override
	public void onCancel(DialogInterface dialog) {
	        super.onCancel(dialog);
	    }
	public void onDateSet(DatePicker view, int year, int month, int day) {
		 String sMonth;
		 String sDay;
		 // DatePicker months are zero-based, so month 8 becomes 9 and is padded to "09"; a day of
		 // 12 stays "12", while a day of 5 becomes "05".
		 int inMonth =  ++month;
		 if(inMonth > 9){
			 sMonth =  Integer.toString(inMonth);
		 }else{
			 sMonth = "0" + Integer.toString(inMonth);
		 }
		 if(day > 9){
			 sDay =  Integer.toString(day);
		 }else{
			 sDay = "0" + Integer.toString(day);
		 }
		 ((TextView) this.view).setText(year + "-" + sMonth + "-" + sDay);
	 }
}
