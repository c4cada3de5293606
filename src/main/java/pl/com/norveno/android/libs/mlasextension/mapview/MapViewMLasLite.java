/*
 * Provides a map view variant with its own layout and a forest search button. A tap broadcasts
 * "forrest:forestSearch" through the map component's local broadcast manager, and a long click
 * uses the shared content-description handler. Recycling also recycles the ForestGUIManager.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.ForestGUIManager;

public class MapViewMLasLite extends MapViewExtended {

  /**
   * Field initializers run after the superclass constructor returns, so they see the mapComponent
   * and views that the superclass has already set up.
   */
  private final ForestGUIManager forestGUIManager = new ForestGUIManager(this, mapComponent);

  private View forestInfoSearchButton = findViewById(R.id.map_view_forest_info_searchButton);


  public MapViewMLasLite(Context context, AttributeSet attrs) {
    super(context, attrs);

    forestInfoSearchButton.setOnClickListener(new ForestSearchButtonClickListener());
    forestInfoSearchButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
  }

  public void setForestInfoSearchButtonSelection(boolean selected) {
    forestInfoSearchButton.setSelected(selected);
  }

  @Override
  public boolean isRecycled() {
    return recycled;
  }

  @Override
  public void recycle() {
    super.recycle();
    // The flag is set only after the base recycle has finished, and isRecycled reports this same
    // field.
    recycled = true;
    forestGUIManager.recycle();
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.map_view_mlas_lite;
  }

  protected class ForestSearchButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      final int vid = view.getId();
      // The id is checked even though this listener is attached only to the search button.
      if (vid == R.id.map_view_forest_info_searchButton) {
        // The action string must match the receivers' filter exactly, including its spelling.
        mapComponent.getLocalBroadcastManager().sendBroadcast(
            new Intent("forrest:forestSearch"));
      }
    }
  }
}
