/*
 * Lists the picked photos for export, lets the user choose the output resolution, and starts the
 * upload. Picked files go to the activity-scoped view model through prepareItemList, and its
 * raster items and resolution range come back as LiveData that rebuild the adapter and configure
 * the slider. Depending on the range, the slider works in megapixels or in centimetres per pixel.
 * Each user move stores a new scale factor in the export config, and releasing the thumb asks for
 * a new size estimate. Clearing the list or making a new pick resets the resolution display, and a
 * started export closes the activity.
 */
package pl.com.jaldetra.dronedata.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.slider.Slider;

import java.util.Collections;

import pl.com.jaldetra.dronedata.DroneDataExportService;
import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.databinding.FragmentRasterListBinding;
import pl.com.jaldetra.dronedata.datamodels.ResolutionRange;
import pl.com.jaldetra.dronedata.ui.RasterAdapter;
import pl.com.jaldetra.dronedata.utils.BitmapUtil;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;

public class RasterListFragment extends Fragment {
    public static final String TAG = RasterListFragment.class.getSimpleName();
    /**
     * Menu item whose visibility follows the view model's isAddItemsButtonEnabled.
     */
    private MenuItem addItemsButton;
    /**
     * Opens the system picker for several documents. It is registered in onViewCreated and
     * launched from the add-items menu action.
     */
    private ActivityResultLauncher<String[]> filePickerLauncher;

    /**
     * The listener from the latest range setup, kept so it can be removed before a new one is
     * added. Otherwise listeners built for an old range would keep changing the scale factor.
     */
    private Slider.OnChangeListener onChangeListener;

    private FragmentRasterListBinding binding;
    private DataExportViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentRasterListBinding.inflate(inflater);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.binding.recyclerView.setLayoutManager(layoutManager);

