/*
 * Typed holder for the fragment_raster_list layout. It exposes nine views of a list screen, among
 * them a RecyclerView, a Slider, an upload Button, progress views and several TextViews, plus one
 * bindable view model variable. setViewModel is abstract, so a concrete subclass decides how the
 * view model feeds these views. Callers obtain an instance through inflate or bind and then assign
 * the view model.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;

public abstract class FragmentRasterListBinding extends ViewDataBinding {
  /**
   * Each view is final and non-null once constructed. They are looked up once when the binding is
   * created, so code should read these fields instead of calling findViewById.
   */
  @NonNull
  public final TextView extraMessage;

  @NonNull
  public final LinearLayout listHeader;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView resolution;

  @NonNull
  public final Slider slider;

  @NonNull
  public final TextView summary;

  @NonNull
  public final Button uploadButton;

  /**
   * Null until setViewModel is called. getViewModel returns this field as is.
   */
  @Bindable
  protected DataExportViewModel mViewModel;

  /**
   * The subclass passes the nine views positionally in this order. Swapping two arguments of the
   * same type, such as two of the four TextViews, would compile but bind the wrong views.
   */
  protected FragmentRasterListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView extraMessage, LinearLayout listHeader, CircularProgressIndicator progressIndicator,
      TextView progressText, RecyclerView recyclerView, TextView resolution, Slider slider,
      TextView summary, Button uploadButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.extraMessage = extraMessage;
    this.listHeader = listHeader;
    this.progressIndicator = progressIndicator;
    this.progressText = progressText;
    this.recyclerView = recyclerView;
    this.resolution = resolution;
    this.slider = slider;
    this.summary = summary;
    this.uploadButton = uploadButton;
  }

  /**
   * Abstract, so whether assigning the view model triggers a rebind is left to the concrete
   * binding.
   */
  public abstract void setViewModel(@Nullable DataExportViewModel viewModel);

  @Nullable
  public DataExportViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component. With attachToRoot false, the root only supplies layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentRasterListBinding>inflateInternal(inflater, R.layout.fragment_raster_list, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentRasterListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the caller must attach getRoot().
    return ViewDataBinding.<FragmentRasterListBinding>inflateInternal(inflater, R.layout.fragment_raster_list, null, false, component);
  }

  public static FragmentRasterListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentRasterListBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an already inflated fragment_raster_list view rather than inflating a new one.
    return (FragmentRasterListBinding)bind(component, view, R.layout.fragment_raster_list);
  }
}
