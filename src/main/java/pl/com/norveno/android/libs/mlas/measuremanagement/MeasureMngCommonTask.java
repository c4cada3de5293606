package pl.com.norveno.android.libs.mlas.measuremanagement;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An object implementing this interface can be a part of measurement management
 * tasks.
 *
 */
public interface MeasureMngCommonTask {

	/**
	 * Should be used to update reference to the {@link AppCompatActivity} and
	 * {@link MeasureMngTaskFeedback} after task was created.
	 */
	void updateContext(AppCompatActivity context, MeasureMngTaskFeedback feedbackHandler);
}
