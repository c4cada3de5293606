/*
 * Factory that returns a GotoObjectExtendedMapComponent wrapping the given map component, so
 * callers of the base factory type get the raised goto-object limit.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;

public class GotoObjectExtendedMapComponentFactory extends GotoObjectMapComponentFactory {
    @Override
    public GotoObjectMapComponent create(MapComponent mapComponent) {
        return new GotoObjectExtendedMapComponent(mapComponent);
    }
}
