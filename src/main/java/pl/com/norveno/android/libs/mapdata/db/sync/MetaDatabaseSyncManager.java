/*
 * Empty class with no fields or methods, holding no state.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

public class MetaDatabaseSyncManager {
}
