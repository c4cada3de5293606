/*
 * Toolbar entry that starts the extent picker by broadcasting "mapView:startExtentPicker" on the
 * map component's local broadcast manager. The map-tool start sends the bare intent. The context
 * start first turns the given screen point into map coordinates and attaches it as "centerPoint".
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ExtentPickerToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public ExtentPickerToolbarItem() {
        super(R.drawable.measure_area, R.string.extent_picker_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startExtentPicker"));
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF mapCenterScreenCoords) {
        // The screen pixels become a MapPoint here, so the receiver gets map coordinates; the
        // measure tools send the raw screen PointF instead.
        MapPoint mapCenterMapCoords = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(mapCenterScreenCoords.x, mapCenterScreenCoords.y);
        Intent intent = new Intent("mapView:startExtentPicker");
        intent.putExtra("centerPoint", mapCenterMapCoords);
        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
