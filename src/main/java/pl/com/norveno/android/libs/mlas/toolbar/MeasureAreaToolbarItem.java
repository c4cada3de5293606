/*
 * Toolbar entry that starts area measurement by broadcasting "mapView:startMeasureArea" on the map
 * component's local broadcast manager; the context variant also attaches the given screen point as
 * "startingPoint".
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasureAreaToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

    public MeasureAreaToolbarItem() {
        super(R.drawable.measure_area, R.string.measure_area_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startMeasureArea"));
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF mapCenterScreenCoords) {
        Intent intent = new Intent("mapView:startMeasureArea");
        // The PointF goes into the extra as is, in screen pixels; being Parcelable, it can be
        // carried by the intent.
        intent.putExtra("startingPoint", mapCenterScreenCoords);
        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
