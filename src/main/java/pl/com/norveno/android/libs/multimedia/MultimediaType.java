/*
 * Links the three multimedia kinds to their layer vector attribute types, and maps back again
 * through findType.
 */
package pl.com.norveno.android.libs.multimedia;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public enum MultimediaType {

	PHOTO(LayerVectorAttributeType.PHOTO),
	MOVIE(LayerVectorAttributeType.MOVIE),
	RECORD(LayerVectorAttributeType.RECORD);
	
	public final LayerVectorAttributeType viewType;
	
	MultimediaType(LayerVectorAttributeType viewType) {
		this.viewType = viewType;
	}
	
	/**
	 * Linear search comparing by identity; findType(LayerVectorAttributeType.MOVIE) returns MOVIE,
	 * while any type not tied to one of the three constants throws IllegalArgumentException
	 * instead of returning null.
	 */
	public static MultimediaType findType(LayerVectorAttributeType viewType) {
		for (MultimediaType multimediaType : MultimediaType.values()) {
			if (multimediaType.viewType == viewType) {
				return multimediaType;
			}
		}
		throw new IllegalArgumentException(viewType + " is not multimedia view");
	}
}
