/*
 * Two-way switch read through NavigationMapTool.getDrawMapInBackgroundMode; NavigationMapToolBase
 * defaults to the memory-cache mode.
 */
package pl.com.norveno.android.mapview.maptools;

/**
 * How the map view draws the map under an executing navigation tool: not at all (the tool draws
 * it itself), or redrawn from the tiles held in memory.
 */
public enum DrawMapInBackgroundMode {
	DO_NOT_DRAW, DRAW_FROM_MEM_CACHE
}
