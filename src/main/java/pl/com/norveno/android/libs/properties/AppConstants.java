/*
 * Holds compile-time flags and defaults: debug and strict-mode switches, a default database SRID,
 * and tile and meta-tile sizes.
 */
package pl.com.norveno.android.libs.properties;

public final class AppConstants { 
	
	public static final boolean DEBUG_MODE = false;
	public static final boolean ENABLE_STRICT_MODE = false;
	
	public static final int AML_DB_SRID_DEFAULT=2180;
	
	public static final int TILE_SIZE_DEFAULT = 256;
	public static final int META_TILE_SIZE_DEFAULT = 4;
	public static final int META_TILE_SIZE_CHEAP = 2;

	
}
