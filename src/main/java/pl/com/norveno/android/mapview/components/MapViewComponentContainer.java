package pl.com.norveno.android.mapview.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 *
 * This class serves the role of container for all {@link MapViewComponent} objects.
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class MapViewComponentContainer {

    private final ArrayList<MapViewComponent> components = new ArrayList<>();

    /**
     * Adds the component to the container.
     *
     * @param component Component to add.
     */
    public void addComponent(MapViewComponent component){
        // Duplicates are not checked; a component added twice receives touches twice.
        components.add(component);
    }

    /**
     * Returns the first component of the requested type. This implementation uses
     * linear search of the container.
     *
     * @param componentClass Class type of the component.
     * @param <T> Requested type of the component.
     * @return Component found or {@code null}.
     */
    public <T extends MapViewComponent> T getComponent(Class<T> componentClass) {
        // Order of addition decides which component wins when several match the type.
        for (MapViewComponent component : components) {
            if (componentClass.isInstance(component)) {
                return componentClass.cast(component);
            }
        }
        return null;
    }

    /**
     * Allows all components to handle the touch event.
     *
     * @param v The view on which the touch occurred.
     * @param e Touch event to handle.
     * @return <c>true</c> if at least one component handled the touch, <c>false</c> otherwise.
     */
    public boolean touchHandle(View v, MotionEvent e) {
        // Components are tried in order of addition; the first active listener returning true
        // consumes the event and later ones never see it.
        for (MapViewComponent component : components) {
            if (component.isComponentActive()) {
                if (component instanceof View.OnTouchListener) {
                    if (((View.OnTouchListener) component).onTouch(v, e)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the component from container.
     * @param component Component to remove.
     * @return <c>true</c> if component was cleared from the list of the components.
     * For more about the interpretation of this value see {@link ArrayList#remove(Object)}.
     */
    public boolean removeComponent(MapViewComponent component) {
        // Removes only the first occurrence, compared with equals.
        return this.components.remove(component);
    }
}
