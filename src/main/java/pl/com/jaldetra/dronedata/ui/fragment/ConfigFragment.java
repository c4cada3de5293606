/*
 * Collects the export settings on the configuration screen and moves on to the raster list once
 * they are accepted. The layout is bound to the activity-scoped DataExportViewModel and is given
 * RasterListFragment as its target class. This class adds a date picker on the creation date
 * field, fills the drone drop-down from the view model's drones, and on confirm parses the flight
 * height into the export config. The view model's canNavigateToRasterList decides whether the move
 * happens, and the view model's data is cleared just before it.
 */
package pl.com.jaldetra.dronedata.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.databinding.FragmentConfigBinding;
import pl.com.jaldetra.dronedata.ui.util.NavigationHost;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ConfigFragment extends Fragment {
    public static final String TAG = ConfigFragment.class.getSimpleName();
    private DataExportViewModel viewModel;
    private FragmentConfigBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.viewModel = new ViewModelProvider(requireActivity()).get(DataExportViewModel.class);
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_config, container, false);
        // The view lifecycle owner lets LiveData used in the layout update the views, and stops
        // those updates once the view is destroyed.
        binding.setLifecycleOwner(getViewLifecycleOwner());
        binding.setViewModel(viewModel);
        binding.setFragmentCls(RasterListFragment.class);

        // Touching the date field opens the picker instead of allowing text editing; returning
        // true consumes the touch.
        binding.creationDate.setOnTouchListener((view, event) -> {
            // The picker is looked up by its tag first, so the several touch events of one tap
            // open only one dialog.
            var fragment = getChildFragmentManager().findFragmentByTag(DatePickerFragment.TAG);
            if(fragment == null) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.show(getChildFragmentManager(), DatePickerFragment.TAG);
            }
            return true;
        });

        viewModel.getDrones().observe(getViewLifecycleOwner(), drones -> {
                    // A null list leaves the current drop-down adapter in place.
                    if(drones != null) {
                        var droneModels = new ArrayList<String>();
                        // The leading empty string gives the drop-down a blank first choice ahead
                        // of the drone names.
                        droneModels.add("");
                        for(var drone : drones) {
                            droneModels.add(drone.droneName);
                        }
                        var adapter = new ArrayAdapter<>(
                                requireContext(),
                                android.R.layout.simple_list_item_1,
                                droneModels
                        );
                        binding.droneModel.setAdapter(adapter);
                    }
                }
        );

        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // The click listener is set here, after onCreateView has created the binding.
        binding.confirmButton.setOnClickListener(v -> navigateToRasterList());
    }

    private void navigateToRasterList() {
        if (getActivity() instanceof NavigationHost) {
            // An empty height field is stored as 0; text that is not a number keeps this screen open.
            if (!StringUtils.isNullOrEmpty(binding.flightHeight.getText())) {
                try {
                    // A comma is turned into a dot first, so 12,5 parses as 12.5.
                    viewModel.getExportConfig().setFlightHeight(Float.parseFloat(binding.flightHeight.getText().toString().replace(',', '.')));
                } catch (NumberFormatException e) {
                    return;
                }
            } else {
                viewModel.getExportConfig().setFlightHeight(0);
            }

            // If the view model refuses, the user stays on this screen, and the parsed height is
            // already stored.
            if (viewModel.canNavigateToRasterList()) {
                // Clearing before navigating means the raster list starts without data from an
                // earlier pass.
                viewModel.clearData();
                ((NavigationHost) getActivity()).navigateTo(RasterListFragment.class);
            }
        }
    }
}
