package pl.com.norveno.android.mapview.maptools;

/**
 * Realizuje powiekszenie przyblizenie/ podgladu mapy
 */
public class ZoomButtonScreenTool extends ZoomScreenTool {
	/**
	 * zoomIncrement is handed on unchanged; the zoom is applied by the base class.
	 */
	public ZoomButtonScreenTool(int zoomIncrement) {
		super(MapToolType.ZOOM_BUTTON, zoomIncrement);
	}
}