        this.viewModel = new ViewModelProvider(requireActivity()).get(DataExportViewModel.class);
        binding.setLifecycleOwner(getViewLifecycleOwner());
        binding.setViewModel(viewModel);
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull final Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull final Slider slider) {
                // The estimate is refreshed only when the thumb is released, not on every move,
                // using the scale factor the change listener last stored.
                viewModel.updateEstimatedSize(viewModel.getExportConfig().getScaleFactor());
            }
        });

        viewModel.getRasterItems().observe(getViewLifecycleOwner(), rasterItems -> {
            // A null list swaps in an empty adapter, but only if an adapter is already set, so a
            // first null does nothing.
            if(rasterItems == null) {
                if(binding.recyclerView.getAdapter() != null) {
                    RasterAdapter rasterListAdapter = new RasterAdapter(requireContext(), Collections.emptyList());
                    binding.recyclerView.setAdapter(rasterListAdapter);
                }
            } else {
                RasterAdapter rasterListAdapter = new RasterAdapter(getContext(), rasterItems);
                // Passing false means the swap does not remove and recycle every current row.
                binding.recyclerView.swapAdapter(rasterListAdapter, false);
            }
        });

        viewModel.getResolutionRange().observe(getViewLifecycleOwner(), resolutionRange -> {
            if(resolutionRange == null) {
                return;
            }

            // The listener for the previous range is detached before either setup adds its own.
            if(onChangeListener != null) {
                binding.slider.removeOnChangeListener(onChangeListener);
            }

            // When both ends of the range are equal there is nothing to choose, so only the
            // resolution text is shown.
            if(resolutionRange.minResolution == resolutionRange.maxResolution) {
                setupWithoutSlider(resolutionRange);
                binding.slider.setVisibility(View.GONE);
            } else {
                if(resolutionRange.inPx) {
                    setupMpxSlider(resolutionRange);
                } else {
                    setupCmSlider(resolutionRange);
                }
                binding.slider.setVisibility(View.VISIBLE);
            }

            binding.resolution.setVisibility(View.VISIBLE);
            // Upload is enabled when a resolution range arrives, and clearing the list disables it
            // again.
            viewModel.setUploadButtonEnabled(true);
        });

        binding.uploadButton.setOnClickListener(l -> uploadButtonOnClick());
        // Registering here, before the fragment is started, is what the Activity Result API
        // requires, since it rejects later registration.
        filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(),
            files -> {
                final var context = getContext();
                // A missing context means the fragment is detached, and an empty list means
                // nothing was picked; in both cases the current list is kept.
                if(context == null) {
                    return;
                } else if(files.isEmpty()) {
                    return;
                }

                viewModel.clearData();
                binding.resolution.setText("");
                // INVISIBLE hides the slider but keeps its space until a new range arrives.
                binding.slider.setVisibility(View.INVISIBLE);
                viewModel.prepareItemList(files);
            });
        requestPostNotificationPermission();
    }

    private void setupWithoutSlider(final ResolutionRange range) {
        if(range.inPx) {
            // Megapixels of the source: for example, 4000 by 3000 pixels gives 12,000,000 /
            // 1,000,000 = 12.
            final var mpx = range.sourceWidth * range.sourceHeight / 1_000_000f;
            setMpxResolutionText(viewModel.getExportConfig().getScaleFactor(), mpx);
        } else {
            // With no slider in centimetre mode, the range's default value is shown as the
            // resolution.
            binding.resolution.setText(
                getString(R.string.resolution_cm, range.defaultValue)
            );
        }
    }

    private void setupMpxSlider(final ResolutionRange range) {
        final var sliderMin = range.minResolution;
        final var sliderMax = range.maxResolution;
        final var sliderStep = range.stepSize;
        final var mpx = range.sourceWidth * range.sourceHeight / 1_000_000f;

        binding.slider.setValueFrom(0);
        // The slider runs from 0 to the span between the range ends, so a slider value v stands
        // for minResolution + v.
        binding.slider.setValueTo(sliderMax - sliderMin);
        binding.slider.setValue(range.defaultValue);

        setMpxResolutionText(viewModel.getExportConfig().getScaleFactor(), mpx);
        onChangeListener = (slider, value, fromUser) -> {
            if(!fromUser) {
                return;
            }

            // Example with min 10, max 100 and step 5: a raw value of 47 rounds to 9 steps, which
            // is 45, and the scale factor is (10 + 45) / 100 = 0.55.
            final var alignedValue = Math.round(value / sliderStep) * sliderStep;
            // Moving the thumb in code fires this listener again with fromUser false, and the
            // early return ignores that call, so there is no loop.
            slider.setValue(alignedValue);
            final var scaleFactor = (sliderMin + alignedValue) / sliderMax;
            setMpxResolutionText(scaleFactor, mpx);
            viewModel.getExportConfig().setScaleFactor(scaleFactor);
        };
        binding.slider.addOnChangeListener(onChangeListener);
    }

    private void setupCmSlider(final ResolutionRange range) {
        final var sliderMin = range.minResolution;
        final var sliderMax = range.maxResolution;

        // The values are negated so that the slider's left end is the largest centimetre value and
        // moving right gives a finer resolution.
        binding.slider.setValueFrom(-sliderMax);
        binding.slider.setValueTo(-sliderMin);
        // A default less than 0.25 above the minimum snaps to the minimum, and this changes the
        // range object itself.
        if(range.defaultValue - range.minResolution < 0.25f) {
            range.defaultValue = sliderMin;
        }
        binding.slider.setValue(-range.defaultValue);
        binding.resolution.setText(
            getString(R.string.resolution_cm, range.defaultValue)
        );

        onChangeListener = (slider, value, fromUser) -> {
            if(!fromUser) {
                return;
            }

            final var sliderResolution = -value;
            // Rounds to the nearest half centimetre: 1.3 times 2 is 2.6, which rounds to 3 and
            // halves to 1.5.
            final var halfCmResolution = (float)(Math.round(sliderResolution * 2) / 2.0);

            // Snap to half centimetres, clamping to the range ends
            final float resolutionCm;
            if(sliderResolution <= sliderMin || halfCmResolution <= sliderMin) {
                resolutionCm = sliderMin;
            } else if(sliderResolution >= sliderMax || halfCmResolution >= sliderMax) {
                resolutionCm = sliderMax;
            } else if(halfCmResolution - sliderMin < 0.25f) {
                resolutionCm = sliderMin;
            } else if(sliderMax - halfCmResolution < 0.25f) {
                resolutionCm = sliderMax;
            } else {
                resolutionCm = halfCmResolution;
            }

            // Setting the snapped value in code re-enters the listener with fromUser false, which
            // is ignored.
            slider.setValue(-resolutionCm);
            binding.resolution.setText(
                getString(R.string.resolution_cm, resolutionCm)
            );
            // The scale factor is the width that BitmapUtil.resolutionCmToWidth gives for this
            // resolution, drone and flight height, divided by the source width.
            final var scaleFactor = BitmapUtil.resolutionCmToWidth(
                resolutionCm,
                viewModel.getExportConfig().getDrone(),
                viewModel.getExportConfig().getFlightHeight()) / range.sourceWidth;
            viewModel.getExportConfig().setScaleFactor(scaleFactor);
        };
        binding.slider.addOnChangeListener(onChangeListener);
    }

    private void setMpxResolutionText(final float scaleFactor, final float mpx) {
        // Example: a scale factor of 0.55 of 12 megapixels is 6.6, shown rounded as 7 at 55
        // percent. A factor of 0.03 gives 0.36, which is below 0.5, so the accurate string shows
        // the fraction at 3 percent.
        final var resolution = scaleFactor * mpx;
        if(resolution < 0.5f) {
            binding.resolution.setText(
                getString(R.string.resolution_mpx_accurate,
                    resolution,
                    Math.round(scaleFactor * 100))
            );
        } else {
            binding.resolution.setText(
                getString(R.string.resolution_mpx,
                    Math.round(resolution),
                    Math.round(scaleFactor * 100))
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.raster_list_menu, menu);

        addItemsButton = menu.findItem(R.id.add_items);
        // The observer is tied to the view lifecycle owner, so it is removed together with the
        // view.
        viewModel.isAddItemsButtonEnabled().observe(getViewLifecycleOwner(), isVisible -> {
            addItemsButton.setVisible(isVisible);
        });
    }

    @Override
    public boolean onOptionsItemSelected(@androidx.annotation.NonNull final MenuItem item) {
        if(item.getItemId() == R.id.add_items) {
            String[] imagesMime = new String[1];
            // The picker is limited to the default MIME type of the photo file type.
            imagesMime[0] = FilePickerTypes.PHOTOS.getDefaultMime();
            filePickerLauncher.launch(imagesMime);
            return true;
        } else if(item.getItemId() == R.id.clear_list) {
            // Clearing resets the same display as a new pick does, and also disables upload until
            // another range arrives.
            viewModel.clearData();
            binding.resolution.setText("");
            binding.slider.setVisibility(View.INVISIBLE);
            viewModel.setUploadButtonEnabled(false);
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void requestPostNotificationPermission() {
        // The notification channel helper runs on every version; only TIRAMISU and later also need
        // the runtime permission.
        DroneDataExportService.createNotificationChannelCompat(getContext());

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // This launcher is also registered from onViewCreated, which is early enough for the
            // Activity Result API.
            final var requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    //No reason for further handling
                });
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void uploadButtonOnClick() {
        // When startExportService returns false, the screen stays open and no message is shown.
        if(viewModel.startExportService()) {
            Toast.makeText(getContext(), R.string.data_upload_started, Toast.LENGTH_LONG).show();
            // The activity is closed once the export has started.
            requireActivity().finish();
        }
    }
}
