/*
 * Adds to MapTool the tool's type, how the map is drawn beneath it, and whether queued map tasks
 * pause before it runs.
 */
package pl.com.norveno.android.mapview.maptools;

/**
 * A map tool that moves or zooms the map view; one runs at a time, queued by MapToolExecutor.
 */
public interface NavigationMapTool extends MapTool {

	MapToolType getToolType();

	DrawMapInBackgroundMode getDrawMapInBackgroundMode();

	boolean shouldPauseTasksBeforeExecution();
}
