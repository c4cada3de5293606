package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

/**
 * Lets a running task follow a new activity instance.
 */
public interface ProjectCommonTask {

    /**
     * Replaces the activity the task reports to.
     */
    void updateContext(Activity updatedActivity);
}
