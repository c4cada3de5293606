/*
 * Contract that lets the map view ask each component whether it is currently active.
 */
package pl.com.norveno.android.mapview.components;

/**
 * A component of the map view; while active it sees the map's touches first (when it is also a
 * touch listener).
 */
public interface MapViewComponent {

	boolean isComponentActive();
}
