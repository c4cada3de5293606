/*
 * Typed holder for the fragment_config form layout. It exposes the confirm button, three text
 * inputs and the drone model picker. It also declares three bindable variables, fragmentCls,
 * exportConfig and viewModel, whose setters the subclass implements. Callers inflate or bind
 * through the static factories and then assign the variables. In FragmentConfigBindingImpl the
 * view model drives the displayed text, and edits made in the form flow back into the view model's
 * ExportConfig.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.datamodels.ExportConfig;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;

public abstract class FragmentConfigBinding extends ViewDataBinding {
  @NonNull
  public final Button confirmButton;

  @NonNull
  public final TextInputEditText creationDate;

  @NonNull
  public final TextInputEditText description;

  @NonNull
  public final AutoCompleteTextView droneModel;

  @NonNull
  public final TextInputEditText flightHeight;

  /**
   * Read by layout expressions. The getters below return whatever the last setter stored, or null
   * before any setter call.
   */
  @Bindable
  protected Class mFragmentCls;

  @Bindable
  protected ExportConfig mExportConfig;

  @Bindable
  protected DataExportViewModel mViewModel;

  /**
   * The five views arrive already looked up by the subclass. _localFieldCount tells the base class
   * how many observable sources may be registered.
   */
  protected FragmentConfigBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button confirmButton, TextInputEditText creationDate, TextInputEditText description,
      AutoCompleteTextView droneModel, TextInputEditText flightHeight) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmButton = confirmButton;
    this.creationDate = creationDate;
    this.description = description;
    this.droneModel = droneModel;
    this.flightHeight = flightHeight;
  }

  /**
   * Abstract, so the subclass decides whether assigning the variable schedules a rebind.
   */
  public abstract void setFragmentCls(@Nullable Class fragmentCls);

  @Nullable
  public Class getFragmentCls() {
    return mFragmentCls;
  }

  public abstract void setExportConfig(@Nullable ExportConfig exportConfig);

  @Nullable
  public ExportConfig getExportConfig() {
    return mExportConfig;
  }

  /**
   * In the subclass, this setter links the form's text to the view model's ExportConfig.
   */
  public abstract void setViewModel(@Nullable DataExportViewModel viewModel);

  @Nullable
  public DataExportViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentConfigBinding>inflateInternal(inflater, R.layout.fragment_config, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the caller adds getRoot() to its own hierarchy.
    return ViewDataBinding.<FragmentConfigBinding>inflateInternal(inflater, R.layout.fragment_config, null, false, component);
  }

  public static FragmentConfigBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentConfigBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from fragment_config instead of inflating a new one.
    return (FragmentConfigBinding)bind(component, view, R.layout.fragment_config);
  }
}
