/*
 * Carries a single EventType that is fixed at construction and read back through getType, so
 * whoever handles the event can branch on its kind.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

public class MapViewExtendedEvent {
    private final EventType eventType;

    public MapViewExtendedEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getType() {
        return eventType;
    }

    public enum EventType {
        SEARCH,
        NO_SURVEY_LAYERS,
        RESTORE_SURVEY_SOURCE,
        REMOVE_SURVEY_COORDS,
        STOP_SURVEY,
        RELOAD_MAP,
        RESUME_CLEAN_UP
    }
}
