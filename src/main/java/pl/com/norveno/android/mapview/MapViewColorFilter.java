/*
 * Gives each color filter an integer id, where -1 means no filter, and turns an id back into the
 * constant with valueOf(int).
 */
package pl.com.norveno.android.mapview;

public enum MapViewColorFilter {

    NO_FILTER(-1), HIGH_CONTRAST(0), GRAY_SCALE(1);

    final public int filterId;

    MapViewColorFilter(int filterId) {
        this.filterId = filterId;
    }

    /**
     * Scans every constant in turn, and an id with no match, such as 2, throws
     * IllegalArgumentException instead of returning null.
     */
    public static MapViewColorFilter valueOf(int id) {
        for (MapViewColorFilter filter : MapViewColorFilter.values()) {
            if (filter.filterId == id) {
                return filter;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown color filter with filterId=%d.", id));
    }
}
