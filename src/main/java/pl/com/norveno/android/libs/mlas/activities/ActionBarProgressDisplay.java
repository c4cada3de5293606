package pl.com.norveno.android.libs.mlas.activities;

/**
 * An activity that shows busy progress in its action bar instead of in the map view's own
 * progress bar.
 */
public interface ActionBarProgressDisplay {

	/**
	 * Shows or hides the progress indicator with the given id.
	 */
	void setProgressBarVisibility(int progressId, boolean visible);
}
