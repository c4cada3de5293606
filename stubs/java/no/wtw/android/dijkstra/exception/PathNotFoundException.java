// Stand-in for the no.wtw.android dijkstra library (not served): no path leads to the target.
package no.wtw.android.dijkstra.exception;

public class PathNotFoundException extends Exception {
	public PathNotFoundException() {
		super("Path not found");
	}
}
