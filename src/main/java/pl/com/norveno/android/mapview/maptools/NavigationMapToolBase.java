/*
 * Stores the type each subclass hands in and supplies defaults that subclasses may override, as
 * PinchingZoomTool does for the drawing mode.
 */
package pl.com.norveno.android.mapview.maptools;

/**
 * Base of the navigation tools: keeps the tool type; the map is redrawn from memory under it and
 * the map's tasks go on while it runs.
 */
public abstract class NavigationMapToolBase extends MapToolBase implements NavigationMapTool {

	private final MapToolType toolType;

	protected NavigationMapToolBase(MapToolType toolType) {
		this.toolType = toolType;
	}

	@Override
	public MapToolType getToolType() {
		return toolType;
	}

	/**
	 * Default mode; tools that paint the map themselves override it.
	 */
	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE;
	}

	@Override
	public boolean shouldPauseTasksBeforeExecution() {
		return false;
	}
}
