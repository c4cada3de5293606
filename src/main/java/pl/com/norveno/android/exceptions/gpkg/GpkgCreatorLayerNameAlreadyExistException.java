/*
 * Creator exception naming a layer whose name is already present; the name appears in quotes in
 * the message.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorLayerNameAlreadyExistException extends GpkgCreatorException {
	private static final long serialVersionUID = 1898857359553739436L;

	public GpkgCreatorLayerNameAlreadyExistException(String layerName) {
		super("Layer name already exist '"+layerName+"'");
	}
}
