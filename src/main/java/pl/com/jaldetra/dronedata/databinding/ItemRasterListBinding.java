/*
 * Declares the binding for the raster list item layout. It holds the four views of that layout and
 * the bound RasterItem. Its static inflate and bind factories build the concrete binding through
 * ViewDataBinding for R.layout.item_raster_list. Overloads without a component use
 * DataBindingUtil's default component. setItem is left to the subclass, which stores the item and
 * schedules the rebind.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.datamodels.RasterItem;

public abstract class ItemRasterListBinding extends ViewDataBinding {
  @NonNull
  public final View icon;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView sourceSize;

  /**
   * mItem is written by the subclass's setItem and is null until then. getItem returns it
   * unchanged.
   */
  @Bindable
  protected RasterItem mItem;

  /**
   * _localFieldCount is the number of observable slots the subclass tracks. The four views are
   * passed in already looked up and cast.
   */
  protected ItemRasterListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View icon, TextView itemSubtitle, TextView itemTitle, TextView sourceSize) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.itemSubtitle = itemSubtitle;
    this.itemTitle = itemTitle;
    this.sourceSize = sourceSize;
  }

  public abstract void setItem(@Nullable RasterItem item);

  @Nullable
  public RasterItem getItem() {
    return mItem;
  }

  @NonNull
  public static ItemRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the component overload. When attachToRoot is true, the inflated layout is added
    // to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemRasterListBinding>inflateInternal(inflater, R.layout.item_raster_list, root, attachToRoot, component);
  }

  @NonNull
  public static ItemRasterListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToRoot false, so the returned view is not attached to
    // anything.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemRasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemRasterListBinding>inflateInternal(inflater, R.layout.item_raster_list, null, false, component);
  }

  public static ItemRasterListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemRasterListBinding bind(@NonNull View view, @Nullable Object component) {
    // Asks the base class for the binding of the given view under the item layout and casts the
    // result. The view is expected to be the root of an item_raster_list layout.
    return (ItemRasterListBinding)bind(component, view, R.layout.item_raster_list);
  }
}
