/*
 * Broadcast action names for the rangefinder dialogs, all built on the "rngfndr:" prefix, which
 * keeps them apart from the "mapView:" and "goto:" action names.
 */
package pl.com.norveno.android.mapview.commons;

public class RangefinderEvents {
	public static final String RANGEFINDER_PREFIX = "rngfndr:";
	public static final String CLOSE_RANGEFINDER_DIALOG = RANGEFINDER_PREFIX + "closeDialog";
	public static final String SHOW_RANGEFINDER_BT_OFF_DIALOG = RANGEFINDER_PREFIX + "showBtOffDialog";
	public static final String SHOW_RANGEFINDER_STARTUP_DIALOG = RANGEFINDER_PREFIX + "showStartupDialog";
	public static final String SHOW_RANGEFINDER_WAIT_DIALOG = RANGEFINDER_PREFIX + "showWaitDialog";
	public static final String DISMISS_RANGEFINDER_PROGRESS_DIALOG = RANGEFINDER_PREFIX + "dismissProgressDialog";
}
