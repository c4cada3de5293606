/*
 * Typed view holder for the activity_drone_data layout. It exposes that layout's
 * FragmentContainerView and offers static factories that either inflate the layout or bind a view
 * that is already inflated. ActivityDroneDataBindingImpl does the concrete view lookup and
 * bookkeeping, so callers go through inflate or bind rather than constructors.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import pl.com.jaldetra.dronedata.R;

public abstract class ActivityDroneDataBinding extends ViewDataBinding {
  @NonNull
  public final FragmentContainerView fragmentContainerView;

  /**
   * Receives the container view already located by the subclass. _localFieldCount tells the base
   * class how many observable sources the subclass may register.
   */
  protected ActivityDroneDataBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainerView = fragmentContainerView;
  }

  @NonNull
  public static ActivityDroneDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component, so no custom adapter component is injected.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDroneDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityDroneDataBinding>inflateInternal(inflater, R.layout.activity_drone_data, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDroneDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must place getRoot() in its own
    // hierarchy.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDroneDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityDroneDataBinding>inflateInternal(inflater, R.layout.activity_drone_data, null, false, component);
  }

  public static ActivityDroneDataBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityDroneDataBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes the layout id along, so the library picks the matching binding implementation for a
    // view that is already inflated.
    return (ActivityDroneDataBinding)bind(component, view, R.layout.activity_drone_data);
  }
}
