package pl.com.jalrovia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;

public class MyDatePicker extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {
    View view;
    // For the framework, which recreates a showing picker (e.g. after a rotation) without its field.
    public MyDatePicker(){
    }
    public MyDatePicker(View view){
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system: the field belonged to the destroyed screen, so the picker closes.
        if (view == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        String monthText = "";
        if(month +1 > 9){
            monthText = Integer.toString(month +1);
        } else {
            monthText = "0" + Integer.toString(month +1);
        }

        ((TextView)view).setText(dayOfMonth + "-" + monthText + "-" + year);
    }
}
