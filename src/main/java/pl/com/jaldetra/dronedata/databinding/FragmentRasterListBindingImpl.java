/*
 * Binds a DataExportViewModel to the raster list screen. Eight LiveData values from the view model
 * control the progress indicator and its text, a warning message, whether the slider and upload
 * button are enabled, and a summary line. Each LiveData is observed through a local field slot
 * numbered 0 to 7, and a change in slot n sets bit 1<<n in mDirtyFlags. setViewModel sets bit 8
 * and invalidateAll sets bit 9, and both of those bits are part of every group mask, so either
 * refreshes everything. After requestRebind, executeBindings takes and clears the flags under the
 * object lock, re-reads only the groups whose bits are set, re-registers their observers and
 * pushes the values to the views.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pl.com.jaldetra.dronedata.BR;

public class FragmentRasterListBindingImpl extends FragmentRasterListBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have an id but no binding expression are found by id instead of by tag. They
        // take slots 7 to 9 in the bindings array, after the root (0) and the six tagged views (1
        // to 6).
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(pl.com.jaldetra.dronedata.R.id.list_header, 7);
        sViewsWithIds.put(pl.com.jaldetra.dronedata.R.id.recycler_view, 8);
        sViewsWithIds.put(pl.com.jaldetra.dronedata.R.id.resolution, 9);
    }
    @NonNull
    private final LinearLayout rootLayout;

    public FragmentRasterListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 10 slots. Each index used below must fall inside that
        // count.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentRasterListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 8 is the number of observable local fields, and it must match slots 0 to 7 used in
        // onFieldChange and updateLiveDataRegistration. The list header, recycler view and
        // resolution text (slots 7 to 9) are held but never written by executeBindings.
        super(bindingComponent, root, 8
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[7]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (com.google.android.material.slider.Slider) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.Button) bindings[6]
            );
        // The tags that mapBindings used to locate the bound views are cleared once the views are
        // held in fields. The id-only views at slots 7 to 9 are left alone.
        this.extraMessage.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressIndicator.setTag(null);
        this.progressText.setTag(null);
        this.slider.setTag(null);
        this.summary.setTag(null);
        this.uploadButton.setTag(null);
        // Attaches this binding to the root view, so the root can later be mapped back to this
        // binding.
        setRootTag(root);
        // Sets bit 9 so the first executeBindings pass fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // This assigns instead of ORing. Bit 9 (0x200) is in every group mask in executeBindings,
        // so any bits it overwrites are refreshed anyway.
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts as pending: an unprocessed LiveData change, a new view model, or an
        // invalidation.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the viewModel variable is accepted, and any other id returns false. A non-null
        // value of another type under BR.viewModel fails at the cast.
        if (BR.viewModel == variableId) {
            setViewModel((pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel ViewModel) {
        // Bit 8 makes the next pass re-read every LiveData from the new model and move each slot's
        // observer onto it. If the new model is null, every slot is registered with null.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateLiveDataRegistration in executeBindings.
        // An unknown slot returns false, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsProgressIndicatorVisible((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelWarningText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelRasterItemsCount((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 3 :
                return onChangeViewModelIsUploadButtonEnabled((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onChangeViewModelIsSliderEnabled((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onChangeViewModelRasterItemsSourceSize((androidx.lifecycle.LiveData<java.lang.Float>) object, fieldId);
            case 6 :
                return onChangeViewModelProgressText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeViewModelRasterItemsScaledSize((androidx.lifecycle.LiveData<java.lang.Float>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelIsProgressIndicatorVisible(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelIsProgressIndicatorVisible, int fieldId) {
        // LiveData changes arrive with BR._all, so any other fieldId is ignored. Returning true
        // tells the base class to schedule a rebind. Bit 0 feeds the visibility of both the
        // progress indicator and the progress text.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    private boolean onChangeViewModelWarningText(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelWarningText, int fieldId) {
        // Bit 1 drives both the text and the visibility of the extra message view.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    private boolean onChangeViewModelRasterItemsCount(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelRasterItemsCount, int fieldId) {
        // Bit 2 shares the summary group (mask 0x3a4) with bits 5 and 7. A count change therefore
        // also re-reads both size values, because setListSummary needs all three together.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    private boolean onChangeViewModelIsUploadButtonEnabled(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsUploadButtonEnabled, int fieldId) {
        // Bit 3 only toggles the upload button's enabled state.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    private boolean onChangeViewModelIsSliderEnabled(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsSliderEnabled, int fieldId) {
        // Bit 4 only toggles the slider's enabled state.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        return true;
    }
    private boolean onChangeViewModelRasterItemsSourceSize(androidx.lifecycle.LiveData<java.lang.Float> ViewModelRasterItemsSourceSize, int fieldId) {
        // Bit 5 is the source size input to the summary group.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        return true;
    }
    private boolean onChangeViewModelProgressText(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelProgressText, int fieldId) {
        // Bit 6 only rewrites the progress text. That view's visibility follows bit 0, not this
        // value.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        return true;
    }
    private boolean onChangeViewModelRasterItemsScaledSize(androidx.lifecycle.LiveData<java.lang.Float> ViewModelRasterItemsScaledSize, int fieldId) {
        // Bit 7 is the scaled size input to the summary group.
        if (fieldId != BR._all) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed inside one lock. A change that arrives during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Locals start at their defaults (null, 0, false). A group's locals are filled only when
        // its mask matches, and the view update below uses the same mask, so a skipped group never
        // pushes its defaults to a view.
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelRasterItemsCount = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsSliderEnabled = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsCountGetValue = 0;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelProgressText = null;
        java.lang.String viewModelProgressTextGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsProgressIndicatorVisible = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelIsProgressIndicatorVisibleGetValue = false;
        androidx.lifecycle.LiveData<java.lang.Float> viewModelRasterItemsScaledSize = null;
        int progressTextVisibilityViewModelIsProgressIndicatorVisibleGetValue = 0;
        float androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsScaledSizeGetValue = 0.0f;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsUploadButtonEnabled = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelWarningText = null;
        androidx.lifecycle.LiveData<java.lang.Float> viewModelRasterItemsSourceSize = null;
        int extraMessageVisibilityViewModelWarningTextGetValue = 0;
        float androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsSourceSizeGetValue = 0.0f;
        java.lang.String viewModelWarningTextGetValue = null;
        boolean viewModelIsSliderEnabledGetValue = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelIsUploadButtonEnabledGetValue = false;
        // The view model is read once, so every group in this pass works from the same model.
        pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel viewModel = mViewModel;

        // 0x3ff covers bits 0 to 9, so any pending bit enters the read phase.
        if ((dirtyFlags & 0x3ff) != 0) {


            // 0x301 is bit 0 plus bits 8 and 9.
            if ((dirtyFlags & 0x301) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isProgressIndicatorVisible
                        viewModelIsProgressIndicatorVisible = viewModel.isProgressIndicatorVisible();
                    }
                    // Registering slot 0 replaces the observer on the previous LiveData, or drops
                    // it when the model is null. safeUnbox on the next line turns a null value or
                    // a missing LiveData into false before the visibility converter runs.
                    updateLiveDataRegistration(0, viewModelIsProgressIndicatorVisible);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isProgressIndicatorVisible.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelIsProgressIndicatorVisibleGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsProgressIndicatorVisible != null ? viewModelIsProgressIndicatorVisible.getValue() : null);

                    // read BindingConverters.booleanToVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelIsProgressIndicatorVisibleGetValue)
                    progressTextVisibilityViewModelIsProgressIndicatorVisibleGetValue = pl.com.jaldetra.dronedata.ui.util.BindingConverters.booleanToVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelIsProgressIndicatorVisibleGetValue);
            }
            // Mask 0x302 is bit 1 plus bits 8 and 9. A null warning value is passed as-is to both
            // setText and stringToVisibility.
            if ((dirtyFlags & 0x302) != 0) {

                    if (viewModel != null) {
                        // read viewModel.warningText
                        viewModelWarningText = viewModel.getWarningText();
                    }
                    updateLiveDataRegistration(1, viewModelWarningText);


                    if (viewModelWarningText != null) {
                        // read viewModel.warningText.getValue()
                        viewModelWarningTextGetValue = viewModelWarningText.getValue();
                    }

                    // read BindingConverters.stringToVisibility(viewModel.warningText.getValue())
                    extraMessageVisibilityViewModelWarningTextGetValue = pl.com.jaldetra.dronedata.ui.util.BindingConverters.stringToVisibility(viewModelWarningTextGetValue);
            }
            // Mask 0x3a4 is 0x4 | 0x20 | 0x80 | 0x300. For example, a warningText change leaves
            // only 0x2 set: 0x2 & 0x301 = 0, 0x2 & 0x302 = 0x2, and 0x2 & 0x3a4 = 0. So only the
            // warning group runs and only the extra message view changes.
            if ((dirtyFlags & 0x3a4) != 0) {

                    if (viewModel != null) {
                        // read viewModel.rasterItemsCount
                        viewModelRasterItemsCount = viewModel.getRasterItemsCount();
                    }
                    // Slots 2, 5 and 7 are registered here. Unboxing below turns a null count into
                    // 0 and null sizes into 0.0f.
                    updateLiveDataRegistration(2, viewModelRasterItemsCount);

                    if (viewModel != null) {
                        // read viewModel.rasterItemsSourceSize
                        viewModelRasterItemsSourceSize = viewModel.getRasterItemsSourceSize();
                    }
                    updateLiveDataRegistration(5, viewModelRasterItemsSourceSize);

                    if (viewModel != null) {
                        // read viewModel.rasterItemsScaledSize
                        viewModelRasterItemsScaledSize = viewModel.getRasterItemsScaledSize();
                    }
                    updateLiveDataRegistration(7, viewModelRasterItemsScaledSize);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.rasterItemsCount.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsCountGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelRasterItemsCount != null ? viewModelRasterItemsCount.getValue() : null);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.rasterItemsSourceSize.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsSourceSizeGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelRasterItemsSourceSize != null ? viewModelRasterItemsSourceSize.getValue() : null);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.rasterItemsScaledSize.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsScaledSizeGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelRasterItemsScaledSize != null ? viewModelRasterItemsScaledSize.getValue() : null);
            }
            // Mask 0x308 is bit 3 plus bits 8 and 9. A null value unboxes to false and disables
            // the button.
            if ((dirtyFlags & 0x308) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isUploadButtonEnabled
                        viewModelIsUploadButtonEnabled = viewModel.isUploadButtonEnabled();
                    }
                    updateLiveDataRegistration(3, viewModelIsUploadButtonEnabled);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isUploadButtonEnabled.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelIsUploadButtonEnabledGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsUploadButtonEnabled != null ? viewModelIsUploadButtonEnabled.getValue() : null);
            }
            // Mask 0x310 is bit 4 plus bits 8 and 9. A null value unboxes to false and disables
            // the slider.
            if ((dirtyFlags & 0x310) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isSliderEnabled
                        viewModelIsSliderEnabled = viewModel.isSliderEnabled();
                    }
                    updateLiveDataRegistration(4, viewModelIsSliderEnabled);


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isSliderEnabled.getValue())
                    viewModelIsSliderEnabledGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsSliderEnabled != null ? viewModelIsSliderEnabled.getValue() : null);
            }
            // Mask 0x340 is bit 6 plus bits 8 and 9. The text is left null when the LiveData or
            // its value is null.
            if ((dirtyFlags & 0x340) != 0) {

                    if (viewModel != null) {
                        // read viewModel.progressText
                        viewModelProgressText = viewModel.getProgressText();
                    }
                    updateLiveDataRegistration(6, viewModelProgressText);


                    if (viewModelProgressText != null) {
                        // read viewModel.progressText.getValue()
                        viewModelProgressTextGetValue = viewModelProgressText.getValue();
                    }
            }
        }
        // Each view update below repeats the mask of its read group above, so it only uses values
        // that were read in this pass.
        if ((dirtyFlags & 0x302) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.extraMessage, viewModelWarningTextGetValue);
            this.extraMessage.setVisibility(extraMessageVisibilityViewModelWarningTextGetValue);
        }
        if ((dirtyFlags & 0x301) != 0) {

            // The progress indicator and the progress text always receive the same visibility
            // value.
            this.progressIndicator.setVisibility(progressTextVisibilityViewModelIsProgressIndicatorVisibleGetValue);
            this.progressText.setVisibility(progressTextVisibilityViewModelIsProgressIndicatorVisibleGetValue);
        }
        if ((dirtyFlags & 0x340) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.progressText, viewModelProgressTextGetValue);
        }
        if ((dirtyFlags & 0x310) != 0) {

            this.slider.setEnabled(viewModelIsSliderEnabledGetValue);
        }
        if ((dirtyFlags & 0x3a4) != 0) {

            // Arguments are passed in the order count, scaled size, source size. The scaled size
            // comes before the source size.
            pl.com.jaldetra.dronedata.ui.util.BindingAdapters.setListSummary(this.summary, androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsCountGetValue, androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsScaledSizeGetValue, androidxDatabindingViewDataBindingSafeUnboxViewModelRasterItemsSourceSizeGetValue);
        }
        if ((dirtyFlags & 0x308) != 0) {

            this.uploadButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewModelIsUploadButtonEnabledGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.isProgressIndicatorVisible
        flag 1 (0x2L): viewModel.warningText
        flag 2 (0x4L): viewModel.rasterItemsCount
        flag 3 (0x8L): viewModel.isUploadButtonEnabled
        flag 4 (0x10L): viewModel.isSliderEnabled
        flag 5 (0x20L): viewModel.rasterItemsSourceSize
        flag 6 (0x40L): viewModel.progressText
        flag 7 (0x80L): viewModel.rasterItemsScaledSize
        flag 8 (0x100L): viewModel
        flag 9 (0x200L): null
    flag mapping end*/
}
