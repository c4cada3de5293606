/*
 * Creator exception with a fixed message: all tiles on one zoom level must share one tile size and
 * pixel size.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorInvalidMatrixException extends GpkgCreatorException {
	private static final long serialVersionUID = -4639050983055049651L;

	public GpkgCreatorInvalidMatrixException() {
		super("Invalid matrix. Every tile on the same zoom level has to have exactly the same tile size and pixel size");
	}
}
