package pl.com.norveno.android.mapview.maptools;

/**
 * Narzędzie pozwalające zmienić skalę widoku i przerysowanie okna mapy.
 */
public class ZoomTouchScreenTool extends ZoomScreenTool {

	/**
	 * Positive offsets zoom in towards getMaxScaleIndex(), negative ones zoom out towards index 0.
	 */
	public ZoomTouchScreenTool(int scaleIndexOffset) {
		super(MapToolType.ZOOM_TOUCH, scaleIndexOffset);
	}

}
