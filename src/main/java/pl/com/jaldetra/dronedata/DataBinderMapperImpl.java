/*
 * Builds binding objects for four layouts of this module and translates between layout tags,
 * layout resource ids and binding property ids. A resource id is first mapped to a small local
 * constant. The view's tag must then equal the expected "layout/<name>_0" string before the
 * matching binding class is built. Two nested tables answer the reverse lookups, and
 * collectDependencies lists one further mapper from the androidx base adapters package.
 */
package pl.com.jaldetra.dronedata;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.jaldetra.dronedata.databinding.ActivityDroneDataBindingImpl;
import pl.com.jaldetra.dronedata.databinding.FragmentConfigBindingImpl;
import pl.com.jaldetra.dronedata.databinding.FragmentRasterListBindingImpl;
import pl.com.jaldetra.dronedata.databinding.ItemRasterListBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, and the
   * callers treat 0 as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYDRONEDATA = 1;

  private static final int LAYOUT_FRAGMENTCONFIG = 2;

  private static final int LAYOUT_FRAGMENTRASTERLIST = 3;

  private static final int LAYOUT_ITEMRASTERLIST = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(pl.com.jaldetra.dronedata.R.layout.activity_drone_data, LAYOUT_ACTIVITYDRONEDATA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(pl.com.jaldetra.dronedata.R.layout.fragment_config, LAYOUT_FRAGMENTCONFIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(pl.com.jaldetra.dronedata.R.layout.fragment_raster_list, LAYOUT_FRAGMENTRASTERLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(pl.com.jaldetra.dronedata.R.layout.item_raster_list, LAYOUT_ITEMRASTERLIST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layoutId that is not in the table yields 0, so the method skips the switch and returns
    // null instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag cannot be matched to a layout variant, so this case throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDRONEDATA: {
          // Example: R.layout.fragment_config maps to local id 2, and only a view tagged exactly
          // "layout/fragment_config_0" gets a FragmentConfigBindingImpl; any other tag throws
          // IllegalArgumentException.
          if ("layout/activity_drone_data_0".equals(tag)) {
            return new ActivityDroneDataBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_drone_data is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONFIG: {
          if ("layout/fragment_config_0".equals(tag)) {
            return new FragmentConfigBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_config is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRASTERLIST: {
          if ("layout/fragment_raster_list_0".equals(tag)) {
            return new FragmentRasterListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_raster_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMRASTERLIST: {
          if ("layout/item_raster_list_0".equals(tag)) {
            return new ItemRasterListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_raster_list is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the tag of views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so even a known layout whose first view is tagged ends with null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverses the tag check: a tag such as "layout/item_raster_list_0" maps to its R.layout id,
    // while an unknown or null tag gives 0.
    final Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id outside 0 to 9, and that null is returned to the
    // caller.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * These numbers must match BR's constants, or a conversion returns the wrong name.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(10);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "createDate");
      sKeys.put(2, "description");
      sKeys.put(3, "droneName");
      sKeys.put(4, "exportConfig");
      sKeys.put(5, "flightHeight");
      sKeys.put(6, "fragmentCls");
      sKeys.put(7, "item");
      sKeys.put(8, "scaleFactor");
      sKeys.put(9, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The keys are the same tag strings that getDataBinder compares against, so a renamed tag must
     * be changed in both places.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/activity_drone_data_0", pl.com.jaldetra.dronedata.R.layout.activity_drone_data);
      sKeys.put("layout/fragment_config_0", pl.com.jaldetra.dronedata.R.layout.fragment_config);
      sKeys.put("layout/fragment_raster_list_0", pl.com.jaldetra.dronedata.R.layout.fragment_raster_list);
      sKeys.put("layout/item_raster_list_0", pl.com.jaldetra.dronedata.R.layout.item_raster_list);
    }
  }
}
