/*
 * Converts map coordinates into canvas pixel positions for a given extent and a fixed canvas size,
 * using one scale factor per axis. The y axis is flipped, so the extent's minimum y lands at the
 * canvas bottom.
 */
package pl.com.norveno.android.mapview.commons;

import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class MapPerspective {

	protected MapExtent currentExtent;
	public double widthFactor;
	public double heightFactor;

	public final int canvasWidth;
	public final int canvasHeight;

	public MapPerspective(MapExtent mapExtent, int canvasWidth, int canvasHeight) {
		super();

		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;

		this.currentExtent = mapExtent;

		// When the canvas size is not positive or the extent is null, both factors stay 0 until
		// setMapExtent is called.
		if (canvasWidth > 0 && canvasHeight > 0 && mapExtent != null) {
			updateProjectionMatrix(mapExtent);
		}
	}

	public MapExtent getMapExtent() {
		return currentExtent;
	}

	public PointF toCanvasPosition(Coordinate coordinate) {
		PointF point = new PointF();
		updateCanvasPosition(coordinate, point);
		return point;
	}

	public void updateCanvasPosition(Coordinate coordinate, PointF point) {
		// For example, an extent of 0..100 by 0..50 on a 200 × 100 canvas gives factors of 2 and
		// 2, so (25, 10) maps to (50, 100 − 20 = 80). Both values are rounded to whole pixels.
		point.set(
			Math.round(widthFactor * (coordinate.x - currentExtent.getMinX())),
			Math.round(canvasHeight - heightFactor * (coordinate.y - currentExtent.getMinY())));
	}

	public void setMapExtent(MapExtent extent) {
		// Only the extent can change, because the canvas size is final, so the factors are worked
		// out again from the new extent.
		this.currentExtent = extent;
		updateProjectionMatrix(extent);
	}

	protected void updateProjectionMatrix(MapExtent extent) {
		widthFactor = canvasWidth / extent.getWidth();
		heightFactor = canvasHeight / extent.getHeight();
	}

}
