/*
 * Implements the config form binding with two-way text binding to viewModel.exportConfig. Each of
 * three events sets a bit in mDirtyFlags and requests a rebind: a property change reported by the
 * ExportConfig, a change in the descriptionError LiveData, and a setViewModel call.
 * executeBindings then takes and clears those bits under the object lock and rereads only the
 * values whose bits are set, pushing them into the text fields and the description error. In the
 * other direction, three InverseBindingListeners, installed on the first pass, copy typed text
 * back into the ExportConfig.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.google.android.material.textfield.TextInputEditText;

import pl.com.jaldetra.dronedata.BR;
import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.datamodels.ExportConfig;
import pl.com.jaldetra.dronedata.ui.util.BindingAdapters;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;

public class FragmentConfigBindingImpl extends FragmentConfigBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Only flightHeight and confirmButton are found by id, in slots 4 and 5. Slots 0 to 3 hold the
    // root and the three expression-bound text fields, whose tags the constructor clears.
    sViewsWithIds.put(R.id.flight_height, 4);
    sViewsWithIds.put(R.id.confirm_button, 5);
  }

  @NonNull
  private final ScrollView mboundView0;

  /**
   * Runs on every text change of creationDate and writes the text into viewModel.exportConfig via
   * setCreateDate. If the view model or its ExportConfig is null the edit is dropped, so typing
   * before setViewModel leaves the model unchanged.
   */
  private InverseBindingListener creationDateandroidTextAttrChanged = new InverseBindingListener() {
      @Override
      public void onChange() {
          // Inverse of viewModel.exportConfig.createDate
          java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(creationDate);
          DataExportViewModel viewModel = mViewModel;
          ExportConfig viewModelExportConfig = null;
          boolean viewModelJavaLangObjectNull = (viewModel) != (null);
          if (viewModelJavaLangObjectNull) {
              viewModelExportConfig = viewModel.getExportConfig();

              boolean viewModelExportConfigJavaLangObjectNull = (viewModelExportConfig) != (null);
              if (viewModelExportConfigJavaLangObjectNull) {
                  viewModelExportConfig.setCreateDate(((java.lang.String) (callbackArg_0)));
              }
          }
      }
  };
  /**
   * Same pattern for the description field, written through setDescription.
   */
  private InverseBindingListener descriptionandroidTextAttrChanged = new InverseBindingListener() {
      @Override
      public void onChange() {
          // Inverse of viewModel.exportConfig.description
          java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(description);
          DataExportViewModel viewModel = mViewModel;
          ExportConfig viewModelExportConfig = null;
          boolean viewModelJavaLangObjectNull = (viewModel) != (null);
          if (viewModelJavaLangObjectNull) {
              viewModelExportConfig = viewModel.getExportConfig();

              boolean viewModelExportConfigJavaLangObjectNull = (viewModelExportConfig) != (null);
              if (viewModelExportConfigJavaLangObjectNull) {
                  viewModelExportConfig.setDescription(((java.lang.String) (callbackArg_0)));
              }
          }
      }
  };
  /**
   * Same pattern for droneModel, written through setDroneName.
   */
  private InverseBindingListener droneModelandroidTextAttrChanged = new InverseBindingListener() {
      @Override
      public void onChange() {
          // Inverse of viewModel.exportConfig.droneName
          java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(droneModel);
          DataExportViewModel viewModel = mViewModel;
          ExportConfig viewModelExportConfig = null;
          boolean viewModelJavaLangObjectNull = (viewModel) != (null);
          if (viewModelJavaLangObjectNull) {
              viewModelExportConfig = viewModel.getExportConfig();

              boolean viewModelExportConfigJavaLangObjectNull = (viewModelExportConfig) != (null);
              if (viewModelExportConfigJavaLangObjectNull) {
                  viewModelExportConfig.setDroneName(((java.lang.String) (callbackArg_0)));
              }
          }
      }
  };

  /**
   * Bits: 0x1 exportConfig variable changed, 0x2 all properties of viewModel.exportConfig changed,
   * 0x4 descriptionError changed, 0x10 viewModel set, 0x20 createDate changed, 0x40 droneName
   * changed, 0x80 full invalidation. Starting at -1 marks everything pending until the
   * constructor's invalidateAll replaces it with 0x80.
   */
  private long mDirtyFlags = -1L;

  public FragmentConfigBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Six slots. The indices unpacked in the private constructor must match the slots filled
    // during mapping.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private FragmentConfigBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Three observable sources: slot 0 is exportConfig, slot 1 is viewModel.exportConfig and slot
    // 2 is viewModel.descriptionError, matching the cases in onFieldChange.
    super(bindingComponent, root, 3
        , (android.widget.Button) bindings[5]
        , (com.google.android.material.textfield.TextInputEditText) bindings[2]
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (android.widget.AutoCompleteTextView) bindings[3]
        , (com.google.android.material.textfield.TextInputEditText) bindings[4]
        );
    this.creationDate.setTag(null);
    this.description.setTag(null);
    this.droneModel.setTag(null);
    this.mboundView0 = (android.widget.ScrollView) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x80 alone falls inside every mask tested in executeBindings, so one pass refreshes all
        // texts, the error and the watchers.
        mDirtyFlags = 0x80L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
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
    // Returns false for an unknown id, so the caller can tell that the variable does not belong to
    // this layout.
    if (BR.fragmentCls == variableId) {
      setFragmentCls((Class) variable);
    }
    else if (BR.exportConfig == variableId) {
      setExportConfig((ExportConfig) variable);
    }
    else if (BR.viewModel == variableId) {
      setViewModel((DataExportViewModel) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setFragmentCls(@Nullable Class FragmentCls) {
    // Only stores the value. No dirty bit is set and no rebind is requested.
    this.mFragmentCls = FragmentCls;
  }

  @Override
  public void setExportConfig(@Nullable ExportConfig ExportConfig) {
    // Like setFragmentCls, the field changes without a rebind.
    this.mExportConfig = ExportConfig;
  }

  @Override
  public void setViewModel(@Nullable DataExportViewModel ViewModel) {
    // Marks bit 0x10, which every data mask contains. The next pass therefore rereads
    // exportConfig, its three strings and descriptionError from the new view model and
    // re-registers listeners on the new objects.
    this.mViewModel = ViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The library calls this when a registered source reports a change. Returning true means a bit
    // was set and a rebind is needed.
    switch (localFieldId) {
      case 0 :
        return onChangeExportConfig((ExportConfig) object, fieldId);
      case 1 :
        return onChangeViewModelExportConfig((ExportConfig) object, fieldId);
      case 2 :
        return onChangeViewModelDescriptionError((LiveData<java.lang.Integer>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeExportConfig(ExportConfig ExportConfig, int fieldId) {
    // Only a notification covering all properties counts. A single-property change of this object
    // returns false.
    if (fieldId == BR._all) {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  private boolean onChangeViewModelExportConfig(ExportConfig ViewModelExportConfig, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    // Single-property changes get their own bits so that only that field's text is reset.
    // description has no bit of its own, so its text is refreshed through 0x2, 0x10 or 0x80.
    if (fieldId == BR.createDate) {
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        return true;
    }
    if (fieldId == BR.droneName) {
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        return true;
    }
    return false;
  }
  private boolean onChangeViewModelDescriptionError(LiveData<java.lang.Integer> ViewModelDescriptionError, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshot and clear under the lock, so a change arriving during this pass sets fresh bits
      // for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String viewModelExportConfigDescription = null;
    java.lang.Integer viewModelDescriptionErrorValue = null;
    java.lang.String viewModelExportConfigCreateDate = null;
    java.lang.String viewModelExportConfigDroneName = null;
    pl.com.jaldetra.dronedata.datamodels.ExportConfig viewModelExportConfig = null;
    pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel viewModel = mViewModel;
    androidx.lifecycle.LiveData<java.lang.Integer> viewModelDescriptionError = null;

    // 0xf6 combines every bit that needs values read from the view model.
    if ((dirtyFlags & 0xf6L) != 0) {


        if ((dirtyFlags & 0xf2L) != 0) {
                if (viewModel != null) {
                    // read viewModel.exportConfig
                    viewModelExportConfig = viewModel.getExportConfig();
                }
                // Moves the slot-1 listener to the current ExportConfig, or removes it when that
                // is null, so property changes of the new object reach
                // onChangeViewModelExportConfig.
                updateRegistration(1, viewModelExportConfig);


                // Example: a createDate change sets only 0x20. Because 0x20 & 0xb2 is nonzero,
                // createDate is read. Because 0x20 & 0x92 and 0x20 & 0xd2 are zero, description
                // and droneName keep their current text.
                if (((dirtyFlags & 0xb2L) != 0) && (viewModelExportConfig != null)) {
                    // read viewModel.exportConfig.createDate
                    viewModelExportConfigCreateDate = viewModelExportConfig.getCreateDate();
                }
                if (((dirtyFlags & 0x92L) != 0) && (viewModelExportConfig != null)) {
                    // read viewModel.exportConfig.description
                    viewModelExportConfigDescription = viewModelExportConfig.getDescription();
                }
                if (((dirtyFlags & 0xd2L) != 0) && (viewModelExportConfig != null)) {
                    // read viewModel.exportConfig.droneName
                    viewModelExportConfigDroneName = viewModelExportConfig.getDroneName();
                }
        }
        if ((dirtyFlags & 0x94L) != 0) {


                if (viewModel != null) {
                    // read viewModel.descriptionError
                    viewModelDescriptionError = viewModel.getDescriptionError();
                }
                // Observes the LiveData in slot 2. Its updates reach onFieldChange only while the
                // binding has a lifecycle owner.
                updateLiveDataRegistration(2, viewModelDescriptionError);


                if (viewModelDescriptionError != null) {
                    // read viewModel.descriptionError.getValue()
                    viewModelDescriptionErrorValue = viewModelDescriptionError.getValue();
                }
        }
    }
    if ((dirtyFlags & 0xb2L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.creationDate, viewModelExportConfigCreateDate);
    }
    if ((dirtyFlags & 0x80L) != 0) {
        // The watchers are attached only on the invalidation pass, and they feed the inverse
        // listeners defined above.
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.creationDate, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, creationDateandroidTextAttrChanged);
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.description, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, descriptionandroidTextAttrChanged);
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.droneModel, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, droneModelandroidTextAttrChanged);
    }
    if ((dirtyFlags & 0x92L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, viewModelExportConfigDescription);
    }
    if ((dirtyFlags & 0x94L) != 0) {
        // Hands the Integer error value, which may be null, to BindingAdapters.setError for the
        // description field.
        BindingAdapters.setError(this.description, viewModelDescriptionErrorValue);
    }
    if ((dirtyFlags & 0xd2L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.droneModel, viewModelExportConfigDroneName);
    }
  }
}
