/*
 * Plain enum of three states with no fields or methods of its own.
 */
package pl.com.norveno.android.mapview.maptools;

/**
 * Life cycle of a map tool: READY until executed, EXECUTING while it runs, FINISHED at the end.
 */
public enum MapToolStatus {
	READY, EXECUTING, FINISHED
}
