/*
 * Static accessors over one SharedPreferences file. When a key was never written, each getter
 * falls back to the default of the stored vehicle type, so the limits follow the CarTypes entry
 * until save writes explicit values. The limits are kept as the text that was typed, and the float
 * getters parse that text on each read. save writes all nine keys in one edit. Before the first
 * save everything reads from OPTIMAL mode and the CAR defaults.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the path finder settings (search mode, vehicle and its limits) in the private
 * "pathfinder" preferences. A limit stored as an empty string means no limit and reads as 0.
 */
public class PathFinderPersister {
	/**
	 * File name and keys; renaming any of them leaves values already stored under the old name
	 * unread.
	 */
	private static final String PREFS = "pathfinder";
	private static final String MODE = "mode";
	private static final String CAR_TYPE = "carType";
	private static final String LOAD_CAPACITY = "loadCapacity";
	private static final String MIN_HORIZONTAL_GAUGE = "minHorizontalGauge";
	private static final String MIN_VERTICAL_GAUGE = "minVerticalGauge";
	private static final String MIN_ROAD_WIDTH = "minRoadWidth";
	private static final String AVOID_BAD_CONDITION_ROADS = "avoidBadConditionRoads";
	private static final String AVOID_OVERNORMATIVE_SLOPE = "avoidOvernormativeSlope";
	private static final String IGNORE_NO_ENTRY = "ignoreNoEntry";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static PathFinderModes getMode(Context context) {
		// If PathFinderModes.get returns null for the stored string, OPTIMAL is used.
		PathFinderModes mode = PathFinderModes.get(prefs(context).getString(MODE, PathFinderModes.OPTIMAL.getMode()));
		return mode == null ? PathFinderModes.OPTIMAL : mode;
	}

	public static CarTypes getCarType(Context context) {
		// Stored as the enum constant name; valueOf throws IllegalArgumentException for a name
		// that matches no CarTypes constant.
		return CarTypes.valueOf(prefs(context).getString(CAR_TYPE, CarTypes.CAR.name()));
	}

	public static String getLoadCapacityText(Context context) {
		// The default comes from the vehicle currently stored, so a limit that was never saved
		// changes with the vehicle type.
		return prefs(context).getString(LOAD_CAPACITY, getCarType(context).loadCapacity);
	}

	public static String getMinHorizontalGaugeText(Context context) {
		return prefs(context).getString(MIN_HORIZONTAL_GAUGE, getCarType(context).minHorizontalGauge);
	}

	public static String getMinVerticalGaugeText(Context context) {
		return prefs(context).getString(MIN_VERTICAL_GAUGE, getCarType(context).minVerticalGauge);
	}

	public static String getMinRoadWidthText(Context context) {
		return prefs(context).getString(MIN_ROAD_WIDTH, getCarType(context).minRoadWidth);
	}

	/**
	 * Example: stored text " 3,5 " reads as 3.5f, and "abc" reads as 0.
	 */
	public static float getLoadCapacity(Context context) {
		return toFloat(getLoadCapacityText(context));
	}

	public static float getMinHorizontalGauge(Context context) {
		return toFloat(getMinHorizontalGaugeText(context));
	}

	public static float getMinVerticalGauge(Context context) {
		return toFloat(getMinVerticalGaugeText(context));
	}

	public static float getMinRoadWidth(Context context) {
		return toFloat(getMinRoadWidthText(context));
	}

	public static boolean isAvoidBadConditionRoadsEnabled(Context context) {
		return prefs(context).getBoolean(AVOID_BAD_CONDITION_ROADS, getCarType(context).avoidBadConditionRoads);
	}

	public static boolean isAvoidOvernormativeSlopeEnabled(Context context) {
		return prefs(context).getBoolean(AVOID_OVERNORMATIVE_SLOPE, getCarType(context).avoidOvernormativeSlope);
	}

	public static boolean isIgnoreNoEntryEnabled(Context context) {
		// Unlike the other flags, this one has no vehicle default and starts as false.
		return prefs(context).getBoolean(IGNORE_NO_ENTRY, false);
	}

	public static void save(Context context, PathFinderModes mode, CarTypes carType, String loadCapacity,
			String minHorizontalGauge, String minVerticalGauge, String minRoadWidth,
			boolean avoidBadConditionRoads, boolean avoidOvernormativeSlope, boolean ignoreNoEntry) {
		// All keys go into one editor, and commit writes them to disk before returning, so a later
		// reader never sees a half-saved set.
		prefs(context).edit()
				.putString(MODE, mode.getMode())
				.putString(CAR_TYPE, carType.name())
				.putString(LOAD_CAPACITY, loadCapacity)
				.putString(MIN_HORIZONTAL_GAUGE, minHorizontalGauge)
				.putString(MIN_VERTICAL_GAUGE, minVerticalGauge)
				.putString(MIN_ROAD_WIDTH, minRoadWidth)
				.putBoolean(AVOID_BAD_CONDITION_ROADS, avoidBadConditionRoads)
				.putBoolean(AVOID_OVERNORMATIVE_SLOPE, avoidOvernormativeSlope)
				.putBoolean(IGNORE_NO_ENTRY, ignoreNoEntry)
				.commit();
	}

	/**
	 * Accepts both comma and dot as the decimal separator; null, blank or unparsable input gives
	 * 0.
	 */
	private static float toFloat(String value) {
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		try {
			return Float.parseFloat(value.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
