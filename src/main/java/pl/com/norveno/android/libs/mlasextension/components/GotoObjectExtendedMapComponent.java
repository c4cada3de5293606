/*
 * Goto-object map component whose only change is raising the maximum number of goto objects to
 * 100000; everything else is inherited from the base component.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectExtendedMapComponent extends GotoObjectMapComponent {
    private static final int MAX_GOTO_POINTS_LIMIT = 100000;

    public GotoObjectExtendedMapComponent(MapComponent mapComponent) {
        super(mapComponent);
    }

    @Override
    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_POINTS_LIMIT;
    }
}
