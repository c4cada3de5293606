/*
 * An immutable pair of a requested map id and a flag that asks for the databases to be reloaded.
 * EMPTY uses id -1 and no reload.
 */
package pl.com.norveno.android.mapview.commons;

public class MapLoaderConfig {
    private final int requestedMapId;
    private final boolean reloadDb;
    public final static MapLoaderConfig EMPTY = new MapLoaderConfig(-1, false);

    /**
     * Leaves the reload flag false.
     */
    public MapLoaderConfig(int requestedMapId) {
        this(requestedMapId, false);
    }

    public MapLoaderConfig(int requestedMapId, boolean reloadDb) {
        this.requestedMapId = requestedMapId;
        this.reloadDb = reloadDb;
    }

    public int getRequestedMapId() {
        return requestedMapId;
    }

    public boolean isReloadDb() {
        return reloadDb;
    }
}
