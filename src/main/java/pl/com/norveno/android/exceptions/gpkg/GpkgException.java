/*
 * Package-private root of the GeoPackage exceptions, so only classes in this package can extend
 * it.
 */
package pl.com.norveno.android.exceptions.gpkg;

class GpkgException extends Exception {
	private static final long serialVersionUID = 1267447149379641471L;

	GpkgException(String reason) {
		super(reason);
	}
}
