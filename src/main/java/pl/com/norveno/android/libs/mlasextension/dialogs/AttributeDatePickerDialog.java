/*
 * Opens a date picker set to today and writes the chosen date into an EditText as yyyy-MM-dd. The
 * target field is given through setEditText before the dialog is shown; if none is set, or it is
 * not set again after recreation, the choice is ignored.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AttributeDatePickerDialog extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {
    private EditText editDate;

    public void setEditText(EditText editDate) {
        this.editDate = editDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker starts at the current date in the default time zone.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if(editDate != null) {
            Calendar calendar = Calendar.getInstance();
            // monthOfYear is zero-based, the same as Calendar's months, so it is passed on
            // unchanged; for example 0 with day 5 in 2024 gives 2024-01-05.
            calendar.set(year, monthOfYear, dayOfMonth);

            // The English locale keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            editDate.setText(dateFormat.format(calendar.getTime()));
        }
    }
}
