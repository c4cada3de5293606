/*
 * Routing modes, each with a string key that get maps back to its constant.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import java.util.HashMap;
import java.util.Map;

public enum PathFinderModes {
	OPTIMAL("optimal"), SHORTEST("shortest");
	private final String mode;
	private static final Map<String, PathFinderModes> lookup = new HashMap<String, PathFinderModes>();

	private PathFinderModes(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Returns null for any string other than the exact, case-sensitive keys "optimal" and
	 * "shortest".
	 */
	public static PathFinderModes get(String mode) {
		return lookup.get(mode);
	}

	static {
		// Filled once when the class is initialised; two constants sharing a key would leave only
		// the later one in the map.
		for (PathFinderModes pathFinderMode : PathFinderModes.values()) {
			lookup.put(pathFinderMode.getMode(), pathFinderMode);
		}
	}
}
