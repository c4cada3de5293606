/*
 * Holds a flat set of string constants, each built by joining a short name onto one shared
 * "forrest:" prefix, so every value in the set starts with the same marker.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

public class ForestEvents {
	/**
	 * Prefix shared by every constant below; changing it changes the value of all of them at once.
	 */
	public static final String FORREST_PREFIX = "forrest:";
	/**
	 * Each value is a compile-time constant, so the Java compiler copies the text into the classes
	 * that use it, and a changed value only takes effect once those classes are rebuilt.
	 */
	public static final String ACTION_START_FOREST_INFO = FORREST_PREFIX + "forestInfo";
	public static final String ACTION_START_PARCEL_INFO = FORREST_PREFIX + "parcelInfo";
	public static final String ACTION_START_FOREST_ADDRESSING = FORREST_PREFIX + "forestAddressing";
	public static final String ACTION_START_FOREST_ADDRESSING_DIALOG = FORREST_PREFIX + "forestAddressingDialog";
	public static final String ACTION_START_TASKS_LIST = FORREST_PREFIX + "tasksList";
	public static final String ACTION_START_NOTES_LIST = FORREST_PREFIX + "notesList";
	public static final String ACTION_START_RECOMMENDATION_LIST = FORREST_PREFIX + "recommendationList";
	public static final String ACTION_START_STORAGE_LIST = FORREST_PREFIX + "storageList";
	public static final String ACTION_START_COORDINATE_TOOL = FORREST_PREFIX + "startCoordinateTool";
	public static final String ACTION_START_SHOW_SKETCH = FORREST_PREFIX + "showSktech";
	public static final String ACTION_START_SHOW_SKETCH_PDF = FORREST_PREFIX + "showSktechPdf";
	public static final String ACTION_START_SKETCHES_LIST = FORREST_PREFIX + "sktechesList";
	public static final String ACTION_START_OBJECT_TO_REMOVE_TOOL = FORREST_PREFIX + "objectToRemove";
	public static final String ACTION_START_OBJECT_TO_REMOVE_TOOL_DIALOG = FORREST_PREFIX + "objectToRemoveDialog";
	/**
	 * Values must stay distinct from one another, since two constants with equal text could not be
	 * told apart by string comparison.
	 */
	public static final String ACTION_FINISH_OBJECT_TO_REMOVE_TOOL_DIALOG = FORREST_PREFIX + "objectToRemoveDialogFinish";
	public static final String ACTION_START_INSERT_GROUP_OF_POINTS_TO_UNCHANGED = FORREST_PREFIX + "insertGroupOfPoints";
	public static final String ACTION_FOREST_SEARCH = FORREST_PREFIX + "forestSearch";
	public static final String ACTION_FOREST_SEARCH_BY_ADDRESS = FORREST_PREFIX + "forestSearchByAddress";
	public static final String ACTION_START_ADD_SLPD_ACTIVITY = FORREST_PREFIX + "slpd";
	public static final String ACTION_SEND_MEASUREMENTS = FORREST_PREFIX + "actionSendMeasurements";
	public static final String ACTION_SHOW_SELECTION = FORREST_PREFIX + "showSelection";
	public static final String ACTION_REMOVE_SELECTION = FORREST_PREFIX + "removeSelection";
}
