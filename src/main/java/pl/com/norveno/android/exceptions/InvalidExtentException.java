/*
 * Checked exception for a rejected map extent; its message embeds the extent's serialized form
 * from MapExtent.serialize.
 */
package pl.com.norveno.android.exceptions;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class InvalidExtentException extends Exception{
	private static final long serialVersionUID = 7034315199666431037L;

	public InvalidExtentException(MapExtent extent) {
		super("Invalid extent: " + extent.serialize());
	}
}
