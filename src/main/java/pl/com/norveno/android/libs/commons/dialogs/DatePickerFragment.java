/*
 * Shows a date picker for a TextView, opening on the yyyy-MM-dd date already in its text, or on
 * today when the text is empty. The chosen date is written back in the same format. The target
 * view comes only from the one-argument constructor; without it the dialog is dismissed before it
 * is built.
 */
package pl.com.norveno.android.libs.commons.dialogs;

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
import java.util.Date;

public class DatePickerFragment extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Target of the picked date; it is cast to TextView both when reading and when writing, so any
     * other view type throws ClassCastException.
     */
    View view;

    public DatePickerFragment() {
        //Default constructor
    }

    public DatePickerFragment(View view) {
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These zeros reach the picker unchanged when the view has no parent or its text fails to
        // parse.
        int year = 0;
        int month = 0;
        int day = 0;

        if (view == null) {
            this.dismiss();
            return null;
        }

        if (view.getParent() != null) {
            TextView textView = (TextView) view;
            Calendar calendar = Calendar.getInstance();

            try {
                if (textView.getText().toString().isEmpty()) {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    // Calendar.MONTH counts from zero, as DatePickerDialog expects, so no shift is
                    // needed here.
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    String strStartDate = textView.getText().toString();
                    // The pattern matches what onDateSet writes, so a date picked earlier reopens
                    // on the same day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = sdf.parse(strStartDate);
                    calendar.setTime(date);

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        String monthString = "";
        // The picker's month counts from zero; e.g. monthOfYear 2 and dayOfMonth 5 become "03" and
        // "05".
        int month = monthOfYear + 1;
        String dayString = "";

        if (month > 9) {
            monthString = Integer.toString(month);
        } else {
            monthString += "0" + Integer.toString(month);
        }

        if (dayOfMonth > 9) {
            dayString = Integer.toString(dayOfMonth);
        } else {
            dayString += "0" + Integer.toString(dayOfMonth);
        }

        ((TextView) view).setText(year + "-" + monthString + "-" + dayString);
    }
}
