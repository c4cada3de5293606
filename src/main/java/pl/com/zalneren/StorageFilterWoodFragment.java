package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import pl.com.jalrovia.R;

/**
 * Wood tab: ROD and WOD document numbers, and save or cancel the whole filter.
 */
public class StorageFilterWoodFragment extends Fragment implements View.OnClickListener {

    StorageFilterActivity storageFilterActivity;
    EditText etROD;
    EditText etWOD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        storageFilterActivity = (StorageFilterActivity) this.getActivity();
        View rootView = inflater.inflate(R.layout.filtr_wood, container, false);
        etROD = rootView.findViewById(R.id.etFilterROD);
        etWOD = rootView.findViewById(R.id.etFilterWOD);
        etROD.setText(storageFilterActivity.getROD());
        etWOD.setText(storageFilterActivity.getWOD());
        rootView.findViewById(R.id.bSaveFiltrWood).setOnClickListener(this);
        rootView.findViewById(R.id.bCancelFiltrWood).setOnClickListener(this);
        rootView.findViewById(R.id.bClearFilterROD).setOnClickListener(this);
        rootView.findViewById(R.id.bClearFilterWOD).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bClearFilterROD) {
            etROD.setText("");
        } else if (id == R.id.bClearFilterWOD) {
            etWOD.setText("");
        } else if (id == R.id.bCancelFiltrWood) {
            this.getActivity().setResult(Activity.RESULT_CANCELED, null);
            this.getActivity().finish();
        } else if (id == R.id.bSaveFiltrWood) {
            storageFilterActivity.setROD(etROD.getText().toString());
            storageFilterActivity.setWOD(etWOD.getText().toString());
            storageFilterActivity.save();
        }
    }
}
