/*
 * Preset vehicle profiles, each pairing two road-avoidance flags with four limit values kept as
 * text.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

public enum CarTypes {

	/**
	 * Values follow the constructor order: for FIRE_TRUCK, load capacity is "10", horizontal gauge
	 * "6", vertical gauge "4" and road width "3.5".
	 */
	CAR(true,false, "", "3", "3", ""), OFF_ROAD_CAR(false,false, "", "", "", ""), TRUCK(true,true, "8", "4", "4", "3"), FIRE_TRUCK(true,true,"10", "6", "4", "3.5");

	final boolean avoidBadConditionRoads, avoidOvernormativeSlope;
	final String loadCapacity, minHorizontalGauge, minVerticalGauge, minRoadWidth;

	private CarTypes(boolean avoidBadConditionRoads,boolean avoidOvernormativeSlope, String loadCapacity, String minHorizontalGauge, String minVerticalGauge, String minRoadWidth) {
		this.avoidBadConditionRoads = avoidBadConditionRoads;
		this.avoidOvernormativeSlope = avoidOvernormativeSlope;
		this.loadCapacity = loadCapacity;
		this.minHorizontalGauge = minHorizontalGauge;
		this.minVerticalGauge = minVerticalGauge;
		this.minRoadWidth = minRoadWidth;
	}

}
