/*
 * Shows a date picker dialog that opens on today's date and writes the chosen date into the
 * activity-scoped export config, formatted with ExportConfig.DATE_FORMAT. The view model is
 * fetched when the dialog is created, so onDateSet relies on onCreateDialog having run first.
 */
package pl.com.jaldetra.dronedata.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Calendar;

import pl.com.jaldetra.dronedata.datamodels.ExportConfig;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    public static final String TAG = DatePickerFragment.class.getSimpleName();
    private DataExportViewModel viewModel;
    protected final String dateFormat = "%d-%02d-%02d";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, which is what DatePickerDialog expects, so no shift is
        // needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        this.viewModel = new ViewModelProvider(requireActivity()).get(DataExportViewModel.class);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(requireContext(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The calendar starts from now and only the year, month and day are set, so the current
        // time of day stays in the value. The month is again zero-based.
        var calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        viewModel.getExportConfig().setCreateDate(ExportConfig.DATE_FORMAT.format(calendar.getTime()));
    }
}
