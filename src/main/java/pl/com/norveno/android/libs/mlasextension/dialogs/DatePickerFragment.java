package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date picker opening on today and returns the pick as a "yyyy-MM-dd" string to the
 * callback, tagged with the range end it belongs to.
 */
public class DatePickerFragment extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener
{
	private DateSetupCallback feedback;
	private DateRange dateRange;
	private Date maxDate;
	private Date minDate = null;
	
	public interface DateSetupCallback {
        void onDatePicked(DateRange dateRange, String pickedDate);
    } 
	
	/**
	 * Used on recreation; the fields stay null, so a dialog rebuilt this way has no callback or
	 * maximum date and closes itself.
	 */
	public DatePickerFragment() {
		super();
	}	
	
	public DatePickerFragment(DateSetupCallback feedback, DateRange dateRange, Date maxDate, Date minDate) {
		super();
		this.feedback = feedback;
		this.dateRange = dateRange;
		this.maxDate = maxDate;
		this.minDate = minDate;
	}
	
	public DatePickerFragment(DateSetupCallback feedback, DateRange dateRange, Date maxDate) {
		super();
		this.feedback = feedback;
		this.dateRange = dateRange;
		this.maxDate = maxDate;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Recreated by the system: the callback belonged to the destroyed screen, so the picker closes.
        if (feedback == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // maxDate is required; a null value throws here. minDate is optional.
        dialog.getDatePicker().setMaxDate(maxDate.getTime());
        if(minDate != null)
        	dialog.getDatePicker().setMinDate(minDate.getTime());
        return dialog;
    }

    @Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}    

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		monthOfYear++; // DatePicker months are zero-based
		// Pads to two digits, e.g. month index 2 becomes 3 and then "03"; day 7 becomes "07".
		String monthStr = monthOfYear > 9 ? Integer.toString(monthOfYear) : "0" + Integer.toString(monthOfYear);
		String dayStr = dayOfMonth > 9 ? Integer.toString(dayOfMonth) : "0" + Integer.toString(dayOfMonth);
		feedback.onDatePicked(dateRange, Integer.toString(year) + "-" + monthStr + "-" + dayStr);
	}
}
