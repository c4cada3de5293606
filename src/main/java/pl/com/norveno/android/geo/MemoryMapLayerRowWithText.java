/*
 * Makes a raw-typed row whose String tag drawing shows as a label.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

public class MemoryMapLayerRowWithText extends MemoryMapLayerRow {

	public MemoryMapLayerRowWithText(Geometry geometry,String text) {
		super(geometry, text);
	}
	

}
